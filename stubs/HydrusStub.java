// Stand-in for the Hydrus client's Client API (a desktop program no registry serves). It serves a
// folder of files on a loopback port: a file's id is its place in the sorted listing, from 1, and
// its tags are the words of its name. Run: java stubs/HydrusStub.java <port> <key> <folder>
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Answers the get_files calls from memory: the constructor hashes and measures each file into a
 * JSON metadata entry at its sorted position. handle then checks the access key, taken from the
 * query when present and from the header otherwise, and serves search results, metadata, or file
 * and thumbnail bytes.
 */
public class HydrusStub {
    private static final String KEY = "Hydrus-Client-API-Access-Key";
    private final String key;
    private final File[] files;
    private final List<String> metadata = new ArrayList<>();
    private final HttpServer server;
    /** Each request's path and User-Agent. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public HydrusStub(int port, String key, File folder) throws Exception {
        this.key = key;
        files = folder.listFiles();
        Arrays.sort(files);
        // Indexed once at the start, as Hydrus imports files; the bytes are read on each request.
        for (int i = 0; i < files.length; i++) {
            byte[] bytes = Files.readAllBytes(files[i].toPath());
            BufferedImage image = read(files[i]);
            String name = files[i].getName();
            metadata.add(String.format("{\"file_id\":%d,\"hash\":\"%064x\",\"size\":%d,\"mime\":\"%s\",\"ext\":\"%s\",\"width\":%s,\"height\":%s}",
                    i + 1, new java.math.BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)),
                    bytes.length, mime(name), name.substring(name.lastIndexOf('.')),
                    image == null ? null : image.getWidth(), image == null ? null : image.getHeight()));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/get_files/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new HydrusStub(Integer.parseInt(args[0]), args[1], new File(args[2]));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
        System.out.println(requests.get(requests.size() - 1));
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String type = "application/json";
        byte[] body = new byte[0];
        int status = 200;
        StringJoiner json = new StringJoiner(",");
        if (!key.equals(query.getOrDefault(KEY, exchange.getRequestHeaders().getFirst(KEY)))) {
            status = 403;
        } else if (path.equals("/get_files/search_files")) {
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                if (Arrays.asList(name.substring(0, name.lastIndexOf('.')).split("_")).containsAll(list(query.get("tags"))))
                    json.add(String.valueOf(i + 1));
            }
            body = ("{\"file_ids\":[" + json + "]}").getBytes();
        } else if (path.equals("/get_files/file_metadata")) {
            for (String id : list(query.get("file_ids"))) json.add(metadata.get(Integer.parseInt(id) - 1));
            body = ("{\"metadata\":[" + json + "]}").getBytes();
        } else {
            File file = files[Integer.parseInt(query.get("file_id")) - 1];
            type = mime(file.getName());
            BufferedImage image = read(file);
            if (!file.exists()) {
                status = 404;
            } else if (path.equals("/get_files/thumbnail") && image != null) {
                BufferedImage thumb = new BufferedImage(1 + image.getWidth() / 10, 1 + image.getHeight() / 10, BufferedImage.TYPE_INT_RGB);
                thumb.createGraphics().drawImage(image, 0, 0, thumb.getWidth(), thumb.getHeight(), null);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(thumb, "png", out);
                type = "image/png";
                body = out.toByteArray();
            } else {
                body = Files.readAllBytes(file.toPath());
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** The items of a JSON array of numbers or plain strings. */
    private static List<String> list(String json) {
        List<String> items = new ArrayList<>();
        for (String item : json.replaceAll("[\\[\\]\" ]", "").split(","))
            if (!item.isEmpty()) items.add(item);
        return items;
    }

    private static BufferedImage read(File file) {
        try {
            return ImageIO.read(file);
        } catch (Exception ex) {
            return null;
        }
    }

    private static String mime(String name) {
        String mime = URLConnection.guessContentTypeFromName(name);
        return mime == null ? "application/octet-stream" : mime;
    }
}
