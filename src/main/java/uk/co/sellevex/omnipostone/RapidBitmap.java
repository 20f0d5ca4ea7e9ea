/*
 * Reworks a photo file in place. It decodes the image into a mutable bitmap and turns it to match
 * the EXIF orientation code given. It then draws the current date and time in red near the
 * top-left corner and writes the result back over the same file as JPEG. Failures are printed and
 * shown as a short toast instead of being thrown. The bitmap is recycled once the work is done.
 */
package uk.co.sellevex.omnipostone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.ExifInterface;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class RapidBitmap {

    /**
     * JPEG quality on the 0 to 100 scale that Bitmap.compress takes.
     */
    private int  CompressionLevel   = 90;

    private String GetTimeStamp(){
        // The time comes from the device's default time zone.
        Calendar calNow = Calendar.getInstance();
        // HH counts hours 0 to 23, so five past midnight prints as "00:05".
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        String strDateTime = sdf.format(calNow.getTime());
        return strDateTime;
    }

    public void CompressFile(Context mContext, File targetFile, int rotationDegrees, int orientation)
    {
        Bitmap originalImage = null;
        try {

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The bitmap must be mutable so the Canvas below can draw onto it, because Canvas
            // rejects an immutable bitmap.
            options.inMutable = true;
            // decodeFile returns null for a file it cannot read. A rotation then fails on getWidth
            // and lands in the inner catch.
            originalImage = BitmapFactory.decodeFile(targetFile.toString(), options);

            // Rotate according to the EXIF orientation value
            try
            {
                // The EXIF rotations map to 90, 180 and 270 degrees. Any other value leaves the
                // image as decoded.
                if (orientation==ExifInterface.ORIENTATION_ROTATE_90)
                {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    // A quarter turn swaps the sides, so a 4000x3000 photo becomes 3000x4000.
                    // Passing true filters the pixels while they are transformed.
                    originalImage = Bitmap.createBitmap(originalImage, 0, 0, originalImage.getWidth(), originalImage.getHeight(), matrix, true);

                }
                else if (orientation==ExifInterface.ORIENTATION_ROTATE_180)
                {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(180);
                    originalImage = Bitmap.createBitmap(originalImage, 0, 0, originalImage.getWidth(), originalImage.getHeight(), matrix, true);

                }
                else if (orientation==ExifInterface.ORIENTATION_ROTATE_270)
                {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(270);
                    originalImage = Bitmap.createBitmap(originalImage, 0, 0, originalImage.getWidth(), originalImage.getHeight(), matrix, true);
                }
                else
                {
                    // No rotation needed
                }
            }
            catch (Exception  e)
            {
                // A rotation failure does not stop the method. Stamping and saving go on with
                // whatever bitmap originalImage holds at that point.
                e.printStackTrace();
            }

            android.graphics.Canvas canvas = new android.graphics.Canvas(originalImage);
            Paint paint = new Paint();
            paint.setColor(Color.RED);
            paint.setStrokeWidth(48);
            paint.setTextSize(48);
            paint.setXfermode (new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            // The position and the 48-pixel text size are in the bitmap's own pixels. The stamp
            // therefore takes up less of a large photo than of a small one.
            canvas.drawText(GetTimeStamp(), 50, 100, paint);

            if (originalImage != null) {

                // This writes over the same path the image was read from, so the rotated, stamped
                // version replaces the original.
                FileOutputStream out = new FileOutputStream(targetFile.toString());
                originalImage.compress(Bitmap.CompressFormat.JPEG, CompressionLevel, out);
                out.close();
            }
        } catch (FileNotFoundException e) {
            // The three catch blocks do the same thing: show the message as a short toast and
            // print the stack trace.
            Toast.makeText(mContext, e.getLocalizedMessage(), Toast.LENGTH_SHORT ).show();
            e.printStackTrace();
        } catch (IOException e) {
            Toast.makeText(mContext, e.getLocalizedMessage(), Toast.LENGTH_SHORT ).show();
            e.printStackTrace();
        } catch (Exception e) {
            Toast.makeText(mContext, e.getLocalizedMessage(), Toast.LENGTH_SHORT ).show();
            e.printStackTrace();
        }
        // This frees the pixel memory of the bitmap currently held, which is the rotated copy when
        // a rotation took place.
        if (originalImage != null) originalImage.recycle();
    }

    private Bitmap BurnToImage(Bitmap bmpSignature)
    {

        return null;
    }
}
