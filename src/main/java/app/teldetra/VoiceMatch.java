/*
 * Matches a voice note transcript to one file record. minuteOfDay reads the transcript text as a
 * clock time, and find filters the JSON records by rounded duration, skipping those already
 * placed. With a clock time, find chooses the record whose arrival minute in the given zone is
 * nearest inside the window; without one, it needs a single duration match.
 */
package app.teldetra;

import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Works out which file a voice note transcript belongs to, from its duration and,
 * where the text states one, the time of day.
 */
public final class VoiceMatch {

    private VoiceMatch() {}

    /** "19:31", "9:05 pm". */
    private static final Pattern CLOCK =
            Pattern.compile("(?i)^\\s*(\\d{1,2})[:.](\\d{2})\\s*(?:([ap])\\.?\\s*m\\.?)?\\s*$");

    /** The minute of the day the text states as a clock time, or -1 if it is not one. */
    public static int minuteOfDay(String text) {
        if (text == null) return -1;
        // Narrow and ordinary no-break spaces are turned into plain spaces because Java's \s does
        // not match them by default.
        Matcher m = CLOCK.matcher(text.replace('\u202F', ' ').replace('\u00A0', ' '));
        if (!m.matches()) return -1;
        int h = Integer.parseInt(m.group(1));
        int min = Integer.parseInt(m.group(2));
        if (min > 59 || h > 23) return -1;
        String ap = m.group(3);
        // Hours 13 to 23 with a marker are rejected. 12 am becomes hour 0, 12:30 pm gives 750, and
        // 9:05 pm gives 21*60+5 = 1265.
        if (ap != null) {
            if (h < 1 || h > 12) return -1;
            boolean pm = ap.equalsIgnoreCase("p");
            if (h == 12) h = 0;
            if (pm) h += 12;
        }
        return h * 60 + min;
    }

    /** The minute of the day of a timestamp, in the given time zone. */
    public static int minuteOfDay(long at, TimeZone tz) {
        Calendar c = Calendar.getInstance(tz);
        c.setTimeInMillis(at);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /** When a file arrived: {@code fileAt} if set, otherwise {@code at}. */
    static long arrivedAt(JSONObject file) {
        // A missing or zero fileAt falls back to at; if both are missing the result is 0.
        long f = file.optLong("fileAt", 0);
        return f > 0 ? f : file.optLong("at", 0);
    }

    /**
     * The file a transcript belongs to: not yet placed, duration within a second,
     * and nearest to the stated minute of day inside the window from three minutes
     * before to {@code slopMinutes} after it.
     *
     * <p>If the text carries no minute of day, the decision is made on duration alone
     * and a file is taken only when exactly one matches. Returns null when there is no
     * single answer.
     */
    static JSONObject find(List<JSONObject> files, int durSec, String text,
                           Set<JSONObject> placed, TimeZone tz, int slopMinutes) {
        if (durSec <= 0 || files == null) return null;
        int minute = minuteOfDay(text);
        // bestOver starts at the maximum so the first file in the window wins. A tie keeps the
        // earlier file because the comparison is strict.
        int bestOver = Integer.MAX_VALUE, nFile = 0;
        JSONObject best = null, only = null;
        for (JSONObject f : files) {
            if (placed != null && placed.contains(f)) continue;
            long ms = f.optLong("dur", 0);
            // The duration is rounded to whole seconds and may differ by one, so 12400 ms gives 12
            // and matches durSec 11 to 13.
            if (ms <= 0 || Math.abs(Math.round(ms / 1000.0) - durSec) > 1) continue;
            // Duration matches are counted even when a minute is known, but the count is only used
            // when it is not.
            nFile++;
            only = f;
            if (minute < 0) continue;
            int over = minuteOfDay(arrivedAt(f), tz) - minute;
            // A file at 23:58 is two minutes from a 00:00 transcript, not 1438.
            if (over < -720) over += 1440;
            else if (over > 720) over -= 1440;
            // Up to three minutes before the stated minute, and up to the slop after it.
            if (over < -3 || over > slopMinutes) continue;
            int abs = Math.abs(over);
            if (abs < bestOver) { bestOver = abs; best = f; }
        }
        return minute >= 0 ? best : (nFile == 1 ? only : null);
    }
}
