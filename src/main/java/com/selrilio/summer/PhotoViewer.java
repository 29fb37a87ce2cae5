/*
 * A full-screen photo pager. The intent gives a comma-separated list of image URLs, a starting
 * index and, optionally, a matching comma-separated list of photo ids. Each page is a zoomable
 * PhotoView loaded through ImageLoader, and a tap on any photo closes the viewer. When ids are
 * given, a remove button deletes the photo on the current page through RmPhotoTask; once the
 * server confirms, parseRm shrinks both arrays and rebuilds the pager.
 */
package com.selrilio.summer;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrilio.util.AppCache;
import com.selrilio.util.ImageLoader;
import com.selrilio.util.ServerCache;
import com.selrilio.util.Util4Http;
import com.selrilio.util.Util4Txt;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoViewer extends AppCompatActivity {

    private String[] urlArr;
    private String[] idArr;
    private int photoTotal = 0;
    /**
     * Index of the page on screen. The page listener keeps it in step, and it picks the id to
     * remove.
     */
    private int curPos = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_viewer);

        // A string with no comma gives a single page.
        urlArr = getIntent().getStringExtra("urls").split(",");
        curPos = getIntent().getIntExtra("focusPos", 0);
        initPager();
        initRm();
    }

    /**
     * Called again after each removal, so it rereads photoTotal from the current array and
     * installs a new adapter and listener. The indicator is one-based: position 0 of 4 reads "1 /
     * 4".
     */
    private void initPager() {
        ViewPager mViewPager = (ViewPager) findViewById(R.id.view_pager);
        final TextView vPInf = (TextView) findViewById(R.id.v_pv_info);
        photoTotal = urlArr.length;
        vPInf.setText((curPos + 1) + " / " + photoTotal);
        mViewPager.setAdapter(new SamplePagerAdapter(urlArr, new ImageLoader(null, getBaseContext())));
        mViewPager.setCurrentItem(curPos);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                curPos = position;
                vPInf.setText((position + 1) + " / " + photoTotal);
            }
        });
    }

    private void initRm() {
        View vRm = findViewById(R.id.v_pv_rm);
        String ids = getIntent().getStringExtra("ids");
        // idArr must line up with urlArr index by index, because the button removes idArr[curPos],
        // taken to be the id of the photo on screen.
        if (ids != null) {
            idArr = ids.split(",");
            vRm.setVisibility(View.VISIBLE);
            vRm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new RmPhotoTask().execute(idArr[curPos]);
                }
            });
        } else
            vRm.setVisibility(View.GONE);
    }

    /**
     * Runs only after the server confirms removal. It copies every entry except the one with the
     * removed id into arrays one shorter, then steps back one page. Example: 4 photos at position
     * 2 leave 3 at position 1; position 0 stays 0. The pager is rebuilt because the old
     * adapter still holds the old array; with no photo left the viewer closes.
     */
    private void parseRm(String pid) {
        String[] newUrlArr = new String[photoTotal - 1];
        String[] newIdArr = new String[photoTotal - 1];
        for (int i = 0, j = 0; i < urlArr.length; i++) {
            if (!idArr[i].equals(pid)) {
                newUrlArr[j] = urlArr[i];
                newIdArr[j++] = idArr[i];
            }
        }
        curPos = Math.max(curPos - 1, 0);
        urlArr = newUrlArr;
        idArr = newIdArr;

        if (urlArr.length == 0) finish();
        else initPager();
    }

    private class SamplePagerAdapter extends PagerAdapter {

        private String[] urls;
        private ImageLoader imageLoader;

        SamplePagerAdapter(String[] urls, ImageLoader imageLoader) {
            this.urls = urls;
            this.imageLoader = imageLoader;
        }

        @Override
        public int getCount() {
            return urls.length;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // A new PhotoView is made for every page the pager asks for and is removed again in
            // destroyItem. Before loading, the URL is passed through Util4Txt.formatPicUrl with
            // "PO".
            PhotoView photoView = new PhotoView(container.getContext());
            imageLoader.loadOneImage(Util4Txt.formatPicUrl(urls[position], "PO"), 0, photoView);
            container.addView(photoView, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    finish();
                }
            });
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself, so a page matches its key by identity.
            return view == object;
        }
    }

    private class RmPhotoTask extends AsyncTask<String, Void, String> {
        /** The id of the photo to remove, the task's parameter. */
        private String pid;

        @Override
        protected String doInBackground(String... params) {
            Util4Http http = new Util4Http(30);
            // Stored on the task so that onPostExecute, which gets only the response, knows which
            // photo was removed.
            pid = params[0];
            String para = "pid=" + pid + "&clientId=" + AppCache.getUid();
            String res = http.post4String(ServerCache.web_root + "action/photo/remove", para, "tok=" + AppCache.getTok());
            System.out.println("***************" + res);
            return res;
        }

        @Override
        protected void onPostExecute(String s) {
            // A null response does nothing. Code 1 updates the arrays before the "OK" toast, and
            // any other code or an answer that cannot be parsed shows the network error text.
            if (s != null) {
                try {
                    JsonObject o = new JsonParser().parse(s).getAsJsonObject();
                    if (o.get("code").getAsInt() == 1) {
                        parseRm(pid);
                        Util4Txt.toast(getBaseContext(), "OK");
                    } else
                        Util4Txt.toast(getBaseContext(), getString(R.string.public_error_net));
                } catch (Exception e) {
                    e.printStackTrace();
                    Util4Txt.toast(getBaseContext(), getString(R.string.public_error_net));
                }
            }
        }

    }
}
