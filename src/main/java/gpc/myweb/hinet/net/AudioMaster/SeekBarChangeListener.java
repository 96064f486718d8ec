/*
 * Seeks playback when the user drags the seek bar, whose progress counts whole seconds.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.widget.SeekBar;

final class SeekBarChangeListener implements android.widget.SeekBar.OnSeekBarChangeListener {
    final MainService service;

    SeekBarChangeListener(MainService service) {
        super();
        this.service = service;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser)
            if ((int) (service.position / 1000D) != progress)
            MainService.seekTo(service, progress * 1000L);
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
