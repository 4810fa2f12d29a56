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
        String bookName1;
        int bookId;
        int bookQuant;
        Layout layout;
        Intent nextIntent;
        Context mContext = JephthahSignify.getAppContext();
        BibleDatabase thisBook;
        SharedPreferences appearance = settings.getPreferences(mContext);

        SharedPreferences.Editor lastChapter;


        thisBook = new BibleDatabase(mContext);
        thisBook.open();


        int action = event.getAction();
        if (action != MotionEvent.ACTION_UP) {
            thisBook.release();
            return super.onTouchEvent(widget, buffer, event);
        }
        else {
            {
                x = (int) event.getX();
                y = (int) event.getY();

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
            refList= buffer.getSpans(off, off, URLSpan.class);

            if (refList.length != 0 ) {
                refString=refList[0].getURL();
                // Verse references look like "B:<book> <chapter>:<verse>[-<verse>]"
                if (refString.startsWith("B")) {
                    returnValue=true;
                    splitOut= refString.split(" ");
                    splitBook=splitOut[0].split(":");
                    splitChap=splitOut[1].split(":");
                    cleanBook=Integer.parseInt(splitBook[1]);
                    cleanChap= Integer.parseInt(splitChap[0]);
                    splitVer=splitChap[1].split("-");
                    cleanVer= Integer.parseInt(splitVer[0]);
                    bookName1= thisBook.getBookNameByNumber(Integer.parseInt(splitBook[1]));

                    String language = settings.getTranslation(mContext);
                    bookName1 = settings.localizeBookName(bookName1, language);

                    bookId=thisBook.getBookId(Integer.parseInt(splitBook[1]));
                    bookQuant = thisBook.countChapters(bookId);

                    lastChapter= appearance.edit();
                    lastChapter.putString("last" + bookName1, String.valueOf(cleanChap));
                    lastChapter.putInt("lastBook", bookId).apply();

                    nextIntent = new Intent(mContext,
                            BreachMountains.class);
                    nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    nextIntent.putExtra("Book", bookId);
                    nextIntent.putExtra("Chap", cleanChap);
                    nextIntent.putExtra("Ver", cleanVer);
                    nextIntent.putExtra("ChapQuant",bookQuant);
                    nextIntent.putExtra("BookName", bookName1);
                    

                    mContext.startActivity(nextIntent);
                }
            }
        }
        thisBook.release();


        if (returnValue) {
            return true;
        }
        else {
            return super.onTouchEvent(widget, buffer, event);
        }


    }

}
