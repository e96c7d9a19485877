/*
 * 替身(stand-in)：ELC(执法监督)服务端的简单替代，不是真实服务端。
 * 用法：ElcServerStandIn <port> <folder>，只在回环地址监听，一次处理一个请求。
 * 接口标识 ELC.log 的请求：jsonData 追加一行到 <folder>/received.txt，
 * 有 byteData 时写入 <folder>/<该记录的GUID>，应答 RESULT "1"；
 * 未知接口标识或 jsonData 不是JSON时应答 RESULT "0" 并说明原因。
 */
package com.dravotia.msp.mspproxy.service;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

public class ElcServerStandIn {

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("ELC服务端替身监听 " + server.getLocalSocketAddress() + "，保存到 " + args[1]);
        serve(server, new File(args[1]));
    }

    /**
     * 逐个处理请求，直到 server 被关闭
     */
    public static void serve(ServerSocket server, File folder) {
        folder.mkdirs();
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                String iceIdCode = MspRequest.readText(in);
                String jsonData = MspRequest.readText(in);
                byte[] byteData = MspRequest.readBytes(in);
                String reply = answer(iceIdCode, jsonData, byteData, folder);
                System.out.println("ELC服务端替身 " + iceIdCode + " -> " + reply);
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                MspRequest.writeText(out, reply);
                MspRequest.writeBytes(out, null);
                out.flush();
            } catch (IOException e) {
                System.out.println("ELC服务端替身 请求处理失败: " + e.getMessage());
            }
        }
    }

    private static String answer(String iceIdCode, String jsonData, byte[] byteData, File folder) throws IOException {
        JSONObject reply = new JSONObject();
        if (!"ELC.log".equals(iceIdCode)) {
            reply.put("RESULT", "0");
            reply.put("ERRORMSG", "未知的接口标识: " + iceIdCode);
            return reply.toString();
        }
        String guid;
        try {
            guid = JSONObject.fromObject(jsonData).optString("GUID");
        } catch (JSONException e) {
            reply.put("RESULT", "0");
            reply.put("ERRORMSG", "jsonData不是JSON: " + e.getMessage());
            return reply.toString();
        }
        Files.write(new File(folder, "received.txt").toPath(), (jsonData + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        if (byteData != null && byteData.length > 0) {
            Files.write(new File(folder, guid).toPath(), byteData);
        }
        reply.put("RESULT", "1");
        reply.put("ERRORMSG", "已接收日志 " + guid);
        return reply.toString();
    }
}
