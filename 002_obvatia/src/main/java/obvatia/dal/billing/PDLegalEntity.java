/*
 * Maps LegalEntity objects to and from the LEGALENTITY table through JDBC, supplying the SQL text
 * and the per-row binding and reading hooks that the PersistenceDelegate base class drives. The
 * select, insert and update builders list the same 27 columns in one fixed order, and the readers
 * (getCollection, loadInfo, getCollectionForGrid) and the binder (createOrStore) walk a running
 * index in that same order, so all five must change together. Before a create or update, the
 * linked addresses are written first so their IDs exist when the entity row is bound. After it,
 * the dialog flex fields are deleted and reinserted, but only when the FLEXFIELDS module is
 * present. Nullable foreign keys become null references on read and SQL NULL on write.
 */
package obvatia.dal.billing;

import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.billing.BankInstitution;
import obvatia.bl.billing.LegalEntity;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.garment.Image;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public final class PDLegalEntity extends PersistenceDelegate<LegalEntity> implements IPDLegalEntity {
    
    
    /**
     * Used only behind hasFlexFields(), to load, delete and reinsert the flex field rows that
     * belong to one legal entity.
     */
    private IPDDialogFlexFields pdDialogFlexFields;    

    
    /**
     * Column names shared by every SQL builder below; the column indexes come from the order in
     * which the builders list them, not from the order declared here.
     */
    private final static String ADDRESS_ID = "ADDRESS_ID";
    private final static String BANKINSTITUTION_ID = "BANKINSTITUTION_ID";
    private final static String BANKINSTITUTION2_ID = "BANKINSTITUTION2_ID";
    private final static String CSDELIVERYNOTEIMAGE_ID = "CSDELIVERYNOTEIMAGE_ID";
    private final static String CSDIRECTINVOICEIMAGE_ID = "CSDIRECTINVOICEIMAGE_ID";
    private final static String CSINVOICEIMAGE_ID = "CSINVOICEIMAGE_ID";
    private final static String COUNTRY_ID = "COUNTRY_ID";
    private final static String LEGALENTITY_ID = "LEGALENTITY_ID";
    private final static String SENDINVOICETOADDRESS_ID = "SENDINVOICETOADDRESS_ID";
    private final static String SENDINVOICETOCOUNTRY_ID = "SENDINVOICETOCOUNTRY_ID";
    private final static String SYSTEMUSER_ID = "SYSTEMUSER_ID";
    private final static String ACTIVE = "ACTIVE";
    private final static String CODE = "CODE";
    private final static String COCNUMBER = "COCNUMBER";
    private final static String EMAIL = "EMAIL";
    private final static String EXTRANAME1 = "EXTRANAME1";
    private final static String EXTRANAME2 = "EXTRANAME2";
    private final static String FAX = "FAX";
    private final static String LEGALNAME = "LEGALNAME";
    private final static String NAME = "NAME";
    private final static String PHONE = "PHONE";
    private final static String SENDINVOICETOEXTRANAME1 = "SENDINVOICETOEXTRANAME1";
    private final static String SENDINVOICETOEXTRANAME2 = "SENDINVOICETOEXTRANAME2";
    private final static String SENDINVOICETONAME = "SENDINVOICETONAME";
    private final static String VATNUMBER = "VATNUMBER";
    private final static String WEBSITE = "WEBSITE";
    private final static String TIMESTAMP = "TIMESTAMP";

    /**
     * Builds the five SQL texts once per instance and stores them in the inherited statement
     * fields used for insert, update, delete, single-row load and row locking.
     */
    public PDLegalEntity() {
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }
    

    /**
     * Returns one LegalEntity per matching row, with every referenced object holding only its ID.
     * Errors go to ExceptionHandlerServer; if the handler returns instead of throwing, the result
     * is null when the failure came before the list was built.
     */
    @Override
    public ArrayList<LegalEntity> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<LegalEntity> al = null;

        try {
            String sqlStatement = getSQLSelectAll();

            String sqlWhere = getSQLWhere(sc);
            // The base query ends in "where 0=0", so any criteria text can be appended after a
            // plain " AND ".
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND ").concat(sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);
            // Values are bound only when criteria produced a WHERE fragment, because otherwise the
            // statement has no placeholders.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();
            // The fetch size is only a driver hint used as the starting capacity; a value of 0 is
            // valid for ArrayList and the list grows as rows are added.
            al = new ArrayList<LegalEntity>(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                int index = 1;
                // Column 1 was already read as the ID, so index moves to 2 and the next read
                // starts at CODE.
                ++index;

                LegalEntity legalentity = new LegalEntity(id);
                legalentity.setCode(rs.getString(index++));
                legalentity.setName(rs.getString(index++));
                legalentity.setLegalName(rs.getString(index++));
                // getLong returns 0 for SQL NULL, so address, country and the first bank
                // institution each get an object here even when the column is NULL.
                legalentity.setAddress(new Address(rs.getLong(index++)));
                legalentity.setCountry(new Country(rs.getLong(index++)));
                legalentity.setPhone(rs.getString(index++));
                legalentity.setFax(rs.getString(index++));
                legalentity.setEmail(rs.getString(index++));
                legalentity.setWebSite(rs.getString(index++));
                legalentity.setVatNumber(rs.getString(index++));
                legalentity.setCocNumber(rs.getString(index++));
                legalentity.setBankInstitution(new BankInstitution(rs.getLong(index++)));
                // ACTIVE is stored as "Y" or "N"; any other value, including NULL, reads as false.
                legalentity.setActive("Y".equals(rs.getString(index++)));
                legalentity.setExtraName1(rs.getString(index++));
                legalentity.setExtraName2(rs.getString(index++));
                legalentity.setSendInvoiceToName(rs.getString(index++));
                {
                    // wasNull has to be checked right after this getLong, because getLong also
                    // returns 0 for NULL; that is how a missing send-invoice address is told apart
                    // from ID 0.
                    long sendInvoiceToAddressID = rs.getLong(index++);
                    if (rs.wasNull()) {
                        legalentity.setSendInvoiceToAddress(null);
                    } else {
                        legalentity.setSendInvoiceToAddress(new Address(sendInvoiceToAddressID));
                    }
                }
                {
                    long sendInvoiceToCountryID = rs.getLong(index++);
                    if (rs.wasNull()) {
                        legalentity.setSendInvoiceToCountry(null);
                    } else {
                        legalentity.setSendInvoiceToCountry(new Country(sendInvoiceToCountryID));
                    }
                }
                legalentity.setSendInvoiceToExtraName1(rs.getString(index++));
                legalentity.setSendInvoiceToExtraName2(rs.getString(index++));
                // Columns 22 and 23 carry the last writer's user ID and the write time that
                // createOrStore sets on each insert or update.
                legalentity.setSystemUserID(rs.getLong(index++));
                legalentity.setTimestamp(rs.getTimestamp(index++));
                {
                    // Column 24, the second bank institution, is nullable and follows the same
                    // wasNull rule as the send-invoice references.
                    long bankInstitution2ID = rs.getLong(index++);
                    if (rs.wasNull()) {
                        legalentity.setBankInstitution2(null);
                    } else {
                        legalentity.setBankInstitution2(new BankInstitution(bankInstitution2ID));
                    }
                }
                {
                    // Columns 25 to 27 are the three image references, using the same NULL rule in
                    // compact form; column 27 is the last one read.
                    long csInvoiceImageID = rs.getLong(index++);
                    legalentity.setCsInvoiceImage(rs.wasNull() ? null : new Image(csInvoiceImageID));
                }
                {
                    long csDirectInvoiceImageID = rs.getLong(index++);
                    legalentity.setCsDirectInvoiceImage(rs.wasNull() ? null : new Image(csDirectInvoiceImageID));
                }
                {
                    long csDeliveryNoteImageID = rs.getLong(index++);
                    legalentity.setCsDeliveryNoteImage(rs.wasNull() ? null : new Image(csDeliveryNoteImageID));
                }

                al.add(legalentity);
            }
        } catch (Exception e) {
            // Any SQL or mapping failure inside the loop ends the read at that row.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                // Closing gets its own try so a failure while closing goes through the same
                // handler and does not escape from the finally block.
                DbUtils.close(rs, stmt);
            } catch (Exception e1) {
                ExceptionHandlerServer.handle(e1);
            }
        }
        return al;
    }

    /**
     * Binds the entity's ID into the caller's single-row statement (built from the LOAD text) and
     * copies the columns into the passed object without touching its ID. A missing row becomes an
     * SQLException carrying the NO_DATA_FOUND marker.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, LegalEntity legalentity) throws Exception {
        int index = 1;
        ResultSet rs = null;
        try {
            stmt.setLong(1, legalentity.getID());
            rs = stmt.executeQuery();
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
            // Skips column 1, the ID the entity already has, so the reads match getCollection from
            // CODE onward.
            index = 2;
            legalentity.setCode(rs.getString(index++));
            legalentity.setName(rs.getString(index++));
            legalentity.setLegalName(rs.getString(index++));
            legalentity.setAddress(new Address(rs.getLong(index++)));
            legalentity.setCountry(new Country(rs.getLong(index++)));
            legalentity.setPhone(rs.getString(index++));
            legalentity.setFax(rs.getString(index++));
            legalentity.setEmail(rs.getString(index++));
            legalentity.setWebSite(rs.getString(index++));
            legalentity.setVatNumber(rs.getString(index++));
            legalentity.setCocNumber(rs.getString(index++));
            legalentity.setBankInstitution(new BankInstitution(rs.getLong(index++)));
            legalentity.setActive("Y".equals(rs.getString(index++)));
            legalentity.setExtraName1(rs.getString(index++));
            legalentity.setExtraName2(rs.getString(index++));
            legalentity.setSendInvoiceToName(rs.getString(index++));
            {
                long id = rs.getLong(index++);
                if (rs.wasNull()) {
                    legalentity.setSendInvoiceToAddress(null);
                } else {
                    legalentity.setSendInvoiceToAddress(new Address(id));
                }
            }
            {
                long id = rs.getLong(index++);
                if (rs.wasNull()) {
                    legalentity.setSendInvoiceToCountry(null);
                } else {
                    legalentity.setSendInvoiceToCountry(new Country(id));
                }
            }
            legalentity.setSendInvoiceToExtraName1(rs.getString(index++));
            legalentity.setSendInvoiceToExtraName2(rs.getString(index++));
            legalentity.setSystemUserID(rs.getLong(index++));
            legalentity.setTimestamp(rs.getTimestamp(index++));
            {
                long id = rs.getLong(index++);
                if (rs.wasNull()) {
                    legalentity.setBankInstitution2(null);
                } else {
                    legalentity.setBankInstitution2(new BankInstitution(id));
                }
            }
            {
                long id = rs.getLong(index++);
                legalentity.setCsInvoiceImage(rs.wasNull() ? null : new Image(id));
            }
            {
                long id = rs.getLong(index++);
                legalentity.setCsDirectInvoiceImage(rs.wasNull() ? null : new Image(id));
            }
            {
                long id = rs.getLong(index++);
                legalentity.setCsDeliveryNoteImage(rs.wasNull() ? null : new Image(id));
            }
        } finally {
            // Only the result set is closed here; the statement belongs to the caller and is
            // reused.
            DbUtils.close(rs);
        }
    }

    /**
     * Replaces the ID-only references with full objects through genericLoad. Address, country and
     * the first bank institution are loaded without a null check, which relies on the readers
     * always creating them. The three optional references are loaded only when present, and the
     * image references are left as IDs.
     */
    @Override
    public void loadDetails(LegalEntity legalentity) throws ServerArchipelException {
        genericLoad(legalentity.getAddress());
        genericLoad(legalentity.getCountry());
        genericLoad(legalentity.getBankInstitution());
        if (legalentity.getSendInvoiceToAddress() != null) {
            genericLoad(legalentity.getSendInvoiceToAddress());
        }
        if (legalentity.getSendInvoiceToCountry() != null) {
            genericLoad(legalentity.getSendInvoiceToCountry());
        }
        if (legalentity.getBankInstitution2() != null) {
            genericLoad(legalentity.getBankInstitution2());
        }
        
        if(hasFlexFields()){
            // The "LegalEntity" string is the dialog key, the same code that the after-create and
            // after-store hooks look up in DIALOGS.
            legalentity.setAllDialogFlexFields(pdDialogFlexFields.loadAll(legalentity.getID(), "LegalEntity"));
        }        
        
    }

    /**
     * Creates the main address, and the send-invoice address if there is one, before the entity
     * row, so createOrStore can bind their new IDs into ADDRESS_ID and SENDINVOICETOADDRESS_ID.
     * The main address must be non-null.
     */
    @Override
    protected void actionsBeforeCreatePO(LegalEntity legalentity) throws ServerArchipelException {
        legalentity.getAddress().setID(genericCreate(legalentity.getAddress()));
        if (legalentity.getSendInvoiceToAddress() != null) {
            legalentity.getSendInvoiceToAddress().setID(genericCreate(legalentity.getSendInvoiceToAddress()));
        }
    }

    /**
     * The main address is always updated in place. A send-invoice address with a positive ID is
     * updated, and one with ID 0 or less is treated as new and created, for example one added to
     * an entity that had none before.
     */
    @Override
    protected void actionsBeforeStorePO(LegalEntity legalentity) throws ServerArchipelException {
        genericStore(legalentity.getAddress());
        if (legalentity.getSendInvoiceToAddress() == null) {
            // No send-invoice-to address is set; the column is written as NULL.
        } else if (legalentity.getSendInvoiceToAddress().getID() > 0) {
            genericStore(legalentity.getSendInvoiceToAddress());
        } else {
            legalentity.getSendInvoiceToAddress().setID(genericCreate(legalentity.getSendInvoiceToAddress()));
        }
    }

    /**
     * Binds every column for both the insert and the update text and runs it. On create, the new
     * ID goes into placeholder 1, so CODE is 2 and CSDELIVERYNOTEIMAGE_ID is 27. On update, CODE
     * is 1, CSDELIVERYNOTEIMAGE_ID is 26 and the ID goes last at 27 for the WHERE clause. Returns
     * the new ID on create and 0 on update.
     */
    public long createOrStore(PreparedStatement stmt, LegalEntity legalentity, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int index = 1;
        if (createOperation) {
            try {
                // The next ID is fetched for the LEGALENTITY table and stored on the entity before
                // binding, so the caller sees it even if the insert later fails.
                id = getTableNextID(Transaction.getConnection(), "LEGALENTITY");
            } catch (Exception ex) {
                // Any failure while fetching the ID is replaced by an SQLException with a
                // localized message.
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            legalentity.setID(id);
            stmt.setLong(1, legalentity.getID());
            index++;
        }
        stmt.setString(index++, legalentity.getCode());
        stmt.setString(index++, legalentity.getName());
        stmt.setString(index++, legalentity.getLegalName());
        // Address, country and the first bank institution are dereferenced without a null check,
        // so the entity must have all three.
        stmt.setLong(index++, legalentity.getAddress().getID());
        stmt.setLong(index++, legalentity.getCountry().getID());
        stmt.setString(index++, legalentity.getPhone());
        stmt.setString(index++, legalentity.getFax());
        stmt.setString(index++, legalentity.getEmail());
        stmt.setString(index++, legalentity.getWebSite());
        stmt.setString(index++, legalentity.getVatNumber());
        stmt.setString(index++, legalentity.getCocNumber());
        stmt.setLong(index++, legalentity.getBankInstitution().getID());
        // Written as "Y"/"N", the mirror of how the readers map ACTIVE back to a boolean.
        stmt.setString(index++, legalentity.isActive() ? "Y" : "N");
        stmt.setString(index++, legalentity.getExtraName1());
        stmt.setString(index++, legalentity.getExtraName2());
        stmt.setString(index++, legalentity.getSendInvoiceToName());
        if (legalentity.getSendInvoiceToAddress() == null) {
            // Absent optional references are written as SQL NULL of NUMERIC type, which the
            // readers turn back into null through wasNull.
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, legalentity.getSendInvoiceToAddress().getID());
        }
        if (legalentity.getSendInvoiceToCountry() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, legalentity.getSendInvoiceToCountry().getID());
        }
        stmt.setString(index++, legalentity.getSendInvoiceToExtraName1());
        stmt.setString(index++, legalentity.getSendInvoiceToExtraName2());
        // Each write stamps the acting user and the current application-server clock time, not the
        // database clock.
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
        if (legalentity.getBankInstitution2() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, legalentity.getBankInstitution2().getID());
        }
        if (legalentity.getCsInvoiceImage() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, legalentity.getCsInvoiceImage().getID());
        }
        if (legalentity.getCsDirectInvoiceImage() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, legalentity.getCsDirectInvoiceImage().getID());
        }
        if (legalentity.getCsDeliveryNoteImage() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        } else {
            stmt.setLong(index++, legalentity.getCsDeliveryNoteImage().getID());
        }
        // On update the ID fills the WHERE placeholder that follows the 26 SET values.
        if (!createOperation) {
            stmt.setLong(index++, legalentity.getID());
        }
        int rows = stmt.executeUpdate();
        // An update that matched no row is reported with the same NO_DATA_FOUND marker that
        // loadInfo uses; the row count of an insert is not checked.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        
        return id;
    }    

    /**
     * When the module is present, looks up the dialog ID for "LegalEntity", deletes any existing
     * flex field rows for this entity, then marks each supplied field with that dialog, the entity
     * ID and flag 'I' before storing them all. The deletion runs even when the list is null or
     * empty, and then nothing is inserted.
     */
    @Override
    public void actionsAfterCreatePO(LegalEntity obj) throws ServerArchipelException {

        if(hasFlexFields()){
            long dialogID = HelperService.getIDByCode("DIALOGS", "CODE", "DIALOG_ID", "LegalEntity");
            pdDialogFlexFields.removeAllDialogFlexFields(obj.getID(), dialogID);

            if(obj.getAllDialogFlexFields() == null || obj.getAllDialogFlexFields().size()<=0){
                return;
            }
            // Each field is flagged 'I' whatever its earlier state, because the rows were just
            // deleted and every field has to be inserted again.
            for(Iterator<DialogFlexFields> it = obj.getAllDialogFlexFields().iterator(); it.hasNext();){
                DialogFlexFields dff = it.next();
                dff.setDialog(new Dialogs(dialogID));
                dff.setEntityID(obj.getID());
                dff.setDbFlag('I');
            }


            genericStoreAll(obj.getID(), obj.getAllDialogFlexFields());    
        }        
    }    
    
    
    /**
     * Same delete-then-insert sequence as after create, so on update the stored flex fields are
     * replaced as a whole and any field missing from the list is deleted.
     */
    @Override
    public void actionsAfterStorePO(LegalEntity obj) throws ServerArchipelException {
        
        if(hasFlexFields()){
            long dialogID = HelperService.getIDByCode("DIALOGS", "CODE", "DIALOG_ID", "LegalEntity");
            pdDialogFlexFields.removeAllDialogFlexFields(obj.getID(), dialogID);

            if(obj.getAllDialogFlexFields() == null || obj.getAllDialogFlexFields().size()<=0){
                return;
            }

            for(Iterator<DialogFlexFields> it = obj.getAllDialogFlexFields().iterator(); it.hasNext();){
                DialogFlexFields dff = it.next();
                dff.setDialog(new Dialogs(dialogID));
                dff.setEntityID(obj.getID());
                dff.setDbFlag('I');
            }

            // The field objects were changed in place by the loop above, so this stores the
            // entity's own list with the new dialog, entity ID and flag.
            genericStoreAll(obj.getID(), obj.getAllDialogFlexFields());        
        }
    }        

    /**
     * Insert path: the caller gets the newly assigned ID.
     */
    @Override
    public long create(PreparedStatement stmt, LegalEntity legalentity, long sysUserID) throws Exception {
        return createOrStore(stmt, legalentity, sysUserID, true);
    }

    /**
     * Update path: the ID stays as it is and the return value is discarded.
     */
    @Override
    public void store(PreparedStatement stmt, LegalEntity legalentity, long sysUserID) throws Exception {
        createOrStore(stmt, legalentity, sysUserID, false);
    }

    /**
     * The 27 columns in binding order. The "where 0=0" tail gives getCollection and
     * getCollectionForGrid a WHERE clause they can always extend with " AND ".
     */
    private static String getSQLSelectAll() {
        return " select "
                + LEGALENTITY_ID + ", "
                + CODE + ", "
                + NAME + ", "
                + LEGALNAME + ", "
                + ADDRESS_ID + ", "
                + COUNTRY_ID + ", "
                + PHONE + ", "
                + FAX + ", "
                + EMAIL + ", "
                + WEBSITE + ", "
                + VATNUMBER + ", "
                + COCNUMBER + ", "
                + BANKINSTITUTION_ID + ", "
                + ACTIVE + ", "
                + EXTRANAME1 + ", "
                + EXTRANAME2 + ", "
                + SENDINVOICETONAME + ", "
                + SENDINVOICETOADDRESS_ID + ", "
                + SENDINVOICETOCOUNTRY_ID + ", "
                + SENDINVOICETOEXTRANAME1 + ", "
                + SENDINVOICETOEXTRANAME2 + ", "
                + SYSTEMUSER_ID + ", "
                + TIMESTAMP + ", "
                + BANKINSTITUTION2_ID + ", "
                + CSINVOICEIMAGE_ID + ", "
                + CSDIRECTINVOICEIMAGE_ID + ", "
                + CSDELIVERYNOTEIMAGE_ID + " "
                + " from LEGALENTITY "
                + " where 0=0";
    }

    /**
     * Same column list limited to one row by ID, with a single placeholder that loadInfo binds at
     * position 1.
     */
    private static String getSQLSelectOneRecord() {
        return " select "
                + LEGALENTITY_ID + ", "
                + CODE + ", "
                + NAME + ", "
                + LEGALNAME + ", "
                + ADDRESS_ID + ", "
                + COUNTRY_ID + ", "
                + PHONE + ", "
                + FAX + ", "
                + EMAIL + ", "
                + WEBSITE + ", "
                + VATNUMBER + ", "
                + COCNUMBER + ", "
                + BANKINSTITUTION_ID + ", "
                + ACTIVE + ", "
                + EXTRANAME1 + ", "
                + EXTRANAME2 + ", "
                + SENDINVOICETONAME + ", "
                + SENDINVOICETOADDRESS_ID + ", "
                + SENDINVOICETOCOUNTRY_ID + ", "
                + SENDINVOICETOEXTRANAME1 + ", "
                + SENDINVOICETOEXTRANAME2 + ", "
                + SYSTEMUSER_ID + ", "
                + TIMESTAMP + ", "
                + BANKINSTITUTION2_ID + ", "
                + CSINVOICEIMAGE_ID + ", "
                + CSDIRECTINVOICEIMAGE_ID + ", "
                + CSDELIVERYNOTEIMAGE_ID + " "
                + " from LEGALENTITY "
                + " where LEGALENTITY_ID = ? ";
    }

    /**
     * The number passed to getParams has to equal the 27 columns listed, with the ID first,
     * matching createOrStore's create path.
     */
    private static String getSQLInsert() {
        return new StringBuilder(" insert into LEGALENTITY ")
                .append(" (").append(LEGALENTITY_ID).append(", ")
                .append(CODE).append(", ")
                .append(NAME).append(", ")
                .append(LEGALNAME).append(", ")
                .append(ADDRESS_ID).append(", ")
                .append(COUNTRY_ID).append(", ")
                .append(PHONE).append(", ")
                .append(FAX).append(", ")
                .append(EMAIL).append(", ")
                .append(WEBSITE).append(", ")
                .append(VATNUMBER).append(", ")
                .append(COCNUMBER).append(", ")
                .append(BANKINSTITUTION_ID).append(", ")
                .append(ACTIVE).append(", ")
                .append(EXTRANAME1).append(", ")
                .append(EXTRANAME2).append(", ")
                .append(SENDINVOICETONAME).append(", ")
                .append(SENDINVOICETOADDRESS_ID).append(", ")
                .append(SENDINVOICETOCOUNTRY_ID).append(", ")
                .append(SENDINVOICETOEXTRANAME1).append(", ")
                .append(SENDINVOICETOEXTRANAME2).append(", ")
                .append(SYSTEMUSER_ID).append(", ")
                .append(TIMESTAMP).append(", ")
                .append(BANKINSTITUTION2_ID).append(", ")
                .append(CSINVOICEIMAGE_ID).append(", ")
                .append(CSDIRECTINVOICEIMAGE_ID).append(", ")
                .append(CSDELIVERYNOTEIMAGE_ID).append(" )")
                .append(" values ( ").append(getParams(27)).append(" )").toString();
    }

    /**
     * LEGALENTITY_ID is not in the SET list; it is only the 27th parameter in the WHERE clause,
     * matching createOrStore's update path.
     */
    private static String getSQLUpdate() {
        return " update LEGALENTITY "
                + " set "
                + CODE + " = ?, "
                + NAME + " = ?, "
                + LEGALNAME + " = ?, "
                + ADDRESS_ID + " = ?, "
                + COUNTRY_ID + " = ?, "
                + PHONE + " = ?, "
                + FAX + " = ?, "
                + EMAIL + " = ?, "
                + WEBSITE + " = ?, "
                + VATNUMBER + " = ?, "
                + COCNUMBER + " = ?, "
                + BANKINSTITUTION_ID + " = ?, "
                + ACTIVE + " = ?, "
                + EXTRANAME1 + " = ?, "
                + EXTRANAME2 + " = ?, "
                + SENDINVOICETONAME + " = ?, "
                + SENDINVOICETOADDRESS_ID + " = ?, "
                + SENDINVOICETOCOUNTRY_ID + " = ?, "
                + SENDINVOICETOEXTRANAME1 + " = ?, "
                + SENDINVOICETOEXTRANAME2 + " = ?, "
                + SYSTEMUSER_ID + " = ?, "
                + TIMESTAMP + " = ?, "
                + BANKINSTITUTION2_ID + " = ?, "
                + CSINVOICEIMAGE_ID + " = ?, "
                + CSDIRECTINVOICEIMAGE_ID + " = ?, "
                + CSDELIVERYNOTEIMAGE_ID + " = ? "
                + " where LEGALENTITY_ID = ? ";
    }

    private static String getSQLDelete() {
        return " delete from LEGALENTITY where LEGALENTITY_ID = ? ";
    }

    /**
     * SELECT ... FOR UPDATE locks the row until the transaction ends and returns the last writer's
     * user ID and timestamp.
     */
    private static String getLockAndGetUpdateInfo() {
        return " select SYSTEMUSER_ID, TIMESTAMP from LEGALENTITY where LEGALENTITY_ID = ? for update ";
    }

    /**
     * Only the "active" property maps to a column; any other name throws IllegalArgumentException,
     * and a null name throws NullPointerException from equals.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("active")) {
            return ACTIVE;
        }
        throw new IllegalArgumentException("Wrong name : ".concat(property));
    }

    /**
     * Returns true when the table holds at least one row; only the first row of the result is
     * fetched.
     */
    @Override
    public boolean existsLegalEntity() throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean existLE = false;
        try {
            String sqlStatement = " select " + LEGALENTITY_ID + " from LEGALENTITY";
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            if (rs.next()) {
                existLE = true;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e1) {
                ExceptionHandlerServer.handle(e1);
            }
        }
        return existLE;
    }

    /**
     * Runs the same query as getCollection, but for each row also loads the address, the country,
     * the first bank institution and, when present, the second one through genericLoad, so each
     * row can cost up to four more lookups. Send-invoice references and images stay ID-only.
     * Errors are handled as in getCollection.
     */
    @Override
    public ArrayList<LegalEntity> getCollectionForGrid(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<LegalEntity> al = null;

        try {
            String sqlStatement = getSQLSelectAll();

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND ").concat(sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();
            al = new ArrayList<LegalEntity>(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                int index = 1;
                ++index;

                LegalEntity legalentity = new LegalEntity(id);
                legalentity.setCode(rs.getString(index++));
                legalentity.setName(rs.getString(index++));
                legalentity.setLegalName(rs.getString(index++));
                // The object is fully loaded before it is attached, so grid rows can show address
                // details without a separate loadDetails call.
                Address address = new Address(rs.getLong(index++));            
                genericLoad(address);                
                legalentity.setAddress(address);
                Country country = new Country(rs.getLong(index++));            
                genericLoad(country);                
                legalentity.setCountry(country);
                legalentity.setPhone(rs.getString(index++));
                legalentity.setFax(rs.getString(index++));
                legalentity.setEmail(rs.getString(index++));
                legalentity.setWebSite(rs.getString(index++));
                legalentity.setVatNumber(rs.getString(index++));
                legalentity.setCocNumber(rs.getString(index++));            
                BankInstitution bankInstitution = new BankInstitution(rs.getLong(index++));            
                genericLoad(bankInstitution);                                
                legalentity.setBankInstitution(bankInstitution);
                legalentity.setActive("Y".equals(rs.getString(index++)));
                legalentity.setExtraName1(rs.getString(index++));
                legalentity.setExtraName2(rs.getString(index++));
                legalentity.setSendInvoiceToName(rs.getString(index++));
                {
                    long sendInvoiceToAddressID = rs.getLong(index++);
                    if (rs.wasNull()) {
                        legalentity.setSendInvoiceToAddress(null);
                    } else {
                        legalentity.setSendInvoiceToAddress(new Address(sendInvoiceToAddressID));
                    }
                }
                {
                    long sendInvoiceToCountryID = rs.getLong(index++);
                    if (rs.wasNull()) {
                        legalentity.setSendInvoiceToCountry(null);
                    } else {
                        legalentity.setSendInvoiceToCountry(new Country(sendInvoiceToCountryID));
                    }
                }
                legalentity.setSendInvoiceToExtraName1(rs.getString(index++));
                legalentity.setSendInvoiceToExtraName2(rs.getString(index++));
                legalentity.setSystemUserID(rs.getLong(index++));
                legalentity.setTimestamp(rs.getTimestamp(index++));
                {
                    long bankInstitution2ID = rs.getLong(index++);
                    // Unlike getCollection, a NULL second bank institution leaves the setter
                    // uncalled instead of setting null explicitly.
                    if (!rs.wasNull()) {
                        BankInstitution bankInstitution2 = new BankInstitution(bankInstitution2ID);
                        genericLoad(bankInstitution2);                                            
                        legalentity.setBankInstitution2(bankInstitution2);
                    }
                }            
                {
                    long csInvoiceImageID = rs.getLong(index++);
                    legalentity.setCsInvoiceImage(rs.wasNull() ? null : new Image(csInvoiceImageID));
                }
                {
                    long csDirectInvoiceImageID = rs.getLong(index++);
                    legalentity.setCsDirectInvoiceImage(rs.wasNull() ? null : new Image(csDirectInvoiceImageID));
                }
                {
                    long csDeliveryNoteImageID = rs.getLong(index++);
                    legalentity.setCsDeliveryNoteImage(rs.wasNull() ? null : new Image(csDeliveryNoteImageID));
                }

                // Rows are added in the order the database returns them; the query has no ORDER
                // BY.
                al.add(legalentity);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e1) {
                ExceptionHandlerServer.handle(e1);
            }
        }
        return al;
    }
    
    /**
     * Checks on every call whether the application server has the FLEXFIELDS module. Any exception
     * counts as "not present", so entity persistence goes ahead without touching flex fields.
     */
    private boolean hasFlexFields(){
        
        boolean hasFlexFields = false;
        
        try{
            hasFlexFields = AppServer.getInstance().hasModule("FLEXFIELDS");
        }catch(Exception ex){
            hasFlexFields = false;
        }

        return hasFlexFields;
        
    }    
    
}
