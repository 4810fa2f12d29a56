/*
 * Offers a static helper that creates a weak reference to a context.
 */
package matthew.henry.commentary;

import java.lang.ref.WeakReference;

public class WeakRefHolder {

    public static void wrapWeak(android.content.Context context) {
        new WeakReference<>(context);
    }


}
