/*
 * Holds the fixed table of supported chat packages and answers lookups against it. Each package
 * maps to an App with a label and a group. Packages sharing a group share one preference key
 * through prefKey and one entry in switchable and names. enabled combines the table with the
 * stored per-group switch in Prefs.
 */
package app.teldetra;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat apps the translator works in. Variants of one app share a group, and with it one
 * on/off switch and one entry in the lists shown to the user.
 */
final class Apps {

    /**
     * One known package; group is the key its variants share, label the text shown for it, and
     * whatsApp marks the two packages that set it.
     */
    static final class App {
        final String pkg, label, group;
        final boolean whatsApp;             // WhatsApp or WhatsApp Business
        App(String pkg, String label, String group, boolean whatsApp) {
            this.pkg = pkg; this.label = label; this.group = group; this.whatsApp = whatsApp;
        }
    }

    /** Insertion order is the order of the switch list. */
    static final Map<String, App> ALL = new LinkedHashMap<>();
    private static void add(String pkg, String label, String group, boolean whatsApp) {
        // Keyed by package; re-adding a package would replace its App but keep its first position,
        // since a LinkedHashMap's order ignores re-insertion of an existing key.
        ALL.put(pkg, new App(pkg, label, group, whatsApp));
    }
    static {
        // The first package of each group is the one switchable keeps, so the order here decides
        // which label is shown: these 14 packages give 11 entries.
        add("com.whatsapp",                  "WhatsApp",          "com.whatsapp",           true);
        add("com.whatsapp.w4b",              "WhatsApp Business", "com.whatsapp",           true);
        add("com.facebook.orca",             "Messenger",         "com.facebook.orca",      false);
        add("org.telegram.messenger",        "Telegram",          "org.telegram.messenger", false);
        add("org.telegram.messenger.web",    "Telegram",          "org.telegram.messenger", false);
        add("com.tencent.mm",                "WeChat",            "com.tencent.mm",         false);
        add("com.instagram.android",         "Instagram",         "com.instagram.android",  false);
        add("com.snapchat.android",          "Snapchat",          "com.snapchat.android",   false);
        add("com.google.android.apps.messaging", L.k("Texting (Google Messages, Samsung Messages)"),
                                                                  "texting",                false);
        add("com.samsung.android.messaging", L.k("Texting (Google Messages, Samsung Messages)"),
                                                                  "texting",                false);
        add("com.viber.voip",                "Viber",             "com.viber.voip",         false);
        add("jp.naver.line.android",         "LINE",              "jp.naver.line.android",  false);
        add("org.thoughtcrime.securesms",    "Signal",            "org.thoughtcrime.securesms", false);
        add("com.kakao.talk",                "KakaoTalk",         "com.kakao.talk",         false);
    }

    /**
     * Converts any CharSequence to String because the map is keyed by String; a null or unknown
     * package gives null, and isWhatsApp then gives false.
     */
    static App get(CharSequence pkg) { return pkg == null ? null : ALL.get(pkg.toString()); }
    static boolean isWhatsApp(CharSequence pkg) { App a = get(pkg); return a != null && a.whatsApp; }

    /** One entry per app group, in insertion order. */
    static List<App> switchable() {
        List<App> out = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        // The first App of each group wins; the two packages in group texting yield only the
        // earlier one.
        for (App a : ALL.values()) if (!seen.contains(a.group)) { seen.add(a.group); out.add(a); }
        return out;
    }

    /** "WhatsApp, Messenger, ..." for prose. */
    static String names() {
        StringBuilder sb = new StringBuilder();
        for (App a : switchable()) {
            if (sb.length() > 0) sb.append(", ");
            // The texting group prints its own phrase instead of its member's label.
            sb.append(a.group.equals("texting") ? L.t("your texting app (Google Messages, Samsung Messages)") : a.label);
        }
        return sb.toString();
    }

    /** Per-group preference key. */
    static String prefKey(String pkg) { App a = ALL.get(pkg); return "app:" + (a != null ? a.group : pkg); }

    /** Known apps are on unless switched off. */
    static boolean enabled(Prefs p, CharSequence pkg) {
        App a = get(pkg);
        // Unknown packages are off whatever the prefs say; known ones read their group's key, on
        // by default, so both texting packages read app:texting.
        return a != null && p.flag(prefKey(a.pkg), true);
    }

    private Apps() {}
}
