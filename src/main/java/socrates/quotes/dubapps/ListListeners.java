package socrates.quotes.dubapps;

import android.database.Cursor;

/**
 * Callbacks of the rows of a cursor-backed list.
 */
public final class ListListeners {

    private ListListeners() {
    }

    /**
     * Called when a row is tapped; the cursor is moved to the row.
     */
    public interface ItemClickListener {
        void openItem(Cursor cursor, int position);
    }

    /**
     * Called when a row's share button is tapped; the cursor is moved to the row.
     */
    public interface ItemShareListener {
        void shareItem(Cursor cursor, int position);
    }
}
