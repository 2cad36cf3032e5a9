/*
 * Drives the main screen under Robolectric against the local Claude and Drive servers that
 * Stands.start points the app at through system properties, then checks what Prefs, Sync and
 * ModelManager hold afterwards. Each test builds a fresh MainActivity and finds widgets by the
 * label shown before them. Work done on other threads is waited for with Stands.await, which idles
 * the main looper between polls. Setup clears AgeGate's retry time so every test asks for age
 * signals again. Teardown restores a result with no signal, so a blocked answer set by one test
 * doesn't reach the next.
 */
package app.teldetra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import app.teldetra.voice.ModelManager;

import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsResult;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.FileServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before public void setUp() throws Exception {
        Stands.start();
        Stands.retryAgeCheck();
    }

    @After public void tearDown() {
        Stands.resetAgeSignals();
    }

    /**
     * setup() takes the activity through create, start and resume; the idle then runs whatever
     * those steps posted to the main looper, so the screen is complete when returned.
     */
    private static Activity open() {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static View screen(Activity a) { return a.findViewById(android.R.id.content); }

    @Test public void settingsAreSavedForTheTranslator() {
        Activity a = open();
        // The key is typed with spaces around it, and the assertions below expect Prefs to hold it
        // trimmed and to report useClaude once a key exists.
        Stands.find(screen(a), "Claude API key", EditText.class).setText(" sk-test ");
        // Selects the position Languages gives for "fr" in the spinner after the "They usually
        // write" label; idling lets its selection listener run before Prefs is read.
        Stands.find(screen(a), "They usually write", Spinner.class).setSelection(Languages.indexOf("fr"));
        shadowOf(Looper.getMainLooper()).idle();
        Prefs p = new Prefs(a);
        assertTrue(p.useClaude());
        assertEquals("sk-test", p.apiKey());
        // The choice shows up in Ana's chat context, and the screen then lists the first profile
        // Profiles gives for that language.
        assertEquals("fr", p.contextFor("Ana").theirLang);
        assertTrue(Stands.texts(screen(a)), Stands.texts(screen(a)).contains(Profiles.forLang("fr").get(0).toString()));
    }

    @Test @Config(qualifiers = "es") public void theScreenIsInThePhonesLanguage() throws Exception {
        java.lang.reflect.Field app = L.class.getDeclaredField("ctx");  // L keeps the first test's application
        app.setAccessible(true);
        // Clearing the field lets the next opened activity, built with the "es" qualifier, become
        // L's context, so its strings come out in Spanish.
        app.set(null, null);
        try {
            String shown = Stands.texts(screen(open()));
            assertTrue(shown, shown.contains("Idiomas\n"));
            assertFalse(shown.contains("Languages\n"));
        } finally {
            // Cleared again so later tests don't keep reading strings through the Spanish context.
            app.set(null, null);
        }
    }

    @Test public void aBlockedAccountSeesOnlyTheRefusal() {
        // An upper age of 15 makes the gate refuse, and the whole content is then the one refusal
        // line.
        AgeSignalsManagerFactory.create(RuntimeEnvironment.getApplication())
                .setNextAgeSignalsResult(AgeSignalsResult.builder().setAgeUpper(15).build());
        assertEquals(AgeGate.NOT_AVAILABLE + "\n", Stands.texts(screen(open())));
    }

    @Test public void shareDebugSendsTheChatLayoutWithoutItsText() {
        ChatService s = Robolectric.buildService(ChatService.class).create().get();
        s.onServiceConnected();
        // The first row of Stands.chat starts at 220, so "hola" sits at [30,230][560,300], top
        // plus 10 and plus 80.
        shadowOf(s).setRootInActiveWindow(Stands.chat("Ana", "", "hola"));
        Activity a = open();
        // shareDebug starts an activity whose EXTRA_INTENT carries the SEND intent read below.
        MainActivity.shareDebug(a);
        s.onDestroy();
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The dump keeps the node's id and bounds but replaces the four characters of "hola" with
        // their count, so the message itself is not in the shared text.
        assertTrue(text, text.contains("message_text [30,230][560,300] text=[4 chars]"));
        assertFalse(text.contains("hola"));
    }

    @Test public void theSpeechModelIsDownloaded() throws Exception {
        // Each file's content is just its own name, since nothing here reads it as a model.
        File repo = new File(tmp.getRoot(), "onnx-community/whisper-small/resolve/main");
        for (String f : new String[] {"config.json", "generation_config.json", "onnx/encoder_model_quantized.onnx", "onnx/decoder_model_merged_quantized.onnx"}) {
            new File(repo, f).getParentFile().mkdirs();
            Files.write(new File(repo, f).toPath(), f.getBytes());
        }
        System.setProperty("palaver.models", "http://127.0.0.1:" + FileServer.start(0, tmp.getRoot()).getAddress().getPort() + "/");
        Activity a = open();
        Stands.find(screen(a), "Download speech model", Button.class).performClick();
        // tokenizer.json was not written, so the first attempt stops with a 404 for it and shows
        // that in the status line.
        Stands.await(() -> Stands.texts(screen(a)).contains("\u26A0 Download failed (HTTP 404) for tokenizer.json"));
        // Once the missing file exists, a second click completes, and ModelManager then reports
        // the "small" model ready.
        Files.write(new File(repo, "tokenizer.json").toPath(), "{}".getBytes());
        Stands.find(screen(a), "Download speech model", Button.class).performClick();
        Stands.await(() -> Stands.texts(screen(a)).contains("Downloaded.\n"));
        assertTrue(ModelManager.isReady(a, "small"));
    }

    @Test public void aConnectGoogleRefusesSaysWhy() throws Exception {
        Activity a = open();
        Stands.find(screen(a), "Connect Google Drive", Button.class).performClick();
        // The click starts an account picker for a result; answering with an account that
        // AccountManager doesn't hold makes the Drive step fail with a warning followed by its
        // reason in parentheses.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "nobody@example.com"));
        Stands.await(() -> Stands.texts(screen(a)).contains("\u26A0 Google didn't give access to Drive ("));
    }

    @Test public void syncConnectsAndTakesTheOtherDevicesChanges() throws Exception {
        // The account is added with a token already stored for Sync.SCOPE, so connecting finds a
        // token for it.
        Account me = new Account("me@example.com", "com.google");
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(am).addAccount(me);
        am.setAuthToken(me, Sync.SCOPE, "token");
        Activity a = open();
        Prefs p = new Prefs(a);
        // A local avoided term and a sent phrase exist before the first sync, so the first upload
        // has something to carry.
        p.setAvoid("chévere", true);
        p.addSent("Ana", "see you", "nos vemos");
        Stands.find(screen(a), "Connect Google Drive", Button.class).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, me.name));
        // Waits until the status begins with that character; the screen then offers Reconnect,
        // whose click starts a new account pick.
        Stands.await(() -> Sync.status(p).startsWith("\u2705"));
        Stands.find(screen(a), "Reconnect", Button.class).performClick();
        assertNotNull(shadowOf(a).getNextStartedActivityForResult());
        // The Drive server keeps files by id; the id the app saved as syncFileId finds the
        // uploaded file, whose second element is its JSON text.
        String[] file = Stands.drive.files.get(p.raw().getString("syncFileId", ""));
        JSONObject remote = new JSONObject(file[1]);
        assertTrue(file[1], remote.getJSONObject("avoid").has(Prefs.avoidKey("chévere")));

        // Stamping the remote setting and the new avoided term one second ahead of now makes them
        // newer than anything local, so the next sync takes them, while the local "chévere" entry
        // stays too.
        long later = System.currentTimeMillis() + 1000;
        remote.getJSONObject("settings").put("t", later).put("theirLang", "fr");
        remote.getJSONObject("avoid").put("parce", new JSONObject().put("term", "parce").put("on", true).put("t", later));
        file[1] = remote.toString();
        Sync.syncNow(a);
        assertEquals("fr", p.theirLang());
        assertTrue(p.avoided("parce"));
        assertTrue(p.avoided("chévere"));

        // A phrase learned again with another wording is backed up, though the count stays the same.
        p.addSent("Ana", "see you later", "nos vemos");
        Sync.syncNow(a);
        String backup = Stands.drive.files.get(p.raw().getString("syncFileId", ""))[1];
        assertTrue(backup, backup.contains("see you later"));

        // While a sync waits on Drive, scheduling the next one does not wait for it.
        String drive = System.getProperty("palaver.drive");
        // This socket accepts a connection and never answers, so the sync started below blocks on
        // Drive until the socket is closed.
        ServerSocket silent = new ServerSocket(0);
        System.setProperty("palaver.drive", "http://127.0.0.1:" + silent.getLocalPort());
        Thread waiting = new Thread(() -> Sync.syncNow(a));
        waiting.start();
        // Bounds the accept to 10 seconds so the test can't hang if no request arrives.
        silent.setSoTimeout(10_000);
        Socket held = silent.accept();
        Thread soon = new Thread(() -> Sync.syncSoon(a, 60_000));
        soon.start();
        // Gives syncSoon five seconds; if its thread is still alive afterwards, it was waiting on
        // the stuck sync.
        soon.join(5000);
        boolean blocked = soon.isAlive();
        // Closing both sockets frees the blocked sync so it can be joined, and the Drive URL is
        // then put back for later tests.
        silent.close();
        held.close();
        waiting.join();
        System.setProperty("palaver.drive", drive);
        assertFalse(blocked);
    }
}
