/*
 * Turns voice-note files into transcripts and translations and reports each stage to a Listener.
 * Three kinds of entry feed the private run method: the poller, which scans the folder every two
 * seconds while a chat is visible and auto mode is on, and handles notes whose size has settled;
 * the manual newest-note and bubble-matching requests; and shared audio. Work runs on one worker
 * thread, so only one transcription happens at a time, except for shared audio when no service
 * exists; the seen, sizes and grew collections are touched only from that worker. The poll timer
 * and the model unload timer run on the main looper.
 */
package app.teldetra.voice;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import app.teldetra.ChatService;
import app.teldetra.L;
import app.teldetra.Languages;
import app.teldetra.Log;
import app.teldetra.Prefs;
import app.teldetra.ScreenReader;
import app.teldetra.Translator;
import app.teldetra.VoiceMatch;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Glues together: folder poller (watches the folder for new WhatsApp voice notes)
 * -> Whisper (transcribe locally)
 * -> translator (translate) -> history -> UI refresh.
 *
 * The Whisper model is loaded lazily on first use and unloaded three minutes
 * after the last voice note.
 */
public final class VoiceManager {

    /**
     * Passed as the last argument of showVoiceCard: AMBER for progress cards, BLUE for results,
     * RED for errors.
     */
    private static final int AMBER = 0xF2B45309;
    private static final int BLUE = 0xF21E63E9;
    private static final int RED = 0xF2B91C1C;

    /**
     * Null only for the temporary manager made by processShared, whose run checks it before asking
     * for recent chat lines.
     */
    private final ChatService service;
    private final Prefs prefs;
    private final Translator translator;
    /** Application context. */
    private final Context ctx;

    /** Single worker thread: one transcription at a time. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Runs the poll loop and the delayed unload; both are cancelled through this same handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * whisper and whisperId are read and written only inside the synchronized whisper and
     * unloadNow methods.
     */
    private Whisper whisper;
    private String  whisperId;

    /** Name of the chat currently on screen. */
    private String  chatName;

    /**
     * Posted by run after each note; it is queued on the worker, so the model is closed in order
     * with other work waiting there.
     */
    private final Runnable unload = () -> worker.execute(this::unloadNow);

    // ---- folder poller auto watch
    private boolean polling;
    /** The scan last queued by the poll loop. */
    private Future<?> scan;

    /** URIs already seen this session — so opening a chat doesn't dump old notes. */
    private final Set<String> seen = new HashSet<>();
    /** Size we saw at the previous scan, per URI — growing file == still being written. */
    private final Map<String, Long> sizes = new HashMap<>();
    /** URIs whose size grew between scans; treated as recorded by the user unless the
        screen says the newest voice note is not theirs. */
    private final Set<String> grew = new HashSet<>();
    private boolean baselineDone;   // first scan pre-marks older files as seen

    /**
     * Used only by processShared when no service exists; builds its own Translator from the given
     * Prefs.
     */
    private VoiceManager(Context c, Prefs p) {
        ctx = c.getApplicationContext();
        service = null;
        prefs = p;
        translator = new Translator(p);
    }

    public VoiceManager(ChatService service, Prefs prefs, Translator translator) {
        ctx = service.getApplicationContext(); this.service = service; this.prefs = prefs; this.translator = translator;
    }

// ----------------------------------------------------------------------------------------------
// Called whenever the chat screen comes into view; starts polling if auto mode is on.
// ----------------------------------------------------------------------------------------------
    public void onChatVisible(ScreenReader.Chat chat) {
        // The name is updated even if polling already runs, so notes found later are filed under
        // the chat now on screen.
        chatName = chat.name;
        if (polling || !prefs.flag("voiceAuto", false)) return;
        // Polling starts only with auto mode on and a live folder grant; the polling flag keeps a
        // second chat-visible event from starting a second loop.
        if (hasFileAccess(ctx)) { polling = true; main.post(poll); }
    }

    public void onChatChanged(String chatName) {
        this.chatName = chatName;
    }

    public void onChatGone() {
        // Clearing the flag makes a tick that is already running return at once, and
        // removeCallbacks drops the pending one.
        polling = false;
        main.removeCallbacks(poll);
    }

    /**
     * The unload is queued on the worker, behind any transcription already waiting there.
     */
    public void stop() { onChatGone(); worker.execute(this::unloadNow); }

// ---- poller auto-scan ------------------------------------------------------------------
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (!polling) return;
            // Turning auto mode off ends the loop at the next tick, with no separate call needed.
            if (!prefs.flag("voiceAuto", false)) { polling = false; return; }
            // A tick queues a scan only when the last one has finished, so scans never run back
            // to back after a long transcription and sizes are always compared over a tick.
            if (scan == null || scan.isDone()) scan = worker.submit(VoiceManager.this::pollOnce);
            main.postDelayed(this, 2000);
        }
    };

    private void pollOnce() {
        try {
            List<VoiceFolder.Note> fresh = VoiceFolder.recent(ctx);
            if (!baselineDone) {
                // Files older than two minutes at the first scan count as already seen.
                long cutoff = System.currentTimeMillis() - 120_000;
                // Example: if the first scan runs at 12:00:00, a file modified at 11:57:30 is
                // marked seen, while one from 11:58:30 still goes through the stability check
                // below.
                for (VoiceFolder.Note n : fresh) if (n.modified < cutoff) seen.add(n.uri.toString());
                baselineDone = true;
            }
            for (VoiceFolder.Note n : fresh) {
                String key = n.uri.toString();
                if (seen.contains(key)) continue;

                long size = n.size;
                Long prev = sizes.put(key, size);
                // A change counts as growth only from a nonzero earlier size. Example: sizes 0,
                // 8000, 8000 over three scans are handled on the third scan without being marked
                // grown, while sizes 4000, 8000, 8000 are marked grown on the second scan.
                boolean grewNow = prev != null && prev != size && prev > 0;
                if (grewNow) grew.add(key);

                // Wait until the size is the same on two scans in a row.
                if (prev == null || prev != size) continue;

                // Empty file: nothing to decode yet.
                if (size == 0) continue;

                // The note is marked seen before processing, so one that fails is not retried on
                // later scans.
                seen.add(key);

                // Removing the entries keeps the maps from filling up with notes that are already
                // handled.
                sizes.remove(key);
                boolean everGrew = grew.remove(key);

                // Skip voice notes sent by the user.
                Boolean mine = service != null ? service.newestVoiceIsMine() : null;
                // A screen answer of "mine" skips the note, and a file that grew is skipped too
                // unless the screen says it is not mine. Example: everGrew true with mine null
                // skips, while everGrew true with mine false processes.
                if (Boolean.TRUE.equals(mine) || (everGrew && !Boolean.FALSE.equals(mine))) {
                    Log.i("voice note skipped: sent by you");
                    continue;
                }

                // auto is true here, so a note already in the user's language hides the card
                // instead of showing one.
                processFile(n, true);
            }
        } catch (Exception e) {
            Log.e("voice poll", e);
        }
    }

    /** The "Voice" button: translate the newest file right now (no auto). */
    public void translateLatest() {
        worker.execute(() -> {
            // The access check runs on the worker, so the error card appears in queue order with
            // other voice work.
            if (!hasFileAccess(ctx)) {
                service.showVoiceCard(L.t("🎤  VOICE NOTE"),
                    L.t("Open Chatelo → Voice & photos → \"Choose WhatsApp's voice notes folder\" so it can read new voice notes. Or long-press the voice note → Share → Translate voice note (Chatelo)."),
                    null, RED);
                return;
            }
            List<VoiceFolder.Note> fresh = VoiceFolder.recent(ctx);
            if (fresh.isEmpty()) {
                service.showVoiceCard(L.t("🎤  VOICE NOTE"),
                    L.t("I couldn't find any voice notes in WhatsApp's folder yet. " +
                      "Play the voice note once, then try again, or use Share → Translate " +
                      "voice note (Chatelo)."),
                    null, RED);
                return;
            }
            // Only the first entry is handled, which recent sorts as newest; marking it seen keeps
            // the poller from translating it a second time.
            seen.add(fresh.get(0).uri.toString());
            processFile(fresh.get(0), false);
        });
    }

    /**
     * Translate a specific voice-note bubble: find its file in the folder by length and
     * time label, then run the normal pipeline.
     *
     * @param time the bubble's time label — see {@link VoiceMatch}.
     */
    public void translateBubble(String chatName, int seconds, String time, String sender, Listener listener) {
        worker.execute(() -> {
            if (!hasFileAccess(ctx)) {
                listener.error(L.t("Open Chatelo → Voice & photos and choose WhatsApp's " +
                    "voice notes folder first."));
                return;
            }
            // Matches by length and time label; a null result means no file in the scanned folders
            // matched.
            VoiceFolder.Note file = findFile(seconds, time);
            if (file == null) {
                listener.error(L.t("This voice note isn't in WhatsApp's folder yet. " +
                    "Play it once so WhatsApp saves it, then tap again."));
                return;
            }
            seen.add(file.uri.toString());                // the poller won't translate it again
            // Unlike the poll path, the caller's listener gets the stages and the result, and the
            // sender is stored with the note.
            run(file.uri, null, chatName, file.modified, sender, listener);
        });
    }

    /**
     * The file in the folder that matches a voice-note bubble.
     *
     * Candidates are ranked by how close their modification minute is to the bubble's
     * time label; the first one whose duration matches the bubble's length in seconds
     * (within one second) wins.
     */
    private VoiceFolder.Note findFile(int seconds, String time) {
        // A bubble with no positive length cannot be matched, so no files are read.
        if (seconds <= 0) return null;

        List<VoiceFolder.Note> fresh = VoiceFolder.recent(ctx);
        // When wantMin is negative, no filtering or ranking by time happens, and candidates keep
        // the newest-first order from recent.
        int wantMin = VoiceMatch.minuteOfDay(time);
        TimeZone tz = TimeZone.getDefault();

        // 1) Narrow by the time label before decoding anything.
        List<VoiceFolder.Note> candidates = new ArrayList<>();
        Map<VoiceFolder.Note, Integer> drift = new HashMap<>();
        for (VoiceFolder.Note n : fresh) {
            if (wantMin >= 0) {
                // d is the file's minute of day minus the label's minute. Example: a label of
                // 23:58 (1438) and a file at 00:01 (1) give -1437, which wraps to 3, three minutes
                // after the label.
                int d = VoiceMatch.minuteOfDay(n.modified, tz) - wantMin;
                if (d < -720) d += 1440; else if (d > 720) d -= 1440;   // midnight wrap
                // Drop files saved more than three minutes before the label.
                if (d < -3) continue;
                // Files up to three minutes early, or up to twelve hours late after wrapping, are
                // kept and ranked by absolute drift.
                drift.put(n, Math.abs(d));
            }
            candidates.add(n);
        }
        // List.sort is stable, so candidates with equal drift keep their newest-first order.
        if (wantMin >= 0) candidates.sort(Comparator.comparingInt(drift::get));

        // 2) Read durations of at most 15 candidates.
        int tried = 0;
        for (VoiceFolder.Note n : candidates) {
            // At most 15 metadata reads, since each one opens a file.
            if (++tried > 15) break;
            long ms = durationOf(n.uri);
            // The duration is rounded to whole seconds before comparing. Example: 7400 ms rounds
            // to 7 and matches bubbles of 6, 7 or 8 seconds, while a failed read of -1 never
            // matches.
            if (ms > 0 && Math.abs(Math.round(ms / 1000.0) - seconds) <= 1) return n;
        }
        return null;
    }

    private long durationOf(Uri uri) {
        // Returns milliseconds, or -1 when the duration is missing or unreadable; the retriever is
        // released on every path.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(ctx, uri);
            String d = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return d != null ? Long.parseLong(d) : -1;
        } catch (Exception e) {
            return -1;                       // corrupt / unreadable file: skip one candidate
        } finally {
            try { mmr.release(); } catch (Exception ignored) {}
        }
    }

    /** File -> voice card (stage/done/error). */
    private void processFile(VoiceFolder.Note f, boolean auto) {
        // The chat name and time label are captured now, so switching chats during transcription
        // does not relabel this note.
        String chat = chatName, when = L.time(f.modified);
        run(f.uri, null, chat, f.modified, null, new Listener() {
            @Override public void stage(String s) {
                service.showVoiceCard(L.t("🎤  VOICE NOTE") + " · " + when, s, null, AMBER);
            }
            @Override public void done(String orig, String tr, String lang, long audioMs) {
                // The list is refreshed before deciding whether to show a card, because run has
                // already stored the note.
                service.refresh();
                boolean sameLang = Languages.same(lang, prefs.myLang());
                // In auto mode a note already in my language needs no card.
                if (sameLang && auto) { service.hideVoiceCard(); return; }
                // Example header: a note of 65000 ms shows "1:05" after the time label, followed
                // by the user's language name in upper case.
                String head = L.t("🎤  VOICE NOTE") + " · " + when
                           + " · " + duration(audioMs)
                           + " · " + L.lang(prefs.myLang()).toUpperCase(L.locale());
                // The original text, with its language flag, is shown only when the note was in
                // another language.
                service.showVoiceCard(head, tr, sameLang ? null : Languages.get(lang).flag + " " + orig, BLUE);
            }
            @Override public void error(String m) {
                service.showVoiceCard(L.t("🎤  VOICE NOTE") + " · " + when, "⚠ " + m, null, RED);
            }
        });
    }

    public interface Listener {
        void stage(String message);
        void done(String original, String translation, String sourceLang, long audioMs);
        void error(String message);
    }

// ---- shared with share receiver --------------------------------------------------------------
    /**
     * Translate a shared audio file. Uses the running service's manager if there is one,
     * otherwise a temporary manager on its own thread.
     */
    public static void processShared(ChatService service, Context ctx, Uri uri, Listener listener) {
        if (service != null && service.voice() != null) {   // reuse the service's manager and its loaded model
            // Queued behind any poll or manual request on that worker, and stored with a modified
            // time of 0.
            service.voice().worker.execute(() ->
                service.voice().run(uri, null, service.currentChatName(), 0, null, listener));
            return;
        }
        // No running service: temporary manager, model freed afterwards.
        new Thread(() -> {
            // The temporary manager gets fresh Prefs and its own Translator, and runs on this new
            // thread instead of a worker.
            Prefs p = new Prefs(ctx);
            VoiceManager tmp = new VoiceManager(ctx, p);
            tmp.run(uri, null, null, 0, null, listener);
            // Frees the model as soon as this one note is done, and drops the delayed unload run
            // armed, which would start the temporary worker's thread and leave it running.
            tmp.unloadNow();
            tmp.main.removeCallbacks(tmp.unload);
        }).start();
    }

    /**
     * The file and uri are passed to the decoder together; every caller in this class passes a
     * null file.
     */
    private void run(Uri uri, File file, String chat, long modified, String from, Listener listener) {
        String modelId = prefs.voiceModel();
        if (!ModelManager.isReady(ctx, modelId)) {
            listener.error(L.t("The speech model isn't downloaded yet. Open Chatelo and tap \"Download speech model\"."));
            return;
        }
        // Cancels a pending unload so the model is not freed while this note uses it; the finally
        // block re-arms it.
        main.removeCallbacks(unload);
        try {
            listener.stage(L.t("Reading the voice note…"));
            float[] pcm = AudioDecoder.decode16k(ctx, file, uri);
            // At 16 samples per millisecond, 1600 samples are 0.1 s, so anything shorter is
            // treated as empty.
            if (pcm.length < 1600) { listener.error(L.t("That voice note is empty.")); return; }

            // pcm.length / 16 gives milliseconds. Example: 48000 samples give 3000 ms, shown as
            // "0:03".
            listener.stage(L.t("Listening… (%s)", duration(pcm.length / 16L)));
            Whisper w = whisper(modelId);
            String myLang    = prefs.myLang();
            String theirLang = prefs.langFor(chat);
            // Detection is limited to the user's language and the language set for this chat; when
            // both are the same, the set holds one entry.
            Set<String> allow = new HashSet<>();
            allow.add(Languages.get(myLang).whisper);
            allow.add(Languages.get(theirLang).whisper);
            Whisper.Result heard = w.transcribe(pcm, allow,
                stage -> listener.stage(stage));

            if (heard.text.isEmpty()) { listener.error(L.t("I couldn't hear any words in it.")); return; }
            // If either check passes, the note is already in the user's language: the transcript
            // is stored as both original and translation, and nothing is translated.
            if (Languages.same(heard.language, myLang) || Languages.get(myLang).whisper.equals(heard.language)) {
                // Already in my language: store as is, no translation.
                prefs.addVoice(chat, heard.text, heard.text, heard.language, heard.audioMs, modified, from);
                listener.done(heard.text, heard.text, heard.language, heard.audioMs);
                return;
            }

            listener.stage(L.t("Translating…") + "\n" + Languages.get(heard.language).flag + " " + heard.text);
            // This local ctx shadows the Context field from here on; it holds the chat's
            // translation context, set for voice input with no explanation.
            Translator.Context ctx = prefs.contextFor(chat);
            ctx.voice = true; ctx.explain = false;
            if (service != null) ctx.recent = service.recentLines();   // recent chat lines as context
            String translated;
            try {
                translated = translator.translate(heard.text, false, chat, ctx).text;
            } catch (Translator.TranslateException e) {
                // Keep the transcript even if translation fails.
                translated = L.t("(couldn't translate: %s)", e.getMessage());
            }
            // The transcript is stored even when translation failed, with the failure text in
            // place of the translation.
            prefs.addVoice(chat, heard.text, translated, heard.language, heard.audioMs, modified, from);
            listener.done(heard.text, translated, heard.language, heard.audioMs);
        } catch (OutOfMemoryError e) {
            // Frees the model after running out of memory, so the next run loads it again from
            // scratch.
            unloadNow();
            listener.error(L.t("The phone ran out of memory for the speech model. Pick the Fast model in the app's settings."));
        } catch (Throwable e) {
            Log.e("voice", e);
            listener.error(L.t("Couldn't transcribe it: %s", e.getMessage()));
        } finally {
            main.removeCallbacks(unload);
            // Every run, whether it succeeds or fails, restarts the 180000 ms (three-minute) idle
            // timer.
            main.postDelayed(unload, 180000L);
        }
    }

    private synchronized Whisper whisper(String modelId) throws Exception {
        // The loaded model is reused only for the same id; a changed setting closes the old model
        // first.
        if (whisper != null && modelId.equals(whisperId)) return whisper;
        unloadNow();
        // Core count clamped to 2..4 threads.
        int threads = Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors()));
        // Example: 8 cores give 4 threads, and 1 core gives 2.
        whisper = new Whisper(ModelManager.dir(ctx, modelId), threads);
        whisperId = modelId;
        Log.i("whisper loaded: " + whisper.describe());
        return whisper;
    }

    private synchronized void unloadNow() {
        if (whisper != null) {
            // Closing the model and clearing both fields together lets the next whisper call load
            // it again.
            whisper.close();
            whisper = null; whisperId = null;
        }
    }

    public static String duration(long ms) {
        // Rounds to whole seconds with a minimum of one, then formats as m:ss. Example: 125400 ms
        // gives 125 s, shown as "2:05", and 200 ms shows "0:01".
        long s = Math.max(1, Math.round(ms / 1000.0));
        return (s / 60) + ":" + String.format(Locale.US, "%02d", s % 60);
    }

    /** Whether the user has granted read access to the voice notes folder. */
    public static boolean hasFileAccess(Context c) { return VoiceFolder.hasAccess(c); }
}
