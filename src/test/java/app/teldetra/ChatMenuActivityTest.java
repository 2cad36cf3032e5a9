/*
 * Drives ChatMenuActivity for the chat "Ana" and checks that its controls write through Prefs. A
 * saved style and notes change the next translation's prefix, and the word panels switch my words
 * and avoided words on and off.
 */
package app.teldetra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatMenuActivityTest {
    private Prefs p;

    @Before public void setUp() throws Exception {
        p = Stands.prefs();
    }

    /**
     * Builds and sets up the activity with the chat in the "chat" extra, and returns its content
     * view for Stands.find to search.
     */
    private static View open(String chat) {
        Activity a = Robolectric.buildActivity(ChatMenuActivity.class,
                new Intent().putExtra("chat", chat)).setup().get();
        return a.findViewById(android.R.id.content);
    }

    @Test public void savedSettingsChangeTheNextTranslation() throws Exception {
        Translator t = new Translator(p);
        // Before saving, the translation's bracket prefix names the Colombian style; after saving
        // mx it must name mx.dialect.
        assertTrue(t.translate("see you", true, "Ana", p.contextFor("Ana")).text.startsWith("[Colombian"));
        View menu = open("Ana");
        Profiles.Profile mx = Profiles.get("mx", "es");
        // The spinner position is the profile's index plus one, so position 0 is not a profile.
        Stands.find(menu, "Style (dialect and slang)", Spinner.class).setSelection(Profiles.forLang("es").indexOf(mx) + 1);
        Stands.find(menu, "Your notes about this person", EditText.class).setText("my cousin");
        // Runs the main looper's queued tasks so the selection is delivered before Save is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        Stands.find(menu, "Save", Button.class).performClick();
        assertEquals("mx", p.chat("Ana").profile);
        assertEquals("my cousin", p.contextFor("Ana").notes);
        assertTrue(t.translate("see you", true, "Ana", p.contextFor("Ana")).text.startsWith("[" + mx.dialect));
    }

    @Test public void theWordListsAreEdited() {
        p.addSlang("Ana", Collections.singletonList(new String[] {"chévere", "great"}));
        View menu = open("Ana");
        Stands.find(menu, "Your word, e.g. babe", EditText.class).setText("babe");
        Stands.find(menu, "Always say, e.g. mi amor", EditText.class).setText("mi amor");
        Stands.find(menu, "Always use these words", Button.class).performClick();
        assertTrue(p.myWords().toString(), p.myWords().toString().contains("mi amor"));
        // Tapping the row switches the word off and redraws the panel, so its text must be gone.
        Stands.find(menu, "\u270D\uFE0F babe \u2192 mi amor", View.class).performClick();
        assertFalse(Stands.texts(menu).contains("babe \u2192"));

        // Tapping a notebook entry marks its term avoided; tapping a "🚫" row switches it back.
        Stands.find(menu, "chévere = great", View.class).performClick();
        assertTrue(p.avoided("chévere"));
        Stands.find(menu, "Add a word, e.g. parce", EditText.class).setText("parce");
        Stands.find(menu, "Never use this word", Button.class).performClick();
        assertTrue(p.avoided("parce"));
        Stands.find(menu, "\uD83D\uDEAB parce", View.class).performClick();
        assertFalse(p.avoided("parce"));
    }
}
