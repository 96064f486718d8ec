/*
 * Handles taps on rows of the service's list. In menu mode the tapped position becomes the list
 * category. In a selection mode the tap toggles the row. Otherwise a wav, mp3, ape or flac row
 * starts playback with the current list as the queue, and a directory-type row opens a sub-list by
 * switching category. Any other row goes to an external viewer. Every category change ends with
 * rebuildList and then updateControls, so the list and the controls follow the new category.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.util.ArrayList;

final class FileItemClickListener implements android.widget.AdapterView.OnItemClickListener {
    final MainService service;

    FileItemClickListener(MainService service) {
        super();
        this.service = service;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        // With no adapter yet, taps are ignored.
        if (service.listAdapter != null) {
            if (service.listAdapter.menuMode) {
                service.listAdapter.menuMode = false;
                // The row position itself is stored as the category: tapping row 3 sets
                // listCategory to 3.
                service.listCategory = position;
                service.rebuildList();
                service.updateControls();
            } else {
                SongInfo song = (SongInfo) service.listAdapter.getItem(position);
                // In either selection mode a tap toggles the row's selected flag, and the
                // delete icon shows whether every row is selected.
                if (service.listAdapter.selectFilesMode || service.listAdapter.selectAllMode) {
                    song.selected = !song.selected;
                    service.listAdapter.notifyDataSetChanged();
                    if (service.listAdapter.selectFilesMode)
                        if (AudioListAdapter.hasCheckedItems(service.listAdapter))
                            service.btnEdit.setImageResource(R.drawable.btn_delete_full);
                        else
                            service.btnEdit.setImageResource(R.drawable.btn_delete);
                } else
                if (song.type.equals("wav") || song.type.equals("mp3")
                    || song.type.equals("ape") || song.type.equals("flac")) {
                    // The queue is the current list without
                    // directory rows; walking backwards keeps the unvisited indices valid after
                    // each removal.
                    service.playQueue = new ArrayList<SongInfo>(service.listAdapter.items);
                    // Directory rows anywhere in the list are dropped, so queue indices can differ
                    // from list positions.
                    for (int j = service.playQueue.size() - 1; j >= 0; j--) {
                        SongInfo entry = service.playQueue.get(j);
                        if (entry.type.equals("directory") || entry.type.equals("directory_album")
                            || entry.type.equals("directory_artist"))
                            service.playQueue.remove(entry);
                    }
                    // currentIndex is set from listCategory before playTrack starts the tapped
                    // song.
                    service.currentIndex = service.listCategory;
                    service.playTrack(song);
                } else
                if (song.type.equals("directory")) {
                    // Keeps the first visible row of the current list before the list is rebuilt.
                    service.lastPlayedIndex = service.listView.getFirstVisiblePosition();
                    service.currentCategory = (SongInfo) service.listAdapter.getItem(position);
                    service.listAdapter.menuMode = false;
                    // From categories 1 and 5 a folder opens as 10 and 11; from any other category
                    // the number stays as it is and only currentCategory changes.
                    if (service.listCategory == 1)
                        service.listCategory = 10;
                    else if (service.listCategory == 5)
                        service.listCategory = 11;
                    service.rebuildList();
                    service.updateControls();
                } else
                if (song.type.equals("directory_album")) {
                    service.lastPlayedIndex = service.listView.getFirstVisiblePosition();
                    service.currentCategory = (SongInfo) service.listAdapter.getItem(position);
                    service.listAdapter.menuMode = false;
                    // Same pattern for albums: 3 becomes 12 and 5 becomes 13.
                    if (service.listCategory == 3)
                        service.listCategory = 12;
                    else if (service.listCategory == 5)
                        service.listCategory = 13;
                    service.rebuildList();
                    service.updateControls();
                } else
                if (song.type.equals("directory_artist")) {
                    service.lastPlayedIndex = service.listView.getFirstVisiblePosition();
                    service.currentCategory = (SongInfo) service.listAdapter.getItem(position);
                    service.listAdapter.menuMode = false;
                    // Same again for artists: 4 becomes 14 and 5 becomes 15.
                    if (service.listCategory == 4)
                        service.listCategory = 14;
                    else if (service.listCategory == 5)
                        service.listCategory = 15;
                    service.rebuildList();
                    service.updateControls();
                } else {
                    // Any other type goes to an outside app through ACTION_VIEW, with the MIME
                    // type "audio/" plus the type, e.g. audio/amr for type amr. Starting an
                    // activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
                    service.hideOverlay();
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(song.path)), "audio/" + song.type);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    service.startActivity(intent);
                }
            }
        }
    }

}
