/*
 * Runs ChatService under Robolectric against fake WhatsApp windows from Stands.chat, and checks
 * what it draws in s.shown. Those views include translation cards for their messages and drafts, a
 * combined reading, voice-note cards, the menu button and the age refusal. It also checks what the
 * service learns into Prefs from an edited sent message and from four incoming messages. Results
 * appear later, so tests poll with Stands.await. Each test creates the service on its first show
 * and destroys it afterwards.
 */
package app.teldetra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Pair;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import app.teldetra.voice.VoiceFolder;

import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsResult;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatServiceTest {
    private ChatService s;
    private Prefs prefs;

    @Before public void setUp() throws Exception {
        prefs = Stands.prefs();
        Stands.retryAgeCheck();
    }

    @After public void tearDown() {
        Stands.resetAgeSignals();
        // The service exists only if the test called show, so only then is it destroyed.
        if (s != null) s.onDestroy();
    }

    /**
     * The service is created and connected once per test. Later calls only swap the root node and
     * send a content-changed event from the WhatsApp package.
     */
    private void show(AccessibilityNodeInfo root) {
        if (s == null) {
            s = Robolectric.buildService(ChatService.class).create().get();
            s.onServiceConnected();
        }
        shadowOf(s).setRootInActiveWindow(root);
        AccessibilityEvent e = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        e.setPackageName("com.whatsapp");
        s.onAccessibilityEvent(e);
    }

    /**
     * All text of every shown overlay view, joined for contains checks.
     */
    private String overlay() {
        StringBuilder sb = new StringBuilder();
        for (View v : s.shown) sb.append(Stands.texts(v));
        return sb.toString();
    }

    /**
     * Returns the first shown view whose text contains the string; the error lists everything
     * shown.
     */
    private View shownWith(String text) {
        for (View v : s.shown) if (Stands.texts(v).contains(text)) return v;
        throw new AssertionError(text + " not in " + overlay());
    }

    @Test public void theirMessageGetsATranslationCard() throws Exception {
        show(Stands.chat("Ana", "", "hola, ¿qué tal tu día?"));
        // The expected card is the message behind a bracketed description of the English target
        // style.
        Stands.await(() -> overlay().contains("[natural, everyday English (American unless the user's notes say otherwise)] hola, ¿qué tal tu día?"));
    }

    /** Types a draft, waits for its card and taps it; returns the text put in the entry. */
    private String useDraft(String draft) throws Exception {
        AccessibilityNodeInfo root = Stands.chat("Ana", draft, "hola");
        show(root);
        Stands.await(() -> overlay().contains("] " + draft));
        shownWith(draft).performClick();
        // The first action performed on the entry node must be ACTION_SET_TEXT, and its
        // CharSequence argument is the text the card put in.
        Pair<Integer, Bundle> set = shadowOf(s.chat.entry).getPerformedActionsWithArgs().get(0);
        assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, (int) set.first);
        return set.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString();
    }

    @Test public void draftIsTranslatedIntoTheEntry() throws Exception {
        // The result is the draft behind a bracket naming Spanish, the default theirLang.
        assertTrue(useDraft("see you tomorrow at the beach").matches("\\[.*Spanish.*\\] see you tomorrow at the beach"));
    }

    @Test public void theDraftFollowsTheChatsNewLanguage() throws Exception {
        show(Stands.chat("Ana", "see you soon", "hola"));
        Stands.await(() -> overlay().contains("Spanish") && overlay().contains("] see you soon"));
        Prefs.Chat c = prefs.chat("Ana");
        c.lang = "fr";
        // Saving "fr" for the chat and refreshing on another thread must redraw the same draft's
        // card in French.
        prefs.saveChat("Ana", c);
        new Thread(s::refresh).start();
        Stands.await(() -> overlay().contains("French") && overlay().contains("] see you soon"));
    }

    @Test public void anEditedTranslationTeachesTheWord() throws Exception {
        String out = useDraft("see you tomorrow at the beach");
        // The new window holds a line passed with a ">" prefix, where "tomorrow" was edited to
        // "mañana". The service must learn that word into myWords.
        show(Stands.chat("Ana", "", "hola", ">" + out.replace("tomorrow", "mañana")));
        Stands.await(() -> prefs.myWords().length() > 0);
        assertTrue(prefs.myWords().toString(), prefs.myWords().toString().contains("mañana"));
    }

    @Test public void severalOfTheirMessagesAreReadTogether() throws Exception {
        show(Stands.chat("Ana", "", "oye", "mañana vamos a la playa", "llevo las chelas"));
        // Three of their messages in a row offer a combined reading, and tapping it must give a
        // card starting "📖 [".
        Stands.await(() -> overlay().contains("Read these 3 together"));
        shownWith("Read these 3 together").performClick();
        Stands.await(() -> overlay().contains("\uD83D\uDCD6 ["));
    }

    @Test public void aVoiceNoteShowsItsStoredTranslationOrWhyItCant() throws Exception {
        // A stored 7000 ms note for Ana sits beside voice bubbles of 0:07 and 0:12. The first tap
        // must show the stored translation, the second the warning that no voice notes folder was
        // chosen.
        prefs.addVoice("Ana", "hola amor", "hello love", "es", 7000, 0, "Ana");
        show(Stands.chat("Ana", "", "\uD83C\uDFA40:07", "\uD83C\uDFA40:12"));
        Stands.await(() -> overlay().contains("\uD83C\uDFA4 Translate"));
        shownWith("\uD83C\uDFA4 Translate").performClick();
        Stands.await(() -> overlay().contains("hello love"));
        shownWith("\uD83C\uDFA4 Translate").performClick();
        Stands.await(() -> overlay().contains("\u26A0 Open Chatelo \u2192 Voice & photos and choose WhatsApp's voice notes folder first."));
    }

    /** A voice notes folder holding one note of the size a test sets; a listing waits while gate is shut. */
    public static class Notes extends ContentProvider {
        static volatile long size;
        static final CountDownLatch gate = new CountDownLatch(1);
        static volatile int listings;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            listings++;
            try { gate.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
            MatrixCursor c = new MatrixCursor(cols);
            c.addRow(new Object[] {"PTT-1.opus", "PTT-1.opus", "audio/ogg", System.currentTimeMillis(), size});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String sel, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String sel, String[] args) { return 0; }
    }

    @Test public void aNewVoiceNoteIsTakenOnlyOnceItsSizeHoldsOverATick() throws Exception {
        Robolectric.setupContentProvider(Notes.class, "com.android.externalstorage.documents");
        VoiceFolder.onPicked(RuntimeEnvironment.getApplication(),
                DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:WhatsApp Voice Notes"));
        prefs.put("voiceAuto", true);
        Notes.size = 1000;
        show(Stands.chat("Ana", "", "hola"));
        // The first scan is held, as a long transcription holds the worker, while ticks go on.
        Stands.await(() -> Notes.listings > 0);
        // Three 2-second ticks pass on the main looper while the first scan is held.
        for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Notes.size = 2000;
        // The note's size is changed to 2000 before the held listing is released.
        Notes.gate.countDown();
        // The sleep gives the released listing time to finish before the check that no
        // speech-model warning has appeared yet.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(overlay(), overlay().contains("speech model"));
        // Each poll advances 2 seconds. The note must be taken, and fail for lack of a speech
        // model, only after its size has held across ticks.
        Stands.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return overlay().contains("\u26A0 The speech model isn't downloaded yet.");
        });
    }

    @Test public void theirWayOfWritingIsGuessedFromFourMessages() throws Exception {
        show(Stands.chat("Ana", "", "oye", "qué más pues", "todo bien parce", "nos vemos"));
        // After four messages, a guessed style must be saved on the chat and quote "nos vemos".
        Stands.await(() -> !prefs.chat("Ana").style.isEmpty());
        assertTrue(prefs.chat("Ana").style, prefs.chat("Ana").style.contains("nos vemos"));
    }

    @Test public void fabOpensTheChatMenu() throws Exception {
        show(Stands.chat("Ana", "", "hola"));
        // Every shown view with a content description is clicked. One of them must start
        // ChatMenuActivity with "Ana" in its chat extra.
        for (View v : s.shown) if (v.getContentDescription() != null) v.performClick();
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatMenuActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("Ana", i.getStringExtra("chat"));
    }

    @Test public void aBlockedAccountGetsOnlyTheRefusal() throws Exception {
        // An age upper bound of 15 is queued, so the overlay must hold exactly one view, the
        // refusal, and no card for the draft or the message.
        AgeSignalsManagerFactory.create(RuntimeEnvironment.getApplication())
                .setNextAgeSignalsResult(AgeSignalsResult.builder().setAgeUpper(15).build());
        show(Stands.chat("Ana", "hello there", "hola, ¿qué tal tu día?"));
        Stands.await(() -> overlay().contains(AgeGate.NOT_AVAILABLE));
        assertEquals(1, s.shown.size());
    }
}
