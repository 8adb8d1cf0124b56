/*
 * Contract for the main host screen, which also receives the application's login callback.
 * Fragments and helpers use it to adjust the screen's chrome (titles, toolbar, drawer, home
 * button). They also reach its Handler, Context and current Fragment through it, and report user
 * actions such as menu clicks, login and registration.
 */
package bay.nea.interfaces;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;

import bay.nea.HealthApplication;
import bay.nea.data.MenuItem;

public interface HealthController extends HealthApplication.OnLoginPerformed{

    void setTitle(String title);

    void setSubTitle(String subTitle);

    boolean checkPermission(String permission);

    void setHomeAsUp(boolean homeAsUp);

    void enableMenuDrawer(boolean enable);

    void showToolbar(boolean show);

    Handler getHandler();

    Fragment getCurrentFragment();

    Context getContext();

    void onMenuClicked(MenuItem item);

    void onStartAnimationFinished();

    void performLogin();

    void openMenu(boolean open, int gravity);

    void showRegisterFragment();
}
