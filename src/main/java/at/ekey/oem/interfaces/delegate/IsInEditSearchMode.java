package at.ekey.oem.interfaces.delegate;

/**
 * Told by a page whose search field is in use, so the screen holding it can lock its paging and
 * navigation while the user types.
 */
public interface IsInEditSearchMode {

    /**
     * The search field got the focus.
     */
    void isInEditSearchMode();

    /**
     * The search field was left.
     */
    void isNotInEditSearchMode();
}
