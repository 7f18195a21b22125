/*
 * Extends an application server record with its membership of a cluster: the cluster, its current
 * status and a change flag. ApplicationAccessMgr.registerApplicationServer returns a server's
 * first such record after copying the server's name, port and key into it and marking it active.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.loadbalancer.IAppServerClusterContent;

/**
 * App server cluster content as loaded and stored by its persistence delegate.
 */
public class AppServerClusterContent extends ApplicationServer implements IAppServerClusterContent, IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' unchanged.
	 */
	private char dbFlag = ' ';

	private int actualStatus;
	/**
	 * Back-reference to the owning cluster; setting it does not add this record to the cluster's
	 * server list.
	 */
	private AppServerCluster appServerCluster;

	public AppServerClusterContent() {
		super();
	}

	public AppServerClusterContent(long id) {
		super(id);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public int getActualStatus() {
		return actualStatus;
	}

	public void setActualStatus(int actualStatus) {
		this.actualStatus = actualStatus;
	}

	public AppServerCluster getAppServerCluster() {
		return appServerCluster;
	}

	public void setAppServerCluster(AppServerCluster appServerCluster) {
		this.appServerCluster = appServerCluster;
	}

}
