// Stand-in for the Hydrus client's Client API (a desktop program no registry serves). It serves a
// folder of files on a loopback port: a file's id is its place in the sorted listing, from 1, and
// its tags are the words of its name. Run: java stubs/HydrusStub.java <port> <key> <folder>
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.*;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

public class HydrusStub {
    private static final String KEY = "Hydrus-Client-API-Access-Key";
    private final String key;
    private final List<Path> files;
    private final List<String> metadata = new ArrayList<>();
    private final HttpServer server;
    /** Each request's path and User-Agent, for a test to check. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public HydrusStub(int port, String key, Path folder) throws Exception {
        this.key = key;
        try (Stream<Path> list = Files.list(folder)) {
            files = list.sorted().collect(Collectors.toList());
        }
        // Indexed once at the start, as Hydrus imports files; the bytes are read on each request.
        for (int i = 0; i < files.size(); i++) {
            byte[] bytes = Files.readAllBytes(files.get(i));
            BufferedImage image = read(files.get(i));
            String name = files.get(i).getFileName().toString();
            metadata.add(String.format("{\"file_id\":%d,\"hash\":\"%s\",\"size\":%d,\"mime\":\"%s\",\"ext\":\"%s\",\"width\":%s,\"height\":%s}",
                    i + 1, hex(MessageDigest.getInstance("SHA-256").digest(bytes)), bytes.length, mime(name),
                    name.substring(name.lastIndexOf('.')), image == null ? null : image.getWidth(),
                    image == null ? null : image.getHeight()));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/get_files/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new HydrusStub(Integer.parseInt(args[0]), args[1], Paths.get(args[2]));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String agent = exchange.getRequestHeaders().getFirst("User-Agent");
        System.out.println(path + " " + agent);
        requests.add(path + " " + agent);
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String type = "application/json";
        byte[] body;
        int status = 200;
        if (!key.equals(query.getOrDefault(KEY, exchange.getRequestHeaders().getFirst(KEY)))) {
            status = 403;
            body = "{\"error\":\"wrong access key\"}".getBytes();
        } else if (path.equals("/get_files/search_files")) {
            List<String> tags = list(query.get("tags"));
            StringJoiner ids = new StringJoiner(",", "{\"file_ids\":[", "]}");
            for (int i = 0; i < files.size(); i++) {
                String name = files.get(i).getFileName().toString();
                if (Arrays.asList(name.substring(0, name.lastIndexOf('.')).split("_")).containsAll(tags))
                    ids.add(String.valueOf(i + 1));
            }
            body = ids.toString().getBytes();
        } else if (path.equals("/get_files/file_metadata")) {
            StringJoiner items = new StringJoiner(",", "{\"metadata\":[", "]}");
            for (String id : list(query.get("file_ids"))) items.add(metadata.get(Integer.parseInt(id) - 1));
            body = items.toString().getBytes();
        } else {
            Path file = files.get(Integer.parseInt(query.get("file_id")) - 1);
            type = mime(file.getFileName().toString());
            if (!Files.exists(file)) {
                status = 404;
                body = new byte[0];
            } else {
                body = Files.readAllBytes(file);
                BufferedImage image = read(file);
                if (path.equals("/get_files/thumbnail") && image != null) {
                    int scale = Math.max(1, Math.max(image.getWidth(), image.getHeight()) / 150);
                    BufferedImage thumb = new BufferedImage(Math.max(1, image.getWidth() / scale),
                            Math.max(1, image.getHeight() / scale), BufferedImage.TYPE_INT_RGB);
                    thumb.createGraphics().drawImage(image, 0, 0, thumb.getWidth(), thumb.getHeight(), null);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    ImageIO.write(thumb, "png", out);
                    type = "image/png";
                    body = out.toByteArray();
                }
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static List<String> list(String json) {
        List<String> items = new ArrayList<>();
        for (String item : json.replaceAll("[\\[\\]\"]", "").split(","))
            if (!item.trim().isEmpty()) items.add(item.trim());
        return items;
    }

    private static BufferedImage read(Path file) {
        try {
            return ImageIO.read(file.toFile());
        } catch (IOException ex) {
            return null;
        }
    }

    private static String mime(String name) {
        String mime = URLConnection.guessContentTypeFromName(name);
        return mime == null ? "application/octet-stream" : mime;
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(String.format("%02x", b));
        return text.toString();
    }
}
