package gpc.myweb.hinet.net.AudioMaster;

import android.view.View;

final class RowCheckListener
    implements android.view.View.OnClickListener
{
    final AudioListAdapter adapter;
    /**
     * Fixed at creation, so each row gets its own listener.
     */
    private final int position;

    RowCheckListener(AudioListAdapter audiolistadapter, int i)
    {
        super();
        adapter = audiolistadapter;
        position = i;
    }

    @Override
    public final void onClick(View view)
    {
        if (adapter.selectAllMode)
        {
            SongInfo songinfo = (SongInfo)adapter.items.get(position);
            songinfo.selected = !songinfo.selected;
        } else
        if (adapter.selectFilesMode)
        {
            SongInfo songinfo1 = (SongInfo)adapter.items.get(position);
            songinfo1.selected = !songinfo1.selected;
            if (AudioListAdapter.hasCheckedItems(adapter))
                adapter.service.btnEdit.setImageResource(R.drawable.btn_delete_full);
            else
                adapter.service.btnEdit.setImageResource(R.drawable.btn_delete);
        } else
        if (adapter.service.favorites != null)
        {
            SongInfo songinfo2 = (SongInfo)adapter.items.get(position);
            String s;
            // Hidden entries are keyed by url, others by path.
            if (songinfo2.hidden)
                s = songinfo2.url;
            else
                s = songinfo2.path;
            if (adapter.service.favorites.contains(s))
            {
                adapter.service.favorites.remove(s);
            } else
            {
                // Without premium at most 3 favorites are kept; a fourth add shows the purchase
                // dialog and returns without saving or refreshing.
                if (!adapter.service.premium && adapter.service.favorites.size() >= 3)
                {
                    adapter.service.showPurchaseDialog();
                    return;
                }
                // New favorites go to the front.
                adapter.service.favorites.add(0, s);
            }
            MainService.saveFavorites(adapter.service);
        }
        adapter.adapter.notifyDataSetChanged();
    }

}
