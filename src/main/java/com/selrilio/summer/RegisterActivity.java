/*
 * Collects a sign-up form with name, e-mail, password, birth date and gender, checks it locally,
 * then posts it to the server's guest/join endpoint on a background task. The birth field is a
 * clickable text view that a date dialog fills with a year-month-day string. A response with code
 * 1 stores the returned uid and token, along with the form values, in AppCache both in memory and
 * persistently, then opens MainActivity and closes this screen. Any other code, or a failure to
 * parse the response, only shows a toast.
 */
package com.selrilio.summer;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrilio.plugin.Dialog4Profile;
import com.selrilio.util.AppCache;
import com.selrilio.util.ServerCache;
import com.selrilio.util.SimpleDialog;
import com.selrilio.util.Util4Http;
import com.selrilio.util.Util4Logger;
import com.selrilio.util.Util4Txt;

import java.util.Calendar;
import java.util.Locale;

public class RegisterActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        findViewById(R.id.v_reg_birth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the current date moved to 1990, keeping today's month, day
                // and time.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, 1990);
                showDate(v.getContext(), cal.getTimeInMillis());
            }
        });
        findViewById(R.id.v_reg_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reg();
            }
        });
        findViewById(R.id.v_reg_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    // Accepts a 3-30 character word or an e-mail address
    private boolean checkName(String n){
        // The second alternative is the same pattern checkMail uses; "ab" fails because it has
        // only two word characters, while "abc" or "a_1" pass.
        String reg4text = "^(\\w{3,30}$|(^([a-zA-Z0-9_\\.\\-])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9]{2,4})+$))";
        // A name containing "haomeet" in any letter case is rejected even when the pattern
        // matches.
        return !Util4Txt.isNull(n) && !n.toLowerCase().contains("haomeet") && n.matches(reg4text);
    }
    public boolean checkPwd(String p){
        // Length is counted after surrounding whitespace is cut, so "  ab  " fails but "abc"
        // passes.
        return !Util4Txt.isNull(p) && p.trim().length()>2;
    }
    private boolean checkMail(String e){
        String reg4email = "^([a-zA-Z0-9_\\.\\-])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9]{2,4})+$";
        return !Util4Txt.isNull(e) && e.matches(reg4email);
    }
    private void reg(){
        final String name=((EditText)findViewById(R.id.v_reg_name)).getText().toString();
        final String mail=((EditText)findViewById(R.id.v_reg_mail)).getText().toString();
        final String pwd=((EditText)findViewById(R.id.v_reg_pwd)).getText().toString();
        // This is empty until the date dialog has written into the view, which the empty check
        // below catches.
        final String birth=((TextView)findViewById(R.id.v_reg_birth)).getText().toString();
        // Any state other than the first button checked, including no selection, counts as gender
        // 2.
        final int gender= ((RadioButton)findViewById(R.id.v_reg_gender_1)).isChecked()?1:2;


        // Checks run in this order and only the first failure is shown; the request is sent only
        // when all four pass.
        if(!checkName(name)) Util4Txt.toast(this, getString(R.string.reg_error_name));
        else if(!checkMail(mail)) Util4Txt.toast(this, getString(R.string.reg_error_mail));
        else if(!checkPwd(pwd)) Util4Txt.toast(this, getString(R.string.reg_error_pwd));
        else if(Util4Txt.isNull(birth)) Util4Txt.toast(this, getString(R.string.reg_error_birth));
        else{
            // The loading dialog stays up until onPostExecute cancels it, whatever the outcome.
            final Dialog dlgLoading = SimpleDialog.instance().loading(this);
            new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... params){
                    // All values except the integer gender are URI-encoded, so characters such as
                    // & or = in a password cannot split the form body.
                    return new Util4Http().post4String(
                            ServerCache.web_root+"guest/join",
                            "os=Android&n="+Uri.encode(name)+"&p="+Uri.encode(pwd)+"&e="+Uri.encode(mail)+"&b="+Uri.encode(birth)+"&g="+gender
                    );
                }
                @Override
                protected void onPostExecute(String s) {
                    dlgLoading.cancel();
                    // A null or empty reply closes the loading dialog and shows no message.
                    if(s==null || s.isEmpty()) return;

                    Util4Logger.printWithTime("注册："+s);
                    try{
                        // A body that is not a JSON object, or that lacks code, tok or uid where
                        // read, throws and ends in the network-error toast.
                        JsonObject o = new JsonParser().parse(s).getAsJsonObject();
                        int code = o.get("code").getAsInt();
                        if(code==1)
                        {
                            String tok = o.get("tok").getAsString();
                            String uid = o.get("uid").getAsString();
                            // The session is saved before MainActivity starts, so the next screen
                            // already has uid and token.
                            saveCache(uid, tok, name, pwd, gender);
                            startActivity(new Intent(RegisterActivity.this, MainActivity.class));
                            // Finishing here keeps the Back button from returning to the
                            // registration form.
                            RegisterActivity.this.finish();
                        }
                        else if(code==2) Util4Txt.toast(getBaseContext(), getString(R.string.reg_exist_2));
                        else if(code==4) Util4Txt.toast(getBaseContext(), getString(R.string.reg_exist_4));
                        else Util4Txt.toast(getBaseContext(), getString(R.string.reg_error));
                    }
                    catch(Exception e){
                        Util4Txt.toast(getBaseContext(), getString(R.string.public_net));
                    }
                }
            }.execute();
        }
    }

    private void saveCache(String uid, String tok, String name, String pwd, int gender){
        // The in-memory values are set first, then the same data is written to the persistent
        // cache; a new account starts with an empty avatar.
        AppCache.setUid(uid); AppCache.setTok(tok); AppCache.setGender(gender);

        AppCache.writeCache(this, "uid", uid);
        AppCache.writeCache(this, "name", name);
        AppCache.writeCache(this, "pwd", pwd);
        AppCache.writeCache(this, "avatar", "");
        AppCache.writeCache(this, "tok", tok);
        AppCache.writeCache(this, "gender", gender + "");
    }

    private void showDate(Context cxt, long time){
        try{
            final Dialog dateDlg = new Dialog(cxt);
            Window window = dateDlg.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            View v= LayoutInflater.from(cxt).inflate(R.layout.dlg_edit_date, null);
            final DatePicker picker = (DatePicker)v.findViewById(R.id.v_dlg_date_picker);
            Dialog4Profile.getDlg().initDatePicker(picker, time);

            v.findViewById(R.id.v_dlg_date_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dateDlg.cancel();
                }
            });
            v.findViewById(R.id.v_dlg_date_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // DatePicker months start at zero, hence +1; year 1990, month 4, day 7 gives
                    // "1990-05-07".
                    String birth=String.format(Locale.CHINA, "%1$d-%2$02d-%3$02d",
                            picker.getYear(), picker.getMonth()+1, picker.getDayOfMonth());
                    ((TextView)findViewById(R.id.v_reg_birth)).setText(birth);
                    dateDlg.cancel();
                }
            });
            dateDlg.setContentView(v);

            // The width change is applied to the window's own attributes after the content is set,
            // so the dialog spans the screen width.
            lp.width = WindowManager.LayoutParams.FILL_PARENT;
            window.setAttributes(lp);
            dateDlg.show();
        }
        catch (Exception e) {
            // A failure while building the dialog is only printed, and the birth field keeps its
            // previous text.
            e.printStackTrace();
        }
    }
}
