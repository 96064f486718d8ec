/*
 * Scans on a background thread. Each readable root directory is passed to scanFolders, and each
 * path then found in adapter.folders becomes a SongInfo added to adapter.items. The items are then
 * sorted. Whether the scan finishes or fails, ScanFinishedTask is posted to the list view, so the
 * UI updates on its own thread.
 */
package gpc.myweb.hinet.net.AudioMaster;

import gpc.myweb.hinet.net.TaskManager.AudioFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

final class ScanThread extends Thread
{
    final AudioListAdapter adapter;

    ScanThread(AudioListAdapter adapter)
    {
        super();
        this.adapter = adapter;
    }

    @Override
    public final void run() {
        try
        {
            String roots[] = MyApplication.sdCardPaths;
            adapter.folders = new ArrayList<String>();
            for (int i = 0; i < roots.length; i++)
            {
                File file = new File(roots[i]);
                if (file.exists() && file.canRead() && file.isDirectory())
                    AudioListAdapter.scanFolders(adapter, roots[i]);
            }

            for (Iterator iterator = adapter.folders.iterator(); iterator.hasNext();)
            {
                String path = (String)iterator.next();
                SongInfo song = AudioFileUtils.getAudioInfo(new File(path));
                // Paths that yield no song info are skipped.
                if (song != null)
                    adapter.items.add(song);
            }

            try
            {
                // A sort failure is ignored and leaves the items in scan order.
                Collections.sort(adapter.items);
            }
            catch (Exception e)
            {
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            adapter.service.listView.post(new ScanFinishedTask(this));
        }
    }
}
