/*
 * Turns the card preferences in Prefs into Android views and sizes. Pickers use parallel id, name
 * and value arrays, with indexOf mapping a stored value back to its position. card and quote both
 * go through one private builder. It picks colors from the style, sender and night mode, layers
 * the background, and packs the text, an optional suffix and extra lines into a single TextView.
 * Given a bubble's width and height, it fits the card to that bubble with auto-sized text instead
 * of the fixed size from textSp.
 */
package app.teldetra;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The translation card's looks (Subtle: a card with a colored edge; Bold: solid color), its
 *  colors, size and opacity, the FAB size, and the card views built from them. */
public final class CardStyle {

    /**
     * Each name array lines up by index with its id or value array: COLOR_NAMES[i] names
     * COLORS[i], and likewise for the style, size, opacity and FAB arrays, so an entry added to
     * one needs its partner added to the other.
     */
    public static final String[] COLOR_NAMES = {
        "Blue", "Violet", "Teal", "Orange", "Pink", "Gray",
    };
    public static final int[] COLORS = {
        0xFF2563EB, 0xFF7C3AED, 0xFF0D9488, 0xFFEA580C, 0xFFDB2777, 0xFF475569,
    };

    public static final String[] STYLE_IDS = {
        "subtle", "bold",
    };
    public static final String[] STYLE_NAMES = {
        "Subtle (dark card, colored edge)", "Bold (solid color)",
    };

    public static final String[] SIZE_IDS = {
        "fit", "small", "medium", "large",
    };
    public static final String[] SIZE_NAMES = {
        "Fit inside the bubble", "Small (cards can grow)",
        "Medium (cards can grow)", "Large (cards can grow)",
    };

    /** Card opacity, percent. */
    public static final int[] OPACITY = {70, 80, 90, 100};
    public static final String[] OPACITY_NAMES = {
        "70%", "80%", "90%", "100% (solid)",
    };

    public static final String[] FAB_IDS = {"small", "medium", "large"};
    public static final String[] FAB_NAMES = {"Small", "Medium", "Large"};

    /** Index of {@code v} in {@code ids}, or 0 when absent. */
    public static int indexOf(String[] ids, String v) {
        // Falls back to 0, the first option, for a null or unknown value, so a stale stored id
        // shows as the first choice.
        for (int i = 0; i < ids.length; i++) if (ids[i].equals(v)) return i;
        return 0;
    }

    /** Index of {@code v} in {@code vals}, or 0 when absent. */
    public static int indexOf(int[] vals, int v) {
        // Same fallback: indexOf(OPACITY, 85) gives 0, the 70% entry.
        for (int i = 0; i < vals.length; i++) if (vals[i] == v) return i;
        return 0;
    }

    static int dp(Context c, float v) {
        // Rounds to whole pixels: at density 2.75, 10 dp gives 27.5, rounded to 28.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /** {@code argb} with its alpha set to {@code percent} percent. */
    static int withAlpha(int argb, int percent) {
        // Percent is scaled to 0–255 and rounded: 80 gives 204 (0xCC), and 70 gives 178.5, rounded
        // to 179.
        int a = Math.round(percent * 255f / 100f);
        // Keeps the low 24 color bits and puts the new alpha in the top byte.
        return (argb & 0x00FFFFFF) | ((a & 0xFF) << 24);
    }

    static boolean night(Context c) {
        // Tests only the night bits of uiMode, so its other flags do not change the answer.
        return (c.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean fit(Prefs p) {
        return "fit".equals(p.cardSize());
    }

    /** Text size per the chosen card size. */
    static float textSp(Prefs p) {
        // Any value other than small or large, fit included, gets the medium size.
        switch (p.cardSize()) {
            case "small":  return 13.5f;
            case "large":  return 17.5f;
            default:       return 15.5f;    // medium
        }
    }

    /** A translation card; {@code lines} are extra "a = b" lines shown below the text. */
    public static View card(android.content.Context c, Prefs p, boolean mine, String text,
                            java.util.List<String[]> lines, int maxW, int maxH) {
        return card(c, p, mine, text, lines, maxW, maxH, null);
    }

    /** The card. {@code suffix}, when set, follows the text, smaller and in the muted color. */
    public static View card(android.content.Context c, Prefs p, boolean mine, String text,
                            java.util.List<String[]> lines, int maxW, int maxH, String suffix) {
        // Passes 17 sp as the largest auto-size; quote passes 15 and drops lines and suffix.
        return card(c, p, mine, text, lines, maxW, maxH, suffix, 17);
    }

    /** A quoted message as a card, with a smaller largest auto-size. */
    public static View quote(android.content.Context c, Prefs p, boolean mine, String text,
                             int maxW, int maxH) {
        return card(c, p, mine, text, null, maxW, maxH, null, 15);
    }

    /** When {@code maxW} and {@code maxH} are both positive the card fits a bubble of that
     *  height and its text auto-sizes up to {@code autoMax} sp; otherwise the text uses the chosen
     *  card size. */
    private static View card(android.content.Context c, Prefs p, boolean mine, String text,
                             java.util.List<String[]> lines, int maxW, int maxH, String suffix,
                             int autoMax) {
        // The sender's color: myColor for the user's own messages, theirColor otherwise.
        int senderColor = mine ? p.myColor() : p.theirColor();
        int op      = p.cardOpacity();
        boolean bold = "bold".equals(p.cardStyle());
        boolean night = night(c);

        int bg, edge, fg;                    // edge: the muted color of the label and suffix
        // Bold fills the card with the sender's color at the chosen opacity and writes white;
        // Subtle keeps a neutral body picked by night mode and shows the sender's color only in
        // the edge bar and label.
        if (bold) {
            bg   = withAlpha(senderColor, op);
            edge = 0xE6FFFFFF;
            fg   = 0xFFFFFFFF;
        } else {
            bg   = withAlpha(night ? 0xFF1B2229 : 0xFFF7F9FB, op);
            fg   = night ? 0xFFF1F5F9 : 0xFF111827;
            edge = night ? 0xCCE2E8F0 : 0xB3111827;
        }

        // Independent of the fit preference: the card is fitted only when the caller passes
        // positive bounds.
        boolean fit = maxW > 0 && maxH > 0;
        int r = dp(c, 10);

        LinearLayout outer = new LinearLayout(c);
        outer.setOrientation(LinearLayout.VERTICAL);
        android.graphics.drawable.GradientDrawable back = new android.graphics.drawable.GradientDrawable();
        back.setColor(bg);
        back.setCornerRadius(r);
        if (bold) {
            outer.setBackground(back);
        } else {
            // Subtle: the card body over a bar of the sender's color, showing as a left edge.
            android.graphics.drawable.GradientDrawable bar = new android.graphics.drawable.GradientDrawable();
            bar.setColor(senderColor);
            bar.setCornerRadius(r);
            // Layer 0 is the full-size sender bar and layer 1 the body drawn over it; insetting
            // layer 1 by 4 dp on the left leaves a 4 dp strip of the bar visible.
            android.graphics.drawable.LayerDrawable ld = new android.graphics.drawable.LayerDrawable(
                    new android.graphics.drawable.Drawable[] {bar, back});
            ld.setLayerInset(1, dp(c, 4), 0, 0, 0);         // push the body clear of the bar
            outer.setBackground(ld);
        }
        // Subtle's left padding is 11 dp against Bold's 8, and it includes the 4 dp bar; fitted
        // cards cut top and bottom padding to 2 dp.
        outer.setPadding(bold ? dp(c, 8) : dp(c, 11),
                         dp(c, fit ? 2 : 5),
                         dp(c, 8),
                         dp(c, fit ? 2 : 6));
        outer.setGravity(Gravity.CENTER_VERTICAL);
        outer.setElevation(dp(c, bold ? 3 : 1));
        // Fitted cards never show the label, even with the labels preference on.
        if (p.flag("labels", false) && !fit) {
            TextView label = new TextView(c);
            label.setText(mine ? L.t("YOU WROTE")
                                : L.lang(p.myLang()).toUpperCase(L.locale()));
            // In Bold the label takes the muted white; in Subtle it takes the sender's color.
            label.setTextColor(bold ? edge : senderColor);
            label.setTextSize(10);
            label.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            label.setLetterSpacing(0.06f);
            outer.addView(label);
        }

        TextView tv = new TextView(c);
        // Suffix and extra lines ride inside the text, so the card stays one view.
        boolean withExtras = lines != null && !lines.isEmpty();
        CharSequence body;
        // Plain text is used as is when there is nothing to append.
        if (!withExtras && suffix == null) body = text;
        else {
            android.text.SpannableStringBuilder sb = new android.text.SpannableStringBuilder(text);
            if (suffix != null) {
                // Two en spaces before it; no-break spaces inside so it doesn't wrap apart.
                int ss = sb.length();
                sb.append("\u2002\u2002").append(suffix.replace(' ', '\u00A0'));
                // The size and color spans start before the two en spaces, so the gap shrinks
                // along with the suffix.
                sb.setSpan(new android.text.style.RelativeSizeSpan(0.72f), ss,
                        sb.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(new android.text.style.ForegroundColorSpan(edge), ss,
                        sb.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Each extra line smaller and italic.
            for (String[] l : (withExtras ? lines : new java.util.ArrayList<String[]>())) {
                int s = sb.length();
                // Each extra line starts after a newline and a marker, and its spans cover that
                // newline and marker too.
                sb.append("\n\uD83D\uDCAC ").append(l[0]).append(" = ").append(l[1]);
                sb.setSpan(new android.text.style.RelativeSizeSpan(0.82f), s, sb.length(),
                        android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.ITALIC), s,
                        sb.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            body = sb;
        }
        tv.setText(body);
        tv.setTextColor(fg);
        tv.setIncludeFontPadding(false);
        tv.setLineSpacing(0, 1.05f);
        if (fit) {
            // Fill the bubble's height, centered, shrinking the text down to 9sp as needed.
            int mh = Math.max(1, maxH - dp(c, 4));
            // The width follows the card, not maxW; maxW only decides whether fitting applies.
            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mh));
            tv.setGravity(Gravity.CENTER_VERTICAL);
            // Auto-sizing runs from 9 sp up to autoMax in 1 sp steps; text too long even at 9 sp
            // is cut with an ellipsis at the end.
            tv.setAutoSizeTextTypeUniformWithConfiguration(
                    9, autoMax, 1, android.util.TypedValue.COMPLEX_UNIT_SP);
            tv.setEllipsize(android.text.TextUtils.TruncateAt.END);
        } else {
            tv.setTextSize(textSp(p));
        }
        outer.addView(tv);
        return outer;
    }

    /** The FAB button's size in dp, per the chosen size. */
    public static int fabDp(Prefs p) {
        // Any value other than small or large, medium included, gives 48 dp.
        switch (p.fabSize()) {
            case "small":  return 40;
            case "large":  return 56;
            default:       return 48;       // medium
        }
    }

    private CardStyle() {}
}
