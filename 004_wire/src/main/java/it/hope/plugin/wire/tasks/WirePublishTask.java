/*
 * Uploads the project's src/main/resources directory, zipped, to a remote server as a Gradle task.
 * The action reads url, key, secret, version and name from the server extension, stops with a
 * warning when the resources directory is missing or not a directory, and zips it through
 * ZipUtils. The settings become a URL-encoded query string on the configured url, and upload sends
 * the zip as one multipart/form-data part in a POST, failing the task on any status other than
 * 200.
 */
package it.hope.plugin.wire.tasks;

import it.hope.plugin.wire.HopeServerExtension;
import it.hope.plugin.wire.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import org.gradle.api.DefaultTask;
import org.gradle.api.logging.Logging;
import org.gradle.api.tasks.TaskAction;
import org.gradle.work.DisableCachingByDefault;
import org.slf4j.Logger;

/**
 * Publish the zipped wire resources to the remote server
 *
 */
@DisableCachingByDefault(because = "Hope wire publish task will publish the wire proto to the server")
public class WirePublishTask extends DefaultTask {
    private static Logger logger = Logging.getLogger(WirePublishTask.class);

    /**
     * Set by the plugin through setExtension; publish reads it without a null check.
     */
    protected HopeServerExtension extension;

    public WirePublishTask() {
    }

    @TaskAction
    public void publish() {
        logger.warn("TRY_PUBLISH_WIRE_TO_SERVICE: ZIP->Publish need proxy + appKey + appSecret");
        final String url = extension.getUrl().getOrElse(null);
        final String appKey = extension.getAppKey().getOrElse(null);
        final String appSecret = extension.getAppSecret().getOrElse(null);

        final String baseDir = this.getProject().getProjectDir().getAbsolutePath();
        final File resourcesDir = Path.of(baseDir, "src", "main", "resources").toFile();
        logger.warn("PREPARE_RESOURCE_FROM_LOCATION: {}", resourcesDir);
        // A missing or non-directory resources path ends the task with a warning instead of
        // failing the build.
        if(!resourcesDir.exists()){
            logger.warn("NO_RESOURCE_FOUND: {}", resourcesDir);
            return;
        }

        if( ! resourcesDir.isDirectory()) {
            logger.warn("RESOURCE_IS_NOT_DIR: {}", resourcesDir);
            return;
        }

        final String projectName = this.getProject().getName();

        Path path;
        try {
            // Any IOException while zipping fails the task with the directory in the message.
            path = ZipUtils.zip(resourcesDir, "metaFile");
            logger.warn("ZIP_RESOURCE_AT {}", path.toAbsolutePath());
        } catch (IOException e) {
            throw new RuntimeException("FAIL_ZIP_RESOURCE " + resourcesDir, e);
        }

        Map<String, String> requestParams = new HashMap<>();

        final String version = extension.getVersion().getOrElse(null);
        // Version is sent only when non-blank; name falls back to the project name when the
        // extension leaves it blank.
        if (version != null && !version.isBlank()) {
            requestParams.put("version", version);
        }

        final String name = extension.getName().getOrElse(null); // pick name from extension
        if (name != null && !name.isBlank()) {
            requestParams.put("name", name);
        } else {
            requestParams.put("name", projectName);
        }

        requestParams.put("appKey", appKey);
        requestParams.put("appSecret", appSecret);

        String encodedURL = requestParams
                .keySet()
                .stream()
                .map(key -> key + "=" + encodeValue(requestParams.get(key)))
                .collect(Collectors.joining("&", url.contains("?") ? url : url + "?", ""));

        logger.warn("TRY_PUBLISH_WIRE_TO_SERVICE: {}", url);

        upload(path, encodedURL);
    }

    private String encodeValue(String value) {
        try {
            // Form encoding turns a space into + and other reserved characters into %XX; UTF-8 is
            // always available, so the catch only satisfies the checked exception.
            return URLEncoder.encode(value, StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }

    private void upload(Path path, String url) {
        HttpClient client = HttpClient.newHttpClient();
        HttpRequest.Builder builder;
        try {
            // URI.create rejects a malformed url with an unchecked exception, wrapped here; the
            // three-minute timeout applies to this request only.
            builder = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofMinutes(3));
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }

        try {
            // multipartForm sets the body and header on this builder in place, so its return value
            // is not needed.
            multipartForm(builder, path);
            HttpResponse<String> responseOfString = client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
            // Only 200 counts as success; any other status, even another 2xx, fails the task with
            // the code.
            if (HttpURLConnection.HTTP_OK != responseOfString.statusCode()) {
                throw new RuntimeException("FAIL_UPLOAD " + path + " " + responseOfString.statusCode());
            } else {
                logger.debug("UPLOAD_SUCCESS: {} WITH_RESPONSE {}", path, responseOfString.body());
            }
        } catch (IOException e) {
            throw new RuntimeException("IO_EXCEPTION " + path, e);
        } catch (InterruptedException e) {
            throw new RuntimeException("INTERRUPT " + path, e);
        }
    }

    public WirePublishTask setExtension(HopeServerExtension extension) {
        this.extension = extension;
        return this;
    }

    private HttpRequest.Builder multipartForm(HttpRequest.Builder builder, final Path path) throws IOException {
        // A random non-negative number below 2^35, up to eleven decimal digits, used as the part
        // boundary.
        String boundary = new BigInteger(35, new Random()).toString();
        // The part header is split across this array and the next; with boundary 123 they join as
        // --123, CRLF, then Content-Disposition: form-data; name="metaFile"; filename="metaFile".
        byte[] separator = ("--" + boundary + "\r\nContent-Disposition: form-data; name=").getBytes(StandardCharsets.UTF_8);
        ArrayList<byte[]> byteArrays = new ArrayList<>();
        byteArrays.add(separator);
        // The content type comes from the platform's file type detection for the zip path.
        String mimeType = Files.probeContentType(path);
        byteArrays.add(("\"metaFile\"; filename=\"metaFile\"\r\nContent-Type: "+mimeType+"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        // The whole zip is read into memory and sent as one part, closed by CRLF and the final
        // boundary with its trailing --.
        byteArrays.add(Files.readAllBytes(path));
        byteArrays.add("\r\n".getBytes(StandardCharsets.UTF_8));
        byteArrays.add(("--" + boundary + "--").getBytes(StandardCharsets.UTF_8));
        builder.header("Content-Type", "multipart/form-data;boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofByteArrays(byteArrays));
        return builder;
    }
}
