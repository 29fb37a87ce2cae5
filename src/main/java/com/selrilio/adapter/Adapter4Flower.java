/*
 * Shows a JSON array of flower objects in a ListView two to a row, and opens FlowerActivity with
 * the flower's id when a picture is tapped. The cover urls are pulled out of the array once, at
 * construction, into urlList, which is indexed like the array. Each ImageView is tagged with its
 * url so the scroll code can find it again by tag. The adapter registers itself as the list's
 * scroll listener: while scrolling it cancels pending image loads, and when the list comes to
 * rest, or first shows rows, it loads images for the visible rows only.
 */
package com.selrilio.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selrilio.summer.FlowerActivity;
import com.selrilio.summer.R;
import com.selrilio.util.ImageLoader;
import com.selrilio.util.Util4Txt;

import java.util.ArrayList;
import java.util.List;

public class Adapter4Flower extends BaseAdapter implements AbsListView.OnScrollListener{

	private JsonArray dataArr;
	private List<String> urlList;
	private ListView listView;
	/**
	 * Visible row range from the last onScroll, first row inclusive and end exclusive.
	 */
	private int mStart, mEnd;
	/**
	 * True until the first onScroll that shows rows; that call does the initial image load, since
	 * no idle state change has happened yet.
	 */
	private boolean mFirstIn = true;
	private ImageLoader imageLoader;
	private LayoutInflater mInflater;

	public Adapter4Flower(Context context, ListView listView, JsonArray dataArr)
	{
		mInflater = LayoutInflater.from(context);
		imageLoader = new ImageLoader(null, context);
		this.dataArr = dataArr;
		this.listView = listView;
		initUrlList();
		listView.setOnScrollListener(this);
	}
	
	private void initUrlList() {
		urlList = new ArrayList<String>();
		for(JsonElement json: dataArr){
			JsonObject o = json.getAsJsonObject();
			// Removes the cover key from each object, so urlList becomes its only holder; entry i
			// here matches element i of dataArr.
			urlList.add(Util4Txt.formatFlowerUrl(o.remove("cover").getAsString(), 180));
		}
	}

	@Override
	public int getCount() {
		// Two flowers per row, rounded up: 5 flowers give 3 rows, the last holding one.
		return (int) Math.ceil(dataArr.size()/2.0f);
	}
	
	@Override
	public Object getItem(int position) {
		return dataArr.asList().subList(position * 2, Math.min(position * 2 + 2, dataArr.size()));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private void showFlow(int pos)
	{
		Intent intent = new Intent(listView.getContext(), FlowerActivity.class);
		// pos is an element index in dataArr, not a row position.
		intent.putExtra("flowerId", dataArr.get(pos).getAsJsonObject().get("id").getAsString());
		listView.getContext().startActivity(intent);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final int first = position * 2;
		final int second = first + 1;
		final JsonObject f1 = dataArr.get(first).getAsJsonObject();
		final JsonObject f2;
		if(dataArr.size()>second){
			f2 = dataArr.get(second).getAsJsonObject();
		}else
			f2 = null;
		if (convertView == null) {
			
			holder = new ViewHolder();

			convertView = mInflater.inflate(R.layout.item_gift_flower2, null);
			
			holder.vPrice1 = (TextView) convertView.findViewById(R.id.flowerPrice1);
			holder.vPrice2 = (TextView) convertView.findViewById(R.id.flowerPrice2);
			holder.vImg1 = (ImageView) convertView.findViewById(R.id.flowerImg1);
			holder.vImg2 = (ImageView) convertView.findViewById(R.id.flowerImg2);
			holder.vLay2 = convertView.findViewById(R.id.flowerWrp2);
			
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String url = urlList.get(first);
		holder.vImg1.setTag(url);
		holder.vPrice1.setText(f1.get("price").getAsString());
		// Resets a recycled row's picture to the placeholder before any cached image for the new
		// url is shown.
		holder.vImg1.setImageResource(R.drawable.pic_default);
		imageLoader.showImagesFromCache(holder.vImg1, url);
		holder.vImg1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFlow(first);
			}
		});
		
		if(f2!=null){
			url = urlList.get(second);
			holder.vImg2.setImageResource(R.drawable.pic_default);
			holder.vImg2.setTag(url);
			holder.vPrice2.setText(f2.get("price").getAsString());
			imageLoader.showImagesFromCache(holder.vImg2, url);
			holder.vImg2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showFlow(second);
				}
			});
			holder.vLay2.setVisibility(View.VISIBLE);
		}else{
			// INVISIBLE rather than GONE keeps the second cell's space when the last row holds an
			// odd flower.
			holder.vLay2.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}
	
	private static class ViewHolder {
		ImageView vImg1, vImg2;
		TextView vName1, vName2, vPrice1, vPrice2;
		View vLay2;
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
	private void loadDisplayImg(int firstItem, int lastItem) {
		// Converts the row range to element indices and clamps it to the array: with mStart 4,
		// mEnd 6 and 11 flowers, i runs from 8 to 10.
		int lastIndex = Math.min(lastItem * 2, dataArr.size());
		for(int i=firstItem*2; i<lastIndex; i++){
			String url = urlList.get(i);
			imageLoader.loadOneImage(url, 0, (ImageView) listView.findViewWithTag(url));
			
		}
	}

}
