/*
 * Shows a paged list of visitors with pull-down refresh and pull-up load-more. Every load is a
 * Task4Visitor run with a flag saying whether it appends. The index field holds the page number
 * and is reset to 1 for a refresh or advanced by one for load-more. Each response's items are
 * reshaped and mapped to Entity4Visitor in parseListData, then either replace or extend the
 * adapter's data. Every task ends by stopping the matching pull animation and cancelling the
 * loading dialog.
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
import com.selrilio.adapter.Adapter4Visitor;
import com.selrilio.entity.Entity4Visitor;
import com.selrilio.util.AppCache;
import com.selrilio.util.ServerCache;
import com.selrilio.util.SimpleDialog;
import com.selrilio.util.Util4Http;
import com.selrilio.util.Util4Logger;
import com.selrilio.util.Util4Txt;

import java.util.ArrayList;
import java.util.List;

public class VisitorActivity extends AppCompatActivity {

    private MaterialRefreshLayout pullView;
    private Adapter4Visitor adapter4Visitor;
    private Dialog loadingDlg;

    /**
     * Page number of the latest request, e.g. start at 1, two load-mores give 3, a pull-down goes
     * back to 1.
     */
    private int index = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitor);
        ListView listView = (ListView) findViewById(R.id.visitor_list_view);
        pullView = (MaterialRefreshLayout) findViewById(R.id.visitor_pull_view);
        loadingDlg = SimpleDialog.instance().loading(this);
        adapter4Visitor = new Adapter4Visitor(getBaseContext(), listView);
        listView.setAdapter(adapter4Visitor);
        findViewById(R.id.visitor_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        initPullEvent();
        // The first load is a refresh, and its completion closes the dialog opened above.
        new Task4Visitor().execute(false);
    }

    private void initPullEvent() {
        // Turns on the pull-up gesture that triggers onRefreshLoadMore.
        pullView.setLoadMore(true);
        pullView.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                new Task4Visitor().execute(false);
            }

            @Override
            public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
                new Task4Visitor().execute(true);
            }
        });
    }

    /**
     * Rewrites each raw item before Gson maps it: "avatar" goes through formatAvatarUrl with "AN",
     * and "about" is copied to "monologue". A missing "list" or "about" throws, which
     * onPostExecute catches.
     */
    private List<Entity4Visitor> parseListData(JsonObject data) {
        JsonArray list = data.get("list").getAsJsonArray();
        List<Entity4Visitor> userList = new ArrayList<>();
        Gson gson = new Gson();
        for (JsonElement aList : list) {
            JsonObject u = aList.getAsJsonObject();
            u.addProperty("avatar", Util4Txt.formatAvatarUrl(u.get("avatar"), "AN"));
            u.addProperty("monologue", u.get("about").getAsString());
            userList.add(gson.fromJson(u, Entity4Visitor.class));
        }
        return userList;
    }

    /**
     * A refresh replaces the adapter's data; addList below appends for load-more.
     */
    private void freshList(JsonObject data) {
        List<Entity4Visitor> userList = parseListData(data);
        adapter4Visitor.freshList(userList);
    }

    private void addList(JsonObject data) {
        List<Entity4Visitor> userList = parseListData(data);
        adapter4Visitor.addMore(userList);
    }


    private class Task4Visitor extends AsyncTask<Boolean, Void, String> {
        private boolean isMore;
        /**
         * tok and uid are read when the task object is created on the main thread, before it runs.
         */
        String tok = AppCache.readCache(getBaseContext(), "tok");
        String uid = AppCache.readCache(getBaseContext(), "uid");

        @Override
        protected String doInBackground(Boolean... isMoreArr) {
            String res = null;
            try {
                isMore = isMoreArr[0];
                // Each task picks its page here on the worker thread, so consecutive load-mores
                // request consecutive pages.
                index = isMore ? index + 1 : 1;
                res = new Util4Http(30).post4String(ServerCache.web_root + "action/home/visitor",
                        "size=20&index=" + index + "&clientId=" + uid, "tok=" + tok);
            } catch (Exception e) {
                // On failure res stays null, which makes the parse in onPostExecute throw and show
                // the network error.
                Util4Txt.toast(getBaseContext(), getBaseContext().getString(R.string.public_error_net));
            }
            return res;
        }

        @Override
        protected void onPostExecute(String res) {
            try {
                JsonObject o = new JsonParser().parse(res).getAsJsonObject();
                Util4Logger.printWithTime((isMore ? "来访更多：" : "来访刷新：") + o);
                // Only a "code" of exactly 1 counts as success.
                if (!o.has("code") || o.get("code").getAsInt() != 1) {
                    Util4Txt.toast(getBaseContext(), getString(R.string.public_error_load));
                } else {
                    if (isMore) {
                        addList(o);
                    } else {
                        freshList(o);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Util4Txt.toast(getBaseContext(), getString(R.string.public_error_net));
            }
            // Stops the animation that matches the gesture that started this task, whether the
            // load succeeded or not.
            if (isMore) {
                pullView.finishRefreshLoadMore();
            } else {
                pullView.finishRefresh();
            }
            // Closes the dialog shown in onCreate; later tasks cancel it again.
            loadingDlg.cancel();
        }
    }
}
