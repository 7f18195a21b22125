package obvatia.dto.loadbalancer;

import java.io.Serializable;

/**
 * Result of a failover master check: whether the master is still active and the plant process list
 * must be refreshed.
 */
public class ProcessUpdateForFailoverMasterDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both flags start false, so a new instance reports the master as not active and no refresh
	 * needed until set.
	 */
	private boolean masterStillActive;
	private boolean refreshPlantProcessList;

	public ProcessUpdateForFailoverMasterDTO() {
	}

	public boolean isMasterStillActive() {
		return masterStillActive;
	}

	public void setMasterStillActive(boolean masterStillActive) {
		this.masterStillActive = masterStillActive;
	}

	public boolean isRefreshPlantProcessList() {
		return refreshPlantProcessList;
	}

	public void setRefreshPlantProcessList(boolean refreshPlantProcessList) {
		this.refreshPlantProcessList = refreshPlantProcessList;
	}
}
