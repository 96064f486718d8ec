/*
 * Reacts to key events: Delete empties the filename field while it is visible, and in list mode
 * Back hides the overlay and Menu makes it non-focusable again.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.view.KeyEvent;
import android.view.View;

final class KeyHandler implements android.widget.KeyEventListener {
    final MainService service;

    KeyHandler(MainService service) {
        super();
        this.service = service;
    }

    @Override
    public final void onKeyEvent(KeyEvent event) {
        // Delete is tested first, so it never reaches the list-mode branch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
            if (service.fileNameEdit.getVisibility() == View.VISIBLE)
                service.fileNameEdit.setText("");
        } else if (service.listMode) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                service.hideOverlay();
            else if (event.getKeyCode() == KeyEvent.KEYCODE_MENU)
                service.setOverlayFocusable(false);
        }
    }
}
