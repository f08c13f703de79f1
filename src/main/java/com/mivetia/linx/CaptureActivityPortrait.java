/*
 * Customises the ZXing embedded scanner screen: it supplies its own qrscanner layout, hides the
 * viewfinder overlay and lets a button close the scanner. On API level 27 and above it also locks
 * the screen to portrait.
 */
package com.mivetia.linx;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.journeyapps.barcodescanner.ViewfinderView;

public class CaptureActivityPortrait extends CaptureActivity {

    TextView scanText;
    ViewfinderView coveropacity;
    Button scanButton;
    private MainFragment mainFragment;





    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The base class installs the layout through initializeContent during this call, so the
        // findViewById lookups below only work after it.
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mainFragment = new MainFragment();

        scanText = (TextView) findViewById(R.id.scanText);
        coveropacity = (ViewfinderView) findViewById(R.id.zxing_viewfinder_view);
        coveropacity.setVisibility(View.GONE);
        scanButton = (Button) findViewById(R.id.ScanButton);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });



    }




    @Override
    protected CompoundBarcodeView initializeContent() {
        setContentView(R.layout.qrscanner);
        // The qrscanner layout must hold a CompoundBarcodeView with this id, or the base class
        // receives null.
        return (CompoundBarcodeView)findViewById(R.id.zxing_barcode_scanner);
    }


}
