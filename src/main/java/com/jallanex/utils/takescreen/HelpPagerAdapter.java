/*
 * Builds the help screens for a pager: help type 0 yields three pages (capture, record, image
 * edit, chosen by position) and every other type yields one page. instantiateItem picks the page
 * kind, inflates its layout, sets the top image for the capture and record pages, adds the view to
 * the container and returns that same view as the page key. destroyItem and isViewFromObject
 * depend on that key being the view itself.
 */
package com.jallanex.utils.takescreen;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jallanex.util.takescreen.R;

public class HelpPagerAdapter extends PagerAdapter {

    private int helpType = 0;
    private int pageCount = 0;
    private int currentType = 0;
    LayoutInflater inflater;
    private Context context;

    public HelpPagerAdapter(LayoutInflater inflater, int type, Context c) {
        this.inflater = inflater;
        helpType = type;
        Logger.logDebug("takescreen:helpadapter", "HelpType = " + type);
        // Only type 0 gets three pages. Any other value, including ones outside 1–3, gets a single
        // page.
        if (helpType == 0)
            pageCount = 3;
        else
            pageCount = 1;
        context = c;
    }

    private void showCaptureHint(View v, boolean isBlack) {
        ImageView img_top = (ImageView) v.findViewById(R.id.help_top);
        img_top.setImageResource(R.drawable.help_cap);
    }

    private void showRecordHint(View v, boolean isBlack) {
        ImageView img_top = (ImageView) v.findViewById(R.id.help_top);
        img_top.setImageResource(R.drawable.help_rec);
    }

    private void showEditHint(View v, boolean isBlack) {
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // help type 0 shows every page; the others show a single page
        if (helpType == 1)
            currentType = 1;
        else if (helpType == 2)
            currentType = 2;
        else if (helpType == 3)
            currentType = 3;
        else {
            // Position selects the page only for type 0, or for types outside 1–3. For example,
            // type 5 with position 0 gives currentType 1, which is the capture page.
            if (position == 0)
                currentType = 1;
            else if (position == 1)
                currentType = 2;
            else
                currentType = 3;
        }
        Logger.logDebug("takescreen:helpadapter", "help type = " + helpType + ", position = " + position);
        View v;
        if (currentType == 1) {
            v = inflater.inflate(R.layout.help_layout_capture, null);
            showCaptureHint(v, (helpType == 0) ? true : false);
        } else if (currentType == 2) {
            v = inflater.inflate(R.layout.help_layout_record, null);
            showRecordHint(v, (helpType == 0) ? true : false);
        } else {
            v = inflater.inflate(R.layout.help_layout_image_edit, null);
            showEditHint(v, (helpType == 0) ? true : false);
        }

        Logger.logDebug("takescreen:helpadapter", "help item position = " + position);
        // The view is attached here, and destroyItem later detaches it by casting the returned key
        // back to a View.
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison is enough because instantiateItem returns the inflated view as its
        // key.
        return view == object;
    }

}
