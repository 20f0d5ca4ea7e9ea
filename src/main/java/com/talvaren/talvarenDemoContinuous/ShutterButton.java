package com.talvaren.talvarenDemoContinuous;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The on-screen shutter button that starts and stops continuous scanning.
 */
public class ShutterButton extends ImageView {
    private OnShutterButtonListener mListener;

    /**
     * A callback to be invoked when a ShutterButton is clicked.
     */
    public interface OnShutterButtonListener {
        void onShutterButtonClick(ShutterButton b);
    }

    public ShutterButton(Context context) {
        super(context);
    }

    public ShutterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShutterButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnShutterButtonListener(OnShutterButtonListener listener) {
        mListener = listener;
    }

    @Override
    public boolean performClick() {
        boolean result = super.performClick();
        if (mListener != null) {
            mListener.onShutterButtonClick(this);
        }
        return result;
    }
}
