package com.talvaren.talvarenDemoContinuous;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawn over the camera preview: a frame around the middle of the picture, when asked for.
 */
public class CustomViewfinder extends View {
    private final Paint paint = new Paint();
    private boolean drawViewfinder = true;
    private CameraManager cameraManager;

    public CustomViewfinder(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
    }

    public void setDrawViewfinder(boolean drawViewfinder) {
        this.drawViewfinder = drawViewfinder;
        invalidate();
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawViewfinder && cameraManager != null) {
            int w = getWidth(), h = getHeight();
            canvas.drawRect(w / 8f, h / 3f, w * 7 / 8f, h * 2 / 3f, paint);
        }
    }
}
