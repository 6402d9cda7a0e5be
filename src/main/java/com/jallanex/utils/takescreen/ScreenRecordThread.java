/*
 * Records the screen through a ScreenRecorder on a dedicated thread, using the same
 * option-to-setting mapping as the MediaProjection recorder thread. The constructor derives the
 * video size, frame rate and bitrate, and gets an analytics instance. run() prepares the recorder
 * for the output file and loops until quit() sets the stop flag, then calls stopRecording. If any
 * step throws, it instead logs an analytics event with the settings, notifies the StopListener and
 * skips stopRecording.
 */
package com.jallanex.utils.takescreen;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScreenRecordThread extends Thread {
    private AtomicBoolean stopped = new AtomicBoolean(false);
    private ScreenRecorder recorder;
    private int displayWidth;
    private int displayHeight;
    private int width;
    private int height;
    private int dpi;
    private int frameRate;
    private int bitRate;
    private MediaProjection projection;
    private int[] bitrates = {12000000, 10000000, 8000000, 7500000, 5000000, 4000000, 2500000, 1500000, 1000000};
    private String outputPath;
    private boolean recordAudio = false;
    private FirebaseAnalytics analytics;

    public interface StopListener {
        public void onStop();
    }

    /**
     * Called only when run() fails with an exception, not on a normal quit.
     */
    private StopListener stopListener;

    public ScreenRecordThread(int displayWidth, int displayHeight, int resolutionID, int bitrateID, int frameRateID, int dpi, MediaProjection projection, boolean recordAudio, String filename, Context context) {
        super("takescreen:rtwithsound");
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
        this.dpi = dpi;
        this.projection = projection;
        this.outputPath = filename;
        this.recordAudio = recordAudio;
        setResolution(resolutionID);
        frameRate = frameRateForQuality(frameRateID);
        bitRate = resolveBitrate(bitrateID, resolutionID, frameRateID);

        Logger.logDebug("takescreen:rtwithsound", "res=" + resolutionID + ", bitrate=" + bitrateID + ", framerate=" + frameRateID);
        Logger.logDebug("takescreen:rtwithsound", "width(" + width + "), height(" + height + "), framerate=" + frameRate + ", bitrate =" + bitRate);
        Logger.logDebug("takescreen:rtwithsound", "recordAudio(" + recordAudio + "), filename(" + filename + ")");

        // Kept so run() can report a failed recording together with its width, height, bitrate and
        // audio flag.
        analytics = FirebaseAnalytics.getInstance(context);

    }

    /**
     * Calls recorder.startRecording on every pass, with no sleep, until quit() sets the flag. The
     * next step after this loop is stopRecording in run()'s finally block.
     */
    private void waitForStop() {
        while (!stopped.get()) {
            if (recorder != null)
                recorder.startRecording();
        }
    }

    public int bitrateForFrameRate(int res, int fps) {
        // Reads the frameRate field, not the fps argument, so the constructor sets frameRate
        // first. For example, res 0 at 48 fps gives bitrates[1] = 10,000,000.
        int result = bitrates[2];

        // resolution 2 is the lowest, 1 the middle one
        if (res == 2) {
            if (frameRate > 30) {
                result = bitrates[7];
            } else {
                result = bitrates[8];
            }
        } else if (res == 1) {
            if (frameRate == 60) {
                result = bitrates[2];
            } else if (frameRate == 48) {
                result = bitrates[3];
            } else if (frameRate == 30) {
                result = bitrates[4];
            } else if (frameRate == 24) {
                result = bitrates[4];
            } else if (frameRate == 16) {
                result = bitrates[5];
            }
        } else {
            if (frameRate == 60) {
                result = bitrates[0];
            } else if (frameRate == 48) {
                result = bitrates[1];
            } else if (frameRate == 30) {
                result = bitrates[2];
            } else if (frameRate == 24) {
                result = bitrates[2];
            } else if (frameRate == 16) {
                result = bitrates[3];
            }
        }
        return result;
    }

    public int resolveBitrate(int id, int res, int fps) {
        // Option 2 has no case, so it keeps 8,000,000, the same as bitrates[2]. For example,
        // option 6 gives 2,500,000.
        int result = 8000000;

        // option 0 derives the bitrate from resolution and frame rate; other options fall back to 8 Mbps
        switch (id) {
            case 0:
                result = bitrateForFrameRate(res, fps);
                break;
            case 1:
                result = bitrates[0];
                break;
            case 3:
                result = bitrates[3];
                break;
            case 4:
                result = bitrates[4];
                break;
            case 5:
                result = bitrates[5];
                break;
            case 6:
                result = bitrates[6];
                break;
            case 7:
                result = bitrates[7];
                break;
            case 8:
                result = bitrates[8];
                break;
        }
        return result;
    }

    /**
     * Only sets the flag that waitForStop polls. run() does the stopping afterwards.
     */
    public final void quit() {
        Logger.logError("takescreen:rtwithsound", "quit!!!!");
        stopped.set(true);
    }

    public void setResolution(int id) {
        switch (id) {
            case 0:
                width = 1080;
                height = 1920;
                break;
            case 1:
                width = 720;
                height = 1280;
                break;
            case 2:
                width = 360;
                height = 640;
                break;
            default:
                width = 1080;
                height = 1920;
                break;
        }

        // landscape display: swap the video dimensions
        if (displayWidth > displayHeight) {
            int temp = width;
            width = height;
            height = temp;
        }
    }

    public void setStopListener(StopListener listener) {
        stopListener = listener;
    }

    public int frameRateForQuality(int frameRateID) {
        // Option 2 and unknown indices give 30 fps.
        int result = 30;
        switch (frameRateID) {
            case 0:
                result = 60;
                break;
            case 1:
                result = 48;
                break;
            case 3:
                result = 24;
                break;
            case 4:
                result = 16;
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public void run() {
        boolean exception = false;
        try {
            File file = new File(outputPath);
            recorder = new ScreenRecorder(projection, recordAudio);
            // The recorder is created and prepared on this thread with the derived settings, so a
            // failure here goes to the exception path below.
            recorder.prepare(width, height, bitRate, frameRate, dpi, file);
            Logger.logInfo("takescreen:rtwithsound", "RecordThread RUN ");
            Thread.sleep(50);
            waitForStop();
        } catch (Exception e) {
            Logger.logInfo("takescreen:rtwithsound", "Exception run e = " + e.toString());

            // A failure is reported to analytics with keys w, h, bit and audio so it can be
            // grouped by recording settings.
            if (analytics != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("w", width);
                bundle.putInt("h", height);
                bundle.putInt("bit", bitRate);
                bundle.putBoolean("audio", recordAudio);
                analytics.logEvent("media_exception", bundle);
            }

            // The flag makes the finally block skip stopRecording after a failure. Returning from
            // inside try still runs finally.
            exception = true;
            if (stopListener != null)
                stopListener.onStop();
            return;
        } finally {
            // On a normal quit the recorder is stopped here. It is skipped when creation failed
            // (recorder is null) or an exception occurred.
            if (!exception && recorder != null) {
                recorder.stopRecording();
            }
        }
    }
}
