package com.zalvora.music.net;

import org.json.JSONObject;

/**
 * The body of an answer with a 2xx status, read as UTF-8 text.
 */
public class Response {
    private final String body;

    public Response(String body) {
        this.body = body;
    }

    public String string() {
        return body;
    }

    /**
     * The body as a JSON object, or null when it is not one.
     */
    public JSONObject json() {
        try {
            return new JSONObject(body);
        } catch (Exception e) {
            return null;
        }
    }
}
