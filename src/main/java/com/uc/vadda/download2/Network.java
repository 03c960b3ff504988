/*
 * Declares the downloader's HTTP abstraction. A Network opens a Connection for a URL, optionally
 * with request params and a byte range. The Connection exposes status, body stream, headers and
 * Content-Range values, and a DnsResolver maps a host and URL to an address string, or null.
 */
package com.uc.vadda.download2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public interface Network {
    Network.Connection open(String url) throws IOException;

    Network.Connection open(String url, DefaultNetwork.RequestParams params, DefaultNetwork.Range range) throws IOException;

    public interface DnsResolver {
        String resolve(String host, String url);
    }

    public interface Connection {
        InputStream openStream() throws IOException;

        int getResponseCode() throws IOException;

        String getContentRange();

        boolean parseContentRange();

        long getRangeTotal();

        long getRangeStart();

        long getContentLength();

        void disconnect();

        Map<String, String> getHeaders();

        String getRequestRange();
    }
}
