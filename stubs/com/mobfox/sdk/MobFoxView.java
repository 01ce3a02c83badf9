// Stand-in for the MobFox ad banner (com.mobfox.sdk.MobFoxView), which cannot be had. An empty
// View that layouts can inflate; it shows no ads.
package com.mobfox.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MobFoxView extends View {

	public MobFoxView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
