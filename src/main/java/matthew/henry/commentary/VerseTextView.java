/*
 * A plain AppCompatTextView subclass whose three constructors only pass their arguments to the
 * superclass, which lets layouts inflate it with or without attributes and a default style.
 */
package matthew.henry.commentary;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class VerseTextView extends AppCompatTextView {

    public VerseTextView(Context context) {
        super(context);
    }

    public VerseTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerseTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
