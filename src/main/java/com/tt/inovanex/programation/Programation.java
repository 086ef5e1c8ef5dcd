/*
 * Keeps the station's schedule as Sugar records. Each config load calls storeProgramation, which
 * replaces all rows; the home screen's 8-second task asks getProgrammation for the programme on
 * air, and the schedule screen filters rows with isValidDay for the chosen tab's weekday.
 */
package com.tt.inovanex.programation;

import com.orm.SugarRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * One programme of the station's schedule, from one entry of the config's "programation" array:
 * {"name", "image", "show_image", "start": "HH:mm", "end": "HH:mm", "lunes" … "domingo"}, the flags
 * as integers where 1 is true. Start and end are kept as the time of day on the epoch day, as
 * getProgrammation compares them.
 */
public class Programation extends SugarRecord {

    String name;
    String image;
    boolean showImage;
    /**
     * Milliseconds from the epoch of an "HH:mm" time parsed in the default zone; in a UTC zone,
     * "08:30" gives 30,600,000.
     */
    long startTime;
    long endTime;
    boolean lunes, martes, miercoles, jueves, viernes, sabado, domingo;

    public Programation() {
    }

    public Programation(JSONObject json) throws JSONException, ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        name = json.getString("name");
        // "image" and "show_image" are optional; each of the other keys throws when missing, and
        // that entry is skipped.
        image = json.optString("image", "");
        showImage = json.optInt("show_image", 0) == 1;
        startTime = formatter.parse(json.getString("start")).getTime();
        endTime = formatter.parse(json.getString("end")).getTime();
        lunes = json.getInt("lunes") == 1;
        martes = json.getInt("martes") == 1;
        miercoles = json.getInt("miercoles") == 1;
        jueves = json.getInt("jueves") == 1;
        viernes = json.getInt("viernes") == 1;
        sabado = json.getInt("sabado") == 1;
        domingo = json.getInt("domingo") == 1;
    }

    public static void storeProgramation(JSONArray array){
        // Every old row is deleted before parsing, so an array of only bad entries leaves an empty
        // schedule; a bad entry is skipped and the others are still saved.
        SugarRecord.deleteAll(Programation.class);
        for(int i=0; i<array.length(); i++){
            try {
                JSONObject p = array.getJSONObject(i);
                Programation programation = new Programation(p);
                programation.save();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isValidDay(Programation p){
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        return isValidDay(p, day);
    }

    public static boolean isValidDay(Programation p, int day){
        if(Calendar.MONDAY==day){
            return p.isLunes();
        }else if(Calendar.TUESDAY==day){
            return p.isMartes();
        }else if(Calendar.WEDNESDAY==day){
            return p.isMiercoles();
        }else if(Calendar.THURSDAY==day){
            return p.isJueves();
        }else if(Calendar.FRIDAY==day){
            return p.isViernes();
        }else if(Calendar.SATURDAY==day){
            return p.isSabado();
        }else if(Calendar.SUNDAY==day){
            return p.isDomingo();
        }
        // A number that is not a Calendar weekday matches no day.
        return false;
    }

    /**
     * The stored programme on air now, or null.
     */
    public static Programation getProgrammation(){

        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int minute = Calendar.getInstance().get(Calendar.MINUTE);
        Date now = null;
        try {
            // A time of 9:05 is built as "9:5", which the pattern still reads as 09:05 on the
            // epoch day, the same day the stored times use.
            now = formatter.parse(hour+":"+minute);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long nowmili = now.getTime();
        List<Programation> all = SugarRecord.listAll(Programation.class);
        for(int i=0; i<all.size(); i++){
            Programation p = all.get(i);
            // Start is inclusive and end exclusive: a programme from 08:00 to 10:00 is on air at
            // 08:00 but not at 10:00. When programmes overlap, the first in stored order wins.
            if(p.getStart()<=nowmili && p.getEnd()>nowmili && isValidDay(p)){
                return p;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public boolean showImage() {
        return showImage;
    }

    public long getStart() {
        return startTime;
    }

    public long getEnd() {
        return endTime;
    }

    public boolean isLunes() {
        return lunes;
    }

    public boolean isMartes() {
        return martes;
    }

    public boolean isMiercoles() {
        return miercoles;
    }

    public boolean isJueves() {
        return jueves;
    }

    public boolean isViernes() {
        return viernes;
    }

    public boolean isSabado() {
        return sabado;
    }

    public boolean isDomingo() {
        return domingo;
    }
}
