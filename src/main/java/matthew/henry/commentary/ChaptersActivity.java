/*
 * Shows the chapters of one book as a grid of numbers and opens the reader on the tapped chapter.
 * onCreate reads the book id and name from the intent extras, opens BibleDatabase, counts the
 * chapters and binds the "capitulo" column of getChaptersOfBook's cursor into the grid. The last
 * chapter read in each book is stored in preferences under "last" plus the book name, and that
 * cell is drawn as a dark circle with white text. Tapping the header opens the book picker, and
 * onDestroy closes the cursor before it releases the database.
 */
package matthew.henry.commentary;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class ChaptersActivity extends BaseActivity {
    private final AppHelper appHelper = AppHelper.INSTANCE;
    private BibleDatabase bibleDb;
    private SharedPreferences prefs;
    private int bookId;
    private String bookName;
    /**
     * Counted once in onCreate and passed to the reader as the ChapQuant extra.
     */
    private int chapterCount;
    private SimpleCursorAdapter chapterAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chapter_grid_dialog);

        Bundle extras = getIntent().getExtras();
        // The Book and BookName extras are required: a missing Book reads as 0, and an intent with
        // no extras at all fails here with a NullPointerException.
        bookId = extras.getInt("Book");
        bookName = extras.getString("BookName");
        prefs = appHelper.getPreferences(this);

        bibleDb = new BibleDatabase(this);
        bibleDb.open();
        chapterCount = bibleDb.countChapters(bookId);

        setTitle(bookName);
        TextView header = findViewById(R.id.gridHeader);
        header.setText(bookName);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new BookListDialog(ChaptersActivity.this).showBookPicker(bookId);
            }
        });

        GridView chapterGrid = findViewById(R.id.chapterGrid);
        chapterAdapter = new SimpleCursorAdapter(this, R.layout.chapter_grid_item,
                null, new String[]{"capitulo"}, new int[]{R.id.capitulo_name}, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView number = view.findViewById(R.id.capitulo_name);
                // The saved value is compared as text, so "2" under lastGenesis marks the cell
                // showing 2. The else branch resets recycled views so that an old highlight does
                // not carry over to another cell.
                if (number.getText().toString().equals(prefs.getString("last" + bookName, null))) {
                    number.setBackground(ContextCompat.getDrawable(ChaptersActivity.this, R.drawable.circle_text_dark));
                    number.setTextColor(getResources().getColor(android.R.color.white));
                } else {
                    number.setBackground(ContextCompat.getDrawable(ChaptersActivity.this, R.drawable.circle_text));
                    number.setTextColor(getResources().getColor(R.color.colorBlack));
                }
                return view;
            }
        };
        chapterGrid.setAdapter(chapterAdapter);
        chapterGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView number = view.findViewById(R.id.capitulo_name);
                // The number is parsed from the cell's text and saved as that same string, so
                // getView can match it on the next draw.
                int chapter = Integer.parseInt(number.getText().toString());
                prefs.edit().putString("last" + bookName, String.valueOf(chapter)).apply();

                Intent intent = new Intent(ChaptersActivity.this, BreachMountains.class);
                intent.putExtra("Book", bookId);
                intent.putExtra("Chap", chapter);
                intent.putExtra("ChapQuant", chapterCount);
                intent.putExtra("BookName", bookName);
                startActivity(intent);
            }
        });
        // The cursor is handed in only after the adapter and listeners are set up, and
        // changeCursor in onDestroy closes it.
        chapterAdapter.swapCursor(bibleDb.getChaptersOfBook(bookId));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the cells when the screen returns, so the highlight moves to the chapter that
        // the last tap saved.
        chapterAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // changeCursor(null) closes the chapter cursor before the database it came from is
        // released.
        chapterAdapter.changeCursor(null);
        bibleDb.release();
        super.onDestroy();
    }
}
