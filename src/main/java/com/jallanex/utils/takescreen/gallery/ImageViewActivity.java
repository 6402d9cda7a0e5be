/*
 * Displays one captured image or video file, named by intent extras, under an overlay of close,
 * share, delete and edit buttons that hides itself together with the action bar and system bars.
 * onCreate binds the layout, routes all four buttons through one touch listener and reads the file
 * URI and extension, and onPostCreate then starts the first auto-hide. All timing runs through a
 * single Handler: each button press or screen tap re-arms a 3000 ms hide, and hiding the controls
 * in turn hides the system bars 300 ms later. Delete and share both read the fileUri and
 * fileExtension fields set in onCreate.
 */
package com.jallanex.utils.takescreen.gallery;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Toast;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.jallanex.util.takescreen.R;

import com.jallanex.utils.takescreen.Logger;

import databinding.ImageViewBinding;

import java.io.File;

public class ImageViewActivity extends AppCompatActivity {

    private ImageViewBinding binding;
    // screen ui
    private View decorView;
    /**
     * Built with no arguments, so it posts to the looper of the thread constructing the activity,
     * the UI thread, which lets every runnable below change views.
     */
    private final Handler handler = new Handler();
    private final Runnable hideSystemUiRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            // From API level R the insets controller hides the bars; older releases use the flag
            // set, where IMMERSIVE_STICKY lets a swipe show the bars briefly before they hide
            // again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                decorView.getWindowInsetsController().hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            } else {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                        // Hide the nav bar and status bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        }
    };
    /**
     * Shows the controls but cancels no pending hide, so callers must reschedule the countdown
     * after posting it.
     */
    private final Runnable showControlsRunnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
            controlsView.setVisibility(View.VISIBLE);
        }
    };
    private final Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int action = motionEvent.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Every button press restarts the 3000 ms countdown first, so the controls
                    // stay up while in use; the button's action fires on press, not on release.
                    scheduleAutoHide(3000);
                    if (view.getId() == binding.imgviewBtnDelete.getId()) {
                        Logger.logDebug("TakeScreen:IMGView", "imgviewBtnDelete");
                        showDeleteDialog();
                    } else if (view.getId() == binding.imgviewBtnEdit.getId()) {
                        Logger.logDebug("TakeScreen:IMGView", "imgviewBtnEdit");
                    } else if (view.getId() == binding.imgviewBtnShare.getId()) {
                        Logger.logDebug("TakeScreen:IMGView", "imgviewBtnShare");
                        shareFile(fileUri, fileExtension);
                    } else if (view.getId() == binding.imgviewBtnClose.getId()) {
                        Logger.logDebug("TakeScreen:IMGView", "imgviewBtnClose");
                        finish();
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // Calling performClick on release keeps accessibility click handling working,
                    // and returning false still leaves the event to the view's default handling.
                    view.performClick();
                    break;
            }
            return false;
        }
    };
    private String fileExtension;
    private Uri fileUri;
    private AlertDialog deleteDialog;
    private View controlsView;

    /**
     * Removing before posting keeps at most one hide pending, so calls extend the countdown
     * instead of stacking: taps at 0 ms and 2000 ms hide the controls at 5000 ms, not 3000 ms.
     */
    private void scheduleAutoHide(int delayMillis) {
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, delayMillis);
    }

    private void showDeleteDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ImageViewActivity.this,
                R.style.GalleryAlertDialogStyle);
        // The comparison is exact and case-sensitive, so only lowercase "mp4" or "mpg" selects the
        // video wording; "MP4" gets the image message.
        if ((fileExtension.equals("mp4") || fileExtension.equals("mpg"))) {
            builder.setMessage(R.string.confirm_delete_video_message);
        } else {
            builder.setMessage(R.string.confirm_delete_message);
        }
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { // if confirm delete
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Document URIs go through the content resolver, where a failure is only logged;
                // any other URI is treated as a file path, and the result of delete is not
                // checked. The toast and finish follow in both cases.
                if (Logger.isDocumentUri(fileUri)) {
                    try {
                        DocumentsContract.deleteDocument(getContentResolver(), fileUri);
                    } catch (Exception e) {
                        Logger.logError("TakeScreen:IMGView", "delete error : " + e);
                    }
                } else {
                    File f = new File(fileUri.getPath());
                    f.delete();
                }
                Toast.makeText(getApplicationContext(), R.string.toast_deleted, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        deleteDialog = builder.create();
        // Tapping outside dismisses the dialog through the empty cancel listener, so nothing is
        // deleted.
        deleteDialog.setCanceledOnTouchOutside(true);
        deleteDialog.show();
    }

    private void hideControls() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        controlsView.setVisibility(View.GONE);
        // Dropping a queued show stops it from bringing the controls straight back after this
        // hide.
        handler.removeCallbacks(showControlsRunnable);
        // The 300 ms gap lets the action bar and overlay go before the system bars are hidden.
        handler.postDelayed(hideSystemUiRunnable, 300);
    }

    public void shareFile(Uri shareUri, String extension) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        if (extension.equals("jpg") || extension.equals("jpeg") || extension.equals("png")) {
            shareIntent.setType("image/*");
        } else if (extension.equals("mp4") || extension.equals("mpg")) {
            shareIntent.setType("video/mp4");
        } else {
            Logger.logError("TakeScreen:IMGView", "shareFile error");
            return;
        }
        Logger.logDebug("TakeScreen:IMGView", "share:" + shareUri);
        // The URI is converted by Logger.getShareableUri before it is put in the intent, rather
        // than being passed on as received.
        shareIntent.putExtra(Intent.EXTRA_STREAM, Logger.getShareableUri(shareUri, getApplicationContext()));
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(shareIntent, "Share via"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logError("TakeScreen:IMGView", "=================================");

        binding = ImageViewBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // view used to hide the system bars
        decorView = getWindow().getDecorView();
        controlsView = binding.controls;
        binding.imgviewBtnClose.setOnTouchListener(touchListener);
        binding.imgviewBtnShare.setOnTouchListener(touchListener);
        binding.imgviewBtnDelete.setOnTouchListener(touchListener);
        binding.imgviewBtnEdit.setOnTouchListener(touchListener);
        // A tap on the screen brings the controls back and restarts the countdown.
        binding.getRoot().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handler.post(showControlsRunnable);
                scheduleAutoHide(3000);
            }
        });

        // "name" carries the URI as a string and "ext" the lowercase extension without a dot; with
        // no extras both fields remain null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fileUri = Uri.parse(extras.getString("name"));
            Logger.logInfo("TakeScreen:IMGView", "uri = " + fileUri);
            fileExtension = extras.getString("ext");
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The controls hide 100 ms after creation and the system bars 300 ms after that, so the
        // screen is fully immersive about 400 ms in.
        scheduleAutoHide(100);
    }
}
