/*
 * Shows a two-button alert: "Later" only dismisses it, and "Update" sends a VIEW intent for a
 * market: uri built from the activity's package name. The helper keeps no state, and getInstance
 * creates it lazily without synchronization.
 */
package com.selrilio.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * The dialog that offers a newer version; its confirm opens the app's page in the store.
 */
public class UpdateVersionHelper {
    private static UpdateVersionHelper helper;

    public static UpdateVersionHelper getInstance() {
        if (helper == null) {
            helper = new UpdateVersionHelper();
        }
        return helper;
    }

    public void showUpdateDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("New version")
                .setMessage("A new version is available. Update now?")
                .setNegativeButton("Later", null)
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package name comes from the running activity, so the page opened
                        // matches the app that shows the dialog.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
                        activity.startActivity(intent);
                    }
                }).show();
    }
}
