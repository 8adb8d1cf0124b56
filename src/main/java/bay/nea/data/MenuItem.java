/*
 * Holds one navigation menu entry: its kind, icon, title and the PageFragment subclass shown when
 * it is chosen. All fields are final and set once by the constructor.
 */
package bay.nea.data;

import bay.nea.fragment.PageFragment;

/**
 * Menu item constructor object
 *
 */
public class MenuItem {
    final Menu type;
    final String title;    
    final int icon;
    /**
     * The fragment class to open for this entry, not an instance of it.
     */
    final Class<? extends PageFragment> className;

    public enum Menu
    {
    	EXECRCISE, FORBIDDEN, FACTORS, ABOUT, PROFILE, STATISTICS, SCHEDULE, WALKING, EXIT
    }

    public Menu getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public Class<? extends PageFragment> getClassName() {
        return className;
    }
    
    public MenuItem(Menu type, int icon, String title, Class<? extends PageFragment> className) {
        this.type = type;
        this.icon = icon;
        this.title = title;
        this.className = className;
    }
}
