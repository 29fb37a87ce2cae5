/*
 * Shows gift entries in a ListView, each row with the sender's name, online marker, elapsed time,
 * words and an image, and opens the sender's space screen when a row is tapped. freshList replaces
 * the gift list and addMore extends it, and each rebuilds a parallel array of image urls. getView
 * binds rows from the list and only looks in the image cache. The scroll callbacks start downloads
 * for the visible rows. Downloads are cancelled while the list moves and started for the range
 * recorded by onScroll once it stops, or on the first onScroll after freshList.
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
import com.selrilio.entity.Entity4Gift;
import com.selrilio.summer.R;
import com.selrilio.summer.SpaceActivity;
import com.selrilio.util.ImageLoader;
import com.selrilio.util.Util4Txt;

import java.util.ArrayList;
import java.util.List;

public class Adapter4Box extends BaseAdapter implements AbsListView.OnScrollListener {
	
	private LayoutInflater mInflater;
	private ImageLoader imageLoader;
	private ListView listView;
	/**
	 * Set by freshList so the first onScroll with visible rows loads images. It starts false, so
	 * nothing loads this way before freshList is called, and addMore leaves it unchanged.
	 */
	private boolean mFirstIn;
	/**
	 * Image url per gift, in the same order as giftList. It is rebuilt whole on every change so
	 * loadDisplayImg can read it by adapter position.
	 */
	private String[] urls;
	/**
	 * Visible adapter range from the latest onScroll, with the end exclusive.
	 */
	private int mStart, mEnd;
	private List<Entity4Gift> giftList = new ArrayList<Entity4Gift>();
	
	public Adapter4Box(final Context context,ListView listView) {
		mInflater = LayoutInflater.from(context);
		this.imageLoader = new ImageLoader(listView,context);
		this.listView = listView;
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(view.getContext(), SpaceActivity.class);
				// FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an
				// Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				intent.putExtra("user", new Gson().toJson(giftList.get(position).getSender()));
				context.startActivity(intent);
			}
		});
	}
	
	public void freshList(List<Entity4Gift> newGiftList){
		// Keeps the caller's list itself, so later addMore calls append into that same list.
		giftList = newGiftList;
		urls = new String[giftList.size()];
		for(int i=0;i<giftList.size();i++){
			urls[i] = giftList.get(i).getUrl();
		}
		mFirstIn = true;
		this.notifyDataSetChanged();
	}
	
	public void addMore(List<Entity4Gift> newGiftList){
		giftList.addAll(newGiftList);
		urls = new String[giftList.size()];
		for(int i=0;i<giftList.size();i++){
			urls[i] = giftList.get(i).getUrl();
		}
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return giftList.size();
	}

	@Override
	public Object getItem(int position) {
		return giftList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Entity4Gift entity = giftList.get(position);
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_box, null);
			holder.vImg = (ImageView) convertView.findViewById(R.id.boxImg);
			holder.vName = (TextView) convertView.findViewById(R.id.boxName);
			holder.vTime = (TextView) convertView.findViewById(R.id.boxTime);
			holder.vContent = (TextView) convertView.findViewById(R.id.boxContent);
			holder.vNet = (ImageView) convertView.findViewById(R.id.boxNet);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The placeholder goes in first so a recycled row does not show the previous gift's
		// picture while this one loads.
		holder.vImg.setImageResource(R.drawable.pic_default);
		holder.vNet.setImageResource(entity.getSender().isNet()?R.drawable.presence_online:R.drawable.presence_invisible);
		String url = entity.getUrl();
		holder.vImg.setTag(url);
		// The url tag ties the view to this gift. Clearing the loaded marker lets loadDisplayImg
		// fetch the image again when the row is recycled.
		holder.vImg.setTag(ImageLoader.IMAGE_LOADED_ID, null);
		imageLoader.showImagesFromCache(holder.vImg, url,100);
		
		holder.vName.setText(entity.getSender().getName());
		holder.vTime.setText(Util4Txt.countDifTime(entity.getTime(), convertView.getContext()));
		holder.vContent.setText(entity.getWords());
		return convertView;
	}
	
	private static class ViewHolder {
    	ImageView vImg;
    	TextView vName;
    	TextView vTime;
    	TextView vContent;
    	ImageView vNet;
    }

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			loadDisplayImg(mStart, mEnd); //加载所有可见项
		} else {
			imageLoader.cancelAllTasks();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		mStart = firstVisibleItem;
		mEnd = firstVisibleItem + visibleItemCount;
		// 初始化后第一次才执行
		if (mFirstIn && visibleItemCount > 0) {
			mFirstIn = false;
			loadDisplayImg(mStart, mEnd);
		}
	}
	
    private void loadDisplayImg(int start,int end){
		for(int i=start;i<end;i++){
			String url = urls[i];
			try{
				// Visible children are numbered from the first visible row, so position i is child
				// i-start; for example start 5 and i 7 give child 2.
				View childView = listView.getChildAt(i-start);
				if(childView!=null && !Util4Txt.isNull(url)){
					ViewHolder holder = (ViewHolder) childView.getTag();
					ImageView img = holder.vImg;
					Object tag = img.getTag(ImageLoader.IMAGE_LOADED_ID);
					// A non-null marker means the image is already shown, so no download is
					// started.
					if(tag==null){
						imageLoader.loadOneImage(url, 100,img);
					}
				}
			}catch(Exception e){
				System.out.println("***********************"+url+"\t"+i);
			}
		}
	}
}
