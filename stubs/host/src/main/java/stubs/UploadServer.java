package stubs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Stand-in for the upload endpoint of ApiHug's platform (the maker's server), which {@code wirePublish} posts to.
 * <p>
 * It takes the multipart POST, keeps its {@code metaFile} part as a zip under a folder, by the {@code name} and
 * {@code version} query parameters, and answers 200 naming what it stored, or 400 when the request has no file part.
 * <p>
 * Usage: {@code UploadServer <port, 0 for a free one> <folder>}; the url to give is
 * {@code http://localhost:<port>/upload?} (wirePublish appends its query parameters to it).
 */
public class UploadServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Upload endpoint: http://localhost:" + server.getAddress().getPort() + "/upload?");
    }

    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/upload", exchange -> {
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], UTF_8) : "");
            }
            byte[] file = metaFile(exchange.getRequestHeaders().getFirst("Content-Type"),
                    exchange.getRequestBody().readAllBytes());
            int status = 400;
            String answer = "no metaFile part";
            if (file != null) {
                String version = query.get("version");
                File stored = new File(folder, query.get("name") + (version == null ? "" : "-" + version) + ".zip");
                folder.mkdirs();
                Files.write(stored.toPath(), file);
                status = 200;
                answer = "stored " + stored.getName();
            }
            System.out.println("POST " + exchange.getRequestURI().getPath() + " -> " + status + " " + answer);
            byte[] body = answer.getBytes(UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * The content of the multipart part named metaFile, or null when there is none.
     */
    static byte[] metaFile(String contentType, byte[] body) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 keeps every byte as one char, so the file content comes back unchanged
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd > 0 && part.substring(0, headerEnd).contains("name=\"metaFile\"")) {
                String content = part.substring(headerEnd + 4);
                return content.substring(0, content.length() - (content.endsWith("\r\n") ? 2 : 0)).getBytes(ISO_8859_1);
            }
        }
        return null;
    }
}
