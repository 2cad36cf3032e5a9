/*
 * Builds one chat's "my words" panel from Prefs.myWords on each call to show, clearing the target
 * layout first so repeated calls replace the panel. The chat's entries that are switched on are
 * listed newest first; tapping one switches it off, and the two fields below add a new choice.
 * Each change redraws the panel.
 */
package app.teldetra;

import android.app.Activity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/** The words the user always wants in one chat's translations, as "from → to" rows. */
final class MyWordsList {

    static void show(Activity act, Prefs p, LinearLayout body, String chat) {
        body.removeAllViews();
        Ui ui = new Ui(act, body);
        ui.heading(L.t("\u270D\uFE0F My words in this chat"));
        JSONObject words = p.myWords();
        List<JSONObject> list = new ArrayList<>();
        for (Iterator<String> it = words.keys(); it.hasNext(); ) {
            JSONObject e = words.optJSONObject(it.next());
            if (e != null && e.optBoolean("on", true) && chat.equals(e.optString("chat"))) list.add(e);
        }
        Collections.sort(list, (a, b) -> Long.compare(b.optLong("t"), a.optLong("t")));
        for (JSONObject e : list) {
            String from = e.optString("from"), to = e.optString("to");
            TextView tv = ui.text("\u270D\uFE0F " + from + " \u2192 " + to, 15);
            tv.setPadding(0, ui.dp(6), 0, ui.dp(6));
            tv.setContentDescription(L.t("%1$s becomes %2$s. Tap to stop using it.", from, to));
            tv.setOnClickListener(v -> {
                p.setWord(chat, from, to, false);
                show(act, p, body, chat);
            });
        }
        ui.note(!list.isEmpty()
                ? L.t("Tap a word to stop using it. Your translations in this chat always use these words.")
                : L.t("Words you change in a translation before sending are learned here, or add your own."));
        EditText from = ui.field(L.t("Your word, e.g. babe"), "", false, false);
        EditText to = ui.field(L.t("Always say, e.g. mi amor"), "", false, false);
        ui.button(L.t("Always use these words"), v -> {
            String f = from.getText().toString().trim(), t = to.getText().toString().trim();
            if (f.isEmpty() || t.isEmpty()) return;
            p.setWord(chat, f, t, true);
            show(act, p, body, chat);
        });
    }

    private MyWordsList() {}
}
