/*
 * Persists business units in the BUSINESSUNIT table and answers the many lookups other code makes
 * about them. The constructor sets the inherited CREATE, LOAD, STORE and REMOVE texts, and create,
 * loadInfo and store bind or read their parameters in exactly those column orders. The
 * actionsBefore and actionsAfter hooks extend each write to child rows: activities, stockrooms, OR
 * delivery links, scrutiny minimum nominals and dialog flex fields, most of them gated by a
 * licensed-module check. Per-unit database sequences named SEQ_<kind>_<unit code> are created
 * through a stored procedure, read back from user_sequences to fill last and next numbers, and
 * dropped after a unit is removed. The unit code reaches the after-remove hook through a session
 * variable set by the before-remove hook. Query methods use the current transaction's connection,
 * pass failures to ExceptionHandlerServer and close their statements and result sets while leaving
 * the connection open.
 */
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
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.BankInstitution;
import obvatia.bl.billing.LegalEntity;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.StockRoomServicingBU;
import obvatia.bl.ors.ORDeliverBusinessUnit;
import obvatia.bl.plant.Division;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.Region;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import obvatia.bl.delivery.ScrutinyMinNominal;
import obvatia.bl.plant.BusinessUnitActivities;
import obvatia.bl.session.AppServer;
import obvatia.util.SelectionCriteria;
import obvatia.bl.DescriptionObject;
import java.util.List;
import java.sql.CallableStatement;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.text.SimpleDateFormat;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnitsPerColor;
import obvatia.bl.product.Color;

/**
 * Spring repository bean. The base PersistenceDelegate supplies the generic create, load, store
 * and remove flow, the session, getParams, the genericLoadInfo, genericLoadAll and genericStoreAll
 * helpers, and the sequence helpers used below, because none of them is defined in this class.
 */
@Repository
public class PDBusinessUnit extends PersistenceDelegate<BusinessUnit> implements IPDBusinessUnit {

	/**
	 * Deletes every activity row of one business unit and takes the unit id as its only parameter.
	 */
	private static final String REMOVEALL_BUSINESSUNITACTIVITIES = "delete from BUSINESSUNITACTIVITIES where BUSINESSUNIT_ID = ?";
	
	/**
	 * SQL fragments written for a query that aliases an invoice table as a and joins
	 * INVOICEFREQUENCY. Each one begins with "and", so it can only be appended after an existing
	 * where condition. The pairs differ only in whether INVOICEFREQUENCYNUMBER must be non-zero or
	 * zero.
	 */
	private static final String invoiceFilter1 = "and a.DOCUMENTTYPE=1";
	private static final String invoiceFilter2 = "and a.INVOICEFREQUENCY_ID=INVOICEFREQUENCY.INVOICEFREQUENCY_ID and INVOICEFREQUENCYNUMBER!=0";
	private static final String consigFilter1 = "and a.DOCUMENTTYPE=1";
	private static final String consigFilter2 = "and a.INVOICEFREQUENCY_ID=INVOICEFREQUENCY.INVOICEFREQUENCY_ID and INVOICEFREQUENCYNUMBER=0";
	private static final String statementFilter = "and a.DOCUMENTTYPE=2";
	private static final String clientInvoiceFilter = "and a.DOCUMENTTYPE=3";
	
	/**
	 * Child-row delegate for stockroom links. actionsAfterStorePO calls it to delete a link before
	 * the same link is inserted again.
	 */
	private IPDStockRoomServicingBU pdStockRoomServicingBU ;
	/**
	 * Loads the internal calculation infos in loadDetails. It is used only when the INTERNALCALC
	 * module is active for the session's plant.
	 */
	private IPDBUInternalCalcInfo pdBUInternalCalcInfo ;
	/**
	 * Removes and reloads the dialog flex fields, keyed by unit id and by the dialog id whose code
	 * is "BusinessUnit".
	 */
	private IPDDialogFlexFields pdDialogFlexFields;
	/**
	 * Supplies the internal activities attached to each of the unit's activities in loadDetails,
	 * with one call per activity.
	 */
	private IPDInternalBUActivities pdInternalBUActivities;
	
	/**
	 * Ten placeholders in column order: the two key ids first, then service days, plant
	 * department, user, timestamp and the four deposit locations. insertUpdateORDeliverToBU binds
	 * in this order when it inserts.
	 */
	private static final String INSERT_ORDELIVERBU = "insert into ORDELIVERBUSINESSUNIT (ORBUSINESSUNIT_ID, DELIVERTOBUSINESSUNIT_ID, SERVICEDAYS, ORPLANTDEPARTMENT_ID, SYSTEMUSER_ID, TIMESTAMP, DEPOSITINSTERILE, DEPOSITOUTSTERILE, DEPOSITINNONSTERILE, DEPOSITOUTNONSTERILE)"
			+ "values (" + getParams(10) + ") ";
	/**
	 * The two key columns come last here, so an update binds the data values first and the ids at
	 * the end, the reverse of the insert.
	 */
	private static final String UPDATE_ORDELIVERBU = "update ORDELIVERBUSINESSUNIT set SERVICEDAYS = ?, ORPLANTDEPARTMENT_ID =?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, DEPOSITINSTERILE = ?, DEPOSITOUTSTERILE = ?, DEPOSITINNONSTERILE = ?, DEPOSITOUTNONSTERILE = ? "
			+ "where ORBUSINESSUNIT_ID = ? and DELIVERTOBUSINESSUNIT_ID = ? ";
	/**
	 * Deletes a single OR-to-deliver-to link by its two-column key.
	 */
	private static final String REMOVE_ORDELIVERBU = "delete from ORDELIVERBUSINESSUNIT where ORBUSINESSUNIT_ID=? and DELIVERTOBUSINESSUNIT_ID=? ";
	
	/**
	 * Three placeholders in order: unit id, deliveries per week, minimum nominal.
	 */
	private static final String INSERT_SCRUTINYMINNOMINAL = "insert into SCRUTINYMINNOMINAL( BUSINESSUNIT_ID, DELIVERIESPERWEEK, MINIMUMNOMINAL ) values ("
			+ getParams(3) + ") ";
	/**
	 * Only MINIMUMNOMINAL changes. The row is found by unit id plus deliveries per week, so an
	 * update for a pair that has no row changes nothing.
	 */
	private static final String UPDATE_SCRUTINYMINNOMINAL = "update SCRUTINYMINNOMINAL set MINIMUMNOMINAL = ? where BUSINESSUNIT_ID = ? and DELIVERIESPERWEEK = ? ";
	 
	/**
	 * Fills the inherited statement texts. create, loadInfo and store bind and read by position in
	 * exactly these column orders. Adding a column therefore means changing the text here and the
	 * matching index sequence in the method that uses it, and for CREATE also the placeholder
	 * count.
	 */
	public PDBusinessUnit(){
		
		// getParams(78-1) yields 77 placeholders, one per listed column. create binds them in this
		// order, starting with the id it gets from getTableNextID.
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
			
		// Column 1 is the id itself. loadInfo binds the id as the only parameter and starts
		// reading the row at column 2.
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
			
		// The id is the final placeholder, after every data column, so store binds it last.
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
		
		// Removes only the BUSINESSUNIT row. Sequence cleanup happens in the remove hooks around
		// it.
		REMOVE = "delete from BUSINESSUNIT where businessunit_id = ?";
	}
	
	/**
	 * Returns -1 without a query when the id is not positive. It also returns -1 when no row
	 * matches, or when the query fails and the handler returns, so callers can read any negative
	 * value as "no plant". Example: id 0 returns -1 at once, while id 12 stored with plant_id 4
	 * returns 4.
	 */
	@Override
	public long getPlantIdForBusinessUnitId(long businessUnitId) throws ServerArchipelException {
		
		long plantId = -1 ;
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

			// Only the first row is read, if there is one.
			if (rs.next()){
				plantId =  rs.getLong(1) ;
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return plantId;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return plantId;
	}

	/**
	 * Runs the prefix uniqueness check before the insert. actionsBeforeStorePO reuses this hook,
	 * so the same check guards updates, where the unit's own row is excluded by id.
	 */
	@Override
	protected void actionsBeforeCreatePO(BusinessUnit obj) throws ServerArchipelException {
		
		checkBUNoteNumberPrefix (obj);				
	} 
	
	/**
	 * Binds every CREATE placeholder in column order, executes the insert and returns the id it
	 * allocated. The id comes from getTableNextID on BUSINESSUNIT, not from obj. Division, region
	 * and plant must be set, since their ids are read without null checks, and a null there ends
	 * the insert with an exception before execute.
	 */
	@Override
	public long create(PreparedStatement stmt, BusinessUnit obj,
			long sysUserID) throws Exception {
		
		BusinessUnit bu = obj;
		
		long id = 0 ;
		
		// ndx advances once per bound value. The setNull branches must consume an index as well,
		// or every later value would land in the wrong column.
		int ndx = 1;
	
		//retrieve the index for the next table entry
		id = getTableNextID(Transaction.getConnection(), "BUSINESSUNIT");
		
		stmt.setLong(ndx++,id) ;
		
		stmt.setString(ndx++,bu.getCode());
		stmt.setString(ndx++,bu.getDescription());
		stmt.setString(ndx++,bu.getPackNoteNumberPrefix());
		stmt.setLong(ndx++,bu.getDivision().getID());
		stmt.setLong(ndx++,bu.getRegion().getID());
		stmt.setLong(ndx++,sysUserID);
		// The audit timestamp comes from the application server clock at bind time, not from the
		// database.
		stmt.setTimestamp(ndx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(ndx++,bu.getPlant().getID());
		
		// For these nine document prefixes, a null or empty string is stored as SQL NULL, so an
		// unused prefix is held as NULL, which an "= ?" comparison never matches. The pack note
		// prefix above is bound as a plain string.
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
		
		// Lengths are bound with setByte, so each getter yields a byte and every length stays
		// within -128..127 on the Java side.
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
		// The ILN number is bound with setLong and is never written as NULL.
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
		
		// createContactCOG is stored as a plain int, and loadInfo reads it back with getInt.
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
		// The flag is stored as 1 or 0. Readers compare the column with 1, and
		// getCollectionForCombo filters on ORSERVICINGBU = 1.
		stmt.setInt(ndx++, bu.isOrServicingBU() ? 1:0);
		// The zip password, the SFTP user name and password, both SFTP addresses and, further
		// down, the old password all pass through ABSCripto.encryptPassword before binding. Every
		// reader in this class applies ABSCripto.decryptPassword to the same columns, so writers
		// and readers must stay paired.
		stmt.setString(ndx++,ABSCripto.encryptPassword(bu.getZipPassword()));
		stmt.setString(ndx++,ABSCripto.encryptPassword(bu.getSftpUsername()));
		stmt.setString(ndx++,ABSCripto.encryptPassword(bu.getSftpPassword()));
		stmt.setString(ndx++,ABSCripto.encryptPassword(bu.getSftpPrimaryAddress()));
		stmt.setString(ndx++,ABSCripto.encryptPassword(bu.getSftpSecundaryAddress()));
		// The merchant id is bound with setLong and is never written as NULL.
		stmt.setLong(ndx++,bu.getMerchantId());
		stmt.setString(ndx++,bu.getWebOrderNumberPrefix());
		stmt.setByte(ndx++,bu.getWebOrderNumberLength());
		stmt.setString(ndx++,bu.getWorkOrderReferencePrefix());
		stmt.setByte(ndx++,bu.getWorkOrderReferenceLength());
		stmt.setString(ndx++,bu.getExtInvoicesNumberPrefix());
		stmt.setByte(ndx++,bu.getExtInvoicesNumberLength());
		stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getOldPassword()));
		// A missing password timestamp is written as a typed TIMESTAMP NULL.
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
		
		// The OR contents reason is held as a bare id. Zero or a negative value means none and is
		// stored as NULL; loadInfo returns such a NULL as 0.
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
		
		// The object's java.sql.Date is passed to setDate as it is.
		stmt.setDate(ndx++,bu.getInvoicePeriodCloseDate());
		
		stmt.setString(ndx++,bu.getDepositLocationSterile());
		stmt.setString(ndx++,bu.getDepositLocationNonSterile());
		
		// The result of execute is not inspected, so a failed insert surfaces only as a thrown
		// SQLException.
		stmt.execute();
		
		return id ;
	}

	/**
	 * Runs after the BUSINESSUNIT row exists, so every child row can refer to obj.getID().
	 * Activities and stockrooms go first through genericStoreAll. The module-gated parts follow,
	 * and each is skipped when its module is not licensed or the module lookup fails.
	 */
	protected void actionsAfterCreatePO(BusinessUnit obj) throws ServerArchipelException {
		genericStoreAll(obj.getID(), obj.getAllActivities());
		genericStoreAll(obj.getID(), obj.getAllStockrooms());
		//Insert OR Settings
		if(hasORS()) {
			// An OR servicing unit first applies its edited deliver-to list and then always gets a
			// link to itself with one service day. storeAllORDeliverToBU deletes the self link
			// when the list is empty, so running it before the insert keeps that delete from
			// removing the new self link.
			if(obj.isOrServicingBU()) 
			{
				storeAllORDeliverToBU(obj);
				
				ORDeliverBusinessUnit orbu = new ORDeliverBusinessUnit();
				orbu.setDeliverToBU(obj);
				orbu.setServiceDays(1);
				insertUpdateORDeliverToBU(orbu, obj.getID(), true);
			}
		}
		//Create Scrutiny Nominal Object
		if(hasSCRUTINY()) {
			createScrutinyNominalBU(obj, true);
		}
		//Insert Dialog Flex Fields
		if(hasFlexFields()){
			// Resolves the dialog id from DIALOGS by CODE "BusinessUnit". loadDetails and
			// getCollection use the same code to read the fields back.
			long dialogID = HelperService.getIDByCode("DIALOGS", "CODE", "DIALOG_ID", "BusinessUnit");
			pdDialogFlexFields.removeAllDialogFlexFields(obj.getID(), dialogID);
			if(obj.getAllDialogFlexFields()!=null && obj.getAllDialogFlexFields().size()>0) {
				for(DialogFlexFields dff: obj.getAllDialogFlexFields()) {			
					dff.setDialog(new Dialogs(dialogID));
					dff.setEntityID(obj.getID());
					dff.setDbFlag('I');								
				}
				genericStoreAll(obj.getID(), obj.getAllDialogFlexFields());
			}	
		}
		
		//Create bu sequence, if it "has treatment batch"
		if(hasTreatmentBatch()) {
			createSequence("SEQ_CLEANROOMBATCHNR",obj.getCode(),1,99999999999999L);
		}	
	}
	
	/**
	 * Updates run the same prefix uniqueness check as inserts.
	 */
	protected void actionsBeforeStorePO(BusinessUnit obj) throws ServerArchipelException {
		actionsBeforeCreatePO(obj);
	}
	
	/**
	 * Binds every STORE placeholder in column order, ending with the unit id, and executes the
	 * update. Zero affected rows means no row has this id. That case is reported as an
	 * SQLException carrying ExceptionHandlerServer.NO_DATA_FOUND, the same signal loadInfo raises
	 * for a missing row. The nine document prefixes are bound as given, so an empty string is
	 * written as an empty string here, not as NULL.
	 */
	public void store(PreparedStatement stmt, BusinessUnit obj, long sysUserID) throws Exception {
		BusinessUnit bu = obj;
		int ndx = 1;
		stmt.setString(ndx++, bu.getCode());
		stmt.setString(ndx++, bu.getDescription());
		stmt.setString(ndx++, bu.getPackNoteNumberPrefix());
		// Division, region and plant are dereferenced without null checks, as in create.
		stmt.setLong(ndx++, bu.getDivision().getID());
		stmt.setLong(ndx++, bu.getRegion().getID());
		stmt.setLong(ndx++, sysUserID);
		stmt.setTimestamp(ndx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(ndx++, bu.getPlant().getID());
		stmt.setString(ndx++, bu.getWeighingTicketNumberPrefix());
		stmt.setString(ndx++, bu.getConsignmentNoteNumberPrefix());
		stmt.setString(ndx++, bu.getInvoiceNumberPrefix());
		stmt.setString(ndx++, bu.getStatementNumberPrefix());
		stmt.setString(ndx++, bu.getSoilTicketNumberPrefix());
		stmt.setString(ndx++, bu.getRemitBatchNumberPrefix());
		stmt.setString(ndx++, bu.getContactMgrNumberPrefix());
		stmt.setString(ndx++, bu.getWorkOrderNumberPrefix());
		stmt.setString(ndx++, bu.getPurchaseOrderNumberPrefix());
		stmt.setByte(ndx++, bu.getPackNoteNumberLength());
		stmt.setByte(ndx++, bu.getWeighingTicketNumberLength());
		stmt.setByte(ndx++, bu.getConsignmentNoteNumberLength());
		stmt.setByte(ndx++, bu.getInvoiceNumberLength());
		stmt.setByte(ndx++, bu.getStatementNumberLength());
		stmt.setByte(ndx++, bu.getSoilTicketNumberLength());
		stmt.setByte(ndx++, bu.getRemitBatchNumberLength());
		stmt.setByte(ndx++, bu.getContactMgrNumberLength());
		stmt.setByte(ndx++, bu.getWorkOrderNumberLength());
		stmt.setByte(ndx++, bu.getPurchaseOrderNumberLength());
		stmt.setLong(ndx++, bu.getILNNumber());
		stmt.setString(ndx++, bu.getStatusBarColor());
		stmt.setString(ndx++, bu.getVatNumber());
		stmt.setString(ndx++, bu.getInternalVatNumber());		
		// A null label layout becomes a NUMERIC NULL, so the reference column stays empty.
		if(bu.getLabelLayoutActiveStock() != null) {
			stmt.setLong(ndx++, bu.getLabelLayoutActiveStock().getID());
		} else {
			stmt.setNull(ndx++, Types.NUMERIC);
		}
		stmt.setString(ndx++,bu.getCurrentBatchNo());
		stmt.setString(ndx++,bu.getClientDelNoteNumberPrefix());
		stmt.setByte(ndx++, bu.getClientDelNoteNumberLength());
		stmt.setString(ndx++,bu.getClientInvoiceNumberPrefix());
		stmt.setByte(ndx++, bu.getClientInvoiceNumberLength());
		stmt.setString(ndx++,bu.getProteusLaundryCode());
		
		//Create Contact Config
		stmt.setInt(ndx++, bu.getCreateContactCOG());
		
		//Contact Category
		if(bu.getContactCategory() != null) {
			stmt.setLong(ndx++,bu.getContactCategory().getID());
		}
		else {
			stmt.setNull(ndx++, Types.NUMERIC);
		}
		
		//Follow Up User
		if(bu.getFollowUpUser() != null) {
			stmt.setLong(ndx++,bu.getFollowUpUser().getID());
		}
		else {
			stmt.setNull(ndx++, Types.NUMERIC);
		}
		
		//Default Bank Institution
		if(bu.getDefaultBankInstitution() != null) {
			stmt.setLong(ndx++,bu.getDefaultBankInstitution().getID());
		}
		else {
			stmt.setNull(ndx++, Types.NUMERIC);
		}
		
		stmt.setString(ndx++, bu.getPickListNumberPrefix());
		stmt.setByte(ndx++, bu.getPickListNumberLength());
		
		stmt.setInt(ndx++,bu.isOrServicingBU()?1:0);
		// SFTP Settings
		stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getZipPassword()));
		stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getSftpUsername()));
		stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getSftpPassword()));
		stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getSftpPrimaryAddress()));
		stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getSftpSecundaryAddress()));
		
		stmt.setLong(ndx++, bu.getMerchantId());
		stmt.setString(ndx++, bu.getWebOrderNumberPrefix());
		stmt.setByte(ndx++, bu.getWebOrderNumberLength());
		stmt.setString(ndx++,bu.getWorkOrderReferencePrefix());
		stmt.setByte(ndx++, bu.getWorkOrderReferenceLength());	
		stmt.setString(ndx++,bu.getExtInvoicesNumberPrefix());
		stmt.setByte(ndx++, bu.getExtInvoicesNumberLength());	
		stmt.setString(ndx++, ABSCripto.encryptPassword(bu.getOldPassword()));
		if(bu.getPasswordTimestamp() != null) {
			stmt.setTimestamp(ndx++, bu.getPasswordTimestamp());
		}
		else {
			stmt.setNull(ndx++, Types.TIMESTAMP);
		}
		
		stmt.setString(ndx++,bu.getShipmentListNumberPrefix());		
		stmt.setByte(ndx++, bu.getShipmentListNumberLength());
		stmt.setString(ndx++,bu.getCleanroomBatchNumberPrefix());		
		stmt.setByte(ndx++, bu.getCleanroomBatchNumberLength());
		if (bu.getOrPlantDepartment() != null) {
			stmt.setLong(ndx++, bu.getOrPlantDepartment().getID());
		} else {
			stmt.setNull(ndx++, Types.NUMERIC);
		}
		if (bu.getOrProductionLabelLayout() != null) {
			stmt.setLong(ndx++, bu.getOrProductionLabelLayout().getID());
		} else {
			stmt.setNull(ndx++, Types.NUMERIC);
		}	
		stmt.setString(ndx++,bu.getDepositLocationORContents());
		if (bu.getORContentsReasonID() > 0) {
			stmt.setLong(ndx++, bu.getORContentsReasonID());
		} else {
			stmt.setNull(ndx++, Types.NUMERIC);
		}
		stmt.setString(ndx++,bu.getSendingEmailAddress());
		stmt.setString(ndx++,bu.getRecipientEmailAddressNoErros());
		stmt.setString(ndx++,bu.getRecipientEmailAddressFailed());
		
		if (bu.getLegalEntity() != null) {
			stmt.setLong(ndx++, bu.getLegalEntity().getID());
		} else {
			stmt.setNull(ndx++, Types.NUMERIC);
		}
		if (bu.getBundleSortLabelLayout() != null) {
			stmt.setLong(ndx++, bu.getBundleSortLabelLayout().getID());
		} else {
			stmt.setNull(ndx++, Types.NUMERIC);
		}
		
		stmt.setString(ndx++,bu.getInvoicePdfTemplate());
		stmt.setDate(ndx++,bu.getInvoicePeriodCloseDate());
		stmt.setString(ndx++,bu.getDepositLocationSterile());
		stmt.setString(ndx++,bu.getDepositLocationNonSterile());
		// The id is bound last, matching the where clause at the end of STORE.
		stmt.setLong(ndx++,obj.getID());
		int rows = stmt.executeUpdate();
		if(rows == 0) {
			throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}
	
	/**
	 * Runs after the unit row has been updated. Activities go straight to genericStoreAll.
	 * Stockrooms flagged 'U' are turned into a delete followed by an insert: the existing link is
	 * removed through pdStockRoomServicingBU and the entry is re-flagged 'I' before
	 * genericStoreAll sees the list.
	 */
	protected void actionsAfterStorePO(BusinessUnit obj) throws ServerArchipelException {
		genericStoreAll(obj.getID(), obj.getAllActivities());
		//Stockrooms
		ArrayList stockrooms = obj.getAllStockrooms();
		if (stockrooms != null){
			for (Iterator it=stockrooms.iterator(); it.hasNext();){
				StockRoomServicingBU sr = (StockRoomServicingBU)it.next();
				// Example: a stockroom entry with id 9 and flag 'U' causes
				// removeStockRoomServicingBU(unitId, 9) and is then inserted fresh. Entries with
				// any other flag pass through unchanged.
				if (sr.getDbFlag() == 'U') {					
					sr.setDbFlag('I');
					pdStockRoomServicingBU.removeStockRoomServicingBU(obj.getID(), sr.getID());
				}
			}
			genericStoreAll(obj.getID(), stockrooms);
		}
		//Update OR Settings
		if(hasORS()) {
			storeAllORDeliverToBU(obj);
		}
		//Update Scrutiny Nominal Object
		if(hasSCRUTINY()) {
			createScrutinyNominalBU(obj, false);
		}
		//Insert Dialog Flex Fields
		if(hasFlexFields()){
			long dialogID = HelperService.getIDByCode("DIALOGS", "CODE", "DIALOG_ID", "BusinessUnit");
			pdDialogFlexFields.removeAllDialogFlexFields(obj.getID(), dialogID);
			if(obj.getAllDialogFlexFields()!=null && obj.getAllDialogFlexFields().size()>0) {
				for(DialogFlexFields dff: obj.getAllDialogFlexFields()) {			
					dff.setDialog(new Dialogs(dialogID));
					dff.setEntityID(obj.getID());
					dff.setDbFlag('I');								
				}
				genericStoreAll(obj.getID(), obj.getAllDialogFlexFields());
			}	
		}
	}
	
	/**
	 * Reads one BUSINESSUNIT row through the LOAD statement into obj, whose id must already be
	 * set. Column reads must follow LOAD exactly. A missing row raises an SQLException with
	 * NO_DATA_FOUND. Only the result set is closed here, because the statement belongs to the
	 * caller.
	 */
	public void loadInfo(PreparedStatement stmt, BusinessUnit obj) throws Exception {
		BusinessUnit bu = obj;
		ResultSet rs = null;
		int ndx = 1;
		stmt.setLong(ndx++,bu.getID());
		try {
			rs = stmt.executeQuery();
			if(rs.next()) {
				// Reading restarts at column 2 because column 1 is the id that was bound as the
				// parameter.
				ndx = 2;
				bu.setCode(rs.getString(ndx++));
				bu.setDescription(rs.getString(ndx++));
				bu.setPackNoteNumberPrefix(rs.getString(ndx++));
				// Division, region and plant are created as id-only objects, and loadDetails later
				// fills them with genericLoadInfo.
				Division div = new Division(rs.getLong(ndx++));
				bu.setDivision(div);
				Region reg = new Region(rs.getLong(ndx++));
				bu.setRegion(reg);
				bu.setSystemUserID(rs.getLong(ndx++));
				bu.setTimestamp(rs.getTimestamp(ndx++));				
				Plant plant = new Plant(rs.getLong(ndx++));
				bu.setPlant(plant);
				bu.setWeighingTicketNumberPrefix(rs.getString(ndx++));
				bu.setConsignmentNoteNumberPrefix(rs.getString(ndx++));
				bu.setInvoiceNumberPrefix(rs.getString(ndx++));
				bu.setStatementNumberPrefix(rs.getString(ndx++));
				bu.setSoilTicketNumberPrefix(rs.getString(ndx++));
				bu.setRemitBatchNumberPrefix(rs.getString(ndx++));
				bu.setContactMgrNumberPrefix(rs.getString(ndx++));
				bu.setWorkOrderNumberPrefix(rs.getString(ndx++));
				bu.setPurchaseOrderNumberPrefix(rs.getString(ndx++));
				bu.setPackNoteNumberLength(rs.getByte(ndx++));
				bu.setWeighingTicketNumberLength(rs.getByte(ndx++));
				bu.setConsignmentNoteNumberLength(rs.getByte(ndx++));
				bu.setInvoiceNumberLength(rs.getByte(ndx++));
				bu.setStatementNumberLength(rs.getByte(ndx++));
				bu.setSoilTicketNumberLength(rs.getByte(ndx++));
				bu.setRemitBatchNumberLength(rs.getByte(ndx++));
				bu.setContactMgrNumberLength(rs.getByte(ndx++));
				bu.setWorkOrderNumberLength(rs.getByte(ndx++));
				bu.setPurchaseOrderNumberLength(rs.getByte(ndx++));
				bu.setILNNumber(rs.getLong(ndx++));
				bu.setStatusBarColor(rs.getString(ndx++));
				bu.setVatNumber(rs.getString(ndx++));
				bu.setInternalVatNumber(rs.getString(ndx++));
				
				// getLong returns 0 for NULL, so the reference is built first and dropped again
				// when wasNull reports that the column was NULL. wasNull must follow that getLong
				// directly, before any other column is read.
				bu.setLabelLayoutActiveStock(new LabelLayout(rs.getLong(ndx++)));
				if (rs.wasNull()) {
					bu.setLabelLayoutActiveStock(null);
				}
				
				bu.setCurrentBatchNo(rs.getString(ndx++));
				bu.setClientDelNoteNumberPrefix(rs.getString(ndx++));
				bu.setClientDelNoteNumberLength(rs.getByte(ndx++));
				bu.setClientInvoiceNumberPrefix(rs.getString(ndx++));
				bu.setClientInvoiceNumberLength(rs.getByte(ndx++));
				bu.setProteusLaundryCode(rs.getString(ndx++));
				
				//Create Contact Config
				bu.setCreateContactCOG(rs.getInt(ndx++));

				// Contact category, follow-up user and bank institution use the same
				// build-then-clear pattern, so absent references come back as null.
				bu.setContactCategory(new ContactCategory(rs.getLong(ndx++)));
				
				if (rs.wasNull()) {
					bu.setContactCategory(null);
				}
				
				bu.setFollowUpUser(new SysUserProfile(rs.getLong(ndx++)));
				
				if (rs.wasNull()) {
					bu.setFollowUpUser(null);
				}
				
				bu.setDefaultBankInstitution(new BankInstitution(rs.getLong(ndx++)));
				
				if (rs.wasNull()) {
					bu.setDefaultBankInstitution(null);
				}

				bu.setPickListNumberPrefix(rs.getString(ndx++));
				bu.setPickListNumberLength(rs.getByte(ndx++));
				
				bu.setOrServicingBU(rs.getInt(ndx++)==1);
				//Set SFTP settings
				bu.setZipPassword(ABSCripto.decryptPassword(rs.getString(ndx++)));
				bu.setSftpUsername(ABSCripto.decryptPassword(rs.getString(ndx++)));
				bu.setSftpPassword(ABSCripto.decryptPassword(rs.getString(ndx++)));
				bu.setSftpPrimaryAddress(ABSCripto.decryptPassword(rs.getString(ndx++)));
				bu.setSftpSecundaryAddress(ABSCripto.decryptPassword(rs.getString(ndx++)));
				
				bu.setMerchantId(rs.getLong(ndx++));		
				bu.setWebOrderNumberPrefix(rs.getString(ndx++));
				bu.setWebOrderNumberLength(rs.getByte(ndx++));
				bu.setWorkOrderReferencePrefix(rs.getString(ndx++));
				bu.setWorkOrderReferenceLength(rs.getByte(ndx++));
				bu.setExtInvoicesNumberPrefix(rs.getString(ndx++));
				bu.setExtInvoicesNumberLength(rs.getByte(ndx++));
				bu.setOldPassword(ABSCripto.decryptPassword(rs.getString(ndx++)));
				bu.setPasswordTimestamp(rs.getTimestamp(ndx++));
				bu.setShipmentListNumberPrefix(rs.getString(ndx++));
				bu.setShipmentListNumberLength(rs.getByte(ndx++));
				bu.setCleanroomBatchNumberPrefix(rs.getString(ndx++));
				bu.setCleanroomBatchNumberLength(rs.getByte(ndx++));
				// This form reads the id first and builds the reference only when the column is
				// not NULL, with the same outcome as the build-then-clear form above.
				long id = rs.getLong(ndx++);
				if(!rs.wasNull()) {
					bu.setOrPlantDepartment(new PlantDepartment(id));
				} else { 
					bu.setOrPlantDepartment(null);
				}
				
				id = rs.getLong(ndx++);
				if(!rs.wasNull()) {
					bu.setOrProductionLabelLayout(new LabelLayout(id));
				} else { 
					bu.setOrProductionLabelLayout(null);
				}
				
				bu.setDepositLocationORContents(rs.getString(ndx++));
				// The reason id is kept as read, so a NULL column becomes 0, which create and
				// store write back as NULL.
				bu.setORContentsReasonID(rs.getLong(ndx++));
				bu.setSendingEmailAddress(rs.getString(ndx++));
				bu.setRecipientEmailAddressNoErros(rs.getString(ndx++));
				bu.setRecipientEmailAddressFailed(rs.getString(ndx++));	
				
				
				id = rs.getLong(ndx++);			
				if(!rs.wasNull()) {
					bu.setLegalEntity(new LegalEntity(id));
				} else { 
					bu.setLegalEntity(null);
				}
				
				id = rs.getLong(ndx++);
				if(!rs.wasNull()) {
					bu.setBundleSortLabelLayout(new LabelLayout(id));
				} else { 
					bu.setBundleSortLabelLayout(null);
				}
				bu.setInvoicePdfTemplate(rs.getString(ndx++));
				bu.setInvoicePeriodCloseDate(rs.getDate(ndx++));
				
				
				bu.setDepositLocationSterile(rs.getString(ndx++));
				bu.setDepositLocationNonSterile(rs.getString(ndx++));
			}
			else {
				// A row that is not found is reported with the NO_DATA_FOUND code, as store does
				// for an update that matches nothing.
				throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
			}
		}
		finally {
			// Closing only rs leaves stmt open for the caller that prepared it.
			DbUtils.close(rs);
		}
		
	}
	
	/**
	 * Loads the unit's own row, then the plant row it refers to. The plant set by loadInfo carries
	 * only an id until genericLoadInfo fills it.
	 */
	public void loadInfoAndPlant(BusinessUnit obj) throws ServerArchipelException {
		BusinessUnit bu = obj;
		loadInfo(bu);
		genericLoadInfo(bu.getPlant());
	}

	/**
	 * Holds a sequence's min and max values, or nothing when built with no arguments, in which
	 * case isNull is true. It measures a sequence's range width and checks whether a requested
	 * range overlaps an existing sequence.
	 */
	private class MinMax
	{
		private double min = 0;
		private double max = 0;
		private boolean isNull = true;

		public MinMax ()
		{
			
		}
		
		public MinMax(double min, double max)
		{
			this.min = min;
			this.max = max;
			isNull = false;
		}
		
		/**
		 * Returns the width of the range, max minus min. For min 1 and max 99999 it returns 99998.
		 */
		public double getDiff ()
		{
			return max - min;
		}
		
		public boolean isNull ()
		{
			return isNull;
		}
		
		/**
		 * True when [minSeqValue, maxSeqValue] contains this range, or when either of its ends
		 * lies inside this range. Example: an existing 1..1000 and a requested 500..2000 overlap
		 * because 500 falls inside; a requested 2000..3000 does not. An empty MinMax never
		 * intersects, so a missing sequence never blocks creation.
		 */
		public boolean intersect(long minSeqValue, long maxSeqValue)
		{
			if (!isNull())
				if ((minSeqValue <= min && max <= maxSeqValue) || (minSeqValue >= min && (minSeqValue <= max)) || (maxSeqValue >= min && (maxSeqValue <= max)))
					return true;
			return false;
		}
	}
	
	/**
	 * Fills the references and child lists of a unit whose own row is already loaded. The
	 * references from loadInfo carry only ids, so each is completed with genericLoadInfo, and the
	 * optional ones are skipped when null. Activities, stockrooms and sequence counters follow,
	 * and the module-gated parts are read only when their module is active.
	 */
	@Override
	public void loadDetails(
			BusinessUnit obj) throws ServerArchipelException {

		BusinessUnit bu = obj;
		// Division, region and plant are not null-checked; after loadInfo they are always set.
		this.genericLoadInfo(bu.getDivision());
		this.genericLoadInfo(bu.getRegion());
		this.genericLoadInfo(bu.getPlant());
		
		if (bu.getDefaultBankInstitution() != null)
			this.genericLoadInfo(bu.getDefaultBankInstitution());
		// genericLoadAll fetches the activity rows keyed by this unit id.
		bu.setAllActivities(this.genericLoadAll(bu.getID(),
				BusinessUnitActivities.class));
		// Each activity receives the internal activities defined for that activity within this
		// unit, with one query per activity.
		if (bu.getAllActivities() != null && !bu.getAllActivities().isEmpty()) {
			Iterator it = bu.getAllActivities().iterator();
			while (it.hasNext()) {
				BusinessUnitActivities bua = (BusinessUnitActivities) it.next();
				bua
						.setInternalBUActivities(pdInternalBUActivities
								.getAllInternalBUActivitiesForActivityAndBU(
										bua.getID(), bu.getID()));
			}
		}
		bu.setAllStockrooms(this.genericLoadAll(bu.getID(),
				StockRoomServicingBU.class));
		// hasInternalCalc decides by the session's plant, not by this unit's plant.
		if (hasInternalCalc())
			bu.setAllBusinessUnitInternalCalcInfo(pdBUInternalCalcInfo
					.loadAllBUInternalCalcInfos(bu.getID()));
		
		if (bu.getLegalEntity() != null) {
			this.genericLoadInfo(bu.getLegalEntity());
		}
		
		// Sequence names follow SEQ_<kind>_<unit code>. Similar name lists appear in
		// createSequence, hasSequences and actionsAfterRemovePO, so a new kind has to be added to
		// each list that should handle it.
		ArrayList seqNames = new ArrayList();
		seqNames.add("SEQ_DELIVERYNOTE_" + bu.getCode());
		seqNames.add("SEQ_CONSIGNMENT_" + bu.getCode());
		seqNames.add("SEQ_WEIGHINGTICKET_" + bu.getCode());
		seqNames.add("SEQ_INVOICE_" + bu.getCode());
		seqNames.add("SEQ_STATEMENT_" + bu.getCode());
		seqNames.add("SEQ_SOILTICKET_" + bu.getCode());
		seqNames.add("SEQ_REMITBATCH_" + bu.getCode());
		seqNames.add("SEQ_CONTACTMGR_" + bu.getCode());
		seqNames.add("SEQ_WORKORDER_" + bu.getCode());
		seqNames.add("SEQ_PURCHASEORDER_" + bu.getCode());
		seqNames.add("SEQ_CLIENTDELNOTE_" + bu.getCode());
		seqNames.add("SEQ_CLIENTINVOICE_" + bu.getCode());
		seqNames.add("SEQ_PICKLIST_" + bu.getCode());
		seqNames.add("SEQ_WEBORDER_" + bu.getCode());
		seqNames.add("SEQ_WOREFERENCENUMBER_" + bu.getCode());
		seqNames.add("SEQ_EXTPRINTINVOICES_" + bu.getCode());
		seqNames.add("SEQ_SHIPMENTLIST_" + bu.getCode());
		seqNames.add("SEQ_CLEANROOMBATCHNR_" + bu.getCode());
		// Fills the last number, next number and range width for each listed sequence that exists.
		// Kinds without a sequence keep the values bu already had.
		bu = getSequenceLastAndNextNumber(seqNames,bu);
		
		if( bu.getLabelLayoutActiveStock() != null )
			this.genericLoadInfo(bu.getLabelLayoutActiveStock());

		// With ORS licensed, the deliver-to links are loaded together with their plant
		// departments, and the unit's OR plant department and production label are completed.
		if (hasORS()) {
			bu.setAllOrDeliverToBU(getAllORDeliverToBU(bu.getID()));
			if( bu.getOrPlantDepartment() != null )
				this.genericLoadInfo(bu.getOrPlantDepartment());
			if( bu.getOrProductionLabelLayout() != null )
				this.genericLoadInfo(bu.getOrProductionLabelLayout());
		}
		if (hasSCRUTINY()) {
			ArrayList<ScrutinyMinNominal> scmList = getAllScrutinyMinNominal(bu.getID());
			bu.setBusinessUnitScrutiny(scmList);
		}
		
		// Flex fields are read by unit id and the dialog code "BusinessUnit", matching the code
		// used when they are written.
		if(hasFlexFields()){
			bu.setAllDialogFlexFields(pdDialogFlexFields.loadAll(bu.getID(), "BusinessUnit"));	
		}

	}

	/**
	 * Module checks treat any exception as "not licensed", so a failing AppServer lookup silently
	 * skips the dependent steps instead of aborting the write.
	 */
	private boolean hasFlexFields() {
		boolean hasFlexFields = false;
		try {
			hasFlexFields = AppServer.getInstance().hasModule("FLEXFIELDS");
		} catch (Exception ex) {
			hasFlexFields = false;
		}
		return hasFlexFields;
	}
	
	/**
	 * Checks the TREATMENTBATCH module, again with any error read as not licensed.
	 */
	private boolean hasTreatmentBatch() {
		boolean hasTreatmentBatch = false;
		try {
			hasTreatmentBatch = AppServer.getInstance().hasModule("TREATMENTBATCH");
		} catch (Exception ex) {
			hasTreatmentBatch = false;
		}
		return hasTreatmentBatch;
	}
	
	/**
	 * Uses the plant of the session's current unit, or the workstation's unit when there is no
	 * current unit. The INTERNALCALC module is checked per plant code. Failures are logged only
	 * and count as not active.
	 */
	private boolean hasInternalCalc() {
		boolean hasInternalCalc = false;
		try {
			String plantCode;
			if (this.getSession().getCurrentBusinessUnit() == null)
				plantCode = this.getSession().getWorkstation().getBusinessUnit()
					.getPlant().getCode();
			else
				plantCode = this.getSession().getCurrentBusinessUnit()
					.getPlant().getCode();
			hasInternalCalc = AppServer.getInstance().hasModule(plantCode,
				"INTERNALCALC");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			hasInternalCalc = false;
		}
		return hasInternalCalc;

	}

	
	/**
	 * Reads the dictionary rows of all named sequences in one query and copies them onto bu. For
	 * each sequence found, the last number is last_number minus one, the next number is
	 * last_number as text, and the range width is max_value minus min_value. Example: last_number
	 * 1050, min 1 and max 99999 give last 1049, next "1050" and width 99998. Errors go to the
	 * handler, and bu is returned as far as it was filled.
	 */
	private BusinessUnit getSequenceLastAndNextNumber(ArrayList seqNames, BusinessUnit bu) 
		throws ServerArchipelException {
		// An empty or null name list returns bu unchanged without a query.
		if (seqNames == null || seqNames.size() == 0)
			return bu;
		
		
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	
    	Connection conn = Transaction.getConnection();
    	String sqlStatement;
    	
    	// Builds one placeholder per name. The first is "?" and every later one is " ,?", so three
    	// names give "? ,? ,?". The iterator is advanced only to count the names.
    	boolean first = true;
    	StringBuffer inClause = new StringBuffer();
    	for (Iterator it = seqNames.iterator(); it.hasNext(); ) {
    		if (!first) inClause = inClause.append(" ,");
    		it.next();
    		inClause = inClause.append("?");
    		first = false;
    	}

    	long noteNumber = 0;
    	String seqName = null;
    	
    	sqlStatement = "select SEQUENCE_NAME, last_number, min_value, max_value from user_sequences where sequence_name in ("+inClause+")";
    	
    	try {
	        stmt = conn.prepareStatement(sqlStatement);
	        int paramIndex = 1;
	        // Names are bound in placeholder order. String.valueOf turns each list element into
	        // text before binding.
	        for (Iterator it = seqNames.iterator(); it.hasNext(); ) {
	        	stmt.setString(paramIndex++, String.valueOf(it.next()));
	        }
			rs = stmt.executeQuery();
			// Rows come back in no guaranteed order, so each row is matched by full name against
			// every kind. A name without a branch is ignored.
			while (rs.next()) {
				seqName = rs.getString(1);
				noteNumber = rs.getLong(2);
				
				if (seqName.equals(("SEQ_DELIVERYNOTE_"+bu.getCode()))) {
					bu.setLastPackNoteNumber(noteNumber-1);
					bu.setNextPackNoteNumber(Long.toString(noteNumber));
					bu.setPackNoteFreeGap(new MinMax(rs.getDouble(3), rs.getDouble(4)).getDiff());
				} else if (seqName.equals(("SEQ_CONSIGNMENT_"+bu.getCode()))) {
					bu.setLastConsignmentNoteNumber(noteNumber-1);
					bu.setNextConsignmentNoteNumber(Long.toString(noteNumber));
					bu.setConsignmentNoteFreeGap(new MinMax(rs.getDouble(3), rs.getDouble(4)).getDiff());
				} else if (seqName.equals(("SEQ_WEIGHINGTICKET_"+bu.getCode()))) {
					bu.setLastWeighingTicketNumber(noteNumber-1);
					bu.setNextWeighingTicketNumber(Long.toString(noteNumber));
					bu.setWeighingTicketFreeGap(new MinMax(rs.getDouble(3), rs.getDouble(4)).getDiff());
				} else if (seqName.equals(("SEQ_INVOICE_"+bu.getCode()))) {
					bu.setLastInvoiceNumber(noteNumber-1);
					bu.setNextInvoiceNumber(Long.toString(noteNumber));
					bu.setInvoiceFreeGap(new MinMax(rs.getDouble(3), rs.getDouble(4)).getDiff());
				} else if (seqName.equals(("SEQ_STATEMENT_"+bu.getCode()))) {
					bu.setLastStatementNumber(noteNumber-1);
					bu.setNextStatementNumber(Long.toString(noteNumber));
					bu.setStatementFreeGap(new MinMax(rs.getDouble(3), rs.getDouble(4)).getDiff());
				} else if (seqName.equals(("SEQ_SOILTICKET_"+bu.getCode()))) {
					bu.setLastSoilTicketNumber(noteNumber-1);
					bu.setNextSoilTicketNumber(Long.toString(noteNumber));
					bu.setSoilTicketFreeGap(new MinMax(rs.getDouble(3), rs.getDouble(4)).getDiff());
				} else if (seqName.equals(("SEQ_REMITBATCH_"+bu.getCode()))) {
					bu.setLastRemitBatchNumber(noteNumber-1);
					bu.setNextRemitBatchNumber(Long.toString(noteNumber));
					bu.setRemitBatchFreeGap(new MinMax(rs.getDouble(3), rs.getDouble(4)).getDiff());
				} else if (seqName.equals(("SEQ_CONTACTMGR_"+bu.getCode()))) {
					bu.setLastContactMgrNumber(noteNumber-1);
					bu.setNextContactMgrNumber(Long.toString(noteNumber));
					bu.setContactMgrFreeGap(new MinMax(rs.getDouble(3), rs.getDouble(4)).getDiff());
				} else if (seqName.equals(("SEQ_WORKORDER_"+bu.getCode()))) {
					bu.setLastWorkOrderNumber(noteNumber-1);
					bu.setNextWorkOrderNumber(Long.toString(noteNumber));
					bu.setWorkOrderFreeGap(new MinMax(rs.getDouble(3), rs.getDouble(4)).getDiff());
				} else if (seqName.equals(("SEQ_PURCHASEORDER_"+bu.getCode()))) {
					bu.setLastPurchaseOrderNumber(noteNumber-1);
					bu.setNextPurchaseOrderNumber(Long.toString(noteNumber));
					bu.setPurchaseOrderFreeGap(new MinMax(rs.getDouble(3), rs.getDouble(4)).getDiff());
				} else if (seqName.equals(("SEQ_CLIENTDELNOTE_"+bu.getCode()))) {
					bu.setLastClientDelNoteNumber(noteNumber-1);
					bu.setNextClientDelNoteNumber(Long.toString(noteNumber));
					bu.setClientDelNoteFreeGap(new MinMax(rs.getDouble(3), rs.getDouble(4)).getDiff());
				} else if (seqName.equals(("SEQ_CLIENTINVOICE_"+bu.getCode()))) {
					bu.setLastClientInvoiceNumber(noteNumber-1);
					bu.setNextClientInvoiceNumber(Long.toString(noteNumber));
					bu.setClientInvoiceFreeGap(new MinMax(rs.getDouble(3), rs.getDouble(4)).getDiff());
				} else if (seqName.equals(("SEQ_PICKLIST_"+bu.getCode()))) {
					bu.setLastPickListNumber(noteNumber-1);
					bu.setNextPickListNumber(Long.toString(noteNumber));
					bu.setPickListFreeGap(new MinMax(rs.getDouble(3), rs.getDouble(4)).getDiff());
				} else if (seqName.equals(("SEQ_WEBORDER_"+bu.getCode()))) {
					bu.setLastWebOrderNumber(noteNumber-1);
					bu.setNextWebOrderNumber(Long.toString(noteNumber));
					bu.setWebOrderFreeGap(new MinMax(rs.getDouble(3), rs.getDouble(4)).getDiff());
				} else if (seqName.equals(("SEQ_WOREFERENCENUMBER_"+bu.getCode()))) {
					bu.setLastWorkOrderReferenceNumber(noteNumber-1);
					bu.setNextWorkOrderReferenceNumber(Long.toString(noteNumber));
					bu.setWorkOrderReferenceFreeGap(new MinMax(rs.getDouble(3), rs.getDouble(4)).getDiff());
				} else if (seqName.equals(("SEQ_EXTPRINTINVOICES_"+bu.getCode()))) {
					bu.setLastExtInvoicesNumber(noteNumber-1);
					bu.setNextExtInvoicesNumber(Long.toString(noteNumber));
					bu.setExtInvoicesFreeGap(new MinMax(rs.getDouble(3), rs.getDouble(4)).getDiff());
				} else if (seqName.equals(("SEQ_SHIPMENTLIST_"+bu.getCode()))) {
					bu.setLastShipmentListInvoicesNumber(noteNumber-1);
					bu.setNextShipmentListInvoicesNumber(Long.toString(noteNumber));
					bu.setShipmentListFreeGap(new MinMax(rs.getDouble(3), rs.getDouble(4)).getDiff());
				} else if (seqName.equals(("SEQ_CLEANROOMBATCHNR_"+bu.getCode()))) {
					bu.setLastCleanRoomBatchNumber(noteNumber-1);
					bu.setNextCleanRoomBatchNumber(Long.toString(noteNumber));
					bu.setCleanRoomBatchFreeGap(new MinMax(rs.getDouble(3), rs.getDouble(4)).getDiff());
				}
			}
    		
		} catch (Exception e) {
            ExceptionHandlerServer.handle(e, this.getSession().getSysUserProfile().getName());
		} finally {
            try {
				DbUtils.close(rs, stmt);
			} catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, this.getSession().getSysUserProfile().getName());
			}
    	}

		return bu;
	}

	/**
	 * Falls back to "1" on any SQLException from the sequence lookup.
	 */
	protected String getSeqNextNumber(String seqName) {
		try {
			return getSequenceNextNumber(seqName);
		} catch (SQLException sqle) {
			return "1";
		}
	}

	/**
	 * Delegates with no criteria and returns every unit's id, code, description and plant id.
	 */
	public ArrayList getCollectionForCombo() throws ServerArchipelException {
		
		return this.getCollectionForCombo(null);
	}
	
	/**
	 * Returns the id, code, description and plant id of units, narrowed by two optional conditions
	 * taken out of sc. A plantID condition adds the only bound parameter. The presence of an
	 * ORServicingBU condition alone adds ORSERVICINGBU = 1. Both conditions are removed from sc,
	 * so the caller's criteria object changes, and any other condition in sc is ignored.
	 */
	public ArrayList getCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException {

		ArrayList dataArray = new ArrayList();

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "select B.BUSINESSUNIT_ID,B.CODE,B.DESCRIPTION,B.PLANT_ID " +
        					  "from BUSINESSUNIT B ";
		// "0=0" lets each filter be appended with a leading "and", whether or not another filter
		// came before it.
		String sqlWhere = " WHERE 0=0 ";
		boolean hasPlantID = false;
		Object plantID = null;

		try {
			if( sc != null ){
				if( sc.getConditionForField("plantID") != null ){
					sqlWhere+=" and B.PLANT_ID = ?";
					plantID = sc.getConditionForField("plantID").value;
					hasPlantID = true;
					
					sc.removeCondition(sc.getConditionForField("plantID"));
				}
				if( sc.getConditionForField("ORServicingBU") != null ){
					sqlWhere+=" and B.ORSERVICINGBU = 1 ";
					
					sc.removeCondition(sc.getConditionForField("ORServicingBU"));
				}
			}
			
	        stmt = con.prepareStatement(sqlStatement+sqlWhere);
	        // plantID keeps the type it had in the criteria, so setObject leaves the conversion to
	        // the driver.
	        if (hasPlantID)
	        	stmt.setObject(1, plantID);
			rs = stmt.executeQuery();
				
			while (rs.next()) {
				BusinessUnit bu = new BusinessUnit();
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				bu.setPlant(new Plant(rs.getLong(4)));
				dataArray.add(bu);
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
			
		return dataArray;
	}

	/**
	 * Handles special criteria before the full query. A single "activity_id" condition returns the
	 * units linked to that activity. A single "combo" condition returns the light combo list. When
	 * "combo" is first among several conditions, it is removed and the rest go to the combo
	 * filter. Anything else runs the full listing joined with PLANT, with region and division
	 * descriptions in the session language.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {

		if(sc != null && sc.getNoConditions() == 1 && sc.getField(0).equals("activity_id")) {
			// The activity value is cast straight to Long, so the condition must carry a Long.
			ArrayList data = getCollectionForActivity(((Long)sc.getValue(0)).longValue());
			return data;
		}
        if(sc != null && sc.getNoConditions() == 1 && sc.getField(0).equals("combo")) {
            ArrayList data = getCollectionForCombo();
            return data;
        }
        if(sc != null && sc.getNoConditions() > 1 && sc.getField(0).equals("combo")) {
            sc.removeCondition(sc.getConditionForField("combo"));
            ArrayList data = getCollectionForCombo(sc);
            return data;
        }
        
            getSysUserID();
            long languageID = getSession().getCurrentLanguage().getID();
            ArrayList dataArray = new ArrayList();
            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;
            // Column order here drives the index reads below. PLANT.CODE sits after
            // FOLLOWUPUSER_ID and is read into the plant at that position.
            String sqlStatement = "select B.BUSINESSUNIT_ID,B.CODE,B.DESCRIPTION,B.PACKNOTENUMBERPREFIX,  B.REGION_ID,"
                                  + PersistenceDelegate.getCFsDescriptionSubSelect("B.REGION_ID", "REGION", String.valueOf(languageID)) + " REGION_DESCRIPTION, "
                                  + " B.DIVISION_ID,"
                                  + PersistenceDelegate.getCFsDescriptionSubSelect("B.DIVISION_ID", "DIVISION", String.valueOf(languageID)) + " DIVISION_DESCRIPTION, "
                                  + " B.PLANT_ID, PLANT.NAME, "
                                  + " B.SYSTEMUSER_ID, B.TIMESTAMP, "
                                  + " B.WEIGHINGTICKETNUMBERPREFIX, B.CONSIGNMENTNOTENUMBERPREFIX, "
                                  + " B.INVOICENUMBERPREFIX, B.STATEMENTNUMBERPREFIX, B.SOILTICKETNUMBERPREFIX, B.REMITBATCHNUMBERPREFIX, "
                                  + " B.CONTACTMGRNUMBERPREFIX, B.WORKORDERNUMBERPREFIX, B.PURCHASEORDERNUMBERPREFIX,"
                                  + " B.PACKNOTENUMBERLENGTH, B.WEIGHINGTICKETNUMBERLENGTH, "
                                  + " B.CONSIGNMENTNOTENUMBERLENGTH, B.INVOICENUMBERLENGTH, "
                                  + " B.STATEMENTNUMBERLENGTH, B.SOILTICKETNUMBERLENGTH, B.REMITBATCHNUMBERLENGTH,B.CONTACTMGRNUMBERLENGTH, B.WORKORDERNUMBERLENGTH, "
                                  + " B.PURCHASEORDERNUMBERLENGTH, "
                                  + " B.ILNNUMBER, B.STATUSBARCOLOR, B.vatnumber, B.internalvatnumber, B.LABELLAYOUTOUTSCANACTSTOCK_ID,B.currentbatchno, B.proteuslaundrycode, B.createContactCOG "
                                  + " , B.CONTACTCATEGORY_ID, B.FOLLOWUPUSER_ID "
                                  + " , PLANT.CODE "
                                  + " , B.PICKLISTNUMBERPREFIX, B.PICKLISTNUMBERLENGTH, B.ORSERVICINGBU, B.WEBORDERNUMBERPREFIX, B.WEBORDERNUMBERLENGTH "
                                  + " , B.EXTINVOICESNUMBERPREFIX,B.EXTINVOICESNUMBERLENGTH  "
                                  + " , B.SHIPMENTLISTNUMBERPREFIX,B.SHIPMENTLISTNUMBERLENGTH , B.CLEANROOMBATCHNUMBERPREFIX, B.CLEANROOMBATCHNUMBERLENGTH, B.ORPLANTDEPARTMENT_ID, B.ORPRODUCTIONLABELLAYOUT_ID, b.depositlocationorcontents, b.orcontentsreasoncode_id "
                                  + " , B.LEGALENTITY_ID, B.INVOICEPDFTEMPLATE, B.INVOICEPERIODCLOSEDATE, B.DEPOSITLOCATIONSTERILE, B.DEPOSITLOCATIONNONSTERILE "
                                  + "from BUSINESSUNIT B,PLANT "
                                  + "where B.PLANT_ID = PLANT.PLANT_ID ";
            try {
                // getSQLWhere turns sc into a condition over the columns from
                // getDBColumnByProperty, and doBindVariables binds its values. Both run only when
                // a condition exists, and the condition is joined with "AND" because the base text
                // already ends in a where clause.
                String sqlWhere = getSQLWhere(sc);  
                if(sqlWhere != null) {
                   sqlStatement = sqlStatement.concat("AND "+sqlWhere);
                }          
                stmt = con.prepareStatement(sqlStatement);
                if(sqlWhere != null) {
                    doBindVariables(stmt, sc);
                }      
                rs = stmt.executeQuery();
                BusinessUnit bu = null;
                while (rs.next()) {
                    int index = 1;
                    bu = new BusinessUnit();                    
                    bu.setID(rs.getLong(index++));                
                    bu.setCode(rs.getString(index++));
                    bu.setDescription(rs.getString(index++));
                    bu.setPackNoteNumberPrefix(rs.getString(index++));
                    Region reg = new Region();
                    reg.setID(rs.getLong(index++));
                    // The region and division descriptions are attached with the session's current
                    // language and flag 'U'.
                    reg.addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index++)));
                    bu.setRegion(reg);
                    Division div = new Division();
                    div.setID(rs.getLong(index++));
                    div.addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(index++)));
                    bu.setDivision(div);
                    Plant plant = new Plant();
                    plant.setID(rs.getLong(index++));
                    plant.setName(rs.getString(index++));
                    bu.setPlant(plant);
                    bu.setSystemUserID(rs.getLong(index++));
                    bu.setTimestamp(rs.getTimestamp(index++));
                    
                    bu.setWeighingTicketNumberPrefix(rs.getString(index++));
                    bu.setConsignmentNoteNumberPrefix(rs.getString(index++));
                    bu.setInvoiceNumberPrefix(rs.getString(index++));
                    bu.setStatementNumberPrefix(rs.getString(index++));
                    bu.setSoilTicketNumberPrefix(rs.getString(index++));
                    bu.setRemitBatchNumberPrefix(rs.getString(index++));
                    bu.setContactMgrNumberPrefix(rs.getString(index++));
                    
                    bu.setWorkOrderNumberPrefix(rs.getString(index++));
                    bu.setPurchaseOrderNumberPrefix(rs.getString(index++));
                    
                    bu.setPackNoteNumberLength(rs.getByte(index++));
                    bu.setWeighingTicketNumberLength(rs.getByte(index++));
                    bu.setConsignmentNoteNumberLength(rs.getByte(index++));
                    bu.setInvoiceNumberLength(rs.getByte(index++));
                    bu.setStatementNumberLength(rs.getByte(index++));
                    bu.setSoilTicketNumberLength(rs.getByte(index++));
                    bu.setRemitBatchNumberLength(rs.getByte(index++));
                    bu.setContactMgrNumberLength(rs.getByte(index++));
                    bu.setWorkOrderNumberLength(rs.getByte(index++));
                    bu.setPurchaseOrderNumberLength(rs.getByte(index++));
                    

                    bu.setILNNumber(rs.getLong(index++));
                    bu.setStatusBarColor(rs.getString(index++));
                    bu.setVatNumber(rs.getString(index++));
                    bu.setInternalVatNumber(rs.getString(index++));
                    // Each non-null label layout, OR plant department and legal entity is loaded
                    // with its own query per row, so every unit can cost several extra round
                    // trips.
                    long labelLayout_Id = rs.getLong(index++);
                    if (rs.wasNull()) {
                        bu.setLabelLayoutActiveStock(null);
                    } else {
                        bu.setLabelLayoutActiveStock(new LabelLayout(labelLayout_Id));
                        genericLoadInfo(bu.getLabelLayoutActiveStock());
                    }
                    bu.setCurrentBatchNo(rs.getString(index++));
                    bu.setProteusLaundryCode(rs.getString(index++));
                    
                    bu.setCreateContactCOG(rs.getInt(index++));
                    // Contact category and follow-up user are built without a wasNull check, so a
                    // NULL column gives an object with id 0 here, whereas loadInfo leaves them
                    // null.
                    bu.setContactCategory(new ContactCategory(rs.getLong(index++)));
                    bu.setFollowUpUser(new SysUserProfile(rs.getLong(index++)));
                    plant.setCode(rs.getString(index++));  
                    
                    bu.setPickListNumberPrefix(rs.getString(index++));
                    bu.setPickListNumberLength(rs.getByte(index++));
                    
                    bu.setOrServicingBU( rs.getInt(index++) == 1);
                    
                    bu.setWebOrderNumberPrefix(rs.getString(index++));
                    bu.setWebOrderNumberLength(rs.getByte(index++));

                    bu.setExtInvoicesNumberPrefix(rs.getString(index++));
                    bu.setExtInvoicesNumberLength(rs.getByte(index++));

                    bu.setShipmentListNumberPrefix(rs.getString(index++));
                    bu.setShipmentListNumberLength(rs.getByte(index++));
                    
                    bu.setCleanroomBatchNumberPrefix(rs.getString(index++));
                    bu.setCleanroomBatchNumberLength(rs.getByte(index++));
                    
                    long id = rs.getLong(index++);
                    if (!rs.wasNull()) {
                        bu.setOrPlantDepartment(new PlantDepartment(id));
                        genericLoadInfo(bu.getOrPlantDepartment());
                        
                    }else{
                        bu.setOrPlantDepartment(null);
                    }
                    
                    id = rs.getLong(index++);
                    if (!rs.wasNull()) {
                        bu.setOrProductionLabelLayout(new LabelLayout(id));
                        genericLoadInfo(bu.getOrProductionLabelLayout());
                    }else{
                        bu.setOrProductionLabelLayout(null);
                    }
                    
                    bu.setDepositLocationORContents(rs.getString(index++));
                    bu.setORContentsReasonID(rs.getLong(index++));
                    id = rs.getLong(index++);
                    if (!rs.wasNull()) {
                        bu.setLegalEntity(new LegalEntity(id));
                        genericLoadInfo(bu.getLegalEntity());
                    }else{
                        bu.setLegalEntity(null);
                    }
                    // Flex fields are loaded for every row with one query per unit, and without
                    // the module check that loadDetails applies.
                    bu.setAllDialogFlexFields(pdDialogFlexFields.loadAll(bu.getID(), "BusinessUnit"));
                    
                    bu.setInvoicePdfTemplate(rs.getString(index++));
                    bu.setInvoicePeriodCloseDate(rs.getDate(index++));
                    bu.setDepositLocationSterile(rs.getString(index++));
                    bu.setDepositLocationNonSterile(rs.getString(index++));
                    dataArray.add(bu);
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
            } finally {
                try {
                    DbUtils.close(rs,stmt);
                } catch(Exception e) {
                    ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
                }
            }
            return dataArray;
	}
	/***
	 * Retrieves a collection with all BusinessUnits which are related with a specific activity
	 */
	public ArrayList getCollectionForActivity(long activity_id) throws ServerArchipelException {
		// Returns the id, code and description of each unit linked to the activity through
		// BUSINESSUNITACTIVITIES. A unit appears once for each link row.
		ArrayList dataArray = new ArrayList();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "select B.BUSINESSUNIT_ID,B.CODE,B.DESCRIPTION"
				+" from BUSINESSUNIT B,BUSINESSUNITACTIVITIES A"
				+" where B.BUSINESSUNIT_ID = A.BUSINESSUNIT_ID"
				+" and A.ACTIVITY_ID = ?";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, activity_id);
			rs = stmt.executeQuery();
			while (rs.next()) {
				BusinessUnit bu = new BusinessUnit();
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				dataArray.add(bu);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
		} finally {
			try {
				DbUtils.close(rs,stmt);
			} catch(Exception e) {
				ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
			}
		}
		return dataArray;
	}
    
    /**
     * Same as the two-argument form, with the OR filter off and no plant restriction.
     */
    @Override
    public ArrayList<BusinessUnit> getCollectionPerSystemUser() throws ServerArchipelException {
        return getCollectionPerSystemUser(false);
    }
    
    @Override
    public ArrayList<BusinessUnit> getCollectionPerSystemUser(boolean checkForOR) throws ServerArchipelException {
        return getCollectionPerSystemUser(checkForOR, null);
    }

    /**
     * Lists the units granted to the session user through the user's group, ordered by code. Most
     * settings are read, and the encrypted SFTP fields are decrypted. checkForOR adds
     * ORSERVICINGBU = 1, and a non-empty plantIDsInLicense adds an IN list, while null or empty
     * means no plant restriction. Example: checkForOR true with plants [3, 7] binds the user id,
     * 1, 3 and 7 as parameters 1 to 4.
     */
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
            
            // The OR flag placeholder directly follows the user id, and its bind below must keep
            // that position.
            if (checkForOR) {
                sqlStatement += " and B.ORSERVICINGBU = ?";
            }
            
            // Placeholders are generated one per plant and bound in the same order below, so the
            // two blocks must stay in step. Two plants give " and P.PLANT_ID in (?, ?)".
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

            sqlStatement += " order by B.CODE ";
            stmt = con.prepareStatement(sqlStatement);
            int indexX = 1;

            stmt.setLong(indexX++, sysUserID);

            if (checkForOR) {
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
                // indexX is reused for reading and is reset to 1 for every row.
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

                // The label layout uses the build-then-clear pattern: a NULL column leaves null on
                // the unit.
                bu.setLabelLayoutActiveStock(new LabelLayout(rs.getLong(indexX++)));
                
                if(rs.wasNull()){
                    bu.setLabelLayoutActiveStock(null);
                }
                
                bu.setCurrentBatchNo(rs.getString(indexX++));
                bu.setProteusLaundryCode(rs.getString(indexX++));
                bu.setCreateContactCOG(rs.getInt(indexX++));
                
                // The bank institution goes back to null when its column is NULL, as in loadInfo.
                bu.setDefaultBankInstitution(new BankInstitution(rs.getLong(indexX++)));
                if(rs.wasNull()){
                    bu.setDefaultBankInstitution(null);
                }
                
                bu.setPickListNumberPrefix(rs.getString(indexX++));
                bu.setPickListNumberLength(rs.getByte(indexX++));
                bu.setOrServicingBU(rs.getInt(indexX++) == 1);
                
                // These columns are decrypted as they are read, pairing with the encryption in
                // create and store.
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
                // The plant code comes from the joined PLANT row and fills the id-only plant
                // created above.
                bu.getPlant().setCode(rs.getString(indexX++));
                bu.setDepositLocationORContents(rs.getString(indexX++));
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
    public List<BusinessUnit> getCollectionPerSystemUserForSelectionField() throws ServerArchipelException {
        return getCollectionPerSystemUserForSelectionField(null);
    }
    
    /**
     * Light version of the per-user list: only id, code and description, ordered by code, with the
     * same optional plant IN list applied to B.PLANT_ID.
     */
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

            sqlStatement = sqlStatement + " order by B.CODE";
                        
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            stmt.setLong(index++, sysUserID);

            if (plantIDsInLicense != null && !plantIDsInLicense.isEmpty()) {
                for (Long plantIDInLicense : plantIDsInLicense) {
                    stmt.setLong(index++, plantIDInLicense);
                }
            }

            rs = stmt.executeQuery();

            while (rs.next()) {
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

    /**
     * Units of the session user's group within one plant, with plant id and laundry code, ordered
     * by code.
     */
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

    /**
     * Deletes all activity links of the unit. No matching rows is not an error.
     */
    @Override
    public void removeBusinessUnitActivities(long businessUnitID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            stmt = con.prepareStatement("delete from BUSINESSUNITACTIVITIES where BUSINESSUNIT_ID = ?");
            stmt.setLong(1, businessUnitID);

            stmt.executeUpdate();
            DbUtils.close(stmt);

        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(stmt);
        }
    }
    
    /**
     * Returns the min and max of one sequence. It returns an empty MinMax when the sequence does
     * not exist or the query fails, and an empty MinMax makes intersect return false.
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

    /**
     * Creates one per-unit number sequence through the stored procedure
     * PACK_UTILITIES.CREATENOTESEQUENCE. The base name selects the document table, the number
     * column and the unit column, which are passed along with the unit code and the range. An
     * unknown base name throws before any database work. Invoice-type sequences are first checked
     * for a range overlap with their counterpart sequences of the same unit.
     */
    @Override
    public void createSequence(String sequenceName, String buCode, long minSeqValue, long maxSeqValue)
            throws ServerArchipelException {

        String tableName = "";
        String columnName = "";
        String businessUnitIDcolumnName = "";
        String filter = "";
        // SEQ_CONSIGNMENT and SEQ_INVOICE share INVOICEHEADER.INVOICENUMBER and both pass the
        // DOCUMENTTYPE=1 filter. The other kinds stored in INVOICEHEADER pass an empty filter.
        if (sequenceName.equals("SEQ_CONSIGNMENT")) {
            tableName = "INVOICEHEADER";
            columnName = "INVOICENUMBER";
            businessUnitIDcolumnName = "invoicebusinessunit_id";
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
            throw new ServerArchipelException("Sequence not created! ", "Wrong sequence name: " + sequenceName + " !");
        }

        Connection conn = null; // Connessione al db
        CallableStatement stmt = null;
        long sysUserID = 0;
        boolean settlementActive = false;
        // A missing or unreadable SETTLEMENTACTIVE setting counts as off, which skips the
        // consignment-against-invoice checks.
        try {
            settlementActive = AppServer.getBooleanSettingValue("SETTLEMENTACTIVE");
        } catch (Exception e1) {
            settlementActive = false;
        }

        try {
            if (settlementActive) {
                MinMax mm;
                // With settlement active, consignment and invoice ranges are checked against each
                // other. Example: SEQ_CONSIGNMENT for unit X with 1..500000, while SEQ_INVOICE_X
                // spans 400000..900000, is refused because 500000 lies inside that range.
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
            // Invoice and client invoice ranges are always checked against each other, whatever
            // the setting. Example: SEQ_INVOICE 1..999999 against an existing SEQ_CLIENTINVOICE
            // 500000..600000 is refused because the requested range contains the existing one.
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
            // Nine placeholders in order: name, a NULL second argument, table, column, unit code,
            // min, max, unit id column and filter.
            String sqlStr = "{call PACK_UTILITIES.CREATENOTESEQUENCE(" + this.getParams(9) + ")} ";
            conn = Transaction.getConnection();
            stmt = conn.prepareCall(sqlStr);
            stmt.setString(1, sequenceName);
            stmt.setNull(2, Types.VARCHAR);
            stmt.setString(3, tableName);
            stmt.setString(4, columnName);
            stmt.setString(5, buCode);
            stmt.setLong(6, minSeqValue);
            stmt.setLong(7, maxSeqValue);
            stmt.setString(8, businessUnitIDcolumnName);
            stmt.setString(9, filter);
            stmt.execute();
        } catch (SQLException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
            throw new ServerArchipelException("", ex.getMessage());
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Saves the unit's code in the session variable "businessUnitCode" before the row is deleted.
     * actionsAfterRemovePO needs the code to build the sequence names, and by then the row is
     * gone.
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

    /**
     * Drops the unit's sequences by name, using the code saved by actionsBeforeRemovePO, or an
     * empty string when none was saved. The seventeen drops run in the listed order inside one try
     * block. The first drop that fails, for example because that sequence was never created, ends
     * the method quietly, and the sequences after it stay.
     */
    @Override
    protected void actionsAfterRemovePO(long id) throws ServerArchipelException {
        java.sql.Connection con = Transaction.getConnection();
        java.sql.PreparedStatement stmt = null;
        try {
            String sqlStr = "";
            String endStr = "";
            sqlStr = "drop sequence ";
            endStr = "";
            String buCode = getSessionVariable("businessUnitCode", "");
            stmt = con.prepareStatement(sqlStr + "SEQ_DELIVERYNOTE" + "_" + buCode + endStr);
            stmt.executeUpdate();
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

    /**
     * Maps the property names used in selection criteria to columns of the getCollection query,
     * which aliases BUSINESSUNIT as B and joins PLANT. "division" and "region" map to description
     * subselects in the session language. Any other property throws IllegalArgumentException.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("code")) {
            return "B.CODE";
        } else if (property.equals("description")) {
            return "B.DESCRIPTION";
        } else if (property.equals("packnotenumberprefix")) {
            return "B.PACKNOTENUMBERPREFIX";
        } else if (property.equals("division")) {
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
            throw new IllegalArgumentException("Wrong property : " + property);
        }
    } // end getDBColumnByProperty


    /**
     * Returns the unit with the lowest id in the plant, carrying only its id, code and plant id
     * and code. Returns null when the plant has no unit or the query fails.
     */
    @Override
    public BusinessUnit getFirstBusinessUnitOfPlant(long plantID) throws ServerArchipelException {
        BusinessUnit businessUnit = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select b.businessunit_id, b.code, p.code\n"
                    + "  from businessunit b, plant p\n"
                    + " where b.plant_id = ?\n"
                    + "   and b.plant_id = p.plant_id\n"
                    + " order by b.businessunit_id\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plantID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                long id = rs.getLong(1);
                if (!rs.wasNull()) {
                    businessUnit = new BusinessUnit(id);
                    businessUnit.setPlant(new Plant(plantID));
                    businessUnit.setCode(rs.getString(2));
                    businessUnit.getPlant().setCode(rs.getString(3));
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return businessUnit;
    }

  /**
   * Returns true when at least one of the nineteen named sequences exists for the code, and false
   * only when none exists. A failed query also returns true after the handler runs, so an error is
   * read as "sequences present".
   */
  @Override
  public boolean hasSequences( String buCode) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = "";
    String hlpStr;

    try{
      // The name tests are joined with OR inside one EXISTS subquery. The number of placeholders
      // must equal the number of setString calls below.
      sqlStatement = " SELECT 1 FROM DUAL WHERE EXISTS( select * from user_sequences s where ";
      hlpStr = "s.sequence_name = ";
      sqlStatement = sqlStatement + hlpStr + "?" + " OR ";
      sqlStatement = sqlStatement + hlpStr + "?" + " OR ";
      sqlStatement = sqlStatement + hlpStr + "?" + " OR ";
      sqlStatement = sqlStatement + hlpStr + "?" + " OR ";
      sqlStatement = sqlStatement + hlpStr + "?" + " OR ";
      sqlStatement = sqlStatement + hlpStr + "?" + " OR ";
      sqlStatement = sqlStatement + hlpStr + "?" + " OR ";
      sqlStatement = sqlStatement + hlpStr + "?" + " OR ";
      sqlStatement = sqlStatement + hlpStr + "?" + " OR ";
      sqlStatement = sqlStatement + hlpStr + "?" + " OR ";
      sqlStatement = sqlStatement + hlpStr + "?" + " OR ";
      sqlStatement = sqlStatement + hlpStr + "?" + " OR ";
      sqlStatement = sqlStatement + hlpStr + "?" + " OR ";
      sqlStatement = sqlStatement + hlpStr + "?" + " OR ";
      sqlStatement = sqlStatement + hlpStr + "?" + " OR ";
      sqlStatement = sqlStatement + hlpStr + "?" + " OR ";
      sqlStatement = sqlStatement + hlpStr + "?" + " OR ";
      sqlStatement = sqlStatement + hlpStr + "?" + " OR ";
      sqlStatement = sqlStatement + hlpStr + "?" + " )";
      stmt = con.prepareStatement(sqlStatement);
      // sequence names of the business unit, in the order of the placeholders above
      int idx = 1;
      stmt.setString(idx++, "SEQ_DELIVERYNOTE" + "_" + buCode);
      stmt.setString(idx++, "SEQ_CONSIGNMENT" + "_" + buCode);
      stmt.setString(idx++, "SEQ_WEIGHINGTICKET" + "_" + buCode);
      stmt.setString(idx++, "SEQ_INVOICE" + "_" + buCode);
      stmt.setString(idx++, "SEQ_STATEMENT" + "_" + buCode);
      stmt.setString(idx++, "SEQ_SOILTICKET" + "_" + buCode);
      stmt.setString(idx++, "SEQ_REMITBATCH" + "_" + buCode);
      stmt.setString(idx++, "SEQ_CONTACTMGR" + "_" + buCode);
      stmt.setString(idx++, "SEQ_WORKORDER" + "_" + buCode);
      // SEQ_UNIQUEITEM_ is tested here, though no other method in this class creates, reads or
      // drops that name.
      stmt.setString(idx++, "SEQ_UNIQUEITEM_" + buCode);
      stmt.setString(idx++, "SEQ_PURCHASEORDER" + "_" + buCode);
      stmt.setString(idx++, "SEQ_CLIENTINVOICE" + "_" + buCode);
      stmt.setString(idx++, "SEQ_CLIENTDELNOTE" + "_" + buCode);
      stmt.setString(idx++, "SEQ_PICKLIST" + "_" + buCode);
      stmt.setString(idx++, "SEQ_WEBORDER" + "_" + buCode);
      stmt.setString(idx++, "SEQ_WOREFERENCENUMBER" + "_" + buCode);
      stmt.setString(idx++, "SEQ_EXTPRINTINVOICES" + "_" + buCode);
      stmt.setString(idx++, "SEQ_SHIPMENTLIST" + "_" + buCode);
      stmt.setString(idx++, "SEQ_CLEANROOMBATCHNR" + "_" + buCode);
      rs = stmt.executeQuery();
      // The EXISTS query yields either one row or none, and no row means none of the names exists.
      if (!rs.next()){
        return false;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return true;
    } finally {
      DbUtils.close(rs, stmt);
    }

    return true;
  }
  

  
  /**
   * Units granted to the session user whose plant code lies in [minPlantCode, maxPlantCode] and
   * whose unit code lies in [minBUCode, maxBUCode], ordered by plant code and then unit code. Both
   * bounds are inclusive and compared as strings, so the range "1" to "3" also includes "10".
   */
  @Override
  public ArrayList getAllBUPerSystemUser(String minPlantCode, String maxPlantCode, String minBUCode, String maxBUCode) throws ServerArchipelException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList dataArray = new ArrayList();
    Plant p= null;
    BusinessUnit bu;
    try {
      long sysUserID = getSysUserID();
      Connection con = Transaction.getConnection();
      String sqlStatement =
          "select B.BUSINESSUNIT_ID, B.CODE, B.DESCRIPTION, B.PLANT_ID, P.CODE, P.NAME "
          + "from BUSINESSUNIT B, BUSINESSUNITSPERUSERGROUP BB, SYSTEMUSER S, PLANT P "
          + "where S.SYSTEMUSER_ID = ? "
          + "       and S.USERGROUP_ID = BB.USERGROUP_ID "
          + "       and BB.BUSINESSUNIT_ID = B.BUSINESSUNIT_ID "
          + "       and B.PLANT_ID = P.PLANT_ID "
          + "      AND P.CODE >= ? AND P.CODE <= ? "
          + "      and B.CODE >= ? AND B.CODE <= ? order by P.CODE ASC, B.CODE ASC ";

      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, sysUserID);
      stmt.setString(2, minPlantCode);
      stmt.setString(3, maxPlantCode);
      stmt.setString(4, minBUCode);
      stmt.setString(5, maxBUCode);

      rs = stmt.executeQuery();

      while (rs.next()) {
        bu = new BusinessUnit();
        bu.setID(rs.getLong(1));
        bu.setCode(rs.getString(2));
        bu.setDescription(rs.getString(3));
        p = new Plant(rs.getLong(4));
        p.setCode(rs.getString(5));
        p.setName(rs.getString(6));
        bu.setPlant(p);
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
  
  /**
   * Returns units of the plant that are the invoicing unit of some activity. It reads the b.*
   * columns by position: 1 to 3 as id, code and description, 4 as plant id, and 5 and 6 as plant
   * code and name. The result therefore depends on the physical column order of BUSINESSUNIT.
   */
  @Override
  public ArrayList getAllBUDefinedAsInvoiceForPlant(long plantID) throws ServerArchipelException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList dataArray = new ArrayList();
    Plant p= null;
    BusinessUnit bu;
    try {
      long sysUserID = getSysUserID();
      Connection con = Transaction.getConnection();
      String sqlStatement =
    		  "select distinct b.* from businessunitactivities ba, businessunit b where ba.invoicedbybusinessunit_id = b.businessunit_id and b.plant_id = ?";


      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, plantID);
      rs = stmt.executeQuery();

      while (rs.next()) {
        bu = new BusinessUnit();
        bu.setID(rs.getLong(1));
        bu.setCode(rs.getString(2));
        bu.setDescription(rs.getString(3));
        p = new Plant(rs.getLong(4));
        p.setCode(rs.getString(5));
        p.setName(rs.getString(6));
        bu.setPlant(p);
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

  
  /**
   * Rejects the unit when any of fourteen prefix columns already holds the same value on another
   * unit, throwing UniqueConstrainedException that names the column. A saved unit excludes its own
   * row by id, while a new unit (id 0 or less) is compared with every row. A null prefix is bound
   * as NULL, which "= ?" never matches, so null prefixes always pass.
   */
  private void checkBUNoteNumberPrefix(BusinessUnit bu) throws ServerArchipelException {
    Connection conn = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String prefixValue = null;
    String[] prefix = { "PACKNOTENUMBERPREFIX",
                        "WEIGHINGTICKETNUMBERPREFIX",
                        "CONSIGNMENTNOTENUMBERPREFIX",
                        "INVOICENUMBERPREFIX",
                        "REMITBATCHNUMBERPREFIX",
                        "STATEMENTNUMBERPREFIX",
                        "SOILTICKETNUMBERPREFIX",
                        "CONTACTMGRNUMBERPREFIX",
                        "WORKORDERNUMBERPREFIX",
                        "PURCHASEORDERNUMBERPREFIX",
                        "CLIENTDELNOTENUMBERPREFIX", 
                        "CLIENTINVOICEPREFIX",
                        "PICKLISTNUMBERPREFIX", 
                        "WEBORDERNUMBERPREFIX" };


    try {
      for (int i = 0; i < prefix.length; i++ ) {
        // The statement variable is reused for each column, so the previous one is closed before
        // the next is prepared.
        DbUtils.close(stmt);
        stmt = conn.prepareStatement("select count(*) from businessunit where " + prefix[i] + " = ? " +
                        (bu.getID() > 0? "and businessunit_id != ?" : ""));
        // The value comes from getPrefixValue, and the self-exclusion id is bound only when the
        // text includes it.
        stmt.setString(1, getPrefixValue(bu, prefix[i]));
        if (bu.getID() > 0)
          stmt.setLong(2, bu.getID());

        rs = stmt.executeQuery();
        if (rs.next()) {
          if (rs.getLong(1) > 0) {
            // The message is built from resource bundle texts, with the offending column name in
            // parentheses.
            throw new UniqueConstrainedException("", getResourceBundle().getString("msgA_combination_of") + " (" + prefix[i] + ") " + getResourceBundle().getString("msgAlready_exists") );
          }
        } else {
            // count(*) always returns a row, so this branch is reached only when the result set is
            // unexpectedly empty.
            throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
        }
      }
    } catch (SQLException sqle) {
      ExceptionHandlerServer.handle(sqle);
    }
    finally{
      try {
        DbUtils.close(rs, stmt);
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
  }

  /**
   * Maps a prefix column name to the matching getter on bu. A name without a branch returns null,
   * which the check then binds as NULL.
   */
  private String getPrefixValue(BusinessUnit bu, String prefixColumn){
    if (prefixColumn.equals("PACKNOTENUMBERPREFIX")){
      return bu.getPackNoteNumberPrefix();
    }
    else if (prefixColumn.equals("WEIGHINGTICKETNUMBERPREFIX")){
      return bu.getWeighingTicketNumberPrefix();
    }
    else if (prefixColumn.equals("CONSIGNMENTNOTENUMBERPREFIX")){
      return bu.getConsignmentNoteNumberPrefix();
    }
    else if (prefixColumn.equals("INVOICENUMBERPREFIX")){
      return bu.getInvoiceNumberPrefix();
    }
    else if (prefixColumn.equals("REMITBATCHNUMBERPREFIX")){
      return bu.getRemitBatchNumberPrefix();
    }
    else if (prefixColumn.equals("STATEMENTNUMBERPREFIX")){
      return bu.getStatementNumberPrefix();
    }
    else if (prefixColumn.equals("SOILTICKETNUMBERPREFIX")){
      return bu.getSoilTicketNumberPrefix();
    }
    else if (prefixColumn.equals("CONTACTMGRNUMBERPREFIX")){
      return bu.getContactMgrNumberPrefix();
    }
    else if (prefixColumn.equals("WORKORDERNUMBERPREFIX")){
      return bu.getWorkOrderNumberPrefix();
    }
    else if (prefixColumn.equals("PURCHASEORDERNUMBERPREFIX")){
      return bu.getPurchaseOrderNumberPrefix();
    }
    else if (prefixColumn.equals("CLIENTDELNOTENUMBERPREFIX")) {
    	return bu.getClientDelNoteNumberPrefix();
    }
    else if (prefixColumn.equals("CLIENTINVOICEPREFIX")) {
    	return bu.getClientInvoiceNumberPrefix();
    }
    else if (prefixColumn.equals("PICKLISTNUMBERPREFIX")) {
    	return bu.getPickListNumberPrefix();
    	}
    else if (prefixColumn.equals("WEBORDERNUMBERPREFIX")) {
      return bu.getWebOrderNumberPrefix();
    }
    return null;
  }

  /**
   * Hands out the next in-scan batch number of a unit: yyyyMMdd plus a four-digit counter that
   * restarts at 0001 each day. The row is read "for update", so concurrent callers on the same
   * unit wait until this transaction ends. The new value is written to BUSINESSUNIT and to the
   * session workstation's WORKSTATION row. Returns "" when the unit does not exist or an
   * SQLException occurs.
   */
  @Override
  public String getNextBatchNrInscan(long businessUnitID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = "";
    String currentBatchNo = "";
    try{
      sqlStatement = "select currentbatchno from businessunit b where b.businessunit_id = ? for update";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, businessUnitID);
      rs = stmt.executeQuery();
      if (rs.next()) {
        currentBatchNo = rs.getString(1);
      } else {
        return "";
      }
      // A new SimpleDateFormat is made on each call, so no instance is shared between threads.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

      // A null or empty value, or one from another day, starts today at 0001. Otherwise the part
      // after the eighth character is incremented and left-padded to four digits: today's date
      // followed by 0007 becomes today's date followed by 0008.
      if (currentBatchNo == null || currentBatchNo.equals("") || !(currentBatchNo.substring(0, 8).equals(sdf.format(new Date(System.currentTimeMillis()))))){
        currentBatchNo = sdf.format(new Date(System.currentTimeMillis())) + "0001";
      } else {
        currentBatchNo = currentBatchNo.substring(0, 8) +
                         ABSUtil.LeftPad(((Integer.parseInt(currentBatchNo.substring(8))) + 1) + "",
                                      4, '0');
      }

      updateColumn("BUSINESSUNIT", "CURRENTBATCHNO", businessUnitID, currentBatchNo, Types.VARCHAR);
      updateColumn("WORKSTATION", "CURRENTBATCHNO", getSession().getWorkstation().getID(), currentBatchNo, Types.VARCHAR);

    } catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
      return "";
    } finally{
      DbUtils.close(rs, stmt);
    }

    return currentBatchNo;
  }


  /**
   * Looks a unit up by its own code (b.code). The first matching row is loaded with loadInfo and
   * its plant with genericLoadInfo. Returns null when no unit has the code, or the current value
   * when the load fails.
   */
  @Override
  public BusinessUnit getMinBusinessUnitForPlantCode(String buCode) throws ServerArchipelException {

    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement;
    BusinessUnit bu = null;

    try{
      sqlStatement = " select b.businessunit_id from businessunit b where b.code = ? ";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setString(1, buCode);
      rs = stmt.executeQuery();
      if (rs.next()){
        bu = new BusinessUnit(rs.getLong(1));
        loadInfo(bu);
        genericLoadInfo(bu.getPlant());
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return bu;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return bu;
  }
  
  /**
   * Uses the transaction's connection; the overload below lets a caller supply a different one.
   */
  @Override
  public BusinessUnit getBusinessUnitCodeAndDesc(long buID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    return getBusinessUnitCodeAndDesc(con, buID);
  }

  
  /**
   * Returns a unit holding only its id, code and description, or null when the unit is absent or
   * the query fails. The given connection is left open.
   */
  @Override
  public BusinessUnit getBusinessUnitCodeAndDesc(Connection con, long buID) throws ServerArchipelException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement;
    BusinessUnit bu = null;

    try{
      sqlStatement = "select bu.businessunit_id,bu.code, bu.description\nfrom businessunit bu where bu.businessunit_id = ? \n";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, buID);
      rs = stmt.executeQuery();
      if (rs.next()){
        bu = new BusinessUnit(rs.getLong(1));
        bu.setCode(rs.getString(2));
        bu.setDescription(rs.getString(3));
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return bu;
    } finally {
      DbUtils.close(rs, stmt);
    }
    return bu;
  }
  
  /**
   * Returns true when the query below yields any row for the session user and buID, and false when
   * it yields none or fails. Parameters are bound in placeholder order: the session user id, the
   * value 1 for SWITCHBOARDCLIENTS, the session user id again, and buID.
   */
  @Override
  public boolean isInquiryAllowed( long buID ) throws ServerArchipelException  {
	    Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    String sqlStatement;
	    BusinessUnit bu = null;

	    try{
	      sqlStatement = "select 1\n" +
	      			"from systemuser su, usergroup ug\n" +
	      			"where su.systemuser_id = ? \n" +
	      			"and su.usergroup_id = ug.usergroup_id\n" +
	      			"and ug.switchboardclients = ? or \n" +
	      			"not exists \n" +
	      			"(select min(bu.businessunit_id) from businessunitsperusergroup bu, systemuser sysu \n" +
	      			"                where bu.usergroup_id = sysu.usergroup_id \n" +
	      			"                    and sysu.systemuser_id = ?\n" +
	      			"                     and bu.businessunit_id = ?)";
	      stmt = con.prepareStatement(sqlStatement);
	      long sysID = getSession().getSysUserProfile().getID();
	      int idx = 1;
	      stmt.setLong(idx++, sysID);
	      stmt.setInt(idx++, 1);
	      stmt.setLong(idx++, sysID);
	      stmt.setLong(idx++, buID );
	      rs = stmt.executeQuery();
	      if (rs.next() ) {
	    		  return true;
	      }
	      return false;
	    } catch (Exception e) {
	      ExceptionHandlerServer.handle(e);
	      return false;
	    } finally {
	      DbUtils.close(rs, stmt);
	    }
	  }
 
  /**
   * Follows the stop to its customer link and customer, and loads that customer's default unit in
   * full through load. Returns null when the stop is missing, the default unit is NULL, or an
   * error occurs.
   */
  @Override
  public BusinessUnit getBusinessUnitOfStop( long stopID) throws ServerArchipelException  {
    BusinessUnit businessUnit = null;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = "";

    try{
      sqlStatement =  "  select c.defaultbusinessunit_id\n"+
                        "     from stop s, customer_link cl, customer c\n"+
                        "     where s.stop_id = ? and\n"+
                        "     s.customer_link_id = cl.customer_link_id and \n"+
                        "     c.customer_id = cl.customer_id  "
      ;
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, stopID);
      rs = stmt.executeQuery();
      if (rs.next()){
        long id = rs.getLong(1);
        if (!rs.wasNull()){
          businessUnit = new BusinessUnit(id);
          load(businessUnit);
        }
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return businessUnit;
    } finally {
      DbUtils.close(rs, stmt);
    }

    return businessUnit;
  }

  /**
   * Takes the route control's first stop, the one with the lowest stop_id, and returns that stop
   * customer's default unit, fully loaded, only when the unit belongs to the route control's
   * plant. Otherwise it returns null.
   */
  @Override
  public BusinessUnit getBusinessUnitOfRouteControl( long rcID) throws ServerArchipelException  {
      BusinessUnit businessUnit = null;
      Connection con = Transaction.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      String sqlStatement = "";

      try{
        sqlStatement =  " select c.defaultbusinessunit_id , s.stop_id , rc.routecontrol_id \n"+
                        "   from stop s, routecontrol rc, customer_link cl, customer c, businessunit bu \n"+
                        "    where s.routecontrol_id = rc.routecontrol_id and \n"+
                        "          s.stop_id = (select min(stop_id) from stop where stop.routecontrol_id =rc.routecontrol_id ) and\n"+
                        "          s.customer_link_id = cl.customer_link_id and \n"+
                        "          c.customer_id = cl.customer_id  and rc.routecontrol_id = ? and"+
                        "           bu.plant_id = rc.plant_id  and \n"+
                        "          c.defaultbusinessunit_id = bu.businessunit_id ";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong(1, rcID);
        rs = stmt.executeQuery();
        if (rs.next()){
          long id = rs.getLong(1);
          if (!rs.wasNull()){
            businessUnit = new BusinessUnit(id);
            load(businessUnit);
          }
        }
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
        return businessUnit;
      } finally {
        DbUtils.close(rs, stmt);
      }

      return businessUnit;
    }

	/**
	 * True when at least one OR link delivers to the unit. When the query fails, count stays 0, so
	 * false is returned after the handler runs.
	 */
	@Override
	public boolean isDeliverToBU(long BUID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int count = 0;
		try {
			String sqlStatement = "select count(*) from ordeliverbusinessunit t where t.delivertobusinessunit_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, BUID);
			rs = stmt.executeQuery();
			rs.next();
			count = rs.getInt(1); 

		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		if(count > 0){
			return true;
		}else{
			return false;
		}
	}	

	/**
	 * Loads every deliver-to link of an OR unit, with the target unit's code, description and
	 * plant code and name, and with the link's plant department loaded when set. Returns null when
	 * the query fails before the list is created, and otherwise a list that may be empty.
	 */
	@Override
	public ArrayList getAllORDeliverToBU(long orBUID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "select A.ORBUSINESSUNIT_ID, A.DELIVERTOBUSINESSUNIT_ID, A.SYSTEMUSER_ID, A.TIMESTAMP, A.SERVICEDAYS, A.ORPLANTDEPARTMENT_ID, A.DEPOSITINSTERILE, A.DEPOSITOUTSTERILE, A.DEPOSITINNONSTERILE, A.DEPOSITOUTNONSTERILE, B.CODE, B.DESCRIPTION, B.PLANT_ID, C.CODE, C.NAME from ORDELIVERBUSINESSUNIT A, BUSINESSUNIT B, PLANT C where A.ORBUSINESSUNIT_ID = ? and A.DELIVERTOBUSINESSUNIT_ID = B.BUSINESSUNIT_ID and B.PLANT_ID = C.PLANT_ID";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, orBUID);
			rs = stmt.executeQuery();
			// The fetch size only sets the list's starting capacity and does not limit the rows
			// read.
			al = new ArrayList(rs.getFetchSize());
			int idx = 1;
			while (rs.next()) {
				// Reading starts at column 2 because column 1 is the OR unit id, already known
				// from the parameter.
				idx = 2;
				ORDeliverBusinessUnit deliverBU = new ORDeliverBusinessUnit();
				deliverBU.setOrBU(new BusinessUnit(orBUID));
				deliverBU.setDeliverToBU(new BusinessUnit(rs.getLong(idx++)));
				deliverBU.setSystemUserID(rs.getLong(idx++));
				deliverBU.setTimestamp(rs.getTimestamp(idx++));
				deliverBU.setServiceDays(rs.getInt(idx++));
				long id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					deliverBU.setOrPlantDepartment(new PlantDepartment(id));
					genericLoadInfo(deliverBU.getOrPlantDepartment());
				} else {
					deliverBU.setOrPlantDepartment(null);
				}
				deliverBU.setDepositInSterile(rs.getString(idx++));
				deliverBU.setDepositOutSterile(rs.getString(idx++));
				deliverBU.setDepositInNonSterile(rs.getString(idx++));
				deliverBU.setDepositOutNonSterile(rs.getString(idx++));
				deliverBU.getDeliverToBU().setCode(rs.getString(idx++));
				deliverBU.getDeliverToBU().setDescription(rs.getString(idx++));
				deliverBU.getDeliverToBU().setPlant(new Plant(rs.getLong(idx++)));
				deliverBU.getDeliverToBU().getPlant().setCode(rs.getString(idx++));
				deliverBU.getDeliverToBU().getPlant().setName(rs.getString(idx++));
				al.add(deliverBU);
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}	
	
	/**
	 * Writes one OR deliver-to link for the OR unit parentID. The insert text takes the two keys
	 * first and the update text takes them last, so the key binds sit in separate blocks on either
	 * side of the shared data binds, and moving either block shifts every placeholder. A plant
	 * department that is null or has a non-positive id is written as NULL.
	 */
	private void insertUpdateORDeliverToBU(PersistentObject po, long parentID, boolean insert) throws ServerArchipelException {
		ORDeliverBusinessUnit deliverBU = (ORDeliverBusinessUnit)po;
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = Transaction.getConnection();
			long sysUserID = getSysUserID();
			stmt = conn.prepareStatement(insert ? INSERT_ORDELIVERBU : "update ORDELIVERBUSINESSUNIT set SERVICEDAYS = ?, ORPLANTDEPARTMENT_ID =?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, DEPOSITINSTERILE = ?, DEPOSITOUTSTERILE = ?, DEPOSITINNONSTERILE = ?, DEPOSITOUTNONSTERILE = ? where ORBUSINESSUNIT_ID = ? and DELIVERTOBUSINESSUNIT_ID = ? ");
			int idx = 1;
			if (insert) {
				stmt.setLong(idx++, parentID);
				stmt.setLong(idx++, deliverBU.getDeliverToBU().getID());
			} 
			stmt.setInt(idx++, deliverBU.getServiceDays());
			if (deliverBU.getOrPlantDepartment() != null && deliverBU.getOrPlantDepartment().getID() > 0) {
				stmt.setLong(idx++, deliverBU.getOrPlantDepartment().getID());
			} else {
				stmt.setNull(idx++, Types.NUMERIC);
			}
			stmt.setLong(idx++, sysUserID);
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setString(idx++, deliverBU.getDepositInSterile());
			stmt.setString(idx++, deliverBU.getDepositOutSterile());
			stmt.setString(idx++, deliverBU.getDepositInNonSterile());
			stmt.setString(idx++, deliverBU.getDepositOutNonSterile());
			if (!insert) {
				stmt.setLong(idx++, parentID);
				stmt.setLong(idx++, deliverBU.getDeliverToBU().getID());
			} 
			stmt.execute();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Deletes one link by its key pair. No matching row is not an error.
	 */
	@Override
	public void removeORDeliverToBU(long orBUID, long deliverToBUID) throws ServerArchipelException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = Transaction.getConnection();
			
			stmt = conn.prepareStatement("delete from ORDELIVERBUSINESSUNIT where ORBUSINESSUNIT_ID=? and DELIVERTOBUSINESSUNIT_ID=? ");
			stmt.setLong(1, orBUID);
			stmt.setLong(2, deliverToBUID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Applies the edit flags of the unit's deliver-to list: 'D' deletes the link, 'I' inserts it
	 * and 'U' updates it, while any other flag is left alone. When the list is null or empty, only
	 * the unit's link to itself is deleted, such as the self link that create adds.
	 */
	private void storeAllORDeliverToBU(PersistentObject po) throws ServerArchipelException {
		BusinessUnit bu = (BusinessUnit)po;
		if (bu.getAllOrDeliverToBU() != null && bu.getAllOrDeliverToBU().size() > 0) {
			for (Iterator it = bu.getAllOrDeliverToBU().iterator(); it.hasNext(); ) {
				ORDeliverBusinessUnit deliverBU = (ORDeliverBusinessUnit)it.next();
				if (deliverBU.getDbFlag() == 'D') {
					removeORDeliverToBU(bu.getID(), deliverBU.getDeliverToBU().getID());
				}
				if (deliverBU.getDbFlag() == 'I') {
					insertUpdateORDeliverToBU(deliverBU, bu.getID(), true);                     
				}
				if (deliverBU.getDbFlag() == 'U') {
					insertUpdateORDeliverToBU(deliverBU, bu.getID(), false);                     
				}
			}
		} else {
			removeORDeliverToBU(bu.getID(), bu.getID());
		}
	}
	
	/**
	 * Every unit with its id, code, description and plant id, code and name, in no set order.
	 */
	@Override
	public ArrayList getAllBusinessUnits() throws ServerArchipelException {
		ArrayList dataArray = new ArrayList();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = "SELECT B.BUSINESSUNIT_ID," + "B.CODE," + "B.DESCRIPTION,"
				+ "B.PLANT_ID, " + "P.CODE, " + "P.NAME FROM BUSINESSUNIT B, PLANT P "
				+ "WHERE B.PLANT_ID = P.PLANT_ID";
		try {
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			while (rs.next()) {
				BusinessUnit bu = new BusinessUnit();
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				bu.setPlant(new Plant(rs.getLong(4)));
				bu.getPlant().setCode(rs.getString(5));
				bu.getPlant().setName(rs.getString(6));
				dataArray.add(bu);
			}
		}
		catch (Exception e) {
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
	
	
	/**
	 * Checks the ORS module, with any error read as not licensed.
	 */
	private boolean hasORS() {
		boolean hasORS = false;
		try {
			hasORS = AppServer.getInstance().hasModule("ORS");
		} catch (Exception e) {
			hasORS = false;
		}
		return hasORS;
	}

	/**
	 * Units of one plant as id, code, description and plant id, ordered by code.
	 */
	@Override
	public ArrayList getAllBusinessUnitsOfPlant(long plantID) throws ServerArchipelException {
		ArrayList dataArray = new ArrayList();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = " SELECT b.businessunit_id, b.code, b.description, b.plant_id \n"+
											" FROM businessunit b \n"+
											" WHERE b.plant_id = ? \n"+
											" ORDER BY b.code ";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				BusinessUnit bu = new BusinessUnit();
				bu.setID(rs.getLong(index++));
				bu.setCode(rs.getString(index++));
				bu.setDescription(rs.getString(index++));
				bu.setPlant(new Plant(rs.getLong(index++)));
				dataArray.add(bu);
			}
		}
		catch (Exception e) {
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
	
	/**
	 * Sets a unit's SFTP password and stamps the session user and the current time. When
	 * oldPassword is given, it is stored in OLDPASSWORD with currentTimestamp as
	 * PASSWORDTIMESTAMP; otherwise those two columns are left as they are. Both passwords pass
	 * through ABSCripto.encryptPassword. Returns false when the update throws, and true otherwise,
	 * even when no row matched.
	 */
	@Override
	public boolean changePasswordForSFTPAccount(long bu_id, String password, String oldPassword,
			Timestamp currentTimestamp) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			if (oldPassword != null) {
				sqlStatement = "update businessunit \n" + 
												"   set oldpassword = ?, sftppassword = ?, passwordtimestamp = ?, systemuser_id = ?, timestamp = ? " +
												"where businessunit_id = ? ";
			} else { 											
				sqlStatement = "update businessunit \n" + 
											 "   set sftppassword = ?, systemuser_id = ?, timestamp = ? " +
											 "where businessunit_id = ? ";
			}
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Binding follows the chosen text. With an old password the order is old, new,
			// password timestamp, user, timestamp and id; without one it is new, user, timestamp
			// and id.
			if (oldPassword != null) {
				stmt.setString(index++, ABSCripto.encryptPassword( oldPassword ) );
			}
			stmt.setString(index++, ABSCripto.encryptPassword( password ) );
			if (oldPassword != null) {
				stmt.setTimestamp(index++, currentTimestamp);				
			}
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, new Timestamp( System.currentTimeMillis() ));
			stmt.setLong(index++, bu_id);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return true;
	}
		
	/**
	 * Resolves the distribution point to its department's customer, then to the process unit of
	 * one of that customer's activities, and loads that unit in full. When several activities
	 * match, the first row returned is used, in no defined order.
	 */
	@Override
	public BusinessUnit getBusinessUnitOfDistrPoint(long distrPointID) throws ServerArchipelException {
		BusinessUnit businessUnit = null; 
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

              String sqlStatement ="  select ca.processbusinessunit_id " 
                                   +" from distributionpoint_link dpLink, " 
                                   +" distributionpoint dp, department d, customer c, " 
                                   +"   customeractivities ca, businessunit bu " 
                                   +" where dpLink.Distributionpoint_Id = dp.distributionpoint_id and\n" 
                                   +"            dp.department_id = d.department_id and\n" 
                                   +"            d.customer_id = c.customer_id \n" 
                                   +"           and  dpLink.distributionpoint_id = ? " 
                                   +" and c.customer_id = ca.customer_id  " 
                                   +" and ca.processbusinessunit_id = bu.businessunit_id ";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, distrPointID);
			rs = stmt.executeQuery();
			if(rs.next()){
				long id = rs.getLong(1);
				if(! rs.wasNull()){
					businessUnit = new BusinessUnit(id);
					load(businessUnit);
				}
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return businessUnit;
	}
	
	
	/**
	 * Returns the fully loaded units of the plant whose five SFTP and zip columns are all
	 * non-null. When the plant has no units at all, it returns null rather than an empty list.
	 */
	@Override
	public ArrayList getBUWithSFTPSettingsFilled(long plant_id) throws ServerArchipelException {
		ArrayList arr = new ArrayList();
		BusinessUnit businessUnit = null; 
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			ArrayList allBuPerPlant = getAllBusinessUnitsOfPlant(plant_id);
			if(allBuPerPlant == null || allBuPerPlant.size() == 0){ return null; }
			String sqlStatement = " select bu.businessunit_id from Businessunit bu\n" +
												"where bu.sftpprimaryaddress is not null\n" +
												"  and bu.sftpsecundaryaddress is not null\n" + 
												"  and bu.sftpusername is not null\n" +
												"  and bu.sftppassword is not null\n" +
												"  and bu.zippassword is not null\n" +
												"  and bu.businessunit_id = ? ";
			// One statement is prepared once and run again for each unit with a new id, and each
			// run replaces rs.
			stmt = con.prepareStatement(sqlStatement);

			for(Iterator itVar = allBuPerPlant.iterator(); itVar.hasNext(); ){
				stmt.setLong(1, ((BusinessUnit)itVar.next()).getID());
				
				rs = stmt.executeQuery();
				// only the first non-null row of each business unit is taken
				while(rs.next()){
					long id = rs.getLong(1);
					if(! rs.wasNull()){
						businessUnit = new BusinessUnit(id);
						load(businessUnit);
						arr.add( businessUnit );
						break;
					}
				}
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return arr;
	}
	
	/**
	 * Returns a unit holding only its id and merchant id, or null when the unit does not exist or
	 * the query fails.
	 */
	@Override
	public BusinessUnit loadBUforCreditCard(long bu_ID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		BusinessUnit bu = null;
		
		try {
			String sqlStatement = " select bu.merchantid from businessunit bu where bu.businessunit_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, bu_ID);
			rs = stmt.executeQuery();
			if(rs.next()){
				bu = new BusinessUnit(bu_ID);
				bu.setMerchantId(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return bu;
	}
	
	/**
	 * Units that share at least one activity with buID, including buID itself whenever it has an
	 * activity. distinct removes repeats for units that share several activities.
	 */
	@Override
	public ArrayList getAllBUDefinedForActivity(long buID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList dataArray = new ArrayList();
		try {
			String sqlStatement =   "select distinct(bu.businessunit_id), bu.code, bu.description\n" +
															"from businessunitactivities ba, businessunit bu\n" +
															"where ba.activity_id in (select a.activity_id from businessunitactivities a where a.businessunit_id = ?)\n" +
															"and bu.businessunit_id = ba.businessunit_id\n" ;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, buID);
			rs = stmt.executeQuery();
			while(rs.next()){
				BusinessUnit bu = new BusinessUnit();
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				dataArray.add(bu);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return dataArray;
	}	
	
	/**
	 * Every unit that manages at least one stockroom, listed once each, with no user or session
	 * filter applied.
	 */
	@Override
	public ArrayList getAllBUsManagingStockForSysUser() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList dataArray = new ArrayList();
		try {
			String sqlStatement =   "SELECT DISTINCT BU.BUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION " +
												  "  FROM BUSINESSUNIT BU, STOCKROOM S "+
												  "  WHERE S.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID " ;
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			while(rs.next()){
				BusinessUnit bu = new BusinessUnit();
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				dataArray.add(bu);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return dataArray;
	}

	
	/**
	 * Finds the plant through the route control's route and returns that plant's unit with the
	 * lowest code, fully loaded. Returns null when there is none or on error.
	 */
	@Override
	public BusinessUnit getFirstBusinessUnitOfPlantOfRouteControl(long rcID) throws ServerArchipelException {
		BusinessUnit businessUnit = null; 
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

    String sqlStatement = " select bu.businessunit_id \n" +
													"   from plant pl, businessunit bu, route r, routecontrol rc \n" +
													"  where pl.plant_id = bu.plant_id \n" +
													"    and r.plant_id = pl.plant_id \n" +
													"    and rc.route_id = r.route_id \n" +
													"    and rc.routecontrol_id = ? \n" +
													"  order by bu.code" ;

		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, rcID);
			rs = stmt.executeQuery();
			if(rs.next()){
				long id = rs.getLong(1);
				if(! rs.wasNull()){
					businessUnit = new BusinessUnit(id);
					load(businessUnit);
				}
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return businessUnit;
	}
	
	/**
	 * Returns a unit with only its id, division id and code, or null when the unit is absent or
	 * the query fails.
	 */
	@Override
	public BusinessUnit loadMinimalInfo(long bu_ID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		BusinessUnit bu = null;
		try {
			String sqlStatement = " select bu.division_id, bu.code from businessunit bu where bu.businessunit_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, bu_ID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				bu = new BusinessUnit(bu_ID);
				bu.setDivision(new Division(rs.getLong(1)));
				bu.setCode(rs.getString(2));
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return bu;
	}

	/**
	 * Like loadMinimalInfo, but adds the description.
	 */
	@Override
	public BusinessUnit loadMinimalInfoWithDescription(long bu_ID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
		BusinessUnit bu = null;
		try {			
			String sqlStatement = " select bu.division_id, bu.code, bu.description from businessunit bu where bu.businessunit_id = ? ";
		    stmt = con.prepareStatement(sqlStatement); 
		    stmt.setLong(1, bu_ID);
		    rs = stmt.executeQuery();
		    if (rs.next()) {
		    	bu = new BusinessUnit(bu_ID);
		    	bu.setDivision(new Division(rs.getLong(1)));
		    	bu.setCode(rs.getString(2));
		    	bu.setDescription(rs.getString(3));
		    }
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return bu;    
	}
	
	/**
	 * Sets the code on the given bu and returns that same object. When no row matches, bu comes
	 * back unchanged.
	 */
	@Override
	public BusinessUnit loadOnlyCode(Connection con, BusinessUnit bu) throws ServerArchipelException {
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
		try {			
			String sqlStatement = "SELECT bu.code FROM businessunit bu WHERE bu.businessunit_id = ?";
		    stmt = con.prepareStatement(sqlStatement); 
		    stmt.setLong(1, bu.getID());
		    rs = stmt.executeQuery();
		    if (rs.next()) {
		    	bu.setCode(rs.getString(1));
		    }
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return bu;    
	}
	
	/**
	 * Returns the country id of the unit's plant, or -1 when the unit is missing or the query
	 * fails.
	 */
	@Override
	public long getCountryIDFromBU(long bu_ID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
		BusinessUnit bu = null;
		try {			
			String sqlStatement = "SELECT p.country_id FROM businessunit bu, plant p WHERE bu.plant_id = p.plant_id and bu.businessunit_id = ?";
		    stmt = con.prepareStatement(sqlStatement); 
		    stmt.setLong(1, bu_ID);
		    rs = stmt.executeQuery();
		    if (rs.next()) {		    	
		    	return rs.getLong(1);
		    }
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;    
	}
    
    /**
     * Lists the color-to-unit assignments of one color. The unit's id is stored as the entry's own
     * ID, and the unit's code and description are copied onto the entry. Returns null when the
     * query fails before the list exists.
     */
    @Override
    public ArrayList getAllAvailableBusinessUnitsForColor(Connection conn, long colorID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try{			
			String sqlStatement = "select bupc.color_id,\n" +
							   "       bupc.businessunit_id,\n" +
							   "       bupc.systemuser_id,\n" +
							   "       bupc.timestamp,\n" +
							   "       bu.code,\n" +
							   "       bu.description\n" +
							   "  from BUSINESSUNITSPERCOLOR bupc, BUSINESSUNIT bu\n" +
							   " where bupc.businessunit_id = bu.businessunit_id\n" +
			                   " and bupc.color_id = ?";
			stmt = conn.prepareStatement(sqlStatement);      
			stmt.setLong(1, colorID);
			rs = stmt.executeQuery();
			// The fetch size only sets the starting capacity of the list.
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				BusinessUnitsPerColor businessUnitPerColor = new BusinessUnitsPerColor();
				businessUnitPerColor.setColor(new Color(rs.getLong(1)));
				businessUnitPerColor.setID(rs.getLong(2));
				businessUnitPerColor.setSystemUserID(rs.getLong(3));
				businessUnitPerColor.setTimestamp(rs.getTimestamp(4));
				businessUnitPerColor.setCode(rs.getString(5));
				businessUnitPerColor.setDescription(rs.getString(6));
				al.add(businessUnitPerColor);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;				
    }
    
    /**
     * Returns the unit's scrutiny minimum nominal rows as ScrutinyMinNominal entries carrying the
     * unit id and deliveries per week. Returns null when the query fails before the list exists.
     */
    @Override
    public ArrayList getAllScrutinyMinNominal(long BUID) throws ServerArchipelException {
    	Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try{			
			String sqlStatement = "SELECT SCM.DELIVERIESPERWEEK, SCM.MINIMUMNOMINAL " +
							   "FROM SCRUTINYMINNOMINAL SCM " +
							   "WHERE SCM.BUSINESSUNIT_ID = ? ";
							  			                   
			stmt = conn.prepareStatement(sqlStatement);      
			stmt.setLong(1, BUID);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			while (rs.next()) {
				ScrutinyMinNominal scm = new ScrutinyMinNominal();
				scm.setBUID(BUID);
				scm.setDelPerWeek(rs.getInt(1));
				scm.setMinNominal(rs.getInt(2));
				al.add(scm);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;						
    }
    
	/**
	 * Checks the SCRUTINY module, with any error read as not licensed.
	 */
	private boolean hasSCRUTINY() {
		boolean hasSCRUTINY = false;
		try {
			hasSCRUTINY = AppServer.getInstance().hasModule("SCRUTINY");
		} catch (Exception ex) {
			hasSCRUTINY = false;
		}
		return hasSCRUTINY;
	}
	
    /**
     * Writes each scrutiny entry of the unit. On insert, the new unit id is stamped on every entry
     * first. On update, entries keep the unit id they were loaded with. A null or empty list
     * writes nothing.
     */
    private void createScrutinyNominalBU(PersistentObject po, boolean insert) throws ServerArchipelException {          
    	BusinessUnit bu = (BusinessUnit) po;                        
        if (bu.getBusinessUnitScrutiny() != null && bu.getBusinessUnitScrutiny().size() > 0) {
            Iterator it = bu.getBusinessUnitScrutiny().iterator();
            ScrutinyMinNominal scm;
            while (it.hasNext()) {
            	scm = (ScrutinyMinNominal)it.next();
            	if (insert) {
            		scm.setBUID(bu.getID());
            	}
            	insertORUpdateScrutinyNominalBU(scm,insert);
            }
        }
    }
    
    /**
     * The insert binds unit id, deliveries per week and nominal. The update binds the nominal
     * first and the two key values after it, matching where each placeholder sits in its text.
     */
    private void insertORUpdateScrutinyNominalBU(PersistentObject po, boolean insert) throws ServerArchipelException {                     	
        ScrutinyMinNominal scm = (ScrutinyMinNominal)po;
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
        	conn = Transaction.getConnection();      	
            stmt = conn.prepareStatement((insert) ? INSERT_SCRUTINYMINNOMINAL :
            	"update SCRUTINYMINNOMINAL set MINIMUMNOMINAL = ? where BUSINESSUNIT_ID = ? and DELIVERIESPERWEEK = ? ");
            int index = 1;                        
            if (insert) {
                stmt.setLong(index++, scm.getBUID());
                stmt.setInt(index++, scm.getDelPerWeek());
            }          
            
            stmt.setInt(index++, scm.getMinNominal());
            if (!insert) {
            	stmt.setLong(index++, scm.getBUID());
            	stmt.setLong(index++, scm.getDelPerWeek());
            }
            stmt.execute();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);            
        }
    }
    
    /**
     * True when the session user's group holds processBU or internalBU. When both are 0 or less,
     * no id filter is added and any unit in the group gives true. Example: processBU 5 and
     * internalBU 0 bind IN (5, 0), so only unit 5 can match.
     */
    @Override
    public boolean checkBUForUserGroup(long processBU,long internalBU) throws ServerArchipelException {
    	PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean ret = false;
		try {	
			long sysUserID = getSysUserID();
			Connection con = Transaction.getConnection();
	    	String sqlStatement = "select B.BUSINESSUNIT_ID, B.CODE, B.DESCRIPTION " +
	    						  "from BUSINESSUNIT B," +
	    						  "BUSINESSUNITSPERUSERGROUP BB," +
	    						  "SYSTEMUSER S " +
	    						  " where S.SYSTEMUSER_ID = ? " +
	    						  " and S.USERGROUP_ID = BB.USERGROUP_ID " + 
	    						  " and BB.BUSINESSUNIT_ID = B.BUSINESSUNIT_ID ";
					
	    	
	    	if(processBU > 0 || internalBU > 0){
	    		sqlStatement += " AND B.BUSINESSUNIT_ID IN ( ?, ? ) ";	
	    	}	   	    			
	    					
	    	sqlStatement +=	"order by B.CODE ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, sysUserID);
			if(processBU > 0 || internalBU > 0){
				stmt.setLong(2, processBU);
				stmt.setLong(3, internalBU);
			}
			rs = stmt.executeQuery();
			// The loop stops at the first row because only existence matters.
			while (rs.next()) {				
				ret = true;
				break;								
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
		} finally {
			try {
				if (rs != null) {
					rs.close(); 	
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
			}					
		}	    	
		
		return ret;
    }   
    
    /**
     * Writes the given value, encrypted, into SFTPPASSWORD only, leaving OLDPASSWORD and the audit
     * columns untouched. Returns false when the update throws.
     */
    @Override
    public boolean updateSFTPPasswordWithOldPassword(long businessUnitID, String oldPassword) throws ServerArchipelException{
    	Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "update businessunit \n" +
								  "   set sftppassword = ? " + 
								  " where businessunit_id = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, ABSCripto.encryptPassword(oldPassword));						
			stmt.setLong(2, businessUnitID);							
			stmt.executeUpdate();			
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;	
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return true;	
    }
    
    /**
     * Distinct process units of the customer's activities, as id, code and description.
     */
    @Override
    public ArrayList getBUsFromCustomerActivities(long customerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList dataArray = new ArrayList();

		try{
			Connection con = Transaction.getConnection();
				
			String sqlStatement = "select distinct ca.processbusinessunit_id, bu.code, bu.description\n" +
								  "  from customeractivities ca, businessunit bu\n" + 
								  " where ca.processbusinessunit_id = bu.businessunit_id\n" + 
								  "   and ca.customer_id = ?";
					  			 
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, customerID);
					
				for (rs = stmt.executeQuery(); rs.next(); ) {
					BusinessUnit bu = new BusinessUnit();
					
					bu.setID(rs.getLong(1));
					bu.setCode(rs.getString(2));
					bu.setDescription(rs.getString(3));
				    				  	 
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
    
    /**
     * Distinct process units of those customer activities whose activity is the one of the
     * product's product group. The "=" comparison needs the subquery to yield at most one row, so
     * the product must resolve to a single activity.
     */
    @Override
    public ArrayList getBUsForResidentialRent(long customerID, long productID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList dataArray = new ArrayList();

		try{
			Connection con = Transaction.getConnection();
				
			String sqlStatement = "select distinct ca.processbusinessunit_id, \n" +
			                      "       bu.code,\n" + 
							      "       bu.description\n" +
							      "  from customeractivities ca, \n" + 
							      "       businessunit bu\n" + 
							      " where ca.processbusinessunit_id = bu.businessunit_id\n" + 
							      "   and ca.customer_id = ?\n" +
							      "   and ca.activity_id = (select pg.activity_id\n" + 
							      "                           from productgroup pg, product pro\n" + 
							      "                          where pg.productgroup_id = pro.productgroup_id\n" + 
							      "                            and pro.product_id = ?)\n";
					  			 
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, customerID);
				stmt.setLong(2, productID);
					
				for (rs = stmt.executeQuery(); rs.next(); ) {
					BusinessUnit bu = new BusinessUnit();
					
					bu.setID(rs.getLong(1));
					bu.setCode(rs.getString(2));
					bu.setDescription(rs.getString(3));
				    				  	 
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

    /**
     * True when the customer has an activity row and the unit is the customer's default unit or
     * the process or invoice unit of any of its activities. Because of the inner join on
     * CUSTOMERACTIVITIES, a customer without activity rows gives false even when the unit is its
     * default.
     */
    @Override
    public boolean isBusinessUnitForCustomer(long bu_ID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
		BusinessUnit bu = null;
		try {			
			String sqlStatement = "SELECT 1 " + 
			                      "  FROM CUSTOMER C, CUSTOMERACTIVITIES CA " + 
			                      " WHERE CA.CUSTOMER_ID = C.CUSTOMER_ID " + 
			                      "   AND C.CUSTOMER_ID = ? " + 
			                      "   AND (C.DEFAULTBUSINESSUNIT_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ? OR CA.INVOICEBUSINESSUNIT_ID = ?) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, bu_ID);
			stmt.setLong(3, bu_ID);
			stmt.setLong(4, bu_ID);
		    rs = stmt.executeQuery();
		    if (rs.next()) {		    	
		    	return true;
		    }
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;    
	}
    
    /**
     * Distinct process units of the customer's activities, optionally narrowed to one internal
     * processing unit. When checkDefaultBU is set and internalBUID differs from the session's
     * current unit, it is also narrowed to activities where the current unit is the process,
     * internal or invoice unit. The session must have a current unit, which is read before the
     * query.
     */
    @Override
    public ArrayList getProcessingBUsFromCustomerActivities(long customerID, long internalBUID, boolean checkDefaultBU) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList dataArray = new ArrayList();
		long currentBUID = getSession().getCurrentBusinessUnit().getID();

		try{
			Connection con = Transaction.getConnection();
				
			String sqlStatement = "select distinct ca.processbusinessunit_id, bu.code, bu.description\n" +
								  "  from customeractivities ca, businessunit bu " + 
								  " where ca.processbusinessunit_id = bu.businessunit_id " + 
								  "   and ca.customer_id = ? " + 
								        (internalBUID > 0 ? " and ca.internalprocessingbu_id = ? " : "") +
								        (checkDefaultBU && internalBUID != currentBUID ? " and (ca.processbusinessunit_id = ? or ca.internalprocessingbu_id = ? or ca.invoicebusinessunit_id = ?) " : "");               
			
			stmt = con.prepareStatement(sqlStatement);
			// Placeholders are bound in the same conditional order the text was built in. Example:
			// internalBUID 8, current unit 3 and checkDefaultBU true bind the customer, 8, 3, 3
			// and 3.
			int idx = 1;
			stmt.setLong(idx++, customerID);
			if (internalBUID > 0) { 
				stmt.setLong(idx++, internalBUID);
			}
			if (checkDefaultBU && internalBUID != currentBUID) {
				stmt.setLong(idx++, currentBUID);
				stmt.setLong(idx++, currentBUID);
				stmt.setLong(idx++, currentBUID);
			}
			
			for (rs = stmt.executeQuery(); rs.next(); ) {
				BusinessUnit bu = new BusinessUnit();
					
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
					    				  	 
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
    
    /**
     * Mirror of the processing lookup. It returns distinct internal processing units, optionally
     * narrowed by processing unit, and applies the current-unit condition when processingBUID
     * differs from the current unit.
     */
    @Override
    public ArrayList getInternalBUsFromCustomerActivities(long customerID, long processingBUID, boolean checkDefaultBU) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList dataArray = new ArrayList();
		long currentBUID = getSession().getCurrentBusinessUnit().getID();
		
		try{
			Connection con = Transaction.getConnection();

			String sqlStatement = "select distinct ca.internalprocessingbu_id, bu.code, bu.description\n" +
								  "  from customeractivities ca, businessunit bu " + 
								  " where ca.internalprocessingbu_id = bu.businessunit_id " + 
								  "   and ca.customer_id = ? " +
   								        (processingBUID > 0 ? " and ca.processbusinessunit_id = ? " : "") +
								        (checkDefaultBU && processingBUID != currentBUID ? " and (ca.processbusinessunit_id = ? or ca.internalprocessingbu_id = ? or ca.invoicebusinessunit_id = ?) " : "");               
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// Bind order follows the same conditions as the text: customer, optional processing
			// unit, then the current unit three times.
			stmt.setLong(idx++, customerID);
			if (processingBUID > 0) { 
				stmt.setLong(idx++, processingBUID);
			}
			if (checkDefaultBU && processingBUID != currentBUID) {
				stmt.setLong(idx++, currentBUID);
				stmt.setLong(idx++, currentBUID);
				stmt.setLong(idx++, currentBUID);
			}
				
			for (rs = stmt.executeQuery(); rs.next(); ) {
				BusinessUnit bu = new BusinessUnit();
					
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
					    				  	 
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

  /*
   * (non-Javadoc)
   * @see obvatia.dal.plant.IPDBusinessUnit#getInvoiceBUsFromCustomerActivities(long, long, long, boolean)
   */
  @Override
  public ArrayList getInvoiceBUsFromCustomerActivities(long customerID,
                                                       long processingBUID,
                                                       long internalBUID,
                                                       boolean checkDefaultBU) throws ServerArchipelException
  {
    // Returns distinct invoice units of the customer's activities, optionally narrowed by
    // processing unit and by internal unit. The current-unit condition is added only when
    // checkDefaultBU is set and neither given id equals the session's current unit; its three
    // placeholders follow the optional ones.
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList dataArray = new ArrayList();
    
    long currentBUID = this.getSession().getCurrentBusinessUnit().getID();
    
    try {
      Connection con = Transaction.getConnection();
      String sqlStatement = "select distinct ca.invoicebusinessunit_id, bu.code, bu.description\n" +
                            "  from customeractivities ca, businessunit bu" +
                            "  where ca.invoicebusinessunit_id = bu.businessunit_id" +
                            "    and ca.customer_id = ? " +
                            ( ( processingBUID > 0 ) ? " and ca.processbusinessunit_id = ? " : "" ) +
                            ( ( internalBUID > 0 ) ? " and ca.internalprocessingbu_id = ? " : "" ) +
                            ( ( ( checkDefaultBU ) && ( processingBUID != currentBUID ) && ( internalBUID != currentBUID ) ) ? " and (ca.processbusinessunit_id = ? or ca.internalprocessingbu_id = ? or ca.invoicebusinessunit_id = ?) " : "" )
                            ;

      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, customerID);
      if (processingBUID > 0) {
        stmt.setLong(idx++, processingBUID);
      }
      if (internalBUID > 0) {
        stmt.setLong(idx++, internalBUID);
      }
      // This test repeats the one used to build the text, so the binds and the text agree.
      // Example: processing 0, internal 0, current 4 and check true bind the customer, 4, 4 and 4.
      if ( ( checkDefaultBU ) && ( processingBUID != currentBUID ) && ( internalBUID != currentBUID ) ) {
        stmt.setLong(idx++, currentBUID);
        stmt.setLong(idx++, currentBUID);
        stmt.setLong(idx++, currentBUID);
      }

      rs = stmt.executeQuery();
      while ( rs.next() ) {
        BusinessUnit bu = new BusinessUnit();
        
        bu.setID(rs.getLong(1));
        bu.setCode(rs.getString(2));
        bu.setDescription(rs.getString(3));
        dataArray.add(bu);
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
    }
    finally {
      try {
        DbUtils.close(rs, stmt);
      }
      catch (Exception e1) {
        ExceptionHandlerServer.handle(e1, getSession().getSysUserProfile().getName());
      }
    }
    return dataArray;
  }
  
  /*
   * (non-Javadoc)
   * @see obvatia.dal.plant.IPDBusinessUnit#getDepositStockLocationForBU(long)
   */
  @Override
  public String getDepositStockLocationForBU(long businessUnitID) throws ServerArchipelException {
    // Returns the unit's DEPOSITLOCATIONORCONTENTS, or null when the unit is missing, the column
    // is NULL, or an SQLException occurs.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String result = null;
    
    try {
      String sqlStatement = "SELECT BU.DEPOSITLOCATIONORCONTENTS\n" + 
                            "  FROM BUSINESSUNIT BU\n" + 
                            " WHERE BU.BUSINESSUNIT_ID = ?";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, businessUnitID);
      
      rs = stmt.executeQuery();
      if ( rs.next() ) {
        result = rs.getString(1);
      }
    }
    catch (SQLException e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return result;
    
  }

  /*
   * (non-Javadoc)
   * @see obvatia.dal.plant.IPDBusinessUnit#getCollectionForComboSubcontractor(int)
   */
  @Override
  public ArrayList<BusinessUnit> getCollectionForComboSubcontractor(int subcontractorValue) throws ServerArchipelException {
    // Units whose plant has SUBCONTRACTOR equal to the given value, each with its plant id.
    ArrayList<BusinessUnit> dataArray = new ArrayList<BusinessUnit>();
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = "select bu.businessunit_id, bu.code, bu.description, bu.plant_id " +
                          "  from businessunit bu " +
                          " where bu.plant_id in " +
                          "       (select p.plant_id from plant p where p.subcontractor = ?)";

    try {
      stmt = con.prepareStatement(sqlStatement);
      stmt.setInt(1, subcontractorValue);
      
      rs = stmt.executeQuery();
      while ( rs.next() ) {
        BusinessUnit bu = new BusinessUnit();
        bu.setID(rs.getLong(1));
        bu.setCode(rs.getString(2));
        bu.setDescription(rs.getString(3));
        bu.setPlant(new Plant(rs.getLong(4)));
        dataArray.add(bu);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
    }
    finally {
      try {
        DbUtils.close(rs, stmt);
      }
      catch (Exception e1) {
        ExceptionHandlerServer.handle(e1, getSession().getSysUserProfile().getName());
      }
    }
    return dataArray;
  }

  /*
   * (non-Javadoc)
   * @see obvatia.dal.plant.IPDBusinessUnit#getPrewashDays(long, int)
   */
  @Override
  public int getPrewashDays(long businessUnitID, int dayID) throws ServerArchipelException {
    // Reads the most recent prewash definition whose start date is on or before today and returns
    // the day count stored for dayID, where 1 to 7 select PREWASH_DAY1 to PREWASH_DAY7. Any other
    // dayID, a missing definition or an error gives 0.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int prewashDays = 0;

    try {
      String sqlStatement = " SELECT B.PREWASH_DAY1, B.PREWASH_DAY2, B.PREWASH_DAY3, B.PREWASH_DAY4," +
      "         B.PREWASH_DAY5, B.PREWASH_DAY6, B.PREWASH_DAY7" +
      "  FROM BUPREWASHDAYSDEFINITION B" +
      "  WHERE B.BUSINESSUNIT_ID = ?" +
      "  AND B.STARTDATE <= ?" +
      "  ORDER BY B.STARTDATE DESC ";

      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1, businessUnitID);
      // Today comes from the application server clock as a java.sql.Date.
      stmt.setDate(2, new Date(System.currentTimeMillis()));
      rs = stmt.executeQuery();
      // Only the first row is used, which is the latest start date because of the descending
      // order.
      if ( rs.next() ) {
        // dayID selects the matching PREWASH_DAYn column
        switch (dayID)
        {
        case 1:
          prewashDays = rs.getInt(1);
          break;
        case 2:
          prewashDays = rs.getInt(2);
          break;
        case 3:
          prewashDays = rs.getInt(3);
          break;
        case 4:
          prewashDays = rs.getInt(4);
          break;
        case 5:
          prewashDays = rs.getInt(5);
          break;
        case 6:
          prewashDays = rs.getInt(6);
          break;
        case 7:
          prewashDays = rs.getInt(7);
          break;
        default:
          prewashDays = 0;
          break;
        }
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    
    return prewashDays;
  }

  /*
   * (non-Javadoc)
   * @see obvatia.dal.plant.IPDBusinessUnit#updateBusinessUnitInvoicePeriodCloseDate(long, java.sql.Date)
   */
  @Override
  public void updateBusinessUnitInvoicePeriodCloseDate(long buId, Date invoicePeriodCloseDate) throws ServerArchipelException {
    // Writes the invoice period close date for one unit. try-with-resources closes the statement,
    // and failures go to the handler.
    Connection con = Transaction.getConnection();
    String sqlStatement = "update businessunit \n" + 
                          "   set INVOICEPERIODCLOSEDATE = ? " + 
                          " where businessunit_id = ? ";
    
    try (PreparedStatement stmt = con.prepareStatement(sqlStatement)) {
      stmt.setDate(1, invoicePeriodCloseDate);
      stmt.setLong(2, buId);
      stmt.executeUpdate();
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
  }

  /*
   * (non-Javadoc)
   * @see obvatia.dal.plant.IPDBusinessUnit#getAllBUsForActivity(long)
   */
  @Override
  public ArrayList<BusinessUnit> getAllBUsForActivity(long activityID) throws ServerArchipelException {

    // Units linked to one activity. A unit appears once for each link row.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<BusinessUnit> dataArray = new ArrayList<BusinessUnit>();
    
    try {
      String sqlStatement = "select bu.businessunit_id, bu.code, bu.description\n" +
                            "  from businessunitactivities ba, businessunit bu\n" +
                            " where ba.activity_id = ?\n" +
                            "   and bu.businessunit_id = ba.businessunit_id\n";

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, activityID);
      
      rs = stmt.executeQuery();
      while ( rs.next() ) {
        int index = 1;
        BusinessUnit bu = new BusinessUnit();
        bu.setID( rs.getLong( index++ ) );
        bu.setCode( rs.getString( index++ ) );
        bu.setDescription( rs.getString( index++ ) );
        dataArray.add(bu);
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return dataArray;
  }

  /*
   * (non-Javadoc)
   * @see obvatia.dal.plant.IPDBusinessUnit#getAvailableBusinessUnitsForWorkflow()
   */
  @Override
  public ArrayList<BusinessUnit> getAvailableBusinessUnitsForWorkflow() throws ServerArchipelException {
    // Every unit with its audit columns and its plant, division and region codes. The inner joins
    // leave out any unit without a matching division, region or plant row.
    ArrayList<BusinessUnit> dataArray = new ArrayList<BusinessUnit>();
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = "select B.BUSINESSUNIT_ID,\r\n" + 
                          "       B.CODE,\r\n" + 
                          "       B.DESCRIPTION,\r\n" + 
                          "       B.PLANT_ID,\r\n" + 
                          "       B.SYSTEMUSER_ID,\r\n" + 
                          "       B.TIMESTAMP,\r\n" + 
                          "       P.CODE,\r\n" + 
                          "       DV.CODE,\r\n" + 
                          "       REG.CODE\r\n" + 
                          "  from BUSINESSUNIT B, DIVISION DV, REGION REG, PLANT P\r\n" + 
                          " where B.DIVISION_ID = DV.DIVISION_ID\r\n" + 
                          "   and B.REGION_ID = REG.REGION_ID\r\n" +
                          "   and B.PLANT_ID = P.PLANT_ID\r\n" 
                          ;

    try {
      stmt = con.prepareStatement(sqlStatement);
      
      rs = stmt.executeQuery();
      while ( rs.next() ) {
        int index = 1;
        BusinessUnit bu = new BusinessUnit();
        bu.setID( rs.getLong( index++ ) );
        bu.setCode( rs.getString( index++ ) );
        bu.setDescription( rs.getString( index++ ) );
        bu.setPlant( new Plant( rs.getLong( index++ ) ) );
        bu.setSystemUserID( rs.getLong( index++ ) );
        bu.setTimestamp( rs.getTimestamp( index++ ) );
        bu.getPlant().setCode( rs.getString( index++ ) );
        bu.setDivision( new Division() );
        bu.getDivision().setCode( rs.getString( index++ ) );
        bu.setRegion( new Region() );
        bu.getRegion().setCode( rs.getString( index++ ) );
        dataArray.add(bu);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return dataArray;
  }

  /*
   * (non-Javadoc)
   * @see obvatia.dal.plant.IPDBusinessUnit#getAllBUsManagingStockForPlant(long)
   */
  @Override
  public ArrayList<BusinessUnit> getAllBUsManagingStockForPlant(long plantID) throws ServerArchipelException {
    
    // Distinct units serviced by stockrooms that are managed by a unit of the given plant. The
    // serviced units themselves may belong to other plants.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<BusinessUnit> dataArray = new ArrayList<BusinessUnit>();

    try {
      String sqlStatement = "select  distinct BUSERVICE.BUSINESSUNIT_ID, BUSERVICE.CODE, BUSERVICE.DESCRIPTION\n" +
                            "  from BUSINESSUNIT          BUMANAGE,\n" +
                            "       STOCKROOM             S,\n" +
                            "       STOCKROOMSSERVICINGBU SRBU,\n" +
                            "       PLANT                 P,\n" +
                            "       BUSINESSUNIT          BUSERVICE\n" +
                            " where SRBU.STOCKROOM_ID = S.STOCKROOM_ID\n" +
                            "   and SRBU.BUSINESSUNIT_ID = BUSERVICE.BUSINESSUNIT_ID\n" +
                            "   and S.MANAGEDBYBU_ID = BUMANAGE.BUSINESSUNIT_ID\n" +
                            "   and BUMANAGE.PLANT_ID = ? "
                            ;

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, plantID);
      
      rs = stmt.executeQuery();
      while ( rs.next() ) {
        BusinessUnit bu = new BusinessUnit();
        bu.setID(rs.getLong(1));
        bu.setCode(rs.getString(2));
        bu.setDescription(rs.getString(3));
        dataArray.add(bu);
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return dataArray;
  }

  /**
   * Lists the deposit-in location, sterile or non-sterile according to the flag, of every OR link
   * that delivers to buId. The column name comes from a fixed choice in code.
   */
  @Override
  public List<String> getDepositInSterileOrNonSterile(long buId, boolean isSterile) throws ServerArchipelException {
    List<String> list = new ArrayList<>();
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = new StringBuilder("select ")
      .append(isSterile ? " ORDBU.DEPOSITINSTERILE " : " ORDBU.DEPOSITINNONSTERILE ")
      .append(" from ORDELIVERBUSINESSUNIT ORDBU ")
      .append(" where ORDBU.DELIVERTOBUSINESSUNIT_ID = ?")
    .toString();
    
    try {
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, buId);
      rs = stmt.executeQuery();
      while ( rs.next() ) {
        list.add(rs.getString(1));
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return list;
  }
  
  /**
   * Returns one deposit location of the link between two units, with the column name assembled
   * from the two flags. Example: outLocation true and isSterile false select
   * ORDBU.DEPOSITOUTNONSTERILE. Returns null when there is no link or the column is NULL.
   */
  @Override
  public String getDepositSterileOrNonSterile(long ORBusinessUnitID, long deliverToBusinessUnitID, boolean isSterile, boolean outLocation)
      throws ServerArchipelException 
  {
    String result = null;
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // The prefix carries a leading space so it can follow "select ". The suffix is appended
    // without a space, so the two parts form one column name.
    String location = new StringBuilder(" ORDBU.DEPOSIT").append(outLocation ? "OUT" : "IN").toString();
    String sqlStatement = new StringBuilder("select ")
      .append(location)
      .append(isSterile ? "STERILE " : "NONSTERILE ")
      .append(" from ORDELIVERBUSINESSUNIT ORDBU ")
      .append(" where ORDBU.ORBUSINESSUNIT_ID = ? ")
      .append("   and ORDBU.DELIVERTOBUSINESSUNIT_ID = ? ")
    .toString();
    
    try {
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, ORBusinessUnitID);
      stmt.setLong(2, deliverToBusinessUnitID);
      rs = stmt.executeQuery();
      if ( rs.next() ) {
        result = rs.getString(1);
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return result;
  }

  /*
   * (non-Javadoc)
   * @see obvatia.dal.plant.IPDBusinessUnit#getAllBUORDeliverToBU(long)
   */
  @Override
  public ArrayList getAllBUORDeliverToBU(long orBUID) throws ServerArchipelException {

    // Units the OR unit delivers to, each with its plant id.
    ArrayList dataArray = new ArrayList();
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = "select B.BUSINESSUNIT_ID, B.CODE, B.DESCRIPTION, B.PLANT_ID " +  
    "  from BUSINESSUNIT B, " +  
    "\t\t\t\tORDELIVERBUSINESSUNIT A" +  
    "  where A.ORBUSINESSUNIT_ID = ? " +
    "\t\tand A.DELIVERTOBUSINESSUNIT_ID = B.BUSINESSUNIT_ID ";
    
    try {
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, orBUID);
      
      rs = stmt.executeQuery();
      while ( rs.next() ) {
        BusinessUnit bu = new BusinessUnit();
        bu.setID(rs.getLong(1));
        bu.setCode(rs.getString(2));
        bu.setDescription(rs.getString(3));
        bu.setPlant(new Plant(rs.getLong(4)));
        dataArray.add(bu);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return dataArray;
  }
  
  /*
   * (non-Javadoc)
   * @see obvatia.dal.plant.IPDBusinessUnit#getAllBUORProducingForBU(long)
   */
  @Override
  public ArrayList<BusinessUnit> getAllBUORProducingForBU(long orBUID) throws ServerArchipelException {

    // The reverse direction: OR units that deliver to the given unit, with their sterile and
    // non-sterile deposit locations. The parameter is matched against DELIVERTOBUSINESSUNIT_ID.
    ArrayList<BusinessUnit> dataArray = new ArrayList<BusinessUnit>();
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String sqlStatement = "select BU.BUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION, BU.PLANT_ID, BU.DEPOSITLOCATIONSTERILE, BU.DEPOSITLOCATIONNONSTERILE " +  
    "  from BUSINESSUNIT BU, " +  
    "\t\t\t\tORDELIVERBUSINESSUNIT ORBU" +  
    "  where ORBU.DELIVERTOBUSINESSUNIT_ID = ? " +
    "\t\tand ORBU.ORBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID ";
    
    try {
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, orBUID);
      
      rs = stmt.executeQuery();
      while ( rs.next() ) {
        int idx = 1;
        BusinessUnit bu = new BusinessUnit();
        bu.setID(rs.getLong(idx++));
        bu.setCode(rs.getString(idx++));
        bu.setDescription(rs.getString(idx++));
        bu.setPlant(new Plant(rs.getLong(idx++)));
        bu.setDepositLocationSterile(rs.getString(idx++));
        bu.setDepositLocationNonSterile(rs.getString(idx++));
        dataArray.add(bu);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return dataArray;
  }
  
  /*
   * (non-Javadoc)
   * @see obvatia.dal.plant.IPDBusinessUnit#getORDeliverBU(long, long)
   */
  @Override
  public ORDeliverBusinessUnit getORDeliverBU(long orBusinessUnitID, long deliveryToBusinessUnitID) throws ServerArchipelException {

    // Returns the four deposit locations of one link, with id-only units for both ends, or null
    // when no link exists.
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ORDeliverBusinessUnit deliverBU = null;

    try {
      String sqlStatement = "select ORDBU.DEPOSITINSTERILE, ORDBU.DEPOSITOUTSTERILE, ORDBU.DEPOSITINNONSTERILE, ORDBU.DEPOSITOUTNONSTERILE " +  
      "  from ORDELIVERBUSINESSUNIT ORDBU" +  
      "  where ORDBU.ORBUSINESSUNIT_ID = ? " +
      "   and ORDBU.DELIVERTOBUSINESSUNIT_ID = ? "
      ;

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, orBusinessUnitID);
      stmt.setLong(2, deliveryToBusinessUnitID);
      
      rs = stmt.executeQuery();
      if ( rs.next() ) {
        int idx = 1;
        deliverBU = new ORDeliverBusinessUnit();
        deliverBU.setOrBU(new BusinessUnit(orBusinessUnitID));
        deliverBU.setDeliverToBU(new BusinessUnit(deliveryToBusinessUnitID));
        deliverBU.setDepositInSterile(rs.getString(idx++));
        deliverBU.setDepositOutSterile(rs.getString(idx++));
        deliverBU.setDepositInNonSterile(rs.getString(idx++));
        deliverBU.setDepositOutNonSterile(rs.getString(idx++));
      }

    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    finally {
      DbUtils.close(rs, stmt);
    }
    return deliverBU;
  }
}
