/*
 * Holds a report server's link to its ReportServerCluster, which is its only field of its own.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * Report server as loaded and stored by its persistence delegate.
 */
public class ReportServer extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Setting this does not add the server to the cluster's server list.
	 */
	private ReportServerCluster reportServerCluster;

	public ReportServer() {
		super();
	}

	public ReportServer(long id) {
		super(id);
	}

	public ReportServerCluster getReportServerCluster() {
		return reportServerCluster;
	}

	public void setReportServerCluster(ReportServerCluster reportServerCluster) {
		this.reportServerCluster = reportServerCluster;
	}

}
