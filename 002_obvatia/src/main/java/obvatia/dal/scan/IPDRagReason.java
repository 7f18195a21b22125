/*
 * Declares lookups for RagReason on top of IPersistenceDelegate<RagReason>: a fixed reason for the
 * import shuttle process, and one by String code.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.RagReason;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

public interface IPDRagReason extends IPersistenceDelegate<RagReason> {
     public
    RagReason getRagReasonForImportShuttleProcess() throws ServerArchipelException;
     RagReason getRagReasonForCode(String code) throws ServerArchipelException;
}
