package app.teldetra;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backs up app data to the user's private Google Drive app folder.
 */
public final class Sync {
    private Sync() {}

    static final String FILE = "chat-translator-sync.json";
    /** Drive's address; the palaver.drive setting points it elsewhere. */
    static String drive() { return System.getProperty("palaver.drive", "https://www.googleapis.com"); }
    static final String SCOPE = "oauth2:https://www.googleapis.com/auth/drive.appdata";
    // Caps on the learned phrases kept in the synced file; the newest entries win.
    static final int SENT_MAX = 4000;
    static final int SENT_MAX_PER_CHAT = 400;

    private static final Runnable[] pending = new Runnable[1];
    private static HandlerThread thread;
    private static Handler handler;
    private static long lastAttempt;

    public static boolean enabled(Prefs prefs) { return prefs.raw().getString("syncAccount", null) != null; }
    public static String account(Prefs prefs) { return prefs.raw().getString("syncAccount", null); }
    public static String status(Prefs prefs) { return prefs.raw().getString("syncStatus", ""); }

    /**
     * Turn a stored status string into one for the current language. Statuses are stored as
     * fixed English lines (matching one of the patterns below) and localised here for display.
     */
    static String shown(String status) {
        if (status == null || status.isEmpty()) return "";
        // Lines with a variable part are matched exactly and translated with that part filled in.
        Matcher synced = Pattern.compile("^✅ Synced (.+)$").matcher(status);
        if (synced.matches()) return L.t("✅ Synced %s", synced.group(1));
        Matcher forbidden = Pattern.compile("^⚠ Google didn't give access to Drive \\((.*)\\)\\.$").matcher(status);
        if (forbidden.matches()) return L.t("⚠ Google didn't give access to Drive (%s).", forbidden.group(1));
        Matcher failed = Pattern.compile("^⚠ Sync failed: (.*)\\. It will try again later\\.$", Pattern.DOTALL).matcher(status);
        if (failed.matches()) return L.t("⚠ Sync failed: %s. It will try again later.", failed.group(1));
        // Everything else is stored exactly as the fixed line it is.
        return L.t(status);
    }

    private static void setStatus(Prefs prefs, String status) {
        // Stored as the fixed English line: it doubles as the key that shown() translates.
        prefs.raw().edit().putString("syncStatus", status).apply();
    }

    public static void disconnect(Context context) {
        new Prefs(context).raw().edit().remove("syncAccount").remove("syncStatus").remove("syncFileId").apply();
    }

    /** Android's own Google account picker. */
    public static Intent chooseAccountIntent() {
        return AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
    }

    /** Connect immediately and run the first backup on the background thread. */
    public static void connect(Activity activity, final String account, final Runnable done) {
        final Prefs prefs = new Prefs(activity);
        Account googleAccount = new Account(account, "com.google");
        AccountManager.get(activity).getAuthToken(googleAccount, SCOPE, null, activity, future -> {
            try {
                if (future.getResult().getString(AccountManager.KEY_AUTHTOKEN) == null) throw new Exception("no token");
                prefs.raw().edit().putString("syncAccount", account).remove("syncFileId").apply();
                setStatus(prefs, L.k("Connected. Syncing…"));
                syncSoon(activity, 0);
            } catch (Exception e) {
                Log.e("sync connect", e);
                setStatus(prefs, "⚠ Google didn't give access to Drive (" + e.getClass().getSimpleName() + ").");
            }
            if (done != null) done.run();
        }, null);
    }

    private static synchronized Handler handler() {
        if (handler == null) {
            thread = new HandlerThread("sync");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    public static synchronized void syncSoon(Context context, long delayMillis) {
        Context app = context.getApplicationContext();
        if (!enabled(new Prefs(app))) return;
        Handler worker = handler();
        if (pending[0] != null) worker.removeCallbacks(pending[0]);
        worker.postDelayed(pending[0] = () -> syncNow(app), delayMillis);
    }

    public static void maybe(Context context) {
        long now = System.currentTimeMillis();
        if (now - lastAttempt < 10 * 60 * 1000L) return;
        lastAttempt = now;
        syncSoon(context, 1000);
    }

    /** Schedules a sync shortly after preferences change. */
    public static void watch(Context context) {
        Context app = context.getApplicationContext();
        Prefs.listener = () -> Sync.syncSoon(app, 20_000);
    }

    /** Runs on the sync thread, which keeps syncs in order; it takes no lock, so syncSoon never waits
     *  for the network. */
    static void syncNow(Context context) {
        lastAttempt = System.currentTimeMillis();
        Prefs prefs = new Prefs(context);
        String account = account(prefs);
        if (account == null) return;
        try {
            String token = token(context, account, false);
            if (token == null) {
                setStatus(prefs, L.k("⚠ Sign-in expired. Open the app → Sync → Reconnect."));
                return;
            }

            Drive drive = new Drive(token);
            String id = prefs.raw().getString("syncFileId", null);
            if (id == null || !drive.exists(id)) id = drive.find(FILE);
            JSONObject remote = id == null ? null : new JSONObject(drive.download(id));
            JSONObject merged = merge(export(prefs), remote);
            apply(prefs, merged);
            // Upload only when the merged data differs from the copy on Drive.
            String json = merged.toString();
            if (remote == null || !same(remote, merged)) {
                if (id == null) id = drive.create(FILE, json);
                else drive.update(id, json);
            }
            prefs.raw().edit().putString("syncFileId", id).apply();
            setStatus(prefs, "✅ Synced " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date()));
        } catch (Drive.AuthException e) {
            // Remove only the token that Google just rejected.
            try { AccountManager.get(context).invalidateAuthToken("com.google", e.token); } catch (Exception ignored) {}
            setStatus(prefs, L.k("⚠ Google needs you to sign in again. Open the app → Sync → Reconnect."));
        } catch (Exception e) {
            Log.e("sync", e);
            setStatus(prefs, "⚠ Sync failed: " + e.getMessage() + ". It will try again later.");
        }
    }

    private static String token(Context context, String account, boolean fresh) throws Exception {
        Account googleAccount = new Account(account, "com.google");
        Bundle bundle = AccountManager.get(context).getAuthToken(googleAccount, SCOPE, null, fresh, null, null).getResult();
        return bundle.getString(AccountManager.KEY_AUTHTOKEN);
    }

    /** Compare only the synced sections; sent phrases are compared as sets, in any order. */
    private static boolean same(JSONObject remote, JSONObject local) {
        try {
            return remote.getJSONObject("settings").toString().equals(local.getJSONObject("settings").toString())
                && remote.getJSONObject("chats").toString().equals(local.getJSONObject("chats").toString())
                && sentSet(remote).equals(sentSet(local))
                && sameAvoid(remote.optJSONObject("avoid"), local.optJSONObject("avoid"))
                && cleanWords(remote.optJSONObject("words")).toString().equals(cleanWords(local.optJSONObject("words")).toString());
        } catch (Exception ignored) { return false; }
    }

    private static Set<String> sentSet(JSONObject data) throws Exception {
        Set<String> out = new HashSet<>(); JSONArray sent = data.getJSONArray("sent");
        for (int i = 0; i < sent.length(); i++) out.add(sent.get(i).toString());
        return out;
    }

    private static boolean sameAvoid(JSONObject remote, JSONObject local) throws Exception {
        remote = cleanAvoid(remote); local = cleanAvoid(local);
        if (remote.length() != local.length()) return false;
        for (Iterator<String> keys = remote.keys(); keys.hasNext();) {
            String key = keys.next(); JSONObject remoteEntry = remote.optJSONObject(key), localEntry = local.optJSONObject(key);
            if (localEntry == null || remoteEntry.optLong("t") != localEntry.optLong("t") || remoteEntry.optBoolean("on") != localEntry.optBoolean("on")
                    || !remoteEntry.optString("term").equals(localEntry.optString("term"))) return false;
        }
        return true;
    }

    static JSONObject export(Prefs prefs) throws Exception {
        SharedPreferences raw = prefs.raw();
        JSONObject out = new JSONObject();
        out.put("format", "chat-translator-sync").put("version", 1);

        JSONObject settings = new JSONObject();
        settings.put("t", raw.getLong("settingsT", 0));
        settings.put("myLang", prefs.myLang()).put("theirLang", prefs.theirLang())
            .put("defaultTone", prefs.defaultTone()).put("defaultSlang", prefs.defaultSlang())
            .put("myGender", prefs.myGender());
        JSONObject profiles = new JSONObject();
        for (Map.Entry<String, ?> entry : raw.getAll().entrySet()) {
            String name = entry.getKey();
            if (name.equals("defaultProfile")) profiles.put("es", String.valueOf(entry.getValue()));
            else if (name.startsWith("defaultProfile:")) profiles.put(name.substring("defaultProfile:".length()), String.valueOf(entry.getValue()));
        }
        settings.put("defaultProfiles", profiles);
        out.put("settings", settings);

        JSONObject chats = new JSONObject();
        JSONArray sent = new JSONArray();
        for (Map.Entry<String, ?> entry : raw.getAll().entrySet()) {
            String key = entry.getKey();
            try {
                if (key.startsWith("chat:")) {
                    chats.put(key.substring("chat:".length()), new JSONObject(String.valueOf(entry.getValue())));
                } else if (key.startsWith("sent:")) {
                    String chat = key.substring("sent:".length());
                    JSONObject learned = new JSONObject(String.valueOf(entry.getValue()));
                    for (Iterator<String> phrases = learned.keys(); phrases.hasNext();) {
                        String them = phrases.next();
                        // Entries are either plain text or [text, time].
                        Object value = learned.opt(them);
                        String mine = value instanceof JSONArray ? ((JSONArray) value).optString(0) : String.valueOf(value);
                        long t = value instanceof JSONArray ? ((JSONArray) value).optLong(1, 0) : 0;
                        sent.put(new JSONObject().put("chat", chat).put("mine", mine).put("sent", them).put("t", t));
                    }
                }
            } catch (Exception ignored) {
                // Skip a corrupt local cache instead of blocking unrelated sync data.
            }
        }
        out.put("chats", chats).put("sent", sent).put("avoid", cleanAvoid(prefs.avoidWords())).put("words", cleanWords(prefs.myWords()));
        return out;
    }

    static JSONObject cleanWords(JSONObject source) throws Exception {
        java.util.TreeMap<String, JSONObject> clean = new java.util.TreeMap<>();
        if (source != null) for (Iterator<String> keys = source.keys(); keys.hasNext();) {
            JSONObject entry = source.optJSONObject(keys.next()); if (entry == null) continue;
            String from = entry.optString("from").trim(), chat = entry.optString("chat"); if (from.isEmpty()) continue;
            clean.put(chat + "|" + Prefs.wordKey(from), new JSONObject().put("from", from).put("to", entry.optString("to").trim()).put("chat", chat)
                .put("lang", entry.optString("lang")).put("on", entry.optBoolean("on", true)).put("t", entry.optLong("t", 0)));
        }
        JSONObject out = new JSONObject(); for (Map.Entry<String, JSONObject> entry : clean.entrySet()) out.put(entry.getKey(), entry.getValue()); return out;
    }

    static JSONObject cleanAvoid(JSONObject source) throws Exception {
        JSONObject clean = new JSONObject();
        if (source != null) for (Iterator<String> keys = source.keys(); keys.hasNext();) {
            String key = keys.next(); JSONObject entry = source.optJSONObject(key); if (entry == null) continue;
            String term = entry.optString("term", key); if (term.trim().isEmpty()) continue;
            clean.put(key.toLowerCase(Locale.ROOT), new JSONObject().put("term", term).put("on", entry.optBoolean("on", true)).put("t", entry.optLong("t", 0)));
        }
        return clean;
    }

    /** The newest timestamp wins per entry; sent phrases are deduplicated and capped. */
    static JSONObject merge(JSONObject local, JSONObject remote) throws Exception {
        if (remote == null) return local; if (local == null) return remote;
        JSONObject out = new JSONObject(); out.put("format", "chat-translator-sync").put("version", 1);
        out.put("settings", newer(local.optJSONObject("settings"), remote.optJSONObject("settings")));

        JSONObject chats = new JSONObject(); JSONObject[] chatMaps = {local.optJSONObject("chats"), remote.optJSONObject("chats")};
        for (JSONObject source : chatMaps) if (source != null) for (Iterator<String> keys = source.keys(); keys.hasNext();) {
            String key = keys.next(); chats.put(key, newer(chats.optJSONObject(key), source.optJSONObject(key)));
        }
        out.put("chats", chats);

        JSONObject avoid = new JSONObject(), localAvoid = cleanAvoid(local.optJSONObject("avoid")), remoteAvoid = cleanAvoid(remote.optJSONObject("avoid"));
        for (JSONObject source : new JSONObject[]{localAvoid, remoteAvoid}) for (Iterator<String> keys = source.keys(); keys.hasNext();) {
            String key = keys.next(); avoid.put(key, newer(avoid.optJSONObject(key), source.optJSONObject(key)));
        }
        out.put("avoid", avoid);

        JSONObject words = new JSONObject(), localWords = cleanWords(local.optJSONObject("words")), remoteWords = cleanWords(remote.optJSONObject("words"));
        for (JSONObject source : new JSONObject[]{localWords, remoteWords}) for (Iterator<String> keys = source.keys(); keys.hasNext();) {
            String key = keys.next(); words.put(key, newer(words.optJSONObject(key), source.optJSONObject(key)));
        }
        out.put("words", cleanWords(words));

        Map<String, JSONObject> sent = new HashMap<>();
        for (JSONObject source : new JSONObject[]{local, remote}) {
            JSONArray array = source.optJSONArray("sent"); if (array == null) continue;
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i); if (item == null || item.optString("sent").isEmpty() || item.optString("mine").isEmpty()) continue;
                String key = item.optString("chat") + "\u0000" + Prefs.normText(item.optString("sent"));
                JSONObject current = sent.get(key); if (current == null || item.optLong("t") > current.optLong("t")) sent.put(key, item);
            }
        }
        List<JSONObject> learned = new ArrayList<>(sent.values());
        learned.sort((first, second) -> Long.compare(second.optLong("t"), first.optLong("t")));
        Map<String, Integer> perChat = new HashMap<>(); JSONArray kept = new JSONArray();
        for (JSONObject item : learned) {
            if (kept.length() >= SENT_MAX) break;
            String chat = item.optString("chat"); int count = perChat.containsKey(chat) ? perChat.get(chat) : 0;
            if (count >= SENT_MAX_PER_CHAT) continue; perChat.put(chat, count + 1); kept.put(item);
        }
        out.put("sent", kept); return out;
    }

    private static JSONObject newer(JSONObject a, JSONObject b) {
        if (a == null) return b == null ? new JSONObject() : b; if (b == null) return a;
        return b.optLong("t") > a.optLong("t") ? b : a;
    }

    /** Write remote facts without overwriting anything changed locally after that remote version. */
    static void apply(Prefs prefs, JSONObject merged) throws Exception {
        SharedPreferences raw = prefs.raw(); SharedPreferences.Editor editor = raw.edit();
        JSONObject settings = merged.optJSONObject("settings");
        if (settings != null && settings.optLong("t") > raw.getLong("settingsT", 0)) {
            if (Languages.known(settings.optString("myLang"))) editor.putString("myLang", Languages.get(settings.optString("myLang")).code);
            if (Languages.known(settings.optString("theirLang"))) editor.putString("theirLang", Languages.get(settings.optString("theirLang")).code);
            String tone = settings.optString("defaultTone"); if (tone.matches("match|tu|usted|vos")) editor.putString("defaultTone", tone);
            if (Prefs.slangLevel(settings.optString("defaultSlang"))) editor.putString("defaultSlang", settings.optString("defaultSlang"));
            if (settings.has("myGender")) editor.putString("myGender", settings.optString("myGender").matches("m|f") ? settings.optString("myGender") : "");
            JSONObject profiles = settings.optJSONObject("defaultProfiles");
            if (profiles != null) for (Iterator<String> keys = profiles.keys(); keys.hasNext();) {
                String key = keys.next(); editor.putString("es".equals(key) ? "defaultProfile" : "defaultProfile:" + key, profiles.optString(key));
            }
            editor.putLong("settingsT", settings.optLong("t"));
        }

        JSONObject chats = merged.optJSONObject("chats");
        if (chats != null) for (Iterator<String> keys = chats.keys(); keys.hasNext();) {
            String name = keys.next(); JSONObject remote = chats.optJSONObject(name); if (remote == null) continue;
            long current = 0; try {
                current = new JSONObject(raw.getString("chat:" + name, "{}")).optLong("t", 0);
            } catch (Exception ignored) {} if (remote.optLong("t") > current) editor.putString("chat:" + name, remote.toString());
        }

        JSONObject avoid = merged.optJSONObject("avoid"); boolean changedAvoid = false;
        if (avoid != null) {
            JSONObject existing = prefs.avoidWords(); JSONObject remote = cleanAvoid(avoid);
            for (Iterator<String> keys = remote.keys(); keys.hasNext();) {
                String key = keys.next(); JSONObject remoteTerm = remote.optJSONObject(key), local = existing.optJSONObject(key);
                if (local == null || local.optLong("t") < remoteTerm.optLong("t")) { existing.put(key, remoteTerm); changedAvoid = true; }
            }
            if (changedAvoid) editor.putString("avoidWords", existing.toString());
        }

        JSONObject words = merged.optJSONObject("words"); boolean changedWords = false;
        if (words != null) { JSONObject existing = prefs.myWords(), remote = cleanWords(words); for (Iterator<String> keys = remote.keys(); keys.hasNext();) {
            String key = keys.next(); JSONObject current = remote.optJSONObject(key), old = existing.optJSONObject(key);
            if (old == null || old.optLong("t") < current.optLong("t")) { existing.put(key, current); changedWords = true; }
        } if (changedWords) editor.putString("myWords", existing.toString()); }

        JSONArray sent = merged.optJSONArray("sent");
        if (sent != null) {
            Map<String, JSONObject> chatCaches = new HashMap<>();
            // Walk from oldest to newest so newer phrases are inserted later and the trimming below drops older ones first.
            for (int i = sent.length() - 1; i >= 0; i--) {
                JSONObject item = sent.optJSONObject(i); if (item == null) continue;
                String chat = item.optString("chat");
                JSONObject cache = chatCaches.get(chat);
                if (cache == null) { try { cache = new JSONObject(raw.getString("sent:" + chat, "{}")); } catch (Exception ignored) { cache = new JSONObject(); } chatCaches.put(chat, cache); }
                String key = Prefs.normText(item.optString("sent"));
                Object current = cache.opt(key); long currentT = current instanceof JSONArray ? ((JSONArray) current).optLong(1, 0) : -1;
                if (current == null || item.optLong("t") > currentT) { cache.remove(key); cache.put(key, new JSONArray().put(item.optString("mine")).put(item.optLong("t"))); }
            }
            for (Map.Entry<String, JSONObject> entry : chatCaches.entrySet()) {
                JSONObject cache = entry.getValue();
                while (cache.length() > SENT_MAX_PER_CHAT) { Iterator<String> keys = cache.keys(); if (!keys.hasNext()) break; cache.remove(keys.next()); }
                editor.putString("sent:" + entry.getKey(), cache.toString());
            }
        }
        editor.apply();
    }

    static final class Drive {
        static final class AuthException extends Exception {
            final String token;
            AuthException(String token) { super("unauthorized"); this.token = token; }
        }
        private final String token;
        Drive(String token) { this.token = token; }

        String find(String name) throws Exception {
            String query = URLEncoder.encode("name = '" + name + "'", "UTF-8");
            JSONObject result = new JSONObject(call("GET", drive() + "/drive/v3/files?spaces=appDataFolder&fields=files(id,modifiedTime)&orderBy=modifiedTime%20desc&q=" + query, null, null));
            JSONArray files = result.optJSONArray("files");
            return files == null || files.length() == 0 ? null : files.getJSONObject(0).getString("id");
        }

        boolean exists(String id) {
            try { call("GET", drive() + "/drive/v3/files/" + id + "?fields=id,trashed", null, null); return true; }
            catch (Exception e) { return false; }
        }

        String download(String id) throws Exception {
            return call("GET", drive() + "/drive/v3/files/" + id + "?alt=media", null, null);
        }

        String create(String name, String json) throws Exception {
            String boundary = "ct" + System.nanoTime();
            String body = "--" + boundary + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n"
                + new JSONObject().put("name", name).put("parents", new JSONArray().put("appDataFolder")).toString()
                + "\r\n--" + boundary + "\r\nContent-Type: application/json\r\n\r\n" + json + "\r\n--" + boundary + "--";
            String response = call("POST", drive() + "/upload/drive/v3/files?uploadType=multipart&fields=id", body, "multipart/related; boundary=" + boundary);
            return new JSONObject(response).getString("id");
        }

        void update(String id, String json) throws Exception {
            call("PATCH", drive() + "/upload/drive/v3/files/" + id + "?uploadType=media", json, "application/json");
        }

        private String call(String method, String address, String body, String type) throws Exception {
            HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
            try {
                // HttpURLConnection rejects PATCH, so send it as POST with a method override.
                if ("PATCH".equals(method)) {
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
                } else {
                    conn.setRequestMethod(method);
                }
                conn.setConnectTimeout(15000); conn.setReadTimeout(30000);
                conn.setRequestProperty("Authorization", "Bearer " + token);
                if (body != null) { conn.setDoOutput(true); conn.setRequestProperty("Content-Type", type);
                    try (OutputStream out = conn.getOutputStream()) { out.write(body.getBytes("UTF-8")); } }
                int code = conn.getResponseCode();
                // Google rejected this token; the caller invalidates it.
                if (code == 401) throw new AuthException(token);
                if (code < 200 || code >= 300) throw new Exception("Google Drive error " + code);
                return Translator.readAll(conn.getInputStream());
            } finally { conn.disconnect(); }
        }
    }
}
