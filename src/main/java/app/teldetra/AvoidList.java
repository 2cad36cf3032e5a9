/*
 * Builds the avoided-words panel from Prefs.avoidWords on each call to show, clearing the target
 * layout first so repeated calls replace the panel. Entries switched on and not hidden are listed
 * newest first. Tapping one calls setAvoid(term, false), and the add button calls setAvoid(word,
 * true); each then runs onChange, which the caller uses to re-render.
 */
package app.teldetra;

import android.app.Activity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * The "words I never use" panel: the avoided words, newest first, struck through in red.
 * Tapping a word allows it again; the field below adds a new one. {@code onChange} runs after
 * every change so the caller can re-render.
 */
final class AvoidList {

    /**
     * Render the panel into {@code body}: the list, the hint line and the add-a-word input.
     * {@code hideTerms} lists keys to leave out of this list.
     */
    static void show(Activity act, Prefs p, LinearLayout body, Set<String> hideTerms, Runnable onChange) {
        body.removeAllViews();
        Ui ui = new Ui(act, body);
        ui.heading(L.t("\uD83D\uDEAB Words I never use (all chats)"));
        JSONObject aw = p.avoidWords();
        List<JSONObject> list = new ArrayList<>();
        java.util.Iterator<String> it = aw.keys();
        while (it.hasNext()) {
            String k = it.next();
            JSONObject e = aw.optJSONObject(k);
            // An entry without an on flag counts as on; a null hideTerms hides nothing, and
            // hideTerms is matched against the keys, not the term text.
            if (e != null && e.optBoolean("on", true)
                    && (hideTerms == null || !hideTerms.contains(k))) list.add(e);
        }
        // Descending by t, so the newest comes first; a missing t reads as 0 and sorts last.
        Collections.sort(list, (a, b) -> Long.compare(b.optLong("t"), a.optLong("t")));
        for (JSONObject e : list) {
            String term = e.optString("term");
            android.text.SpannableString s = new android.text.SpannableString(term);
            // The spans cover the term alone; the marker prefix added below stays unstyled.
            s.setSpan(new android.text.style.StrikethroughSpan(), 0, term.length(), 0);
            s.setSpan(new android.text.style.ForegroundColorSpan(0xFFDC2626), 0, term.length(), 0);
            TextView tv = ui.text("", 15);
            tv.setText(android.text.TextUtils.concat("\uD83D\uDEAB ", s));
            tv.setPadding(0, ui.dp(6), 0, ui.dp(6));
            tv.setContentDescription(L.t("%s, never used. Tap to allow it again.", term));
            tv.setOnClickListener(v -> {
                // Uses the entry's term field rather than its map key, and redraws nothing itself;
                // that is left to onChange.
                p.setAvoid(term, false);
                onChange.run();
            });
        }
        // The note depends on whether any entry survived the filtering, not on the raw map.
        ui.note(!list.isEmpty()
                ? L.t("Tap a word to allow it again. These are kept out of your translations in every chat, here and in Chrome.")
                : L.t("Words you add here are kept out of your translations in every chat, here and in Chrome."));
        EditText add = ui.field(L.t("Add a word, e.g. parce"), "", false, false);
        ui.button(L.t("Never use this word"), v -> {
            String w = add.getText().toString().trim();
            // Blank or whitespace-only input is ignored, and the field is not cleared here.
            if (w.isEmpty()) return;
            p.setAvoid(w, true);
            onChange.run();
        });
    }

    private AvoidList() {}
}
