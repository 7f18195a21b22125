package obvatia.callback.server;

import obvatia.forms.PlantProcessUI;

import java.io.Serializable;

/**
 * A change of the running plant processes sent to the server window: the execution and whether
 * it was added, updated (ended, status) or removed.
 */
public class PlantProcessSrv implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Change codes; any other value makes isAdded, isUpdated and isRemoved all false.
     */
    public static final int ADDED = 1;
    public static final int UPDATED = 2;
    public static final int REMOVED = 3;

    /**
     * Both fields are final, so a change event can't be altered after it is queued.
     */
    private final PlantProcessUI plantProcessUI;
    private final int change;

    public PlantProcessSrv(PlantProcessUI plantProcessUI, int change) {
        this.plantProcessUI = plantProcessUI;
        this.change = change;
    }

    public PlantProcessUI getPlantProcessUI() {
        return plantProcessUI;
    }

    /**
     * Exactly one of the three checks is true for the codes 1 to 3.
     */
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
