/*
 * Fragment that inflates the lower button bar and keeps references to its right (okay) and left
 * (not) buttons.
 */
package bay.nea.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import bay.nea.R;

public class ButtonBar extends Fragment{

    Button okayButton,notButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view=inflater.inflate(R.layout.fragment_lower_buttons,container,false);
        okayButton=(Button)view.findViewById(R.id.button_right);
        notButton=(Button)view.findViewById(R.id.button_left);
        return view;
    }

    /**
     * Callbacks for the okay and not-okay actions, for a host to implement.
     */
    public interface ButtonBarClickListener{
        void onOkayClick();
        void onNotOkayClick();
    }
}
