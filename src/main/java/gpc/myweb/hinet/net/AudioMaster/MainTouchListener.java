/*
 * Handles touches on the overlay, its list, the filename field, the drag handle and the title. It
 * switches the overlay window between focusable and non-focusable. It moves the window by updating
 * positionX and positionY, and calls clampWindowPosition once a move passes a small threshold or
 * the finger lifts.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

final class MainTouchListener implements android.view.View.OnTouchListener {
    final MainService service;

    MainTouchListener(MainService service) {
        super();
        this.service = service;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent e) {
        // A touch beyond the overlay makes it non-focusable again.
        if (v == service.overlayLayout && e.getAction() == MotionEvent.ACTION_OUTSIDE) {
            service.setOverlayFocusable(false);
        } else {
            if (v == service.overlayLayout && !service.listMode)
                service.setOverlayFocusable(false);
            // Touching the list makes the overlay focusable. Touching the filename field does the
            // same and also gives the field focus, but only while the window is non-focusable.
            if (v == service.listView)
                service.setOverlayFocusable(true);
            else if (v == service.fileNameEdit) {
                if ((service.windowParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0) {
                    service.setOverlayFocusable(true);
                    service.fileNameEdit.requestFocus();
                }
            } else if ((v == service.btnDragHandle || v == service.overlayLayout || v == service.titleText)
                && (v != service.titleText || service.armed || service.active || service.listMode)) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    // The window keeps the finger's grip point while dragged.
                    service.touchOffsetX = (int) (e.getRawX() - service.positionX);
                    service.touchOffsetY = (int) (e.getRawY() - service.positionY);
                    service.touchDownX = e.getRawX();
                    service.touchDownY = e.getRawY();
                    service.dragMoves = 0;
                }

                service.positionX = e.getRawX() - service.touchOffsetX;
                service.positionY = e.getRawY() - service.touchOffsetY;

                if (e.getAction() == MotionEvent.ACTION_MOVE) {
                    // Distance is the x travel plus the y travel from the down point: 8 px across
                    // and 5 px down gives 13, which exceeds 12 and counts as a drag.
                    if (Math.abs(service.touchDownX - e.getRawX()) +
                        Math.abs(service.touchDownY - e.getRawY()) > 12.0F)
                        service.dragMoves++;
                    if (service.dragMoves > 0)
                        service.clampWindowPosition();
                } else if (e.getAction() == MotionEvent.ACTION_UP) {
                    service.clampWindowPosition();
                }
            }
        }

        // Returns false so click and long-click listeners on the same view still fire.
        return false;
    }

}
