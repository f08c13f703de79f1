package com.mivetia.linx;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import eventserver.EventServer;

/** What the tests and the start share: the launcher's intent, the event server's stand-in, waiting on the app. */
final class Phone {

    static final File LEADS_FOLDER = new File("target/stub-leads");

    private Phone() {
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    static MainFragment fragment(MainActivity activity) {
        return (MainFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The app's offline batch file of that name. */
    static File batch(Context context, String name) {
        return new File(context.getExternalFilesDir("Linx"), name);
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /** Starts the stand-in once for the JVM (each Robolectric sandbox loads this class anew). */
    static void startEventServer() throws Exception {
        if (System.getProperty("linx.eventserver") == null) {
            EventServer.start(new File("target/stub-server.p12"), "linxstub",
                    new File("stubs/server/accounts.txt"), LEADS_FOLDER);
            System.setProperty("linx.eventserver", "started");
        }
    }

    /** Runs the main looper until done holds, while the app's tasks work in the background. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("the app did not get there in 15 seconds");
        }
    }

    /** Robolectric's WebView, which also keeps what postUrl sent. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        String postedUrl;
        String postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = new String(postData);
        }
    }
}
