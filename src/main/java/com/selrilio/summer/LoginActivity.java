/*
 * Handles sign-in. It prefills name and password from the cache, posts the URL-encoded name and
 * password to guest/login in the background, and, on code 1, stores the session in AppCache fields
 * and the persistent cache before opening the main screen. The register button opens
 * RegisterActivity.
 */
package com.selrilio.summer;

import android.app.Dialog;
import android.content.Intent;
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
import com.selrilio.util.Util4Logger;
import com.selrilio.util.Util4Txt;

import java.net.URLEncoder;

public class LoginActivity extends AppCompatActivity {
    private EditText editName, editPwd;
    private Dialog dlgLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        editName = (EditText) findViewById(R.id.editName);
        editPwd = (EditText) findViewById(R.id.editPwd);
        findViewById(R.id.btn4login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });
        findViewById(R.id.btn4register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getBaseContext(), RegisterActivity.class));
            }
        });
        // Runs after both edit fields are bound, because it writes into them.
        readLogin();
    }

    /**
     * 登陆
     */
    private void login() {
        String name = editName.getText().toString();
        String pwd = editPwd.getText().toString();

        // The dialog is created before the task starts and is cancelled in onPostExecute on every
        // path.
        dlgLoading = SimpleDialog.instance().loading(this);
        new Task4Login().execute(name, pwd);
    }

    /**
     * 处理登陆信息
     */
    public void readLogin() {
        try {
            String name = AppCache.readCache(this, "name");
            String pwd = AppCache.readCache(this, "pwd");
            // A field is left empty when nothing was cached for it, as after a first install.
            if (name != null) editName.setText(name);
            if (pwd != null) editPwd.setText(pwd);
            System.out.println("登录信息：" + name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 将当前用户信息和pwd，缓存到本地
     *
     * @param o 网络返回的信息
     */
    private void saveCache(JsonObject o) throws Exception {
        // A missing tok, uid, gender, name or pwd makes this throw, and onPostExecute reports that
        // as a network error.
        String tok = o.get("tok").getAsString();
        String uid = o.get("uid").getAsString();
        int gender = o.get("gender").getAsInt();
        AppCache.setUid(uid);
        AppCache.setTok(tok);
        AppCache.setGender(gender);
        AppCache.writeCache(this, "uid", uid);
        AppCache.writeCache(this, "name", o.get("name").getAsString());
        // "pwd" is not sent by the server; onPostExecute adds it from the password field before
        // calling this.
        AppCache.writeCache(this, "pwd", o.get("pwd").getAsString());
        AppCache.writeCache(this, "tok", tok);
        AppCache.writeCache(this, "gender", gender+"");
        // A JSON null avatar is stored as an empty string.
        AppCache.writeCache(this, "avatar", o.get("avatar").isJsonNull() ? "" : o.get("avatar").getAsString());
    }

    /**
     * 登陆异步任务
     */
    class Task4Login extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String res = null;
            try {
                String name = params[0];
                String pwd = params[1];
                // URLEncoder keeps special characters from breaking the form; for example "a b&c"
                // is sent as "a+b%26c".
                res = new Util4Http().post4String(ServerCache.web_root + "guest/login", "os=Android&name=" + URLEncoder.encode(name, "UTF-8") + "&pass=" + URLEncoder.encode(pwd, "UTF-8"));
            } catch (Exception e) {
                // On any failure res stays null, and onPostExecute then shows the network error
                // toast.
                e.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onPostExecute(String res) {
            try {
                // the response carries the session token, so only its presence is logged
                Util4Logger.printWithTime("Login:" + (res == null ? "null" : res.length() + " chars"));
                if (res != null) {
                    JsonObject o = new JsonParser().parse(res).getAsJsonObject();
                    // Only code 1 counts as success; any other code shows the login error message.
                    if (o.get("code").getAsInt() == 1) {
                        String pwd = editPwd.getText().toString();
                        o.addProperty("pwd", pwd);
                        saveCache(o);
                        // The login screen finishes after starting the main screen, so Back does
                        // not return to it.
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        LoginActivity.this.finish();
                    } else {
                        Util4Txt.toast(getBaseContext(), getString(R.string.login_error));
                    }
                } else
                    Util4Txt.toast(getBaseContext(), getString(R.string.public_error_net));
            } catch (Exception e) {
                Util4Txt.toast(getBaseContext(), getString(R.string.public_error_net));
            }
            // The loading dialog is dismissed after success, a refused login and errors alike.
            dlgLoading.cancel();
        }
    }
}
