/*
 * Checks Translator's static helpers: which words an edit changed, and whether text already needs
 * no translation.
 */
package app.teldetra;

import static org.junit.Assert.*;

import org.junit.Test;

public class TranslatorTest {
    @Test public void anEditKeepsOnlyTheChangedWords() {
        // Case, accents and the final period are ignored, leaving the two differing phrases; a
        // repeat, a punctuation-only change and a full rewrite all give null.
        assertArrayEquals(new String[] {"la casa", "el depa"},
                Translator.changedWords("Te veo mañana en la casa.", "te veo manana en el depa"));
        assertNull(Translator.changedWords("ok", "ok ok"));
        assertNull(Translator.changedWords("hola amigo", "Hola, amigo!"));
        assertNull(Translator.changedWords("a b c d e f g", "h i j k l m n"));
    }

    @Test public void textAlreadyInTheirLanguageIsNotTranslated() {
        assertTrue(Translator.alreadyIn("\uD83D\uDE02 123", "en", "es"));
        assertFalse(Translator.alreadyIn("привет, как дела", "en", "ru"));
        assertTrue(Translator.alreadyIn("hello there", "en", "ru"));
        assertFalse(Translator.alreadyIn("hello привет", "en", "ru"));
        assertTrue(Translator.alreadyIn("see you tomorrow at the beach", "en", "es"));
        assertFalse(Translator.alreadyIn("nos vemos mañana en la playa", "en", "es"));
    }
}
