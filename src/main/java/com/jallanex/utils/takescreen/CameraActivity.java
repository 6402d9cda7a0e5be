/*
 * Runs a full-screen back-camera preview and saves screenshots of it by mirroring the screen
 * through a MediaProjection virtual display into an ImageReader. onCreate posts message 3, which
 * starts GetMediaProjectionActivity. The projection result comes back as a broadcast that sets the
 * capture size and density and builds mediaProjection. The camera path runs onResume → setupCamera
 * → prepareCamera → openCamera → onOpened → startPreview → updatePreview, and onPause closes it
 * again. A capture hides the buttons and posts message 2 to build the virtual display; ImageSaver
 * then writes the first requested frame as JPEG or PNG and posts message 5 to release the display
 * and show the result.
 */
package com.jallanex.utils.takescreen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Vibrator;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jallanex.util.takescreen.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Semaphore;

public class CameraActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "TakeScreen:cameramain";

	private static final SparseIntArray orientationMap = new SparseIntArray();

	static {
		orientationMap.append(Surface.ROTATION_0, 90);
		orientationMap.append(Surface.ROTATION_90, 0);
		orientationMap.append(Surface.ROTATION_180, 270);
		orientationMap.append(Surface.ROTATION_270, 180);
	}

	protected int screenDensity;
	/**
	 * Filled from the mp_width/mp_height extras of the projection broadcast, defaulting to 1080
	 * and 1920. They stay 0 until that broadcast arrives, and onResume skips camera setup while
	 * captureWidth is 0.
	 */
	protected int captureWidth = 0, captureHeight = 0;
	/**
	 * buildFileName reads this: 0 gives an image extension, 2 gives .gif, and any other value
	 * gives .mp4.
	 */
	private int captureType = 0;
	/**
	 * Read from the capture_quality preference. 0 saves JPEG at 100, 1 saves JPEG at 90, 2 saves
	 * JPEG at 80, and 3 or more saves PNG; the extension and the share MIME type follow the same
	 * rule.
	 */
	protected int captureQuality;
	private boolean vibrateOnCapture = false;

	private View decorView;
	private int systemUiFlags;

	protected MediaProjection mediaProjection;

	protected WindowManager windowManager;

	protected ImageReader imageReader;
	private LinearLayout leftButtons;
	private LinearLayout rightButtons;

	protected VirtualDisplay virtualDisplay;
	/**
	 * Set true just before the virtual display is created and cleared by the first frame
	 * ImageSaver handles. The mirror keeps producing frames until message 5 releases it, so this
	 * flag limits each capture to one saved file.
	 */
	private boolean imageRequested = false;
	private SharedPreferences preferences;
	/**
	 * Posts delayed messages to the UI thread: 0 finishes, 2 starts a capture, 3 requests the
	 * projection, and 5 runs after a save.
	 */
	private ActivityHandler messageHandler;
	protected Vibrator vibrator;

	private String saveLocation = "";

	/**
	 * Loaded from preferences in loadSettings. showResultPopup is also rewritten by the popup's
	 * "not show again" checkbox.
	 */
	private boolean useDefaultSave, savedInfoDisplay, showResultPopup,
			captureActionVisible;
	protected BackgroundHandler backgroundHandler;
	private String savedMessage = "";

	// thumbnail
	protected View captureActionView;
	protected WindowManager.LayoutParams captureActionParams;

	private BroadcastReceiver actionReceiver;

	private Context appContext;

	private boolean screenOff = false;

	/**
	 * Uri of the most recently saved file, set by ImageSaver and used by the share, edit and
	 * other-app buttons and by the thumbnail popup.
	 */
	private Uri savedFileUri;

	/**
	 * Reset on every click and set only by the edit button, so message 0 opens EditImageActivity
	 * only when that button triggered the finish.
	 */
	private boolean openEditOnExit;
	
///////////////////////   camera 2 ///////////////////////
	private android.hardware.camera2.CameraCaptureSession captureSession;
	private android.hardware.camera2.CameraDevice cameraDevice;
	private Size previewSize;
	private TextureView textureView;
	private String cameraId;
	private Surface previewSurface;
	private android.hardware.camera2.CaptureRequest.Builder requestBuilder;
	
	private Handler previewHandler;
	private HandlerThread previewThread;
	private CameraManager cameraManager;
	/**
	 * One permit; closeCamera holds it while closing and clearing cameraDevice.
	 */
	private Semaphore cameraLock = new Semaphore(1);
	
///////////////////////////////////////////////////////////

	private CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
		@Override
		public void onDisconnected(android.hardware.camera2.CameraDevice camera) {
			Logger.logError(TAG, "onDisconnected");

		}

		@Override
		public void onError(android.hardware.camera2.CameraDevice camera, int error) {
			Logger.logError(TAG, "onError");

		}

		// openCamera passes a null handler, so this runs on the thread that opened the camera. The
		// preview starts only after the device has been delivered here.
		@Override
		public void onOpened(android.hardware.camera2.CameraDevice camera) {
			Logger.logError(TAG, "onOpened");

			cameraDevice = camera;
			startPreview();

		}
	};

	/**
	 * Returns the id of the first camera whose LENS_FACING is back, in the order that
	 * getCameraIdList gives. It returns null when there is no such camera or when the camera
	 * service throws CameraAccessException.
	 */
	private String findBackCameraId(CameraManager cameraManager) {
		try {
			for (String cameraId : cameraManager.getCameraIdList()) {
				CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
				Integer lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);

				if (lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
					return cameraId;
				}
			}
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Sets the TextureView transform only when the display is rotated 90 or 270 degrees; for 0 and
	 * 180 an identity matrix is applied. The view rect is mapped onto the centred preview buffer
	 * with width and height swapped, scaled to cover the view, and rotated by 90 * (rotation - 2),
	 * which is -90 for ROTATION_90 and 90 for ROTATION_270. Example: a 1920x1080 view with a
	 * 1920x1080 preview gives scale max(1, 1) = 1.
	 */
	private void configureTransform(int viewWidth, int viewHeight) {
		// Called before prepareCamera has chosen previewSize, this returns without touching the
		// view.
		if (null == previewSize || null == textureView) {
			return;
		}
		Logger.logDebug(TAG, "transformImage width = " + viewWidth + ", height = " + viewHeight);
		
		Matrix matrix = new Matrix();
		int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
		RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
		RectF bufferRect = new RectF(0, 0,
				previewSize.getHeight(),
				previewSize.getWidth());
		float centerX = viewRect.centerX();
		float centerY = viewRect.centerY();
		if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {

			bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
			matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
			
			float scale = Math.max((float) viewWidth / previewSize.getWidth(),
					(float) viewHeight / previewSize.getHeight());
			
			matrix.postScale(scale, scale, centerX, centerY);
			matrix.postRotate(90 * (rotation - 2), centerX, centerY);
			
		}
		textureView.setTransform(matrix);
	}

	/**
	 * Quality passed to Bitmap.compress. PNG is lossless and ignores this value, so levels 3 and
	 * above end up at 100 without effect.
	 */
	protected int getJpegQuality() {
		int ret = 100;
		switch (captureQuality) {
		case 1:
			ret = 90;
			break;
		case 2:
			ret = 80;
			break;
		default:
			break;
		}
		return ret;
	}

	protected Bitmap.CompressFormat getCompressFormat() {
		// quality levels below 3 are saved as JPEG, the rest as PNG
		Bitmap.CompressFormat ret = (captureQuality < 3) ? Bitmap.CompressFormat.JPEG
				: Bitmap.CompressFormat.PNG;
		return ret;
	}

	/**
	 * Listener for the ImageReader built in createVirtualDisplay. It turns one RGBA_8888 frame
	 * into a Bitmap, compresses it to the save folder, and hands the follow-up UI work to
	 * messageHandler.
	 */
	private class ImageSaver implements ImageReader.OnImageAvailableListener {
		@SuppressWarnings("deprecation")
		@Override
		public void onImageAvailable(ImageReader reader) {
			FileOutputStream output = null;
			Bitmap bitmap = null;
			File file = null;
			Bitmap newBitmap = null;
			Image img = null;
			ByteBuffer buffer;
			String fName;

			try {
				// acquireLatestImage drops older queued frames and returns the newest one, or null
				// if none is ready. With maxImages set to 2, each acquired image must be closed,
				// which the outer finally does.
				img = imageReader.acquireLatestImage();
				if ((img != null) && imageRequested) {
					imageRequested = false;

					Logger.logWarning(TAG, "onImageAvailable make image");
					Image.Plane[] planes = img.getPlanes();
					buffer = planes[0].getBuffer();
					int pixelStride = planes[0].getPixelStride();
					int rowStride = planes[0].getRowStride();
					// Bytes per row beyond the visible pixels. Example: width 1080, pixelStride 4
					// and rowStride 4352 give 4352 - 4320 = 32 bytes, which is 8 extra pixels per
					// row.
					int rowPadding = rowStride - pixelStride * captureWidth;
					fName = buildFileName();

					Logger.logWarning(TAG, "pixelStride = "
							+ pixelStride + ", rowStride = " + rowStride
							+ ", rowPadding = " + rowPadding);
					Logger.logInfo(TAG, "width = " + captureWidth
							+ ",height = " + captureHeight);
					
						// The bitmap is widened by rowPadding / pixelStride (8 pixels in the
						// example, giving 1088) so that its size matches the buffer's full rows
						// and copyPixelsFromBuffer can copy them as-is.
						bitmap = Bitmap.createBitmap(captureWidth + rowPadding
								/ pixelStride, captureHeight,
								Bitmap.Config.ARGB_8888);
						bitmap.copyPixelsFromBuffer(buffer);
						// crop away the row padding
						newBitmap = Bitmap.createBitmap(bitmap, 0, 0,
								captureWidth, captureHeight);
					
					// buildFileName starts with "/" and getSaveFilePath strips a trailing slash,
					// so the two join into folder/name.
					file = new File(getSaveFilePath() + fName);

					try {
						output = new FileOutputStream(file);
					
						newBitmap.compress(getCompressFormat(),
							getJpegQuality(), output);
					} catch (Exception e) {
						Logger.logWarning(TAG, e.toString());
					} finally {
						// Runs only when the output stream was opened. It closes the stream,
						// records the Uri, asks the media scanner to index the file, and posts
						// message 5 after 100 ms so that the display release and popup run on the
						// UI thread.
						if (output != null && file != null) {
							try {
								output.close();
								savedFileUri = Uri.fromFile(file);
								sendBroadcast(new Intent(
										Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
										savedFileUri));
								Message msg;
								savedMessage = getString(R.string.saved)
										+ " " + file.toString();

								msg = new Message();
								// destroy the virtual display
								msg.what = 5;
								msg.arg1 = 1;
								messageHandler.sendMessageDelayed(msg, 100);
								Logger.addCaptureCount(1, appContext);

								if (vibrateOnCapture) {
									vibrator.vibrate(300L);
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			} catch (Exception e) {
				Logger.logWarning(TAG, e.toString());
			} finally {
				// Both bitmaps are full-frame ARGB_8888 copies and are recycled on every path.
				// Closing the Image returns its slot to the two-image reader.
				if(newBitmap != null) {
					newBitmap.recycle();
					newBitmap = null;
				}
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				}
				if (img != null) {
					img.close();
					img = null;
				}
				System.gc();
			}
		}
	}

	/**
	 * The MIME type follows the current quality setting rather than the file itself.
	 * FLAG_ACTIVITY_NEW_TASK lets the chooser start from this call.
	 */
	public void shareImage(Uri fileUri) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		if (getCompressFormat() == Bitmap.CompressFormat.JPEG)
			shareIntent.setType("image/jpeg");
		else
			shareIntent.setType("image/png");

		shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(shareIntent,
				getString(R.string.share)));
	}

	/**
	 * Removes any existing popup first, so that at most one overlay is attached to windowManager.
	 * The new popup is a non-focusable TYPE_PHONE window showing the saved image plus action
	 * buttons. All its buttons route to onClick, and the checkbox also updates the
	 * show_result_popup preference.
	 */
	private void showCaptureActionView(Uri pictureUri) {
		hideCaptureActionView();
		captureActionVisible = true;
		captureActionView = View.inflate(appContext,
				R.layout.capture_action_layout, null);
		
		ImageView iv = (ImageView) captureActionView
				.findViewById(R.id.capture_action_image);
		try {
			// Decodes the saved file at full size for the thumbnail. If opening or decoding fails,
			// the exception is swallowed and the image view stays empty.
			InputStream in = getContentResolver().openInputStream(pictureUri);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();

			iv.setImageBitmap(bitmap);
		} catch (Exception e) {
		}

		Logger.logTrace(TAG, "showCaptureActionView");

		captureActionParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		windowManager.addView(captureActionView, captureActionParams);

		// The checkbox is also registered for clicks, but onClick reaches its default branch for
		// it; its real effect comes from the checked-change listener.
		int[] buttons = new int[] { R.id.btn_action_share, R.id.btn_action_edit,
				R.id.btn_action_other, R.id.btn_action_close,
				R.id.check_not_show_again, };

		for (int id : buttons) {
			captureActionView.findViewById(id).setOnClickListener(this);
		}
		((CheckBox) captureActionView.findViewById(R.id.check_not_show_again))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Logger.logDebug(TAG, "checked changed = " + isChecked);
						// Checked means "do not show again". The preference is written right away,
						// so the next capture's message 5 calls showButtons instead of showing
						// this popup.
						showResultPopup = !isChecked;
						SharedPreferences.Editor e = preferences.edit();
						e.putBoolean("show_result_popup", showResultPopup);
						e.apply();
					}
				});

		captureActionView.setAlpha(1.0f);
	}

	/**
	 * Builds "/" + yyyyMMdd_HHmmss + extension from the current time. The names have one-second
	 * resolution, so two captures in the same second get the same name.
	 */
	protected String buildFileName() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
		Date now = new Date();

		// capture type 0: still image, 2: GIF, otherwise video
		if (captureType == 0) {
			if (captureQuality < 3)
				return "/" + formatter.format(now) + ".jpg";
			else
				return "/" + formatter.format(now) + ".png";
		} else {
			if (captureType == 2)
				return "/" + formatter.format(now) + ".gif";
			else
				return "/" + formatter.format(now) + ".mp4";
		}
	}

	/**
	 * Only runs from message 2. A null projection or a negative size shows a toast and finishes; a
	 * size of 0 passes this check. The previous display and reader are released, a new two-buffer
	 * RGBA reader is made, and imageRequested is raised before the mirror starts so that its first
	 * frame is kept.
	 */
	private void createVirtualDisplay() {
		Logger.logTrace(TAG, "createVirtualDisplay width = "
				+ captureWidth + ", mLcdHeight = " + captureHeight + ", mType = "
				+ captureType);
		if ((mediaProjection == null)
				|| ((captureWidth < 0) || captureHeight < 0)) {
			Toast.makeText(appContext, getString(R.string.media_handle_not_found),
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
				
		releaseVirtualDisplay();

		if (imageReader != null) {
			imageReader.close();
			imageReader.setOnImageAvailableListener(null, null);
			imageReader = null;
		}

		Logger.logDebug(TAG, "createVirtualDisplay ImageReader recreate");
		// The reader's width and height must match the virtual display's, because ImageSaver
		// relies on captureWidth and captureHeight for the stride math.
		imageReader = ImageReader.newInstance(captureWidth, captureHeight,
				PixelFormat.RGBA_8888, 2);
		imageReader
				.setOnImageAvailableListener(new ImageSaver(), backgroundHandler);
		imageRequested = true;

		Logger.logDebug(TAG, "TYPE_CAPTURE virtual display");
		try {
		// AUTO_MIRROR makes the display copy the default screen contents at captureWidth x
		// captureHeight and screenDensity into the reader's surface. If creation throws, the user
		// sees a toast and the activity finishes.
		virtualDisplay = mediaProjection.createVirtualDisplay("screencap",
				captureWidth, captureHeight, screenDensity,
						DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
						imageReader.getSurface(), null, backgroundHandler);
		}
		catch(Exception e) {
			Toast.makeText(appContext, getString(R.string.media_handle_not_found),
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * The result comes back through the "mediaprojection" broadcast that registerActionReceiver
	 * listens for, not through onActivityResult.
	 */
	public void requestMediaProjection() {
		startActivity(new Intent(this, GetMediaProjectionActivity.class));
	}

	/**
	 * Does nothing if the TextureView's surface is not yet available. The order matters:
	 * prepareCamera sets cameraId and previewSize, configureTransform needs previewSize, and
	 * openCamera needs cameraId.
	 */
	public void setupCamera() {
		if(textureView.isAvailable()) {
			prepareCamera();
			configureTransform(textureView.getWidth(), textureView.getHeight());
			openCamera();
		}
	}
	
	   /**
	    * Tears down in reverse order of setup: it detaches the preview surface, quits the preview
	    * thread, stops the repeating request, and then closes the device while holding cameraLock.
	    * An interrupt while waiting for the lock is rethrown as RuntimeException.
	    */
	   public void closeCamera() {
		    try {
		      if(requestBuilder != null && previewSurface != null)
		    	  requestBuilder.removeTarget(previewSurface);
		      
		      previewHandler = null;
		      if (previewThread != null)
		    	  previewThread.quitSafely();
		      previewThread = null;
		      if(captureSession != null)
		    	  captureSession.stopRepeating();
		      
		      cameraLock.acquire();
		      if (null != cameraDevice) {
		        cameraDevice.close();
		        cameraDevice = null;
		        Logger.logInfo(TAG, "CameraDevice Close");
		      }
		    } 
		    catch (CameraAccessException e) {
		    	Logger.logWarning(TAG, "cameraAccessException");
		    
		    } catch (InterruptedException e) {
		      throw new RuntimeException("Interrupted while trying to lock camera closing.");
		    } finally {
		      cameraLock.release();
		    }
		    
		  }
/////////////////////////////////////////////////////
	  
	  public void prepareCamera(){
		  
		    Logger.logError(TAG, "prepareCamera E");
		           
		    try {
		    // Chooses the first back camera and, from its SurfaceTexture output sizes, the first
		    // one whose aspect ratio equals the capture size's. If none matches, the first listed
		    // size is used.
		    cameraId = findBackCameraId(cameraManager);
	        CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
	        StreamConfigurationMap map = cameraCharacteristics.get( CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
	        
	        previewSize = map.getOutputSizes(SurfaceTexture.class)[0];  // select first for default
	        for (Size cs: map.getOutputSizes(SurfaceTexture.class))
	        {
	        	if(matchesAspectRatio(cs)) {
	        		Logger.logWarning(TAG, "mPreviewSize SET : width = " + cs.getWidth() + ", height = " + cs.getHeight());
	        		previewSize = cs;
	        		break;
	        	}
	        } 
	        
	        Logger.logDebug(TAG, "mTextureView width = " + textureView.getWidth() + ", height = " + textureView.getHeight());            

		    }
			catch (CameraAccessException e) {
				e.printStackTrace();
		    }

		    Logger.logError(TAG, "prepareCamera X");
		  }
	  
	  
	  /**
	   * A null handler makes the StateCallback run on the calling thread's looper. Opening needs
	   * the CAMERA permission; CameraAccessException is only printed here, and the preview then
	   * never starts.
	   */
	  public void openCamera(){

		    Logger.logError(TAG, "openCamera E");

		    try {
		      cameraManager.openCamera(cameraId, cameraStateCallback, null);
		    } catch (CameraAccessException e) {
		      e.printStackTrace();
		    }

		    Logger.logError(TAG, "openCamera X");
		  }

	  
	  /**
	   * Alpha 0 makes the button bars invisible in the mirrored frame while keeping their layout
	   * and click handling.
	   */
	  public void hideButtons() {
			int ids[] = { R.id.left_buttons, R.id.right_buttons };
			View v;
			for (int i = 0; i < ids.length; i++) {
				v = findViewById(ids[i]);
				v.setAlpha(0.0f);
				v.invalidate();
			}
		}

	/**
	 * The 100 ms delay lets the hidden buttons redraw before message 2 starts the virtual display,
	 * so they do not appear in the captured frame.
	 */
	void requestCapture() {
		hideButtons();
		// start capture
		messageHandler.sendEmptyMessageDelayed(2, 100);
	}

	protected void releaseVirtualDisplay() {
		if (virtualDisplay != null) {
			virtualDisplay.release();
			virtualDisplay = null;
		}
	}
	
	  /**
	   * Each precondition just returns: no open device, no available texture, or no previewSize.
	   * The buffer size is set to previewSize before wrapping it in a Surface, so the stream
	   * matches what configureTransform scaled for. The session's single output is that surface,
	   * and updatePreview runs once the session is configured.
	   */
	  protected void startPreview(){
	    if (null == cameraDevice || !textureView.isAvailable() || null == previewSize) {
	      Logger.logError(TAG, "startPreview fail, return");
	      return;
	    }
	    SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
	    if (null == surfaceTexture) {
	      Logger.logError(TAG, "texture is null, return");
	      return;
	    }
	    Logger.logWarning(TAG, "startPreview width = " + previewSize.getWidth() + ", height = " + previewSize.getHeight());
	    
	    surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
	    previewSurface = new Surface(surfaceTexture);
	    try {
	      requestBuilder = cameraDevice.
	          createCaptureRequest(android.hardware.camera2.CameraDevice.TEMPLATE_PREVIEW);
	    } catch (CameraAccessException e) {
	      e.printStackTrace();
	      return;
	    }
	    requestBuilder.addTarget(previewSurface);

	    try {
	      cameraDevice.createCaptureSession(Arrays.asList(previewSurface),
	          new CameraCaptureSession.StateCallback() {

	            @Override
	            public void onConfigured(android.hardware.camera2.CameraCaptureSession session) {
	            	captureSession = session;
	              updatePreview();
	            }

	            @Override
	            public void onConfigureFailed( android.hardware.camera2.CameraCaptureSession session) {
	              Toast.makeText(appContext, "onConfigureFailed", Toast.LENGTH_LONG).show();
	            }
	          }, null);
	    } catch (CameraAccessException e) {
	      e.printStackTrace();
	    }
	  }
	  
	  /**
	   * Starts a new CameraPreview HandlerThread on each call and runs the repeating preview
	   * request on it with auto 3A mode. closeCamera quits that thread and clears previewHandler.
	   */
	  protected void updatePreview() {
		    if (null == cameraDevice) {
		      Logger.logError(TAG, "updatePreview error, return");
		      return;
		    }
		    requestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
		    previewThread = new HandlerThread("CameraPreview");
		    previewThread.start();
		    previewHandler = new Handler(previewThread.getLooper());
		    try {
		      captureSession.setRepeatingRequest(requestBuilder.build(), null, previewHandler);
		    } catch (CameraAccessException e) {
		      e.printStackTrace();
		    }
		  }
	  
		/**
		 * Compares the long-to-short side ratio of a camera size with that of the capture size, so
		 * orientation does not matter. Example: a 1920x1080 size against a 1080x1920 capture gives
		 * 1920/1080 on both sides, which is true. A 1440x1080 size gives 1.333 against 1.777,
		 * which is false. The floats are compared with exact equality.
		 */
		public boolean matchesAspectRatio(Size size) {
			int width, height;
			int iWidth, iHeight;
			float orgRatio, szRatio;
			if (size.getHeight() > size.getWidth()) {
				width = size.getWidth();
				height = size.getHeight();
			} else {
				width = size.getHeight();
				height = size.getWidth();
			}
			if(captureHeight > captureWidth) {
				iWidth = captureWidth;
				iHeight = captureHeight;
			}
			else {
				iWidth = captureHeight;
				iHeight = captureWidth;
			}

			orgRatio = ((float) iHeight) / iWidth;
			szRatio = ((float) height) / width;

			Logger.logWarning(TAG, "org = " + orgRatio + ", sz ="
					+ szRatio);

			return (orgRatio == szRatio);
		}

	/**
	 * Any of the four popup action buttons closes the popup before its action runs. openEditOnExit
	 * is cleared on every click, so only the edit case leaves it set when message 0 arrives.
	 */
	@Override
	public void onClick(View v) {
		Logger.logTrace(TAG, "onClick");
		if (v.getId() == R.id.btn_action_share
				|| v.getId() == R.id.btn_action_edit
				|| v.getId() == R.id.btn_action_other
				|| (v.getId() == R.id.btn_action_close)) {
			Logger.logDebug(TAG, "onclick action close");
			hideCaptureActionView();
		}
		openEditOnExit = false;

		switch (v.getId()) {
		case R.id.base_layout:
			Logger.logWarning(TAG, "onClick base layout ");
			hideCaptureActionView();
			break;

		case R.id.btn_exit:
		case R.id.btn_exit2:
			// finish
			messageHandler.sendEmptyMessageDelayed(0, 100);
			break;

		case R.id.btn_take:
		case R.id.btn_take2:
			// The capture count is also increased in ImageSaver after a successful save.
			Logger.addCaptureCount(1, appContext);
			requestCapture();
			break;

		case R.id.btn_action_share:
			shareImage(savedFileUri);
			break;
		case R.id.btn_action_edit:
			openEditOnExit = true;
			// finish
			messageHandler.sendEmptyMessageDelayed(0, 100);
			break;
		case R.id.btn_action_other:
			editImage(savedFileUri);
			break;
		default:
			break;
		}

	}

	public void editImage(Uri fileUri) {
		Intent editIntent = new Intent(Intent.ACTION_EDIT);

		editIntent.setDataAndType(fileUri, "image/*");
		editIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		startActivity(Intent.createChooser(editIntent, null));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			Logger.logDebug(TAG, "PORTRAIT");
		}
		else{ // landscape
			Logger.logDebug(TAG, "LANDSCAPE");
		}
	}

	/**
	 * Settings are loaded before anything reads them. The immersive flags are only computed here
	 * and are applied in onWindowFocusChanged. The action receiver is registered in this same call
	 * that posts message 3, so it is already listening when GetMediaProjectionActivity reports
	 * back 100 ms or more later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.camera_activity);
		
		loadSettings();
		decorView = getWindow().getDecorView();
		systemUiFlags = getWindow().getDecorView().getSystemUiVisibility();
		systemUiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		systemUiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
		systemUiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		Logger.logTrace(TAG, "onCreate");
		appContext = getApplicationContext();

		messageHandler = new ActivityHandler(this);
		int ids[] = { R.id.btn_take, R.id.btn_exit, R.id.btn_take2,
				R.id.btn_exit2, R.id.base_layout, };
		for (int i = 0; i < ids.length; i++) {
			findViewById(ids[i]).setOnClickListener(this);
		}

		textureView = (TextureView) findViewById(R.id.cameraTextureView);
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		// request the media projection
		messageHandler.sendEmptyMessageDelayed(3, 100);
		registerActionReceiver();
		leftButtons = ((LinearLayout) findViewById(R.id.left_buttons)); 
		rightButtons = ((LinearLayout) findViewById(R.id.right_buttons));
		// Taken from the application context; prepareCamera and openCamera use this instance.
		cameraManager = (CameraManager) appContext.getSystemService(Context.CAMERA_SERVICE);
	}

	/**
	 * Stops the projection first, then drops pending messages so that delayed handlers do not run
	 * on a destroyed activity. The popup is removed while windowManager is still set, because
	 * hideCaptureActionView checks it.
	 */
	@Override
	public void onDestroy() {
		Logger.logTrace(TAG, "onDestroy");

		stopProjection();
		
		if (backgroundHandler != null) {
			backgroundHandler.removeCallbacksAndMessages(null);
		}
		if (messageHandler != null) {
			messageHandler.removeCallbacksAndMessages(null);
		}
		// The result popup is a window of its own and goes with the screen.
		hideCaptureActionView();
		windowManager = null;
		backgroundHandler = null;
		messageHandler = null;
		
		unregisterActionReceiver();
		super.onDestroy();
	}
	
	
	  @Override
	  protected void onPause() {
	    super.onPause();
	    // The camera is released whenever the activity leaves the foreground and reopened in
	    // onResume.
	    closeCamera();
	    Logger.logDebug(TAG, "onPause");
	  }
	  
	  @Override
	  protected void onResume() {
	    super.onResume();
	    // Before the projection broadcast has supplied a size, captureWidth is 0, so the camera is
	    // not set up.
	    if(captureWidth > 0) {
	    setupCamera();
	    }
	    Logger.logDebug(TAG, "onResume");
	  }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			Logger.logWarning(TAG, "onWindowFocusChanged");
			// The system can clear immersive flags, for example after the bars are swiped in, so
			// they are reapplied each time focus returns.
			decorView.setSystemUiVisibility(systemUiFlags);
		}

	}

	/**
	 * Closes the reader before releasing the virtual display that writes into it, then stops the
	 * projection. Each step is skipped if its object is already null, so calling this twice is
	 * harmless.
	 */
	protected void stopProjection() {
		Logger.logError(TAG, "stopProjection");

		if (imageReader != null) {
			imageReader.close();
			imageReader.setOnImageAvailableListener(null, null);
			imageReader = null;
		}
		releaseVirtualDisplay();

		if (mediaProjection != null) {
			Logger.logError(TAG, "MediaProjection STOP == 21");
			mediaProjection.stop();
			mediaProjection = null;
		}
	}

	/**
	 * Reads the "prefs" file. The defaults are: quality 0 (JPEG 100), no saved-info toast, default
	 * save on, an empty location, the result popup shown, and vibration on.
	 */
	public void loadSettings() {
		Logger.logTrace(TAG, "getSettingsValue");

		preferences = this.getSharedPreferences("prefs",
				Context.MODE_PRIVATE);

		captureQuality = preferences.getInt("capture_quality", 0);

		savedInfoDisplay = preferences.getBoolean("saved_info_display", false);

		 useDefaultSave = preferences.getBoolean("use_default_save", true);
		 saveLocation = preferences.getString("save_file_location", "");
		 showResultPopup = preferences.getBoolean("show_result_popup", true);

		vibrateOnCapture = preferences.getBoolean("capture_vibe", true);

		
	}

	/**
	 * Re-reads save_file_location and returns true only if the folder exists or can be created and
	 * a probe file test.txt can be written there and is then found and deleted. An empty location
	 * returns false. A write IOException is swallowed, and the existence check alone decides the
	 * result.
	 */
	public boolean checkSaveLocation() {
		boolean ret = false;

		saveLocation = preferences.getString("save_file_location", "");
		Logger.logTrace(TAG, "prepareCapture : " + saveLocation);

		String path = getSaveFilePath();

		if ((path != null) && (path.length() > 0)) {
			File mediaStorageDir = new File(path);

			// Create the storage directory if it does not exist, then check that a file can be written
			if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
				Logger.logError(TAG,
						"failed to create file storage directory.");
			} else {
				File origFile = new File(path + "/" + "test.txt");
				Logger.logInfo(TAG, "test file = " + origFile);
				try {
					FileOutputStream fos = new FileOutputStream(
							origFile);
					fos.write("11111".getBytes());
					fos.close();
				} catch (IOException e) {
				}
				origFile = new File(path + "/" + "test.txt");
				if (origFile.exists()) {
					origFile.delete();
					ret = true;
				} else
					Logger.logWarning(TAG, "cannot create file");

			}
		}

		return ret;
	}

	/**
	 * Returns saveLocation with one trailing slash removed; for example "/sdcard/Shots/" becomes
	 * "/sdcard/Shots". Null or empty values come back unchanged. If the string handling throws, it
	 * falls back to the Pictures directory plus "/TouchShot".
	 */
	protected String getSaveFilePath() {
		String path;

		Logger.logDebug(TAG, "mSaveFileLocation = " + saveLocation);
		path = saveLocation;
		if ((path != null) && (path.length() > 0)) {
			int len, index;
			String temp;

			try {
				len = path.length();
				index = path.lastIndexOf('/');
				temp = path.substring(len - 1);
				String mDir = path;
				Logger.logDebug(TAG, "filename = " + mDir);
				Logger.logDebug(TAG, "len = " + len + ", index = "
						+ index + ", temp = " + temp);
				if ("/".equals(temp)) {
					path = path.substring(0, len - 1);
				}
			} catch (Exception e) {
				Logger.logWarning(TAG, "error = " + e.toString());
				path = Logger.getPicturesDirectory() + "/TouchShot";
			}
		}
		Logger.logDebug(TAG, "return fullpath = " + path);

		return path;
	}

	/**
	 * Passes the saved Uri as a string extra named edit_image_uri. It does nothing if no capture
	 * has been saved yet.
	 */
	protected void openEditImageActivity() {
		if(savedFileUri != null) {
		Intent intent = new Intent(this, EditImageActivity.class);
		intent.putExtra("edit_image_uri", savedFileUri.toString());
		startActivity(intent);
		}
	}

	
	/**
	 * Removes the overlay and brings back the button bars only when a popup is attached and
	 * windowManager is still set. The visibility flag is cleared in every case.
	 */
	public void hideCaptureActionView() {
		if (captureActionView != null && windowManager != null) {
			windowManager.removeView(captureActionView);
			captureActionView = null;
			Logger.logWarning(TAG, "call showButtons 22");
			showButtons();
		}
		captureActionVisible = false;

	}

	public void showButtons() {
		int ids[] = { R.id.left_buttons, R.id.right_buttons };
		View v;
		for (int i = 0; i < ids.length; i++) {
			v = findViewById(ids[i]);
			v.setAlpha(1.0f);
			v.invalidate();
		}
	}

	/**
	 * Holds the activity through a WeakReference, so pending delayed messages do not keep it
	 * alive. onDestroy removes its messages before the activity goes away.
	 */
	static class ActivityHandler extends Handler {

		private final WeakReference<CameraActivity> mActivity;

		ActivityHandler(CameraActivity activity) {
			mActivity = new WeakReference<CameraActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CameraActivity activity = mActivity.get();

			switch (msg.what) {

			case 2:
				Logger.logDebug(TAG, "HANDLE_START_CAPTURE");
				activity.createVirtualDisplay();
				break;

			case 3:
				Logger
						.logDebug(TAG, "HANDLE_SET_SERVICE_STARTED");
				activity.requestMediaProjection();
				break;

			// Sent by ImageSaver after a file is written. It stops the mirror, optionally shows a
			// toast with the file path, and then either shows the result popup or restores the
			// buttons hidden by requestCapture.
			case 5:
				Logger
						.logDebug(TAG, "HANDLE_DESTROY_VIRTUAL_DISPLAY");
				Logger.logDebug(TAG, "savedInfo = "
						+ activity.savedInfoDisplay + ", showResult = "
						+ activity.showResultPopup + ", msg.arg1 = "
						+ msg.arg1);

				activity.releaseVirtualDisplay();

				if (activity.savedInfoDisplay)
					Toast.makeText(activity.appContext, activity.savedMessage,
							Toast.LENGTH_SHORT).show();

				if (activity.showResultPopup)
					activity.showCaptureActionView(activity.savedFileUri);
				else {
					Logger.logWarning(TAG, "call showButtons 11");
					activity.showButtons();
				}
				break;

			// Finishes the activity, first opening the editor when the edit button caused this
			// message.
			case 0:
				Logger.logTrace(TAG, "handleMessage HANDLE_FINISH");
				if (activity.openEditOnExit)
					activity.openEditImageActivity();
				activity.finish();
				break;

			default:
				break;
			}

			super.handleMessage(msg);
		}

	}

	static class BackgroundHandler extends Handler {
	}

	/**
	 * Registers at most once per instance. The mediaprojection action carries the result code
	 * (mp_code, default 0, which is not RESULT_OK), the density (mp_density, default 1) and the
	 * size (mp_width and mp_height, defaults 1080 and 1920). The stopservice action tears down the
	 * projection and finishes. Screen on, off and user-present broadcasts toggle screenOff.
	 */
	private void registerActionReceiver() {
		if (actionReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.jallanex.utils.takescreen.mediaprojection");
			filter.addAction("com.jallanex.utils.takescreen.stopservice");
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_USER_PRESENT);

			Logger.logDebug(TAG, "registerReceiver");
			actionReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Logger.logError(TAG, "broadcast Receiver "
							+ intent.getAction());
					if (intent.getAction().equals(
							"com.jallanex.utils.takescreen.mediaprojection")) {
						int resultCode = intent.getIntExtra("mp_code", 0);
						Logger.logWarning(TAG, "mMediaProjectionIntent = "
								+ intent);
						Logger.logWarning(TAG, "resultCode = "
								+ resultCode);

						// The size and density are stored before any check, so they are set even
						// when the activity goes on to finish.
						screenDensity = intent.getIntExtra("mp_density", 1);
						captureWidth = intent.getIntExtra("mp_width", 1080);
						captureHeight = intent.getIntExtra("mp_height", 1920);

						Logger.logDebug(TAG, "mMediaProjection = "
								+ mediaProjection);

						// The save folder is checked before the projection is built; if either the
						// folder check or the result code fails, the user returns to MainActivity
						// and this activity finishes.
						if (!checkSaveLocation()) {
							Toast.makeText(appContext,
									getString(R.string.cannot_save_file),
									Toast.LENGTH_SHORT).show();
							openMainActivity();
							finish();
						} else if (resultCode != RESULT_OK) {
							openMainActivity();
							finish();
						}
						else {
							MediaProjectionManager projectionManager;
							
							projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
							
							try {
								// If getMediaProjection throws, mediaProjection stays null, and
								// the next capture's createVirtualDisplay shows a toast and
								// finishes.
								mediaProjection = projectionManager
										.getMediaProjection(resultCode, intent);
							} catch (Exception e) {
								mediaProjection = null;
							}
						}
					} else if (intent.getAction().equals(
							"com.jallanex.utils.takescreen.stopservice")) {
						stopProjection();
							// finish
							messageHandler.sendEmptyMessageDelayed(0, 100);
					} else if (intent.getAction().equals(
							Intent.ACTION_SCREEN_OFF)) {
						Logger
								.logWarning(TAG, "rcv ACTION_SCREEN_OFF");
						screenOff = true;
					} else if (intent.getAction().equals(
							Intent.ACTION_USER_PRESENT)
							|| intent.getAction().equals(
									Intent.ACTION_SCREEN_ON)) {
						Logger
								.logWarning(TAG,
										"rcv ACTION_USER_PRESENT ACTION_SCREEN_ON");
						screenOff = false;
					}
				}
			};
			// On API 33 and later, RECEIVER_NOT_EXPORTED limits delivery to this app's own
			// broadcasts. Older releases instead require the sender to hold the given permission.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(actionReceiver, filter,
						Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(actionReceiver, filter, Manifest.permission.COMMAND, null);
			}
		}

	}

	private void unregisterActionReceiver() {
		if (actionReceiver != null) {
			unregisterReceiver(actionReceiver);
		}
	}

	/**
	 * Used when the projection result or the save folder check fails, just before this activity
	 * finishes.
	 */
	protected void openMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);

		startActivity(intent);
	}

}
