/*
 * Declares data access for LTXSortingDeviceMessage records, held as children through IPDPOChild,
 * with two lookups per workstation.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.LTXSortingDeviceMessage;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Data access for LTXSortingDeviceMessage, implemented by PDLTXSortingDeviceMessage.
 */
public interface IPDLTXSortingDeviceMessage extends IPDPOChild<LTXSortingDeviceMessage> {

	public ArrayList<LTXSortingDeviceMessage> getCommandForMovingDevice(long workstationID) throws ServerArchipelException;

	/**
	 * Takes an int message type and a raw ArrayList of actions.
	 */
	public ArrayList<LTXSortingDeviceMessage> getCommandsForDevice(long workstationID, int messagetype, ArrayList actionList) throws ServerArchipelException;
}
