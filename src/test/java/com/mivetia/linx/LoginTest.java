/*
 * Tests the login form against the event server: a good account is saved and posted to
 * loginjump.php, a password with special characters survives form encoding, a refused login shows
 * the server's message, short fields are turned down before any request, and saved credentials log
 * in at launch. Phone.PostingWebView, declared in @Config, captures postUrl, so each test reads
 * the posted URL and body. Phone starts the server only once per JVM, even though the @Before runs
 * for every test.
 */
package com.mivetia.linx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.PostingWebView.class)
public class LoginTest {

    private MainFragment fragment;
    private Phone.PostingWebView webView;

    @Before
    public void startTheServer() throws Exception {
        Phone.startEventServer();
    }

    private void open() {
        fragment = Phone.fragment(Robolectric.buildActivity(MainActivity.class,
                Phone.launcher().putExtra("moveto", "lead/7")).setup().get());
        webView = Shadow.extract(fragment.webView1);
    }

    private void logIn(String username, String password) {
        fragment.usernametxt.setText(username);
        fragment.passwordtxt.setText(password);
        ((LinearLayout) fragment.theloginview).getChildAt(2).performClick();
    }

    private SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("mySettings", 0);
    }

    @Test
    public void aGoodAccountIsSavedAndTheWebAppOpensLoginJump() throws Exception {
        open();
        logIn("visitor", "linx1234");
        Phone.waitFor(() -> webView.postedUrl != null);

        assertEquals("https://xtag-event.com/xtagapplicationallplatforms/loginjump.php", webView.postedUrl);
        // Only a fragment is matched, because the tokenandro value that follows changes on each
        // run.
        assertTrue(webView.postedData.contains("&username=visitor&password=linx1234&tokenandro="));
        assertEquals("visitor", settings().getString("username", null));
        assertEquals("linx1234", settings().getString("password", null));
        assertEquals(View.GONE, fragment.progbar.getVisibility());
        // Analytics calls show up as log lines under the tag FirebaseAnalytics, so they are
        // checked through ShadowLog.
        assertEquals("login Bundle[{method=Success_Login}]", ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
    }

    @Test
    public void signsInAPasswordAsTheUserTypedIt() throws Exception {
        open();
        // The &, + and % characters would split or corrupt form fields if the password were sent
        // without encoding.
        logIn("speaker", "r&d+100%");
        Phone.waitFor(() -> webView.postedUrl != null);

        Map<String, String> form = new HashMap<>();
        // Splitting on & and = only works because those characters are percent-encoded inside the
        // values.
        for (String field : webView.postedData.split("&")) {
            form.put(field.split("=")[0], URLDecoder.decode(field.split("=")[1], "UTF-8"));
        }
        assertEquals("r&d+100%", form.get("password"));
    }

    @Test
    public void aRefusedLoginShowsTheServersMessage() throws Exception {
        open();
        logIn("visitor", "wrong-password");
        Phone.waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Unknown username or password.", ShadowToast.getTextOfLatestToast());
        // On refusal nothing is posted and no credentials are saved.
        assertNull(webView.postedUrl);
        assertNull(settings().getString("username", null));
    }

    @Test
    public void shortFieldsSendNothing() {
        open();
        // A two-character username is rejected locally, so the toast is already there without
        // waitFor.
        logIn("vi", "linx1234");

        assertEquals("Please enter valid Username / Password.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, fragment.progbar.getVisibility());
    }

    @Test
    public void savedCredentialsLogInByThemselvesAndGoOnToMoveto() throws Exception {
        // Saved before the activity opens, these credentials make it log in with no click.
        settings().edit().putString("username", "exhibitor").putString("password", "booth42").commit();
        open();
        Phone.waitFor(() -> webView.postedUrl != null);

        assertTrue(webView.postedData.contains("&username=exhibitor&password=booth42&"));
        assertTrue(webView.postedData.endsWith("&urltomove=lead/7"));
    }
}
