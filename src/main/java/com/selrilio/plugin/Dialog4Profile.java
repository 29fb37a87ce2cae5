/*
 * Builds full-width, bottom-anchored dialogs for editing one profile value at a time (a choice
 * list, a text input or a birth date) and posts the chosen value to the server. Each show method
 * records its dialog, context and postType in the shared singleton. Each confirming tap stores
 * postData and starts a ProfileTask, which copies both values on the UI thread. On a status of 1
 * the task sends a Bundle to the bound handler, and unless the reply fails to parse it then closes
 * the most recently shown dialog. initValues must run before showOpt, and bindHandler before a
 * successful reply.
 */
package com.selrilio.plugin;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrilio.summer.R;
import com.selrilio.summer.SpaceActivity;
import com.selrilio.util.AppCache;
import com.selrilio.util.ServerCache;
import com.selrilio.util.Util4Http;
import com.selrilio.util.Util4Txt;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Locale;

/**
 * 用户信息dialog生成类，单例
 */
public class Dialog4Profile {
    /**
     * Created on the first getDlg call. Because one instance serves every dialog, the fields below
     * hold whatever the most recently shown dialog or tap set.
     */
    private static Dialog4Profile dialog4Profile; //单例
    /**
     * Closed by ProfileTask.onPostExecute after a reply, whichever dialog it points to at that
     * moment.
     */
    private Dialog curDlg; //当前的dialog实例，用来取消dialog
    private Context context; //ui相关的操作需要上下文实例
    /**
     * Holds an Integer from the option list, an Editable from the input box or a date String;
     * ProfileTask turns it into text with String.valueOf.
     */
    private Object postData;//提交给服务器的数据
    /**
     * Sent as the type parameter; showDate always uses 0, which the reply handling treats as the
     * birth date case.
     */
    private int postType;   //类型
    private SpaceActivity.ProfileHandler profileHandler;//handler用来在更新数据之后通知ui线程
    /**
     * Indexes 0 and 1 hold the arrays passed to initValues, 2 the weights and 3 the heights;
     * showOpt's mode selects one of them.
     */
    private String[][] modeArr = new String[4][];//存储选项数据

    /**
     * 取得实例
     * @return instance
     */
    public static Dialog4Profile getDlg() {
        if (dialog4Profile == null)
            dialog4Profile = new Dialog4Profile();
        return dialog4Profile;
    }

    /**
     * 初始化选项值到缓存数组
     */
    public void initValues(String[] mode1, String[] mode2) {
        // Weights run from 40kg to 150kg (111 entries) and heights from 150cm to 210cm (61
        // entries).
        String[] arrWight = new String[111];
        String[] arrHeight = new String[61];
        // 生成身高和体重选项
        for (int i = 0; i < 61; ++i) arrHeight[i] = i + 150 + "cm";
        // i + 40 is added as ints before the concatenation, so i = 0 gives "40kg", not "040kg".
        for (int i = 0; i < 111; ++i) arrWight[i] = i + 40 + "kg";

        modeArr[0] = mode1;
        modeArr[1] = mode2;
        modeArr[2] = arrWight;
        modeArr[3] = arrHeight;
    }

    /**
     * 设置主线程handler实例
     * @param profileHandler handler
     */
    public void bindHandler(SpaceActivity.ProfileHandler profileHandler) {
        this.profileHandler = profileHandler;
    }

    /**
     * 生成多选项对话框
     * @param cxt        上下文
     * @param mode       多选项数据索引
     * @param type       选项类型
     * @param data       选项对应值
     */
    public void showOpt(Context cxt, int mode, int type, int data) {
        //取得dialog引用，处理装饰
        final Dialog optDlg = new Dialog(cxt);
        Window window = optDlg.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        //加载布局
        View v = LayoutInflater.from(cxt).inflate(R.layout.dlg_edit_opt, null);
        LinearLayout wrp = (LinearLayout) v.findViewById(R.id.v_dlg_opt_wrp);
        v.findViewById(R.id.v_dlg_opt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optDlg.cancel();
            }
        });

        //执行相关操作
        postType = type;
        // postType is set just above because compactOpt reads it to choose each row's tag. mode
        // must be 0 to 3 and initValues must already have run, or modeArr[mode] fails.
        compactOpt(mode, wrp);
        optDlg.setContentView(v);

        //最大化弹窗
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM);

        // Stored for ProfileTask, which shows its toasts on this context.
        context = cxt;
        optDlg.show();
        curDlg = optDlg;//缓存引用
    }

    /**
     * 布局添加多选项文本显示
     * @param mode      选项索引
     * @param wrp       多选项父布局
     */
    private void compactOpt(int mode, LinearLayout wrp) {
        Context cxt = wrp.getContext();
        LayoutInflater inflater = LayoutInflater.from(cxt);
        String[] strings = modeArr[mode];
        for (int i = 0; i < strings.length; i++) {
            String s = strings[i];
            View view = inflater.inflate(R.layout.item_option, null);
            TextView textView = (TextView) view.findViewById(R.id.v_item_option_txt);
            textView.setText(s);
            //类型为7或8时，将内容添加到对应view的tag，否则添加序号
            if (postType == 7 || postType == 8)
                textView.setTag(s);
            else
                textView.setTag(i + 1);

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After lower-casing, the regex strips "cm", "kg" and any whitespace, so the
                    // tag "165cm" becomes "165" and a positional tag 3 stays "3".
                    postData = v.getTag().toString().toLowerCase().replaceAll("cm|kg|\\s*", "");
                    //体重和身高不需要其他字符
                    postData = Integer.valueOf(postData.toString());
                    System.out.println("--------------------------------------" + postData);
                    // Each tap starts a new task; the dialog stays open until that task's reply
                    // arrives.
                    new ProfileTask().execute();
                }
            });

            wrp.addView(view);
        }
    }

    /**
     * 生成输入对话框
     * @param cxt        上下文
     * @param mode       对话框数据索引
     * @param type       对话框类型
     * @param data       选项对应值
     */
    public void showInput(Context cxt, int mode, int type, String data) {
        //取得dialog引用，处理装饰
        final Dialog inputDlg = new Dialog(cxt);
        final String[] titleArr = {
                cxt.getString(R.string.space_words),
                cxt.getString(R.string.space_country),
                cxt.getString(R.string.space_job),
                cxt.getString(R.string.space_income)
        };
        Window window = inputDlg.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        //加载布局
        View v = LayoutInflater.from(cxt).inflate(R.layout.dlg_edit_input, null);
        TextView title = (TextView) v.findViewById(R.id.v_dlg_input_title);
        TextView cancel = (TextView) v.findViewById(R.id.v_dlg_input_cancel);
        TextView save = (TextView) v.findViewById(R.id.v_dlg_input_ok);
        // Mode 4 uses the second input box and every other mode uses the first; the unused box is
        // hidden on the next line.
        final EditText editText = (EditText) v.findViewById(
                mode == 4 ? R.id.v_dlg_input_txt2 : R.id.v_dlg_input_txt1);
        v.findViewById(
                mode == 4 ? R.id.v_dlg_input_txt1 : R.id.v_dlg_input_txt2).setVisibility(View.GONE);//模式4使用输入框2，其他模式使用输入框1，隐藏未使用的输入框

        //执行相关操作
        editText.setText(data);
        // mode must be 4 to 7: mode 4 takes the first title and mode 7 the last, and any other
        // value falls outside titleArr.
        title.setText(titleArr[mode - 4]);
        //输入框获取焦点的时候，弹出软键盘
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Runs on both gaining and losing focus, and asks this dialog's window to keep the
                // soft keyboard visible.
                inputDlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDlg.cancel();
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the Editable itself; the task takes its text when it is created.
                postData = editText.getText();
                new ProfileTask().execute();
            }
        });
        //获取焦点的同时，我们需要把软键盘显示出来
        editText.requestFocus();

        inputDlg.setContentView(v);

        //最大化弹窗
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM);

        // These shared fields are set only after setup, so an exception above leaves the previous
        // dialog's values in place.
        postType = type;
        context = cxt;
        inputDlg.show();
        curDlg = inputDlg;
    }

    /**
     * 初始化datepicker
     * @param datePicker    datepicker实例
     * @param time          时间
     */
    public void initDatePicker(DatePicker datePicker, long time) {

        // Assumes the DatePicker's first child is a LinearLayout whose first child holds one
        // NumberPicker per field. Any other layout makes these casts throw ClassCastException,
        // which showDate catches.
        LinearLayout mSpinners = (LinearLayout) (
                (LinearLayout) datePicker.getChildAt(0)).getChildAt(0);

        // Blocks focus on the pickers' children so their text fields are not edited directly.
        datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        for (int i = 0; i < mSpinners.getChildCount(); i++) {
            NumberPicker picker = (NumberPicker) mSpinners.getChildAt(i);
            // Private fields are matched by name on each picker. A failed set is printed, and the
            // loop goes on to the next field.
            Field[] pickerFields = NumberPicker.class.getDeclaredFields();
            for (Field field : pickerFields) {
                try {
                    String fieldName = field.getName();
                    //反射设置分割线颜色和高度
                    if (fieldName.equals("mSelectionDivider")) {
                        field.setAccessible(true);
                        field.set(picker, new ColorDrawable(
                                datePicker.getContext().getResources().getColor(R.color.colorQQ)));
                    }
                    if (fieldName.equals("mSelectionDividerHeight")) {
                        field.setAccessible(true);
                        field.set(picker, 3);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Calendar calendar = Calendar.getInstance();
        int curYear = calendar.get(Calendar.YEAR);
        int curMonth = calendar.get(Calendar.MONTH);
        int curDay = calendar.get(Calendar.DAY_OF_MONTH);

        // Calendar months are zero-based. For current year Y, the latest selectable date is
        // today's month and day in Y - 18, and the earliest is 1 January of Y - 128.
        calendar.set(curYear - 18, curMonth, curDay);
        datePicker.setMaxDate(calendar.getTimeInMillis());//最大选择18年前
        calendar.set(curYear - 128, 0, 1);
        datePicker.setMinDate(calendar.getTimeInMillis());//最小选择128年前

        // The same Calendar is reused to split the stored time into year, month and day for the
        // initial selection.
        calendar.setTimeInMillis(time);
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * 执行日期选择
     * @param cxt   上下文
     * @param time  时间
     */
    public void showDate(Context cxt, long time) {
        // An exception before show is printed and no dialog appears.
        try {
            //取得dialog引用，处理装饰
            final Dialog dateDlg = new Dialog(cxt);
            Window window = dateDlg.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();

            //加载布局
            View v = LayoutInflater.from(cxt).inflate(R.layout.dlg_edit_date, null);
            final DatePicker picker = (DatePicker) v.findViewById(R.id.v_dlg_date_picker);
            initDatePicker(picker, time);
            v.findViewById(R.id.v_dlg_date_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dateDlg.cancel();
                }
            });
            //数据清洗，然后接口执行请求
            v.findViewById(R.id.v_dlg_date_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getMonth is zero-based, hence the + 1; month index 2 and day 5 give "-03-05"
                    // after the year.
                    postData = String.format(Locale.CHINA, "%1$d-%2$02d-%3$02d",
                            picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth());
                    new ProfileTask().execute();
                }
            });

            dateDlg.setContentView(v);
            //最大化弹窗
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
            window.setGravity(Gravity.BOTTOM);
            // The date dialog always posts type 0, which onPostExecute answers with age and birth
            // taken from the reply.
            postType = 0;
            context = cxt;

            dateDlg.show();
            curDlg = dateDlg;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 上传数据到服务器
     */
    private class ProfileTask extends AsyncTask<String, Void, String> {
        // Taken on the UI thread when the task is created, so a later tap or edit can't change them.
        private final int postType = Dialog4Profile.this.postType;
        /**
         * String.valueOf turns an Integer 165 into "165" and an Editable into its current text.
         */
        private final String postData = String.valueOf(Dialog4Profile.this.postData);

        @Override
        protected String doInBackground(String... params) {
            // The ids are read when the task runs. The content is URL-encoded and the token goes
            // in a header.
            final String
                    PARAMS = "type=" + postType + "&content=" + URLEncoder.encode(postData) + "&clientId=" + AppCache.getUid(),
                    headers = "tok=" + AppCache.getTok();
            // The reply string is passed to onPostExecute, which AsyncTask runs on the UI thread.
            String res = new Util4Http().post4String((ServerCache.web_root +"action/about/common"), PARAMS, headers);
            System.out.println("*********************" + postType + ":" + postData + " res:" + res);
            return res;
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                // Any exception from parsing the reply or reading its fields is caught below. It
                // shows the network error toast and leaves the dialog open, since curDlg.cancel is
                // skipped.
                JsonObject o = new JsonParser().parse(s).getAsJsonObject();
                // Only status 1 counts as success; any other status shows the post error toast but
                // still closes the dialog.
                if (o.get("status").getAsInt() == 1) {
                    Util4Txt.toast(context, "ok");
                    //执行handler实例的send方法来通知主线程更新ui
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", postType);
                    //处理birth跟age的排列，程序有些耦合
                    if (postType == 0) {
                        // For type 0 the server's age and birth values are forwarded instead of
                        // the posted date string.
                        bundle.putString("age", o.get("age").getAsString());
                        bundle.putLong("birth", o.get("birth").getAsLong());
                    } else {
                        bundle.putString("val", postData);
                    }
                    message.setData(bundle);
                    // profileHandler must have been set through bindHandler; if it is null this
                    // call throws, and the catch below reports a network error.
                    profileHandler.sendMessage(message);
                } else {
                    Util4Txt.toast(context, context.getString(R.string.public_error_post));
                }
                //走到这一步，更新完成，关闭dialog
                curDlg.cancel();
            } catch (Exception e) {
                e.printStackTrace();
                Util4Txt.toast(context, context.getString(R.string.public_error_net));
            }
        }
    }
}
