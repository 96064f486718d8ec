package android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class MyRelativeLayout extends RelativeLayout {
	
	private a_2 a = null;
	
	public final void a(a_2 h){
		a = h;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {	
		if( a != null )
			a.a( event );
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
