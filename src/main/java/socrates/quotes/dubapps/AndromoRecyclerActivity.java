/*
 * Lists cursor rows in a RecyclerView. setContentView inflates the list layout and attaches one
 * ItemAdapter, and swapCursor hands each new cursor to that adapter. The adapter and both click
 * handlers share that single cursor. Binding moves it to the row's position and reads its "title"
 * and "pubdate" columns. A tap moves it the same way first, so openItem and shareItem receive it
 * already on the tapped row.
 */
package socrates.quotes.dubapps;

import android.database.Cursor;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

/**
 * Base of a screen that lists the rows of a cursor (title and date) in a RecyclerView. A row tap
 * calls {@link #openItem(Cursor, int)}, its share button {@link #shareItem(Cursor, int)}.
 */
public abstract class AndromoRecyclerActivity extends AndromoActivity
        implements ListListeners.ItemClickListener, ListListeners.ItemShareListener {

    /**
     * Holds the views of one row.
     */
    static final class ItemViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView dateView;
        final View shareButton;

        /**
         * The views are looked up once per row view, so rebinding a recycled row does not search
         * its layout again.
         */
        ItemViewHolder(final View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.title_text);
            this.dateView = (TextView) itemView.findViewById(R.id.date_text);
            this.shareButton = itemView.findViewById(R.id.share_button);
        }
    }

    /**
     * Shows one row per cursor row.
     */
    final class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        /**
         * Each user moves this cursor to its own position, so none may rely on where another left
         * it.
         */
        private Cursor cursor;

        void swapCursor(final Cursor newCursor) {
            this.cursor = newCursor;
            // The old and new cursors are not compared, so every visible row is rebound.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // A null cursor gives zero rows, so onBindViewHolder never runs without a cursor.
            return (this.cursor != null) ? this.cursor.getCount() : 0;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // attachToRoot is false because the RecyclerView adds the row view itself.
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_list_row, parent, false);
            final ItemViewHolder holder = new ItemViewHolder(view);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The position is read at tap time, not at creation, because the holder is
                    // reused for other rows; during a pending data change it is NO_POSITION (-1),
                    // moveToPosition then returns false and the tap is ignored.
                    final int position = holder.getAdapterPosition();

                    // The cursor may have been swapped to null since this holder was created.
                    if ((ItemAdapter.this.cursor != null) && ItemAdapter.this.cursor.moveToPosition(position)) {
                        openItem(ItemAdapter.this.cursor, position);
                    }
                }
            });
            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final int position = holder.getAdapterPosition();

                    if ((ItemAdapter.this.cursor != null) && ItemAdapter.this.cursor.moveToPosition(position)) {
                        shareItem(ItemAdapter.this.cursor, position);
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, final int position) {
            // The result is unchecked; position is always below getItemCount, the cursor's count.
            this.cursor.moveToPosition(position);
            // getColumnIndexOrThrow throws IllegalArgumentException when the cursor has no such
            // column.
            holder.titleView.setText(this.cursor.getString(this.cursor.getColumnIndexOrThrow("title")));

            final int dateColumn = this.cursor.getColumnIndexOrThrow("pubdate");
            // A null pubdate shows an empty date. Otherwise the long is read as milliseconds since
            // 1970 and formatted in the device's locale and time zone, medium date and short time.
            holder.dateView.setText(this.cursor.isNull(dateColumn) ? ""
                    : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                    .format(new Date(this.cursor.getLong(dateColumn))));
        }
    }

    /**
     * One adapter serves the screen's whole life; swapCursor replaces only its cursor.
     */
    private final ItemAdapter adapter = new ItemAdapter();

    @Override
    protected void setContentView() {
        // This is the framework overload taking a layout id, not the abstract no-argument method
        // it implements.
        setContentView(R.layout.rss_list);

        final RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        // The LinearLayoutManager lays the rows out vertically, one per line.
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(this.adapter);
    }

    /**
     * Shows the rows of a new cursor; null empties the list. The old cursor is not closed.
     *
     * @param cursor the cursor to show, or null
     */
    protected void swapCursor(final Cursor cursor) {
        this.adapter.swapCursor(cursor);
    }
}
