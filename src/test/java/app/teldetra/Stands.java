package app.teldetra;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsResult;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import server.ClaudeServer;
import server.DriveServer;

/** Test helpers: the stand-in servers, started once and pointed at, a wait, and chat node trees. */
final class Stands {
    static DriveServer drive;

    static synchronized void start() throws Exception {
        if (drive != null) return;
        System.setProperty("anthropic.baseUrl", "http://127.0.0.1:" + ClaudeServer.start(0).getAddress().getPort());
        drive = DriveServer.start(0);
        System.setProperty("palaver.drive", "http://127.0.0.1:" + drive.http.getAddress().getPort());
    }

    /** Starts the stand-ins and gives the app's Prefs a Claude key, English for me and Spanish for them. */
    static Prefs prefs() throws Exception {
        start();
        Prefs p = new Prefs(RuntimeEnvironment.getApplication());
        p.put("apiKey", "k");
        p.put("myLang", "en");
        p.put("theirLang", "es");
        return p;
    }

    /** Lets AgeGate ask Play again at once. */
    static void retryAgeCheck() throws Exception {
        Field last = AgeGate.class.getDeclaredField("lastTry");
        last.setAccessible(true);
        last.setLong(null, 0);
    }

    /** Lets Play's stand-in answer again as where no age signal applies. */
    static void resetAgeSignals() {
        AgeSignalsManagerFactory.create(RuntimeEnvironment.getApplication()).setNextAgeSignalsResult(AgeSignalsResult.builder().build());
    }

    /** Runs the main looper until ok holds, for up to 15 seconds. */
    static void await(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 300 && !ok.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!ok.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Every text in a view tree, one per line. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** The first view in tree order whose text or hint is text, or the first of cls after it. */
    static <T extends View> T find(View root, String text, Class<T> cls) {
        java.util.List<View> all = new java.util.ArrayList<>();
        walk(root, all);
        boolean seen = false;
        for (View v : all) {
            if (seen && cls.isInstance(v)) return cls.cast(v);
            if (v instanceof TextView && (text.equals(String.valueOf(((TextView) v).getText()))
                    || text.equals(String.valueOf(((TextView) v).getHint())))) {
                if (cls.isInstance(v)) return cls.cast(v);
                seen = true;
            }
        }
        throw new AssertionError(text + " not in " + texts(root));
    }

    private static void walk(View v, java.util.List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            walk(((ViewGroup) v).getChildAt(i), out);
    }

    /** A visible node with a WhatsApp view id (or none), a class, a text and screen bounds. */
    static AccessibilityNodeInfo node(AccessibilityNodeInfo parent, String id, String cls, String text, int l, int t, int r, int b) {
        AccessibilityNodeInfo n = new AccessibilityNodeInfo();
        n.setPackageName("com.whatsapp");
        if (id != null) n.setViewIdResourceName("com.whatsapp:id/" + id);
        n.setClassName(cls);
        n.setText(text);
        n.setBoundsInScreen(new Rect(l, t, r, b));
        n.setVisibleToUser(true);
        if (parent != null) shadowOf(parent).addChild(n);
        return n;
    }

    /** A WhatsApp chat with name, a list of rows (their messages left, mine right with a status,
     *  voice notes as "\uD83C\uDFA4m:ss") and the entry holding draft. Returns the root; the entry is its last child. */
    static AccessibilityNodeInfo chat(String name, String draft, String... theirs) {
        AccessibilityNodeInfo root = node(null, null, "android.widget.FrameLayout", null, 0, 0, 1080, 2000);
        node(root, "conversation_contact_name", "android.widget.TextView", name, 150, 60, 600, 120);
        AccessibilityNodeInfo list = node(root, "list", "android.widget.ListView", null, 0, 200, 1080, 1800);
        int top = 220;
        for (String s : theirs) {
            boolean mine = s.startsWith(">");
            AccessibilityNodeInfo row = node(list, null, "android.widget.LinearLayout", null, 0, top, 1080, top + 120);
            if (s.startsWith("\uD83C\uDFA4")) {
                node(row, "voice_note_btn", "android.widget.ImageButton", null, 30, top + 10, 130, top + 80);
                node(row, "duration", "android.widget.TextView", s.substring(2), 140, top + 10, 300, top + 80);
                top += 130;
                continue;
            }
            node(row, "message_text", "android.widget.TextView", mine ? s.substring(1) : s,
                    mine ? 500 : 30, top + 10, mine ? 1000 : 560, top + 80);
            if (mine) node(row, "status", "android.widget.ImageView", null, 1010, top + 80, 1040, top + 110);
            top += 130;
        }
        node(root, "send", "android.widget.ImageButton", null, 960, 1850, 1060, 1950).setContentDescription("Send");
        AccessibilityNodeInfo entry = node(root, "entry", "android.widget.EditText", draft, 20, 1850, 940, 1950);
        entry.setEditable(true);
        return root;
    }

    private Stands() {}
}
