package com.mivetia.linx;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test: starts the event server's stand-in, launches MainActivity under Robolectric as the
 * phone's launcher does, and prints what the screen shows. A username and password given as arguments are
 * saved first, as an earlier login would have left them, so that the app logs in by itself.
 * mvn -q test-compile exec:exec@start [-Dstart.args="visitor linx1234"]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.PostingWebView.class)
public class Start {

    public static void main(String[] args) {
        System.setProperty("linx.start.account", String.join(" ", args));
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Phone.startEventServer();
        String[] account = System.getProperty("linx.start.account").trim().split("\\s+");
        if (account.length == 2) {
            RuntimeEnvironment.getApplication().getSharedPreferences("mySettings", 0).edit()
                    .putString("username", account[0]).putString("password", account[1]).commit();
        }
        MainFragment fragment = Phone.fragment(Robolectric.buildActivity(MainActivity.class, Phone.launcher()).setup().get());
        Phone.PostingWebView webView = Shadow.extract(fragment.webView1);
        if (account.length == 2) {
            Phone.waitFor(() -> webView.postedUrl != null || ShadowToast.getLatestToast() != null);
        }

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert != null) {
            System.out.println("Alert: " + shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage());
        }
        if (webView.postedUrl != null) {
            System.out.println("Web app: " + webView.postedUrl + " (posted " + webView.postedData + ")");
        } else if (fragment.theloginview.getVisibility() == View.VISIBLE) {
            System.out.println("Login form: Username [" + fragment.usernametxt.getText() + "], Password ["
                    + fragment.passwordtxt.getText() + "], [Login]"
                    + (fragment.progbar.getVisibility() == View.VISIBLE ? ", progress showing" : ""));
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
