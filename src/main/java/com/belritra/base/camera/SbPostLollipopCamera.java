/*
 * Runs one camera through the camera2 API, with every open, session setup, focus, orientation and
 * close step serialized on a single background handler thread. The public methods only post
 * messages to CamHandler. A session is built only once both an opened device and a preview view
 * exist, with one repeating preview request feeding the preview texture and an ImageReader. On
 * each reader frame, the code can adjust manual exposure and a stepped lens position, then copies
 * plane 0 into a caller-returned buffer for the preview callback. When the sensor reports exposure
 * and ISO ranges, auto exposure is switched off and SbAutoExposure picks the values instead.
 */
package com.belritra.base.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Range;
import android.view.Surface;
import android.view.TextureView;

import com.belritra.base.gl.EGLCore;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@TargetApi(21)
public final class SbPostLollipopCamera extends SbICamera {
    /**
     * Thread that owns the looper of mCameraHandler; it is started in the constructor and is never
     * quit in the code shown.
     */
    private HandlerThread mHandlerThread = null;

    private CamHandler mCameraHandler = null;
    private CameraStateCallback mCameraStateCallback = null;

    private CameraDevice mDevice = null;
    private CameraCaptureSession mSession = null;
    private CaptureRequest.Builder mRequestBuilder;
    private CaptureRequestCallback mRequestCallback = new CaptureRequestCallback();
    private ImageReader mImageReader = null;
    private CameraCharacteristics mDeviceProps;
    private MatrixUpdate mMatrixUpdate = new MatrixUpdate();
    /**
     * Set by CaptureRequestCallback once a completed capture used the current auto-exposure
     * values, and cleared when new values are written, so each exposure change is measured on at
     * most one fresh frame.
     */
    private boolean mUpdateExposure = false;

    /**
     * Focus sweep state: mLastUpdate holds the wall-clock milliseconds of the last step, with 0
     * meaning none yet. mFactor is kept in [0.4, 0.7], and mSpeed is the change per second, whose
     * sign flips at either bound.
     */
    private long mLastUpdate = 0;
    private float mFactor = 0.4f;
    private float mSpeed = 1.0f;

    /**
     * True when the open came from a START message; an open error then waits for the camera to
     * become available instead of reporting to listeners.
     */
    private boolean mStartup = false;
    private CameraManager mManager = null;
    private AvailabilityCallback mAvailabilityCallback = new AvailabilityCallback();

    /**
     * mBuffer is the buffer allocated with the session; mNextBuffer is the single buffer the next
     * frame may fill, or null while the caller still holds it.
     */
    private byte [] mBuffer;
    private byte [] mNextBuffer;

    private boolean mContinuousFocus = false;

    private EGLCore mEGL;
    SbAutoExposure mAutoExposure = null;

    // handle messages sent to the camera handler
    private class CamHandler extends Handler {
        /**
         * Message codes; all are handled in arrival order on the camera thread, so each handler
         * runs to completion before the next message or camera callback.
         */
        static final int SET_PREVIEW_SURFACE = 0;
        static final int CLOSE_CAMERA = 1;
        static final int REUSE_CALLBACK_BUFFER = 2;
        static final int SEND_BUFFER = 3;
        static final int AUTO_FOCUS_ON_AREA = 4;
        static final int CONTINUOUS_FOCUS = 5;
        static final int START = 6;
        static final int SET_DISPLAY_ORIENTATION = 7;

        CamHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case SET_PREVIEW_SURFACE:
                mPreview = (SbIVideoPreview) msg.obj;
                tryCreateCaptureSession();
                break;

            case CLOSE_CAMERA:
                doCloseCamera();
                break;

            case REUSE_CALLBACK_BUFFER:
                // Takes the same lock as the frame path that reads and clears mNextBuffer.
                synchronized (SbPostLollipopCamera.this) {
                    mNextBuffer = (byte[]) msg.obj;
                }
                break;

            case SEND_BUFFER:
                mPreviewCallback.onBufferAvailable((byte[]) msg.obj, mPreviewWidth, mPreviewHeight);
                break;

            case AUTO_FOCUS_ON_AREA:
                doFocusOnArea((Rect) msg.obj);
                break;

            case CONTINUOUS_FOCUS:
                doContinuousFocus();
                break;
            case START:
                // first=true makes a later device error retry through the availability callback
                // rather than report.
                doStart((Context)msg.obj, true);
                break;

            case SET_DISPLAY_ORIENTATION:
                doSetDisplayOrientation(msg.arg1);
                break;
            }
        }
    }

    /**
     * Restarts the camera once it becomes available again.
     *
     */
    private class AvailabilityCallback extends CameraManager.AvailabilityCallback {
        /**
         * Filled in by doStart before openCamera, so a retry reopens the same camera with the same
         * context.
         */
        public Context context;
        public String camId;

        @Override
        public void onCameraAvailable(String cameraId) {
            if (camId.equals(cameraId)) {
                // Passes first=false, so if this reopen also fails the error is reported instead
                // of waiting again.
                doStart(context, false);
            }
        }
    }

    /**
     * One reused Runnable; doSetDisplayOrientation overwrites its fields and reposts it, so only
     * the newest matrix reaches the view.
     */
    final class MatrixUpdate implements Runnable {
        public Matrix matrix;
        public TextureView textureView;

        @TargetApi(14)
        @Override
        public void run() {
            textureView.setTransform(matrix);
        }
    }

    final class CaptureRequestCallback extends CameraCaptureSession.CaptureCallback {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);

            if (mAutoExposure == null) {
                return;
            }

            // A match means a frame taken with the newest exposure and ISO has completed, so the
            // next image may be measured.
            long exposureTime = request.get(CaptureRequest.SENSOR_EXPOSURE_TIME);
            int iso = request.get(CaptureRequest.SENSOR_SENSITIVITY);
            if (exposureTime == mAutoExposure.getExposureNanos() && iso == mAutoExposure.getISO()) {
               mUpdateExposure = true;
            }
        }
    }

    final class CaptureSessionStateCallback extends CameraCaptureSession.StateCallback {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            // The session is stored before the repeating request starts, which makes isRunning
            // true from here on.
            mSession = session;
            startPreview();
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            Log.e("BelritraSDK", "session configuration failed");
            notifyListeners(2, "session configuration failed");
        }
    }

    private final class CameraStateCallback extends CameraDevice.StateCallback {
        @Override
        public void onOpened(CameraDevice camera) {
            mDevice = camera;
            tryCreateCaptureSession();
            // Once open, availability no longer needs watching, so a later availability event
            // cannot trigger a second open.
            mManager.unregisterAvailabilityCallback(mAvailabilityCallback);
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            notifyListeners(1, "");
            Log.i("BelritraSDK", "disconnected camera");
            doCloseCamera();
            mManager.unregisterAvailabilityCallback(mAvailabilityCallback);
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            doCloseCamera();
            if (mStartup) {
                // During start-up, an error such as the camera being in use is not reported; the
                // open is retried when the manager says this camera id is free again.
                mManager.registerAvailabilityCallback(mAvailabilityCallback, mCameraHandler);
            } else {
                notifyListeners(2, errorCodeToString(error));
                Log.i("BelritraSDK", "error while accessing the camera: "+ errorCodeToString(error));
            }
        }
    }

    /**
     * Starts the handler thread on which all camera operations run.
     */
    SbPostLollipopCamera() {
        mCameraStateCallback = new CameraStateCallback();

        // The thread must be started before getLooper, which waits until the thread has prepared
        // its looper.
        mHandlerThread = new HandlerThread("CameraHandler");
        mHandlerThread.start();
        mCameraHandler = new CamHandler(mHandlerThread.getLooper());
    }

    /**
     * Only sets the flag; the lens sweep begins on the next frame in updateLensPosition.
     */
    private void doContinuousFocus() {
        mContinuousFocus = true;
    }

    /**
     * Switches to single auto focus and sends one AF trigger START by re-issuing the repeating
     * request. It then sets the trigger back to IDLE in the builder so later rebuilt requests do
     * not re-trigger. Needs mRequestBuilder, which exists only after tryCreateCaptureSession.
     */
    private void doFocusOnArea(Rect area) {
        mContinuousFocus = false;

        mRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        mRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        updateCaptureRequest(true);
        mRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
    }

    private void doCloseCamera() {
        Log.i("BelritraSDK", "close camera");
        if (mDevice == null) {
            return;
        }

        if (mSession != null) {
            try {
                // Access errors are ignored because the device is closed right after anyway.
                mSession.abortCaptures();
            } catch(CameraAccessException ex) {
                // ignore
            }
            mSession = null;
        }
        mDevice.close();
        mDevice = null;
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        // Clearing the preview means a new preview surface must be set before
        // tryCreateCaptureSession will build another session.
        mPreview = null;
    }

    /**
     * Set the device profile and the preview callback.
     * @param profile
     * @param callback
     */
    @Override
    public void initialize(SbDeviceProfile profile, SbPreviewCallback callback) {
        super.initialize(profile, callback);
    }
    @Override
    public boolean isRunning() {
        return mSession != null;
    }

    /**
     * Does nothing until a session and device exist. abort=true drops queued captures so the
     * rebuilt request with new settings takes over sooner.
     */
    private void updateCaptureRequest(boolean abort) {
        if (mSession == null || mDevice == null) {
            return;
        }

        try {
            if (abort) {
                mSession.abortCaptures();
            }
            mSession.setRepeatingRequest(mRequestBuilder.build(), mRequestCallback, mCameraHandler);
        } catch(CameraAccessException ex) {
            notifyListeners(2, "the camera failed to give access");
        }
    }

    /**
     * Open the camera and start receiving callbacks.
     */
    @Override
    public void start(Context context) throws Exception {
        // Only posts the request; the open and its failures happen on the camera thread and reach
        // callers through listeners, not this throws clause.
        mCameraHandler.sendMessage(mCameraHandler.obtainMessage(CamHandler.START, context));
    }

    private void doStart(Context context, boolean first) {
        // No exposure update happens until the first capture of the new session has completed.
        mUpdateExposure = false;
        mManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

        try {
            String camId = findMatchingCamera(mManager);
            if (camId == null) {
                throw new RuntimeException("no camera available");
            }

            Log.i("BelritraSDK", "open camera");
            // Set before opening so an availability retry targets this same camera id.
            mAvailabilityCallback.context = context;
            mAvailabilityCallback.camId = camId;
            mManager.openCamera(camId, mCameraStateCallback, mCameraHandler);

            // The open callbacks are delivered to this same handler thread, so they run only after
            // this method returns and always see mStartup and mDeviceProps set.
            mStartup = first;
            mDeviceProps = mManager.getCameraCharacteristics(camId);
        }catch(CameraAccessException ex) {
            notifyListeners(2, "the camera failed to give access");
        }
    }

    /**
     * Stop receiving camera callbacks and close/cleanup.
     *
     * @param earlyStop
     */
    @Override
    public void stop(boolean earlyStop) {
        // stop and close both post the same close message; earlyStop has no effect here.
        mCameraHandler.sendEmptyMessage(CamHandler.CLOSE_CAMERA);
    }

    /**
     * Close the camera.
     */
    @Override
    public void close() {
        mCameraHandler.sendEmptyMessage(CamHandler.CLOSE_CAMERA);
    }

    @Override
    public void setRelativeZoom(float zoomPercent) {
    }

    @Override
    public void setAbsoluteZoom(int zoomLevelInNativeScale) {
    }

    @Override
    public void setHighResolutionMode(boolean burstMode, Context context) {
    }

    @Override
    public void setDisplayOrientation(int degrees) {
        // The angle travels in arg1 so it is applied on the camera thread in order with other
        // messages.
        mCameraHandler.sendMessage(
                mCameraHandler.obtainMessage(CamHandler.SET_DISPLAY_ORIENTATION, degrees, 0));
    }

    /**
     * Rotates and scales the preview texture for the given display orientation in degrees.
     * @param degrees
     */
    private void doSetDisplayOrientation(int degrees) {
        // Returns early before a session has set the preview size, which also avoids dividing by
        // zero below.
        if (mPreview == null || mPreviewHeight == 0 || mPreviewWidth == 0) {
            return;
        }

        TextureView view = (TextureView)mPreview.getView();
        int width = view.getWidth();
        int height = view.getHeight();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, width, height);
        // Width and height are swapped because sensor frames are landscape while the view is
        // treated as portrait.
        RectF bufferRect = new RectF(0, 0, mPreviewHeight, mPreviewWidth); // sensor.
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();

        bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
        matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);

        float scale;
        // Takes the larger ratio so the preview fills the view and is cropped, not letterboxed.
        // For a 1080x1920 view, 1280x720 frames and 90 degrees, scale = max(1920/1280, 1080/720) =
        // 1.5; at 0 degrees it is max(1920/720, 1080/1280) ≈ 2.67.
        if (degrees == 90 || degrees == 270) {
            scale = Math.max((float) height / mPreviewWidth, (float) width / mPreviewHeight);
        } else {
            scale = Math.max((float) height / mPreviewHeight, (float) width / mPreviewWidth);
        }

        matrix.postScale(scale, scale, centerX, centerY);
        // Rotation is relative to 90: 90 degrees rotates by 0, 0 by -90 and 270 by 180.
        matrix.postRotate(degrees - 90, centerX, centerY);

        // Handle the actual setting of the matrix on the UI thread.
        mMatrixUpdate.matrix = matrix;
        mMatrixUpdate.textureView = view;

        // The view's handler runs on the UI thread; with no handler, as when the view is detached,
        // no transform is applied. removeCallbacks drops an older post that has not yet run.
        if (view.getHandler() != null) {
            view.getHandler().removeCallbacks(mMatrixUpdate);
            view.getHandler().post(mMatrixUpdate);
        }
    }

    /**
     * Torch and macro mode are reported as unavailable, and setTorchState does nothing.
     */
    @Override
    public TorchState getTorchState() {
        return null;
    }

    @Override
    public void setTorchState(TorchState torchState) {
    }

    @Override
    public boolean hasTorch() {
        return false;
    }

    @Override
    public boolean hasMacroMode() {
        return false;
    }

    /**
     * ORs one bit per available AF mode; for example AUTO, CONTINUOUS_PICTURE and OFF give 8 | 2 |
     * 16 = 26. mDeviceProps must already be set by doStart.
     */
    @Override
    public int getSupportedFocusBitMask() {
        int [] modes = mDeviceProps.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        int ret = 0;
        for (int m : modes) {
            ret |= getFocusBit(m);
        }
        return ret;
    }

    @Override
    public boolean setPreviewSurface(SbIVideoPreview view) {
        // Returns true at once; the view is applied later on the camera thread, where it may start
        // the session.
        mCameraHandler.sendMessage(mCameraHandler.obtainMessage(CamHandler.SET_PREVIEW_SURFACE, view));
        return true;
    }

    @Override
    public void reuseCallbackBuffer(byte [] buffer) {
        // Only one buffer is held; returning a second one before a frame arrives replaces the
        // first.
        mCameraHandler.sendMessage(mCameraHandler.obtainMessage(CamHandler.REUSE_CALLBACK_BUFFER, buffer));
    }

    @Override
    public void resetCallbackBuffers() {
        // Re-offers the buffer allocated with the session as the next one to fill.
        mCameraHandler.sendMessage(mCameraHandler.obtainMessage(CamHandler.REUSE_CALLBACK_BUFFER, mBuffer));
    }

    @Override
    public void autoFocusOnArea(final String id, Rect area) {
        Log.i("BelritraSDK", "autoFocusOnArea");
        mCameraHandler.sendMessage(mCameraHandler.obtainMessage(CamHandler.AUTO_FOCUS_ON_AREA, area));
    }

    @Override
    public void continuousAutoFocus(String id) {
        mCameraHandler.sendMessage(mCameraHandler.obtainMessage(CamHandler.CONTINUOUS_FOCUS));
    }

    /**
     * Attempt to create a CaptureSession instance if possible.
     */
    private void tryCreateCaptureSession() {
        // Called from both onOpened and the preview-surface message; whichever of the two arrives
        // second builds the session.
        if (mPreview == null || mDevice == null) {
            return;
        }

        // Cleared so isRunning reports false until onConfigured stores the new session.
        mSession = null;

        List<Surface> outputSurfaces = new ArrayList<Surface>();
        TextureView textureView = (TextureView)mPreview.getView();
        SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
        mPreviewWidth = 1280;
        mPreviewHeight = 720;
        // A queue of two images; frames are read with acquireLatestImage, so older pending frames
        // are dropped.
        mImageReader = ImageReader.newInstance(mPreviewWidth, mPreviewHeight, ImageFormat.YUV_420_888, 2);
        // One byte per pixel, sized for the Y plane: 1280 * 720 = 921,600 bytes.
        mNextBuffer = mBuffer = new byte[mPreviewWidth * mPreviewHeight];

        // Sizes texture frames to match the reader so both outputs carry the same resolution.
        surfaceTexture.setDefaultBufferSize(mPreviewWidth, mPreviewHeight);

        Surface texSurface = new Surface(surfaceTexture);
        Surface cpuSurface = mImageReader.getSurface();

        outputSurfaces.add(cpuSurface);
        outputSurfaces.add(texSurface);

        // The listener runs on the camera handler, so frame processing never overlaps message
        // handling.
        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                 onPreviewBufferAvailable(reader);
            }
        }, mCameraHandler);


        try {
            mRequestBuilder = mDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mRequestBuilder.addTarget(cpuSurface);
            mRequestBuilder.addTarget(texSurface);
            mDevice.createCaptureSession(outputSurfaces, new CaptureSessionStateCallback(), mCameraHandler);
        } catch (CameraAccessException ex) {
            Log.e("BelritraSDK", "camera failed to give access");
            notifyListeners(2, "camera failed to give access");
        }

        // Runs after the builder exists but before onConfigured, which also runs on this thread,
        // builds the first request, so the exposure settings are in it from the first frame.
        setupAutoExposureControl();

        notifyListeners(0, "");
    }

    private void onPreviewBufferAvailable(ImageReader reader) {
        // Returns null when no new image is queued, in which case nothing is updated.
        final Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }

        // For YUV_420_888, plane 0 is the luminance plane.
        final ByteBuffer bb = image.getPlanes()[0].getBuffer();

        // mUpdateExposure is set only after a capture carrying the current exposure and ISO has
        // completed. This keeps new values from being computed from frames taken with the
        // previous settings.
        if (mUpdateExposure && mAutoExposure != null) {
            if (mAutoExposure.updateExposureAndISO(mPreviewWidth, mPreviewHeight, bb)) {
                mRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, mAutoExposure.getExposureNanos());
                mRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, mAutoExposure.getISO());
                mUpdateExposure = false;
            }
        }

        updateLensPosition();
        // Re-issues the repeating request on every frame so exposure and lens changes made above
        // take effect.
        updateCaptureRequest(true);

        synchronized (SbPostLollipopCamera.this) {
            // Frames arriving while the caller holds the buffer are not copied.
            if (mNextBuffer != null) {
                final byte [] data = mNextBuffer;
                mNextBuffer = null;
                bb.get(data, 0, data.length);
                mPreviewCallback.onBufferAvailable(data, mPreviewWidth, mPreviewHeight);
            }
        }

        // Closing returns the image to the reader, whose queue holds only two.
        image.close();
    }

    private void setupAutoExposureControl() {
        // Example: a reported range of 13,000 to 680,000,000 ns becomes 13,000 to 100,000,000 ns,
        // which is 100 ms.
        Range<Long> exposureRange =
                mDeviceProps.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        if (exposureRange != null) {
            //Cap the exposure to 100ms.
            exposureRange = new Range<Long>(exposureRange.getLower(), Math.min(exposureRange.getUpper(),
                    100000000l));
        }

        Range<Integer> isoRange =
                mDeviceProps.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        if (isoRange != null) {
            //Cap the iso to 800.
            isoRange = new Range<Integer>(isoRange.getLower(), Math.min(800, isoRange.getUpper()));
        }

        // Without both ranges the device keeps its own auto exposure, with compensation at the
        // lowest allowed step and a fixed 30 fps target.
        if (isoRange == null || exposureRange == null) {
            // AE control not supported by the device.
            mRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            int defaultExpComp = mDeviceProps.get(
                    CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE).getLower();
            mRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, defaultExpComp);
            mRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<Integer>(30, 30));
        } else {
            // Otherwise auto exposure is turned off and SbAutoExposure supplies exposure time and
            // ISO, updated from frame data in onPreviewBufferAvailable.
            mEGL = new EGLCore();
            mAutoExposure = new SbAutoExposure(mEGL, exposureRange.getLower(),
                    exposureRange.getUpper(), isoRange.getLower(), isoRange.getUpper());
            mRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_OFF);
            mRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME,
                    mAutoExposure.getExposureNanos());
            mRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, mAutoExposure.getISO());
        }

    }

    /**
     * Runs once per frame while continuous focus is on, moving the lens back and forth between 40%
     * and 70% of the minimum focus distance value instead of using autofocus.
     */
    private void updateLensPosition() {
        if (!mContinuousFocus) {
            return;
        }

        Float mfd = mDeviceProps.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        // Without a reported minimum focus distance, the device's continuous-picture autofocus is
        // used instead.
        if (mfd == null) {
            mRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            return;
        }

        final long now = System.currentTimeMillis();
        // Elapsed seconds since the last step; the first call uses 0 so the sweep starts at the
        // current factor.
        float delta = mLastUpdate > 0 ? (now - mLastUpdate) * 0.001f : 0.f;
        mLastUpdate = now;

        mFactor += (mSpeed * delta);
        // Example: at 0.6 with speed 1.0 and 150 ms elapsed, the factor reaches 0.75, is clamped
        // to 0.7, and the speed becomes -1.0 so the sweep turns back.
        if (mFactor > 0.7f) {
            mFactor = 0.7f;
            mSpeed = -mSpeed;
        }

        if (mFactor < 0.4f) {
            mFactor = 0.4f;
            mSpeed = -mSpeed;
        }

        mRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
        mRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, mfd * mFactor);
    }

    /**
     * Returns the first id in the manager's list whose facing matches mPreferredFacing, or null if
     * none does or the preference is neither BACK nor FRONT.
     */
    private String findMatchingCamera(CameraManager manager) throws CameraAccessException {
        for (String id : manager.getCameraIdList()) {
            CameraCharacteristics cc = manager.getCameraCharacteristics(id);
            int facing = cc.get(CameraCharacteristics.LENS_FACING);

            if (facing == CameraCharacteristics.LENS_FACING_BACK &&
                mPreferredFacing == CameraFacing.BACK) {
                return id;
            }

            if (facing == CameraCharacteristics.LENS_FACING_FRONT &&
                mPreferredFacing == CameraFacing.FRONT) {
                return id;
            }
        }
        return null;
    }

    private void startPreview() {
        try {
            mSession.setRepeatingRequest(mRequestBuilder.build(), mRequestCallback, mCameraHandler);
        } catch (CameraAccessException ex) {
            Log.e("BelritraSDK", "camera failed to give access");
            notifyListeners(2, "camera failed to give access");
        }

        // A focus event queued before the session existed is replayed once the preview is running,
        // then cleared.
        if (mPendingFocusEvent != null) {
            handleAutoFocusEvent(mPendingFocusEvent);
            mPendingFocusEvent = null;
        }
    }

    /**
     * Maps camera2 device error codes to messages for listeners; any other code gives "unknown
     * error".
     */
    private String errorCodeToString(int error) {
        switch (error) {
        case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
            return "camera already in use";
        case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
            return "max number of used cameras reached";
        case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
            return "camera is disabled";
        case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
            return "fatal camera error";
        case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
            return "camera service encountered a fatal error";
        }
        return "unknown error";
    }

    // Maps a camera2 AF mode to the corresponding focus bit.
    private static int getFocusBit(int mode) {
        switch (mode) {
        case CaptureRequest.CONTROL_AF_MODE_AUTO:
            return 8;
        case CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE:
            return 2;
        case CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO:
            return 4;
        case CaptureRequest.CONTROL_AF_MODE_MACRO:
            return 1;
        case CaptureRequest.CONTROL_AF_MODE_OFF:
            return 16;
        }
        // Modes without a mapping, such as EDOF, add no bit to the mask.
        return 0;
    }
}
