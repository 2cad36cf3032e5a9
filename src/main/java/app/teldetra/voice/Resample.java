/*
 * Converts a mono float signal from any sample rate to 16 kHz with a windowed-sinc interpolator,
 * and is used by AudioDecoder on its decoded PCM.
 */
package app.teldetra.voice;

public final class Resample {

    /**
     * Band-limited sinc resampling to 16 kHz with a Hann-windowed kernel.
     */
    public static float[] to16k(float[] in, int fromRate) {
        final int toRate = MelSpectrogram.SAMPLE_RATE;
        // At 16 kHz already, the same array is returned unchanged.
        if (fromRate == toRate) return in;
        double ratio = toRate / (double) fromRate;
        // At 48 kHz the ratio is 1/3, so 48000 input samples give 16000 outputs.
        int outLen = (int) Math.floor(in.length * ratio);
        float[] out = new float[outLen];
        double cutoff = 0.95 * Math.min(1.0, ratio); // anti-aliasing when downsampling
        int a = 24; // kernel half-width before widening for downsampling
        // Downsampling widens the kernel in source samples: at 48 kHz it spans 24/(1/3) = 72 taps
        // on each side.
        int halfWin = (int) Math.ceil(a / Math.min(1.0, ratio));
        for (int n = 0; n < outLen; n++) {
            // Output n sits at source position n/ratio, so n = 5 at 48 kHz reads around position
            // 15.0.
            double srcPos = n / ratio;
            int center = (int) Math.floor(srcPos);
            double acc = 0, norm = 0;
            for (int k = center - halfWin + 1; k <= center + halfWin; k++) {
                // Taps outside the input are dropped, and dividing by norm reweights the remaining
                // taps so the edges are not attenuated.
                if (k < 0 || k >= in.length) continue;
                double x = (srcPos - k) * cutoff;
                double sinc = Math.abs(x) < 1e-9 ? 1.0 : Math.sin(Math.PI * x) / (Math.PI * x);
                double t = (srcPos - k) * Math.PI / halfWin;
                // The Hann taper falls to zero where |srcPos - k| reaches halfWin.
                double win = 0.5 + 0.5 * Math.cos(t);
                double w = sinc * win;
                acc += in[k] * w;
                norm += w;
            }
            out[n] = (float) (norm != 0 ? acc / norm : 0);
        }
        return out;
    }

    private Resample() {}
}
