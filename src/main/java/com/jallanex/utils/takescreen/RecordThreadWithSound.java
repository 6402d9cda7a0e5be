/*
 * Turns the caller's index settings into a concrete record size, frame rate and bit rate in the
 * constructor, then on run() prepares a ScreenRecorder with them and keeps it recording until
 * quit() is called from another thread. The constructor must keep its order: the screen size
 * fields come before setResolution, which uses them for orientation, and the frame rate is
 * resolved before the bit rate because the auto bit rate reads mFrameRate. release() is a separate
 * call that frees the encoder if one was created.
 */
package com.jallanex.utils.takescreen;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Screen recording thread driving ScreenRecorder, with optional audio. It uses the same size, bit
 * rate and fps mapping as MediaRecordThread. A failure is sent to analytics and to the error
 * listener.
 */
public class RecordThreadWithSound extends Thread
{
	private static final String TAG = "takescreen:rtwithsound";

	private static final int BIT_RATE_12M = 12000000;
	private static final int BIT_RATE_10M = 10000000;
	private static final int BIT_RATE_8M = 8000000;
	private static final int BIT_RATE_7_5M = 7500000;
	private static final int BIT_RATE_5M = 5000000;
	private static final int BIT_RATE_4M = 4000000;
	private static final int BIT_RATE_2_5M = 2500000;
	private static final int BIT_RATE_1_5M = 1500000;
	private static final int BIT_RATE_1M = 1000000;
	private static final int MILLION = 1_000_000;
	
	private FirebaseAnalytics mFirebaseAnalytics; 
	
    /**
     * Ordered from highest to lowest; getAutoBitRate picks entries by index, so reordering changes
     * the automatic rates.
     */
    private int bitrate_array[] = {
    		BIT_RATE_12M, BIT_RATE_10M, BIT_RATE_8M, BIT_RATE_7_5M, BIT_RATE_5M, BIT_RATE_4M,
    		BIT_RATE_2_5M, BIT_RATE_1_5M, BIT_RATE_1M };

	private int mLcdWidth;
	private int mLcdHeight;

	private String mFileName;
	private MediaProjection mMediaProjection;

	private int mRecordWidth;
	private int mRecordHeight;

	private int mFrameRate;
	private int mBitRate;

	private int mDpi;

	private boolean mRecordAudio;

	private ScreenRecorder mVideoEncoder;

	/**
	 * Atomic so that a quit() on another thread is seen by the loop in startRecord().
	 */
	private AtomicBoolean mQuit = new AtomicBoolean(false);

	public RecordThreadWithSound(int lcdWidth, int lcdHeight, int resolution, int bitrate, int framerate, 
			int dpi, MediaProjection mp, boolean recordAudio, String filename, Context context) 
	{
		super(TAG);

		mLcdWidth = lcdWidth;
		mLcdHeight = lcdHeight;
		mDpi = dpi;
		mMediaProjection = mp;
		mFileName = filename;
		mRecordAudio = recordAudio;

		setResolution(resolution);

		mFrameRate = getFrameRate(framerate);
		mBitRate = getBitRate(bitrate, resolution, framerate);

		Logger.logInfo(TAG, "res=" + resolution + ", bitrate="+bitrate+", framerate="+framerate);
		Logger.logInfo(TAG,"width(" + mRecordWidth + "), height(" + mRecordHeight + "), framerate="
					+ mFrameRate + ", bitrate =" + mBitRate);

		Logger.logInfo(TAG,"recordAudio(" + recordAudio + "), filename(" + filename + ")");

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
	}

	public interface OnErrorNotificationListener
	{
		void onErrorNotification();
	}

	private OnErrorNotificationListener mListener;

	public void setOnErrorNotificationListener(OnErrorNotificationListener listener)
	{
		mListener = listener;
	}

	public void setResolution(int resolution) 
	{
		switch (resolution) 
		{
			case 0: // 1080p
			{
				mRecordWidth = 1080;
				mRecordHeight = 1920;
			}
			break;

			case 1: // 720p 
			{
				mRecordWidth = 720;
				mRecordHeight = 1280;
			}
			break;

			case 2: // 360p
			{
				mRecordWidth = 360;
				mRecordHeight = 640;
			}
			break;

			default: // 1080p
			{
				mRecordWidth = 1080;
				mRecordHeight = 1920;
			}
			break;
		}

		// A landscape screen swaps the portrait size, e.g. a 2400x1080 screen with resolution 1
		// records at 1280x720.
		if (mLcdWidth > mLcdHeight) 
		{
			int temp = mRecordWidth;
			mRecordWidth = mRecordHeight;
			mRecordHeight = temp;
		}
	}

	/**
	 * Reads mFrameRate rather than the framerate index, so it must run after getFrameRate has set
	 * that field. E.g. 720p at index 1 gives 48 fps and bitrate_array[3], 7.5M; 360p at 60 fps
	 * gives 1.5M, and at 30 fps or less 1M.
	 */
	public int getAutoBitRate(int resolution, int framerate)
	{
		int ret = BIT_RATE_8M;
		
		if(resolution == 2)	// 360p
		{
			if(mFrameRate > 30)	
				ret = bitrate_array[7];
			else
				ret = bitrate_array[8];
		}
		else if(resolution == 1)	// 720p
		{				
			if(mFrameRate == 60)
				ret = bitrate_array[2];
			else if(mFrameRate == 48)
				ret = bitrate_array[3];
			else if(mFrameRate == 30)
				ret = bitrate_array[4];
			else if(mFrameRate == 24)
				ret = bitrate_array[4];
			else if(mFrameRate == 16)
				ret = bitrate_array[5];				
		}
		else	// 1080p
		{
			if(mFrameRate == 60)	
				ret = bitrate_array[0];
			else if(mFrameRate == 48)
				ret = bitrate_array[1];
			else if(mFrameRate == 30)
				ret = bitrate_array[2];
			else if(mFrameRate == 24)
				ret = bitrate_array[2];
			else if(mFrameRate == 16)
				ret = bitrate_array[3];				
		}
		
		return ret; 
	}
	
	public int getBitRate(int bitrate, int resolution, int framerate) 
	{
		int ret = BIT_RATE_8M;

		// Index 0 selects automatically from resolution and frame rate; any unknown index falls
		// back to 8M.
		switch (bitrate) 
		{
			case 0: // auto
			{
				ret = getAutoBitRate(resolution, framerate);
			}
			break;

			case 1: // 12M
				ret = BIT_RATE_12M;
				break;
			case 2: // 8M
				ret = BIT_RATE_8M;
				break;
			case 3: // 7.5M
				ret = BIT_RATE_7_5M;
				break;
			case 4: // 5M
				ret = BIT_RATE_5M;
				break;
			case 5: // 4M
				ret = BIT_RATE_4M;
				break;
			case 6: // 2.5M
				ret = BIT_RATE_2_5M;
				break;
			case 7: // 1.5M
				ret = BIT_RATE_1_5M;
				break;
			case 8: // 1M
				ret = BIT_RATE_1M;
				break;

			default:
				ret = BIT_RATE_8M;
				break;
		}

		return ret;
	}

	public int getFrameRate(int framerate) 
	{
		int ret = 30;

		// Maps an index to frames per second; an unknown index gives 30.
		switch (framerate) 
		{
			case 0:
				ret = 60; // 60fps
				break;
			case 1:
				ret = 48; // 48fps
				break;
			case 2:
				ret = 30; // 30fps
				break;
			case 3:
				ret = 24; // 24fps
				break;
			case 4:
				ret = 16; // 16fps
				break;

			default:
				ret = 30;
				break;
		}

		return ret;
	}

	/**
	 * Only sets the flag; recording ends when the loop in startRecord next checks it, after which
	 * run stops the encoder.
	 */
	public final void quit() 
	{
		Logger.logError(TAG, "quit!!!!");
		mQuit.set(true);
	}

	@Override
	public void run() 
	{
		// Set only when preparing or recording threw, so the finally block then skips stopping the
		// encoder.
		boolean sendEvent = false;
		try 
		{
			File outputFile = new File(mFileName);
			mVideoEncoder = new ScreenRecorder(mMediaProjection, mRecordAudio);
			mVideoEncoder.prepare(mRecordWidth, mRecordHeight, mBitRate, mFrameRate, mDpi, outputFile);

			Logger.logDebug(TAG, "RecordThread RUN "); 
		
			Thread.sleep(200);			
			startRecord();
		}
		catch(Exception e)
		{
			Logger.logDebug(TAG, "Exception run e = " + e.toString());

			if(mFirebaseAnalytics != null)
			{
				Bundle bundle = new Bundle();
				bundle.putInt("w", mRecordWidth);
				bundle.putInt("h", mRecordHeight);
				bundle.putInt("bit", mBitRate);
				bundle.putBoolean("audio", mRecordAudio);
				mFirebaseAnalytics.logEvent("media_exception", bundle);
			}

			sendEvent = true;

			if(mListener != null)
				mListener.onErrorNotification();
		}
		finally 
		{
			// After a normal exit following quit(), the encoder is stopped here; after a failure
			// only analytics and the listener are informed.
			if(!sendEvent && mVideoEncoder != null)
				mVideoEncoder.stopRecording();
		}
	}

	private void startRecord() 
	{
		// record data
		while (!mQuit.get()) 
		{
			if(mVideoEncoder != null)
			{
				mVideoEncoder.startRecording();
			}
		}
	}

	/**
	 * Frees the encoder only if run() got as far as creating it.
	 */
	public void release() 
	{
		if (mVideoEncoder != null) 
		{
			mVideoEncoder.release();
		}
	}
}
