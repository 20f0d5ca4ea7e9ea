package uk.co.sellevex.omnipostone;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Not matched by surefire's includes; run by {@link Launch}. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchScreen {
  @Test
  public void launch() throws Exception {
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("ServiceURL", System.getProperty("service.url", "")).commit();
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView web = (WebView) ((FrameLayout) a.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
    String url = shadowOf(web).getLastLoadedUrl();
    System.out.println("MainActivity loaded " + url);
    try (InputStream page = new URL(url).openStream()) {
      System.out.println(new String(page.readAllBytes(), "UTF-8"));
    }

    org.robolectric.shadows.ShadowLooper.idleMainLooper(); // run pending layout passes
    View root = a.getWindow().getDecorView();
    int w = root.getWidth() > 0 ? root.getWidth() : 480;
    int h = root.getHeight() > 0 ? root.getHeight() : 800;
    root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, w, h);
    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File out = new File(System.getProperty("launch.png", "target/launch.png")).getAbsoluteFile();
    out.getParentFile().mkdirs();
    try (FileOutputStream os = new FileOutputStream(out)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
    }
    System.out.println("Wrote " + out);
  }
}
