package com.talvaren.talvarenDemoContinuous;

import android.os.Handler;
import android.os.Message;

import com.talvaren.talvarenANPRsdkPro.OcrResult;
import com.talvaren.talvarenANPRsdkPro.TalvarenOCRTask;

import uk.co.sellevex.omnipostone.R;

/**
 * Runs the reader's loop: asks the camera for a frame, has it read behind the licence check and
 * hands each read plate to the activity.
 */
public class TalvarenANPRHandler extends Handler {
    private final TalvarenANPR activity;
    private final CameraManager cameraManager;
    private boolean running = true;

    public TalvarenANPRHandler(TalvarenANPR activity, CameraManager cameraManager, boolean isContinuousModeActive) {
        this.activity = activity;
        this.cameraManager = cameraManager;
        cameraManager.startPreview();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.restart_preview) {
            running = true;
            cameraManager.startPreview();
        } else if (message.what == R.id.ocr_decode && running) {
            if (!activity.checkLicenseKey()) {
                return;
            }
            OcrResult result = TalvarenOCRTask.recognise((byte[]) message.obj, message.arg1, message.arg2);
            if (result == null) {
                if (activity.continuousMode) {
                    shutterButtonClick();
                }
                return;
            }
            activity.updateBestScanResults(result, TalvarenANPR.getNumScanresults(activity));
            activity.handleOcrDecode(result);
        }
    }

    void shutterButtonClick() {
        if (running) {
            cameraManager.requestOcrDecode(this, R.id.ocr_decode);
        }
    }

    void singleShotShutterButtonClick() {
        shutterButtonClick();
    }

    void hardwareShutterButtonClick() {
        shutterButtonClick();
    }

    void stop() {
        running = false;
        removeMessages(R.id.ocr_decode);
    }

    void quitSynchronously() {
        stop();
        cameraManager.stopPreview();
        removeMessages(R.id.restart_preview);
    }
}
