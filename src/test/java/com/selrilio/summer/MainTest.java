/*
 * Robolectric tests of MainActivity's startup pull, badges and tab switching, and of the About and
 * own-space entries on its fourth tab, against the test server. Seeds are posted between users
 * first; then the user logs in and the activity is built, and the test polls until badges and
 * fragment views show the counts. Setting server.version to "9.0.0" makes an update available. The
 * old version is restored in finally, so a failing assertion leaves it unchanged. Both helpers
 * read global dialog or view state, so counts are compared before and after an action.
 */
package com.selrilio.summer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.selrilio.util.AppCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainTest extends AppTest {
    /**
     * Counts every AlertDialog shown so far in the test, so callers compare exact totals or before
     * and after.
     */
    private static long alertDialogs() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count();
    }

    /**
     * True only when the text view is visible and shows exactly text.
     */
    private static boolean shows(View root, int id, String text) {
        TextView v = root.findViewById(id);
        return v.getVisibility() == View.VISIBLE && text.equals(v.getText().toString());
    }

    @Test
    public void pullFillsBadgesAndOffersUpdateOnce() {
        // one visitor, two followers, three gifts; unread messages from two contacts
        JsonObject me = join("main"), other = join("main"), third = join("main");
        // coin, power and VIP are read back from AppCache below as "3", "2" and 1.
        server.users.get(uid(me)).coin = 3;
        server.users.get(uid(me)).vip = 1;
        server.users.get(uid(me)).power = 2;
        // 15 coins let all three gift sends succeed; code 1 marks each as accepted.
        server.users.get(uid(other)).coin = 15;
        post(other, "action/friend/profile", "fid=" + uid(me));
        post(other, "action/like/follow", "followId=" + uid(me));
        post(third, "action/like/follow", "followId=" + uid(me));
        for (int i = 0; i < 3; i++) {
            assertEquals(1, post(other, "action/store/send", "fid=" + uid(me) + "&gid=k1&words=hi").get("code").getAsInt());
        }
        // Two messages from other and one from third make the chat badge "3".
        post(other, "http://talk.example/air", "fid=" + uid(me) + "&txt=hello&url=&type=0&code=");
        post(other, "http://talk.example/air", "fid=" + uid(me) + "&txt=again&url=&type=0&code=");
        post(third, "http://talk.example/air", "fid=" + uid(me) + "&txt=hi&url=&type=0&code=");
        String version = server.version;
        server.version = "9.0.0";
        try {
            login(me);
            ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = ctl.get();
            View fg4 = main.getSupportFragmentManager().findFragmentByTag("fg4").getView();
            // The other badge "6" is the sum 1 + 2 + 3 of the visitor, follower and gift counts.
            await(() -> shows(main.getWindow().getDecorView(), R.id.v_main_other_count, "6")
                    && shows(main.getWindow().getDecorView(), R.id.v_main_chat_count, "3")
                    && shows(fg4, R.id.v_fg4_visit_count, "1") && shows(fg4, R.id.v_fg4_like_count, "2")
                    && shows(fg4, R.id.v_fg4_follow_count, "3") && fg4.findViewById(R.id.v_fg4_about_new).getVisibility() == View.VISIBLE);
            assertEquals("3", AppCache.readCache(main, "coin"));
            assertEquals("2", AppCache.readCache(main, "power"));
            assertEquals(1, AppCache.getVip(main));
            // The update dialog shows once. After 1.5 s more it is still one, so later rounds of
            // the pull do not offer it again.
            await(() -> alertDialogs() == 1);
            settle(1500);
            assertEquals(1, alertDialogs());

            // layout, icon, label, highlighted icon, fragment
            int[][] tabs = {{R.id.second_layout, R.id.second_image, R.id.second_text, R.drawable.tab_square_2, 2},
                    {R.id.third_layout, R.id.third_image, R.id.third_text, R.drawable.tab_chat_2, 3},
                    {R.id.fourth_layout, R.id.fourth_image, R.id.fourth_text, R.drawable.tab_me_2, 4},
                    {R.id.first_layout, R.id.first_image, R.id.first_text, R.drawable.tab_discover_2, 1}};
            // Tab one is clicked last, so switching back to the first tab is also checked. Each
            // click must highlight its icon and label and leave only its fragment visible.
            for (int[] tab : tabs) {
                click(main, tab[0]);
                settle(50);
                assertEquals(tab[3], resId(main.findViewById(tab[1])));
                assertEquals(main.getResources().getColor(R.color.colorQQ), ((TextView) main.findViewById(tab[2])).getCurrentTextColor());
                for (int f = 1; f <= 4; f++) {
                    Fragment frag = main.getSupportFragmentManager().findFragmentByTag("fg" + f);
                    assertEquals("fg" + f, f == tab[4], frag != null && frag.isVisible());
                }
            }
            // recreated, it holds the fragments it makes again, not the old ones beside them
            assertEquals(3, ctl.recreate().get().getSupportFragmentManager().getFragments().size());
            ctl.get().finish();
            // After finish, the heart tag in AppCache is back to 0.
            assertEquals(0, AppCache.getHeartTag());
        } finally {
            server.version = version;
        }
    }

    /** MainActivity for u, on its fourth tab. */
    static MainActivity openMe(JsonObject u) {
        // Settling 50 ms lets the fourth tab's fragment attach before callers look for its views.
        login(u);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.fourth_layout);
        settle(50);
        return main;
    }

    @Test
    public void aboutOffersUpdateOnlyWithNewVersion() {
        JsonObject me = join("main");
        // A second user visits me, so the visitor counter has something to show.
        post(join("main"), "action/friend/profile", "fid=" + uid(me));
        MainActivity main = openMe(me);
        // the visitor counter shows once the pull has come back
        await(() -> main.findViewById(R.id.v_fg4_visit_count).getVisibility() == View.VISIBLE);
        click(main, R.id.v_fg4_about);
        AboutActivity about = follow(main, AboutActivity.class);
        // At the server's own version, About shows the newest label and hides the update button.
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
            // The count before the click, so the update button must add exactly one AlertDialog.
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
        JsonObject me = join("main");
        MainActivity main = openMe(me);
        click(main, R.id.my_sapce);
        SpaceActivity space = follow(main, SpaceActivity.class);
        await(() -> space.findViewById(R.id.activity_space).getVisibility() == View.VISIBLE);
        assertEquals(server.users.get(uid(me)).name, ((TextView) space.findViewById(R.id.spaceName)).getText().toString());
        // In the user's own space the bar is hidden.
        assertEquals(View.GONE, space.findViewById(R.id.v_space_bar).getVisibility());
        // Remembers the latest dialog, so the words click is shown to open a new one.
        Dialog last = ShadowDialog.getLatestDialog();
        click(space, R.id.v_space_words);
        assertTrue(ShadowDialog.getLatestDialog() != last && ShadowDialog.getLatestDialog().isShowing());
        main.finish();
    }
}
