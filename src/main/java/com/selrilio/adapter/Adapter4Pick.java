/*
 * Lays out photo items in a ListView three per row as square cells, and lets the user check or
 * uncheck them against a list and a limit supplied by the IPickPhoto caller. checkPic keeps three
 * records of selection in step: the item's selected flag, the caller's checked list of image
 * paths, and the check icon. Each thumbnail view is tagged with its url, and an IMAGE_LOADED_ID
 * marker is cleared whenever the view is rebound. The scroll handler finds visible views by url
 * and skips those whose marker is set. The adapter is its list's scroll listener, cancelling loads
 * while scrolling and loading the visible rows when scrolling stops.
 */
package com.selrilio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.selrilio.dao.IPickPhoto;
import com.selrilio.summer.R;
import com.selrilio.util.ImageItem;
import com.selrilio.util.ImageLoader;
import com.selrilio.util.Util4Txt;

import java.util.ArrayList;
import java.util.List;

public class Adapter4Pick extends BaseAdapter implements
		AbsListView.OnScrollListener {

	private List<ImageItem> dataList = new ArrayList();
	/**
	 * Taken once at construction; items added to the list later are not counted.
	 */
	private int dataSize;// list的真实有效长度
	private ListView listView;
	private int mStart, mEnd;
	private boolean mFirstIn = true;
	private ImageLoader imageLoader;
	private LayoutInflater mInflater;
	private Context context;
	private IPickPhoto caller;
	/**
	 * Mode 3 hides the check icons; the mode is read from the caller once.
	 */
	private int mode;
	/**
	 * Last item tapped when only one photo may be picked, holding its check icon, so a tap on
	 * another item can uncheck it.
	 */
	private ImageItem preCheck;

	public Adapter4Pick(ListView lv, ArrayList<ImageItem> list, IPickPhoto caller) {
		context = lv.getContext();
		this.caller = caller;
		mInflater = LayoutInflater.from(context);
		imageLoader = new ImageLoader(null, context);
		this.dataList = list;
		dataSize = list.size();
		// Cells are squares of the caller's maximum width, and the same value is the size passed
		// when loading images.
		maxImgWidth = caller.getMaxWidth();
		mode = caller.getMode();
		maxImgWidth2 = maxImgWidth;
		listView = lv;
		listView.setOnScrollListener(this);
	}
	
	/**
	 * Prefers the thumbnail path and falls back to the full image path. getView and loadDisplayImg
	 * both use it, so the tag set on a view matches the url searched for later.
	 */
	private String getUrl(ImageItem item){
		String url = item.getThumbnailPath();
		if(url == null)
			url = item.getImagePath();
		return url;
	}

	@Override
	public int getCount() {
		// Three photos per row, rounded up: 7 photos give 3 rows, the last holding one.
		return (int) Math.ceil(dataSize/3.0f);
	}

	@Override
	public Object getItem(int position) {
		return dataList.subList(position * 3, Math.min(position * 3 + 3, dataSize));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private static class ItemHolder{
		ImageView vImg, vCheck;
	}

	private int maxImgWidth, maxImgWidth2;
	
	private View createPic(ItemHolder holder){
		View view = mInflater.inflate(R.layout.item_pick_photo, null);
		RelativeLayout wrp_layout = (RelativeLayout) view.findViewById(R.id.v_item_pick_wrp);
		ImageView img = (ImageView)view.findViewById(R.id.v_item_pick_img);
		ImageView check = (ImageView)view.findViewById(R.id.v_item_pick_check);
		
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)wrp_layout.getLayoutParams();
		params.width = params.height = maxImgWidth;
		wrp_layout.setLayoutParams(params);
		
		holder.vImg = img;
		holder.vCheck = check;
		holder.vCheck.setVisibility(mode==3?View.GONE:View.VISIBLE);
		return view;
	}
	
	/**
	 * Toggles the item at index and its icon. Example with pickTotal 1: A is checked, then B is
	 * tapped; A is unchecked and its path removed, the list is empty, so B becomes checked. With a
	 * larger limit, tapping an unchecked item when the list is already full only shows a toast.
	 * updateCheck is called in every case.
	 */
	private void checkPic(int index, ImageView checkImg){
		int pickTotal = caller.getPickTotal();
		List<String> checkedList = caller.getCheckedList();
		ImageItem item = dataList.get(index);
		
		if(pickTotal == 1){
			if(preCheck!=null && preCheck != item){
				preCheck.setSelected(false);
				preCheck.getCheckImg().setImageResource(R.drawable.pick_uncheck);
				checkedList.remove(preCheck.getImagePath());
			}
			preCheck = item;
			preCheck.setCheckImg(checkImg);
		}
		if (checkedList.size() >= pickTotal&& !item.isSelected())
			Util4Txt.toast(
					context,
					context.getString(R.string.public_pick_most).replace("5",
							String.valueOf(pickTotal)));
		else {
			item.setSelected(item.isSelected() ? false : true);
			if(item.isSelected())
				checkedList.add(item.getImagePath());
			else
				checkedList.remove(item.getImagePath());
			checkImg.setImageResource(item.isSelected()?R.drawable.pick_check:R.drawable.pick_uncheck);
		}
		caller.updateCheck();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int first = position * 3;
		int len = first+3;
		List<ItemHolder> list;
		if (convertView == null) {
			LinearLayout layout = new LinearLayout(context);
			ItemHolder holder = null;
			list = new ArrayList();
			// Every row is built with three cells, as the list may reuse it for any row; the loop
			// below hides those past the last photo.
			for(int i=first; i<len; i++){
				holder = new ItemHolder();
				layout.addView(createPic(holder));
				list.add(holder);
			}
			layout.setTag(list);
			convertView = layout;
		} else {
			list = (List) convertView.getTag();
		}
		
		int index = 0;
		for(int i=first; i<len; i++){
			View targetView = ((LinearLayout)convertView).getChildAt(index);
			if(targetView==null) break;
			final int posIndex = i;
			if(i<dataSize){
				final ItemHolder holder = list.get(index);
				final String url = getUrl(dataList.get(i));
				final ImageItem item = dataList.get(i);
				List<String> checkedList = caller.getCheckedList();
				holder.vImg.setTag(url);
				// Clears the loaded marker so loadDisplayImg will fetch the image for this
				// recycled cell's new url.
				holder.vImg.setTag(ImageLoader.IMAGE_LOADED_ID, null);
				holder.vImg.setImageResource(R.drawable.pic_default);
				imageLoader.showImagesFromCache(holder.vImg, url);
				
				// Check state is rebuilt from the caller's list, since the cell may last have
				// shown a different photo.
				if(checkedList!=null&&checkedList.contains(item.getImagePath())){
					item.setSelected(true);
					holder.vCheck.setImageResource(R.drawable.pick_check);
				}else
					holder.vCheck.setImageResource(R.drawable.pick_uncheck);
				
				holder.vImg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// posIndex is the photo's index in dataList, not the row position.
						checkPic(posIndex, holder.vCheck);
					}
				});
				targetView.setVisibility(View.VISIBLE);
			}else{
				// Cells past the last photo in the final row are hidden but keep their space.
				targetView.setVisibility(View.INVISIBLE);
			}
			index++;
		}
		
		return convertView;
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
		// Turns rows into photo indices: with firstItem 2, lastItem 4 and 10 photos, i runs from 6
		// to 9.
		int lastIndex = Math.min(lastItem * 3, dataSize);
		ImageView img;
		for(int i=firstItem*3; i<lastIndex; i++){
			String url = getUrl(dataList.get(i));
			// When no view carries the url, findViewWithTag returns null and the exception from
			// getTag is caught. The catch prints the url and index, and the loop goes on.
			try{
				img = (ImageView) listView.findViewWithTag(url);
				if(img.getTag(ImageLoader.IMAGE_LOADED_ID)==null)
					imageLoader.loadOneImage(url, 0, img, maxImgWidth2);
			}catch(Exception e){
				System.out.println("***********************"+url+"\t"+i);
			}
		}
	}

}
