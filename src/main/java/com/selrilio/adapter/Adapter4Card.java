/*
 * Lays out gift cards three per ListView row, each with a picture and a price, and lets a tapped
 * card be sent after a confirmation dialog. The constructor moves every card's url out of the JSON
 * array into urlList, so both are indexed by card number. getView maps row r to cards 3r, 3r+1 and
 * 3r+2. Images come only from the cache while rows are bound. The scroll callbacks cancel
 * downloads while the list moves and start them for the visible rows once it stops, or on the
 * first onScroll with visible rows. A confirmed dialog runs Task4Send, which posts the gift in the
 * background and reports the server's answer in a toast.
 */
package com.selrilio.adapter;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrilio.summer.R;
import com.selrilio.util.AppCache;
import com.selrilio.util.ImageLoader;
import com.selrilio.util.ServerCache;
import com.selrilio.util.Util4Http;
import com.selrilio.util.Util4Logger;
import com.selrilio.util.Util4Txt;

import java.util.ArrayList;
import java.util.List;

public class Adapter4Card extends BaseAdapter implements AbsListView.OnScrollListener {
	
	private Context context;
	private LayoutInflater mInflater;
	private ImageLoader imageLoader;
	private JsonArray dataArr;
	private ListView listView;
	/**
	 * True from construction, so the first onScroll with visible rows loads images without waiting
	 * for a scroll to end.
	 */
	private boolean mFirstIn = true;
	/**
	 * Visible row range from the latest onScroll, end exclusive. These count rows, not cards.
	 */
	private int mStart, mEnd;
	private List<String> urlList;
	private String fid;
	
	public Adapter4Card(final Context context,ListView listView,JsonArray dataArr,String fid) {
		this.context = context;
		this.fid = fid;
		mInflater = LayoutInflater.from(context);
		// No ListView is handed to the loader here; loadDisplayImg finds each target view itself
		// by its url tag.
		this.imageLoader = new ImageLoader(null,context);
		this.dataArr = dataArr;
		this.listView = listView;
		this.initUrlList();
		listView.setOnScrollListener(this);
	}
	
	private void initUrlList(){
		this.urlList = new ArrayList<String>();
		for(JsonElement e:dataArr){
			JsonObject o = e.getAsJsonObject();
			// remove takes the url out of each JSON object, so afterwards only urlList holds it.
			// The card objects keep their other fields, such as id and price.
			String url = o.remove("url").getAsString();
			this.urlList.add(url);
		}
	}

	@Override
	public int getCount() {
		// Rows needed for three cards each, rounded up. For example, 7 cards give ceil(7/3) = 3
		// rows, and the last row holds one card.
		return (int) Math.ceil((float)dataArr.size()/3);
	}

	@Override
	public Object getItem(int position) {
		return dataArr.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int first = position*3;
		final int second = first+1;
		final int third = first+2;
		
		final JsonObject f = dataArr.get(first).getAsJsonObject();
		
		JsonObject s = null;
		// The last row may hold fewer than three cards. A missing slot stays null and its wrapper
		// is hidden below.
		if(dataArr.size()>second){
			s = dataArr.get(second).getAsJsonObject();
		}
		
		JsonObject t = null;
		if(dataArr.size()>third){
			t = dataArr.get(third).getAsJsonObject();
		}
		
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_gift_card2, null);
			holder.vPrice1 = (TextView) convertView.findViewById(R.id.v_gc_price1);
			holder.vPrice2 = (TextView) convertView.findViewById(R.id.v_gc_price2);
			holder.vPrice3 = (TextView) convertView.findViewById(R.id.v_gc_price3);
			holder.vImg1 = (ImageView) convertView.findViewById(R.id.v_gc_img1);
			holder.vImg2 = (ImageView) convertView.findViewById(R.id.v_gc_img2);
			holder.vImg3 = (ImageView) convertView.findViewById(R.id.v_gc_img3);
			holder.vLay2 = convertView.findViewById(R.id.v_gc_wrp2);
			holder.vLay3 = convertView.findViewById(R.id.v_gc_wrp3);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		String url1 = urlList.get(first);
		holder.vImg1.setTag(url1);
		holder.vPrice1.setText(f.get("price").getAsString());
		// The placeholder is set before the cache lookup so a recycled row does not keep an
		// earlier card's picture. The url tag set above is what findViewWithTag matches.
		holder.vImg1.setImageResource(R.drawable.pic_default);
		imageLoader.showImagesFromCache(holder.vImg1, url1);
		// A new listener on every bind captures this row's card index and replaces the one left
		// from the view's earlier row.
		holder.vImg1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openKgDlg(first);
			}
		});
		
		if(s!=null){
			String url2 = urlList.get(second);
			holder.vImg2.setImageResource(R.drawable.pic_default);
			holder.vImg2.setTag(url2);
			holder.vPrice2.setText(s.get("price").getAsString());
			imageLoader.showImagesFromCache(holder.vImg2, url2);
			holder.vImg2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openKgDlg(second);
				}
			});
			holder.vLay2.setVisibility(View.VISIBLE);
		}else{
			// INVISIBLE rather than GONE keeps the empty slot's space, so the remaining cards stay
			// in their columns.
			holder.vLay2.setVisibility(View.INVISIBLE);
		}
		
		if(t!=null){
			String url3 = urlList.get(third);
			holder.vImg3.setImageResource(R.drawable.pic_default);
			holder.vImg3.setTag(url3);
			holder.vPrice3.setText(t.get("price").getAsString());
			imageLoader.showImagesFromCache(holder.vImg3, url3);
			holder.vImg3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openKgDlg(third);
				}
			});
			holder.vLay3.setVisibility(View.VISIBLE);
		}else{
			holder.vLay3.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}
	
	private static class ViewHolder {
    	TextView vPrice1;
    	TextView vPrice2;
    	TextView vPrice3;
    	ImageView vImg1;
    	ImageView vImg2;
    	ImageView vImg3;
    	View vLay2;
    	View vLay3;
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
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		mStart = firstVisibleItem;
		mEnd = firstVisibleItem + visibleItemCount;
		if (mFirstIn && visibleItemCount > 0) {
			mFirstIn = false;
			loadDisplayImg(mStart, mEnd);
		}
	}
	
	// start and end are row positions; each row holds three cards
	private void loadDisplayImg(int start,int end){
		int firstIndex = start*3;
		// Clamped to the card count because the last row may be partly filled. For example, rows 2
		// to 4 of 10 cards give indexes 6 through 9.
		int lastIndex = Math.min(end*3, dataArr.size());
		for(int i=firstIndex;i<lastIndex;i++){
			String url = urlList.get(i);
			// Only a view now in the list carries this url as its tag, which ties the download to
			// the right card.
			ImageView img = (ImageView)listView.findViewWithTag(url);
			imageLoader.loadOneImage(url, 0, img);
		}
	}
	
	/**
	 * Builds a dialog with the card's price and image. Cancel closes it, and OK sends the card's
	 * id through Task4Send; the dialog stays open until that task finishes.
	 */
	private void openKgDlg(final int index){
		JsonObject k = dataArr.get(index).getAsJsonObject();
		final String kid = k.get("id").getAsString();
		String price = k.get("price").getAsString();
		
		View v = LayoutInflater.from(context).inflate(R.layout.dlg_kg, null);
		
		TextView tv = (TextView) v.findViewById(R.id.dlg_kg_price);
		tv.setText(price);
		
		ImageView img = (ImageView) v.findViewById(R.id.dlg_kg_img);
		imageLoader.loadOneImage(urlList.get(index), 0, img);
		
		final Dialog cDlg = new Dialog(context);
		cDlg.setCancelable(true);
		// The back key closes the dialog, but a touch outside it does not.
		cDlg.setCanceledOnTouchOutside(false);
		cDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		cDlg.setContentView(v);
		Window window = cDlg.getWindow();
		// The width is widened to the full screen through the window attributes after the content
		// is set.
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(params);
		cDlg.show();
		
		v.findViewById(R.id.dlg_kg_btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cDlg.cancel();
			}
		});
		v.findViewById(R.id.dlg_kg_btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Type "0" and the card id are passed to the task as its two parameters.
				new Task4Send(cDlg).execute("0", kid);
			}
		});
	}
	
	
	/**
	 * Posts the send request off the main thread, then reports the outcome on it and closes the
	 * dialog passed in.
	 */
	private class Task4Send extends AsyncTask<String,Void,String>{
		
		Dialog cDlg;
		
		Task4Send(Dialog cDlg){
			this.cDlg = cDlg;
		}
		 
    	protected String doInBackground(String... params) {
    		String tag = params[0];
    		String gid = params[1];
    		String url = ServerCache.web_root+"action/store/send";
			// The form body holds fixed words and locale, the target fid from the constructor, the
			// type and gift id from the parameters, and the current user id. The stored tok value
			// goes in a header.
			String data = "words="+"hi"+"&local=zh"+"&fid="+fid+"&type="+tag+"&gid="+gid+"&clientId="+AppCache.getUid();
			String header = "tok="+AppCache.readCache(context, "tok");
			return new Util4Http(30).post4String(url,data,header);
        }

        @Override
        protected void onPostExecute(String result) {
        	super.onPostExecute(result);
        	Util4Logger.printWithTime("赠送礼物:"+result);
        	try{
        		JsonObject o = new JsonParser().parse(result).getAsJsonObject();
            	// Only a code of exactly 1 counts as success. Any other JSON reply shows the
            	// public_not_enough string, and a reply that fails to parse shows the network
            	// error.
            	if(o.has("code") && o.get("code").getAsInt()==1){
            		Util4Txt.toast(context, "ok");
            	}else{
            		Util4Txt.toast(context, context.getString(R.string.public_not_enough));
            	}
        		
        	}catch(Exception e){
        		Util4Txt.toast(context, context.getString(R.string.public_error_net));
        	}
        	// The dialog is closed after the toast, whatever the outcome.
        	cDlg.cancel();
        }
    }
}
