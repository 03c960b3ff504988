/*
 * Opens HTTP(S) connections on top of HttpURLConnection and wraps each response in a
 * DefaultConnection. That wrapper exposes the status, body stream, headers and parsed
 * Content-Range. Every open and connect overload funnels into the private connect, which applies
 * timeouts, optional request params and a Range header, and sends any POST body. It follows
 * 301/302/307 redirects itself, recursing with a set of visited URLs. A static initializer
 * installs a TLS socket factory and a strict hostname verifier as the defaults for
 * HttpsURLConnection instances created afterwards in the process.
 */
package com.uc.vadda.download2;

import com.uc.vadda.util.StringUtils;
import com.uc.vadda.util.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class DefaultNetwork implements Network {
    private DnsResolver dnsResolver;

    static {
        // If TLS setup throws, the error is only logged and HttpsURLConnection keeps the defaults
        // it had before.
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Default trust managers: server certificates are checked against the system trust store.
            sslContext.init(null, null, new SecureRandom());
            // These setters change defaults for the whole process, so they also apply to HTTPS
            // connections opened elsewhere after this class is loaded.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
        } catch (Exception e) {
            Logger.logThrowable(e, "DefaultNetwork init SSLContext error", new Object[0]);
        }

    }

    public DefaultNetwork() {
    }

    /**
     * Passes no RequestParams, so there is no DNS step, no custom headers and no POST body; the
     * range alone decides the Range header.
     */
    public Connection openWithMethod(String url, String method, Range range) throws IOException {
        return this.connect(url, method, null, range);
    }

    @Override
    public Connection open(String url, RequestParams params, Range range) throws IOException {
        return this.connect(url, "GET", params, range);
    }

    /**
     * A 301, 302 or 307 with a Location not yet visited disconnects and calls back with the same
     * method, params and range. Other statuses, including 303 and 308, are returned as they are.
     */
    public Connection connect(String url, String method, RequestParams params, Range range, String redirect) throws IOException {
        return this.connect(url, method, params, range, redirect, new HashSet<String>());
    }

    /**
     * visited is shared by every hop of one redirect chain and holds each URL already requested,
     * which is what ends a redirect loop. On recursion, url is the previous hop and redirect is
     * the Location read from it.
     */
    private Connection connect(String url, String method, RequestParams params, Range range, String redirect, Set<String> visited) throws IOException {
        String transpondIpPort = null;
        // With useDns set, a fresh NullDnsResolver replaces dnsResolver on each call. Its resolve
        // returns null, so transpondIpPort stays null and the direct openConnection branch is
        // taken.
        if (params != null && params.useDns) {
            String host = this.getHostByUrl(url);
            this.dnsResolver = new NullDnsResolver();
            String resolved = this.dnsResolver.resolve(host, url);
            String transpondHost = null;
            if (resolved != null) {
                transpondHost = host;
            }

            Logger.logInfo("DefaultNetwork get dns host:" + transpondHost + ", ip:" + resolved);
            transpondIpPort = resolved;
        }

        URL urlObj = new URL(url);
        if(!StringUtils.isEmpty(redirect)) {
            // The redirect target is resolved against url, which is the previous hop, so a
            // relative Location is taken relative to that request.
            urlObj = new URL(urlObj, redirect);
        }

        HttpURLConnection conn;
        if (transpondIpPort != null) {
            // Route the request through the resolved ip:port as an HTTP proxy.
            String host = this.getHost(transpondIpPort);
            int port = this.getPort(transpondIpPort);
            SocketAddress addr = new InetSocketAddress(host, port);

            Proxy proxy = new Proxy(Proxy.Type.HTTP, addr);

            conn = (HttpURLConnection) urlObj.openConnection(proxy);
        } else {
            conn = (HttpURLConnection) urlObj.openConnection();
        }

        conn.setDoInput(true);
        conn.setUseCaches(false);
        // Both timeouts are 60 seconds. A stalled connect or read surfaces as
        // SocketTimeoutException, which the retry strategies classify as a connection failure with
        // 100 retries.
        conn.setReadTimeout(60000);
        conn.setConnectTimeout(60000);
        // Automatic redirects are off so the code below can resolve Location itself, keep the same
        // method, params and range on the next hop, and detect loops.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod(method);
        // Requesting the identity encoding keeps the body uncompressed, so byte offsets in Range
        // and Content-Range match the bytes read from the stream.
        conn.setRequestProperty("Accept-Encoding", "identity");
        byte[] data = null;
        if(params != null) {
            // A non-empty postData switches the method to POST whatever method was passed in. The
            // body is encoded with the platform default charset.
            if (!StringUtils.isEmpty(params.postData)) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                data = params.postData.getBytes();
            }

            if (!StringUtils.isEmpty(params.userAgent)) {
                conn.setRequestProperty("User-Agent", params.userAgent);
                Logger.logInfo("DefaultNetwork connect set User-Agent:" + params.userAgent);
            }

            if (!StringUtils.isEmpty(params.referer)) {
                conn.setRequestProperty("Referer", params.referer);
                Logger.logInfo("DefaultNetwork connect set Referer:" + params.referer);
            }

            if (!StringUtils.isEmpty(params.cookie)) {
                conn.setRequestProperty("Cookie", params.cookie);
                Logger.logInfo("DefaultNetwork connect set Cookie");
            }
        }

        // With start >= 0 and end > 0, this sends "bytes=start-end". With start >= 0 and end <= 0,
        // it sends an open range such as "bytes=0-" from openWithMethod's default of start 0 and
        // end -1. A negative start sends no Range header. range must not be null, since it is
        // dereferenced here.
        if (range.start >= 0L && range.end > 0L) {
            conn.setRequestProperty("Range", "bytes=" + range.start + "-" + range.end);
        } else if (range.start >= 0L) {
            conn.setRequestProperty("Range", "bytes=" + range.start + "-");
        }

        // The body has to be written before getResponseCode, which sends the request and reads the
        // status line.
        if (data != null) {
            conn.getOutputStream().write(data);
            Logger.logInfo("DefaultNetwork connect write post data:" + params.postData);
        }

        int statusCode = conn.getResponseCode();
        Connection result;
        if(statusCode != 301 && statusCode != 302 && statusCode != 307) {
            result = new DefaultConnection(conn, range);
        } else {
            // Location is null when the header is absent. encodeUrl passes null through, and the
            // isEmpty check below then returns the redirect response itself.
            String location = conn.getHeaderField("Location");
            Logger.logInfo("DefaultNetwork get redirect code:" + statusCode + ", location:" + location);
            location = this.encodeUrl(location);
            // The current URL is recorded before the check, so a Location pointing back into the
            // chain ends the recursion. Example: A redirects to B and B to A. At B, visited is {A,
            // B}, A is found there, and B's 302 response is returned.
            visited.add(urlObj.toString());
            if (StringUtils.isEmpty(location) || visited.contains(new URL(urlObj, location).toString())) {
                return new DefaultConnection(conn, range);
            }
            // The redirect response is released before the next hop. Each hop adds one recursive
            // call, bounded only by the visited set.
            conn.disconnect();
            result = this.connect(urlObj.toString(), method, params, range, location, visited);
        }

        return result;
    }

    public Connection connect(String url, String method, RequestParams params, Range range) throws IOException {
        return this.connect(url, method, params, range, null);
    }

    @Override
    public Connection open(String url) throws IOException {
        return this.openWithMethod(url, "GET");
    }

    public Connection openWithMethod(String url, String method) throws IOException {
        Range range = new Range();
        range.start = 0L;
        range.end = -1L;
        return this.openWithMethod(url, method, range);
    }

    @Override
    public String toString() {
        return "BaseNetwork{}";
    }

    /**
     * Everything after the first colon is taken as the port, and 80 is used when there is no
     * colon. A non-numeric port throws NumberFormatException.
     */
    private int getPort(String host) {
        int port = 80;
        int pos = host.indexOf(":");
        if(pos >= 0) {
            port = Integer.parseInt(host.substring(pos + 1));
        }

        return port;
    }

    private String getHost(String host) {
        String result = host;
        int pos = host.indexOf(":");
        if(pos >= 0) {
            result = host.substring(0, pos);
        }

        return result;
    }

    /**
     * Returns null for null, empty, "about:blank" or malformed URLs; a malformed one is logged
     * rather than thrown.
     */
    private String getHostByUrl(String url) {
        String host = null;
        if(url != null && !url.equals("") && !"about:blank".equals(url)) {
            try {
                URL localURL = new URL(url);
                host = localURL.getHost();
            } catch (Exception e) {
                Logger.logThrowable(e, "DefaultNetwork getHostByUrl error", new Object[0]);
            }
        }

        return host;
    }

    private String encodeUrl(String location) {
        try {
            if(location != null && location.indexOf(" ") >= 0) {
                URL locationUrl = new URL(location);
                URI uri = new URI(locationUrl.getProtocol(), locationUrl.getUserInfo(), locationUrl.getHost(), locationUrl.getPort(), locationUrl.getPath(), locationUrl.getQuery(), locationUrl.getRef());
                location = uri.toURL().toString();
            }
        } catch (Exception e) {
            Logger.logThrowable(e, "DefaultNetwork encodeUrl error", new Object[0]);
        }

        return location;
    }

    /**
     * A null, non-numeric or out-of-range value yields defaultValue, because Long.parseLong throws
     * NumberFormatException for each of them.
     */
    public long parseLongOrDefault(String value, long defaultValue) {
        long val = defaultValue;

        try {
            val = Long.parseLong(value);
        } catch (NumberFormatException e) {
            // keep the default value
        }

        return val;
    }

    /**
     * Optional per-request settings; connect applies each string only when it is non-empty.
     */
    public static class RequestParams {
        public String referer;
        public String cookie;
        public String postData;
        public String userAgent;
        public boolean useDns;

        public RequestParams() {
        }
    }

    public static class Range {
        public long start;
        public long end;

        public Range() {
        }
    }

    /**
     * Wraps one response. The range fields start at -1 and are filled lazily from Content-Range by
     * parseContentRange.
     */
    public class DefaultConnection implements Connection {
        private HttpURLConnection connection;
        private Range range;
        private long rangeTotal = -1L;
        private long rangeStart = -1L;
        private long rangeEnd = -1L;

        public DefaultConnection(HttpURLConnection conn, Range range) {
            this.connection = conn;
            this.range = range;
        }

        @Override
        public InputStream openStream() throws IOException {
            return this.connection.getInputStream();
        }

        @Override
        public int getResponseCode() throws IOException {
            return this.connection.getResponseCode();
        }

        @Override
        public String getContentRange() {
            return this.connection.getHeaderField("Content-Range");
        }

        @Override
        public boolean parseContentRange() {
            try {
                String header = this.connection.getHeaderField("Content-Range");
                int prefix = header.indexOf("bytes ");
                int start = header.indexOf("-");
                int end = header.indexOf("/");
                if(prefix >= 0 && start >= 0 && end >= 0) {
                    this.rangeStart = DefaultNetwork.this.parseLongOrDefault(header.substring(prefix + 6, start), 0L);
                    this.rangeEnd = DefaultNetwork.this.parseLongOrDefault(header.substring(start + 1, end), 0L);
                    this.rangeTotal = DefaultNetwork.this.parseLongOrDefault(header.substring(end + 1), 0L);
                    return true;
                }
            } catch (Throwable e) {
                Logger.logThrowable(e, "DefaultNework parseContentRange error", new Object[0]);
            }

            return false;
        }

        @Override
        public long getRangeTotal() {
            // Parsing is attempted again on each call while the field is still -1, so a response
            // without a usable Content-Range keeps returning -1.
            if(this.rangeTotal == -1L) {
                this.parseContentRange();
            }

            return this.rangeTotal;
        }

        @Override
        public long getRangeStart() {
            if(this.rangeStart == -1L) {
                this.parseContentRange();
            }

            return this.rangeStart;
        }

        @Override
        public long getContentLength() {
            // HttpURLConnection reports -1 when the length is unknown; the int is widened to long.
            return (long)this.connection.getContentLength();
        }

        @Override
        public void disconnect() {
            this.connection.disconnect();
        }

        /**
         * Walks header indexes until getHeaderField returns null. The LinkedHashMap keeps response
         * order, and a repeated header name, such as several Set-Cookie lines, keeps only its last
         * value.
         */
        @Override
        public Map<String, String> getHeaders() {
            String value;
            Map<String, String> map = new LinkedHashMap<>();
            int index = 0;

            while(true) {
                value = this.connection.getHeaderField(index);
                if(value == null) {
                    return map;
                }

                map.put(this.connection.getHeaderFieldKey(index), value);
                ++index;
            }
        }

        @Override
        public String getRequestRange() {
            return this.connection.getRequestProperty("Range");
        }

        @Override
        public String toString() {
            return "DefaultConnection{connection=" + this.connection + ", range=" + this.range + ", rangeTotal=" + this.rangeTotal + ", rangeStart=" + this.rangeStart + ", rangeEnd=" + this.rangeEnd + '}';
        }
    }

    /**
     * resolve always returns null, which connect treats as no address override.
     */
    public class NullDnsResolver implements DnsResolver {
        public NullDnsResolver() {
        }

        @Override
        public String resolve(String host, String url) {
            return null;
        }
    }
}
