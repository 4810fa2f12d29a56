/*
 * Subclasses SimpleCursorAdapter and marks it Filterable, passing every constructor argument
 * straight to the parent without adding behaviour.
 */
package matthew.henry.commentary;

import android.content.Context;
import android.database.Cursor;
import android.widget.Filterable;
import android.widget.SimpleCursorAdapter;

public class CursorRowAdapter extends SimpleCursorAdapter implements Filterable {
    public CursorRowAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }
}
