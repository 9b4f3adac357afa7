/*
 * Request methods; Call sends each constant's name as the HTTP verb.
 */
package com.zalvora.music.net;

public enum HttpMethod {
    GET
}
