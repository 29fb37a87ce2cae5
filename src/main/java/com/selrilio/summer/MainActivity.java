/*
 * Hosts four bottom tabs, each backed by a fragment shown or hidden in one container, and runs a
 * background loop that polls the server for counts and version data. Tab clicks go through
 * setChioceItem, which greys every tab, hides every fragment created so far and then shows the
 * chosen one. The first two fragments are made when their tab is first chosen; the last two are
 * made up front in initFrm. The poll loop in Task4Pull caches some values and sends its results as
 * messages to handlers registered in AppManager under "main" and "fg4", so the views are updated
 * on the main thread. When Util4Txt.checkVersion accepts the server version, an update dialog is
 * raised at most once per activity instance.
 */
package com.selrilio.summer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrilio.plugin.UpdateVersionHelper;
import com.selrilio.util.AppCache;
import com.selrilio.util.AppManager;
import com.selrilio.util.ServerCache;
import com.selrilio.util.Util4Http;
import com.selrilio.util.Util4Logger;
import com.selrilio.util.Util4Txt;

import java.lang.ref.WeakReference;

public class MainActivity extends FragmentActivity implements View.OnClickListener {

    private FragmentManager fragmentManager;

    private ImageView firstImage;
    private ImageView secondImage;
    private ImageView thirdImage;
    private ImageView fourthImage;

    private TextView firstText;
    private TextView secondText;
    private TextView thirdText;
    private TextView fourthText;

    private RelativeLayout firstLayout;
    private RelativeLayout secondLayout;
    private RelativeLayout thirdLayout;
    private RelativeLayout fourthLayout;

    private Frag1 fg1;
    private Frag2 fg2;
    private Frag3 fg3;
    private Frag4 fg4;

    private ImageView titleLeftImv;
    private TextView titleTv;
    private FrameLayout frameLayout;
    private TextView vChatCount;//消息数量
    private TextView vOtherCount;//其他数量


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // the tabs' fragments are made below: restoring the saved ones as well would add them twice
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        fragmentManager = getSupportFragmentManager();

        initView();

        //首次加载，把第一个设置为选中状态
        setChioceItem(0);

        // Bound to the main thread's looper because onCreate runs there. The flag makes the update
        // dialog appear once, even though the poll loop can ask for it every 30 seconds.
        updateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(!hasShowUpdate){
                    hasShowUpdate=true;
                    UpdateVersionHelper.getInstance().showUpdateDialog(MainActivity.this);
                }
            }
        };

        // The handler is made on the main thread, so messages sent from the poll thread update the
        // badge views there. It is registered under the key "main", which Task4Pull later looks up
        // to post the combined notice count.
        MainHandler handler = new MainHandler(vChatCount, vOtherCount, new Task4Pull());
        AppManager.getAppManager().addHandler("main", handler);
        AppManager.getAppManager().addActivity(this);
        AppCache.initHeartTag();
        // This runs after setChioceItem(0), so the first hideFragments call sees fg3 and fg4 still
        // null and skips them through its null checks.
        initFrm();
    }

    private void initView() {
        firstImage = (ImageView) findViewById(R.id.first_image);
        secondImage = (ImageView) findViewById(R.id.second_image);
        thirdImage = (ImageView) findViewById(R.id.third_image);
        fourthImage = (ImageView) findViewById(R.id.fourth_image);

        firstText = (TextView) findViewById(R.id.first_text);
        secondText = (TextView) findViewById(R.id.second_text);
        thirdText = (TextView) findViewById(R.id.third_text);
        fourthText = (TextView) findViewById(R.id.fourth_text);

        firstLayout = (RelativeLayout) findViewById(R.id.first_layout);
        secondLayout = (RelativeLayout) findViewById(R.id.second_layout);
        thirdLayout = (RelativeLayout) findViewById(R.id.third_layout);
        fourthLayout = (RelativeLayout) findViewById(R.id.fourth_layout);

        vChatCount = (TextView) findViewById(R.id.v_main_chat_count);
        vOtherCount = (TextView) findViewById(R.id.v_main_other_count);

        firstLayout.setOnClickListener(this);
        secondLayout.setOnClickListener(this);
        thirdLayout.setOnClickListener(this);
        fourthLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.first_layout:
                setChioceItem(0);
                break;
            case R.id.second_layout:
                setChioceItem(1);
                break;
            case R.id.third_layout:
                setChioceItem(2);
                break;
            case R.id.fourth_layout:
                setChioceItem(3);
                break;
            default:
                break;
        }
    }


    /**
     * Adds the third and fourth tab fragments in one transaction under the tags "fg3" and "fg4",
     * both hidden. Tabs 2 and 3 in setChioceItem only call show on them, so they rely on this
     * having run.
     */
    private void initFrm() {
        fg3 = new Frag3();
        fg4 = new Frag4();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.content, fg3, "fg3");
        fragmentTransaction.add(R.id.content, fg4, "fg4");
        fragmentTransaction.hide(fg3);
        fragmentTransaction.hide(fg4);
        fragmentTransaction.commit();
        AppManager.getAppManager().addActivity(fg3.getActivity());
        AppManager.getAppManager().addActivity(fg4.getActivity());
    }

    /**
     * Selects tab index 0 to 3. Every tab is reset to grey text and its unselected icon, and every
     * existing fragment is hidden; then the chosen tab gets its selected icon, accent text color
     * and visible fragment, all committed as one transaction. An index outside 0 to 3 leaves all
     * tabs grey and all fragments hidden.
     */
    private void setChioceItem(int index) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        clearChioce();
        hideFragments(fragmentTransaction);
        switch (index) {
            case 0:
                firstImage.setImageResource(R.drawable.tab_discover_2);
                focusChoice(firstText, firstLayout);
                // The first selection of this tab creates and adds the fragment. Later selections
                // only show the same instance, so its state survives switching tabs.
                if (fg1 == null) {
                    fg1 = new Frag1();
                    AppManager.getAppManager().addActivity(fg1.getActivity());
                    fragmentTransaction.add(R.id.content, fg1, "fg1");
                } else {
                    fragmentTransaction.show(fg1);
                }
                break;
            case 1:
                secondImage.setImageResource(R.drawable.tab_square_2);
                focusChoice(secondText, secondLayout);
                if (fg2 == null) {
                    fg2 = new Frag2();
                    AppManager.getAppManager().addActivity(fg2.getActivity());
                    fragmentTransaction.add(R.id.content, fg2, "fg2");
                } else {
                    fragmentTransaction.show(fg2);
                }
                break;
            case 2:
                thirdImage.setImageResource(R.drawable.tab_chat_2);
                focusChoice(thirdText, thirdLayout);
                fragmentTransaction.show(fg3);
                break;
            case 3:
                fourthImage.setImageResource(R.drawable.tab_me_2);
                focusChoice(fourthText, fourthLayout);
                fragmentTransaction.show(fg4);
                break;
        }
        fragmentTransaction.commit();
    }

    private void focusChoice(TextView tv, RelativeLayout rl) {
        tv.setTextColor(getResources().getColor(R.color.colorQQ));
    }

    private void clearChioce() {
        int gray = getResources().getColor(R.color.gray);
        firstText.setTextColor(gray);
        firstImage.setImageResource(R.drawable.tab_discover_1);
        secondText.setTextColor(gray);
        secondImage.setImageResource(R.drawable.tab_square_1);
        thirdText.setTextColor(gray);
        thirdImage.setImageResource(R.drawable.tab_chat_1);
        fourthText.setTextColor(gray);
        fourthImage.setImageResource(R.drawable.tab_me_1);
    }

    /**
     * Only fragments already created are hidden; fg1 and fg2 stay null until their tab is first
     * chosen.
     */
    private void hideFragments(FragmentTransaction fragmentTransaction) {
        if (fg1 != null)
            fragmentTransaction.hide(fg1);
        if (fg2 != null)
            fragmentTransaction.hide(fg2);
        if (fg3 != null)
            fragmentTransaction.hide(fg3);
        if (fg4 != null)
            fragmentTransaction.hide(fg4);
    }

    private boolean hasShowUpdate=false;
    private Handler updateHandler;

    /**
     * The class is static and holds the badge views through weak references, so queued messages do
     * not keep the activity's views reachable. The task is kept so that a start message can launch
     * it.
     */
    private static class MainHandler extends Handler {
        private WeakReference<TextView> chatNum;
        private WeakReference<TextView> otherNum;
        private Task4Pull task;

        MainHandler(TextView chatNum, TextView otherNum, Task4Pull task) {
            this.chatNum = new WeakReference<>(chatNum);
            this.otherNum = new WeakReference<>(otherNum);
            this.task = task;
        }

        @Override
        public void handleMessage(Message msg) {
            // A message with what 0 starts the poll loop on a new thread, and what 1 sets the chat
            // badge. Any other value, including the 2 sent by Task4Pull, sets the other badge. For
            // both badge cases msg.obj must be an Integer.
            if (msg.what == 0) {
                new Thread(task).start();
                Util4Logger.printWithTime("-----------------------------------启动定时器成功");
            } else if (msg.what == 1) {
                TextView tv = chatNum.get();
                int count = (int) msg.obj;
                tv.setText(String.valueOf(count));
                // The badge is hidden at zero: a count of 3 shows "3", while a count of 0 sets the
                // text to "0" and hides the view.
                tv.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            } else {//其他地方的count
                TextView tv = otherNum.get();
                int count = (int) msg.obj;
                tv.setText(String.valueOf(count));
                tv.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * The poll loop, run on its own thread. It is an inner class so it can read the activity's
     * context, strings and updateHandler. heartTag holds the heart tag value this loop has
     * adopted; it starts at 0.
     */
    private class Task4Pull implements Runnable {
        private long heartTag = 0;

        @Override
        public void run() {
            try {
                String uid = AppCache.getUid();
                Util4Logger.printWithTime("定时器：" + AppCache.getHeartTag());
                while (true) {
                    // Any failure in one round, such as a network error or a missing JSON field,
                    // is logged, and the loop goes on to the wait step.
                    try {
                        Util4Http http = new Util4Http(30);
                        String para = "os=Android&clientId=" + uid;
                        String res = http.post4String(ServerCache.web_root + "action/home/pull", para, "tok=" + AppCache.readCache(getBaseContext(), "tok"));
                        Util4Logger.printWithTime("定时器：" + res);
                        JsonObject ack = new JsonParser().parse(res).getAsJsonObject();
                        int code = ack.get("code").getAsInt();
                        // Only code 1 is acted on; other codes leave the caches and badges
                        // unchanged until the next round.
                        if (code == 1) {
                            int coin = ack.get("coin").getAsInt();
                            int follow = ack.get("follow").getAsInt();
                            int surprise = ack.get("surprise").getAsInt();
                            int visitor = ack.get("visitor").getAsInt();
                            int power = ack.get("power").getAsInt();
                            int vip = ack.get("vip").getAsInt();
                            String version = ack.get("vos").getAsString();

                            AppCache.writeCache(MainActivity.this, "coin", String.valueOf(coin));//电力值
                            AppCache.writeCache(MainActivity.this, "power", String.valueOf(power));//体力值
                            AppCache.writeCache(MainActivity.this, "vip", String.valueOf(vip));//vip

                            Message m = new Message();
                            m.what = 2;
                            // The other badge shows the sum of the three notice counts; for
                            // example, follow 1, surprise 2 and visitor 0 post 3.
                            m.obj = follow + surprise + visitor;
                            AppManager.getAppManager().getHandler("main").sendMessage(m);

                            //Frag4
                            if (AppManager.getAppManager().getHandler("fg4") != null) {
                                // This is sent only while a handler is registered under "fg4". The
                                // bundle carries the server version as "vs", the local app version
                                // as "vl", and the counts in the order visitor, follow, surprise.
                                // The update check also runs only inside this branch.
                                Message m2 = new Message();
                                Bundle b = new Bundle();
                                b.putString("vs", version);
                                b.putString("vl", getString(R.string.app_version));
                                b.putIntArray("notice", new int[]{visitor, follow, surprise});
                                m2.what = 1;
                                m2.setData(b);

                                AppManager.getAppManager().getHandler("fg4").sendMessage(m2);
                                if(Util4Txt.checkVersion(version,getString(R.string.app_version))){//升级
                                    updateHandler.sendEmptyMessage(0);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Util4Logger.printWithTime("定时器：" + e.getMessage());
                        e.printStackTrace();
                    }

                    // While the cached heart tag equals the adopted one, the loop sleeps 30
                    // seconds and polls again. If the tag differs and nothing has been adopted yet
                    // (0), the loop adopts it and polls again at once. If it differs from an
                    // adopted nonzero value, the loop ends; so with an adopted tag of 5, a change
                    // to 6 stops this thread.
                    if (AppCache.getHeartTag() == heartTag) {
                        // The sleep is outside the inner try, so an interrupt here reaches the
                        // outer catch and ends the loop.
                        Thread.sleep(30000);
                    } else {
                        if (heartTag == 0) {
                            heartTag = AppCache.getHeartTag();
                        } else
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class UpdateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {


        }
    }

    @Override
    public void finish() {
        // AppCache.stopWork runs before the activity closes. Pressing back does not reach here,
        // because onBackPressed only moves the task to the back.
        AppCache.stopWork();
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // The back key sends the whole task to the background instead of finishing, so this
        // activity, its handlers and the poll loop stay alive.
        moveTaskToBack(false);
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            // Each return to the foreground reloads the user through AppCache.initUser when no
            // token is cached; exceptions from it are printed and ignored.
            if (AppCache.getTok() == null)
                AppCache.initUser(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
