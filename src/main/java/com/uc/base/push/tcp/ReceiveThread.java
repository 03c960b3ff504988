/*
 * Reader loop for the client socket: while the client runs, it asks for a connection when there is
 * none, then reads datagrams and hands them to TcpPushClient.handleMsg until a read or a protocol
 * check fails. Any failure asks the client to close the socket, and the loop tries again after 100
 * ms, so the next pass schedules a reconnect. Each datagram is an 8-byte header followed by a body
 * whose length the header gives.
 */
package com.uc.base.push.tcp;

import android.text.TextUtils;

import com.uc.vadda.util.AesCipher;
import com.uc.vadda.util.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;

public class ReceiveThread extends Thread {
    private final String TAG = "PushTCP:" + ReceiveThread.class.getSimpleName();

    public void startThread() {
        start();
    }

    public void interruptThread() {
        try {
            interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        while (TcpPushClient.running) {
            boolean isException = false;
            try {
                if (!TcpPushClient.getInstance().isSocketConnected()) {
                    // The open is queued on the client's handler and may wait out the reconnect
                    // interval, so the check below usually fails on this pass and the loop keeps
                    // polling every 100 ms.
                    TcpPushClient.getInstance().openSocketDelayed(1);
                }
                if (TcpPushClient.getInstance().isSocketConnected()) {
                    // Leaves only by exception; a read timeout from the socket's SO_TIMEOUT is an
                    // IOException and also ends the loop.
                    while (true) {
                        DatagramStruct struct = readDatagram();
                        if(struct == null){
                            throw new Exception();
                        }
                        TcpPushClient.getInstance().handleMsg(struct);
                    }
                }
            } catch (Exception e) {
                isException = true;
                e.printStackTrace();
            }
            if (isException) {
                // The close goes through the client so it runs on the handler thread; it is
                // ignored while a close is already pending or an open is scheduled.
                TcpPushClient.getInstance().closeSocket(1);
            }
            try {
                sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Once running is cleared the loop ends and one last close is requested.
        TcpPushClient.getInstance().closeSocket(2);
    }

    private DatagramStruct readDatagram() throws IOException {
        Logger.logFormat(TAG, "recieveMsg");
        InputStream inputStream = TcpPushClient.getInstance().getSocket().getInputStream();
        byte[] header = new byte[8];
        readFully(inputStream, header, 8);

        // Header layout: bytes 0 and 1 are FE F1, byte 2 the version, byte 3 the flags, bytes 4 to
        // 7 the big-endian body length; FE F1 01 40 00 00 00 1A is a version 1 normal response
        // with 26 body bytes.
        int headerId = ByteUtils.bytesToInt(header, 0, 1);
        int headerId2 = ByteUtils.bytesToInt(header, 1, 1);

        if (headerId != 0XFE || headerId2 != 0XF1) {
            throw new ProtocolException();
        }

        DatagramStruct struct = new DatagramStruct();
        struct.version = ByteUtils.bytesToInt(header, 2, 1);//版本号
        byte b = header[3];
        struct.encodeId = ByteUtils.getBit7(b);//加密方式
        struct.requestId = ByteUtils.getBit6(b);//请求ID
        if (struct.requestId != 0 && struct.requestId != 1) {
            throw new ProtocolException();
        }
        struct.datagramId = ByteUtils.getBit5(b);//数据报ID

        struct.contentLength = ByteUtils.bytesToInt(header, 4, 4);
        // Heartbeats must have length 0 and normal datagrams a positive length; a length that
        // reads as negative because its top bit is set fails the same check.
        if (struct.datagramId == 1) {
            if (struct.contentLength > 0) {
                throw new ProtocolException();
            }
        } else if (struct.datagramId == 0) {
            if (struct.contentLength <= 0) {
                throw new ProtocolException();
            }
            byte[] content = readContent(inputStream, struct.contentLength);
            String strContent = new String(content, "UTF-8");
            if (TextUtils.isEmpty(strContent)) {
                throw new IOException();
            }

            // Bit 7 set means the UTF-8 text is AES ciphertext, passed to AesCipher.decrypt and
            // stored as returned.
            if (struct.encodeId == 1) {//aes加密
                strContent = AesCipher.decrypt(strContent);
                struct.content = strContent;
            } else if (struct.encodeId == 0) {
                struct.content = strContent;
            } else {
                throw new ProtocolException();
            }
        } else {
            throw new ProtocolException();
        }

        return struct;
    }

    // the buffer grows with the bytes actually received rather than the announced length
    private static byte[] readContent(InputStream inputStream, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] chunk = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int count = inputStream.read(chunk, 0, Math.min(chunk.length, remaining));
            // End of stream before the announced length fails the datagram rather than returning a
            // short body.
            if (count == -1) {
                throw new IOException();
            }
            out.write(chunk, 0, count);
            remaining -= count;
        }
        return out.toByteArray();
    }

    // a datagram may arrive split over several reads
    private static void readFully(InputStream inputStream, byte[] buffer, int length) throws IOException {
        int offset = 0;
        while (offset < length) {
            int count = inputStream.read(buffer, offset, length - offset);
            // -1 means the peer closed the stream partway through the header.
            if (count == -1) {
                throw new IOException();
            }
            offset += count;
        }
    }
}
