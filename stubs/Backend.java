// Stand-in for GolTogel's PHP backend, which can't be had here: getData.php, admin/getDataNotif.php and
// admin/getDataPasaran.php, served on 127.0.0.1 from the data files beside it (config.json, notif.json, pasaran.jsonl).
// Run from the project's root: java stubs/Backend.java [port]   (port 8080 unless told otherwise)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class Backend {
    static final Path DATA = Path.of("stubs");
    static final int PAGE = 10;

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8080), 0);
        String self = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", exchange -> {
            Map<String, String> fields = fields(exchange);
            String reply = null;
            switch (exchange.getRequestURI().getPath()) {
                case "/getData.php":
                    reply = Files.readString(DATA.resolve("config.json")).replace("{server}", self);
                    break;
                case "/admin/getDataNotif.php":
                    reply = "{\"result\":1,\"msg\":\"\",\"data\":" + Files.readString(DATA.resolve("notif.json")) + "}";
                    break;
                case "/admin/getDataPasaran.php":
                    List<String> rows = Files.readAllLines(DATA.resolve("pasaran.jsonl"));
                    rows.removeIf(String::isBlank);
                    int start = Math.min(Integer.parseInt(fields.getOrDefault("start", "0")), rows.size());
                    reply = "{\"result\":1,\"msg\":\"\",\"data\":[" + String.join(",", rows.subList(start, Math.min(start + PAGE, rows.size()))) + "]}";
                    break;
            }
            byte[] body = (reply == null ? "Not Found" : reply).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", reply == null ? "text/plain" : "application/json");
            exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Backend stand-in listening on " + self);
    }

    // the fields of Ajax's multipart/form-data POST
    static Map<String, String> fields(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (!type.contains("boundary=")) return fields;
        for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
            int name = part.indexOf("name=\"");
            int value = part.indexOf("\r\n\r\n");
            if (name < 0 || value < 0) continue;
            String text = part.substring(value + 4);
            fields.put(part.substring(name + 6, part.indexOf('"', name + 6)), text.endsWith("\r\n") ? text.substring(0, text.length() - 2) : text);
        }
        return fields;
    }
}
