/*
 * Starts one embedded host lazily and shares it with every test in the JVM. Tests reach it in
 * three ways: HTTP calls on its loopback port, and SQL updates or single-value queries through Db.
 * Every entry point calls host() first, so whichever test runs first starts the host, and the
 * system properties are set before anything touches the database.
 */
package com.me.bmp;

import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import host.Db;
import host.Host;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Starts the host once per test run: in-memory database, temporary server.home, a free port. */
public final class TestHost {
    private static Host host;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    public record Reply(int status, String body) {
    }

    /**
     * Synchronized, so tests running in parallel cannot start two hosts; any start-up failure is
     * rethrown unchecked.
     */
    public static synchronized Host host() {
        if (host == null) {
            try {
                // A new temporary folder becomes server.home, and the working directory's
                // server-home folder is copied into it when that folder exists. Both properties
                // are set before Host.start runs.
                Path home = Files.createTempDirectory("server-home");
                if (Files.isDirectory(Paths.get("server-home"))) {
                    new FileAccessAPI().copyFile("server-home", home.toString());
                }
                System.setProperty("server.home", home.toString());
                System.setProperty("bmp.db.url", "jdbc:h2:mem:bmp;DB_CLOSE_DELAY=-1");
                // Port 0 asks for any free port, and http() reads the chosen one back through
                // getPort.
                host = Host.start(0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return host;
    }

    /** Sends a request to the started host; body may be null. */
    public static Reply http(String method, String path, String body) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + host().getPort() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (body != null) {
            request.header("Content-Type", "application/json");
        }
        try {
            HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
            return new Reply(response.statusCode(), response.body());
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int sql(String sql, Object... params) {
        host();
        return Db.update(sql, params);
    }

    public static Object value(String sql, Object... params) {
        host();
        return Db.value(sql, params);
    }
}
