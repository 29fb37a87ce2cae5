package com.selrilio.summer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrilio.util.AppCache;
import com.selrilio.util.ServerCache;
import com.selrilio.util.Util4Http;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTest extends AppTest {
    private static int count;

    /** A new user made through guest/join: uid, tok. */
    static String[] join() {
        String name = "MainT" + (++count) + System.nanoTime() % 100000;
        JsonObject o = post(null, "guest/join", "n=" + name + "&p=secret&e=" + name + "@mail.example&b=1990-01-01&g=1");
        return new String[]{o.get("uid").getAsString(), o.get("tok").getAsString()};
    }

    /** A request made as user u. */
    static JsonObject post(String[] u, String path, String args) {
        String res = new Util4Http(30).post4String((path.startsWith("http") ? "" : ServerCache.web_root) + path,
                args + (u == null ? "" : "&clientId=" + u[0]), u == null ? null : "tok=" + u[1]);
        return JsonParser.parseString(res).getAsJsonObject();
    }

    /** Keeps u in the app's cache as LoginActivity does. */
    static void login(String[] u) {
        AppCache.setUid(u[0]);
        AppCache.setTok(u[1]);
        AppCache.setGender(1);
        for (String[] kv : new String[][]{{"uid", u[0]}, {"tok", u[1]}, {"gender", "1"}, {"name", "me"}, {"avatar", ""}}) {
            AppCache.writeCache(RuntimeEnvironment.getApplication(), kv[0], kv[1]);
        }
    }

    private static long alertDialogs() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count();
    }

    private static boolean shows(View root, int id, String text) {
        TextView v = root.findViewById(id);
        return v.getVisibility() == View.VISIBLE && text.equals(v.getText().toString());
    }

    @Test
    public void pullFillsBadgesAndOffersUpdateOnce() {
        // one visitor, two followers, three gifts; unread messages from two contacts
        String[] me = join(), other = join(), third = join();
        server.users.get(me[0]).coin = 3;
        server.users.get(me[0]).vip = 1;
        server.users.get(me[0]).power = 2;
        server.users.get(other[0]).coin = 15;
        post(other, "action/friend/profile", "fid=" + me[0]);
        post(other, "action/like/follow", "followId=" + me[0]);
        post(third, "action/like/follow", "followId=" + me[0]);
        for (int i = 0; i < 3; i++) {
            assertEquals(1, post(other, "action/store/send", "fid=" + me[0] + "&gid=k1&words=hi").get("code").getAsInt());
        }
        post(other, "http://talk.example/air", "fid=" + me[0] + "&txt=hello&url=&type=0&code=");
        post(other, "http://talk.example/air", "fid=" + me[0] + "&txt=again&url=&type=0&code=");
        post(third, "http://talk.example/air", "fid=" + me[0] + "&txt=hi&url=&type=0&code=");
        String version = server.version;
        server.version = "9.0.0";
        try {
            login(me);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            View fg4 = main.getSupportFragmentManager().findFragmentByTag("fg4").getView();
            await(() -> shows(main.getWindow().getDecorView(), R.id.v_main_other_count, "6")
                    && shows(main.getWindow().getDecorView(), R.id.v_main_chat_count, "3")
                    && shows(fg4, R.id.v_fg4_visit_count, "1") && shows(fg4, R.id.v_fg4_like_count, "2")
                    && shows(fg4, R.id.v_fg4_follow_count, "3") && fg4.findViewById(R.id.v_fg4_about_new).getVisibility() == View.VISIBLE);
            assertEquals("3", AppCache.readCache(main, "coin"));
            assertEquals("2", AppCache.readCache(main, "power"));
            assertEquals(1, AppCache.getVip(main));
            await(() -> alertDialogs() == 1);
            settle(1500);
            assertEquals(1, alertDialogs());

            // layout, icon, label, highlighted icon, fragment
            int[][] tabs = {{R.id.second_layout, R.id.second_image, R.id.second_text, R.drawable.tab_square_2, 2},
                    {R.id.third_layout, R.id.third_image, R.id.third_text, R.drawable.tab_chat_2, 3},
                    {R.id.fourth_layout, R.id.fourth_image, R.id.fourth_text, R.drawable.tab_me_2, 4},
                    {R.id.first_layout, R.id.first_image, R.id.first_text, R.drawable.tab_discover_2, 1}};
            for (int[] tab : tabs) {
                click(main, tab[0]);
                settle(50);
                assertEquals(tab[3], shadowOf(((ImageView) main.findViewById(tab[1])).getDrawable()).getCreatedFromResId());
                assertEquals(main.getResources().getColor(R.color.colorQQ), ((TextView) main.findViewById(tab[2])).getCurrentTextColor());
                for (int f = 1; f <= 4; f++) {
                    Fragment frag = main.getSupportFragmentManager().findFragmentByTag("fg" + f);
                    assertEquals("fg" + f, f == tab[4], frag != null && frag.isVisible());
                }
            }
            main.finish();
            assertEquals(0, AppCache.getHeartTag());
        } finally {
            server.version = version;
        }
    }

    /** MainActivity for u, on its fourth tab. */
    static MainActivity openMe(String[] u) {
        login(u);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.fourth_layout);
        settle(50);
        return main;
    }

    @Test
    public void aboutOffersUpdateOnlyWithNewVersion() {
        String[] me = join();
        post(join(), "action/friend/profile", "fid=" + me[0]);
        MainActivity main = openMe(me);
        // the visitor counter shows once the pull has come back
        await(() -> main.findViewById(R.id.v_fg4_visit_count).getVisibility() == View.VISIBLE);
        click(main, R.id.v_fg4_about);
        AboutActivity about = follow(main, AboutActivity.class);
        assertEquals(View.VISIBLE, about.findViewById(R.id.v_about_newest).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.v_about_update).getVisibility());
        main.finish();

        String version = server.version;
        server.version = "9.0.0";
        try {
            MainActivity main2 = openMe(me);
            await(() -> main2.findViewById(R.id.v_fg4_about_new).getVisibility() == View.VISIBLE);
            click(main2, R.id.v_fg4_about);
            AboutActivity about2 = follow(main2, AboutActivity.class);
            assertEquals(View.GONE, about2.findViewById(R.id.v_about_newest).getVisibility());
            long before = alertDialogs();
            click(about2, R.id.v_about_update);
            assertEquals(before + 1, alertDialogs());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            main2.finish();
        } finally {
            server.version = version;
        }
    }

    @Test
    public void mySpaceOpensInOwnerMode() {
        String[] me = join();
        MainActivity main = openMe(me);
        click(main, R.id.my_sapce);
        SpaceActivity space = follow(main, SpaceActivity.class);
        await(() -> space.findViewById(R.id.activity_space).getVisibility() == View.VISIBLE);
        assertEquals(server.users.get(me[0]).name, ((TextView) space.findViewById(R.id.spaceName)).getText().toString());
        assertEquals(View.GONE, space.findViewById(R.id.v_space_bar).getVisibility());
        Dialog last = ShadowDialog.getLatestDialog();
        click(space, R.id.v_space_words);
        assertTrue(ShadowDialog.getLatestDialog() != last && ShadowDialog.getLatestDialog().isShowing());
        main.finish();
    }
}
