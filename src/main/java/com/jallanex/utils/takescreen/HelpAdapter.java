/*
 * Supplies the pages of a help pager: help type 0 gives three pages (capture, recording, image
 * edit, chosen by position), and any other type gives one page. instantiateItem picks a layout for
 * the page, sets its top image, adds it to the container and returns the view itself as the page
 * key, which destroyItem removes and isViewFromObject matches by identity.
 */
package com.jallanex.utils.takescreen;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jallanex.util.takescreen.R;

public class HelpAdapter extends PagerAdapter 
{
	private static final String TAG = "takescreen:helpadapter";

    LayoutInflater inflater;

    private Context mContext;
    
    private int mHelpType = 0;
    private int mDisplayCount = 0;
    private int mDisplayType = 0;

    public HelpAdapter(LayoutInflater inflater, int help_type, Context context) 
    {
        this.inflater = inflater;
        mHelpType = help_type;
        Logger.logInfo(TAG, "HelpType = " + help_type);
        
        // Only type 0 shows all three pages; any other value, including an unknown one, shows a
        // single page.
        if(mHelpType == 0)
        	mDisplayCount = 3;
        else
        	mDisplayCount = 1;

        mContext = context;
    }

    @Override
    public int getCount() 
    {
        return mDisplayCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) 
    {
        View view;
        
        // A fixed help type chooses the page whatever the position; type 0 or an unknown type
        // falls through to the position, so an unknown type such as 4, with its one page at
        // position 0, shows the capture page.
        if(mHelpType == 1)
        	mDisplayType = 1;
        else if(mHelpType == 2)
        	mDisplayType = 2;
        else if(mHelpType == 3)
        	mDisplayType = 3;
        else
        {
        	if(position == 0)	// capture
        		mDisplayType = 1;
        	else if(position == 1)	// screen recording
        		mDisplayType = 2;
        	else					// image edit
        		mDisplayType = 3;
        }

        Logger.logInfo(TAG, "help type = " + mHelpType + ", position = " + position);

        if(mDisplayType == 1)
        {
            // Inflated with no parent because the container adds the view itself below.
            view = inflater.inflate(R.layout.help_layout_capture, null);
            setHelpLayoutCapture(view, (mHelpType==0)?true:false);
        }
        else if(mDisplayType == 2)
        {
            view = inflater.inflate(R.layout.help_layout_record, null);
            setHelpLayoutRecord(view, (mHelpType==0)?true:false);
        }
        else
        {
            view = inflater.inflate(R.layout.help_layout_image_edit, null);
            setHelpLayoutImageEdit(view, (mHelpType==0)?true:false);
        }
        Logger.logInfo(TAG, "help item position = " + position);

        // The same view is returned as the key object, which destroyItem and isViewFromObject rely
        // on.
        container.addView(view);
        return view;
    }

    
    // capture help page
    private void setHelpLayoutCapture(View view, boolean isAllType)
    {
    	ImageView imageView = (ImageView)view.findViewById(R.id.help_top);
    	
    	imageView.setImageResource(R.drawable.help_cap);
    }

    // record help page
    private void setHelpLayoutRecord(View view, boolean isAllType)
    {
    	ImageView imageView = (ImageView)view.findViewById(R.id.help_top); 

    	imageView.setImageResource(R.drawable.help_rec);
    }

    // image edit help page
    private void setHelpLayoutImageEdit(View view, boolean isAllType)
    {
    }
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) 
    {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View v, Object obj) 
    {
        // Identity works because instantiateItem returns the page view itself as its key.
        return v == obj;
    }
}
