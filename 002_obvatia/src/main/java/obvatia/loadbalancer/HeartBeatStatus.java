package obvatia.loadbalancer;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Content of a heart beat: the plant processes running on the server and whether it asks the
 * master to re-read the plant process list.
 */
public class HeartBeatStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ArrayList<PlantProcessStatus> plantProcessStatuses;
    private final boolean plantProcessListNeedsRefresh;

    public HeartBeatStatus(ArrayList<PlantProcessStatus> plantProcessStatuses, boolean plantProcessListNeedsRefresh) {
        // The list is stored as given, not copied; the declared ArrayList type is Serializable, so
        // the list travels with the heart beat.
        this.plantProcessStatuses = plantProcessStatuses;
        this.plantProcessListNeedsRefresh = plantProcessListNeedsRefresh;
    }

    public ArrayList<PlantProcessStatus> getPlantProcessStatuses() {
        return plantProcessStatuses;
    }

    public boolean isPlantProcessListNeedsRefresh() {
        return plantProcessListNeedsRefresh;
    }
}
