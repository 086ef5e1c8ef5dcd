/*
 * Lists every stored Favourite as a two-line row, song above artist, in a ListView built in code
 * with no layout file. The rows are read once in onCreate, so a favourite saved while the screen
 * is open shows only when it is opened again.
 */
package com.tt.inovanex.favourite;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved favourites, song and artist each.
 */
public class FavouriteList extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Favoritos");
        List<String> rows = new ArrayList<>();
        for (Favourite f : SugarRecord.listAll(Favourite.class)) {
            rows.add(f.song + "\n" + f.artist);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        setContentView(list);
    }
}
