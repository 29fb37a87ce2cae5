/*
 * Lets the user pick photos from the device albums, shown in a list built by Adapter4Pick, then
 * either returns the choice to the caller or, when a spaceFid extra is given, uploads the first
 * picked photo and posts it. The launching intent sets the limit (pickTotal), the preselected
 * paths (urls) and the mode. In mode 3 a pick at once opens ClipActivity, and the "avatar" it
 * returns is passed back with result code 1. The adapter reads and changes the shared checkedList
 * through CallEvent and calls updateCheck after a change, which refreshes the "(picked/limit)"
 * counter. Album scanning and the upload each run in an AsyncTask and touch views only in
 * onPostExecute.
 */
package com.selrilio.summer;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrilio.adapter.Adapter4Pick;
import com.selrilio.dao.IPickPhoto;
import com.selrilio.util.AlbumHelper;
import com.selrilio.util.AppCache;
import com.selrilio.util.ImageBucket;
import com.selrilio.util.ImageItem;
import com.selrilio.util.SimpleDialog;
import com.selrilio.util.Util4Http;
import com.selrilio.util.Util4Logger;
import com.selrilio.util.Util4Txt;
import com.selrilio.util.Util4Upload;

import java.util.ArrayList;
import java.util.List;

public class PickPhotoActivity extends AppCompatActivity {
    /**
     * When set, the finish button uploads and posts instead of returning the paths to the caller.
     */
    private String spaceFid;
    /**
     * Upper limit shown in the counter and handed to the adapter through CallEvent.getPickTotal;
     * it is 1 when the extra is absent.
     */
    private int pickTotal = 1;
    /**
     * Never null after initCheckedList; the same list object is handed to the adapter, so its
     * edits are seen here.
     */
    private List<String> checkedList;
    private Dialog loading;
    private int mode; //0:多选、3:头像，默认为多选模式
    private TextView cpInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_photo);
        spaceFid = getIntent().getStringExtra("spaceFid");
        pickTotal = getIntent().getIntExtra("pickTotal", 1);
        mode = getIntent().getIntExtra("mode", 0);
        // Order matters: freshCheckTxt reads both checkedList and cpInfo, which the two calls
        // before it set.
        initCheckedList();
        initView();
        freshCheckTxt();
        startLoadAlbum();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result carrying an "avatar" extra ends this screen, whatever the request code; a
        // result without it leaves the picker open.
        String newAvatar = data != null ? data.getStringExtra("avatar") : null;
        if (newAvatar != null) {
            Intent intent = new Intent();
            intent.putExtra("avatar", newAvatar);
            // Result code 1 marks an avatar coming back, unlike code 0, which the finish button
            // uses for a list of paths.
            setResult(1, intent);
            finish();
        }
    }

    private void initView() {
        TextView cpFinish = (TextView) findViewById(R.id.v_pp_finish);
        cpInfo = (TextView) findViewById(R.id.v_pp_info);

        cpFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (spaceFid != null) {
                    upload();
                } else {
                    Intent intent = new Intent();
                    // Only the paths leave the screen, joined into one string by
                    // Util4Txt.list2str; PostFeedActivity splits that string back on commas.
                    intent.putExtra("url", Util4Txt.list2str(checkedList));
                    setResult(0, intent);
                    finish();
                }
            }
        });
        // Avatar mode hides the bar with the counter and the finish button, since a single pick
        // moves straight on to ClipActivity.
        findViewById(R.id.v_pp_bar).setVisibility(mode == 3 ? View.GONE : View.VISIBLE);
        findViewById(R.id.v_pp_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initCheckedList() {
        // Paths picked earlier arrive here, so reopening the picker keeps them checked; a caller
        // that sends none gets an empty list.
        checkedList = getIntent().getStringArrayListExtra("urls");
        if (checkedList == null) {
            checkedList = new ArrayList<>();
        }
    }

    private void startLoadAlbum() {
        new AsyncTask<String, Void, String>() {
            ArrayList<ImageItem> dataList;

            @Override
            protected String doInBackground(String... params) {
                AlbumHelper helper = AlbumHelper.getHelper();
                helper.init(getApplicationContext());
                try {
                    List<ImageBucket> contentList = helper.getImagesBucketList(true);
                    dataList = new ArrayList<>();
                    ImageBucket firstBucket = null;
                    // Camera folders go first: a bucket whose lowercased name contains "dcim" or
                    // "camera" is held back and its images are inserted at index 0 after the loop.
                    // Only the last such bucket is held; an earlier match is replaced and not
                    // added. For buckets [Camera, Screenshots, Download] the list becomes the
                    // Camera images, then Screenshots, then Download.
                    for (ImageBucket bucket : contentList) {
                        String bucketName = bucket.bucketName.toLowerCase();
                        if (bucketName.contains("dcim") || bucketName.contains("camera")) {
                            firstBucket = bucket;
                        } else {
                            dataList.addAll(bucket.imageList);
                        }
                    }
                    if (firstBucket != null) {
                        dataList.addAll(0, firstBucket.imageList);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A non-null return marks failure; onPostExecute then shows the error toast
                    // but still builds the list from whatever dataList holds.
                    return e.toString();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (s != null) {
                    Util4Txt.toast(getBaseContext(), getString(R.string.public_error_load));
                }
                try {
                    // Guarded because dataList is still null when the scan fails before it is
                    // created.
                    fireAdapter(dataList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute("");
    }

    private void fireAdapter(ArrayList<ImageItem> dataList) {
        ListView cpListView = (ListView) findViewById(R.id.v_cp_list);
        View footerView = getLayoutInflater().inflate(R.layout.item_pick_list_foot, null);
        // The footer is added as not selectable (false), so taps on it do not count as item
        // clicks.
        cpListView.addFooterView(footerView, null, false);
        cpListView.setAdapter(new Adapter4Pick(cpListView, dataList, new CallEvent()));
    }

    private void freshCheckTxt() {
        // With 2 picked and a limit of 4 this shows "(2/4)".
        cpInfo.setText("(" + checkedList.size() + "/" + pickTotal + ")");
    }


    class CallEvent implements IPickPhoto {

        @Override
        public List<ImageItem> getData() {
            return null;
        }

        @Override
        public List<String> getCheckedList() {
            return checkedList;
        }

        @Override
        public int getPickTotal() {
            return pickTotal;
        }

        @Override
        public int getMaxWidth() {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int screenWidth = dm.widthPixels;
            // Three cells share the screen width after 32 dp is taken off; on a 1080-pixel screen
            // where dp2px gives 96, each cell is (1080 - 96) / 3 = 328 pixels.
            return (screenWidth - AppCache.dp2px(getBaseContext(), 32)) / 3;
        }

        @Override
        public int getMode() {
            return mode;
        }

        @Override
        public void updateCheck() {
            // In avatar mode the first checked path is sent to ClipActivity with request code 1,
            // and its result returns through onActivityResult; an empty list does nothing.
            if (mode == 3) {
                if (checkedList.size() > 0) {
                    String uri = checkedList.get(0);
                    Intent intent = new Intent(getBaseContext(), ClipActivity.class);
                    intent.putExtra("uri", uri);
                    PickPhotoActivity.this.startActivityForResult(intent, 1);
                }
            } else {
                freshCheckTxt();
            }
        }
    }

    private void broadMsg(String res) {
        try {
            // Hands the server's reply to RoomActivity listeners in this process through
            // LocalBroadcastManager; a failure is only logged.
            Intent intent = new Intent(RoomActivity.ACTION_MSG_NOTICE);
            intent.putExtra("data", res);
            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
        } catch (Exception e) {
            Util4Logger.printWithTime("广播失败：" + e.getMessage());
        }
    }

    private void upload() {
        // Nothing happens when no photo is picked; otherwise only the first checked photo is
        // uploaded, then its returned URL is posted with the space id and session values from
        // AppCache.
        if (checkedList.size() > 0) {
            loading = SimpleDialog.instance().loading(this);
            new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... params) {
                    String res = null;
                    String url = Util4Upload.getInstance().uploadOne(checkedList.get(0));
                    // When uploadOne returns null no post is made and the task returns null, which
                    // onPostExecute reports as a network error.
                    if (url != null) {
                        Util4Logger.printWithTime("上传图片1：" + url);
                        res = new Util4Http(30).post4String("https://talk.example/air",
                                "clientId=" + AppCache.getUid() + "&url=" + url + "&txt=&type=0&fid=" + spaceFid +
                                        "&x=0&tok=" + AppCache.HeartMark + "&ids=" + AppCache.getMarkIds()
                        );
                        Util4Logger.printWithTime("上传图片2：" + res);
                    }
                    return res;
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    // The dialog opened before execute is closed on every outcome.
                    loading.cancel();
                    if (s != null) {
                        try {
                            JsonObject ack = new JsonParser().parse(s).getAsJsonObject();
                            // Only a "code" of 1 counts as success; the "msg" element is broadcast
                            // as its JSON text before this screen closes.
                            if (ack.has("code") && ack.get("code").getAsInt() == 1) {
                                Util4Txt.toast(getBaseContext(), "ok");
                                broadMsg(ack.get("msg").toString());
                                finish();
                            } else {
                                Util4Txt.toast(getBaseContext(), "error");
                            }
                        } catch (Exception e) {
                            Util4Txt.toast(getBaseContext(), getString(R.string.public_error_net));
                        }
                    } else {
                        Util4Txt.toast(getBaseContext(), getString(R.string.public_error_net));
                    }
                }
            }.execute("");
        }
    }


}
