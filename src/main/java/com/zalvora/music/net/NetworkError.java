package com.zalvora.music.net;

public class NetworkError {
    public enum Type {
        /** No connection, or the connection broke. */
        NETWORK_ERROR,
        /** The server answered with a status outside 2xx. */
        HTTP_ERROR,
        /** The answer could not be read. */
        PARSE_ERROR
    }

    private final Type type;
    private final String message;

    public NetworkError(Type type, String message) {
        this.type = type;
        this.message = message;
    }

    public Type getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
