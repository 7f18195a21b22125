package obvatia.dal.ors;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ExceptionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCleanroomBatch extends PersistenceDelegate<CleanroomBatch> implements IPDCleanroomBatch {

    /**
     * Finds the customer container of this unique item when it is scanned in but not yet scanned
     * out in a batch whose status is 7 or 8. With several rows, the one with the highest
     * INSCANRECORD_ID wins. No row, a null container and a handled SQL error all return an empty
     * string.
     */
    @Override
    public String getCustomerContainerForOutscanFromContentFromOtherBatch(UniqueItemScanInfo uisi) throws ServerArchipelException {
        String sqlStatement = "select CRBC.CUSTOMERCONTAINER from CLEANROOMBATCHCONTENT CRBC \n"
                + "join CLEANROOMBATCHCUSTOMER CRBCUST on CRBC.CLEANROOMBATCHCUSTOMER_ID = CRBCUST.CLEANROOMBATCHCUSTOMER_ID \n"
                + " join DISTRIBUTIONPOINT_LINK DPL on DPL.DISTRIBUTIONPOINT_LINK_ID = CRBCUST.DISTRIBUTIONPOINT_LINK_ID \n"
                + " join DEPARTMENT_LINK DEPL on DEPL.DEPARTMENT_LINK_ID = DPL.DEPARTMENT_LINK_ID \n"
                + " join CUSTOMER_LINK CUSTL on CUSTL.CUSTOMER_LINK_ID = DEPL.CUSTOMER_LINK_ID \n"
                + " join CLEANROOMBATCH CRB ON CRB.CLEANROOMBATCH_ID  = CRBC.CLEANROOMBATCH_ID \n"
                + " where CUSTL.CUSTOMERNUMBER = ? and CRBC.UNIQUEITEM_ID = ?"
                + " and CRB.BATCHSTATUS in (?,?)"
                + " and CRBC.INSCANRECORD_ID is not null and CRBC.OUTSCANRECORD_ID is null"
                + " order by CRBC.INSCANRECORD_ID DESC";

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = Transaction.getConnection();
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uisi.getCustomerNumber());
            stmt.setLong(2, uisi.getId());
            stmt.setLong(3, 7L);
            stmt.setLong(4, 8L);

            rs = stmt.executeQuery();
            // An empty string, not null, means "no container", so callers need no null check.
            if (!rs.next()) return "";

            return rs.getString(1) == null ? "" : rs.getString(1);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return "";
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Lists the numbers of open, non-repair batches for the packing note's distribution point,
     * delivery date and process business unit. They are joined with ";" in ascending order, e.g.
     * "A1;B2".
     */
    @Override
    public String getOpenCRBforPN(long pnID) throws ServerArchipelException {
        // LISTAGG is an aggregate, so one row comes back even when no batch matches. The value is
        // then null, which is mapped to an empty string below.
        String sqlStatement = "select LISTAGG(CB.CLEANROOMBATCHNUMBER, ';') WITHIN group(order by CB.CLEANROOMBATCHNUMBER) CBLIST"
                + "  from CLEANROOMBATCHCUSTOMER CBC, CLEANROOMBATCH CB, PACKINGNOTE PN"
                + " where CBC.CLEANROOMBATCH_ID = CB.CLEANROOMBATCH_ID "
                + "  and CB.BATCHSTATUS not in (?, ?, ?) and CB.REPAIRBATCH = ? "
                + "  and CBC.DISTRIBUTIONPOINT_LINK_ID = PN.DISTRIBUTIONPOINT_ID "
                + "  and CBC.DELIVERYDATE = PN.DELIVERYDATE and CB.BUSINESSUNIT_ID = PN.PROCESSBUSINESSUNIT_ID and PN.PACKINGNOTE_ID = ?";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Connection con = Transaction.getConnection();
        try {
            stmt = con.prepareStatement(sqlStatement);
            // Statuses 2, 3 and 10 are excluded from the open list. "N" limits the result to
            // non-repair batches.
            stmt.setLong(1, 2L);
            stmt.setLong(2, 3L);
            stmt.setLong(3, 10L);
            stmt.setString(4, "N");
            stmt.setLong(5, pnID);

            rs = stmt.executeQuery();
            if (!rs.next()) return "";

            return rs.getString(1) == null ? "" : rs.getString(1);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return "";
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns true when the batch has at least one customer line whose distribution point falls
     * within the scope chosen by ssUnexpAllowanceCRBOutScan. A SQL error is passed to the handler
     * and yields false.
     */
    @Override
    public boolean validateScanInGarmentInCRBC(UniqueItemScanInfo uisi, long cleanroomBatchID, int ssUnexpAllowanceCRBOutScan)
            throws ServerArchipelException {
        String sqlStatement = new StringBuilder().append("select 1")
                .append("   from CLEANROOMBATCHCUSTOMER CRBC") .append("  \twhere CRBC.CLEANROOMBATCH_ID = ?")
                .append("\t\t\tand CRBC.DISTRIBUTIONPOINT_LINK_ID ")
                .append(getSQLAllowanceCRB(ssUnexpAllowanceCRBOutScan)).toString();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index = 1;
        Connection con = Transaction.getConnection();
        try {
            stmt = con.prepareStatement(sqlStatement);

            index = 1;
            stmt.setLong(index++, cleanroomBatchID); // CLEANROOMBATCH_ID

            // The binds here must stay in step with getSQLAllowanceCRB for the same mode. Adding a
            // case there without adding it here leaves parameters unbound.
            switch (ssUnexpAllowanceCRBOutScan) {
            case 0: { // Exact same Debtor or for an independent company any
                stmt.setLong(index++, uisi.getCustomerID()); // CUSTOMER_ID
                stmt.setLong(index++, uisi.getRelatedCustomerID()); // CUSTOMER_ID
                stmt.setLong(index++, uisi.getCustomerID()); // CUSTOMER_ID
                break;
            }
            case 1: { // only if Customer is same.
                stmt.setLong(index++, uisi.getCustomerID()); // CUSTOMER_ID
                break;
            }
            case 2: { // only if Department is same
                stmt.setLong(index++, uisi.getDepartmentID()); // DEPARTMENT_ID
                break;
            }
            case 3: { // only if DIP same
                stmt.setLong(index++, uisi.getDistributionPointID()); // DIP
                break;
            }
            default:
                break;
            }

            rs = stmt.executeQuery();
            if (rs.next()) {
                return true;
            } else {
                return false;
            }

        } catch (SQLException e) {
            ExceptionHandler.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns true if the batch holds a matching product/finishing/size either as a count line or
     * as a scanned unique item, within the customer scope set by the allowance mode. Count content
     * is checked first; the content table is only queried when that finds nothing.
     */
    @Override
    public boolean validateScanInGarmentInCRBCountContent(UniqueItemScanInfo uisi, long cleanroomBatchID,
            long distributionPointID, int ssUnexpAllowanceCRBOutScan)
                    throws ServerArchipelException {
        String sqlStatement = new StringBuilder().append("select 1")
                .append("   from CLEANROOMBATCHCOUNTCONTENT CBCOUNT ")
                .append("\t\t\tjoin CLEANROOMBATCHCUSTOMER CRBC ")
                .append("\t\t\t\ton CRBC.CLEANROOMBATCHCUSTOMER_ID = CBCOUNT.CLEANROOMBATCHCUSTOMER_ID ")
                .append(" \twhere CBCOUNT.PRODUCT_LINK_ID = ?  ")
                .append("  \tand CBCOUNT.FINISHINGMETHOD_ID = ? ")
                .append("  \t ")
                .append("\tand CBCOUNT.SIZEDEFINITION_LINK_ID = ? ")
                .append("\t\t\tand CRBC.CLEANROOMBATCH_ID = ?")
                .append("\t\t\tand CRBC.DISTRIBUTIONPOINT_LINK_ID ")
                .append(getSQLAllowanceCRB(ssUnexpAllowanceCRBOutScan)).toString();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        int index = 1;
        Connection con = Transaction.getConnection();
        try {
            stmt = con.prepareStatement(sqlStatement);

            index = 1;
            stmt.setLong(index++, uisi.getProductID()); // PRODUCT_LINK_ID
            stmt.setLong(index++, uisi.getFinishingMethodID()); // FINISHINGMETHOD_ID
            stmt.setLong(index++, uisi.getSizeID()); // SIZEDEFINITION_LINK_ID
            stmt.setLong(index++, cleanroomBatchID); // CLEANROOMBATCH_ID

            // Same mode-to-bind mapping as in getSQLAllowanceCRB; placeholders 1 to 4 are already
            // used, so the allowance binds start at index 5.
            switch (ssUnexpAllowanceCRBOutScan) {
            case 0: { // Exact same Debtor or for an independent company any
                stmt.setLong(index++, uisi.getCustomerID()); // CUSTOMER_ID
                stmt.setLong(index++, uisi.getRelatedCustomerID()); // CUSTOMER_ID
                stmt.setLong(index++, uisi.getCustomerID()); // CUSTOMER_ID
                break;
            }
            case 1: { // only if Customer is same.
                stmt.setLong(index++, uisi.getCustomerID()); // CUSTOMER_ID
                break;
            }
            case 2: { // only if Department is same
                stmt.setLong(index++, uisi.getDepartmentID()); // DEPARTMENT_ID
                break;
            }
            case 3: { // only if DIP same
                // A positive distributionPointID from the caller takes precedence; zero or
                // negative falls back to the scanned item's own distribution point.
                stmt.setLong(index++, distributionPointID > 0 ? distributionPointID : uisi.getDistributionPointID()); // DIP
                break;
            }
            default:
                break;
            }

            rs = stmt.executeQuery();
            if (rs.next()) {
                return true;
            } else {
                // Closed here because rs and stmt are reassigned for the second query below. The
                // finally block then only closes the second pair.
                DbUtils.close(rs, stmt); // nothing found in the count content

                // Search CLEANROOMBATCHCONTENT
                sqlStatement = new StringBuilder().append("select 1")
                        .append("   from CLEANROOMBATCHCONTENT  CBC,")
                        .append("       CLEANROOMBATCHCUSTOMER CRBC1,")
                        .append("       UNIQUEITEM             UI")
                        .append(" where CBC.CLEANROOMBATCHCUSTOMER_ID = CRBC1.CLEANROOMBATCHCUSTOMER_ID")
                        .append("   and CBC.UNIQUEITEM_ID = UI.UNIQUEITEM_ID")
                        .append("   and UI.PRODUCT_ID = ?")
                        .append("   and UI.FINISHINGMETHOD_ID = ?")
                        .append("   and UI.SIZEDEFINITION_ID = ?")
                        .append("   and CRBC1.CLEANROOMBATCH_ID = ?")
                        .append("   and CRBC1.DISTRIBUTIONPOINT_LINK_ID ")
                        .append(getSQLAllowanceCRB(ssUnexpAllowanceCRBOutScan)).toString();

                // Index restarts at 1 because this is a fresh statement, with the same bind order
                // as the count query: product, finishing method, size, batch, then the allowance
                // binds.
                index = 1;
                stmt = con.prepareStatement(sqlStatement);

                stmt.setLong(index++, uisi.getProductID()); // PRODUCT_ID
                stmt.setLong(index++, uisi.getFinishingMethodID()); // FINISHINGMETHOD_ID
                stmt.setLong(index++, uisi.getSizeID()); // SIZEDEFINITION_ID
                stmt.setLong(index++, cleanroomBatchID); // CLEANROOMBATCH_ID
                switch (ssUnexpAllowanceCRBOutScan) {
                case 0: { // Exact same Debtor or for an independent company any
                    stmt.setLong(index++, uisi.getCustomerID()); // CUSTOMER_ID
                    stmt.setLong(index++, uisi.getRelatedCustomerID()); // CUSTOMER_ID
                    stmt.setLong(index++, uisi.getCustomerID()); // CUSTOMER_ID
                    break;
                }
                case 1: { // only if Customer is same.
                    stmt.setLong(index++, uisi.getCustomerID()); // CUSTOMER_ID
                    break;
                }
                case 2: { // only if Department is same
                    stmt.setLong(index++, uisi.getDepartmentID()); // DEPARTMENT_ID
                    break;
                }
                case 3: { // only if DIP same
                    // Same precedence as the count query: a positive distributionPointID overrides
                    // the item's own distribution point.
                    stmt.setLong(index++, distributionPointID > 0 ? distributionPointID : uisi.getDistributionPointID()); // DIP
                    break;
                }
                default:
                    break;
                }

                rs = stmt.executeQuery();
                if (rs.next()) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (SQLException e) {
            ExceptionHandler.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Builds the SQL tail that follows "DISTRIBUTIONPOINT_LINK_ID" in the validate queries. The
     * number of "?" it emits must match what the caller binds for the same mode: 3 for mode 0, 1
     * for modes 1, 2 and 3. Any other mode returns an empty string, so the statement ends right
     * after the column name.
     */
    private String getSQLAllowanceCRB(int ssUnexpAllowanceCRBOutScan) {
        String sqlStatementClause = "";
        switch (ssUnexpAllowanceCRBOutScan) {
        // Three placeholders, bound in order as customer, related customer, customer. The third
        // feeds the subquery that looks up that customer's DEBTOR_ID, so a distribution point
        // whose department belongs to the debtor also matches.
        case 0: { // Exact same Debtor or for an independent company any
            sqlStatementClause = "\tin (select DIP.DISTRIBUTIONPOINT_ID"
                    + "\t   from DEPARTMENT DEP, DISTRIBUTIONPOINT DIP"
                    + "\t  where DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID"
                    + "\t    and (DEP.CUSTOMER_ID = ? or DEP.CUSTOMER_ID = ? or DEP.CUSTOMER_ID = (select C.DEBTOR_ID from CUSTOMER C where C.CUSTOMER_ID = ?) ))";

            break;
        }
        case 1: { // only if Customer is same.
            sqlStatementClause = " in (select DIP.DISTRIBUTIONPOINT_ID"
                    + "\t   from DEPARTMENT DEP, DISTRIBUTIONPOINT DIP"
                    + "\t  where DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID"
                    + "\t    and DEP.CUSTOMER_ID = ? )";
            break;
        }
        case 2: { // only if Department is same
            sqlStatementClause = " in "
                    + "\t(select DIP.DISTRIBUTIONPOINT_ID"
                    + "\t   from DISTRIBUTIONPOINT DIP"
                    + "\t  where DIP.DEPARTMENT_ID = ? )";
            break;
        }
        case 3: { // only if DIP same
            // Plain equality against one distribution point id; unlike modes 0 to 2 it needs no
            // subquery.
            sqlStatementClause = "\t= ? ";
            break;
        }
        default:
            break;
        }
        return sqlStatementClause;
    }

    // Rethrows any throwable without declaring it as checked.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
