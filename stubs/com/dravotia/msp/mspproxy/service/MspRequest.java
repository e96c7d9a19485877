/*
 * 替身(stand-in)：MSP代理库 MspRequest 的最小替代实现。
 * 通过TCP把接口标识码、jsonData、byteData发往系统属性 mspproxy.endpoint (host:port) 指定的地址，
 * 读回应答。每个字段以4字节长度加内容传送，长度-1表示null，文本为UTF-8。
 */
package com.dravotia.msp.mspproxy.service;

import com.dravotia.msp.mspproxy.mpice.MspMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class MspRequest {

    public MspMessage request(String iceIdCode, MspMessage message) throws IOException {
        String endpoint = System.getProperty("mspproxy.endpoint");
        if (endpoint == null || endpoint.trim().length() == 0) {
            throw new IOException("未设置系统属性 mspproxy.endpoint (host:port)");
        }
        int colon = endpoint.lastIndexOf(':');
        try (Socket socket = new Socket(endpoint.substring(0, colon).trim(),
                Integer.parseInt(endpoint.substring(colon + 1).trim()))) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            writeText(out, iceIdCode);
            writeText(out, message.jsonData);
            writeBytes(out, message.byteData);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            MspMessage reply = new MspMessage();
            reply.jsonData = readText(in);
            reply.byteData = readBytes(in);
            return reply;
        }
    }

    static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
        out.writeInt(data == null ? -1 : data.length);
        if (data != null) {
            out.write(data);
        }
    }

    static void writeText(DataOutputStream out, String text) throws IOException {
        writeBytes(out, text == null ? null : text.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] readBytes(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    static String readText(DataInputStream in) throws IOException {
        byte[] data = readBytes(in);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }
}
