/*
 * Full-screen camera scanner that decodes one barcode and hands it back through static fields. On
 * a scan, didScanBarcode removes low control characters, stores the text in LastBarcode and
 * finishes with RESULT_OK. The close button and the back key finish with RESULT_CANCELED and leave
 * LastBarcode unchanged. The torch button switches the camera light and records the choice in the
 * static isTorchOn, so the button icon shows that choice when the screen opens again.
 */
package uk.co.sellevex.omnipostone;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class BarcodeScanner extends AppCompatActivity {

    public static final String sBelritraSdkAppKey = "";
    /**
     * Static, so the value outlives this activity instance after it finishes.
     */
    public static String LastBarcode = "";
    public static String CallBackID = "";
    public static Boolean isTorchOn;
    private DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flags and the no-title feature are set before super.onCreate, because
        // requestWindowFeature must come before any content is added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.activity_barcode_scanner, null, true);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        setContentView(contentView, params);

        barcodeView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        // decodeSingle delivers only the first decoded barcode, so the activity finishes after a
        // single scan.
        barcodeView.decodeSingle(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                didScanBarcode(result.getText(), result.getBarcodeFormat().name());
            }
        });

        final Button Close = (Button) findViewById(R.id.closescan_button);
        final Button Torch = (Button) findViewById(R.id.torchscan_button);

        if (Close != null) {
            Close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }

        // The static flag is null until first used in the process; the default avoids unboxing
        // null in the check below.
        if (isTorchOn == null) {
            isTorchOn = false;
        }

        if (isTorchOn) {
            Torch.setBackgroundResource(R.drawable.light_on);
        } else {
            Torch.setBackgroundResource(R.drawable.light_off);
        }


        if (Torch != null) {
            Torch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The shared flag, the camera light and the icon change together so that all
                    // three stay in step.
                    if (!isTorchOn) {
                        isTorchOn=true;
                        barcodeView.setTorchOn();
                        Torch.setBackgroundResource(R.drawable.light_on);
                    } else {
                        isTorchOn=false;
                        barcodeView.setTorchOff();
                        Torch.setBackgroundResource(R.drawable.light_off);
                    }

                }
            });
        }
    }

    @Override
    protected void onPause() {
        // The preview is paused before the base pause and resumed after the base resume, so the
        // camera is released while the screen is hidden.
        barcodeView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    public void didScanBarcode(String barcode, String symbology) {
        String TCode = "";

        // Keeps only characters above code 30. For example, "AB" followed by code 29 and then "12"
        // becomes "AB12"; tabs and newlines are dropped as well.
        for (int I = 0; I < barcode.length(); I++) {
            if (barcode.charAt(I) > 30) {
                TCode = TCode + barcode.charAt(I);
            }
        }

        setResult(RESULT_OK);
        LastBarcode = TCode;
        finish();
    }

    /**
     * Typed text is stored as entered, without the character filtering applied to scans.
     */
    public void didManualSearch(String entry) {
        setResult(RESULT_OK);
        LastBarcode = entry;
        finish();
    }

    /**
     * Back gives the same cancelled result as the close button.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

}
