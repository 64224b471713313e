package com.norvelia.analyzer;

import android.media.AudioRecord;

import org.apache.commons.collections.Buffer;

/**
 * Thread safe 16bit sound buffering task
 */
public class RecordingLoop implements Runnable {

    private final AudioRecord recorder;
    private final Buffer fifo;
    private final byte[] buffer;
    /**
     * Volatile so that stop() from another thread is seen by the loop.
     */
    private volatile boolean isRunning = true;

    /**
     * @param recorder some recorder from which the samples will be obtained
     * @param buffer associated buffer to which data will be pushed
     */
    public RecordingLoop(AudioRecord recorder, Buffer buffer) {
        this.recorder = recorder;
        this.fifo = buffer;
        int bufferSize = AudioRecord.getMinBufferSize(
                recorder.getSampleRate(),
                recorder.getChannelConfiguration(),
                recorder.getAudioFormat());
        // Two bytes per 16-bit sample. The buffer holds at least ANALYSED_DATA_WINDOW samples, for
        // example 16384 bytes for 8192 samples.
        if (bufferSize > AnalyticalRecorder.ANALYSED_DATA_WINDOW) {
            this.buffer = new byte[bufferSize * 2];
        } else {
            this.buffer = new byte[AnalyticalRecorder.ANALYSED_DATA_WINDOW * 2];
        }
    }

    /**
     * flag to know if thread needs to stop
     */
    public boolean running() {
        return isRunning;
    }

    /**
     * sets running flag to false, stopping recording loop
     * ! it is not guaranteed that loop will stop immediately
     */
    public void stop() {
        isRunning = false;
    }

    /**
     * Reads 16bit samples from the recorder and pushes them towards the fifo
     * buffer. Samples whose magnitude exceeds the threshold are pushed as they
     * are, all others are pushed as 0, so it acts like a filter. The threshold
     * is recomputed after every read as 3.25 times the mean sample value.
     */
    @Override
    public void run() {
        float threshold = 0;
        while (isRunning) {
            int read = recorder.read(buffer, 0, buffer.length);
            float sum = 0.f;
            for (int i = 0; i < read; i += 2) {
                // Little-endian 16-bit: the low byte is unsigned and the high byte is
                // sign-extended. For example, bytes 0x34, 0x12 give 4660.
                float amplitude = (buffer[i] & 0xFF) | (buffer[i + 1] << 8);
                sum += amplitude;
                // crop to symmetric 16bit range
                if (amplitude >= 32767) amplitude = 32767;
                else if (amplitude <= -32767) amplitude = -32767;

                // puts to fifo only amplitudes exceeding the threshold
                if (amplitude > threshold || amplitude < -threshold) fifo.add(amplitude);
                else fifo.add(0.0f);
            }
            // The mean is signed, so positive and negative samples cancel. The new threshold only
            // applies to the next read.
            threshold = (sum / (read / 2)) * 3.25f;
            // Short pause between reads; interruption is ignored and only the running flag ends
            // the loop.
            try { Thread.sleep(2); } catch (InterruptedException ignored) { }
        }
    }
}
