package at.dratatia.android.Util;

import at.dratatia.android.Dratatia;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * Gives the demo data shipped in assets/demo, in the formats the parsers read. The files are
 * written for the day 2020-11-23; every date in them (yyyy-MM-dd and epoch milliseconds) is moved
 * by the days from that day to today, so the program starts today.
 */
public class JSONLoader {

    private static final Pattern DATES = Pattern.compile("\\d{4}-\\d{2}-\\d{2}|(?<!\\d)1\\d{12}(?!\\d)");

    public String getCinemaJSON() throws IOException {
        return load("demo/cinemas.json");
    }

    public String getEventJSON() throws IOException {
        return load("demo/events.json");
    }

    public String getMovieJSON() throws IOException {
        return load("demo/movies.json");
    }

    public String getProgramJSON() throws IOException {
        return load("demo/program.json");
    }

    public String getTopJSON() throws IOException {
        return load("demo/top.json");
    }

    private String load(String file) throws IOException {
        InputStream in = Dratatia.getAppContext().getAssets().open(file);
        String json;
        try {
            json = IOUtils.toString(in, "UTF-8");
        } finally {
            in.close();
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Calendar baseDay = Calendar.getInstance();
        baseDay.clear();
        baseDay.set(2020, Calendar.NOVEMBER, 23);
        Calendar today = Calendar.getInstance();
        Calendar todayStart = (Calendar) baseDay.clone();
        todayStart.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        int days = (int) Math.round((todayStart.getTimeInMillis() - baseDay.getTimeInMillis()) / 86400000d);

        Matcher matcher = DATES.matcher(json);
        StringBuffer moved = new StringBuffer();
        while (matcher.find()) {
            Calendar date = Calendar.getInstance();
            try {
                if (matcher.group().contains("-")) {
                    date.setTime(dateFormat.parse(matcher.group()));
                    date.add(Calendar.DAY_OF_MONTH, days);
                    matcher.appendReplacement(moved, dateFormat.format(date.getTime()));
                } else {
                    date.setTimeInMillis(Long.parseLong(matcher.group()));
                    date.add(Calendar.DAY_OF_MONTH, days);
                    matcher.appendReplacement(moved, String.valueOf(date.getTimeInMillis()));
                }
            } catch (ParseException e) {
                throw new IOException(e);
            }
        }
        matcher.appendTail(moved);

        return moved.toString();
    }
}
