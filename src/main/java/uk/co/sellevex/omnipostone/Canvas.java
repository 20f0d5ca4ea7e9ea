/*
 * Custom view for finger drawing, either on a blank surface or over a scaled background photo.
 * Touches build a smoothed Path. When the finger lifts, the stroke is drawn into an off-screen
 * bitmap sized in onSizeChanged, and onDraw paints that bitmap plus the stroke in progress. Until
 * the first touch, HasInit is false and only a background is shown; ClearCanvas returns the view
 * to that state. getBitmap and getBytes render the parent view, not just this view, into an image.
 */
package uk.co.sellevex.omnipostone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

public class Canvas extends View {

    /**
     * Minimum movement in pixels on either axis before a new curve segment is added, which filters
     * out jitter.
     */
    private float TouchTolerance = 4;
    private float LineThickness = 8;

    private Bitmap _Bitmap; //View
    private android.graphics.Canvas _Canvas; //Drawing Canvas
    private Path _Path; //Line
    private Paint _BitmapPaint, _paint; //Pen
    private float _mX, _mY;
    /**
     * Set on any touch-down and cleared by ClearCanvas, whether or not ink stayed on the bitmap.
     */
    private Boolean HasDrawing = false;
    private Boolean HasInit = false;

    private Bitmap _BackGround = null;

    public Canvas(Context context, AttributeSet attr, Bitmap BG) {
        super(context, attr);

        _BackGround = BG;

        _Path = new Path();
        _BitmapPaint = new Paint(Paint.DITHER_FLAG);
        _paint = new Paint();
        _paint.setAntiAlias(true);
        _paint.setDither(true);

        // The pen defaults to red when a background is passed here and to black otherwise;
        // setColor can change it later.
        if (BG != null) {
            _paint.setColor(0xFFFF0000);
        } else {
            _paint.setColor(Color.argb(255, 0, 0, 0));
        }

        _paint.setStyle(Paint.Style.STROKE);
        _paint.setStrokeJoin(Paint.Join.ROUND);
        _paint.setStrokeCap(Paint.Cap.ROUND);
        _paint.setStrokeWidth(LineThickness);
    }


    public void setBG(Bitmap BG) {
        _BackGround = BG;
    }

    public void setColor(int C) {
        _paint.setColor(C);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (_BackGround == null) {
            int Height = h;
            // A zero height falls back to the parent's height, because createBitmap rejects a size
            // of zero.
            if (h <= 0)
                Height = ((View) this.getParent()).getHeight();
            _Bitmap = Bitmap.createBitmap(w, Height, Bitmap.Config.ARGB_8888);
            _Canvas = new android.graphics.Canvas(_Bitmap);
        } else {
            // The background is stretched to the exact view size, ignoring its aspect ratio.
            _Bitmap = Bitmap.createScaledBitmap(_BackGround, w, h, false);
            _Canvas = new android.graphics.Canvas(_Bitmap);
        }
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        super.onDraw(canvas);

        if (HasInit) {
            // Once drawing has started, the view is filled white, then the stored strokes are
            // drawn, then the live path on top.
            canvas.drawColor(0xFFFFFFFF);

            // draw the mPath with the mPaint on the canvas when onDraw
            canvas.drawBitmap(_Bitmap, 0, 0, _BitmapPaint);
            canvas.drawPath(_Path, _paint);
        } else {
            // Before the first touch, a blank canvas draws nothing of its own.
            if (_BackGround != null)
                canvas.drawBitmap(_Bitmap, 0, 0, _BitmapPaint);
        }
    }

    private void TouchStart(float x, float y) {
        if (!HasInit) {
            HasInit = true;
            invalidate();
        }

        HasDrawing = true;
        _Path.reset();
        _Path.moveTo(x, y);
        _mX = x;
        _mY = y;
    }

    private void TouchMove(float x, float y) {

        float dx = Math.abs(x - _mX);
        float dy = Math.abs(y - _mY);

        if (dx >= TouchTolerance || dy >= TouchTolerance) {
            // Each segment is a quadratic curve with the previous point as control and the
            // midpoint as end. For example, moving from (0,0) to (10,0) ends the curve at (5,0).
            // Moves under the tolerance are skipped and do not update the last point.
            _Path.quadTo(_mX, _mY, (x + _mX) / 2, (y + _mY) / 2);
            _mX = x;
            _mY = y;
        }
    }

    private void TouchUp() {
        // A tap with no movement leaves only a moveTo, which counts as empty, so it is drawn as a
        // single dot instead.
        if (!_Path.isEmpty()) {
            _Path.lineTo(_mX, _mY);
            _Canvas.drawPath(_Path, _paint);
        } else {
            _Canvas.drawPoint(_mX, _mY, _paint);
        }

        // Resetting drops the live path so onDraw does not draw it a second time over the copy now
        // in the bitmap.
        _Path.reset();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent e) {
        // Always returns true so the view keeps receiving the move and up events of the gesture.
        super.onTouchEvent(e);

        float x = e.getX();
        float y = e.getY();

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                TouchStart(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                TouchMove(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                TouchUp();
                invalidate();
                break;
        }
        return true;
    }

    public void ClearCanvas() {
        HasDrawing = false;

        if (_Canvas != null) {
            // Clearing HasInit sends onDraw back to its pre-touch branch until the next stroke.
            HasInit = false;
            invalidate();

            if (_BackGround != null) {
                // With a background, the bitmap is rebuilt from it at the current size, which
                // discards all strokes.
                _Bitmap = Bitmap.createScaledBitmap(_BackGround, this.getWidth(), this.getHeight(), false);
                _Canvas = new android.graphics.Canvas(_Bitmap);
                invalidate();

            } else {
                _Canvas.drawColor(Color.WHITE);
                // A new transparent bitmap of the same size replaces the one holding the strokes.
                _Bitmap = Bitmap.createBitmap(_Bitmap.getWidth(), _Bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                _Canvas = new android.graphics.Canvas(_Bitmap);

                invalidate();
            }
        }
    }

    public Boolean getHasDrawing() {
        return HasDrawing;
    }

    public byte[] getBytes() {
        Bitmap B = getBitmap();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect for this format.
        B.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * Captures the parent layout rather than this view, as an RGB_565 bitmap with no alpha, so
     * anything else inside the parent is included.
     */
    public Bitmap getBitmap() {
        View v = (View) this.getParent();

        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
                Bitmap.Config.RGB_565);
        android.graphics.Canvas c = new android.graphics.Canvas(b);

        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        v.draw(c);
        return b;
    }
}
