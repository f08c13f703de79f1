/*
 * Hosts the login and WebView screen and keeps an offline store of scanned leads that is uploaded
 * in batches. writeToBatch appends one JSON object per line to files under the app's external Linx
 * directory. leadsautosync joins every file there and posts the result through a SyncLeadsTask,
 * and on a success reply movesynced moves the matching file into Linx/Synced. A Handler timer runs
 * that upload every minute between start_synctimer and stop_synctimer, and issyncleadrun stops a
 * tick from launching a second upload while one is in flight.
 */
package com.mivetia.linx;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends Fragment {
    public String globaldevicetoken;
    public EditText usernametxt;
    public EditText passwordtxt;
    public String topusername;
    public String toppassword;
    public ProgressDialog mProgress;
    public boolean leadornot = false;
    public String debug_prfx = "";
    public boolean nfcsupport = false;

    /**
     * True between start_synctimer and stop_synctimer; the runnable re-posts itself only while
     * this holds.
     */
    private boolean started = false;
    /**
     * Set by postData when an upload begins and cleared in onPostExecute; a timer tick skips the
     * sync while it is true.
     */
    private boolean issyncleadrun = false;

    private Handler handler = new Handler();
    public String runinbackground = "hathala";

    public Context maincontext;

    public View progbar;



    private static final String TAG = MainFragment.class.getSimpleName();

    public boolean hasfacebook = false;

    /**
     * Static, so it refers to the WebView of whichever fragment inflated its view last.
     */
    public static WebView webView1;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.activity_main, container,
                false);

        usernametxt = (EditText) rootView.findViewById(R.id.username);
        passwordtxt = (EditText) rootView.findViewById(R.id.password);
        this.theloginview = rootView.findViewById(R.id.login);
        webView1 = (WebView) rootView.findViewById(R.id.webView1);
        this.progbar = rootView.findViewById(R.id.progresbr);
        mProgress = new ProgressDialog(getActivity());
        this.hasfacebook = MainFragment.isPackageInstalled(getActivity().getApplicationContext(),"com.facebook.katana");
        ((MainActivity)getActivity()).webviewstarter();
        webView1.getSettings().setJavaScriptEnabled(true);
        webView1.getSettings().setAllowFileAccess(true);

        return rootView;

    }

    /**
     * getPackageInfo throws NameNotFoundException when no package has this name, and that is
     * turned into false.
     */
    public static boolean isPackageInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void stop_synctimer(){
        this.started = false;
        handler.removeCallbacks(runnable);
    }

    public void start_synctimer(){
        this.started = true;
        // One minute (1 × 60000 ms); each tick calls this again, so a single post becomes a
        // repeating timer.
        handler.postDelayed(runnable, 1*60000);
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // The credentials come from the topusername and toppassword fields, which must be set
            // before the timer fires.
            if (!issyncleadrun)
                leadsautosync(getActivity().getApplicationContext(),topusername,toppassword);

            Log.e("Timer test", "Timer test");
            if (started)
                start_synctimer();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }



    /**
     * Concatenates every line of every entry in the Linx directory, each prefixed with a newline
     * (a file with lines A and B gives "\nA\nB"), and posts it with the credentials. Entries that
     * cannot be opened as files, such as the Synced subdirectory, throw IOException and are
     * skipped; an empty directory still posts an empty batch.
     */
    public void leadsautosync(Context current, String topusername, String toppassword ){
        File sdCard = current.getExternalFilesDir("Linx");
        File dir = new File (sdCard, "");
        File[] directoryListing = dir.listFiles();
        String batchstr = "";
        for (int i=0;i<directoryListing.length;i++) {
            try {
                FileInputStream fis = new FileInputStream(new File(directoryListing[i].getAbsolutePath()));
                DataInputStream in = new DataInputStream(fis);
                BufferedReader br =
                        new BufferedReader(new InputStreamReader(in));
                String strLine;
                while ((strLine = br.readLine()) != null)   {
                    batchstr = batchstr + "\n" + strLine;
                }
                Log.e("TRY TO SYNC",batchstr);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        SyncLeadsTask synctask = new SyncLeadsTask();
        synctask.execute(batchstr, topusername, toppassword);
    }

    /**
     * Renames Linx/qrcodes_<kenesid>.xtagqr into Linx/Synced with the time in seconds appended,
     * e.g. kenesid 42 at second 1000 gives qrcodes_42_1000.xtagqr. maincontext must already be
     * assigned.
     */
    public void movesynced(String kenesid){
        try {
            String ts = Long.valueOf(System.currentTimeMillis()/1000).toString();
            String fileName = "qrcodes_" + kenesid +".xtagqr";
            String syncedFileName = "qrcodes_" + kenesid + "_"  + ts +".xtagqr";
            File source = new File(maincontext.getExternalFilesDir("Linx") + "/" + fileName);
            File dest = new File(maincontext.getExternalFilesDir("Linx/Synced")+ "/" + syncedFileName);
            source.renameTo(dest);
            Log.e("Move File",maincontext.getExternalFilesDir("Linx") + "/" + fileName + "--" + maincontext.getExternalFilesDir("Linx/Synced") + "/" + syncedFileName);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Rename Problem", e.toString());
        }
    }

    /**
     * Appends one lead to a per-event file. The code must contain a dot: its second dot-separated
     * part names the file, so "x.17" goes to qrcodes_17.xtagqr, while a codenfc prefix always uses
     * qrcodes_codenfc.xtagqr. A code without a dot throws ArrayIndexOutOfBoundsException, which
     * the IOException handler does not catch.
     */
    public void writeToBatch(String code,String jsonstr, Context context){
        Log.e("OFFLINE_MODE","WRITE TO OFFLINE FILE");
        try {
            String [] codeParts = code.split("\\.");
            String fileName = "qrcodes_" + codeParts[1] +".xtagqr";

            if (codeParts[0].equals("codenfc")){
                 fileName = "qrcodes_codenfc.xtagqr";
            }

            // jsonstr is inserted unquoted, so code "x.17" with jsonstr {"a":1} gives
            // {"x.17":{"jsonstr":{"a":1}}}.
            String lead = "{\"" + code +"\":{\"jsonstr\":"+jsonstr+"}}";
            // Values of four characters or fewer, such as "null" or "{}", are replaced by a GMT
            // timestamp record.
            if (jsonstr.length() <=4){
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                String out = sdf.format(new Date());
                lead ="{\"" + code +"\":{\"timestamp\":\""+out+"\"}}" ;

            }
            Log.e("Json To Save",lead);
            File batchFile = new File(context.getExternalFilesDir("Linx"), fileName);
            // Append mode, so each call adds one line and earlier leads are kept.
            FileOutputStream fOut = new FileOutputStream(batchFile,true);
            fOut.write(lead.getBytes());
            fOut.write("\n".getBytes());
            fOut.close();


        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads qrcodes.xtagqr from the Linx directory and joins its lines with no separator; a
     * missing file is logged and yields an empty string.
     */
    public String readFromBatch(Context context){
        String batchstr = "";
        File batchFile = new File(context.getExternalFilesDir("Linx"), "qrcodes.xtagqr");
        try {
            FileInputStream fis=new FileInputStream(batchFile);
            DataInputStream in = new DataInputStream(fis);
            BufferedReader br =
                    new BufferedReader(new InputStreamReader(in));


            String strLine;
            while ((strLine = br.readLine()) != null)   {
                batchstr = batchstr + strLine;
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return batchstr;
    }

    /**
     * Runs postData off the main thread, then on the main thread clears the running flag and moves
     * the uploaded file when the server confirms; execute takes batch, username and password in
     * that order.
     */
    private class SyncLeadsTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... s) {
            return postData(s[0],s[1], s[2]);
        }

        @Override
        protected void onProgressUpdate(final Integer... values) {
        }

        @Override
        protected void onPostExecute(String result) {
            // Cleared before parsing, so the next tick may upload again even when the reply is
            // unusable.
            issyncleadrun = false;
            try {
                Log.e("JSON", result);
                JSONObject response = new JSONObject(result);
                // A "0" reply from a failed request is not a JSON object, so parsing throws
                // JSONException and nothing is moved.
                String success = (String) response.get("success");
                String kenesid = (String) response.get("kenes_id");

                // Only the string "1" counts as success, and only the file named after the
                // returned kenes_id is moved.
                if (success.equals("1")){
                    movesynced(kenesid);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        public String postData(String valueIWantToSend, String username, String password) {
            issyncleadrun = true;
            // Create a new HttpClient and Post Header
            HttpClient httpclient = new DefaultHttpClient();
            // The host is debug_prfx followed by the fixed sync host name.
            HttpPost httppost = new HttpPost("https://" +debug_prfx +"events-sync.example/xtagapplicationallplatforms/leads_sync.php");
            String result = "";
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                Log.e("Send sync",valueIWantToSend);
                nameValuePairs.add(new BasicNameValuePair("data", valueIWantToSend));
                nameValuePairs.add(new BasicNameValuePair("password", password));
                nameValuePairs.add(new BasicNameValuePair("username", username));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpclient.execute(httppost);

                result =  EntityUtils.toString(response.getEntity());
            } catch (ClientProtocolException e) {
                // Protocol and I/O failures both yield "0", which onPostExecute cannot parse as
                // JSON.
                result = "0";
            } catch (IOException e) {
                result = "0";
            }
            return result;
        }
    }

    public LinearLayout spinnerLayout;
    public View theloginview;

}
