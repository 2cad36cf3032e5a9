/*
 * Turns the accessibility node tree of the foreground window into a Chat snapshot: the compose
 * entry, the message list, the messages and voice notes in each list row, the header name,
 * selection state, the send control and small clickables above it. read gathers all nodes once
 * with collect, then picks the entry and the largest list-like container in one pass and returns
 * null for layouts that do not fit a chat. Next it finds send, derives the name and selection
 * state, and walks each direct child of the list as one row to build Msg objects. It ends with
 * findSendColumnBusy, which uses the row nodes gathered during that walk. boxText and typedText
 * separate real draft text from hints and placeholders, and dump renders the tree with most text
 * reduced to its length.
 */
package app.teldetra;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Reads the message list and compose entry of the top window, by the
 * view ids and layout classes the messaging apps actually use.
 */
public final class ScreenReader {

    /** The compose entry plus the message list, if both are present. */
    public static final class Chat {
        /**
         * Package name of the root node, or "" when the root reports none.
         */
        public String pkg;
        /** Text bubbles and voice notes in on-screen order. */
        public final List<Msg> messages = new ArrayList<>();
        /** Compose entry: id "entry" when present, else the first editable
         * EditText. */
        public AccessibilityNodeInfo entry;
        /** On-screen bounds of the compose entry. */
        public final Rect entryBounds = new Rect();
        /** On-screen bounds of the biggest list-like container. */
        public final Rect listBounds = new Rect();
        /** On-screen bounds of the send control, if present. */
        public final Rect sendBounds = new Rect();
        /** Bounds of any small clickable control in the column above the
         * send control. Empty when nothing occupies that column. */
        public final Rect sendColumnBusy = new Rect();
        /** The chat header title; "(chat)" when none was found, "" in
         * selection mode without one. */
        public String name;
        /** Voice-note rows seen by the reader. */
        public int voiceRows;
        /** Selection mode: an action bar or a selection counter is visible. */
        public boolean selecting;
        /** Only a message-like compose field was found, with no list. */
        public boolean composeOnly;
    }

    /** One message or voice note as read from the screen. */
    public static final class Msg {
        /**
         * Set from a status node in the row or from the bubble's lane; a text Msg in a voice row
         * copies the voice note's side instead.
         */
        public boolean outgoing;
        /**
         * True only on the Msg that read creates per voice row, whose text is always "".
         */
        public boolean voice;
        public String text;
        /**
         * For text, the text node's bounds; for a voice note, the union of its voice controls, or
         * the whole row when none had usable bounds.
         */
        public final Rect bounds = new Rect();
        /** The quoted-reply preview inside this bubble, if any. */
        public String quote;
        /**
         * Bounds of the longest quote text, the one copied into quote.
         */
        public final Rect quoteBounds = new Rect();
        /** The whole quote band (quote frame plus the preview text). */
        public final Rect quoteBox = new Rect();
        /** "You" as the quote's author = a reply to your own message. */
        public boolean quoteMine;
        /** Timestamp inside the bubble. */
        public String time;
        /**
         * Union of the row's date and status node bounds; copied only when a date text was found.
         */
        public final Rect timeBounds = new Rect();
        /** Bounds of the whole list row holding this message. */
        public final Rect row = new Rect();
        /** A text node that shares its row with a voice note. */
        public boolean inVoice;
        /** Voice-note duration in seconds, or -1. */
        public int voiceSec = -1;
        /** Bounds of the voice note's duration and waveform/seek controls. */
        public final Rect voiceWave = new Rect();
        /** The text found in a voice row when it contains letters and is
         * longer than three characters. */
        public String transcript;
    }

    /** Matches a "you" quote author across the supported languages. */
    private static final Pattern QUOTE_YOU = Pattern.compile(
            "(?i)^(you|t[uú]|voc[eê]|vous|du|voi|jij|ty|вы|ты)$");

    /** Send and voice-record button labels across languages. */
    private static final Pattern SEND = Pattern.compile(
            "(?i)^(send|enviar|voice message|record voice message"
                    + "|mensaje de voz|grabar mensaje de voz|envoyer|senden|invia|enviar mensagem)$");

    /** Voice-note duration text, e.g. "0:40". */
    private static final Pattern DURATION = Pattern.compile("^\\s*\\d{1,2}:\\d{2}\\s*$");
    /** Bare numeric label, read as a selection counter rather than a chat
     * name. */
    private static final Pattern COUNT = Pattern.compile("^\\d{1,4}$");
    /** Selection-toolbar action button names. */
    private static final Pattern SELECT_ACTIONS = Pattern.compile(
            "(?i)^(reply|star|unstar|delete|copy|forward|pin|unpin|info|edit|report"
                    + "|responder|destacar|eliminar|borrar|copiar|reenviar|fijar"
                    + "|desfijar|editar|reportar)$");
    /** Timestamp inside a bubble, e.g. "21:42". */
    private static final Pattern TIME = Pattern.compile(
            "^\\s*\\d{1,2}[:.]\\d{2}(\\s*[ap]\\.?\\s*m\\.?)?\\s*$", Pattern.CASE_INSENSITIVE);

    /** Delivery-status and relative-date labels that must never be taken
     * for message text. Whole-string matches only, so real message text
     * that merely contains such a word still counts. */
    private static final Pattern UI_STATUS = Pattern.compile(
            "(?i)^(seen|seen by .*|seen \\d+\\s*\\w* ago|delivered|sent|read"
                    + "|sending.*|failed|not delivered|tap to retry|you sent.*"
                    + "|active now|active \\d+\\s*\\w* ago|typing.*|edited|reply|like|liked a message|reacted .*"
                    + "|visto|entregado|enviado|le[ií]do|editado|responder|me gusta"
                    + "|today|yesterday|hoy|ayer|(mon|tue|wed|thu|fri|sat|sun)[a-z]*,?\\s+\\d{1,2}[:.]\\d{2}.*)$");

    /** Voice-note accessibility labels across the supported languages. */
    private static final Pattern VOICE = Pattern.compile(
            "voice message|voice note|play|reproducir|mensaje de voz|nota de voz|audio",
            Pattern.CASE_INSENSITIVE);

    /** Hints that identify a compose-like field when an app has no usable
     * resource id. */
    private static final Pattern MESSAGE_HINT = Pattern.compile(
            "(?i)"
                    + "message|reply|caption|comment|mensaje|responder|respuesta"
                    + "|leyenda|comentario");

    /** Placeholder texts of compose fields ("Type a message", "Mensaje…").
     * Anchored, so real text that merely contains the word "message" is
     * not matched. */
    static final Pattern PLACEHOLDER = Pattern.compile(
            "(?iu)^(?:(?:type|write|send|enter|escribe|escribir|enviar|envía"
                    + "|envia|añade|añadir|add)\\s+)?(?:(?:a|an|un|una)\\s+)?"
                    + "(?:(?:signal|rcs|sms|text|chat|secret|encrypted)\\s+)?"
                    + "(?:message|messages|mensaje|mensajes|mensaje de texto"
                    + "|mensaje sms|reply|respuesta|responder|caption|comment"
                    + "|comentario|leyenda|chat|aa|nachricht|messaggio|mensagem"
                    + "|bericht|сообщение)\\s*(?:\\.\\.\\.|…)?$");

    /** UI labels that the dump may show verbatim. */
    private static final Pattern UI_WORDS = Pattern.compile(
            "(?i)^(read|delivered|sent|pending|you|play voice message|pause voice message"
                    + "|voice message|voice call|video call|more options|navigate up"
                    + "|attach|camera|emoji|send|message|type a message|stickers|gif"
                    + "|reply|forward|edited|today|yesterday)$");

    /** True when the node's view id ends with ":id/<suffix>". */
    private static boolean idEndsWith(AccessibilityNodeInfo node, String suffix) {
        // The ":id/" prefix makes this a whole-name match, so "pkg:id/conversation_list" does not
        // end with ":id/list"; read therefore tests that id separately.
        String id = node.getViewIdResourceName();
        return id != null && id.endsWith(":id/" + suffix);
    }

    /** The view-id name without its package prefix. */
    static String idOf(AccessibilityNodeInfo n) {
        String id = n.getViewIdResourceName();
        // Returning "" for a missing id lets callers use equals and contains without null checks.
        if (id == null) return "";
        int at = id.indexOf(":id/");
        // For "com.x:id/send" this gives "send"; an id without ":id/" is returned whole.
        return at >= 0 ? id.substring(at + 4) : id;
    }

    /** True when the view's class name ends with the given simple name. */
    static boolean isClass(AccessibilityNodeInfo n, String simple) {
        // A suffix test, so "EditText" also accepts "AppCompatEditText" and "ListView" accepts
        // "ExpandableListView".
        CharSequence c = n.getClassName();
        return c != null && c.toString().endsWith(simple);
    }

    /** Index of the message whose band [tops, bottoms] best overlaps [t, b],
     * skipping those flagged in `prefer`; -1 when [t, b] is empty or taller
     * than 60% of screenH, or nothing overlaps. */
    static int messageAt(int[] tops, int[] bottoms, boolean[] prefer,
            int t, int b, int screenH) {
        // An empty band or one taller than 60% of the screen returns -1 at once, so a row-sized
        // probe never matches every message.
        if (b <= t || b - t > 0.60d * screenH) return -1;

        int best = -1;
        int bestOverlap = 0;
        // Example: tops {0,100}, bottoms {100,200}, t=80, b=150, screenH 1000: the overlap with 0
        // is 20 and with 1 is 50, so the result is 1.
        for (int i = 0; i < tops.length; i++) {
            if (prefer[i]) continue;
            int overlap = Math.min(b, bottoms[i]) - Math.max(t, tops[i]);
            // The comparison is strict, so ties keep the earlier index, and an index with zero or
            // negative overlap never wins because bestOverlap starts at 0.
            if (overlap > bestOverlap) {
                best = i;
                bestOverlap = overlap;
            }
        }
        return best;
    }

    /** Reads the chat or returns null when the window is not one. */
    public static Chat read(AccessibilityNodeInfo root) {
        if (root == null) return null;
        Chat chat = new Chat();
        // getPackageName is checked for null before toString.
        chat.pkg = root.getPackageName() == null ? "" : root.getPackageName().toString();

        // One collect feeds every scan below.
        List<AccessibilityNodeInfo> nodes = new ArrayList<>();
        // collect stops below depth 40 and after about 3000 nodes, so on a very large tree nodes
        // late in depth-first order are absent from every scan here.
        collect(root, nodes, 0);

        // ONE pass: the compose entry, the message list (largest list-like
        // container by area), and every selection-toolbar action.
        List<AccessibilityNodeInfo> selActions = new ArrayList<>();
        AccessibilityNodeInfo firstEditable = null;
        AccessibilityNodeInfo biggest = null;
        int bestArea = 0;
        for (AccessibilityNodeInfo n : nodes) {
            // A visible node whose id contains "action_mode" marks selection by itself, with no
            // toolbar check.
            if (idOf(n).contains("action_mode")
                    && n.isVisibleToUser()) {
                chat.selecting = true;
            }
            // Short single-word action labels only.
            CharSequence sd = n.getContentDescription();
            // Only descriptions under 20 characters are tested, so long labels that begin with an
            // action word are never collected.
            if (sd != null && sd.length() < 20
                    && SELECT_ACTIONS.matcher(sd.toString().trim()).matches()) {
                selActions.add(n);
            }
            // Assignment repeats on each match, so the last "entry" node in walk order wins, while
            // firstEditable keeps the first plain EditText.
            if (idEndsWith(n, "entry")) {
                chat.entry = n;
            } else if (firstEditable == null && n.isEditable()
                    && isClass(n, "EditText")) {
                firstEditable = n;     // layout-type fallback, last resort
            }
            // The message list: a list class or id, or a scrollable,
            // non-editable container with more than one child.
            if (isClass(n, "ListView") || isClass(n, "RecyclerView")
                    || idEndsWith(n, "list") || idEndsWith(n, "conversation_list")
                    || (n.isScrollable() && !n.isEditable()
                            && n.getChildCount() > 1)) {
                // Strict > keeps the earlier of two equally large candidates; a zero-area node is
                // never picked.
                Rect listRect = new Rect();
                n.getBoundsInScreen(listRect);
                int area = listRect.width() * listRect.height();
                if (area > bestArea) {
                    biggest = n;
                    bestArea = area;
                }
            }
        }
        if (chat.entry == null) chat.entry = firstEditable;
        // With neither an "entry" id nor an editable EditText, the window is rejected.
        if (chat.entry == null) return null;       // not a chat screen
        // entryBounds must be filled before findSend, which places send relative to it.
        chat.entry.getBoundsInScreen(chat.entryBounds);
        findSend(chat, nodes);
        // Outside WhatsApp the entry must not sit in the upper half of the
        // list.
        if (!Apps.isWhatsApp(chat.pkg) && biggest != null) {
            // Example: a list with top 200 and height 1600 has its midpoint at 1000, so an entry
            // whose top is 900 rejects the window.
            Rect brRect = new Rect();
            biggest.getBoundsInScreen(brRect);
            if (chat.entryBounds.top < brRect.top + brRect.height() / 2) {
                return null;
            }
        }
        if (biggest == null) {
            // Compose-only screen: accepted only when the field is a real
            // message entry.
            if (!looksLikeMessageBox(chat.entry)) return null;
            // composeOnly marks the only path that returns without list bounds, name or messages.
            chat.composeOnly = true;
            return chat;
        }

        // listBounds must be set here, since the toolbar test, the name scan and the row walk all
        // measure against it.
        biggest.getBoundsInScreen(chat.listBounds);
        // The toolbar must sit above the list and carry at least three
        // distinct action labels.
        HashSet<String> actionLabels = new HashSet<>();
        // Each action counts only if it is visible, non-empty and ends at most 4 px below the list
        // top.
        for (AccessibilityNodeInfo b : selActions) {
            Rect br = new Rect();
            b.getBoundsInScreen(br);
            if (!br.isEmpty()
                    && br.bottom <= chat.listBounds.top + 4
                    && b.isVisibleToUser()) {
                // selActions holds only nodes with a non-null description, so this is safe to
                // dereference; lowercasing makes "Reply" and "reply" one label toward the three
                // needed.
                actionLabels.add(b.getContentDescription().toString().trim()
                        .toLowerCase(Locale.ROOT));
            }
        }
        if (actionLabels.size() >= 3) {
            chat.selecting = true;
        }
        // Name: the WhatsApp header id, else the first short text above
        // the list.
        for (AccessibilityNodeInfo n : nodes) {
            // The first node with this header id and any text wins; its text may trim to "".
            if (idEndsWith(n, "conversation_contact_name") && n.getText() != null) {
                chat.name = n.getText().toString().trim();
                break;
            }
        }
        if (chat.name == null) {
            // Fallback: the first node in walk order whose text is 1 to 59 characters, is not
            // editable and ends at most 4 px below the list top.
            for (AccessibilityNodeInfo n : nodes) {
                if (n.getText() == null) continue;
                Rect r = new Rect();
                n.getBoundsInScreen(r);
                if (r.bottom <= chat.listBounds.top + 4 && !n.isEditable()
                        && n.getText().length() > 0 && n.getText().length() < 60) {
                    chat.name = n.getText().toString().trim();
                    break;
                }
            }
        }
        // A bare count is a selection counter, never the chat title.
        if (chat.name != null && COUNT.matcher(chat.name).matches()) {
            // Example: a header reading "3" becomes a selection count, and the name is cleared.
            chat.selecting = true;
            chat.name = null;
        }
        // In selection mode a missing name becomes "", which the next line keeps.
        if (chat.name == null && chat.selecting) chat.name = "";
        // Without a header, use a neutral label.
        if (chat.name == null || chat.name.isEmpty() && !chat.selecting) chat.name = "(chat)";

        Rect lb = chat.listBounds;
        // Every node inside a list row, so the send-column scan can skip them.
        Set<AccessibilityNodeInfo> rowSubtrees = new HashSet<>();
        // Only direct children of the list are rows; a null child is skipped.
        for (int i = 0; i < biggest.getChildCount(); i++) {
            AccessibilityNodeInfo row = biggest.getChild(i);
            if (row == null) continue;
            // Flatten this row — bubbles may nest their text deeper.
            List<AccessibilityNodeInfo> sub = new ArrayList<>();
            // Each row is flattened on its own, and its nodes join rowSubtrees, which
            // findSendColumnBusy compares by AccessibilityNodeInfo equality.
            collect(row, sub, 0);
            rowSubtrees.addAll(sub);
            Rect rowVoice = new Rect();
            Rect rowTime = new Rect();
            Rect rowQuoted = new Rect();
            Rect rowQuoteBox = new Rect();
            Rect rowWave = new Rect();
            // All per-row accumulators start fresh here, so nothing carries from one row to the
            // next.
            int voiceSec = -1;
            boolean voice = false, outgoing = false;
            String time = null, quote = null, quoteName = null;
            AccessibilityNodeInfo textNode = null;
            for (AccessibilityNodeInfo sn : sub) {
                String raw = idOf(sn);
                // A "date" label is never a voice duration.
                if (!raw.equals("date") && sn.getText() != null
                        && DURATION.matcher(sn.getText()).matches()) {
                    // Example: "1:05" gives 60 + 5 = 65 seconds; only the first duration in the
                    // row sets voiceSec, but every duration's bounds join rowWave.
                    String[] mmss = sn.getText().toString().trim().split(":");
                    if (voiceSec < 0) {
                        voiceSec = Integer.parseInt(mmss[0]) * 60
                                + Integer.parseInt(mmss[1]);
                    }
                    Rect dr = new Rect();
                    sn.getBoundsInScreen(dr);
                    if (!dr.isEmpty()) {
                        if (rowWave.isEmpty()) rowWave.set(dr);
                        else rowWave.union(dr);
                    }
                }
                if (raw.contains("seek") || raw.contains("waveform")
                        || isClass(sn, "SeekBar")) {
                    Rect sr = new Rect();
                    sn.getBoundsInScreen(sr);
                    // Seek and waveform bounds wider than 90% of the list are left out, so a
                    // row-wide container does not stand in for the control.
                    if (!sr.isEmpty() && sr.width() < lb.width() * 0.90) {
                        if (rowWave.isEmpty()) rowWave.set(sr);
                        else rowWave.union(sr);
                    }
                }
                if ((raw.equals("date") && sn.getText() != null
                        && TIME.matcher(sn.getText().toString()
                            .replace('\u202f', ' ')
                            .replace('\u00a0', ' ')).matches())
                        || raw.equals("status")) {
                    Rect rt = new Rect();
                    sn.getBoundsInScreen(rt);
                    if (!rt.isEmpty()) {
                        if (rowTime.isEmpty()) rowTime.set(rt); else rowTime.union(rt);
                    }
                    // Only the date node supplies the time text; status nodes add bounds only.
                    if (raw.equals("date")) time = sn.getText().toString().trim();
                }
                // Nodes whose id contains "quoted" feed three values: the band bounds, the quote
                // text and the quote author.
                if (raw.contains("quoted")) {
                    Rect rq = new Rect();
                    sn.getBoundsInScreen(rq);
                    // A row-wide quote band would cover the whole list.
                    if (!rq.isEmpty() && rq.width() < lb.width() * 0.98) {
                        if (rowQuoteBox.isEmpty()) rowQuoteBox.set(rq);
                        else rowQuoteBox.union(rq);
                    }
                    if (sn.getText() != null
                            && sn.getText().toString().trim().length() > 0) {
                        String qn = sn.getText().toString().trim();
                        // Ids containing title, name or author give the author, and the first one
                        // with text wins; any other quoted text competes for quote, where the
                        // longest wins and its bounds go to rowQuoted.
                        if (!raw.contains("title") && !raw.contains("name")
                                && !raw.contains("author")) {
                            if (quote == null || qn.length() > quote.length()) {
                                rowQuoted.set(rq);
                                quote = qn;
                            }
                        } else if (quoteName == null) {
                            quoteName = qn;
                        }
                    }
                }
                // The first tagged text or caption node in the row wins; later ones are ignored.
                if (textNode == null && (raw.equals("message_text")
                        || raw.equals("caption"))) {
                    textNode = sn;
                }
                // The delivery status icon only appears on outgoing rows.
                if (raw.equals("status")) {
                    outgoing = true;
                }
                // Voice-note controls by id, or a voice-like description on
                // a button, image or seek bar.
                boolean isVc = raw.contains("voice_note")
                        || raw.contains("ptt") || raw.contains("audio_seekbar")
                        || raw.contains("playback");
                // A voice-like description counts only on button, image or seek-bar classes, so
                // plain text that mentions audio does not make a voice row.
                CharSequence desc = sn.getContentDescription();
                if (desc != null && VOICE.matcher(desc).find()
                        && (isClass(sn, "Button") || isClass(sn, "ImageButton")
                                || isClass(sn, "ImageView") || isClass(sn, "SeekBar"))) {
                    isVc = true;
                }
                if (isVc) {
                    Rect rv = new Rect();
                    sn.getBoundsInScreen(rv);
                    // Controls 90% of the list width or wider mark the row as voice but add no
                    // bounds.
                    if (!rv.isEmpty() && rv.width() < lb.width() * 0.90) {
                        if (rowVoice.isEmpty()) { rowVoice.set(rv); }
                        else { rowVoice.union(rv); }
                    }
                    voice = true;
                }
            }
            if (textNode == null) {
                // Without tagged ids, the longest plausible text stands in.
                textNode = guessTextNode(sub, lb);
            }
            Rect rowRect = new Rect();
            row.getBoundsInScreen(rowRect);
            Msg voiceMsg = null;
            if (voice) {
                // voiceRows counts rows, so a row with several voice controls still adds one.
                chat.voiceRows++;
                voiceMsg = new Msg();
                voiceMsg.voice = true;
                voiceMsg.text = "";
                voiceMsg.bounds.set(rowVoice.isEmpty() ? rowRect : rowVoice);
                // A status node decides; otherwise the voice controls' centre must lie right of
                // the list centre, and empty voice bounds make it incoming.
                voiceMsg.outgoing = outgoing
                        || (!rowVoice.isEmpty()
                            && rowVoice.centerX() > lb.centerX());
                voiceMsg.row.set(rowRect);
                voiceMsg.voiceSec = voiceSec;
                voiceMsg.voiceWave.set(rowWave);
                if (time != null) { voiceMsg.time = time; voiceMsg.timeBounds.set(rowTime); }
                if (quote != null) {
                    voiceMsg.quote = quote;
                    // The author must match QUOTE_YOU as a whole word, case-insensitively, so
                    // "You" sets quoteMine but "Yousef" does not.
                    voiceMsg.quoteMine = quoteName != null
                            && QUOTE_YOU.matcher(quoteName).matches();
                    voiceMsg.quoteBounds.set(rowQuoted);
                    voiceMsg.quoteBox.set(rowQuoteBox);
                    // The box is widened to include the chosen quote text even if the band itself
                    // was left out as too wide.
                    if (!rowQuoted.isEmpty()) voiceMsg.quoteBox.union(rowQuoted);
                }
                chat.messages.add(voiceMsg);
            }
            // The voice note has already been added, so a voice row with no usable text still
            // yields exactly one Msg.
            if (textNode == null || textNode.getText() == null) continue;
            String body = textNode.getText().toString();
            if (body.trim().isEmpty()) continue;
            Msg m = new Msg();
            m.text = body;
            textNode.getBoundsInScreen(m.bounds);
            // A text node with empty bounds is dropped.
            if (m.bounds.isEmpty()) continue;
            Rect b = m.bounds;
            // Example: a list spanning 0 to 1000 and text at 300 to 700 gives gaps of 300 and 300,
            // both over 120 with a difference under 80, so the text is skipped as a separator.
            int gapLeft = b.left - lb.left, gapRight = lb.right - b.right;
            // Centered text away from both edges, without a status icon, is
            // a separator label rather than a bubble.
            if (!outgoing && gapLeft > lb.width() * 0.12 && gapRight > lb.width() * 0.12
                    && Math.abs(gapLeft - gapRight) < lb.width() * 0.08) {
                continue;
            }
            // Side: the status icon is authoritative, else the lane.
            m.outgoing = outgoing || sideIsRight(m.bounds, lb);
            m.row.set(rowRect);
            // Text in a voice row belongs to the voice note.
            if (voiceMsg != null) {
                // Text in a voice row stays a separate Msg but takes the voice note's side.
                m.inVoice = true;
                m.outgoing = voiceMsg.outgoing;
                String trimmed = body.trim();
                // Text of more than three characters with at least one letter becomes the
                // transcript, so a bare "0:40" does not.
                if (trimmed.length() > 3 && body.matches("(?s).*\\p{L}.*")) {
                    voiceMsg.transcript = trimmed;
                }
            }
            if (time != null) { m.time = time; m.timeBounds.set(rowTime); }
            // A quote equal to the body is the body read twice.
            if (quote != null && !quote.equals(body)) {
                m.quote = quote;
                m.quoteMine = quoteName != null
                        && QUOTE_YOU.matcher(quoteName).matches();
                m.quoteBounds.set(rowQuoted);
                m.quoteBox.set(rowQuoteBox);
                if (!rowQuoted.isEmpty()) m.quoteBox.union(rowQuoted);
            }
            chat.messages.add(m);
        }
        // Runs after the row walk, because rowSubtrees is only complete at that point.
        findSendColumnBusy(chat, nodes, rowSubtrees, biggest);
        return chat;
    }

    /** Display density, readable without a Context. */
    private static float density() {
        // System resources give the device density without a Context, so the dp sizes below scale
        // with the screen.
        return Resources.getSystem()
                .getDisplayMetrics().density;
    }

    /** The right-most visible send control in the right half of the entry's
     * row, matched by id or by content description. */
    private static void findSend(Chat chat,
            List<AccessibilityNodeInfo> nodes) {
        // All bounds here are compared with the entry bounds, which read sets before calling.
        Rect e = chat.entryBounds;
        Rect best = null;
        for (AccessibilityNodeInfo n : nodes) {
            String id = idOf(n);
            CharSequence sd = n.getContentDescription();
            // A node is skipped when it is not visible or when it has no send or voice-button id
            // and no short description matching SEND; a description of 30 characters or more never
            // matches.
            if (!id.equals("send") && !id.contains("send_button")
                    && !id.equals("voice_note_btn")
                    && !id.contains("voice_note_btn")
                    && (sd == null || sd.length() >= 30
                    || !SEND.matcher(sd.toString().trim()).matches())
                    || !n.isVisibleToUser()) continue;
            Rect r = new Rect();
            n.getBoundsInScreen(r);
            // The control must start at or right of the entry's centre, and its centre must lie
            // within one of its own heights above or below the entry.
            if (r.isEmpty() || r.left < e.centerX()
                    || r.centerY() < e.top - r.height()
                    || r.centerY() > e.bottom + r.height()) continue;
            // The right-most control wins, so a send button beside a voice button at its left is
            // chosen.
            if (best == null || r.right > best.right) best = r;
        }
        // sendBounds stays empty when nothing qualifies, and findSendColumnBusy then uses the
        // entry's right edge.
        if (best != null) chat.sendBounds.set(best);
    }

    /** Unions every small visible clickable outside the list rows, the list
     * and the entry that sits in the column above the send control. */
    private static void findSendColumnBusy(Chat chat,
            List<AccessibilityNodeInfo> nodes,
            Set<AccessibilityNodeInfo> bubbleNodes,
            AccessibilityNodeInfo list) {
        Rect e = chat.entryBounds;
        float density = density();
        // At density 2.0 this gives a 72 px half-width, a 440 px tall probe and a 240 px size
        // limit.
        int pad = Math.round(36 * density);
        int probeAbove = Math.round(220 * density);
        float maxAttachSide = 120 * density;
        int x = chat.sendBounds.isEmpty()
                ? e.right : chat.sendBounds.centerX();
        // The probe is a column centred on send, or on the entry's right edge, ending at the
        // entry's top.
        Rect probe = new Rect(x - pad, e.top - probeAbove, x + pad, e.top);
        for (AccessibilityNodeInfo n : nodes) {
            // The list, the entry and every node inside a list row are left out, so bubble
            // controls never count as busy.
            if (!n.isClickable() || !n.isVisibleToUser()
                    || n.equals(list) || n.equals(chat.entry)
                    || bubbleNodes.contains(n)) continue;
            Rect r = new Rect();
            n.getBoundsInScreen(r);
            // Controls larger than the limit on either side, or ending more than 2 px below the
            // entry top, are ignored; Rect.intersects needs a real overlap, not just a shared
            // edge.
            if (r.isEmpty()
                    || r.width() > maxAttachSide || r.height() > maxAttachSide
                    || !Rect.intersects(r, probe) || r.bottom > e.top + 2) continue;
            if (chat.sendColumnBusy.isEmpty()) chat.sendColumnBusy.set(r);
            else chat.sendColumnBusy.union(r);
        }
    }

    /** Compose text only when the field holds a real value: not while the
     * hint is showing, and not when the text is the hint or a known
     * placeholder. */
    public static String boxText(AccessibilityNodeInfo n) {
        // A null node or a field that reports its hint as showing gives "".
        if (n == null || n.isShowingHintText()) return "";
        CharSequence t = n.getText();
        return t == null ? "" : typedText(t.toString(), n.getHintText());
    }

    /**
     * Returns the text untrimmed when it is kept; null, blank, hint-equal and placeholder texts
     * all give "".
     */
    static String typedText(String text, CharSequence hint) {
        if (text == null) return "";
        String trimmed = text.trim();
        if (trimmed.isEmpty()) return "";
        // Text equal to the hint is the hint.
        if (hint != null && trimmed.equalsIgnoreCase(hint.toString().trim())) {
            return "";
        }
        // A draft that is exactly a placeholder phrase is dropped too.
        if (PLACEHOLDER.matcher(trimmed).matches()) return "";
        return text;
    }

    /** Recognizes a message field by its id, or else by a message-like
     * hint. */
    private static boolean looksLikeMessageBox(AccessibilityNodeInfo n) {
        String id = idOf(n);
        // Id parts are enough by themselves, so a field with id "reply_box" passes without any
        // hint.
        if (id.equals("entry")
                || id.contains("caption")
                || id.contains("reply")
                || id.contains("comment")) {
            return true;
        }
        CharSequence hint = n.getHintText();
        // When no hint text is reported but the hint is showing, the field's text is the hint.
        if (hint == null && n.isShowingHintText()) hint = n.getText();
        // find() is not anchored, so a hint such as "Add a comment" matches on "comment".
        return hint != null && MESSAGE_HINT.matcher(hint).find();
    }

    /** True when the message leans right, by more than a twentieth of the
     * list width. */
    private static boolean sideIsRight(Rect msg, Rect list) {
        // Example: a list spanning 0 to 1000 and a message at 400 to 950 gives 400 > 50 + 50, so
        // it is right; a message at 100 to 600 gives 100 > 450, so it is not.
        return msg.left - list.left > list.right - msg.right + list.width() / 20;
    }

    /** The longest text in the row that is not a time, status label or
     * chrome id. */
    private static AccessibilityNodeInfo guessTextNode(
            List<AccessibilityNodeInfo> sub, Rect listBounds) {
        AccessibilityNodeInfo pick = null;
        int best = 0;
        for (AccessibilityNodeInfo sn : sub) {
            CharSequence t = sn.getText();
            // Editable nodes and clickable nodes whose class ends with "Button" are never taken as
            // message text.
            if (t == null || sn.isEditable()
                    || sn.isClickable() && isClass(sn, "Button")) continue;
            String s = t.toString();
            // Times and whole-string status labels such as "Seen" or "Yesterday" are skipped;
            // longer text that contains them still counts.
            if (s.trim().isEmpty() || TIME.matcher(s.replace('\u202f', ' ').replace('\u00a0', ' ')).matches()
                    || UI_STATUS.matcher(s.trim()).matches()) continue;
            String id = idOf(sn);
            // Ids for dates, names, times, quotes, forwards, info, reactions and unread markers
            // mark chrome, not the body.
            if (id.equals("date") || id.contains("name")
                    || id.contains("time") || id.contains("quoted")
                    || id.contains("forward") || id.contains("info")
                    || id.contains("reaction") || id.contains("unread")) continue;
            // Strict > keeps the first of equally long texts; null comes back when nothing
            // qualifies.
            if (s.length() > best) { best = s.length(); pick = sn; }
        }
        return pick;
    }

    /** Depth-first walk, bounded in depth and node count. */
    private static void collect(AccessibilityNodeInfo n,
            List<AccessibilityNodeInfo> out, int depth) {
        // The size test comes before add, so the list can reach 3001 nodes; deeper nodes and later
        // siblings are then dropped.
        if (n == null || depth > 40 || out.size() > 3000) return;
        out.add(n);
        for (int i = 0; i < n.getChildCount(); i++) {
            collect(n.getChild(i), out, depth + 1);
        }
    }

    /** Node tree as text, with texts reduced to their shape. */
    public static String dump(AccessibilityNodeInfo root) {
        StringBuilder sb = new StringBuilder();
        // The walk starts at depth 0 and stops at a null root, so a null root gives "".
        dumpNode(root, sb, 0);
        return sb.toString();
    }

    private static void dumpNode(AccessibilityNodeInfo n,
            StringBuilder sb, int depth) {
        // The length is checked before each node is written, so the output can run slightly past
        // 60000 characters.
        if (n == null || depth > 40 || sb.length() > 60000) return;
        Rect r = new Rect();
        n.getBoundsInScreen(r);
        // Two spaces per depth level show the nesting.
        for (int i = 0; i < depth; i++) sb.append("  ");
        sb.append(n.getClassName());
        sb.append(' ');
        sb.append(idOf(n));
        sb.append(' ');
        // toShortString writes the bounds as "[left,top][right,bottom]".
        sb.append(r.toShortString());
        if (n.getText() != null) {
            sb.append(" text=");
            sb.append(shape(n.getText()));
        }
        if (n.getContentDescription() != null) {
            sb.append(" desc=");
            sb.append(shape(n.getContentDescription()));
        }
        if (n.isEditable()) sb.append(" editable");
        if (n.isScrollable()) sb.append(" scrollable");
        if (n.isClickable()) sb.append(" clickable");
        sb.append('\n');
        for (int i = 0; i < n.getChildCount(); i++) {
            dumpNode(n.getChild(i), sb, depth + 1);
        }
    }

    /** Only known UI words are shown verbatim; other text shows its length. */
    private static String shape(CharSequence t) {
        String s = t.toString().trim();
        // Examples: "  " gives "[empty]", "21:42" gives "[time]", "Send" gives "\"Send\"" and
        // "Hello there" gives "[11 chars]".
        if (s.isEmpty()) return "[empty]";
        if (TIME.matcher(s.replace('\u202f', ' ').replace('\u00a0', ' ')).matches()) return "[time]";
        // Only texts of up to 24 characters that exactly match UI_WORDS appear verbatim, in their
        // original case.
        if (s.length() <= 24 && UI_WORDS.matcher(s).matches()) return "\"" + s + "\"";
        return "[" + s.length() + " chars]";
    }

}
