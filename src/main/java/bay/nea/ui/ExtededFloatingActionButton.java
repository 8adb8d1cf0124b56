/*
 * FloatingActionButton subclass that only passes the three-argument constructor to its superclass
 * and adds no behaviour.
 */
package bay.nea.ui;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

public class ExtededFloatingActionButton extends FloatingActionButton {

    public ExtededFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
