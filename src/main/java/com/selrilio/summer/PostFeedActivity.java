/*
 * Composes a feed post of text and up to four photos and sends it to the server. Photos come from
 * PickPhotoActivity as one string of paths; each path gets a square thumbnail with a remove button
 * and is kept in checkedUrlList. On finish, each picked photo is uploaded in its own AsyncTask,
 * the returned URLs collect in webUrlList, and once every task has reported, postFeed sends the
 * words and URLs; with no photos postFeed is called directly. One loading dialog spans the uploads
 * and the post and is closed when the post ends.
 */
package com.selrilio.summer;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrilio.util.AppCache;
import com.selrilio.util.ImageLoader;
import com.selrilio.util.ServerCache;
import com.selrilio.util.SimpleDialog;
import com.selrilio.util.Util4Http;
import com.selrilio.util.Util4Logger;
import com.selrilio.util.Util4Txt;
import com.selrilio.util.Util4Upload;

import java.util.ArrayList;

public class PostFeedActivity extends AppCompatActivity {
    private TextView vWords, vFinish;
    private LinearLayout vPicWrp;
    private ImageView vAddPic;
    private ImageLoader imageLoader;
    private int imgWidth;
    private Dialog loadingDlg;
    /**
     * webUrlList holds server URLs from the last upload round; checkedUrlList holds the local
     * paths shown in the strip and is replaced on each picker result.
     */
    private ArrayList<String> webUrlList, checkedUrlList;
    /**
     * Counts finished upload tasks, failed ones included, so the post starts once the last one
     * reports.
     */
    private int uploadCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_feed);
        imageLoader = new ImageLoader(null, this);
        // Four thumbnails per row after 55 dp is taken off; on a 1080-pixel display where dp2px
        // gives 165, each is (1080 - 165) / 4 = 228 pixels, integer division dropping the
        // remainder.
        imgWidth = (getWindowManager().getDefaultDisplay().getWidth() - AppCache.dp2px(this, 55)) / 4;
        initView();
        initAddWidth();
    }

    private void initView() {
        vWords = (TextView) findViewById(R.id.v_pf_words);
        vFinish = (TextView) findViewById(R.id.v_pf_finish);
        vPicWrp = (LinearLayout) findViewById(R.id.v_pf_pic_wrp);
        vAddPic = (ImageView) findViewById(R.id.v_pf_add_pic);
        vAddPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), PickPhotoActivity.class);
                // Passing the current paths lets the picker show them as already checked.
                intent.putExtra("pickTotal", 4);
                if (checkedUrlList != null && checkedUrlList.size() > 0) {
                    intent.putStringArrayListExtra("urls", checkedUrlList);
                }
                startActivityForResult(intent, 0);
            }
        });
        vFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkedUrlList != null && checkedUrlList.size() > 0) {
                    uploadPic();
                } else {
                    postFeed(true);
                }
            }
        });
        findViewById(R.id.v_pf_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initAddWidth() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vAddPic.getLayoutParams();
        params.width = params.height = imgWidth;
        vAddPic.setLayoutParams(params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result with data rebuilds the strip from scratch; an empty or missing "url" leaves
        // both the strip and checkedUrlList empty.
        if (data != null) {
            String urlStr = data.getStringExtra("url");
            vPicWrp.removeAllViews();
            checkedUrlList = new ArrayList<>();
            if (urlStr != null && urlStr.length() > 0) {
                // The picker joins the paths into one string; splitting on commas recovers them in
                // order.
                String[] urls = urlStr.split(",");
                for (String url : urls) {
                    addPic(url);
                    checkedUrlList.add(url);
                }
            }
        }
    }

    private void addPic(final String url) {
        final View view = LayoutInflater.from(getBaseContext()).inflate(R.layout.item_feed_photo, null);
        RelativeLayout wrp_layout = (RelativeLayout) view.findViewById(R.id.v_item_feed_wrp);
        ImageView img = (ImageView) view.findViewById(R.id.v_item_feed_img);
        final ImageView vRemove = (ImageView) view.findViewById(R.id.v_item_feed_close);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) wrp_layout.getLayoutParams();
        params.width = params.height = imgWidth;
        wrp_layout.setLayoutParams(params);
        vPicWrp.addView(view);
        img.setTag(url);
        imageLoader.loadOneImage(url, 0, img, imgWidth);
        vRemove.setTag(view);
        vRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The closure captures this url, so a tap removes just this path; vRemove's tag
                // holds the whole item view to drop from the strip.
                checkedUrlList.remove(url);
                vPicWrp.removeView((View) v.getTag());
            }
        });
    }

    private void uploadPic() {
        // State is reset on each run, so pressing finish again starts a fresh round.
        uploadCount = 0;
        webUrlList = new ArrayList<>();
        loadingDlg = SimpleDialog.instance().loading(this);
        // One task per path; each receives its path as params[0].
        for (final String url : checkedUrlList) {
            new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... params) {
                    String url = Util4Upload.getInstance().uploadOne(params[0]);
                    if (url != null) {
                        Util4Logger.printWithTime("上传图片成功：" + url);
                    }
                    return url;
                }

                @Override
                protected void onPostExecute(String url) {
                    super.onPostExecute(url);
                    if (url != null) {
                        webUrlList.add(url);
                    }
                    // onPostExecute runs on the main thread, so the increment needs no locking;
                    // with three photos the post starts after the third callback, whether or not
                    // each upload succeeded.
                    if (++uploadCount == checkedUrlList.size()) {
                        postFeed(false);
                    }
                }
            }.execute(url);
        }
    }

    private void postFeed(final boolean isDirect) {
        final String words = vWords.getText().toString();
        final String urls = Util4Txt.list2str(webUrlList);
        if (isDirect) {
            // After uploads the dialog from uploadPic is still open, so only a direct post opens
            // one.
            loadingDlg = SimpleDialog.instance().loading(this);
        }
        // Nothing is sent when both the text and the URL string are empty by Util4Txt.isNull; the
        // dialog is just closed.
        if (!Util4Txt.isNull(words) || !Util4Txt.isNull(urls)) {
            new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... params) {
                    System.out.println("#######################" + params[1]);
                    // The words are URL-encoded for the form body while the URL string goes as
                    // built; the token is passed in a separate argument from the form fields.
                    return new Util4Http().post4String(ServerCache.web_root + "action/feed/write",
                            "words=" + Uri.encode(params[0]) + "&urls=" + params[1] + "&clientId=" + AppCache.getUid(),
                            "tok=" + AppCache.getTok()
                    );
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    if (s != null) {
                        try {
                            JsonObject ack = new JsonParser().parse(s).getAsJsonObject();
                            // A "status" of 1 closes the screen; a missing field or a non-object
                            // reply throws into the catch below.
                            if (ack.get("status").getAsInt() == 1) {
                                Util4Txt.toast(getBaseContext(), "ok");
                                finish();
                            } else {
                                Util4Txt.toast(getBaseContext(), getString(R.string.public_error_net));
                            }
                        } catch (Exception e) {
                            Util4Logger.printWithTime("PostFeed Error:" + e.getMessage());
                            Util4Txt.toast(getBaseContext(), getString(R.string.public_error_net));
                        }
                    }
                    // Closed after every reply, including a null one, which shows no toast.
                    loadingDlg.cancel();
                }
            }.execute(words, urls);
        } else {
            loadingDlg.cancel();
        }
    }

}
