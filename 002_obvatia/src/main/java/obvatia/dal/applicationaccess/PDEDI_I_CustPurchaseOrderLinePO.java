/*
 * Loads lines from EDI_I_CUSTPURCHASEORDERLINE into EDI_I_CustPurchaseOrderLinePO objects,
 * optionally limited to one transfer id. Reading happens only in getCollection; the create,
 * loadInfo and store overrides execute no SQL.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.EDI_I_CustPurchaseOrderLinePO;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Datenbankschicht für {@link EDI_I_CustPurchaseOrderLinePO}.
 */
@Repository
public final class PDEDI_I_CustPurchaseOrderLinePO extends
        obvatia.dal.PersistenceDelegate<obvatia.bl.applicationaccess.EDI_I_CustPurchaseOrderLinePO> implements
        IPDEDI_I_CustPurchaseOrderLinePO {

    /*
     * Zu ueberschreibende Funktionen
     */
    /**
     * Liste mit Entitäten wird zurück gegeben
     *
     * @param sc
     *            ist Selection-Criteria
     * @return ArrayList mit Entitäten
     * @throws ServerArchipelException
     */
    public ArrayList<EDI_I_CustPurchaseOrderLinePO> getCollection(final SelectionCriteria sc)
            throws ServerArchipelException {

        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<EDI_I_CustPurchaseOrderLinePO> al = null;

        // -1 marks "no filter"; the id is bound only when it is positive.
        long transferID = -1;

        // Liste erzeugen
        al = new ArrayList<EDI_I_CustPurchaseOrderLinePO>();

        try {

            // Build SELECT statement inklusive WHERE-CLAUSE

            String sqlStatement = "select EDIL.TRANSFER_ID," + "\r\n"
                    + "       EDIL.TRANSFER_STATUS," + "\r\n"
                    + "       EDIL.PURCHASEORDERLINENUMBER," + "\r\n"
                    + "       EDIL.PROCESS_STATUS," + "\r\n" + "       EDIL.TEXT" + "\r\n"
                    + "  from EDI_I_CUSTPURCHASEORDERLINE EDIL" + "\r\n" + " where 1=1";

            // The line breaks in the SQL only format it; "where 1=1" lets filters be appended with
            // "and".
            SelectionCriteria.ConditionObject co = null;

                // getAndRemoveCondition consumes the TRANSFER_ID condition from sc, and any other
                // conditions are ignored. sc must not be null, and the value must be a Long, or
                // the cast fails and the handler receives the exception.
                if ((co = sc.getAndRemoveCondition("TRANSFER_ID")) != null) {
                    sqlStatement += " and EDIL.TRANSFER_ID = ? ";
                    transferID = (Long) co.value;
                }

            // PreparedStatement

            stmt = con.prepareStatement(sqlStatement);

            if (transferID > 0)
                stmt.setLong(1, transferID);

            // Daten holen
            rs = stmt.executeQuery();

            int index;
            // The list is recreated with the fetch size as a capacity hint.
            al = new ArrayList<EDI_I_CustPurchaseOrderLinePO>(rs.getFetchSize());

            while (rs.next()) {
                index = 1;

                // The entity id stays -1; the row identity is carried by transfer_id and the line
                // number instead.
                final EDI_I_CustPurchaseOrderLinePO edi_I_CustPurchaseOrderLinePO = new EDI_I_CustPurchaseOrderLinePO(
                        -1);

                // Positions follow the select list: 1 transfer id, 2 transfer status, 3 line
                // number, 4 process status, 5 text.
                edi_I_CustPurchaseOrderLinePO.setTransfer_id(rs.getLong(index++));

                edi_I_CustPurchaseOrderLinePO.setTransfer_status(rs.getInt(index++));

                edi_I_CustPurchaseOrderLinePO.setPurchaseorderlinenumber(rs.getLong(index++));

                edi_I_CustPurchaseOrderLinePO.setProcess_status(rs.getInt(index++));

                edi_I_CustPurchaseOrderLinePO.setText(rs.getString(index++));

                al.add(edi_I_CustPurchaseOrderLinePO);

            }

        } catch (Exception e) {
            // If the handler returns, the caller receives whatever rows were read before the
            // failure.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Cleanup
            DbUtils.close(rs, stmt);

        }
        return al;
    }

    @Override
    public long create(PreparedStatement stmt, EDI_I_CustPurchaseOrderLinePO obj, long sysUserID)
            throws Exception {
        return 0;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, EDI_I_CustPurchaseOrderLinePO obj) throws Exception {

    }

    @Override
    public void store(PreparedStatement stmt, EDI_I_CustPurchaseOrderLinePO obj, long sysUserID)
            throws Exception {

    }

}
