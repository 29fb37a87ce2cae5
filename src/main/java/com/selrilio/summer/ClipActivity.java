/*
 * Crops and uploads a new avatar. The "uri" extra is compressed to JPEG in the background and
 * shown in a square clip view. On confirm, the bytes are uploaded first, and the returned URL and
 * crop rectangle are then posted to the avatar endpoint. On success the new avatar is cached and
 * returned to the caller through finish.
 */
package com.selrilio.summer;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrilio.plugin.ClipSquareImageView;
import com.selrilio.util.AlbumHelper;
import com.selrilio.util.AppCache;
import com.selrilio.util.ServerCache;
import com.selrilio.util.SimpleDialog;
import com.selrilio.util.Util4Http;
import com.selrilio.util.Util4Logger;
import com.selrilio.util.Util4Txt;
import com.selrilio.util.Util4Upload;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;

public class ClipActivity extends AppCompatActivity {

    /**
     * Stays null unless the avatar post succeeds, so the result extra is null after a cancel or
     * failure.
     */
    private String newAvatar;
    private ClipSquareImageView imageView;
    private Dialog loading;
    private Bitmap bitmap;
    private byte[] bitmapArr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip);
        findViewById(R.id.v_clip_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // bitmap is set only when readImg finishes, so taps before that do nothing.
                if (bitmap != null) {
                    postAvatar();
                }
            }
        });
        findViewById(R.id.v_cp_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        loading = SimpleDialog.instance().loading(this);
        readImg();
    }

    /**
     * Maps the crop frame onto the uploaded image using the server-reported width "w". The
     * returned rect's left, top and right are sent as x, y and w.
     */
    private String computeExif(JsonObject exif) {
        int realW = exif.get("w").getAsInt();
        Rect rect = imageView.transformRealRect(realW);
        return "&x=" + rect.left + "&y=" + rect.top + "&w=" + rect.right;
    }

    private void readAvatar(JsonObject ack) {
        Util4Txt.toast(getBaseContext(), "ok");
        newAvatar = ack.get("data").getAsJsonObject().get("avatar").getAsString();
        AppCache.writeCache(getBaseContext(), "avatar", newAvatar);
        finish();
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("avatar", newAvatar);
        // Result code 1 is set on every exit; callers tell success from the avatar extra.
        setResult(1, intent);
        super.finish();
    }

    private void readImg() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String uri = getIntent().getStringExtra("uri");
                // Both the bytes and the decoded bitmap are kept: the bytes are uploaded and the
                // bitmap is displayed.
                bitmapArr = AlbumHelper.getHelper().compressToJpeg(uri, 1000f);
                bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bitmapArr), null, null);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The clip view is looked up only here, so computeExif depends on this callback
                // having run; the bitmap check in the finish button ensures that.
                imageView = (ClipSquareImageView) findViewById(R.id.v_clip_img);
                imageView.setImageBitmap(bitmap);
                loading.cancel();
            }
        }.execute();
    }

    private void postAvatar() {
        // A fresh loading dialog is shown for each upload and cancelled in onPostExecute.
        loading = SimpleDialog.instance().loading(this);
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                String res = null;
                try {
                    JsonObject ack = Util4Upload.getInstance().uploadOne(bitmapArr);
                    if (ack != null && ack.get("code").getAsInt() == 1) {
                        JsonObject exif = ack.get("exif").getAsJsonObject();
                        String url = ack.get("url").getAsString();
                        // The whole "url=...&x=..&y=..&w=.." string is encoded as a single value,
                        // so the server receives it as one "data" parameter.
                        String data = URLEncoder.encode("url=" + url + computeExif(exif), "UTF-8");
                        res = new Util4Http(30).post4String(ServerCache.web_root + "action/photo/avatar", "clientId=" + AppCache.getUid() + "&data=" + data, "tok=" + AppCache.getTok());
                        Util4Logger.printWithTime("上传头像：" + url);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return res;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                loading.cancel();
                // A null result means the upload failed, returned a code other than 1, or threw
                // before the avatar post.
                if (s != null) {
                    try {
                        JsonObject ack = new JsonParser().parse(s).getAsJsonObject();
                        if (ack.has("code") && ack.get("code").getAsInt() == 1) {
                            readAvatar(ack);
                        } else {
                            Util4Txt.toast(getBaseContext(), getBaseContext().getString(R.string.public_error_post));
                        }
                    } catch (Exception e) {
                        Util4Txt.toast(getBaseContext(), getBaseContext().getString(R.string.public_error_post));
                    }
                } else {
                    Util4Txt.toast(getBaseContext(), getBaseContext().getString(R.string.public_error_post));
                }
            }
        }.execute("");
    }


}
