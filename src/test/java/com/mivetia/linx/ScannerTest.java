/*
 * Tests the QR scanner that the web app starts: the camera permission request,
 * CaptureActivityPortrait's screen, and how a scan result is handled. An xtagqr lead code and any
 * other code each produce their own page call and batch entry, and a code that is too short is
 * refused. scan fakes the scanner's answer by returning RESULT_OK with SCAN_RESULT to the
 * activity.
 */
package com.mivetia.linx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(MainActivity.class, Phone.launcher()).setup().get();
        webView = Phone.fragment(activity).webView1;
        client = shadowOf(webView).getWebViewClient();
        // Clears activities started during setup, so getNextStartedActivity returns the scanner
        // launch.
        shadowOf(activity).clearNextStartedActivities();
    }

    /** Opens the scanner from the web app, with the camera allowed, and hands back what it read. */
    private void scan(String link, String code) {
        // Granted before the link is loaded, since without it the app only requests the
        // permission, as the first test shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        client.shouldOverrideUrlLoading(webView, link);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code));
    }

    @Test
    public void theCameraIsAskedForThenTheScannerOpensAndCloses() {
        // Without the permission, this first link only requests CAMERA and no scanner is started.
        client.shouldOverrideUrlLoading(webView, "xtagqr://qrnow");
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        client.shouldOverrideUrlLoading(webView, "xtagqr://qrnow");
        Intent scanner = shadowOf(activity).getNextStartedActivity();
        assertEquals(CaptureActivityPortrait.class.getName(), scanner.getComponent().getClassName());

        CaptureActivityPortrait capture = Robolectric.buildActivity(CaptureActivityPortrait.class, scanner).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, capture.getRequestedOrientation());
        assertEquals(View.VISIBLE, capture.scanText.getVisibility());
        assertEquals(View.GONE, capture.coveropacity.getVisibility());
        capture.scanButton.performClick();
        assertTrue(capture.isFinishing());
    }

    @Test
    public void anXtagqrLeadGoesToTheBatchAndToMovepagelead() throws Exception {
        scan("xtagqr://xtaglead", "xtagqr:#!/lead.EXPO26.77");

        // The page call gets the code from lead. onward, and the batch is named after the second
        // part, EXPO26.
        assertEquals("javascript:movepagelead('lead.EXPO26.77')", shadowOf(webView).getLastLoadedUrl());
        // The timestamp is 19 characters of digits, dashes, spaces and colons.
        assertTrue(Phone.read(Phone.batch(activity, "qrcodes_EXPO26.xtagqr")).matches("\\{\"xtagqr:#!/lead.EXPO26.77\":\\{\"timestamp\":\"[-0-9 :]{19}\"}}\n"));
    }

    @Test
    public void anotherCodeGoesAsCodenfc() throws Exception {
        scan("xtagqr://qrnow", "BADGE+4411");

        // the WebView percent-decodes a javascript: URL before it runs it
        assertEquals("javascript:movetopagefromapp('codenfc.BADGE%2B4411')", Uri.decode(shadowOf(webView).getLastLoadedUrl()));
        // The + is stored percent-encoded as %2B, both in the batch key and in the page call
        // before decoding.
        assertTrue(Phone.read(Phone.batch(activity, "qrcodes_codenfc.xtagqr")).startsWith("{\"codenfc.BADGE%2B4411\":{\"timestamp\":"));
    }

    @Test
    public void aShortCodeIsRefused() {
        scan("xtagqr://qrnow", "AB");

        assertEquals("This is not our QR, Please scan another one.", ShadowToast.getTextOfLatestToast());
        // A two-character code is refused with a toast, and no batch file is written.
        assertFalse(Phone.batch(activity, "qrcodes_codenfc.xtagqr").exists());
    }
}
