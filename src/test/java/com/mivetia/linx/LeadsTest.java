/*
 * Robolectric tests of how a lead reaches the app: an NFC text tag that launches MainActivity, a
 * tag delivered while the app is open through its foreground dispatch intent, a lead the web app
 * hands to the linxapp JavaScript interface, and the sync that uploads a batch. Each test opens
 * MainActivity and then checks the WebView's last loaded URL or files under the app's external
 * Linx folder. Phone.waitFor polls because the app does this work in background tasks. The sync
 * test needs the event server from Phone.startEventServer and credentials saved in mySettings
 * before the activity opens.
 */
package com.mivetia.linx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LeadsTest {

    /**
     * The part between the first and second dots, EXPO26, names the batch file, so this lead is
     * expected in qrcodes_EXPO26.xtagqr.
     */
    private static final String LEAD = "xtagqr:#!/lead.EXPO26.77";

    private MainActivity activity;
    private MainFragment fragment;

    /**
     * One NDEF message with a single English text record, placed in the NDEF technology's extras
     * under EXTRA_NDEF_MSG, where Ndef reads a tag's message from.
     */
    private static Tag textTag(String text) {
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, new NdefMessage(NdefRecord.createTextRecord("en", text)));
        return Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {TagTechnology.NDEF}, new Bundle[] {ndef}, 0);
    }

    /** A phone with NFC, switched on. */
    private static ShadowNfcAdapter nfcOn() {
        // NfcAdapter.getDefaultAdapter gives no adapter unless the package manager reports
        // FEATURE_NFC, so the feature is set before the adapter is fetched.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()));
        nfc.setEnabled(true);
        return nfc;
    }

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The fragment is looked up only after setup, because it is added while the activity is
        // created.
        fragment = Phone.fragment(activity);
    }

    @Test
    public void anNfcTextTagGoesToTheBatchAndToMovepagelead() throws Exception {
        nfcOn();
        open(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain").putExtra(NfcAdapter.EXTRA_TAG, textTag("BADGE-9031"))
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
        // The tag text gets the prefix codenfc., so BADGE-9031 becomes codenfc.BADGE-9031, and its
        // batch file is qrcodes_codenfc.xtagqr.
        Phone.waitFor(() -> "javascript:movepagelead('codenfc.BADGE-9031')".equals(shadowOf(fragment.webView1).getLastLoadedUrl()));

        // Only the start is compared, because the timestamp differs on each run.
        assertTrue(Phone.read(Phone.batch(activity, "qrcodes_codenfc.xtagqr")).startsWith("{\"codenfc.BADGE-9031\":{\"timestamp\":"));
        assertTrue(fragment.leadornot);
    }

    @Test
    public void aTagScannedWhileTheAppIsOpenIsRead() throws Exception {
        ShadowNfcAdapter nfc = nfcOn();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, Phone.launcher()).setup();
        // nfc.getIntent() below is the PendingIntent the app passed when it enabled foreground
        // dispatch during setup.
        fragment = Phone.fragment(app.get());

        // the system fills the tag into the app's foreground dispatch intent
        nfc.getIntent().send(RuntimeEnvironment.getApplication(), 0, new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .setType("text/plain").putExtra(NfcAdapter.EXTRA_TAG, textTag("BADGE-7120")));
        // Hands the activity start that the PendingIntent produced back to the running activity,
        // as onNewIntent would receive it.
        app.newIntent(shadowOf(app.get()).getNextStartedActivity());
        Phone.waitFor(() -> "javascript:movepagelead('codenfc.BADGE-7120')".equals(shadowOf(fragment.webView1).getLastLoadedUrl()));
    }

    @Test
    public void theWebAppsOfflineLeadIsWrittenToTheEventsBatch() throws Exception {
        open(Phone.launcher());
        MainActivity.WebAppInterface linxapp = (MainActivity.WebAppInterface) shadowOf(fragment.webView1).getJavascriptInterface("linxapp");

        linxapp.update_offline_lead(LEAD, "{\"name\":\"Dana Levi\"}");

        // Expected line: the lead code keyed to the given JSON under jsonstr, with no timestamp,
        // ending in a newline.
        assertEquals("{\"" + LEAD + "\":{\"jsonstr\":{\"name\":\"Dana Levi\"}}}\n", Phone.read(Phone.batch(activity, "qrcodes_EXPO26.xtagqr")));
    }

    @Test
    public void theSyncTimerSendsTheLeadsAndMovesTheEventsFile() throws Exception {
        Phone.startEventServer();
        RuntimeEnvironment.getApplication().getSharedPreferences("mySettings", 0).edit()
                .putString("username", "visitor").putString("password", "linx1234").commit();
        open(Phone.launcher());
        // nanoTime makes the event name new on each run, so neither the batch nor the server's
        // .leads file can already exist.
        String code = "xtagqr:#!/lead.SYNC" + System.nanoTime() + ".5";
        // The second dot-separated part: for xtagqr:#!/lead.SYNC123.5 this gives SYNC123.
        String event = code.split("\\.")[1];
        fragment.writeToBatch(code, "{\"name\":\"Noa\"}", activity);

        shadowOf(fragment.webView1).getWebViewClient().shouldOverrideUrlLoading(fragment.webView1, "xtagqr://xtaglead");
        // Advances the main looper's clock by a minute, so tasks posted to it with a delay get to
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // The batch leaving the Linx folder shows that the upload finished and the file was moved.
        Phone.waitFor(() -> !Phone.batch(activity, "qrcodes_" + event + ".xtagqr").exists());

        File[] synced = activity.getExternalFilesDir("Linx/Synced").listFiles();
        assertEquals(1, synced.length);
        // The moved file keeps the qrcodes_<event>_ prefix, followed by more characters.
        assertTrue(synced[0].getName().startsWith("qrcodes_" + event + "_"));
        // The server writes <event>.leads into LEADS_FOLDER with the same line the batch held.
        assertEquals("{\"" + code + "\":{\"jsonstr\":{\"name\":\"Noa\"}}}\n", Phone.read(new File(Phone.LEADS_FOLDER, event + ".leads")));
    }
}
