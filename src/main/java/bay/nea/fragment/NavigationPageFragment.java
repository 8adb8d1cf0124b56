/*
 * Serves as the base for pages with a previous/next button bar. A subclass passes a view
 * containing the lower container and both buttons to initNavigationByParent. That call captures
 * those views, sets their default labels and forwards clicks to the abstract navigation hooks. The
 * visibility and title setters use the captured views, so they work only after that
 * initialisation.
 */
package bay.nea.fragment;

import android.view.View;
import android.widget.Button;

import bay.nea.R;

public abstract class NavigationPageFragment extends PageFragment{
    Button leftButton;
    Button rightButton;
    View navigationLayout;

    /**
     * Must be called before any other method here, because they all use the fields assigned in
     * this method.
     */
    public void initNavigationByParent(View parent) {
        navigationLayout = parent.findViewById(R.id.lower_container);

        leftButton = (Button)parent.findViewById(R.id.button_left);
        leftButton.setText(getResources().getString(R.string.navigation_prev_button));
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNavigatePrevious();
            }
        });

        rightButton = (Button)parent.findViewById(R.id.button_right);
        rightButton.setText(getResources().getString(R.string.navigation_next_button));
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNavigateNext();
            }
        });
    }

    /**
     * GONE removes the whole bar from the layout. The single-button setters use INVISIBLE instead,
     * so the other button keeps its position.
     */
    public void showNavigation(boolean show) {
        navigationLayout.setVisibility(show?View.VISIBLE:View.GONE);
    }

    public void setLeftButtonVisible(boolean visible) {
        leftButton.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
    }

    public void setRightButtonVisible(boolean visible) {
        rightButton.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
    }

    public void setRightButtonTitle(String string) {
        rightButton.setText(string);
    }

    public void setLeftButtonTitle(String string) {
        leftButton.setText(string);
    }

    public abstract void onNavigateNext();

    public abstract void onNavigatePrevious();

    public abstract void updateNavigationState();
}
