/*
 * Hosts the app's main screen: a navigation drawer, a toolbar and a fragment container, with the
 * shared survey, disease, exercise and user data exposed to fragments through the implemented
 * callback interfaces. onCreate restores static data or sends the user back to HealthActivity,
 * then starts and binds BackgroundService, builds the drawer layout and shows the initial
 * exercises fragment. Drawer clicks swap fragments, and the walking measure screen goes on the
 * back stack. The back stack size drives whether the toolbar shows the drawer icon or a back
 * arrow. onResume shows fragments requested by onNewIntent and the daily or monthly reminders, and
 * onPause either saves data or logs out after a confirmed exit.
 */
package bay.nea;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import bay.nea.adapter.MenuAdapter;
import bay.nea.data.Disease;
import bay.nea.data.Exercise;
import bay.nea.data.Survey;
import bay.nea.data.User;
import bay.nea.fragment.ExercisesFragment;
import bay.nea.fragment.MenuFragment;
import bay.nea.fragment.PageFragment;
import bay.nea.fragment.ScheduleFragment;
import bay.nea.fragment.WalkingMeasureFragment;
import bay.nea.interfaces.FragmentController;
import bay.nea.interfaces.StorageInterface;
import bay.nea.misc.Communication;
import bay.nea.misc.Timer;
import bay.nea.misc.Utils;
import bay.nea.service.BackgroundService;
import bay.nea.ui.DailyDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements
        MenuAdapter.MenuClickListener, FragmentController, FragmentManager.OnBackStackChangedListener
        , StorageInterface,
        ScheduleFragment.AlarmChangeListener,
        WalkingMeasureFragment.ServiceController, HealthApplication.OnLoginPerformed {
    private static final String MENUTAG = "MENUTAG";
    /**
     * Navigációs menü
     */
    private DrawerLayout mDrawerLayout;
    ActionBarDrawerToggle mDrawerToggle;
    private MenuFragment menuFragment;
    private Toolbar mToolbar;

    PageFragment selectedFragment;
    PageFragment extraFragment;

    List<Survey> surveyList;
    Map<Disease.Type, List<Disease.Level>> diseasesMap;
    List<Exercise> exerciseList;
    User user;
    private View contentView;
    /**
     * Fragment requested through onNewIntent, shown on the next resume
     */
    private Fragment requestedFragment = null;
    BackgroundService mBackgroundService;
    private boolean mBound;

    private boolean isLogoutPerformed = false;
    /**
     * Runs after the daily message is dismissed, or straight from onResume when that message is
     * not due, so the monthly walking reminder is checked on every resume; both arguments are
     * ignored, which is why onResume can pass null and 0.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            // Dates in the walking list are in seconds and are scaled to milliseconds; the first
            // entry is taken as the latest, e.g. 1,700,000,000 s becomes 1,700,000,000,000 ms.
            // With an empty list the value stays 0, which always triggers the reminder below.
            long lastWalkingDate = 0;
            if (User.getInstance().getWalkingList().size() > 0) {
                lastWalkingDate = User.getInstance().getWalkingList().get(0).getDate() * 1000L;
            }

            Logg.m("last walk date: " + (System.currentTimeMillis() - lastWalkingDate) + ">2592000000" +
                    " lwd:" + new Date(lastWalkingDate));

            // remind when no walking test was done in the last 30 days
            if (lastWalkingDate <= 0 || System.currentTimeMillis() - lastWalkingDate > 2592000000L) {
                // The reminder is suppressed while a measurement is running; the message differs
                // depending on whether the user has any recorded walk at all.
                if (!BackgroundService.isMeasuring()) {
                    new AlertDialog.Builder(MainActivity.this).setIcon(R.drawable.ic_action_info_outline)
                            .setMessage(User.getInstance().getLastWalkingDate() > 0 ? getString(R.string.dialog_monthly_fitstate) : getString(R.string.dialog_monthly_not_executed))
                            .setTitle(getString(R.string.dialog_title_reminder)).setPositiveButton(getString(R.string.dialog_button_accept), null).show();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logg.m("sch main1 size: " + User.getInstance().getAlarmSchedule().getScheduleSet().size());

        // If the static data cannot be restored, the session is cleared and the login flow is
        // launched from the application context, so FLAG_ACTIVITY_NEW_TASK is required; the
        // toolbar and drawer are never built on this path.
        if (!HealthApplication.tryRestoreStaticData()) {
            HealthApplication.logoutUser();
            HealthApplication.getApplication().startActivity(new Intent(this, HealthActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
        } else {
            // The service is started as well as bound, so it keeps running after onDestroy
            // unbinds it.
            startService(new Intent(HealthApplication.getContext(), BackgroundService.class));
            Logg.m("sch main2 size: " + User.getInstance().getAlarmSchedule().getScheduleSet().size());
            // Cached once here so the StorageInterface getters below return the same instances for
            // the activity's lifetime.
            surveyList = Survey.getSurveyList();
            diseasesMap = Disease.getDiseasesMap();
            exerciseList = Exercise.getExerciseList();
            user = User.getInstance();

            setupContent(getLayoutInflater());

            getSupportFragmentManager().addOnBackStackChangedListener(this);
            // On recreation the FragmentManager restores the container fragment itself, so the
            // initial fragment is only added on a fresh start.
            if (savedInstanceState == null) {
                startInitFragment();
            }
            Intent intent = new Intent(this, BackgroundService.class);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // A requested fragment is not shown over a running walking measurement; it stays pending
        // until a later resume finds another fragment in the container.
        if (requestedFragment != null && !(getCurrentFragment() instanceof WalkingMeasureFragment)) {
            // Pops one entry first so repeated requests do not pile up on the back stack; the new
            // fragment is pushed so back returns to the drawer-selected page.
            int stackSize = getSupportFragmentManager().getBackStackEntryCount();
            if (stackSize > 0)
                getSupportFragmentManager().popBackStack();

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, requestedFragment)
                    .addToBackStack(null)
                    .commit();
            requestedFragment = null;
        }

        Logg.m("last dialog after: " + new Date(HealthApplication.AppPrefs.getInstance().getOnlineLogin()));
        // 24 * 60 * 60 * 1000 is one day in milliseconds: with the last online login at 09:00
        // yesterday and the time now 10:00, the sum is in the past and the daily message is shown.
        if (HealthApplication.AppPrefs.getInstance().getOnlineLogin() + 24 * 60 * 60 * 1000 < System.currentTimeMillis()) {
            DailyDialog.showDailyMessage(getActivity(), dialogClickListener);
        } else {
            dialogClickListener.onClick(null, 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isLogoutPerformed is only set by the exit dialog, so a normal pause saves persistent
        // data while a confirmed exit clears the session instead.
        if (isLogoutPerformed)
            HealthApplication.logoutUser();
        else
            HealthApplication.savePersistentData();
    }

    @Override
    protected void onDestroy() {
        // Tears down the image loader and the Timer singleton along with the activity.
        HealthApplication.destroyImageLoader();
        Timer.getInstance().destroy();
        // Unbind from the service, bound once in onCreate
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }

        super.onDestroy();
    }

    /**
     * Service binding
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to the BackgroundService, cast the IBinder and get its instance
            BackgroundService.LocalBinder binder = (BackgroundService.LocalBinder) service;
            mBackgroundService = binder.getService();
            // mBound tells onDestroy whether there is a binding to release.
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called when the service is lost unexpectedly; mBackgroundService is left as it was,
            // only the binding flag is cleared.
            mBound = false;
        }
    };


    /**
     * Handles the launch code: 1 requests the walking measure fragment,
     * 2 returns to the initial menu item.
     *
     * @param intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A missing "code" extra reads as 0 and matches neither branch, so the intent is ignored.
        Logg.m("onNewIntent ->" + intent.getIntExtra("code", 0) + " flags:" + intent.getFlags());
        if (intent.getIntExtra("code", 0) == 1) {
            // Only stored here; onResume, which follows onNewIntent when the activity comes to the
            // front, performs the transaction.
            requestedFragment = WalkingMeasureFragment.getInstance();
        } else if (intent.getIntExtra("code", 0) == 2) {
            int stackSize = getSupportFragmentManager().getBackStackEntryCount();
            if (stackSize > 0)
                getSupportFragmentManager().popBackStack();
            // Selects the first drawer item after dropping one pushed screen, returning to the
            // main page.
            menuFragment.setMenuItemClicked(0);
        }
    }

    private void initToolbar() {
        mDrawerLayout = new DrawerLayout(this);
        contentView = getLayoutInflater().inflate(R.layout.activity_main, mDrawerLayout);
        FrameLayout fl = (FrameLayout) mDrawerLayout.findViewById(R.id.toolbar_place);
        mToolbar = (Toolbar) getLayoutInflater().inflate(R.layout.toolbar, fl).findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void initDrawer() {
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.nav_open, R.string.nav_close) {
        };
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getSupportFragmentManager().getBackStackEntryCount() > 0)
                    getSupportFragmentManager().popBackStack();
            }
        });
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        getLayoutInflater().inflate(R.layout.fragment_drawer_menu, mDrawerLayout);
        menuFragment = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.left_drawer_menu);
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerToggle.syncState();
    }

    /**
     * The inflater argument is used only for the main layout; the toolbar and drawer menu use the
     * activity's own inflater.
     */
    public void setupContent(LayoutInflater inflater) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        ViewGroup v = (ViewGroup) findViewById(R.id.rootContent);


        // The whole build runs once per instance; later calls only reattach mDrawerLayout as the
        // content view.
        if (mDrawerLayout == null) {
            mDrawerLayout = new DrawerLayout(this);
            // The layout is inflated into the DrawerLayout itself, which becomes the root view set
            // below.
            ViewGroup content = (ViewGroup) inflater.inflate(R.layout.activity_main, mDrawerLayout);
            FrameLayout fl = (FrameLayout) content.findViewById(R.id.toolbar_place);
            mToolbar = (Toolbar) getLayoutInflater().inflate(R.layout.toolbar, fl).findViewById(R.id.toolbar);

            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.nav_open, R.string.nav_close) {
            };
            // With the drawer indicator disabled the toolbar icon is a back arrow, and this
            // listener makes it pop the back stack instead of opening the drawer.
            mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (fragmentManager.getBackStackEntryCount() > 0)
                        fragmentManager.popBackStack();
                }
            });
            mDrawerLayout.setDrawerListener(mDrawerToggle);

            // After recreation the FragmentManager may already hold the menu fragment, so the
            // drawer menu layout is inflated only when none is found, avoiding a second copy.
            menuFragment = (MenuFragment) fragmentManager.findFragmentById(R.id.left_drawer_menu);
            if (menuFragment == null) {
                getLayoutInflater().inflate(R.layout.fragment_drawer_menu, mDrawerLayout);
                menuFragment = (MenuFragment) fragmentManager.findFragmentById(R.id.left_drawer_menu);
            }
            mDrawerToggle.setDrawerIndicatorEnabled(true);
            mDrawerToggle.syncState();
        }
        setContentView(mDrawerLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Override the configuration change
     *
     * @param newConfig The new device configurations
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can update its indicator for the new configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toggle is null when onCreate finished early after a failed data restore.
        if (mDrawerToggle != null)
            mDrawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("Main", "onOptionsItemSelected " + item.getTitle());
        // Only logs; returning false leaves every item unhandled here.
        return false;
    }

    public void openNavigation(View view) {
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    /**
     * Handles a click on a navigation menu item
     *
     * @param clickedItem The clicked menu item
     */
    @Override
    public void onMenuClicked(bay.nea.data.MenuItem clickedItem) {

        // Drawer items go one of three ways: exit asks for confirmation, walking pushes a new
        // measuring screen, and any other item replaces the page with an instance of its fragment
        // class.
        if (clickedItem.getType() == bay.nea.data.MenuItem.Menu.EXIT) {
            showExitConfirmDialog();
        } else if (clickedItem.getType() == bay.nea.data.MenuItem.Menu.WALKING) {

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Custom transitions are applied only below Lollipop; the four animations also cover
            // the reverse transition when the entry is popped.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left,
                        R.anim.slide_out_right);
            }
            // A new instance every time, pushed on the back stack, so onBackStackChanged switches
            // to the back arrow and locks the drawer.
            extraFragment = new WalkingMeasureFragment();
            transaction = transaction.replace(R.id.container, extraFragment).addToBackStack(null);
            transaction.commit();
        } else {
            //Megyelenitjuk az uj fragmentet
            if (selectedFragment == null || selectedFragment.getClass() != clickedItem.getClassName()) {
                selectedFragment = null;
                try {
                    // Built by reflection through the public no-argument constructor; on any
                    // failure the trace is printed, selectedFragment stays null and no transaction
                    // runs, so the next click on that item tries again.
                    selectedFragment = clickedItem.getClassName().getConstructor().newInstance();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
                if (selectedFragment != null) {
                    selectedFragment.setTitle(clickedItem.getTitle());

                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        transaction.setCustomAnimations(R.anim.fade_in, R.anim.slide_out_bottom);
                    }
                    // Not added to the back stack: drawer pages replace each other, and back from
                    // here leaves the activity.
                    transaction.replace(R.id.container, selectedFragment);
                    transaction.commit();
                }
                mDrawerLayout.closeDrawers();
            }
        }
    }

    private void showExitConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_confirm_exit_title))
                .setMessage(getString(R.string.dialog_confirm_exit_msg)).setPositiveButton(getString(R.string.dialog_confirm_exit_exit_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The flag must be set before finish so that the following onPause logs
                        // out instead of saving data.
                        isLogoutPerformed = true;
                        finish();
                    }
                }).setNegativeButton(getString(R.string.dialog_confirm_exit_cancel_button), null);
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    @Override
    public User getCurrentUser() {
        return user;
    }

    public Fragment getCurrentFragment() {
        // Returns whatever currently fills the container, which may be a pushed fragment rather
        // than selectedFragment.
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Override
    public void setActivityTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void setActivitySubTitle(String title) {
        getSupportActionBar().setSubtitle(title);
    }

    /**
     * Shows the initial fragment
     */
    @Override
    public void startInitFragment() {
        selectedFragment = new ExercisesFragment();
        // Uses the title of the first drawer item, matching the page that item opens.
        selectedFragment.setTitle(MenuFragment.getMenuItems().get(0).getTitle());
        getSupportFragmentManager().beginTransaction().replace(R.id.container, selectedFragment).commit();
    }

    @Override
    public void setDrawerDisabled(boolean isDisabled) {
        mDrawerLayout.setDrawerLockMode(isDisabled ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void setHomeAsBack(boolean isHome) {
        // With the indicator disabled the toolbar navigation click is routed to the listener set
        // in setupContent, which pops the back stack.
        mDrawerToggle.setDrawerIndicatorEnabled(!isHome);
    }

    @Override
    public void onBackStackChanged() {
        int stackSize = getSupportFragmentManager().getBackStackEntryCount();
        // Empty stack means a top-level page: drawer icon shown and drawer unlocked; any pushed
        // entry, e.g. the walking screen at size 1, shows the back arrow and keeps the drawer
        // locked closed.
        mDrawerToggle.setDrawerIndicatorEnabled(stackSize <= 0);

        mDrawerLayout.setDrawerLockMode(stackSize <= 0 ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void onBackPressed() {

        // Order matters: an open drawer is closed first, then normal back handling runs unless a
        // measurement is in progress.
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
            return;
        } else if (mBackgroundService == null || !BackgroundService.isMeasuring()) {
            super.onBackPressed();

        } else {
            // While the bound service is measuring, back only sends the task to the background, so
            // the activity is not finished during the measurement.
            moveTaskToBack(true);
        }

    }

    @Override
    public Survey getSurveyByType(Survey.Type type) {
        // Linear search returning the first survey of the given type, or null when none matches.
        for (Survey survey : surveyList) {
            if (survey.getType() == type) {
                Logg.m("type found:" + type);
                return survey;
            }
        }
        return null;
    }

    @Override
    public List<Survey> getSurveyList() {
        return surveyList;
    }

    @Override
    public Map<Disease.Type, List<Disease.Level>> getDiseasesMap() {
        return diseasesMap;
    }

    @Override
    public List<Exercise> getExerciseList() {
        return exerciseList;
    }

    @Override
    public void onUserAlarmChanged() {
        // Delegates to the service's static method so the next alarm reflects the user's changed
        // schedule.
        BackgroundService.setNextAlarm();
    }

    @Override
    public BackgroundService getService() {
        // May be null until the service connection callback has run.
        return mBackgroundService;
    }

    @Override
    public void onLoginCompleted(boolean loginResult, String reason) {
        // Successful logins are silent; a failure shows its reason in a short toast.
        if (!loginResult) {
            Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    public void OnExerciseClosed(int exerciseId, int duration) {
        // Usage is reported only when online; offline calls are dropped, not queued.
        if (Utils.isOnline(this)) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("id", User.getInstance().getId());
                obj.put("exercise_id", exerciseId);
                obj.put("duration", duration);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Posts the user id, exercise id and duration to the usage log endpoint; the response
            // and any error are only logged, with no retry.
            HealthApplication.getApplication().getCommunication().addRequest(
                    Request.Method.POST,
                    Communication.URL_USAGE_LOG,
                    obj, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Logg.m("statics: " + response);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logg.m("statics error");
                            error.printStackTrace();
                        }
                    }
            );
        }
    }
}
