/*
 * Hosts the app's pages in one fragment container inside a navigation drawer and runs the sign-in
 * flow. A start animation comes first. Then stored credentials are restored and the data reloaded,
 * or the login and register pages are shown, and finally the selected page and the drawer menu are
 * put in place. While a user is signed in the activity binds to BackgroundService. On destroy it
 * starts that service if a measurement is running, or stops it after sign-out. selectedFragment,
 * requestedFragment and extraFragment track the shown or pending page, and onNewIntent records a
 * request that onResume applies. The activity also asks for runtime permissions with a snackbar
 * rationale and posts exercise usage to the server.
 */
package bay.nea;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import bay.nea.data.MenuItem;
import bay.nea.data.User;
import bay.nea.fragment.AnimationFragment;
import bay.nea.fragment.ExerciseDetailFragment;
import bay.nea.fragment.ExercisesFragment;
import bay.nea.fragment.LoginFragment;
import bay.nea.fragment.MenuFragment;
import bay.nea.fragment.PageFragment;
import bay.nea.fragment.RegisterFragment;
import bay.nea.fragment.ScheduleFragment;
import bay.nea.fragment.WalkingMeasureFragment;
import bay.nea.interfaces.HealthController;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the controller that the fragments call back into. It implements the page controller, the
 * back stack listener, the exercise close callback, the measurement service accessor and the alarm
 * change callback.
 */
public class HealthActivity extends AppCompatActivity implements HealthController,
        FragmentManager.OnBackStackChangedListener, ExerciseDetailFragment.ExerciseCloseListener,
            WalkingMeasureFragment.ServiceController,ScheduleFragment.AlarmChangeListener {

    //UI elements
    private DrawerLayout mDrawerLayout;
    /**
     * The toggle drives the hamburger icon. When its indicator is disabled through
     * setHomeAsUp(true), toolbar navigation clicks go to the listener set in initView instead.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    private Toolbar mToolbar;
    /**
     * inflate with a non-null root returns that root, so this is the DrawerLayout itself; it is
     * used as the Snackbar anchor.
     */
    private ViewGroup rootView;
    private FragmentManager fragmentManager;
    /**
     * Looked up by MenuFragment.TAG in initMenu; it stays null until a sign-in completes.
     */
    private MenuFragment menuFragment;

    //runtime flags
    private boolean isDestroyedFlag;
    private boolean isLogoutPerformed;
    /**
     * Set true in onServiceConnected, and false on disconnect or in unbindService; onDestroy only
     * touches the service when this is true.
     */
    private boolean mBound;

    //data
    private HealthApplication.AppPrefs appPrefs;
    /**
     * Set to this in onCreate and handed to fragments through getContext.
     */
    private Context mContext;
    /**
     * The page shown as the main content. It is updated by onMenuClicked, onResume and
     * onBackStackChanged (only while signed in), and reset to null on sign-out so the next sign-in
     * starts on the exercises page.
     */
    private PageFragment selectedFragment;
    /**
     * Set by onNewIntent and consumed once in onResume, which commits it and clears it back to
     * null.
     */
    private PageFragment requestedFragment;
    private static final String SELECTED_TAG="selectedTag";
    /**
     * Handler on the main thread, shared with the fragments through getHandler; onDestroy removes
     * everything posted to it.
     */
    private final Handler handler=new Handler();
    /**
     * Null until the service connection delivers the binder, and null again after unbindService;
     * connectService only binds while it is null.
     */
    private BackgroundService mBackgroundService;
    /**
     * Holds the WalkingMeasureFragment opened from the menu; it is cleared on sign-out.
     */
    private PageFragment extraFragment; //active, extra fragment (eg: measure fragment)


    /**
     * Runs the monthly walking reminder. It is passed to the daily dialog, or called directly with
     * a null dialog when that dialog is skipped.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            long lastWalkingDate;
            // The first entry of the walking list is taken as the latest walk. Its date is in
            // seconds, and the multiplication by 1000L is done in long arithmetic so millisecond
            // values don't overflow an int.
            if(User.getInstance().getWalkingList().size()>0)
                lastWalkingDate= User.getInstance().getWalkingList().get(0).getDate()*1000L;
            else
                lastWalkingDate=0;

            Logg.m("last walk date: "+(System.currentTimeMillis()-lastWalkingDate)+">"+DateUtils.DAY_IN_MILLIS*30+" lwd:"+new Date(lastWalkingDate));
            // Overdue when no walk is recorded or the last one is more than 30 days old. Example:
            // a walk 31 days ago gives 31 × 86,400,000 = 2,678,400,000 ms, which is more than
            // 2,592,000,000, so overdue is true.
            boolean overdue=(lastWalkingDate<=0|| (System.currentTimeMillis()-lastWalkingDate> DateUtils.DAY_IN_MILLIS*30));


            // No reminder is shown while a measurement runs. The message wording depends on
            // whether the user has any recorded walk at all.
            if(overdue && !BackgroundService.isMeasuring()){
                new AlertDialog.Builder(HealthActivity.this)
                        .setIcon(R.drawable.ic_action_info_outline)
                        .setMessage(User.getInstance().getLastWalkingDate()>0 ?
                                getString(R.string.dialog_monthly_fitstate) :
                                getString(R.string.dialog_monthly_not_executed))
                        .setTitle(getString(R.string.dialog_title_reminder))
                        .setPositiveButton(getString(R.string.dialog_button_accept),null)
                        .show();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext=this;
        isDestroyedFlag=false;
        requestedFragment=null;
        appPrefs=HealthApplication.AppPrefs.getInstance();
        fragmentManager=getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(this);
        // The view hierarchy must exist before the container fragment is added, because
        // R.id.container lives in the inflated layout.
        initView();
        // Only on a fresh start. After recreation, the fragment manager restores the animation
        // fragment along with the other fragments.
        if(savedInstanceState==null)
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container,new AnimationFragment().showAnimation(true),AnimationFragment.TAG)
                    .commit();

        checkRequiredPermissions();
    }

    private void checkRequiredPermissions(){
        // The checks are chained, so a later permission is checked only once the earlier one is
        // granted. Each failing checkPermission starts a request, so one call asks for at most one
        // permission.
        if(checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE))
            if(checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                if(checkPermission(Manifest.permission.INTERNET)) {
                }
    }

    private void initView() {

        // The drawer is created in code and the activity layout is inflated into it as its
        // content, then set as the content view at the end.
        mDrawerLayout =new DrawerLayout(this);
        rootView=(ViewGroup)getLayoutInflater().inflate(R.layout.activity_health,mDrawerLayout);

        mToolbar=(Toolbar)rootView.findViewById(R.id.toolbar_root);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);


        mDrawerToggle=new ActionBarDrawerToggle(this,mDrawerLayout,mToolbar,R.string.nav_open,R.string.nav_close){};
        // Used only while the up arrow replaces the drawer icon; it pops one back stack entry, for
        // example returning from the register page to login.
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(fragmentManager.getBackStackEntryCount()>0)
                    fragmentManager.popBackStack();
            }
        });
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        // Syncs the icon with the drawer's current open or closed state after the listener is
        // attached.
        mDrawerToggle.syncState();
        setContentView(mDrawerLayout);

    }

    /**
     * Reuses a MenuFragment already known to the fragment manager, for example after recreation,
     * and refreshes its layout. Otherwise inflating the drawer menu layout creates it, and the
     * second lookup finds it only if that layout declares it under MenuFragment.TAG.
     */
    public void initMenu(){
        menuFragment=(MenuFragment) fragmentManager.findFragmentByTag(MenuFragment.TAG);
        if(menuFragment!=null){
            menuFragment.updateLayout();
        }else {
            getLayoutInflater().inflate(R.layout.fragment_drawer_menu,mDrawerLayout);
            menuFragment=(MenuFragment)fragmentManager.findFragmentByTag(MenuFragment.TAG);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applying a page requested in onNewIntent here keeps the commit out of the window where
        // the activity state may already be saved. The top back stack entry is popped first, so
        // the requested page replaces it rather than stacking on it.
        if(requestedFragment!=null){
            int stackSize=getSupportFragmentManager().getBackStackEntryCount();
            if(stackSize>0)
                getSupportFragmentManager().popBackStack();
            getSupportFragmentManager().beginTransaction().replace(R.id.container,requestedFragment)
                    .addToBackStack(null).commit();
            selectedFragment=requestedFragment;
            requestedFragment=null;
        }
        // Paired with onPause: the timer runs and the service is bound only while a user is signed
        // in.
        if(isUserLoggedIn()) {
            Timer.getInstance().resumeTimer();
            connectService();
        }
    }

    /**
     * A user counts as signed in exactly when an email is stored in the preferences.
     */
    public boolean isUserLoggedIn(){
        return appPrefs.getEmail()!=null;
    }


    /**
     * Called when the start animation ends. Signed in with restored data: reload when online
     * (flagged as an update), otherwise finish the sign-in with the cached data. Signed in without
     * restored data: reload when online, otherwise show a retry, sign-out or exit dialog. Not
     * signed in: show the login page.
     */
    @Override
    public void onStartAnimationFinished() {
        // Guards against this arriving after onDestroy, for example from the retry dialog or a
        // delayed call.
        if(!isDestroyedFlag) {
            if (isUserLoggedIn()) {
                if (HealthApplication.tryRestoreStaticData()) {
                    if (Utils.isOnline(mContext)) {
                        HealthApplication.getApplication().setUpdateRequestData(true);
                        HealthApplication.getApplication().reloadData(appPrefs.getEmail(), appPrefs.getPassword(), this);
                    } else {
                        onLoginCompleted(true,null);
                    }
                } else {
                    if (Utils.isOnline(mContext))
                        HealthApplication.getApplication().reloadData(appPrefs.getEmail(), appPrefs.getPassword(), this);
                    else {
                        new AlertDialog.Builder(mContext)
                                .setMessage(getString(R.string.dialog_error_no_internet))
                                .setPositiveButton(getString(R.string.dialog_error_retry_btn), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Retry runs the whole decision again, so a connection
                                        // that has come back takes the reload branch.
                                        onStartAnimationFinished();
                                    }
                                })
                                .setNegativeButton(getString(R.string.dialog_error_signout_btn), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        HealthApplication.logoutUser();
                                    }
                                })
                                .setNeutralButton(getString(R.string.dialog_error_exit_btn), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .show();
                    }
                }
            } else {
                // commitAllowingStateLoss lets the login page be added even if the activity state
                // has already been saved.
                fragmentManager.beginTransaction().add(R.id.container, new LoginFragment(), LoginFragment.TAG)
                        .hide(fragmentManager.findFragmentByTag(AnimationFragment.TAG)).commitAllowingStateLoss();
            }
        }

    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public void setTitle(String title) {
        mToolbar.setTitle(title);
    }

    @Override
    public void setSubTitle(String subTitle){
        mToolbar.setSubtitle(subTitle);
    }

    @Override
    public void enableMenuDrawer(boolean enable) {
        // LOCK_MODE_LOCKED_CLOSED keeps the drawer shut and ignores swipes, which is used for
        // pages that shouldn't offer the menu.
        if(enable)
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        else
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void openMenu(boolean open, int gravity) {
        if(open)
            mDrawerLayout.openDrawer(gravity);
        else
            mDrawerLayout.closeDrawer(gravity);
    }

    /**
     * The View parameter suits an onClick layout attribute; it always toggles the left drawer.
     */
    public void toggleMenu(View view){
        openMenu(!mDrawerLayout.isDrawerOpen(Gravity.LEFT),Gravity.LEFT);
    }

    @Override
    public void showToolbar(boolean show) {
        if(show)
            getSupportActionBar().show();
        else
            getSupportActionBar().hide();
    }


    /**
     * Shows the animation and hides the login page while sign-in runs; onLoginCompleted later
     * removes the login page or shows it again.
     */
    @Override
    public void performLogin() {
        fragmentManager.beginTransaction()
                .show(fragmentManager.findFragmentByTag(AnimationFragment.TAG))
                .hide(fragmentManager.findFragmentByTag(LoginFragment.TAG))
                .commit();
    }

    /**
     * An existing register page is reused if the fragment manager still has it. It goes on the
     * back stack so back or up returns to the hidden login page.
     */
    @Override
    public void showRegisterFragment() {
        Fragment currentFragment=(fragmentManager.findFragmentByTag(LoginFragment.TAG));
        PageFragment regFragment=(PageFragment)fragmentManager.findFragmentByTag(RegisterFragment.TAG);
        if(regFragment==null)   regFragment=new RegisterFragment();
            regFragment.setTransitionsOff();
        fragmentManager.beginTransaction()
                .add(R.id.container,regFragment,RegisterFragment.TAG)
                .hide(currentFragment)
                .addToBackStack(null)
                .commit();
        showToolbar(true);
        setHomeAsUp(true);
    }

    @Override
    public void setHomeAsUp(boolean isUp) {
        // Turning the drawer indicator off shows the up arrow, whose clicks reach the navigation
        // listener set in initView.
        mDrawerToggle.setDrawerIndicatorEnabled(!isUp);
    }


    @Override
    public void onBackPressed() {
        // Back first pops a page. When signed in, it then opens the drawer. Only with the drawer
        // open, or when signed out, does it leave.
        if(fragmentManager.getBackStackEntryCount()>0){
            fragmentManager.popBackStack();
        }else if(isUserLoggedIn() && !mDrawerLayout.isDrawerOpen(Gravity.LEFT) ){
            mDrawerLayout.openDrawer(Gravity.LEFT);
        }else{
            //send the application to the background while measuring
            if(mBackgroundService!=null && BackgroundService.isMeasuring()) {
                // Keeps the activity alive in the background, so onDestroy doesn't run during the
                // measurement.
                moveTaskToBack(true);
                Logg.m("moveTaskToBack");
            } else {
                Logg.m("onBackPressed super");
                super.onBackPressed();
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the timer and saves the data as the activity leaves the foreground; onResume
        // resumes the timer.
        if(isUserLoggedIn()) {
            Timer.getInstance().pauseTimer();
            HealthApplication.savePersistentData();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logg.m("onstop mbound:"+mBound);
    }

    @Override
    protected void onDestroy() {
        // Set first so async callbacks such as onStartAnimationFinished and onLoginCompleted do
        // nothing from here on.
        isDestroyedFlag=true;
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
        HealthApplication.destroyImageLoader();
        Timer.getInstance().destroy();
        // During a measurement the service is started before unbinding, so it keeps running.
        // After sign-out it is also stopped, not only unbound.
        if(mBound) {
            if(BackgroundService.isMeasuring())
                startService(new Intent(this, BackgroundService.class));
            else if(!isUserLoggedIn())
                mBackgroundService.stopSelf();
            // Also resets mBound, the connection and the service reference.
            unbindService();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logg.m("onNewIntent ->"+intent.getIntExtra("code",0)+" flags:"+intent.getFlags());
        // The intent code defaults to 0. Code 1 asks for the measure page, which onResume shows
        // later. Code 2 pops the top page and selects menu item 0 at once.
        if(intent.getIntExtra("code",0)==1){
            // A page is requested only when a page is already showing and it isn't the measure
            // page.
            if(selectedFragment!=null && selectedFragment.getTAG()!= WalkingMeasureFragment.TAG)
                requestedFragment=WalkingMeasureFragment.getInstance();
        }else if(intent.getIntExtra("code",0)==2){
            int stackSize=getSupportFragmentManager().getBackStackEntryCount();
            if(stackSize>0)
                getSupportFragmentManager().popBackStack();
            menuFragment.setMenuItemClicked(0);
        }
    }

    @Override
    public void onLoginCompleted(boolean isSuccess, String errorString) {
        // After destroy, a late result is ignored rather than touching the fragment manager.
        if(!isDestroyedFlag) {
            final FragmentTransaction transaction=fragmentManager.beginTransaction();
            final Fragment loginFragment=fragmentManager.findFragmentByTag(LoginFragment.TAG);
            final Fragment registerFragment=fragmentManager.findFragmentByTag(RegisterFragment.TAG);
            if(isSuccess){
                // A successful sign-in binds the service, builds the menu and replaces the login,
                // register and animation fragments with the page in a single transaction.
                connectService();

                //create menu interface
                initMenu();
                //change to the selected page fragment
                if(loginFragment!=null)     transaction.remove(loginFragment);
                if(registerFragment!=null)  transaction.remove(registerFragment);
                transaction.remove(fragmentManager.findFragmentByTag(AnimationFragment.TAG));

                // With no page yet (first sign-in or after sign-out), the exercises page is
                // created and titled after menu item 0. The menu selection is cleared as well.
                if(selectedFragment==null ) {

                    selectedFragment=new ExercisesFragment();
                    selectedFragment.setTitle(MenuFragment.getMenuItems().get(0).getTitle());
                    menuFragment.setMenuItemSelected(null);
                }
                    Logg.m("onLoginCompleted add");
                transaction.add(R.id.container,selectedFragment,selectedFragment.getTAG()).commitAllowingStateLoss();

                //save user and local data
                HealthApplication.savePersistentData();

                    // getOnlineLogin is compared with currentTimeMillis, so it is in milliseconds.
                    // If the last online login is more than a day old, the daily dialog shows and
                    // runs the reminder through the listener; otherwise the reminder check runs
                    // directly. Example: a login 25 hours ago shows the daily dialog.
                    if(HealthApplication.AppPrefs.getInstance().getOnlineLogin()+ DateUtils.DAY_IN_MILLIS <System.currentTimeMillis())
                        DailyDialog.showDailyMessage(getActivity(),dialogClickListener);
                    else
                        dialogClickListener.onClick(null,0);
            }else{
                // On failure the login page is shown again if it exists, and the error dialog
                // appears in either case.
                if(loginFragment!=null){
                    transaction.show(loginFragment).hide(fragmentManager.findFragmentByTag(AnimationFragment.TAG)).commitAllowingStateLoss();
                }else {
                    //the loginfragment was not created: drop the stored user credentials and sign in again
                    appPrefs.removeUser();
                    onStartAnimationFinished();
                }

                // A null errorString falls back to the generic sign-in error text.
                new AlertDialog.Builder(mContext)
                        .setIcon(R.drawable.ic_alert_error_icon)
                        .setTitle(getString(R.string.dialog_error_title))
                        .setMessage(errorString==null ? getString(R.string.dialog_error_msg_on_signin) : errorString)
                        .setPositiveButton(getString(R.string.dialog_error_ok_btn), null).create().show();
            }
        }
    }

    @Override
    public Fragment getCurrentFragment() {
        // The fragment occupying the container, whichever tag or type it has.
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Override
    public void onMenuClicked(MenuItem menuItem) {
        // The exit item signs the user out after confirmation; it does not only close the app.
        if(menuItem.getType()== MenuItem.Menu.EXIT) { //shut down app
            showExitConfirmDialog();
        }else if(menuItem.getType()== MenuItem.Menu.WALKING){
                // Each tap creates a new measure page on the back stack. onBackStackChanged then
                // makes it selectedFragment, because it is the container's PageFragment.
                FragmentTransaction fragmentTransaction=getSupportFragmentManager().beginTransaction();
                // Custom animations are set only below Lollipop.
                if(android.os.Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)
                    fragmentTransaction.setCustomAnimations(R.anim.slide_in_right,R.anim.slide_out_left,R.anim.slide_in_left,R.anim.slide_out_right);
                extraFragment=new WalkingMeasureFragment();
                fragmentTransaction.replace(R.id.container,extraFragment).addToBackStack(null).commit();
        }else {

            // Choosing the page already shown only closes the drawer. Otherwise the page class is
            // created through its public no-argument constructor and replaces the container
            // without a back stack entry.
            if(!selectedFragment.getClass().equals(menuItem.getClassName())) {
                try {
                    // If construction throws, selectedFragment keeps its old value and the
                    // exception is only printed.
                    selectedFragment=menuItem.getClassName().getConstructor().newInstance();
                    selectedFragment.setTitle(menuItem.getTitle());
                    FragmentTransaction fragmentTransaction=getSupportFragmentManager().beginTransaction();
                    if(android.os.Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)
                        fragmentTransaction.setCustomAnimations(R.anim.fade_in,R.anim.slide_out_bottom);
                    fragmentTransaction.replace(R.id.container,selectedFragment,selectedFragment.getTAG());
                    fragmentTransaction.commit();


                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
            }
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * The confirmed path signs out. It clears the alarm and location monitoring, logs out, stops
     * and unbinds the service, and leaves the animation page showing. It needs a bound service,
     * because mBackgroundService is used directly.
     */
    private void showExitConfirmDialog(){
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_confirm_exit_title))
                .setMessage(getString(R.string.dialog_confirm_exit_msg))
                .setPositiveButton(getString(R.string.dialog_confirm_exit_exit_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Every back stack entry is popped first, while signed in, so no pop
                        // re-adds a page over the animation after the commit below.
                        fragmentManager.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        //execute immediately all pending actions. It is for the popbackstack call above
                        fragmentManager.executePendingTransactions();

                        // The service alarm and monitoring are stopped before logout, while the
                        // service is still bound.
                        mBackgroundService.clearAlarm();
                        mBackgroundService.stopLocationMonitoring(true);

                        HealthApplication.logoutUser();
                        mBackgroundService.stopSelf(); //stops its own service
                        unbindService();
                        //clear stack and show animationfragment
                        Fragment tempFragment=fragmentManager.findFragmentById(R.id.container);
                        menuFragment.setMenuItemSelected(null);
                        FragmentTransaction transaction=fragmentManager.beginTransaction()
                                .remove(selectedFragment)
                                .add(R.id.container,new AnimationFragment().showAnimation(true),AnimationFragment.TAG);
                        if(tempFragment!=null &&tempFragment !=selectedFragment)     transaction.remove(tempFragment);
                            transaction.commit();
                        // All three page references are cleared so the next sign-in starts from
                        // the exercises page.
                        selectedFragment=requestedFragment=extraFragment=null;
                    }
                })
                .setNegativeButton(getString(R.string.dialog_confirm_exit_cancel_button),null).create().show();
    }

    /**
     * The connection is dropped as well, so the next connectService creates a new one.
     */
    private void unbindService(){
        unbindService(mConnection);
        mBound=false;
        mConnection=null;
        mBackgroundService=null;

    }

    @Override
    public void onBackStackChanged() {
        // After each push or pop, the fragment now in the container gets onResume called directly
        // to reload its content. If it is a page and a user is signed in, it becomes
        // selectedFragment.
        Logg.m("stack changed , count:"+fragmentManager.getBackStackEntryCount());

        //reload current fragment
        Fragment fragment=fragmentManager.findFragmentById(R.id.container);
        if (fragment!=null){
            fragmentManager.findFragmentById(R.id.container).onResume();
            if(fragment instanceof PageFragment && isUserLoggedIn())
                selectedFragment=(PageFragment)fragment;

        }
    }


    @Override
    public void OnExerciseClosed(int exerciseId,int durationSec) {
        // Usage is posted only when online; offline, the record is dropped. If building the JSON
        // fails, the request is still sent with the fields set so far.
        if(Utils.isOnline(this)) {
            JSONObject message = new JSONObject();
            try {
                message.put("id", User.getInstance().getId());
                message.put("exercise_id", exerciseId);
                message.put("duration", durationSec);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The response and any error are only logged; nothing is retried.
            HealthApplication.getApplication().getCommunication().addRequest(Request.Method.POST, Communication.URL_USAGE_LOG, message, new Response.Listener<JSONObject>() {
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
            });
        }

    }

    /**
     * Created on the first connectService and set to null by unbindService.
     */
    private ServiceConnection mConnection;

    /**
     * Binds only while no service reference is held. BIND_AUTO_CREATE creates the service if it
     * isn't running, and the reference arrives later in onServiceConnected.
     */
    private void connectService(){

        if(mConnection==null) {
            Logg.m("mConnection created");
            mConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    BackgroundService.LocalBinder binder = (BackgroundService.LocalBinder) service;
                    mBackgroundService = binder.getService();
                    mBound = true;
                    Logg.m("service connected");
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    mBound = false;
                    Logg.m("service disconnected");
                }
            };
        }
        if(mBackgroundService==null) {
            Logg.m("bindService started");
            Intent intent = new Intent(this, BackgroundService.class);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public BackgroundService getService() {
        return mBackgroundService;
    }

    @Override
    public void onUserAlarmChanged() {
        // Needs a bound service. It reschedules the next alarm from the changed settings and saves
        // the data.
        mBackgroundService.setNextAlarm();
        HealthApplication.savePersistentData();

    }


    /*-----------------------------
    RUNTIME PERMISSIONS
    -------------------------------*/


    @Override
    public boolean checkPermission(String permission){
        // Returns the current grant state. When it is false, a request is started whose answer
        // arrives asynchronously, so false doesn't mean the permission was refused.
        boolean isGranted=true;
        if(getActivity().checkCallingOrSelfPermission(permission)!= PackageManager.PERMISSION_GRANTED){
            isGranted=false;
            requestPermission(permission);
        }
        return isGranted;
    }

    private void requestPermission(final String permission){

        // Stays -1 for permissions outside the list below, which leaves commentString null.
        int comment=-1;
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            // Provide an additional rationale to the user. This would happen if the user denied the
            // request previously, but didn't check the "Don't ask again" checkbox.
            switch (permission){
                // Maps each permission to a message code. Codes 1 and 2 (the storage permissions)
                // share one message.
                case Manifest.permission.ACCESS_FINE_LOCATION : comment = 0; break;
                case Manifest.permission.WRITE_EXTERNAL_STORAGE : comment = 2; break;
                case Manifest.permission.READ_EXTERNAL_STORAGE : comment = 1; break;
                case Manifest.permission.INTERNET : comment = 3; break;
                case Manifest.permission.RECEIVE_BOOT_COMPLETED : comment = 4; break;
            }

            String commentString=null;
            switch (comment){
                case 0 : commentString="A fittességi felméréshez szükséges a GPS hozzáférés!"; break;
                case 1 :
                case 2 : commentString = "A program használatához szükséges az adatokat a háttértárra menteni!"; break;
                case 3 : commentString = "A program használatához szükséges az internet-elérés!"; break;
                case 4 : commentString = "A program automatikus emlékeztetőjéhez szükséges az boot-kori indítás!"; break;
            }

            // The indefinite snackbar stays until its action is tapped; only then is the
            // permission requested, with request code 0.
            Snackbar.make(rootView,commentString, Snackbar.LENGTH_INDEFINITE)
                    .setAction("ok", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, 0);
                        }
                    }).show();
        } else {

            // The permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this, new String[]{permission}, 0);
        }
    }

}
