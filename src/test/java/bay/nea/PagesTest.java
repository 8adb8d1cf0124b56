/*
 * Robolectric tests of the pages HealthActivity opens after sign-in, driven through the
 * AppTestBase helpers (activity, view, current, dialog, server, controller). Most tests sign in,
 * move around with MenuTestSupport.clickMenu or card clicks, and then check the current fragment,
 * the toolbar, list contents, dialogs, toasts and the server's usage log. listedIds reads the
 * recommended exercise ids from the card tags in adapter order. Some tests edit the shared
 * singletons User.getInstance(), Timer.getInstance() and the HealthApplication image loader
 * directly, then reopen a page so it is rebuilt from the changed state.
 */
package bay.nea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import bay.nea.adapter.MenuAdapter;
import bay.nea.data.Disease;
import bay.nea.data.Exercise;
import bay.nea.data.MenuItem;
import bay.nea.data.User;
import bay.nea.data.json.WalkingTestItem;
import bay.nea.fragment.ExerciseDetailFragment;
import bay.nea.fragment.ExercisesFragment;
import bay.nea.fragment.MenuFragment;
import bay.nea.misc.Timer;
import bay.nea.parser.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stub.Host;

/** Menu, recommended exercises with the timer, detail, forbidden exercises, tips, about. */
public class PagesTest extends AppTestBase {
    /**
     * Package-visible sign-in addresses used by several tests. The matching password is passed
     * separately at each sign-in.
     */
    static final String ANNA = "kovacs.anna@example.com";
    static final String JANOS = "szabo.janos@example.com";

    /**
     * The row at the position must already be bound, which means scrolled into view. Otherwise
     * findViewHolderForAdapterPosition returns null and the cast chain throws.
     */
    private static android.graphics.drawable.Drawable picture(RecyclerView list, int position) {
        return ((ImageView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.exercise_picture)).getDrawable();
    }

    /**
     * Each position is scrolled to before its holder is read, because only bound rows have
     * holders. The Exercise is taken from the item view's tag, so the ids come out in adapter
     * order. At the end the list is scrolled back to 0 so that callers can click position 0
     * afterwards.
     */
    private List<Integer> listedIds() {
        RecyclerView list = view(R.id.exeList);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            Host.idle(50);
            ids.add(((Exercise) list.findViewHolderForAdapterPosition(i).itemView.getTag()).getId());
        }
        list.scrollToPosition(0);
        Host.idle(50);
        return ids;
    }

    @Test
    public void menuOpensEveryPageAndHighlightFollows() {
        signInPastDialogs(ANNA, "anna1234");
        RecyclerView menu = view(R.id.menu_recycler_view);
        List<MenuItem> items = MenuFragment.getMenuItems();
        // The last menu entry is never clicked. The walk goes from the second-to-last entry back
        // to the first, so each click lands on a different entry than the one before.
        for (int i = items.size() - 2; i >= 0; i--) {
            MenuTestSupport.clickMenu(activity, items.get(i).getTitle());
            // Any dialogs a page opens on entry are dismissed one by one until none is left. Only
            // then is the page under them checked.
            while (dialog() != null)
                dialog().dismiss();
            // getClassName yields a Class, which is compared directly with the current fragment's
            // class. The toolbar title and the adapter's selected index must also follow entry i.
            assertEquals(items.get(i).getClassName(), current().getClass());
            assertEquals(items.get(i).getTitle(), ((Toolbar) view(R.id.toolbar_root)).getTitle().toString());
            assertEquals(i, ((MenuAdapter) menu.getAdapter()).getSelectedItemNumber());
        }
    }

    @Test
    public void exercisesOfTheCurrentPeriodsWithSubtitleAndDetail() throws Exception {
        signInPastDialogs(ANNA, "anna1234");
        // depression level 1 from week 4 and osteoporosis level 1 from week 6, by priority then id
        assertEquals(List.of(1, 2, 4, 3, 7, 5), listedIds());
        assertEquals("30 perc, intenzitás: 2, ismétlés: 3", ((Toolbar) view(R.id.toolbar_root)).getSubtitle().toString());

        RecyclerView list = view(R.id.exeList);
        // Position 0 holds exercise 1, the first id asserted above.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Host.idle(500);
        assertTrue(current() instanceof ExerciseDetailFragment);
        assertEquals("Gyors séta", text(R.id.exercise_title));
        assertEquals("Sétáljon tempósan, egyenletes légzéssel.", text(R.id.exercise_description));
        assertEquals(View.VISIBLE, view(R.id.exercise_tips).getVisibility());
        assertEquals(View.GONE, view(R.id.exercise_warning).getVisibility());
        // The picture loads asynchronously, so the test waits until the ImageView holds a
        // BitmapDrawable.
        Host.waitFor(() -> ((ImageView) view(R.id.exercise_picture)).getDrawable() instanceof BitmapDrawable);

        // The sleep is real time so that the stay on the detail page lasts over one second. The
        // usage entry sent on leaving must report a duration of at least 1.
        Thread.sleep(1100);
        activity.onBackPressed();
        Host.idle(500);
        assertTrue(current() instanceof ExercisesFragment);
        // Leaving the detail page results in exactly one usage record on the server, naming
        // exercise 1.
        Host.waitFor(() -> server.getUsageLog().size() == 1);
        assertEquals(1, server.getUsageLog().get(0).optInt("exercise_id"));
        assertTrue(server.getUsageLog().get(0).optInt("duration") >= 1);
    }

    @Test
    public void hypertoniaUserSeesItsLevelAloneAndTheWarning() {
        signInPastDialogs(JANOS, "janos1234");
        assertEquals(List.of(1, 8, 3), listedIds());
        RecyclerView list = view(R.id.exeList);
        // Position 1 of the list 1, 8, 3 is exercise 8. Its detail hides the tips and shows the
        // warning, the opposite of exercise 1 in the previous test.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Host.idle(500);
        assertEquals("Légzőgyakorlat", text(R.id.exercise_title));
        assertEquals(View.GONE, view(R.id.exercise_tips).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.exercise_warning).getVisibility());
    }

    @Test
    public void userWithoutFactorsSeesEmptyPage() {
        // This account yields no exercises, so both the recommended page and the forbidden page
        // show their own empty text.
        signInPastDialogs("nagy.peter@example.com", "peter1234");
        assertTrue(current() instanceof ExercisesFragment);
        assertEquals(activity.getString(R.string.exercises_empty), text(R.id.empty_text));
        MenuTestSupport.clickMenu(activity, "Tiltott Gyakorlatok");
        assertEquals(activity.getString(R.string.empty_forbidden_exercises), text(R.id.empty_text));
    }

    @Test
    public void refreshClearsCachesOrToastsOffline() {
        signInPastDialogs(ANNA, "anna1234");
        RecyclerView list = view(R.id.exeList);
        // Position 5 is the last of the six cards. The wait ensures the image loader has loaded a
        // picture before the refresh.
        list.scrollToPosition(5);
        Host.waitFor(() -> picture(list, 5) instanceof BitmapDrawable);
        // A marker bitmap under key "x" shows whether the refresh empties the memory cache.
        HealthApplication.getImageLoader().getMemoryCache().put("x", android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.exercises_refresh));
        assertNull(HealthApplication.getImageLoader().getMemoryCache().get("x"));
        // the rebind hands cards on to other exercises: one without a picture shows only the placeholder
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            Host.idle(50);
            View card = list.findViewHolderForAdapterPosition(i).itemView;
            // Cards are checked one at a time after scrolling, because only bound rows can be
            // inspected.
            if (((Exercise) card.getTag()).getImageResource().isEmpty())
                assertNull(picture(list, i));
            else
                assertNull(card.findViewById(R.id.exercise_picture).getBackground());
        }
        // With the connection off, the same refresh item gives the connection error toast instead.
        offline();
        shadowOf(activity).clickMenuItem(R.id.exercises_refresh);
        assertEquals(activity.getString(R.string.error_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timerCountsDownInSnackbarAndStops() {
        signInPastDialogs(ANNA, "anna1234");
        // The timer button starts Timer.getInstance(), and its countdown appears in a snackbar on
        // the exercises page.
        view(R.id.fab_timer).performClick();
        Host.idle(2100);
        TextView snackbarText = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("29:57", snackbarText.getText().toString());
        assertTrue(Timer.getInstance().isRunning());
        ((RecyclerView) view(R.id.exeList)).findViewHolderForAdapterPosition(0).itemView.performClick();
        Host.idle(500);
        assertTrue(current() instanceof ExerciseDetailFragment);
        // The detail page shows its own snackbar, found within that fragment's view rather than
        // the activity.
        TextView detailText = current().getView().findViewById(android.support.design.R.id.snackbar_text);
        // the screen goes off and on: the time goes on counting
        String shown = detailText.getText().toString();
        controller.pause().resume();
        Host.idle(2000);
        assertTrue(shown.compareTo(detailText.getText().toString()) > 0);
        activity.onBackPressed();
        Host.idle(500);
        // The snackbar's action stops the timer, and the timer button becomes visible again.
        current().getView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        Host.idle(1000);
        assertFalse(Timer.getInstance().isRunning());
        assertEquals(View.VISIBLE, view(R.id.fab_timer).getVisibility());
    }

    @Test
    public void forbiddenExercisesOfTheUsersLevels() {
        signInPastDialogs(JANOS, "janos1234");
        MenuTestSupport.clickMenu(activity, "Tiltott Gyakorlatok");
        RecyclerView list = view(R.id.recycle_view);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        // The row at position 0 is bound without scrolling, since it is on screen when the page
        // opens.
        assertEquals("Falnak támaszkodva vagy a földön, egyenes törzzsel.", ((TextView) list.findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.exercise_description)).getText().toString());
        Host.waitFor(() -> picture(list, 0) instanceof BitmapDrawable);

        // The picture view's tag holds the image URI, which is used below to look up that image in
        // the memory cache.
        String uri = (String) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.exercise_picture).getTag();

        // the page is left while its pictures load
        MenuTestSupport.clickMenu(activity, "Névjegy");
        // The cache is emptied and the loader paused, so reopening the forbidden page queues its
        // image loads without finishing them. The page is then left before resume, and the test
        // waits until the bitmap for the URI reaches the cache with the page gone. The About page
        // must still show its version afterwards.
        HealthApplication.getImageLoader().clearMemoryCache();
        HealthApplication.getImageLoader().pause();
        MenuTestSupport.clickMenu(activity, "Tiltott Gyakorlatok");
        MenuTestSupport.clickMenu(activity, "Névjegy");
        HealthApplication.getImageLoader().resume();
        Host.waitFor(() -> !MemoryCacheUtils.findCachedBitmapsForImageUri(uri, HealthApplication.getImageLoader().getMemoryCache()).isEmpty());
        Host.idle(100);
        assertEquals("Verzió: 1.0", text(R.id.developer));
    }

    @Test
    public void dailyTipThenWalkingReminderOncePerDay() {
        // signIn rather than signInPastDialogs keeps the sign-in dialogs: first the daily tip,
        // then, after its positive button, the walking reminder.
        signIn(ANNA, "anna1234");
        Host.waitFor(() -> dialog() != null);
        assertEquals("Napi tipp", ((TextView) dialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertTrue(HealthApplication.AppPrefs.getInstance().getOnlineLogin() > 0);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.dialog_monthly_not_executed), dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // The activity is torn down and launched again. On the second launch the first dialog is
        // the walking reminder, not the tip.
        controller.pause().stop().destroy();

        launch();
        Host.waitFor(() -> dialog() != null);
        assertEquals(activity.getString(R.string.dialog_monthly_not_executed), dialogMessage());
    }

    @Test
    public void walkingReminderThirtyDayRule() {
        signInPastDialogs("nagy.peter@example.com", "peter1234");
        // `day` is in seconds (86400). The walking items below take seconds, while
        // setLastWalkingDate is given milliseconds.
        long day = 24 * 3600L;
        long now = System.currentTimeMillis() / 1000;
        User user = User.getInstance();
        user.setLastWalkingDate(System.currentTimeMillis());
        user.getWalkingList().add(new WalkingTestItem(now - 29 * day, 100, 2000, 1100, 120, 24, 40));
        // Calling the listener directly runs the reminder check without opening a dialog first. A
        // walk 29 days old gives no dialog, and one 31 days old gives the fitstate message.
        activity.dialogClickListener.onClick(null, 0);
        assertNull(dialog());
        user.getWalkingList().set(0, new WalkingTestItem(now - 31 * day, 100, 2000, 1100, 120, 24, 40));
        activity.dialogClickListener.onClick(null, 0);
        assertEquals(activity.getString(R.string.dialog_monthly_fitstate), dialogMessage());
    }

    @Test
    public void aboutShowsVersionAndOpensWebPage() {
        signInPastDialogs(ANNA, "anna1234");
        MenuTestSupport.clickMenu(activity, "Névjegy");
        assertEquals("Verzió: 1.0", text(R.id.developer));
        assertEquals("health.example", text(R.id.link));
        view(R.id.pte_logo).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://health.example/", intent.getDataString());
    }

    @Test
    public void exerciseSelectionFollowsLevelsAndWeeks() {
        signInPastDialogs("nagy.peter@example.com", "peter1234");
        long now = System.currentTimeMillis() / 1000;
        long week = 7 * 24 * 3600L;
        // This is the user's live map, so each change takes effect the next time recommended()
        // rebuilds the page.
        HashMap<Disease.Type, Disease.UserLevel> map = User.getInstance().getDiseaseMap();
        // levels of 0 only: all of them, each in its current period
        map.put(Disease.Type.DEPRESSION, new Disease.UserLevel(Disease.getDiseasesMap().get(Disease.Type.DEPRESSION).get(0), now));
        map.put(Disease.Type.INSOMNIA, new Disease.UserLevel(Disease.getDiseasesMap().get(Disease.Type.INSOMNIA).get(0), now));
        assertEquals(List.of(1, 8, 3), recommended());
        // a level above 0: that one alone, in week 2 still its first period
        map.put(Disease.Type.INSOMNIA, new Disease.UserLevel(Disease.getDiseasesMap().get(Disease.Type.INSOMNIA).get(1), now - 2 * week));
        map.put(Disease.Type.DEPRESSION, new Disease.UserLevel(Disease.getDiseasesMap().get(Disease.Type.DEPRESSION).get(1), now - 2 * week));
        assertEquals(List.of(1, 8, 2, 3), recommended());
        // in week 5 the period from week 4; hypertonia above 0 wins over the others
        map.put(Disease.Type.INSOMNIA, new Disease.UserLevel(Disease.getDiseasesMap().get(Disease.Type.INSOMNIA).get(1), now - 5 * week));
        map.remove(Disease.Type.DEPRESSION);
        assertEquals(List.of(1, 8, 3, 7), recommended());
        // Hypertonia at level index 3, starting now, is added to the insomnia entry from week 5.
        map.put(Disease.Type.HYPERTONIA, new Disease.UserLevel(Disease.getDiseasesMap().get(Disease.Type.HYPERTONIA).get(3), now));
        assertEquals(List.of(8), recommended());
    }

    @Test
    public void periodWithoutExercisesIsRead() throws Exception {
        // The single period has no "exercises" key. It must parse to an empty array, not fail.
        JSONObject catalogue = new JSONObject("{\"diseases\":[{\"type\":\"INSOMNIA\",\"description\":\"-\",\"periods\":"
                + "[{\"week_from\":0,\"duration\":10,\"repeating\":1,\"intensity\":1}]}]}");
        Disease.Level level = JsonParser.parseJsonStringToDiseases(catalogue).get(Disease.Type.INSOMNIA).get(0);
        assertEquals(0, level.getPeriods().get(0).getExercises().length);
    }

    /**
     * The test goes through the About page first, so the recommended page is created again and
     * reads the current user state.
     */
    private List<Integer> recommended() {
        MenuTestSupport.clickMenu(activity, "Névjegy");
        MenuTestSupport.clickMenu(activity, "Javasolt Gyakorlatok");
        return listedIds();
    }
}
