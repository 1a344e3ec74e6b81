package org.jalrenor.mc.clients;

import java.net.URI;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * The base address of a JPD, as stored in mc_jpd.url; the JPD's API paths are resolved against it.
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class JpdBaseUrl {
    URI uri;

    public static JpdBaseUrl ofPlatform(String url) throws InvalidJpdBaseUrlException {
        try {
            URI uri = URI.create(url.endsWith("/") ? url : url + "/");
            if (!("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) || uri.getHost() == null) {
                throw new IllegalArgumentException("not an http(s) address with a host");
            }
            return new JpdBaseUrl(uri);
        } catch (RuntimeException e) {
            throw new InvalidJpdBaseUrlException("Invalid JPD url: " + url, e);
        }
    }

    URI resolve(String path) {
        return uri.resolve(path);
    }
}
