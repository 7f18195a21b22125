/*
 * Groups application servers into a cluster with one master and an int type;
 * ApplicationAccessMgr.tryToBecomeMaster loads it, checks the master and stores it again with a
 * new master.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

import java.util.ArrayList;

/**
 * App server cluster as loaded and stored by its persistence delegate.
 */
public class AppServerCluster extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty list, so the getter returns a non-null list unless a null is set.
	 */
	private ArrayList allApplicationServers = new ArrayList();
	/**
	 * Null, or an ID of zero or less, counts as no master, and tryToBecomeMaster then lets any
	 * server take over.
	 */
	private ApplicationServer masterApplicationServer;
	private int type;

	public AppServerCluster() {
		super();
	}

	public AppServerCluster(long id) {
		super(id);
	}

	public ArrayList getAllApplicationServers() {
		return allApplicationServers;
	}

	public void setAllApplicationServers(ArrayList allApplicationServers) {
		this.allApplicationServers = allApplicationServers;
	}

	public ApplicationServer getMasterApplicationServer() {
		return masterApplicationServer;
	}

	public void setMasterApplicationServer(ApplicationServer masterApplicationServer) {
		this.masterApplicationServer = masterApplicationServer;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

}
