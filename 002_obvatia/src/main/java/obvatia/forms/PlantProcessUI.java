package obvatia.forms;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A row of the processes tab of the server window: one execution of a plant process. Status:
 * 0 waiting, 1 in progress, 2 ok, 3 main failed, 4 pre-script failed, 5 post-script failed,
 * 6 ended with errors.
 */
public class PlantProcessUI implements Serializable {

    private static final long serialVersionUID = 1L;

    private long executionId;
    private String plant;
    private String plantProcessDescription;
    private Timestamp startTimestamp;
    private Timestamp endTimestamp;
    /**
     * One of the codes 0 to 6 of the class comment; not checked here.
     */
    private int status;

    public PlantProcessUI(long executionId, String plant, String plantProcessDescription, Timestamp startTimestamp,
            Timestamp endTimestamp, int status) {
        this.executionId = executionId;
        this.plant = plant;
        this.plantProcessDescription = plantProcessDescription;
        this.startTimestamp = startTimestamp;
        this.endTimestamp = endTimestamp;
        this.status = status;
    }

    public long getExecutionId() {
        return executionId;
    }

    public String getPlant() {
        return plant;
    }

    public String getPlantProcessDescription() {
        return plantProcessDescription;
    }

    public Timestamp getStartTimestamp() {
        return startTimestamp;
    }

    public Timestamp getEndTimestamp() {
        return endTimestamp;
    }

    /**
     * End time and status are the only fields that change after construction, so a shown row can
     * be updated in place.
     */
    public void setEndTimestamp(Timestamp endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
