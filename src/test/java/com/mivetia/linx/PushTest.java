/*
 * Follows pushes through MyFirebaseMessagingService into a running MainActivity. A message event
 * makes the web app refresh its alerts, a later intent carrying moveto moves the page, and a
 * new-token event replaces MainActivity.tokenandro.
 */
package com.mivetia.linx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static void deliver(Intent push) {
        // startCommand hands the intent to onStartCommand, which dispatches on its action; the
        // idle afterwards runs what the service posted to the main looper before the test checks
        // anything.
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPushRefreshesTheAlertsAndAMovetoIntentMovesThePage() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, Phone.launcher()).setup();
        MainFragment fragment = Phone.fragment(app.get());

        deliver(new Intent(FirebaseMessagingService.MESSAGING_EVENT)
                .putExtra("moveto", "alerts/12").putExtra("title", "Hall B").putExtra("body", "The talk starts now"));
        assertEquals("javascript:refreshalerts()", shadowOf(fragment.webView1).getLastLoadedUrl());

        // A moveto extra that arrives as a new intent becomes movetopagefromapp with the value
        // unchanged.
        app.newIntent(new Intent().putExtra("moveto", "alerts/12"));
        assertEquals("javascript:movetopagefromapp('alerts/12')", shadowOf(fragment.webView1).getLastLoadedUrl());

        // With neither title nor body there is no notification, and the alerts are still
        // refreshed.
        deliver(new Intent(FirebaseMessagingService.MESSAGING_EVENT).putExtra("moveto", "alerts/13"));
        assertEquals("javascript:refreshalerts()", shadowOf(fragment.webView1).getLastLoadedUrl());

        deliver(new Intent(FirebaseMessagingService.NEW_TOKEN).putExtra("token", "token-from-the-push-host"));
        // tokenandro is static, so the new value can be read without going through the activity.
        assertEquals("token-from-the-push-host", MainActivity.tokenandro);
    }
}
