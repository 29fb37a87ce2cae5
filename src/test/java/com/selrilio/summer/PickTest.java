package com.selrilio.summer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.selrilio.util.AppCache;
import com.selrilio.util.Util4Http;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PickTest extends AppTest {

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

    @Before
    public void emptyLibrary() {
        Media.images.clear();
        Robolectric.setupContentProvider(Media.class, "media");
    }

    @Test
    public void picksUpToTheLimitCameraFirst() throws Exception {
        String s1 = image("Pictures/Screenshots", "s1", 200, 100), s2 = image("Pictures/Screenshots", "s2", 200, 100);
        String c1 = image("DCIM/Camera", "c1", 100, 200), c2 = image("DCIM/Camera", "c2", 100, 200);
        image("Pictures/Screenshots", "s3", 200, 100);
        // the picker as the feed editor opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PickPhotoActivity.class);
        intent.putExtra("pickTotal", 4);
        PickPhotoActivity pick = Robolectric.buildActivity(PickPhotoActivity.class, intent).setup().get();
        ListView list = pick.findViewById(R.id.v_cp_list);
        await(() -> list.getChildCount() >= 2);
        assertEquals(c1, cell(list, 0).getTag());
        assertEquals(c2, cell(list, 1).getTag());
        TextView info = pick.findViewById(R.id.v_pp_info);
        for (int i = 0; i < 4; i++) {
            assertTrue(cell(list, i).performClick());
            assertEquals("(" + (i + 1) + "/4)", info.getText().toString());
        }
        assertTrue(cell(list, 4).performClick());
        awaitToast(str(R.string.public_pick_most).replace("5", "4"));
        assertEquals("(4/4)", info.getText().toString());

        click(pick, R.id.v_pp_finish);
        assertTrue(pick.isFinishing());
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
        assertEquals(3, pick.getIntent().getIntExtra("mode", 0));
        ListView list = pick.findViewById(R.id.v_cp_list);
        await(() -> list.getChildCount() >= 1);
        assertTrue(cell(list, 0).performClick());
        ClipActivity clip = follow(pick, ClipActivity.class);
        assertEquals(photo, clip.getIntent().getStringExtra("uri"));
        ImageView frame = clip.findViewById(R.id.v_clip_img);
        await(() -> frame.getDrawable() != null);

        click(clip, R.id.v_clip_finish);
        await(clip::isFinishing);
        String avatar = server.users.get(uid(me)).avatar;
        assertEquals(avatar, shadowOf(clip).getResultIntent().getStringExtra("avatar"));
        assertEquals(avatar, AppCache.readCache(clip, "avatar"));
        // the clipped avatar is square
        BufferedImage saved = ImageIO.read(new Util4Http().get4Stream(avatar));
        assertEquals(saved.getWidth(), saved.getHeight());

        shadowOf(pick).receiveResult(clip.getIntent(), shadowOf(clip).getResultCode(), shadowOf(clip).getResultIntent());
        assertTrue(pick.isFinishing());
        shadowOf(space).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        ImageView vAvatar = space.findViewById(R.id.spaceAvatar);
        assertEquals(avatar, vAvatar.getTag());
        await(() -> shadowOf(vAvatar.getDrawable()).getCreatedFromResId() == -1);
        space.finish();
    }

    /** The n-th image cell of the picker's grid. */
    private static View cell(ListView list, int n) {
        ViewGroup row = (ViewGroup) list.getChildAt(n / 3);
        return row.getChildAt(n % 3).findViewById(R.id.v_item_pick_img);
    }

    /** Writes a JPEG into the device's storage and adds it to the library; returns its path. */
    private static String image(String folder, String name, int w, int h) throws Exception {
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
}
