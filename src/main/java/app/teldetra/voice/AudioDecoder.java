/*
 * Decodes the first audio track from a file path or content Uri into a mono float array, then
 * hands it to Resample.to16k. A MediaExtractor feeds compressed samples to a MediaCodec decoder.
 * The loop alternates queuing one input buffer and draining one output buffer, and each wait is
 * capped at 10 ms. An output format change updates the rate, channel count and PCM encoding used
 * to read later buffers. Each decoded frame's channels are averaged into one sample and appended
 * to a FloatList, and once decoding starts the codec and extractor are released in a finally
 * block.
 */
package app.teldetra.voice;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import app.teldetra.L;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class AudioDecoder {

    /** Decodes the first audio track of {@code file} (or {@code uri}) to mono 16 kHz float PCM. */
    public static float[] decode16k(Context ctx, File file, Uri uri) throws Exception {
        MediaExtractor ex = new MediaExtractor();
        // A non-null file takes precedence; the uri is used only when file is null.
        if (file != null) ex.setDataSource(file.getAbsolutePath());
        else ex.setDataSource(ctx, uri, null);

        int track = -1;
        MediaFormat format = null;
        // Tracks are scanned in order, and the loop stops at the first one whose MIME type starts
        // with "audio/", so any later audio tracks are ignored.
        for (int i = 0; i < ex.getTrackCount(); i++) {
            MediaFormat f = ex.getTrackFormat(i);
            String mime = f.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) { track = i; format = f; break; }
        }
        // The extractor is released here because the finally block below has not been entered yet.
        if (track < 0) { ex.release(); throw new Exception(L.t("No audio in this file")); }
        // Selecting the track makes readSampleData return samples from this track only.
        ex.selectTrack(track);
        String mime = format.getString(MediaFormat.KEY_MIME);
        // These are the container's values, and they are replaced if the decoder reports a
        // different output format.
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

        MediaCodec codec = null;

        FloatList out = new FloatList();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean sawEos = false, done = false;
        // Output is assumed to be 16-bit until an output format change says otherwise.
        int pcmEncoding = android.media.AudioFormat.ENCODING_PCM_16BIT;
        // The 120000 ms wall-clock limit covers the whole loop but is checked once per iteration,
        // so it can be exceeded by up to one iteration's waits.
        long deadline = System.currentTimeMillis() + 120_000; // decoding cap

        try {
            // Made inside the try, so the finally below releases the extractor, and the codec once
            // made, when no decoder takes this format or configuring it fails.
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, null, null, 0);
            codec.start();
            while (!done) {
                if (System.currentTimeMillis() > deadline)
                    throw new Exception(L.t("Decoding took too long"));
                // After end-of-stream has been queued, no more input is fed, and the loop only
                // drains output until the decoder echoes the flag.
                if (!sawEos) {
                    // Waits up to 10000 µs; a negative index means no input buffer is free, and
                    // the loop retries on the next pass.
                    int in = codec.dequeueInputBuffer(10_000);
                    if (in >= 0) {
                        ByteBuffer buf = codec.getInputBuffer(in);
                        int size = ex.readSampleData(buf, 0);
                        // A negative size means the extractor has no more samples, so an empty
                        // buffer flagged end-of-stream tells the codec to flush.
                        if (size < 0) {
                            codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            sawEos = true;
                        } else {
                            codec.queueInputBuffer(in, 0, size, ex.getSampleTime(), 0);
                            ex.advance();
                        }
                    }
                }
                // Other negative codes, such as INFO_TRY_AGAIN_LATER, match neither branch and
                // simply loop again.
                int outIdx = codec.dequeueOutputBuffer(info, 10_000);
                if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat nf = codec.getOutputFormat();
                    sampleRate = nf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channels = nf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    // If the key is absent, the previous encoding stays in effect.
                    if (nf.containsKey(MediaFormat.KEY_PCM_ENCODING))
                        pcmEncoding = nf.getInteger(MediaFormat.KEY_PCM_ENCODING);
                } else if (outIdx >= 0) {
                    ByteBuffer outBuf = codec.getOutputBuffer(outIdx);
                    // Setting position and limit confines the reads below to the valid bytes
                    // described by info.
                    if (outBuf != null && info.size > 0) {
                        ((Buffer) outBuf).position(info.offset);
                        ((Buffer) outBuf).limit(info.offset + info.size);
                        outBuf.order(ByteOrder.LITTLE_ENDIAN);
                        if (pcmEncoding == android.media.AudioFormat.ENCODING_PCM_FLOAT) {
                            // Stereo float is 8 bytes per frame, so a 4096-byte buffer gives 512
                            // mono samples, each the mean of left and right; a trailing partial
                            // frame is dropped by the integer division.
                            int frames = info.size / (4 * channels);
                            for (int f = 0; f < frames; f++) {
                                float sum = 0;
                                for (int c = 0; c < channels; c++) sum += outBuf.getFloat();
                                out.add(sum / channels);
                            }
                        } else {
                            // Anything other than float PCM is read as 16-bit samples.
                            int frames = info.size / (2 * channels);
                            for (int f = 0; f < frames; f++) {
                                float sum = 0;
                                for (int c = 0; c < channels; c++)
                                    sum += outBuf.getShort() / 32768f;
                                out.add(sum / channels);
                            }
                        }
                    }
                    // Every dequeued buffer is returned, even an empty one, or the codec would run
                    // out of output buffers; false means the buffer is not rendered.
                    codec.releaseOutputBuffer(outIdx, false);
                    // The end-of-stream flag stops the loop only after this buffer's data has been
                    // consumed.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) done = true;
                }
            }
        } finally {
            // Any exception from stop is swallowed so that both release calls still run.
            try { codec.stop(); } catch (Exception ignored) {}
            if (codec != null) codec.release();
            ex.release();
        }
        // The sampleRate passed on is the last rate the decoder reported, not necessarily the
        // container's.
        return Resample.to16k(out.toArray(), sampleRate);
    }

    private AudioDecoder() {}

    /**
     * A growable primitive float array that avoids boxing each sample.
     */
    static final class FloatList {
        float[] a = new float[480000];
        int n;

        void add(float v) {
            // Capacity doubles when full, so the 480001st add grows the array from 480000 to
            // 960000.
            if (n == a.length) a = Arrays.copyOf(a, a.length * 2);
            a[n++] = v;
        }

        /**
         * The copy is trimmed to n, so the caller gets exactly the samples that were added.
         */
        float[] toArray() { return Arrays.copyOf(a, n); }
    }
}
