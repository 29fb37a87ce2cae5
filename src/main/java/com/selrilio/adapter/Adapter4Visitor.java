/*
 * Shows visitor entries one per row in a ListView: avatar, online marker, name, time since the
 * visit and monologue. Tapping a row opens SpaceActivity for that visitor, passing the entry
 * serialized to JSON by Gson. Rows arrive through freshList, which replaces the list, and addMore,
 * which appends to it. Both rebuild URLS, the raw avatar strings indexed like the list, which the
 * scroll code reads. Avatar views are tagged with their formatted url so loadDisplayImg can find
 * the visible ones. As scroll listener, the adapter cancels loads while scrolling and loads
 * visible avatars once scrolling stops or rows first appear.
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
import com.selrilio.entity.Entity4Visitor;
import com.selrilio.summer.R;
import com.selrilio.summer.SpaceActivity;
import com.selrilio.util.AppCache;
import com.selrilio.util.ImageLoader;
import com.selrilio.util.Util4Txt;

import java.util.ArrayList;
import java.util.List;

public class Adapter4Visitor extends BaseAdapter implements AbsListView.OnScrollListener {

	private List<Entity4Visitor> userList;
	private ListView listView;
	private int mStart, mEnd;
	/**
	 * When true, the next onScroll that shows rows loads avatars at once; freshList sets it again
	 * for new data.
	 */
	private boolean mFirstIn;
	private ImageLoader imageLoader;
	/**
	 * Avatar strings before formatting, one per entry; rebuilt on every list change so indices
	 * line up with userList.
	 */
	private String[] URLS;
	private LayoutInflater mInflater;

	public Adapter4Visitor(final Context context, ListView listView) 
	{
		userList = new ArrayList<Entity4Visitor>();
		mInflater = LayoutInflater.from(context);
		imageLoader = new ImageLoader(listView, context);
		this.listView = listView;

		// The list is still empty here, so this gives a zero-length array until freshList or
		// addMore fills it.
		URLS = new String[userList.size()];
		for (int i = 0; i < userList.size(); i++) {
			URLS[i] = userList.get(i).getAvatar();
		}
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				Intent intent = new Intent(view.getContext(), SpaceActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				// position is used directly as the index into userList.
				intent.putExtra("user", new Gson().toJson(userList.get(position)));
				context.startActivity(intent);
			}
		});
		mFirstIn = true;
	}
	
	public void freshList(List<Entity4Visitor> moreList) {
		// Stores the given list itself, so later addMore calls append to the caller's list.
		userList = moreList;
		URLS = new String[userList.size()];
		for (int i = 0; i < userList.size(); i++) {
			URLS[i] = userList.get(i).getAvatar();
		}
		// Lets the next onScroll with visible rows load avatars for the new data without waiting
		// for a scroll to stop.
		mFirstIn = true;
		this.notifyDataSetChanged();
	}
	
	public void addMore(List<Entity4Visitor> moreList) {
		// mFirstIn is not reset here, so appended avatars load when scrolling next comes to rest.
		userList.addAll(moreList);
		URLS = new String[userList.size()];
		for (int i = 0; i < userList.size(); i++) {
			URLS[i] = userList.get(i).getAvatar();
		}
		this.notifyDataSetChanged();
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
		ViewHolder viewHolder;
		Entity4Visitor entity = userList.get(position);
		if (convertView == null) {
			
			viewHolder = new ViewHolder();

			convertView = mInflater.inflate(R.layout.item_visitor, null);
			viewHolder.vAvatar = (ImageView) convertView.findViewById(R.id.visitorAvatar);
			viewHolder.vName = (TextView) convertView.findViewById(R.id.visitorName);
			viewHolder.vTime = (TextView) convertView.findViewById(R.id.visitorTime);
			viewHolder.vContent = (TextView) convertView.findViewById(R.id.visitorContent);
			viewHolder.vNet = (ImageView) convertView.findViewById(R.id.visitorNet);

			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		viewHolder.vAvatar.setImageResource(R.mipmap.ic_launcher);
		viewHolder.vNet.setImageResource(entity.isNet()?R.drawable.presence_online:R.drawable.presence_invisible);
		
		String url = Util4Txt.formatAvatarUrl(entity.getAvatar(), "AM");
		viewHolder.vAvatar.setImageResource(AppCache.getDefaultCircleAvatar());
		// With no avatar url, the default avatar stays and the view's tag is cleared, so loadDisplayImg
		// never finds it.
		if(!Util4Txt.isNull(url)){
			viewHolder.vAvatar.setTag(url);
			viewHolder.vAvatar.setTag(ImageLoader.IMAGE_LOADED_ID, null);
			// The size 100 matches the one loadOneImage gets in loadDisplayImg.
			imageLoader.showImagesFromCache(viewHolder.vAvatar, url, 100);
		}else
			viewHolder.vAvatar.setTag(null);
		viewHolder.vName.setText(entity.getName());
		viewHolder.vTime.setText(Util4Txt.countDifTime(entity.getVisitTime(), convertView.getContext()));
		viewHolder.vContent.setText(entity.getMonologue());
		
		return convertView;
	}

	private class ViewHolder {
		ImageView vAvatar;
		TextView vName;
		TextView vTime, vContent;
		ImageView vNet;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			loadDisplayImg(mStart, mEnd);
		} else {
			imageLoader.cancelAllTasks();
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		mStart = firstVisibleItem;
		mEnd = firstVisibleItem + visibleItemCount;

		if (mFirstIn && visibleItemCount > 0) {
			mFirstIn = false;
			loadDisplayImg(mStart, mEnd);
		}

	}
	/**
	 *         加载当前屏幕显示的图片
	 */
	private void loadDisplayImg(int start, int end) {
		// Rows and entries map one to one, so start and end index URLS directly.
		for (int i = start; i < end; i++) {
			// Formatted as in getView, so the url matches the view's tag.
			String url = Util4Txt.formatAvatarUrl(URLS[i], "AM");
			// If no view carries the url, the null from findViewWithTag makes getTag throw; the
			// catch prints the url and index and the loop continues.
			try{
				if(!Util4Txt.isNull(url)){
					ImageView img = (ImageView) listView.findViewWithTag(url);
					// A view whose loaded marker is set is skipped.
					if(img.getTag(ImageLoader.IMAGE_LOADED_ID)==null)
						imageLoader.loadOneImage(url, 100, img);
				}
			}catch(Exception e){
				System.out.println("***********************"+url+"\t"+i);
			}
		}
	}

}
