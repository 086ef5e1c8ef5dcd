/*
 * A saved song as a Sugar record: title, artist and cover url; the empty constructor lets Sugar
 * rebuild rows when reading.
 */
package com.tt.inovanex.favourite;

import com.orm.SugarRecord;

public class Favourite extends SugarRecord {

    String song;
    String artist;
    String coverUrl;

    public Favourite() {
    }

    public Favourite(String song, String artist, String coverUrl) {
        this.song = song;
        this.artist = artist;
        this.coverUrl = coverUrl;
    }
}
