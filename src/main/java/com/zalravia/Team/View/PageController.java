/*
 * Builds and updates a row of page-indicator dots inside a container. setCount rebuilds one
 * ImageView per page, and setCurrent then repaints every child so the one at the given position
 * shows the current-dot image. The two-argument forms use type 0, and callers should pass the same
 * type to both methods so the normal and current images match.
 */
package com.zalravia.Team.View;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalravia.Team.R;

public class PageController {
	
	public static void setCount(ViewGroup container, int size, float density)
	{
		setCount(container, size, density, 0);
	}
	
	public static void setCurrent(ViewGroup container, int position)
	{
		setCurrent(container, position, 0);
	}
	
	/**
	 * 
	 * @param type 0-->使用默认圆点 1-->使用灰色点，当前页为绿色点
	 */
	public static void setCount(ViewGroup container, int size, float density, int type)
    {
		// The container is cleared first so repeated calls replace the dots instead of appending
		// to them; no dot is marked current until setCurrent runs.
		container.removeAllViews();
		
    	for(int i=0; i<size; i++)
    	{
    		LinearLayout.LayoutParams imgLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
        	// Margins are 3 dp converted to pixels, so density 2.0 gives 6 px on each side.
        	imgLp.setMargins((int)(3*density) , 0, (int)(3*density), 0);
        	
    		ImageView image=new ImageView(container.getContext());
            if(type == 1)
            {
    		  image.setImageResource(R.drawable.dot_gray);
            }
            else
            {
            	image.setImageResource(R.drawable.dot);
            }
    		image.setLayoutParams(imgLp);
    		container.addView(image);
    	}
    }
    
    public static void setCurrent(ViewGroup container, int position, int type)
    {
        int curResId = R.drawable.dot_cur;
        int normalResId = R.drawable.dot;
        
        if(type==1)
        {
            curResId = R.drawable.dot_green;
            normalResId = R.drawable.dot_gray;
        }
    	
    	for(int i=0;i<container.getChildCount();i++)
    	{
    		// Every child must be an ImageView, as setCount creates; with 3 dots and position 1
    		// they become normal, current, normal, and an out-of-range position leaves all of them
    		// normal.
    		ImageView tmpImg = (ImageView) container.getChildAt(i);
    		if(i==position)
    		{
    			tmpImg.setImageResource(curResId);
    		}
    		else
    		{
    			tmpImg.setImageResource(normalResId);
    		}
    	}
    }
}
