/*
 * Declares the persistence contract for Placement, adding one raw-list lookup keyed by product id
 * and emblem id.
 */
package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDPlacement extends obvatia.dal.IPersistenceDelegate<obvatia.bl.garment.Placement>
{
	public ArrayList getAvailableEmblemPlacement(long productId, long emblemId) throws ServerArchipelException;
}
