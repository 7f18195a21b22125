/*
 * Persistence delegate for ReportParam that exposes JDBC-level steps. The caller supplies a
 * Connection to get a sequence value or a PreparedStatement. That statement fits the first
 * parameter of create, together with a ReportParam and a report id. createReportParams takes a
 * whole typed list in one call, and cleanUpReportParam runs either with no argument or for one
 * report id.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

public interface IPDReportParam extends IPersistenceDelegate<ReportParam> {
    /**
     * Declares the broad Exception, unlike the ServerArchipelException used by the higher-level
     * calls.
     */
    long getSequenceNextVal(Connection connection) throws Exception;

    PreparedStatement prepareCreateStatement(Connection connection) throws SQLException;

    long create(PreparedStatement preparedStatement, ReportParam reportParam, long reportId) throws Exception;

    void cleanUpReportParam() throws ServerArchipelException;

    void cleanUpReportParam(long reportId) throws ServerArchipelException;

    ArrayList<ReportParam> loadReportParamsForPrintReportWebService(long reportId) throws ServerArchipelException;

    long createReportParams(ArrayList<ReportParam> reportParams) throws ServerArchipelException;
}
