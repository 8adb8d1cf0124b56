package bay.nea.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import bay.nea.R;

/**
 * Progress of the walking test: setProgress takes the metres walked, out of the course length.
 */
public class ProgressExtend extends ProgressBar {

    public ProgressExtend(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(context.getResources().getInteger(R.integer.total_distance_in_meters));
    }
}
