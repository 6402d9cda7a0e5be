/*
 * Holds the root of layout image_view and looks up its views that have ids once, in the
 * constructor. Callers then reach those views as fields instead of calling findViewById.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;

import com.jallanex.util.takescreen.R;

/**
 * What view binding generates for layout image_view: the root and the views with ids.
 */
public final class ImageViewBinding {

    private final View rootView;
    public final View controls;
    public final View imgviewBtnClose;
    public final View imgviewBtnShare;
    public final View imgviewBtnDelete;
    public final View imgviewBtnEdit;

    private ImageViewBinding(View rootView) {
        this.rootView = rootView;
        controls = rootView.findViewById(R.id.controls);
        imgviewBtnClose = rootView.findViewById(R.id.imgview_btn_close);
        imgviewBtnShare = rootView.findViewById(R.id.imgview_btn_share);
        imgviewBtnDelete = rootView.findViewById(R.id.imgview_btn_delete);
        imgviewBtnEdit = rootView.findViewById(R.id.imgview_btn_edit);
    }

    public static ImageViewBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent and not attached, so the caller has to add getRoot() to a window
        // or view itself.
        return new ImageViewBinding(inflater.inflate(R.layout.image_view, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
