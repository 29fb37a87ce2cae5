/*
 * Shows a paged list of gift entries from the surprise endpoint. Pull-to-refresh reloads page 1
 * and replaces the list. Load-more requests the page after the last one loaded and appends to it.
 * The page counter moves only after a successful response.
 */
package com.selrilio.summer;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;

import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrilio.adapter.Adapter4Box;
import com.selrilio.entity.Entity4Gift;
import com.selrilio.util.AppCache;
import com.selrilio.util.ServerCache;
import com.selrilio.util.SimpleDialog;
import com.selrilio.util.Util4Http;
import com.selrilio.util.Util4Logger;
import com.selrilio.util.Util4Txt;

import java.util.ArrayList;
import java.util.List;

public class BoxActivity extends AppCompatActivity {

    private Dialog loadingDlg;
    private MaterialRefreshLayout pullView;
    private Adapter4Box adapter4Box;
    /**
     * Last page loaded successfully; load-more asks for index + 1.
     */
    private int index = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_box);
        ListView listView = (ListView) findViewById(R.id.box_list_view);
        loadingDlg = SimpleDialog.instance().loading(this);
        pullView = (MaterialRefreshLayout) findViewById(R.id.box_pull_view);
        adapter4Box = new Adapter4Box(getBaseContext(), listView);
        listView.setAdapter(adapter4Box);
        findViewById(R.id.box_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initPullEvent();
        // Initial load is a refresh, and its completion also closes the loading dialog shown at
        // start.
        new Task4Box().execute(false);
    }

    private void initPullEvent() {
        pullView.setLoadMore(true);
        pullView.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                new Task4Box().execute(false);
            }

            @Override
            public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
                new Task4Box().execute(true);
            }
        });
    }

    /**
     * Every list item must contain a "sender" object with a boolean "active". That value is copied
     * onto the parsed sender because Gson alone does not set it.
     */
    private List<Entity4Gift> parseListData(JsonObject data) {
        JsonArray list = data.get("list").getAsJsonArray();
        List<Entity4Gift> giftList = new ArrayList<>();
        Gson gson = new Gson();
        for (JsonElement aList : list) {
            JsonObject t = aList.getAsJsonObject();
            Entity4Gift gift = gson.fromJson(t, Entity4Gift.class);
            gift.getSender().setNet(t.getAsJsonObject("sender").get("active").getAsBoolean());
            giftList.add(gift);
        }
        return giftList;
    }

    private void freshList(JsonObject data) {
        adapter4Box.freshList(parseListData(data));
    }

    private void addList(JsonObject data) {
        adapter4Box.addMore(parseListData(data));
    }

    private class Task4Box extends AsyncTask<Boolean, Void, String> {
        /**
         * Token and uid are read from the cache each time a task object is created, so a new login
         * applies to the next pull.
         */
        String tok = AppCache.readCache(getBaseContext(), "tok");
        String uid = AppCache.readCache(getBaseContext(), "uid");
        private boolean isMore;
        private int page;

        @Override
        protected String doInBackground(Boolean... params) {
            String res = null;
            try {
                isMore = params[0];
                // For example, with index 3 load-more requests page 4, while a refresh always
                // requests page 1. Either way, 20 items are requested in English.
                page = isMore ? (index + 1) : 1;
                res = new Util4Http(30).post4String(ServerCache.web_root + "action/store/surprise", "limit=20&local=en&page=" + page + "&clientId=" + uid, "tok=" + tok);
            } catch (Exception e) {
                e.printStackTrace();
                Util4Txt.toast(getBaseContext(), getBaseContext().getString(R.string.public_error_net));
            }
            return res;
        }

        @Override
        protected void onPostExecute(String res) {
            try {
                JsonObject o = new JsonParser().parse(res).getAsJsonObject();
                Util4Logger.printWithTime((isMore ? "惊喜更多：" : "惊喜刷新：") + o);
                // Only code 1 counts as success. Otherwise index stays unchanged, so a failed
                // load-more retries the same page next time.
                if (o.has("code") && o.get("code").getAsInt() == 1) {
                    index = page;
                    if (isMore) {
                        addList(o);
                    } else {
                        freshList(o);
                    }
                } else {
                    Util4Txt.toast(getBaseContext(), getBaseContext().getString(R.string.public_error_load));
                }
            } catch (Exception e) {
                e.printStackTrace();
                Util4Txt.toast(getBaseContext(), getBaseContext().getString(R.string.public_error_net));
            }
            // Stops the animation that matches the kind of request, whether or not it succeeded.
            if (isMore) {
                pullView.finishRefreshLoadMore();
            } else {
                pullView.finishRefresh();
            }
            // Cancelled after every request, including pulls made after the first load.
            loadingDlg.cancel();
        }
    }

}
