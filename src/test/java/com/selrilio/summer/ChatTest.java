package com.selrilio.summer;

import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.selrilio.util.AppCache;
import com.selrilio.util.ImageLoader;
import com.selrilio.util.Util4Txt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat list with its heartbeat, and the chat room. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppTest {
    /** the app's task threads (MainActivity's pull, Frag3's heartbeat) running before the test */
    private final Set<Thread> before = started("$Task4");

    @After
    public void clearAutoTrans() {
        AppCache.setAutoTransCode(null);
    }

    @Test
    public void chatListSortsContactsAndFollowsHeartbeat() {
        JsonObject me = join("chat"), b = join("chat"), c = join("chat"), d = join("chat");
        long tb = say(b, me, "from b"), tc = say(c, me, "from c"), td = say(d, me, "from d");
        server.users.get(uid(c)).seen = 0;
        MainActivity main = openChats(me);
        ListView list = main.findViewById(R.id.chat_list_view);
        TextView badge = main.findViewById(R.id.v_main_chat_count);
        // online first, each group most recent first
        await(() -> list.getChildCount() == 3 && "3".equals(badge.getText().toString()));
        assertEquals(row(d, "from d", td, 1), texts(list.getChildAt(0)));
        assertEquals(row(b, "from b", tb, 1), texts(list.getChildAt(1)));
        assertEquals(row(c, "from c", tc, 1), texts(list.getChildAt(2)));
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertTrue(online(list, 0) && online(list, 1) && !online(list, 2));

        // the heartbeat brings b's message, b going offline and c coming online
        long tb2 = say(b, me, "again");
        server.users.get(uid(b)).seen = 0;
        long tc2 = say(c, me, "back");
        await(() -> row(c, "back", tc2, 2).equals(texts(list.getChildAt(0)))
                && row(b, "again", tb2, 2).equals(texts(list.getChildAt(2))) && "5".equals(badge.getText().toString()));
        assertEquals(row(d, "from d", td, 1), texts(list.getChildAt(1)));
        assertTrue(online(list, 0) && online(list, 1) && !online(list, 2));

        // unpaid: the row opens Upgrade, the avatar only tells
        list.performItemClick(list.getChildAt(0), 0, 0);
        follow(main, UpgradeActivity.class);
        awaitToast(str(R.string.public_require_vip));
        ShadowToast.reset();
        assertTrue(list.getChildAt(0).findViewById(R.id.contactAvatar).performClick());
        awaitToast(str(R.string.public_require_vip));
        assertNull(shadowOf(main).getNextStartedActivity());
        finishMain(main);
    }

    @Test
    public void chatListRefusedShowsTipAfterRetries() {
        JsonObject stranger = join("chat");
        stranger.addProperty("uid", "0");
        MainActivity main = openChats(stranger);
        await(() -> main.findViewById(R.id.v_fg3_tip).getVisibility() == View.VISIBLE);
        finishMain(main);
    }

    @Test
    public void chatRoomSendsReceivesHistoryTranslatesAndPhotos() throws Exception {
        JsonObject me = join("chat"), b = join("chat");
        say(b, me, "old one");
        say(b, me, "old two");
        server.users.get(uid(me)).vip = 1;
        MainActivity main = openChats(me);
        ListView list = main.findViewById(R.id.chat_list_view);
        await(() -> list.getChildCount() == 1 && AppCache.getVip(main) == 1);
        say(b, me, "hello");
        await(() -> AppCache.getMsgCacheByFid(uid(b)).size() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        RoomActivity room = follow(main, RoomActivity.class);
        LinearLayout msgs = room.findViewById(R.id.msgLayout);
        assertEquals(1, msgs.getChildCount());
        assertMsg(msgs, 0, "hello", false);

        // pulling down loads the older history above
        pull(room.findViewById(R.id.msgScroll), 290);
        await(() -> msgs.getChildCount() == 3);
        assertMsg(msgs, 0, "old one", false);
        assertEquals("hello", AppCache.getContactById(uid(b)).getLastContent());

        // with the network down a send and a pull fail quietly, and the pull ends
        View header = ((ViewGroup) room.findViewById(R.id.msgScroll)).getChildAt(0);
        offline(() -> {
            type(room, R.id.vInput, "lost");
            click(room, R.id.vSend);
            pull(room.findViewById(R.id.msgScroll), 290);
            await(() -> header.getVisibility() == View.GONE);
        });
        assertEquals(3, msgs.getChildCount());

        type(room, R.id.vInput, "hi there");
        click(room, R.id.vSend);
        await(() -> msgs.getChildCount() == 4);
        assertMsg(msgs, 3, "hi there", true);

        click(room, R.id.vEmo);
        assertTrue(((GridLayout) room.findViewById(R.id.vEmoLayout)).getChildAt(2).performClick());
        await(() -> msgs.getChildCount() == 5);
        ImageView face = msgs.getChildAt(4).findViewById(R.id.msgFace);
        assertEquals(R.drawable.emo_3, resId(face));
        List<JsonObject> cached = AppCache.getMsgCacheByFid(uid(b));
        assertEquals("[EMO3]", cached.get(cached.size() - 1).get("content").getAsString());

        // b's message arrives through the heartbeat's broadcast
        say(b, me, "how are you");
        await(() -> msgs.getChildCount() == 6);
        assertMsg(msgs, 5, "how are you", false);

        // translating a message without coins is refused
        assertTrue(msgs.getChildAt(5).findViewById(R.id.msgTransBtn).performClick());
        pickLanguage(2);
        awaitToast(str(R.string.public_not_enough));

        // auto-translate: later sends carry the code
        server.users.get(uid(me)).coin = 1;
        click(room, R.id.vPlus);
        click(room, R.id.v_room_bottom_trans);
        pickLanguage(2);
        assertEquals("en", AppCache.getAutoTransCode());
        type(room, R.id.vInput, "later");
        click(room, R.id.vSend);
        await(() -> msgs.getChildCount() == 7);
        assertEquals("[en] later", ((TextView) msgs.getChildAt(6).findViewById(R.id.msgTrans)).getText().toString());

        click(room, R.id.vPlus);
        click(room, R.id.v_room_bottom_gift);
        assertEquals(uid(b), follow(room, StoreActivity.class).getIntent().getStringExtra("fid"));

        // a picked photo is uploaded, sent and shown; tapping it opens the viewer
        image("DCIM/Camera", "photo", 64, 48);
        click(room, R.id.vPlus);
        click(room, R.id.v_room_bottom_upload);
        PickPhotoActivity pick = follow(room, PickPhotoActivity.class);
        assertEquals(uid(b), pick.getIntent().getStringExtra("spaceFid"));
        ListView photos = pick.findViewById(R.id.v_cp_list);
        await(() -> photos.getChildCount() > 1);
        assertTrue(((ViewGroup) photos.getChildAt(0)).getChildAt(0).findViewById(R.id.v_item_pick_img).performClick());
        click(pick, R.id.v_pp_finish);
        await(() -> msgs.getChildCount() == 8);
        View img = msgs.getChildAt(7).findViewById(R.id.msgImg);
        assertEquals(View.VISIBLE, img.getVisibility());
        await(() -> img.getTag(ImageLoader.IMAGE_LOADED_ID) != null);
        assertTrue(img.performClick());
        Intent viewer = awaitStarted(room);
        assertEquals(PhotoViewer.class.getName(), viewer.getComponent().getClassName());
        assertTrue(viewer.getStringExtra("urls").startsWith("http://img.example/"));

        // opened again, the room shows what it cached, history first and sent ones on the sending side
        list.performItemClick(list.getChildAt(0), 0, 0);
        LinearLayout cachedMsgs = follow(main, RoomActivity.class).findViewById(R.id.msgLayout);
        assertEquals(8, cachedMsgs.getChildCount());
        assertMsg(cachedMsgs, 0, "old one", false);
        assertMsg(cachedMsgs, 1, "old two", false);
        assertMsg(cachedMsgs, 3, "hi there", true);
        finishMain(main);
    }

    // ---- helpers ----

    /** Posts a text from one user to another as the app does, and answers the message's time. */
    private static long say(JsonObject from, JsonObject to, String txt) {
        JsonObject res = post(from, "http://chat.example/air", "fid=" + uid(to) + "&txt=" + txt + "&url=&type=0&code=");
        return res.getAsJsonArray("msg").get(0).getAsJsonObject().get("time").getAsLong();
    }

    /** Logs the user in as LoginActivity does and opens the chat tab of MainActivity. */
    private static MainActivity openChats(JsonObject u) {
        login(u);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.third_layout);
        return main;
    }

    private static String row(JsonObject u, String content, long time, int notice) {
        return name(u) + "\n" + content + "\n" + Util4Txt.formatDt(time) + "\n" + notice + "\n";
    }

    private static boolean online(ListView list, int i) {
        return resId(list.getChildAt(i).findViewById(R.id.contactNet)) == R.drawable.presence_online;
    }

    private static void assertMsg(LinearLayout msgs, int i, String txt, boolean sent) {
        LinearLayout m = (LinearLayout) msgs.getChildAt(i);
        assertEquals(txt, ((TextView) m.findViewById(R.id.msgTxt)).getText().toString());
        assertEquals(sent ? Gravity.RIGHT : Gravity.LEFT, m.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    /** Taps a language in the translate dialog that shows. */
    private static void pickLanguage(int i) {
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        ViewGroup wrp = dlg.findViewById(R.id.v_dlg_trans_wrp);
        assertTrue(wrp.getChildAt(i).findViewById(R.id.v_item_opt_trans_txt).performClick());
    }

    /** Threads running a task of the app whose class name contains task, started during this test. */
    private Set<Thread> started(String task) {
        Set<Thread> set = new HashSet<>();
        Thread.getAllStackTraces().forEach((t, st) -> {
            for (StackTraceElement e : st) if (e.getClassName().contains(task)) set.add(t);
        });
        if (before != null) set.removeAll(before);
        return set;
    }

    /**
     * Finishing MainActivity stops Frag3's heartbeat after its current round. The pull thread would
     * end only after its 30 s sleep, pulling once more for this user: it is woken so that it ends now.
     */
    private void finishMain(MainActivity main) {
        main.finish();
        for (Thread t : started("MainActivity$Task4Pull")) t.interrupt();
        await(() -> started("Frag3$Task4Heart").isEmpty() && started("MainActivity$Task4Pull").isEmpty());
    }
}
