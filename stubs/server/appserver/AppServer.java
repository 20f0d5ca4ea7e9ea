// Stand-in for the app's server, which can't be had here. Written from what the app sends and
// reads; it listens on 127.0.0.1 and keeps its files in one folder:
//   jobdata.json     the job data a push poll gets ({} when missing)
//   allocated.txt    a booking key handed out with the next push poll, then removed
//   packet           the packet a download gets (the local database for a sync)
//   commands.txt     the CMDn commands received with push polls, one a line
//   uploads/         the files received
// Run alone: java stubs/server/appserver/AppServer.java PORT FOLDER
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;

public class AppServer {
    static final String PAGE = "<html><head><title>OmniPost One</title></head><body><h1>OmniPost One</h1>"
            + "<p id=\"result\"></p><script>function OnNativeResult(id, ok, value) {"
            + " document.getElementById('result').textContent = id + ': ' + value; }</script></body></html>";

    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, folder);
            } catch (Exception e) {
                send(exchange, "1", e.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    static void handle(HttpExchange exchange, File folder) throws Exception {
        if (exchange.getRequestMethod().equals("GET")) {
            send(exchange, null, PAGE.getBytes(StandardCharsets.UTF_8));
            return;
        }
        var headers = exchange.getRequestHeaders();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (headers.containsKey("DeviceName")) {
            // a push poll: keep its commands, hand out the job data
            StringBuilder commands = new StringBuilder();
            for (int c = 0; headers.containsKey("CMD" + c); c++) {
                commands.append(headers.getFirst("CMD" + c)).append('\n');
            }
            Files.write(new File(folder, "commands.txt").toPath(), commands.toString().getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            File allocated = new File(folder, "allocated.txt");
            if (allocated.exists()) {
                exchange.getResponseHeaders().add("AllocatedBookingKey", Files.readString(allocated.toPath()).trim());
                allocated.delete();
            }
            exchange.getResponseHeaders().add("delay", "1");
            exchange.getResponseHeaders().add("timeout", "30");
            File jobData = new File(folder, "jobdata.json");
            send(exchange, null, jobData.exists() ? Files.readAllBytes(jobData.toPath()) : "{}".getBytes(StandardCharsets.UTF_8));
        } else if (headers.containsKey("Hash")) {
            // an upload: keep the file when its MD5 matches
            if (!md5(body).equalsIgnoreCase(headers.getFirst("Hash"))) {
                send(exchange, "1", "The upload was corrupt: its hash does not match.".getBytes(StandardCharsets.UTF_8));
                return;
            }
            File uploads = new File(folder, "uploads");
            uploads.mkdirs();
            Files.write(new File(uploads, System.nanoTime() + ".upload").toPath(), body);
            send(exchange, "200", new byte[0]);
        } else {
            // a download: the packet and its MD5
            File packet = new File(folder, "packet");
            if (!packet.exists()) {
                send(exchange, "1", "No packet is ready for this device.".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] data = Files.readAllBytes(packet.toPath());
            exchange.getResponseHeaders().add("Hash", md5(data));
            send(exchange, "200", data);
        }
    }

    static void send(HttpExchange exchange, String result, byte[] body) throws IOException {
        if (result != null) {
            exchange.getResponseHeaders().add("result", result);
        }
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args[1]);
        folder.mkdirs();
        start(Integer.parseInt(args[0]), folder);
        System.out.println("AppServer on http://127.0.0.1:" + args[0] + "/ with files in " + folder.getAbsolutePath());
    }
}
