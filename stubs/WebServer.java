// Stand-in for the app's web server, which cannot be had here (see the class comment).
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app's web server (POST /api/update/index.php), which cannot be had here. It
 * keeps users and machines in memory, loaded from webserver-data.txt beside it, and answers the
 * app's four commands with {"success": N} as shared/PROTOCOL.md gives them.
 * Run alone from the project folder: java stubs/WebServer.java [port]   (0 or none: any free port)
 */
public class WebServer {

    public static class User {
        public String password, imei, otp, provider;
        public BigDecimal balance;
        public boolean active;
    }

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> machineProviders = new HashMap<>();
    private final HttpServer server;

    public WebServer(int port, Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("user")) {
                User u = new User();
                u.password = f[2];
                u.imei = f[3];
                u.otp = f[4];
                u.balance = new BigDecimal(f[5]);
                u.provider = f[6];
                u.active = f[7].equals("1");
                users.put(f[1], u);
            } else if (f[0].equals("machine")) {
                machineProviders.put(f[1], f[2]);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/update/index.php", exchange -> {
            int success = 0;
            if (exchange.getRequestMethod().equals("POST")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                success = answer(form(body));
            }
            byte[] reply = ("{\"success\": " + success + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    /** The address that the app's serverUrl setting takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/update/index.php";
    }

    public User user(String userID) {
        return users.get(userID);
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private synchronized int answer(Map<String, String> f) {
        User u = users.get(f.get("userID"));
        boolean known = u != null && u.imei.equals(f.get("imei"));
        String command = String.valueOf(f.get("procCommand"));
        if (command.equals("CHGPASS_REQ")) {
            if (!known || !u.password.equals(f.get("oldpass"))) {
                return 0;
            }
            if (!u.active) {
                return 3;
            }
            u.password = f.get("newpass");
            return 1;
        }
        if (!known || !u.active || !u.otp.equals(f.get("otp"))) {
            return 0;
        }
        switch (command) {
            case "CONNECT_REQ":
                String provider = machineProviders.get(f.get("deviceBtName"));
                return provider == null ? 0 : provider.equals(u.provider) ? 5 : 4;
            case "VEND_REQ": {
                BigDecimal price = new BigDecimal(f.get("itemPrice"));
                if (u.balance.compareTo(price) < 0) {
                    return 0;
                }
                u.balance = u.balance.subtract(price);
                return 1;
            }
            case "REFUND_REQ": {
                u.balance = u.balance.add(new BigDecimal(f.get("itemPrice")));
                return 1;
            }
            default:
                return 0;
        }
    }

    public static void main(String[] args) throws IOException {
        WebServer server = new WebServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                Paths.get("stubs", "webserver-data.txt"));
        System.out.println("Web server stand-in at " + server.url());
    }
}
