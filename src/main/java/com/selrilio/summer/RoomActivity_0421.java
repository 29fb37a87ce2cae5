/*
 * A chat screen for one contact: onCreate reads the contact from JSON in the "user" extra, wires
 * the input, emoji grid and pull-to-refresh listeners, registers a local broadcast receiver and
 * draws cached messages. Messages from a broadcast, from a send reply and from a history fetch all
 * go through parseNewMsgArr. That method keeps only those whose fid matches curFid, updates
 * AppCache and hands each one to buildMsgView. Sending and history loading run as AsyncTasks that
 * post form bodies and feed the reply arrays back on the UI thread. The receiver registered in
 * onCreate is removed in onDestroy.
 */
package com.selrilio.summer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrilio.entity.Entity4Contact;
import com.selrilio.util.AppCache;
import com.selrilio.util.ImageLoader;
import com.selrilio.util.Util4Http;
import com.selrilio.util.Util4Logger;
import com.selrilio.util.Util4Txt;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class RoomActivity_0421 extends AppCompatActivity {
	/**
	 * Action the receiver listens for; senders must put a JSON array string under the "data"
	 * extra.
	 */
	public static final String ACTION_MSG_NOTICE = "msg.action";
	private LinearLayout msgLayout;
	/**
	 * Id of the open contact; AppCache.getFidFromMsg results are compared with it to decide which
	 * messages belong on this screen.
	 */
	private String curFid;
	private ScrollView vEmoScroll;
	private GridLayout vEmoLayout;
	private PullToRefreshScrollView scrollView;
	private String uid;
	private EditText vInput;
	private ImageView vPlus;// 加号
	private ImageView vEmo;// 表情
	private ImageView vSend;// 发送
	private ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_room);
		imageLoader = new ImageLoader(null, getBaseContext());
		vEmoLayout = (GridLayout) findViewById(R.id.vEmoLayout);
		vEmoScroll = (ScrollView) findViewById(R.id.vEmoScroll);
		String userInfo = getIntent().getStringExtra("user");
		Gson gson = new Gson();
		Entity4Contact contact = gson.fromJson(userInfo, Entity4Contact.class);
		TextView msgName = (TextView) findViewById(R.id.msgName);
		vSend = (ImageView) findViewById(R.id.vSend);
		vEmo = (ImageView) findViewById(R.id.vEmo);
		vPlus = (ImageView) findViewById(R.id.vPlus);
		msgLayout = (LinearLayout) findViewById(R.id.msgLayout);
		vInput = (EditText) findViewById(R.id.vInput);
		scrollView = (PullToRefreshScrollView) findViewById(R.id.msgScroll);
		
		// curFid and uid are set before initEvent and loadCacheMsg, because sending, history
		// loading and message filtering all read them.
		curFid = contact.getId();
		uid = AppCache.getUid();
		
		msgName.setText(contact.getName());
		
		initEvent();
		initEmo();

		// 注册广播接受器
		IntentFilter filter = new IntentFilter(ACTION_MSG_NOTICE);
		// Registered only after curFid is set, since the receiver's handler filters incoming
		// messages by it.
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
		// 读取本地缓存
		loadCacheMsg();
		
	}

	/**
	 * 生成表情视图
	 */
	private void initEmo() {
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		// Cell side is the screen width minus 99dp, split into 8 columns with integer division;
		// e.g. 1080px at density 3 gives (1080-297)/8 = 97px.
		int width = (screenWidth - AppCache.dp2px(RoomActivity_0421.this, 99)) / 8;
		ImageView emoImg = null;
		// Builds 36 cells, looking up drawables emo_1 to emo_36 by name at runtime.
		for(int i=1; i<37; i++) {
			emoImg = new ImageView(getBaseContext());
			GridLayout.LayoutParams params = new GridLayout.LayoutParams();
			params.width = width;
			params.height = width;
			params.setMargins(AppCache.dp2px(RoomActivity_0421.this, 11), AppCache.dp2px(RoomActivity_0421.this, 11), 0, 0);
			emoImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
			emoImg.setLayoutParams(params);
			emoImg.setImageResource(getResources().getIdentifier("emo_"+i, "drawable", getPackageName()));
			// The tag keeps the index so the click sends "[EMO7]" for cell 7 as a type 1 message.
			emoImg.setTag(i);
			emoImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendMsg("[EMO"+v.getTag()+"]", 1);
				}
			});
			vEmoLayout.addView(emoImg);
		}
	}
	
	/**
	 * Hides the soft keyboard for v's window, then either hides the emoji panel or shows it after
	 * 260 ms; any exception is only logged, leaving the panel as it was.
	 */
	private void closePinyin(View v, boolean showEmo) {
		try {
			  InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
			  imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			  if(!showEmo) {
				vEmoScroll.setVisibility(View.GONE);
			  } else {
				vEmoScroll.postDelayed(new Runnable() {
					@Override
					public void run() {
						vEmoScroll.setVisibility(View.VISIBLE);
					}
				}, 260);
			  }
		} catch (Exception e) {
			Util4Logger.printWithTime("关闭拼音error:"+e.getMessage());
		}
	}
	
	private void closeEmo() {
		vEmoScroll.setVisibility(View.GONE);
	}
	
	private void initEvent() {
		vInput.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeEmo();
			}
		});
		vInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					closeEmo();
				}
			}
		});
		vInput.addTextChangedListener(new TextWatcher() { 
		    @Override   
		    public void onTextChanged(CharSequence s, int start, int before, int count) { }   
		 
		    @Override   
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }   
		 
		    @Override   
		    public void afterTextChanged(Editable s) { 
		    	// Empty input shows the emoji button and non-empty input shows the send button, so
		    	// only one of the two is visible at a time.
		    	if(vInput.getText().length()>0) {
		    		vEmo.setVisibility(View.GONE);
		    		vSend.setVisibility(View.VISIBLE);
		    	} else {
		    		vEmo.setVisibility(View.VISIBLE);
		    		vSend.setVisibility(View.GONE);
		    	}
		    }   
		}); 

		vEmo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closePinyin(v, true);
			}
		});
		vSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendMsg(vInput.getText().toString(), 0);
				// Clearing the input fires afterTextChanged, which swaps the send button back to
				// the emoji button.
				vInput.setText("");
			}
		});
		vPlus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), PickPhotoActivity.class);
				// The picker receives the current contact id as "spaceFid".
				intent.putExtra("spaceFid", curFid);
				startActivity(intent);
			}
		});
		
		msgLayout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				closePinyin(v, false);
				// Returning false leaves the touch unconsumed, so the layout's children and
				// scrolling still get it.
				return false;
			}
		});
		// Blank labels make the refresh header show no text.
		scrollView.getLoadingLayoutProxy().setLastUpdatedLabel("");
		scrollView.getLoadingLayoutProxy().setPullLabel("");
		scrollView.getLoadingLayoutProxy().setRefreshingLabel("");
		scrollView.getLoadingLayoutProxy().setReleaseLabel("");
		
		scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Pulling down loads older history; pulling up does nothing.
				new Task4History().execute("");
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
			}
		});
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data!=null) {
			System.out.println("************图片:"+requestCode+"\t"+requestCode+"\t"+data.getData());
		}
	}

	/**
	 * Nothing is drawn here; the sent message appears only when Task4SendMsg parses the server
	 * reply's "msg" array.
	 */
	private void sendMsg(String txt, int type) {
		JsonObject msg = new JsonObject();
		msg.addProperty("from", uid);
		msg.addProperty("to", curFid);
		msg.addProperty("content", txt);
		msg.addProperty("url", "");
		msg.addProperty("type", type);
		new Task4SendMsg().execute(txt, String.valueOf(type));
	}

	private void loadCacheMsg() {
		// Each cached message not yet marked gets isMark, and its id goes to AppCache.addMarkId,
		// which later requests send as "ids".
		List<JsonObject> list=AppCache.getMsgCacheByFid(curFid);
		if(list!=null) {
			for(JsonObject o : list) {
				if(AppCache.getFidFromMsg(o).equals(curFid)) {
					if(!o.has("isMark")) {
						o.addProperty("isMark", true);
						if(o.has("id")) {
							AppCache.addMarkId(o.get("id").getAsString());
						}
					}
					buildMsgView(o, AppCache.isSelf(o));
				}
			}
		}
		// Scrolls to the bottom even when the cache is null or empty.
		goBottom();
	}
	
	// 滑动到底部
	private void goBottom() {
		// Posted so the scroll runs after the pending layout of views just added.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.getRefreshableView().fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	/**
	 * Inflates the send or receive layout by isSelf; "type" and "time" must be present, while
	 * "content" and "url" default to "".
	 */
	private void buildMsgView(final JsonObject msg, boolean isSelf) {
		String txt = (msg.has("content") ? msg.get("content").getAsString() : "");
		int type = msg.get("type").getAsInt();
		String url = (msg.has("url") ? msg.get("url").getAsString() : "");
		View view = LayoutInflater.from(getBaseContext()).inflate(isSelf ? R.layout.msg_send : R.layout.msg_receive, null);
		TextView vMsgTxt = (TextView)view.findViewById(R.id.msgTxt);
		TextView vMsgTime = (TextView)view.findViewById(R.id.msgTime);
		ImageView vMsgImg = (ImageView)view.findViewById(R.id.msgImg);
		ImageView vFaceImg = (ImageView)view.findViewById(R.id.msgFace);

		vMsgTime.setText(Util4Txt.formatDt(msg.get("time").getAsLong()));
		if(type==0) {//文本消息
			if(txt!=null && txt.length()>0) {
				vMsgTxt.setVisibility(View.VISIBLE);
				vMsgTxt.setText(txt);
			} else {
				vMsgTxt.setVisibility(View.GONE);
			}
			if(url!=null && url.length()>0) {
				imageLoader.loadOneImage(url, 0, vMsgImg);
				final String imageUrl = url;
				vMsgImg.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showPhoto(imageUrl);
					}
				});
				vMsgImg.setVisibility(View.VISIBLE);
			} else {
				vMsgImg.setVisibility(View.GONE);
			}
			
		} else {//表情消息
			// Lowercases, then strips "emo" and brackets: "[EMO7]" becomes "[emo7]", then "7",
			// which selects drawable emo_7.
			txt = txt.toLowerCase().replaceAll("emo|\\]|\\[", "");
			System.out.println();
			vFaceImg.setImageResource(getResources().getIdentifier("emo_"+txt, "drawable", getPackageName()));
			vFaceImg.setVisibility(View.VISIBLE);
		}
		
		// Each history view goes to index 0, so the last one in an array ends up topmost; e.g. an
		// array [A, B] shows B above A.
		if(msg.has("isOld")) {
			msgLayout.addView(view, 0);// 历史消息插到顶部
		} else {
			msgLayout.addView(view);// 新消息追加到底部
		}
		// Resets the contact's unread count to 0; for an emoji message, the last content stored is
		// the stripped number.
		Entity4Contact contact = AppCache.getContactById(curFid);
		contact.setNotice(0);
		contact.setLastContent(txt);
	}

	// 轮询，新用户主动私信时用，历史消息时用，发言时用
	private void parseNewMsgArr(final JsonArray msgArr, boolean isOld) {
		// History messages are tagged isOld and cached. Live ones are cached and id-marked only
		// when self-sent. Every matching message is marked and drawn.
		for (int i = 0; i < msgArr.size(); i++) {
			JsonObject o = msgArr.get(i).getAsJsonObject();
			if(curFid.equals(AppCache.getFidFromMsg(o))) {//属于该窗口的消息
				o.addProperty("isMark", true);
				if(isOld) {
					o.addProperty("isOld", isOld);
					AppCache.addMsg2Cache(o);
				} else {
					if(AppCache.isSelf(o)) {// 自己发送的消息
						AppCache.addMsg2Cache(o);
						AppCache.addMarkId(o.get("id").getAsString());
					}
				}
				buildMsgView(o, AppCache.isSelf(o));
			}
		}
		
		// Only a non-empty live array scrolls down; freshNoticeCount runs after every call.
		if(msgArr.size()>0 && !isOld) {
			goBottom();
		}
		AppCache.freshNoticeCount();
	}
	
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String data = intent.getStringExtra("data");
			// The extra must hold a JSON array string; it is parsed on the main thread.
			JsonArray msgArr = new JsonParser().parse(data).getAsJsonArray();
			parseNewMsgArr(msgArr, false);
		}
	};
	
	private void showPhoto(String url) {
		Intent intent = new Intent(getBaseContext(), PhotoViewer.class);
		intent.putExtra("urls", url);
		// The viewer opens in a new task that is kept out of the recent-apps list.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(intent);
	}
	
	@Override
	protected void onDestroy() {
		// Balances the registration in onCreate; it is done before super.onDestroy.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Drops focus on every resume; a later tap refocuses the input, which closes the emoji
		// panel through the focus listener.
		vInput.clearFocus();
	}
	@Override
	public void finish() {
		super.finish();
	}
	
	private class Task4SendMsg extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// 消息内容需编码，避免其中的 & = 等字符破坏请求参数
			String txt;
			try {
				txt = URLEncoder.encode(params[0], "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// If encoding throws, the raw text is sent.
				txt = params[0];
			}
			StringBuilder sb = new StringBuilder();
			sb.append("clientId=").append(uid);
			sb.append("&txt=").append(txt);
			sb.append("&fid=").append(curFid);
			sb.append("&type=").append(params[1]);
			sb.append("&x=1");
			// tok and ids come from AppCache; ids holds the message ids collected through
			// addMarkId.
			sb.append("&tok=").append(AppCache.HeartMark);
			sb.append("&ids=").append(AppCache.getMarkIds());
			String res = new Util4Http(30).post4String("https://talk.chat.example/air", sb.toString());
			Util4Logger.printWithTime("发送消息："+res);
			return res;
		}
		@Override
		protected void onPostExecute(String res) {
			super.onPostExecute(res);
			// The reply must parse as a JSON object; only code 1 is applied, and its "msg" array
			// is handled as live messages.
			JsonObject o = new JsonParser().parse(res).getAsJsonObject();
			if (o.has("code") && o.get("code").getAsInt() == 1) {
				parseNewMsgArr(o.get("msg").getAsJsonArray(), false);
			}
		}
	}
	
	/**
	 * 看历史消息使用
	 */
	private class Task4History extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// point is the time of the first cached entry for this contact, or 0 when the cache
			// list is empty.
			long point = 0;
			List<JsonObject> list=AppCache.getMsgCacheByFid(curFid);
			if(list.size()>0) {
				JsonObject o = list.get(0);
				if(o!=null) {
					point = o.get("time").getAsLong();
				}
			}
			StringBuilder sb = new StringBuilder();
			sb.append("clientId=").append(uid);
			sb.append("&point=").append(point);
			sb.append("&fid=").append(curFid);
			sb.append("&tok=").append(AppCache.HeartMark);
			sb.append("&ids=").append(AppCache.getMarkIds());
			String res = new Util4Http(30).post4String("http://talk.chat.example/old", sb.toString());
			Util4Logger.printWithTime("历史消息："+res);
			return res;
		}

		@Override
		protected void onPostExecute(String res) {
			super.onPostExecute(res);
			JsonObject o = new JsonParser().parse(res).getAsJsonObject();
			if (o.has("code") && o.get("code").getAsInt() == 1) {
				// "list" is handled as history, so it is cached and stacked at the top, then "msg"
				// as live messages.
				parseNewMsgArr(o.get("list").getAsJsonArray(), true);
				parseNewMsgArr(o.get("msg").getAsJsonArray(), false);
			}
			// Runs whatever the reply code, so the refresh spinner always stops.
			scrollView.onRefreshComplete();
		}
	};
}
