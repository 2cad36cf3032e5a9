/*
 * Builds a screen by appending native views, one per call, to a single root LinearLayout, so the
 * order of calls is the order on screen. Each builder creates a widget, gives it density-scaled
 * padding through dp, adds it to root and returns it so the caller can update it later. The static
 * helpers map stored ids to list positions, falling back to position 0, and give the tone options
 * for a language. They also rebuild spinner adapters, whose item text always passes through
 * L.all first.
 */
package app.teldetra;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Builds screens out of native views, adding each one to the root layout. */
final class Ui {

    /**
     * Parallel to GENDER_LABELS: the id at index i is shown with the label at index i, and the
     * empty id at index 0 is the fallback that genderIndex returns.
     */
    static final String[] GENDER_IDS   = {"", "m", "f"};
    static final String[] GENDER_LABELS ={"Not set", "A man", "A woman"};

    /**
     * The long and short slang labels list the same three choices in the same order, so one index
     * selects a pair.
     */
    static final String[] SLANG_LABELS ={
        "Friendly: a little everyday slang",
        "Plain: no slang",
        "Like them: use their own slang"};
    static final String[] SLANG_SHORT ={"Friendly", "Plain", "Like them"};

    final Activity           activity;
    /**
     * The container that every builder in this class appends to.
     */
    final LinearLayout       root;

    Ui(Activity a, LinearLayout root) { this.activity = a; this.root = root; }

    /**
     * Converts density-independent units to whole pixels, for example 14 at density 2.0 gives 28.
     */
    int dp(float v) {
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Built on text(), so the view is already in root; this only restyles it.
     */
    TextView title(String s) {
        TextView t = text(s, 22);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, dp(4), 0, dp(4));
        return t;
    }

    TextView heading(String s) {
        TextView t = text(s, 17);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, dp(22), 0, dp(4));
        return t;
    }

    /**
     * The base for title, heading, note and label; setTextSize with one argument takes scaled
     * pixels.
     */
    TextView text(String s, float sizeSp) {
        TextView t = new TextView(activity);
        t.setText(s);
        t.setTextSize(sizeSp);
        t.setPadding(0, dp(3), 0, dp(3));
        root.addView(t);
        return t;
    }

    TextView note(String s) {
        TextView t = text(s, 13.5f);
        t.setAlpha(0.75f);
        return t;
    }

    Button button(String s, View.OnClickListener l) {
        Button b = new Button(activity);
        b.setText(s);
        b.setAllCaps(false);
        b.setOnClickListener(l);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        p.topMargin = dp(4);
        root.addView(b, p);
        return b;
    }

    Switch toggle(String label, boolean on, CompoundButton.OnCheckedChangeListener l) {
        Switch s = new Switch(activity);
        s.setText(label);
        s.setTextSize(15.5f);
        // The checked state is set before the listener is attached, so the initial value does not
        // reach the listener.
        s.setChecked(on);
        s.setPadding(0, dp(8), 0, dp(8));
        s.setOnCheckedChangeListener(l);
        root.addView(s, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return s;
    }

    EditText field(String hint, String initial, boolean password, boolean multiline) {
        EditText e = new EditText(activity);
        e.setHint(hint);
        e.setText(initial);
        // When both password and multiline are true, password wins and the field stays
        // single-line.
        if (password) e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        else if (multiline) { e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES); e.setMinLines(3); }
        else e.setInputType(InputType.TYPE_CLASS_TEXT);
        root.addView(e, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return e;
    }

    Spinner spinner(List<String> items, int selected, OnPick onPick) {
        Spinner s = new Spinner(activity);
        ArrayAdapter<String> a = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, L.all(items));
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(a);
        // The selection is clamped to the list: 7 with three items becomes 2, and a negative value
        // becomes 0. With an empty list the result is also 0.
        s.setSelection(Math.max(0, Math.min(selected, items.size() - 1)));
        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The first onItemSelected callback is dropped, so onPick only hears later changes;
            // the flag is per listener and is not reset by setItems.
            private boolean first = true;
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                if (first) { first = false; return; }   // ignore the programmatic first selection
                onPick.pick(pos);
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        root.addView(s, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return s;
    }

    TextView label(String s) {
        TextView t = text(s, 15);
        t.setPadding(0, dp(12), 0, dp(2));
        return t;
    }

    /** The grouped box — one tinted rounded container that holds a stack of related rows. */
    LinearLayout box() {
        LinearLayout b = new LinearLayout(activity);
        b.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0x223B5BDB);
        bg.setCornerRadius(dp(14));
        b.setBackground(bg);
        b.setPadding(dp(14), dp(10), dp(14), dp(12));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        p.topMargin = dp(10);
        root.addView(b, p);
        return b;
    }

    /**
     * A settings row: glyph, title, value text under it, and a chevron for taps.
     * Returns the value view so the caller can render the live state into it.
     */
    TextView row(String glyph, String title, String state, View.OnClickListener tap) {
        LinearLayout r = new LinearLayout(activity);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setMinimumHeight(dp(64));
        r.setPadding(dp(4), dp(10), dp(4), dp(10));

        TypedValue tv = new TypedValue();
        // The ripple background is applied only if the theme resolves selectableItemBackground;
        // otherwise the row stays plain but still clickable.
        if (activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true))
            r.setBackgroundResource(tv.resourceId);
        r.setClickable(true);
        r.setOnClickListener(tap);

        TextView g = new TextView(activity);
        g.setText(glyph);
        g.setTextSize(22);
        g.setGravity(Gravity.CENTER);
        // The glyph and chevron are hidden from accessibility so that screen readers announce only
        // the title and value.
        g.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        r.addView(g, new LinearLayout.LayoutParams(dp(44), WRAP_CONTENT));

        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(8), 0, dp(8), 0);
        TextView t = new TextView(activity);
        t.setText(title);
        t.setTextSize(16.5f);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        col.addView(t);
        TextView v = new TextView(activity);
        v.setText(state);
        v.setTextSize(13.5f);
        v.setAlpha(0.7f);
        v.setMaxLines(2);
        v.setEllipsize(TextUtils.TruncateAt.END);
        // An empty or null state hides the value line; a caller that later writes text into the
        // returned view must make it visible again.
        if (state == null || state.isEmpty()) v.setVisibility(View.GONE);
        col.addView(v);
        r.addView(col, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        TextView chev = new TextView(activity);
        chev.setText("›");
        chev.setTextSize(24);
        chev.setAlpha(0.4f);
        chev.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        r.addView(chev);

        root.addView(r, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return v;
    }

    void divider() {
        View d = new View(activity);
        d.setBackgroundColor(0x22888888);
        // The height is at least one pixel: at density 0.5, dp(0.7f) rounds to 0 and the max keeps
        // a 1px line.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, Math.max(1, dp(0.7f)));
        p.leftMargin = dp(52);
        root.addView(d, p);
    }

    /** Tone options for the given language (“vos” is offered for Spanish only). */
    static String[] toneIds(String own) {
        if ("es".equals(own)) return new String[]{"match", "tu", "usted", "vos"};
        return new String[]{"match", "tu", "usted"};
    }
    static String[] toneLabels(String own) {
        if ("es".equals(own)) return new String[]{"Match how they write", "tú", "usted", "vos"};
        if ("en".equals(own)) return new String[]{"Match how they write", "Casual", "Polite"};
        return new String[]{"Match how they write", "Informal", "Formal / polite"};
    }

    /**
     * A null or unknown id matches nothing, because equals(null) is false, so position 0 is
     * returned.
     */
    static int genderIndex(String id) {
        for (int i = 0; i < GENDER_IDS.length; i++) if (GENDER_IDS[i].equals(id)) return i;
        return 0;
    }
    static int slangIndex(String id) {
        for (int i = 0; i < Prefs.SLANG_IDS.length; i++) if (Prefs.SLANG_IDS[i].equals(id)) return i;
        return 0;
    }
    /**
     * Looks the id up in the list for that language, so "vos" gives 3 for "es" and falls back to 0
     * for any other code.
     */
    static int toneIndex(String own, String toneId) {
        String[] ids = toneIds(own);
        for (int i = 0; i < ids.length; i++) if (ids[i].equals(toneId)) return i;
        return 0;
    }

    /** Replaces a spinner's items, localized, and keeps the selection in range. */
    static void setItems(Spinner s, List<String> items, int selected) {
        ArrayAdapter<String> a = new ArrayAdapter<String>(s.getContext(),
                android.R.layout.simple_spinner_item, L.all(items));
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(a);
        s.setSelection(Math.max(0, Math.min(selected, items.size() - 1)));
    }

    /** The picker's labels: flag, name in the UI language and, if it differs, the language's own name. */
    static List<String> languageNames() {
        List<String> out = new ArrayList<String>();
        for (Languages.Lang l : Languages.ALL) {
            String nameInUi = L.lang(l.code);
            // For example, a language whose name in the UI language differs from its own name
            // shows both, joined by " · "; when the two match ignoring case, only one is shown.
            out.add(l.flag + " " + nameInUi +
                    (l.own.equalsIgnoreCase(nameInUi) ? "" : " · " + l.own));
        }
        return out;
    }

    /**
     * Receives the adapter position, which follows the order of the items list passed in.
     */
    interface OnPick { void pick(int position); }
}
