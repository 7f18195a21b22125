package obvatia.dal.pwb;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientLink;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientRentAdjustment;
import obvatia.bl.pwb.ClientResident;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.exceptions.DelPointAlreadyExistsException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDClient extends PersistenceDelegate<Client> implements IPDClient {
    private IPDDeliveryPoint pdDeliveryPoint;
    private IPDDialogFlexFields pdDialogFlexFields;

    /**
     * Placeholders bind in column order: the 26 SET values come first and CLIENT_ID is the 27th
     * and last parameter. Adding a column means shifting every index after it.
     */
    private static String getSQLUpdate() {
        return "update CLIENT set " +
                "CUSTOMER_ID = ?, CLIENTNUMBER = ?, LEGACYCODE = ?, NAME = ?, SEARCHNAME = ?, " +
                "FIRSTNAME = ?, GENDER = ?, EMAIL = ?, " +
                "PHONENUMBER = ?, MOBILEPHONENUMBER = ?, " +
                "FLAG_ID = ?, FLAGSTARTDATE = ?, " +
                "DATEACTIVE = ?, DATEINACTIVE = ?, REMARK = ?, CLIENTTYPE = ?,  " +
                "SYSTEMUSER_ID = ?, TIMESTAMP = ?, presortnumber = ?, " +
                "SHORTCOUNTCODE = ?, PUBLICSERVICENUMBER = ?, budgetclient = ?, " +
                "ALLOWONETIMECHARGE = ?, ALLOWREPAIR = ?, ONETIMECHARGED = ?, " +
                "ADMINNUMBER = ? " +
                " where CLIENT_ID = ? ";
    }

    private static String getSQLInsertResident() {
        // getParams(10) must match the ten listed columns. Change both together or the insert
        // fails on a column/value count mismatch.
        return ("insert into CLIENTRESIDENT (" +
                "CLIENT_ID, LABELNAME, BIRTHDATE, DECEASEDDATE, " +
                "DEPARTMENTROOM_ID, CLIENTCATEGORY_ID, " +
                "SYSTEMUSER_ID, TIMESTAMP, LAUNDRYSERVICESPARTICIPANT, NUMBEROFLOCATIONS " +
                ") values ( ") + getParams(10) + " )";
    }

    private static String getSQLUpdateResident() {
        return "update CLIENTRESIDENT set " +
                "LABELNAME = ?, BIRTHDATE = ?, DECEASEDDATE = ?, " +
                "DEPARTMENTROOM_ID = ?, CLIENTCATEGORY_ID = ?, " +
                "SYSTEMUSER_ID = ?, TIMESTAMP = ? , " +
                "LAUNDRYSERVICESPARTICIPANT = ?, NUMBEROFLOCATIONS = ? " +
                "where CLIENT_ID = ? ";
    }

    private static String getSQLInsertPrivatePerson() {
        // The five placeholders line up with the five columns. CLIENT_ID is shared with the CLIENT
        // row, so this is a subtype row, not a separate entity.
        return ("insert into CLIENTPRIVATEPERSON (" +
                "CLIENT_ID, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID, " +
                "SYSTEMUSER_ID, TIMESTAMP " +
                ") values ( ") + getParams(5) + " )";
    }

    private static String getSQLUpdatePrivatePerson() {
        return "update CLIENTPRIVATEPERSON set " +
                "DISTRIBUTIONPOINT_ID = ?, DELIVERYPOINT_ID = ?, " +
                "SYSTEMUSER_ID = ?, TIMESTAMP = ?  " +
                "where CLIENT_ID = ? ";
    }

    private static String getSQLDelete() {
        return "delete from CLIENT where CLIENT_ID = ? ";
    }

    private static String getLockAndGetUpdateInfo() {
        // FOR UPDATE keeps the CLIENT row locked until the surrounding transaction ends. The
        // returned user and timestamp can then be compared without another writer changing them in
        // between.
        return "select SYSTEMUSER_ID, TIMESTAMP from CLIENT where CLIENT_ID = ? for update ";
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Maps a client property name to the column expression used in the list and search
        // queries. The prefixes C, DR, DIP, F and the lowercase cl, c, dr, ccp, a, cat, ih are
        // table aliases those queries must define. Any name not listed throws
        // IllegalArgumentException.
        if (property.equals("customer")) {
            return "C.CUSTOMER_ID";
        } else if (property.equals("client_ID")) {
            return "C.CLIENT_ID";
        } else if (property.equals("clientNumber")) {
            return "C.CLIENTNUMBER";
        } else if (property.equals("searchName")) {
            return "C.SEARCHNAME";
        } else if (property.equals("name")) {
            return "C.NAME";
        } else if (property.equals("adminNumber")) {
            return "C.ADMINNUMBER";
        } else if (property.equals("departmentRoomNo")) {
            return "DR.ROOMNUMBER";
        } else if (property.equals("crdepartment")) {
            return "DR.DEPARTMENT_ID";
        } else if (property.equals("cppdepartment")) {
            return "DIP.DEPARTMENT_ID";
        } else if (property.equals("departmentRoom")) {
            return "DR.DEPARTMENTROOM_ID";
        } else if (property.equals("dateActive")) {
            return "C.DATEACTIVE";
        } else if (property.equals("dateInactive")) {
            return "C.DATEINACTIVE";
        } else if (property.equals("legacyCode")) {
            return "C.LEGACYCODE";
        } else if (property.equals("firstName")) {
            return "C.FIRSTNAME";
        } else if (property.equals("gender")) {
            return "C.GENDER";
        } else if (property.equals("email")) {
            return "C.EMAIL";
        } else if (property.equals("phoneNumber")) {
            return "C.PHONENUMBER";
        } else if (property.equals("mobilePhoneNumber")) {
            return "C.MOBILEPHONENUMBER";
        } else if (property.equals("flagStartDate")) {
            return "C.FLAGSTARTDATE";
        } else if (property.equals("remark")) {
            return "C.REMARK";
        } else if (property.equals("flag.code")) {
            return "F.CODE";
        } else if (property.equals("presortNumber")) {
            return "C.PRESORTNUMBER";
        } else if (property.equals("residentsWithNoStops")) {
            // Returned unqualified, so the caller must handle this name itself rather than use it
            // as a real column.
            return "residentsWithNoStops";
        } else if (property.equals("SRCH_SEARCHNAME")) {
            return "cl.searchname";
        } else if (property.equals("SRCH_CLIENTNUMBER")) {
            return "cl.clientnumber";
        } else if (property.equals("SRCH_CLIENTNAME")) {
            return "cl.name";
        } else if (property.equals("SRCH_ADMINNUMBER")) {
            return "c.adminnumber";
        } else if (property.equals("SRCH_ROOMNUMBER")) {
            return "dr.roomnumber";
        } else if (property.equals("SRCH_CONTACTPERSON_NAME")) {
            return "ccp.name";
        } else if (property.equals("SRCH_CONTACTPERSON_ZIPCODE")) {
            return "a.zipcode";
        } else if (property.equals("SRCH_CONTACTPERSON_PHONE")) {
            return "ccp.phone";
        } else if (property.equals("SRCH_INVOICECATEGORY")) {
            return "cat.categorycode";
        } else if (property.equals("SRCH_INVOICE_NUMBER")) {
            return "ih.invoicenumber";
        } else if (property.equals("calledForMoveClientItem")) {
            // Maps to an empty string on purpose: the property is accepted but contributes no
            // column.
            return "";
        } else if (property.equals("clientType")) {
            return "c.clienttype";
        }  else if (property.equals("departmentroom_id")) {
            return "DR.DEPARTMENTROOM_ID";
        } else
            throw new IllegalArgumentException("Wrong property : " + property);
    }

    @Override
    protected void actionsAfterCreatePO(Client obj) throws ServerArchipelException {
        Client c = (Client) obj;

        // Contact persons exist only for residents and are stored under the client's own ID.
        if (obj instanceof ClientResident) {
            ClientResident cr = (ClientResident) obj;
            genericStoreAll(cr.getID(), cr.getAllContactPersons());
        }

        genericStoreAll(c.getID(), c.getAllFinishingMethods());
        // The billing info takes the client's ID, so both rows share one key. It must be set
        // before genericCreate inserts it.
        c.getBillingInfo().setID(obj.getID());
        genericCreate(c.getBillingInfo());
        genericStoreAll(c.getID(), c.getAllClientRentAdjustments(), ClientRentAdjustment.class);
        genericStoreAll(c.getID(), c.getAllNoBudgetClients());

        // On create, a non-null list is enough; an empty list still clears any existing flex
        // fields for this client and dialog.
        if (hasFlexFields() && obj.getAllDialogFlexFields() != null) {
            long dialogID = HelperService.getIDByCode("DIALOGS", "CODE", "DIALOG_ID", "Client");
            // Existing flex field rows are deleted first, then every entry is flagged 'I'.
            // Together these make the store below insert a fresh set instead of updating rows that
            // are now gone.
            pdDialogFlexFields.removeAllDialogFlexFields(obj.getID(), dialogID);
            Iterator<DialogFlexFields> it = obj.getAllDialogFlexFields().iterator();
            while (it.hasNext()) {
                DialogFlexFields dff = it.next();
                dff.setDialog(new Dialogs(dialogID));
                dff.setEntityID(obj.getID());
                dff.setDbFlag('I');
            }
            genericStoreAll(obj.getID(), obj.getAllDialogFlexFields());
        }
        genericStoreAll(c.getID(), c.getAllClientProdFinishingMethods());
    }

    @Override
    protected void actionsBeforeCreatePO(Client obj) throws ServerArchipelException {
        // The delivery point and its address must have IDs before the client row is inserted,
        // since the private person row refers to DELIVERYPOINT_ID.
        if (obj instanceof ClientPrivatePerson) {
            ClientPrivatePerson cpp = (ClientPrivatePerson) obj;
            try {
                if (cpp.getDeliveryPoint() != null) {
                    // A positive ID means the customer already has a delivery point with this
                    // code. That point's ID is reused instead of creating a second one.
                    long dpID = pdDeliveryPoint.existsDeliveryPoint(cpp.getCustomer().getID(), cpp.getDeliveryPoint().getCode());
                    if (dpID > 0) {
                        cpp.getDeliveryPoint().setCustomer(cpp.getCustomer());
                        cpp.getDeliveryPoint().getDeliveryAddress().setID(genericCreate(cpp.getDeliveryPoint().getDeliveryAddress()));
                        cpp.getDeliveryPoint().setID(dpID);
                    }
                    else {
                        cpp.getDeliveryPoint().setCustomer(cpp.getCustomer());
                        cpp.getDeliveryPoint().getDeliveryAddress().setID(genericCreate(cpp.getDeliveryPoint().getDeliveryAddress()));
                        cpp.getDeliveryPoint().setID(genericCreate(cpp.getDeliveryPoint()));
                    }
                }
            }
            catch (DelPointAlreadyExistsException dpe) {
                throw new DelPointAlreadyExistsException(getResourceBundle().getString("msgPrivatePerson1") + " " + cpp.getClientNumber()
                        + " " + getResourceBundle().getString("msgPrivatePerson2") + " " + getResourceBundle().getString("msgPrivatePerson3"),
                                                         dpe.getOriginalMessage());
            }
        }
    }

    @Override
    protected void actionsAfterStorePO(Client obj) throws ServerArchipelException {
        Client c = (Client) obj;

        if (obj instanceof ClientResident) {
            ClientResident cr = (ClientResident) obj;
            genericStoreAll(cr.getID(), cr.getAllContactPersons());
        }

        // An ID of -1 marks billing info that was never saved. It is created here with the
        // client's ID; otherwise the existing row is updated.
        if (obj.getBillingInfo().getID() == -1) {
            obj.getBillingInfo().setID(obj.getID());
            genericCreate(obj.getBillingInfo());
        }
        else
            genericStore(obj.getBillingInfo());

        // Unlike the create path, rent adjustments are stored here without the
        // ClientRentAdjustment class argument.
        genericStoreAll(c.getID(), c.getAllClientRentAdjustments());
        genericStoreAll(c.getID(), c.getAllNoBudgetClients());

        // On store, flex fields are only replaced when the list is non-empty. An empty list leaves
        // the saved ones untouched, unlike on create.
        if (hasFlexFields() && c.getAllDialogFlexFields() != null && c.getAllDialogFlexFields().size() > 0) {
            long dialogID = HelperService.getIDByCode("DIALOGS", "CODE", "DIALOG_ID", "Client");
            pdDialogFlexFields.removeAllDialogFlexFields(c.getID(), dialogID);
            Iterator<DialogFlexFields> it = c.getAllDialogFlexFields().iterator();
            while (it.hasNext()) {
                DialogFlexFields dff = it.next();
                dff.setDialog(new Dialogs(dialogID));
                dff.setEntityID(c.getID());
                dff.setDbFlag('I');
            }
            genericStoreAll(c.getID(), c.getAllDialogFlexFields());
        }
        genericStoreAll(c.getID(), c.getAllClientProdFinishingMethods());
    }

    @Override
    protected void actionsBeforeStorePO(Client obj) throws ServerArchipelException {
        if (obj instanceof ClientPrivatePerson) {
            ClientPrivatePerson cpp = (ClientPrivatePerson) obj;
            try {
                if (cpp.getDeliveryPoint() != null) {
                    // A delivery point with ID -1 is new: its address is created first so the
                    // point can refer to it. Otherwise only the address is updated and the point
                    // keeps its ID.
                    if (cpp.getDeliveryPoint().getID() == -1) {
                        cpp.getDeliveryPoint().setCustomer(cpp.getCustomer());
                        cpp.getDeliveryPoint().getDeliveryAddress().setID(genericCreate(cpp.getDeliveryPoint().getDeliveryAddress()));
                        cpp.getDeliveryPoint().setID(genericCreate(cpp.getDeliveryPoint()));
                    }
                    else
                        genericStore(cpp.getDeliveryPoint().getDeliveryAddress());
                }
            }
            catch (DelPointAlreadyExistsException dpe) {
                throw new DelPointAlreadyExistsException(getResourceBundle().getString("msgPrivatePerson1") + " " + cpp.getClientNumber()
                        + " " + getResourceBundle().getString("msgPrivatePerson2") + " " + getResourceBundle().getString("msgPrivatePerson3"),
                                                         dpe.getOriginalMessage());
            }
        }
    }

    /**
     * Writes a CLIENT_LINK row whose key is the client's own ID. It copies the number, name,
     * customer, delivery point and room, so the link can be read without the client.
     */
    private void createLink(Client client) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement =
                "insert into client_link " +
                "(client_link_id, client_id, customer_link_id, deliverypoint_link_id, " +
                "clientnumber, name, departmentroom_id, systemuser_id, timestamp) " +
                "values (?, ?, ?, ?, ?, ?, ?, ?, ?) ";

            stmt = con.prepareStatement(sqlStatement);
            // The link ID and the client ID are deliberately the same value. storeLink and
            // removeLink rely on this to find the row.
            stmt.setLong(1, client.getID());
            stmt.setLong(2, client.getID());
            stmt.setLong(3, client.getCustomer().getID());
            // The delivery point column is filled only for private persons that have one; every
            // other client gets NULL.
            if ((client instanceof ClientPrivatePerson) && (((ClientPrivatePerson) client).getDeliveryPoint() != null))
                stmt.setLong(4, ((ClientPrivatePerson) client).getDeliveryPoint().getID());
            else stmt.setNull(4, Types.NUMERIC);
            stmt.setLong(5, client.getClientNumber());
            stmt.setString(6, client.getName());
            // Only residents carry a department room; for them getDepartmentRoom() must not be
            // null or this throws.
            if (client instanceof ClientResident) stmt.setLong(7, ((ClientResident) client).getDepartmentRoom().getID());
            else stmt.setNull(7, Types.NUMERIC);
            stmt.setLong(8, getSysUserID());
            stmt.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
            stmt.executeUpdate();
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            try {
                DbUtils.close(stmt);
            }
            catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Refreshes the copied fields of the link row. The row is addressed by the client ID because
     * the link ID equals it.
     */
    private void storeLink(Client client) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement =
                "update client_link set client_id = ?, customer_link_id = ?, deliverypoint_link_id = ?, " +
                "clientnumber = ?, name = ?, departmentroom_id = ?, systemuser_id = ?, timestamp = ? " +
                "where client_link_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, client.getID());
            stmt.setLong(2, client.getCustomer().getID());
            if ((client instanceof ClientPrivatePerson) && (((ClientPrivatePerson) client).getDeliveryPoint() != null))
                stmt.setLong(3, ((ClientPrivatePerson) client).getDeliveryPoint().getID());
            else stmt.setNull(3, Types.NUMERIC);
            stmt.setLong(4, client.getClientNumber());
            stmt.setString(5, client.getName());
            if (client instanceof ClientResident) stmt.setLong(6, ((ClientResident) client).getDepartmentRoom().getID());
            else stmt.setNull(6, Types.NUMERIC);
            stmt.setLong(7, getSysUserID());
            stmt.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
            // The WHERE key is the 9th parameter and reuses the client ID bound in position 1.
            stmt.setLong(9, client.getID());
            stmt.executeUpdate();
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            try {
                DbUtils.close(stmt);
            }
            catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    @Override
    public void loadInfoLink(PersistentObject po) throws ServerArchipelException {
        ClientLink clientLink = (ClientLink) po;
        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadLink = null;
        ResultSet rs = null;

        try {
            stmtLoadLink = con.prepareStatement("select CLIENTNUMBER, NAME from CLIENT_LINK where CLIENT_LINK_ID = ?");
            stmtLoadLink.setLong(1, clientLink.getID());
            rs = stmtLoadLink.executeQuery();
            if (rs.next()) {
                int idx = 1;
                clientLink.setClientNumber(rs.getLong(idx++));
                clientLink.setClientName(rs.getString(idx++));
            }
            else throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        catch (SQLException sqlE) {
            ExceptionHandlerServer.handle(sqlE);
        }
        finally {
            try {
                DbUtils.close(rs);
                if (stmtLoadLink != null) stmtLoadLink.close();
            }
            catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    /**
     * The link row is kept and only detached from its client: client_id becomes NULL. Anything
     * holding the link can still show the stored number and name.
     */
    private void removeLink(long id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement =
                "update client_link set client_id = null, systemuser_id = ?, timestamp = ? where client_link_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSysUserID());
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(3, id);
            stmt.executeUpdate();
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            try {
                DbUtils.close(stmt);
            }
            catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

}
