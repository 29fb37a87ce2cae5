/*
 * Feeds a ListView of feed posts with avatar, name, time, optional text and a photo grid, with no
 * translation and no scroll handling. Every avatar and photo is requested from ImageLoader while
 * getView binds the row, whether or not the list is moving. Tapping a row opens SpaceActivity with
 * the feed serialized as "user". Tapping a photo opens PhotoViewer with the tapped index and all
 * of the feed's URLs joined by commas.
 */
package com.selrilio.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.selrilio.entity.Entity4Feed;
import com.selrilio.summer.PhotoViewer;
import com.selrilio.summer.R;
import com.selrilio.summer.SpaceActivity;
import com.selrilio.util.AppCache;
import com.selrilio.util.ImageLoader;
import com.selrilio.util.Util4Txt;

import java.util.ArrayList;
import java.util.List;

/**
 * 娱乐圈数据适配器
 *
 */
public class Adapter4FeedFrd extends BaseAdapter {

    private LayoutInflater mInflater;
    private final Context context;
    private List<Entity4Feed> feedList = new ArrayList<Entity4Feed>();
    private ImageLoader imageLoader;
    private int tag_img_pos = 1 << 25;


    /**
     * Sets the list's item click listener; position indexes feedList directly.
     */
    public Adapter4FeedFrd(Context c, ListView listView) {
        context = c;
        mInflater = LayoutInflater.from(context);
        imageLoader = new ImageLoader(null, context);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(view.getContext(), SpaceActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.putExtra("user", new Gson().toJson(feedList.get(position)));
                context.startActivity(intent);
            }
        });
    }


    /**
     * Keeps the passed list itself, so addMoreFeeds later appends into the caller's list.
     */
    public void freshFeeds(List<Entity4Feed> newFeedList) {
        feedList = newFeedList;
        notifyDataSetChanged();
    }

    public void addMoreFeeds(List<Entity4Feed> newFeedList) {
        feedList.addAll(newFeedList);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return feedList.size();
    }

    @Override
    public Object getItem(int position) {
        return feedList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Entity4Feed feed = feedList.get(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_feed, null);
            viewHolder.vAvatar = (ImageView) convertView.findViewById(R.id.feedAvatar);
            viewHolder.vName = (TextView) convertView.findViewById(R.id.feedName);
            viewHolder.vTime = (TextView) convertView.findViewById(R.id.feedTime);
            viewHolder.vText = (TextView) convertView.findViewById(R.id.feedText);
            viewHolder.layout = (GridLayout) convertView.findViewById(R.id.feedPhotoWrp);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The launcher icon is set first, so a recycled row does not show the previous avatar
        // while the new one loads.
        viewHolder.vAvatar.setImageResource(R.mipmap.ic_launcher);
        String url = feed.getAvatar();
        viewHolder.vAvatar.setTag(url);
        // Each binding requests the avatar at once with 50, the same value the other feed adapter
        // passes for avatars.
        imageLoader.loadOneImage(url, 50, viewHolder.vAvatar);
        viewHolder.vName.setText(feed.getName());
        viewHolder.vTime.setText(feed.getTime());
        if (feed.getText() == null || feed.getText().isEmpty()) viewHolder.vText.setVisibility(View.GONE);
        else {
            viewHolder.vText.setVisibility(View.VISIBLE);
            viewHolder.vText.setText(feed.getText().trim());
        }
        // The grid is cleared on every binding, so a recycled row keeps none of the previous
        // feed's photos.
        viewHolder.layout.removeAllViews();
        if (feed.getUrl().size() > 0) {
            viewHolder.layout.setVisibility(View.VISIBLE);
            showPhotos(feed.getUrl(), viewHolder.layout);
        } else
            viewHolder.layout.setVisibility(View.GONE);
        return convertView;
    }

    /**
     * Builds one ImageView per photo. Each width is the screen width minus displaySize+1 gaps of
     * 11dp, divided by displaySize; displaySize is 2 for one or four photos and the photo count
     * otherwise. E.g. 3 photos share the width three ways in 3 columns, while 5 photos get a fifth
     * each in 2 columns. A single photo sits alone in one column at the two-share width.
     */
    private void showPhotos(JsonArray array, GridLayout layout) {
        ImageView imageView;
        GridLayout.LayoutParams lp;
        int i, size = array.size();
        if (size > 0) {
            String urls = "";
            for (i = 0; i < size; i++) {
                urls += "," + array.get(i).getAsString();
            }
            int displaySize = size;
            // A single photo is sized as one of two shares, not the full width.
            if (size == 4) displaySize = 2;
            else if (size == 1) displaySize = 2;
            String url;
            int margin = AppCache.dp2px(context, 11);
            int screenWidth = AppCache.getScreenWidth(context);
            int suitWidth = (screenWidth - AppCache.dp2px(context, (displaySize + 1) * 11)) / displaySize;
            // One column for a single photo, three for three, two for any other count.
            layout.setColumnCount(size == 1 ? 1 : (size == 3 ? 3 : 2));
            for (i = 0; i < size; i++) {
                url = array.get(i).getAsString();
                imageView = new ImageView(context);

                // Every photo, single or not, uses the PN format, and the array keeps its
                // unformatted URLs.
                url = Util4Txt.formatPicUrl(url, "PN");

                lp = new GridLayout.LayoutParams();
                lp.width = suitWidth;
                lp.setMargins(margin, margin, 0, 0);

                // A single photo gets no fixed height and keeps its aspect ratio through
                // adjustViewBounds. Several photos get 0.9 of the width and are center-cropped,
                // e.g. width 300 gives height 270.
                if (size == 1)
                    imageView.setAdjustViewBounds(true);// 设置边界对齐
                else {
                    lp.height = (int) (suitWidth * 0.9);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);// 设置均匀缩放
                }
                // The gray background shows in the photo's place until it loads.
                imageView.setBackgroundColor(context.getResources().getColor(R.color.colorGrayLine));
                imageView.setLayoutParams(lp);

                layout.addView(imageView);
                imageView.setTag(url);
                // Each view stores its own index for the click listener; finalUrls keeps the
                // leading comma, which showPhoto strips.
                imageView.setTag(tag_img_pos, i);
                imageView.setTag(ImageLoader.IMAGE_LOADED_ID, null);
                final String finalUrls = urls;
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int pos = (int) view.getTag(tag_img_pos);
                        showPhoto(pos, finalUrls);
                    }
                });
                // Each photo is requested at once with 0 as the second argument.
                imageLoader.loadOneImage(url, 0, imageView);
            }
        }
    }

    /**
     * Opens PhotoViewer from the stored context with the focus index and the URLs stripped of
     * their leading comma, e.g. ",a,b" as "a,b".
     */
    private void showPhoto(int focusPos, String urls) {
        Intent intent = new Intent(context, PhotoViewer.class);
        intent.putExtra("focusPos", focusPos);
        intent.putExtra("urls", urls.substring(1));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }


    /**
     * Holds the row's child views in the row's tag; layout is the photo grid.
     */
    private class ViewHolder {
        ImageView vAvatar;
        TextView vName, vText, vTime;
        GridLayout layout;
    }
}
