package matthew.henry.commentary;

import java.lang.ref.WeakReference;

public class WeakRefHolder {

    public static void wrapWeak(c.c.b.f_2 context) {
        new WeakReference<>(context);
    }


}
