/*
 * Lets the user choose a recharge amount, either one of five fixed packages or a typed value, and
 * opens UpgradeWebActivity with it. The choice lives in curCheck, the check icon of the chosen
 * package, whose tag holds the amount. Tapping the input clears it so the typed value is used, and
 * tapping a package clears the input. The coin balance shown comes from AppCache.
 */
package com.selrilio.summer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrilio.util.AppCache;
import com.selrilio.util.Util4Txt;

public class RechargeActivity extends AppCompatActivity {
    private EditText input;
    private TextView balance;
    private LinearLayout wrp;
    /**
     * Null means the typed amount is used; otherwise its tag is the package's int amount.
     */
    private ImageView curCheck; //当前选中项

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        wrp = (LinearLayout) findViewById(R.id.v_ur_wrp);
        input = (EditText) findViewById(R.id.v_ur_input);
        balance = (TextView) findViewById(R.id.v_ur_balance);
        initVipPkg();
        initInput();
        initWebEvent();
        initBalance();
        findViewById(R.id.v_ur_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initBalance() {
        String balanceGold = AppCache.readCache(this, "coin");
        // A missing cached coin value shows as 0.
        if (Util4Txt.isNull(balanceGold)) {
            balanceGold = "0";
        }
        balance.setText(balanceGold);
    }

    private void initInput() {
        input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deselects the package so the button reads the typed amount instead.
                if (curCheck != null) {
                    curCheck.setImageResource(R.drawable.pick_uncheck2);
                    curCheck = null;
                }
            }
        });


    }

    private void initWebEvent() {
        findViewById(R.id.btn_recharge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int curVal = 0;
                if (curCheck != null) {
                    // A chosen package overrides any text; with none chosen, an empty input leaves
                    // the amount at 0.
                    curVal = (int) curCheck.getTag();
                } else {
                    if (input.length() > 0) {
                        curVal = Integer.valueOf(input.getText().toString());
                    }
                }
                // Amounts of 10 or less only show a ">10" toast; choosing 50 opens the web page
                // with pkg "50|r|" followed by the cached uid.
                if (curVal > 10) {
                    String uid = AppCache.readCache(getBaseContext(), "uid");
                    Intent intent = new Intent(getBaseContext(), UpgradeWebActivity.class);
                    intent.putExtra("pkg", curVal + "|r|" + uid);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(intent);
                } else {
                    Util4Txt.toast(getBaseContext(), ">10");
                }
            }
        });
    }

    /***
     * 初始化充值金额选项，默认选中第二项
     */
    public void initVipPkg() {
        // Adds the packages in order 30, 50, 100, 300, 500, then marks index 1 (50) as chosen, so
        // the button works without a tap.
        for (int c : new int[]{30, 50, 100, 300, 500}) {
            wrp.addView(compactItem(c));
        }
        curCheck = (ImageView) wrp.getChildAt(1).findViewById(R.id.v_pr_check);
        curCheck.setImageResource(R.drawable.pick_check);
    }

    /**
     * 组装充值金额项
     */
    private View compactItem(int c) {
        View view = getLayoutInflater().inflate(R.layout.item_recharge, null);
        ImageView vCheck = (ImageView) view.findViewById(R.id.v_pr_check);
        TextView vVal = (TextView) view.findViewById(R.id.v_pr_val);
        vVal.setText(String.format("$%s", c));
        vCheck.setTag(c);
        // Each row's tag is its check icon, so the click handler reaches it without a view lookup.
        view.setTag(vCheck);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView preCheck = (ImageView) v.getTag();
                if (curCheck != null) {
                    curCheck.setImageResource(R.drawable.pick_uncheck2);
                }
                preCheck.setImageResource(R.drawable.pick_check);
                curCheck = preCheck;
                // Clearing the input leaves the package as the only amount on screen.
                input.setText("");
            }
        });
        return view;
    }

}
