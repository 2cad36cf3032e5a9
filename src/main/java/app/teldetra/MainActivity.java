/*
 * The launcher: the settings screen, built in code with Ui and saved through Prefs as each control
 * changes. AgeGate runs first, and an account it blocks sees only the refusal line. The screen
 * holds the switch to the accessibility settings, the Claude key and model, the languages and
 * defaults, the card looks, the per-app switches, the voice settings (speech model download and
 * the voice notes folder) and Sync. shareDebug shares the app's log and the open chat's layout.
 */
package app.teldetra;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.teldetra.voice.ModelManager;
import app.teldetra.voice.VoiceFolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings screen. */
public class MainActivity extends Activity {
    /**
     * Request codes that onActivityResult uses to tell the account picker's result from the voice
     * folder picker's.
     */
    private static final int PICK_ACCOUNT = 1, PICK_FOLDER = 2;
    private Prefs prefs;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        L.init(this);
        prefs = new Prefs(this);
        Sync.watch(this);
        Sync.maybe(this);
        AgeGate.check(this, prefs, blocked -> runOnUiThread(this::build));
    }

    @Override
    protected void onResume() {
        super.onResume();
        build();
    }

    private void build() {
        // Each call throws away the old view tree and builds a new one from Prefs. Spinners and
        // toggles that change other controls call build again, and any state that is not saved in
        // Prefs is lost.
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Ui ui = new Ui(this, root);
        root.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(16));
        scroll.addView(root);
        setContentView(scroll);
        // A blocked account gets the refusal line and nothing else, because build returns before
        // any control is added.
        if (prefs.flag("ageBlocked", false)) {
            ui.text(L.t(AgeGate.NOT_AVAILABLE), 16);
            return;
        }
        ui.title(L.t("Chatelo"));

        ui.heading(L.t("Translate in your chats"));
        // The status is read once, from ChatService.instance, when the screen is built.
        ui.row("\u267F", L.t("Accessibility service"), ChatService.instance != null ? L.t("On") : L.t("Off: tap to switch it on"),
                v -> startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)));
        ui.note(L.t("Works in %s.", Apps.names()));

        ui.heading(L.t("Claude"));
        // The key field is the only field built with its third argument true. Each field saves its
        // trimmed text on every change, through save.
        save(ui.field(L.t("Claude API key"), prefs.apiKey(), true, false), "apiKey");
        save(ui.field(L.t("Model"), prefs.model(), false, false), "model");

        ui.heading(L.t("Languages"));
        ui.label(L.t("I speak"));
        // The chosen position is turned back into a code through Languages.ALL, so this depends on
        // Ui.languageNames being in ALL's order.
        ui.spinner(Ui.languageNames(), Languages.indexOf(prefs.myLang()), i -> prefs.put("myLang", Languages.ALL.get(i).code));
        ui.label(L.t("They usually write"));
        String their = prefs.theirLang();
        // Changing their language rebuilds the screen, because the style profiles and the tone
        // labels below are looked up by that language.
        ui.spinner(Ui.languageNames(), Languages.indexOf(their), i -> { prefs.put("theirLang", Languages.ALL.get(i).code); build(); });
        ui.label(L.t("Their style (dialect and slang)"));
        List<Profiles.Profile> profiles = Profiles.forLang(their);
        List<String> names = new ArrayList<>();
        // sel stays 0 when no profile matches the saved default. For example, with profiles [a, b,
        // c] and a saved default of b, sel becomes 1.
        int sel = 0;
        for (Profiles.Profile p : profiles) {
            if (p.id.equals(prefs.defaultProfile(their))) sel = names.size();
            names.add(p.toString());
        }
        ui.spinner(names, sel, i -> prefs.put(Prefs.profileKey(their), profiles.get(i).id));
        ui.label(L.t("Call them"));
        // The ids are taken from the same language as the labels, so position i in the spinner
        // maps to tones[i].
        String[] tones = Ui.toneIds(their);
        ui.spinner(Arrays.asList(Ui.toneLabels(their)), Ui.toneIndex(their, prefs.defaultTone()), i -> prefs.put("defaultTone", tones[i]));
        ui.label(L.t("How your messages sound"));
        ui.spinner(Arrays.asList(Ui.SLANG_LABELS), Ui.slangIndex(prefs.defaultSlang()), i -> prefs.put("defaultSlang", Prefs.SLANG_IDS[i]));
        ui.label(L.t("I am"));
        ui.spinner(Arrays.asList(Ui.GENDER_LABELS), Ui.genderIndex(prefs.myGender()), i -> prefs.put("myGender", Ui.GENDER_IDS[i]));
        ui.toggle(L.t("Explain slang"), prefs.flag("explain", true), (v, on) -> prefs.put("explain", on));

        ui.heading(L.t("Cards"));
        ui.spinner(Arrays.asList(CardStyle.STYLE_NAMES), CardStyle.indexOf(CardStyle.STYLE_IDS, prefs.cardStyle()),
                i -> prefs.put("cardStyle", CardStyle.STYLE_IDS[i]));
        ui.spinner(Arrays.asList(CardStyle.SIZE_NAMES), CardStyle.indexOf(CardStyle.SIZE_IDS, prefs.cardSize()),
                i -> prefs.put("cardSize", CardStyle.SIZE_IDS[i]));
        ui.label(L.t("Opacity"));
        ui.spinner(Arrays.asList(CardStyle.OPACITY_NAMES), CardStyle.indexOf(CardStyle.OPACITY, prefs.cardOpacity()),
                i -> prefs.put("cardOpacity", CardStyle.OPACITY[i]));
        ui.label(L.t("Your color"));
        ui.spinner(Arrays.asList(CardStyle.COLOR_NAMES), CardStyle.indexOf(CardStyle.COLORS, prefs.myColor()),
                i -> prefs.put("myColor", CardStyle.COLORS[i]));
        ui.label(L.t("Their color"));
        ui.spinner(Arrays.asList(CardStyle.COLOR_NAMES), CardStyle.indexOf(CardStyle.COLORS, prefs.theirColor()),
                i -> prefs.put("theirColor", CardStyle.COLORS[i]));
        ui.label(L.t("Button size"));
        ui.spinner(Arrays.asList(CardStyle.FAB_NAMES), CardStyle.indexOf(CardStyle.FAB_IDS, prefs.fabSize()),
                i -> prefs.put("fabSize", CardStyle.FAB_IDS[i]));
        ui.toggle(L.t("Show labels on cards"), prefs.flag("labels", false), (v, on) -> prefs.put("labels", on));

        ui.heading(L.t("Apps"));
        for (Apps.App a : Apps.switchable()) {
            String key = Apps.prefKey(a.pkg);
            ui.toggle(L.t(a.label), prefs.flag(key, true), (v, on) -> prefs.put(key, on));
        }

        ui.heading(L.t("Voice & photos"));
        ui.toggle(L.t("Translate new voice notes by themselves"), prefs.flag("voiceAuto", false), (v, on) -> prefs.put("voiceAuto", on));
        ui.label(L.t("Speech model"));
        List<String> models = new ArrayList<>();
        for (ModelManager.Spec s : ModelManager.SPECS) models.add(s.label);
        // Picking a model saves its id and rebuilds, so the note and the download button below
        // always refer to the model shown.
        ui.spinner(models, ModelManager.index(prefs.voiceModel()), i -> { prefs.put("voiceModel", ModelManager.SPECS[i].id); build(); });
        String model = prefs.voiceModel();
        TextView progress = ui.note(ModelManager.isReady(this, model) ? L.t("Downloaded.") : L.t("Not downloaded yet."));
        // The download runs on its own thread, and each progress report is posted to the UI
        // thread. The percentage is done*100/max(1,total): 50 of 200 gives 25, and a total of 0
        // divides by 1. A file name of "done" marks the end.
        ui.button(L.t("Download speech model"), v -> new Thread(() -> {
            try {
                ModelManager.download(this, model, (done, total, file) -> runOnUiThread(() ->
                        progress.setText("done".equals(file) ? L.t("Downloaded.")
                                : L.t("Downloading %1$s… %2$d%%", file, (int) (done * 100 / Math.max(1, total))))));
                // Other models are deleted only after the download returns without throwing. On an
                // error the note shows the warning line instead.
                ModelManager.deleteOthers(this, model);
            } catch (Exception e) {
                runOnUiThread(() -> progress.setText("\u26A0 " + e.getMessage()));
            }
        }).start());
        // When no folder has been chosen, pickedName returns null and the row shows "Not chosen".
        String folder = VoiceFolder.pickedName(this);
        ui.row("\uD83D\uDCC2", L.t("Choose WhatsApp's voice notes folder"), folder == null ? L.t("Not chosen") : folder,
                v -> startActivityForResult(VoiceFolder.pickIntent(), PICK_FOLDER));
        ui.note(L.t("To translate a photo or a voice note, share it to Chatelo."));

        ui.heading(L.t("Sync"));
        String status = Sync.shown(Sync.status(prefs));
        // The same account picker serves both Connect and Reconnect, and its result comes back in
        // onActivityResult.
        View.OnClickListener pickAccount = v -> startActivityForResult(Sync.chooseAccountIntent(), PICK_ACCOUNT);
        // When Sync is on, the screen shows the account and its status with Disconnect and
        // Reconnect. When it is off, it shows an invitation to connect, plus the last status if it
        // is not empty.
        if (Sync.enabled(prefs)) {
            ui.note(Sync.account(prefs) + "\n" + status);
            ui.button(L.t("Disconnect"), v -> { Sync.disconnect(this); build(); });
            ui.button(L.t("Reconnect"), pickAccount);
        } else {
            ui.note(L.t("Keep your settings and words in your Google Drive's app folder."));
            if (!status.isEmpty()) ui.note(status);
            ui.button(L.t("Connect Google Drive"), pickAccount);
        }

        ui.note(L.t("Version %s · %s · %s", BuildInfo.VERSION, BuildInfo.SUPPORT_EMAIL, BuildInfo.PRIVACY_URL));
    }

    private void save(EditText field, String key) {
        // The text is saved after each change, so there is no save button and nothing is lost when
        // the screen is left.
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { prefs.put(key, s.toString().trim()); }
        });
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled pick, or one with no data, changes nothing.
        if (result != RESULT_OK || data == null) return;
        if (request == PICK_ACCOUNT) {
            // Connecting rebuilds through its callback once Sync is done. A folder pick is stored
            // at once, so the screen is rebuilt straight after it.
            Sync.connect(this, data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME), () -> runOnUiThread(this::build));
        } else if (request == PICK_FOLDER) {
            VoiceFolder.onPicked(this, data.getData());
            build();
        }
    }

    /** Shares the app's log and the open chat's layout, with texts reduced to their length. */
    static void shareDebug(Activity a) {
        ChatService s = ChatService.instance;
        // The shared text is the version, the kept log lines (up to 200, oldest first), then the
        // layout of the active window. When the service is not connected, the layout is replaced
        // by a note that it is off.
        String text = "Palaver " + BuildInfo.VERSION + "\n\n" + Log.tail() + "\n\n"
                + (s == null ? L.t("(the service is off)") : ScreenReader.dump(s.getRootInActiveWindow()));
        // The share sheet lets the user choose where the plain text goes.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        a.startActivity(Intent.createChooser(send, L.t("Share debug info")));
    }
}
