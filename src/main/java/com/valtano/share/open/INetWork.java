/*
 * Pluggable HTTP transport: one call runs a ShareRequest and returns its ShareResponse or throws
 * IOException.
 */
package com.valtano.share.open;

import com.valtano.share.net.ShareRequest;
import com.valtano.share.net.ShareResponse;

import java.io.IOException;

/**
 * Runs one request synchronously on the dispatcher thread.
 */
public interface INetWork {
    ShareResponse performRequest(ShareRequest request) throws IOException;
}
