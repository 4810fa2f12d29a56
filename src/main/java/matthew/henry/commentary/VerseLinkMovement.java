/*
 * Handles taps on links in a TextView. Tapping a verse-reference link opens the BreachMountains
 * activity at that book, chapter and verse. The tap position is mapped to a character offset, and
 * the first URLSpan at that offset is parsed. The database supplies the book name, book id and
 * chapter count. The chosen chapter and book are saved to preferences before the activity starts.
 * Any other event or link goes to the default LinkMovementMethod handling.
 */
package matthew.henry.commentary;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class VerseLinkMovement extends LinkMovementMethod {

    private static VerseLinkMovement instance;


    final private AppHelper settings = AppHelper.INSTANCE;


    /**
     * Lazily created shared instance, so every TextView using it gets the same handler.
     */
    public static VerseLinkMovement getInstance() {
        if (instance == null) {
            instance = new VerseLinkMovement();
        }
        return instance;
    }


    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        boolean returnValue=false;
        int line;
        int off;
        URLSpan refList[];
        int x;
        int y;
        String refString;
        String[] splitOut;
        String[] splitBook;
        String[] splitChap;
        String[] splitVer;
        int cleanBook;
        int cleanChap;
        int cleanVer;
        String bookName;
        int bookId;
        int chapterCount;
        Layout layout;
        Intent nextIntent;
        Context mContext = JephthahSignify.getAppContext();
        BibleDatabase database;
        SharedPreferences appearance = settings.getPreferences(mContext);

        SharedPreferences.Editor editor;


        // A database connection is opened for every touch event, so both the early return and the
        // normal path release it.
        database = new BibleDatabase(mContext);
        database.open();


        int action = event.getAction();
        // Only a finger lift counts as a tap; down and move events keep the default behaviour,
        // such as link highlighting.
        if (action != MotionEvent.ACTION_UP) {
            database.release();
            return super.onTouchEvent(widget, buffer, event);
        }
        else {
            {
                x = (int) event.getX();
                y = (int) event.getY();

                // Touch coordinates are relative to the view, so padding is subtracted and scroll
                // is added to get positions in the text layout.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();
                x += widget.getScrollX();
                y += widget.getScrollY();
            }
            {
                layout = widget.getLayout();
                line = layout.getLineForVertical(y);

                off = layout.getOffsetForHorizontal(line, x);
            }
            // Only the first span found at the tapped character is used.
            refList= buffer.getSpans(off, off, URLSpan.class);

            if (refList.length != 0 ) {
                refString=refList[0].getURL();
                // Verse references look like "B:<book> <chapter>:<verse>[-<verse>]"
                if (refString.startsWith("B")) {
                    returnValue=true;
                    // For example, "B:43 3:16-18" splits into "B:43" and "3:16-18": book 43,
                    // chapter 3 and verse 16; the end verse 18 is ignored. A reference missing a
                    // space or colon throws here.
                    splitOut= refString.split(" ");
                    splitBook=splitOut[0].split(":");
                    splitChap=splitOut[1].split(":");
                    cleanBook=Integer.parseInt(splitBook[1]);
                    cleanChap= Integer.parseInt(splitChap[0]);
                    splitVer=splitChap[1].split("-");
                    cleanVer= Integer.parseInt(splitVer[0]);
                    // The stored book name is converted to the reader's chosen translation, and
                    // the preference key below is built from that localized name.
                    bookName= database.getBookNameByNumber(Integer.parseInt(splitBook[1]));

                    String language = settings.getTranslation(mContext);
                    bookName = settings.localizeBookName(bookName, language);

                    // The database maps the reference's book number to the id the reader uses, and
                    // the chapter count is sent to the activity.
                    bookId=database.getBookId(Integer.parseInt(splitBook[1]));
                    chapterCount = database.countChapters(bookId);

                    editor= appearance.edit();
                    // Records the chapter last opened for this book and the book last opened, both
                    // in the settings preferences.
                    editor.putString("last" + bookName, String.valueOf(cleanChap));
                    editor.putInt("lastBook", bookId).apply();

                    nextIntent = new Intent(mContext,
                            BreachMountains.class);
                    // Required because the activity is started from the application context, not
                    // from an activity.
                    nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    nextIntent.putExtra("Book", bookId);
                    nextIntent.putExtra("Chap", cleanChap);
                    nextIntent.putExtra("Ver", cleanVer);
                    nextIntent.putExtra("ChapQuant",chapterCount);
                    nextIntent.putExtra("BookName", bookName);
                    

                    mContext.startActivity(nextIntent);
                }
            }
        }
        database.release();


        // A handled verse link consumes the event; any other span, such as a web URL, is passed to
        // the superclass to open.
        if (returnValue) {
            return true;
        }
        else {
            return super.onTouchEvent(widget, buffer, event);
        }


    }

}
