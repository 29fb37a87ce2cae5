/*
 * Shows a paged, pull-to-refresh list of users returned by the like/followers endpoint. Each
 * Task4Like run either reloads page 1 or asks for the page after the last one loaded, sending the
 * cached token and uid. A reply with code 1 replaces or extends the adapter's rows. Each row is
 * reshaped into the visitor entity by copying about into monologue and followTime into visitTime,
 * so the visitor adapter can show it.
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

public class LikeActivity extends AppCompatActivity {
    private Adapter4Visitor adapter4Like;
    /**
     * Last page loaded successfully; it starts at 1 and moves only when a reply succeeds, so a
     * failed load-more asks for the same page again.
     */
    private int index = 1;
    private MaterialRefreshLayout pullView;
    private Dialog loadingDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_like);
        ListView listView = (ListView) findViewById(R.id.like_list_view);
        pullView = (MaterialRefreshLayout) findViewById(R.id.like_pull_view);
        // The loading dialog appears as the screen opens and is cancelled when the first task
        // finishes.
        loadingDlg = SimpleDialog.instance().loading(this);
        adapter4Like = new Adapter4Visitor(getBaseContext(), listView);
        listView.setAdapter(adapter4Like);
        findViewById(R.id.like_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LikeActivity.this.finish();
            }
        });
        initPullEvent();
        // false means refresh, so the first load fetches page 1.
        new Task4Like().execute(false);
    }

    private void initPullEvent() {
        pullView.setLoadMore(true);
        pullView.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                new Task4Like().execute(false);
            }

            @Override
            public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
                new Task4Like().execute(true);
            }
        });
    }

    private class Task4Like extends AsyncTask<Boolean, Void, String> {
        /**
         * The token and uid are read from the cache when the task is constructed, which happens on
         * the main thread.
         */
        String tok = AppCache.readCache(getBaseContext(), "tok"), uid = AppCache.readCache(getBaseContext(), "uid");
        private boolean isMore;
        private int page;

        @Override
        protected String doInBackground(Boolean... params) {
            String res = null;
            try {
                isMore = params[0];
                // With index 3, a load-more requests page 4, while a refresh always requests page
                // 1.
                page = isMore ? index + 1 : 1;
                // Asks for 20 rows per page, with 30 passed to Util4Http and the token sent as a
                // separate third argument.
                res = new Util4Http(30).post4String(ServerCache.web_root + "action/like/followers", "size=20&index=" + page + "&clientId=" + uid, "tok=" + tok);
            } catch (Exception e) {
                Util4Txt.toast(getBaseContext(), getString(R.string.public_error_net));
            }
            return res;
        }

        @Override
        protected void onPostExecute(String res) {
            try {
                // A null reply from a failed request makes parsing throw, and the catch below
                // shows the network toast.
                JsonObject o = new JsonParser().parse(res).getAsJsonObject();
                Util4Logger.printWithTime(isMore ? "喜欢查看更多：" : ("喜欢刷新：" + o));
                if (o.has("code") && o.get("code").getAsInt() == 1) {
                    // The page number is committed only here, after a code 1 reply.
                    index = page;
                    if (isMore) addList(o);
                    else freshList(o);
                } else
                    Util4Txt.toast(getBaseContext(), getString(R.string.public_error_net));
            } catch (Exception e) {
                Util4Logger.printWithTime("Like :" + e.getMessage());
                Util4Txt.toast(getBaseContext(), getString(R.string.public_error_net));
            }
            // Stops the indicator that matches the kind of request, on success and on failure
            // alike.
            if (isMore) pullView.finishRefreshLoadMore();
            else pullView.finishRefresh();
            loadingDlg.cancel();
        }
    }

    /**
     * Throws if "list" is missing or a row lacks about or followTime; onPostExecute catches that
     * and shows the network toast.
     */
    private List<Entity4Visitor> parseListData(JsonObject data) {
        JsonArray list = data.get("list").getAsJsonArray();
        JsonObject u;
        List<Entity4Visitor> userList = new ArrayList<>();
        Gson gson = new Gson();
        for (JsonElement aList : list) {
            u = aList.getAsJsonObject();
            // The raw avatar value is rewritten through formatAvatarUrl with "AN" before Gson
            // reads the row.
            u.addProperty("avatar", Util4Txt.formatAvatarUrl(u.get("avatar"), "AN"));
            u.addProperty("monologue", u.get("about").getAsString());
            u.addProperty("visitTime", u.get("followTime").getAsLong());
            userList.add(gson.fromJson(u, Entity4Visitor.class));
        }
        return userList;
    }

    private void freshList(JsonObject data) {
        adapter4Like.freshList(parseListData(data));
    }

    private void addList(JsonObject data) {
        adapter4Like.addMore(parseListData(data));
    }
}
