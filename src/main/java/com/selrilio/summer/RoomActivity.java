/*
 * Shows a one-to-one chat screen for the contact passed as JSON in the "user" extra. On creation
 * it draws the cached messages for that contact. New messages arrive through a local broadcast
 * that carries a JSON array, and sending or pulling down for history posts to the chat server on
 * an AsyncTask. Each incoming array, whether from the broadcast, a send reply, a translation reply
 * or a history reply, goes through parseNewMsgArr, which filters by curFid, updates AppCache and
 * inflates one bubble per message through buildMsgView. The input row swaps the emoji and send
 * buttons by text length, and the emoji grid and the bottom tool panel each close the other when
 * opened.
 */
package com.selrilio.summer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrilio.dao.ITrans;
import com.selrilio.entity.Entity4Contact;
import com.selrilio.plugin.Dialog4Trans;
import com.selrilio.util.AppCache;
import com.selrilio.util.ImageLoader;
import com.selrilio.util.Util4Http;
import com.selrilio.util.Util4Logger;
import com.selrilio.util.Util4Txt;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class RoomActivity extends AppCompatActivity {
	/**
	 * Intent action the local receiver is registered for; broadcasts carrying other actions do not
	 * reach onReceive.
	 */
	public static final String ACTION_MSG_NOTICE = "msg.action";
	/**
	 * uid is taken from AppCache.getUid() and curFid is the opened contact's id; both are set in
	 * onCreate and go into every request and message filter.
	 */
	private String uid, curFid;
	private LinearLayout msgLayout;
	private PullToRefreshScrollView scrollView;
	private EditText vInput;
	private ImageView vPlus, vSend, vEmo;
	private GridLayout vEmoLayout;
	private ScrollView vEmoScroll;
	private LinearLayout vBottomWrp;
	private TextView vBottomGift, vBottomUpload, vBottomTrans;
	private ImageLoader imageLoader;

	/**
	 * Expects the "data" extra to be a JSON array string of messages; they are treated as new, so
	 * they are appended at the bottom and the view scrolls down when the array is non-empty.
	 */
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String data = intent.getStringExtra("data");
			JsonArray msgArr = new JsonParser().parse(data).getAsJsonArray();
			parseNewMsgArr(msgArr, false);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_room);

		imageLoader = new ImageLoader(null, getBaseContext());

		vBottomWrp = (LinearLayout) findViewById(R.id.v_room_bottom_wrp);
		vBottomGift = (TextView) findViewById(R.id.v_room_bottom_gift);
		vBottomTrans = (TextView) findViewById(R.id.v_room_bottom_trans);
		vBottomUpload = (TextView) findViewById(R.id.v_room_bottom_upload);

		vEmoLayout = (GridLayout) findViewById(R.id.vEmoLayout);
		vEmoScroll = (ScrollView) findViewById(R.id.vEmoScroll);
		// The "user" extra must hold a JSON-serialized contact; its id becomes curFid, which the
		// listeners, the cache lookup and the tasks all read later.
		Entity4Contact contact = new Gson().fromJson(getIntent().getStringExtra("user"), Entity4Contact.class);
		TextView msgName = (TextView) findViewById(R.id.msgName);
		vSend = (ImageView) findViewById(R.id.vSend);
		vEmo = (ImageView) findViewById(R.id.vEmo);
		vPlus = (ImageView) findViewById(R.id.vPlus);
		msgLayout = (LinearLayout) findViewById(R.id.msgLayout);
		vInput = (EditText) findViewById(R.id.vInput);
		scrollView = (PullToRefreshScrollView) findViewById(R.id.msgScroll);

		curFid = contact.getId();
		uid = AppCache.getUid();
		msgName.setText(contact.getName());

		initEvent();
		initEmo();
		initBottomWrp();

		findViewById(R.id.msgBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Registered only after all views and curFid are set, because onReceive builds message
		// views directly into msgLayout.
		IntentFilter intentFilter = new IntentFilter(ACTION_MSG_NOTICE);
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
		loadCacheMsg();
	}

	private void initEmo() {
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth(); // 屏幕宽（像素，如：480px）
		// Gives eight square icons per row after reserving 99dp for margins; e.g. if 99dp maps to
		// 99px, a 480px-wide screen gives (480 - 99) / 8 = 47px per side.
		int width = (screenWidth - AppCache.dp2px(this, 99)) / 8;

		// Builds icons 1 to 36 from drawables named emo_1 to emo_36; the tag keeps the index so
		// the shared handler sends "[EMO<n>]" as a type 1 message, which buildMsgView maps back to
		// the same drawable name.
		for (int i = 1; i < 37; i++) {
			ImageView emoImg = new ImageView(getBaseContext());
			GridLayout.LayoutParams params = new GridLayout.LayoutParams();
			params.width = width;
			params.height = width;
			params.setMargins(AppCache.dp2px(this, 11), AppCache.dp2px(this, 11), 0, 0);
			emoImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
			emoImg.setLayoutParams(params);
			emoImg.setImageResource(getResources().getIdentifier("emo_" + i, "drawable", getPackageName()));
			emoImg.setTag(i);
			emoImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendMsg("[EMO" + v.getTag() + "]", 1);
				}
			});
			vEmoLayout.addView(emoImg);
		}
	}

	private void initBottomWrp() {
		// 根据screenWidth来定义x轴padding，y轴原则上与x轴保持一致
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth(); // 屏幕宽（像素，如：480px）
		// Splits the width left after 180dp into four parts; each side gets half a part and top
		// and bottom five sixths. E.g. if 180dp is 360px on a 720px screen, suitMargin is 90,
		// giving 45px left and right and 75px top and bottom.
		int suitMargin = (screenWidth - AppCache.dp2px(this, 180)) / 4;
		vBottomWrp.setPadding(suitMargin / 2, suitMargin * 5 / 6, suitMargin / 2, suitMargin * 5 / 6);
	}

	/**
	 * 弹出底部窗口 或者 弹出emo窗口，并关闭键盘
	 */
	private void showWrpAndClosePinyin(View v, View wrp) {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Uses the tapped view's window token to hide the keyboard; a null wrp closes both
			// panels instead of opening one, and any exception is only logged.
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			if (wrp == null) {
				closeEmoWrp();
				closeBottomWrp();
			} else {
				wrp.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			Util4Logger.printWithTime("关闭拼音error:" + e.getMessage());
		}
	}

	/**
	 * 关闭底部窗口
	 */
	private void closeBottomWrp() {
		vBottomWrp.setVisibility(View.GONE);
	}

	/**
	 * 关闭Emo窗口
	 */
	private void closeEmoWrp() {
		vEmoScroll.setVisibility(View.GONE);
	}

	/**
	 * Wires the input row, the panel buttons, touches on the message list and pull-to-refresh;
	 * each panel opener also closes the other panel.
	 */
	private void initEvent() {
		// 聊天内容聚焦
		vInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeEmoWrp();
				closeBottomWrp();
			}
		});
		vInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					closeEmoWrp();
					closeBottomWrp();
				}
			}
		});

		vInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Shows the send button only while the box holds text, so a text message can only
				// be sent when it has at least one character.
				if (vInput.getText().length() > 0) {
					vEmo.setVisibility(View.GONE);
					vSend.setVisibility(View.VISIBLE);
				} else {
					vEmo.setVisibility(View.VISIBLE);
					vSend.setVisibility(View.GONE);
				}
			}
		});

		// 表情，发送，点击加号
		vEmo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showWrpAndClosePinyin(v, vEmoScroll);
				closeBottomWrp();
			}
		});
		vSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Type 0 marks a text message; the box is cleared at once, before the server
				// answers.
				sendMsg(vInput.getText().toString(), 0);
				vInput.setText("");
			}
		});

		vPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showWrpAndClosePinyin(v, vBottomWrp);
				closeEmoWrp();
			}
		});

		// 底部礼物按钮，上传，翻译按钮
		vBottomGift.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), StoreActivity.class);
				// The store screen receives the contact id as "fid", while the upload screen below
				// receives it as "spaceFid".
				intent.putExtra("fid", curFid);
				v.getContext().startActivity(intent);
				closeBottomWrp();
			}
		});
		vBottomUpload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(v.getContext(), PickPhotoActivity.class);
				i.putExtra("spaceFid", curFid);
				startActivity(i);
				closeBottomWrp();
			}
		});

		vBottomTrans.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog4Trans.getDlg().showAutoTrans(v.getContext());
				closeBottomWrp();
			}
		});

		// 消息列表点击
		msgLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A null panel hides the keyboard and both panels; returning false lets the touch
				// continue, so the list still scrolls.
				showWrpAndClosePinyin(v, null);
				return false;
			}
		});

		// Blank labels keep the pull-to-refresh header free of text.
		scrollView.getLoadingLayoutProxy().setLastUpdatedLabel("");
		scrollView.getLoadingLayoutProxy().setPullLabel("");
		scrollView.getLoadingLayoutProxy().setRefreshingLabel("");
		scrollView.getLoadingLayoutProxy().setReleaseLabel("");
		scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Only a pull down does work: it loads older history through Task4History, which
				// ends the refresh indicator when done.
				new Task4History().execute("");
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {

			}
		});
	}

	/**
	 * 相册，拍照返回后打印结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only logs the picked result; nothing is added to the chat here.
		if (data != null) {
			System.out.println("************图片:" + requestCode + "\t" + requestCode + "\t" + data.getData());
		}
	}

	private void sendMsg(String txt, int type) {
		JsonObject msg = new JsonObject();
		msg.addProperty("from", uid);
		msg.addProperty("to", curFid);
		msg.addProperty("content", txt);
		msg.addProperty("url", "");
		msg.addProperty("type", type);
		// Only the text and type are passed on; the bubble is drawn from the server reply in
		// Task4SendMsg, so nothing appears until that reply arrives.
		new Task4SendMsg().execute(txt, String.valueOf(type));
	}

	/**
	 * 绑定聊天记录
	 */
	private void loadCacheMsg() {
		List<JsonObject> list = AppCache.getMsgCacheByFid(curFid);
		if (list != null) {
			// A cached message gets isMark once, and its id goes to AppCache.addMarkId then, so
			// reopening the chat does not mark it again; isOld is removed so buildMsgView appends
			// in cache order instead of inserting at the top.
			for (JsonObject o : list) {
				if (AppCache.getFidFromMsg(o).equals(curFid)) {
					if (!o.has("isMark")) {
						o.addProperty("isMark", true);
						if (o.has("id"))
							AppCache.addMarkId(o.get("id").getAsString());
					}
					o.remove("isOld");
					buildMsgView(o, AppCache.isSelf(o));
				}
			}
		}
		goBottom();
	}

	private void goBottom() {
		// Posted so the scroll runs after the new bubbles have been laid out; scrolling at once
		// could stop short of the last one.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.getRefreshableView().fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	/**
	 * Requires "type" and "time" in the message; "content" and "url" default to empty. After
	 * adding the view it resets the contact's notice count and, for non-history messages, sets its
	 * last content.
	 */
	private void buildMsgView(JsonObject msg, boolean isSelf) {
		String txt = msg.has("content") ? msg.get("content").getAsString() : "";
		int type = msg.get("type").getAsInt();
		String url = msg.has("url") ? msg.get("url").getAsString() : "";

		View view = LayoutInflater.from(getBaseContext()).inflate(isSelf ? R.layout.msg_send : R.layout.msg_receive, null);
		TextView vMsgTxt = (TextView) view.findViewById(R.id.msgTxt);
		final TextView vMsgTrans = (TextView) view.findViewById(R.id.msgTrans);
		ImageView vMsgTransBtn = (ImageView) view.findViewById(R.id.msgTransBtn);
		TextView vMsgTime = (TextView) view.findViewById(R.id.msgTime);
		ImageView vMsgImg = (ImageView) view.findViewById(R.id.msgImg);
		ImageView vFaceImg = (ImageView) view.findViewById(R.id.msgFace);

		vMsgTime.setText(Util4Txt.formatDt(msg.get("time").getAsLong()));
		// Type 0 is text with an optional image url; any other type is drawn as an emoji from its
		// code.
		if (type == 0) {
			if (!Util4Txt.isNull(txt)) {
				vMsgTxt.setVisibility(View.VISIBLE);
				vMsgTxt.setText(txt);

				final String transTxt = msg.has("trans") ? msg.get("trans").getAsString() : "";// 翻译文字
				if (!Util4Txt.isNull(transTxt)) {
					vMsgTrans.setText(transTxt);
					vMsgTrans.setVisibility(View.VISIBLE);
				}
				final String sTxt = txt;
				vMsgTransBtn.setVisibility(View.VISIBLE);
				vMsgTransBtn.setTag(vMsgTrans);

				vMsgTransBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog callback gets a JSON reply: with code 1 its msg array is
						// merged as new messages and its data string becomes the translation,
						// unless it is empty or contains "code" or "coin", in which case the
						// public_not_enough string is shown as a toast.
						Dialog4Trans.getDlg().bindDao(new ITrans() {
							@Override
							public void transResult(String res) {
								try {
									System.out.println("翻译：" + res);
									JsonObject o = new JsonParser().parse(res).getAsJsonObject();

									if (o.has("code") && o.get("code").getAsInt() == 1) {
										parseNewMsgArr(o.get("msg").getAsJsonArray(), false);
										String data = o.get("data").getAsString();
										if (!Util4Txt.isNull(data) && !(data.contains("code") || data.contains("coin"))) {
											vMsgTrans.setText(data);
											vMsgTrans.setVisibility(View.VISIBLE);
										} else {
											Util4Txt.toast(getBaseContext(), getString(R.string.public_not_enough));
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						Dialog4Trans.getDlg().showChatTrans(v.getContext(), sTxt, curFid);
					}
				});
			}

			// A non-empty url loads the image into the bubble and makes a tap open it in
			// PhotoViewer; otherwise the image view is hidden.
			if (url != null && url.length() > 0) {
				imageLoader.loadOneImage(url, 0, vMsgImg);
				vMsgImg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showPhoto(url);
					}
				});
				vMsgImg.setVisibility(View.VISIBLE);
			} else {
				vMsgImg.setVisibility(View.GONE);
			}
		} else {
			// Lowercases, then strips "emo" and the brackets, so "[EMO12]" becomes "12" and maps
			// to drawable emo_12; this stripped value is also what becomes the contact's last
			// content.
			txt = txt.toLowerCase().replaceAll("emo|\\]|\\[", "");
			System.out.println();
			vFaceImg.setImageResource(getResources().getIdentifier("emo_" + txt, "drawable", getPackageName()));
			vFaceImg.setVisibility(View.VISIBLE);
		}

		// History messages carry isOld and are inserted at the top; all others are appended at the
		// bottom.
		if (msg.has("isOld")) {
			msgLayout.addView(view, 0);
		} else {
			msgLayout.addView(view);
		}

		Entity4Contact contact = AppCache.getContactById(curFid);
		contact.setNotice(0);
		if (!msg.has("isOld"))
			contact.setLastContent(txt);
	}

	/**
	 * Skips messages whose contact id from AppCache.getFidFromMsg differs from curFid. History
	 * messages are always cached; new ones are cached and their id marked only when
	 * AppCache.isSelf is true, which needs an "id" field. Every matching message is drawn, and the
	 * notice count is refreshed even for an empty array.
	 */
	private void parseNewMsgArr(JsonArray msgArr, boolean isOld) {
		for (int i = 0; i < msgArr.size(); i++) {
			JsonObject o = msgArr.get(i).getAsJsonObject();
			if (curFid.equals(AppCache.getFidFromMsg(o))) {
				o.addProperty("isMark", true);
				if (isOld) {
					o.addProperty("isOld", isOld);
					AppCache.addMsg2Cache(o);
				} else {
					if (AppCache.isSelf(o)) {
						AppCache.addMsg2Cache(o);
						AppCache.addMarkId(o.get("id").getAsString());
					}
				}
				buildMsgView(o, AppCache.isSelf(o));
			}
		}
		// Scrolls only for a non-empty array of new messages, so loading history does not jump the
		// view to the bottom.
		if (msgArr.size() > 0 && !isOld) {
			goBottom();
		}
		AppCache.freshNoticeCount();
	}

	private void showPhoto(String url) {
		Intent intent = new Intent(getBaseContext(), PhotoViewer.class);
		intent.putExtra("urls", url);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver added in onCreate, so broadcasts stop reaching this activity
		// once it is destroyed.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears input focus each time the screen comes back, so the field has to be tapped before
		// typing again.
		vInput.clearFocus();
	}

	/**
	 * 发送消息
	 */
	private class Task4SendMsg extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// 消息内容需编码，避免其中的&或=破坏参数
			String txt;
			try {
				txt = URLEncoder.encode(params[0], "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// If UTF-8 encoding throws, the raw text is sent as it is.
				txt = params[0];
			}
			// Only the message text is URL-encoded; the other values are joined into the form body
			// unchanged, including the auto-translation code and the collected mark ids.
			String res = new Util4Http(30).post4String("https://chat.example/air", "clientId=" + uid + "&txt=" + txt + "&fid=" + curFid + "&code=" + AppCache.getAutoTransCode() + "&type=" + params[1]
					+ "&x=1&tok=" + AppCache.HeartMark + "&ids=" + AppCache.getMarkIds());
			Util4Logger.printWithTime(AppCache.getAutoTransCode() + "@@@@@@@@@@@@发送消息：" + res);
			return res;
		}

		@Override
		protected void onPostExecute(String res) {
			super.onPostExecute(res);
			try {
				JsonObject o = new JsonParser().parse(res).getAsJsonObject();
				// Only a reply with code 1 is used, and its msg array is merged as new messages;
				// other replies and parse errors leave the screen unchanged.
				if (o.has("code") && o.get("code").getAsInt() == 1) {
					parseNewMsgArr(o.get("msg").getAsJsonArray(), false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 历史记录
	 */
	private class Task4History extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			long point = 0;
			List<JsonObject> list = AppCache.getMsgCacheByFid(curFid);
			// Uses the time of the cache list's first entry as the point to load older messages
			// from; with an empty cache the point stays 0.
			if (list.size() > 0) {
				JsonObject o = list.get(0);
				if (o != null)
					point = o.get("time").getAsLong();
			}
			String res = new Util4Http(30).post4String("http://chat.example/old", "clientId=" + uid + "&point=" + point + "&fid=" + curFid + "&tok=" + AppCache.HeartMark + "&ids="
					+ AppCache.getMarkIds());
			Util4Logger.printWithTime("历史消息：" + res);
			return res;
		}

		@Override
		protected void onPostExecute(String res) {
			super.onPostExecute(res);
			try {
				JsonObject o = new JsonParser().parse(res).getAsJsonObject();
				if (o.has("code") && o.get("code").getAsInt() == 1) {
					// History in list goes first and each item is inserted at index 0 in turn, so
					// an array A, B, C is shown top-down as C, B, A; new messages in msg are then
					// appended at the bottom.
					parseNewMsgArr(o.get("list").getAsJsonArray(), true);
					parseNewMsgArr(o.get("msg").getAsJsonArray(), false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs even after a failed or unparsable reply, so the pull indicator stops every
			// time.
			scrollView.onRefreshComplete();
		}
	}
}
