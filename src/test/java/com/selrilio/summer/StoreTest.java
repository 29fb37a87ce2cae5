/*
 * Covers StoreActivity's gift catalogue, the flower detail page, the visitor and like lists and
 * the gift box, with data set up through post calls and server.users. The list tests share one
 * pattern: enough users act to fill more than a first page of 20. pull then brings the list's end
 * into view to load more, or its top to refresh. row reads a position's text, and tapOpensSpace
 * checks that a row opens the right Space. usersWhoActed runs that pattern for both visitors and
 * likes.
 */
package com.selrilio.summer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StoreTest extends AppTest {

    /** The texts row pos of the list shows. */
    private static String row(ListView list, int pos) {
        // Asking the adapter for a new view with nothing to reuse gives the row's text even when
        // that row is off screen.
        return texts(list.getAdapter().getView(pos, null, list));
    }

    /** Pulls the list down at its top (refresh) or up at its end (more) with a finger's moves. */
    private static void pull(Activity a, int pullId, ListView list, boolean down) {
        // The list is first moved to the end the pull acts at; then the sign of the distance picks
        // the direction: 150 down refreshes, -150 up loads more.
        list.setSelection(down ? 0 : list.getCount() - 1);
        // Lets the list rest at its new position before the pull starts.
        settle(100);
        pull(a.findViewById(pullId), down ? 150 : -150);
    }

    /** Taps row 0 and checks that it opens the Space of u. */
    private static void tapOpensSpace(Activity a, ListView list, JsonObject u) {
        // Position 0 with id 0, the first row on screen.
        list.performItemClick(list.getChildAt(0), 0, 0);
        SpaceActivity space = follow(a, SpaceActivity.class);
        // Waits for the page view to become visible before the name is read.
        await(() -> space.findViewById(R.id.activity_space).getVisibility() == View.VISIBLE);
        assertEquals(name(u), ((TextView) space.findViewById(R.id.spaceName)).getText().toString());
    }

    private static boolean loaded(Drawable d, int width) {
        // True only for a bitmap of the given pixel width, so a placeholder or an image of another
        // size fails the wait.
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == width;
    }

    @Test
    public void storeListsCatalogueAndRefusesCardWithoutCoins() {
        JsonObject me = join("store"), her = join("store");
        login(me);
        SpaceActivity space = space(her);
        click(space, R.id.spaceGift);
        StoreActivity store = follow(space, StoreActivity.class);

        ListView cards = store.findViewById(R.id.v_list_store_card);
        await(() -> cards.getAdapter() != null && cards.getChildCount() == 2);
        // Five card prices in rows of three; the second image of row 0 is the 10 one.
        assertEquals("5\n10\n20\n", texts(cards.getChildAt(0)));
        assertEquals("30\n50\n", texts(cards.getChildAt(1)));
        assertTrue(cards.getChildAt(0).findViewById(R.id.v_gc_img2).performClick());
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        assertEquals("10", ((TextView) dlg.findViewById(R.id.dlg_kg_price)).getText().toString());
        assertTrue(dlg.findViewById(R.id.dlg_kg_btn_ok).performClick());
        awaitToast(str(R.string.public_not_enough));
        // The refusal closes the dialog and takes nothing from the user's 0 coins.
        assertFalse(dlg.isShowing());
        assertEquals(0, server.users.get(uid(me)).coin);

        click(store, R.id.fStoreBtn);
        ListView flowers = store.findViewById(R.id.v_list_store_flower);
        await(() -> flowers.getAdapter() != null && flowers.getChildCount() == 2);
        // Switching to flowers hides the card list.
        assertEquals(View.GONE, cards.getVisibility());
        assertEquals("199\n129\n", texts(flowers.getChildAt(0)));
        assertEquals("159\n", texts(flowers.getChildAt(1)));
        assertTrue(flowers.getChildAt(0).findViewById(R.id.flowerImg2).performClick());
        Intent next = awaitStarted(store);
        assertEquals(FlowerActivity.class.getName(), next.getComponent().getClassName());
        // The second image of flower row 0, priced 129, carries id f2.
        assertEquals("f2", next.getStringExtra("flowerId"));
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void flowerShowsItsDetail() {
        login(join("store"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FlowerActivity.class).putExtra("flowerId", "f1");
        FlowerActivity flower = Robolectric.buildActivity(FlowerActivity.class, intent).setup().get();
        LinearLayout more = flower.findViewById(R.id.v_flower_url_wrp);
        // The cover and both extra images must be decoded at their expected widths before the
        // texts are checked.
        await(() -> more.getChildCount() == 2 && loaded(((ImageView) flower.findViewById(R.id.v_flower_cover)).getDrawable(), 240)
                && loaded(((ImageView) more.getChildAt(0)).getDrawable(), 320) && loaded(((ImageView) more.getChildAt(1)).getDrawable(), 320));
        assertEquals("Red roses\n199\nEleven red roses, hand-tied with a ribbon.\n", texts(flower.findViewById(R.id.activity_flower)));
        // the images are 11dp apart: 16px at density 1.5
        assertEquals(16, ((LinearLayout.LayoutParams) more.getChildAt(1).getLayoutParams()).topMargin);
    }

    @Test
    public void visitorsNewestFirstRefreshMoreAndOpenSpace() {
        usersWhoActed("action/friend/profile", "fid=", "Nice space", R.id.visit, VisitorActivity.class,
                R.id.visitor_list_view, R.id.visitor_pull_view);
    }

    @Test
    public void likesWithWordsRefreshMoreAndOpenSpace() {
        usersWhoActed("action/like/follow", "followId=", "Like you", R.id.like, LikeActivity.class,
                R.id.like_list_view, R.id.like_pull_view);
    }

    /**
     * 21 users act on me (visit or like); the Frag4 row opens the list of them: 20 newest first
     * with their words, more brings the 21st, refresh puts a later one first, a row opens its Space.
     */
    private static void usersWhoActed(String action, String arg, String words, int row, Class<? extends Activity> cls,
                                      int listId, int pullId) {
        JsonObject me = join("store");
        List<JsonObject> users = new ArrayList<>();
        for (int i = 0; i < 21; i++) {
            users.add(join("store"));
            post(users.get(i), action, arg + uid(me));
        }
        // Only the last of the 21 users sets words, which row 0 must show below its time.
        post(users.get(20), "action/about/common", "type=3&content=" + words);
        MainActivity main = MainTest.openMe(me);
        click(main, row);
        Activity act = follow(main, cls);
        ListView list = act.findViewById(listId);
        // The first page holds 20 of the 21 users, newest first, which leaves users.get(0) for
        // more.
        await(() -> list.getCount() == 20);
        assertEquals(name(users.get(20)) + "\n1 min ago\n" + words + "\n", row(list, 0));

        pull(act, pullId, list, false);
        await(() -> list.getCount() == 21);
        // More appends row 20, the first user to act.
        assertTrue(row(list, 20).startsWith(name(users.get(0)) + "\n"));

        JsonObject late = join("store");
        post(late, action, arg + uid(me));
        pull(act, pullId, list, true);
        // Refresh replaces the list with a new first page rather than adding to it: 20 rows, with
        // the late user on top.
        await(() -> list.getCount() == 20 && row(list, 0).startsWith(name(late) + "\n"));
        tapOpensSpace(act, list, late);
        main.finish();
    }

    @Test
    public void boxEmptyThenGiftsRefreshMoreAndOpenSender() {
        JsonObject me = join("store"), sender = join("store");
        MainActivity main = MainTest.openMe(me);
        click(main, R.id.follow);
        BoxActivity act = follow(main, BoxActivity.class);
        Dialog loading = ShadowDialog.getLatestDialog();
        // The loading dialog closing marks the first load as done, and the box is empty after it.
        await(() -> !loading.isShowing());
        ListView list = act.findViewById(R.id.box_list_view);
        assertEquals(0, list.getCount());

        // 105 coins let all 21 sends of gift k1 succeed with code 1.
        server.users.get(uid(sender)).coin = 105;
        for (int i = 1; i <= 21; i++) {
            assertEquals(1, post(sender, "action/store/send", "fid=" + uid(me) + "&gid=k1&words=gift" + i).get("code").getAsInt());
        }
        pull(act, R.id.box_pull_view, list, true);
        await(() -> list.getCount() == 20);
        // The newest gift, gift21, comes first, with its sender's name and time.
        assertEquals(name(sender) + "\n1 min ago\ngift21\n", row(list, 0));
        pull(act, R.id.box_pull_view, list, false);
        await(() -> list.getCount() == 21);
        // More brings the oldest, gift1, as row 20.
        assertTrue(row(list, 20).endsWith("\ngift1\n"));
        tapOpensSpace(act, list, sender);
        main.finish();
    }
}
