/* Stand-in for androidx.core's ContextCompat (an AAR not served here): hands on to the framework's own calls. */
package androidx.core.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {
    /**
     * Both calls go straight to the API 21/23 framework methods; androidx checks the release and
     * falls back on older ones.
     */
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }

    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
