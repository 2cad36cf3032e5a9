/*
 * The languages the app offers, in picker order, with the fields the translator, the profiles,
 * the UI and Whisper read: the app code, the English name, the language's own name, a flag, the
 * script it is written in and Whisper's language token. get never returns null: an unknown code
 * falls back to English.
 */
package app.teldetra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The supported languages and the lookups on them. */
public final class Languages {

    /** One language: app code, English name, own name, flag, script and Whisper code. */
    public static final class Lang {
        public final String code, name, own, flag, script, whisper;
        Lang(String code, String name, String own, String flag, String script, String whisper) {
            this.code = code; this.name = name; this.own = own; this.flag = flag;
            this.script = script; this.whisper = whisper;
        }
    }

    public static final List<Lang> ALL;
    static {
        List<Lang> l = new ArrayList<>();
        l.add(new Lang("en", "English", "English", "🇺🇸", "Latin", "en"));
        l.add(new Lang("es", "Spanish", "Español", "🇪🇸", "Latin", "es"));
        l.add(new Lang("pt", "Portuguese", "Português", "🇧🇷", "Latin", "pt"));
        l.add(new Lang("fr", "French", "Français", "🇫🇷", "Latin", "fr"));
        l.add(new Lang("de", "German", "Deutsch", "🇩🇪", "Latin", "de"));
        l.add(new Lang("it", "Italian", "Italiano", "🇮🇹", "Latin", "it"));
        l.add(new Lang("nl", "Dutch", "Nederlands", "🇳🇱", "Latin", "nl"));
        l.add(new Lang("pl", "Polish", "Polski", "🇵🇱", "Latin", "pl"));
        l.add(new Lang("ro", "Romanian", "Română", "🇷🇴", "Latin", "ro"));
        l.add(new Lang("tr", "Turkish", "Türkçe", "🇹🇷", "Latin", "tr"));
        l.add(new Lang("id", "Indonesian", "Bahasa Indonesia", "🇮🇩", "Latin", "id"));
        l.add(new Lang("tl", "Tagalog", "Tagalog", "🇵🇭", "Latin", "tl"));
        l.add(new Lang("vi", "Vietnamese", "Tiếng Việt", "🇻🇳", "Latin", "vi"));
        l.add(new Lang("sw", "Swahili", "Kiswahili", "🇰🇪", "Latin", "sw"));
        l.add(new Lang("ru", "Russian", "Русский", "🇷🇺", "Cyrillic", "ru"));
        l.add(new Lang("uk", "Ukrainian", "Українська", "🇺🇦", "Cyrillic", "uk"));
        l.add(new Lang("el", "Greek", "Ελληνικά", "🇬🇷", "Greek", "el"));
        l.add(new Lang("ar", "Arabic", "العربية", "🇸🇦", "Arabic", "ar"));
        l.add(new Lang("fa", "Persian", "فارسی", "🇮🇷", "Arabic", "fa"));
        l.add(new Lang("ur", "Urdu", "اردو", "🇵🇰", "Arabic", "ur"));
        l.add(new Lang("he", "Hebrew", "עברית", "🇮🇱", "Hebrew", "he"));
        l.add(new Lang("hi", "Hindi", "हिन्दी", "🇮🇳", "Devanagari", "hi"));
        l.add(new Lang("bn", "Bengali", "বাংলা", "🇧🇩", "Bengali", "bn"));
        l.add(new Lang("th", "Thai", "ไทย", "🇹🇭", "Thai", "th"));
        l.add(new Lang("ko", "Korean", "한국어", "🇰🇷", "Hangul", "ko"));
        l.add(new Lang("ja", "Japanese", "日本語", "🇯🇵", "Kana", "ja"));
        l.add(new Lang("zh-CN", "Chinese (Simplified)", "简体中文", "🇨🇳", "Han", "zh"));
        l.add(new Lang("zh-TW", "Chinese (Traditional)", "繁體中文", "🇹🇼", "Han", "zh"));
        ALL = Collections.unmodifiableList(l);
    }

    /** Position of the code in ALL, or -1. */
    public static int indexOf(String code) {
        for (int i = 0; i < ALL.size(); i++) if (ALL.get(i).code.equalsIgnoreCase(code)) return i;
        return -1;
    }

    /** Whether the code names one of ALL, in any letter case. */
    public static boolean known(String code) { return indexOf(code) >= 0; }

    /** The language for a code: exact (any case), else by its primary subtag, else English. */
    public static Lang get(String code) {
        int i = indexOf(code);
        if (i >= 0) return ALL.get(i);
        String base = primary(code);
        for (Lang l : ALL) if (l.whisper.equals(base)) return l;
        return ALL.get(0);
    }

    /** True when both codes name the same language by their primary subtag ("pt-BR" and "pt"). */
    public static boolean same(String a, String b) {
        String pa = primary(a);
        return !pa.isEmpty() && pa.equals(primary(b));
    }

    private static String primary(String code) {
        return code == null ? "" : code.trim().toLowerCase(Locale.ROOT).split("[-_]")[0];
    }

    /** The script of a letter, as Lang.script names it, or null for anything but a letter. */
    public static String scriptOf(int cp) {
        if (!Character.isLetter(cp)) return null;
        Character.UnicodeScript s = Character.UnicodeScript.of(cp);
        switch (s) {
            case HIRAGANA: case KATAKANA: return "Kana";
            case HAN: return "Han";
            case HANGUL: return "Hangul";
            case COMMON: case INHERITED: case UNKNOWN: return null;
            default:
                String n = s.name().toLowerCase(Locale.ROOT);
                return Character.toUpperCase(n.charAt(0)) + n.substring(1);
        }
    }

    private Languages() {}
}
