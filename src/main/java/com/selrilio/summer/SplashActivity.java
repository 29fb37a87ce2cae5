/*
 * A launch screen that pads its image, then picks the next screen on an AsyncTask. With no cached
 * "tok" it goes to LoginActivity after 3 s. With a token but no uid in memory, it loads the user
 * into AppCache and opens MainActivity. Any exception also leads to login, and the task finishes
 * the splash at its end.
 */
package com.selrilio.summer;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.selrilio.util.AppCache;
import com.selrilio.util.Util4Logger;

//欢迎页
public class SplashActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		//调整开场图位置，为了在手机 没有底部任务栏时 图案不致于往下掉
		adjustView();
		
		new AsyncTask<String, Void, String>(){
			@Override
			protected String doInBackground(String... params) {
				// 获取token
				try {
					// A cached "tok" counts as a prior login.
					if (AppCache.readCache(SplashActivity.this, "tok") != null) {
						if(AppCache.getUid()==null) {
							// 读取用户信息到内存
							Thread.sleep(1000);
							AppCache.initUser(SplashActivity.this);
							startActivity(new Intent(SplashActivity.this, MainActivity.class));
						} else {
							// 当前Activity不是任务栈的根Activity时，说明应用已在运行
							if (!isTaskRoot()) {
							    Intent intent = getIntent();
							    if (intent != null) {
							        String action = intent.getAction();
							        // Only a launcher MAIN intent finishes early, and no new
							        // screen is started in that case.
							        if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
							            finish();// finish当前activity
							        }
							    }
							} else {
								Thread.sleep(1000);
								startActivity(new Intent(SplashActivity.this, MainActivity.class));
							}
						}
					} else {
						Thread.sleep(3000);
						startActivity(new Intent(SplashActivity.this, LoginActivity.class));
					}
				} catch (Exception e) {
					startActivity(new Intent(SplashActivity.this, LoginActivity.class));
				}
				finish();
				return null;
			}
		}.execute();
		
	}
	
	// 调整开场图位置，为了在手机 没有底部任务栏时 图案不致于往下掉
	private void adjustView() {
		try {
			ImageView view = (ImageView) findViewById(R.id.imageView);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			
			int screenH = dm.heightPixels;
			int screeW = dm.widthPixels;
			int viewW = view.getDrawable().getIntrinsicWidth();
			int viewH = view.getDrawable().getIntrinsicHeight();
			
			Util4Logger.printWithTime("**************splash:"+screenH+","+viewH+"\t"+screeW+":"+viewW);
			if(screenH < viewH) {
				// Bottom padding is half the overflow; e.g. a 2000px drawable on a 1920px screen
				// gets 40px.
				view.setPadding(0, 0, 0, (viewH-screenH)/2);
			}

			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
