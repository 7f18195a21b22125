/*
 * Declares the persistence contract for ClientDeliveryNoteLineScan records on top of the generic
 * IPersistenceDelegate. It adds lookups by scan id, the Batch behind an inscan, and the del items
 * of one line scan. Every call can fail with ServerArchipelException.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.ClientDeliveryNoteLineScan;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDClientDeliveryNoteLineScan extends IPersistenceDelegate<ClientDeliveryNoteLineScan> {

    Batch getInscanBatch(long pScanId) throws ServerArchipelException;

    ClientDeliveryNoteLineScan getClientDeliveryNoteLineScan(long pId) throws ServerArchipelException;

    /**
     * Returns a raw ArrayList, so callers must cast each element themselves.
     */
    ArrayList getClientDeliveryNoteLineDelItems(long pLineScanId, boolean includeCancelled) throws ServerArchipelException;

    ClientDeliveryNoteLineScan getClientDeliveryNoteLineScanForSortDeviceScan(long pId) throws ServerArchipelException;
}
