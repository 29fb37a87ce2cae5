/*
 * Lets the user pick one VIP package from two lists and then opens UpgradeWebActivity for it.
 * initVipPkg builds the rows from fixed "months-price-save" strings, the first list tagged "v" and
 * the second "s", and pre-checks one row. The curCheck field is shared by both lists, so exactly
 * one row is checked at a time. The upgrade button reads the checked row's fields from its tag and
 * passes months, type and uid on.
 */
package com.selrilio.summer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrilio.util.AppCache;

public class UpgradeActivity extends AppCompatActivity {
    private LinearLayout wrp1, wrp2;
    /**
     * Check icon of the selected package, shared by both lists; its tag holds that package's
     * fields as [months, price, save, type].
     */
    private ImageView curCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        wrp1 = (LinearLayout) findViewById(R.id.v_vip_wrp_1);
        wrp2 = (LinearLayout) findViewById(R.id.v_vip_wrp_2);
        initVipPkg();
        initWebEvent();
        findViewById(R.id.v_vip_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initWebEvent() {
        findViewById(R.id.btn_upgrade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the tag laid out as [months, price, save, type], the extra is e.g.
                // "3|v|<uid>" for the 3-month "v" package.
                String[] curPkg = (String[]) curCheck.getTag();
                String uid = AppCache.readCache(getBaseContext(), "uid");
                Intent intent = new Intent(getBaseContext(), UpgradeWebActivity.class);
                intent.putExtra("pkg", curPkg[0] + "|" + curPkg[3] + "|" + uid);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
            }
        });
    }

    public void initVipPkg() {
        // Each entry is months-price-save percent.
        String[] vipArr1 = "1-30-0,3-70-22,6-100-41,12-180-53".split(",");
        String[] vipArr2 = "1-100-0,3-260-15,6-460-21,12-860-33".split(",");
        for (String s : vipArr1) wrp1.addView(compactItem(s, "v"));
        for (String s : vipArr2) wrp2.addView(compactItem(s, "s"));
        // Index 1 is the second entry, "3-70-22", which starts out checked; curCheck must be set
        // here before the upgrade button or any row can be tapped.
        curCheck = (ImageView) wrp1.getChildAt(1).findViewById(R.id.v_uv_check);
        curCheck.setImageResource(R.drawable.pick_check);
    }

    private View compactItem(String $form, String $type) {
        // Appending the type before splitting gives four fields, e.g. "6-100-41" with "v" gives
        // [6, 100, 41, v].
        String[] item = ($form + "-" + $type).split("-");
        View view = getLayoutInflater().inflate(R.layout.item_upgrade, null);
        ImageView vCheck = (ImageView) view.findViewById(R.id.v_uv_check);
        TextView vMonth = ((TextView) view.findViewById(R.id.v_uv_month));
        TextView vPrice = ((TextView) view.findViewById(R.id.v_uv_price));
        TextView vSave = ((TextView) view.findViewById(R.id.v_uv_save));
        vMonth.setText(item[0] + " " + getString(R.string.upgrade_month));
        vPrice.setText(item[1] + "$");
        // One-month rows have a 0 saving and keep whatever save text the layout gives them.
        if (!"1".equals(item[0]))
            vSave.setText(getString(R.string.upgrade_save) + " " + item[2] + " %");
        vCheck.setTag(item);
        view.setTag(vCheck);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's tag is its own check icon, so the old pick is unchecked, this one
                // checked and made current; tapping the current pick leaves it checked.
                ImageView preCheck = (ImageView) v.getTag();
                curCheck.setImageResource(R.drawable.pick_uncheck2);
                preCheck.setImageResource(R.drawable.pick_check);
                curCheck = preCheck;
            }
        });
        return view;
    }

}
