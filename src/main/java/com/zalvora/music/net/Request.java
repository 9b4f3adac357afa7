/*
 * An immutable request assembled by Builder. build copies the parameter list, so later builder
 * calls do not change requests already built. getFullUrl produces the string that Call opens, with
 * parameter names and values encoded but the base URL used as given.
 */
package com.zalvora.music.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * An HTTP request: a base URL, a method and query parameters, which go out in the order they were
 * added, URL-encoded as UTF-8.
 */
public class Request {
    private final String url;
    private final HttpMethod method;
    private final List<String[]> queryParams;

    private Request(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.queryParams = new ArrayList<>(builder.queryParams);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public HttpMethod getMethod() {
        return method;
    }

    /**
     * The URL with its query string, e.g. "http://host/cloudsearch?keywords=%E5%91%A8&offset=0".
     */
    public String getFullUrl() {
        StringBuilder sb = new StringBuilder(url);
        for (int i = 0; i < queryParams.size(); i++) {
            // The first parameter gets '?' and the others '&'; with no parameters the URL is
            // returned unchanged.
            sb.append(i == 0 ? '?' : '&');
            // URLEncoder uses form encoding, so a space becomes '+', for example "a b" becomes
            // "a+b".
            sb.append(encode(queryParams.get(i)[0])).append('=').append(encode(queryParams.get(i)[1]));
        }
        return sb.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java platforms must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public static class Builder {
        private String url;
        /**
         * GET unless method() says otherwise.
         */
        private HttpMethod method = HttpMethod.GET;
        private final List<String[]> queryParams = new ArrayList<>();

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder method(HttpMethod method) {
            this.method = method;
            return this;
        }

        public Builder queryParam(String name, String value) {
            // Duplicate names are kept, and each is sent.
            queryParams.add(new String[]{name, value});
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }
}
