/*
 * Captures microphone audio and turns it into a detected main frequency. The constructor picks the
 * first AudioRecord configuration that initializes, and analyze() starts it and runs a
 * RecordingLoop thread that fills a shared circular buffer. AudioRecord's periodic-notification
 * callback drains that buffer through Analyzer and stores the result in volatile fields read by
 * getMainFrequency. Start with analyze() or refresh(), pause with release(), and call destroy()
 * last, after which the recorder is null. The notification period adapts between two bounds
 * depending on whether the lock was free.
 */
package com.norvelia.analyzer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import androidx.core.app.ActivityCompat;

import com.norvelia.App;
import com.norvelia.util.SLog;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections.Buffer;
import org.apache.commons.collections.BufferUtils;
import org.apache.commons.collections.buffer.CircularFifoBuffer;

/**
 * Manages analysis by controlling notification intervals
 * and allowing live analysis.
*/
public class AnalyticalRecorder implements AudioRecord.OnRecordPositionUpdateListener {
    
    /**
     * Search order for findAudioRecord: highest rate first, 16-bit before 8-bit, mono before
     * stereo.
     */
    private static final int[] mSampleRates = new int[] { 44100, 22050, 11025, 8000 };
    private static final short[] mAudioFormats = new short[] { AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT };
    private static final short[] mChannelConfigs = new short[] { AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO };
    private static final String TAG = "AnalyticalRecorder";
    /**
     * Milliseconds a detected frequency stays valid after the last successful detection.
     */
    private static final long LAST_FREQ_MEM = 4000;

    public static final int ANALYSED_DATA_WINDOW = 8192;
    /**
     * Notification periods in seconds, converted to frames by multiplying with the sample rate;
     * MAX is the shortest allowed period, MIN the longest.
     */
    public static final double ANALYZATOR_MAX_NOTIFY = 0.12383975812547242,
            ANALYZATOR_MIN_NOTIFY = 0.4,
            ANALYZATOR_NOTIFY_DS = 0.01;

    private AudioRecord recorder;
    private final Buffer fifo;
    private final Lock lock;

    private final Analyzer analyzer;

    private RecordingLoop recorderTask;
    private Thread recorderThread;
    private double notification = 0.176;
    private final Context mContext;

    private volatile float mainFrequency = 0;
    private volatile long lastTimePerformed = 0;
    private volatile long timePerformed = 0;

    /**
     * Constructor with preset values
     */
    public AnalyticalRecorder() {
        // Must run before findAudioRecord, which uses mContext for the permission check.
        mContext = App.get().getApplicationContext();
        recorder = findAudioRecord();
        if (recorder != null) recorder.setRecordPositionUpdateListener(this);
        updateNotificationPeriod(notification);

        // Holds 0x4000 = 16384 samples and drops the oldest when full; synchronized because the
        // recording thread adds while the notification callback removes.
        this.fifo = BufferUtils.synchronizedBuffer(new CircularFifoBuffer(0x4000));
        this.lock = new ReentrantLock();
        analyzer = new Analyzer(fifo, ANALYSED_DATA_WINDOW);
    }

    public AudioRecord getAudioRecorder() {
        return recorder;
    }

    /**
     * Obtain a valid recorder.
     * @return AudioRecord or null if failed.
     */
    public AudioRecord findAudioRecord() {
        for (final int rate : mSampleRates) {
            for (final short format : mAudioFormats) {
                for (final short channel : mChannelConfigs) {
                    try {
                        SLog.d(TAG, "Attempting rate " + rate + "Hz, bits: " + format
                                + ", channel: " + channel);
                        int bufferSize = AudioRecord.getMinBufferSize(rate, channel, format);
                        // This combination is unsupported on the device, so the next one is tried.
                        if (bufferSize == AudioRecord.ERROR_BAD_VALUE) continue;

                        if (ActivityCompat.checkSelfPermission(mContext, Manifest
                                .permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            SLog.e(TAG, "Audio recorder does not have permission");
                            // Without permission no combination can work, so the whole search ends
                            // here.
                            return null;
                        }
                        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate,
                                channel, format, bufferSize);

                        if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                            SLog.d(TAG, "Audio recorder initialized!");
                            return recorder;
                        }
                        // Frees the native resources of a recorder that failed to initialize
                        // before trying the next combination.
                        recorder.release();
                    } catch (Exception e) {
                        SLog.e(TAG, rate + "Exception, keep trying.", e);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Start live recording and analyzing
     */
    public void analyze() {
        // Stops any previous recording loop first.
        release();
        if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
            // The new AudioRecord has no listener or period yet, so both are reapplied.
            recorder = findAudioRecord();
            recorder.setRecordPositionUpdateListener(this);
            updateNotificationPeriod(notification);
        }

        recorder.startRecording();

        recorderTask = new RecordingLoop(recorder, fifo);
        recorderThread = new Thread(recorderTask);
        recorderThread.setDaemon(false);
        recorderThread.start();
    }

    /**
     * Stops recording
     */
    public void release() {
        if (recorder.getState() == AudioRecord.STATE_INITIALIZED) recorder.stop();
        if (recorderThread != null) {
            if (recorderTask != null && recorderTask.running()) recorderTask.stop();
            try {
                // Waits at most 200 ms; the loop thread may still be alive after this returns.
                recorderThread.join(200);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
    }

    public void  destroy() {
        release();
        // Frees the native recorder; analyze() cannot be used afterwards because recorder is null.
        try { recorder.release(); } catch (Exception ignored) {ignored.printStackTrace();}
        recorder = null;
    }
    
    public void refresh() {
        // Nothing to do when the recorder is recording and its loop thread is alive.
        if (AudioRecord.RECORDSTATE_RECORDING == recorder.getRecordingState() && recorderThread != null && recorderThread.isAlive()) return;
        // recording is not running or the loop thread is gone
        analyze();
    }

    public synchronized float getMainFrequency() {
        // Example: last analysis at 10000 ms and last accepted tone at 5000 ms gives 5000, not
        // below 4000, so 0 is returned.
        if (performDiffWindow() < LAST_FREQ_MEM) return mainFrequency;
        return 0;
    }

    public synchronized long performDiffWindow() {
        return timePerformed - lastTimePerformed;
    }

    @Override
    public void onMarkerReached(AudioRecord recorder) {

    }

    /**
     * <p>
     * Important method for notificator of different length data packets.
     * <p>
     * Task for this method is providing frequency functionality. When the lock
     * is free the frequency is analyzed and the notification period shrinks
     * towards ANALYZATOR_MAX_NOTIFY. If the lock is busy the period grows
     * towards ANALYZATOR_MIN_NOTIFY (0.4).
     * @param audioRecord recorder
     */
    @Override
    public void onPeriodicNotification(AudioRecord audioRecord) {
        if (lock.tryLock()) {
            // Example at 44100 Hz: the starting 0.176 s becomes 0.166 s, i.e. 7320 frames between
            // notifications.
            updateNotificationPeriod(Math.max(getNotificationPeriod() - ANALYZATOR_NOTIFY_DS, ANALYZATOR_MAX_NOTIFY));
            timePerformed = System.currentTimeMillis();
            float tone = analyzer.perform();
            // Only values between 0 and 22050 Hz, half of 44100, are kept; otherwise the previous
            // frequency and its time stay.
            if (tone > 0 && tone < 22050.0f) {
                mainFrequency = tone;
                lastTimePerformed = System.currentTimeMillis();
            }
            lock.unlock();
        } else {
            updateNotificationPeriod(Math.min(getNotificationPeriod() + ANALYZATOR_NOTIFY_DS, ANALYZATOR_MIN_NOTIFY));
        }
    }

    /**
     * Forwards notification period to AudioRecord.
     * @param notification sets when notification will occur.
     */
    private void updateNotificationPeriod(final double notification) {
        this.notification = notification;
        if (recorder != null) {
            // The period is given in frames, e.g. 0.176 s at 44100 Hz gives 7761 after truncation.
            recorder.setPositionNotificationPeriod((int) (notification * recorder.getSampleRate()));
        }
    }

    /**
     * @return notification period of notificator.
     */
    private double getNotificationPeriod() {
        return notification;
    }

    

    /**
     * @return instance of analyzer
     */
    public synchronized Analyzer getAnalyzer() {
        return analyzer;
    }
}
