/*
 * Lists the contacts held in AppCache with avatar, online marker, unread count, time and last
 * message, reading every row straight from AppCache rather than keeping its own copy. Tapping a
 * row opens the chat room for that contact when the stored VIP level is above zero; otherwise it
 * opens the upgrade screen with a notice. Tapping the avatar opens the contact's space under a
 * similar VIP check and otherwise only shows the notice. Avatars come only from the cache while
 * rows are bound. The scroll callbacks cancel downloads while the list moves and load the visible
 * avatars when it stops, or on the first onScroll after construction or freshStatus.
 */
package com.selrilio.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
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
import com.selrilio.entity.Entity4Contact;
import com.selrilio.summer.R;
import com.selrilio.summer.RoomActivity;
import com.selrilio.summer.SpaceActivity;
import com.selrilio.summer.UpgradeActivity;
import com.selrilio.util.AppCache;
import com.selrilio.util.ImageLoader;
import com.selrilio.util.Util4Txt;

public class Adapter4Chat extends BaseAdapter implements AbsListView.OnScrollListener {
	
	private LayoutInflater mInflater;
	private ImageLoader imageLoader;
	private ListView listView;
	/**
	 * Set true in the constructor and by freshStatus, so the next onScroll with visible rows loads
	 * avatars.
	 */
	private boolean mFirstIn;
	private int mStart, mEnd;
	
	public Adapter4Chat(Fragment frg,ListView listView) {
		final Context context = frg.getContext();
		mInflater = LayoutInflater.from(context);
		this.imageLoader = new ImageLoader(listView,context);
		this.listView = listView;
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int vip = AppCache.getVip(context);
				if(vip>0){
					Intent intent = new Intent(context,RoomActivity.class);
					// The contact is serialized to JSON and passed as the "user" extra. position
					// indexes AppCache's contact list, the same source getView uses.
					intent.putExtra("user", new Gson().toJson(AppCache.getContact(position)));
					context.startActivity(intent);
				}else{
					Intent intent = new Intent(context,UpgradeActivity.class);
					context.startActivity(intent);
					Util4Txt.toast(context, context.getString(R.string.public_require_vip));
				}
				
			}
		});
		mFirstIn = true;
	}
	
	/**
	 * Rebinds the rows after AppCache's contacts change and re-arms the first-scroll avatar load.
	 */
	public void freshStatus(){
		mFirstIn = true;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return AppCache.getContactSize();
	}

	@Override
	public Object getItem(int position) {
		return AppCache.getContact(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		final Entity4Contact e = AppCache.getContact(position);
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_contact, null);
			holder.vAvatar = (ImageView) convertView.findViewById(R.id.contactAvatar);
			holder.vName = (TextView) convertView.findViewById(R.id.contactName);
			holder.vTime = (TextView) convertView.findViewById(R.id.contactTime);
			holder.vContent = (TextView) convertView.findViewById(R.id.contactContent);
			holder.vNotice = (TextView) convertView.findViewById(R.id.contactNotice);
			holder.vNet = (ImageView) convertView.findViewById(R.id.contactNet);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		//显示头像
		final int notice = e.getNotice();
		String url = AppCache.getContact(position).getAvatar();
		
		holder.vNet.setImageResource(e.isNet()?R.drawable.presence_online:R.drawable.presence_invisible);
		// The default avatar goes in first. A contact with no avatar url keeps it, and neither the
		// url tag nor the cache is touched for that contact.
		holder.vAvatar.setImageResource(AppCache.getDefaultCircleAvatar());
		if(!Util4Txt.isNull(url)){
			url = Util4Txt.formatAvatarUrl(e.getAvatar(),"AM");
			holder.vAvatar.setTag(url);
			// Clearing the loaded marker lets loadDisplayImg fetch the avatar again when the row
			// is recycled.
			holder.vAvatar.setTag(ImageLoader.IMAGE_LOADED_ID, null);
			imageLoader.showImagesFromCache(holder.vAvatar, url,100);
		}
		
		holder.vNotice.setText(String.valueOf(notice));
		// The unread badge is removed from the layout when the count is zero.
		holder.vNotice.setVisibility(notice>0?View.VISIBLE:View.GONE);
		holder.vName.setText(e.getName());
		holder.vTime.setText(Util4Txt.formatDt(e.getTime()));
		holder.vContent.setText(e.getLastContent());
		
		holder.vAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This check parses the cached "vip" string with Util4Txt.getInt, while the row
				// click uses AppCache.getVip.
				String vipStr = AppCache.readCache(v.getContext(), "vip");
				int vip = Util4Txt.getInt(vipStr);
				if(vip>0){
					Intent intent = new Intent(v.getContext(), SpaceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					intent.putExtra("user", new Gson().toJson(e));
					listView.getContext().startActivity(intent);
				}else{
					Util4Txt.toast(v.getContext(), v.getContext().getString(R.string.public_require_vip));
				}
			}
		});
		return convertView;
	}
	
	private static class ViewHolder {
		ImageView vAvatar;
    	TextView vName;
    	TextView vTime;
    	TextView vContent;
    	TextView vNotice;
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
			// Formatted as in getView, so the loaded url is the one the view is tagged with.
			String url = Util4Txt.formatAvatarUrl(AppCache.getContact(i).getAvatar(),"AM");
			try{
				// The child index is the position minus the first visible position; for example
				// start 3 and i 5 give child 2.
				View childView = listView.getChildAt(i-start);
				if(childView!=null && !Util4Txt.isNull(url)){
					ViewHolder holder = (ViewHolder) childView.getTag();
					ImageView img = holder.vAvatar;
					Object tag = img.getTag(ImageLoader.IMAGE_LOADED_ID);
					// Avatars already marked as loaded are skipped.
					if(tag==null){
						imageLoader.loadOneImage(url, 100,img);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				System.out.println("***********************"+url+"\t"+i);
			}
		}
	}
}
