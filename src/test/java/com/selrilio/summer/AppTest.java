package com.selrilio.summer;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrilio.util.AppCache;
import com.selrilio.util.ServerCache;
import com.selrilio.util.Util4Http;
import com.selrilio.util.Util4Upload;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.ServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the server stand-in as the JVM's proxy, its users, waiting for the app's
 * background work, and following the activities that a screen starts.
 */
public abstract class AppTest {
    protected static ServerStandIn server;

    /** The device's image library as the media store answers it: each image's file and bucket. */
    public static class Media extends ContentProvider {
        static final List<String[]> images = new ArrayList<>();

        @Override public boolean onCreate() {
            return true;
        }

        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            for (String[] image : images) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    row[i] = MediaStore.Images.Media.DATA.equals(columns[i]) ? image[0]
                            : MediaStore.Images.Media.BUCKET_DISPLAY_NAME.equals(columns[i]) ? image[1] : null;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override public String getType(Uri uri) {
            return null;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @BeforeClass
    public static void startServer() {
        if (server == null) {
            server = ServerStandIn.start(0);
            server.useAsProxy();
        }
    }

    @Before
    public void forgetUser() {
        AppCache.setUid(null);
        AppCache.setTok(null);
        AppCache.stopWork();
    }

    @Before
    public void emptyLibrary() {
        Media.images.clear();
        Robolectric.setupContentProvider(Media.class, "media");
    }

    /** A new user made through the stand-in's guest/join: uid, tok, name, gender, avatar. */
    public static JsonObject join(String prefix) {
        String name = prefix + System.nanoTime();
        JsonObject u = post(null, "guest/join", "n=" + name + "&p=secret1&e=" + name + "@mail.example&b=1990-05-07&g=2");
        assertEquals(1, u.get("code").getAsInt());
        return u;
    }

    /** The user's id on the server. */
    public static String uid(JsonObject u) {
        return u.get("uid").getAsString();
    }

    /** The user's name as joined. */
    public static String name(JsonObject u) {
        return u.get("name").getAsString();
    }

    /** Keeps u in the app's cache as LoginActivity does. */
    public static void login(JsonObject u) {
        AppCache.setUid(uid(u));
        AppCache.setTok(u.get("tok").getAsString());
        AppCache.setGender(u.get("gender").getAsInt());
        for (String key : new String[]{"uid", "tok", "gender", "name", "avatar"}) {
            AppCache.writeCache(RuntimeEnvironment.getApplication(), key, u.get(key).getAsString());
        }
    }

    /** A request to path under the web root, or to a full url, made as u (null: as a guest). */
    public static JsonObject post(JsonObject u, String path, String args) {
        String res = new Util4Http(30).post4String((path.startsWith("http") ? "" : ServerCache.web_root) + path,
                args + (u == null ? "" : "&clientId=" + uid(u)), u == null ? null : "tok=" + u.get("tok").getAsString());
        return JsonParser.parseString(res).getAsJsonObject();
    }

    /** Runs the main looper until cond holds, while background threads do their work. */
    public static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits a while for the work under way and runs what it posts. */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        await(() -> System.currentTimeMillis() > end);
    }

    public static Intent awaitStarted(Activity from) {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The activity that from starts next, created as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent intent = awaitStarted(from);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    public static void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    public static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    public static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Every text that shows in the view tree, one per line. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                sb.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    sb.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return sb.toString();
    }

    /** The user's space, opened as a list row or Frag4 opens it, once its profile shows. */
    public static SpaceActivity space(JsonObject user) {
        JsonObject jUser = new JsonObject();
        jUser.addProperty("id", uid(user));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpaceActivity.class);
        intent.putExtra("user", jUser.toString());
        SpaceActivity space = Robolectric.buildActivity(SpaceActivity.class, intent).setup().get();
        await(() -> space.findViewById(R.id.activity_space).getVisibility() == View.VISIBLE);
        return space;
    }

    /** Writes a JPEG into the device's storage and adds it to the library; returns its path. */
    public static String image(String folder, String name, int w, int h) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File file = new File(dir, name + ".jpg");
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(new Color(name.hashCode() & 0xffffff));
        g.fillRect(0, 0, w, h);
        ImageIO.write(img, "jpg", file);
        String bucket = folder.substring(folder.lastIndexOf('/') + 1);
        Media.images.add(new String[]{file.getPath(), bucket});
        return file.getPath();
    }

    public static byte[] jpeg(int color) {
        Bitmap b = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    public static String upload(int color) {
        return Util4Upload.getInstance().uploadOne(jpeg(color)).get("url").getAsString();
    }

    /** Uploads a plain image and makes it the user's avatar (which also puts it in the album); returns its url. */
    public static String setAvatar(JsonObject u, int color) {
        JsonObject ack = post(u, "action/photo/avatar", "data=" + Uri.encode("url=" + upload(color) + "&x=0&y=0&w=40"));
        assertEquals(1, ack.get("code").getAsInt());
        return ack.getAsJsonObject("data").get("avatar").getAsString();
    }

    public static int resId(View imageView) {
        return shadowOf(((ImageView) imageView).getDrawable()).getCreatedFromResId();
    }

    /** Runs run with the app's requests sent to a closed port, as when the network is down. */
    public static void offline(Runnable run) {
        String port = System.getProperty("http.proxyPort");
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        try {
            run.run();
        } finally {
            System.setProperty("http.proxyPort", port);
            System.setProperty("https.proxyPort", port);
        }
    }

    /** A finger pulling the layout down (dy > 0) or up (dy < 0). */
    public static void pull(View layout, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f, y = layout.getHeight() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + dy, 0));
    }
}
