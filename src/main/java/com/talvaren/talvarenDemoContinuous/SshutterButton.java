package com.talvaren.talvarenDemoContinuous;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A button designed to be used for the on-screen shutter button experience.
 */
public class SshutterButton extends ImageView {
    private boolean mOldPressed;
    private OnShutterButtonListener mListener;

    /**
     * A callback to be invoked when a ShutterButton is clicked.
     */
    public interface OnShutterButtonListener {
        /**
         * Called when a ShutterButton has been clicked.
         */
        void onSingleshotShutterButtonClick(SshutterButton b);
    }

    public SshutterButton(Context context) {
        super(context);
    }

    public SshutterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SshutterButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnShutterButtonListener(OnShutterButtonListener listener) {
        mListener = listener;
    }

    /**
     * Hook into the drawable state changing to track the last pressed state.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        boolean pressed = isPressed();
        
        // Only records the latest pressed state; no listener is called from here.
        if (pressed != mOldPressed) {
            mOldPressed = pressed;
        }
    }

    @Override
    public boolean performClick() {
        // Default click handling runs first and its result is returned unchanged. The listener is
        // optional and is skipped when none is set.
        boolean result = super.performClick();
        if (mListener != null) {
            mListener.onSingleshotShutterButtonClick(this);
        }
        return result;
    }
}
