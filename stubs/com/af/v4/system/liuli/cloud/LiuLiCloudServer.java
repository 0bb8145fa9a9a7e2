package com.af.v4.system.liuli.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

/**
 * 替身：流莉配置云端，在回环地址上监听，从一个目录里的 配置名.json（{"type": …, "content": {…}}）应答获取配置的请求
 */
public class LiuLiCloudServer {

    private final HttpServer server;

    public LiuLiCloudServer(int port, Path folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/liuli/logic/getConfigByClient", exchange -> answer(exchange, folder));
        server.start();
    }

    private static void answer(HttpExchange exchange, Path folder) throws IOException {
        String configName = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                .getString("configName");
        Path file = folder.resolve(configName + ".json");
        JSONObject result = Files.exists(file)
                ? new JSONObject().put("code", 200).put("msg", "成功").put("data", new JSONObject(Files.readString(file)))
                : new JSONObject().put("code", 404).put("msg", "配置不存在：" + configName);
        byte[] body = result.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * 云端地址
     */
    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * 单独运行：端口 配置目录
     */
    public static void main(String[] args) throws IOException {
        LiuLiCloudServer cloud = new LiuLiCloudServer(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("流莉配置云端替身已启动：" + cloud.getUrl());
    }
}
