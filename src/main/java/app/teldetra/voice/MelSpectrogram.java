/*
 * Turns up to 30 s of 16 kHz mono audio into a normalized log-mel matrix. The constructor
 * precomputes the Hann window, cosine and sine tables for a direct 400-point DFT over 201 bins,
 * and the triangular mel filterbank. compute only reads these tables, so one instance can be
 * reused across calls. Each call pads or cuts the input to a fixed length and frames it every 160
 * samples into 3000 frames. It then takes power spectra, applies the filters and log10, and
 * finally clamps and scales everything relative to the loudest value in the whole output.
 */
package app.teldetra.voice;

/**
 * Log-mel spectrogram features for Whisper: 16 kHz, n_fft 400, hop 160,
 * periodic Hann window, reflect (center) padding, Slaney-normalized mel
 * filterbank, then log10 → (max - 8) floor → (x+4)/4 scaling.
 */
public final class MelSpectrogram {

    public static final int SAMPLE_RATE = 16000;
    public static final int N_FFT = 400;
    public static final int HOP = 160;
    public static final int N_FRAMES = 3000;       // 30 s of audio
    /**
     * 3000 × 160 = 480000 samples, which is 30 s at 16 kHz.
     */
    public static final int N_SAMPLES = N_FRAMES * HOP;
    /**
     * Only bins 0..N_FFT/2 are kept, because the spectrum of a real input mirrors around the
     * middle.
     */
    private static final int N_FREQ = N_FFT / 2 + 1; // 201

    private final int nMels;
    private final float[][] filters; // [nMels][N_FREQ]
    private final double[] window = new double[N_FFT];
    // Precomputed DFT tables, [N_FREQ][N_FFT].
    private final double[][] cos;
    private final double[][] sin;

    public MelSpectrogram(int nMels) {
        this.nMels = nMels;
        for (int i = 0; i < N_FFT; i++)
            window[i] = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / N_FFT);
        cos = new double[N_FREQ][N_FFT];
        sin = new double[N_FREQ][N_FFT];
        for (int k = 0; k < N_FREQ; k++)
            for (int n = 0; n < N_FFT; n++) {
                // Each table holds 201 × 400 doubles, which trades memory for keeping trig calls
                // out of compute's inner loop.
                double ang = 2 * Math.PI * k * n / N_FFT;
                cos[k][n] = Math.cos(ang);
                sin[k][n] = Math.sin(ang);
            }
        filters = melFilters(nMels);
    }

    public int nMels() { return nMels; }

    // --- mel scale (Slaney) ---
    private static double hzToMel(double hz) {
        // Linear below 1000 Hz at 200/3 Hz per mel and logarithmic above it, so 1000 Hz maps to 15
        // mel.
        final double fSp = 200.0 / 3.0, minLog = 1000.0, logStep = Math.log(6.4) / 27.0;
        return hz < minLog ? hz / fSp : minLog / fSp + Math.log(hz / minLog) / logStep;
    }

    private static double melToHz(double m) {
        final double fSp = 200.0 / 3.0, minLog = 1000.0, logStep = Math.log(6.4) / 27.0;
        double minLogMel = minLog / fSp;
        // This is the inverse of hzToMel, with the same breakpoint at 15 mel.
        return m < minLogMel ? m * fSp : minLog * Math.exp(logStep * (m - minLogMel));
    }

    static float[][] melFilters(int nMels) {
        double[] fft = new double[N_FREQ];
        // Bin k is centred at k × 8000/200 = 40k Hz, so bin 200 is 8000 Hz.
        for (int k = 0; k < N_FREQ; k++) fft[k] = k * (SAMPLE_RATE / 2.0) / (N_FREQ - 1);
        double melMin = hzToMel(0), melMax = hzToMel(SAMPLE_RATE / 2.0);
        // nMels + 2 edges are spaced evenly in mel from 0 Hz to 8000 Hz; filter m uses edges m,
        // m+1 and m+2 as its left foot, peak and right foot.
        double[] mels = new double[nMels + 2];
        for (int i = 0; i < mels.length; i++)
            mels[i] = melToHz(melMin + (melMax - melMin) * i / (nMels + 1));
        float[][] f = new float[nMels][N_FREQ];
        for (int m = 0; m < nMels; m++) {
            double left = mels[m], center = mels[m + 1], right = mels[m + 2];
            // Scaling by 2/(right-left) in Hz gives every triangle equal area, so wider
            // high-frequency filters do not outweigh narrow ones.
            double norm = 2.0 / (right - left); // Slaney area normalization
            for (int k = 0; k < N_FREQ; k++) {
                double up = (fft[k] - left) / (center - left);
                double down = (right - fft[k]) / (right - center);
                // The smaller of the rising and falling slopes, clamped at zero, forms a triangle
                // that peaks at 1 at the center before norm is applied.
                f[m][k] = (float) (Math.max(0, Math.min(up, down)) * norm);
            }
        }
        return f;
    }

    /** @return float[nMels * N_FRAMES] features, row-major [mel][frame]. */
    public float[] compute(float[] audio) {
        float[] a = new float[N_SAMPLES];
        // Input longer than N_SAMPLES is truncated, and shorter input leaves zeros at the end.
        System.arraycopy(audio, 0, a, 0, Math.min(audio.length, N_SAMPLES));

        // Reflect-pad N_FFT/2 on both sides (torch.stft center=True).
        float[] pad = new float[a.length + N_FFT];
        System.arraycopy(a, 0, pad, N_FFT / 2, a.length);
        // The reflection skips the edge sample itself: pad[199] = a[1] and pad[0] = a[200], and
        // after the last sample comes a[length-2].
        for (int i = 0; i < N_FFT / 2; i++) {
            pad[N_FFT / 2 - 1 - i] = a[i + 1];
            pad[N_FFT / 2 + a.length + i] = a[a.length - 2 - i];
        }

        float[] out = new float[nMels * N_FRAMES];
        double[] real = new double[N_FFT];
        double[] power = new double[N_FREQ];
        // Holds the largest log value over all frames, which the final floor is based on.
        double maxLog = -Double.MAX_VALUE;
        double logSilence = Math.log10(1e-10);
        for (int t = 0; t < N_FRAMES; t++) {
            int off = t * HOP;
            // Windowed frame.
            boolean allZero = true;
            for (int n = 0; n < N_FFT; n++) {
                float v = pad[off + n];
                if (v != 0) allZero = false;
                real[n] = v * window[n];
            }
            // This shortcut only saves time, because the 1e-10 clamp below would give the same
            // value for zero power.
            if (allZero) { // all-zero frames get log10(1e-10) directly
                for (int m = 0; m < nMels; m++) out[m * N_FRAMES + t] = (float) logSilence;
                maxLog = Math.max(maxLog, logSilence);
                continue;
            }
            for (int k = 0; k < N_FREQ; k++) {
                double re = 0, im = 0;
                double[] ck = cos[k], sk = sin[k];
                for (int n = 0; n < N_FFT; n++) {
                    re += ck[n] * real[n];
                    // The minus sign follows the e^(-iωn) convention; it does not change the
                    // power.
                    im -= sk[n] * real[n];
                }
                power[k] = re * re + im * im; // magnitude-squared
            }
            for (int m = 0; m < nMels; m++) {
                double sum = 0;
                float[] f = filters[m];
                for (int k = 0; k < N_FREQ; k++) sum += f[k] * power[k];
                // Clamping at 1e-10 keeps log10 finite for zero or tiny energy.
                double lv = Math.log10(Math.max(sum, 1e-10));
                out[m * N_FRAMES + t] = (float) lv;
                if (lv > maxLog) maxLog = lv;
            }
        }
        // Values more than 8 below the peak (a power ratio of 10^8) are raised to the floor; with
        // a peak of 2.0 the floor is -6.0, and (v+4)/4 maps -6..2 onto -0.5..1.5.
        double floor = maxLog - 8.0;
        for (int i = 0; i < out.length; i++) {
            double v = Math.max(out[i], floor);
            out[i] = (float) ((v + 4.0) / 4.0);
        }
        return out;
    }
}
