/*
 * Runs PickPhotoActivity, the photo grid, over images that image(...) creates in camera and
 * screenshot folders. The tests check that camera photos come first and that the pick limit holds.
 * They follow the avatar path through ClipActivity to a square saved image handed back to
 * SpaceActivity. They also check that a chat send stays put when its host is unreachable, and that
 * recycled grid rows keep all three cells. outOfReach cuts one host off for the span of a block,
 * and cell maps a photo index to its view in the three-column rows.
 */
package com.selrilio.summer;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.selrilio.util.AppCache;
import com.selrilio.util.Util4Http;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.time.Duration;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PickTest extends AppTest {

    @Test
    public void picksUpToTheLimitCameraFirst() throws Exception {
        String s1 = image("Pictures/Screenshots", "s1", 200, 100), s2 = image("Pictures/Screenshots", "s2", 200, 100);
        String c1 = image("DCIM/Camera", "c1", 100, 200), c2 = image("DCIM/Camera", "c2", 100, 200);
        // A fifth photo, one beyond pickTotal, for the refused pick below.
        image("Pictures/Screenshots", "s3", 200, 100);
        // the picker as the feed editor opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PickPhotoActivity.class);
        intent.putExtra("pickTotal", 4);
        PickPhotoActivity pick = Robolectric.buildActivity(PickPhotoActivity.class, intent).setup().get();
        ListView list = pick.findViewById(R.id.v_cp_list);
        // Cells 3 and 4 sit in the second row, so two rows must be laid out before they can be
        // reached.
        await(() -> list.getChildCount() >= 2);
        assertEquals(c1, cell(list, 0).getTag());
        assertEquals(c2, cell(list, 1).getTag());
        TextView info = pick.findViewById(R.id.v_pp_info);
        for (int i = 0; i < 4; i++) {
            assertTrue(cell(list, i).performClick());
            assertEquals("(" + (i + 1) + "/4)", info.getText().toString());
        }
        assertTrue(cell(list, 4).performClick());
        // The test expects the app to put the limit 4 where the message resource says 5.
        awaitToast(str(R.string.public_pick_most).replace("5", "4"));
        assertEquals("(4/4)", info.getText().toString());

        click(pick, R.id.v_pp_finish);
        assertTrue(pick.isFinishing());
        // The result holds the picked paths, comma-joined in the order they were tapped.
        assertEquals(c1 + "," + c2 + "," + s1 + "," + s2, shadowOf(pick).getResultIntent().getStringExtra("url"));
    }

    @Test
    public void avatarClippedSavedAndShownInSpace() throws Exception {
        String photo = image("DCIM/Camera", "me", 400, 300);
        JsonObject me = join("pick");
        login(me);
        SpaceActivity space = space(me);

        click(space, R.id.spaceAvatar);
        PickPhotoActivity pick = follow(space, PickPhotoActivity.class);
        // The Space avatar opens the picker in mode 3, and there a single pick goes straight to
        // clipping.
        assertEquals(3, pick.getIntent().getIntExtra("mode", 0));
        ListView list = pick.findViewById(R.id.v_cp_list);
        await(() -> list.getChildCount() >= 1);
        assertTrue(cell(list, 0).performClick());
        ClipActivity clip = follow(pick, ClipActivity.class);
        assertEquals(photo, clip.getIntent().getStringExtra("uri"));
        ImageView frame = clip.findViewById(R.id.v_clip_img);
        // Clipping waits until the photo is decoded into the frame.
        await(() -> frame.getDrawable() != null);

        // with the web server out of reach the avatar is not saved and the clip stays
        outOfReach("web.example", () -> {
            click(clip, R.id.v_clip_finish);
            awaitToast(str(R.string.public_error_post));
        });
        assertFalse(clip.isFinishing());
        click(clip, R.id.v_clip_finish);
        await(clip::isFinishing);
        String avatar = server.users.get(uid(me)).avatar;
        assertEquals(avatar, shadowOf(clip).getResultIntent().getStringExtra("avatar"));
        assertEquals(avatar, AppCache.readCache(clip, "avatar"));
        // the clipped avatar is square
        BufferedImage saved = ImageIO.read(new Util4Http().get4Stream(avatar));
        // The 400 by 300 photo comes back with equal sides.
        assertEquals(saved.getWidth(), saved.getHeight());

        // Results do not pass between these built activities on their own, so each is handed back
        // by hand: the clip's result finishes the picker, and the picker's result reaches the
        // Space.
        shadowOf(pick).receiveResult(clip.getIntent(), shadowOf(clip).getResultCode(), shadowOf(clip).getResultIntent());
        assertTrue(pick.isFinishing());
        shadowOf(space).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        ImageView vAvatar = space.findViewById(R.id.spaceAvatar);
        assertEquals(avatar, vAvatar.getTag());
        // -1 from resId means the avatar no longer shows a drawable resource, so the fetched image
        // is in place.
        await(() -> resId(vAvatar) == -1);
        space.finish();
    }

    @Test
    public void sendingToAChatOutOfReachStaysWithAMessage() throws Exception {
        image("DCIM/Camera", "send", 64, 48);
        JsonObject me = join("pick"), other = join("pick");
        login(me);
        // the picker as the chat room opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PickPhotoActivity.class).putExtra("spaceFid", uid(other));
        PickPhotoActivity pick = Robolectric.buildActivity(PickPhotoActivity.class, intent).setup().get();
        ListView list = pick.findViewById(R.id.v_cp_list);
        await(() -> list.getChildCount() >= 1);
        assertTrue(cell(list, 0).performClick());
        // With spaceFid set, finishing sends the pick over the chat host; cutting that host off
        // leaves the picker open with the net error.
        outOfReach("talk.example", () -> {
            click(pick, R.id.v_pp_finish);
            awaitToast(str(R.string.public_error_net));
        });
        assertFalse(pick.isFinishing());
    }

    @Test
    public void rowsShownInTheShortLastRowsViewShowAllThreePhotos() throws Exception {
        // 25 photos fill eight rows of three and a ninth row with one.
        for (int i = 0; i < 25; i++) image("DCIM/Camera", "r" + i, 20, 20);
        PickPhotoActivity pick = Robolectric.buildActivity(PickPhotoActivity.class).setup().get();
        ListView list = pick.findViewById(R.id.v_cp_list);
        await(() -> list.getChildCount() >= 2);
        // to the last row, which holds one photo, back to the top and down to row 4: row 6 takes its view
        for (int row : new int[]{8, 0, 4}) {
            list.setSelection(row);
            // Idling the main looper lets the list lay out and bind rows after each jump.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every visible row holds three cells, including one whose view last served the short
            // row.
            assertEquals(3, ((ViewGroup) list.getChildAt(i)).getChildCount());
        }
    }

    /** Runs run with host out of reach: its requests go around the stand-in. */
    private static void outOfReach(String host, Runnable run) {
        // http.nonProxyHosts lists hosts the JVM reaches directly instead of through the
        // configured HTTP proxy, so this host's requests miss the proxy the tests reach their
        // server through, and they fail.
        System.setProperty("http.nonProxyHosts", host);
        try {
            run.run();
        } finally {
            // Cleared in finally, so an assertion failing inside run does not leave the host cut
            // off for later tests; the property is removed, not restored.
            System.clearProperty("http.nonProxyHosts");
        }
    }

    /** The n-th image cell of the picker's grid. */
    private static View cell(ListView list, int n) {
        // getChildAt counts rows on screen, so n is counted from the first visible row; for n = 4
        // it takes row 1, column 1.
        ViewGroup row = (ViewGroup) list.getChildAt(n / 3);
        return row.getChildAt(n % 3).findViewById(R.id.v_item_pick_img);
    }
}
