/*
 * Builds one chat's settings screen in code and saves the form only when Save is tapped. The chat
 * name from the "chat" intent extra keys every Prefs read and write. Language, profile and tone
 * live in one-element arrays that the spinner callbacks write into. Changing the language calls
 * fillStyle, which rebuilds the profile and tone spinners and clears picks the new language lacks.
 * The voice note history and slang notebook are drawn into their own boxes so each can be redrawn
 * alone, and slang taps take effect at once rather than through Save.
 */
package app.teldetra;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import app.teldetra.voice.VoiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Settings for one chat: their language, style, tone, your notes about them,
 * plus this chat's word list, translated voice notes and slang notebook.
 */
public class ChatMenuActivity extends Activity {
    private Prefs prefs;
    private Spinner profileSpin, toneSpin;

    // Form state of the chat we edit (read by the spinner listeners)
    private final String[] lang = {""}, profile = {""}, tone = {""};
    /**
     * Profiles offered for the current language, in spinner order minus the Default entry at
     * position 0, so spinner index i maps to shownProfiles.get(i - 1).
     */
    private final List<Profiles.Profile> shownProfiles = new ArrayList<>();
    private String[] shownTones = new String[0];

    /**
     * Reads the saved chat once into the form; every edit below stays in local state until Save
     * writes it back.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        L.init(this);

        prefs = new Prefs(this);
        String extra = getIntent().getStringExtra("chat");
        // A missing extra still yields a name, so the screen opens but edits a chat stored under
        // "(chat)".
        String chat = extra == null ? "(chat)" : extra;
        Prefs.Chat saved = prefs.chat(chat);
        lang[0] = saved.lang;
        profile[0] = saved.profile;
        tone[0] = saved.tone;

        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        final Ui ui = new Ui(this, root);
        root.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(16));
        scroll.addView(root);
        setContentView(scroll);
        setTitle(L.t("Translating with %s", chat));

        ui.heading(L.t("This chat"));
        // The language they write in; "" follows the default
        ui.label(L.t("They write in"));
        List<String> langOps = new ArrayList<>();
        langOps.add(L.t("Default (%s)", L.lang(prefs.theirLang())));
        langOps.addAll(Ui.languageNames());
        // Index 0 is the Default entry, so a stored language sits one past its Languages position;
        // an empty code selects Default.
        int langSel = saved.lang.isEmpty() ? 0 : Languages.indexOf(saved.lang) + 1;
        ui.spinner(langOps, langSel, which -> {
            String code = which == 0 ? "" : Languages.ALL.get(which - 1).code;
            // A new language resets profile and tone
            if (!code.equals(lang[0])) {
                lang[0] = code;
                profile[0] = ""; tone[0] = "";
                // Refills both style spinners for the new language, or for the default language
                // when the code is empty.
                fillStyle();
            }
        });

        ui.label(L.t("Style (dialect and slang)"));
        profileSpin = ui.spinner(new ArrayList<>(), 0,
                which -> profile[0] = which == 0 ? "" : shownProfiles.get(which - 1).id);
        ui.label(L.t("Call them"));
        toneSpin = ui.spinner(new ArrayList<>(), 0,
                which -> tone[0] = which == 0 ? "" : shownTones[which - 1]);
        // Must run after both spinners exist, since it fills them and sets their selection from
        // the saved profile and tone.
        fillStyle();

        // How your own messages sound in this chat
        ui.label(L.t("How your messages sound"));
        List<String> slangOps = new ArrayList<>();
        int defaultSlang = Ui.slangIndex(prefs.defaultSlang());
        slangOps.add(L.t("Default (%s)", L.t(Ui.SLANG_SHORT[defaultSlang])));
        slangOps.addAll(Arrays.asList(Ui.SLANG_LABELS));
        // "" = use the default level
        String[] slang = {saved.slang};
        // A stored value that isn't a known level opens on Default; otherwise it sits one past its
        // index in the level list.
        ui.spinner(slangOps, Prefs.slangLevel(saved.slang)
                        ? Ui.slangIndex(saved.slang) + 1 : 0,
                which -> slang[0] = which == 0 ? "" : Prefs.SLANG_IDS[which - 1]);

        ui.label(L.t("Your notes about this person"));
        final EditText noteField = ui.field(L.t("e.g. My girlfriend's cousin from Medell\u00edn, we joke a lot, she calls me \"mor\""),
                saved.notes, false, true);

        ui.label(L.t("They are"));
        // The spinner has no Default entry, so positions map straight onto GENDER_IDS.
        final String[] gender = {saved.gender};
        ui.spinner(Arrays.asList(Ui.GENDER_LABELS), Ui.genderIndex(saved.gender),
                g -> gender[0] = Ui.GENDER_IDS[g]);

        ui.label(L.t("How they write"));
        final EditText styleField = ui.field(L.t("Chatelo fills this in after a few of their messages"),
                saved.style, false, true);
        styleField.setMinLines(2);

        // The listener does nothing; the switch is read only on Save, where checked means the chat
        // is not off.
        Switch translateToggle = ui.toggle(L.t("Translate this chat"),
                !saved.off, (switchView, on) -> {});

        ui.button(L.t("Save"), v -> {
            Prefs.Chat a = prefs.chat(chat);
            a.lang = lang[0];
            a.profile = profile[0];
            a.tone = tone[0];
            a.slang = slang[0];
            a.gender = gender[0];
            // The style text is trimmed, but the notes are saved exactly as typed.
            a.style = styleField.getText().toString().trim();
            a.notes = noteField.getText().toString();
            a.off = !translateToggle.isChecked();
            prefs.saveChat(chat, a);
            // A running service picks up the new settings at once; without one, no other part is
            // told.
            if (ChatService.instance != null) ChatService.instance.refresh();
            Toast.makeText(this, L.t("Saved."), Toast.LENGTH_SHORT).show();
            finish();
        });

        // This chat's own word list
        LinearLayout wordsBox = new LinearLayout(this);
        wordsBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(wordsBox);
        MyWordsList.show(this, prefs, wordsBox, chat);

        // Voice notes translated in this chat, newest first
        List<JSONObject> notes = prefs.voiceNotesFor(chat);
        ui.heading(L.t("\ud83c\udfa4 Voice notes")
                + (notes.isEmpty() ? "" : " (" + notes.size() + ")"));
        // Finishes even when no service or voice handler is running, in which case nothing is
        // translated.
        ui.button(L.t("Translate the latest voice note"), v -> {
            if (ChatService.instance != null && ChatService.instance.voice() != null)
                ChatService.instance.voice().translateLatest();
            finish();
        });
        if (notes.isEmpty()) {
            ui.note(L.t("Voice notes you translate in this chat show up here, newest first, so you can read them again."));
        } else {
            // Only the newest few at first, the rest on request
            LinearLayout notesBox = new LinearLayout(this);
            notesBox.setOrientation(LinearLayout.VERTICAL);
            root.addView(notesBox);
            // Five notes at first; its Show all button redraws this box with no limit.
            showVoiceNotes(notesBox, notes, 5);
        }

        // The slang notebook: terms explained in this chat; tapping one
        // toggles avoiding it in every chat
        LinearLayout slangBox = new LinearLayout(this);
        slangBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(slangBox);
        showSlang(slangBox, chat, 10);

        ui.heading(L.t("Something wrong in this chat?"));
        ui.button(L.t("Share debug info"), v -> MainActivity.shareDebug(this));
        ui.note(L.t("Debug info has the app's log and the layout of this WhatsApp screen. It never includes message text or names."));
    }

    // Shows up to `shown` voice notes, with a button for the rest
    private void showVoiceNotes(LinearLayout box, List<JSONObject> notes, int shown) {
        // Clears the box first, so a call with a larger limit replaces the list rather than
        // appending to it.
        box.removeAllViews();
        Ui ui = new Ui(this, box);
        // Each note's "en" text gets the user's language flag, and its "es" text gets the flag of
        // its stored "lang", which defaults to "es".
        final String mine = prefs.myLang();
        for (int i = 0; i < notes.size() && i < shown; i++) {
            JSONObject n = notes.get(i);
            // Relative times such as minutes ago, switching to a date once the note is more than a
            // week old.
            String d = DateUtils.getRelativeDateTimeString(this, n.optLong("at"),
                    DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0).toString();
            TextView h = ui.note("\uD83C\uDFA4 " + VoiceManager.duration(n.optLong("dur"))
                    + " \u00B7 " + d);
            if (i > 0) h.setPadding(0, ui.dp(14), 0, ui.dp(2));
            ui.text(Languages.get(mine).flag + " " + n.optString("en"), 16).setTextIsSelectable(true);
            String them = n.optString("es");
            // Skipped when both texts match, so a note that needed no translation shows once.
            if (!them.equals(n.optString("en")))
                ui.note(Languages.get(n.optString("lang", "es")).flag + " " + them)
                        .setTextIsSelectable(true);
        }
        // Integer.MAX_VALUE lifts the limit, and the redraw then drops this button because the
        // size is never above it.
        if (notes.size() > shown)
            ui.button(L.t("Show all %d", notes.size()),
                    v -> showVoiceNotes(box, notes, Integer.MAX_VALUE));
    }

    /**
     * Redraws the notebook for this chat with the first `shown` terms, followed by the avoid list
     * for words outside it.
     */
    private void showSlang(LinearLayout box, String chat, int shown) {
        box.removeAllViews();
        Ui ui = new Ui(this, box);
        List<JSONObject> notes = prefs.slangFor(chat);
        ui.heading(L.t("\ud83d\udcd2 Slang notebook")
                + (notes.isEmpty() ? "" : " (" + notes.size() + ")"));
        // Avoid keys of every term in the notebook, shown or not
        Set<String> terms = new HashSet<>();
        if (notes.isEmpty()) {
            ui.note(L.t("Slang and regional words Claude explains in their messages collect here, newest first. (Needs Claude and \"Explain slang\" on.)"));
        } else {
            ui.note(L.t("Tap a word to cross it out: your messages will never use it, in any chat. Tap it again to allow it."));
            for (int i = 0; i < notes.size(); i++) {
                JSONObject o = notes.get(i);
                final String t = o.optString("term");
                // Collected before the limit check, so terms hidden behind Show all still count as
                // in the notebook.
                terms.add(Prefs.avoidKey(t));
                if (i >= shown) continue;  // the rest come with "Show all"
                final boolean banned = prefs.avoided(t);
                SpannableStringBuilder row = new SpannableStringBuilder();
                row.append(t);
                // Bolded while row holds only the term, so the span covers the term and not the
                // meaning appended next.
                row.setSpan(new StyleSpan(Typeface.BOLD), 0, row.length(), 0);
                String meaning = o.optString("meaning");
                if (!meaning.isEmpty()) row.append(" = ").append(meaning);
                int times = o.optInt("n", 1);  // how often it came up (default 1)
                // A term seen once shows no count; one seen three times gets a suffix with 3.
                if (times > 1) row.append("  \u00D7").append(String.valueOf(times));
                if (banned) {  // crossed out in red: never used, in any chat
                    row.setSpan(new StrikethroughSpan(), 0, t.length(), 0);
                    row.setSpan(new ForegroundColorSpan(0xFFDC2626), 0, t.length(), 0);
                    row.append("  \uD83D\uDEAB");
                }
                TextView v = ui.text("", 15);
                v.setText(row);
                v.setPadding(0, ui.dp(6), 0, ui.dp(6));
                v.setContentDescription(banned ? L.t("%s, crossed out. Tap to allow it again.", t)
                        : L.t("%s. Tap to never use it.", t));
                // Flips the state captured when this row was drawn, then redraws with the same
                // limit so the row shows its new state.
                v.setOnClickListener(d -> { prefs.setAvoid(t, !banned); showSlang(box, chat, shown); });
            }
            if (notes.size() > shown)
                ui.button(L.t("Show all %d", notes.size()),
                        v -> showSlang(box, chat, Integer.MAX_VALUE));
        }
        // Avoided words outside this notebook; the callback redraws the notebook
        LinearLayout avoidBox = new LinearLayout(this);
        avoidBox.setOrientation(LinearLayout.VERTICAL);
        box.addView(avoidBox);
        // Receives every notebook key, shown or not, so it lists only avoided words outside the
        // notebook; its changes redraw this whole box.
        AvoidList.show(this, prefs, avoidBox, terms, () -> showSlang(box, chat, shown));
    }

    /**
     * Rebuilds the profile and tone spinners for the chosen language, or the default one when the
     * chat has none, and brings the form state in line with what is offered.
     */
    private void fillStyle() {
        String l = lang[0].isEmpty() ? prefs.theirLang() : lang[0];
        shownProfiles.clear();
        shownProfiles.addAll(Profiles.forLang(l));
        List<String> ops = new ArrayList<>();
        ops.add(L.t("Default (%s)", Profiles.get(prefs.defaultProfile(l), l)));
        int sel = 0;
        for (int i = 0; i < shownProfiles.size(); i++) {
            ops.add(shownProfiles.get(i).toString());
            if (shownProfiles.get(i).id.equals(profile[0])) sel = i + 1;
        }
        // A profile the new list lacks is dropped; for example, after a language switch an id from
        // the old language becomes "" rather than being saved.
        if (sel == 0) profile[0] = "";
        Ui.setItems(profileSpin, ops, sel);

        shownTones = Ui.toneIds(l);
        // Labels are read by the same index as shownTones, so spinner entry i + 1 is tone
        // shownTones[i].
        String[] names = Ui.toneLabels(l);
        ops = new ArrayList<>();
        ops.add(L.t("Default"));
        sel = 0;
        for (int i = 0; i < shownTones.length; i++) {
            ops.add(names[i]);
            if (shownTones[i].equals(tone[0])) sel = i + 1;
        }
        if (sel == 0) tone[0] = "";
        Ui.setItems(toneSpin, ops, sel);
    }

}
