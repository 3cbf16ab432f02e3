/*
 * Holds the host, port, TLS flag, protocol and API versions, and a header map; the API key lives
 * only as an entry in that map under API_KEY_HEADER.
 */
package com.renvevex.libballyhooj.comm;

import java.util.HashMap;

import java8.util.Optional;

/**
 * Connection configuration information
 */
public class ConnectionConfiguration {
    public static final String API_KEY_HEADER = "x-torvator-api-key";
    private String host;
    private int port;
    private boolean tls;
    private String protocolVersion;
    private String apiVersion;
    private HashMap<String, String> headers;

    public ConnectionConfiguration(String host, int port, boolean tls, String protocolVersion, String apiVersion, String apiKey) {
        this(host, port, tls, protocolVersion, apiVersion, null, apiKey);
    }
    public ConnectionConfiguration(String host, int port, boolean tls, String protocolVersion, String apiVersion, HashMap<String, String> headers, String apiKey) throws IllegalStateException {
        this.host = host;
        this.port = port;
        this.tls = tls;
        this.protocolVersion = protocolVersion;
        this.apiVersion = apiVersion;

        // A null argument becomes a new empty map; a caller's map is kept as is, so the key entry
        // below is written into it.
        this.headers = Optional.ofNullable(headers).orElseGet(HashMap::new);
        // A null key throws before any entry is added to the map.
        if (apiKey == null) {
            throw new IllegalStateException("API key must be specified");
        }
        this.headers.put(API_KEY_HEADER, apiKey);
    }

    /**
     * Reads the live map, so edits made through getHeaders() change or remove the key.
     */
    public String getApiKey() {
        return getHeaders().get(API_KEY_HEADER);
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public boolean isTls() {
        return tls;
    }

}
