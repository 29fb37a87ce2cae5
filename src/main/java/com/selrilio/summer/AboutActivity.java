/*
 * Shows the about screen and, when the "hasNewVersion" extra is true, swaps the up-to-date label
 * for a button that opens the update dialog.
 */
package com.selrilio.summer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.selrilio.plugin.UpdateVersionHelper;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Defaults to false, leaving the layout as inflated when the extra is absent.
        boolean hasNewVersion = getIntent().getBooleanExtra("hasNewVersion", false);
        if (hasNewVersion) {
            Button btn = (Button) findViewById(R.id.v_about_update);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UpdateVersionHelper.getInstance().showUpdateDialog(AboutActivity.this);
                }
            });
            btn.setVisibility(View.VISIBLE);
            findViewById(R.id.v_about_newest).setVisibility(View.GONE);
        }
    }
}
