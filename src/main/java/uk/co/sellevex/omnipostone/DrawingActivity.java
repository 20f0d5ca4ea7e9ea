/*
 * Lets the user draw over a photo, or on a blank surface, and saves the result as a JPEG. onCreate
 * builds a strip of colour buttons and places a Canvas view in the layout. It then loads
 * AnnotationPhoto as the background, looking first in the upload folder and then in attachments.
 * Next saves through Save and returns RESULT_OK only if the file was written; Back returns
 * RESULT_CANCELED. A double tap offers to clear the drawing. Inputs and the output name pass
 * through static fields.
 */
package uk.co.sellevex.omnipostone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DrawingActivity extends AppCompatActivity {
    /**
     * Name of the photo to annotate; the saved file's name is derived from it.
     */
    public static String AnnotationPhoto = "";
    public static String AnnotationPrompt = "";
    /**
     * Set by Save to the photo's base name plus ".ANT.JPG"; for example, "site.jpg" becomes
     * "site.ANT.JPG".
     */
    public static String OutputFileName = "";
    public static String LastDrawingFile = "";

    Canvas mSig;

    /**
     * Adds one 50dp-wide swatch to the colour strip; tapping it sets the pen colour of mSig. Sizes
     * are converted from dp so the swatches keep the same physical size at any screen density.
     */
    private void AddColour(int Colour)
    {
        LinearLayout ColourWheelView = (LinearLayout) findViewById(R.id.ColourWheelview);

        int Width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        final ImageButton Btn = new ImageButton(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Width, LinearLayout.LayoutParams.MATCH_PARENT);

        // Margins go on the left, top and bottom only, so neighbouring swatches sit 2dp apart.
        params.setMargins(margin,margin,0,margin);
        Btn.setLayoutParams(params);
        ColourWheelView.addView(Btn);
        Btn.setBackgroundColor(Colour);
        Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mSig is read when the swatch is tapped, which is after onCreate has assigned it.
                mSig.setColor(Colour);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawing);

        TextView Title = (TextView) findViewById(R.id.TitleBar);
        Title.setText(AnnotationPrompt);

        Button Next = (Button) findViewById(R.id.AnnotateNext);
        Next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The result is RESULT_OK only when Save wrote the file, so a failed save reaches
                // the caller as a cancel.
                setResult(Save() ? RESULT_OK : RESULT_CANCELED);
                finish();
            }
        });

        Button Back = (Button) findViewById(R.id.AnnotateBack);
        Back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Swatches appear in the strip in the order they are added here.
        AddColour(0xFFFFFFFF);
        AddColour(0xFF000000);
        AddColour(0xFF0000FF);
        AddColour(0xFF00FF00);
        AddColour(0xFFFFFF00);
        AddColour(0xFFFF9326);
        AddColour(0xFFA64DFF);
        AddColour(0xFFFF0000);
        AddColour(0xFFD96D00);
        AddColour(0xFF888888);
        AddColour(0xFF99E5FF);

        LinearLayout mContent = (LinearLayout) findViewById(R.id.CanvasView);
        // Because no background is passed here, the pen starts black; setBG below adds the photo
        // later without changing that colour.
        mSig = new Canvas(this, null, null);
        mContent.addView(mSig, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        //Look for up and download folders
        try {
            // The upload path is tried first, then the attachments folder. If neither holds the
            // file, the canvas stays blank.
            String BitmapFile = Paths.UploadWithID(this, AnnotationPhoto);
            File PhotoFile = new File(BitmapFile);

            if (!PhotoFile.exists()) {
                PhotoFile = new File(Paths.Attachments(this), AnnotationPhoto);
                if (PhotoFile.exists()) {
                    BitmapFile = PhotoFile.getAbsolutePath();
                } else {
                    BitmapFile = "";
                }
            }

            if (BitmapFile.length() > 0) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap = BitmapFactory.decodeFile(BitmapFile, options);
                // setBG runs before layout, so onSizeChanged scales the photo to the view once the
                // view is first measured.
                mSig.setBG(bitmap);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        mSig.setOnTouchListener(new View.OnTouchListener() {
            private GestureDetector gestureDetector = new GestureDetector(DrawingActivity.this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {

                    AlertDialog.Builder Alert = new AlertDialog.Builder(DrawingActivity.this);
                    Alert.setTitle("Drawing");
                    Alert.setMessage("Clear drawing?");

                    Alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancelled.
                        }
                    });

                    Alert.setPositiveButton("Clear", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mSig.ClearCanvas();
                        }
                    });


                    Alert.show();
                    // The dialog is shown without consuming the tap; the super call supplies the
                    // default return value.
                    return super.onDoubleTap(e);
                }
            });

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Returning false lets each touch continue to Canvas.onTouchEvent, so drawing
                // still works. The two taps of a double tap also reach the canvas as dots.
                return false;
            }
        });
    }

    /**
     * Removes only the last extension, and a name that starts with a dot, such as ".jpg", is left
     * whole. For example, "a.b.jpg" gives "a.b".
     */
    String getFilenameWithoutExtension(File file) {
        String fileName = file.getName();

        int pos = fileName.lastIndexOf(".");
        if (pos > 0) {
            fileName = fileName.substring(0, pos);
        }

        return fileName;
    }

    boolean Save() {
        // getName drops any folder part of AnnotationPhoto before the extension is removed.
        OutputFileName = getFilenameWithoutExtension(new File(AnnotationPhoto)) + ".ANT.JPG";

        File SigFile = new File(Paths.UploadWithID(this, OutputFileName));

        // try-with-resources closes the stream even if compress throws; any I/O error makes Save
        // return false.
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(SigFile))) {
            Bitmap b = getBitmapFromView(mSig);
            // JPEG at quality 85 keeps no alpha, so getBitmapFromView paints an opaque background
            // first.
            b.compress(Bitmap.CompressFormat.JPEG, 85, bos);
            bos.flush();
            bos.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Renders the view into a new bitmap of its current size, so the view must already be laid out
     * with a size above zero.
     */
    public Bitmap getBitmapFromView(View view) {
        //Define a bitmap with the same size as the view
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        //Bind a canvas to it
        android.graphics.Canvas canvas = new android.graphics.Canvas(returnedBitmap);
        //Get the view's background
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null)
            //has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        else
            //does not have background drawable, then draw white background on the canvas
            canvas.drawColor(Color.WHITE);
        // draw the view on the canvas
        view.draw(canvas);
        //return the bitmap
        return returnedBitmap;
    }
}
