/*
 * Persistence delegate for LabelPrinter with lookups by plant and workstation or by workstation
 * alone. It also lists all printers of a plant as an untyped ArrayList and offers an existence
 * test driven by SelectionCriteria.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

public interface IPDLabelPrinter extends IPersistenceDelegate<LabelPrinter> {
    LabelPrinter getConfiguredLabelPrinter(long plantId, long workStationId) throws ServerArchipelException;

    /**
     * Answers only yes or no; to get the printers themselves, callers need one of the other
     * lookups.
     */
    boolean isAnyLabelPrinterDefined(SelectionCriteria selectionCriteria) throws ServerArchipelException;

    LabelPrinter getCurrentLabelPrinter(long workStationId) throws ServerArchipelException;

    ArrayList getAllLabelPrintersForPlant(long plantId) throws ServerArchipelException;
}
