/*
 * Stand-in for android.net.http.AndroidHttpClient, which Android removed in API 23 and no
 * registry serves. It sends each request through java.net.HttpURLConnection (following
 * redirects) and answers in the served Apache HttpCore types that its callers read. The framework
 * keeps its own copies of a few org.apache.http classes, so Apache HttpClient's own client can't
 * start inside it.
 */
package android.net.http;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public final class AndroidHttpClient {
    private final String userAgent;
    private HttpURLConnection connection;

    private AndroidHttpClient(String userAgent) {
        this.userAgent = userAgent;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    /**
     * The request's entity is never written in this stub, unlike the framework AndroidHttpClient,
     * which sends the body of an entity-enclosing request such as HttpPost; the framework client
     * also returns redirects to the caller rather than following them.
     */
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        connection = (HttpURLConnection) request.getURI().toURL().openConnection();
        connection.setRequestMethod(request.getMethod());
        connection.setRequestProperty("User-Agent", userAgent);
        for (Header h : request.getAllHeaders()) {
            connection.addRequestProperty(h.getName(), h.getValue());
        }
        int code = connection.getResponseCode();
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, code, connection.getResponseMessage());
        for (Map.Entry<String, List<String>> e : connection.getHeaderFields().entrySet()) {
            for (String value : e.getKey() == null ? java.util.Collections.<String>emptyList() : e.getValue()) {
                response.addHeader(e.getKey(), value);
            }
        }
        InputStream body = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        BasicHttpEntity entity = new BasicHttpEntity();
        entity.setContent(body == null ? new ByteArrayInputStream(new byte[0]) : body);
        entity.setContentLength(connection.getContentLengthLong());
        entity.setContentType(connection.getContentType());
        response.setEntity(entity);
        return response;
    }

    public void close() {
        if (connection != null) {
            connection.disconnect();
        }
    }
}
