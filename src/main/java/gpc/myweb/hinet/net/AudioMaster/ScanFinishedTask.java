/*
 * Posted to the list view's UI thread when a scan ends: it redraws the list, sets the empty-view
 * text to No Files and refreshes the service's controls.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.widget.TextView;

final class ScanFinishedTask implements Runnable
{
    final ScanThread scanner;

    ScanFinishedTask(ScanThread scanner)
    {
        super();
        this.scanner = scanner;
    }

    @Override
    public final void run()
    {
        scanner.adapter.notifyDataSetChanged();
        ((TextView)scanner.adapter.service.listView.getEmptyView()).setText("No Files");
        scanner.adapter.service.updateControls();
    }
}
