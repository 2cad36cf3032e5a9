/*
 * The app's settings and learned data, kept in the "settings" SharedPreferences under the keys
 * that Sync.export and Sync.apply read and write: myLang, theirLang, defaultTone, defaultSlang,
 * myGender, defaultProfile[:lang] (with settingsT), chat:<name>, sent:<chat>, avoidWords and
 * myWords. Every change runs the static listener, which Sync.watch sets.
 */
package app.teldetra;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Typed access to the stored settings, per-chat settings and learned words. */
public final class Prefs {

    /** Slang levels, in the order of Ui.SLANG_LABELS. */
    public static final String[] SLANG_IDS = {"friendly", "plain", "match"};

    /** Runs after every change; Sync.watch sets it. */
    public static volatile Runnable listener;

    /**
     * The one "settings" store behind every accessor. It comes from the application context, so
     * each Prefs built from an activity, a service or a test reads and writes the same file.
     */
    private final SharedPreferences sp;

    public Prefs(Context c) {
        sp = c.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * Writes made through this handle bypass changed, so they neither run the listener nor stamp
     * settingsT.
     */
    public SharedPreferences raw() { return sp; }

    /**
     * apply updates the in-memory values at once and writes to disk in the background, so the
     * listener, run right after, already reads the new values. recordUsage, flip and the
     * age-signal setters call apply directly and so never run the listener.
     */
    private void changed(SharedPreferences.Editor e) {
        e.apply();
        // The volatile field is read once into a local, so a listener cleared by another thread
        // between the null check and the call can't cause a NullPointerException.
        Runnable l = listener;
        if (l != null) l.run();
    }

    /** Stores one setting; the synced ones also take a new settingsT. */
    public void put(String key, Object value) {
        SharedPreferences.Editor e = sp.edit();
        // Booleans and Integers keep their types. Anything else, a Long included, is stored as its
        // string, and a null value becomes the string "null".
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) e.putInt(key, (Integer) value);
        else e.putString(key, String.valueOf(value));
        // The pattern must match the whole key, so "defaultProfile" and "defaultProfile:fr" take a
        // stamp while "voiceAuto" or "apiKey" don't. The stamp goes in the same editor, so the
        // value and its time are written together.
        if (key.matches("myLang|theirLang|defaultTone|defaultSlang|myGender|defaultProfile.*"))
            e.putLong("settingsT", System.currentTimeMillis());
        changed(e);
    }

    // ---- Claude
    public String apiKey() { return sp.getString("apiKey", "").trim(); }
    /**
     * A key made only of spaces counts as none, because apiKey trims it.
     */
    public boolean useClaude() { return !apiKey().isEmpty(); }
    public String model() { return sp.getString("model", Translator.GUESS_MODEL); }

    /** Adds one answer's token counts to the model's totals. */
    public void recordUsage(String model, long in, long out) {
        // Read-modify-write of two counters per model: with usageIn:m at 100 and in = 20, it
        // stores 120. It uses apply directly, so no listener runs.
        sp.edit().putLong("usageIn:" + model, sp.getLong("usageIn:" + model, 0) + in)
                .putLong("usageOut:" + model, sp.getLong("usageOut:" + model, 0) + out).apply();
    }

    // ---- languages and defaults
    public String myLang() { return sp.getString("myLang", L.code()); }
    public String theirLang() { return sp.getString("theirLang", "es"); }
    /**
     * A chat with no language of its own follows theirLang, which is "es" until set.
     */
    public String langFor(String chat) {
        String l = chat(chat).lang;
        return l.isEmpty() ? theirLang() : l;
    }
    public String defaultTone() { return sp.getString("defaultTone", "match"); }
    public String defaultSlang() { return sp.getString("defaultSlang", "friendly"); }
    public String myGender() { return sp.getString("myGender", ""); }
    public String defaultProfile(String lang) {
        return sp.getString(profileKey(lang), Profiles.defaultFor(lang));
    }
    /**
     * Spanish keeps the bare key and other languages get a suffix: "es" gives "defaultProfile",
     * "fr" gives "defaultProfile:fr". A language with no stored value falls back to
     * Profiles.defaultFor.
     */
    static String profileKey(String lang) { return "es".equals(lang) ? "defaultProfile" : "defaultProfile:" + lang; }

    /**
     * Exact, case-sensitive match against the three ids, so "Friendly" or "" give false.
     */
    public static boolean slangLevel(String s) { return Arrays.asList(SLANG_IDS).contains(s); }

    // ---- flags
    public boolean flag(String name, boolean dflt) { return sp.getBoolean(name, dflt); }

    /** Whether a message's card is turned to its other side. */
    public boolean flipped(String key) {
        // Linear scan of the stored list; a malformed list reads as empty, so nothing counts as
        // flipped.
        JSONArray a = flips();
        for (int i = 0; i < a.length(); i++) if (a.optString(i).equals(key)) return true;
        return false;
    }

    /**
     * Toggles the key: if present it is dropped, otherwise appended. Old entries are copied only
     * when they are at most 300 positions from the end. With 305 stored, index 4 (305 − 4 = 301)
     * is dropped and index 5 kept, so the oldest go first and the list stays at most 301 long.
     */
    public void flip(String key) {
        JSONArray a = flips(), out = new JSONArray();
        boolean was = false;
        for (int i = 0; i < a.length(); i++) {
            if (a.optString(i).equals(key)) was = true;
            else if (a.length() - i <= 300) out.put(a.optString(i));
        }
        if (!was) out.put(key);
        // Stored with apply directly, so flips don't run the listener.
        sp.edit().putString("flips", out.toString()).apply();
    }

    private JSONArray flips() {
        // A missing or unparseable value gives an empty array instead of an exception.
        try { return new JSONArray(sp.getString("flips", "[]")); } catch (Exception e) { return new JSONArray(); }
    }

    // ---- age signals
    public long ageCheckedAt() { return sp.getLong("ageCheckedAt", 0); }
    public void markAgeChecked() { sp.edit().putLong("ageCheckedAt", System.currentTimeMillis()).apply(); }
    public void setAgeResult(boolean blocked) {
        // The verdict and the check time go in one edit, so a stored answer always has its time;
        // markAgeChecked stamps only the time.
        sp.edit().putBoolean("ageBlocked", blocked).putLong("ageCheckedAt", System.currentTimeMillis()).apply();
    }

    // ---- voice and cards
    public String voiceModel() { return sp.getString("voiceModel", "small"); }
    public String cardSize() { return sp.getString("cardSize", "fit"); }
    public String cardStyle() { return sp.getString("cardStyle", "subtle"); }
    public int cardOpacity() { return sp.getInt("cardOpacity", 90); }
    public int myColor() { return sp.getInt("myColor", CardStyle.COLORS[0]); }
    public int theirColor() { return sp.getInt("theirColor", CardStyle.COLORS[2]); }
    public String fabSize() { return sp.getString("fabSize", "medium"); }

    // ---- one chat
    /** One chat's own settings; "" means the default. */
    public static final class Chat {
        /**
         * Empty strings mean "use the default"; contextFor and langFor test isEmpty for that. off
         * starts false.
         */
        public String lang = "", profile = "", tone = "", slang = "", gender = "", style = "", notes = "";
        public boolean off;
    }

    /**
     * A null chat name is kept under "(chat)", so chat, saveChat, setWord and contextFor agree on
     * where it lives.
     */
    private static String name(String chat) { return chat == null ? "(chat)" : chat; }

    /**
     * Missing or corrupt JSON reads as an empty object, so readers fall back to defaults. The next
     * write of that key replaces the corrupt value.
     */
    private JSONObject obj(String key) {
        try { return new JSONObject(sp.getString(key, "{}")); } catch (Exception e) { return new JSONObject(); }
    }

    public Chat chat(String name) {
        JSONObject o = obj("chat:" + name(name));
        Chat c = new Chat();
        // optString gives "" and optBoolean gives false for absent fields, so an unknown chat
        // comes back with all defaults.
        c.lang = o.optString("lang"); c.profile = o.optString("profile"); c.tone = o.optString("tone");
        c.slang = o.optString("slang"); c.gender = o.optString("gender"); c.style = o.optString("style");
        c.notes = o.optString("notes"); c.off = o.optBoolean("off");
        return c;
    }

    public void saveChat(String name, Chat c) {
        try {
            // Every field is written each time, plus a timestamp t. A JSON failure drops the save
            // without running the listener.
            JSONObject o = new JSONObject().put("lang", c.lang).put("profile", c.profile).put("tone", c.tone)
                    .put("slang", c.slang).put("gender", c.gender).put("style", c.style).put("notes", c.notes)
                    .put("off", c.off).put("t", System.currentTimeMillis());
            changed(sp.edit().putString("chat:" + name(name), o.toString()));
        } catch (Exception ignored) {}
    }

    /** The translation context of a chat: its own settings over the defaults. */
    public Translator.Context contextFor(String chat) {
        Chat c = chat(chat);
        Translator.Context ctx = new Translator.Context();
        ctx.myLang = myLang();
        ctx.theirLang = langFor(chat);
        // Each setting layers the chat's own value over the global default.
        ctx.tone = c.tone.isEmpty() ? defaultTone() : c.tone;
        ctx.slang = c.slang.isEmpty() ? defaultSlang() : c.slang;
        // The default profile is looked up for the chat's language, not theirLang, so a chat set
        // to "fr" uses defaultProfile:fr.
        ctx.profile = Profiles.get(c.profile.isEmpty() ? defaultProfile(ctx.theirLang) : c.profile, ctx.theirLang);
        ctx.notes = c.notes;
        ctx.style = c.style;
        ctx.myGender = myGender();
        ctx.theirGender = c.gender;
        ctx.explain = flag("explain", true);
        // Avoided words are global and apply in every chat. Entries with on false are left out,
        // and entries without "on" count as on.
        JSONObject aw = avoidWords();
        for (Iterator<String> k = aw.keys(); k.hasNext(); ) {
            JSONObject e = aw.optJSONObject(k.next());
            if (e != null && e.optBoolean("on", true)) ctx.avoid.add(e.optString("term"));
        }
        JSONObject w = myWords();
        // My words are per chat: only entries whose chat equals name(chat) are used, so a null
        // chat picks up those saved under "(chat)".
        for (Iterator<String> k = w.keys(); k.hasNext(); ) {
            JSONObject e = w.optJSONObject(k.next());
            if (e != null && e.optBoolean("on", true) && e.optString("chat").equals(name(chat)))
                ctx.words.add(new String[] {e.optString("from"), e.optString("to")});
        }
        // Terms from the chat's slang notebook, newest first.
        for (JSONObject s : slangFor(chat)) ctx.theirWords.add(s.optString("term"));
        return ctx;
    }

    // ---- voice notes
    public void addVoice(String chat, String original, String translation, String lang, long audioMs,
                         long fileAt, String from) {
        try {
            JSONArray a = new JSONArray(sp.getString("voice:" + name(chat), "[]")), out = new JSONArray();
            // Keeps the last 99 old notes so that, with the new one, at most 100 remain: with 120
            // stored, copying starts at index 21.
            for (int i = Math.max(0, a.length() - 99); i < a.length(); i++) out.put(a.get(i));
            // The original goes under "es" and the translation under "en" whatever lang is; lang
            // records the language separately. A null sender is stored as "".
            out.put(new JSONObject().put("at", System.currentTimeMillis()).put("fileAt", fileAt)
                    .put("dur", audioMs).put("es", original).put("en", translation).put("lang", lang)
                    .put("from", from == null ? "" : from));
            changed(sp.edit().putString("voice:" + name(chat), out.toString()));
        } catch (Exception ignored) {}
    }

    /** The chat's translated voice notes, newest first. */
    public List<JSONObject> voiceNotesFor(String chat) {
        // Notes are stored oldest first and returned newest first. A parse error ends the loop,
        // and the notes read up to then are returned.
        List<JSONObject> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(sp.getString("voice:" + name(chat), "[]"));
            for (int i = a.length() - 1; i >= 0; i--) out.add(a.getJSONObject(i));
        } catch (Exception ignored) {}
        return out;
    }

    // ---- slang notebook
    /** The terms explained in this chat's messages, newest first. */
    public List<JSONObject> slangFor(String chat) {
        JSONObject o = obj("slang:" + name(chat));
        List<JSONObject> out = new ArrayList<>();
        for (Iterator<String> k = o.keys(); k.hasNext(); ) out.add(o.optJSONObject(k.next()));
        // Sorted by t descending; entries without t count as 0 and sort last.
        out.sort((a, b) -> Long.compare(b.optLong("t"), a.optLong("t")));
        return out;
    }

    /** Files a translation's [term, meaning] notes in the chat's notebook, counting repeats. */
    public void addSlang(String chat, List<String[]> notes) {
        // With nothing to file, nothing is written and no listener runs.
        if (notes == null || notes.isEmpty()) return;
        JSONObject o = obj("slang:" + name(chat));
        try {
            for (String[] n : notes) {
                // Blank terms are skipped.
                if (n[0].trim().isEmpty()) continue;
                // Keys are normalized terms, so "Chévere " and "chévere" share one entry. Its
                // count n goes 1, 2, 3…, while the meaning and t are replaced by the latest.
                JSONObject old = o.optJSONObject(avoidKey(n[0]));
                o.put(avoidKey(n[0]), new JSONObject().put("term", n[0].trim()).put("meaning", n[1])
                        .put("n", old == null ? 1 : old.optInt("n", 1) + 1).put("t", System.currentTimeMillis()));
            }
        } catch (Exception ignored) {}
        // This sits outside the try, so notes filed before a failure are still saved.
        changed(sp.edit().putString("slang:" + name(chat), o.toString()));
    }

    // ---- words never used, and the user's own word choices
    public JSONObject avoidWords() { return obj("avoidWords"); }

    /**
     * An unknown term is not avoided, and an entry without "on" counts as avoided.
     */
    public boolean avoided(String term) {
        JSONObject e = avoidWords().optJSONObject(avoidKey(term));
        return e != null && e.optBoolean("on", true);
    }

    public void setAvoid(String term, boolean on) {
        JSONObject aw = avoidWords();
        try {
            // Entries are never removed: switching one off keeps its row with on false, and the
            // same normalized term overwrites it.
            aw.put(avoidKey(term), new JSONObject().put("term", term.trim()).put("on", on)
                    .put("t", System.currentTimeMillis()));
        } catch (Exception ignored) {}
        changed(sp.edit().putString("avoidWords", aw.toString()));
    }

    public JSONObject myWords() { return obj("myWords"); }

    /** Switches the chat's word choice from → to on or off. */
    public void setWord(String chat, String from, String to, boolean on) {
        JSONObject w = myWords();
        try {
            // The key is the chat name, "|" and the normalized from, e.g. "Ana|babe". Setting the
            // same word again in that chat replaces its target and on flag, while other chats keep
            // their own. lang records the chat's language at the time of the call.
            w.put(name(chat) + "|" + wordKey(from), new JSONObject().put("from", from.trim()).put("to", to.trim())
                    .put("chat", name(chat)).put("lang", langFor(chat)).put("on", on)
                    .put("t", System.currentTimeMillis()));
        } catch (Exception ignored) {}
        changed(sp.edit().putString("myWords", w.toString()));
    }

    // ---- sent phrases: what the user wrote, by the translation that was sent
    public void addSent(String chat, String mine, String sent) {
        JSONObject o = obj("sent:" + name(chat));
        try {
            // The value holds [what the user wrote, time]. The key is removed before being put
            // again, then the loop drops whichever key the iteration yields first until at most
            // Sync.SENT_MAX_PER_CHAT remain.
            o.remove(normText(sent));
            o.put(normText(sent), new JSONArray().put(mine).put(System.currentTimeMillis()));
            while (o.length() > Sync.SENT_MAX_PER_CHAT) o.remove(o.keys().next());
        } catch (Exception ignored) {}
        changed(sp.edit().putString("sent:" + name(chat), o.toString()));
    }

    /** What the user wrote for a sent message, or null. */
    public String sentMine(String chat, String sent) {
        Object v = obj("sent:" + name(chat)).opt(normText(sent));
        // An array gives its first item, what the user wrote. Any other stored value comes back as
        // its string, and a missing one as null.
        return v instanceof JSONArray ? ((JSONArray) v).optString(0) : v == null ? null : String.valueOf(v);
    }

    /**
     * Null becomes "", then the text is trimmed, whitespace runs collapse to one space, and it is
     * lower-cased with Locale.ROOT so the result doesn't change with the device locale: "
     * Mi\tAMOR " gives "mi amor".
     */
    public static String normText(String s) {
        return s == null ? "" : s.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }
    /**
     * Both word keys use this same normalization, so lookups match however the user spaced or
     * capitalized a word.
     */
    public static String avoidKey(String term) { return normText(term); }
    public static String wordKey(String from) { return normText(from); }
}
