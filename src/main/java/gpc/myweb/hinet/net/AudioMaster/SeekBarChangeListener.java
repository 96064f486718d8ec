package gpc.myweb.hinet.net.AudioMaster;

import android.widget.SeekBar;

final class SeekBarChangeListener implements android.widget.SeekBar.OnSeekBarChangeListener {
    final MainService service;

    SeekBarChangeListener(MainService mainservice) {
        super();
        service = mainservice;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int i, boolean flag) {
        // Only user drags seek. Progress is in seconds, and a drag onto the current second is
        // skipped, e.g. position 65400 ms matches progress 65.
        if (flag)
            if ((int) (service.position / 1000D) != i)
            MainService.seekTo(service, (long) i * 1000L);
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar) {
    }
}
