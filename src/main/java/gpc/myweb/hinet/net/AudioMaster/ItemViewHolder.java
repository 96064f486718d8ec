/*
 * Caches one list row's title, subtitle, icon and checkbox views for reuse, along with a reference
 * to its adapter.
 */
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

    ItemViewHolder(AudioListAdapter adapter)
    {
        super();
        this.adapter = adapter;
    }
}
