package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * Fail over master as loaded and stored by its persistence delegate.
 */
public class FailOverMaster extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The cluster reference is the only own state; it is null until set.
	 */
	private AppServerCluster appServerCluster;

	public FailOverMaster() {
		super();
	}

	public FailOverMaster(long id) {
		super(id);
	}

	public AppServerCluster getAppServerCluster() {
		return appServerCluster;
	}

	public void setAppServerCluster(AppServerCluster appServerCluster) {
		this.appServerCluster = appServerCluster;
	}

}
