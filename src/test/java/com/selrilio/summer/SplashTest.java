/*
 * Starts SplashActivity with and without a cached login token and checks which screen it opens
 * next.
 */
package com.selrilio.summer;

import com.selrilio.util.AppCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SplashTest extends AppTest {

    @Test
    public void withoutTokenOpensLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With no tok cached, the splash moves on to LoginActivity.
        follow(splash, LoginActivity.class);
    }

    @Test
    public void withTokenReloadsUserAndOpensMain() {
        AppCache.writeCache(RuntimeEnvironment.getApplication(), "tok", "t1");
        AppCache.writeCache(RuntimeEnvironment.getApplication(), "uid", "7");
        AppCache.writeCache(RuntimeEnvironment.getApplication(), "gender", "2");
        // tok, uid and gender are written before setup because the splash reads them while
        // starting.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), awaitStarted(splash).getComponent().getClassName());
        // Once main has started, the AppCache getters return the values written above.
        assertEquals("7", AppCache.getUid());
        assertEquals(2, AppCache.getGender());
    }
}
