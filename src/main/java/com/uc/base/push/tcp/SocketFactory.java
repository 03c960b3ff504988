/*
 * Opens the client's TCP connection: resolves the host to an address, enables keep-alive, sets the
 * read timeout from soTimeoutMs and connects with a 12 second limit. Any failure, resolution
 * included, returns null, which TcpPushClient.isSocketConnected treats as not connected.
 */
package com.uc.base.push.tcp;

import com.uc.vadda.util.log.Logger;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class SocketFactory {
    private static final String TAG = "PushTCP:" + SocketFactory.class.getSimpleName();

    /**
     * Read timeout in ms, 3 minutes by default; DeviceInfo.applyConfig can replace it, and the new
     * value applies to sockets created afterwards.
     */
    protected static int soTimeoutMs = 3 * 60 * 1000;

    protected static Socket createSocket(String ip, int port) {
        Socket socket;
        try {
            String ipAddress = resolveHost(ip);
            Logger.logFormat(TAG, "connectSocket ipAddress=" + ipAddress);
            socket = new Socket();
            InetSocketAddress socketAddress = new InetSocketAddress(ipAddress, port);
            socket.setKeepAlive(true);
            socket.setSoTimeout(soTimeoutMs);
            socket.connect(socketAddress, 12000);
        } catch (Exception e) {
            e.printStackTrace();
            socket = null;
        }
        return socket;
    }

    private static String resolveHost(String serverIp) throws UnknownHostException {
        InetAddress mInetAddress = InetAddress.getByName(serverIp);
        return mInetAddress.getHostAddress();
    }
}
