/*
 * Shows the tracks of a Playlist as RecyclerView rows. Each row has the item's title, an optional
 * date and description, and a cache status label, which is looked up by the item's uri when a
 * cache provider is set. onCreateViewHolder inflates the row layout and adds tap and context-menu
 * listeners. These listeners read the holder's adapter position when the event fires and pass it
 * to the list's callbacks. setPlaylist and setCacheProvider replace the state that binding reads,
 * then rebind every row. A null playlist gives zero rows.
 */
package socrates.quotes.dubapps;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a podcast list: one per playlist track, with its title, date, description and
 * cache status. A tap and a long-press are handed to the list by row position.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder> {

    public interface EpisodeClickListener {
        void onEpisodeClick(int position);
    }

    public interface EpisodeContextListener {
        void onCreateEpisodeContextMenu(ContextMenu menu, int position);
    }

    /**
     * Looks up the four text views once per inflated row, so binding a recycled row does no
     * further findViewById calls.
     */
    static class EpisodeViewHolder extends RecyclerView.ViewHolder {
        final TextView titleText;
        final TextView dateText;
        final TextView descriptionText;
        final TextView statusText;

        EpisodeViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.title_text);
            dateText = (TextView) itemView.findViewById(R.id.date_text);
            descriptionText = (TextView) itemView.findViewById(R.id.description_text);
            statusText = (TextView) itemView.findViewById(R.id.status_text);
        }
    }

    private final Activity activity;
    private final EpisodeClickListener clickListener;
    private final EpisodeContextListener contextListener;
    /**
     * Layout resource inflated for every row; it must contain title_text, date_text,
     * description_text and status_text, or the holder's fields are null.
     */
    private final int rowLayout;
    private Playlist playlist;
    /**
     * May be null; onBindViewHolder then leaves the status view hidden.
     */
    private AudioCacheOperations cacheProvider;

    /**
     * @param cacheProvider the cache whose status the rows show; null shows none
     */
    public EpisodeAdapter(Activity activity, EpisodeClickListener clickListener,
            EpisodeContextListener contextListener, Playlist playlist,
            AudioCacheOperations cacheProvider, int rowLayout) {
        this.activity = activity;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.cacheProvider = cacheProvider;
        this.rowLayout = rowLayout;
    }

    public AudioItem getItem(int position) {
        // Null when no playlist is set or the position is out of range, because Playlist.getItem
        // checks the index.
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A new playlist can change both the count and every row, so all rows are rebound rather
        // than a range.
        notifyDataSetChanged();
    }

    public void setCacheProvider(AudioCacheOperations cacheProvider) {
        this.cacheProvider = cacheProvider;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(activity).inflate(rowLayout, parent, false);
        final EpisodeViewHolder holder = new EpisodeViewHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read when the tap happens, not when the row is created, because the holder is
                // recycled across positions. NO_POSITION means the row's data changed before a new
                // layout, so the tap is dropped instead of reporting a stale row.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    clickListener.onEpisodeClick(position);
                }
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // Uses the same position rule as the tap: the menu callback runs only for a row
                // that still has an adapter position.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    contextListener.onCreateEpisodeContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(EpisodeViewHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, which is the playlist size, so
        // item is not null while the playlist is unchanged.
        AudioItem item = getItem(position);
        holder.titleText.setText(item.title);
        setOptionalText(holder.dateText, item.date);
        setOptionalText(holder.descriptionText, item.description);

        // Stays null, which hides the status view, when there is no provider or the provider
        // reports no status for this uri.
        String statusLabel = null;
        if (cacheProvider != null) {
            CacheItem.Status status = cacheProvider.getStatus(item.uri);
            if (status != null) {
                statusLabel = status.getLabel(activity);
            }
        }
        setOptionalText(holder.statusText, statusLabel);
    }

    /**
     * Null or empty text hides the view with GONE, so the row collapses. The text is also cleared
     * so a recycled row never keeps an earlier item's value.
     */
    private static void setOptionalText(TextView view, String text) {
        if (text != null && text.length() > 0) {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setText("");
            view.setVisibility(View.GONE);
        }
    }
}
