/*
 * Shows a dialog with a grid of one book's chapter numbers and highlights the chapter last chosen
 * for that book. Tapping a cell stores that chapter under "last" plus the book name and starts
 * BreachMountains with the book id, chapter, chapter count and book name. The chapter cursor is
 * read between open() and release() on a new BibleDatabase and stays with the adapter until the
 * dialog is dismissed.
 */
package matthew.henry.commentary;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class ChapterListDialog {
    private SharedPreferences prefs;
    private Context context;
    private final AppHelper appHelper = AppHelper.INSTANCE;
    /**
     * The stored chapter for this book as a decimal string, compared against each cell's text and
     * turned into a grid position when the dialog opens.
     */
    private String lastChapter;
    private GridView gridView;
    private TextView selectedView;

    public ChapterListDialog(Context context) {
        this.context = context;
    }

    /**
     * bookId is the libros _id that getChaptersOfBook filters on and that is passed on in the
     * intent.
     */
    public void showChapterPicker(final int bookId, final int chapterCount, final String bookName) {
        final BibleDatabase database = new BibleDatabase(context);
        database.open();
        Cursor cap_cursor = database.getChaptersOfBook(bookId);

        prefs = appHelper.getPreferences(context);
        // obtenemos el último capítulo elegido
        lastChapter = prefs.getString("last" + bookName, null);

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        RelativeLayout rl;
        rl = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.chapter_grid_dialog, null);
        // The minimum height is 4000 divided by scaledDensity; at a scaledDensity of 2.0 it is
        // 2000 pixels.
        int height = 4000;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float logicalDensity = metrics.scaledDensity;
        int p_height = (int) (height / logicalDensity);
        rl.setMinimumHeight(p_height);
        dialog.setContentView(rl);

        String[] from = new String[]{"capitulo"};
        int[] to = new int[]{R.id.capitulo_name};
        TextView gtitle = rl.findViewById(R.id.gridHeader);
        gtitle.setText(context.getResources().getString(R.string.chap_list));
        gtitle.setTextSize(32);
        gtitle.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        gtitle.setGravity(Gravity.START);
        gtitle.setBackgroundResource(R.drawable.border_bottom);
        gtitle.setPadding(appHelper.dpToPx(context, 15), appHelper.dpToPx(context, 15), 0, appHelper.dpToPx(context, 15));
        gridView = rl.findViewById(R.id.chapterGrid);

        // Starts without a cursor; the chapter cursor is swapped in once the listeners are set.
        SimpleCursorAdapter adapter = new CursorRowAdapter(context, R.layout.chapter_grid_item,
                null, from, to, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                TextView number = view.findViewById(R.id.capitulo_name);
                // Comparing text means the highlight works only while lastChapter uses the same
                // decimal form that is saved on a tap.
                if (((String) number.getText()).equals(lastChapter)) {
                    number.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_text_dark));
                    number.setTextColor(context.getResources().getColor(android.R.color.white));
                } else {
                    number.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_text));
                    number.setTextColor(context.getResources().getColor(R.color.colorBlack));
                }

                return view;
            }
        };

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int p,
                                    long id) {
                selectedView = v.findViewById(R.id.capitulo_name);
                // The chapter is taken from the cell's text rather than its position in the grid.
                Integer c = Integer.valueOf(selectedView.getText().toString());
                v.setSelected(true);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("last" + bookName, String.valueOf(c));
                editor.apply();
                dialog.dismiss();

                Intent myIntent = new Intent(context, BreachMountains.class);
                // Needed because context may not be an Activity.
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.putExtra("Book", bookId);
                myIntent.putExtra("Chap", c);
                myIntent.putExtra("ChapQuant", chapterCount);
                myIntent.putExtra("BookName", bookName);
                context.startActivity(myIntent);
            }
        });

        // The adapter keeps reading this cursor after release(), so it is closed only on dismiss.
        adapter.swapCursor(cap_cursor);
        database.release();
        dialog.setOnDismissListener(d -> cap_cursor.close());

        if (lastChapter != null) {
            gridView.post(new Runnable() {
                // Pasamos la última posición
                // especificada
                @Override
                public void run() {
                    // Chapter n maps to row n - 1, so "5" selects position 4, which matches a grid
                    // whose rows run 1, 2, 3 in order. Posting waits until the grid is laid out.
                    gridView.setSelection(Integer.parseInt(lastChapter) - 1);
                }
            });
        }

        dialog.show();
    }
}
