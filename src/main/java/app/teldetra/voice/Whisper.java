/*
 * Transcribes 16 kHz float PCM into text using a Whisper encoder and decoder run through ONNX
 * Runtime. The constructor reads the config, generation config and tokenizer JSON from a model
 * directory, resolves the special-token and language ids, and opens both sessions. transcribe cuts
 * the audio into 30-second windows and turns each into a mel spectrogram for the encoder. It
 * detects the language on the first window and reuses it, then decodes tokens greedily, either by
 * full recomputation or through the merged decoder's K/V cache. Suppression sets and a repetition
 * check constrain that loop, and the instance owns two native sessions that close releases.
 */
package app.teldetra.voice;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import app.teldetra.L;
import app.teldetra.Languages;

import java.io.File;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.LongBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * OpenAI Whisper speech recognizer running on ONNX Runtime.
 *
 * <p>Loads an encoder and either a merged decoder (with past key/value inputs and an optional
 * {@code use_cache_branch} input) or a plain decoder that recomputes the whole sequence each step.
 *
 * <ul>
 *   <li>initial prompt {@code [startoftranscript, <lang>, transcribe, notimestamps]} with the
 *       model's own {@code suppress_tokens} / {@code begin_suppress_tokens};</li>
 *   <li>the cross-attention K/V from the first step is reused on every later step;</li>
 *   <li>language auto-detected from the first-step logits when not forced.</li>
 * </ul>
 */
public final class Whisper implements AutoCloseable {

    /**
     * Called before each window with a localized status line, so the caller can show part i of n.
     */
    public interface Progress { void update(String status); }

    /**
     * Filled by transcribe: text is the trimmed, space-joined text of all windows, language is the
     * Whisper code or empty, and audioMs is derived from the sample count at 16 kHz.
     */
    public static final class Result {
        public String text = "";
        public String language = "";
        public long audioMs;
    }

    private final OrtEnvironment env;
    private final OrtSession encoder;
    private final OrtSession decoder;
    private final boolean merged;          // a decoder_model_merged file was found
    private final MelSpectrogram mel;
    private final WhisperTokenizer tok;

    /**
     * These give the past K/V tensor shape [1, heads, seq, headDim], where headDim = d_model /
     * heads; for example d_model 384 with 6 heads gives 64.
     */
    private final int layers, heads, headDim;
    /**
     * Token ids from the generation config or tokenizer; timestampBegin is the exclusive upper
     * bound of ids that pickToken may return.
     */
    private final int sot, eot, noTimestamps, timestampBegin, transcribe;
    /**
     * Holds only languages whose id was found, so decode's lookup needs a key present here.
     */
    private final Map<String, Integer> langIds = new HashMap<>();
    private final Set<Integer> suppress = new HashSet<>();
    private final Set<Integer> beginSuppress = new HashSet<>();
    /**
     * Set when the decoder declares a boolean input that selects between its cached and uncached
     * paths.
     */
    private final boolean hasUseCacheBranch;
    /**
     * The first declared encoder input and output names; the encoder is fed and read through just
     * these.
     */
    private final String encoderInput;
    private final String encoderOutput;

    /**
     * Throws when a JSON file is missing, when decoder_layers, decoder_attention_heads or d_model
     * is absent, or when no encoder or decoder file matches; threads sets intra-op parallelism for
     * both sessions.
     */
    public Whisper(File dir, int threads) throws Exception {
        JSONObject cfg = new JSONObject(read(new File(dir, "config.json")));
        JSONObject gen = new JSONObject(read(new File(dir, "generation_config.json")));
        tok = new WhisperTokenizer(read(new File(dir, "tokenizer.json")));
        mel = new MelSpectrogram(cfg.optInt("num_mel_bins", 80));

        layers = cfg.getInt("decoder_layers");
        heads = cfg.getInt("decoder_attention_heads");
        headDim = cfg.getInt("d_model") / heads;

        // Generation config values win; the tokenizer fallback yields -1 when the special token is
        // absent too.
        sot = gen.optInt("decoder_start_token_id", tok.special("<|startoftranscript|>"));
        eot = gen.optInt("eos_token_id", tok.special("<|endoftext|>"));
        noTimestamps = gen.optInt("no_timestamps_token_id", tok.special("<|notimestamps|>"));
        // Timestamp tokens are taken to start at the id right after <|notimestamps|>.
        timestampBegin = noTimestamps + 1;

        JSONObject taskToId = gen.optJSONObject("task_to_id");
        transcribe = taskToId != null ? taskToId.optInt("transcribe", tok.special("<|transcribe|>"))
                                      : tok.special("<|transcribe|>");

        // Language ids: prefer the model's own lang_to_id, fall back to the tokenizer specials.
        JSONObject langIdsJson = gen.optJSONObject("lang_to_id");
        // Languages found in neither lang_to_id nor the tokenizer specials are left out of
        // langIds.
        for (Languages.Lang l : Languages.ALL) {
            int id = -1;
            if (langIdsJson != null) id = langIdsJson.optInt("<|" + l.whisper + "|>", -1);
            if (id < 0) id = tok.special("<|" + l.whisper + "|>");
            if (id >= 0) langIds.put(l.whisper, id);
        }

        addAll(suppress, gen.optJSONArray("suppress_tokens"));
        addAll(beginSuppress, gen.optJSONArray("begin_suppress_tokens"));

        env = OrtEnvironment.getEnvironment();
        // The options are needed only while the sessions are made, and are closed after.
        try (OrtSession.SessionOptions opts = new OrtSession.SessionOptions()) {
            opts.setIntraOpNumThreads(threads);
            opts.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);

            // A merged decoder is preferred; decoder_model only has to exist when no merged file
            // is present. When no decoder opens, the encoder already opened is closed.
            encoder = env.createSession(pick(dir, "encoder_model").getAbsolutePath(), opts);
            File mergedFile = pickOptional(dir, "decoder_model_merged");
            merged = mergedFile != null;
            try {
                decoder = env.createSession((merged ? mergedFile : pick(dir, "decoder_model")).getAbsolutePath(), opts);
            } catch (Exception e) { encoder.close(); throw e; }
        }
        hasUseCacheBranch = decoder.getInputNames().contains("use_cache_branch");
        encoderInput = encoder.getInputNames().iterator().next();
        encoderOutput = encoder.getOutputNames().iterator().next();
    }

    /**
     * A missing array leaves the set empty, so no tokens are suppressed.
     */
    private static void addAll(Set<Integer> out, JSONArray a) {
        if (a == null) return;
        for (int i = 0; i < a.length(); i++) out.add(a.optInt(i));
    }

    /** The ONNX file for {@code name}; throws when there is none. */
    static File pick(File dir, String name) throws Exception {
        File f = pickOptional(dir, name);
        if (f == null) throw new Exception("Missing " + name + " model file");
        return f;
    }

    /**
     * The ONNX file for {@code name}: either the exact {@code name.onnx} or one of its
     * quantized / reduced-precision variants, or null when none exists.
     */
    static File pickOptional(File dir, String name) {
        // listFiles returns null when dir is not a readable directory; its order is unspecified,
        // so with several matching variants any one may be picked.
        File[] files = dir.listFiles();
        if (files == null) return null;
        for (File f : files) {
            String n = f.getName();
            // Example: for name "decoder_model", "decoder_model_int8.onnx" leaves "_int8.onnx" and
            // matches, but "decoder_model_merged.onnx" leaves "_merged.onnx" and is rejected, so
            // the plain lookup never takes the merged file.
            if (!n.endsWith(".onnx") || !n.startsWith(name)) continue;
            String rest = n.substring(name.length());
            if (rest.equals(".onnx") || rest.matches("_(quantized|int8|q8|uint8|q4|q4f16|fp16|bnb4)\\.onnx")) return f;
        }
        return null;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** One-line model description. */
    public String describe() {
        return "merged=" + merged + " layers=" + layers + " heads=" + heads
                + " inputs=" + decoder.getInputNames();
    }

    /**
     * pcm16k must be mono samples at 16 kHz; allowed narrows language detection, and null or empty
     * means every mapped language.
     */
    public Result transcribe(float[] pcm16k, Collection<String> allowed, Progress progress) throws Exception {
        Result r = new Result();
        // Example: 24000 samples × 1000 / 16000 = 1500 ms.
        r.audioMs = pcm16k.length * 1000L / MelSpectrogram.SAMPLE_RATE;

        StringBuilder full = new StringBuilder();
        // 30-second windows of 16 kHz audio
        int windows = Math.max(1, (pcm16k.length + MelSpectrogram.N_SAMPLES - 1) / MelSpectrogram.N_SAMPLES);
        String lang = null;

        for (int i = 0; i < windows; i++) {
            int start = i * MelSpectrogram.N_SAMPLES;
            int len = Math.min(MelSpectrogram.N_SAMPLES, pcm16k.length - start);
            // 4000 samples is 0.25 s; the first window always runs, even when empty.
            if (len < 4000 && i > 0) break;                    // drop a sub-quarter-second tail
            float[] window = new float[Math.max(len, 0)];
            System.arraycopy(pcm16k, start, window, 0, window.length);

            if (progress != null) progress.update(windows > 1
                    ? L.t("Listening (part %1$d of %2$d)…", i + 1, windows)
                    : L.t("Listening…"));

            // The tensor shape fixes 3000 frames, so the mel array must hold nMels × 3000 values.
            float[] mel = this.mel.compute(window);
            // Both the input tensor and encoder result close at the end of this block, so hidden
            // stays valid only through detection and decoding of this window.
            try (OnnxTensor feats = OnnxTensor.createTensor(env,
                    FloatBuffer.wrap(mel), new long[]{1, this.mel.nMels(), MelSpectrogram.N_FRAMES});
                 OrtSession.Result enc = encoder.run(single(encoderInput, feats))) {
                OnnxTensor hidden = (OnnxTensor) enc.get(encoderOutput).get();

                // Detected on the first window only; later windows reuse the same language.
                if (lang == null) lang = detectLanguage(hidden, allowed);
                String text = decode(hidden, lang);
                // A space separates window texts, but only when both sides have text.
                if (full.length() > 0 && !text.isEmpty()) full.append(' ');
                full.append(text);
            }
        }
        r.language = lang == null ? "" : lang;
        r.text = full.toString().trim();
        return r;
    }

    private static Map<String, OnnxTensor> single(String name, OnnxTensor t) {
        Map<String, OnnxTensor> m = new HashMap<>();
        m.put(name, t);
        return m;
    }

    // --- language detection --------------------------------------------------------------

    /**
     * Run the prompt {@code [sot]} through the decoder and pick the language token with the
     * highest logit. When the user allowed several languages, only those are considered.
     */
    private String detectLanguage(OnnxTensor hidden, Collection<String> allowed) throws Exception {
        // Logits for the position after a lone <|startoftranscript|>, where the model predicts a
        // language token.
        float[] logits = runFull(hidden, new int[]{sot}, 1);
        String best = null;
        float bestScore = -Float.MAX_VALUE;
        for (Map.Entry<String, Integer> e : langIds.entrySet()) {
            if (e.getValue() < 0) continue;
            // The allowed filter applies only when the collection is non-empty.
            if (allowed != null && !allowed.isEmpty() && !allowed.contains(e.getKey())) continue;
            float score = logits[e.getValue()];
            if (score > bestScore) { bestScore = score; best = e.getKey(); }
        }
        // With no match, falls back to English if mapped, otherwise any entry; an empty langIds
        // makes next() throw.
        return best != null ? best : (langIds.containsKey("en") ? "en" : langIds.keySet().iterator().next());
    }

    /**
     * Decoder pass over the first {@code n} tokens without reusing any cache (a merged decoder
     * gets empty past inputs). Returns the float logits of the last sequence position.
     */
    private float[] runFull(OnnxTensor hidden, int[] tokens, int n) throws Exception {
        // owned collects only tensors created here, so finally closes them while the caller's
        // hidden tensor stays open.
        Map<String, OnnxTensor> in = new HashMap<>();
        List<OnnxTensor> owned = new ArrayList<>();
        try {
            long[] ids = new long[n];
            for (int i = 0; i < n; i++) ids[i] = tokens[i];
            OnnxTensor tIds = OnnxTensor.createTensor(env, LongBuffer.wrap(ids), new long[]{1, n});
            in.put("input_ids", tIds); owned.add(tIds);
            in.put("encoder_hidden_states", hidden);
            if (merged) addEmptyPast(in, owned);
            try (OrtSession.Result r = decoder.run(in)) {
                // lastLogits copies into a Java array, so the logits outlive the result closed by
                // this try.
                return lastLogits((OnnxTensor) r.get("logits").get(), n);
            }
        } finally {
            for (OnnxTensor t : owned) t.close();
        }
    }

    /**
     * Adds an empty past K/V tensor for every cache input the decoder has, plus
     * {@code use_cache_branch=false} when that input exists.
     */
    private void addEmptyPast(Map<String, OnnxTensor> in, List<OnnxTensor> owned) throws Exception {
        // A zero-length sequence axis marks the cache as empty.
        long[] shape = new long[]{1, heads, 0, headDim};
        for (int l = 0; l < layers; l++) {
            for (String suffix : new String[]{"decoder.key", "decoder.value", "encoder.key", "encoder.value"}) {
                String name = "past_key_values." + l + "." + suffix;
                // Only the cache inputs this decoder actually declares are supplied.
                if (!decoder.getInputNames().contains(name)) continue;
                OnnxTensor t = OnnxTensor.createTensor(env, FloatBuffer.allocate(0), shape);
                in.put(name, t); owned.add(t);
            }
        }
        if (hasUseCacheBranch) {
            // false selects the decoder path that ignores the empty past.
            OnnxTensor ucb = OnnxTensor.createTensor(env, new boolean[]{false});
            in.put("use_cache_branch", ucb); owned.add(ucb);
        }
    }

    /** Extract the logits row for the final position of a {@code [1, n, vocab]} tensor. */
    private float[] lastLogits(OnnxTensor logits, int n) {
        // The row offset uses the tensor's own sequence length; for shape [1, 4, 51865] reading
        // starts at 3 × 51865 = 155595.
        long[] shape = logits.getInfo().getShape();
        int vocab = (int) shape[2];
        FloatBuffer fb = logits.getFloatBuffer();
        float[] out = new float[vocab];
        ((Buffer) fb).position((int) ((shape[1] - 1) * vocab));
        fb.get(out);
        return out;
    }

    // --- decode ---------------------------------------------------------------------------

    private String decode(OnnxTensor hidden, String lang) throws Exception {
        // Prompt is sot, language, transcribe, notimestamps; seq holds 4 + 224 = 228 ids, so at
        // most 224 tokens are generated.
        final int PROMPT_LEN = 4;
        final int MAX_STEPS = 224;
        int[] seq = new int[PROMPT_LEN + MAX_STEPS];
        seq[0] = sot;
        // Unboxing throws when lang has no mapped id.
        seq[1] = langIds.get(lang);
        seq[2] = transcribe;
        seq[3] = noTimestamps;
        int length = PROMPT_LEN;

        if (!merged) {
            // Non-cached export: recompute the whole sequence each step.
            for (int step = 0; step < MAX_STEPS; step++) {
                float[] logits = runFull(hidden, seq, length);
                // Begin-suppress applies only to the first generated token.
                int next = pickToken(logits, step == 0);
                // The end token is never stored, so it never reaches the text.
                if (next == eot) break;
                seq[length++] = next;
                if (repeating(seq, PROMPT_LEN, length)) break;
            }
            // Only the generated ids after the prompt are turned into text.
            return tok.decode(Arrays.copyOfRange(seq, PROMPT_LEN, length), length - PROMPT_LEN);
        }

        // Merged decoder: step 0 primes the cache and captures the per-layer cross-attention K/V
        // once; every later step feeds only the newest token plus that same cross K/V and the
        // growing self-attention K/V.
        Map<String, OnnxTensor> crossKv = new HashMap<>();
        // Replaced every step by that step's present self-attention outputs, renamed as past
        // inputs.
        Map<String, OnnxTensor> selfKv = new HashMap<>();
        // last is the newest open decoder result, and firstStep owns the cross K/V tensors; both
        // must stay open until their tensors are no longer fed.
        OrtSession.Result last = null;
        OrtSession.Result firstStep = null;

        try {
            for (int step = 0; step < MAX_STEPS; step++) {
                Map<String, OnnxTensor> in = new HashMap<>();
                List<OnnxTensor> owned = new ArrayList<>();
                long[] ids;
                if (step == 0) {
                    // Step 0 feeds the whole prompt, and each later step feeds only the newest
                    // token.
                    ids = new long[PROMPT_LEN];
                    for (int i = 0; i < PROMPT_LEN; i++) ids[i] = seq[i];
                } else {
                    ids = new long[]{seq[length - 1]};
                }
                OnnxTensor tIds = OnnxTensor.createTensor(env, LongBuffer.wrap(ids), new long[]{1, ids.length});
                in.put("input_ids", tIds); owned.add(tIds);
                in.put("encoder_hidden_states", hidden);
                if (step == 0) {
                    addEmptyPast(in, owned);
                } else {
                    // Later steps pass the previous step's self K/V and step 0's cross K/V with
                    // use_cache_branch true.
                    in.putAll(selfKv);
                    in.putAll(crossKv);
                    if (hasUseCacheBranch) {
                        OnnxTensor ucb = OnnxTensor.createTensor(env, new boolean[]{true});
                        in.put("use_cache_branch", ucb); owned.add(ucb);
                    }
                }
                OrtSession.Result r;
                try {
                    r = decoder.run(in); // stays open: its outputs feed the next step, freed below
                } finally {
                    // Input tensors made this step are freed right after the run, since the
                    // outputs live in r.
                    for (OnnxTensor t : owned) t.close();
                }
                float[] logits = lastLogits((OnnxTensor) r.get("logits").get(), ids.length);

                // Harvest the fresh self-attention K/V; keep the cross K/V from step 0.
                Map<String, OnnxTensor> newSelf = new HashMap<>();
                for (Map.Entry<String, OnnxValue> out : r) {
                    String name = out.getKey();
                    if (!name.startsWith("present.")) continue;
                    // Example: "present.3.encoder.key" becomes "past_key_values.3.encoder.key".
                    String cacheName = "past_key_values." + name.substring("present.".length());
                    if (name.contains(".encoder.")) {
                        // Cross K/V is captured only at step 0 and its tensors belong to
                        // firstStep.
                        if (step == 0) crossKv.put(cacheName, (OnnxTensor) out.getValue());
                    } else {
                        newSelf.put(cacheName, (OnnxTensor) out.getValue());
                    }
                }
                selfKv = newSelf;
                if (step == 0) firstStep = r;               // keep alive for cross-KV reuse
                else if (last != null && last != firstStep) last.close();
                last = r;

                int next = pickToken(logits, step == 0);
                if (next == eot) break;
                seq[length++] = next;
                if (repeating(seq, PROMPT_LEN, length)) break;
            }
        } finally {
            // On break or exception, closes the newest result unless it is firstStep, then
            // firstStep.
            if (last != null && last != firstStep) last.close();
            if (firstStep != null) firstStep.close();
        }
        return tok.decode(Arrays.copyOfRange(seq, PROMPT_LEN, length), length - PROMPT_LEN);
    }

    /**
     * Greedy pick: the suppressed-aware argmax over the text-token range only (never a
     * timestamp), including {@code <|endoftext|>}.
     */
    private int pickToken(float[] logits, boolean first) {
        // Only ids below timestampBegin are scanned, so no timestamp token can be chosen.
        int best = -1;
        float bestVal = -Float.MAX_VALUE;
        for (int t = 0; t < logits.length && t < timestampBegin; t++) {
            if (suppress.contains(t)) continue;
            if (first && beginSuppress.contains(t)) continue;
            // Control tokens between <|startoftranscript|> and <|notimestamps|> are never emitted
            // as text: only the end-of-text token and ordinary text tokens are eligible.
            if (t != eot && t >= sot && t <= noTimestamps) continue;
            // Strict greater-than keeps the lowest id on ties.
            if (logits[t] > bestVal) { bestVal = logits[t]; best = t; }
        }
        // When every candidate is suppressed, the end token is returned and decoding stops.
        return best >= 0 ? best : eot;
    }

    /**
     * True when the newly emitted tokens end in a degenerate repetition that should stop
     * generation: the last n-token pattern (n = 1..8) repeated back to back, 12 times for a
     * single token and 4 times for longer patterns.
     */
    private static boolean repeating(int[] seq, int promptLen, int length) {
        // Example: with n = 2, needed is 4, so at least 8 emitted tokens are required, and the
        // last pair is compared with those 2, 4 and 6 positions back, as in A B A B A B A B.
        int emitted = length - promptLen;
        for (int n = 1; n <= 8; n++) {
            int needed = (n == 1) ? 12 : 4;
            if (emitted < n * needed) continue;
            boolean loop = true;
            for (int r = 1; r < needed && loop; r++) {
                for (int i = 0; i < n; i++) {
                    if (seq[length - 1 - i] != seq[length - 1 - i - r * n]) { loop = false; break; }
                }
            }
            if (loop) return true;
        }
        return false;
    }

    // --- misc -----------------------------------------------------------------------------

    @Override
    public void close() {
        // Each close has its own try, so a failure on the encoder still lets the decoder close;
        // the shared environment is left open.
        try { encoder.close(); } catch (Exception ignored) {}
        try { decoder.close(); } catch (Exception ignored) {}
    }
}
