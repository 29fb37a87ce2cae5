/*
 * Shows a store screen with two tabs, cards ("k") and flowers ("f"), each backed by a ListView
 * filled from a server query. onCreate fetches the card list right away. Each tab button fetches
 * its own list only until a fetch succeeds, then switches the visible tab through showStore.
 * queryGift opens a loading dialog and starts Task4Store, which posts the type to the store query
 * endpoint. On the main thread the task then hands the response's "list" array to loadK or loadF.
 * Those loaders set the kLoaded/fLoaded flags, so later taps on that tab only switch views.
 */
package com.selrilio.summer;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrilio.adapter.Adapter4Card;
import com.selrilio.adapter.Adapter4Flower;
import com.selrilio.util.AppCache;
import com.selrilio.util.ImageLoader;
import com.selrilio.util.ServerCache;
import com.selrilio.util.SimpleDialog;
import com.selrilio.util.Util4Http;
import com.selrilio.util.Util4Txt;

public class StoreActivity extends AppCompatActivity {

    private GridLayout vFStoreGrid;
    private GridLayout vKStoreGrid;
    private ListView vKListStore, vFListStore;

    private TextView vKBtn, vFBtn;
    private Dialog loadingDlg;
    private String fid;
    private ImageLoader imageLoader;
    /**
     * Set by loadK/loadF only after a response with code 1, so a tab whose query failed is queried
     * again on its next tap.
     */
    private boolean fLoaded = false, kLoaded = false;
    private Adapter4Flower adapter4Flower;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        vFListStore = (ListView) findViewById(R.id.v_list_store_flower);
        vKListStore = (ListView) findViewById(R.id.v_list_store_card);
        imageLoader = new ImageLoader(null, getBaseContext());
        vKBtn = (TextView) findViewById(R.id.kStoreBtn);
        vFBtn = (TextView) findViewById(R.id.fStoreBtn);
        // The "fid" extra is passed unchanged into Adapter4Card when the card list is built.
        fid = getIntent().getStringExtra("fid");

        vKBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tab is switched at once even while its query is still running; the list
                // fills in when Task4Store finishes.
                if (!kLoaded) {
                    queryGift("k");
                }
                showStore("k");
            }
        });
        vFBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!fLoaded) {
                    // The flower tab queries type "f1"; Task4Store sends every type other than "k"
                    // to loadF.
                    queryGift("f1");
                }
                showStore("f");
            }
        });
        findViewById(R.id.v_store_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Only the card list is fetched on start; the flower list waits for the first tap on its
        // tab.
        queryGift("k");
    }

    /**
     * Any type other than "k" selects the flower tab. The selected button gets the border
     * background and colorQQ text, the other gets its background cleared and white text.
     */
    private void showStore(String type) {
        if ("k".equals(type)) {
            vFBtn.setBackgroundResource(0);
            vKBtn.setBackgroundResource(R.drawable.border_circle_top);
            vKBtn.setTextColor(getResources().getColor(R.color.colorQQ));
            vFBtn.setTextColor(getResources().getColor(R.color.white));
            vKListStore.setVisibility(View.VISIBLE);
            vFListStore.setVisibility(View.GONE);
        } else {
            vFBtn.setBackgroundResource(R.drawable.border_circle_top);
            vKBtn.setBackgroundResource(0);
            vKBtn.setTextColor(getResources().getColor(R.color.white));
            vFBtn.setTextColor(getResources().getColor(R.color.colorQQ));
            vKListStore.setVisibility(View.GONE);
            vFListStore.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The dialog is kept in loadingDlg so Task4Store can cancel it, and the request runs off the
     * main thread.
     */
    private void queryGift(String type) {
        loadingDlg = SimpleDialog.instance().loading(this);
        new Task4Store().execute(type);
    }

    /**
     * Multiplies by the display density and truncates, e.g. 11dp at density 2.75 gives 30.25,
     * stored as 30px.
     */
    private int dp2px(int dp) {
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        return (int) (metric.density * dp);
    }

    private void loadK1(JsonArray arr) {
        kLoaded = true;
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        LayoutInflater inflater = LayoutInflater.from(getBaseContext());
        // Three columns with 44dp taken off for spacing (each item also gets 11dp left and top
        // margins); e.g. 1080px at density 3 gives (1080 − 132) / 3 = 316px per item.
        int width = (screenWidth - dp2px(44)) / 3;
        arr.addAll(arr);
        for (int i = 0; i < arr.size(); i++) {
            final JsonObject k = arr.get(i).getAsJsonObject();
            View v = inflater.inflate(R.layout.item_gift_card, null);

            LinearLayout layout = (LinearLayout) v.findViewById(R.id.cardWrp);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
            params.width = width;
            params.setMargins(dp2px(11), dp2px(11), 0, 0);
            layout.setLayoutParams(params);

            imageLoader.loadOneImage(k.get("url").getAsString(), 0, (ImageView) v.findViewById(R.id.cardImg));
            ((TextView) v.findViewById(R.id.cardPrice)).setText(k.get("price").getAsString());

            v.setTag(k);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JsonObject tag = (JsonObject) v.getTag();
                }
            });
            vKStoreGrid.addView(v);
        }
    }

    private void loadF1(JsonArray arr) {
        fLoaded = true;
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        LayoutInflater inflater = LayoutInflater.from(getBaseContext());
        // Two columns with 33dp of spacing removed, e.g. 1080px at density 3 gives (1080 − 99) / 2
        // = 490px.
        int fitWidth = (screenWidth - dp2px(33)) / 2;
        System.out.println("***********************flower size:" + arr.size());
        for (int i = 0; i < arr.size(); i++) {
            final JsonObject f = arr.get(i).getAsJsonObject();
            View v = inflater.inflate(R.layout.item_gift_flower, null);

            LinearLayout layout = (LinearLayout) v.findViewById(R.id.flowerWrp);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
            params.width = fitWidth;
            params.setMargins(dp2px(11), dp2px(11), 0, 0);
            layout.setLayoutParams(params);

            ((TextView) v.findViewById(R.id.flowerPrice)).setText(f.get("price").getAsString());
            imageLoader.loadOneImage(Util4Txt.formatFlowerUrl(f.get("cover").getAsString(), 180), 0, (ImageView) v.findViewById(R.id.flowerImg));

            vFStoreGrid.addView(v);
            v.setTag(f);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item's JSON was stored as the view's tag, so the click opens
                    // FlowerActivity with that item's "id".
                    JsonObject t = (JsonObject) v.getTag();
                    Intent intent = new Intent(v.getContext(), FlowerActivity.class);
                    intent.putExtra("flowerId", t.get("id").getAsString());
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Builds a new Adapter4Card over the whole response array, replacing any adapter the list had.
     */
    private void loadK(JsonArray arr) {
        kLoaded = true;
        vKListStore.setAdapter(new Adapter4Card(this, vKListStore, arr, fid));
    }

    private void loadF(JsonArray arr) {
        fLoaded = true;
        vFListStore.setAdapter(new Adapter4Flower(this, vFListStore, arr));
    }

    /**
     * The cached "tok" value, sent with every store query.
     */
    private String getToken() {
        return AppCache.readCache(getBaseContext(), "tok");
    }

    /**
     * Runs one store query per execute call. The result is routed by the type passed in.
     */
    private class Task4Store extends AsyncTask<String, Void, String> {
        private String type;

        @Override
        protected String doInBackground(String... params) {
            // type is kept in a field so onPostExecute, which runs on the main thread after this
            // returns, can pick the loader.
            type = params[0];
            // Posts type, a fixed "local=zh" and the cached uid as form fields, and passes the
            // cached token as "tok=..." in the separate argument.
            return new Util4Http(30).post4String(ServerCache.web_root + "action/store/query",
                    "type=" + type + "&local=zh&clientId=" + AppCache.getUid(), "tok=" + getToken());
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            System.out.println(s);
            // Any exception here, e.g. from a null or non-JSON response or a missing "list", shows
            // the network error instead.
            try {
                JsonObject o = new JsonParser().parse(s).getAsJsonObject();
                // Only a "code" of exactly 1 counts as success; a missing code or any other value
                // shows the load error and leaves the tab's flag unset.
                if (!o.has("code") || o.get("code").getAsInt() != 1) {
                    Util4Txt.toast(getBaseContext(), getBaseContext().getString(R.string.public_error_load));
                } else {
                    if (type.equals("k")) {
                        loadK(o.get("list").getAsJsonArray());
                    } else {
                        loadF(o.get("list").getAsJsonArray());
                    }
                }
            } catch (Exception e) {
                Util4Txt.toast(getBaseContext(), getString(R.string.public_error_net));
            }

            // Reached after both the success and the error paths, so the dialog opened by
            // queryGift is closed either way.
            loadingDlg.cancel();
        }

    }

}
