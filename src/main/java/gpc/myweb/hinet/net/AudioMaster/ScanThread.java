package gpc.myweb.hinet.net.AudioMaster;

import gpc.myweb.hinet.net.TaskManager.AudioFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * scanFolder collects paths into adapter.folders, then each path becomes a SongInfo.
 */
final class ScanThread extends Thread
{
    final AudioListAdapter adapter;

    ScanThread(AudioListAdapter audiolistadapter)
    {
        super();
        adapter = audiolistadapter;
    }

    @Override
    public final void run() {
        try
        {
            String as[] = MyApplication.sdCardPaths;
            // Folders are reset on each run.
            adapter.folders = new ArrayList<String>();
            for (int i = 0; i < as.length; i++)
            {
                File file = new File(as[i]);
                // Missing, unreadable or non-directory roots are skipped.
                if (file.exists() && file.canRead() && file.isDirectory())
                    AudioListAdapter.scanFolders(adapter, as[i]);
            }

            for (Iterator iterator = adapter.folders.iterator(); iterator.hasNext();)
            {
                String s = (String)iterator.next();
                SongInfo songinfo = AudioFileUtils.getAudioInfo(new File(s));
                // Files without info are left out.
                if (songinfo != null)
                    adapter.items.add(songinfo);
            }

            try
            {
                // A failed sort leaves the items in scan order.
                Collections.sort(adapter.items);
            }
            catch (Exception exception)
            {
            }
        }
        catch (Exception exception1) {
            exception1.printStackTrace();
        } finally {
            // Completion is posted to the UI thread in finally, so it runs even after a failed
            // scan.
            adapter.service.listView.post(new ScanFinishedTask(this));
        }
    }
}
