/*
 * Supplies the 1x1 widget layout and this class to the shared widget update logic.
 */
package com.zenvara.widget;

import com.gardalia.R;

public class WidgetProvider1x1 extends AbstractWidgetProvider {
	
	@Override
	public int getWidgetLayout(){
		return R.layout.widget_1x1;
	}
	
	@Override
	public Class<?> getWidgetClass(){
		return WidgetProvider1x1.class;
	}
}
