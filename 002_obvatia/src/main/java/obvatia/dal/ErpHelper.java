/*
 * Marks ERP transfer rows as processed and records a log entry for them, building the SQL from a
 * table name passed in by the caller. The new status is normally 1, but -1 for ERP_I_CUSTOMER when
 * the database code matches the SMG customer code. The log row goes into the table of the same
 * name suffixed with _LOG, e.g. ERP_I_ORDER_LOG, with transfer and process status 0.
 */
package obvatia.dal;

import obvatia.bl.customer.CustomerCode;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class ErpHelper {

    protected int getTransferStatusForUpdate(String tableName) {
        int transferStatus = 1;
        if ("ERP_I_CUSTOMER".equals(tableName) && CustomerCode.SMG.getCode().equals(AppServer.getInstance().getDatabaseCode())) {
            transferStatus = -1;
        }
        return transferStatus;
    }

    public void updateTransferStatusGeneric(String tableName, long transferId, String logText) throws ServerArchipelException {
        String sqlStatement;

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            sqlStatement = new StringBuilder(" UPDATE ").append(tableName)
                    .append(" SET transfer_status  = ? WHERE transfer_id = ? ").toString();
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setInt(idx++, getTransferStatusForUpdate(tableName));
            stmt.setLong(idx++, transferId);
            stmt.executeUpdate();
            // The update statement is closed before the variable is reused for the insert; finally
            // only closes the last statement.
            stmt.close();

            sqlStatement = new StringBuilder(" INSERT INTO ").append(tableName)
                    .append("_LOG (TRANSFER_ID, TRANSFER_STATUS, TEXT, PROCESS_STATUS) VALUES (?, 0, ?, 0) ").toString();
            stmt = con.prepareStatement(sqlStatement);
            idx = 1;
            stmt.setLong(idx++, transferId);
            stmt.setString(idx++, logText);
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
}
