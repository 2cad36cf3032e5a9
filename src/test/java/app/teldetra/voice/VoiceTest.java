/*
 * Checks the voice-note path: a synthetic tone through AudioDecoder, then MelSpectrogram, and
 * WhisperTokenizer turning ids back into text. tone() is public so ShareActivityTest can share the
 * same sound.
 */
package app.teldetra.voice;

import static org.junit.Assert.*;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    /** Shares one second of a 48 kHz stereo sine at hz, read by a codec that passes PCM through. */
    public static Uri tone(Context c, int hz) {
        // 48000 frames of two 16-bit channels take 4 bytes a frame, and each sample peaks at
        // 16000, about half of 32768.
        ByteBuffer pcm = ByteBuffer.allocate(48000 * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 48000; i++) {
            short v = (short) (Math.sin(2 * Math.PI * hz * i / 48000.0) * 16000);
            pcm.putShort(v).putShort(v);
        }
        Uri uri = Uri.parse("content://media/tone" + hz + ".wav");
        // Registers the PCM as the track Robolectric's extractor returns for this Uri, with a raw
        // decoder that copies input buffers to output unchanged.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(c, uri), MediaFormat.createAudioFormat("audio/raw", 48000, 2), pcm.array());
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        return uri;
    }

    private static int loudestBand(float[] mel, int frame) {
        int best = 0;
        // Cells are laid out band by band, 3000 frames per band, so band m at frame f sits at m *
        // 3000 + f.
        for (int m = 0; m < 80; m++) if (mel[m * 3000 + frame] > mel[best * 3000 + frame]) best = m;
        return best;
    }

    @Test public void aNoteIsDecodedToMono16kAndItsPitchShowsInTheMelBands() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        float[] low = AudioDecoder.decode16k(c, null, tone(c, 440)), high = AudioDecoder.decode16k(c, null, tone(c, 2000));
        // One second at 16 kHz mono is 16000 samples; the peak, skipping 200 samples at each end,
        // should be 16000 / 32768, about 0.49.
        assertEquals(16000, low.length);
        float peak = 0;
        for (int i = 200; i < 15800; i++) peak = Math.max(peak, Math.abs(low[i]));
        assertEquals(16000 / 32768f, peak, 0.01);

        MelSpectrogram mel = new MelSpectrogram(80);
        float[] l = mel.compute(low), h = mel.compute(high);
        // Frame 50 falls inside the sound, where the 440 Hz tone peaks in a lower band than the
        // 2000 Hz one.
        assertTrue(loudestBand(l, 50) + " < " + loudestBand(h, 50), loudestBand(l, 50) < loudestBand(h, 50));
        // After the second of sound, every band sits at the floor, 8 below the loudest value.
        assertEquals(l[loudestBand(l, 50) * 3000 + 50] - 2f, l[2000], 0.01);
        // The last cell, band 79 at frame 2999, equals band 0 at frame 2000 exactly, so everything
        // after the sound is one flat value.
        assertEquals(l[2000], l[79 * 3000 + 2999], 0);
    }

    @Test public void tokensDecodeToUtf8WithoutControlTokens() throws Exception {
        WhisperTokenizer t = new WhisperTokenizer("{\"model\":{\"vocab\":{\"Hola\":0,\"\u0120mundo\":1,\"\u00c3\u00b1\":2}},"
                + "\"added_tokens\":[{\"id\":3,\"content\":\"<|es|>\"}]}");
        assertEquals(3, t.special("<|es|>"));
        assertEquals(-1, t.special("<|en|>"));
        // Token 1 comes out with a leading space and token 2's two characters as one UTF-8
        // character; id 3, an added control token, and id 9, found in neither list, add no text.
        assertEquals("Hola mundo\u00f1", t.decode(new int[] {3, 0, 1, 2, 9}, 5));
    }
}
