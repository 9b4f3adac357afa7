/*
 * An immutable artist record with an id, a name and a picture URL, set once and read through
 * getters.
 */
package com.zalvora.music.model;

public class Artist {
    private final long id;
    private final String name;
    private final String picUrl;

    public Artist(long id, String name, String picUrl) {
        this.id = id;
        this.name = name;
        this.picUrl = picUrl;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPicUrl() {
        return picUrl;
    }
}
