/*
 * Child persistence contract (IPDPOChild) for AppServerClusterContent, adding two lookups that
 * start from an application server.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.AppServerClusterContent;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence of the app server cluster content records.
 */
public interface IPDAppServerClusterContent extends IPDPOChild<AppServerClusterContent> {

	/**
	 * Takes the ApplicationServer object itself, not an ID, and returns the cluster ID as a long.
	 */
	public long getClusterIDForAppServer(ApplicationServer appServer) throws ServerArchipelException;

	/**
	 * Filters by the numeric application server ID and returns a typed list of content records.
	 */
	public ArrayList<AppServerClusterContent> getAllAppServerClusterContentByAppServerID(long appServerID) throws ServerArchipelException;

}
