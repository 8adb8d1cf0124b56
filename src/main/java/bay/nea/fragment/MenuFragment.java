/*
 * Drives the side menu. It shows the user's name and email, kept current by observing the User
 * singleton. Below them it lists one fixed, static set of menu items. The highlighted item comes
 * from saved state when present, and otherwise from matching the controller's current fragment
 * class against the items' classes. The hosting activity, which must be a HealthController,
 * receives the menu clicks.
 */
package bay.nea.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bay.nea.R;
import bay.nea.adapter.MenuAdapter;
import bay.nea.data.MenuItem;
import bay.nea.data.User;
import bay.nea.interfaces.HealthController;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class MenuFragment extends Fragment implements Observer{
    public static final String TAG = "menufragment";
    private static final String ITEM_NUMBER_ID = "item_number";

    TextView emailTextView;
    TextView welcomeTextView;
    RecyclerView recyclerView;

    MenuAdapter menuAdapter;
    private LinearLayoutManager layoutManager;

    MenuAdapter.MenuClickListener parentListener;
    HealthController mMenuController;

    /**
     * Created once per class load and shared by every instance. Its order defines the item numbers
     * used for selection and saved state.
     */
    private static List<MenuItem> menuItems= generateMenuItems();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutManager = new LinearLayoutManager(getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast is unchecked, so an activity that is not a HealthController fails here with
        // ClassCastException.
        mMenuController = (HealthController)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_left_menu, container, false);

        // Re-registering on a later view creation adds no duplicate, because java.util.Observable
        // ignores an observer it already holds.
        User.getInstance().addObserver(this);

        welcomeTextView = (TextView) root.findViewById(R.id.welcome_user_text);
        emailTextView = (TextView) root.findViewById(R.id.user_email_text);
        recyclerView = (RecyclerView) root.findViewById(R.id.menu_recycler_view);
        recyclerView.setLayoutManager(layoutManager);

        // A saved selection wins over the one derived from the current fragment, and it defaults
        // to item 0 if the key is absent.
        int selectedItem = getMenuClickedByFragment(mMenuController.getCurrentFragment());
        if(savedInstanceState != null) {
            selectedItem = savedInstanceState.getInt(ITEM_NUMBER_ID, 0);
        }

        // Needs the text views found above, so it must come after the findViewById calls.
        updateLayout();

        menuAdapter = new MenuAdapter(getActivity(), menuItems, selectedItem);
        // The activity controller itself receives the menu clicks.
        menuAdapter.setMenuClickListener(mMenuController);
        recyclerView.setAdapter(menuAdapter);
        return root;
    }

    public void updateLayout() {
        welcomeTextView.setText(String.format(getResources().getString(R.string.menu_welcome_text), User.getInstance().getName()));
        emailTextView.setText(User.getInstance().getEmail());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the adapter's current selection so onCreateView can restore it after recreation.
        outState.putInt(ITEM_NUMBER_ID, menuAdapter.getSelectedItemNumber());
    }

    public RecyclerView getRecyclerView() {
        return this.recyclerView;
    }

    /**
     * The list positions are the item numbers: ExercisesFragment is 0, ForbiddenExercisesFragment
     * is 1, and so on down to 7. The exit entry has no fragment class, so fragment matching never
     * selects it.
     */
    public static List<MenuItem> generateMenuItems() {
        List<MenuItem> data = new ArrayList<>();
        data.add(new MenuItem(MenuItem.Menu.EXECRCISE, R.drawable.ic_menu_movement, "Javasolt Gyakorlatok", ExercisesFragment.class));
        data.add(new MenuItem(MenuItem.Menu.FORBIDDEN, R.drawable.ic_menu_forbidden, "Tiltott Gyakorlatok", ForbiddenExercisesFragment.class));
        data.add(new MenuItem(MenuItem.Menu.FACTORS, R.drawable.ic_menu_heart, "Rizikófaktorok", FactorsFragment.class));
        data.add(new MenuItem(MenuItem.Menu.SCHEDULE, R.drawable.ic_menu_event, "Ütemezés", ScheduleFragment.class));
        data.add(new MenuItem(MenuItem.Menu.STATISTICS, R.drawable.ic_menu_statistics, "Eredményeim", StatisticsFragment.class));
        data.add(new MenuItem(MenuItem.Menu.PROFILE, R.drawable.ic_menu_account, "Profil", RegisterFragment.class));
        data.add(new MenuItem(MenuItem.Menu.ABOUT, R.drawable.ic_menu_action_info, "Névjegy", AboutFragment.class));
        data.add(new MenuItem(MenuItem.Menu.EXIT, R.drawable.ic_menu_exit, "Kijelentkezés", null));
        return data;
    }

    public static List<MenuItem> getMenuItems() {
        return menuItems;
    }

    public void setMenuItemClicked(int number) {
        menuAdapter.setSelectedItem(number);
    }

    public void setMenuItemSelected(Fragment fragment) {
        menuAdapter.setSelectedItem(getMenuClickedByFragment(fragment));
    }

    @Override
    public void update(Observable observable, Object o) {
        welcomeTextView.setText(String.format(getResources().getString(R.string.menu_welcome_text), User.getInstance().getName()));
        emailTextView.setText(User.getInstance().getEmail());
    }

    /**
     * Returns the position of the first item whose class equals the fragment's exact runtime
     * class, so a subclass does not match. Null, a non-PageFragment or an unmatched class all give
     * 0, the same as the first item. For example, a ScheduleFragment gives 3.
     */
    public int getMenuClickedByFragment(Fragment frg) {
        if(frg == null || !(frg instanceof PageFragment))
            return 0;
        Class<? extends PageFragment> frgClass = ((PageFragment) frg).getClass();
        int index = 0;
        for(MenuItem item : menuItems) {
            if(!frgClass.equals(item.getClassName())) {
                index++;
            } else {
                return index;
            }
        }
        return 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters so that later User changes no longer call update on this destroyed fragment.
        if(User.getInstance() != null) {
            User.getInstance().deleteObserver(this);
        }
    }
}
