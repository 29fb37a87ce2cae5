/*
 * Shows a paged list of users fetched from the discover endpoint. Pull-to-refresh reloads page 1,
 * and pull-up appends the next page for VIP users. Each Task4Discover posts its page request off
 * the UI thread, then on the UI thread parses the reply, hands the users to the adapter and closes
 * the pull animation it belongs to. The shared index field holds the last page that loaded, and
 * the next load-more builds on it. A wait panel covers the list while the first load runs or after
 * a load fails.
 */
package com.selrilio.summer;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.selrilio.adapter.Adapter4Discover;
import com.selrilio.entity.Entity4User;
import com.selrilio.util.AppCache;
import com.selrilio.util.ServerCache;
import com.selrilio.util.Util4Http;
import com.selrilio.util.Util4Logger;
import com.selrilio.util.Util4Txt;

import java.util.ArrayList;
import java.util.List;

public class Frag1 extends Fragment {
    private MaterialRefreshLayout pullView;
    private ProgressBar vLoading;
    private TextView vTip;
    private LinearLayout vWait;
    /**
     * Last page loaded with code 1. A successful refresh resets it to 1, so the next load-more
     * asks for page 2.
     */
    private int index = 1;
    private Adapter4Discover adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fg1, container, false);
        ListView listView = (ListView) view.findViewById(R.id.v_fg1_list);
        vWait = (LinearLayout) view.findViewById(R.id.v_fg1_wait);
        vLoading = (ProgressBar) view.findViewById(R.id.v_fg1_loading);
        vTip = (TextView) view.findViewById(R.id.v_fg1_tip);
        pullView = (MaterialRefreshLayout) view.findViewById(R.id.v_fg1_pull);

        adapter = new Adapter4Discover(getContext(), listView);
        initPullEvent();

        listView.setAdapter(adapter);
        // The first load runs as a refresh (false), so it requests page 1 and replaces the adapter
        // contents.
        new Task4Discover().execute(false);
        vTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFirstLoadStatus(1);
                new Task4Discover().execute(false);
            }
        });
        return view;
    }

    private void initPullEvent() {
        pullView.setLoadMore(true);
        pullView.setWaveShow(true);
        pullView.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                new Task4Discover().execute(false);
            }

            @Override
            public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
                // Load-more runs only when the cached VIP flag is non-zero. Otherwise the pull-up
                // animation is closed here, because no task will be started to close it.
                int isVip = AppCache.getVip(getContext());
                if (isVip == 0) {
                    Util4Txt.toast(getContext(), getString(R.string.public_require_vip));
                    pullView.finishRefreshLoadMore();
                } else
                    new Task4Discover().execute(true);
            }
        });
    }

    /**
     * Type 1 shows the panel with the spinner, and type 2 shows it with the tappable tip. Any
     * other value, such as the 3 used after parsing, hides the panel.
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

    /**
     * Each element's avatar is rewritten through Util4Txt.formatAvatarUrl before Gson maps it, so
     * Entity4User gets the formatted value. A reply without a list array throws here, and
     * onPostExecute turns that into the retry tip.
     */
    private List<Entity4User> parseListData(JsonObject root) {
        JsonArray list = root.get("list").getAsJsonArray();
        List<Entity4User> userList = new ArrayList<>();
        Gson gson = new Gson();
        for (JsonElement aList : list) {
            JsonObject u = aList.getAsJsonObject();
            u.addProperty("avatar", Util4Txt.formatAvatarUrl(u.get("avatar"), "AB"));
            Entity4User user = gson.fromJson(u, Entity4User.class);
            userList.add(user);
        }
        setFirstLoadStatus(3);
        return userList;
    }

    private void freshList(JsonObject root) {
        List<Entity4User> userList = parseListData(root);
        adapter.freshUsers(userList);
    }

    private void addList(JsonObject root) {
        List<Entity4User> userList = parseListData(root);
        adapter.addMoreUsers(userList);
    }

    private class Task4Discover extends AsyncTask<Boolean, Void, String> {

        /**
         * These are kept on the task so that onPostExecute commits and dispatches exactly the page
         * this request asked for.
         */
        private boolean isMore;
        private int page;

        @Override
        protected String doInBackground(Boolean... param) {
            String res = null;
            try {
                isMore = param[0];
                // Example: with index 3, a load-more asks for page 4 and a refresh asks for page
                // 1. Page size is fixed at 20.
                page = isMore ? index + 1 : 1;
                String head = "size=20&index=" + page + "&clientId=" + AppCache.getUid();
                String body = "tok=" + AppCache.getTok();
                Util4Http util4Http = new Util4Http(30);
                res = util4Http.post4String(ServerCache.web_root + "action/home/discover", head, body);
            } catch (Exception e) {
                // If the request fails, res stays null, and the parse in onPostExecute then throws
                // and shows the tip.
                e.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onPostExecute(String res) {
            try {
                JsonObject obj = new JsonParser().parse(res).getAsJsonObject();
                Util4Logger.printWithTime((isMore ? "推荐更多：" : "推荐刷新：") + obj);
                if (obj.has("code") && obj.get("code").getAsInt() == 1) {
                    // Only code 1 advances index. If a load-more from index 3 fails, index stays
                    // 3, and the next pull-up asks for page 4 again.
                    index = page;
                    if (isMore)
                        addList(obj);
                    else
                        freshList(obj);
                } else
                    setFirstLoadStatus(2);
            } catch (Exception e) {
                setFirstLoadStatus(2);
            }
            // This runs after both success and failure, so the pull animation this task started is
            // closed.
            if (isMore)
                pullView.finishRefreshLoadMore();
            else
                pullView.finishRefresh();
        }
    }
}
