/*
 * Feeds a ListView of feed posts, each with avatar, name, time, optional text with an on-demand
 * translation, and a grid of photo thumbnails. The adapter is the list's scroll listener: onScroll
 * keeps the visible range, an idle scroll state triggers loadDisplayImg, and other states cancel
 * ImageLoader tasks, while getView shows only cached images. Tapping the avatar or name opens
 * SpaceActivity with the feed serialized as "user"; tapping a thumbnail opens PhotoViewer with all
 * photo URLs and the tapped index. Translations return through an ITrans callback bound to the
 * shared Dialog4Trans and are stored on the feed, so later bindings show them.
 */
package com.selrilio.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.selrilio.dao.ITrans;
import com.selrilio.entity.Entity4Feed;
import com.selrilio.plugin.Dialog4Trans;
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
public class Adapter4Feed extends BaseAdapter implements AbsListView.OnScrollListener {

    private LayoutInflater mInflater;
    private final Context context;
    private List<Entity4Feed> feedList = new ArrayList<Entity4Feed>();
    private String[] urls;
    private JsonArray[] urlJsonArr;
    private int mStart, mEnd;

    private boolean mFirstIn;
    private int dataSize;
    private ListView listView;
    private ImageLoader imageLoader;
    /**
     * Key under which each thumbnail stores its index in the photo grid, read back by its click
     * listener.
     */
    private int tag_img_pos = 1 << 25;


    public Adapter4Feed(Fragment fragment, ListView listView) {
        // The fragment's context is used for inflating rows, sizing thumbnails and starting
        // activities.
        context = fragment.getContext();
        mInflater = LayoutInflater.from(context);
        imageLoader = new ImageLoader(null, context);
        this.listView = listView;
        listView.setOnScrollListener(this);
    }


    /**
     * Starts SpaceActivity from the adapter's context rather than cxt; the new-task flag allows
     * starting from a non-activity context. The feed at position is sent as JSON under "user".
     */
    private void goSpace(Context cxt, int position) {
        Intent intent = new Intent(cxt, SpaceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("user", new Gson().toJson(feedList.get(position)));
        context.startActivity(intent);
    }

    /**
     * Keeps the passed list itself and rearms mFirstIn, so the first onScroll with visible rows
     * loads images without waiting for an idle state.
     */
    public void freshFeeds(List<Entity4Feed> newFeedList) {
        mFirstIn = true;
        feedList = newFeedList;
        notifyDataSetChanged();
    }

    /**
     * Appends into the list held since freshFeeds, which is the caller's own list.
     */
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Entity4Feed feed = feedList.get(position);
        final ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_feed, null);
            viewHolder.vAvatar = (ImageView) convertView.findViewById(R.id.feedAvatar);
            viewHolder.vName = (TextView) convertView.findViewById(R.id.feedName);
            viewHolder.vTime = (TextView) convertView.findViewById(R.id.feedTime);
            viewHolder.vText = (TextView) convertView.findViewById(R.id.feedText);
            viewHolder.vTextTrans = (TextView) convertView.findViewById(R.id.feedTextTrans);
            viewHolder.vTrans = (ImageView) convertView.findViewById(R.id.feedTrans);
            viewHolder.layout = (GridLayout) convertView.findViewById(R.id.feedPhotoWrp);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        String url = feed.getAvatar();
        final String spaceFid = feed.getId();
        final String feedTxt = feed.getText();
        final TextView vTextTransTmp = viewHolder.vTextTrans;
        // The callback shows its result only while the view's tag is still this feed.
        vTextTransTmp.setTag(feed);

        // position is captured per binding, so a recycled row's listener opens the feed it
        // currently shows.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goSpace(v.getContext(), position);
            }
        };

        // The URL tag and a cleared loaded marker make the avatar eligible for loadDisplayImg,
        // which skips views whose marker is set.
        viewHolder.vAvatar.setTag(url);
        viewHolder.vAvatar.setTag(ImageLoader.IMAGE_LOADED_ID, null);
        viewHolder.vAvatar.setImageResource(AppCache.getDefaultCircleAvatar());
        viewHolder.vName.setText(feed.getName());
        viewHolder.vTime.setText(feed.getTime());
        //点击事件
        viewHolder.vAvatar.setOnClickListener(listener);
        viewHolder.vName.setOnClickListener(listener);

        // With no text, the translate button, text and translation are all hidden.
        if (Util4Txt.isNull(feedTxt)) {
            viewHolder.vTrans.setVisibility(View.GONE);
            viewHolder.vText.setVisibility(View.GONE);
            vTextTransTmp.setVisibility(View.GONE);
        } else {
            viewHolder.vTrans.setVisibility(View.VISIBLE);
            viewHolder.vText.setVisibility(View.VISIBLE);
            viewHolder.vText.setText(feedTxt.trim());
            // Visibility and text follow whether the feed already holds a translation stored by an
            // earlier callback.
            vTextTransTmp.setVisibility(feed.getTransText() != null ? View.VISIBLE : View.GONE);
            vTextTransTmp.setText(feed.getTransText());

            viewHolder.vTrans.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new callback for this feed is bound just before the dialog is shown for
                    // its text and id.
                    Dialog4Trans.getDlg().bindDao(new ITrans() {
                        @Override
                        public void transResult(String res) {
                            try {
                                System.out.println("翻译：" + res);
                                JsonParser jsonParser = new JsonParser();
                                // The reply is parsed as JSON, and only code 1 is acted on, with
                                // the translation in data; other codes end with no visible change,
                                // and parse errors are printed.
                                JsonObject transObj = jsonParser.parse(res).getAsJsonObject();
                                if (transObj.has("code") && transObj.get("code").getAsInt() == 1) {
                                    String transText = transObj.get("data").getAsString();
                                    // An empty data value, or one containing "code" or "coin",
                                    // counts as a failure and shows the public_not_enough toast
                                    // instead of a translation.
                                    if (Util4Txt.isNull(transText) || transText.contains("code") || transText.contains("coin")) {
                                        Context context = vTextTransTmp.getContext();
                                        Util4Txt.toast(context, context.getString(R.string.public_not_enough));

                                    } else {
                                        if (vTextTransTmp.getTag() == feed) {
                                            vTextTransTmp.setVisibility(View.VISIBLE);
                                            vTextTransTmp.setText(transText);
                                        }
                                        // Stored on the feed even when the view now shows another
                                        // feed, so the translation appears when this feed is bound
                                        // again.
                                        feed.setTransText(transText);
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    Dialog4Trans.getDlg().showFeedTrans(v.getContext(), feedTxt, spaceFid);

                }
            });
        }
        // Thumbnails are rebuilt on every binding, so a recycled grid keeps none of the previous
        // feed's photos.
        viewHolder.layout.removeAllViews();
        if (feed.getUrl().size() > 0) {
            viewHolder.layout.setVisibility(View.VISIBLE);
            showPhotos(feed.getUrl(), viewHolder.layout);
        } else {
            viewHolder.layout.setVisibility(View.GONE);
        }
        // Avatars pass 50 to ImageLoader here and in loadDisplayImg, while photos pass 0 or
        // nothing.
        imageLoader.showImagesFromCache(viewHolder.vAvatar, url, 50);
        return convertView;
    }

    /**
     * Adds one ImageView per photo to the grid. Each thumbnail's width is the screen width minus
     * displaySize+1 gaps of 11dp, divided by displaySize, and its height is 0.9 of that. One photo
     * gets displaySize 1, two or three share a row, and four or more go two per row. E.g. with 3
     * photos, four 11dp gaps are subtracted and the rest is split three ways.
     */
    private void showPhotos(JsonArray array, GridLayout layout) {
        ImageView imageView;
        GridLayout.LayoutParams lp;
        int i, size = array.size();
        if (size > 0) {
            // Each URL is prefixed with a comma, e.g. a and b give ",a,b".
            String urls = "";
            for (i = 0; i < size; i++) {
                urls += "," + array.get(i).getAsString();
            }
            int displaySize = size;
            if (size >= 4) displaySize = 2;
            else if (size == 1) displaySize = 1;
            String url;
            int margin = AppCache.dp2px(context, 11);
            int screenWidth = AppCache.getScreenWidth(context);
            int suitWidth = (screenWidth - AppCache.dp2px(context, (displaySize + 1) * 11)) / displaySize;
            // The column count always equals displaySize: 1 for one photo, 3 for three, 2
            // otherwise.
            layout.setColumnCount(size == 1 ? 1 : (size == 3 ? 3 : 2));
            for (i = 0; i < size; i++) {
                url = array.get(i).getAsString();
                imageView = new ImageView(context);

                // A single photo gets the PO format and several get PN.
                url = Util4Txt.formatPicUrl(url, size == 1 ? "PO" : "PN");
                // Writes the formatted URL back into the feed's array, so loadDisplayImg, which
                // reads feed.getUrl(), looks up the same string this view is tagged with.
                array.set(i, new JsonPrimitive(url));

                lp = new GridLayout.LayoutParams();
                lp.width = suitWidth;
                lp.height = (int) (suitWidth * 0.9);
                lp.setMargins(margin, margin, 0, 0);

                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageResource(R.drawable.pic_default);
                imageView.setLayoutParams(lp);

                layout.addView(imageView);
                imageView.setTag(url);
                // The index lives on the view so each listener reports its own photo; the joined
                // string it passes was built before this loop rewrote the array.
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
                imageLoader.showImagesFromCache(imageView, url);
            }
        }
    }

    /**
     * Opens PhotoViewer with the tapped index and the URLs stripped of their leading comma, e.g.
     * ",a,b" becomes "a,b".
     */
    private void showPhoto(int focusPos, String urls) {
        Intent intent = new Intent(context, PhotoViewer.class);
        intent.putExtra("focusPos", focusPos);
        intent.putExtra("urls", urls.substring(1));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Idle loads images for the visible rows; scrolling or flinging cancels pending loads.
        if (scrollState == SCROLL_STATE_IDLE) {
            loadDisplayImg(mStart, mEnd);
        } else {
            imageLoader.cancelAllTasks();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Visible range, start inclusive and end exclusive, read when the list goes idle.
        mStart = firstVisibleItem;
        mEnd = firstVisibleItem + visibleItemCount;
        if (mFirstIn && visibleItemCount > 0) {
            mFirstIn = false;
            loadDisplayImg(mStart, mEnd);
        }
    }

    /**
     * Maps each visible position to a child by its offset from the first visible row, e.g. start 3
     * and i 5 give child 2. The avatar is reached through the row's ViewHolder and loaded with 50
     * unless already marked. Each photo is found anywhere in the list by its URL tag. A failing
     * photo lookup prints the element and position and the loop continues, and a missing child is
     * printed and skipped.
     */
    private void loadDisplayImg(int start, int end) {
        for (int i = start; i < end; i++) {
            View item = listView.getChildAt(i - start);
            if (item != null) {
                Entity4Feed feed = feedList.get(i);
                String urlAvatar = feed.getAvatar();
                JsonArray urlArr = feed.getUrl();
                ViewHolder viewHolder;
                ImageView img;
                if (!Util4Txt.isNull(urlAvatar)) {
                    viewHolder = (ViewHolder) item.getTag();
                    img = viewHolder.vAvatar;
                    if (img.getTag(ImageLoader.IMAGE_LOADED_ID) == null) {
                        imageLoader.loadOneImage(urlAvatar, 50, img);
                    }
                }
                for (JsonElement j : urlArr) {
                    String url;
                    try {
                        url = j.getAsString();
                        if (!Util4Txt.isNull(url)) {
                            img = (ImageView) listView.findViewWithTag(url);
                            if (img.getTag(ImageLoader.IMAGE_LOADED_ID) == null)
                                imageLoader.loadOneImage(url, 0, img);
                        }
                    } catch (Exception e) {
                        System.out.println("feedAdapter***********************" + j + "\t" + i);
                    }
                }
            } else {
                System.out.println("###########################" + item);
            }
        }
    }

    /**
     * Holds the row's child views; layout is the photo grid.
     */
    private static class ViewHolder {
        ImageView vAvatar, vTrans;
        TextView vName, vText, vTextTrans, vTime;
        GridLayout layout;
    }
}
