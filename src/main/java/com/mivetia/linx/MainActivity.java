/*
 * Hosts a web app in a WebView inside MainFragment and connects it to native login, QR scanning,
 * NFC tag reading and Firebase push tokens. onCreate reads saved credentials, attaches the
 * fragment and requests an instance-id token. When the token callback runs, it starts LoginTask if
 * the stored credentials are long enough; the JSON reply then either posts a login form into the
 * WebView or shows an error toast. Scan results, NFC text and "moveto" extras from new intents or
 * broadcasts reach the page as javascript: URLs built with escapeForJs, and scans and NFC reads
 * are also queued through writeToBatch. webviewstarter installs the JavaScript bridge and the URL
 * router that maps custom schemes to native actions, and most methods share state through
 * mainFragment's public fields and the static token fields.
 */
package com.mivetia.linx;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentFilter.MalformedMimeTypeException;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
    /**
     * Built in onCreate from the application context; if its isConnectingToInternet check fails,
     * the rest of onCreate is skipped.
     */
    ConnectionDetector cd;
    AlertDialogManager alert = new AlertDialogManager();
    /**
     * Appended as-is to the login-jump form body, and set to an empty string by the xtagapp:
     * logout route.
     */
    public String thefacebooktoken;
    public String thekenesnow;
    /**
     * Set false in onStart and true in onPause and onStop, so it is false only while the activity
     * is started and not paused; static, so it can be read without an instance.
     */
    public static boolean runinbackground;
    /**
     * Sent as macid to the login API and the login-jump page; this class reads it but never
     * assigns it.
     */
    public static String themacis;
    /**
     * Together with theusernamenow, these hold the last credentials used. They are refreshed from
     * preferences in onCreate and the token callback, and from the arguments in postData, and each
     * refresh is copied into mainFragment.topusername and toppassword.
     */
    public String thesessionnow;
    public String thepasswordnow;
    public String theusernamenow;
    /**
     * Firebase instance-id token, or an empty string when the fetch failed; stays null until the
     * callback registered in onCreate completes.
     */
    public static String tokenandro;
    /**
     * Loaded from the lastidtoopen preference in onCreate and again in the token callback.
     */
    public static String thelastidtoopen;
    public static String email; // Email of logged in user
    public static String name;
    /**
     * Rebuilt on each scan request; the scanner's result comes back through onActivityResult.
     */
    public IntentIntegrator integrator;
    private final static int FILECHOOSER_RESULTCODE = 1;
    private ValueCallback<Uri> mUploadMessage;
    private Uri mCapturedImageURI = null;
    private Uri mImageUri;
    /**
     * onPageFinished swaps the login view for the WebView only while this equals 1; nothing in
     * this class changes it.
     */
    public int numofload = 1;

    private FirebaseAnalytics mFirebaseAnalytics;


    /**
     * Alias for this, so anonymous inner classes can pass the outer Activity.
     */
    final Activity activity = this;

    /**
     * Null on devices without NFC; onCreate sets mainFragment.nfcsupport only when it is non-null
     * and enabled, and onResume and onPause check that flag before using the adapter.
     */
    private NfcAdapter mNfcAdapter;
    /**
     * Created on first launch or looked up by container id after recreation; almost every method
     * reaches the WebView and login widgets through it, so they rely on onCreate having assigned
     * it.
     */
    private MainFragment mainFragment;


    /**
     * Registered in onResume and unregistered in onPause for broadcasts with action
     * ACTION_ACTIVITY; the moveto extra is only logged, and each broadcast makes the page run
     * refreshalerts().
     */
    private BroadcastReceiver activityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String themoveto=intent.getExtras().getString("moveto");
            Log.e("INTENTTTTTTTT",String.valueOf(themoveto));
            mainFragment.webView1.loadUrl("javascript:refreshalerts()");
        }
    };


    public TextView scanText;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
		IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // parseActivityResult returns null for request codes that are not the scanner's, and a
        // cancelled scan has null contents, so both cases are ignored.
        if (scanningResult != null && scanningResult.getContents()!=null) {
			String scanContent = scanningResult.getContents();
            Log.e("Get New QR",scanContent);
            // Codes containing xtagqr are links: every "xtagqr:#!/" is removed, so "xtagqr:#!/abc"
            // becomes "abc" for the page, while the full raw text is what gets queued.
            if(scanContent.contains("xtagqr")) {
                String snow = scanContent.replace("xtagqr:#!/", "");
                //========================================================================OFFLINE==========================================================================================================================
                mainFragment.writeToBatch(scanContent,"",getApplicationContext());
                //========================================================================OFFLINE==========================================================================================================================
                if(mainFragment.leadornot) {
                    // leadornot was set by the route that started the scanner and chooses between
                    // the page's lead function and its general navigation function.
                    mainFragment.webView1.loadUrl("javascript:movepagelead('" + escapeForJs(snow) + "')");
                } else {
                    mainFragment.webView1.loadUrl("javascript:movetopagefromapp('" + escapeForJs(snow) + "')");
                }
            } else {
                // Other codes need more than two characters. A plus becomes %2B before the
                // codenfc. prefix is added, so "A+B" becomes "codenfc.A%2BB". escapeForJs then
                // turns that % into %25, so after the WebView decodes the URL the page receives
                // "codenfc.A%2BB".
                if(scanContent.length()>2) {
                    scanContent = scanContent.replace("+","%2B");
                    scanContent = "codenfc." + scanContent;
                    //========================================================================OFFLINE==========================================================================================================================
                    mainFragment.writeToBatch(scanContent, "", getApplicationContext());
                    //========================================================================OFFLINE==========================================================================================================================
                    if (mainFragment.leadornot) {
                        mainFragment.webView1.loadUrl("javascript:movepagelead('" + escapeForJs(scanContent) + "')");
                    } else {
                        mainFragment.webView1.loadUrl("javascript:movetopagefromapp('" + escapeForJs(scanContent) + "')");
                    }
                } else {
                    Toast.makeText(this, "This is not our QR, Please scan another one.", Toast.LENGTH_LONG).show();
                }
            }
		}
    }
    public LinearLayout spinnerLayout;

    /** Escapes a value so it can be placed inside a single-quoted JavaScript string of a javascript: URL, which the WebView percent-decodes. */
    private static String escapeForJs(String value) {
        // Backslashes are doubled before quotes are escaped; otherwise the backslash added for
        // each quote would itself be doubled and end the string early. For example, "it's 50%"
        // becomes "it\'s 50%25", which the page reads as it's 50%.
        return value.replace("%", "%25").replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Checking for all possible internet providers
     * **/
    private boolean isNetworkAvailable() {
        ConnectivityManager networkconnectivitymanager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = networkconnectivitymanager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public int column_index;
    public String imagePath;
    /**
     * Queries the DATA column for the URI through managedQuery and reads the first row only,
     * storing the path in imagePath and the column in column_index as side effects before
     * returning the same string.
     */
    public String getPath(Uri uri) {
        // this will only work for images selected from gallery
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        imagePath = cursor.getString(column_index);
        return cursor.getString(column_index);
    }

    /**
     * Request code passed with every camera permission request; the scan routes start the scanner
     * only when the permission is already granted, so granting it does not by itself start a scan.
     */
    public static final int MY_PERMISSIONS_CAMERA = 1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_main);
        // The xtagexit: route relaunches this activity with this extra, and that instance only
        // finishes.
        if (getIntent().getBooleanExtra("Exit me", false)) {
            // super.onCreate must still run before finish, or the framework throws
            // SuperNotCalledException.
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        Log.e("STATUS DEVICE", "ON CREATE");
        // Portrait is locked on every API level except 26.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Credentials and the last id are read before the fragment exists and copied into it once
        // it is attached.
        SharedPreferences settings = getSharedPreferences("mySettings", MODE_PRIVATE);
        String theusername = settings.getString("username", null);
        String thepassword = settings.getString("password", null);
        theusernamenow=theusername;
        thepasswordnow=thepassword;
        String thelastidtoopensettings = settings.getString("lastidtoopen", null);
        thelastidtoopen=thelastidtoopensettings;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // From API 23 the status bar gets dark icons; from API 21 the window draws an opaque bar.
        // Any exception is swallowed so styling cannot stop startup.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = activity.getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
        } catch (Exception e) {
        }

        super.onCreate(savedInstanceState);

        // super.onCreate has already restored saved fragments, so after recreation the existing
        // MainFragment is found by container id instead of adding a second one.
        if (savedInstanceState == null) {
            mainFragment = new MainFragment();

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(android.R.id.content, mainFragment)
                    .commit();
        } else {
            mainFragment = (MainFragment)getSupportFragmentManager()
                    .findFragmentById(android.R.id.content);
        }

        mainFragment.topusername=theusernamenow;
        mainFragment.toppassword=thepasswordnow;

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        cd = new ConnectionDetector(getApplicationContext());
        // Check if Internet present
        if (!cd.isConnectingToInternet()) {
            // Without connectivity only the dialog is shown. No token fetch, login, camera request
            // or NFC setup happens for this instance, and mainFragment.maincontext stays unset.
            alert.showAlertDialog(MainActivity.this,
                    "Internet Connection Error",
                    "Please connect to working Internet connection", false);
            // stop executing code by return
            return;
        }

        // name and email come from the launching intent's extras and are null when it carries
        // none.
        Intent i = getIntent();

        // Get name
        name = i.getStringExtra("name");
        // Get email
        email = i.getStringExtra("email");


        // The token request is asynchronous. Both branches reload credentials from preferences and
        // auto-login when both stored values are longer than one character. They differ only in
        // whether globaldevicetoken and tokenandro get the token or an empty string, and without
        // an auto-login the fragment's progress bar is hidden.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {

                        if (!task.isSuccessful()) {
                            Log.w("GET TOKEN ERROR", "getInstanceId failed", task.getException());
                            mainFragment.globaldevicetoken="";
                            tokenandro="";
                            SharedPreferences settings = getSharedPreferences("mySettings", MODE_PRIVATE);
                            String theusername = settings.getString("username", null);
                            String thepassword = settings.getString("password", null);
                            theusernamenow=theusername;
                            thepasswordnow=thepassword;
                            mainFragment.topusername=theusernamenow;
                            mainFragment.toppassword=thepasswordnow;
                            String thelastidtoopensettings = settings.getString("lastidtoopen", null);
                            thelastidtoopen=thelastidtoopensettings;

                            if (theusername != null && thepassword != null) {
                                if (theusername.length() > 1 && thepassword.length() > 1) {
                                    // Auto-login needs only more than one character, so username
                                    // "ab" with password "cd" passes here but would be rejected by
                                    // selfDestruct, which needs more than two.
                                    new LoginTask().execute(theusername, thepassword, tokenandro, themacis);
                                    Log.v("Login eran", "Trying 3 eran");
                                } else {
                                    mainFragment.progbar.setVisibility(View.GONE);
                                }
                            } else {
                                mainFragment.progbar.setVisibility(View.GONE);
                            }
                            return;
                        } else {
                            String token = task.getResult().getToken();
                            mainFragment.globaldevicetoken=token;
                            tokenandro=token;
                            SharedPreferences settings = getSharedPreferences("mySettings", MODE_PRIVATE);
                            String theusername = settings.getString("username", null);
                            String thepassword = settings.getString("password", null);
                            theusernamenow=theusername;
                            thepasswordnow=thepassword;
                            mainFragment.topusername=theusernamenow;
                            mainFragment.toppassword=thepasswordnow;
                            String thelastidtoopensettings = settings.getString("lastidtoopen", null);
                            thelastidtoopen=thelastidtoopensettings;

                            if (theusername != null && thepassword != null) {
                                if (theusername.length() > 1 && thepassword.length() > 1) {
                                    new LoginTask().execute(theusername, thepassword, tokenandro, themacis);
                                    Log.v("Login eran", "Trying 3 eran");
                                } else {
                                    mainFragment.progbar.setVisibility(View.GONE);
                                }
                            } else {
                                mainFragment.progbar.setVisibility(View.GONE);
                            }
                            return;
                        }
                    }
                });


        // Assigned only after the connectivity check succeeds.
        mainFragment.maincontext=getApplicationContext();

        // Asks for the camera at startup; both branches make the same request.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // The permission is requested whether or not a rationale should be shown.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSIONS_CAMERA);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSIONS_CAMERA);
            }
        }
        // Returns the NfcAdapter object for the application context.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // Only handle NFC when the hardware exists and is enabled
        if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
            mainFragment.nfcsupport=true;
            // The launching intent may itself be an NFC discovery, so it is handled here; tags
            // found later arrive through onNewIntent.
            handleIntentNFC(getIntent());// manage intents received

        }




    }

    /****************Check if there is a valid intent********************/
    private void handleIntentNFC(Intent intent) {
        // An NDEF_DISCOVERED intent is read only when its MIME type is text/plain. A
        // TECH_DISCOVERED intent is read when the tag lists the Ndef technology. The actual read
        // runs in NdefReaderTask, off the main thread.
        String action = intent.getAction();
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            String type = intent.getType();
            if (MIME_TEXT_PLAIN.equals(type)) {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                new NdefReaderTask().execute(tag);
            } else {
                Log.d(TAG, "Wrong mime type: " + type);
            }
        } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // For example, a tag listing android.nfc.tech.NfcA and android.nfc.tech.Ndef matches
            // on the second entry, and the break starts only one read.
            String[] techList = tag.getTechList();
            String searchedTech = Ndef.class.getName();
            for (String tech : techList) {
                if (searchedTech.equals(tech)) {
                    new NdefReaderTask().execute(tag);
                    break;
                }
            }

        }

    }

    public void webviewstarter() {

        // Relies on the fragment having created webView1. The second setWebViewClient below
        // replaces HelloWebViewClient, so only the routing client stays active.
        Log.e("WEBVIEW","SET WEBVIEW SETTINGS");


        mainFragment.webView1.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach WebAppInterface as window.linxapp, and only methods marked
        // @JavascriptInterface are callable.
        mainFragment.webView1.addJavascriptInterface(new WebAppInterface(this), "linxapp");
        mainFragment.webView1.setWebViewClient(new HelloWebViewClient());

                mainFragment.webView1.getSettings().setAllowFileAccess(true);
                mainFragment.webView1.getSettings().setLightTouchEnabled(false);

        // enable hardware acceleration
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Hardware layer from API 19, software layer below it.
            mainFragment.webView1.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {

            mainFragment.webView1.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        }
        // Returning true consumes long presses, so the WebView's own long-press handling never
        // runs.
        mainFragment.webView1.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View arg0) {
                return true;
            }

        });
        mainFragment.webView1.setLongClickable(false);

                mainFragment.webView1.getSettings().setAllowFileAccess(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().setAcceptThirdPartyCookies(mainFragment.webView1, true);
                }

        // Every navigation the page attempts passes through this router. Returning true stops the
        // WebView from loading the URL itself; returning false lets it go on.
        mainFragment.webView1.setWebViewClient(new WebViewClient() {


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Log.e("Move URL",url);
                if (url.equalsIgnoreCase("xtagqr://qrnow")) {
                    mainFragment.leadornot = false;
                    if (ContextCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        // The permission is requested whether or not a rationale should be shown.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                                Manifest.permission.CAMERA)) {
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.CAMERA},
                                    MY_PERMISSIONS_CAMERA);
                        } else {
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.CAMERA},
                                    MY_PERMISSIONS_CAMERA);
                        }
                    } else {
                        integrator = new IntentIntegrator(activity);
                        integrator.setCaptureActivity(CaptureActivityPortrait.class);
                        integrator.setPrompt(" ");
                        integrator.setBeepEnabled(true);
                        integrator.setOrientationLocked(false);
                        integrator.addExtra("SCAN_TYPE", 2);
                        integrator.initiateScan();
                    }
                    return true;
                } else if(url.equalsIgnoreCase("xtagqr://xtaglead"))
                {

                    Log.v("Start QR", "QR START");

                    // The lead route also gives the fragment the current credentials, starts its
                    // sync timer and logs an analytics event before scanning.
                    mainFragment.leadornot = true;
                    mainFragment.topusername=theusernamenow;
                    mainFragment.toppassword=thepasswordnow;
                    mainFragment.start_synctimer();

                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "StartScanner");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SEARCH, bundle);


                    if (ContextCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.CAMERA)
                            != PackageManager.PERMISSION_GRANTED) {
                        // The permission is requested whether or not a rationale should be shown.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                                Manifest.permission.CAMERA)) {
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.CAMERA},
                                    MY_PERMISSIONS_CAMERA);
                        } else {
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.CAMERA},
                                    MY_PERMISSIONS_CAMERA);
                        }
                    } else {
                        integrator = new IntentIntegrator(activity);
                        integrator.setCaptureActivity(CaptureActivityPortrait.class);
                        integrator.setPrompt(" ");
                        integrator.setBeepEnabled(true);
                        integrator.setOrientationLocked(false);
                        integrator.addExtra("SCAN_TYPE", 2);
                        integrator.initiateScan();
                    }
                    return true;

                }
                else if ((url.toLowerCase().startsWith("fb:"))) {

                    // The link opens only when that specific package is installed; getPackageInfo
                    // throws when it is absent, and the empty catch drops the link.
                    try {
                        getApplicationContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {}
                    return true;
                }
                else if ((url.toLowerCase().startsWith("xtagapp:"))) {
                    // Logout shows the native login view and blanks the stored credentials, token
                    // and last URL. commit writes synchronously, and the empty values fail the
                    // auto-login length check on the next launch.
                    mainFragment.theloginview.setVisibility(View.VISIBLE);
                    mainFragment.webView1.setVisibility(View.GONE);
                    SharedPreferences settings = getSharedPreferences("mySettings", MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("username","");
                    editor.putString("password","");
                    editor.putString("facebooktok","");
                    editor.putString("thelasturltomove","");
                    editor.commit();
                    thefacebooktoken="";

                    mainFragment.passwordtxt.setText("");
                    mainFragment.usernametxt.setText("");

                    return true;

                }
                else if ((url.toLowerCase().startsWith("waze:"))) {

                    // Hands the URL to an external activity, dismisses any showing progress dialog
                    // and steps the WebView back; returning false still lets the WebView handle
                    // the URL.
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    if (mainFragment.mProgress.isShowing()){
                        mainFragment.mProgress.dismiss();
                    }
                    view.goBack();
                    return false;
                }
                else if ((url.toLowerCase().startsWith("xtagexit:"))) {

                    // Relaunches this activity with CLEAR_TOP and the "Exit me" extra, which
                    // onCreate turns into an immediate finish, then finishes this instance.
                    Intent intent = activity.getIntent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    intent.putExtra("Exit me", true);
                    startActivity(intent);
                    finish();
                    return false;
                }
                else if((url.toLowerCase().startsWith("tel:")))
                {
                    // ACTION_DIAL only opens the dialer with the number filled in, so no call
                    // permission is needed.
                    Uri tellit = Uri.parse(url);
                    Intent tellintent = new Intent(Intent.ACTION_DIAL, tellit);
                    startActivity(tellintent);
                    return true;
                }
                else {
                    // URLs on the app's own https host, with debug_prfx placed in the host name,
                    // load inside the WebView; every other URL goes to an external viewer.
                    if (url.toLowerCase().startsWith("https://" + mainFragment.debug_prfx + "xtag-event.com") ) {
                        if(url.toLowerCase().startsWith("offlinelead:"))
                        {
                            String[] separated = url.split("/");
                        }
                        else {
                            view.loadUrl(url);
                        }
                        return true;
                    }
                    else {
                        Uri webpage = Uri.parse(url);
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
                        startActivity(myIntent);
                        return true;
                    }

                }

            }


            // Logs an analytics event for report pages and calls hasfacebookapp() on the page when
            // the fragment's hasfacebook flag is set. While numofload is 1, any finished page,
            // including the local error page, brings the WebView to the front over the login view.
            @Override
            public void onPageFinished(WebView view, String url) {

                if(url.contains("get_leads_report")){
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Get_Leads_Report");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                }

                if(mainFragment.hasfacebook) {
                    mainFragment.webView1.loadUrl("javascript:hasfacebookapp()");
                }
                if(numofload==1) {
                    mainFragment.webView1.setVisibility(View.VISIBLE);
                    mainFragment.theloginview.setVisibility(View.GONE);

                    mainFragment.webView1.requestFocus();
                }

            }
            // Swaps the failed page for a local page whose image links back to the failing URL, so
            // tapping it retries.
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // failingUrl is HTML-escaped before it goes into the href. URLs beginning with
                // linxapp: get a blank white page instead, and the asset base URL lets error.png
                // load from the app's assets.
                String errorPage = "<HTML><body style=\"background-color: #082d52; margin: 0px;\"><a href=\"" + TextUtils.htmlEncode(failingUrl) + "\"><img src=\"error.png\" width=\"100%\"></a></body></HTML>";
                if (failingUrl.substring(0, 8).equalsIgnoreCase("linxapp:")) {
                    errorPage = "<HTML><body style=\"background-color: #FFF; margin: 0px;\"></body></HTML>";
                }

                mainFragment.webView1.loadDataWithBaseURL("file:///android_asset/", errorPage, "text/html", "utf-8", null);

            }
        });


        // An empty subclass, so every chrome callback keeps its default behaviour.
        mainFragment.webView1.setWebChromeClient(new WebChromeClient() {
        });
    }

    private File createTemporaryFile(String part, String ext) throws Exception
    {
        File tempDir = Environment.getExternalStorageDirectory();
        tempDir = new File(tempDir.getAbsolutePath() + "/.temp/");
        if (!tempDir.exists())
        {
            tempDir.mkdir();
        }
        return File.createTempFile(part, ext, tempDir);
    }

    /**
     * Uses the given view's window token, so any view attached to this window works.
     */
    public void hideSoftKeyboard(View view){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Both typed fields must be longer than two characters, so "abc"/"xyz" proceeds while "ab"
     * shows the toast. The login then runs with the current tokenandro and themacis, and the
     * progress bar stays visible until onPostExecute hides it.
     */
    public void selfDestruct(View view) {
        hideSoftKeyboard(view);
        if(mainFragment.usernametxt!=null && mainFragment.passwordtxt!=null){
            if(mainFragment.usernametxt.getText().toString().length()>2 && mainFragment.passwordtxt.getText().toString().length()>2) {
                Log.v("If there is token", "token is: "+tokenandro);
                mainFragment.progbar.setVisibility(View.VISIBLE);
                new LoginTask().execute(mainFragment.usernametxt.getText().toString(), mainFragment.passwordtxt.getText().toString(),tokenandro,themacis);
                Log.v("Login eran", "Trying 2 eran");
            } else {
                Toast.makeText(getApplicationContext(), "Please enter valid Username / Password.", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), "Please enter valid Username / Password.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Calls postData off the main thread with username, password, token and macid in that order,
     * then handles the server's reply on the main thread.
     */
    private class LoginTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            return postData(params[0],params[1],params[2],params[3]);
        }


        @Override
        protected void onPostExecute(String result) {
            // The reply must be JSON with string fields success and type, plus error_message on
            // failure. Text that is not JSON, including the "0" postData returns on an I/O error,
            // throws JSONException and leaves the default message.
            mainFragment.progbar.setVisibility(View.GONE);
            Log.v("Login eran", "Start login eran");

            SharedPreferences settings = getSharedPreferences("mySettings", MODE_PRIVATE);
            boolean loggedIn = false;
            String thelastmessage="Email Or Password Are Incorrect!";
            Log.v("eran login", "eran: "+result);

            try {
                JSONObject json = new JSONObject(result);
                String success=(String)json.get("success");
                String type=(String)json.get("type");
                if(success.equals("1"))
                {
                    SharedPreferences.Editor editor = settings.edit();
                    // Only "regular" logins save the typed fields, trimmed, and only when each is
                    // longer than two characters. After a login clears the fields, a later
                    // auto-login leaves the stored values as they are.
                    if(type.equals("regular")) {
                        if (mainFragment.usernametxt != null && mainFragment.passwordtxt != null) {
                            if (mainFragment.usernametxt.getText().toString().length() > 2 && mainFragment.passwordtxt.getText().toString().length() > 2) {
                                editor.putString("username", mainFragment.usernametxt.getText().toString().trim());
                                editor.putString("password", mainFragment.passwordtxt.getText().toString().trim());
                            }
                        }
                    }
                    loggedIn=true;
                    editor.commit();
                }
                else
                {
                    thelastmessage=(String)json.get("error_message");

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // On success the fields are cleared and the stored credentials, not the typed ones, go
            // into the login-jump request.
            if(loggedIn) {
                mainFragment.passwordtxt.setText("");
                mainFragment.usernametxt.setText("");
                mainFragment.usernametxt.clearFocus();
                mainFragment.passwordtxt.clearFocus();
                // Unix time in seconds.
                Long tsLong = System.currentTimeMillis() / 1000;
                String ts = tsLong.toString();
                String theusername = settings.getString("username", null);
                String thepassword = settings.getString("password", null);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("thelasturltomove", "");
                editor.commit();


                // Credentials are URI-encoded, so username "a b" is sent as a%20b; the other
                // values go in as they are. A moveto extra on the activity's intent adds
                // urltomove.
                String theadditionforlink = "kid=all&time=" + ts + "&facebooktoken=" + thefacebooktoken + "&username=" + Uri.encode(theusername) + "&password=" + Uri.encode(thepassword) + "&tokenandro=" + tokenandro + "&macid=" + themacis + "&lang=" + Locale.getDefault().getLanguage();
                Intent intent = getIntent();
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    if (intent.getExtras() != null) {
                        // The moveto extra is used once: the activity's intent is replaced with
                        // one whose moveto is empty, and a later login fails the length check and
                        // adds no urltomove.
                        String themovetohere = getIntent().getExtras().getString("moveto");
                        Intent intent3 = new Intent();
                        intent3.putExtra("moveto", "");
                        setIntent(intent3);
                        if (themovetohere != null) {
                            if (themovetohere.length() > 0) {
                                theadditionforlink = "kid=all&time=" + ts + "&facebooktoken=" + thefacebooktoken + "&username=" + Uri.encode(theusername) + "&password=" + Uri.encode(thepassword) + "&tokenandro=" + tokenandro + "&macid=" + themacis + "&lang=" + Locale.getDefault().getLanguage() + "&urltomove=" + themovetohere;
                            }
                        }
                    }



                }

                // postUrl sends the bytes as a form POST, so the server's response becomes the
                // WebView's page and reaches onPageFinished.
                mainFragment.webView1.postUrl("https://" + mainFragment.debug_prfx + "xtag-event.com/xtagapplicationallplatforms/loginjump.php", theadditionforlink.getBytes());
                mainFragment.webView1.requestFocus();
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.METHOD, "Success_Login");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
            }
            else {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Faild_Login");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
                Toast.makeText(getApplicationContext(),thelastmessage, Toast.LENGTH_SHORT).show();

            }


        }



        /**
         * Posts form fields to the login API and returns the response body, or "0" when an
         * IOException occurs. One branch sends the password argument as facebooktoken and records
         * it as theusernamenow; the other sends username and password. Both update the activity
         * and fragment credential fields from this background thread.
         */
        public String postData(String theusername, String thepassword, String tokentosend, String macid) {
            HttpClient httpClient = new DefaultHttpClient();

            HttpPost httpPost = new HttpPost( "https://" + mainFragment.debug_prfx + "xtag-event.com/xtagapplicationallplatforms/login_api.php?kid=all");

            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                if(theusername=="facebooktoken"){
                    nameValuePairs.add(new BasicNameValuePair("facebooktoken", thepassword));
                    theusernamenow=thepassword;
                } else {
                    nameValuePairs.add(new BasicNameValuePair("username", theusername));
                    nameValuePairs.add(new BasicNameValuePair("password", thepassword));
                    theusernamenow=theusername;
                    thepasswordnow=thepassword;
                }

                mainFragment.topusername=theusernamenow;
                mainFragment.toppassword=thepasswordnow;

                nameValuePairs.add(new BasicNameValuePair("token", tokentosend));
                nameValuePairs.add(new BasicNameValuePair("macid", macid));
                nameValuePairs.add(new BasicNameValuePair("os", "android"));
                // The device's time-zone ID, such as "Europe/Paris".
                nameValuePairs.add(new BasicNameValuePair("timezone", TimeZone.getDefault().getID()));
                Log.v("eran user name","eran"+theusername);
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                return EntityUtils.toString(httpEntity);
            } catch (IOException e) {
            }
            return "0";
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
        }


    }

    @Override
    protected void onDestroy() {
        if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
        }

        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        // Back never closes the activity directly; the page's clickback() decides what happens.
        mainFragment.webView1.loadUrl("javascript:clickback()");
    }

    public static final String TAG = "NfcTag";
    public static final String MIME_TEXT_PLAIN = "text/plain";
    /**
     * Loads every URL in the same WebView; webviewstarter installs it and then replaces it with
     * the routing client.
     */
    private class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }


    @Override
    public void onStart() {
        Log.e("STATUS DEVICE", "ON START");
        super.onStart();
        // Cleared only after super.onStart has returned.
        runinbackground = false;
    }

    @Override
    public void onResume() {


        // activityReceiver is assigned once at construction, so it is registered on every resume,
        // matching the unregister in onPause.
        if(activityReceiver != null) {
            IntentFilter intentFilter = new IntentFilter("ACTION_ACTIVITY");
            this.registerReceiver(activityReceiver, intentFilter);
        }

        super.onResume();
        // Foreground dispatch must be turned on while resumed and off in onPause, and both happen
        // only when NFC was found enabled in onCreate.
        if(mainFragment.nfcsupport){
            setupForegroundDispatch(this, mNfcAdapter);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // With SINGLE_TOP dispatch, tags found while this activity is in front arrive here. A
        // moveto extra on any new intent sends the page to that target through movetopagefromapp.
        handleIntentNFC(intent);
        super.onNewIntent(intent);
        Log.e("STATUS DEVICE", "ON INTENT");

        if (intent.getExtras() != null) {
            Log.e("GOT FROM NOT", "ON INTENT");
            String themovetohere = intent.getExtras().getString("moveto");
            if (themovetohere != null) {
                Log.e("NOT ON INTENT", themovetohere);
                mainFragment.webView1.loadUrl("javascript:movetopagefromapp('" + escapeForJs(themovetohere) + "')");
            }
        }
    }

    @Override
    public void onStop() {
        Log.e("STATUS DEVICE", "ON STOP");

        super.onStop();
        runinbackground = true;
    }

    @Override
    public void onPause() {
        Log.e("STATUS DEVICE", "ON PAUSE");
        // Dispatch is turned off before super.onPause, and the receiver registered in onResume is
        // removed.
        if(mainFragment.nfcsupport){
            stopForegroundDispatch(this, mNfcAdapter);
        }

        runinbackground = true;
        this.unregisterReceiver(activityReceiver);
            super.onPause();
    }

    AsyncTask<Void, Void, Void> mRegisterTask;

    /**
     * Gives this activity first claim on NDEF text/plain tags while it is resumed. The
     * PendingIntent targets this same class with SINGLE_TOP, so tags arrive through onNewIntent
     * rather than in a new instance.
     */
    public static void setupForegroundDispatch(final Activity activity,
                                               NfcAdapter adapter) {
        final Intent intent = new Intent(activity.getApplicationContext(),
                activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // From API 31 the PendingIntent must declare mutability, and it is mutable so the system
        // can add the tag extras.
        final PendingIntent pendingIntent = PendingIntent.getActivity(
                activity.getApplicationContext(), 0, intent,  Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        IntentFilter[] filters = new IntentFilter[1];
        // An empty tech list, so only the NDEF text/plain filter below can match.
        String[][] techList = new String[][] {};
        filters[0] = new IntentFilter();
        filters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        filters[0].addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filters[0].addDataType(MIME_TEXT_PLAIN);
        } catch (MalformedMimeTypeException e) {
            throw new RuntimeException("Check your mime type.");
        }
        adapter.enableForegroundDispatch(activity, pendingIntent, filters,
                techList);
    }

    public static void stopForegroundDispatch(final Activity activity,
                                              NfcAdapter adapter) {
        adapter.disableForegroundDispatch(activity);
    }

    public void sendMessage(View view) {
    }

    /**
     * Reads the tag's cached NDEF message and returns the text of the first decodable well-known
     * Text record. It returns null when the tag has no Ndef support, no cached message or no such
     * record.
     */
    public class NdefReaderTask extends AsyncTask<Tag, Void, String> {

        @Override
        protected String doInBackground(Tag... params) {
            Tag tag = params[0];
            Ndef ndef = Ndef.get(tag);
            if (ndef == null) {
                return null;
            }
            NdefMessage ndefMessage = ndef.getCachedNdefMessage();
            if (ndefMessage == null) {
                return null;
            }
            NdefRecord[] records = ndefMessage.getRecords();
            // A record whose encoding fails is logged, and the loop moves on to the next record.
            for (NdefRecord ndefRecord : records) {
                if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN &&
                        Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT)) {
                    try {
                        Log.e("NfcTagC", "Kol Miny: "+ndefRecord.toString());
                        return readText(ndefRecord);
                    } catch (UnsupportedEncodingException e) {
                        Log.e("NfcTagC", "Unsupported Encoding", e);
                    }
                }
            }
            return null;
        }
        private String readText(NdefRecord record) throws UnsupportedEncodingException {
            /*
             * Status byte of an NFC text record:
             * bit_7 defines encoding
             * bit_6 reserved for future use, must be 0
             * bit_5..0 length of IANA language code
             */
            byte[] payload = record.getPayload();
            // Octal 0200 is the status byte's high bit and 0077 its low six bits. For example,
            // payload 0x02 'e' 'n' 'H' 'i' is UTF-8 with a two-byte language code, so the text
            // starts at offset 3 with length 5-2-1=2 and reads "Hi".
            String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";
            int languageCodeLength = payload[0] & 0077;
            return new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
        }
        @Override
        protected void onPostExecute(String result) {
            // Text read from a tag is handled as a lead. leadornot is set, the sync timer starts,
            // "codenfc."+text is queued, and the lead page opens with the same prefix that QR
            // codes without xtagqr get, but without turning plus signs into %2B.
            if (result != null) {
                Log.e(TAG, "the nfc now: "+result);
                mainFragment.leadornot = true;
                mainFragment.start_synctimer();
                mainFragment.writeToBatch("codenfc."+result,"",mainFragment.getContext());
                mainFragment.webView1.loadUrl("javascript:movepagelead('codenfc." + escapeForJs(result) + "')");

            }
        }
    }

    public Uri imageUri;
    /**
     * Registered as linxapp in webviewstarter. Its methods are called on a WebView background
     * thread, not the main thread.
     */
    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void update_offline_lead(String a, String b) {
            // Both strings from the page are passed straight to the fragment's batch queue, the
            // same queue that scans and NFC reads use.
            mainFragment.writeToBatch(a,b,mainFragment.getContext());
        }

    }
}
