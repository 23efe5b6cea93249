// Replacement for androidx (not served here): the members these modules call, on the platform widgets.
package androidx.constraintlayout.utils.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageFilterView extends ImageView {
    public ImageFilterView(Context context) { super(context); }
    public ImageFilterView(Context context, AttributeSet attrs) { super(context, attrs); }
}
