/*
 * Checks MainActivity's first screen after a launcher start. With a network, the login form shows,
 * the WebView and progress bar are hidden, and the button at child index 2 reads Login. With no
 * active network, a connection error alert with the fail icon is showing.
 */
package com.mivetia.linx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OpenAppTest {

    @Test
    public void theLauncherShowsTheLoginFormWithTheProgressHidden() {
        MainFragment fragment = Phone.fragment(Robolectric.buildActivity(MainActivity.class, Phone.launcher()).setup().get());

        assertEquals(View.VISIBLE, fragment.theloginview.getVisibility());
        assertEquals(View.GONE, fragment.webView1.getVisibility());
        assertEquals(View.GONE, fragment.progbar.getVisibility());
        assertNotNull(fragment.usernametxt);
        assertNotNull(fragment.passwordtxt);
        // Index 2 is the child that LoginTest clicks to log in.
        Button login = (Button) ((LinearLayout) fragment.theloginview).getChildAt(2);
        assertEquals("Login", login.getText().toString());
    }

    @Test
    public void withNoNetworkTheConnectionErrorShows() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network, ConnectionDetector.isConnectingToInternet returns false,
        // which is the case expected to raise the alert.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Robolectric.buildActivity(MainActivity.class, Phone.launcher()).setup();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Internet Connection Error", shadowOf(alert).getTitle().toString());
        assertEquals(R.drawable.fail, shadowOf(alert).getIconId());
        assertEquals(true, alert.isShowing());
    }
}
