/*
 * Mutable bean linking a schedule ID to a department ID and a consumption point ID, with no logic
 * of its own. All three keys are primitive longs, so a value never set reads back as 0 rather than
 * null.
 */
package obvatia.dto.la;

import java.io.Serializable;

/**
 * LA replenishment schedule dept data exchanged with the Linen Assistant app.
 */
public class LAReplenishmentScheduleDeptDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long replenishmentScheduleID;
	private long departmentID;
	private long consumptionPointID;

	public LAReplenishmentScheduleDeptDTO() {
	}

	public long getReplenishmentScheduleID() {
		return replenishmentScheduleID;
	}

	public void setReplenishmentScheduleID(long replenishmentScheduleID) {
		this.replenishmentScheduleID = replenishmentScheduleID;
	}

	public long getDepartmentID() {
		return departmentID;
	}

	public void setDepartmentID(long departmentID) {
		this.departmentID = departmentID;
	}

	public long getConsumptionPointID() {
		return consumptionPointID;
	}

	public void setConsumptionPointID(long consumptionPointID) {
		this.consumptionPointID = consumptionPointID;
	}
}
