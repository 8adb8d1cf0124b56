package bay.nea.interfaces;

import java.util.Observable;

/**
 * Subclasses can notify observers of changes and give the file name they are saved under.
 */
public abstract class PersistObject extends Observable{

    /**
     * Return the filename where to object shall be saved.
     * @return filename.
     */
    public abstract String getFileName();
}
