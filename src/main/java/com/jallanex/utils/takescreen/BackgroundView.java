/*
 * An `ImageView` that shows a mutable copy of a bitmap, fitted and centred in the view, and
 * records the user's edits as an ordered list of `DrawItem`s: free-hand strokes, stamped icons,
 * text and pixelated mosaic blocks. `onTouchEvent` appends items according to `mode`. `onDraw`
 * paints the bitmap into `dstRect`, replays the items in list order clipped to that rectangle, and
 * draws the stroke in progress on top. Each add or undo reports the new item count to the
 * `UndoCountListener`. `endStroke`, `addText` and the touch adds call the listener without a null
 * check, so it must be set before editing. `setParentPaint` supplies the stroke paint that
 * `onDraw` and `endStroke` use.
 */
package com.jallanex.utils.takescreen;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.jallanex.util.takescreen.R;

import java.util.ArrayList;

public class BackgroundView extends ImageView {
    private Canvas canvas;
    /**
     * The stroke being drawn, painted live by `onDraw` and handed to a `DrawItem` when the stroke
     * ends.
     */
    private Path path;
    private Paint linePaint;
    private Paint paint;

    /**
     * The displayed image: a 100x100 blank from `init`, replaced by the copy made in
     * `setImageBitmap`.
     */
    public Bitmap bitmap;
    private Bitmap petBitmap;
    private Bitmap favoriteBitmap;
    private Bitmap nearUpBitmap;
    private Bitmap nearDownBitmap;
    private Bitmap mosaicBitmap;
    private Bitmap waterBitmap;

    /**
     * `srcRect` covers the whole bitmap and `dstRect` is the view rectangle it is fitted into.
     * Both are set by `setRect`, and every touch test and item position uses `dstRect`'s view
     * coordinates.
     */
    public Rect srcRect;
    public Rect dstRect;
    /**
     * After `setRect` these hold the fitted on-screen size, not the bitmap's own size.
     */
    private int bitmapWidth;
    private int bitmapHeight;
    private int viewWidth;
    private int viewHeight;
    private float scaleRatio;
    private int dpSize;
    /**
     * 0 ignores touches, 1 draws strokes, 2, 3, 4, 5 and 9 stamp icons, and 7 places a mosaic
     * block. Stamp modes are stored as the item type.
     */
    private int mode;

    /**
     * On-screen edge length of a mosaic block in pixels. A tenth of it gives the 10x10 cell grid.
     */
    private final int MOSAIC_SIZE = 100;

    private float lastX;
    private float lastY;
    private boolean drawing;
    public Boolean enabled = false;
    private Context context;

    /**
     * Edit list whose order is both drawing order and undo order.
     */
    ArrayList<DrawItem> items = new ArrayList<>();

    public BackgroundView(Context context) {
        super(context);
        this.mode = 0;
        this.drawing = false;
        this.context = context;
        init();
    }

    public BackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mode = 0;
        this.drawing = false;
        this.context = context;
        init();
    }

    /**
     * Decodes a resource and enlarges it 1.5 times without filtering, truncating to int, then
     * recycles the decoded original. For example, 48x48 becomes 72x72 and 25x25 becomes 37x37.
     */
    private Bitmap loadScaledBitmap(int resourceId) {
        Resources res = context.getResources();
        Bitmap orgBitmap = BitmapFactory.decodeResource(res, resourceId);
        Bitmap bitmap = Bitmap.createScaledBitmap(orgBitmap, (int) (orgBitmap.getWidth() * 1.5),
                (int) (orgBitmap.getHeight() * 1.5), false);
        if (orgBitmap != null) {
            orgBitmap.recycle();
            System.gc();
        }
        return bitmap;
    }

    private void init() {
        // The placeholder bitmap makes `srcRect` and `dstRect` exist before any image is set.
        // During construction the view is still 0x0, so `setRect` computes a ratio of 0 and
        // `dstRect` is (0,0,0,0): nothing shows and every touch falls outside until
        // `setImageBitmap`.
        int w = 100;
        int h = 100;

        path = new Path();
        paint = new Paint(Paint.DITHER_FLAG);
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        canvas = new Canvas(bitmap);

        setRect(bitmap);

        petBitmap = loadScaledBitmap(R.drawable.ic_pets_white_24dp);
        favoriteBitmap = loadScaledBitmap(R.drawable.ic_favorite_white_24dp);
        nearUpBitmap = loadScaledBitmap(R.drawable.ic_near_up_white_24dp);
        nearDownBitmap = loadScaledBitmap(R.drawable.ic_near_down_white_24dp);
        waterBitmap = loadScaledBitmap(R.drawable.ic_water);
    }

    private void startStroke(float x, float y) {
        // `screenX` and `screenY` serve only the log line below; the path uses the float
        // coordinates.
        int screenX = (int) (x + 0);
        int screenY = (int) (y + 0);

        Logger.logInfo("editimg:background", "start (" + screenX + "," + screenY + ")");
        drawing = true;

        path.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    private void continueStroke(float x, float y) {
        if (drawing) {
            float dx = Math.abs(x - lastX);
            float dy = Math.abs(y - lastY);

            // Moves under 4 px on both axes are ignored. Otherwise a quadratic curve runs to the
            // midpoint, using the previous touch as the control point, which smooths the line. For
            // example, last (10,10) and touch (20,14) gives control (10,10) and end (15,12).
            if (dx >= 4 || dy >= 4) {
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);

                lastX = x;
                lastY = y;
            }
        }
    }

    private void endStroke() {
        if (drawing) {
            // Closes the gap between the last midpoint and the last recorded touch.
            path.lineTo(lastX, lastY);
            // Each stroke keeps its own copy of the shared paint, so later colour or width changes
            // leave finished strokes as they were.
            Paint p = new Paint(linePaint);
            items.add(new DrawItem(path, p));

            // A fresh `Path` keeps the stored item from being extended by the next stroke.
            path = new Path();
            drawing = false;

            uCountChangeCallback.onCountChanged(items.size());
        }
    }

    /**
     * Fits the bitmap inside the view, never enlarging it, and centres it. For example, a
     * 1080x1920 bitmap in a 720x1000 view gives ratio 0.667 and 720x1280, then ratio 0.78125 and
     * 562x1000, so `dstRect` is (79,0,641,1000). A bitmap smaller than the view stays at its own
     * size and `scaleRatio` is left unchanged. The view size is read now, so the fit is only right
     * once the view has been laid out.
     */
    private void setRect(Bitmap bitmap) {
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        viewWidth = getWidth();
        viewHeight = getHeight();

        int resultW = bitmapWidth;
        int resultH = bitmapHeight;

        srcRect = null;
        dstRect = null;

        srcRect = new Rect(0, 0, bitmapWidth, bitmapHeight);

        Logger.logTrace("editimg:background", "bitmap w,h = " + bitmapWidth + ", " + bitmapHeight);
        Logger.logTrace("editimg:background", "imgview w,h = " + viewWidth + ", " + viewHeight);

        if (bitmapWidth > viewWidth) {
            scaleRatio = ((float) viewWidth) / ((float) bitmapWidth);

            Logger.logDebug("editimg:background", "width mRatio = " + scaleRatio);
            resultW = viewWidth;
            resultH = (int) (bitmapHeight * scaleRatio);
        }

        if (resultH > viewHeight) {
            scaleRatio = ((float) viewHeight) / ((float) resultH);

            Logger.logDebug("editimg:background", "height mRatio = " + scaleRatio);
            resultH = viewHeight;
            resultW = (int) (resultW * scaleRatio);
        }

        bitmapWidth = resultW;
        bitmapHeight = resultH;

        int left = (viewWidth - resultW) / 2;
        int top = (viewHeight - resultH) / 2;
        int right = left + resultW;
        int bottom = top + resultH;

        Logger.logDebug("editimg:background", "result w,h = " + resultW + ", " + resultH);

        dstRect = new Rect(left, top, right, bottom);
    }

    /**
     * Removes only the newest item and reports the count even when the list was already empty.
     */
    public void undo() {
        int size = items.size();

        if (size > 0) {
            items.remove(size - 1);
            invalidate();
        }

        if (uCountChangeCallback != null)
            uCountChangeCallback.onCountChanged(items.size());
    }

    /**
     * The point is shifted by `count`, 1 px right and 22 px down per step, so repeated texts
     * cascade instead of overlapping. For example, count 2 at (100,200) lands at (102,244). The y
     * value is the text baseline.
     */
    public void addText(String text, int color, int size, float x, float y, int count) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(size);
        paint.setColor(color);
        Point point = new Point((int) (count * 1 + x), (int) (count * 22 + y));
        items.add(new DrawItem(text, paint, point));
        invalidate();
        uCountChangeCallback.onCountChanged(items.size());
    }

    /**
     * Recycles every bitmap this view holds and clears the items, so `onDraw` afterwards skips the
     * null image and has no stamped items to draw.
     */
    public void release() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }

        if (favoriteBitmap != null) {
            favoriteBitmap.recycle();
            favoriteBitmap = null;
        }

        if (petBitmap != null) {
            petBitmap.recycle();
            petBitmap = null;
        }

        if (mosaicBitmap != null) {
            mosaicBitmap.recycle();
            mosaicBitmap = null;
        }

        if (nearUpBitmap != null) {
            nearUpBitmap.recycle();
            nearUpBitmap = null;
        }

        if (nearDownBitmap != null) {
            nearDownBitmap.recycle();
            nearDownBitmap = null;
        }

        if (waterBitmap != null) {
            waterBitmap.recycle();
            waterBitmap = null;
        }

        System.gc();
        clearItems();
    }

    public void clearItems() {
        items.clear();
    }

    public int getItemCount() {
        return items.size();
    }

    public int getMode() {
        return mode;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clipping to `dstRect` between `save` and `restore` cuts off strokes and stamps that
        // extend past the image edge.
        canvas.save();
        canvas.clipRect(dstRect.left, dstRect.top, dstRect.right, dstRect.bottom);

        if (bitmap != null) {
            canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
        }

        if (items.size() > 0) {
            for (DrawItem item : items) {
                // item types: 1 stroke, 2 pet, 3 favorite, 4 near up, 5 near down, 6 text, 7 mosaic, 9 water
                if (item.type == 1) {
                    canvas.drawPath(item.path, item.paint);
                } else if (item.type == 2) {
                    canvas.drawBitmap(petBitmap, item.point.x, item.point.y, paint);
                } else if (item.type == 3) {
                    canvas.drawBitmap(favoriteBitmap, item.point.x, item.point.y, paint);
                } else if (item.type == 6) {
                    canvas.drawText(item.text, item.point.x, item.point.y, item.paint);
                } else if (item.type == 4) {
                    canvas.drawBitmap(nearUpBitmap, item.point.x, item.point.y, paint);
                } else if (item.type == 5) {
                    canvas.drawBitmap(nearDownBitmap, item.point.x, item.point.y, paint);
                } else if (item.type == 7) {
                    // Mosaic items draw their own block rather than a shared icon.
                    canvas.drawBitmap(item.bitmap, item.point.x, item.point.y, paint);
                } else if (item.type == 9) {
                    canvas.drawBitmap(waterBitmap, item.point.x, item.point.y, paint);
                }
            }
        }

        // The unfinished stroke is drawn last, so it appears above all saved items.
        if (path != null)
            canvas.drawPath(path, linePaint);

        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int[] pixels;
        float touchX;
        float touchY;

        touchX = event.getX();
        touchY = event.getY();

        // Touches are always consumed by returning true, so the view keeps receiving the rest of
        // each gesture even in mode 0.
        switch (mode) {
            case 0:
                return true;
            case 1: // free-hand stroke
                // The bounds are strict, so a touch on the edge of `dstRect` counts as outside.
                // Leaving the image ends the stroke, and moving back in draws nothing until the
                // next `ACTION_DOWN`.
                if (dstRect.left >= touchX || dstRect.right <= touchX ||
                        dstRect.top >= touchY || dstRect.bottom <= touchY) {
                    if (drawing) {
                        endStroke();
                        invalidate();
                        drawing = false;
                    }
                    return true;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startStroke(touchX, touchY);
                        invalidate();
                        break;

                    case MotionEvent.ACTION_UP:
                        endStroke();
                        invalidate();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        continueStroke(touchX, touchY);
                        invalidate();
                        break;
                }
                break;
            case 2: // stamp icons
            case 3:
            case 4:
            case 5:
            case 9:
                if (dstRect.left >= touchX || dstRect.right <= touchX ||
                        dstRect.top >= touchY || dstRect.bottom <= touchY) {
                    return true;
                }

                // The icon's top-left is placed half an icon up and left of the touch, using
                // `petBitmap`'s size for every stamp type.
                int x = (int) touchX - (petBitmap.getWidth() / 2);
                int y = (int) touchY - (petBitmap.getHeight() / 2);

                // Exactly one stamp is added per lift of the finger.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    items.add(new DrawItem(new Point(x, y), mode));
                    uCountChangeCallback.onCountChanged(items.size());
                    Logger.logWarning("editimg:background", "points add " + x + ", " + y);
                    invalidate();
                }
                break;
            case 7: // mosaic
                if (dstRect.left >= touchX || dstRect.right <= touchX ||
                        dstRect.top >= touchY || dstRect.bottom <= touchY) {
                    return true;
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Logger.logDebug("editimg:background", "Mosaic start x = " + touchX + ", y = " + touchY);

                    // The 100x100 block is centred on the touch. The bitmap is shown scaled into
                    // dstRect, so the block is read at the same place and size in the bitmap,
                    // moved to lie wholly inside it.
                    float ratio = ((float) bitmap.getWidth()) / dstRect.width();
                    int blockSize = Math.min((int) (MOSAIC_SIZE * ratio), Math.min(bitmap.getWidth(), bitmap.getHeight()));
                    pixels = new int[blockSize * blockSize];

                    // For example, with a bitmap 1080 wide shown in a `dstRect` 540 wide, `ratio`
                    // is 2 and `blockSize` is 200. A touch 100 px right of `dstRect.left` gives
                    // 200 - 100 = 100, clamped into [0, 1080 - 200].
                    int bitmapX = Math.max(0, Math.min(bitmap.getWidth() - blockSize, (int) ((touchX - dstRect.left) * ratio) - (blockSize / 2)));
                    int bitmapY = Math.max(0, Math.min(bitmap.getHeight() - blockSize, (int) ((touchY - dstRect.top) * ratio) - (blockSize / 2)));

                    Logger.logDebug("editimg:background", "Mosaic ax = " + bitmapX + ", ay = " + bitmapY);

                    // Copies the block row by row into `pixels`, using a stride of `blockSize`.
                    bitmap.getPixels(pixels, 0, blockSize, bitmapX, bitmapY, blockSize, blockSize);

                    Bitmap orgMosaicBitmap = Bitmap.createBitmap(blockSize, blockSize, Bitmap.Config.ARGB_8888);
                    orgMosaicBitmap.setPixels(pixels, 0, blockSize, 0, 0, blockSize, blockSize);

                    // Shrinking to 10x10 and enlarging back to the shown size without filtering
                    // turns each tenth of the block into one colour.
                    Bitmap reSizeOrgMosaicBitmap = Bitmap.createScaledBitmap(orgMosaicBitmap, MOSAIC_SIZE / 10, MOSAIC_SIZE / 10, false);
                    // Each type 7 item keeps its own block and draws it at its own point.
                    mosaicBitmap = Bitmap.createScaledBitmap(reSizeOrgMosaicBitmap, (int) (blockSize / ratio), (int) (blockSize / ratio), false);

                    // Converts the bitmap corner back to view coordinates. In the example above,
                    // this is `dstRect.left` + 50, with a 100 px block.
                    DrawItem mosaicItem = new DrawItem(new Point(dstRect.left + (int) (bitmapX / ratio), dstRect.top + (int) (bitmapY / ratio)), mode);
                    mosaicItem.bitmap = mosaicBitmap;
                    items.add(mosaicItem);
                    uCountChangeCallback.onCountChanged(items.size());
                    Logger.logWarning("editimg:background", "points add " + bitmapX + ", " + bitmapY);
                    invalidate();
                }
                break;
        }

        return true;
    }

    public void setDpSize(int dpSize) {
        this.dpSize = dpSize;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        Logger.logDebug("editimg:background", "setImageBitmap");

        if (bitmap == null) {
            Logger.logError("editimg:background", "setImageBitmap bitmap is null");
        } else {
            if (this.bitmap != null) {
                this.bitmap.recycle();
                this.bitmap = null;
                System.gc();
            }

            this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            setRect(this.bitmap);
            invalidate();

            Logger.logWarning("editimg:background", "width = " + getWidth() + " , height = " + getHeight());
        }
    }

    /**
     * Applies from the next touch event onward.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Keeps the caller's `Paint` itself, so changes to it show on the live stroke and later
     * strokes, while finished strokes keep their copies.
     */
    public void setParentPaint(Paint paint) {
        Logger.logDebug("editimg:background", "setParentPaint");
        this.linePaint = paint;
    }

    /**
     * One edit. `type` tells which fields are set: the path and paint for 1, the text, paint and
     * point for 6, and the point, plus `bitmap` for 7, otherwise.
     */
    class DrawItem {
        public Path path;
        public Paint paint;
        public Point point;
        public String text;
        public Bitmap bitmap;
        public int type;

        public DrawItem(Path path, Paint paint) {
            this.path = path;
            this.type = 1;
            this.paint = paint;
        }

        /**
         * `point` is the image's top-left in view coordinates, and `type` is the touch mode that
         * made it.
         */
        public DrawItem(Point point, int type) {
            this.point = point;
            this.type = type;
        }

        public DrawItem(String text, Paint paint, Point point) {
            this.text = text;
            this.point = point;
            this.paint = paint;
            this.type = 6;
        }
    }

    /**
     * Receives the item count after each add and each undo, for example to enable an undo button.
     */
    public interface UndoCountListener {
        void onCountChanged(int count);
    }

    private UndoCountListener uCountChangeCallback;

    public void setUndoCountListener(UndoCountListener listener) {
        this.uCountChangeCallback = listener;
    }

}
