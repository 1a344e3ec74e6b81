package org.jalrenor.mc.clients;

import java.net.http.HttpClient;

import lombok.AllArgsConstructor;

/**
 * The client of one JPD, through which its APIs are called.
 */
@AllArgsConstructor
public class BaseJpdClient {
    private final HttpClient httpClient;
    private final JpdBaseUrl url;

    /**
     * Each call makes a fresh projects client over the shared HTTP client and this JPD's base URL.
     */
    public JpdProjectsClient projects() {
        return new JpdProjectsClient(httpClient, url);
    }
}
