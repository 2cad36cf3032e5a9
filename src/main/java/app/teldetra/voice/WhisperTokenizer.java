/*
 * Turns Whisper token ids back into UTF-8 text from a tokenizer.json string and has no encoding
 * side. The constructor fills an id-to-token map from the vocab and added tokens, then inverts the
 * GPT-2 byte-to-character table so each token character maps back to one byte.
 */
package app.teldetra.voice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Minimal Whisper tokenizer, loaded from the model's own {@code tokenizer.json}.
 *
 * <p>Whisper uses a byte-level BPE: every piece of UTF-8 text maps onto a printable alphabet
 * via the GPT-2 byte encoder, so decoding is a table lookup plus UTF-8 reassembly. Only
 * decoding is needed (audio in, text out).
 */
public final class WhisperTokenizer {
    /**
     * An added token with an id already in the vocab overwrites that vocab string.
     */
    private final Map<Integer, String> idToToken = new HashMap<>();
    private final Map<String, Integer> special = new HashMap<>();
    private final Map<Character, Integer> byteDecoder = new HashMap<>();

    public WhisperTokenizer(String json) throws Exception {
        JSONObject root = new JSONObject(json);
        JSONObject vocab = root.getJSONObject("model").getJSONObject("vocab");
        Iterator<String> keys = vocab.keys();
        while (keys.hasNext()) {
            String tok = keys.next();
            idToToken.put(vocab.getInt(tok), tok);
        }
        JSONArray added = root.optJSONArray("added_tokens");
        if (added != null) {
            for (int i = 0; i < added.length(); i++) {
                JSONObject a = added.getJSONObject(i);
                special.put(a.getString("content"), a.getInt("id"));
                idToToken.put(a.getInt("id"), a.getString("content"));
            }
        }
        // GPT-2 byte-to-unicode table, inverted.
        int[] bs = new int[256];
        int[] cs = new int[256];
        int n = 0;
        // The first pass keeps the 188 printable bytes (94 + 12 + 82) as their own character.
        for (int b = 0; b < 256; b++) {
            if ((b >= '!' && b <= '~') || (b >= 0xA1 && b <= 0xAC) || (b >= 0xAE && b <= 0xFF)) {
                bs[n] = b; cs[n] = b; n++;
            }
        }
        int extra = 0;
        // The other 68 bytes get characters from 256 upward in byte order; space (0x20) is the
        // 33rd, so it maps to 256 + 32 = 288.
        for (int b = 0; b < 256; b++) {
            if ((b < '!' || b > '~') && (b < 0xA1 || b > 0xAC) && (b < 0xAE || b > 0xFF)) {
                bs[n] = b; cs[n] = 256 + extra; extra++; n++;
            }
        }
        for (int i = 0; i < 256; i++) byteDecoder.put((char) cs[i], bs[i]);
    }

    /**
     * Returns -1 when no added token has exactly this content.
     */
    public int special(String token) {
        Integer id = special.get(token);
        return id == null ? -1 : id;
    }

    /**
     * True only for added tokens whose content begins with "<|".
     */
    public boolean isSpecial(int id) {
        String t = idToToken.get(id);
        return t != null && special.containsKey(t) && t.startsWith("<|");
    }

    /** Decode a sequence of token ids, skipping special/control tokens. */
    public String decode(int[] ids, int len) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < len; i++) {
            if (isSpecial(ids[i])) continue;
            String tok = idToToken.get(ids[i]);
            if (tok == null) continue;
            for (int j = 0; j < tok.length(); j++) {
                Integer b = byteDecoder.get(tok.charAt(j));
                if (b != null) bytes.write(b);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
    }

    /**
     * One more than the largest id seen, which gives 1 for an empty map.
     */
    public int vocabSize() {
        int max = 0;
        for (int id : idToToken.keySet()) max = Math.max(max, id);
        return max + 1;
    }
}
