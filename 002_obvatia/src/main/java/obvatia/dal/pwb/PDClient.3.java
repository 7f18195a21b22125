package obvatia.dal.pwb;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.Flag;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientCategory;
import obvatia.bl.pwb.ClientContactPerson;
import obvatia.bl.pwb.ClientFinishingMethod;
import obvatia.bl.pwb.ClientInvoiceCategory;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientProdFinishingMethod;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.pwb.DepartmentRoom;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.customer.IPDCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDClient extends PersistenceDelegate<Client> implements IPDClient {

    private IPDCustomer pdCustomer;
    private IPDDialogFlexFields pdDialogFlexFields;

    @Override
    public ArrayList getAllResidentsForWeb(SelectionCriteria sc, ArrayList filters, boolean countOnly) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        int selectCriteria = 0;
        boolean selectCriteriaClientType = false;
        ArrayList<Long> departmentIDs = new ArrayList<>();
        int index;
        try {
            String sqlStatement = countOnly ? getSQLSelectAllResidentsCountOnly() : getSQLSelectAllResidents();
            // Each pseudo-field is removed from the criteria before getSQLWhere runs, so it never
            // reaches the generic where clause. When several are present, the last one checked
            // wins (4 over 3 over 2).
            if (sc != null && sc.getConditionForField("clientActive") != null) {
                selectCriteria = 2;
                sc.removeCondition(sc.getConditionForField("clientActive"));
            }
            if (sc != null && sc.getConditionForField("clientInactive") != null) {
                selectCriteria = 3;
                sc.removeCondition(sc.getConditionForField("clientInactive"));
            }
            if (sc != null && sc.getConditionForField("calledForMoveClientItem") != null) {
                selectCriteria = 4;
                sc.removeCondition(sc.getConditionForField("calledForMoveClientItem"));
            }
            if (sc != null && sc.getConditionForField("clientType") != null) {
                selectCriteriaClientType = true;
                sc.removeCondition(sc.getConditionForField("clientType"));
            }
            if (selectCriteria == 2) {
                // Active means active today: started on or before today and not yet ended. Both
                // placeholders are bound to today's date below.
                sqlStatement = sqlStatement.concat(" AND C.DATEACTIVE <= ? AND C.DATEINACTIVE > ?\n");
            } else if (selectCriteria == 3) {
                // Inactive is the exact negation of the active test: not yet started, or already
                // ended.
                sqlStatement = sqlStatement.concat(" AND (C.DATEACTIVE > ? OR C.DATEINACTIVE <= ?)\n");
            } else if (selectCriteria == 4) {
                sqlStatement = sqlStatement.concat(" AND C.DATEINACTIVE > ? AND NOT C.DATEINACTIVE <= ? \n");
            }
            if (selectCriteriaClientType) {
                sqlStatement = sqlStatement.concat(" AND C.CLIENTTYPE != ? \n");
            }
            // filters is used only as the pair [type, comma separated values]. Any other size is
            // ignored, as is any type other than 1.
            if(filters != null && filters.size() == 2){
                int type = (int) filters.get(0);
                String values = (String) filters.get(1);
                if(type == 1){
                    // comma separated department IDs, bound as parameters
                    StringBuilder placeholders = new StringBuilder();
                    if (values != null) {
                        for (String value : values.split(",")) {
                            if (value.trim().isEmpty()) {
                                continue;
                            }
                            if (placeholders.length() > 0) {
                                placeholders.append(", ");
                            }
                            placeholders.append('?');
                            departmentIDs.add(Long.valueOf(value.trim()));
                        }
                    }
                    // If there are no usable ids, the clause becomes IN (NULL), which matches no
                    // row instead of producing invalid SQL. For example "12, ,7" gives IN (?, ?)
                    // bound to 12 and 7. A non-numeric entry throws NumberFormatException and ends
                    // in the generic handler.
                    if (placeholders.length() == 0) {
                        placeholders.append("NULL");
                    }
                    sqlStatement = sqlStatement.concat(" AND DEP.DEPARTMENT_ID in ("+placeholders+")\n");
                }
            }            
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND ".concat(sqlWhere));
            }
            sqlStatement = sqlStatement.concat(" ORDER BY C.CLIENTNUMBER ");
            stmt = con.prepareStatement(sqlStatement);
            // Binding order must follow placeholder order in the SQL. The language id comes first,
            // and only the full select has it. Then the date pair, the client type, the department
            // ids, and finally the generic criteria.
            index = 1;
            if (!countOnly) {
                stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            }
            if (selectCriteria == 2 || selectCriteria == 3) {
                Date today = new Date(System.currentTimeMillis());
                stmt.setDate(index++, today);
                stmt.setDate(index++, today);
            }
            if (selectCriteria == 4) {
                Date today = new Date(System.currentTimeMillis());
                stmt.setDate(index++, today);
                stmt.setDate(index++, today);
            }
            if (selectCriteriaClientType) {
                // The value 1 is excluded from the client type when the clientType condition is
                // present. The condition's own value is ignored.
                stmt.setInt(index++, 1);
            }
            for (Long departmentID : departmentIDs) {
                stmt.setLong(index++, departmentID);
            }
            if (sqlWhere != null) {
                doBindVariables(index, stmt, sc);
            }

            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                // In count mode each row contributes its first column as an Integer, and nothing
                // else is read.
                if (countOnly) {
                    int count = rs.getInt(1);
                    al.add(Integer.valueOf(count));
                    continue;
                }
                // The list select places CLIENT_ID in column 1, followed directly by the client
                // fields from column 2. So the fixed offsets used by getClientFromRS do not apply
                // here.
                ClientResident cr = new ClientResident(rs.getLong(1));
                index = loadClientFromRS(rs, cr, 2);
                index = loadResidentFromRS(rs, cr, index);
                index = loadClientFKFromRS(rs, cr, index);
                index = loadResidentFKFromRS(rs, cr, index);

                // A missing billing row is not an error: billing info becomes null. The invoice
                // category loader below then creates a fresh billing object.
                cr.setBillingInfo(new ClientBillingInfo(cr.getID()));
                try {
                    this.genericLoadInfo(cr.getBillingInfo());
                    if (cr.getBillingInfo().getBankInstitution() != null && cr.getBillingInfo().getBankInstitution().getID() > -1) {
                        this.genericLoadInfo(cr.getBillingInfo().getBankInstitution());
                    }
                } catch (NoDataFoundException ndfe) {
                    cr.setBillingInfo(null);
                }
                index = loadClientInvoiceCategoryInfoFromRS(rs, cr, index);

                al.add(cr);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public ArrayList<Client> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        try {
            // Forces all rows into one page. A WarningException from the dynamic load is reported
            // as a null result.
            sc.setBeginRow(1);
            sc.setEndRow(Integer.MAX_VALUE);
            return this.dynamicGetCollection(sc);
        } catch (WarningException we) {
            return null;
        }
    }

    @Override
    public ArrayList getCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // "0 = 0" lets every optional condition be appended with a leading AND.
            String sqlStatement = "select C.CLIENT_ID, C.CUSTOMER_ID, C.CLIENTNUMBER, C.NAME from CLIENT C where 0 = 0 ";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND ".concat(sqlWhere));
            }
            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                int idx = 1;

                long id = rs.getLong(idx++);
                Client c = new Client(id);
                c.setCustomer(new Customer(rs.getLong(idx++)));
                c.setClientNumber(rs.getLong(idx++));
                c.setName(rs.getString(idx++));
                al.add(c);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On failure this returns whatever rows were collected so far, or null if the query
            // never ran.
            return al;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Fetches the client (CLIENT_ID given) together with the RESIDENT or
     * PRIVATEPERSON row (can contain nulls). A missing row is reported as
     * NO_DATA_FOUND.
     */
    @Override
    public Client getClientByID(long id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = getSQLSelectOneRecord();
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // An empty result is turned into the handler's no-data error, so the caller sees
                // the same exception as for other missing records.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            return getClientFromRS(rs);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * <u>CREATION ORDER MATTERS!</u><br>
     * For field order @see private static String getSQLSelectOneRecord()
     */
    private int loadClientFromRS(ResultSet rs, Client client, int index) throws SQLException {
        client.setCustomer(new Customer(rs.getLong(index++)));
        client.setClientNumber(rs.getLong(index++));
        client.setLegacyCode(rs.getString(index++));
        client.setName(rs.getString(index++));
        client.setSearchName(rs.getString(index++));
        client.setFirstName(rs.getString(index++));
        client.setGender(rs.getByte(index++));
        client.setEmail(rs.getString(index++));
        client.setPhoneNumber(rs.getString(index++));
        client.setMobilePhoneNumber(rs.getString(index++));
        // A null FLAG_ID gives no Flag. The two flag columns read later in loadClientFKFromRS are
        // then skipped.
        long id2 = rs.getLong(index++);
        if (rs.wasNull()) {
            client.setFlag(null);
        } else {
            client.setFlag(new Flag(id2));
        }
        client.setFlagStartDate(rs.getDate(index++));
        client.setDateActive(rs.getDate(index++));
        client.setDateInactive(rs.getDate(index++));
        client.setRemark(rs.getString(index++));
        client.setClientType(rs.getInt(index++));
        client.setPresortNumber(rs.getInt(index++));
        client.setShortCountCode(rs.getString(index++));
        client.setPublicServiceNumber(rs.getString(index++));
        client.setAllowOneTimeCharge(rs.getInt(index++));
        client.setAllowRepair(rs.getInt(index++));
        client.setOneTimeCharge(rs.getInt(index++));
        client.setBudgetClient(rs.getInt(index++));
        client.setAdminNumber(rs.getString(index++));
        return index;
    }

    /**
     * <u>CREATION ORDER MATTERS!</u><br>
     * For field order @see private static String getSQLSelectOneRecord()
     */
    private int loadResidentFromRS(ResultSet rs, ClientResident cr, int index) throws SQLException {
        cr.setLabelName(rs.getString(index++));
        cr.setBirthDate(rs.getDate(index++));
        cr.setDeceseadDate(rs.getDate(index++));
        // The department room is always created, even from a null column, which then reads as 0.
        // loadResidentFKFromRS and loadDetails depend on it being non-null.
        cr.setDepartmentRoom(new DepartmentRoom(rs.getLong(index++)));
        long id = rs.getLong(index++);
        if (rs.wasNull()) {
            cr.setClientCategory(null);
        } else {
            cr.setClientCategory(new ClientCategory(id));
        }
        cr.setSystemUserID(rs.getLong(index++));
        cr.setTimestamp(rs.getTimestamp(index++));
        // Stored flags use "Y" for true. Any other value, null included, reads as false.
        cr.setLaundryServicesParticipant("Y".equals(rs.getString(index++)));
        cr.setNumberOfLocations(rs.getInt(index++));
        return index;
    }

    /**
     * <u>CREATION ORDER MATTERS!</u><br>
     * For field order @see private static String getSQLSelectOneRecord()
     */
    private int loadPrivatePersonFromRS(ResultSet rs, ClientPrivatePerson cpp, int index) throws SQLException {
        cpp.setDistributionPoint(new DistributionPoint(rs.getLong(index++)));
        long id = rs.getLong(index++);
        if (rs.wasNull()) {
            cpp.setDeliveryPoint(null);
        } else {
            cpp.setDeliveryPoint(new DeliveryPoint(id));
        }
        cpp.setSystemUserID(rs.getLong(index++));
        cpp.setTimestamp(rs.getTimestamp(index++));
        return index;
    }

    private int loadClientFKFromRS(ResultSet rs, Client client, int index) throws SQLException {
        // Whether a flag exists, the code and description columns are always present. Without a
        // flag both are skipped, so the later offsets stay aligned.
        if (client.getFlag() != null) {
            client.getFlag().setCode(rs.getString(index++));
            DescriptionObject flagDesc = new DescriptionObject();
            flagDesc.setLanguage(getSession().getCurrentLanguage());
            flagDesc.setDescription(rs.getString(index++));
            client.getFlag().addDescription(flagDesc);
        } else {
            index++;
            index++;
        }
        return index;
    }

    private int loadResidentFKFromRS(ResultSet rs, ClientResident cr, int index) throws SQLException {
        cr.getDepartmentRoom().setRoomNumber(rs.getString(index++));
        cr.getDepartmentRoom().setActive("Y".equals(rs.getString(index++)));
        cr.getDepartmentRoom().setDepartment(new Department(rs.getLong(index++)));
        cr.getDepartmentRoom().getDepartment().setNumber(rs.getLong(index++));
        cr.getDepartmentRoom().getDepartment().setDescription(rs.getString(index++));
        if (cr.getClientCategory() != null) {
            cr.getClientCategory().setCategoryCode(rs.getString(index++));
            cr.getClientCategory().setDescription(rs.getString(index++));
        } else {
            // The category code and description columns are skipped when there is no category,
            // which keeps the following columns aligned.
            index += 2;
        }
        return index;
    }

    private int loadClientInvoiceCategoryInfoFromRS(ResultSet rs, Client cr, int index) throws SQLException {
        if (cr.getBillingInfo() == null) {
            cr.setBillingInfo(new ClientBillingInfo(cr.getID()));
        }
        long id = rs.getLong(index++);
        if (rs.wasNull()) {
            cr.getBillingInfo().setInvoiceCategory(null);
            // When there is no invoice category, its code, description and active columns are
            // skipped, three in all.
            index = index + 3;
        } else {
            cr.getBillingInfo().setInvoiceCategory(new ClientInvoiceCategory(id));
            cr.getBillingInfo().getInvoiceCategory().setCode(rs.getString(index++));
            cr.getBillingInfo().getInvoiceCategory().setDescription(rs.getString(index++));
            cr.getBillingInfo().getInvoiceCategory().setActive("Y".equals(rs.getString(index++)));
        }
        return index;
    }

    private int loadPrivatePersonFKFromRS(ResultSet rs, ClientPrivatePerson cpp, int index) throws SQLException {
        cpp.getDistributionPoint().setDistributionPointNumber(rs.getLong(index++));
        cpp.getDistributionPoint().setDescription(rs.getString(index++));
        if (cpp.getDeliveryPoint() != null) {
            cpp.getDeliveryPoint().setCode(rs.getString(index++));
            cpp.getDeliveryPoint().setDescription(rs.getString(index++));
        } else {
            // The delivery point code and description are skipped when there is no delivery point.
            // The department columns follow in either case.
            index += 2;
        }
        cpp.getDistributionPoint().setDepartment(new Department(rs.getLong(index++)));
        cpp.getDistributionPoint().getDepartment().setNumber(rs.getLong(index++));
        cpp.getDistributionPoint().getDepartment().setDescription(rs.getString(index++));
        return index;
    }

    private Client getClientFromRS(ResultSet rs) throws SQLException {
        int index;

        Client client = null;

        // Column 1 is the CLIENT_ID. Column 2 is non-null only when a RESIDENT row is joined, and
        // column 3 only when a PRIVATEPERSON row is joined. With neither present the client cannot
        // be typed, so the row is rejected.
        long id = rs.getLong(1);
        // Only read so that wasNull() can test the resident key. The value itself is not needed.
        rs.getLong(2);
        if (!rs.wasNull()) {
            client = new ClientResident(id);
        } else {
            // For a private person the id is taken from column 3, which must equal the client id
            // for the pair to exist.
            id = rs.getLong(3);
            if (rs.wasNull()) {
                throw new RuntimeException("Inconsistent table CLIENT: no pair found in RESIDENT or PRIVATEPERSON; ID=" + id);
            }
            client = new ClientPrivatePerson(id);
        }

        index = 4;
        index = loadClientFromRS(rs, client, index);

        // fixed column positions of the resident and private person blocks
        index = 28;
        if (client instanceof ClientResident) {
            ClientResident cr = (ClientResident) client;
            index = loadResidentFromRS(rs, cr, index);
        }

        // The resident block is nine columns (28 to 36). If a column is added to it, this offset
        // and the select must move together.
        index = 37;
        if (client instanceof ClientPrivatePerson) {
            ClientPrivatePerson cpp = (ClientPrivatePerson) client;
            index = loadPrivatePersonFromRS(rs, cpp, index);
        }
        return client;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, Client po) throws Exception {
        // Clients must be read through getClientByID, because the subtype is only known from the
        // joined columns.
        throw new UnsupportedOperationException("Call getClientByID instead !!!");
    }

    @Override
    public void loadDetails(Client po) throws ServerArchipelException {
        Client client = po;
        if (client instanceof ClientResident) {
            ClientResident cr = (ClientResident) client;
            this.genericLoadInfo(cr.getDepartmentRoom());
            this.genericLoadInfo(cr.getDepartmentRoom().getDepartment());
            if (cr.getClientCategory() != null) {
                this.genericLoadInfo(cr.getClientCategory());
            }
            cr.setAllContactPersons(this.genericLoadAll(cr.getID(), ClientContactPerson.class));
        }
        if (client instanceof ClientPrivatePerson) {
            ClientPrivatePerson cpp = (ClientPrivatePerson) client;
            this.genericLoadInfo(cpp.getDistributionPoint());
            this.genericLoadInfo(cpp.getDistributionPoint().getDepartment());
            if (cpp.getDeliveryPoint() != null) {
                this.genericLoadInfo(cpp.getDeliveryPoint());
                this.genericLoadInfo(cpp.getDeliveryPoint().getDeliveryAddress());
            }
        }
        // Billing info is optional: if either load finds no data, it is cleared to null rather
        // than left half filled.
        client.setBillingInfo(new ClientBillingInfo(client.getID()));
        try {
            this.genericLoadInfo(client.getBillingInfo());
            this.genericLoadDetails(client.getBillingInfo());
        } catch (NoDataFoundException ndfe) {
            client.setBillingInfo(null);
        }
        client.setAllFinishingMethods(this.genericLoadAll(client.getID(), ClientFinishingMethod.class));
        if (client.getFlag() != null) {
            this.genericLoadInfo(client.getFlag());
        }
        if (client.getCustomer() != null) {
            // Getting the customer's default BU needs pdCustomer to be injected. It is not
            // assigned in this class.
            client.getCustomer().setDefaultBU(pdCustomer.getCustomerDefalutBU(client.getCustomer().getID()));
        }
        if (hasFlexFields()) {
            client.setAllDialogFlexFields(pdDialogFlexFields.loadAll(client.getID(), "Client"));
        }
        client.setAllClientProdFinishingMethods(this.genericLoadAll(client.getID(), ClientProdFinishingMethod.class));
    }

    // Override because of the link
    @Override
    public long createInfo(Client obj) throws ServerArchipelException {
        // The subtype link is written after the CLIENT row exists, so that it can use the
        // generated id.
        long id = super.createInfo(obj);
        createLink(obj);
        return id;
    }

    /*
    Override because of the link
     */
    @Override
    public void storeInfo(Client obj) throws ServerArchipelException {
        super.storeInfo(obj);
        storeLink(obj);
    }

    @Override
    public void remove(long id) throws ServerArchipelException {
        // The subtype row is deleted before the CLIENT row. This order is presumably required by
        // the reference from RESIDENT or PRIVATEPERSON to CLIENT.
        removeLink(id);
        super.remove(id);
    }


    @Override
    public long create(PreparedStatement stmt, Client po, long sysUserID) throws Exception {
        long id = createOrStore(stmt, po, sysUserID, true);
        PreparedStatement stmt1 = null;
        try {
            // Exactly one of these branches applies, depending on the runtime subtype. A plain
            // Client gets only the CLIENT row.
            if (po instanceof ClientResident) {
                stmt1 = Transaction.getConnection().prepareStatement(this.getSQLInsertResident());
                createOrStoreResident(stmt1, po, sysUserID, true);
            }
            if (po instanceof ClientPrivatePerson) {
                stmt1 = Transaction.getConnection().prepareStatement(this.getSQLInsertPrivatePerson());                
                createOrStorePrivatePerson(Transaction.getConnection(), stmt1, po, sysUserID, true);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return id;
        } finally {
            // The subtype statement is owned by this method and closed here. The passed-in stmt
            // belongs to the caller.
            if (stmt1 != null) {
                stmt1.close();
            }
        }
        return id;
    }

    /**
     * RESIDENT or PRIVATEPERSON must exist on store
     */
    @Override
    public void store(PreparedStatement stmt, Client po, long sysUserID) throws Exception {
        // The update touches the existing subtype row, so the RESIDENT or PRIVATEPERSON row must
        // already exist. An update of zero rows is not detected here.
        createOrStore(stmt, po, sysUserID, false);
        PreparedStatement stmt1 = null;
        try {
            if (po instanceof ClientResident) {
                stmt1 = Transaction.getConnection().prepareStatement(this.getSQLUpdateResident());
                createOrStoreResident(stmt1, po, sysUserID, false);
            }
            if (po instanceof ClientPrivatePerson) {
                stmt1 = Transaction.getConnection().prepareStatement(this.getSQLUpdatePrivatePerson());                
                createOrStorePrivatePerson(Transaction.getConnection(), stmt1, po, sysUserID, false);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            if (stmt1 != null) {
                stmt1.close();
            }
        }
    }
}
