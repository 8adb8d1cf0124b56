/*
 * Checks a cold start without signing in. The splash fragment shows alone at first; after a 3 s
 * idle it is hidden and the login form shows with its fields and button, while the action bar
 * stays hidden.
 */
package bay.nea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import stub.Host;

public class AppStartTest extends AppTestBase {

    @Test
    public void startShowsSplashThenLoginForm() {
        // Builds the activity directly rather than through launch, so nothing is idled before the
        // first checks.
        controller = Robolectric.buildActivity(HealthActivity.class).setup();
        activity = controller.get();
        assertTrue(activity.getApplication() instanceof HealthApplication);
        assertNotNull(fragment("animationfragment"));
        assertFalse(fragment("animationfragment").isHidden());
        assertEquals(null, fragment("loginfragment"));

        Host.idle(3000);
        assertNotNull(fragment("loginfragment"));
        assertTrue(fragment("animationfragment").isHidden());
        assertEquals(View.VISIBLE, view(R.id.email).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.password).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.email_sign_in_button).getVisibility());
        assertFalse(activity.getSupportActionBar().isShowing());
        System.out.println("now: " + System.currentTimeMillis() + " " + new java.util.Date());
    }
}
