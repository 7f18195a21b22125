package obvatia.loadbalancer;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A plant process running on a server and the last time it was seen alive there, as reported in
 * the server's heart beat.
 */
public class PlantProcessStatus implements Serializable {

    /**
     * Heart beats travel between servers, so the plant process held here must serialize too.
     */
    private static final long serialVersionUID = 1L;

    private final IPlantProcess plantProcess;
    private final Timestamp lastUpdatedTimestamp;

    public PlantProcessStatus(IPlantProcess plantProcess, Timestamp lastUpdatedTimestamp) {
        this.plantProcess = plantProcess;
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
    }

    public IPlantProcess getPlantProcess() {
        return plantProcess;
    }

    public Timestamp getLastUpdatedTimestamp() {
        return lastUpdatedTimestamp;
    }
}
