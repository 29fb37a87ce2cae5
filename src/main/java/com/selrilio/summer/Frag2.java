/*
 * Shows a paged feed list fetched from the square endpoint, with an add button that opens
 * PostFeedActivity. Pull-to-refresh reloads page 1, and pull-up appends the next page for VIP
 * users. Each Task4Feed posts the page request off the UI thread. On the UI thread it then parses
 * the reply, replaces or appends the adapter contents, and closes whichever pull animation it
 * belongs to. The index field keeps the last page loaded with code 1 and is the base for the next
 * load-more. A wait panel covers the list while the first load runs or after a failure.
 */
package com.selrilio.summer;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrilio.adapter.Adapter4Feed;
import com.selrilio.entity.Entity4Feed;
import com.selrilio.util.AppCache;
import com.selrilio.util.ServerCache;
import com.selrilio.util.Util4Http;
import com.selrilio.util.Util4Logger;
import com.selrilio.util.Util4Txt;

import java.util.ArrayList;
import java.util.List;

public class Frag2 extends Fragment {

    private LinearLayout vWait;

    private ProgressBar vLoading;

    private TextView vTip;

    /**
     * Last successfully loaded page. It starts at 1 and returns to 1 after each successful
     * refresh.
     */
    private int index = 1;

    private ListView vList;

    private Adapter4Feed adapter;

    private ImageView vAdd;

    private MaterialRefreshLayout pullView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fg2, container, false);
        vWait = (LinearLayout) view.findViewById(R.id.v_fg2_wait);
        vLoading = (ProgressBar) view.findViewById(R.id.v_fg2_loading);
        vTip = (TextView) view.findViewById(R.id.v_fg2_tip);
        vList = (ListView) view.findViewById(R.id.v_fg2_list);
        vAdd = (ImageView) view.findViewById(R.id.v_fg2_add);
        pullView = (MaterialRefreshLayout) view.findViewById(R.id.v_fg2_pull);

        // The adapter receives the fragment itself rather than a context, and it is attached to
        // the list before any data arrives.
        adapter = new Adapter4Feed(this, vList);
        vList.setAdapter(adapter);
        initPullEvent();
        // The first load is a refresh, so it asks for page 1 and replaces whatever the adapter
        // holds.
        new Task4Feed().execute(false);
        vTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the tip after a failure brings back the spinner and repeats the
                // first-page request.
                setFirstLoadStatus(1);
                new Task4Feed().execute(false);
            }
        });
        vAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), PostFeedActivity.class);
                startActivity(intent);
            }
        });
        return view;
    }

    /**
     * Type 1 shows the spinner in the panel, and type 2 shows the tappable tip. Every other value
     * hides the panel.
     */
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

    private void initPullEvent() {
        pullView.setLoadMore(true);
        pullView.setWaveShow(true);
        pullView.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                new Task4Feed().execute(false);
            }

            @Override
            public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
                // Without VIP, the pull-up is cancelled right away with a toast, and no task is
                // started.
                int isVip = AppCache.getVip(getContext());
                if (isVip == 0) {
                    Util4Txt.toast(getContext(), getString(R.string.public_require_vip));
                    pullView.finishRefreshLoadMore();
                } else
                    new Task4Feed().execute(true);
            }
        });
    }

    private List<Entity4Feed> parseListData(JsonObject root) {
        JsonArray list = root.get("list").getAsJsonArray();
        List<Entity4Feed> feedList = new ArrayList<>();
        Gson gson = new Gson();
        for (JsonElement aList : list) {
            JsonObject f = aList.getAsJsonObject();
            // The server sends time as a number. Util4Txt.countDifTime replaces it with a display
            // string before Gson mapping, so Entity4Feed receives text. An element without time
            // throws, and the reply then shows the retry tip.
            long mTime = f.get("time").getAsLong();
            String time = Util4Txt.countDifTime(mTime, getContext());
            f.addProperty("time", time);
            Entity4Feed feed = gson.fromJson(f, Entity4Feed.class);
            feedList.add(feed);
        }
        // This is reached only after every element mapped, so the panel is hidden only for a
        // usable reply.
        setFirstLoadStatus(3);
        return feedList;
    }

    private void freshList(JsonObject root) {
        List<Entity4Feed> feedList = parseListData(root);
        adapter.freshFeeds(feedList);
    }

    private void addMoreList(JsonObject root) {
        List<Entity4Feed> feedList = parseListData(root);
        adapter.addMoreFeeds(feedList);
    }

    private class Task4Feed extends AsyncTask<Boolean, Void, String> {

        /**
         * Stored on the task because onPostExecute needs the same mode and page that
         * doInBackground used.
         */
        private boolean isMore;
        private int page;

        @Override
        protected String doInBackground(Boolean... param) {
            String res = null;
            try {
                isMore = param[0];
                // Example: with index 5, a load-more posts index=6, and a refresh posts index=1.
                page = isMore ? index + 1 : 1;
                String head = "size=20&index=" + page + "&clientId=" + AppCache.getUid();
                String body = "tok=" + AppCache.getTok();
                Util4Http util4Http = new Util4Http(30);
                res = util4Http.post4String(ServerCache.web_root + "action/home/square", head, body);
            } catch (Exception e) {
                // A failed request leaves res null, so parsing in onPostExecute throws and the tip
                // appears.
                e.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onPostExecute(String res) {
            try {
                JsonObject obj = new JsonParser().parse(res).getAsJsonObject();
                Util4Logger.printWithTime((isMore ? "动态更多：" : "动态刷新：") + obj);
                if (obj.has("code") && obj.get("code").getAsInt() == 1) {
                    // Committing the page only on code 1 means a failed pull-up from index 5 will
                    // ask for page 6 again next time.
                    index = page;
                    if (isMore)
                        addMoreList(obj);
                    else
                        freshList(obj);
                } else
                    setFirstLoadStatus(2);
            } catch (Exception e) {
                setFirstLoadStatus(2);
            }
            // Closes the animation that matches this task's mode, whether or not the reply was
            // usable.
            if (isMore)
                pullView.finishRefreshLoadMore();
            else
                pullView.finishRefresh();
        }
    }
}
