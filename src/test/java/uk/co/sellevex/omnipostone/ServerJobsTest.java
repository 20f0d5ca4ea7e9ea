/*
 * Robolectric tests of WebConnect uploads, downloads and requests, of MainActivity's automatic
 * upload of pending transactions, and of Push polling, each against a real HTTP server on a free
 * local port. One kind of server is AppServer over a temporary folder, whose files set what it
 * answers and where it keeps uploads and commands. The other is a fixed server that answers every
 * request with the same headers and body and records each request as its UserName header, a bar
 * and the body. The server field holds the server started last, and stopServer stops it after each
 * test. Background work is awaited through WebConnect.get with a timeout or through
 * MainActivityTest.waitFor.
 */
package uk.co.sellevex.omnipostone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static uk.co.sellevex.omnipostone.MainActivityTest.setServiceURL;
import static uk.co.sellevex.omnipostone.MainActivityTest.waitFor;

import android.app.NotificationManager;
import android.content.Context;
import appserver.AppServer;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** WebConnect, AutoSync and Push against the stand-in server, or a server answering fixed headers. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
  /**
   * The Robolectric application, shared by WebConnect, Paths and Push.
   */
  final Context context = RuntimeEnvironment.getApplication();
  /**
   * Copy-on-write because server handler threads add entries while the test thread reads and
   * streams the list.
   */
  final List<String> requests = new CopyOnWriteArrayList<>();
  HttpServer server;
  File folder;

  String startAppServer() throws Exception {
    folder = Files.createTempDirectory("server").toFile();
    // Port 0 lets the system pick a free port, which is read back to build the URL.
    server = AppServer.start(0, folder);
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  /** A server that answers every request with these headers (name, value, ...) and body, and keeps each request. */
  String startFixedServer(String body, String... headers) throws Exception {
    // A backlog of 0 uses the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // A request without a UserName header is recorded with null before the bar.
      requests.add(exchange.getRequestHeaders().getFirst("UserName") + "|"
          + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      // Headers come as name and value pairs, so the count must be even.
      for (int i = 0; i < headers.length; i += 2) exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
      byte[] data = body.getBytes(StandardCharsets.UTF_8);
      // The length is sent up front and matches the body bytes written next.
      exchange.sendResponseHeaders(200, data.length);
      exchange.getResponseBody().write(data);
      exchange.close();
    });
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  @After
  public void stopServer() {
    // server is null when a test failed before starting one.
    if (server != null) server.stop(0);
  }

  static File write(File file, String text) throws Exception {
    // Parent folders are created so tests can write straight into nested paths such as the
    // transactions folder.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  String download(String url) throws Exception {
    WebConnect wc = new WebConnect();
    wc.DownloadFile(context, url, "Packet");
    // get waits up to 15 s and returns null on success or the error text, as the assertions
    // expect; the file lands at Paths.Packet.
    return wc.get(15, TimeUnit.SECONDS);
  }

  @Test
  public void uploadsAFileWithItsHash() throws Exception {
    String url = startAppServer();
    File transaction = write(new File(context.getCacheDir(), "T1.json"), "{\"Plate\":\"AB12CDE\"}");
    WebConnect wc = new WebConnect();
    wc.UploadFile(context, url, transaction);
    assertNull(wc.get(15, TimeUnit.SECONDS));
    // A successful upload leaves a Result header of 200, and the server keeps a byte-identical
    // copy under uploads.
    assertEquals("200", wc.GetResponseHeader("Result"));
    File[] kept = new File(folder, "uploads").listFiles();
    assertArrayEquals(Files.readAllBytes(transaction.toPath()), Files.readAllBytes(kept[0].toPath()));
  }

  @Test
  public void downloadsThePacketAndChecksItsMD5() throws Exception {
    String url = startAppServer();
    write(new File(folder, "packet"), "packet data");
    assertNull(download(url));
    assertEquals("packet data", new String(Files.readAllBytes(new File(Paths.Packet(context)).toPath())));
    server.stop(0);

    // The body and the Hash header do not agree, so the MD5 check rejects the download.
    url = startFixedServer("packet dat", "result", "200", "Hash", "f5f2a7b2d0dd1b6c4a2f2cfa4ed6f3a1");
    assertEquals("The download was corrupt during transfer. Please try again.", download(url));
  }

  @Test
  public void reportsTheServersErrors() throws Exception {
    // Each row holds a body followed by header pairs, and expected[i] is the message for row i.
    // Result 1 returns the body; 500 returns the exception header, or else Server Error with the
    // code; a missing result header counts as an incorrect response.
    String[][] answers = {
      {"Packet not ready", "result", "1"},
      {"", "result", "500", "exception", "Disk full"},
      {"", "result", "500"},
      {"", "other", "x"}};
    String[] expected = {"Packet not ready", "Disk full", "Server Error! [500]", "Server Responded Incorrectly"};
    for (int i = 0; i < answers.length; i++) {
      String url = startFixedServer(answers[i][0], Arrays.copyOfRange(answers[i], 1, answers[i].length));
      assertEquals(expected[i], download(url));
      // Each server is stopped before the next starts, so its port is released.
      server.stop(0);
    }
  }

  @Test
  public void requestsTextWithFormDataAndHeaders() throws Exception {
    String url = startFixedServer("{\"ok\":1}");
    List<NameValuePair> form = new ArrayList<>();
    form.add(new BasicNameValuePair("Plate", "AB12 CDE"));
    List<NameValuePair> headers = new ArrayList<>();
    headers.add(new BasicNameValuePair("UserName", "Sam"));
    assertEquals("{\"ok\":1}", new WebConnect().RequestStringSync(context, url, form, headers));
    // The form is URL-encoded, with the space becoming +, and the header list is sent as request
    // headers.
    assertEquals(Arrays.asList("Sam|Plate=AB12+CDE"), requests);
  }

  @Test
  public void autoSyncUploadsPendingTransactionsAndRemovesThem() throws Exception {
    String url = startAppServer();
    setServiceURL(url);
    File transactions = new File(Paths.Transactions(context));
    write(new File(transactions, "T1.json"), "one");
    write(new File(transactions, "T2.json"), "two");

    // Building MainActivity loads ServiceURL into the WebView and starts sending pending
    // transactions in the background.
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals(url, org.robolectric.Shadows.shadowOf(MainActivityTest.webView(main)).getLastLoadedUrl());
    // A transaction file is removed only after its upload succeeds, so an empty folder plus two
    // server copies means both went through.
    waitFor(() -> transactions.list().length == 0);
    assertEquals(2, new File(folder, "uploads").list().length);
  }

  @Test
  public void autoSyncKeepsATransactionThatTheServerRefusedAndStops() throws Exception {
    // Every upload gets result 1 and is refused.
    setServiceURL(startFixedServer("Refused", "result", "1"));
    File transactions = new File(Paths.Transactions(context));
    write(new File(transactions, "T1.json"), "one");
    write(new File(transactions, "T2.json"), "two");

    Robolectric.buildActivity(MainActivity.class).setup();
    // Waits for the first transaction upload; other kinds of request may arrive too.
    waitFor(() -> requests.stream().anyMatch(r -> r.endsWith("|one") || r.endsWith("|two")));
    // About one more second of idling gives any further upload time to happen before counting.
    for (int i = 0; i < 20; i++) {
      org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    assertEquals(2, transactions.list().length);
    // Exactly one transaction was sent, because sync stops after a refusal; which file went first
    // depends on the folder listing order.
    assertEquals(1, requests.stream().filter(r -> r.endsWith("|one") || r.endsWith("|two")).count());
  }

  /**
   * Records callbacks as strings in a list that can be read while Push threads add to it.
   */
  static class Recorder implements Push.PushHandler {
    final List<String> events = new CopyOnWriteArrayList<>();
    public void onDataArrival(Push push, JSONObject oldData, JSONObject newData) { events.add("data " + newData); }
    public void onOnline(Push push) { events.add("online"); }
    public void onOffline(Push push) { events.add("offline"); }
    public void onBookingAllocated(Push push, String key) { events.add("booking " + key); }
  }

  @Test
  public void pushPollsForJobsAndSendsCommandsOnce() throws Exception {
    String url = startAppServer();
    // allocated.txt makes the server report booking B9, which reaches onBookingAllocated.
    write(new File(folder, "allocated.txt"), "B9");
    Recorder handler = new Recorder();
    ShadowBluetoothAdapter.setIsBluetoothSupported(false);
    java.lang.reflect.Field jobData = Push.class.getDeclaredField("JobData");
    jobData.setAccessible(true);
    // JobData is a private static field, reached by reflection.
    jobData.set(null, null);  // as before the first answer
    Push push = Push.Init(context, url, handler);
    // Accepted before Push is online; the commands file later shows 2|B0 first, so the command was
    // kept and sent once the server was reached.
    push.AcceptJob("B0");
    waitFor(() -> handler.events.contains("online") && handler.events.contains("booking B9"));

    // After login the job data file is written; the next poll delivers it whole to onDataArrival
    // and raises one notification with a small icon.
    push.Login("Sam", "U1", "North");
    String jobs = "{\"Inbox\":{\"Rows\":[{\"Cells\":[{\"Value\":\"B1\"}]}]},\"Accepted\":{\"Rows\":[]}}";
    write(new File(folder, "jobdata.json"), jobs);
    waitFor(() -> handler.events.contains("data " + jobs));
    NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals(1, org.robolectric.Shadows.shadowOf(notifications).size());
    assertNotNull(org.robolectric.Shadows.shadowOf(notifications).getAllNotifications().get(0).getSmallIcon());

    // AcceptJob moves the matching row from Inbox to Accepted at once, matching B1 although b1 was
    // given; the command keeps the id as given.
    push.AcceptJob("b1");
    assertEquals("{\"Inbox\":{\"Rows\":[]},\"Accepted\":{\"Rows\":[{\"Cells\":[{\"Value\":\"B1\"}]}]}}",
        push.GetJobData().toString());
    File commands = new File(folder, "commands.txt");
    waitFor(() -> new String(readAll(commands)).contains("2|b1"));
    // After another 2.5 s each command line still appears only once, so later polls do not send
    // commands again.
    Thread.sleep(2500);
    assertEquals("2|B0\n2|b1\n", new String(readAll(commands)));

    server.stop(0);
    // Once the server stops, polls fail and Push reports offline after its online event.
    waitFor(() -> handler.events.lastIndexOf("offline") > handler.events.indexOf("online"));
    Thread.sleep(2500);
    // Only online and offline events from the first online on are kept. Exactly one of each shows
    // a lost server is reported once, with no flicker between states.
    List<String> states = new ArrayList<>(handler.events.subList(handler.events.indexOf("online"), handler.events.size()));
    states.removeIf(e -> !e.equals("online") && !e.equals("offline"));
    assertEquals(Arrays.asList("online", "offline"), states);
  }

  /**
   * The file may not exist yet or may be mid-write during polling; either case reads as empty, so
   * waitFor simply tries again.
   */
  static byte[] readAll(File file) {
    try {
      return file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
    } catch (Exception e) {
      return new byte[0];
    }
  }
}
