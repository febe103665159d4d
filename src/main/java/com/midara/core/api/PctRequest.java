/*
 * Describes one HTTP request by target webId, path, method, headers and body, and serializes it to
 * raw HTTP/1.1 bytes that PctTask hands over as request data.
 */
package com.midara.core.api;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * pct http 请求
 */
public class PctRequest {

    private final String webId;

    private final String api;

    private final Method method;

    /**
     * Stored as given and written to by getBytes, so it must be non-null and mutable.
     */
    private final Map<String, String> header;

    private final byte[] body;

    public enum Method {
        /**
         * DEL serializes as DELETE; v is the token written into the request line.
         */
        GET("GET"), POST("POST"), PUT("PUT"), DEL("DELETE");
        private final String v;

        Method(String v) {
            this.v = v;
        }
    }

    /**
     * http 请求
     *
     * @param webId  webId 对端标志
     * @param api    api
     * @param method 请求Http 方法
     * @param header 请求header 集合
     * @param body   请求体数据
     */
    public PctRequest(String webId, String api, Method method, Map<String, String> header, byte[] body) {
        this.webId = webId;
        this.api = api;
        this.method = method;
        this.header = header;
        this.body = body;
    }


    public String getWebId() {
        return webId;
    }

    public String getApi() {
        return api;
    }

    public String getMethod() {
        return method.v;
    }

    /**
     * 格式化http 请求
     */
    public byte[] getBytes() {
        // Adds a Host header set to webId when absent, which changes the caller's map.
        if (!header.containsKey("Host")) {
            header.put("Host", webId);
        }

        StringBuilder head = new StringBuilder();
        // Example: GET with api /v1/a and only the added Host yields the request line, one Host
        // line, a blank line, then the body bytes, each line ending in CRLF.
        head.append(method.v).append(" ").append(api).append(" HTTP/1.1").append("\r\n");
        // Header order follows the map's iteration order; keys and values are trimmed.
        for (Map.Entry<String, String> p : header.entrySet()) {
            head.append(p.getKey().trim() + ": " + p.getValue().trim()).append("\r\n");
        }
        head.append("\r\n");
        byte[] headBytes = head.toString().getBytes(StandardCharsets.UTF_8);
        int len = headBytes.length + (body == null ? 0 : body.length);
        byte[] reqBytes = new byte[len];
        System.arraycopy(headBytes, 0, reqBytes, 0, headBytes.length);
        if (body != null) {
            System.arraycopy(body, 0, reqBytes, headBytes.length, body.length);
        }
        return reqBytes;
    }

    @Override
    public String toString() {
        // Calls getBytes, so it also adds Host if it is missing.
        return new String(getBytes(), StandardCharsets.UTF_8);
    }
}
