/*
 * Drives the member screens reached from MainActivity: picking an upgrade plan, picking or typing
 * a recharge amount, and changing the password. Upgrade and recharge both end in
 * UpgradeWebActivity, whose WebView post is caught by the PostingWebView shadow that @Config
 * registers. billingPage asserts that post and sends it again over HTTP so the returned page can
 * be checked. Each test joins a fresh user and opens the main screen as that user. Afterwards it
 * reads server.users to show which stored values the flow leaves unchanged.
 */
package com.selrilio.summer;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrilio.util.ServerCache;
import com.selrilio.util.Util4Http;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Upgrade, recharge and change password, reached from Frag4. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MemberTest.PostingWebView.class)
public class MemberTest extends AppTest {

    /** Robolectric's WebView keeps no record of postUrl; this one keeps the last url and body. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Overwritten on every postUrl call, so only the latest request is kept; both fields stay
         * null until the first call.
         */
        String postedUrl;
        byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    /** Follows to UpgradeWebActivity, checks what its WebView posts, and fetches that page as the WebView would. */
    private static String billingPage(Activity from, String args) {
        UpgradeWebActivity web = follow(from, UpgradeWebActivity.class);
        // Shadow.extract finds a PostingWebView here because @Config installs that shadow for
        // every WebView in these tests.
        PostingWebView view = Shadow.extract(web.findViewById(R.id.web_upgrade));
        String url = ServerCache.web_root + "home/bill.jsp";
        assertEquals(url, view.postedUrl);
        assertEquals("args=" + args, new String(view.postedData));
        // The WebView carries the login as a cookie for the bill url, and it must equal the cached
        // tok value.
        String cookie = CookieManager.getInstance().getCookie(url);
        assertEquals("tok=" + AccountTest.cache("tok"), cookie);
        // postUrl is only recorded, never loaded, so the web screen is closed and the recorded
        // body and checked cookie are posted again to get the page text.
        web.finish();
        return new Util4Http().post4String(url, new String(view.postedData), cookie);
    }

    /** Which rows of the package lists show the checked mark, e.g. "01000". */
    private static String checks(ViewGroup rows, int checkId) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // A row counts as marked only when its check view shows the pick_check drawable; any
            // other drawable gives 0.
            sb.append(resId(rows.getChildAt(i).findViewById(checkId)) == R.drawable.pick_check ? 1 : 0);
        }
        return sb.toString();
    }

    @Test
    public void upgradeOpensBillingPageAndUserStaysUnpaid() {
        JsonObject u = join("mbu");
        String name = name(u), uid = uid(u);
        MainActivity main = MainTest.openMe(u);
        click(main, R.id.upgrade);
        UpgradeActivity up = follow(main, UpgradeActivity.class);
        ViewGroup vip = (ViewGroup) up.findViewById(R.id.v_vip_wrp_1);
        ViewGroup svip = (ViewGroup) up.findViewById(R.id.v_vip_wrp_2);
        assertEquals("1 month(s)\n30$\n3 month(s)\nSave 22 %\n70$\n6 month(s)\nSave 41 %\n100$\n"
                + "12 month(s)\nSave 53 %\n180$\n", texts(vip));
        assertEquals("1 month(s)\n100$\n3 month(s)\nSave 15 %\n260$\n6 month(s)\nSave 21 %\n460$\n"
                + "12 month(s)\nSave 33 %\n860$\n", texts(svip));
        // On open, row 1 of the first list is marked and nothing in the second; the space only
        // separates the two lists.
        assertEquals("0100 0000", checks(vip, R.id.v_uv_check) + " " + checks(svip, R.id.v_uv_check));
        assertTrue(svip.getChildAt(2).performClick());
        // Tapping row 2 of the second list moves the single mark across lists and clears the first
        // list.
        assertEquals("0000 0010", checks(vip, R.id.v_uv_check) + " " + checks(svip, R.id.v_uv_check));

        click(up, R.id.btn_upgrade);
        // The args carry the picked plan: row 2 of the second list reads 6 month(s), giving 6,
        // then s, then the uid.
        String page = billingPage(up, "6|s|" + uid);
        assertTrue(page, page.contains("User: " + name) && page.contains("Status: unpaid"));
        // Opening the billing page does not change the user's vip level.
        assertEquals(0, server.users.get(uid).vip);
        main.finish();
    }

    @Test
    public void rechargeOpensBillingPageOnlyOverTen() {
        JsonObject u = join("mbr");
        String uid = uid(u);
        // Set on the server before the main screen opens, then awaited in the cache, so the
        // recharge screen shows the pulled balance.
        server.users.get(uid).coin = 7;
        MainActivity main = MainTest.openMe(u);
        await(() -> "7".equals(AccountTest.cache("coin")));
        click(main, R.id.recharge);
        RechargeActivity rc = follow(main, RechargeActivity.class);
        assertEquals("7", ((TextView) rc.findViewById(R.id.v_ur_balance)).getText().toString());
        ViewGroup amounts = (ViewGroup) rc.findViewById(R.id.v_ur_wrp);
        assertEquals("$30\n$50\n$100\n$300\n$500\n", texts(amounts));
        assertEquals("01000", checks(amounts, R.id.v_pr_check));
        // Row 3 is $300, which becomes the first field of the billing args.
        assertTrue(amounts.getChildAt(3).performClick());
        click(rc, R.id.btn_recharge);
        assertTrue(billingPage(rc, "300|r|" + uid).contains("Status: unpaid"));

        click(rc, R.id.v_ur_input);
        // Tapping the typed-amount field clears every preset mark.
        assertEquals("00000", checks(amounts, R.id.v_pr_check));
        type(rc, R.id.v_ur_input, "10");
        click(rc, R.id.btn_recharge);
        // 10 is refused with a toast and no activity starts; 11 below passes, so a typed amount
        // must be above 10.
        awaitToast(">10");
        assertNull(shadowOf(rc).getNextStartedActivity());
        type(rc, R.id.v_ur_input, "11");
        click(rc, R.id.btn_recharge);
        billingPage(rc, "11|r|" + uid);
        // Coins stay at 7: showing the billing page credits nothing.
        assertEquals(7, server.users.get(uid).coin);
        main.finish();
    }

    private static int loginCode(String name, String pass) {
        // Uri.encode keeps the + and & in a password from being read as a space and a field
        // separator in the form body.
        String res = new Util4Http().post4String(ServerCache.web_root + "guest/login", "name=" + name + "&pass=" + Uri.encode(pass));
        return JsonParser.parseString(res).getAsJsonObject().get("code").getAsInt();
    }

    @Test
    public void passwordNeedsSixAndSameTwice() {
        JsonObject u = join("mbp");
        String name = name(u), uid = uid(u);
        MainActivity main = MainTest.openMe(u);
        click(main, R.id.v_fg4_pass);
        PassActivity pass = follow(main, PassActivity.class);
        type(pass, R.id.v_pass_input_1, "abc12");
        type(pass, R.id.v_pass_input_2, "abc12");
        click(pass, R.id.v_pass_finish);
        // abc12 has five characters and is refused for its format, even though both fields match.
        awaitToast(str(R.string.pwd_format_pwd));
        type(pass, R.id.v_pass_input_1, "Sun+Moon&9");
        type(pass, R.id.v_pass_input_2, "newpass2");
        click(pass, R.id.v_pass_finish);
        awaitToast(str(R.string.pwd_not_same));
        // settle lets pending work run before the stored password is checked, so a request sent
        // after the mismatch would show here.
        settle(300);
        assertEquals("secret1", server.users.get(uid).pass);

        type(pass, R.id.v_pass_input_2, "Sun+Moon&9");
        // Without a network the change fails with the net error toast, and the screen stays open
        // for the retry below.
        offline(() -> {
            click(pass, R.id.v_pass_finish);
            awaitToast(str(R.string.public_error_net));
        });
        click(pass, R.id.v_pass_finish);
        awaitToast("ok");
        assertTrue(pass.isFinishing());
        // Login on the server now accepts the new password (code 1) and refuses the old one (code
        // 0).
        assertEquals(1, loginCode(name, "Sun+Moon&9"));
        assertEquals(0, loginCode(name, "secret1"));
        main.finish();
    }
}
