package uk.co.sellevex.omnipostone;

import appserver.AppServer;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.nio.file.Files;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * The start: brings up the stand-in server on 127.0.0.1, points the service URL at it and runs
 * LaunchScreen, which opens MainActivity under Robolectric. mvn -q test-compile exec:exec@launch
 */
public class Launch {
  public static void main(String[] args) throws Exception {
    if (args.length > 0) System.setProperty("launch.png", args[0]);
    HttpServer server = AppServer.start(0, Files.createTempDirectory("appserver").toFile());
    System.setProperty("service.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    Result r = JUnitCore.runClasses(LaunchScreen.class);
    r.getFailures().forEach(f -> System.err.println(f.getTrace()));
    System.exit(r.wasSuccessful() ? 0 : 1);
  }
}
