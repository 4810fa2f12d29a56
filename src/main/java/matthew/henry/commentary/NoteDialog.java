/*
 * Shows one verse in a dialog with its book, chapter and number, together with an editable note
 * for it. On open, the verse row, book name, book number and any stored note are read from the
 * database. Save writes a non-empty trimmed note and opens BreachMountains at that verse. Both
 * buttons then dismiss the dialog, and dismissal closes the verse cursor and releases the
 * database.
 */
package matthew.henry.commentary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

public class NoteDialog {
    private Context context;
    private final AppHelper utils = AppHelper.INSTANCE;
    private EditText noteEditText;
    private BibleDatabase database;

    public NoteDialog(Context context) {
        this.context = context;
    }

    public void showNoteDialog(final int verseId) {
        database = new BibleDatabase(context);
        database.open();
        final Cursor cursor = database.getVerseById(verseId);
        utils.getPreferences(context);
        final String fontName = utils.getFontName(context);

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        LayoutInflater inflater = LayoutInflater.from(context);
        ScrollView view = (ScrollView) inflater.inflate(R.layout.should_athirst, null);

        // For example, a scaledDensity of 3.0 gives a minimum height of 3000 / 3.0 = 1000 px.
        int minHeight = (int) (3000f / context.getResources().getDisplayMetrics().scaledDensity);
        view.setMinimumHeight(minHeight);

        final String verseNumber = cursor.getString(cursor.getColumnIndex("numero"));
        final int bookId = Integer.parseInt(cursor.getString(cursor.getColumnIndex("libro")));
        final String chapter = cursor.getString(cursor.getColumnIndex("capitulo"));

        final String bookName = utils.formatText(database.getBookName(bookId), fontName);
        // Notes are keyed by this book number plus chapter and verse, not by the libro value in
        // bookId, which is kept for the intent extras.
        final int bookNumber = database.getBookNumber(bookId);
        final String verseText = utils.formatText(cursor.getString(cursor.getColumnIndex("texto")), fontName);
        String existingNote = database.getNote(bookNumber, Integer.parseInt(chapter), Integer.parseInt(verseNumber));

        TextView verseTextView = view.findViewById(R.id.ver_texto);
        TextView verseNumberView = view.findViewById(R.id.ver_num);
        TextView chapterView = view.findViewById(R.id.ver_chap);
        TextView bookNameView = view.findViewById(R.id.ver_book);
        noteEditText = view.findViewById(R.id.ver_nota);
        TextView noteTimestampView = view.findViewById(R.id.note_date);
        Button saveButton = view.findViewById(R.id.ok);
        Button cancelButton = view.findViewById(R.id.cancel);

        bookNameView.setText(bookName);
        chapterView.setText(chapter + ":");
        verseNumberView.setText(verseNumber);
        verseTextView.setText(verseText);

        if (existingNote != null) {
            // stored as "note text|date"
            String[] noteData = existingNote.split("\\|");
            // The pipe is escaped because split takes a regular expression; part 0 fills the
            // editor and part 1 is formatted into the parenthesised date.
            noteEditText.setText(noteData[0]);
            noteTimestampView.setText("(" + utils.formatDate(noteData[1]) + ")");
        } else {
            // With no stored note, the date line is removed from the layout entirely.
            noteTimestampView.setVisibility(View.GONE);
        }

        dialog.setContentView(view);
        // The dismiss listener captures this call's database in a final local, so it releases that
        // instance even if a later showNoteDialog on the same object replaces the field.
        final BibleDatabase dialogDatabase = database;
        dialog.setOnDismissListener(d -> {
            cursor.close();
            dialogDatabase.release();
        });
        dialog.show();

        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View button) {
                String noteContent = noteEditText.getText().toString().trim();
                // A blank or whitespace-only note saves nothing and only closes the dialog.
                if (!noteContent.equals("")) {
                    database.saveNote(bookNumber, Integer.parseInt(chapter), Integer.parseInt(verseNumber), noteContent);
                    Intent intent = new Intent(context, BreachMountains.class);
                    intent.putExtra("Book", bookId);
                    intent.putExtra("Chap", Integer.parseInt(chapter));
                    intent.putExtra("ChapQuant", database.countChapters(bookId));
                    intent.putExtra("BookName", bookName);
                    intent.putExtra("Ver", Integer.parseInt(verseNumber));
                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
                // Dismiss comes after saveNote and countChapters because it fires the listener
                // that releases the database.
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View button) {
                dialog.dismiss();
            }
        });
    }
}
