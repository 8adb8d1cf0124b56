/*
 * Calls a fragment makes on its host: show the first fragment, set titles, and set the drawer and
 * home-button mode.
 */
package bay.nea.interfaces;

public interface FragmentController {
    void startInitFragment();
    void setActivityTitle(String title);
    void setActivitySubTitle(String subTitle);
    void setDrawerDisabled(boolean disabled);
    void setHomeAsBack(boolean homeAsBack);
}
