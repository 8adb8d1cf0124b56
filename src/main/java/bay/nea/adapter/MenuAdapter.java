/*
 * Renders the navigation menu and gives the selected row a highlight background. The selection is
 * the position held in selectedItem. It is set by the constructor, by setSelectedItem, or by a row
 * click, and every change redraws all rows through notifyDataSetChanged. Clicks are forwarded to
 * the HealthController given to setMenuClickListener. An EXIT item is reported but does not move
 * the highlight.
 */
package bay.nea.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bay.nea.Logg;
import bay.nea.R;
import bay.nea.data.MenuItem;
import bay.nea.interfaces.HealthController;

import java.util.List;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {

    private final LayoutInflater layoutInflater;

    private List<MenuItem> menuData;
    private HealthController mClickListener;
    /**
     * A position in menuData. A value that matches no position, such as -1, leaves every row
     * unhighlighted.
     */
    private int selectedItem;

    private Context mContext;

    public interface MenuClickListener {
        void onMenuClicked(MenuItem menuItem);
    }

    public MenuAdapter(Context context, List<MenuItem> data, int selectedItem) {
        mContext = context;
        this.selectedItem = selectedItem;
        layoutInflater = LayoutInflater.from(context);
        menuData = data;
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {
        View view = layoutInflater.inflate(R.layout.menu_item, parent, false);
        return new MenuViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MenuViewHolder h, int position) {
        MenuItem mi = menuData.get(position);
        // The click handler reads the item back from this tag, so clicks always use the item most
        // recently bound to the row.
        h.root.setTag(mi);
        h.iconView.setImageResource(mi.getIcon());
        h.textView.setText(mi.getTitle());
        if (selectedItem == position) {
            h.root.setBackgroundColor(mContext.getResources().getColor(R.color.menu_selector));
        } else {
            h.root.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
        }
    }

    public void setSelectedItem(int item) {
        selectedItem = item;
        notifyDataSetChanged();
        Logg.m("menu seleced: " + item);
    }

    @Override
    public int getItemCount() {
        return menuData.size();
    }

    public void setMenuClickListener(HealthController callback){
        this.mClickListener = callback;
    }

    class MenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final View root;
        final ImageView iconView;
        final TextView textView;

        public MenuViewHolder(View itemView) {
            super(itemView);

            root = itemView;
            // The listener is attached once per holder rather than on every bind. It still works
            // after recycling because the item comes from the tag.
            root.setOnClickListener(this);

            iconView = (ImageView) itemView.findViewById(R.id.menu_icon);
            textView = (TextView) itemView.findViewById(R.id.menu_text);
        }

        @Override
        public void onClick(View v) {
            // Without a controller, a click changes neither the selection nor the highlight.
            if (mClickListener == null) return;
            mClickListener.onMenuClicked((MenuItem) v.getTag());
            if (!((MenuItem) v.getTag()).getType().equals(MenuItem.Menu.EXIT)){
                // indexOf matches by equals, so with duplicate items the first match is
                // highlighted. An item not found gives -1, which clears the highlight.
                selectedItem = menuData.indexOf(v.getTag());
            }
            notifyDataSetChanged();
        }
    }

    public int getSelectedItemNumber() {
        return selectedItem;
    }
}
