/*
 * An image button for list rows that never takes focus and will not show itself pressed while its
 * parent row is pressed, so a tap on the row leaves the button unhighlighted.
 */
package com.allanix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

public class ListViewImageButton extends ImageButton {

	public ListViewImageButton(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    setFocusable(false);
	}

	@Override
	public void setPressed(boolean pressed) {		
	    if (pressed && ((View) this.getParent()).isPressed()) {
	        return;
	    }
	    super.setPressed(pressed);
	}
	
}
