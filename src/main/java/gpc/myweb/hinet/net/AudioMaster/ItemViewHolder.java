package gpc.myweb.hinet.net.AudioMaster;

import android.widget.ImageView;
import android.widget.TextView;

final class ItemViewHolder
{
    TextView subtitle;
    TextView title;
    ImageView icon;
    ImageView checkBox;
    final AudioListAdapter adapter;

    /**
     * Caches one row's child views.
     */
    private ItemViewHolder(AudioListAdapter audiolistadapter)
    {
        super();
        adapter = audiolistadapter;
    }

    /**
     * The byte argument is ignored; it only gives a non-private way to build the holder.
     */
    ItemViewHolder(AudioListAdapter audiolistadapter, byte byte01)
    {
        this(audiolistadapter);
    }
}
