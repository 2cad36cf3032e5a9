package app.teldetra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsResult;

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
        if (s != null) s.onDestroy();
    }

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

    private String overlay() {
        StringBuilder sb = new StringBuilder();
        for (View v : s.shown) sb.append(Stands.texts(v));
        return sb.toString();
    }

    private View shownWith(String text) {
        for (View v : s.shown) if (Stands.texts(v).contains(text)) return v;
        throw new AssertionError(text + " not in " + overlay());
    }

    @Test public void theirMessageGetsATranslationCard() throws Exception {
        show(Stands.chat("Ana", "", "hola, ¿qué tal tu día?"));
        Stands.await(() -> overlay().contains("[natural, everyday English (American unless the user's notes say otherwise)] hola, ¿qué tal tu día?"));
    }

    /** Types a draft, waits for its card and taps it; returns the text put in the entry. */
    private String useDraft(String draft) throws Exception {
        AccessibilityNodeInfo root = Stands.chat("Ana", draft, "hola");
        show(root);
        Stands.await(() -> overlay().contains("] " + draft));
        shownWith(draft).performClick();
        Pair<Integer, Bundle> set = shadowOf(s.chat.entry).getPerformedActionsWithArgs().get(0);
        assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, (int) set.first);
        return set.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString();
    }

    @Test public void draftIsTranslatedIntoTheEntry() throws Exception {
        assertTrue(useDraft("see you tomorrow at the beach").matches("\\[.*Spanish.*\\] see you tomorrow at the beach"));
    }

    @Test public void theDraftFollowsTheChatsNewLanguage() throws Exception {
        show(Stands.chat("Ana", "see you soon", "hola"));
        Stands.await(() -> overlay().contains("Spanish") && overlay().contains("] see you soon"));
        Prefs.Chat c = prefs.chat("Ana");
        c.lang = "fr";
        prefs.saveChat("Ana", c);
        new Thread(s::refresh).start();
        Stands.await(() -> overlay().contains("French") && overlay().contains("] see you soon"));
    }

    @Test public void anEditedTranslationTeachesTheWord() throws Exception {
        String out = useDraft("see you tomorrow at the beach");
        show(Stands.chat("Ana", "", "hola", ">" + out.replace("tomorrow", "mañana")));
        Stands.await(() -> prefs.myWords().length() > 0);
        assertTrue(prefs.myWords().toString(), prefs.myWords().toString().contains("mañana"));
    }

    @Test public void severalOfTheirMessagesAreReadTogether() throws Exception {
        show(Stands.chat("Ana", "", "oye", "mañana vamos a la playa", "llevo las chelas"));
        Stands.await(() -> overlay().contains("Read these 3 together"));
        shownWith("Read these 3 together").performClick();
        Stands.await(() -> overlay().contains("\uD83D\uDCD6 ["));
    }

    @Test public void aVoiceNoteShowsItsStoredTranslationOrWhyItCant() throws Exception {
        prefs.addVoice("Ana", "hola amor", "hello love", "es", 7000, 0, "Ana");
        show(Stands.chat("Ana", "", "\uD83C\uDFA40:07", "\uD83C\uDFA40:12"));
        Stands.await(() -> overlay().contains("\uD83C\uDFA4 Translate"));
        shownWith("\uD83C\uDFA4 Translate").performClick();
        Stands.await(() -> overlay().contains("hello love"));
        shownWith("\uD83C\uDFA4 Translate").performClick();
        Stands.await(() -> overlay().contains("\u26A0 Open Chatelo \u2192 Voice & photos and choose WhatsApp's voice notes folder first."));
    }

    @Test public void theirWayOfWritingIsGuessedFromFourMessages() throws Exception {
        show(Stands.chat("Ana", "", "oye", "qué más pues", "todo bien parce", "nos vemos"));
        Stands.await(() -> !prefs.chat("Ana").style.isEmpty());
        assertTrue(prefs.chat("Ana").style, prefs.chat("Ana").style.contains("nos vemos"));
    }

    @Test public void fabOpensTheChatMenu() throws Exception {
        show(Stands.chat("Ana", "", "hola"));
        for (View v : s.shown) if (v.getContentDescription() != null) v.performClick();
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatMenuActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("Ana", i.getStringExtra("chat"));
    }

    @Test public void aBlockedAccountGetsOnlyTheRefusal() throws Exception {
        AgeSignalsManagerFactory.create(RuntimeEnvironment.getApplication())
                .setNextAgeSignalsResult(AgeSignalsResult.builder().setAgeUpper(15).build());
        show(Stands.chat("Ana", "hello there", "hola, ¿qué tal tu día?"));
        Stands.await(() -> overlay().contains(AgeGate.NOT_AVAILABLE));
        assertEquals(1, s.shown.size());
    }
}
