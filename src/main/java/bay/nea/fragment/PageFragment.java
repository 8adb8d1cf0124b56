/*
 * Base for the app's page fragments. It sets up slide transitions when constructed, binds to the
 * hosting activity as a HealthController in onAttach, and pushes its stored title and subtitle to
 * that controller. Titles can be set at any time: updateTitle forwards them only while a
 * controller is attached, and onAttach and onResume send them again, so values set while detached
 * appear later.
 */
package bay.nea.fragment;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.transition.Slide;
import android.view.Gravity;

import bay.nea.HealthApplication;
import bay.nea.Logg;
import bay.nea.R;
import bay.nea.data.MenuItem;
import bay.nea.interfaces.HealthController;

public abstract class PageFragment extends Fragment {

    /**
     * Reference to controller
     */
    protected HealthController controller;

    /**
     * This TAG is shows the Class name. It calculated from getClass().
     */
    private final String TAG = this.getClass().getCanonicalName();

    // reference to navigation menu item
    private MenuItem.Menu menu;

    private String mTitle;
    private String mSubtitle;
    /**
     * Read once when the class loads, so the application object must already exist. With a value
     * of 400, the enter slide would wait 200 ms and both slides would last 400 ms.
     */
    private static int DEF_TIME_IN_MS = HealthApplication.getApplication().getResources().getInteger(R.integer.anim_time_med);


    public PageFragment(){
        // Transitions are set only from Lollipop on, and older devices keep the fragment defaults.
        // The entering slide waits half the duration, so the outgoing page, sliding toward the
        // bottom edge, moves first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide enter=new Slide();
            enter.setMode(Slide.MODE_IN);
            enter.setStartDelay(DEF_TIME_IN_MS/2);
            enter.setDuration(DEF_TIME_IN_MS);

            Slide exit=new Slide();
            exit.setDuration(DEF_TIME_IN_MS);
            exit.setMode(Slide.MODE_OUT);
            exit.setSlideEdge(Gravity.BOTTOM);
            setEnterTransition(enter);
            setReenterTransition(enter);

            setReturnTransition(exit);
            setExitTransition(exit);
        }
    }

    public void setTransitionsOff(){
        setEnterTransition(null);

        setReenterTransition(null);

        setReturnTransition(null);
        setExitTransition(null);

    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logg.m("PageFragment onCreate anim:");
        // Resets the subtitle on every creation, replacing one set before onCreate, so the next
        // update clears the controller's subtitle to empty.
        mSubtitle = "";
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setEnterTransition(null);
            setExitTransition(null);
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails unless the activity implements HealthController, and the rethrow
            // names the activity in its message.
            controller = (HealthController) activity;
            updateTitle();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement HealthController");
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Restores default top-level navigation on every resume; subclasses that need other
        // settings change them after calling this.
        controller.setHomeAsUp(false);
        controller.enableMenuDrawer(true);
        updateTitle();
    }

    public String getTAG(){
        return TAG;
    }

    public void updateTitle(){
        // Null before onAttach and after onDetach; then setTitle and setSubTitle only store the
        // value.
        if(controller!=null) {
            if (mTitle != null)
                controller.setTitle(mTitle);
            if (mSubtitle != null)
                controller.setSubTitle(mSubtitle);
        }
    }

    @Override
    public void onDetach(){
        super.onDetach();
        controller = null;
    }

    /**
     * return the reference to associated menu item
     * @return the associated menu item
     */
    public MenuItem.Menu getMenu(){
        return menu;
    }

    // Sets the reference to associated navigation drawer item
    /**
     * Associates the current fragment with a menu item
     * @param mi the Menu item reference
     */
    public void setMenu(MenuItem.Menu mi){
        this.menu = mi;
    }

    public void setTitle(String title){
        mTitle = title;
        updateTitle();
    }
    public void setSubTitle(String title){
        mSubtitle = title;
        updateTitle();
    }
}
