/*
 * Shows one user's space page: a profile tab with avatar, details and photo album, and a feed tab
 * of posts loaded ten at a time as the scroll view reaches its end. onCreate reads the user from
 * the intent and starts Task4Space(1); its result goes through parseProfile, which fills userJson
 * and the views and only then makes the page visible. On the viewer's own space, taps on profile
 * rows open Dialog4Profile, and ProfileHandler writes the edited value back into both the view and
 * userJson. On another user's space, an action bar offers a greeting, a like and a gift. Feed
 * paging shares feedIndex, isFeedLoading, isFirstFeed and isFeedMode between the scroll handler,
 * NavListener, loadFeed and Task4Space.
 */
package com.selrilio.summer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrilio.dao.ITrans;
import com.selrilio.entity.Entity4Feed;
import com.selrilio.entity.Entity4User;
import com.selrilio.plugin.Dialog4Profile;
import com.selrilio.plugin.Dialog4Trans;
import com.selrilio.plugin.ScrollViewFixTop;
import com.selrilio.util.AppCache;
import com.selrilio.util.ImageLoader;
import com.selrilio.util.ServerCache;
import com.selrilio.util.SimpleDialog;
import com.selrilio.util.Util4Http;
import com.selrilio.util.Util4Logger;
import com.selrilio.util.Util4Txt;

@SuppressLint("HandlerLeak") public class SpaceActivity extends AppCompatActivity{

	/**
	 * albumUrls and albumIds grow as comma-prefixed lists such as ",u1,u2"; showPhotoMode strips
	 * the leading comma, and spaceFid is the id of the user whose space is shown.
	 */
	private String albumUrls = "", albumIds = "", spaceFid;
	/**
	 * isFirstFeed stays true until a feed page succeeds, isFeedMode is true while the feed tab
	 * shows, and isFeedLoading blocks a second page request while one is pending or after the last
	 * page.
	 */
	private boolean isSelf, isFirstFeed = true, isFeedMode, isFeedLoading;
	private Dialog loadingDlg;
	private TextView vAge, vWords, vCountry, vJob, vIncome, vHeight, vWeight, vMrg, vSmoke, vDrink;
	private TableRow vRowAge, vRowWeight, vRowCountry, vRowJob, vRowIncome, vRowHeight, vRowMrg, vRowSmoke, vRowDrink;
	private LinearLayout vPanel1, vPanel2, albumView, feedLayout;
	private JsonObject userJson;
	/**
	 * feedIndex is the 1-based feed page to request next; tag_img_pos is the tag key under which
	 * each thumbnail stores its position in its list.
	 */
	private int spaceGender, feedIndex = 1, tag_img_pos = 1 << 25;
	/**
	 * Each array holds three labels indexed by the server's 1-based code minus one.
	 */
	private String [] arrRate, arrMrg;
	private ImageLoader imageLoader;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_space);

		// The page stays hidden until parseProfile has filled it.
		findViewById(R.id.activity_space).setVisibility(View.INVISIBLE);
		arrRate = new String[]{getString(R.string.space_never), getString(R.string.space_sometimes), getString(R.string.space_always)};//倾向
		arrMrg = new String[]{getString(R.string.space_single), getString(R.string.space_mrged), getString(R.string.space_divorce)};//已婚状态

		// The "user" extra must be JSON with an id; comparing that id with the cached uid decides
		// between the edit mode and the visitor mode.
		Entity4User user = new Gson().fromJson(getIntent().getStringExtra("user"), Entity4User.class);//获取跳转传参
		spaceFid = user.getId();
		isSelf = spaceFid.equals(AppCache.getUid());
		loadingDlg = SimpleDialog.instance().loading(this);
		imageLoader = new ImageLoader(null, getBaseContext());//加载图片

		initView();//初始化组件
		initFn();//初始化功能
		initFixedBar();//初始化固定条

		findViewById(R.id.v_space_back).setOnClickListener(new View.OnClickListener() {//点击返回
			@Override public void onClick(View v) {
				finish();
			}
		});

		// Type 1 fetches the profile, and its result drives parseProfile.
		new Task4Space(1).execute();//加载个人空间信息
	}

	private void initView() {
		vPanel1 = (LinearLayout) findViewById(R.id.v_space_panel_1);
		vPanel2 = (LinearLayout) findViewById(R.id.v_space_panel_2);
		albumView = (LinearLayout) findViewById(R.id.spaceAlbumListView);
		feedLayout = (LinearLayout) findViewById(R.id.v_space_feed_list);

		vWords = (TextView) findViewById(R.id.v_space_words);
		vAge = (TextView) findViewById(R.id.v_space_age);
		vCountry = (TextView) findViewById(R.id.v_space_country);
		vJob = (TextView) findViewById(R.id.v_space_job);
		vIncome = (TextView) findViewById(R.id.v_space_income);
		vHeight = (TextView) findViewById(R.id.v_space_height);
		vWeight = (TextView) findViewById(R.id.v_space_weight);
		vMrg = (TextView) findViewById(R.id.v_space_mrg);
		vSmoke = (TextView) findViewById(R.id.v_space_smoke);
		vDrink = (TextView) findViewById(R.id.v_space_drink);

		vRowAge = (TableRow) findViewById(R.id.v_space_row_age);
		vRowCountry = (TableRow) findViewById(R.id.v_space_row_country);
		vRowJob = (TableRow) findViewById(R.id.v_space_row_job);
		vRowIncome = (TableRow) findViewById(R.id.v_space_row_income);
		vRowHeight = (TableRow) findViewById(R.id.v_space_row_height);
		vRowWeight = (TableRow) findViewById(R.id.v_space_row_weight);
		vRowMrg = (TableRow) findViewById(R.id.v_space_row_mrg);
		vRowSmoke = (TableRow) findViewById(R.id.v_space_row_smoke);
		vRowDrink = (TableRow) findViewById(R.id.v_space_row_drink);
	}

	/**
	 * Wires every editable row to one listener that chooses the dialog from mode and passes type
	 * through, so ProfileHandler later knows which field changed. Example: tapping the weight row
	 * sets type 8 and mode 2, shows an option picker with the current weight, and the reply lands
	 * in case 8. It reads current values from userJson, so it relies on parseProfile having run.
	 */
	private void initEdit() {
		final Dialog4Profile dlg = Dialog4Profile.getDlg();
		dlg.initValues(arrRate, arrMrg);//初始化下拉框数据
		dlg.bindHandler(new ProfileHandler());

		View.OnClickListener lsr = new View.OnClickListener() {
			@Override public void onClick(View v) {
				int mode = 0, type = 0, vid = v.getId();
				String data = null;
				switch (vid) {
					case R.id.v_space_words://独白
						mode = 4;
						type = 3;
						data = userJson.get("monologue").getAsString();
						break;
					case R.id.v_space_row_age://出生年月
						type = 0;
						mode = 8;
						data = userJson.get("birth").getAsString();
						break;
					case R.id.v_space_row_country://国家
						mode = 5;
						type = 4;
						data = userJson.get("country").getAsString();
						break;
					case R.id.v_space_row_job://工作
						mode = 6;
						type = 9;
						data = userJson.get("job").getAsString();
						break;
					case R.id.v_space_row_income://年薪
						mode = 7;
						type = 10;
						data = userJson.get("salary").getAsString();
						break;
					case R.id.v_space_row_height://身高
						mode = 3;
						type = 7;
						data = userJson.get("height").getAsString();
						break;
					case R.id.v_space_row_weight://体重
						type = 8;
						mode = 2;
						data = userJson.get("weight").getAsString();
						break;
					case R.id.v_space_row_mrg://婚姻
						type = 2;
						mode = 1;
						data = userJson.get("marriage").getAsString();
						break;
					case R.id.v_space_row_smoke://吸烟
						type = 6;
						mode = 0;
						data = userJson.get("smoke").getAsString();
						break;
					case R.id.v_space_row_drink://饮酒
						type = 5;
						mode = 0;
						data = userJson.get("drink").getAsString();
						break;
				}
				// Modes 0 to 3 open an option picker with an integer value, and smoke and drink
				// share mode 0 but differ by type; mode 8 opens a date picker on the birth value
				// as a long; modes 4 to 7 open a text input.
				if (mode < 4) {
					dlg.showOpt(v.getContext(), mode, type, Integer.valueOf(data));
				} else if (mode == 8) {
					dlg.showDate(v.getContext(), Long.valueOf(data));
				} else {
					dlg.showInput(v.getContext(), mode, type, data);
				}
			}
		};

		vWords.setOnClickListener(lsr);
		vRowHeight.setOnClickListener(lsr);
		vRowAge.setOnClickListener(lsr);
		vRowWeight.setOnClickListener(lsr);
		vRowMrg.setOnClickListener(lsr);
		vRowSmoke.setOnClickListener(lsr);
		vRowDrink.setOnClickListener(lsr);
		vRowCountry.setOnClickListener(lsr);
		vRowJob.setOnClickListener(lsr);
		vRowIncome.setOnClickListener(lsr);
	}

	private void initFn() {
		// Own space hides the action bar and enables editing; any other space gets the greeting,
		// like and gift actions.
		if (isSelf) {
			findViewById(R.id.v_space_bar).setVisibility(View.GONE);
			initEdit();
		} else {
			TextView vHi = (TextView) findViewById(R.id.spaceHi);
			TextView vLike = (TextView) findViewById(R.id.spaceLike);
			TextView vGift = (TextView) findViewById(R.id.spaceGift);
			vHi.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// Only members with a vip level above zero may send the greeting; others get a
					// toast.
					int vip = AppCache.getVip(getApplicationContext());
					if (vip > 0) {
						new Task4Space(3).execute();//高级会员直接打招呼
					} else {
						Util4Txt.toast(getApplicationContext(), getString(R.string.public_require_vip));
					}
				}
			});
			vLike.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					new Task4Space(4).execute();
				}
			});
			vGift.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					Intent intent = new Intent(v.getContext(), StoreActivity.class);
					intent.putExtra("fid", spaceFid);
					v.getContext().startActivity(intent);
				}
			});
		}
	}

	/**
	 * The scroll view pins the two bars and sends message 1 when the end is reached. A new page
	 * starts only in feed mode with no request pending, and isFeedLoading is set first so repeated
	 * scroll messages cannot start a second task.
	 */
	private void initFixedBar() {
		ScrollViewFixTop scrollViewFixTop = (ScrollViewFixTop) findViewById(R.id.v_space_scroll);
		scrollViewFixTop.setFixedBar(findViewById(R.id.v_space_bar_1), findViewById(R.id.v_space_bar_2));
		scrollViewFixTop.setHandler(new Handler() {
			@Override public void handleMessage(Message msg) {
				int type = msg.what;
				if (type == 1 && !isFeedLoading && isFeedMode) {
					isFeedLoading = true;
					new Task4Space(2).execute();
				}
			}
		});

		NavListener lsn = new NavListener();
		// Each tab exists twice, once in each bar, and all four share one listener that keeps both
		// copies in the same state.
		int[] ridArr = new int[]{R.id.v_space_nav_11, R.id.v_space_nav_12, R.id.v_space_nav_21, R.id.v_space_nav_22};
		for (int id : ridArr) {
			findViewById(id).setOnClickListener(lsn);
		}
	}

	private void focusNav(int id) {
		TextView tv = (TextView) findViewById(id);
		tv.setBackgroundResource(R.drawable.bod_nav_focus);
		tv.setTextColor(getResources().getColor(R.color.colorPrimary));
	}

	private void clearFocusNav(int id) {
		TextView tv = (TextView) findViewById(id);
		tv.setBackgroundResource(0);
		tv.setTextColor(getResources().getColor(R.color.darkgray));
	}

	/**
	 * Request 0 returns a picked image URL, which is passed on to ClipActivity under request 1;
	 * request 1 returns the new avatar URL, which is stored in userJson and displayed.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data == null) {
			return;
		}
		if (requestCode == 0) {
			String uri = data.getStringExtra("url");
			Intent intent = new Intent(getBaseContext(), ClipActivity.class);//调用ClipActivity进行裁剪工作
			intent.putExtra("uri", uri);
			startActivityForResult(intent, 1);
		} else if (requestCode == 1) {
			String newAvatar = data.getStringExtra("avatar");
			// A null avatar is stored as a JSON null, which matches the form parseProfile checks
			// for.
			userJson.addProperty("avatar", newAvatar);
			if (newAvatar != null) {
				loadAvatar(newAvatar);
			}
		}
	}

	/**
	 * Shows the gender's default circle avatar first, so something is visible while the formatted
	 * URL loads into the tagged view. On the owner's own space, tapping the avatar opens the photo
	 * picker for a single photo.
	 */
	private void loadAvatar(String url) {
		final ImageView vAvatar = (ImageView) findViewById(R.id.spaceAvatar);
		vAvatar.setImageResource(AppCache.getDefaultCircleAvatar(spaceGender));
		if (url != null) {
			String avatarUrl = Util4Txt.formatAvatarUrl(url, "AB");//头像地址
			vAvatar.setTag(avatarUrl);
			imageLoader.loadOneImage(avatarUrl, 180, vAvatar);
		}
		if (isSelf) {
			vAvatar.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					Intent intent = new Intent(v.getContext(), PickPhotoActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					intent.putExtra("pickTotal", 1);
					intent.putExtra("mode", 3);
					startActivityForResult(intent, 1);
				}
			});
		}
	}

	/**
	 * Expects a "profile" object and a "photo" array in the response; the avatar field may be a
	 * JSON null, in which case only the default avatar is shown.
	 */
	private void parseProfile(JsonObject data) {
		userJson = data.get("profile").getAsJsonObject();

		spaceGender = userJson.get("gender").getAsInt();

		JsonElement url = userJson.get("avatar");
		loadAvatar(!url.isJsonNull() ? url.getAsString() : null);

		//显示用户在线状态
		boolean isNet = userJson.get("net").getAsBoolean();
		((ImageView) findViewById(R.id.v_space_life_img)).setImageResource(isNet ? R.drawable.presence_online : R.drawable.presence_invisible);
		//显示用户会员状态
		ImageView vipImg = (ImageView) findViewById(R.id.v_space_vip_img);
		// Level 1 shows the vip1 badge, any higher level shows vip2, and zero or less hides the
		// badge.
		int power = userJson.get("vip").getAsInt();
		if (power > 0) {
			vipImg.setVisibility(View.VISIBLE);
			vipImg.setImageResource(power == 1 ? R.drawable.vip1 : R.drawable.vip2);
		}else {
			vipImg.setVisibility(View.GONE);
		}

		//显示用户基本信息
		((TextView) findViewById(R.id.spaceName)).setText(userJson.get("name").getAsString());
		vAge.setText(userJson.get("age").getAsString());
		vWords.setText(userJson.get("monologue").getAsString());//独白
		vCountry.setText(userJson.get("country").getAsString());
		vJob.setText(userJson.get("job").getAsString());
		vIncome.setText(userJson.get("salary").getAsString());//年薪
		vHeight.setText(userJson.get("height").getAsString() + "cm");//身高
		vWeight.setText(userJson.get("weight").getAsString() + "kg");//体重
		// Codes are 1-based and only the lower end is clamped: marriage 2 shows arrMrg[1], and 0
		// falls back to arrMrg[0].
		vMrg.setText(arrMrg[Math.max(userJson.get("marriage").getAsInt() - 1, 0)]);//婚姻
		vSmoke.setText(arrRate[Math.max(userJson.get("smoke").getAsInt() - 1, 0)]);//吸烟
		vDrink.setText(arrRate[Math.max(userJson.get("drink").getAsInt() - 1, 0)]);//饮酒

		//显示个人相册
		JsonArray photos = data.get("photo").getAsJsonArray();
		showAlbum(photos);

		findViewById(R.id.activity_space).setVisibility(View.VISIBLE);
	}

	//显示个人相册
	private void showAlbum(JsonArray arr) {
		// Thumbnails are sized so that four fit across with 8dp left margins. Example: on a 1080px
		// screen where 40dp is 120px, each side is (1080 - 120) / 4 = 240px, and four of them plus
		// 24px margins use 1056px. Nothing is added for an empty array, so the album area keeps
		// its layout default.
		if (arr.size() > 0) {
			findViewById(R.id.spaceAlbumWrp).setVisibility(View.VISIBLE);
			int margin = AppCache.dp2px(this, 8);
			int width = (getWindowManager().getDefaultDisplay().getWidth() - AppCache.dp2px(this, 40)) / 4;
			for (int i = 0; i < arr.size(); i++) {
				JsonObject o = arr.get(i).getAsJsonObject();
				String url = o.get("url").getAsString();
				// These strings are never reset, so the album is built only once, from the single
				// profile load.
				albumUrls += "," + url;
				albumIds += "," + o.get("id").getAsString();

				ImageView imageView = new ImageView(getBaseContext());
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width);
				lp.setMargins(margin, margin, 0, margin);
				imageView.setImageResource(R.drawable.pic_default);
				imageView.setLayoutParams(lp);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				albumView.addView(imageView);

				imageView.setTag(url);
				// The stored position lets the click handler tell PhotoViewer which photo to
				// focus.
				imageView.setTag(tag_img_pos, i);
				imageView.setTag(ImageLoader.IMAGE_LOADED_ID, null);
				imageLoader.loadOneImage(url, 0, imageView);

				imageView.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View view) {
						showPhotoMode((int) view.getTag(tag_img_pos), albumUrls, albumIds);
					}
				});
			}
		}
	}

	/**
	 * Drops the leading comma from the joined lists, turning ",a,b" into "a,b". Ids are sent only
	 * on the owner's own space and only when non-null, and feed photos pass null, so just the
	 * owner's album reaches the viewer with ids.
	 */
	private void showPhotoMode(int focusPos, String urls, String ids) {
		Intent intent = new Intent(this, PhotoViewer.class);
		intent.putExtra("focusPos", focusPos);
		intent.putExtra("urls", urls.substring(1));
		if (isSelf && ids != null) {
			intent.putExtra("ids", ids.substring(1));
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(intent);
	}

	/**
	 * Appends one page of feed rows. The raw time is replaced by a relative text before mapping to
	 * Entity4Feed, so getTime returns display text. A page of exactly 10 items unlocks the next
	 * request. A shorter page hides the wait indicator and leaves isFeedLoading set, which stops
	 * further paging. Example: 23 posts come as pages of 10, 10 and 3.
	 */
	private void loadFeed(JsonObject data) {
		// Cleared so that switching back to the feed tab does not load page 1 again.
		isFirstFeed = false;
		Gson gson = new Gson();
		JsonArray list = data.get("list").getAsJsonArray();
		for (JsonElement aList : list) {
			JsonObject f = aList.getAsJsonObject();
			final String feedId = f.get("id").getAsString();
			String time = Util4Txt.countDifTime(f.get("time").getAsLong(), this);
			f.addProperty("time", time);
			Entity4Feed feed = gson.fromJson(f, Entity4Feed.class);
			final String feedTxt = feed.getText();

			final View view = getLayoutInflater().inflate(R.layout.item_space_feed, null);
			TextView vTime = (TextView) view.findViewById(R.id.v_space_feed_time);
			final ImageView vRm = (ImageView) view.findViewById(R.id.v_space_feed_rm);
			ImageView vTrans = (ImageView) view.findViewById(R.id.v_space_feed_trans);
			final TextView vText = (TextView) view.findViewById(R.id.v_space_feed_txt);
			final TextView vTextTrans = (TextView) view.findViewById(R.id.v_space_feed_txt_trans);
			final GridLayout layout = (GridLayout) view.findViewById(R.id.v_space_feed_photos);

			vTime.setText(feed.getTime());
			//显示动态文本
			if(feedTxt == null || feedTxt.isEmpty()) {
				vText.setVisibility(View.GONE);
			} else {
				vText.setVisibility(View.VISIBLE);
				vText.setText(feed.getText().trim());
				//进行文本翻译工作
				vTrans.setVisibility(View.VISIBLE);
				vTrans.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						// The translation dialog is shared, so each click binds a fresh callback
						// for this row. A reply with code 1 shows the translated data under the
						// text, while empty data or data containing "code" or "coin" shows the
						// public_not_enough message instead.
						Dialog4Trans.getDlg().bindDao(new ITrans() {
							@Override
							public void transResult(String res) {
								try {
									System.out.println("翻译：" + res);
									JsonObject o = new JsonParser().parse(res).getAsJsonObject();
									if (o.has("code") && o.get("code").getAsInt() == 1) {
										String str = o.get("data").getAsString();
										if (Util4Txt.isNull(str) || str.contains("code") || str.contains("coin")) {
											Util4Txt.toast(getBaseContext(), getString(R.string.public_not_enough));
										} else {
											vTextTrans.setVisibility(View.VISIBLE);
											vTextTrans.setText(str);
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
			//显示动态图片
			if (feed.getUrl().size() > 0) {
				layout.setVisibility(View.VISIBLE);
				loadFeedPhoto(feed.getUrl(), layout);
			}
			// Only the owner gets a remove button. On success the server removes post feedId and
			// this inflated row is dropped from the list. The loading dialog is closed whatever
			// the outcome.
			if (isSelf) {
				vRm.setVisibility(View.VISIBLE);
				vRm.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						loadingDlg.show();
						new AsyncTask<String, Void, String>() {
							@Override protected String doInBackground(String... params) {
								return new Util4Http(30).post4String(ServerCache.web_root + "action/feed/remove",
										"nid=" + params[0] + "&clientId=" + AppCache.getUid(), "tok=" + AppCache.getTok());
							}

							@Override protected void onPostExecute(String res) {
								try {
									JsonObject data = new JsonParser().parse(res).getAsJsonObject();
									if (data.has("code") && data.get("code").getAsInt() == 1) {
										feedLayout.removeView(view);
										Util4Txt.toast(getBaseContext(), "ok");
									} else {
										Util4Txt.toast(getBaseContext(), "error");
									}
								} catch (Exception e) {
									e.printStackTrace();
									Util4Txt.toast(getBaseContext(), getString(R.string.public_error_net));
								}
								loadingDlg.cancel();
								Util4Logger.printWithTime("删除个人动态：" + res);
							}
						}.execute(feedId);
					}
				});
			}
			feedLayout.addView(view);
		}
		// Ten matches the size=10 sent with each feed query.
		if (list.size() == 10) {
			isFeedLoading = false;
		} else {
			findViewById(R.id.v_space_feed_wait).setVisibility(View.GONE);
		}
	}

	//加载动态图片
	private void loadFeedPhoto(JsonArray array, GridLayout layout) {
		// Sizes the grid by count. One photo uses one column but half the width, four photos make
		// a 2 by 2 grid, three use three columns, and other counts use two columns with width
		// divided by the count. Width is (screen - (displaySize + 1) * 11dp) / displaySize, and
		// height is 0.9 of the width. Example: three photos on a 1080px screen where 44dp is 132px
		// give (1080 - 132) / 3 = 316px wide and 284px high.
		int size = array.size();
		if (size > 0) {
			int displaySize = size;
			String urls = "";
			for (int i = 0; i < size; i++) {
				// The viewer list holds the raw URLs, while thumbnails load the "PN" formatted
				// form.
				urls += "," + array.get(i).getAsString();
			}
			if (size == 4) {
				displaySize = 2;
			} else if (size == 1) {
				displaySize = 2;
			}
			int margin = AppCache.dp2px(this, 11);
			int screenWidth = AppCache.getScreenWidth(this);
			int suitWidth = (screenWidth - AppCache.dp2px(this, (displaySize + 1) * 11)) / displaySize;
			layout.setColumnCount(size == 1 ? 1 : size == 3 ? 3 : 2);

			for (int i = 0; i < size; i++) {
				ImageView imageView = new ImageView(this);
				final String url = Util4Txt.formatPicUrl(array.get(i).getAsString(), "PN");
				GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
				lp.width = suitWidth;
				lp.height = (int) (suitWidth * 0.9);
				lp.setMargins(margin, margin, 0, 0);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setImageResource(R.drawable.pic_default);
				imageView.setLayoutParams(lp);
				layout.addView(imageView);

				imageView.setTag(url);
				imageView.setTag(tag_img_pos, i);
				imageView.setTag(ImageLoader.IMAGE_LOADED_ID, null);
				// The loop reassigns urls, so a final copy is needed for the anonymous listener.
				final String finalUrls = urls;
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View view) {
						showPhotoMode((int) view.getTag(tag_img_pos), finalUrls, null);
					}
				});
				imageLoader.loadOneImage(url, 0, imageView);
			}
		}
	}

	/**
	 * Runs one network call per instance: type 1 loads the profile, 2 loads a feed page, 3 sends
	 * the greeting, and any other value sends a like. Token and uid are read when the task is
	 * built on the main thread.
	 */
	private class Task4Space extends AsyncTask<String, Void, String> {
		int type = 0;
		String tok = AppCache.getTok(), uid = AppCache.getUid();

		Task4Space(int type) {
			this.type = type;
		}

		@Override protected String doInBackground(String... params) {
			Util4Http http = new Util4Http(30);
			String res;
			switch (type) {
				case 1:
					res = http.post4String(ServerCache.web_root + "action/friend/profile", "fid=" + spaceFid + "&clientId=" + uid, "tok=" + tok);//获取联系人个人资料
					break;
				case 2:
					// feedIndex advances on every request and steps back when the response fails.
					res = http.post4String(ServerCache.web_root + "action/feed/query", "index=" + (feedIndex++) + "&size=10&fid=" + spaceFid + "&clientId=" + uid, "tok=" + tok);//查询动态
					break;
				case 3:
					// The greeting sends the fixed text "hi" in a single body, with
					// AppCache.HeartMark as tok and the cached mark ids, and passes no separate
					// token argument.
					res = http.post4String("https://talk.example/air", "clientId=" + uid + "&txt=hi&type=0&fid=" + spaceFid + "&x=0&tok=" + AppCache.HeartMark + "&ids=" + AppCache.getMarkIds());
					break;
				default:
					res = http.post4String(ServerCache.web_root + "action/like/follow", "clientId=" + uid + "&followId=" + spaceFid, "tok=" + tok);//对某人，喜欢
					break;
			}
			return res;
		}

		/**
		 * A reply with code 1 counts as success and is routed by type; any other code shows the
		 * load error; a parse failure, such as a null reply, shows the network error. The loading
		 * dialog is cancelled in every case.
		 */
		@Override protected void onPostExecute(String s) {
			boolean isOk = false;
			try {
				JsonObject data = new JsonParser().parse(s).getAsJsonObject();
				if (data.has("code") && data.get("code").getAsInt() == 1) {
					isOk = true;
					switch (type) {
						case 1://获取用户信息
							parseProfile(data);
							break;
						case 2://查询动态，后续
							loadFeed(data);
							break;
						case 3:
							// The reply is stored through parseHeart before the chat room opens.
							AppCache.parseHeart(s);
							go2room();
							break;
						default://对某人表达喜欢
							Util4Txt.toast(getBaseContext(), "Success");
							break;
					}
				} else {
					Util4Txt.toast(getBaseContext(), getBaseContext().getString(R.string.public_error_load));
				}
			} catch (Exception e) {
				e.printStackTrace();
				Util4Txt.toast(getBaseContext(), getBaseContext().getString(R.string.public_error_net));
			}
			// A failed feed page is asked for again by the next scroll to the end.
			if (type == 2 && !isOk) {
				isFeedLoading = false;
				feedIndex--;
			}
			loadingDlg.cancel();
		}
	}

	/**
	 * Selecting either copy of a tab highlights both of its copies, clears the other tab, and
	 * swaps the panels. The first visit to the feed tab requests page 1.
	 */
	private class NavListener implements View.OnClickListener {
		@Override public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.v_space_nav_11 || id == R.id.v_space_nav_21) {
				isFeedMode = false;
				focusNav(R.id.v_space_nav_11);
				focusNav(R.id.v_space_nav_21);

				clearFocusNav(R.id.v_space_nav_12);
				clearFocusNav(R.id.v_space_nav_22);

				vPanel1.setVisibility(View.VISIBLE);
				vPanel2.setVisibility(View.GONE);
			} else if (id == R.id.v_space_nav_12 || id == R.id.v_space_nav_22) {
				isFeedMode = true;
				focusNav(R.id.v_space_nav_12);
				focusNav(R.id.v_space_nav_22);

				clearFocusNav(R.id.v_space_nav_11);
				clearFocusNav(R.id.v_space_nav_21);

				vPanel2.setVisibility(View.VISIBLE);
				vPanel1.setVisibility(View.GONE);
				// If that first request fails, isFirstFeed stays true and feedIndex returns to 1,
				// so the next visit retries it.
				if (isFirstFeed) {
					isFeedLoading = true;
					new Task4Space(2).execute();
				}
			}
		}
	}

	/**
	 * Opens the chat room with the cached contact for spaceFid as JSON; NEW_TASK is set because
	 * the start goes through the base context rather than the activity.
	 */
	private void go2room() {
		Intent intent = new Intent(getBaseContext(), RoomActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.putExtra("user", new Gson().toJson(AppCache.getContactById(spaceFid)));
		getBaseContext().startActivity(intent);
	}

	/**
	 * Receives edits from Dialog4Profile as a Bundle with "type", which matches the type chosen in
	 * initEdit, and "val"; for age it carries "age" and "birth". Each case updates both the view
	 * and userJson, so reopening that row starts from the new value. Option values are 1-based:
	 * marriage "2" shows arrMrg[1].
	 */
	public class ProfileHandler extends Handler {
		@Override public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			int type = data.getInt("type");
			String val = data.getString("val");
			switch (type) {
				case 0://年龄
					vAge.setText(data.getString("age"));
					userJson.addProperty("birth", data.getLong("birth"));
					break;
				case 2://婚姻
					vMrg.setText(arrMrg[Integer.valueOf(val) - 1]);
					userJson.addProperty("marriage", val);
					break;
				case 3://独白
					vWords.setText(val);
					userJson.addProperty("monologue", val);
					break;
				case 4://国家
					vCountry.setText(val);
					userJson.addProperty("country", val);
					break;
				case 5://饮酒
					vDrink.setText(arrRate[Integer.valueOf(val) - 1]);
					userJson.addProperty("drink", val);
					break;
				case 6://吸烟
					vSmoke.setText(arrRate[Integer.valueOf(val) - 1]);
					userJson.addProperty("smoke", val);
					break;
				case 7://身高
					vHeight.setText(val + "cm");
					userJson.addProperty("height", val);
					break;
				case 8://体重
					vWeight.setText(val + "kg");
					userJson.addProperty("weight", val);
					break;
				case 9://工作
					vJob.setText(val);
					userJson.addProperty("job", val);
					break;
				case 10://年薪
					vIncome.setText(val);
					userJson.addProperty("salary", val);
					break;
			}
		}
	}
}
