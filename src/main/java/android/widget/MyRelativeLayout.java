/*
 * RelativeLayout that passes each key event it is asked to dispatch to one optional listener
 * instead of using the normal view dispatch.
 */
package android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class MyRelativeLayout extends RelativeLayout {
	
	private KeyEventListener keyEventListener = null;
	
	public final void setKeyEventListener(KeyEventListener h){
		keyEventListener = h;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {	
		if( keyEventListener != null )
			keyEventListener.onKeyEvent( event );
		// The event is always reported as unhandled, and super is never called, so focused
		// children do not receive it from here.
		return false;
	}

	public MyRelativeLayout(Context context) {
		super(context);
	}

	public MyRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
