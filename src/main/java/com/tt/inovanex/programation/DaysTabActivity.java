/*
 * Builds its view in code: a scrollable tab row over a list. Selecting a tab maps its position to
 * a Calendar weekday and fills the list with the stored programmes valid on that day. The listener
 * is registered before the tabs are added, so selecting today's tab while adding it already fills
 * the list for today.
 */
package com.tt.inovanex.programation;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.orm.SugarRecord;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The stored schedule by day: a tab a weekday, today's selected, and the day's programmes with
 * their start, end and name.
 */
public class DaysTabActivity extends AppCompatActivity {

    private static final String[] DAYS = {"Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado", "Domingo"};
    /**
     * Same order as DAYS, so a tab's position picks its Calendar constant; Calendar numbers Sunday
     * as 1, but the tabs start on Monday.
     */
    private static final int[] CALENDAR_DAYS = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
            Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};

    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Programación");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TabLayout tabs = new TabLayout(this);
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        root.addView(tabs);
        root.addView(list);
        setContentView(root);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showDay(CALENDAR_DAYS[tab.getPosition()]);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // For example, on a Wednesday this is Calendar.WEDNESDAY, which matches the third entry,
        // so "Miércoles" is added selected.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        for (int i = 0; i < DAYS.length; i++) {
            tabs.addTab(tabs.newTab().setText(DAYS[i]), CALENDAR_DAYS[i] == today);
        }
    }

    private void showDay(int day) {
        // Start and end were parsed from "HH:mm" in the default time zone, so formatting them in
        // the same zone gives back the original times.
        SimpleDateFormat hours = new SimpleDateFormat("HH:mm");
        adapter.clear();
        // Every stored programme is read again on each tab change and kept in stored order, with
        // no sorting by time.
        for (Programation p : SugarRecord.listAll(Programation.class)) {
            if (Programation.isValidDay(p, day)) {
                adapter.add(hours.format(new Date(p.getStart())) + " - " + hours.format(new Date(p.getEnd()))
                        + "  " + p.getName());
            }
        }
    }
}
