package obvatia.dal.plant;

import obvatia.bl.billing.BankInstitution;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCripto;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Repository that loads business units for the current system user and removes or
 * queries their related records.
 */
@Repository
public class PDBusinessUnit extends PersistenceDelegate<BusinessUnit> implements IPDBusinessUnit {

    /**
     * Range of sequence values. A MinMax made without bounds stays flagged as null, and then
     * intersect always returns false.
     */
    private class MinMax {
        private double min = 0;
        private double max = 0;
        private boolean isNull = true;
        
        public MinMax(){
            
        }
        public MinMax(double min, double max){
            this.min = min;
            this.max = max;
            this.isNull = false;
        }
        
        /**
         * Width of the range, e.g. min 100 and max 500 give 400. An empty MinMax gives 0.
         */
        public double getDiff(){
            return this.max - this.min;
        }
        
        public boolean isNull(){
            return this.isNull;
        }
        
        /**
         * True when the given range overlaps this one: it either encloses this range or has an end
         * inside it. Example: with min 10 and max 20, the ranges 5..12, 15..30 and 0..100 all
         * count, and 21..30 does not.
         */
        public boolean intersect(long minSeqValue, long maxSeqValue){
            if (!isNull() && ((minSeqValue <= min && max <= maxSeqValue) 
                    || (minSeqValue >= min && minSeqValue <= max)
                    || (maxSeqValue >= min && maxSeqValue <= max))){
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public ArrayList<BusinessUnit> getCollectionPerSystemUser(boolean checkForOR, List<Long> plantIDsInLicense) throws ServerArchipelException {
        long sysUserID = 0;
        String sqlStatement = "";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<BusinessUnit> dataArray = new ArrayList<BusinessUnit>();
        try {
            sysUserID = getSysUserID();
            Connection con = Transaction.getConnection();
            // Selected columns are read back by position, so this list order and the getter
            // sequence in the loop below must change together; inserting a column shifts every
            // later index.
            sqlStatement = "select B.BUSINESSUNIT_ID,\n"
                    + "       B.CODE,\n"
                    + "       B.DESCRIPTION,\n"
                    + "       B.PACKNOTENUMBERPREFIX,\n"
                    + "       B.PLANT_ID,\n"
                    + "       B.WEIGHINGTICKETNUMBERPREFIX,\n"
                    + "       B.CONSIGNMENTNOTENUMBERPREFIX,\n"
                    + "       B.INVOICENUMBERPREFIX,\n"
                    + "       B.STATEMENTNUMBERPREFIX,\n"
                    + "       B.SOILTICKETNUMBERPREFIX,\n"
                    + "       B.REMITBATCHNUMBERPREFIX,\n"
                    + "       B.CONTACTMGRNUMBERPREFIX,\n"
                    + "       B.WORKORDERNUMBERPREFIX,\n"
                    + "       B.PURCHASEORDERNUMBERPREFIX,\n"
                    + "       B.PACKNOTENUMBERLENGTH,\n"
                    + "       B.WEIGHINGTICKETNUMBERLENGTH,\n"
                    + "       B.CONSIGNMENTNOTENUMBERLENGTH,\n"
                    + "       B.INVOICENUMBERLENGTH,\n"
                    + "       B.STATEMENTNUMBERLENGTH,\n"
                    + "       B.SOILTICKETNUMBERLENGTH,\n"
                    + "       B.REMITBATCHNUMBERLENGTH,\n"
                    + "       B.CONTACTMGRNUMBERLENGTH,\n"
                    + "       B.WORKORDERNUMBERLENGTH,\n"
                    + "       B.PURCHASEORDERNUMBERLENGTH,\n"
                    + "       B.ILNNUMBER,\n"
                    + "       B.STATUSBARCOLOR,\n"
                    + "       B.VATNUMBER,\n"
                    + "       B.INTERNALVATNUMBER,\n"
                    + "       B.LABELLAYOUTOUTSCANACTSTOCK_ID,\n"
                    + "       B.CURRENTBATCHNO,\n"
                    + "       B.PROTEUSLAUNDRYCODE,\n"
                    + "       B.CREATECONTACTCOG,\n"
                    + "       B.DEFAULTBANKINSTITUTION_ID,\n"
                    + "       B.PICKLISTNUMBERPREFIX,\n"
                    + "       B.PICKLISTNUMBERLENGTH,\n"
                    + "       B.ORSERVICINGBU,\n"
                    + "       B.ZIPPASSWORD,\n"
                    + "       B.SFTPUSERNAME,\n"
                    + "       B.SFTPPASSWORD,\n"
                    + "       B.SFTPPRIMARYADDRESS,\n"
                    + "       B.SFTPSECUNDARYADDRESS,\n"
                    + "       B.MERCHANTID,\n"
                    + "       B.WEBORDERNUMBERPREFIX,\n"
                    + "       B.WEBORDERNUMBERLENGTH,\n"
                    + "       B.EXTINVOICESNUMBERPREFIX,\n"
                    + "       B.EXTINVOICESNUMBERLENGTH,\n"
                    + "       B.SHIPMENTLISTNUMBERPREFIX,\n"
                    + "       B.SHIPMENTLISTNUMBERLENGTH,\n"
                    + "       B.CLEANROOMBATCHNUMBERPREFIX,\n"
                    + "       B.CLEANROOMBATCHNUMBERLENGTH,\n"
                    + "       P.CODE,\n"
                    + "       B.DEPOSITLOCATIONORCONTENTS,\n"
                    + "       B.ORCONTENTSREASONCODE_ID,\n"
                    + "       B.SENDINGEMAILADDRESS,\n"
                    + "       B.RECIPIENTEMAILADDRESSNOERRORS,\n"
                    + "       B.RECIPIENTEMAILADDRESSFAILED,\n"
                    + "       B.INVOICEPERIODCLOSEDATE,\n"
                    + "       B.DEPOSITLOCATIONSTERILE,\n"
                    + "       B.DEPOSITLOCATIONNONSTERILE\n"
                    + "  from BUSINESSUNIT B, PLANT P, BUSINESSUNITSPERUSERGROUP BB, SYSTEMUSER S\n"
                    + " where S.SYSTEMUSER_ID = ?\n"
                    + "   and S.USERGROUP_ID = BB.USERGROUP_ID\n"
                    + "   and BB.BUSINESSUNIT_ID = B.BUSINESSUNIT_ID\n"
                    + "   and P.PLANT_ID = B.PLANT_ID";
            
            // Each optional filter appends SQL here and binds its value further down in the same
            // order; the two condition blocks must stay in step or values land on the wrong
            // placeholders.
            if (checkForOR) {
                sqlStatement += " and B.ORSERVICINGBU = ?";
            }
            
            // One placeholder per plant ID, e.g. three IDs give " and P.PLANT_ID in (?, ?, ?)". A
            // null or empty list adds no filter at all, so every business unit of the user is
            // returned rather than none.
            if (plantIDsInLicense != null && !plantIDsInLicense.isEmpty()) {
                StringBuilder bindVariables = new StringBuilder(" and P.PLANT_ID in (");
                for (int i = 0; i < plantIDsInLicense.size(); i++) {
                    if (i > 0) {
                        bindVariables.append(", ");
                    }
                    bindVariables.append("?");
                }
                bindVariables.append(")\n");
                sqlStatement += bindVariables.toString();
            }

            // Ordering is appended last so it follows every optional where clause.
            sqlStatement += " order by B.CODE ";
            stmt = con.prepareStatement(sqlStatement);
            // Bind order is user ID first, then the OR flag when requested, then the plant IDs,
            // matching the order the clauses were appended.
            int indexX = 1;

            stmt.setLong(indexX++, sysUserID);

            if (checkForOR) {
                // ORSERVICINGBU holds 1 for true, the same encoding the reader below turns back
                // into a boolean.
                long trueNumber = 1;
                stmt.setLong(indexX++, trueNumber);
            }
            
            if (plantIDsInLicense != null && !plantIDsInLicense.isEmpty()) {
                for (Long plantIDInLicense : plantIDsInLicense) {
                    stmt.setLong(indexX++, plantIDInLicense);
                }
            }

            rs = stmt.executeQuery();

            while (rs.next()) {
                BusinessUnit bu = new BusinessUnit();
                // Reset so column reading starts again at the first column for every row.
                indexX = 1;
                bu.setID(rs.getLong(indexX++));
                bu.setCode(rs.getString(indexX++));
                bu.setDescription(rs.getString(indexX++));
                bu.setPackNoteNumberPrefix(rs.getString(indexX++));
                bu.setPlant(new Plant(rs.getLong(indexX++)));
                bu.setWeighingTicketNumberPrefix(rs.getString(indexX++));
                bu.setConsignmentNoteNumberPrefix(rs.getString(indexX++));
                bu.setInvoiceNumberPrefix(rs.getString(indexX++));
                bu.setStatementNumberPrefix(rs.getString(indexX++));
                bu.setSoilTicketNumberPrefix(rs.getString(indexX++));
                bu.setRemitBatchNumberPrefix(rs.getString(indexX++));
                bu.setContactMgrNumberPrefix(rs.getString(indexX++));
                bu.setWorkOrderNumberPrefix(rs.getString(indexX++));
                bu.setPurchaseOrderNumberPrefix(rs.getString(indexX++));
                bu.setPackNoteNumberLength(rs.getByte(indexX++));
                bu.setWeighingTicketNumberLength(rs.getByte(indexX++));
                bu.setConsignmentNoteNumberLength(rs.getByte(indexX++));
                bu.setInvoiceNumberLength(rs.getByte(indexX++));
                bu.setStatementNumberLength(rs.getByte(indexX++));
                bu.setSoilTicketNumberLength(rs.getByte(indexX++));
                bu.setRemitBatchNumberLength(rs.getByte(indexX++));
                bu.setContactMgrNumberLength(rs.getByte(indexX++));
                bu.setWorkOrderNumberLength(rs.getByte(indexX++));
                bu.setPurchaseOrderNumberLength(rs.getByte(indexX++));
                bu.setILNNumber(rs.getLong(indexX++));
                bu.setStatusBarColor(rs.getString(indexX++));
                bu.setVatNumber(rs.getString(indexX++));
                bu.setInternalVatNumber(rs.getString(indexX++));

                // The label layout is built first and discarded when the column was NULL, since
                // getLong returns 0 for NULL and only wasNull tells the two apart; wasNull must
                // follow this getLong directly.
                bu.setLabelLayoutActiveStock(new LabelLayout(rs.getLong(indexX++)));
                
                if(rs.wasNull()){
                    bu.setLabelLayoutActiveStock(null);
                }
                
                bu.setCurrentBatchNo(rs.getString(indexX++));
                bu.setProteusLaundryCode(rs.getString(indexX++));
                bu.setCreateContactCOG(rs.getInt(indexX++));
                
                // Same NULL handling as the label layout: a missing bank institution yields null
                // rather than an object with ID 0.
                bu.setDefaultBankInstitution(new BankInstitution(rs.getLong(indexX++)));
                if(rs.wasNull()){
                    bu.setDefaultBankInstitution(null);
                }
                
                bu.setPickListNumberPrefix(rs.getString(indexX++));
                bu.setPickListNumberLength(rs.getByte(indexX++));
                // Any stored value other than 1, including NULL read as 0, becomes false.
                bu.setOrServicingBU(rs.getInt(indexX++) == 1);
                
                // These five columns are stored encrypted and decrypted one by one as they are
                // read.
                bu.setZipPassword(ABSCripto.decryptPassword(rs.getString(indexX++)));
                bu.setSftpUsername(ABSCripto.decryptPassword(rs.getString(indexX++)));
                bu.setSftpPassword(ABSCripto.decryptPassword(rs.getString(indexX++)));
                bu.setSftpPrimaryAddress(ABSCripto.decryptPassword(rs.getString(indexX++)));
                bu.setSftpSecundaryAddress(ABSCripto.decryptPassword(rs.getString(indexX++)));
                
                bu.setMerchantId(rs.getLong(indexX++));
                bu.setWebOrderNumberPrefix(rs.getString(indexX++));
                bu.setWebOrderNumberLength(rs.getByte(indexX++));
                bu.setExtInvoicesNumberPrefix(rs.getString(indexX++));
                bu.setExtInvoicesNumberLength(rs.getByte(indexX++));
                bu.setShipmentListNumberPrefix(rs.getString(indexX++));
                bu.setShipmentListNumberLength(rs.getByte(indexX++));
                bu.setCleanroomBatchNumberPrefix(rs.getString(indexX++));
                bu.setCleanroomBatchNumberLength(rs.getByte(indexX++));
                // The plant object created from PLANT_ID above receives the joined plant code
                // here, so the plant must be set before this line.
                bu.getPlant().setCode(rs.getString(indexX++));
                bu.setDepositLocationORContents(rs.getString(indexX++));
                // A NULL reason ID comes back as 0 here, with no wasNull check.
                bu.setORContentsReasonID(rs.getLong(indexX++));
                
                bu.setSendingEmailAddress(rs.getString(indexX++));
                bu.setRecipientEmailAddressNoErros(rs.getString(indexX++));
                bu.setRecipientEmailAddressFailed(rs.getString(indexX++));
                bu.setInvoicePeriodCloseDate(rs.getDate(indexX++));
                bu.setDepositLocationSterile(rs.getString(indexX++));
                bu.setDepositLocationNonSterile(rs.getString(indexX++));

                dataArray.add(bu);
            }
        } catch (Exception e) {
            // Errors are passed to the server handler with the user name; if it does not throw,
            // the rows read so far are returned.
            ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
        } finally {
            try {
                // Closing is guarded separately so a failure while closing is reported the same
                // way and does not hide the result.
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
            }
        }
        return dataArray;
    }



    @Override
    public List<BusinessUnit> getCollectionPerSystemUserForSelectionField() throws ServerArchipelException {
        // Delegates with no plant filter, so every business unit of the user is returned.
        return getCollectionPerSystemUserForSelectionField(null);
    }
    
    @Override
    public List<BusinessUnit> getCollectionPerSystemUserForSelectionField(List<Long> plantIDsInLicense) throws ServerArchipelException {
        long sysUserID = 0;
        String sqlStatement = "";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<BusinessUnit> dataArray = new ArrayList<BusinessUnit>();
        try {
            sysUserID = getSysUserID();
            Connection con = Transaction.getConnection();
            sqlStatement = "select B.BUSINESSUNIT_ID, B.CODE, B.DESCRIPTION\n"
                    + "  from BUSINESSUNIT B, BUSINESSUNITSPERUSERGROUP BB, SYSTEMUSER S\n"
                    + " where S.SYSTEMUSER_ID = ?\n"
                    + "   and S.USERGROUP_ID = BB.USERGROUP_ID\n"
                    + "   and BB.BUSINESSUNIT_ID = B.BUSINESSUNIT_ID\n";
            
            // Filters on the business unit's own PLANT_ID because this query does not join PLANT;
            // a null or empty list leaves the filter out.
            if (plantIDsInLicense != null && !plantIDsInLicense.isEmpty()) {
                StringBuilder bindVariables = new StringBuilder(" and B.PLANT_ID in (");
                for (int i = 0; i < plantIDsInLicense.size(); i++) {
                    if (i > 0) {
                        bindVariables.append(", ");
                    }
                    bindVariables.append("?");
                }
                bindVariables.append(")\n");
                sqlStatement += bindVariables.toString();
            }

            // Appended after the optional plant clause so the where conditions stay before the
            // ordering.
            sqlStatement = sqlStatement + " order by B.CODE";
                        
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            // The user ID always takes placeholder 1; plant IDs follow in list order.
            stmt.setLong(index++, sysUserID);

            if (plantIDsInLicense != null && !plantIDsInLicense.isEmpty()) {
                for (Long plantIDInLicense : plantIDsInLicense) {
                    stmt.setLong(index++, plantIDInLicense);
                }
            }

            rs = stmt.executeQuery();

            while (rs.next()) {
                // Only ID, code and description are read, enough to fill a selection field.
                index = 1;
                BusinessUnit bu = new BusinessUnit();
                bu.setID(rs.getLong(index++));
                bu.setCode(rs.getString(index++));
                bu.setDescription(rs.getString(index++));
                dataArray.add(bu);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
            }
        }
        return dataArray;
    }

    @Override
    public ArrayList getCollectionPerSystemUserAndPlant(long plantID) throws ServerArchipelException {
        long sysUserID = 0;
        String sqlStatement = "";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList dataArray = new ArrayList();
        try {
            sysUserID = getSysUserID();
            Connection con = Transaction.getConnection();
            // Rows are limited both to the user's group and to the given plant, sorted by code.
            sqlStatement = "select B.BUSINESSUNIT_ID, B.CODE, B.DESCRIPTION, B.PLANT_ID, B.proteuslaundrycode from BUSINESSUNIT B, BUSINESSUNITSPERUSERGROUP BB, " + "SYSTEMUSER S where S.SYSTEMUSER_ID = ? and " + "S.USERGROUP_ID = BB.USERGROUP_ID and " + "BB.BUSINESSUNIT_ID = B.BUSINESSUNIT_ID and " + "B.PLANT_ID = ? " + "order by B.CODE ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, sysUserID);
            stmt.setLong(2, plantID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                BusinessUnit bu = new BusinessUnit();
                bu.setID(rs.getLong(1));
                bu.setCode(rs.getString(2));
                bu.setDescription(rs.getString(3));
                bu.setPlant(new Plant(rs.getLong(4)));
                bu.setProteusLaundryCode(rs.getString(5));
                dataArray.add(bu);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
            }
        }
        return dataArray;
    }

    @Override
    public void removeBusinessUnitActivities(long businessUnitID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            stmt = con.prepareStatement("delete from BUSINESSUNITACTIVITIES where BUSINESSUNIT_ID = ?");
            stmt.setLong(1, businessUnitID);

            stmt.executeUpdate();
            // The statement is closed here and again in finally; the second close runs on both the
            // success and the error path.
            DbUtils.close(stmt);

        } catch (SQLException sqle) {
            // Only SQL errors are caught; on a handled error nothing is deleted and the method
            // returns normally.
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(stmt);
        }
    }
    
    /**
     * Reads the configured range of the named sequence from USER_SEQUENCES. When no such sequence
     * exists or the query fails, an empty MinMax is returned, and it reports isNull.
     */
    private MinMax getFreeGapSequence(String seqName) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            String sqlStatement = "";

            sqlStatement = "SELECT min_value, max_value FROM USER_SEQUENCES WHERE SEQUENCE_NAME = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, seqName);
            rs = stmt.executeQuery();
            
            // At most one row is expected for a sequence name; only the first is used.
            if (rs.next()) {
                return new MinMax(rs.getDouble(1), rs.getDouble(2));
            } else {
                return new MinMax();
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
            return new MinMax();
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
            }
        }
    }
}
