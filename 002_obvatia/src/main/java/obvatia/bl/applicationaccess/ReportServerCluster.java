/*
 * Groups report servers under one report type, with a description, active and default flags, and a
 * list of connected dialogs. Both lists are raw ArrayLists that start empty and are handed out as
 * live references.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

import java.util.ArrayList;

/**
 * Report server cluster as loaded and stored by its persistence delegate.
 */
public class ReportServerCluster extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty, so a new cluster never returns null from the getter unless null is passed to
	 * the setter. Callers get the live list, so adding to it changes the cluster.
	 */
	private ArrayList allReportServers = new ArrayList();
	private String description;
	/**
	 * Like the server list, this is a live, untyped list, and the class does not check the type of
	 * its elements.
	 */
	private ArrayList dialogsConnected = new ArrayList();
	private int reportType;
	private boolean active;
	/**
	 * Nothing in this class makes sure that only one cluster is the default.
	 */
	private boolean defaultServerCluster;

	public ReportServerCluster() {
		super();
	}

	public ReportServerCluster(long id) {
		super(id);
	}

	public ArrayList getAllReportServers() {
		return allReportServers;
	}

	public void setAllReportServers(ArrayList allReportServers) {
		this.allReportServers = allReportServers;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ArrayList getDialogsConnected() {
		return dialogsConnected;
	}

	public void setDialogsConnected(ArrayList dialogsConnected) {
		this.dialogsConnected = dialogsConnected;
	}

	public int getReportType() {
		return reportType;
	}

	public void setReportType(int reportType) {
		this.reportType = reportType;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isDefaultServerCluster() {
		return defaultServerCluster;
	}

	public void setDefaultServerCluster(boolean defaultServerCluster) {
		this.defaultServerCluster = defaultServerCluster;
	}

}
