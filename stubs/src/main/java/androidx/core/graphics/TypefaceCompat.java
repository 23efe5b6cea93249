// Replacement for androidx (not served here): the members these modules call, on the platform widgets.
package androidx.core.graphics;

import android.content.Context;
import android.graphics.Typeface;

public final class TypefaceCompat {
    private TypefaceCompat() {}

    public static Typeface create(Context context, Typeface family, int style) {
        return Typeface.create(family, style);
    }
}
