/*
 * Opens ShareActivity with SEND intents for a voice note or a photo and waits on the screen text
 * for each outcome. Setup starts the local servers once, clears AgeGate's retry time and stores a
 * Claude key, so photos go to the Claude server. Teardown restores an age result with no signal.
 */
package app.teldetra;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.teldetra.voice.ModelManager;
import app.teldetra.voice.VoiceTest;

import java.io.File;
import java.nio.file.Files;

import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    @Before public void setUp() throws Exception {
        Stands.start();
        Stands.retryAgeCheck();
        new Prefs(RuntimeEnvironment.getApplication()).put("apiKey", "k");
    }

    @After public void tearDown() {
        Stands.resetAgeSignals();
    }

    /**
     * Builds and resumes the activity with the MIME type and the shared Uri in EXTRA_STREAM.
     */
    private static Activity share(String type, Uri uri) {
        return Robolectric.buildActivity(ShareActivity.class,
                new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)).setup().get();
    }

    private static Uri photo() throws Exception {
        File png = File.createTempFile("photo", ".png");
        // An 8 by 8 all-black image, written with desktop ImageIO, which runs on the JVM under
        // Robolectric.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        return Uri.fromFile(png);
    }

    private static String screen(Activity a) { return Stands.texts(a.findViewById(android.R.id.content)); }

    @Test public void aVoiceNoteIsDecodedAndHandedToTheSpeechModel() throws Exception {
        // Before any model files exist, sharing stops at the warning that the model isn't
        // downloaded.
        Activity first = share("audio/ogg", Uri.parse("content://media/note.opus"));
        Stands.await(() -> screen(first).contains("\u26A0 The speech model isn't downloaded yet."));

        File dir = ModelManager.dir(RuntimeEnvironment.getApplication(), "small");
        dir.mkdirs();
        // Every file the model needs is present, but the .onnx files hold plain text, so after the
        // tone is decoded the transcription fails and its error names the encoder file.
        Files.write(new File(dir, "config.json").toPath(), "{\"decoder_layers\":1,\"decoder_attention_heads\":1,\"d_model\":4}".getBytes());
        Files.write(new File(dir, "generation_config.json").toPath(), "{}".getBytes());
        Files.write(new File(dir, "tokenizer.json").toPath(), "{\"model\":{\"vocab\":{}}}".getBytes());
        for (String f : new String[] {"encoder_model_quantized.onnx", "decoder_model_merged_quantized.onnx"})
            Files.write(new File(dir, f).toPath(), "not a model".getBytes());
        Uri note = VoiceTest.tone(RuntimeEnvironment.getApplication(), 440);
        Activity a = share("audio/ogg", note);
        Stands.await(() -> screen(a).contains("\u26A0 Couldn't transcribe it: "));
        assertTrue(screen(a), screen(a).contains("encoder_model_quantized.onnx"));
    }

    @Test public void aPhotoIsReadByClaude() throws Exception {
        Activity a = share("image/png", photo());
        // With the key from setUp, the image goes to the Claude server, and the wait expects the
        // message for a photo without text.
        Stands.await(() -> screen(a).contains("No text to translate in this photo."));
    }

    @Test public void aFirstShareWaitsForTheAgeGate() throws Exception {
        AgeSignalsManagerFactory.create(RuntimeEnvironment.getApplication())
                .setNextAgeSignalsResult(AgeSignalsResult.builder().setAgeUpper(15).build());
        Activity a = share("image/png", photo());
        // The half-second sleep gives background work time to run; afterwards the screen still
        // shows only the refusal, and no preference key containing "usageIn" was written.
        Thread.sleep(500);
        assertEquals(AgeGate.NOT_AVAILABLE + "\n", screen(a));
        assertFalse(new Prefs(a).raw().getAll().keySet().toString().contains("usageIn"));
    }
}
