/*
 * A plain View whose static block initializes the youmi AdManager once, when the class loads. Only
 * the two-argument constructor also creates an AdView, and that AdView is neither stored nor added
 * to any layout.
 */
package com.fenvofen.linkupbxjingang;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.youmi.android.AdManager;
import net.youmi.android.AdView;

public class GameStatusView extends View {
	
	static{
		AdManager.init("YOUR_APP_ID", "YOUR_APP_SECRET", 31, false, "2.1");
	}
	
	public GameStatusView(Context context) {
		super(context);
	}

	public GameStatusView(Context context, AttributeSet attrs){
		super(context, attrs);
		new AdView(context);
	}
	
	public GameStatusView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

}
