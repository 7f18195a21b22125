/*
 * Declares the persistence contract for AbsLog on top of IPersistenceDelegate<AbsLog>, adding
 * deletion, listing, marking and procedure-call operations keyed by selection criteria, plant IDs
 * or constraint names. Most methods throw ServerArchipelException, but the four constraint and
 * index lookups throw SQLException, so callers need both kinds of handling.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.AbsLog;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;

public interface IPDAbsLog extends IPersistenceDelegate<AbsLog> {

    /**
     * Takes a java.sql.Date, so a caller holding a java.util.Date must convert it first.
     */
    int deleteAbsLog(Date dateFrom, PlantProcess plantProcess) throws ServerArchipelException;

    /**
     * These list methods return a raw ArrayList, so the signature does not fix the element type
     * and callers must cast each element.
     */
    ArrayList getAbsLogMessagesStatistics(SelectionCriteria crit, long plantProcessId) throws ServerArchipelException;

    ArrayList getDynamicCollection(SelectionCriteria crit)throws ServerArchipelException;

    ArrayList getAllERPLogMessages(SelectionCriteria crit) throws ServerArchipelException;

    void markToDeleteERPLogMessage(String issue, long plantId) throws ServerArchipelException;

    boolean callErpProcedure(String issue, long plantId) throws ServerArchipelException;

    void reprocess_ERP_O_tables(String plantCode, long plantId) throws ServerArchipelException;

    String getTableNameFromUserIndexes(String ERPConstraintName) throws SQLException;

    String getColumnNameFromUserIndexes(String localConstraintName) throws SQLException;

    ArrayList<String> getDetailsForConstraintDescriptionLogging(String referencedConstraintName) throws SQLException;

    String getReferencedTableNameForLogging(String referencedConstraintName) throws SQLException;

    void markToDeleteEDILogMessage(String issue, long plantId) throws ServerArchipelException;

    ArrayList getAllEDILogMessages(SelectionCriteria crit) throws ServerArchipelException;

    boolean callEdiProcedure(String sessionID, long plantId) throws ServerArchipelException;
}
