/*
 * Robolectric tests that drive MainActivity's Discover and Square tabs, the feed-posting screen
 * and the photo viewer against the test server, whose user records (vip, coin, album) the tests
 * change directly. Each test makes users with join, seeds data through post, logs one in and
 * builds activities. It then polls with await until the views reflect that state. The helpers find
 * views and rows by the text they show, since list rows are recycled and their positions shift.
 * They also scroll a list to its end and compare an image's centre pixel with a tolerance.
 */
package com.selrilio.summer;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Discover, Square, posting a feed and the photo viewer. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest extends AppTest {

    @Test
    public void discoverRetriesAfterFailureRefreshesRefusesMoreUnpaidAndOpensSpace() throws Exception {
        // Only other gets an avatar, two about entries and VIP; me stays unpaid, so loading more
        // and translating are refused later.
        JsonObject me = join("feed"), other = join("feed");
        setAvatar(other, Color.RED);
        // The row later shows "Peru\nHello", so the type 4 entry is shown before the type 3 one.
        post(other, "action/about/common", "type=4&content=Peru");
        post(other, "action/about/common", "type=3&content=Hello");
        server.users.get(uid(other)).vip = 1;
        login(me);

        // without a network the first load fails and the tip shows
        MainActivity[] opened = new MainActivity[1];
        offline(() -> {
            // Built while offline, so the first load fails and the tip becomes visible.
            opened[0] = Robolectric.buildActivity(MainActivity.class).setup().get();
            await(() -> opened[0].findViewById(R.id.v_fg1_tip).getVisibility() == View.VISIBLE);
        });
        MainActivity main = opened[0];
        View tip = main.findViewById(R.id.v_fg1_tip);
        // Tapping the tip retries the load, which now runs online and fills the list.
        assertTrue(tip.performClick());
        ListView list = main.findViewById(R.id.v_fg1_list);
        View row = awaitRow(list, name(other));
        assertTrue(texts(row).contains("Peru\nHello"));
        assertEquals(R.drawable.presence_online, resId(row.findViewById(R.id.net)));
        assertEquals(View.VISIBLE, row.findViewById(R.id.vip).getVisibility());
        assertEquals(R.drawable.vip, resId(row.findViewById(R.id.vip)));
        awaitColor(row.findViewById(R.id.pic), Color.RED);

        // A user who joins after the first load appears only once the pull-down refresh runs.
        JsonObject newer = join("feed");
        // A positive distance pulls down to refresh; the negative one below pulls up to load more.
        pull(main.findViewById(R.id.v_fg1_pull), 300);
        awaitRow(list, name(newer));

        // The count before loading more, to show that the refused load adds no rows.
        int count = list.getAdapter().getCount();
        toEnd(list);
        pull(main.findViewById(R.id.v_fg1_pull), -300);
        awaitToast(str(R.string.public_require_vip));
        // Gives a late load time to land, so the equal count proves that nothing was added.
        settle(300);
        assertEquals(count, list.getAdapter().getCount());

        // Scrolls back to the top so that other's row is laid out again; the old row view may now
        // show another user.
        list.setSelection(0);
        row = awaitRow(list, name(other));
        int pos = list.getPositionForView(row);
        // The position is looked up from the view, because rows are recycled and the index in the
        // list differs from the child index.
        list.performItemClick(row, pos, pos);
        SpaceActivity space = follow(main, SpaceActivity.class);
        TextView spaceName = space.findViewById(R.id.spaceName);
        await(() -> name(other).equals(spaceName.getText().toString()));
        space.finish();
        main.finish();
    }

    /**
     * The hdpi qualifier sets density 1.5, which the margin check below depends on.
     */
    @Test
    @Config(qualifiers = "hdpi")
    public void squareListsRefreshesOpensSpacePhotoAndPostButRefusesMoreAndTranslationUnpaid() {
        JsonObject me = join("feed"), author = join("feed");
        setAvatar(author, Color.BLUE);
        String text = "Sunny " + uid(author);
        // The author's feed carries two uploaded image URLs, joined by a comma.
        post(author, "action/feed/write", "words=" + text + "&urls=" + upload(Color.RED) + "," + upload(Color.GREEN));
        login(me);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = square(main);
        View row = awaitRow(list, text);
        // The row's texts run name, relative time and words, each on its own line.
        assertTrue(texts(row).contains(name(author) + "\n1 min ago\n" + text));
        GridLayout photos = row.findViewById(R.id.feedPhotoWrp);
        assertEquals(2, photos.getChildCount());
        awaitColor(photos.getChildAt(1), Color.GREEN);
        // the photos are 11dp apart: 16px at density 1.5
        assertEquals(16, ((GridLayout.LayoutParams) photos.getChildAt(1).getLayoutParams()).leftMargin);

        String later = "Later " + uid(author);
        post(author, "action/feed/write", "words=" + later + "&urls=");
        pull(main.findViewById(R.id.v_fg2_pull), 300);
        awaitRow(list, later);
        toEnd(list);
        pull(main.findViewById(R.id.v_fg2_pull), -300);
        awaitToast(str(R.string.public_require_vip));
        list.setSelection(0);

        row = awaitRow(list, text);
        // Tapping the name starts SpaceActivity, with the author passed as JSON in the "user"
        // extra.
        assertTrue(row.findViewById(R.id.feedName).performClick());
        Intent space = awaitStarted(main);
        assertEquals(SpaceActivity.class.getName(), space.getComponent().getClassName());
        assertEquals(uid(author), JsonParser.parseString(space.getStringExtra("user")).getAsJsonObject().get("id").getAsString());

        // The second photo opens the viewer at "2 / 2"; on another user's feed photo, the viewer
        // hides its remove button.
        assertTrue(((GridLayout) row.findViewById(R.id.feedPhotoWrp)).getChildAt(1).performClick());
        PhotoViewer viewer = follow(main, PhotoViewer.class);
        assertEquals("2 / 2", ((TextView) viewer.findViewById(R.id.v_pv_info)).getText().toString());
        assertEquals(View.GONE, viewer.findViewById(R.id.v_pv_rm).getVisibility());
        viewer.finish();

        // Translating without coins is refused with a toast, and the translation view stays
        // hidden.
        assertTrue(row.findViewById(R.id.feedTrans).performClick());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(find(dialog.getWindow().getDecorView(), "English").performClick());
        awaitToast(str(R.string.public_not_enough));
        assertEquals(View.GONE, row.findViewById(R.id.feedTextTrans).getVisibility());

        // with a coin it shows, also on a row view that showed another feed when that view is rebound to this one
        server.users.get(uid(me)).coin = 1;
        assertTrue(row.findViewById(R.id.feedTrans).performClick());
        assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "English").performClick());
        TextView trans = row.findViewById(R.id.feedTextTrans);
        await(() -> ("[en] " + text).equals(trans.getText().toString()));
        // Binds this feed's position into the row view that showed "later", so the translation
        // must follow the feed and not the view.
        View rebound = list.getAdapter().getView(list.getPositionForView(row), awaitRow(list, later), list);
        assertEquals("[en] " + text, ((TextView) rebound.findViewById(R.id.feedTextTrans)).getText().toString());

        // The add button starts PostFeedActivity; the intent is checked but not followed.
        click(main, R.id.v_fg2_add);
        assertEquals(PostFeedActivity.class.getName(), awaitStarted(main).getComponent().getClassName());

        // five photos take the two columns at the width two photos have
        int width = photos.getChildAt(0).getLayoutParams().width;
        String five = "Five " + uid(author);
        // Five copies of one uploaded URL.
        post(author, "action/feed/write", "words=" + five + "&urls=" + String.join(",", Collections.nCopies(5, upload(Color.RED))));
        pull(main.findViewById(R.id.v_fg2_pull), 300);
        assertEquals(width, ((GridLayout) awaitRow(list, five).findViewById(R.id.feedPhotoWrp)).getChildAt(4).getLayoutParams().width);
        main.finish();
    }

    @Test
    public void postFeedSendsNothingEmptyThenWordsThenPickedPhotosShownInSquare() throws Exception {
        JsonObject me = join("feed");
        login(me);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = square(main);
        click(main, R.id.v_fg2_add);
        PostFeedActivity post = follow(main, PostFeedActivity.class);
        // Finishing with neither words nor photos does nothing: the activity stays, no dialog
        // shows and the server has no feed from me.
        click(post, R.id.v_pf_finish);
        settle(500);
        assertFalse(post.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, feedsOf(me).size());
        // The ampersand checks that the words reach the server whole and are not split like a form
        // field.
        String words = "Tea & biscuits " + uid(me);
        type(post, R.id.v_pf_words, words);
        click(post, R.id.v_pf_finish);
        await(post::isFinishing);
        // feedsOf lists newest first, so index 0 is the feed just posted.
        assertEquals(words, feedsOf(me).get(0).getAsJsonObject().get("text").getAsString());

        click(main, R.id.v_fg2_add);
        post = follow(main, PostFeedActivity.class);
        click(post, R.id.v_pf_add_pic);
        Intent pick = awaitStarted(post);
        assertEquals(PickPhotoActivity.class.getName(), pick.getComponent().getClassName());
        String paths = jpegFile("a", Color.RED) + "," + jpegFile("b", Color.GREEN) + "," + jpegFile("c", Color.BLUE);
        // Delivers the picker's result as PickPhotoActivity would, with the chosen paths
        // comma-joined in "url".
        shadowOf(post).receiveResult(pick, 0, new Intent().putExtra("url", paths));
        LinearLayout thumbs = post.findViewById(R.id.v_pf_pic_wrp);
        assertEquals(3, thumbs.getChildCount());
        awaitColor(thumbs.getChildAt(2).findViewById(R.id.v_item_feed_img), Color.BLUE);
        // Closing the middle thumbnail drops the green photo, leaving red then blue, as the Square
        // row later shows.
        assertTrue(thumbs.getChildAt(1).findViewById(R.id.v_item_feed_close).performClick());
        assertEquals(2, thumbs.getChildCount());
        String photoWords = "Photos " + uid(me);
        type(post, R.id.v_pf_words, photoWords);
        click(post, R.id.v_pf_finish);
        await(post::isFinishing);
        // Only the two photos that remained were sent.
        assertEquals(2, feedsOf(me).get(0).getAsJsonObject().get("url").getAsJsonArray().size());

        pull(main.findViewById(R.id.v_fg2_pull), 300);
        GridLayout photos = awaitRow(list, photoWords).findViewById(R.id.feedPhotoWrp);
        assertEquals(2, photos.getChildCount());
        awaitColor(photos.getChildAt(0), Color.RED);
        awaitColor(photos.getChildAt(1), Color.BLUE);
        main.finish();
    }

    @Test
    public void photoViewerPagesRemovesWithIdsRefusesAGonePhotoAndClosesOnTap() {
        JsonObject me = join("feed");
        // Each setAvatar adds a photo to the album, so the album shows three.
        setAvatar(me, Color.RED);
        setAvatar(me, Color.GREEN);
        setAvatar(me, Color.BLUE);
        login(me);
        SpaceActivity space = space(me);
        LinearLayout album = space.findViewById(R.id.spaceAlbumListView);
        await(() -> album.getChildCount() == 3);
        // Tapping the third photo opens the viewer at "3 / 3".
        assertTrue(album.getChildAt(2).performClick());
        PhotoViewer viewer = follow(space, PhotoViewer.class);
        TextView info = viewer.findViewById(R.id.v_pv_info);
        assertEquals("3 / 3", info.getText().toString());
        ViewPager pager = viewer.findViewById(R.id.view_pager);
        pager.setCurrentItem(1);
        assertEquals("2 / 3", info.getText().toString());

        // The test relies on this key order matching the album, since the photo on page 2 is
        // expected to be ids[1].
        Long[] ids = server.users.get(uid(me)).album.keySet().toArray(new Long[0]);
        // the remove waits its turn behind other work while the user pages back to the first photo
        CountDownLatch turn = new CountDownLatch(1);
        // AsyncTask.execute queues on the serial executor, so this blocker holds back the remove
        // task queued after it.
        AsyncTask.execute(() -> {
            try {
                turn.await();
            } catch (InterruptedException ignored) {
            }
        });
        // The remove is queued while page 2 shows; the pager then moves to page 1 before the
        // remove runs.
        click(viewer, R.id.v_pv_rm);
        pager.setCurrentItem(0);
        // Releases the blocker. The server must lose ids[1], the photo shown at the click, and the
        // viewer ends at "1 / 2".
        turn.countDown();
        await(() -> "1 / 2".equals(info.getText().toString()));
        assertFalse(server.users.get(uid(me)).album.containsKey(ids[1]));
        assertEquals(2, server.users.get(uid(me)).album.size());
        // The removed green photo is gone, leaving red then blue.
        awaitColor(pager.getChildAt(0), Color.RED);
        awaitColor(pager.getChildAt(1), Color.BLUE);

        // the shown photo was removed elsewhere: the server refuses and the viewer keeps it
        post(me, "action/photo/remove", "pid=" + ids[0]);
        // ids[0] was already removed through the server, so the remove fails with the network
        // error toast and the count stays "1 / 2".
        click(viewer, R.id.v_pv_rm);
        awaitToast(str(R.string.public_error_net));
        assertEquals("1 / 2", info.getText().toString());

        // the photo takes taps once it shows
        await(() -> pager.getChildCount() == 2 && ((ImageView) pager.getChildAt(0)).getDrawable() != null
                && ((ImageView) pager.getChildAt(1)).getDrawable() != null);
        // A single tap at the centre: down and up 50 ms apart. Idling past the double-tap timeout
        // lets it count as a single tap, which closes the viewer.
        long t = SystemClock.uptimeMillis();
        float x = pager.getWidth() / 2f, y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
        assertTrue(viewer.isFinishing());

        // removing the only photo left closes the viewer
        Intent one = new Intent(space, PhotoViewer.class).putExtra("urls", server.users.get(uid(me)).album.get(ids[2]))
                .putExtra("ids", String.valueOf(ids[2]));
        // A viewer built directly on the one remaining photo, with its URL and id as the extras.
        PhotoViewer last = Robolectric.buildActivity(PhotoViewer.class, one).setup().get();
        // Removing the only photo empties the album on the server and finishes the viewer.
        click(last, R.id.v_pv_rm);
        await(last::isFinishing);
        assertTrue(server.users.get(uid(me)).album.isEmpty());
        space.finish();
    }

    // ---- helpers ----

    private static JsonArray feedsOf(JsonObject u) {
        // The first page of up to 20 of u's own feeds, newest first.
        return post(u, "action/feed/query", "index=1&size=20&fid=" + uid(u)).getAsJsonArray("list");
    }

    /** A JPEG file in the app's files dir, as a picked photo's path. */
    private static String jpegFile(String name, int color) throws Exception {
        // Written into the app's files dir, so the app can read the path as a picked photo.
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(jpeg(color));
        }
        return f.getPath();
    }

    /** Main's Square tab, once its list is there. */
    private static ListView square(MainActivity main) {
        click(main, R.id.second_layout);
        // The Square fragment's list exists only after the tab click has been handled, so this
        // waits for it.
        await(() -> main.findViewById(R.id.v_fg2_list) != null);
        return main.findViewById(R.id.v_fg2_list);
    }

    /** The view in root's tree showing text. */
    private static View find(View root, String text) {
        // Depth-first search; returns the first TextView whose text equals text, or null.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The list's row that shows text, once it does. */
    private static View awaitRow(ListView list, String text) {
        View[] row = new View[1];
        await(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                // The assignment stores the matching child for the return; the comparison is true
                // because the child is non-null, which ends the wait.
                if (find(list.getChildAt(i), text) != null) return (row[0] = list.getChildAt(i)) != null;
            }
            return false;
        });
        return row[0];
    }

    private static void toEnd(ListView list) {
        // Selects the last row, then waits until the list can scroll no further down.
        list.setSelection(list.getAdapter().getCount() - 1);
        await(() -> !list.canScrollVertically(1));
    }

    /** Waits until the image view shows a bitmap of about that colour (JPEG shifts it a little). */
    private static void awaitColor(View view, int color) {
        await(() -> {
            Drawable d = ((ImageView) view).getDrawable();
            if (!(d instanceof BitmapDrawable)) return false;
            Bitmap b = ((BitmapDrawable) d).getBitmap();
            // The centre pixel must be within 39 of the colour on each of red, green and blue.
            int px = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
            return Math.abs(Color.red(px) - Color.red(color)) < 40 && Math.abs(Color.green(px) - Color.green(color)) < 40
                    && Math.abs(Color.blue(px) - Color.blue(color)) < 40;
        });
    }
}
