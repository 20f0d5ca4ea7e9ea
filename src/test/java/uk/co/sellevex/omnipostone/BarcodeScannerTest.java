package uk.co.sellevex.omnipostone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.sellevex.omnipostone.MainActivityTest.waitFor;

import android.app.Activity;
import android.hardware.Camera;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraManager;
import java.lang.reflect.Method;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest {
  BarcodeScanner scanner;
  CameraManager cameraManager;

  /** Opens the screen on the back camera and waits for its preview. */
  void open() throws Exception {
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    info.orientation = 90;
    ShadowCamera.addCameraInfo(0, info);
    scanner = Robolectric.buildActivity(BarcodeScanner.class).setup().get();
    BarcodeView view = ((DecoratedBarcodeView) scanner.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
    TextureView texture = (TextureView) view.getChildAt(0);
    SurfaceTexture surface = new SurfaceTexture(false);
    texture.setSurfaceTexture(surface);
    texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
    waitFor(view::isPreviewActive);
    Method manager = CameraInstance.class.getDeclaredMethod("getCameraManager");
    manager.setAccessible(true);
    cameraManager = (CameraManager) manager.invoke(view.getCameraInstance());
  }

  /** A preview frame (NV21) showing a QR code of the text in its middle. */
  static byte[] frame(String text, int width, int height) throws Exception {
    byte[] nv21 = new byte[width * height * 3 / 2];
    Arrays.fill(nv21, (byte) 255);
    Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
    int size = Math.min(width, height) / 2;
    BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
    for (int y = 0; y < size; y++) {
      for (int x = 0; x < size; x++) {
        if (code.get(x, y)) nv21[(y + (height - size) / 2) * width + x + (width - size) / 2] = 0;
      }
    }
    return nv21;
  }

  @Test
  public void aBarcodeFromTheCameraComesBackWithoutControlCharacters() throws Exception {
    open();
    Camera camera = cameraManager.getCamera();
    Camera.Size size = camera.getParameters().getPreviewSize();
    byte[] frame = frame("\u001dAB12\u0004CD", size.width, size.height);
    waitFor(() -> {
      shadowOf(camera).invokePreviewCallback(frame);
      return scanner.isFinishing();
    });
    assertEquals("AB12CD", BarcodeScanner.LastBarcode);
    assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
  }

  @Test
  public void theTorchButtonSwitchesTheTorchAndItsPicture() throws Exception {
    BarcodeScanner.isTorchOn = false;
    open();
    scanner.findViewById(R.id.torchscan_button).performClick();
    waitFor(cameraManager::isTorchOn);
    assertEquals(R.drawable.light_on,
        shadowOf(scanner.findViewById(R.id.torchscan_button).getBackground()).getCreatedFromResId());
    scanner.findViewById(R.id.torchscan_button).performClick();
    waitFor(() -> !cameraManager.isTorchOn());
    assertEquals(R.drawable.light_off,
        shadowOf(scanner.findViewById(R.id.torchscan_button).getBackground()).getCreatedFromResId());
  }

  @Test
  public void closeAndBackCancel() {
    BarcodeScanner closed = Robolectric.buildActivity(BarcodeScanner.class).setup().get();
    closed.findViewById(R.id.closescan_button).performClick();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());
    assertTrue(closed.isFinishing());

    BarcodeScanner back = Robolectric.buildActivity(BarcodeScanner.class).setup().get();
    back.onBackPressed();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
    assertTrue(back.isFinishing());
  }
}
