package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.PredefinedReport;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence of the predefined report records.
 */
public interface IPDPredefinedReport extends IPersistenceDelegate<PredefinedReport> {


}
