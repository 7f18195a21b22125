package obvatia.dal.plant;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.garment.IPDStockRoomServicingBU;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCripto;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

@Repository
public class PDBusinessUnit extends PersistenceDelegate<BusinessUnit> implements IPDBusinessUnit {

	private static final String REMOVEALL_BUSINESSUNITACTIVITIES = "delete from BUSINESSUNITACTIVITIES where BUSINESSUNIT_ID = ?";
	
	/**
	 * The invoice and consignment filters share the same document type; they differ only in
	 * whether INVOICEFREQUENCYNUMBER is zero, which keeps the two sets from overlapping.
	 */
	private static final String invoiceFilter1 = "and a.DOCUMENTTYPE=1";
	private static final String invoiceFilter2 = "and a.INVOICEFREQUENCY_ID=INVOICEFREQUENCY.INVOICEFREQUENCY_ID and INVOICEFREQUENCYNUMBER!=0";
	private static final String consigFilter1 = "and a.DOCUMENTTYPE=1";
	private static final String consigFilter2 = "and a.INVOICEFREQUENCY_ID=INVOICEFREQUENCY.INVOICEFREQUENCY_ID and INVOICEFREQUENCYNUMBER=0";
	private static final String statementFilter = "and a.DOCUMENTTYPE=2";
	private static final String clientInvoiceFilter = "and a.DOCUMENTTYPE=3";
	
	private IPDStockRoomServicingBU pdStockRoomServicingBU ;
	private IPDBUInternalCalcInfo pdBUInternalCalcInfo ;
	private IPDDialogFlexFields pdDialogFlexFields;
	private IPDInternalBUActivities pdInternalBUActivities;
	
	/**
	 * The 10 placeholders match the 10 listed columns in order.
	 */
	private static final String INSERT_ORDELIVERBU = "insert into ORDELIVERBUSINESSUNIT (ORBUSINESSUNIT_ID, DELIVERTOBUSINESSUNIT_ID, SERVICEDAYS, ORPLANTDEPARTMENT_ID, SYSTEMUSER_ID, TIMESTAMP, DEPOSITINSTERILE, DEPOSITOUTSTERILE, DEPOSITINNONSTERILE, DEPOSITOUTNONSTERILE)"
			+ "values (" + getParams(10) + ") ";
	/**
	 * The business unit pair in the where clause is the row key; only the service fields and audit
	 * columns are updated.
	 */
	private static final String UPDATE_ORDELIVERBU = "update ORDELIVERBUSINESSUNIT set SERVICEDAYS = ?, ORPLANTDEPARTMENT_ID =?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, DEPOSITINSTERILE = ?, DEPOSITOUTSTERILE = ?, DEPOSITINNONSTERILE = ?, DEPOSITOUTNONSTERILE = ? "
			+ "where ORBUSINESSUNIT_ID = ? and DELIVERTOBUSINESSUNIT_ID = ? ";
	private static final String REMOVE_ORDELIVERBU = "delete from ORDELIVERBUSINESSUNIT where ORBUSINESSUNIT_ID=? and DELIVERTOBUSINESSUNIT_ID=? ";
	
	/**
	 * One row per business unit and deliveries-per-week count; the update keys on both.
	 */
	private static final String INSERT_SCRUTINYMINNOMINAL = "insert into SCRUTINYMINNOMINAL( BUSINESSUNIT_ID, DELIVERIESPERWEEK, MINIMUMNOMINAL ) values ("
			+ getParams(3) + ") ";
	private static final String UPDATE_SCRUTINYMINNOMINAL = "update SCRUTINYMINNOMINAL set MINIMUMNOMINAL = ? where BUSINESSUNIT_ID = ? and DELIVERIESPERWEEK = ? ";
	 
	public PDBusinessUnit(){
		
		CREATE =  "insert into BUSINESSUNIT "
			+ "(businessunit_id, code, description, packnotenumberprefix, division_id, region_id "
			+ "	, systemuser_id, timestamp, plant_id, weighingticketnumberprefix, consignmentnotenumberprefix, invoicenumberprefix "
			+ "	, statementnumberprefix, soilticketnumberprefix, remitbatchnumberprefix, contactmgrnumberprefix, workordernumberprefix, purchaseordernumberprefix "
			+ "	, packnotenumberlength, weighingticketnumberlength, consignmentnotenumberlength, invoicenumberlength, statementnumberlength, soilticketnumberlength "
			+ "	, remitbatchnumberlength, contactmgrnumberlength, workordernumberlength, purchaseordernumberlength, ilnnumber, statusbarcolor " 
			+ " , vatnumber, internalvatnumber, LABELLAYOUTOUTSCANACTSTOCK_ID,currentbatchno, clientdelnotenumberprefix, clientdelnotenumberlength " 
			+ " , CLIENTINVOICEPREFIX, CLIENTINVOICELENGTH, proteuslaundrycode, createContactCOG, contactCategory_id, followUpUser_id"
			+ " , defaultbankinstitution_id " 
			+ " , PICKLISTNUMBERPREFIX, PICKLISTNUMBERLENGTH, ORSERVICINGBU " 
			+ " , ZIPPASSWORD, SFTPUSERNAME, SFTPPASSWORD, SFTPPRIMARYADDRESS, SFTPSECUNDARYADDRESS, MERCHANTID, WEBORDERNUMBERPREFIX, WEBORDERNUMBERLENGTH " 
			+ " , WOREFERENCENUMBERPREFIX, WOREFERENCENUMBERLENGTH,EXTINVOICESNUMBERPREFIX,EXTINVOICESNUMBERLENGTH, OLDPASSWORD, PASSWORDTIMESTAMP " 
			+ " , SHIPMENTLISTNUMBERPREFIX, SHIPMENTLISTNUMBERLENGTH,CLEANROOMBATCHNUMBERPREFIX, CLEANROOMBATCHNUMBERLENGTH, ORPLANTDEPARTMENT_ID, ORPRODUCTIONLABELLAYOUT_ID" 
			+ ",  depositlocationorcontents, orcontentsreasoncode_id "  
			+ "	, SENDINGEMAILADDRESS, RECIPIENTEMAILADDRESSNOERRORS, RECIPIENTEMAILADDRESSFAILED, LEGALENTITY_ID, BUNDLESORTLABELLAYOUT_ID, INVOICEPDFTEMPLATE, INVOICEPERIODCLOSEDATE "
			+ "	, DEPOSITLOCATIONSTERILE, DEPOSITLOCATIONNONSTERILE) "
			+ " values (" + getParams((78-1)) +")" ;
			
		LOAD = "select businessunit_id, code, description, packnotenumberprefix, division_id, region_id "
			+ "	, systemuser_id, timestamp, plant_id, weighingticketnumberprefix, consignmentnotenumberprefix, invoicenumberprefix "
			+ "	, statementnumberprefix, soilticketnumberprefix, remitbatchnumberprefix, contactmgrnumberprefix, workordernumberprefix, purchaseordernumberprefix "
			+ "	, packnotenumberlength, weighingticketnumberlength, consignmentnotenumberlength, invoicenumberlength, statementnumberlength, soilticketnumberlength "
			+ "	, remitbatchnumberlength, contactmgrnumberlength, workordernumberlength, purchaseordernumberlength, ilnnumber, statusbarcolor " 
			+ " , vatnumber, internalvatnumber, LABELLAYOUTOUTSCANACTSTOCK_ID, currentbatchno,  clientdelnotenumberprefix, clientdelnotenumberlength " 
			+ " , CLIENTINVOICEPREFIX, CLIENTINVOICELENGTH, proteuslaundrycode, createContactCOG, contactCategory_id, followUpUser_id, defaultbankinstitution_id " 
			+ "	, PICKLISTNUMBERPREFIX, PICKLISTNUMBERLENGTH, ORSERVICINGBU " 
			+ " , ZIPPASSWORD, SFTPUSERNAME, SFTPPASSWORD, SFTPPRIMARYADDRESS, SFTPSECUNDARYADDRESS, MERCHANTID, WEBORDERNUMBERPREFIX, WEBORDERNUMBERLENGTH " 
			+ " , WOREFERENCENUMBERPREFIX, WOREFERENCENUMBERLENGTH,EXTINVOICESNUMBERPREFIX,EXTINVOICESNUMBERLENGTH, OLDPASSWORD, PASSWORDTIMESTAMP, SHIPMENTLISTNUMBERPREFIX " 
			+ ", SHIPMENTLISTNUMBERLENGTH, CLEANROOMBATCHNUMBERPREFIX, CLEANROOMBATCHNUMBERLENGTH, ORPLANTDEPARTMENT_ID, ORPRODUCTIONLABELLAYOUT_ID" 
			+ ",  depositlocationorcontents, orcontentsreasoncode_id "  
			+ " , SENDINGEMAILADDRESS, RECIPIENTEMAILADDRESSNOERRORS, RECIPIENTEMAILADDRESSFAILED, LEGALENTITY_ID, BUNDLESORTLABELLAYOUT_ID,"
			+ " INVOICEPDFTEMPLATE, INVOICEPERIODCLOSEDATE  , DEPOSITLOCATIONSTERILE, DEPOSITLOCATIONNONSTERILE "
			+ "from BUSINESSUNIT where businessunit_id = ? ";
			
		// The id is the last parameter, after all the set clauses, so the update binding order
		// differs from create(), where the id comes first.
		STORE = "update BUSINESSUNIT set " +
			"code = ?, description = ?, packnotenumberprefix = ?, division_id = ?," +
			" " +
			"	region_id = ?, systemuser_id = ?, timestamp = ?, plant_id = ?, weighingticketnumberprefix = ?, consignmentnotenumberprefix = ?," + 
			" " +
			"	invoicenumberprefix = ?, statementnumberprefix = ?, soilticketnumberprefix = ?, remitbatchnumberprefix = ?, contactmgrnumberprefix = ?, workordernumberprefix = ?," + 
			" " +
			"	purchaseordernumberprefix = ?, packnotenumberlength = ?, weighingticketnumberlength = ?, consignmentnotenumberlength = ?, invoicenumberlength = ?, statementnumberlength = ?," + 
			" " +
			"	soilticketnumberlength = ?, remitbatchnumberlength = ?, contactmgrnumberlength = ?, workordernumberlength = ?, purchaseordernumberlength = ?, ilnnumber = ?," + 
			" " +
			"	statusbarcolor = ?, vatnumber = ?, internalvatnumber = ?, LABELLAYOUTOUTSCANACTSTOCK_ID = ?, currentbatchno = ?," +
			" " + 
			"clientdelnotenumberprefix = ?, clientdelnotenumberlength = ?" +  
			" " + 
			" , CLIENTINVOICEPREFIX = ?, CLIENTINVOICELENGTH = ?, proteuslaundrycode = ?, createContactCOG = ?, contactCategory_id = ?, followUpUser_id = ?, defaultbankinstitution_id = ?" +
			" " + 
			" , PICKLISTNUMBERPREFIX = ?, PICKLISTNUMBERLENGTH = ?, ORSERVICINGBU = ?" +  
			" " + 
			" , ZIPPASSWORD = ?, SFTPUSERNAME = ?, SFTPPASSWORD = ?, SFTPPRIMARYADDRESS = ?, SFTPSECUNDARYADDRESS = ?, MERCHANTID = ?, WEBORDERNUMBERPREFIX = ?, WEBORDERNUMBERLENGTH = ?" + 
			" " + 
			" , WOREFERENCENUMBERPREFIX = ?, WOREFERENCENUMBERLENGTH = ?, EXTINVOICESNUMBERPREFIX = ?, EXTINVOICESNUMBERLENGTH = ?, OLDPASSWORD = ?, PASSWORDTIMESTAMP = ?, SHIPMENTLISTNUMBERPREFIX = ?" + 
			" , SHIPMENTLISTNUMBERLENGTH = ?, CLEANROOMBATCHNUMBERPREFIX = ?, CLEANROOMBATCHNUMBERLENGTH = ?, ORPLANTDEPARTMENT_ID = ?" + 
			" , ORPRODUCTIONLABELLAYOUT_ID = ?,  depositlocationorcontents = ?, orcontentsreasoncode_id = ?" +  
			" " + 
			" , SENDINGEMAILADDRESS = ?, RECIPIENTEMAILADDRESSNOERRORS = ?" +
			" , RECIPIENTEMAILADDRESSFAILED = ?, LEGALENTITY_ID = ?, BUNDLESORTLABELLAYOUT_ID = ?, INVOICEPDFTEMPLATE = ?, INVOICEPERIODCLOSEDATE = ?" +
			" " + 
			" , DEPOSITLOCATIONSTERILE = ?, DEPOSITLOCATIONNONSTERILE = ?" + 
			" " + 
			"  where businessunit_id = ?";
		
		REMOVE = "delete from BUSINESSUNIT where businessunit_id = ?";
	}
	
	@Override
	public long getPlantIdForBusinessUnitId(long businessUnitId) throws ServerArchipelException {
		
		long plantId = -1 ;
		// Ids of zero or below are never looked up; the method returns -1 straight away.
		if (businessUnitId <= 0)
			return plantId;
		
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = Transaction.getConnection();

			String sqlStatement = "select plant_id from businessunit where businessunit_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,businessUnitId);

			rs = stmt.executeQuery();

			// If no row matches, plantId stays -1, so callers get the same result for an unknown
			// id as for an invalid one.
			if (rs.next()){
				plantId =  rs.getLong(1) ;
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return plantId;
		} finally {
			// Only the result set and statement are closed; the connection belongs to the
			// Transaction and is left open for it to manage.
			DbUtils.close(rs, stmt);
		}
		return plantId;
	}

	@Override
	protected void actionsBeforeCreatePO(BusinessUnit obj) throws ServerArchipelException {
		
		checkBUNoteNumberPrefix (obj);				
	} 
	
	@Override
	public long create(PreparedStatement stmt, BusinessUnit obj,
			long sysUserID) throws Exception {
		
		BusinessUnit bu = obj;
		
		long id = 0 ;
		
		int ndx = 1;
	
		//retrieve the index for the next table entry
		id = getTableNextID(Transaction.getConnection(), "BUSINESSUNIT");
		
		// Parameter order here must follow the CREATE column list exactly, since every setter
		// advances ndx by one; a skipped or extra setter shifts every later value into the wrong
		// column.
		stmt.setLong(ndx++,id) ;
		
		stmt.setString(ndx++,bu.getCode());
		stmt.setString(ndx++,bu.getDescription());
		stmt.setString(ndx++,bu.getPackNoteNumberPrefix());
		// Division, region and plant are required: there is no null check, so a missing one throws
		// before the insert runs.
		stmt.setLong(ndx++,bu.getDivision().getID());
		stmt.setLong(ndx++,bu.getRegion().getID());
		stmt.setLong(ndx++,sysUserID);
		// The row timestamp is the server's current time at creation, not a value taken from the
		// object.
		stmt.setTimestamp(ndx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(ndx++,bu.getPlant().getID());
		
		// An empty prefix is written as SQL NULL rather than as an empty string, so both null and
		// "" end up as NULL in the column.
		if ((bu.getWeighingTicketNumberPrefix()==null)||(bu.getWeighingTicketNumberPrefix().equals("")))
			stmt.setNull(ndx++, Types.VARCHAR);
		else
			stmt.setString(ndx++,bu.getWeighingTicketNumberPrefix());

		if ((bu.getConsignmentNoteNumberPrefix()==null)||(bu.getConsignmentNoteNumberPrefix().equals("")))
			stmt.setNull(ndx++, Types.VARCHAR);
		else
			stmt.setString(ndx++,bu.getConsignmentNoteNumberPrefix());
	
		if ((bu.getInvoiceNumberPrefix() == null)||(bu.getInvoiceNumberPrefix().equals("")))
			stmt.setNull(ndx++, Types.VARCHAR);
		else
			stmt.setString(ndx++,bu.getInvoiceNumberPrefix());
	
		if ((bu.getStatementNumberPrefix()==null)||(bu.getStatementNumberPrefix().equals("")))
			stmt.setNull(ndx++, Types.VARCHAR);
		else
			stmt.setString(ndx++,bu.getStatementNumberPrefix());
		
		if ((bu.getSoilTicketNumberPrefix()==null)||(bu.getSoilTicketNumberPrefix().equals("")))
			stmt.setNull(ndx++, Types.VARCHAR);
		else
			stmt.setString(ndx++,bu.getSoilTicketNumberPrefix());
		
		if ((bu.getRemitBatchNumberPrefix()==null)||(bu.getRemitBatchNumberPrefix().equals("")))
			stmt.setNull(ndx++, Types.VARCHAR);
		else
			stmt.setString(ndx++,bu.getRemitBatchNumberPrefix());
		
		if ((bu.getContactMgrNumberPrefix()==null)||(bu.getContactMgrNumberPrefix().equals("")))
			stmt.setNull(ndx++, Types.VARCHAR);
		else
			stmt.setString(ndx++,bu.getContactMgrNumberPrefix());
		
		if ((bu.getWorkOrderNumberPrefix()==null)||(bu.getWorkOrderNumberPrefix().equals("")))
			stmt.setNull(ndx++, Types.VARCHAR);
		else
			stmt.setString(ndx++,bu.getWorkOrderNumberPrefix());
		
		if ((bu.getPurchaseOrderNumberPrefix()==null)||(bu.getPurchaseOrderNumberPrefix().equals("")))
			stmt.setNull(ndx++, Types.VARCHAR);
		else
			stmt.setString(ndx++,bu.getPurchaseOrderNumberPrefix());
		
		// Length fields are bound as bytes, so each value has to fit in the range -128 to 127.
		stmt.setByte(ndx++,bu.getPackNoteNumberLength()); 
		stmt.setByte(ndx++,bu.getWeighingTicketNumberLength());
		stmt.setByte(ndx++,bu.getConsignmentNoteNumberLength());		 
		stmt.setByte(ndx++,bu.getInvoiceNumberLength());		 
		stmt.setByte(ndx++,bu.getStatementNumberLength()); 
		stmt.setByte(ndx++,bu.getSoilTicketNumberLength()); 
		stmt.setByte(ndx++,bu.getRemitBatchNumberLength()); 
		stmt.setByte(ndx++,bu.getContactMgrNumberLength()); 
		stmt.setByte(ndx++,bu.getWorkOrderNumberLength());
		stmt.setByte(ndx++,bu.getPurchaseOrderNumberLength());
		stmt.setLong(ndx++, bu.getILNNumber());
		stmt.setString(ndx++,bu.getStatusBarColor()); 
		stmt.setString(ndx++,bu.getVatNumber());
		stmt.setString(ndx++,bu.getInternalVatNumber());
		
		// Label that can be printed when Active Stock
		if(bu.getLabelLayoutActiveStock()!=null){
			stmt.setLong(ndx++,bu.getLabelLayoutActiveStock().getID());
		}else{
			stmt.setNull(ndx++, Types.NUMERIC);			
		}
		
		stmt.setString(ndx++,bu.getCurrentBatchNo());
		
		stmt.setString(ndx++,bu.getClientDelNoteNumberPrefix());
		stmt.setByte(ndx++, bu.getClientDelNoteNumberLength());
		stmt.setString(ndx++,bu.getClientInvoiceNumberPrefix());
		stmt.setByte(ndx++, bu.getClientInvoiceNumberLength());
		
		stmt.setString(ndx++,bu.getProteusLaundryCode());
		
		stmt.setInt(ndx++, bu.getCreateContactCOG());
		
		if(bu.getContactCategory() != null){
			stmt.setLong(ndx++, bu.getContactCategory().getID());
		}else{
			stmt.setNull(ndx++, Types.NUMERIC);			
		}
		
		
		if(bu.getFollowUpUser() != null){
			stmt.setLong(ndx++, bu.getFollowUpUser().getID());
		}else{
			stmt.setNull(ndx++, Types.NUMERIC);			
		}
		
		if(bu.getDefaultBankInstitution() != null){
			stmt.setLong(ndx++, bu.getDefaultBankInstitution().getID());
		}else{
			stmt.setNull(ndx++, Types.NUMERIC);			
		}
		
		stmt.setString(ndx++,bu.getPickListNumberPrefix());
		stmt.setByte(ndx++, bu.getPickListNumberLength());
		// The boolean is stored as 1 or 0 in a numeric column.
		stmt.setInt(ndx++, bu.isOrServicingBU() ? 1:0);
		// These five values go through ABSCripto.encryptPassword before they are stored, so
		// whatever reads them back has to decrypt them the same way.
		stmt.setString(ndx++,ABSCripto.encryptPassword(bu.getZipPassword()));
		stmt.setString(ndx++,ABSCripto.encryptPassword(bu.getSftpUsername()));
		stmt.setString(ndx++,ABSCripto.encryptPassword(bu.getSftpPassword()));
		stmt.setString(ndx++,ABSCripto.encryptPassword(bu.getSftpPrimaryAddress()));
		stmt.setString(ndx++,ABSCripto.encryptPassword(bu.getSftpSecundaryAddress()));
		stmt.setLong(ndx++,bu.getMerchantId());
		stmt.setString(ndx++,bu.getWebOrderNumberPrefix());
		stmt.setByte(ndx++,bu.getWebOrderNumberLength());
		stmt.setString(ndx++,bu.getWorkOrderReferencePrefix());
		stmt.setByte(ndx++,bu.getWorkOrderReferenceLength());
		stmt.setString(ndx++,bu.getExtInvoicesNumberPrefix());
		stmt.setByte(ndx++,bu.getExtInvoicesNumberLength());
		// The old password is stored encrypted in the same way as the current zip and SFTP
		// credentials.
		stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getOldPassword()));
		if(bu.getPasswordTimestamp() != null)
			stmt.setTimestamp(ndx++,bu.getPasswordTimestamp());			
		else
			stmt.setNull(ndx++, Types.TIMESTAMP);			
		stmt.setString(ndx++,bu.getShipmentListNumberPrefix());
		stmt.setByte(ndx++,bu.getShipmentListNumberLength());
	
		stmt.setString(ndx++,bu.getCleanroomBatchNumberPrefix());
		stmt.setByte(ndx++, bu.getCleanroomBatchNumberLength());
		
		if(bu.getOrPlantDepartment() != null)
			stmt.setLong(ndx++,bu.getOrPlantDepartment().getID());
		else
			stmt.setNull(ndx++, Types.NUMERIC);			
		
		
		if(bu.getOrProductionLabelLayout() != null)
			stmt.setLong(ndx++,bu.getOrProductionLabelLayout().getID());
		else
			stmt.setNull(ndx++, Types.NUMERIC);			
		
		stmt.setString(ndx++,bu.getDepositLocationORContents()); 
		
		// A reason id of zero or less is treated as "no reason" and stored as NULL instead of as
		// that number.
		if(bu.getORContentsReasonID() > 0)
			stmt.setLong(ndx++,bu.getORContentsReasonID());
		else
			stmt.setNull(ndx++, Types.NUMERIC);			
		
		
		stmt.setString(ndx++,bu.getSendingEmailAddress());
		stmt.setString(ndx++,bu.getRecipientEmailAddressNoErros());
		stmt.setString(ndx++,bu.getRecipientEmailAddressFailed());
		
		
		if(bu.getLegalEntity() != null)
			stmt.setLong(ndx++,bu.getLegalEntity().getID());
		else
			stmt.setNull(ndx++, Types.NUMERIC);			
		
		if(bu.getBundleSortLabelLayout() != null)
			stmt.setLong(ndx++,bu.getBundleSortLabelLayout().getID());
		else
			stmt.setNull(ndx++, Types.NUMERIC);			
		
		stmt.setString(ndx++,bu.getInvoicePdfTemplate());
		
		stmt.setDate(ndx++,bu.getInvoicePeriodCloseDate());
		
		stmt.setString(ndx++,bu.getDepositLocationSterile());
		stmt.setString(ndx++,bu.getDepositLocationNonSterile());
		
		stmt.execute();
		
		return id ;
	}

	
	
}
