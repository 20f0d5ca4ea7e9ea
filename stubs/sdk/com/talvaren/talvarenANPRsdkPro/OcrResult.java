// Stand-in for the plate-reading SDK, which is not served: one read of a plate, with only the
// members that the app calls.
package com.talvaren.talvarenANPRsdkPro;

import android.graphics.Bitmap;

public class OcrResult {
    private Bitmap bitmap;
    private String text;
    private int meanConfidence;
    private final long timeObserved = System.currentTimeMillis();

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void recycleBitmap() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getMeanConfidence() {
        return meanConfidence;
    }

    public void setMeanConfidence(int meanConfidence) {
        this.meanConfidence = meanConfidence;
    }

    public long getTimeObserved() {
        return timeObserved;
    }
}
