/*
 * Maintains the link between clients and finishing methods in CLIENTFINISHINGMETHOD, where each
 * row pairs a CLIENT_ID with a FINISHINGMETHOD_ID. As a child persistence delegate it receives its
 * statement texts from the constructor, binds inserts through create, and reads children through
 * loadAll. loadAll joins the link table with FINISHINGMETHOD for code, localized description and
 * flags, then asks a second delegate for each row's sort address. The other queries answer
 * narrower questions: a customer's first client with such links, a client's finishing method IDs,
 * and the finishing methods a client can use for a product today. Each query takes its connection
 * from Transaction and closes its statement and result set itself.
 */
package obvatia.dal.pwb;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.pwb.ClientFinishingMethod;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.garment.PDSortAddressFinishingMethod;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDClientFinishingMethod extends PDPOChild<ClientFinishingMethod> implements IPDClientFinishingMethod {
    
    /**
     * Supplies the sort address that loadAll attaches to every finishing method it reads.
     */
    private PDSortAddressFinishingMethod pdSortAddressFinishingMethod;

    public PDClientFinishingMethod() {
        super(getSQLInsert(), getSQLInsert(), getSQLDelete());
    }

    @Override
    public ArrayList<ClientFinishingMethod> loadAll(final long parentID) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        ArrayList<ClientFinishingMethod> al = null;

        try {
            stmtLoadAll = con.prepareStatement(
                    new StringBuilder("select CFM.FINISHINGMETHOD_ID, ")
                    .append(" FM.CODE, ").append(PDPOChild.getCFsDescriptionSubSelect("CFM.FINISHINGMETHOD_ID", "FINISHINGMETHOD")).append(", ")
                    .append("FM.WASHTYPE, FM.ACTIVE, FM.SYSTEMUSER_ID, CFM.TIMESTAMP ")
                    .append("from CLIENTFINISHINGMETHOD CFM, FINISHINGMETHOD FM ")
                    .append("where CFM.CLIENT_ID = ?")
                    .append(" and ").append("CFM.FINISHINGMETHOD_ID = FM.FINISHINGMETHOD_ID")
                    .toString());
            // The description subselect contributes the first placeholder, so the current language
            // is bound before the client ID.
            stmtLoadAll.setLong(1, getSession().getCurrentLanguage().getID());
            stmtLoadAll.setLong(2, parentID);

            rs = stmtLoadAll.executeQuery();
            al = new ArrayList<ClientFinishingMethod>();

            while (rs.next()) {
                int index = 1;
                // The loaded object takes the finishing method's ID, not a link-row ID; the client
                // is recorded separately through setClientID.
                ClientFinishingMethod cfm = new ClientFinishingMethod(rs.getLong(index++));
                cfm.setClientID(parentID);
                cfm.setCode(rs.getString(index++));
                cfm.addDescription(new DescriptionObject(
                        'X',
                        getSession().getCurrentLanguage(),
                        rs.getString(index++)));
                cfm.setWashType(rs.getInt(index++));
                // Only the exact string "Y" counts as active; null or any other value gives false.
                cfm.setActive("Y".equals(rs.getString(index++)));
                cfm.setSystemUserID(rs.getLong(index++));
                cfm.setTimestamp(rs.getTimestamp(index++));
                // This runs one extra lookup for each row returned.
                cfm.setSortAddress(pdSortAddressFinishingMethod.getSortAddress(cfm.getID()));

                al.add(cfm);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs);
                if (stmtLoadAll != null) {
                    stmtLoadAll.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return al;
    }

    @Override
    public void load(final ClientFinishingMethod po) throws ServerArchipelException {
        throw new UnsupportedOperationException("load not implemented");
    }

    @Override
    public long create(PreparedStatement stmt, long parentID, ClientFinishingMethod po, long sysUserID) throws SQLException {
        final ClientFinishingMethod fm = po;
        // The binding order follows the insert column list: client, finishing method, user, then
        // the current time.
        stmt.setLong(1, parentID);
        stmt.setLong(2, fm.getID());
        stmt.setLong(3, sysUserID);
        stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
        stmt.execute();

        // The link row has no own key, so the finishing method ID is returned as the created ID.
        return fm.getID();
    }

    @Override
    public void store(PreparedStatement stmt, long parentID, ClientFinishingMethod po, long sysUserID) throws SQLException {
    }

    @Override
    public void removeClientFinishingMethod(final long clientID, final long finishingMethodID) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            // The delete matches on both CLIENT_ID and FINISHINGMETHOD_ID, so it removes only one
            // pairing.
            stmt = con.prepareStatement(getSQLDelete());
            stmt.setLong(1, clientID);
            stmt.setLong(2, finishingMethodID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    @Override
    public long getParentID(PersistentObject po) {
        final ClientFinishingMethod cfm = (ClientFinishingMethod) po;
        // The parent of a link row is its client.
        return cfm.getClientID();
    }

    @Override
    public String getErrorMessage(PersistentObject po) {
        final ClientFinishingMethod clientfinishingmethod = (ClientFinishingMethod) po;
        // The label is fixed and does not depend on the object passed in.
        return "Client Finishing Method";
    }

    private static String getSQLInsert() {
        return "insert into CLIENTFINISHINGMETHOD (CLIENT_ID, FINISHINGMETHOD_ID, SYSTEMUSER_ID, TIMESTAMP ) values ( ".concat(getParams(4)).concat(" )");
    }

    private static String getSQLDelete() {
        return "delete from CLIENTFINISHINGMETHOD where CLIENT_ID = ? and FINISHINGMETHOD_ID = ?";
    }

    private static String getLockAndGetUpdateInfo() {
        return "select SYSTEMUSER_ID, TIMESTAMP from CLIENTFINISHINGMETHOD where CLIENT_ID = ? for update ";
    }

    @Override
    public long getClientWithFinishingMethodFilter(final long customerID) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long clientNumber = -1;

        try {
            // The join keeps only clients of the customer that have at least one finishing method,
            // with one result row per link. Ordering by client number lets the first row give the
            // lowest such number.
            String sqlStatement = "  select C.CLIENTNUMBER \n"
                    + "    from CLIENT C, CLIENTFINISHINGMETHOD CFM \n"
                    + "   where C.CLIENT_ID = CFM.CLIENT_ID \n"
                    + "     and C.CUSTOMER_ID = ? \n"
                    + "order by C.CLIENTNUMBER ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();

            // When no client qualifies, the method returns -1.
            if (rs.next()) {
                clientNumber = rs.getLong(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return clientNumber;
    }

    @Override
    public List<Long> getFinishingMethodIDsForClient(final long clientID) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<Long> cfmList = new ArrayList<Long>();

        try {
            // Returns an empty list when the client has no finishing methods.
            String sqlStatement = " select CFM.FINISHINGMETHOD_ID \n"
                    + "  from CLIENTFINISHINGMETHOD CFM \n"
                    + " where CFM.CLIENT_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, clientID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                cfmList.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return cfmList;
    }

    @Override
    public List<FinishingMethod> getFinishingMethodsPerClient(final long customerID, final long idProduct, final long languageID, final long clientID) throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Today's date is bound twice, for the active window dateactive <= today < dateinactive.
        Date today = new java.sql.Date(System.currentTimeMillis());

        try {
            // A method is returned only if the customer's product list offers it for the product
            // within the active window and the client is also linked to it. The results are sorted
            // by the description found for the requested language.
            String sqlStatement = "select fm.finishingmethod_id,fm.code,\n"
                    + "                           (select description  \n"
                    + "                            from finishingmethod_desc  \n"
                    + "                            where finishingmethod_desc.finishingmethod_id = fm.finishingmethod_id and \n"
                    + "                                  finishingmethod_desc.language_id = ?) descr \n"
                    + "                              from productlistpercustomer plpc, finishingmethod fm, clientfinishingmethod cfm\n"
                    + "                            where plpc.product_id = ?\n"
                    + "                            and plpc.customer_id = ?\n"
                    + "                            and plpc.finishingmethod_id = fm.finishingmethod_id\n "
                    + "\t\t\t\t\t\t\t\t\t\t\t\t\t and plpc.dateactive <= ? and plpc.dateinactive>"
                    + "? \n "
                    + "\t\t\t\t\t\t\t\t\t\t\t\t\t and cfm.finishingmethod_id = plpc.finishingmethod_id \n "
                    + "\t\t\t\t\t\t\t\t\t\t\t\t\t and cfm.client_id = ? \n "
                    + "\t\t\t\t\t\t\t\t\t\torder by descr \n";
            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, languageID);
            stmt.setLong(idx++, idProduct);
            stmt.setLong(idx++, customerID);
            stmt.setDate(idx++, today);
            stmt.setDate(idx++, today);
            stmt.setLong(idx++, clientID);
            rs = stmt.executeQuery();
            List<FinishingMethod> productFM = new ArrayList<FinishingMethod>();
            while (rs.next()) {
                FinishingMethod finM = new FinishingMethod(rs.getLong(1));
                finM.setCode(rs.getString(2));
                String description = rs.getString(3);
                // When the requested language has no description, the text is taken from
                // DescriptionObjectPDHelper using the session's language and locale instead.
                if (description == null) {
                    description = DescriptionObjectPDHelper.getDescription("finishingmethod", finM.getID(), getSession().getCurrentLanguage().getID(), getSession().getLocale());
                }
                finM.addDescription(new DescriptionObject('X', null, description));
                productFM.add(finM);
            }
            return productFM;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // If the handler returns instead of throwing, the caller receives null rather than an
            // empty list.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
}
