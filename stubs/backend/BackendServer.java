// Stand-in for the servers that cannot be had here: the lottery's backend (configuration files,
// the push service's products per device, push token changes, the basket check) and the tracker's
// collection endpoint. It serves the files beside it (stubs/backend/files), with ${server}
// replaced by its own address and ${gbn} by the request's gbn parameter, checks the push
// credentials, and keeps what devices, token changes, basket checks and tracker uploads it is sent.
// Start: java -cp target/classes backend.BackendServer [port] [files folder]
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackendServer {

    public static final int DEFAULT_PORT = 8089;

    private final HttpServer server;
    private final File files;
    /** each device's did with the ids of the push products it has chosen */
    private final Map<String, Set<String>> devices = new ConcurrentHashMap<>();
    private final List<String> tokenChanges = new CopyOnWriteArrayList<>();
    private final List<String> basketChecks = new CopyOnWriteArrayList<>();
    /** the fields of each tracker upload it accepted */
    private final List<Map<String, String>> uploads = new CopyOnWriteArrayList<>();

    public BackendServer(int port, File files) throws IOException {
        this.files = files;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/config/", exchange -> serveFile(exchange));
        server.createContext("/pn/", exchange -> push(exchange));
        server.createContext("/controller/InfoController/storeAppData", exchange -> {
            basketChecks.add(query(exchange).getOrDefault("adid", ""));
            answer(exchange, 200, "OK", "text/plain");
        });
        server.createContext("/tracker/collect", exchange -> collect(exchange));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File files = new File(args.length > 1 ? args[1] : "stubs/backend/files");
        new BackendServer(port, files).start();
        System.out.println("backend stand-in on http://localhost:" + port + " serving " + files);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String address() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public Map<String, Set<String>> devices() {
        return devices;
    }

    public List<String> tokenChanges() {
        return tokenChanges;
    }

    public List<String> basketChecks() {
        return basketChecks;
    }

    public List<Map<String, String>> uploads() {
        return uploads;
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(new File(files, "config"), new File(exchange.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            answer(exchange, 404, "not found", "text/plain");
            return;
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                .replace("${server}", address())
                .replace("${gbn}", query(exchange).getOrDefault("gbn", ""));
        SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("Last-Modified", httpDate.format(new Date(file.lastModified())));
        answer(exchange, 200, text, "text/plain");
    }

    /**
     * The push service: products, setproduct and updatetoken, each for the device "did" with the
     * push credentials. Each answers the device's products, or refuses with an error element.
     */
    private void push(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String did = query.get("did");
        String refusal = null;
        if (!validCredentials(exchange.getRequestHeaders().getFirst("Authorization"))) {
            refusal = "Die Zugangsdaten des Push-Dienstes sind ungültig.";
        } else if (did == null || did.isEmpty() || !"2".equals(query.get("dtp"))) {
            refusal = "Das Gerät ist unbekannt.";
        }
        if (refusal != null) {
            answer(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><error>" + refusal + "</error>", "text/xml");
            return;
        }
        Set<String> chosen = devices.computeIfAbsent(did, key -> new TreeSet<>());
        switch (new File(exchange.getRequestURI().getPath()).getName()) {
            case "setproduct":
                if ("true".equals(query.get("active"))) {
                    chosen.add(query.get("product"));
                } else {
                    chosen.remove(query.get("product"));
                }
                break;
            case "updatetoken":
                tokenChanges.add(query.get("olddid") + " -> " + did);
                Set<String> old = devices.remove(query.get("olddid"));
                if (old != null) chosen.addAll(old);
                break;
            default:
                break;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><products>");
        for (Map.Entry<String, String> product : new TreeMap<>(load("push/products.properties")).entrySet()) {
            xml.append("<product id=\"").append(product.getKey()).append("\" name=\"").append(product.getValue())
                    .append("\" active=\"").append(chosen.contains(product.getKey())).append("\"/>");
        }
        answer(exchange, 200, xml.append("</products>").toString(), "text/xml");
    }

    private boolean validCredentials(String header) throws IOException {
        if (header == null || !header.startsWith("Basic ")) return false;
        String[] pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        return pair.length == 2 && pair[1].equals(load("push/credentials.properties").get(pair[0]));
    }

    /**
     * A tracker upload: multipart fields et (account key), user_id and events (a JSON array).
     * 403 for an unknown account, 410 for a closed one, 400 for an upload without events.
     */
    private void collect(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        if (contentType == null || !contentType.contains("boundary=")) {
            answer(exchange, 400, "multipart expected", "text/plain");
            return;
        }
        Map<String, String> fields = new HashMap<>();
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        for (String part : new String(body, StandardCharsets.UTF_8).split(boundary)) {
            int nameStart = part.indexOf("name=\"");
            int valueStart = part.indexOf("\r\n\r\n");
            if (nameStart < 0 || valueStart < 0) continue;
            String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
            String value = part.substring(valueStart + 4);
            fields.put(name, value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        String account = load("tracker/accounts.properties").get(fields.getOrDefault("et", ""));
        String events = fields.getOrDefault("events", "").trim();
        if (account == null) {
            answer(exchange, 403, "unknown account", "text/plain");
        } else if (account.equals("gone")) {
            answer(exchange, 410, "account closed", "text/plain");
        } else if (!events.startsWith("[") || !events.endsWith("]") || !fields.containsKey("user_id")) {
            answer(exchange, 400, "no events", "text/plain");
        } else {
            uploads.add(fields);
            answer(exchange, 200, "OK", "text/plain");
        }
    }

    private Map<String, String> load(String name) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(new File(files, name))) {
            properties.load(in);
        }
        Map<String, String> map = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            map.put(key, properties.getProperty(key));
        }
        return map;
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(URLDecoder.decode(nameValue[0], "UTF-8"),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
        }
        return query;
    }

    private static void answer(HttpExchange exchange, int status, String text, String type) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
