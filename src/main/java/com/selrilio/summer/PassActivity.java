/*
 * Lets the user set a new password: the two fields must match and hold at least 6 characters
 * before Task4UpdatePass posts the first one, URL-encoded, to the server with the cached uid and
 * token. A loading dialog covers the request and is closed in onPostExecute; an answer with code 1
 * shows "ok" and closes the screen.
 */
package com.selrilio.summer;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrilio.util.AppCache;
import com.selrilio.util.ServerCache;
import com.selrilio.util.SimpleDialog;
import com.selrilio.util.Util4Http;
import com.selrilio.util.Util4Txt;

import java.net.URLEncoder;

public class PassActivity extends AppCompatActivity {

    private EditText vPass1;
    private EditText vPass2;
    private Dialog loadingDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass);

        vPass1 = (EditText) findViewById(R.id.v_pass_input_1);
        vPass2 = (EditText) findViewById(R.id.v_pass_input_2);

        findViewById(R.id.v_pass_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePass();
            }
        });

        findViewById(R.id.v_pass_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void updatePass() {
        String pass1 = vPass1.getText().toString();
        String pass2 = vPass2.getText().toString();

        // The checks run in order: a first entry shorter than 6 characters is rejected before the
        // two entries are compared, so "abc" and "abc" get the format message rather than the
        // mismatch one.
        if (pass1.length() < 6)
            Util4Txt.toast(this, getString(R.string.pwd_format_pwd));
        else if (!pass1.equals(pass2))
            Util4Txt.toast(this, getString(R.string.pwd_not_same));
        else {
            // The dialog is kept in a field so that onPostExecute can cancel it.
            loadingDlg = SimpleDialog.instance().loading(this);
            new Task4UpdatePass().execute(pass1);
        }
    }

    class Task4UpdatePass extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String res = null;
            try {
                Util4Http http = new Util4Http();
                // The password is URL-encoded so that characters such as & or = cannot split the
                // form body; "a&b" is sent as "a%26b". The uid and token come from AppCache.
                String para = "pass=" + URLEncoder.encode(params[0], "UTF-8") + "&clientId=" + AppCache.getUid();
                res = http.post4String(ServerCache.web_root + "action/friend/password", para, "tok=" + AppCache.getTok());
                // Delays the result by one second after the response, so the loading dialog stays
                // up at least that long. An exception from the request skips this and leaves res
                // null.
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onPostExecute(String s) {
            // A null result means the request threw: no toast is shown, only the dialog closes. A
            // code other than 1, or an answer that is not JSON, shows the network error text. The
            // dialog is cancelled on every path.
            if (s != null) {
                try {
                    JsonObject o = new JsonParser().parse(s).getAsJsonObject();
                    if (o.get("code").getAsInt() == 1) {
                        Util4Txt.toast(getBaseContext(), "ok");
                        finish();
                    }else
                        Util4Txt.toast(getBaseContext(),getString(R.string.public_error_net));
                } catch (Exception e) {
                    Util4Txt.toast(getBaseContext(), getString(R.string.public_error_net));
                }
            }
            loadingDlg.cancel();
        }
    }
}
