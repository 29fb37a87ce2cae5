/*
 * Feeds a ListView of users as rows showing avatar, online state, membership badge, name, country
 * and monologue. Tapping a row opens SpaceActivity with that user serialized by Gson. The adapter
 * installs itself as the list's scroll listener so avatar downloads run only for rows on screen:
 * onScroll records the visible range, and onScrollStateChanged loads that range once scrolling
 * stops and cancels ImageLoader tasks while it moves. getView shows only cached avatars and tags
 * each avatar view with its URL, which loadDisplayImg later uses to find the view. The urls array
 * mirrors userList by position and is rebuilt whenever the list changes.
 */
package com.selrilio.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selrilio.entity.Entity4User;
import com.selrilio.summer.R;
import com.selrilio.summer.SpaceActivity;
import com.selrilio.util.AppCache;
import com.selrilio.util.ImageLoader;
import com.selrilio.util.Util4Txt;

import java.util.ArrayList;
import java.util.List;

/**
 * 朋友列表数据适配器
 *
 */
public class Adapter4Discover extends BaseAdapter implements AbsListView.OnScrollListener {

    private LayoutInflater mInflater;
    private List<Entity4User> userList = new ArrayList<Entity4User>();
    /**
     * Visible row range from the last onScroll call, start inclusive and end exclusive; e.g. first
     * visible row 3 with 5 rows visible gives 3 and 8.
     */
    private int mStart, mEnd;
    /**
     * Avatar URL of each user at the same index as in userList, read by loadDisplayImg by list
     * position.
     */
    private String[] urls;

    /**
     * Set by freshUsers so the first onScroll that reports visible rows loads avatars at once,
     * without waiting for the list to go idle.
     */
    private boolean mFirstIn;
    private int dataSize;
    private ListView listView;
    private ImageLoader imageLoader;

    public Adapter4Discover(final Context context, ListView listView) {
        mInflater = LayoutInflater.from(context);
        imageLoader = new ImageLoader(listView, context);
        this.listView = listView;
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(view.getContext(), SpaceActivity.class);
                // position indexes userList directly, and the user is sent to SpaceActivity as
                // JSON under the key "user".
                intent.putExtra("user", new Gson().toJson(userList.get(position)));
                context.startActivity(intent);
            }
        });
    }


    /**
     * Keeps the passed list itself, not a copy, so addMoreUsers later appends into the caller's
     * list; rebuilds urls to match and rearms the first-load flag.
     */
    public void freshUsers(List<Entity4User> users) {
        userList = users;
        urls = new String[userList.size()];
        dataSize = urls.length;
        for (int i = 0; i < userList.size(); i++) {
            urls[i] = userList.get(i).getAvatar();
        }
        mFirstIn = true;
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the whole urls array so its indexes still match userList; mFirstIn is not reset, so
     * the new rows load on the next idle scroll state.
     */
    public void addMoreUsers(List<Entity4User> newUserList) {
        userList.addAll(newUserList);
        urls = new String[userList.size()];
        dataSize = urls.length;
        for (int i = 0; i < userList.size(); i++) {
            urls[i] = userList.get(i).getAvatar();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return userList.size();
    }

    @Override
    public Object getItem(int position) {
        return userList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Entity4User user = userList.get(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_discover, null);
            viewHolder.vAvatar = (ImageView) convertView.findViewById(R.id.pic);
            viewHolder.vVip = (ImageView) convertView.findViewById(R.id.vip);
            viewHolder.vName = (TextView) convertView.findViewById(R.id.name);
            viewHolder.vCountry = (TextView) convertView.findViewById(R.id.country);
            viewHolder.vMonologue = (TextView) convertView.findViewById(R.id.monologue);
            viewHolder.vNet = (ImageView) convertView.findViewById(R.id.net);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // A recycled row may still show the previous user's avatar, so the default is set before
        // the cached lookup.
        viewHolder.vAvatar.setImageResource(AppCache.getDefaultAvatar());
        viewHolder.vNet.setImageResource(user.isNet() ? R.drawable.presence_online : R.drawable.presence_invisible);
        if (user.getVip() > 0) {
            viewHolder.vVip.setVisibility(View.VISIBLE);
            // Vip level 1 shows the vip badge and any higher level the svip badge; 0 or less hides
            // the badge but keeps its space.
            viewHolder.vVip.setImageResource(user.getVip() == 1 ? R.drawable.vip : R.drawable.svip);
        } else {
            viewHolder.vVip.setVisibility(View.INVISIBLE);
        }

        String url = user.getAvatar();
        if (!Util4Txt.isNull(url)) {
            viewHolder.vAvatar.setTag(url);
            // Clearing the loaded marker makes this view eligible for loadDisplayImg, which skips
            // views whose marker is set.
            viewHolder.vAvatar.setTag(ImageLoader.IMAGE_LOADED_ID, null);
            imageLoader.showImagesFromCache(viewHolder.vAvatar, url);
        } else {
            // A recycled row drops the previous user's URL, so loadDisplayImg cannot find it by that URL.
            viewHolder.vAvatar.setTag(null);
        }
        viewHolder.vName.setText(user.getName());
        viewHolder.vCountry.setText(user.getCountry());
        // An empty monologue is shown as six dots.
        viewHolder.vMonologue.setText(user.getMonologue().isEmpty() ? "......" : user.getMonologue());
        return convertView;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Idle loads avatars for the rows now on screen; any other state stops pending loads so
        // rows that only scroll past queue no downloads.
        if (scrollState == SCROLL_STATE_IDLE) {
            loadDisplayImg(mStart, mEnd);
        } else {
            imageLoader.cancelAllTasks();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mStart = firstVisibleItem;
        mEnd = firstVisibleItem + visibleItemCount;
        if (mFirstIn && visibleItemCount > 0) {
            mFirstIn = false;
            loadDisplayImg(mStart, mEnd);
        }
    }

    /**
     * Walks list positions start to end-1, finds each avatar view by its URL tag and starts a
     * download only where the loaded marker is unset. An exception at one index is printed with
     * its URL and index, and the loop moves on.
     */
    private void loadDisplayImg(int start, int end) {
        String url;
        ImageView img;
        for (int i = start; i < end; i++) {
            url = urls[i];
            try {
                if (!Util4Txt.isNull(url)) {
                    img = (ImageView) listView.findViewWithTag(url);
                    if (img.getTag(ImageLoader.IMAGE_LOADED_ID) == null) imageLoader.loadOneImage(url, 0, img);
                }
            } catch (Exception e) {
                System.out.println("***********************" + url + "\t" + i);
            }
        }
    }

    /**
     * Holds a row's child views in the row's tag so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        ImageView vAvatar, vVip, vNet;
        TextView vName, vCountry, vMonologue;
    }
}
