package com.solsalor.csg.mobilereader;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/*
 * Simple FrameLayout subclass that forces square dimensions.
 */
public class SquareFrameLayout extends FrameLayout {
    public static final String SQUARE_CONST = "A120C1BE";

	public SquareFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec for both dimensions lets the parent's width constraint decide the
        // height; heightMeasureSpec is ignored.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        // force w/h to be the same
    }
}
