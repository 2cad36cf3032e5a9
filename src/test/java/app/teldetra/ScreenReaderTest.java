/*
 * Feeds ScreenReader accessibility node trees built by Stands and checks what it reads out of a
 * chat screen and what its dump shows in place of text.
 */
package app.teldetra;

import static org.junit.Assert.*;

import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenReaderTest {
    @Test public void aChatScreenIsReadIntoNameDraftAndMessages() {
        // The leading ">" makes "bye" an outgoing row on the right with a status icon, while
        // "hola" stays incoming, so two messages come back in screen order.
        ScreenReader.Chat c = ScreenReader.read(Stands.chat("Ana", "see you", "hola", ">bye"));
        assertEquals("Ana", c.name);
        assertEquals("see you", ScreenReader.boxText(c.entry));
        assertEquals(2, c.messages.size());
        assertEquals("hola", c.messages.get(0).text);
        assertFalse(c.messages.get(0).outgoing);
        assertTrue(c.messages.get(1).outgoing);
    }

    @Test public void aTimeWithANarrowSpaceIsNoMessage() {
        AccessibilityNodeInfo root = Stands.node(null, null, "android.widget.FrameLayout", null, 0, 0, 1080, 2000);
        AccessibilityNodeInfo list = Stands.node(root, "list", "android.widget.ListView", null, 0, 200, 1080, 1800);
        AccessibilityNodeInfo row = Stands.node(list, null, "android.widget.LinearLayout", null, 0, 220, 1080, 340);
        // The row's only text is a clock time written with a narrow space; the reader takes no
        // message from it, and the dump labels it [time] instead of showing it.
        Stands.node(row, null, "android.widget.TextView", "9:05\u202fPM", 30, 230, 560, 300);
        Stands.node(root, "entry", "android.widget.EditText", "", 20, 1850, 940, 1950).setEditable(true);
        assertTrue(ScreenReader.read(root).messages.isEmpty());
        assertTrue(ScreenReader.dump(root), ScreenReader.dump(root).contains(" text=[time]"));
    }
}
