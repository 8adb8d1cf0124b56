/*
 * Taps a drawer menu entry by title: the title's index in MenuFragment.getMenuItems() is used as
 * the adapter position in menu_recycler_view, and that row is scrolled into view, looked up and
 * clicked.
 */
package bay.nea;

import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;

import bay.nea.data.MenuItem;
import bay.nea.fragment.MenuFragment;

import java.util.List;

import stub.Host;

/** Taps a drawer menu row by its title, as a user would. */
final class MenuTestSupport {
    private MenuTestSupport() {
    }

    static void clickMenu(HealthActivity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.menu_recycler_view);
        List<MenuItem> items = MenuFragment.getMenuItems();
        int position = 0;
        while (!items.get(position).getTitle().equals(title))
            position++;
        // Scrolling comes first because findViewHolderForAdapterPosition only finds bound rows. If
        // no item has the title, the loop above runs off the list and throws.
        list.scrollToPosition(position);
        Host.idle(100);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        assertNotNull("menu row " + title, row);
        row.itemView.performClick();
        Host.idle(500);
    }
}
