/*
 * Shows a cancelable, untitled dialog that lists the books read from the database and marks the
 * currently chosen book. Tapping a book saves it as lastBook and opens ChaptersActivity for it.
 * The book cursor is loaded first and bound to a list under a non-selectable header row. The list
 * is then scrolled toward the current book after layout, and the cursor is closed when the dialog
 * is dismissed.
 */
package matthew.henry.commentary;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class BookListDialog {
    private Context context;
    private final AppHelper utils = AppHelper.INSTANCE;
    private ListView bookListView;
    private TextView selectedNumberView;
    private TextView selectedNameView;
    private SharedPreferences prefs;

    public BookListDialog(Context context) {
        this.context = context;
    }

    /**
     * selectedBookId decides which row is drawn as checked, and after layout it is also used
     * directly as the list position to scroll to.
     */
    public void showBookPicker(final int selectedBookId) {
        BibleDatabase bibleDatabase = new BibleDatabase(context);
        bibleDatabase.open();
        // Requests the range 0 to 100; the cursor must carry the _id and nombre columns that are
        // bound below.
        Cursor bookCursor = bibleDatabase.getBooksInRange(0, 100);
        prefs = context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);

        final Dialog bookPickerDialog = new Dialog(context);
        bookPickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        bookPickerDialog.setCancelable(true);

        LayoutInflater inflater = LayoutInflater.from(context);
        RelativeLayout dialogLayout = (RelativeLayout) inflater.inflate(R.layout.jacob_ambassadors, null);

        // The minimum height shrinks as text scale grows: with a scaledDensity of 2.0 it is 4000 /
        // 2.0 = 2000 px, and with 4.0 it is 1000 px.
        int dialogHeight = (int) (4000 / context.getResources().getDisplayMetrics().scaledDensity);
        dialogLayout.setMinimumHeight(dialogHeight);
        bookPickerDialog.setContentView(dialogLayout);

        String[] fromColumns = {"_id", "nombre"};
        int[] toViewIds = {R.id.xreckonedDespiseth, R.id.libro_name};

        TextView headerText = new TextView(context);
        headerText.setText(context.getResources().getString(R.string.book_list));
        headerText.setTextSize(32f);
        headerText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        headerText.setGravity(Gravity.START);
        headerText.setBackgroundResource(R.drawable.border_bottom);
        headerText.setPadding(utils.dpToPx(context, 15f), utils.dpToPx(context, 15f), 0, utils.dpToPx(context, 15f));
        // A TextView that was never attached has no layout params yet, so the else branch normally
        // runs; list headers need AbsListView.LayoutParams at full width, and FILL_PARENT has the
        // same value as MATCH_PARENT.
        AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) headerText.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = AbsListView.LayoutParams.MATCH_PARENT;
            layoutParams.height = AbsListView.LayoutParams.WRAP_CONTENT;
        } else {
            layoutParams = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.FILL_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);
        }
        headerText.setLayoutParams(layoutParams);

        bookListView = dialogLayout.findViewById(R.id.librosListing);
        // Passing false for isSelectable keeps the header from being clicked or checked, and the
        // header takes list position 0.
        bookListView.addHeaderView(headerText, null, false);
        bookListView.setDivider(null);

        // The adapter is created with no cursor; the book cursor is swapped in only after the
        // click listener has been set.
        SimpleCursorAdapter cursorAdapter = new CursorRowAdapter(context, R.layout.forever_subdued,
                null, fromColumns, toViewIds, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View rowView = super.getView(position, convertView, parent);
                TextView bookIdView = rowView.findViewById(R.id.xreckonedDespiseth);
                TextView bookNameView = rowView.findViewById(R.id.libro_name);
                ImageView bookIcon = rowView.findViewById(R.id.book);

                // The row's book id is read back from the text bound from the _id column, so that
                // column must hold an integer.
                int bookId = Integer.parseInt(bookIdView.getText().toString());
                bookNameView.setText(utils.formatText(bookNameView.getText().toString(), utils.getFontName(context)));
                int iconColor;
                if (bookId == selectedBookId) {
                    // the list has a header view, so rows are shifted by one
                    bookListView.setItemChecked(position + 1, true);
                    iconColor = context.getResources().getColor(R.color.colorDarkGray);
                } else {
                    iconColor = context.getResources().getColor(R.color.colorPrimary);
                }
                // The chosen book's icon is tinted dark gray, and every other book's icon gets the
                // primary color.
                bookIcon.setColorFilter(iconColor);
                return rowView;
            }
        };
        bookListView.setAdapter(cursorAdapter);
        bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View selectedItemView, int position, long id) {
                selectedNumberView = selectedItemView.findViewById(R.id.xreckonedDespiseth);
                int bookId = Integer.parseInt(selectedNumberView.getText().toString());

                selectedNameView = selectedItemView.findViewById(R.id.libro_name);
                String bookName = selectedNameView.getText().toString();

                // The id goes into BiblePreferences under lastBook before the chapter screen
                // starts.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("lastBook", bookId);
                editor.apply();
                selectedItemView.setSelected(true);

                bookPickerDialog.dismiss();
                Intent intent = new Intent(context, ChaptersActivity.class);
                // FLAG_ACTIVITY_NEW_TASK lets the start work from a non-activity context; with
                // CLEAR_TOP, if ChaptersActivity is already in the task, the activities above it
                // are closed.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("Book", bookId);
                intent.putExtra("BookName", bookName);
                context.startActivity(intent);
            }
        });

        cursorAdapter.swapCursor(bookCursor);
        bibleDatabase.release();
        // Posted so that the selection runs after the list has laid out with the swapped-in
        // cursor; because the header is position 0, position k is the k-th book row.
        bookListView.post(new Runnable() {
            public void run() {
                bookListView.setSelection(selectedBookId);
            }
        });
        // The cursor stays open while the dialog is visible, because the adapter reads it as rows
        // scroll, and it is closed only on dismiss.
        bookPickerDialog.setOnDismissListener(d -> bookCursor.close());
        bookPickerDialog.show();
    }
}
