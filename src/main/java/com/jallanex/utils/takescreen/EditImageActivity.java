/*
 * Edits a single image on screen: it loads a bitmap, lets the user draw, stamp, type text, crop,
 * undo, save it as a JPEG and share it. The image comes either from the "edit_image_uri" launch
 * extra or from a picker started through the Crop library. The drawing itself lives in the
 * BackgroundView held in resultImage; this activity chooses its mode and paint and reacts to its
 * undo count. Delayed work runs as ActivityHandler messages: the initial load, pick and crop
 * results, saving, and clearing the exit flag. Before a crop or share, drawn items are flattened
 * into a temp file in the save directory, and onDestroy deletes that file.
 */
package com.jallanex.utils.takescreen;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jallanex.util.takescreen.R;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Registers itself as the click listener for the toolbar buttons and for the brush dialog's colour
 * blocks and line-width rows, so onClick receives clicks from both the main layout and popupView.
 */
public class EditImageActivity extends Activity implements View.OnClickListener {

    private View decorView;
    /**
     * Holds the decor view's flags plus hide-navigation, fullscreen and immersive-sticky;
     * onWindowFocusChanged applies them again each time focus comes back.
     */
    private int systemUiFlags;

    /**
     * Message codes for ActivityHandler; each one selects a case in handleMessage.
     */
    private static final int HANDLE_CLOSE_FLAG_SET = 0;
    private static final int HANDLE_IMAGE_LOAD = 1;
    private static final int HANDLE_AFTER_PICK = 2;
    private static final int HANDLE_AFTER_CROP = 3;
    private static final int HANDLE_SAVE_PICTURE = 4;
    /**
     * fontSize and dpSize are pixel sizes read from dimen resources in onCreate; dpSize scales the
     * stamp list margins and is passed to resultImage and addText.
     */
    private int fontSize;
    private int dpSize;
    /**
     * The view that holds the bitmap and the drawn items; savePicture captures it and reads its
     * bitmap and dstRect.
     */
    private BackgroundView resultImage;
    private SharedPreferences preferences;
    private ActivityHandler handler;
    /**
     * Set only while the brush dialog is showing and cleared by each of its exits, so onClick and
     * highlightLineBackground touch it only while it exists.
     */
    private View popupView;
    private ColorPickerView colorPicker;
    private EditText textInput;
    private RelativeLayout textInputLayout;
    private EditText fileNameInput;
    private int textColor;
    private ColorSlider colorSlider;
    /**
     * Gap between the finger's raw position and the text field's translation, recorded on
     * ACTION_DOWN so the field moves with the finger.
     */
    private int touchOffsetX;
    private int touchOffsetY;
    private Paint brushPaint;
    private int brushColor;
    private Uri imageUri;
    private int brushThickness;
    /**
     * Brush widths in pixels; brushThickness indexes this array, so it must stay between 0 and 3
     * (default 1 gives 14).
     */
    private int[] strokeWidths;
    /**
     * Parallel to strokeWidths: row i of the brush dialog picks strokeWidths[i].
     */
    private int[] lineBackgroundIds;
    /**
     * Save directory plus "/touchshot_temp.png"; set once in onCreate, written before crop and
     * share, deleted in onDestroy.
     */
    private String tempFileName;
    private boolean useDefaultSave;
    private String saveLocation;
    private AlertDialog dialog = null;

    private String saveFileName;
    private Intent launchIntent;
    private String initialImageUri;
    /**
     * Set while an image load is queued and cleared in onResume.
     */
    private boolean imageLoading;
    /**
     * Gates crop, text, save and share: those buttons do nothing until a load has succeeded.
     */
    private Boolean imageLoaded = false;
    private String fileName;
    /**
     * True for 3000 ms after the first exit or back press; a second press in that window finishes
     * the activity.
     */
    private Boolean exitPending = false;
    /**
     * Filled by onActivityResult and read later by the handler, because pick and crop results are
     * handled 300 ms after they arrive.
     */
    private int pickResultCode;
    private Intent pickResultData;
    /**
     * Mirrors whether the stamp list is shown; toggleStampList flips it and every other click
     * resets it to false.
     */
    private boolean stampListVisible;

    public EditImageActivity() {
        // These starting values are replaced in onCreate by the stored brush_color and brush_thick
        // when preferences are available.
        brushColor = 0x999900;
        brushThickness = 1;
        strokeWidths = new int[]{8, 14, 22, 36};
        lineBackgroundIds = new int[]{R.id.line_01_background, R.id.line_02_background,
                R.id.line_03_background, R.id.line_04_background};
        useDefaultSave = false;
        saveLocation = "";
        textColor = Color.WHITE;
        imageLoading = false;
        stampListVisible = false;
    }

    /**
     * Returns a copy of a drawable resource tinted with color. Pixels of the copy that have alpha
     * take the colour, and transparent pixels stay transparent.
     */
    public static Drawable createTintedDrawable(int drawable_id, int color, Context context) {
        final Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), drawable_id);
        // Takes a subset that leaves out the last column and last row, so a 48x48 icon becomes
        // 47x47.
        final Bitmap trimmed = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth()-1, bmp.getHeight()-1);
        final Canvas canvas = new Canvas(trimmed);
        Paint paint = new Paint();
        canvas.drawBitmap(trimmed, 0, 0, paint);
        Drawable drawable =  new BitmapDrawable(context.getResources(),trimmed);
        // SRC_ATOP paints the colour only where the bitmap has alpha, which keeps the icon's
        // shape.
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        return drawable;
    }

    /**
     * Handles a RESULT_OK pick from the gallery: it shows the image and marks it loaded. Any
     * failure is only printed, and imageLoaded stays as it was.
     */
    private void handlePickResult(int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            try {
                imageLoading = true;

                //ギャラリーから選択された画像
                imageUri = data.getData();

                // fileName first gets the URI path and is then replaced by the media DATA column.
                // That value can be "" when the provider gives no such column, and it becomes the
                // default name in the save dialog.
                fileName = imageUri.getPath();
                Logger.logInfo("editimg:main", "handlePick11 filename = " + fileName);
                fileName = getPathFromUri(imageUri);
                Logger.logInfo("editimg:main", "handlePick22 filename = " + fileName);

                // imageUri keeps pointing at the picked content, so crop and share later reopen it
                // from there.
                InputStream in = getContentResolver().openInputStream(imageUri);
                Bitmap bmp = BitmapFactory.decodeStream(in); // resource to bitmap
                in.close();
                // The bitmap is passed to resultImage and then recycled straight away, so the view
                // must keep its own copy of the pixels.
                resultImage.setImageBitmap(bmp);
                if (bmp != null) {
                    bmp.recycle();
                    System.gc();
                }
                imageLoaded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Renders what resultImage shows, crops it to the image area and writes a JPEG at quality 90
     * to name. Returns false without writing when there is no bitmap, the name is null or empty,
     * or the capture has no size, and false when the write fails, which a user save shows.
     * userSave is true for user saves and false for the temp file.
     */
    private boolean savePicture(String name, boolean userSave) {
        boolean ret = false;

        if (resultImage.bitmap == null || name == null || name.length() < 1) {
            return ret;
        }

        Logger.logInfo("editimg:main", "savePicture name = " + name);

        // 表示内容をbitmapとして取得
        resultImage.setDrawingCacheEnabled(true);
        // The drawing cache renders the whole view, with the drawn items on top of the image. A
        // copy is made before the cache is turned off, because the cache bitmap belongs to the
        // view.
        Bitmap baseBmp = Bitmap.createBitmap(resultImage.getDrawingCache());
        resultImage.setDrawingCacheEnabled(false);
        if (baseBmp == null) {
            return ret;
        }
        if (baseBmp.getWidth() <= 0 || baseBmp.getHeight() <= 0) {
            baseBmp.recycle();
            return ret;
        }
        Logger.logDebug("editimg:main", "baseBmp w = " + baseBmp.getWidth() + ", h = " + baseBmp.getHeight());
        Logger.logDebug("editimg:main", "savePicture " +
                resultImage.dstRect.left + "," +
                resultImage.dstRect.top + "," +
                resultImage.dstRect.right + "," +
                resultImage.dstRect.bottom);

        // Crops to dstRect, trimmed to fit inside the capture. With dstRect 0,100,1080,1700 and a
        // capture of 1080x1600, scrH starts at 1600; 100+1600 exceeds 1600, so scrH becomes 1500.
        int scrH = resultImage.dstRect.bottom - resultImage.dstRect.top;
        int scrW = resultImage.dstRect.right - resultImage.dstRect.left;
        if (baseBmp.getHeight() < (resultImage.dstRect.top+scrH))
            scrH = baseBmp.getHeight() - resultImage.dstRect.top;
        if (baseBmp.getWidth() < (resultImage.dstRect.left+scrW))
            scrW = baseBmp.getWidth() - resultImage.dstRect.left;

        // 画像をトリミング
        Bitmap modeBmp = Bitmap.createBitmap(baseBmp,
                resultImage.dstRect.left, resultImage.dstRect.top,
                scrW, scrH);

        // The directory comes from the save-location setting, not from name, so a user-typed path
        // outside it relies on its folder already existing.
        File dir = new File(getSaveDirectory());
        if (dir.exists() == false) {
            dir.mkdirs();
        }

        try {
            File file = new File(name);

            FileOutputStream fos = new FileOutputStream(file);
            modeBmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();
            // After a successful write, imageUri names the written file. Share and crop then work
            // from the saved result instead of the source.
            imageUri = Uri.fromFile(file);
            ret = true;

            // Only user saves show a toast and ask the media scanner to index the file; temp saves
            // stay silent.
            if (userSave) {
                Toast.makeText(this, getString(R.string.saved) +  " " + name, Toast.LENGTH_SHORT).show();

                // 作成した画像を登録
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri));
            }
            Logger.logWarning("editimg:main", "save uri = " + imageUri);
        } catch (Exception e) {
            Logger.logError("editimg:main", "fail save: " +  e);
            if (userSave) {
                Toast.makeText(this, R.string.cannot_save_file, Toast.LENGTH_SHORT).show();
            }
        }

        // Both bitmaps are recycled whether or not the write worked, so neither one may be kept
        // after this returns.
        if (baseBmp != null) {
            baseBmp.recycle();
        }
        if (modeBmp != null) {
            modeBmp.recycle();
        }
        System.gc();

        return ret;
    }

    /**
     * Runs from HANDLE_AFTER_CROP. On success it shows the cropped output and writes it to the
     * temp file, so imageUri names the temp file again. A result code of Crop.RESULT_ERROR shows
     * Crop's error; other codes are ignored.
     */
    private void handleCropResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            try {
                // Crop writes its result to the "cropped" file in the cache directory named in
                // startCrop; getOutput returns that URI.
                imageUri = Crop.getOutput(data);
                Logger.logWarning("editimg:main", "handleCrop source = " +  imageUri);
                InputStream in = getContentResolver().openInputStream(imageUri);
                Bitmap bmp = BitmapFactory.decodeStream(in); // resource to bitmap
                in.close();

                resultImage.setImageBitmap(bmp);
                // Writing the temp file here moves imageUri from the cache output to tempFileName.
                saveToTempFile();

                if (bmp != null) {
                    bmp.recycle();
                    System.gc();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this, Crop.getError(data).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The destination is always the same cache file, so each crop overwrites the last one.
     */
    private void startCrop(Uri source) {
        Uri dst = Uri.fromFile(new File(getCacheDir(), "cropped")); // 保存用パス
        Crop.of(source, dst).start(this);
    }

    /**
     * Highlights the clicked width row, clears the others, and sets brushThickness to that row's
     * index. The new width is applied only when the dialog's OK button runs onColorChanged.
     */
    private void highlightLineBackground(int resourceId) {
        if (popupView != null) {
            for (int i = 0; i < lineBackgroundIds.length; i++) {
                if (resourceId == lineBackgroundIds[i]) {
                    popupView.findViewById(lineBackgroundIds[i]).setBackgroundResource(R.drawable.btn_background);
                    brushThickness = i;
                } else {
                    popupView.findViewById(lineBackgroundIds[i]).setBackgroundResource(0);
                }
            }
        }
    }

    /**
     * Builds the brush dialog from scratch each time: a colour picker, white and black blocks, and
     * the four width rows. Any dialog already in the dialog field is dismissed first.
     */
    private void showColorPicker() {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.color_picker_popup_layout, null);
        colorPicker = (ColorPickerView) popupView.findViewById(R.id.picker_view);
        for (int i = 0; i < lineBackgroundIds.length; i++) {
            popupView.findViewById(lineBackgroundIds[i]).setOnClickListener(this);
            popupView.findViewById(lineBackgroundIds[i]).setBackgroundResource(0);
        }
        popupView.findViewById(R.id.block_white).setOnClickListener(this);
        popupView.findViewById(R.id.block_black).setOnClickListener(this);
        // The range check keeps a stored brush_thick outside 0..3 from indexing past the array
        // when the current row is highlighted.
        if (brushThickness >= 0 && brushThickness < lineBackgroundIds.length) {
            popupView.findViewById(lineBackgroundIds[brushThickness]).setBackgroundResource(R.drawable.btn_background);
        }

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.GalleryAlertDialogStyle);
        builder.setTitle(R.string.brush_option);
        builder.setView(popupView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK applies the picked colour and width, stores both in preferences, and switches
                // to brush mode through onColorChanged.
                brushColor = colorPicker.getColor();
                onColorChanged(brushColor, brushThickness);
                if (preferences != null) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("brush_color", brushColor);
                    editor.putInt("brush_thick", brushThickness);
                    editor.apply();
                }
                // Every way out of the dialog nulls popupView and colorPicker, so clicks that
                // arrive later see no dialog.
                popupView = null;
                colorPicker = null;
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                popupView = null;
                colorPicker = null;
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                popupView = null;
                colorPicker = null;
            }
        });
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true); // 枠以外でクローズ
        dialog.show();
        // The colour is set after show(), once the dialog's content view is in place.
        colorPicker.setColor(brushColor);
    }

    /**
     * Writes the current composite to tempFileName without a toast and without a media scan.
     */
    private void saveToTempFile() {
        savePicture(tempFileName, false);
    }

    /**
     * The result of delete() is ignored, so a missing temp file causes no error.
     */
    private void deleteTempFile() {
        File temp = new File(tempFileName);
        temp.delete();
    }

    /**
     * Returns saveLocation with one trailing '/' removed, e.g. "/sdcard/Pictures/" becomes
     * "/sdcard/Pictures". An empty location is returned as "", so paths built from it start at
     * "/".
     */
    private String getSaveDirectory() {
        String filepath = saveLocation;

        Logger.logDebug("editimg:main", "mSaveFileLocation = " + saveLocation);
        if (saveLocation != null && saveLocation.length() > 0) {

            try {
                int len = saveLocation.length();
                int index = saveLocation.lastIndexOf('/');
                String temp = saveLocation.substring(len - 1);

                Logger.logDebug("editimg:main", "filepath = " + filepath);
                Logger.logDebug("editimg:main", "len = " + len +
                        ", index = " + index +
                        ", temp = " + temp);

                // 末尾の"/"を除去
                if ("/".equals(temp)) {
                    temp = filepath.substring(0, len-1);
                    filepath = temp;
                }
            } catch (Exception e) {
                Logger.logWarning("editimg:main", "error = " + e.toString());
                // If the string handling throws, the Pictures directory plus "/TouchShot" is used
                // instead.
                filepath = Logger.getPicturesDirectory() + "/TouchShot";
            }
        }

        Logger.logDebug("editimg:main", "return filepath = " + filepath);
        return filepath;
    }

    /**
     * Returns the same drawable after mutate(), with every opaque pixel turned grey. mutate keeps
     * the filter from spreading to other drawables that share its state.
     */
    public Drawable toDisabledDrawable(Drawable enabled) {
        if (enabled == null) {
            return null;
        } else {
            enabled = enabled.mutate();
            enabled.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
            return enabled;
        }
    }

    /**
     * Returns the DATA column of the first row, or "" when the query gives no cursor, no rows or
     * no such column.
     */
    public String getPathFromUri(Uri uri) {

        String[] proj = {MediaStore.Images.Media.DATA};

        Cursor cursor = getContentResolver().query(uri,proj, null, null, null);

        String path = "";

        if (cursor != null){
            if (cursor.moveToFirst()){
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (column_index >= 0) {
                    path = cursor.getString(column_index);
                }
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Runs from HANDLE_IMAGE_LOAD 300 ms after onCreate. It reads the launch extra again, decodes
     * it into resultImage and sets imageLoaded; a failure leaves the screen empty.
     */
    public void loadInitialImage() {
        //try to load photo when creating activity. on error - simple no op
        if (launchIntent != null) {
            String initialImageUri = launchIntent.getStringExtra("edit_image_uri");
            if (initialImageUri != null && initialImageUri.length() > 0) {

                imageUri = Uri.parse(initialImageUri);
                // fileName is the URI path here, not a media-store path, and it seeds the save
                // dialog.
                fileName = imageUri.getPath();
                Logger.logError("editimg:main", "init source = " + imageUri);
                Logger.logError("editimg:main", "init name = " + fileName);
                try {
                    InputStream in = getContentResolver().openInputStream(imageUri);
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    resultImage.setImageBitmap(bitmap);
                    if (bitmap != null) {
                        bitmap.recycle();
                        System.gc();
                    }

                    imageLoaded = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores the colour used by the next addText and recolours the field only while it is visible.
     */
    public void setTextColor(int color) {
        textColor = color;
        if (textInput != null && textInput.getVisibility() == View.VISIBLE) {
            textInput.setTextColor(color);
        }
    }

    /**
     * size must be an index into strokeWidths (0 to 3). The brush icon is tinted to the new colour
     * and the view is switched to mode 1, the brush.
     */
    public void onColorChanged(int color, int size) {
        Logger.logWarning("editimg:main", "colorChanged color = " + color);
        brushPaint.setColor(color);
        brushPaint.setStrokeWidth(strokeWidths[size]);
        resultImage.setParentPaint(brushPaint);

        findViewById(R.id.btn_brush).setBackground(createTintedDrawable(R.drawable.ic_brush_white_24dp, color, this));

        setMode(1);
    }

    /**
     * Switches between text entry and the normal toolbar: showing the text field, its layout and
     * the colour bar hides the left bar and the exit button, and the other way round. Hiding also
     * closes the keyboard.
     */
    public void setEditToolsVisible(boolean visible) {
        int relativeVisibility = View.VISIBLE;
        int visibility = View.GONE;

        if (visible == false) {
            hideTextKeyboard();
            relativeVisibility = View.GONE;
            visibility = View.VISIBLE;
        }

        textInput.setVisibility(relativeVisibility);
        textInputLayout.setVisibility(relativeVisibility);

        findViewById(R.id.color_bar).setVisibility(relativeVisibility);
        findViewById(R.id.left_bar).setVisibility(visibility);
        findViewById(R.id.btn_exit).setVisibility(visibility);
    }

    /**
     * Loads the drawable again on every call; when disabled, it shows the greyed copy made by
     * toDisabledDrawable.
     */
    public void setImageButtonEnabled(boolean enabled, int resource, int image) {
        final ImageButton button = (ImageButton) findViewById(resource);
        button.setEnabled(enabled);

        Logger.logDebug("editimg:main", "setImageButtonEnabled enabled = " + enabled);
        Drawable drawable = getResources().getDrawable(image, getApplicationContext().getTheme());

        button.setImageDrawable(enabled ? drawable : toDisabledDrawable(drawable));
    }

    public void toggleStampList() {
        stampListVisible = !stampListVisible;
        setStampListVisible(stampListVisible);
    }

    /**
     * Passes the mode on to resultImage, then highlights the matching toolbar button. Modes 0 and
     * 8 fall to default, which leaves every highlight cleared.
     */
    public void setMode(int mode) {
        resultImage.setMode(mode);
        int[] ids = {R.id.btn_brush_background,
                     R.id.btn_stamp_background,
                     R.id.btn_mosaic_background,
        };
        // 一旦クリア
        for (int i = 0; i < ids.length; i++) {
            findViewById(ids[i]).setBackgroundResource(0);
        }

        switch (mode) {
            case 7: // mosaic
                findViewById(R.id.btn_mosaic_background).setBackgroundResource(R.drawable.btn_background);
                break;

            case 1: // brush
                findViewById(R.id.btn_brush_background).setBackgroundResource(R.drawable.btn_background);
                break;

            case 2: // stamps
            case 3:
            case 4:
            case 5:
            // Modes 2, 3, 4, 5 and 9 are the five stamp choices set in onClick, and they all
            // highlight the stamp button.
            case 9:
                findViewById(R.id.btn_stamp_background).setBackgroundResource(R.drawable.btn_background);
                break;
            default:
                break;
        }
    }

    /**
     * Places the stamp list 136 dp units from the top, or 100 when launched with an image, since
     * the pick button is hidden then. With dpSize 3 that is 408 or 300 px, and the left margin is
     * 138 px.
     */
    public void setStampListVisible(boolean enable) {
        Logger.logDebug("editimg:main", "stampListVisible = " + enable);
        if (enable) {
            int space = dpSize*136;

            if (initialImageUri != null && initialImageUri.length() > 0)
                space = dpSize*100;

            LinearLayout layout = (LinearLayout) findViewById(R.id.stamp_list_layout);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
            params.topMargin = space;
            params.leftMargin = dpSize*46;
            layout.setLayoutParams(params);
            layout.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.stamp_list_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Takes focus at once, then asks for the keyboard 500 ms later through a new main-thread
     * Handler. A NullPointerException from the input manager is only printed.
     */
    public void showTextKeyboard() {
        textInput.requestFocus();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(textInput, InputMethodManager.SHOW_IMPLICIT);

                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }, 500);
    }

    public void setUndoEnabled(boolean enabled) {
        setImageButtonEnabled(enabled, R.id.btn_undo, R.drawable.ic_undo_white_24dp);
    }

    /**
     * Can be called before onCreate sets the fields or after a dialog closes; a null field or a
     * null service does nothing.
     */
    public void hideTextKeyboard() {

        if (textInput != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
            }
        }
    }

    /**
     * Same delayed keyboard request as showTextKeyboard, aimed at the save dialog's name field.
     */
    public void showFileNameKeyboard() {
        fileNameInput.requestFocus();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(fileNameInput, InputMethodManager.SHOW_IMPLICIT);

                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }, 500);
    }

    public void hideFileNameKeyboard() {

        if (fileNameInput != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(fileNameInput.getWindowToken(), 0);
            }
        }
    }

    /**
     * Every way of finishing plays the end_enter/end_exit transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
    }

    public void undo() {
        resultImage.undo();
    }

    /**
     * Builds the save dialog and fills its name field with fileName. OK posts the save instead of
     * writing at once.
     */
    public void showSaveDialog() {

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View content = inflater.inflate(R.layout.save_dialog_layout, null);
        fileNameInput = (EditText) content.findViewById(R.id.edit_file_name);
        // A null fileName gets the save directory plus a timestamp name. A picked image whose path
        // lookup returned "" keeps "" instead.
        if (fileName == null) {
            fileName = getSaveDirectory() + createDefaultFileName();
        }
        fileNameInput.setText(fileName);
        showFileNameKeyboard();

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this , R.style.GalleryAlertDialogStyle);
        builder.setTitle(R.string.save);
        builder.setView(content);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveFileName = fileNameInput.getText().toString();
                // The save runs from the handler 200 ms later, after this click handler has
                // returned; saveFileName carries the name there.
                handler.sendEmptyMessageDelayed(HANDLE_SAVE_PICTURE, 200);
                hideFileNameKeyboard();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true); // 枠以外でクローズ
        dialog.show();
    }

    /**
     * Builds "/" + yyyyMMdd_HHmmss + ".jpg" in the default locale, to be added to a directory with
     * no trailing slash.
     */
    public String createDefaultFileName() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String fileName = "/" + dateFormat.format(new Date()) + ".jpg";

        return fileName;
    }

    public String getTempFileName() {
        return "/touchshot_temp.png";
    }

    /**
     * Pick results are queued only on RESULT_OK, while crop results are queued for every code, so
     * handleCropResult can report Crop errors. Both share pickResultCode and pickResultData.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == Crop.REQUEST_PICK
                && resultCode == Activity.RESULT_OK) {
            pickResultCode = resultCode;
            pickResultData = data;
            handler.sendEmptyMessageDelayed(HANDLE_AFTER_PICK, 300);
        } else if (requestCode == Crop.REQUEST_CROP) {
            pickResultCode = resultCode;
            pickResultData = data;
            handler.sendEmptyMessageDelayed(HANDLE_AFTER_CROP, 300);
        }
    }

    /**
     * Runs the clicked tool, then updates the stamp list: the stamp button toggles it and every
     * other click hides it.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btn_exit:
                // The first press warns and arms a 3000 ms window; HANDLE_CLOSE_FLAG_SET disarms
                // it, and a press inside the window finishes.
                if (exitPending == false) {
                    Toast.makeText(this, R.string.warning_exit, Toast.LENGTH_SHORT).show();
                    exitPending = true;
                    handler.sendEmptyMessageDelayed(HANDLE_CLOSE_FLAG_SET, 3000); // 3秒後にスタート
                } else {
                    finish();
                }
                break;

            case R.id.block_white:
                if (colorPicker != null) colorPicker.setColor(Color.WHITE);
                break;

            case R.id.block_black:
                if (colorPicker != null) colorPicker.setColor(Color.BLACK);
                break;

            case R.id.line_01_background:
            case R.id.line_02_background:
            case R.id.line_03_background:
            case R.id.line_04_background:
                highlightLineBackground(v.getId());
                break;

            case R.id.btn_cancel:
                setEditToolsVisible(false);
                break;

            case R.id.btn_done:
                if (textInput != null && textInput.getText() != null) {
                    String text = textInput.getText().toString();
                    if (text != null && text.length() > 0) {
                        // getX and getY include the drag translation, so the text lands where the
                        // field was moved.
                        resultImage.addText(text, textColor, fontSize, textInput.getX(), textInput.getY(), dpSize);
                    }
                }
                setEditToolsVisible(false);
                break;

            case R.id.btn_pets:
                setMode(2);
                ((ImageButton) findViewById(R.id.btn_stamp)).setImageResource(R.drawable.ic_pets_white_24dp); // drawable化
                break;

            case R.id.btn_favorite:
                setMode(3);
                ((ImageButton) findViewById(R.id.btn_stamp)).setImageResource(R.drawable.ic_favorite_white_24dp); // drawable化
                break;

            case R.id.btn_near_up:
                setMode(4);
                ((ImageButton) findViewById(R.id.btn_stamp)).setImageResource(R.drawable.ic_near_up_white_24dp); // drawable化
                break;

            case R.id.btn_near_down:
                setMode(5);
                ((ImageButton) findViewById(R.id.btn_stamp)).setImageResource(R.drawable.ic_near_down_white_24dp); // drawable化
                break;

            case R.id.btn_water:
                setMode(9);
                ((ImageButton) findViewById(R.id.btn_stamp)).setImageResource(R.drawable.ic_water); // drawable化
                break;

            case R.id.btn_white:
                setTextColor(Color.WHITE);
                break;

            case R.id.btn_black:
                setTextColor(Color.BLACK);
                break;

            case R.id.btn_pick:
                /* フォルダから読み込み */
                resultImage.clearItems();
                // Drawn items and the image are cleared before the picker opens, so a cancelled
                // pick leaves an empty canvas.
                resultImage.setImageDrawable(null);

                Crop.pickImage(this);
                break;

            case R.id.btn_crop:
                /* トリミング（切り出し） */
                if (imageLoaded) {
                    // Mode 0 is set before the capture and crop, so no tool button stays
                    // highlighted.
                    setMode(0);

                    // When items are drawn, the composite is written to the temp file, the items
                    // are cleared, and the temp file is reloaded as the plain image. This bakes
                    // the strokes into the pixels that get cropped.
                    if (resultImage.bitmap != null && resultImage.getItemCount() > 0) {

                        // 絵線クリアようにTempで保管
                        saveToTempFile();

                        // 保管した元の画像を再読み込みする
                        resultImage.clearItems();
                        setUndoEnabled(false);

                        try {
                            // imageUri now names the temp file, so this reads back the flattened
                            // image. A failure here is swallowed and the crop still starts.
                            InputStream in = getContentResolver().openInputStream(imageUri);
                            Bitmap tmpBmp = BitmapFactory.decodeStream(in);
                            in.close();
                            resultImage.setImageBitmap(tmpBmp);
                        } catch (Exception e) {
                        }
                    }
                    // With nothing drawn, imageUri still names the last loaded or saved image, and
                    // that image is what Crop receives.
                    startCrop(imageUri);
                    // The view is blanked until HANDLE_AFTER_CROP shows the cropped result.
                    resultImage.setImageResource(android.R.color.transparent);
                }
                break;

            case R.id.btn_brush:
                /* brush */
                showColorPicker();
                break;

            case R.id.btn_stamp:
                /* スタンプ(ボタン開閉で動作) */
                setMode(8);
                break;

            case R.id.btn_mosaic:
                // No click listener is set on btn_mosaic in onCreate, so this case is reached only
                // if one is added elsewhere.
                setMode(7);
                break;

            case R.id.btn_text:
                /* 文字入力 */
                if (imageLoaded) {
                    setEditToolsVisible(true);
                    showTextKeyboard();
                }
                break;

            case R.id.btn_undo:
                /* Undo */
                undo();
                break;

            case R.id.btn_save:
                /* 保存 */
                if (imageLoaded) {
                    showSaveDialog();
                }
                break;

            case R.id.btn_share:
                /* シェア */
                if (imageLoaded) {

                    setMode(0);

                    // Same flattening as for crop, so the shared JPEG includes the drawn items.
                    if (resultImage.bitmap != null && resultImage.getItemCount() > 0) {

                        // 絵線クリアようにTempで保管
                        saveToTempFile();

                        // 保管した元の画像を再読み込みする
                        resultImage.clearItems();
                        setUndoEnabled(false);
                        try {
                            InputStream in = getContentResolver().openInputStream(imageUri);
                            Bitmap tmpBmp = BitmapFactory.decodeStream(in);
                            in.close();
                            resultImage.setImageBitmap(tmpBmp);
                        } catch (Exception e) {
                        }
                    }

                    // EXTRA_STREAM uses imageUri. That can be the original content URI, a file URI
                    // of the temp file or a user save, or, after a crop, the temp file.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/jpeg");
                    intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    startActivity(Intent.createChooser(intent, getString(R.string.share)));

                    Logger.logWarning("editimg:main", "source = " + imageUri.toString());
                }

                break;

        }

        // Runs after every case, including clicks from the brush dialog's rows and colour blocks.
        if (v.getId() == R.id.btn_stamp) {
            toggleStampList();
        } else {
            stampListVisible = false;
            setStampListVisible(stampListVisible);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_image_layout);
        Logger.logWarning("editimg:main", "onCreate");

        decorView = getWindow().getDecorView();

        //+++ Init
        systemUiFlags = getWindow().getDecorView().getSystemUiVisibility();
        // Immersive sticky lets the bars reappear on a swipe and hide again on their own.
        systemUiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        systemUiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        systemUiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        // The handler is created before the first sendEmptyMessageDelayed below, which depends on
        // it.
        handler = new ActivityHandler(this);

        brushPaint = new Paint();
        brushPaint.setAntiAlias(true);
        brushPaint.setDither(true);
        brushPaint.setColor(Color.RED);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeJoin(Paint.Join.ROUND);
        brushPaint.setStrokeCap(Paint.Cap.ROUND);
        brushPaint.setStrokeWidth(20);

        // resultImage receives the shared brushPaint object; onColorChanged changes that object
        // and passes it in again.
        resultImage = (BackgroundView) findViewById(R.id.result_image);
        resultImage.setParentPaint(brushPaint);

        // 描画数（Undo状態）が変化を監視（変化するとUndoボタンをEnable／Disable化する）
        resultImage.setUndoCountListener(new BackgroundView.UndoCountListener() {
            @Override
            public void onCountChanged(int count) {
                // The undo button follows the item count: enabled above zero, disabled at zero.
                if (count > 0) {
                    setUndoEnabled(true);
                } else {
                    setUndoEnabled(false);
                }
            }
        });

        // Buttons wired to onClick. The mosaic entry instead hides its whole layout and gets no
        // listener.
        final int[] ids = {
                R.id.btn_crop,
                R.id.btn_brush,
                R.id.btn_pets,
                R.id.btn_text,
                R.id.btn_white,
                R.id.btn_undo,
                R.id.btn_share,
                R.id.btn_save,
                R.id.btn_pick,
                R.id.btn_black,
                R.id.btn_cancel,
                R.id.btn_done,
                R.id.btn_favorite,
                R.id.btn_exit,
                R.id.btn_mosaic,
                R.id.btn_stamp,
                R.id.btn_near_up,
                R.id.btn_near_down,
                R.id.btn_water,
        };
        for (final int id : ids) {
            // mosaicボタンは無効化
            if (id == R.id.btn_mosaic) {
                findViewById(R.id.mosaic_layout).setVisibility(View.GONE);
            } else {
                findViewById(id).setOnClickListener(this);
            }
        }

        setMode(0);
        // The brush icon starts tinted white whatever the stored brush colour is; the colour shows
        // only after the dialog's OK button.
        findViewById(R.id.btn_brush).setBackground(createTintedDrawable(R.drawable.ic_brush_white_24dp, Color.WHITE, this));

        // Undoボタンを無効化
        setUndoEnabled(false);

        preferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        if (preferences != null) {
            // Stored values replace the constructor defaults, but the paint keeps its red stroke
            // of 20 until onColorChanged runs.
            brushColor = preferences.getInt("brush_color", Color.RED);
            brushThickness = preferences.getInt("brush_thick", 1);
            useDefaultSave = preferences.getBoolean("use_default_save", true);
            saveLocation = preferences.getString("save_file_location", "");
        }

        // Needs saveLocation from preferences, so it must come after they are read.
        tempFileName = getSaveDirectory() + getTempFileName();
        Logger.logDebug("editimg:main", "mTempFileName = " + tempFileName);

        launchIntent = getIntent();
        if (launchIntent != null) {
            // A non-empty extra queues the load for 300 ms later and hides the pick button, so an
            // editor launched with an image cannot pick another.
            initialImageUri = launchIntent.getStringExtra("edit_image_uri");
            if (initialImageUri != null && initialImageUri.length() > 0) {

                imageLoading = true;
                handler.sendEmptyMessageDelayed(HANDLE_IMAGE_LOAD, 300);

                // ここでボタン状態を変化させる
                findViewById(R.id.btn_pick).setVisibility(View.GONE);
            }
        }

        // editor start count
        Logger.addCaptureCount(3, this);

        textInputLayout = (RelativeLayout) findViewById(R.id.text_input_component);
        textInput = (EditText) findViewById(R.id.text_input);
        textInput.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                // Raw coordinates are used so the offset does not change while the field itself
                // moves. With translationX 50 and a down at rawX 300, the offset is 250; a move to
                // 400 sets translationX 150.
                final int X = (int) event.getRawX();
                final int Y = (int) event.getRawY();

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        touchOffsetX = (int) (X - textInput.getTranslationX());
                        touchOffsetY = (int) (Y - textInput.getTranslationY());
                        break;

                    case MotionEvent.ACTION_UP:
                        showTextKeyboard();
                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        break;

                    case MotionEvent.ACTION_MOVE:
                        textInput.setTranslationX(X - touchOffsetX);
                        textInput.setTranslationY(Y - touchOffsetY);
                        break;
                }

                // Consuming every event stops the EditText from handling touches itself, which is
                // why ACTION_UP has to reopen the keyboard.
                return true;
            }
        });

        // Slider changes go straight to setTextColor, which recolours the field only while it is
        // visible.
        colorSlider = (ColorSlider) findViewById(R.id.colorslider);
        colorSlider.setColorChangeListener(new ColorSlider.ColorChangeListener() {
            @Override
            public void onColorChanged(int color) {
                setTextColor(color);
            }
        }, Color.WHITE);

        setEditToolsVisible(false);
        // Read after the listeners are set; addText and setStampListVisible need these sizes, so
        // no stamp or text action may run before this.
        fontSize = getResources().getDimensionPixelSize(R.dimen.font_size);
        dpSize = getResources().getDimensionPixelSize(R.dimen.dp_size);
        resultImage.setDpSize(dpSize);

        setStampListVisible(stampListVisible);
    }

    @Override
    public void onDestroy() {
        Logger.logWarning("editimg:main", "onDestroy");
        // Pending messages are removed before handler is nulled, so no queued load or save runs on
        // a destroyed activity.
        handler.removeCallbacksAndMessages(null);

        handler = null;
        // Deletes the temp file on every destroy, including a configuration change.
        deleteTempFile();
        // started with an image: ask the main screen to restart
        if (initialImageUri != null && initialImageUri.length() > 0) {
            // Sent only when the activity was launched with an image URI.
            Intent intent = new Intent("com.jallanex.utils.takescreen.restartmain");
            sendBroadcast(intent);
        }

        resultImage.release();
        System.gc();

        super.onDestroy();
    }

	/**
	 * Back follows the same double-press rule as the exit button; other keys go straight to the
	 * default handling.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Logger.logDebug("editimg:main", "keycode back ");
                // On the first press this breaks out and returns false, and the window is armed
                // for 3000 ms.
                if (exitPending == false) {
                    Toast.makeText(this, R.string.warning_exit, Toast.LENGTH_SHORT).show();
                    exitPending = true;
                    handler.sendEmptyMessageDelayed(HANDLE_CLOSE_FLAG_SET, 3000); // 3秒後にスタート
                    break;
                }
                // Inside the window the press goes to the superclass and then falls through to the
                // default case.
                super.onKeyDown(keyCode, event);
                // fall through
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }

    /**
     * Closes both keyboards, because either one may be open when the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        hideTextKeyboard();
        hideFileNameKeyboard();
    }

    @Override
    protected void onResume() {
        Logger.logWarning("editimg:main", "onResume");
        // Any pending-load flag is cleared on resume, even if HANDLE_IMAGE_LOAD has not run yet.
        if (imageLoading) {
            imageLoading = false;
        }
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            Logger.logWarning("editimg:main", "onWindowFocusChanged");
            // The system may clear these flags while another window has focus, so they are applied
            // again every time focus returns.
            decorView.setSystemUiVisibility(systemUiFlags);
        }


    }


    /**
     * Runs the delayed actions on the main thread. It holds the activity only weakly, so queued
     * messages do not keep a finished activity alive.
     */
    static class ActivityHandler extends Handler {
        private final WeakReference<EditImageActivity> activityRef;

        ActivityHandler(EditImageActivity activity) {
            activityRef = new WeakReference<EditImageActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has already been collected, the message is dropped without calling
            // super.
            EditImageActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case HANDLE_CLOSE_FLAG_SET:
                        Logger.logWarning("editimg:main", "handleMessage HANDLE_CLOSE_FLAG_SET");
                        // Ends the double-press exit window that started 3000 ms earlier.
                        activity.exitPending = false;
                        break;

                    case HANDLE_IMAGE_LOAD:
                        Logger.logWarning("editimg:main", "handleMessage HANDLE_IMAGE_LOAD");
                        activity.loadInitialImage();
                        break;

                    case HANDLE_AFTER_PICK:
                        Logger.logWarning("editimg:main", "handleMessage HANDLE_AFTER_PICK");
                        // Reads the result stored by onActivityResult; a newer result that arrived
                        // in the 300 ms gap would replace it.
                        activity.handlePickResult(activity.pickResultCode, activity.pickResultData);
                        break;

                    case HANDLE_AFTER_CROP:
                        Logger.logWarning("editimg:main", "handleMessage HANDLE_AFTER_CROP");
                        activity.handleCropResult(activity.pickResultCode, activity.pickResultData);
                        break;

                    case HANDLE_SAVE_PICTURE:
                        Logger.logWarning("editimg:main", "handleMessage HANDLE_SAVE_PICTURE");
                        // Runs the user save with the name taken from the dialog's OK handler;
                        // failures show the cannot-save toast.
                        activity.savePicture(activity.saveFileName, true);
                        break;
                }

                super.handleMessage(msg);
            }
        }
    }

}
