/*
 * Sizes two views so that together they fill the window's visible height, with a fixed strip at
 * the bottom, and appends them to the given LinearLayout, game view first.
 */
package com.fenvofen.linkupbxjingang;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

class LayoutRunnable implements Runnable {

	private LinearLayout mLayout;
	private View mView;
	private View mMGV;
	private Activity mActivity;
	
	public LayoutRunnable(Activity activity,LinearLayout layout, View mgv, View view){
		mActivity = activity;
		mLayout = layout;
		mMGV = mgv;
		mView = view;
	}
	public void run(){
		DisplayMetrics dm = mActivity.getApplication().getResources().getDisplayMetrics();
		int adheight = 50;
		// Converts 50 dp to pixels with integer division, e.g. at 240 dpi 50*240/160 = 75 px.
		int adHeightPixels = (adheight * dm.densityDpi) / 160;
		Rect rectgle = new Rect(); 
		Window window = mActivity.getWindow();     
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
		// The game view gets the visible frame height minus the ad strip, e.g. a frame from 25 to
		// 800 gives 775 - 75 = 700 px.
		mMGV.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, rectgle.bottom - rectgle.top - adHeightPixels));
		mView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, adHeightPixels));
		mLayout.addView(mMGV);
		mLayout.addView(mView);
	}

}
