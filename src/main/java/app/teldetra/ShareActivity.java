/*
 * The share target: an audio file shared to the app goes to VoiceManager.processShared, through
 * the running ChatService's manager when there is one, and a photo goes to
 * Translator.translatePhoto. The screen shows each stage, then the transcript and its
 * translation, or the photo's text and its translation. Nothing shared is read before the age gate
 * has answered once, and an account it blocks sees only its refusal line.
 */
package app.teldetra;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.teldetra.voice.VoiceManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** Translates an audio file or photo shared to the app. */
public class ShareActivity extends Activity {
    private TextView status, result;
    private boolean started;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        L.init(this);
        Prefs prefs = new Prefs(this);
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Ui ui = new Ui(this, root);
        root.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(16));
        scroll.addView(root);
        setContentView(scroll);
        AgeGate.check(this, prefs, blocked -> runOnUiThread(() -> share(prefs, ui)));
        // Once the gate has answered, its stored answer holds while it asks again.
        if (prefs.ageCheckedAt() > 0) share(prefs, ui);
    }

    private void share(Prefs prefs, Ui ui) {
        if (started) return;
        started = true;
        if (prefs.flag("ageBlocked", false)) {
            ui.text(L.t(AgeGate.NOT_AVAILABLE), 16);
            return;
        }
        status = ui.note("");
        result = ui.text("", 16);
        result.setTextIsSelectable(true);
        Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        String type = String.valueOf(getIntent().getType());
        if (uri == null) {
            status.setText(L.t("Nothing was shared."));
        } else if (type.startsWith("image/")) {
            ChatService s = ChatService.instance;
            Translator.Context ctx = prefs.contextFor(s == null ? null : s.currentChatName());
            status.setText(L.t("Reading the photo…"));
            new Thread(() -> photo(new Translator(prefs), uri, ctx)).start();
        } else {
            VoiceManager.processShared(ChatService.instance, this, uri, new VoiceManager.Listener() {
                @Override public void stage(String s) { runOnUiThread(() -> status.setText(s)); }
                @Override public void done(String original, String translation, String lang, long ms) {
                    runOnUiThread(() -> {
                        status.setText(L.t("\uD83C\uDFA4 %s", VoiceManager.duration(ms)));
                        result.setText(translation.equals(original) ? translation
                                : translation + "\n\n" + Languages.get(lang).flag + " " + original);
                    });
                }
                @Override public void error(String m) { runOnUiThread(() -> status.setText("\u26A0 " + m)); }
            });
        }
    }

    private void photo(Translator t, Uri uri, Translator.Context ctx) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            Bitmap bmp = BitmapFactory.decodeStream(in);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
            Translator.PhotoResult r = t.translatePhoto(Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP), ctx);
            StringBuilder sb = new StringBuilder();
            for (String[] item : r.items) sb.append(item[1]).append("\n").append(item[0]).append("\n\n");
            String text = r.items.isEmpty() ? L.t("No text to translate in this photo.") : sb.toString().trim();
            runOnUiThread(() -> { status.setText(r.description); result.setText(text); });
        } catch (Exception e) {
            runOnUiThread(() -> status.setText("\u26A0 " + e.getMessage()));
        }
    }
}
