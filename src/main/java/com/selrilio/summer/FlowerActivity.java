/*
 * Loads one gift's detail by the "flowerId" extra in the device language and fills the hidden page
 * once data arrives. It shows the name, price, description and cover, plus one extra image per
 * comma-separated entry in "urls". The loading dialog closes whether the request succeeds or
 * fails.
 */
package com.selrilio.summer;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.util.Locale;

public class FlowerActivity extends AppCompatActivity {

    private ImageLoader imageLoader;
    private Dialog loadingDlg;
    /**
     * Detail object from the response's "data"; loadFlower reads it, so it must be set first.
     */
    private JsonObject flower;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flower);
        String flowerId = getIntent().getStringExtra("flowerId");
        imageLoader = new ImageLoader(null, getBaseContext());
        loadingDlg = SimpleDialog.instance().loading(this);
        new Task4Detail().execute(flowerId);
    }

    private void loadFlower() {
        // The root view is made visible only now, after a successful response.
        findViewById(R.id.activity_flower).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.v_flower_name)).setText(flower.get("name").getAsString());
        ((TextView) findViewById(R.id.v_flower_price)).setText(flower.get("price").getAsString());
        ((TextView) findViewById(R.id.v_flower_prop)).setText(flower.get("describe").getAsString());
        imageLoader.loadOneImage(flower.get("cover").getAsString(), 0, (ImageView) findViewById(R.id.v_flower_cover));
        LinearLayout urlWrp = (LinearLayout) findViewById(R.id.v_flower_url_wrp);
        if (flower.has("urls")) {
            // For example, "a.jpg,b.jpg" adds two image views in order below the cover.
            String[] urls = flower.get("urls").getAsString().split(",");
            for (String url : urls) {
                ImageView imageView = new ImageView(getBaseContext());
                // Full width with adjustViewBounds lets each image take its height from its own
                // aspect ratio.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.topMargin = AppCache.dp2px(this, 11);
                imageView.setLayoutParams(params);
                imageView.setAdjustViewBounds(true);
                imageView.setMinimumHeight(100);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                urlWrp.addView(imageView);
                imageLoader.loadOneImage(url, 0, imageView);
            }
        }
    }

    private String getToken() {
        return AppCache.readCache(getBaseContext(), "tok");
    }

    private class Task4Detail extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            System.out.println("系统语言****************" + Locale.getDefault().getLanguage());
            // Sends the language code such as "en" along with the id and token.
            return new Util4Http(30).post4String(ServerCache.web_root + "action/real/detail", "langCode=" + Locale.getDefault().getLanguage() + "&realId=" + params[0], "tok=" + getToken());
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                Util4Logger.printWithTime("礼物信息：" + s);
                JsonObject o = new JsonParser().parse(s).getAsJsonObject();
                // Success here is marked by "status" equal to 1, not "code".
                if (o.has("status") && o.get("status").getAsInt() == 1) {
                    flower = o.get("data").getAsJsonObject();
                    loadFlower();
                } else {
                    Util4Txt.toast(getBaseContext(), getBaseContext().getString(R.string.public_error_load));
                }
            } catch (Exception ignored) {
                // A parse failure or a missing field in the data lands here, so it also shows the
                // network error.
                Util4Txt.toast(getBaseContext(), getString(R.string.public_error_net));
            }
            loadingDlg.cancel();
        }
    }
}
