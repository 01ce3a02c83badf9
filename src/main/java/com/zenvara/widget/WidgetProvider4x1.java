/*
 * Supplies the 4x1 widget layout and this class to the shared widget update logic.
 */
package com.zenvara.widget;

import com.gardalia.R;

public class WidgetProvider4x1 extends AbstractWidgetProvider {
	
	@Override
	public int getWidgetLayout(){
		return R.layout.widget_4x1;
	}
	
	@Override
	public Class<?> getWidgetClass(){
		return WidgetProvider4x1.class;
	}
}
