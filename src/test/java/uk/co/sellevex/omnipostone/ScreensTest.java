/*
 * Robolectric tests of the camera, rapid camera, drawing, kiosk and boot screens. Each test drives
 * its screen through its views, the intents and results the shadows record, and the static fields
 * the screens share with MainActivity. Graphics run in native mode, so bitmaps are really encoded,
 * decoded and drawn, and tests can read pixels of saved photos. The TaskRecorder shadow replaces
 * ActivityManager.moveTaskToFront for the whole class and keeps task ids in a static list that
 * tests clear before use. Helpers build JPEGs with a chosen EXIF orientation, send surfaceChanged
 * to a preview and dispatch touch events.
 */
package uk.co.sellevex.omnipostone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScreensTest.TaskRecorder.class)
public class ScreensTest {

  /** Keeps the tasks that the kiosk lock brings back to the front. */
  @Implements(ActivityManager.class)
  public static class TaskRecorder {
    /**
     * Static so tests can read it without reaching the shadow instance; it keeps ids between
     * tests, so each test clears it first.
     */
    static final List<Integer> movedToFront = new ArrayList<>();

    @Implementation
    protected void moveTaskToFront(int taskId, int flags) {
      // Only records the id; no task actually moves.
      movedToFront.add(taskId);
    }
  }

  /** A JPEG of one colour, its EXIF orientation set. */
  static byte[] jpeg(int width, int height, int colour, int orientation) throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    // eraseColor fills every pixel with one colour, so later pixel checks can tell the photo apart
    // from drawn marks.
    bitmap.eraseColor(colour);
    File file = File.createTempFile("photo", ".jpg");
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
    }
    // The bitmap goes to a file first because ExifInterface edits tags in a file on disk.
    ExifInterface exif = new ExifInterface(file.getPath());
    // Orientation uses the ExifInterface constants; ORIENTATION_ROTATE_90, for example, tells
    // readers to turn the image a quarter turn.
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
    exif.saveAttributes();
    return Files.readAllBytes(file.toPath());
  }

  /** What the system does when the preview's surface is ready: surfaceChanged to each callback. */
  static void surfaceReady(SurfaceView view) {
    // The fake holder is the one the view hands to the callbacks the activity registered.
    ShadowSurfaceView.FakeSurfaceHolder fake = ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
    Surface surface = new Surface();
    // The fake holder has no real Surface. The proxy answers getSurface with a new Surface and
    // passes every other method to the fake, so code that checks the surface before starting the
    // preview gets a non-null one.
    SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
        new Class<?>[] {SurfaceHolder.class},
        (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(fake, args));
    // Callbacks are copied first, so one that adds or removes a callback during surfaceChanged
    // cannot break the loop.
    for (SurfaceHolder.Callback callback : new ArrayList<>(fake.getCallbacks())) {
      // Format 0 and 640x480 are fixed preview sizes for the call.
      callback.surfaceChanged(holder, 0, 640, 480);
    }
  }

  static boolean isRed(int pixel) {
    // The thresholds leave room for JPEG colour drift: a red stamp passes, while the blue photo
    // fails because its blue stays high.
    return Color.red(pixel) > 150 && Color.green(pixel) < 100 && Color.blue(pixel) < 100;
  }

  @Test
  public void cameraActivityAsksTheCameraAppForItsFile() {
    CameraActivity.CameraFileName = "Front.jpg";
    CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
    // The activity starts the camera app as soon as it is set up, so the first recorded intent is
    // the capture request.
    Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
    // The output is a content URI under attachments, named by CameraFileName, and the write flag
    // lets the camera app fill it.
    assertEquals(Uri.parse("content://uk.co.sellevex.omnipostone.files/attachments/Front.jpg"),
        capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    assertTrue((capture.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
    // LastCameraFile is already set when the capture starts, before any result arrives.
    assertEquals("Front.jpg", CameraActivity.LastCameraFile);

    // OK from the camera app becomes the activity's own result, and the activity finishes.
    shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
    assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
    assertTrue(camera.isFinishing());

    // With checkActivities on, starting an intent that no installed activity handles throws, as on
    // a device with no camera app; the screen answers CANCELED and finishes.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);  // no camera app
    CameraActivity none = Robolectric.buildActivity(CameraActivity.class).setup().get();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());
    assertTrue(none.isFinishing());
  }

  @Test
  public void rapidCameraSavesTurnsStampsAndCountsPhotos() throws Exception {
    RapidCamera.DefaultCameraFileName = "";
    RapidCamera.PhotoFileNames.clear();
    RapidCamera.FlashEnabled = false;
    RapidCamera empty = Robolectric.buildActivity(RapidCamera.class).setup().get();
    // Finishing with no photos taken is a cancel, not an empty success.
    empty.findViewById(R.id.capture_finish_button).performClick();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());

    ActivityController<RapidCamera> controller = Robolectric.buildActivity(RapidCamera.class).setup();
    RapidCamera rapid = controller.get();
    SurfaceView preview = (SurfaceView) rapid.findViewById(R.id.preview_view);
    // The preview begins only after surfaceChanged, which Robolectric never sends on its own.
    surfaceReady(preview);
    Button torch = (Button) rapid.findViewById(R.id.capture_torch_button);
    assertEquals("FLASH OFF", torch.getText().toString());
    torch.performClick();
    assertEquals("FLASH ON", torch.getText().toString());

    // Pause and resume check that the flash choice carries over to the camera in use after resume;
    // the surface is announced again for it.
    controller.pause().resume();
    surfaceReady(preview);
    // mCamera is private, so it is read by reflection to reach the camera and its shadow.
    java.lang.reflect.Field field = RapidCamera.class.getDeclaredField("mCamera");
    field.setAccessible(true);
    Camera camera = (Camera) field.get(rapid);
    assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.getParameters().getFlashMode());
    Camera.Parameters params = camera.getParameters();
    // With auto focus set, the capture button asks the camera to focus first;
    // hasRequestedAutoFocus proves it did.
    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
    camera.setParameters(params);
    rapid.findViewById(R.id.capture_image_button).performClick();
    assertTrue(shadowOf(camera).hasRequestedAutoFocus());

    // The picture callback is fed directly. The 400x200 photo marked ROTATE_90 must be saved
    // upright as 200x400, while the NORMAL one keeps its 400 width.
    rapid.onPictureTaken(jpeg(400, 200, Color.BLUE, ExifInterface.ORIENTATION_ROTATE_90), camera);
    rapid.onPictureTaken(jpeg(400, 200, Color.BLUE, ExifInterface.ORIENTATION_NORMAL), camera);
    // With DefaultCameraFileName empty the base name is Photo, and later shots add a counter:
    // Photo.jpg, then Photo1.jpg.
    assertEquals(Arrays.asList("Photo.jpg", "Photo1.jpg"), RapidCamera.PhotoFileNames);
    assertEquals("2 Photo(s) Taken", ((TextView) rapid.findViewById(R.id.cameraText)).getText().toString());
    // The capture button is visible again after each shot.
    assertEquals(View.VISIBLE, rapid.findViewById(R.id.capture_image_button).getVisibility());

    Bitmap turned = BitmapFactory.decodeFile(new File(Paths.Attachments(rapid), "Photo.jpg").getPath());
    assertEquals(200, turned.getWidth());
    assertEquals(400, turned.getHeight());
    boolean stamped = false;
    // The time stamp is any red pixel in x 50 to 199, y 60 to 99 of the turned photo; the blue
    // photo itself never passes isRed.
    for (int x = 50; x < 200 && !stamped; x++) {
      for (int y = 60; y < 100 && !stamped; y++) stamped = isRed(turned.getPixel(x, y));
    }
    assertTrue("no time stamp", stamped);
    assertEquals(400, BitmapFactory.decodeFile(new File(Paths.Attachments(rapid), "Photo1.jpg").getPath()).getWidth());

    // With names in the list, finishing returns OK and the names stay in PhotoFileNames for
    // MainActivity to report.
    rapid.findViewById(R.id.capture_finish_button).performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(rapid).getResultCode());
  }

  @Test
  public void rapidCameraTakesTheNextShotAfterOneFailed() throws Exception {
    RapidCamera.DefaultCameraFileName = "";
    RapidCamera.PhotoFileNames.clear();
    ActivityController<RapidCamera> controller = Robolectric.buildActivity(RapidCamera.class).setup();
    RapidCamera rapid = controller.get();
    surfaceReady((SurfaceView) rapid.findViewById(R.id.preview_view));
    java.lang.reflect.Field field = RapidCamera.class.getDeclaredField("mCamera");
    field.setAccessible(true);
    Camera camera = (Camera) field.get(rapid);
    View capture = rapid.findViewById(R.id.capture_image_button);

    File attachments = new File(Paths.Attachments(rapid));
    // The attachments folder is swapped for a one-byte file of the same name, so saving the photo
    // fails.
    Files.delete(attachments.toPath());
    Files.write(attachments.toPath(), new byte[] {1});  // nothing can be written in it
    rapid.onPictureTaken(jpeg(40, 20, Color.BLUE, ExifInterface.ORIENTATION_NORMAL), camera);
    // The blocking file is removed after the shot so the path is free again.
    Files.delete(attachments.toPath());
    // A failed save adds no name and leaves the capture button enabled, so the next shot can still
    // be taken.
    assertTrue(RapidCamera.PhotoFileNames.isEmpty());
    assertTrue(capture.isEnabled());

    Camera.Parameters params = camera.getParameters();
    // With continuous focus the shot is taken at once. Pausing mid-capture and idling 100 ms lets
    // posted work run, and after resume the button must be usable rather than left disabled by the
    // interrupted shot.
    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    camera.setParameters(params);
    capture.performClick();
    controller.pause();
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    controller.resume();
    assertTrue(capture.isEnabled());
    assertEquals(View.VISIBLE, capture.getVisibility());
  }

  static void touch(View view, int action, long time, float x, float y) {
    // downTime is 0 for every event, eventTime comes from the argument, and metaState is 0. Each
    // event is recycled after dispatch because obtain takes it from a pool.
    MotionEvent event = MotionEvent.obtain(0, time, action, x, y, 0);
    view.dispatchTouchEvent(event);
    event.recycle();
  }

  @Test
  public void drawingOverAPhotoIsSavedAsAnAnnotation() throws Exception {
    // The photo is written where DrawingActivity reads it, before the activity is built, so it is
    // there when the screen loads.
    File photo = new File(Paths.Attachments(RuntimeEnvironment.getApplication()), "Photo.jpg");
    Files.write(photo.toPath(), jpeg(300, 300, Color.GREEN, ExifInterface.ORIENTATION_NORMAL));
    DrawingActivity.AnnotationPhoto = "Photo.jpg";
    DrawingActivity.AnnotationPrompt = "Mark the damage";
    DrawingActivity drawing = Robolectric.buildActivity(DrawingActivity.class).setup().get();
    assertEquals("Mark the damage", ((TextView) drawing.findViewById(R.id.TitleBar)).getText().toString());
    // The drawing view is the first child the activity adds to the CanvasView layout.
    View canvas = ((LinearLayout) drawing.findViewById(R.id.CanvasView)).getChildAt(0);

    // One stroke along y=20 from x=20 to x=100, with event times from 0 to 60 ms.
    touch(canvas, MotionEvent.ACTION_DOWN, 0, 20, 20);
    touch(canvas, MotionEvent.ACTION_MOVE, 20, 60, 20);
    touch(canvas, MotionEvent.ACTION_MOVE, 40, 100, 20);
    touch(canvas, MotionEvent.ACTION_UP, 60, 100, 20);
    drawing.findViewById(R.id.AnnotateNext).performClick();
    // The output name is the photo's base name plus .ANT.JPG, written under the upload folder that
    // Paths.UploadWithID resolves.
    assertEquals("Photo.ANT.JPG", DrawingActivity.OutputFileName);
    assertEquals(Activity.RESULT_OK, shadowOf(drawing).getResultCode());
    Bitmap saved = BitmapFactory.decodeFile(Paths.UploadWithID(drawing, "Photo.ANT.JPG"));
    // Pixel (60,20) lies on the stroke, so its green drops; (60,120) is off the stroke and still
    // shows the green photo.
    assertTrue(Color.green(saved.getPixel(60, 20)) < 100);  // the black stroke
    assertTrue(Color.green(saved.getPixel(60, 120)) > 200 && Color.red(saved.getPixel(60, 120)) < 100);  // the photo
  }

  @Test
  public void drawingAsksBeforeClearingAndBackCancels() {
    // Missing.jpg does not exist; the screen still opens and takes touches.
    DrawingActivity.AnnotationPhoto = "Missing.jpg";
    DrawingActivity drawing = Robolectric.buildActivity(DrawingActivity.class).setup().get();
    View canvas = ((LinearLayout) drawing.findViewById(R.id.CanvasView)).getChildAt(0);
    // Two taps 100 ms apart at the same point act as a double tap, which asks before clearing; the
    // dialog is left open.
    touch(canvas, MotionEvent.ACTION_DOWN, 1000, 30, 30);
    touch(canvas, MotionEvent.ACTION_UP, 1050, 30, 30);
    touch(canvas, MotionEvent.ACTION_DOWN, 1150, 30, 30);
    touch(canvas, MotionEvent.ACTION_UP, 1200, 30, 30);
    AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertEquals("Clear drawing?", shadowOf(ask).getMessage().toString());

    // Back cancels and finishes while the dialog is still unanswered.
    drawing.findViewById(R.id.AnnotateBack).performClick();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(drawing).getResultCode());
    assertTrue(drawing.isFinishing());
  }

  @Test
  public void theKioskLockBringsTheTaskBackAndInstallsUpdates() throws Exception {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity kiosk = controller.get();
    TaskRecorder.movedToFront.clear();
    // Pausing while locked brings the activity's own task straight back to the front.
    controller.pause();
    assertEquals(Arrays.asList(kiosk.getTaskId()), TaskRecorder.movedToFront);

    // With no update.apk in the download folder, InstallUpdate only opens the home screen.
    kiosk.InstallUpdate();
    Intent home = shadowOf(kiosk).getNextStartedActivity();
    assertEquals(Intent.ACTION_MAIN, home.getAction());
    assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

    // The update is looked for as download/update.apk on external storage; its contents do not
    // matter, so one byte is enough.
    File apk = new File(Environment.getExternalStorageDirectory() + "/download/", "update.apk");
    apk.getParentFile().mkdirs();
    Files.write(apk.toPath(), new byte[] {1});
    kiosk.InstallUpdate();
    Intent install = shadowOf(kiosk).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    // The file URI and the package-archive type hand the APK to the system installer.
    assertEquals(Uri.fromFile(apk), install.getData());
    assertEquals("application/vnd.android.package-archive", install.getType());
    TaskRecorder.movedToFront.clear();
    // Once an install has been started, the lock stands down: pausing no longer pulls the task
    // forward, so the installer can stay in front.
    controller.resume().pause();
    assertTrue(TaskRecorder.movedToFront.isEmpty());
  }

  @Test
  public void bootStartsTheMainScreen() {
    // Robolectric delivers the broadcast to the registered receiver; idling the looper runs its
    // onReceive.
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    // NEW_TASK is required because a receiver starts an activity from outside any activity.
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

    // The setting is stored, so the second boot starts nothing.
    BootReceiver.SetAllowBoot(RuntimeEnvironment.getApplication(), false);
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
  }
}
