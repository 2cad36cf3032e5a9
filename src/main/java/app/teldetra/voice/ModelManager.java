/*
 * Keeps a fixed table of three Whisper model variants and fetches their files over HTTPS into one
 * folder per variant under the app's files directory. Each variant needs the shared config and
 * tokenizer files plus its own encoder and decoder, all stored flat by file name. isReady checks
 * that every one exists, download fetches only the missing or empty ones, and deleteOthers clears
 * the folders of the other variants. spec and index fall back to the second entry for ids they do
 * not know.
 */
package app.teldetra.voice;

import android.content.Context;

import app.teldetra.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Manages on-demand ONNX Whisper model downloads into app-private storage.
 * Files come from Hugging Face's onnx-community re-exports (raw resolve URLs).
 */
public final class ModelManager {

    /**
     * Describes one variant; each path in files is relative to the repo, and its last segment
     * becomes the local file name.
     */
    public static final class Spec {
        public final String id, label, repo;
        /** Per-repo encoder + decoder files (relative to the repo root). */
        public final String[] files;
        public final long approxBytes;

        Spec(String id, String label, String repo, long approxBytes, String... files) {
            this.id = id; this.label = label; this.repo = repo; this.approxBytes = approxBytes;
            this.files = files;
        }
    }

    /** Tokenizer/config files shared by all variants. */
    static final String[] COMMON = {"config.json", "generation_config.json", "tokenizer.json"};

    /**
     * Order matters: index returns a position in this array, and both fallbacks pick SPECS[1].
     */
    public static final Spec[] SPECS = {
        new Spec("base", L.k("Fast (whisper-base, ~80 MB)"),
                "onnx-community/whisper-base", 80_000_000,
                "onnx/encoder_model_quantized.onnx",
                "onnx/decoder_model_merged_quantized.onnx"),
        new Spec("small", L.k("Better (whisper-small, ~250 MB)"),
                "onnx-community/whisper-small", 250_000_000,
                "onnx/encoder_model_quantized.onnx",
                "onnx/decoder_model_merged_quantized.onnx"),
        new Spec("turbo", L.k("Best (whisper-large-v3-turbo, ~760 MB, slower)"),
                "onnx-community/whisper-large-v3-turbo", 760_000_000,
                "onnx/encoder_model_q4.onnx",
                "onnx/decoder_model_merged_q4.onnx"),
    };

    public static Spec spec(String id) {
        for (Spec s : SPECS) if (s.id.equals(id)) return s;
        // Any id not found in SPECS, including null, yields the "small" entry.
        return SPECS[1]; // default: small
    }

    public static int index(String id) {
        for (int i = 0; i < SPECS.length; i++) if (SPECS[i].id.equals(id)) return i;
        return 1;
    }

    public static File dir(Context ctx, String id) {
        // For example, id "small" resolves to <filesDir>/whisper-small.
        return new File(ctx.getFilesDir(), "whisper-" + id);
    }

    public static boolean isReady(Context ctx, String id) {
        File d = dir(ctx, id);
        Spec s = spec(id);
        // This checks only that each name is a regular file; download's skip test also requires a
        // non-zero length.
        for (String f : COMMON) if (!new File(d, f).isFile()) return false;
        for (String f : s.files) if (!new File(d, name(f)).isFile()) return false;
        return true;
    }

    /**
     * Keeps the text after the last slash, so "onnx/encoder_model_q4.onnx" becomes
     * "encoder_model_q4.onnx".
     */
    static String name(String path) {
        int i = path.lastIndexOf('/');
        return i >= 0 ? path.substring(i + 1) : path;
    }

    /** Deletes downloaded and partial files of all variants except {@code keepId}. */
    public static void deleteOthers(Context ctx, String keepId) {
        for (Spec s : SPECS) {
            if (s.id.equals(keepId)) continue;
            File d = dir(ctx, s.id);
            File[] fs = d.listFiles();
            // Removes every entry, .part files included; the directory delete then works only if
            // the folder is empty, and return values are ignored.
            if (fs != null) for (File f : fs) f.delete();
            d.delete();
        }
    }

    /**
     * Receives the bytes so far, an estimated total and the file name, or "done" on the final
     * call.
     */
    public interface Progress { void update(long downloaded, long total, String file); }

    /** Downloads all missing files for {@code id} from HuggingFace. */
    public static void download(Context ctx, String id, Progress progress) throws Exception {
        Spec spec = spec(id);
        File d = dir(ctx, id);
        if (!d.isDirectory() && !d.mkdirs())
            throw new Exception(L.t("Couldn't create the model folder"));

        // The shared files come first in the download order, followed by the variant's encoder and
        // decoder.
        String[] paths = new String[COMMON.length + spec.files.length];
        System.arraycopy(COMMON, 0, paths, 0, COMMON.length);
        System.arraycopy(spec.files, 0, paths, COMMON.length, spec.files.length);

        long done = 0;
        for (String rel : paths) {
            File out = new File(d, name(rel));
            // Existing non-empty files are counted toward done and skipped, so a rerun resumes
            // file by file; a leftover .part is rewritten from the start.
            if (out.isFile() && out.length() > 0) { done += out.length(); continue; }

            File part = new File(d, name(rel) + ".part");
            String url = System.getProperty("palaver.models", "https://huggingface.co/") + spec.repo + "/resolve/main/" + rel;
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(20_000);
            c.setReadTimeout(60_000);
            c.setInstanceFollowRedirects(true);
            // Any status other than 200 aborts the whole download, but files completed earlier
            // stay in place.
            int code = c.getResponseCode();
            if (code != 200) {
                c.disconnect();
                throw new Exception(L.t("Download failed (HTTP %1$s) for %2$s", String.valueOf(code), name(rel)));
            }
            // This is -1 when the server sends no length, in which case Math.max(len, fileDone)
            // below falls back to the bytes read so far.
            long len = c.getContentLengthLong();
            try (InputStream in = c.getInputStream();
                 FileOutputStream fos = new FileOutputStream(part)) {
                byte[] buf = new byte[65536];
                long fileDone = 0, lastTick = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    fos.write(buf, 0, n);
                    fileDone += n;
                    // Reports at most about once per megabyte, which is roughly every 16 reads of
                    // 64 KiB.
                    if (progress != null && fileDone - lastTick > 1_000_000) {
                        lastTick = fileDone;
                        // The reported total is never below approxBytes.
                        progress.update(done + fileDone, Math.max(spec.approxBytes,
                                done + Math.max(len, fileDone)), name(rel));
                    }
                }
            } finally { c.disconnect(); }
            // The rename runs only after the streams are closed, so the final name appears only
            // for a complete transfer.
            if (!part.renameTo(out))
                throw new Exception(L.t("Couldn't save %s", name(rel)));
            done += out.length();
        }
        // The final call passes done as both values so that a progress display ends at 100%.
        if (progress != null) progress.update(done, done, "done");
    }

    private ModelManager() {}
}
