/*
 * Handles a tap on a row's checkbox. In either selection mode it toggles the row's selected flag,
 * and while files are being chosen it also updates the delete icon. Otherwise it adds the row to
 * the service's favorites or removes it, then saves them. The adapter is refreshed afterwards
 * unless the favorites limit blocked the change.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.view.View;

final class RowCheckListener
    implements android.view.View.OnClickListener
{
    final AudioListAdapter adapter;
    private final int position;

    RowCheckListener(AudioListAdapter adapter, int position)
    {
        super();
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onClick(View view)
    {
        if (adapter.selectAllMode)
        {
            SongInfo song = (SongInfo)adapter.items.get(position);
            song.selected = !song.selected;
        } else
        if (adapter.selectFilesMode)
        {
            SongInfo song = (SongInfo)adapter.items.get(position);
            song.selected = !song.selected;
            if (AudioListAdapter.hasCheckedItems(adapter))
                adapter.service.btnEdit.setImageResource(R.drawable.btn_delete_full);
            else
                adapter.service.btnEdit.setImageResource(R.drawable.btn_delete);
        } else
        if (adapter.service.favorites != null)
        {
            SongInfo song = (SongInfo)adapter.items.get(position);
            String key;
            // Hidden songs are stored in favorites by url, and all others by path.
            if (song.hidden)
                key = song.url;
            else
                key = song.path;
            if (adapter.service.favorites.contains(key))
            {
                adapter.service.favorites.remove(key);
            } else
            {
                // Without premium, adding a fourth favorite opens the purchase dialog and returns
                // before saving or refreshing; removal is never limited.
                if (!adapter.service.premium && adapter.service.favorites.size() >= 3)
                {
                    adapter.service.showPurchaseDialog();
                    return;
                }
                adapter.service.favorites.add(0, key);
            }
            MainService.saveFavorites(adapter.service);
        }
        adapter.notifyDataSetChanged();
    }

}
