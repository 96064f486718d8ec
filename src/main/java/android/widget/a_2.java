package android.widget;

import android.view.KeyEvent;

public interface a_2 {
	void a(KeyEvent event);
}
