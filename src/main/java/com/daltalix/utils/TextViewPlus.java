/*
 * TextView that scales its text by a per-orientation screen factor and draws with one font loaded
 * once from assets and shared by every instance. setScreenScale fixes the factors, scaleSize
 * applies the current one, and scaleView applies it to another view's padding and margins; sizes
 * pass through unchanged while the current factor is still 0.
 */
package com.daltalix.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TextViewPlus extends TextView {
	
	public static float userScale = 0.0f;
	public static float portraitScale = 0.0f;
	public static float landscapeScale = 0.0f;
	
	public static boolean landscape = false;
	public static boolean landscapeDirty = false;
	public static boolean portraitDirty = false;
	
	public static void setScreenScale(int screenWidth, int screenHeight, int gameScale) {

		// gameScale is a percentage, with 0 treated as 100. Example: landscape height 1080 at 100
		// gives 1080 / 1232, about 0.877.
		userScale = (gameScale == 0.0f ? 1.0f : (gameScale / 100.0f));
		
		landscape = (screenWidth > screenHeight);
		
		// Each orientation's factor is computed once and kept until its dirty flag is set.
		if (landscape && (landscapeScale == 0.0f || landscapeDirty)) {
            landscapeScale = (screenHeight / 1232.0f) * userScale;
            landscapeDirty = false;
        } else if (!landscape && (portraitScale == 0.0f || portraitDirty)) {
            portraitScale = (screenHeight / 1232.0f) * userScale;
            portraitDirty = false;
		}
    }
    
    private static Typeface font = null;
    
    public TextViewPlus(Context context) {
		super(context);
		applyFont(context);
    }

    public TextViewPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont(context);
    }
    
    public TextViewPlus(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	applyFont(context);
    }
    
    public static float scaleSize(float size) {
    	if (!landscape && portraitScale != 0) {
    		size *= portraitScale;
    	} else if (landscape && landscapeScale != 0) {
    		size *= landscapeScale;
    	}
    	
    	return size;
    }
    
	private boolean applyFont(Context context) {
		
		// The size from the layout, in pixels, is scaled once at construction.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(super.getTextSize()));
		
    	if (font == null) {
            try {
        		font = Typeface.createFromAsset(context.getAssets(), "font/fr.ttf");
            } catch (Exception ex) {
                // A failed load leaves font null, so each later view tries again.
                return false;
            }
    	}
        setTypeface(font);
        return true;
    }    

	/**
	 * Each call multiplies the current values, truncating to int, so a view should be scaled only
	 * once; its layout params must be MarginLayoutParams.
	 */
	public static void scaleView(View view) {
		//scale paddings
		view.setPadding((int)scaleSize(view.getPaddingLeft()), (int)scaleSize(view.getPaddingTop()), 
				(int)scaleSize(view.getPaddingRight()), (int)scaleSize(view.getPaddingBottom()));
		
		//scale margins
		ViewGroup.MarginLayoutParams newMargin = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
	    newMargin.setMargins((int)scaleSize(newMargin.leftMargin), (int)scaleSize(newMargin.topMargin), 
	    		(int)scaleSize(newMargin.rightMargin), (int)scaleSize(newMargin.bottomMargin));
	}

}
