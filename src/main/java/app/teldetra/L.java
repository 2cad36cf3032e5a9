/*
 * Looks up UI strings in a per-language table loaded from a raw JSON resource and returns the
 * English key when a string has no translation. The language comes from the app's configured
 * locale, mapped onto an app code by codeFor. table caches one code's map and rebuilds it when
 * that code changes. init must run first for any translation to load; before it, every lookup
 * returns English.
 */
package app.teldetra;

import android.content.Context;
import android.text.format.DateFormat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

// Translates the app's own UI into the phone's language, from
// raw/i18n_<code>.json files. English is the fallback, so any string left
// untranslated shows in English.
public final class L {
    /**
     * Application context only, so keeping it in a static field holds no Activity.
     */
    private static Context ctx;
    /**
     * Volatile, so a table swapped in by one thread is seen by others.
     */
    private static volatile Map<String, String> map = new HashMap<>();
    private static volatile String loaded;

    private L() {
    }

    // Keeps the application context; later calls change nothing
    public static void init(Context context) {
        if (context != null && ctx == null) ctx = context.getApplicationContext();
    }

    // App language code for a locale, or "en" if it isn't one of Languages.ALL
    static String codeFor(Locale locale) {
        if (locale == null) return "en";
        String code = locale.getLanguage().toLowerCase(Locale.ROOT);
        if (code.equals("in")) code = "id";  // old codes Java may still report
        if (code.equals("iw")) code = "he";
        if (code.equals("fil")) code = "tl";
        if (code.equals("zh")) {  // Simplified unless the phone says TW HK MO or Hant
            String script = locale.getScript(), country = locale.getCountry();
            return "Hant".equalsIgnoreCase(script)
                    || country.matches("TW|HK|MO") ? "zh-TW" : "zh-CN";
        }
        // Only codes the app has in Languages.ALL pass, so a phone in a language the app lacks
        // gets "en".
        for (Languages.Lang l : Languages.ALL)
            if (l.code.equals(code)) return code;
        return "en";
    }

    public static String code() {
        Locale locale = Locale.getDefault();
        try {
            // The app's configuration wins over the JVM default
            if (ctx != null) locale = ctx.getResources().getConfiguration().getLocales().get(0);
        } catch (Exception ignored) {}
        return codeFor(locale);
    }

    // Cached per language code
    private static Map<String, String> table() {
        // Comparing with loaded means a language change on the phone reloads the table on the next
        // lookup.
        String c = code();
        if (c.equals(loaded)) return map;
        Map<String, String> m = new HashMap<>();
        if (!c.equals("en") && ctx != null) {
            int id = ctx.getResources().getIdentifier(
                    "i18n_" + c.toLowerCase(Locale.ROOT).replace('-', '_'),
                    "raw", ctx.getPackageName());
            // With no such resource the map stays empty, so that language shows in English.
            if (id != 0) {
                try (InputStream in = ctx.getResources().openRawResource(id);
                     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    JSONObject j = new JSONObject(out.toString("UTF-8"));
                    for (Iterator<String> k = j.keys(); k.hasNext(); ) {
                        String key = k.next(), v = j.optString(key, "");
                        if (!v.isEmpty()) m.put(key, v);  // empty = English
                    }
                } catch (Exception e) {
                    // A broken file leaves the UI in English
                    Log.i("i18n " + c + ": " + e.getMessage());
                }
            }
        }
        // Set even after a failure, so a broken file is not read again until the code changes.
        map = m;
        loaded = c;
        return m;
    }

    public static String t(String s) {
        // Null and empty strings are returned untouched and never looked up.
        if (s == null || s.isEmpty()) return s;
        String v = table().get(s);
        return v != null ? v : s;
    }

    // Translates, then formats with the arguments
    public static String t(String s, Object... args) {
        String v = t(s);
        try {
            // Formats with the JVM default locale, not locale(), for digits and separators.
            return String.format(Locale.getDefault(), v, args);
        } catch (Exception e) {
            // A broken translation falls back to the English format
            return String.format(Locale.ROOT, s, args);
        }
    }

    // Returns the string as is, untranslated
    public static String k(String s) {
        return s;
    }

    // The clock time, in the 12/24 hour format the phone uses
    public static String time(long ms) {
        try {
            if (ctx != null) return DateFormat.getTimeFormat(ctx).format(new Date(ms));
        } catch (Exception ignored) {}
        // Without a context, the short time style of locale() is used instead.
        return java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT, locale()).format(new Date(ms));
    }

    // The user's locale (what the date and number formatting follows)
    public static Locale locale() {
        try {
            if (ctx != null) return ctx.getResources().getConfiguration().getLocales().get(0);
        } catch (Exception ignored) {}
        return Locale.getDefault();
    }

    // A language named in the user's language. In English there is no
    // localization to do, and Java's display name for a code it doesn't know
    // is the code again, which is no help.
    public static String lang(String code) {
        Languages.Lang l = Languages.get(code);
        // An English UI or an unknown code skips localization, and an unknown code comes back as
        // given.
        if ("en".equals(code()) || l == null) return l == null ? code : l.name;

        // Java knows Chinese by script and Tagalog as fil
        Locale locale = "zh-CN".equals(l.code) ? Locale.forLanguageTag("zh-Hans")
                : "zh-TW".equals(l.code) ? Locale.forLanguageTag("zh-Hant")
                : Locale.forLanguageTag("tl".equals(l.code) ? "fil" : l.code);

        Locale shown = locale();
        String name = locale.getDisplayName(shown);
        // Falls back to the stored name when Java gives nothing or just echoes the code.
        if (name == null || name.isEmpty() || name.equalsIgnoreCase(l.code)) return l.name;
        // Capitalized, as a menu entry
        return name.substring(0, 1).toUpperCase(shown) + name.substring(1);
    }

    // Translates a list of labels, e.g. for menus
    public static List<String> all(String... labels) {
        List<String> out = new ArrayList<>();
        for (String l : labels) out.add(t(l));
        return out;
    }

    public static List<String> all(List<String> labels) {
        List<String> out = new ArrayList<>();
        for (String l : labels) out.add(t(l));
        return out;
    }
}
