/*
 * Handles long presses on the service's controls, each starting with a vibration. Next and
 * previous seek five seconds, the title swaps for an editable filename field, the action button
 * stops the service, and the edit button flips every row's selection while files are being chosen.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.Iterator;

final class ControlLongClickListener implements android.view.View.OnLongClickListener {
    final MainService service;

    ControlLongClickListener(MainService service) {
        super();
        this.service = service;
    }

    @Override
    public final boolean onLongClick(View v) {
        if (v == service.btnNext) {
            MainService.vibrate(service);
            // Position is in milliseconds: at 62000, next seeks to 67000 and previous seeks to
            // 57000.
            MainService.seekTo(service, (long) (service.position + 5000D));
        } else if (v == service.btnPrev) {
            MainService.vibrate(service);
            MainService.seekTo(service, (long) (service.position - 5000D));
        } else if (v == service.titleText) {
            // Renaming is offered only when idle and outside list mode; the overlay is made
            // focusable first so the filename field can take typing.
            if (!service.armed && !service.active && !service.listMode) {
                MainService.vibrate(service);
                service.setOverlayFocusable(true);
                Animation animation =
                    AnimationUtils.loadAnimation(service.context, R.anim.shake);
                service.titleText.startAnimation(animation);
                service.titleText.setVisibility(View.INVISIBLE);
                service.fileNameEdit.setVisibility(View.VISIBLE);
            }
            // Returns false so this long press is not reported as handled.
            return false;
        } else if (v == service.btnAction) {
            MainService.vibrate(service);
            service.context.stopSelf();
        } else if (v == service.btnEdit)
            if (service.listAdapter != null && service.listAdapter.selectFilesMode) {
                MainService.vibrate(service);
                // Row 0 decides the new state: if it is selected, every row is cleared, otherwise
                // every row is selected.
                boolean newState = !((SongInfo) service.listAdapter.items.get(0)).selected;
                SongInfo songinfo;
                for (Iterator iterator = service.listAdapter.items.iterator(); iterator
                    .hasNext(); songinfo.selected = newState)
                    songinfo = (SongInfo) iterator.next();

                service.listAdapter.notifyDataSetChanged();
                if (AudioListAdapter.hasCheckedItems(service.listAdapter))
                    service.btnEdit.setImageResource(R.drawable.btn_delete_full);
                else
                    service.btnEdit.setImageResource(R.drawable.btn_delete);
            }
        return true;
    }

}
