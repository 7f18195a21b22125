/*
 * Declares persistence for invoice jobs: a list for combo boxes chosen by SelectionCriteria, and
 * two lookups that each return an invoice frequency ID, one from a business unit ID and one from a
 * cluster ID. It also returns the typed job schedules to process for a given date.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceJob;
import obvatia.bl.billing.InvoiceJobSchedule;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Persistence contract for InvoiceJob
 */
public interface IPDInvoiceJob extends IPersistenceDelegate<InvoiceJob> {

    public ArrayList getCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException;

    public long getInvoiceFrequencyID(long buID) throws ServerArchipelException;

    public long getInvoiceFrequencyFromCluster(long clusterID) throws ServerArchipelException;

    /**
     * The parameter is written as java.sql.Date in full, but it is the same type as the imported
     * Date.
     */
    public ArrayList<InvoiceJobSchedule> getInvoiceJobScheduleForProcess(java.sql.Date sysdate) throws ServerArchipelException;

}
