package com.norvelia.analyzer;

import java.util.Arrays;

import org.apache.commons.collections.Buffer;
import org.jtransforms.fft.FloatFFT_1D;

/**
 * Analyzes small window of data looking for dominant frequency
 *
 * This class is in charge of providing relevant frequency
 * from analyzed input.
 * It uses Fast Fourier Transformation and hanning window
 * with autocorelation function to determine frequency more precisly.
 */
public class Analyzer {

    private static final float Q = 0.77f;
    // state
    private final Buffer source;
    private int size;
    private final float[] buffer;
    private FloatFFT_1D fft;
    private int detectedAnplitudes = 0;
    private float maximum;
    // amplitude array
    private final float[] amplitudes;
    private float maxValue = 700;
    private float minValue = 40;

    /**
     * @param source      source vector from which to consume data
     * @param windowSize  size in number of floats that will be analyzed
     */
    public Analyzer(Buffer source, int windowSize) {
        // Holds up to 2 * windowSize interleaved (re, im) pairs, which is 4 * windowSize floats.
        // For 8192 this is 32868 floats.
        this.buffer = new float[windowSize * 4 + 100]; // room for interleaved (re,im) values of the zero-padded window
        amplitudes = new float[windowSize];
        this.source = source;
        this.size = 0;
    }

    public void setMinMax(float min, float max) {
        // Converts frequencies to lags in samples at 44100 Hz. For example, 441 Hz becomes a lag
        // of 100.
        minValue = 44100.0f / min;
        maxValue = 44100.0f / max;
    }

    /**
     * performs frequency algorithm on source buffer
     */
    public float perform() {
        int sourceSize = 0;
        // copy values from source buffer to internal buffer
        while (sourceSize < amplitudes.length && !source.isEmpty()) {
            buffer[sourceSize++] = (float) source.remove();
        }

        // Fewer than 2 samples yield 0, meaning no frequency.
        if (sourceSize < 2) return 0;

        corelate(sourceSize);
        if (!amplyfy(sourceSize)) return 0;
        // The mean peak spacing in samples becomes a frequency. For example, a mean of 100 gives
        // 441 Hz.
        return 44100.0f / mean();
    }

    /**
     * computes autocorrelation of the windowed signal and keeps its real part
     */
    private void corelate(int sourceSize) {
        // signal is zero-padded to twice its length
        final int fftSize = sourceSize * 2;

        // init FFT
        if (size != fftSize) {
            // The FFT plan is rebuilt only when the padded length changes.
            fft = new FloatFFT_1D(fftSize);
            size = fftSize;
        }

        // apply Hann window for reducing spectral leakage
        // hanning window and spreading of buffer
        for (int i = sourceSize - 1; i >= 0; --i) {
            buffer[2 * i] = buffer[i] * hannWindow(i, sourceSize);
            buffer[2 * i + 1] = 0;
        }

        // set up zeros and firing FFT transform
        Arrays.fill(buffer, fftSize, buffer.length, 0);
        // Unscaled transform; squaring the magnitudes and transforming again yields the
        // autocorrelation.
        fft.complexInverse(buffer, false);

        // square values
        for (int i = 0; i < sourceSize; ++i) {
            final int im = 2 * i + 1;
            buffer[2 * i] = square(buffer[2 * i]) + square(buffer[im]);
            buffer[im] = 0;
        }
        Arrays.fill(buffer, fftSize, buffer.length, 0);

        // drop the zero-frequency term
        buffer[0] = 0;

        fft.complexForward(buffer);

        // obtain signal as a copy of real parts
        // and determine max value for normalisation
        maximum = 0;
        // Compacts the real parts to the front. maximum becomes the reference for the Q threshold.
        for (int i = 0; i < sourceSize; ++i) {
            buffer[i] = buffer[2 * i];
            maximum = Math.max(maximum, buffer[i]);
        }
    }

    /**
     * amplyfication of result gives points to be processed
     */
    private boolean amplyfy(int sourceSize) {
        boolean wasPositive = true;
        int maximumObtainmentPos = Integer.MIN_VALUE;
        detectedAnplitudes = 0;
        // look for peaks in correlation
        for (int i = 0; i < sourceSize - 1; ++i) {
            float now  = buffer[i];
            float next = buffer[i + 1];
            // A sign change re-arms detection, so only the first qualifying peak per lobe counts.
            if (now * next <= 0) wasPositive = true;

            // look only for first peak in given segment
            if (wasPositive && now >= Q * maximum && now >= next) {
                if (maximumObtainmentPos != Integer.MIN_VALUE) {
                    float diff = i - maximumObtainmentPos;
                    // threshold tests
                    if (diff > maxValue) amplitudes[detectedAnplitudes++] = diff;
                }
                maximumObtainmentPos = i;
                // The threshold follows the latest peak rather than the global maximum.
                maximum = buffer[i];
                wasPositive = false;
            }
        }

        // return true only if we obtained some hypothesises
        return detectedAnplitudes > 1;
    }

    /**
     * values for better windowing
     */
    private float hannWindow(float n, float N) {
        return 0.5f * (1 - (float) Math.cos((2 * (float) Math.PI * n) / (N - 1)));
    }

    /**
     * basic avg computing method
     * @return mean of detected amplitudes
     */
    private float mean() {
        float mean = 0;
        for (int i = 0; i < detectedAnplitudes; ++i) {
            mean += amplitudes[i];
        }
        // Called only after amplyfy reports more than one spacing, so the divisor is nonzero.
        return mean / detectedAnplitudes;
    }

    /**
     * simple square function for better lucidity of source code
     */
    private float square(float f) {
        return f * f;
    }
}
