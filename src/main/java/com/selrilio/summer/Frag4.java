/*
 * Builds the profile tab from the fg4 layout: it fills the user name from the cache, makes each
 * row open its own screen, and signs the user out from the exit button. Counts and the new-version
 * marker are not set here. They arrive later through Fg4Handler, which is registered with
 * AppManager under the key "fg4" and updates the views when a message with what == 1 carries a
 * Bundle. onResume redraws the avatar from the cached URL, and the ImageView tag remembers the
 * last URL so an unchanged avatar is not loaded again.
 */
package com.selrilio.summer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.selrilio.util.AppCache;
import com.selrilio.util.AppManager;
import com.selrilio.util.ImageLoader;
import com.selrilio.util.Util4Txt;

import java.lang.ref.WeakReference;

public class Frag4 extends Fragment {
    /**
     * Created lazily on the first onResume and kept afterwards, so every later resume of this
     * fragment reuses the same loader.
     */
    private ImageLoader imageLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fg4, container, false);
        final TextView vName = (TextView) view.findViewById(R.id.name);
        LinearLayout vVisit = (LinearLayout) view.findViewById(R.id.visit);
        LinearLayout vLike = (LinearLayout) view.findViewById(R.id.like);
        LinearLayout vFollow = (LinearLayout) view.findViewById(R.id.follow);
        LinearLayout vUpgrade = (LinearLayout) view.findViewById(R.id.upgrade);
        LinearLayout vRecharge = (LinearLayout) view.findViewById(R.id.recharge);
        LinearLayout vPass = (LinearLayout) view.findViewById(R.id.v_fg4_pass);
        LinearLayout vAbout = (LinearLayout) view.findViewById(R.id.v_fg4_about);
        final TextView vVisitCount = (TextView) view.findViewById(R.id.v_fg4_visit_count);
        final TextView vLikeCount = (TextView) view.findViewById(R.id.v_fg4_like_count);
        final TextView vFollowCount = (TextView) view.findViewById(R.id.v_fg4_follow_count);
        // Declared final because the About listener reads this marker's visibility at click time,
        // not at creation time.
        final TextView vNewVersion = (TextView) view.findViewById(R.id.v_fg4_about_new);
        Button vExit = (Button) view.findViewById(R.id.exit);

        //设置用户名
        vName.setText(AppCache.readCache(getContext(), "name"));

        //查看我的主页
        view.findViewById(R.id.my_sapce).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps the cached uid in a one-field JSON object, so a uid of "42" travels as the
                // extra user = {"id":"42"}.
                JsonObject jUser = new JsonObject();
                Intent intent = new Intent(v.getContext(), SpaceActivity.class);
                jUser.addProperty("id", AppCache.readCache(v.getContext(), "uid"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.putExtra("user", jUser.toString());
                v.getContext().startActivity(intent);
            }
        });

        //退出登录
        vExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Background work is stopped before the login screen starts, so nothing keeps
                // running on the old session.
                AppCache.stopWork();
                Intent intent = new Intent(getContext(), LoginActivity.class);
                // FLAG_ACTIVITY_CLEAR_TASK only works together with NEW_TASK, and it makes the
                // login screen the root of a cleared task.
                intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                // Only the token is cleared; the cached name and pwd stay, and
                // LoginActivity.readLogin uses them to prefill its fields.
                AppCache.writeCache(getContext(), "tok", null);
                // Closes the activities tracked by AppManager, leaving the login screen started
                // just above.
                AppManager.getAppManager().finishAllActivity();
            }
        });
        //查看来访
        vVisit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), VisitorActivity.class);
                startActivity(intent);
            }
        });
        //查看喜欢
        vLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), LikeActivity.class);
                startActivity(intent);
            }
        });
        //查看我收藏的盒子
        vFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), BoxActivity.class);
                startActivity(intent);
            }
        });
        //成为会员
        vUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), UpgradeActivity.class);
                startActivity(intent);
            }
        });
        //充值
        vRecharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RechargeActivity.class);
                startActivity(intent);
            }
        });
        //修改密码
        vPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), PassActivity.class);
                startActivity(intent);
            }
        });
        //关于
        vAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), AboutActivity.class);
                // The flag mirrors whatever visibility Fg4Handler last gave the marker; before any
                // version message it is the layout's default.
                intent.putExtra("hasNewVersion", vNewVersion.getVisibility() == View.VISIBLE);
                startActivity(intent);
            }
        });
        // The handler holds only weak references, so registering it does not keep these views
        // alive once the fragment's view is destroyed.
        AppManager.getAppManager().addHandler("fg4", new Fg4Handler(vVisitCount, vLikeCount, vFollowCount, vNewVersion));
        return view;
    }

    @Override
    public void onResume() {
        //显示头像
        ImageView vAvatar = (ImageView) getActivity().findViewById(R.id.avatar);
        String url = Util4Txt.formatPicUrl(AppCache.readCache(getContext(), "avatar"), "AM");
        Object tag = vAvatar.getTag();
        if (imageLoader == null) imageLoader = new ImageLoader(null, getContext());
        // The tag holds the last URL requested. Work is redone only when no URL has been recorded
        // yet or the cached avatar URL changed; for example, an unchanged URL across two resumes
        // skips both loads.
        if (Util4Txt.isNull(vAvatar.getTag()) || !tag.equals(url)) {
            vAvatar.setTag(url);
            // A gender-based default circle is shown first, so the previous picture does not
            // linger while the new one loads.
            vAvatar.setImageResource(AppCache.getDefaultCircleAvatar(AppCache.getGender()));
            if (!Util4Txt.isNull(url)) {
                // Any cached copy is shown at once, and then the image is requested anyway, both
                // with the same argument 60.
                imageLoader.showImagesFromCache(vAvatar, url, 60);
                imageLoader.loadOneImage(url, 60, vAvatar);
            }
        }
        super.onResume();
    }

    /**
     * Holds weak references to the three count badges and the new-version marker, and updates them
     * from messages posted to the "fg4" handler.
     */
    private static class Fg4Handler extends Handler {
        private WeakReference<TextView> visitCount;
        private WeakReference<TextView> likeCount;
        private WeakReference<TextView> followCount;
        private WeakReference<TextView> newVersion;

        Fg4Handler(TextView visitCount, TextView likeCount, TextView followCount, TextView newVersion) {
            this.visitCount = new WeakReference<>(visitCount);
            this.likeCount = new WeakReference<>(likeCount);
            this.followCount = new WeakReference<>(followCount);
            this.newVersion = new WeakReference<>(newVersion);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only messages with what == 1 are handled; anything else is ignored.
            if (msg.what == 1) {
                TextView vc = visitCount.get();
                TextView lc = likeCount.get();
                TextView sc = followCount.get();
                // Updates happen only while the visit badge is still reachable; its presence gates
                // every change below.
                if (vc != null) {
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        String vs = bundle.getString("vs");
                        String vl = bundle.getString("vl");
                        // The "notice" array is read as [visits, likes, follows] and needs at
                        // least three entries.
                        int[] arr = bundle.getIntArray("notice");
                        if (arr != null) {
                            final int cc = arr[0];
                            final int cl = arr[1];
                            final int cs = arr[2];
                            vc.setText(String.valueOf(cc));
                            lc.setText(String.valueOf(cl));
                            sc.setText(String.valueOf(cs));
                            // A zero count hides its badge, so {3, 0, 1} shows "3" on visits,
                            // hides likes and shows "1" on follows.
                            vc.setVisibility(cc > 0 ? View.VISIBLE : View.GONE);
                            lc.setVisibility(cl > 0 ? View.VISIBLE : View.GONE);
                            sc.setVisibility(cs > 0 ? View.VISIBLE : View.GONE);
                        }
                        // The version check runs only when both "vs" and "vl" are present, and
                        // Util4Txt.checkVersion decides whether the marker shows.
                        if (vs != null && vl != null) {
                            final boolean hasNewVersion = Util4Txt.checkVersion(vs, vl);
                            newVersion.get().setVisibility(hasNewVersion ? View.VISIBLE : View.GONE);
                        }
                    }
                }
            }
        }
    }
}
