/*
 * The accessibility service that translates inside the chat apps. On each window event from an
 * app that Apps.enabled allows it reads the top window with ScreenReader, tells the VoiceManager
 * when a chat opens, changes or goes, and redraws the overlay: one card per message of the other
 * person (and per own message whose original it knows), the read-together card for a run of
 * their messages, the draft's translation above the entry, cards beside voice notes, the voice
 * card, and the FAB that opens the chat menu. Translations are looked up in Translator's caches
 * on the main thread and made on one worker thread. While Play's age signals block the account
 * the overlay shows only AgeGate's refusal line.
 */
package app.teldetra;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import app.teldetra.voice.VoiceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Reads the open chat and draws the translation overlay over it. */
public class ChatService extends AccessibilityService {

    /** The connected service, or null. */
    public static volatile ChatService instance;

    final Handler main = new Handler(Looper.getMainLooper());
    /** Voice-note stage lines by message key. */
    final Map<String, String> voiceStages = new HashMap<>();
    volatile String chatName;
    volatile ScreenReader.Chat chat;
    Prefs prefs;

    private Translator translator;
    private VoiceManager voice;
    private WindowManager wm;
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    /** The overlay's views, removed on each redraw. */
    final List<View> shown = new ArrayList<>();
    /** Worker results by message key; refresh clears them so new settings apply. */
    private final Map<String, Translator.Result> results = Collections.synchronizedMap(new HashMap<>());
    private final Set<String> pending = Collections.synchronizedSet(new HashSet<>());
    /** Counts refreshes; a card's translation asked before the latest one is not kept. */
    private volatile int round;
    private final Set<String> voiceAsked = new HashSet<>();
    private final Set<String> guessed = new HashSet<>();
    /** The draft sent for translation, and [draft, translation] once it is back. */
    private String draftAsked;
    private volatile String[] draftResult;
    /** [original, translation, chat, newest own message then] of the translation put in the entry. */
    private String[] lastOut;
    private String voiceHead, voiceBody, voiceOrig;
    private int voiceArgb;

    @Override
    protected void onServiceConnected() {
        L.init(this);
        prefs = new Prefs(this);
        translator = new Translator(prefs);
        voice = new VoiceManager(this, prefs, translator);
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        instance = this;
        AgeGate.check(this, prefs, blocked -> main.post(this::render));
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent e) {
        if (prefs == null || e.getPackageName() == null || getPackageName().contentEquals(e.getPackageName())) return;
        update();
    }

    @Override public void onInterrupt() {}

    @Override
    public void onDestroy() {
        instance = null;
        if (voice != null) voice.stop();
        clear();
        work.shutdownNow();
        super.onDestroy();
    }

    /** Rereads the chat with the current settings, on the main thread whoever calls it; the
     *  translations made or asked for before it are asked again. */
    public void refresh() {
        main.post(() -> {
            round++;
            results.clear();
            pending.clear();
            draftAsked = null;
            draftResult = null;
            update();
        });
    }

    public VoiceManager voice() { return voice; }

    public String currentChatName() { return chatName; }

    /** Whether the newest voice note on screen is the user's own; null when none is visible. */
    public Boolean newestVoiceIsMine() {
        ScreenReader.Chat c = chat;
        Boolean mine = null;
        if (c != null) for (ScreenReader.Msg m : c.messages) if (m.voice) mine = m.outgoing;
        return mine;
    }

    /** The last ten text messages on screen, oldest first. */
    public List<Translator.Line> recentLines() {
        List<Translator.Line> out = new ArrayList<>();
        ScreenReader.Chat c = chat;
        if (c != null) for (ScreenReader.Msg m : c.messages) if (!m.voice) out.add(new Translator.Line(m.outgoing, m.text));
        return out.size() > 10 ? new ArrayList<>(out.subList(out.size() - 10, out.size())) : out;
    }

    public void showVoiceCard(String head, String body, String orig, int argb) {
        main.post(() -> {
            voiceHead = head; voiceBody = body; voiceOrig = orig; voiceArgb = argb;
            render();
        });
    }

    public void hideVoiceCard() {
        main.post(() -> { voiceHead = null; render(); });
    }

    private void update() {
        AgeGate.check(this, prefs, blocked -> main.post(this::render));
        ScreenReader.Chat c = ScreenReader.read(getRootInActiveWindow());
        if (c != null && !Apps.enabled(prefs, c.pkg)) c = null;
        if (c == null) {
            if (chat != null) voice.onChatGone();
            chat = null; chatName = null;
            clear();
            return;
        }
        if (chat == null) { chatName = c.name; voice.onChatVisible(c); }
        else if (!c.name.equals(chatName)) { chatName = c.name; voice.onChatChanged(c.name); }
        chat = c;
        if (!prefs.flag("ageBlocked", false)) {
            learnFromSent(c);
            translateDraft(c);
            guessStyle(c);
        }
        render();
    }

    /** Redraws the overlay from the last chat read. */
    public void render() {
        clear();
        ScreenReader.Chat c = chat;
        if (c == null || prefs == null) return;
        Rect lb = c.listBounds.isEmpty() ? c.entryBounds : c.listBounds;
        if (prefs.flag("ageBlocked", false)) {
            add(CardStyle.card(this, prefs, false, L.t(AgeGate.NOT_AVAILABLE), null, 0, 0),
                    lb.left, lb.top, lb.width(), 0, false, null);
            return;
        }
        String name = chatName;
        if (!prefs.chat(name).off && !c.selecting) {
            Translator.Context ctx = prefs.contextFor(name);
            List<JSONObject> notes = prefs.voiceNotesFor(name);
            Set<JSONObject> placed = Collections.newSetFromMap(new IdentityHashMap<>());
            for (ScreenReader.Msg m : c.messages) {
                if (m.voice) voiceRow(m, name, notes, placed);
                else if (!m.outgoing) theirMessage(m, name, ctx);
                else {
                    String mine = prefs.sentMine(name, m.text);
                    if (mine != null) messageCard(m, true, mine, null);
                }
            }
            together(c, name, ctx);
            draftCard(c);
        }
        if (voiceHead != null) {
            TextView v = new TextView(this);
            v.setText(voiceHead + "\n" + voiceBody + (voiceOrig == null ? "" : "\n\n" + voiceOrig));
            v.setTextColor(0xFFFFFFFF);
            v.setTextSize(15);
            v.setPadding(dp(12), dp(8), dp(12), dp(10));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(voiceArgb);
            bg.setCornerRadius(dp(12));
            v.setBackground(bg);
            add(v, lb.left + dp(8), lb.top + dp(8), lb.width() - dp(16), 0, false, x -> hideVoiceCard());
        }
        fab(c);
    }

    private void theirMessage(ScreenReader.Msg m, String name, Translator.Context ctx) {
        if (Translator.alreadyIn(m.text, ctx.myLang, ctx.theirLang)) return;
        String key = name + "|them|" + Prefs.normText(m.text);
        Translator.Result r = results.get(key);
        if (r == null) r = translator.cachedAny(m.text, ctx.myLang, name);
        if (!results.containsKey(key) && pending.add(key)) {
            Translator.Context one = prefs.contextFor(name);
            one.recent = recentLines();
            one.replyTo = m.quote;
            one.replyToMine = m.quoteMine;
            int asked = round;
            work.execute(() -> {
                Translator.Result t;
                try {
                    t = translator.translate(m.text, false, name, one);
                    prefs.addSlang(name, t.notes);
                } catch (Translator.TranslateException e) {
                    t = new Translator.Result();
                    t.text = "\u26A0 " + e.getMessage();
                }
                if (asked != round) return;
                results.put(key, t);
                pending.remove(key);
                main.post(this::render);
            });
        }
        if (r != null && !r.wasIn(ctx.myLang)) messageCard(m, false, r.text, r.notes);
        if (m.quote != null && !m.quoteMine && !m.quoteBounds.isEmpty()) {
            Translator.Result q = translator.cachedAny(m.quote, ctx.myLang, name);
            if (q != null && !q.wasIn(ctx.myLang))
                add(CardStyle.quote(this, prefs, false, q.text, m.quoteBounds.width(), m.quoteBounds.height()),
                        m.quoteBounds.left, m.quoteBounds.top, m.quoteBounds.width(), m.quoteBounds.height(), false, null);
        }
    }

    /** A message's card: fitted over the bubble's text, or below it; a tap turns it over. */
    private void messageCard(ScreenReader.Msg m, boolean mine, String text, List<String[]> lines) {
        String key = chatName + (mine ? "|me|" : "|them|") + Prefs.normText(m.text);
        String shownText = prefs.flipped(key) ? m.text : text;
        View.OnClickListener flip = v -> { prefs.flip(key); render(); };
        Rect b = m.bounds;
        if (CardStyle.fit(prefs)) add(CardStyle.card(this, prefs, mine, shownText, null, b.width(), b.height()),
                b.left, b.top, b.width(), b.height(), false, flip);
        else add(CardStyle.card(this, prefs, mine, shownText, lines, 0, 0), b.left, b.bottom, 0, 0, false, flip);
    }

    /** A voice note: its stage, its stored translation, or a tap to translate it. */
    private void voiceRow(ScreenReader.Msg m, String name, List<JSONObject> notes, Set<JSONObject> placed) {
        String key = name + "|voice|" + m.voiceSec + "|" + m.time;
        Rect b = m.bounds;
        String stage = voiceStages.get(key);
        View.OnClickListener flip = v -> { prefs.flip(key); render(); };
        if (stage != null) {
            add(CardStyle.card(this, prefs, m.outgoing, stage, null, 0, 0), b.left, b.bottom, 0, 0, false, null);
        } else if (prefs.flag("voiceAuto", false) != prefs.flipped(key)) {
            JSONObject note = VoiceMatch.find(notes, m.voiceSec, m.time, placed, TimeZone.getDefault(), 10);
            if (note != null) {
                placed.add(note);
                add(CardStyle.card(this, prefs, m.outgoing, note.optString("en"), null, 0, 0), b.left, b.bottom, 0, 0, false, flip);
            } else if (voiceAsked.add(key)) {
                voice.translateBubble(name, m.voiceSec, m.time, m.outgoing ? "me" : name,
                        new ChatServiceVoiceListener(this, key, name));
            }
        } else {
            add(CardStyle.card(this, prefs, m.outgoing, L.t("\uD83C\uDFA4 Translate"), null, 0, 0), b.left, b.bottom, 0, 0, false, v -> {
                voiceAsked.remove(key);
                flip.onClick(v);
            });
        }
    }

    /** The other person's last run of messages, read together on a tap. */
    private void together(ScreenReader.Chat c, String name, Translator.Context ctx) {
        List<String> run = new ArrayList<>();
        ScreenReader.Msg last = null;
        for (ScreenReader.Msg m : c.messages) {
            if (m.outgoing) run.clear();
            else if (!m.voice && !Translator.alreadyIn(m.text, ctx.myLang, ctx.theirLang)) { run.add(m.text); last = m; }
        }
        if (run.size() < 2 || last == null) return;
        List<String> texts = new ArrayList<>(run.subList(Math.max(0, run.size() - Translator.TOGETHER_MAX), run.size()));
        Translator.Together t = translator.cachedTogether(texts, ctx);
        String key = name + "|together|" + texts.hashCode();
        if (t != null) {
            add(CardStyle.card(this, prefs, false, "\uD83D\uDCD6 " + t.meaning, null, 0, 0,
                    t.explanation.isEmpty() ? null : t.explanation), last.bounds.left, last.row.bottom, 0, 0, false, null);
            return;
        }
        Translator.Result err = results.get(key);
        String label = err != null ? err.text : L.t("\uD83D\uDCD6 Read these %d together", texts.size());
        add(CardStyle.card(this, prefs, false, label, null, 0, 0), last.bounds.left, last.row.bottom, 0, 0, false, v -> {
            if (!pending.add(key)) return;
            Translator.Context one = prefs.contextFor(name);
            one.recent = recentLines();
            work.execute(() -> {
                try {
                    translator.readTogether(texts, one);
                } catch (Translator.TranslateException e) {
                    Translator.Result r = new Translator.Result();
                    r.text = "\u26A0 " + e.getMessage();
                    results.put(key, r);
                }
                pending.remove(key);
                main.post(this::render);
            });
        });
    }

    /** Translates a typed draft into their language in the background. */
    private void translateDraft(ScreenReader.Chat c) {
        String draft = ScreenReader.boxText(c.entry);
        String name = chatName;
        Translator.Context ctx = prefs.contextFor(name);
        if (draft.isEmpty() || draft.equals(draftAsked) || Translator.alreadyIn(draft, ctx.theirLang, ctx.myLang)) return;
        draftAsked = draft;
        ctx.recent = recentLines();
        work.execute(() -> {
            String out;
            try {
                out = translator.translate(draft, true, name, ctx).text;
            } catch (Translator.TranslateException e) {
                out = "\u26A0 " + e.getMessage();
            }
            draftResult = new String[] {draft, out};
            main.post(this::render);
        });
    }

    /** The draft's translation above the entry; a tap puts it in the entry. */
    private void draftCard(ScreenReader.Chat c) {
        String[] d = draftResult;
        if (d == null || !d[0].equals(ScreenReader.boxText(c.entry))) return;
        add(CardStyle.card(this, prefs, true, d[1], null, 0, 0, L.t("tap to use")),
                c.entryBounds.left, c.entryBounds.top, c.entryBounds.width(), 0, true, v -> {
                    if (d[1].startsWith("\u26A0")) return;
                    Bundle args = new Bundle();
                    args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, d[1]);
                    c.entry.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);
                    prefs.addSent(chatName, d[0], d[1]);
                    lastOut = new String[] {d[0], d[1], chatName, newestOwnText(c)};
                    draftResult = null;
                    render();
                });
    }

    private static String newestOwnText(ScreenReader.Chat c) {
        String last = "";
        for (ScreenReader.Msg m : c.messages) if (m.outgoing && !m.voice) last = m.text;
        return last;
    }

    /** When the user sent an edited translation, learns the word they changed. */
    private void learnFromSent(ScreenReader.Chat c) {
        String[] o = lastOut;
        if (o == null || !o[2].equals(c.name)) return;
        String sent = newestOwnText(c);
        if (sent.equals(o[3])) return;
        lastOut = null;
        if (Prefs.normText(sent).equals(Prefs.normText(o[1]))) return;
        String[] changed = Translator.changedWords(o[1], sent);
        if (changed == null) return;
        String name = c.name;
        prefs.addSent(name, o[0], sent);
        String mine = Languages.get(prefs.myLang()).name, theirs = Languages.get(prefs.langFor(name)).name;
        work.execute(() -> {
            try {
                Translator.EditWord e = translator.learnEdit(o[0], o[1], sent, mine, theirs);
                if (e.keep) prefs.setWord(name, e.from, e.to, true);
            } catch (Translator.TranslateException e) {
                Log.i("learn edit: " + e.getMessage());
            }
        });
    }

    /** Once a chat shows a few of their messages, notes how they write and their dialect. */
    private void guessStyle(ScreenReader.Chat c) {
        String name = c.name;
        if (!prefs.useClaude() || !prefs.chat(name).style.isEmpty() || guessed.contains(name)) return;
        List<String> lines = new ArrayList<>();
        for (ScreenReader.Msg m : c.messages) if (!m.outgoing && !m.voice) lines.add(m.text);
        if (lines.size() < 4) return;
        guessed.add(name);
        List<Profiles.Profile> ids = Profiles.forLang(prefs.langFor(name));
        work.execute(() -> {
            try {
                Translator.Guess g = translator.guessDialect(lines, ids);
                Prefs.Chat s = prefs.chat(name);
                s.style = g.style;
                if (s.profile.isEmpty() && !g.profile.isEmpty() && g.confidence >= 0.5) s.profile = g.profile;
                prefs.saveChat(name, s);
                main.post(this::refresh);
            } catch (Translator.TranslateException e) {
                Log.i("guess: " + e.getMessage());
            }
        });
    }

    /** The round button above the send control that opens this chat's menu. */
    private void fab(ScreenReader.Chat c) {
        int size = dp(CardStyle.fabDp(prefs));
        TextView f = new TextView(this);
        f.setText("\uD83C\uDF10");
        f.setTextSize(size / getResources().getDisplayMetrics().density / 2.2f);
        f.setGravity(Gravity.CENTER);
        f.setContentDescription(L.t("Translation settings for this chat"));
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(prefs.myColor());
        f.setBackground(bg);
        int x = c.sendBounds.isEmpty() ? c.entryBounds.right : c.sendBounds.centerX();
        int top = c.sendColumnBusy.isEmpty() ? c.entryBounds.top : c.sendColumnBusy.top;
        String name = chatName;
        add(f, x - size / 2, top - size - dp(8), size, size, false, v -> startActivity(
                new Intent(this, ChatMenuActivity.class).putExtra("chat", name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
    }

    /** Adds one overlay view at screen position x, y (its bottom edge at y when above). */
    private void add(View v, int x, int y, int w, int h, boolean above, View.OnClickListener tap) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                w > 0 ? w : WindowManager.LayoutParams.WRAP_CONTENT, h > 0 ? h : WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.LEFT | (above ? Gravity.BOTTOM : Gravity.TOP);
        lp.x = x;
        lp.y = above ? getResources().getDisplayMetrics().heightPixels - y : y;
        if (tap != null) v.setOnClickListener(tap);
        else lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        try {
            wm.addView(v, lp);
            shown.add(v);
        } catch (RuntimeException e) {
            Log.e("overlay", e);
        }
    }

    private void clear() {
        for (View v : shown) {
            try { wm.removeView(v); } catch (RuntimeException ignored) {}
        }
        shown.clear();
    }

    private int dp(float v) { return CardStyle.dp(this, v); }
}
