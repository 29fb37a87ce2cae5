/*
 * Loads the chat contact list and keeps it live with a background polling loop. Task4Contacts
 * posts for the group list. On code 1, readContacts stores the heart token, puts the contacts into
 * AppCache sorted by time and installs a new Adapter4Chat. A Task4Heart thread then starts and the
 * "main" handler is signalled. The first load is retried up to twice before the retry tip appears.
 * Task4Heart polls every three seconds. It broadcasts any message data locally and asks the static
 * handler to refresh contact status on the UI thread. It stops once AppCache's heart tag no longer
 * matches the one it started with.
 */
package com.selrilio.summer;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrilio.adapter.Adapter4Chat;
import com.selrilio.entity.Entity4Contact;
import com.selrilio.util.AppCache;
import com.selrilio.util.AppManager;
import com.selrilio.util.Util4Http;
import com.selrilio.util.Util4Logger;

public class Frag3 extends Fragment {

    private Adapter4Chat adapter4Chat;

    /**
     * Static, so the latest onCreateView replaces it for every instance. Built with no arguments
     * on the UI thread, it lets the polling thread and onResume queue adapter refreshes there.
     */
    private static Handler handler;

    private LinearLayout vWait;

    private ProgressBar vLoading;

    private TextView vTip;

    private int practice = 100;

    /**
     * Attempt counter used by retryTask. It is never reset, so after the automatic retries are
     * spent, each tap of the tip makes one attempt with no further retry.
     */
    private int retryTime = 1;

    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fg3, container, false);
        listView = (ListView) view.findViewById(R.id.chat_list_view);
        vWait = (LinearLayout) view.findViewById(R.id.v_fg3_wait);
        vLoading = (ProgressBar) view.findViewById(R.id.v_fg3_loading);
        vTip = (TextView) view.findViewById(R.id.v_fg3_tip);
        vTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFirstLoadStatus(1);
                new Task4Contacts().execute();
            }
        });
        // The message contents are ignored, and any message triggers freshStatus. The null check
        // covers messages that arrive before the contacts have loaded and the adapter exists.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (adapter4Chat != null)
                        adapter4Chat.freshStatus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        AppCache.startWork();
        new Task4Contacts().execute();
        return view;
    }

    private void setFirstLoadStatus(int type) {
        if (type == 1) {
            vWait.setVisibility(View.VISIBLE);
            vTip.setVisibility(View.GONE);
            vLoading.setVisibility(View.VISIBLE);
        } else if (type == 2) {
            vWait.setVisibility(View.VISIBLE);
            vLoading.setVisibility(View.GONE);
            vTip.setVisibility(View.VISIBLE);
        } else
            vWait.setVisibility(View.GONE);
    }

    /**
     * Worked case: after the first failure retryTime is 1, so a retry runs. After the second it is
     * 2, so another runs. After the third, 3 < 3 fails and the tip is shown.
     */
    private void retryTask() {
        if (retryTime++ < 3)
            new Task4Contacts().execute();
        else
            setFirstLoadStatus(2);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The refresh goes through the handler, so it is queued rather than run inside the
        // lifecycle call.
        freshContactView();
        AppCache.freshNoticeCount();
    }

    private void freshContactView() {
        handler.sendEmptyMessage(1);
    }

    private class Task4Heart implements Runnable {

        /**
         * The first pass posts to the first endpoint. Every later pass posts to the comet endpoint
         * with the ids from AppCache.getMarkIds.
         */
        private boolean isFirst = true;
        /**
         * Tag captured when the thread was started. The loop runs only while AppCache still
         * reports this tag.
         */
        private long heartTag = 0;

        public Task4Heart(long heartTag) {
            this.heartTag = heartTag;
        }

        @Override
        public void run() {
            try {
                String uid = AppCache.getUid();
                while (true) {
                    try {
                        String res = "";
                        if (isFirst) {
                            isFirst = false;
                            String head = "clientId=" + uid + "&tok=" + AppCache.HeartMark;
                            Util4Http util4Http = new Util4Http(30);
                            res = util4Http.post4String("http://talk.example/first", head);
                        } else {
                            String ids = AppCache.getMarkIds();
                            String head = "clientId=" + uid + "&tok=" + AppCache.HeartMark + "&ids=" + ids;
                            Util4Http util4Http = new Util4Http(30);
                            res = util4Http.post4String("http://talk.example/comet", head);
                        }
                        // Only replies carrying code are acted on. Data is broadcast to listeners,
                        // and notice or life triggers a contact status refresh.
                        JsonObject obj = AppCache.parseHeart(res);
                        if (obj.has("code")) {
                            if (obj.has("data"))
                                broadMsg(obj.get("data").toString());
                            if (obj.has("notice") || obj.has("life"))
                                freshContactView();
                        }
                        Util4Logger.printWithTime("心跳：" + res);
                    } catch (Exception e) {
                        Util4Logger.printWithTime("心跳错误：" + e.getMessage());
                        e.printStackTrace();
                    }
                    // The tag is checked after each request, so a superseded thread still makes
                    // one more request before it exits.
                    if (AppCache.getHeartTag() != this.heartTag)
                        break;
                    // Waits 3000 ms between polls. An interrupt during the wait leaves through the
                    // outer catch and ends the thread.
                    Thread.sleep(3000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private class Task4Contacts extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... param) {
            // The client id comes from the "uid" value cached through readCache.
            String uid = AppCache.readCache(getContext(), "uid");
            String head = "clientId=" + uid;
            Util4Http util4Http = new Util4Http(30);
            return util4Http.post4String("http://talk.example/group", head);
        }

        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            try {
                JsonObject ack = new JsonParser().parse(res).getAsJsonObject();
                int code = ack.get("code").getAsInt();
                // 加载成功
                if (code == 1) {
                    readContacts(ack);
                    // Polling starts only after a successful load, and it is tied to the heart tag
                    // current at this moment.
                    Task4Heart task4Heart = new Task4Heart(AppCache.getHeartTag());
                    new Thread(task4Heart).start();
                    AppManager.getAppManager().getHandler("main").sendEmptyMessage(0);
                } else
                    retryTask();
            } catch (Exception e) {
                retryTask();
                e.printStackTrace();
            }
        }
    }

    private void broadMsg(String data) {
        try {
            Intent intent = new Intent(RoomActivity.ACTION_MSG_NOTICE);
            // Limited to this app's own package and sent through LocalBroadcastManager. Any
            // failure is logged and dropped, so the polling loop is not disturbed.
            intent.setPackage(getContext().getPackageName());
            intent.putExtra("data", data);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        } catch (Exception e) {
            Util4Logger.printWithTime("广播失败：" + e.getMessage());
        }
    }

    /**
     * 解析好友列表
     */
    private void readContacts(JsonObject ack) {
        // The token is stored first, because Task4Heart sends AppCache.HeartMark as tok on every
        // poll.
        AppCache.HeartMark = ack.get("tok").getAsLong();
        practice = ack.get("practice").getAsInt();
        JsonArray contactJsonArr = ack.get("data").getAsJsonArray();
        int contactSize = contactJsonArr.size();
        Gson gson = new Gson();

        // The contact cache is cleared before adding, so a reload replaces the contacts rather
        // than duplicating them.
        AppCache.resetContactCache();
        Entity4Contact[] arr = new Entity4Contact[contactSize];
        for (int i = 0; i < contactSize; i++) {
            JsonObject o = contactJsonArr.get(i).getAsJsonObject();
            // Copies the boolean active into net, so Gson fills that field of Entity4Contact.
            o.addProperty("net", o.get("active").getAsBoolean());
            Entity4Contact contact = gson.fromJson(o, Entity4Contact.class);
            arr[i] = contact;
        }
        // Bubble sort that orders contacts by ascending time. Example: times 5, 2, 9 become 2, 5,
        // 9, and that is the order in which they enter AppCache.
        for (int i = 0; i < contactSize; i++) {
            for (int j = 0; j < contactSize - 1; j++) {
                Entity4Contact c1 = arr[j], c2 = arr[j + 1];
                if (c1.getTime() > c2.getTime()) {
                    arr[j] = c2;
                    arr[j + 1] = c1;
                }
            }
        }
        for (Entity4Contact contact : arr)
            AppCache.addContact(contact);
        AppCache.freshAllContactList();
        // A new adapter is built after each successful load, once AppCache holds the full list.
        adapter4Chat = new Adapter4Chat(Frag3.this, listView);
        listView.setAdapter(adapter4Chat);
        setFirstLoadStatus(3);
    }
}
