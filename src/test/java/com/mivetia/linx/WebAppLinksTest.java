package com.mivetia.linx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebAppLinksTest {

    private MainActivity activity;
    private MainFragment fragment;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(MainActivity.class, Phone.launcher()).setup().get();
        fragment = Phone.fragment(activity);
        webView = fragment.webView1;
        client = shadowOf(webView).getWebViewClient();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void linksDialNavigateOrOpenInsideOrOutside() {
        shadowOf(activity).clearNextStartedActivities();

        // true means the client handled the link itself, so the WebView does not load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+97231234567"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+97231234567", dial.getDataString());

        shadowOf(webView).setCanGoBack(true);
        // This scheme returns false, yet it still starts a view intent and calls goBack once,
        // because canGoBack is true.
        assertFalse(client.shouldOverrideUrlLoading(webView, "waze://?ll=32.08,34.78&navigate=yes"));
        assertEquals("waze://?ll=32.08,34.78&navigate=yes", nextStarted().getDataString());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        assertTrue(client.shouldOverrideUrlLoading(webView, "fb://page/123"));
        // Without the package installed, the link is swallowed and nothing starts; once it is
        // installed, the same link starts an intent.
        assertNull(nextStarted());
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);
        assertTrue(client.shouldOverrideUrlLoading(webView, "fb://page/123"));
        assertEquals("fb://page/123", nextStarted().getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://xtag-event.com/xtagapplicationallplatforms/agenda.php"));
        // The app's own host loads inside the WebView and starts no intent.
        assertEquals("https://xtag-event.com/xtagapplicationallplatforms/agenda.php", shadowOf(webView).getLastLoadedUrl());
        assertNull(nextStarted());

        // Any other https host opens outside with ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://maps.example.org/hall"));
        Intent outside = nextStarted();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://maps.example.org/hall", outside.getDataString());
    }

    @Test
    public void xtagappLogsOut() {
        RuntimeEnvironment.getApplication().getSharedPreferences("mySettings", 0).edit()
                .putString("username", "visitor").putString("password", "linx1234").commit();
        // Finishing an app page shows the WebView and hides the login form, the state that logout
        // is expected to reverse.
        client.onPageFinished(webView, "https://xtag-event.com/xtagapplicationallplatforms/home.php");
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, fragment.theloginview.getVisibility());

        assertTrue(client.shouldOverrideUrlLoading(webView, "xtagapp://logout"));

        // Logout writes empty strings instead of removing the keys, so the null default is not
        // returned.
        assertEquals("", activity.getSharedPreferences("mySettings", 0).getString("username", null));
        assertEquals("", activity.getSharedPreferences("mySettings", 0).getString("password", null));
        assertEquals(View.VISIBLE, fragment.theloginview.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
    }

    @Test
    public void xtagexitClosesTheApp() {
        // Returns false, starts an activity with the Exit me extra set to true, and finishes this
        // one.
        assertFalse(client.shouldOverrideUrlLoading(webView, "xtagexit://now"));

        assertTrue(nextStarted().getBooleanExtra("Exit me", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedPageShowsTheErrorPageAndBackCallsClickback() {
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline",
                "https://xtag-event.com/xtagapplicationallplatforms/home.php");
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        // The asset base URL lets the page's relative error.png resolve against the app's assets.
        assertEquals("file:///android_asset/", page.baseUrl);
        assertTrue(page.data.contains("<img src=\"error.png\""));

        activity.onBackPressed();
        assertEquals("javascript:clickback()", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void theScannerStartAndTheLeadsReportReachAnalytics() {
        client.shouldOverrideUrlLoading(webView, "xtagqr://xtaglead");
        client.onPageFinished(webView, "https://xtag-event.com/xtagapplicationallplatforms/get_leads_report.php");

        // The scanner link and the report page log in that order, at log indexes 0 and 1.
        assertEquals("search Bundle[{item_name=StartScanner}]", ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
        assertEquals("select_content Bundle[{item_name=Get_Leads_Report}]", ShadowLog.getLogsForTag("FirebaseAnalytics").get(1).msg);
    }
}
