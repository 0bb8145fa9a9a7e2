package com.af.v4.system.common.plugins.http;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;

/**
 * 替身：平台 plugins 模块的 HTTP 工具，用 JDK 的 HttpClient 发送请求
 */
public class RestTools {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /**
     * POST 一个 JSON，返回响应体
     */
    public static String post(String url, JSONObject params) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(params.toString()))
                .build();
        try {
            return CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
