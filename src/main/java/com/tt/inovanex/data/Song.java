package com.tt.inovanex.data;

/**
 * The song that the stream's metadata names.
 */
public class Song {

    /**
     * HomePresenter decodes both from the stream's metadata as UTF-8.
     */
    public String artist;
    public String song;

    public Song(String artist, String song) {
        this.artist = artist;
        this.song = song;
    }
}
