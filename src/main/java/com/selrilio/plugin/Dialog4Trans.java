/*
 * Shows a bottom-anchored dialog listing six target languages and acts on the one the user taps.
 * The three modes decide what a tap does: modes 1 (feed) and 2 (chat) post the text to a
 * translation endpoint in the background, and mode 3 (auto) only stores the chosen code in
 * AppCache. For modes 1 and 2, a non-empty response goes to the bound ITrans. One shared instance
 * from getDlg holds the bound ITrans, the last context and the last dialog shown. For that reason,
 * bindDao must be called before a temporary translation finishes, and each showPop replaces the
 * dialog that later taps and results cancel.
 */
package com.selrilio.plugin;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrilio.dao.ITrans;
import com.selrilio.summer.R;
import com.selrilio.util.AppCache;
import com.selrilio.util.ServerCache;
import com.selrilio.util.Util4Http;
import com.selrilio.util.Util4Txt;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Dialog4Trans {

    /**
     * Created on the first getDlg call and returned by every later call.
     */
    private static Dialog4Trans dialog4Trans;
    /**
     * Receives translated text in TaskTrans.onPostExecute; set only through bindDao.
     */
    private ITrans iTrans;
    private Object postData;
    /**
     * Holds the most recently shown dialog. Option taps and TaskTrans cancel this one, not the
     * dialog captured in showPop.
     */
    private Dialog curDlg;
    /**
     * Context of the last showPop, used by TaskTrans to build its toasts after the request
     * returns.
     */
    private Context context;

    public static Dialog4Trans getDlg() {
        if (dialog4Trans == null) {
            dialog4Trans = new Dialog4Trans();
        }
        return dialog4Trans;
    }

    public void bindDao(ITrans iTrans) {
        this.iTrans = iTrans;
    }

    public void showFeedTrans(Context cxt, String txt, String fid) {
        showPop(cxt, 1, txt, fid);
    }

    public void showChatTrans(Context cxt, String txt, String fid) {
        showPop(cxt, 2, txt, fid);
    }

    public void showAutoTrans(Context cxt) {
        showPop(cxt, 3, null, null);
    }

    /**
     * Builds the dialog from dlg_trans, fills the option list, then stretches the window to full
     * width at the bottom of the screen.
     */
    private void showPop(Context cxt, final int transMode, final String txt, final String fid) {
        final Dialog optDlg = new Dialog(cxt);
        final Window window = optDlg.getWindow();
        final WindowManager.LayoutParams lp = window.getAttributes();
        final View v = LayoutInflater.from(cxt).inflate(R.layout.dlg_trans, null);
        TextView title = (TextView) v.findViewById(R.id.v_dlg_trans_title);
        LinearLayout wrp = (LinearLayout) v.findViewById(R.id.v_dlg_trans_wrp);
        // Mode 3 gets the auto-translation title; modes 1 and 2 share the temporary-translation
        // title.
        title.setText(cxt.getString(transMode==3?R.string.trans_title_auto : R.string.trans_title_tmp));
        v.findViewById(R.id.v_dlg_trans_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling in auto mode clears the stored code, so dismissing the dialog turns
                // automatic translation off.
                if (transMode == 3) {//自动
                    AppCache.setAutoTransCode("");
                }
                optDlg.cancel();
            }
        });
        compactOpt(wrp, transMode, txt, fid);
        optDlg.setContentView(v);
        lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM);
        // Saved so that option taps and the background task can reach this dialog and context
        // later.
        context = cxt;
        optDlg.show();
        curDlg = optDlg;
    }


    /**
     * Inflates one item_opt_trans row per language. The label array and code array are parallel by
     * index, and each row's code rides on the label's tag.
     */
    private void compactOpt(LinearLayout wrp, final int transMode, final String txt, final String fid) {
        Context cxt = wrp.getContext();
        LayoutInflater inflater = LayoutInflater.from(cxt);
        String[] transStrArr = {"中文(简体)", "中文(繁體)", "English", "한국어", "日本語", "español"};
        String[] transCodeArr = {"zh", "zh-tw", "en", "ko", "ja", "es"};
        // The stored auto code decides which row shows the check mark in mode 3.
        String curCode = AppCache.getAutoTransCode();
        for (int i = 0; i < transStrArr.length; ++i) {
            View view = inflater.inflate(R.layout.item_opt_trans, null);
            TextView textView = (TextView) view.findViewById(R.id.v_item_opt_trans_txt);
            ImageView imageView = (ImageView) view.findViewById(R.id.v_item_opt_trans_check);
            textView.setText(transStrArr[i]);
            textView.setTag(transCodeArr[i]);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String code = v.getTag().toString();
                    if (transMode == 3) {//自动翻译
                        AppCache.setAutoTransCode(code);
                    } else {//临时翻译
                        // Parameter order (mode, text, fid, code) matches the params[0] to
                        // params[3] reads in TaskTrans.doInBackground.
                        new TaskTrans().execute(String.valueOf(transMode), txt, fid, code);
                    }
                    curDlg.cancel();
                }
            });
            // Check marks are set only in auto mode; in the other modes the image keeps whatever
            // visibility the layout gives it.
            if (transMode == 3) {
                imageView.setVisibility(transCodeArr[i].equals(curCode) ? View.VISIBLE : View.GONE);
            }
            wrp.addView(view);//加到底层LinearLayout
        }
    }

    /**
     * URL-encodes one form value, for example "a b&c" becomes "a+b%26c". Null returns null, which
     * string concatenation then writes as "null".
     */
    private static String encodeParam(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private class TaskTrans extends AsyncTask<String, Void, String> {

        private int transMode = 1;

        @Override
        protected String doInBackground(String... params) {
            String res;
            transMode = Integer.valueOf(params[0]);
            // Mode 1 posts to the server root with text sent as "text" and the token passed
            // separately. Other modes post to a fixed chat endpoint with "txt", and the token and
            // mark ids are carried in the body.
            if (transMode == 1) {
                res = new Util4Http(30).post4String(ServerCache.web_root + "action/home/dict", "clientId=" + AppCache.getUid() + "&text=" + encodeParam(params[1]) + "&fid=" + encodeParam(params[2]) + "&code=" + encodeParam(params[3]), "tok=" + AppCache.getTok());
            } else {
                res = new Util4Http(30).post4String("https://talk.example/dict", "clientId=" + AppCache.getUid() + "&txt=" + encodeParam(params[1]) + "&fid=" + encodeParam(params[2]) + "&code=" + encodeParam(params[3]) + "&tok=" + AppCache.HeartMark + "&ids=" + AppCache.getMarkIds());
            }
            return res;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                // A null or empty response shows a post error. The dialog is cancelled in both
                // branches unless the callback throws.
                if (!Util4Txt.isNull(s)) {
                    iTrans.transResult(s);
                } else {
                    Util4Txt.toast(context, context.getString(R.string.public_error_post));
                }
                curDlg.cancel();
            } catch (Exception e) {
                e.printStackTrace();
                Util4Txt.toast(context, context.getString(R.string.public_error_net));
            }
        }
    }


}
