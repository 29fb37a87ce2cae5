/*
 * Opens SpaceActivity, a user's profile page, after setting up its data through post calls and
 * server.users, and checks what the page shows and does. Visiting another user covers the profile
 * rows, avatar and album, feed paging with a retry after a network failure, then translate, like,
 * gift and hi, each behind its check. On one's own page the rows are edited through dialogs and
 * reloaded to see them kept, a feed is removed and the album photo is opened. edit works out which
 * kind of dialog a row opened and fills it in, and age computes the age the page should show.
 */
package com.selrilio.summer;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.selrilio.plugin.ScrollViewFixTop;
import com.selrilio.util.AppCache;
import com.selrilio.util.Util4Http;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.Period;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SpaceTest extends AppTest {

    @Test
    public void otherSpaceShowsProfileFeedsAndActsBehindChecks() throws Exception {
        JsonObject a = join("spca"), b = join("spcb");
        String[] fields = {"3", "Hello", "4", "Peru", "9", "Baker", "10", "50000", "7", "172", "8", "65", "2", "2", "6", "3", "5", "2"};
        // fields holds type and content in pairs, so each pass posts one pair; i = 0 sends
        // type=3&content=Hello.
        for (int i = 0; i < fields.length; i += 2) post(b, "action/about/common", "type=" + fields[i] + "&content=" + fields[i + 1]);
        String avatar = setAvatar(b, Color.YELLOW);
        // Set directly on b's server record so the page shows the vip1 badge.
        server.users.get(uid(b)).vip = 1;
        // Eleven feeds: one more than the feed tab's first page.
        for (int i = 1; i <= 11; i++) post(b, "action/feed/write", "words=feed" + i + "&urls=");
        login(a);

        SpaceActivity space = space(b);
        String shown = texts(space.findViewById(R.id.activity_space));
        for (String s : new String[]{name(b), "Hello", "Peru", "Baker", "50000", "172cm", "65kg", "Married", "Always", "Sometimes"}) {
            // Matching with the line break means the value must end a line of the page text.
            assertTrue(s, shown.contains(s + "\n"));
        }
        // The expected age is computed at run time, so the check holds on any day.
        assertEquals(age(1990, 5, 7), ((TextView) space.findViewById(R.id.v_space_age)).getText().toString());
        assertEquals(R.drawable.presence_online, resId(space.findViewById(R.id.v_space_life_img)));
        assertEquals(R.drawable.vip1, resId(space.findViewById(R.id.v_space_vip_img)));
        ImageView vAvatar = space.findViewById(R.id.spaceAvatar);
        assertEquals(avatar, vAvatar.getTag());
        ViewGroup album = space.findViewById(R.id.spaceAlbumListView);
        assertEquals(1, album.getChildCount());
        // both show the image fetched from the stand-in instead of their placeholder
        await(() -> resId(vAvatar) == -1 && resId(album.getChildAt(0)) == -1);
        // the visit shows in the other user's visitors
        assertTrue(post(b, "action/home/visitor", "index=1&size=10").toString().contains("\"id\":\"" + uid(a) + "\""));

        // the feed tab loads ten, and the next page when scrolled to the end
        click(space, R.id.v_space_nav_12);
        LinearLayout feeds = space.findViewById(R.id.v_space_feed_list);
        await(() -> feeds.getChildCount() == 10);
        ScrollViewFixTop scroll = space.findViewById(R.id.v_space_scroll);
        // without a network the page fails; the next scroll to the end asks for it again
        offline(() -> {
            // The child's bottom minus the view's height is the furthest scroll offset, and
            // reaching it asks for the next page.
            scroll.scrollTo(0, scroll.getChildAt(0).getBottom() - scroll.getHeight());
            awaitToast(str(R.string.public_error_net));
        });
        // scrollTo an unchanged offset reports no scroll, so going back to the top first makes the
        // second move to the end count again.
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, scroll.getChildAt(0).getBottom() - scroll.getHeight());
        await(() -> feeds.getChildCount() == 11);
        // The eleventh row is feed1, the first written, so the list runs newest first.
        assertTrue(texts(feeds.getChildAt(10)).contains("feed1\n"));

        // translating a feed without coins
        assertTrue(feeds.getChildAt(0).findViewById(R.id.v_space_feed_trans).performClick());
        Dialog trans = ShadowDialog.getLatestDialog();
        ViewGroup langs = trans.findViewById(R.id.v_dlg_trans_wrp);
        // a has no coins, so picking a language refuses the translation.
        assertTrue(langs.getChildAt(2).findViewById(R.id.v_item_opt_trans_txt).performClick());
        awaitToast(str(R.string.public_not_enough));

        click(space, R.id.spaceLike);
        awaitToast("Success");
        // The like is checked on the server through b's followers list.
        assertTrue(post(b, "action/like/followers", "index=1&size=10").toString().contains("\"id\":\"" + uid(a) + "\""));

        click(space, R.id.spaceGift);
        Intent store = awaitStarted(space);
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());
        assertEquals(uid(b), store.getStringExtra("fid"));

        click(space, R.id.spaceHi);
        awaitToast(str(R.string.public_require_vip));
        // made paid by the test; the app reads the vip the pull caches
        server.users.get(uid(a)).vip = 1;
        // The cache write lets the next tap pass without waiting for a pull.
        AppCache.writeCache(space, "vip", "1");
        click(space, R.id.spaceHi);
        RoomActivity room = follow(space, RoomActivity.class);
        assertEquals(name(b), ((TextView) room.findViewById(R.id.msgName)).getText().toString());
        String group = new Util4Http(30).post4String("http://talk.example/group", "clientId=" + uid(b));
        // The chat host's group record for b has hi as its last content, showing that the tap sent
        // it.
        assertTrue(group, group.contains("\"lastContent\":\"hi\""));
        room.finish();
    }

    @Test
    public void ownSpaceEditsRemovesFeedAndOpensAlbumPhoto() throws Exception {
        JsonObject a = join("spco");
        String avatar = setAvatar(a, Color.YELLOW);
        post(a, "action/feed/write", "words=mine&urls=");
        login(a);
        SpaceActivity space = space(a);

        edit(space, R.id.v_space_words, "About myself");
        edit(space, R.id.v_space_row_country, "Chile");
        edit(space, R.id.v_space_row_job, "Pilot");
        edit(space, R.id.v_space_row_income, "70000");
        edit(space, R.id.v_space_row_height, "181cm");
        edit(space, R.id.v_space_row_weight, "77kg");
        edit(space, R.id.v_space_row_mrg, "Divorced");
        edit(space, R.id.v_space_row_smoke, "Sometimes");
        edit(space, R.id.v_space_row_drink, "Always");
        edit(space, R.id.v_space_row_age, "1980-02-03");
        String panel = texts(space.findViewById(R.id.v_space_panel_1));
        // The panel starts with the words and ends with each label on its own line above its
        // value, in shown order.
        assertTrue(panel, panel.startsWith("About myself\n") && panel.endsWith("Age\n" + age(1980, 2, 3)
                + "\nCountry\nChile\nJob\nPilot\nIncome\n70000\nHeight\n181cm\nWeight\n77kg\nMarriage\nDivorced\n"
                + "Smoking\nSometimes\nDrinking\nAlways\n"));
        // the values stay on a reload
        space.finish();
        space = space(a);
        // A new SpaceActivity must show the same panel text, so the edits outlived the first
        // screen.
        assertEquals(panel, texts(space.findViewById(R.id.v_space_panel_1)));

        click(space, R.id.v_space_nav_12);
        LinearLayout feeds = space.findViewById(R.id.v_space_feed_list);
        await(() -> feeds.getChildCount() == 1);
        assertTrue(feeds.getChildAt(0).findViewById(R.id.v_space_feed_rm).performClick());
        // The row leaves the list, and the server's query for a's feeds returns none.
        await(() -> feeds.getChildCount() == 0);
        assertEquals(0, post(a, "action/feed/query", "index=1&size=10&fid=" + uid(a)).getAsJsonArray("list").size());

        click(space, R.id.v_space_nav_11);
        assertTrue(((ViewGroup) space.findViewById(R.id.spaceAlbumListView)).getChildAt(0).performClick());
        PhotoViewer viewer = follow(space, PhotoViewer.class);
        assertEquals(avatar, viewer.getIntent().getStringExtra("urls"));
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.v_pv_rm).getVisibility());
        space.finish();
    }

    /** Opens the row's editor, enters value (an option's text, a text, or yyyy-MM-dd) and saves it. */
    private static void edit(SpaceActivity space, int row, String value) {
        click(space, row);
        Dialog dlg = ShadowDialog.getLatestDialog();
        ViewGroup options = dlg.findViewById(R.id.v_dlg_opt_wrp);
        DatePicker picker = dlg.findViewById(R.id.v_dlg_date_picker);
        // The views the dialog holds decide the path: an option list, a date picker, or else a
        // text input.
        if (options != null) {
            for (int i = 0; i < options.getChildCount(); i++) {
                TextView option = options.getChildAt(i).findViewById(R.id.v_item_option_txt);
                // Every option whose text equals value is clicked; if none matches, nothing is
                // clicked.
                if (option.getText().toString().equals(value)) assertTrue(option.performClick());
            }
        } else if (picker != null) {
            String[] d = value.split("-");
            // DatePicker months count from 0, so month 02 is passed as 1.
            picker.updateDate(Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2]));
            assertTrue(dlg.findViewById(R.id.v_dlg_date_ok).performClick());
        } else {
            TextView input = dlg.findViewById(R.id.v_dlg_input_txt1);
            // The dialog has two inputs but shows one, and the visible one takes the value.
            if (input.getVisibility() != View.VISIBLE) input = dlg.findViewById(R.id.v_dlg_input_txt2);
            input.setText(value);
            assertTrue(dlg.findViewById(R.id.v_dlg_input_ok).performClick());
        }
        // Waiting for the dialog to close keeps the next edit's getLatestDialog from returning
        // this one.
        await(() -> !dlg.isShowing());
    }

    private static String age(int y, int m, int d) {
        // Period.getYears counts whole years only, so the day before a birthday still gives the
        // lower age.
        return String.valueOf(Period.between(LocalDate.of(y, m, d), LocalDate.now()).getYears());
    }
}
