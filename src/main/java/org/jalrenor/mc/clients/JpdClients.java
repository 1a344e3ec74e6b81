package org.jalrenor.mc.clients;

import java.net.http.HttpClient;

/**
 * Hands out clients for JPDs, all sharing one HTTP client.
 */
public class JpdClients {
    /**
     * One HttpClient serves every JPD, so connections and threads are shared across clients.
     */
    private final HttpClient httpClient = HttpClient.newHttpClient();

    public BaseJpdClient get(JpdBaseUrl url) {
        return new BaseJpdClient(httpClient, url);
    }
}
