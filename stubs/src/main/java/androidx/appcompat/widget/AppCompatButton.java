// Replacement for androidx (not served here): the members these modules call, on the platform widgets.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class AppCompatButton extends Button {
    public AppCompatButton(Context context, AttributeSet attrs) { super(context, attrs); }
}
