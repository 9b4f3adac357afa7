/*
 * An immutable playlist record: id, name, cover URL and play count are set once in the constructor
 * and only read through getters.
 */
package com.zalvora.music.model;

public class Playlist {
    private final long id;
    private final String name;
    private final String coverUrl;
    private final long playCount;

    public Playlist(long id, String name, String coverUrl, long playCount) {
        this.id = id;
        this.name = name;
        this.coverUrl = coverUrl;
        this.playCount = playCount;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public long getPlayCount() {
        return playCount;
    }
}
