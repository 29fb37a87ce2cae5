package com.selrilio.summer;

import android.app.Dialog;
import android.widget.DatePicker;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrilio.util.AppCache;
import com.selrilio.util.ServerCache;
import com.selrilio.util.Util4Http;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, register and log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {
    /** Logs in on the login screen and returns the MainActivity it opens. */
    static MainActivity login(String name, String pass) {
        // Built with setup(), so the views exist before text is typed into them.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.editName, name);
        type(login, R.id.editPwd, pass);
        click(login, R.id.btn4login);
        // follow waits for the next started activity and fails unless it is MainActivity.
        return follow(login, MainActivity.class);
    }

    /** Whether the server takes tok as uid's token on an action request. */
    static boolean tokenWorks(String uid, String tok) {
        String res = new Util4Http().post4String(ServerCache.web_root + "action/home/pull", "clientId=" + uid, "tok=" + tok);
        // Only code 1 in the JSON reply counts as accepted.
        return JsonParser.parseString(res).getAsJsonObject().get("code").getAsInt() == 1;
    }

    static String cache(String key) {
        // The logout test expects null here once the token is removed.
        return AppCache.readCache(RuntimeEnvironment.getApplication(), key);
    }

    @Test
    public void loginSavesUserAndWrongPasswordStays() {
        // join sets password secret1 and gender 2, the values the cache checks below expect.
        JsonObject u = join("acl");
        String name = name(u), uid = uid(u);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.editName, name);
        type(login, R.id.editPwd, "wrong1");
        click(login, R.id.btn4login);
        // A wrong password shows the error toast, leaves the screen open and starts nothing.
        awaitToast(str(R.string.login_error));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());

        type(login, R.id.editPwd, "secret1");
        click(login, R.id.btn4login);
        MainActivity main = follow(login, MainActivity.class);
        assertEquals(uid, cache("uid"));
        assertEquals(name, cache("name"));
        assertEquals("secret1", cache("pwd"));
        assertEquals("2", cache("gender"));
        // join set no avatar, so the cached avatar is the empty string.
        assertEquals("", cache("avatar"));
        assertTrue(tokenWorks(uid, cache("tok")));
        main.finish();

        // A fresh login screen fills both fields from the cache.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(name, ((TextView) again.findViewById(R.id.editName)).getText().toString());
        assertEquals("secret1", ((TextView) again.findViewById(R.id.editPwd)).getText().toString());
    }

    @Test
    public void registerChecksEachFieldAndTakenNameOrMail() {
        String name = "acr" + System.nanoTime();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.btn4register);
        RegisterActivity reg = follow(login, RegisterActivity.class);
        // The checks run in the order name, mail, password, birth: each step fixes one field and
        // expects the next field's error.
        click(reg, R.id.v_reg_finish);
        awaitToast(str(R.string.reg_error_name));
        type(reg, R.id.v_reg_name, name);
        type(reg, R.id.v_reg_mail, "no-mail");
        click(reg, R.id.v_reg_finish);
        awaitToast(str(R.string.reg_error_mail));
        type(reg, R.id.v_reg_mail, name + "@mail.example");
        type(reg, R.id.v_reg_pwd, "ab");
        click(reg, R.id.v_reg_finish);
        awaitToast(str(R.string.reg_error_pwd));
        type(reg, R.id.v_reg_pwd, "secret2");
        click(reg, R.id.v_reg_finish);
        awaitToast(str(R.string.reg_error_birth));
        // A validation error must not send a request; waiting gives any request that did start
        // time to show its loading dialog.
        settle(300);
        assertNull(ShadowDialog.getLatestDialog()); // no loading dialog: nothing was sent

        click(reg, R.id.v_reg_birth);
        Dialog dlg = ShadowDialog.getLatestDialog();
        ((DatePicker) dlg.findViewById(R.id.v_dlg_date_picker)).updateDate(1991, 3, 9);
        assertTrue(dlg.findViewById(R.id.v_dlg_date_ok).performClick());
        // updateDate takes a zero-based month, so month 3 shows as April.
        assertEquals("1991-04-09", ((TextView) reg.findViewById(R.id.v_reg_birth)).getText().toString());
        ((TextView) reg.findViewById(R.id.v_reg_gender_2)).performClick();
        // With the second gender option picked, the form is now complete and is sent.
        click(reg, R.id.v_reg_finish);
        MainActivity main = follow(reg, MainActivity.class);
        String uid = AppCache.getUid();
        standin.User u = server.users.get(uid);
        assertEquals(name, u.name);
        assertEquals("1991-04-09", u.birth);
        assertEquals(2, u.gender);
        assertEquals(uid, cache("uid"));
        assertTrue(tokenWorks(uid, AppCache.getTok()));
        main.finish();

        // A new screen reuses the name with a new mail, then a new name with the used mail; each
        // clash gets its own toast and keeps the screen open.
        RegisterActivity reg2 = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(reg2, R.id.v_reg_name, name);
        type(reg2, R.id.v_reg_mail, "x" + name + "@mail.example");
        type(reg2, R.id.v_reg_pwd, "secret2");
        ((TextView) reg2.findViewById(R.id.v_reg_birth)).setText("1991-04-09");
        // The birth date is set on the view directly, without the picker.
        click(reg2, R.id.v_reg_finish);
        awaitToast(str(R.string.reg_exist_2));
        type(reg2, R.id.v_reg_name, "x" + name);
        type(reg2, R.id.v_reg_mail, name + "@mail.example");
        click(reg2, R.id.v_reg_finish);
        awaitToast(str(R.string.reg_exist_4));
        assertFalse(reg2.isFinishing());
    }

    @Test
    public void logoutClearsTokenAndNextStartOpensLogin() {
        MainActivity main = login(name(join("aco")), "secret1");
        // The fourth tab holds the exit button.
        click(main, R.id.fourth_layout);
        click(main, R.id.exit);
        follow(main, LoginActivity.class);
        assertTrue(main.isFinishing());
        // Logout removes the token from the cache.
        assertNull(cache("tok"));
        // With no token cached, a new splash screen goes to LoginActivity.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        follow(splash, LoginActivity.class);
    }
}
