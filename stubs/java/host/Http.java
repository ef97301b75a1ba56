/*
 * Part of the host stand-in: outgoing HTTP. The scheme, host and port of every URL, redirects
 * included, are replaced by the base in the setting bmp.http.base, so requests stay on 127.0.0.1.
 */
package host;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Optional;

public class Http {
    private static final HttpClient CLIENT = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

    /** Sends a request without a body to the URL's path and query on the base; follows up to 5 redirects. */
    public static HttpResponse<byte[]> send(String method, String url) throws IOException {
        URI uri = URI.create(url);
        try {
            for (int hops = 0; ; hops++) {
                URI local = URI.create(System.getProperty("bmp.http.base", "http://127.0.0.1:80").replaceAll("/+$", "")
                        + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
                HttpResponse<byte[]> response = CLIENT.send(HttpRequest.newBuilder(local).method(method, HttpRequest.BodyPublishers.noBody()).build(),
                        HttpResponse.BodyHandlers.ofByteArray());
                Optional<String> location = response.headers().firstValue("Location");
                if (response.statusCode() / 100 != 3 || location.isEmpty() || hops == 5) {
                    return response;
                }
                uri = uri.resolve(location.get());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException(url);
        }
    }
}
