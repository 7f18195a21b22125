package obvatia.dal.plant;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.springframework.stereotype.Repository;

@Repository
public class PDBusinessUnit extends PersistenceDelegate<BusinessUnit> implements IPDBusinessUnit {

    @Override
    public void createSequence(String sequenceName, String buCode, long minSeqValue, long maxSeqValue)
            throws ServerArchipelException {

        // These stay empty only on the throwing branch. Each accepted name sets the table, number
        // column and business-unit column. Only some set a filter; the others pass an empty
        // string.
        String tableName = "";
        String columnName = "";
        String businessUnitIDcolumnName = "";
        String filter = "";
        if (sequenceName.equals("SEQ_CONSIGNMENT")) {
            tableName = "INVOICEHEADER";
            columnName = "INVOICENUMBER";
            businessUnitIDcolumnName = "invoicebusinessunit_id";
            // The filter text starts with " and ", so the procedure receives it as an extra
            // condition to append.
            filter = " and a.DOCUMENTTYPE=1";
        } else if (sequenceName.equals("SEQ_INVOICE")) {
            tableName = "INVOICEHEADER";
            columnName = "INVOICENUMBER";
            businessUnitIDcolumnName = "invoicebusinessunit_id";
            filter = " and a.DOCUMENTTYPE=1";
        } else if (sequenceName.equals("SEQ_STATEMENT")) {
            tableName = "INVOICEHEADER";
            columnName = "INVOICENUMBER";
            businessUnitIDcolumnName = "invoicebusinessunit_id";
        } else if (sequenceName.equals("SEQ_SOILTICKET")) {
            tableName = "SOILTICKET";
            columnName = "SOILTICKETNUMBER";
            businessUnitIDcolumnName = "processbusinessunit_id";
        } else if (sequenceName.equals("SEQ_DELIVERYNOTE")) {
            tableName = "PACKINGNOTE";
            columnName = "NOTENUMBER";
            businessUnitIDcolumnName = "processbusinessunit_id";
        } else if (sequenceName.equals("SEQ_WEIGHINGTICKET")) {
            tableName = "WEIGHINGTICKET";
            columnName = "TICKETNUMBER";
            businessUnitIDcolumnName = "processbusinessunit_id";
        } else if (sequenceName.equals("SEQ_REMITBATCH")) {
            tableName = "REMITBATCH";
            columnName = "BATCHNUMBER";
            businessUnitIDcolumnName = "businessunit_id";
        } else if (sequenceName.equals("SEQ_CONTACTMGR")) {
            tableName = "CONTACT";
            columnName = "CALLNUMBER";
            businessUnitIDcolumnName = "businessunit_id";
        } else if (sequenceName.equals("SEQ_WORKORDER")) {
            tableName = "WORKORDER";
            columnName = "WORKORDERNUMBER";
            businessUnitIDcolumnName = "businessunit_id";
        } else if (sequenceName.equals("SEQ_PURCHASEORDER")) {
            tableName = "PURCHASEORDERHEADER";
            columnName = "PURCHASEORDERNUMBER";
            businessUnitIDcolumnName = "businessunit_id";
        } else if (sequenceName.equals("SEQ_CLIENTDELNOTE")) {
            tableName = "CLIENTDELIVERYNOTE";
            columnName = "CLIENTDELIVERYNOTENUMBER";
            businessUnitIDcolumnName = "processbusinessunit_id";
        } else if (sequenceName.equals("SEQ_CLIENTINVOICE")) {
            tableName = "INVOICEHEADER";
            columnName = "INVOICENUMBER";
            businessUnitIDcolumnName = "invoicebusinessunit_id";
        } else if (sequenceName.equals("SEQ_PICKLIST")) {
            tableName = "PICKLIST";
            columnName = "PICKLISTNUMBER";
            businessUnitIDcolumnName = "businessunit_id";
        } else if (sequenceName.equals("SEQ_WEBORDER")) {
            tableName = "WEBORDER";
            columnName = "WEBORDERNUMBER";
            businessUnitIDcolumnName = "processingbusinessunit_id";
        } else if (sequenceName.equals("SEQ_WOREFERENCENUMBER")) {
            tableName = "WOREFERENCENUMBER";
            columnName = "REFERENCENUMBER";
            businessUnitIDcolumnName = "businessunit_id";
        } else if (sequenceName.equals("SEQ_EXTPRINTINVOICES")) {
            tableName = "INVOICEHEADER";
            columnName = "EXTERNALPRINTRUN";
            businessUnitIDcolumnName = "invoicebusinessunit_id";
        } else if (sequenceName.equals("SEQ_SHIPMENTLIST")) {
            tableName = "SHIPMENTLIST";
            columnName = "SHIPMENTLISTNUMBER";
            businessUnitIDcolumnName = "SHIPTOBUSINESSUNIT_ID";
        } else if (sequenceName.equals("SEQ_CLEANROOMBATCHNR")) {
            tableName = "CLEANROOMBATCH";
            columnName = "CLEANROOMBATCHNUMBER";
            businessUnitIDcolumnName = "BUSINESSUNIT_ID";
        } else {
            // An unknown name throws before any setting is read or any database work starts. A new
            // sequence needs a branch here and a matching drop in actionsAfterRemovePO.
            throw new ServerArchipelException("Sequence not created! ", "Wrong sequence name: " + sequenceName + " !");
        }

        Connection conn = null; // Connessione al db
        CallableStatement stmt = null;
        long sysUserID = 0;
        boolean settlementActive = false;
        try {
            // If the setting cannot be read, settlement is treated as off and the
            // consignment/invoice overlap check is skipped.
            settlementActive = AppServer.getBooleanSettingValue("SETTLEMENTACTIVE");
        } catch (Exception e1) {
            settlementActive = false;
        }

        try {
            if (settlementActive) {
                MinMax mm;
                if (sequenceName.equals("SEQ_CONSIGNMENT")) {
                    // controllo che il minSeqValue non interferisce con altre sequenze
                    mm = this.getFreeGapSequence("SEQ_INVOICE_" + buCode);
                    if (mm.intersect(minSeqValue, maxSeqValue))
                        throw new ServerArchipelException("\nThe sequence SEQ_CONSIGNMENT_" + buCode +
                                " overlaps with sequence numbers of " +
                                "SEQ_INVOICE" + "_" + buCode, "");
                } else if (sequenceName.equals("SEQ_INVOICE")) {
                    // controllo che il minSeqValue non interferisce con altre sequenze
                    mm = this.getFreeGapSequence("SEQ_CONSIGNMENT_" + buCode);
                    if (mm.intersect(minSeqValue, maxSeqValue))
                        throw new ServerArchipelException("\nThe sequence SEQ_INVOICE_" + buCode +
                                " overlaps with sequence numbers of " +
                                "SEQ_CONSIGNMENT" + "_" + buCode, "");
                }
            }
            // This invoice/client-invoice check runs whatever SETTLEMENTACTIVE says. The
            // consignment/invoice check above runs only when the setting is on. So SEQ_INVOICE can
            // be checked against two other sequences.
            if (sequenceName.equals("SEQ_INVOICE")) {
                // controllo che il minSeqValue non interferisce con altre sequenze
                MinMax mm = this.getFreeGapSequence("SEQ_CLIENTINVOICE_" + buCode);
                if (mm.intersect(minSeqValue, maxSeqValue))
                    throw new ServerArchipelException("\nThe sequence SEQ_INVOICE_" + buCode +
                            " overlaps with sequence numbers of " +
                            "SEQ_CLIENTINVOICE" + "_" + buCode, "");
            } else if (sequenceName.equals("SEQ_CLIENTINVOICE")) {
                // controllo che il minSeqValue non interferisce con altre sequenze
                MinMax mm = this.getFreeGapSequence("SEQ_INVOICE_" + buCode);
                if (mm.intersect(minSeqValue, maxSeqValue))
                    throw new ServerArchipelException("\nThe sequence SEQ_CLIENTINVOICE_" + buCode +
                            " overlaps with sequence numbers of " +
                            "SEQ_INVOICE" + "_" + buCode, "");
            }
            // getParams(9) must match the nine parameters bound below. Adding or removing an
            // argument means changing both.
            String sqlStr = "{call PACK_UTILITIES.CREATENOTESEQUENCE(" + this.getParams(9) + ")} ";
            conn = Transaction.getConnection();
            stmt = conn.prepareCall(sqlStr);
            stmt.setString(1, sequenceName);
            // The second procedure argument is always passed as SQL NULL.
            stmt.setNull(2, Types.VARCHAR);
            stmt.setString(3, tableName);
            stmt.setString(4, columnName);
            // The procedure gets the business-unit code separately. The overlap checks above build
            // the full sequence name as name + "_" + code, e.g. "SEQ_INVOICE_" + "BU1".
            stmt.setString(5, buCode);
            stmt.setLong(6, minSeqValue);
            stmt.setLong(7, maxSeqValue);
            stmt.setString(8, businessUnitIDcolumnName);
            stmt.setString(9, filter);
            stmt.execute();
        } catch (SQLException ex) {
            // SQL errors are logged, then rethrown with the database message as the detail text.
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
            throw new ServerArchipelException("", ex.getMessage());
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Only the statement is closed here. The connection comes from Transaction and is left
            // open.
            DbUtils.close(stmt);
        }
    }

    /**
     * This runs before the row is removed, while its CODE can still be read. The code is kept in a
     * session variable for actionsAfterRemovePO, because the row is gone by then.
     */
    @Override
    protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
        java.sql.Connection con = Transaction.getConnection();
        java.sql.PreparedStatement stmt = null;
        java.sql.ResultSet rs = null;
        try {
            stmt = con.prepareStatement("SELECT CODE FROM BUSINESSUNIT WHERE BUSINESSUNIT_ID = ? ");
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            // If no row matches the id, nothing is stored. The after-remove step then falls back
            // to an empty code.
            if (rs.next()) {
                setSessionVariable("businessUnitCode", rs.getString(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, this.getSession().getSysUserProfile().getName());
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e, this.getSession().getSysUserProfile().getName());
            }
        }
    } // end actionsBeforeRemovePO

    @Override
    protected void actionsAfterRemovePO(long id) throws ServerArchipelException {
        java.sql.Connection con = Transaction.getConnection();
        java.sql.PreparedStatement stmt = null;
        try {
            String sqlStr = "";
            String endStr = "";
            sqlStr = "drop sequence ";
            endStr = "";
            // The empty default gives names like "SEQ_DELIVERYNOTE_" when no code was saved before
            // removal.
            String buCode = getSessionVariable("businessUnitCode", "");
            stmt = con.prepareStatement(sqlStr + "SEQ_DELIVERYNOTE" + "_" + buCode + endStr);
            stmt.executeUpdate();
            // Each statement is closed before the variable is reused. The finally block only
            // closes the last one.
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_CONSIGNMENT" + "_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_WEIGHINGTICKET" + "_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_INVOICE" + "_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_STATEMENT" + "_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_SOILTICKET" + "_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_REMITBATCH" + "_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_CONTACTMGR" + "_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_WORKORDER" + "_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_PURCHASEORDER" + "_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_CLIENTINVOICE" + "_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_PICKLIST" + "_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_WEBORDER" + "_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_WOREFERENCENUMBER" + "_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_EXTPRINTINVOICES" + "_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_SHIPMENTLIST" + "_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
            stmt = con.prepareStatement(sqlStr + "SEQ_CLEANROOMBATCHNR" + "_" + buCode + endStr);
            stmt.executeUpdate();
            stmt.close();
        } catch (SQLException e) { // non da errore
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e, this.getSession().getSysUserProfile().getName());
            }
        }
    } // end actionsAfterRemovePO

    @Override
    public String getDBColumnByProperty(String property) {
        // The returned expressions use the alias B for BUSINESSUNIT and PLANT for the plant table.
        // The queries that use them must define those aliases.
        if (property.equals("code")) {
            return "B.CODE";
        } else if (property.equals("description")) {
            return "B.DESCRIPTION";
        } else if (property.equals("packnotenumberprefix")) {
            return "B.PACKNOTENUMBERPREFIX";
        } else if (property.equals("division")) {
            // Division and region resolve to a description subselect in the session's current
            // language, not to the raw id column.
            return PersistenceDelegate.getCFsDescriptionSubSelect("B.DIVISION_ID", "DIVISION", String.valueOf(this.getSession()
                    .getCurrentLanguage().getID()));
        } else if (property.equals("region")) {
            return PersistenceDelegate.getCFsDescriptionSubSelect("B.REGION_ID", "REGION", String.valueOf(this.getSession()
                    .getCurrentLanguage().getID()));
        } else if (property.equals("plant")) {
            return "PLANT.NAME";
        } else if (property.equals("plantID")) {
            return "B.PLANT_ID";
        } else if (property.equals("orservicingbu")) {
            return "B.orservicingbu";
        } else {
            // Any property not listed here throws, so sorting or filtering on a new property needs
            // a branch.
            throw new IllegalArgumentException("Wrong property : " + property);
        }
    } // end getDBColumnByProperty

    /**
     * Holds a numeric range of an existing sequence, used to reject a new range that overlaps it.
     */
    private class MinMax {
        private double min = 0;
        private double max = 0;
        private boolean isNull = true;

        public MinMax() {

        }

        public MinMax(double minArg, double maxArg) {

            min = minArg;
            max = maxArg;
            isNull = false;
        }

        /**
         * Returns max minus min, e.g. 200 - 100 = 100 for the range 100..200.
         */
        public double getDiff() {
            return (max - min);
        }

        public boolean isNull() {
            return isNull;
        }

        public boolean intersect(long minSeqValue, long maxSeqValue) {
            // A MinMax made with the no-argument constructor is "null" and never overlaps
            // anything, whatever range is asked for.
            if (!isNull()) {
                // The requested range overlaps the stored one when it covers it, or when either
                // end of the request falls inside it. With a stored 100..200, a request of
                // 150..300 or 50..120 overlaps, and 50..99 does not. Both ends are inclusive, so
                // 200..300 overlaps too.
                if ((minSeqValue <= min) && (max <= maxSeqValue) || (minSeqValue >= min && minSeqValue <= max)
                        || (maxSeqValue >= min && maxSeqValue <= max)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    @Override
    public BusinessUnit getFirstBusinessUnitOfPlant(long plantID) throws ServerArchipelException {
        BusinessUnit businessUnit = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // The query orders by businessunit_id, so the "first" unit is the one with the lowest
            // id for the plant.
            String sqlStatement = "select b.businessunit_id, b.code, p.code\n"
                    + "  from businessunit b, plant p\n"
                    + " where b.plant_id = ?\n"
                    + "   and b.plant_id = p.plant_id\n"
                    + " order by b.businessunit_id\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plantID);
            rs = stmt.executeQuery();
            // Only the first row is read. When the plant has no business units, the method returns
            // null.
            if (rs.next()) {
                long id = rs.getLong(1);
                if (!rs.wasNull()) {
                    businessUnit = new BusinessUnit(id);
                    businessUnit.setPlant(new Plant(plantID));
                    businessUnit.setCode(rs.getString(2));
                    // The plant carries only its id and code here; no other plant fields are
                    // loaded.
                    businessUnit.getPlant().setCode(rs.getString(3));
                }
            }
        } catch (Exception e) {
            // Errors go to the handler. If it does not throw, the method returns whatever was
            // built so far, possibly null.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return businessUnit;
    }

}
