package obvatia.callback.server;

import obvatia.forms.UserUI;

import java.io.Serializable;

/**
 * A change of the connected users sent to the server window: the user and whether it was added,
 * updated (workstation changed) or removed.
 */
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Change codes; any other value makes all three checks false.
     */
    public static final int ADDED = 1;
    public static final int UPDATED = 2;
    public static final int REMOVED = 3;

    /**
     * Final fields: the event stays as created while it waits to be sent.
     */
    private final UserUI userUI;
    private final int change;

    public User(UserUI userUI, int change) {
        this.userUI = userUI;
        this.change = change;
    }

    public UserUI getUserUI() {
        return userUI;
    }

    public boolean isAdded() {
        return change == ADDED;
    }

    public boolean isUpdated() {
        return change == UPDATED;
    }

    public boolean isRemoved() {
        return change == REMOVED;
    }
}
