/*
 * Holder for one decoded datagram: the header fields ReceiveThread parses and the UTF-8 body,
 * decrypted when flagged; MessageDispatcher routes on requestId and datagramId, each 0 or 1.
 */
package com.uc.base.push.tcp;

public class DatagramStruct {
    int version; //协议版本号 1 字节
    int encodeId;//加密标识 1 bit
    int requestId; //请求标识 1 bit，0-请求服务器，1-服务器响应
    int datagramId; //数据报标识 1 bit，数据报类型，0 普通数据报，1 心跳包。
    int contentLength;//消息正文长度 4 字节，无意义按 0 计算。
    String content; //消息正文 UTF8 编码

    @Override
    public String toString() {
        return "DatagramStruct{" +
                "version='" + version + '\'' +
                ", encodeId='" + encodeId + '\'' +
                ", requestId='" + requestId + '\'' +
                ", datagramId='" + datagramId + '\'' +
                ", contentLength='" + contentLength + '\'' +
                ", content='" + content + '\'' +
                '}';
    }
}
