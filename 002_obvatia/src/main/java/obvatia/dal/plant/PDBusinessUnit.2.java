package obvatia.dal.plant;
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
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Division;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.Region;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.garment.IPDStockRoomServicingBU;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCripto;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDBusinessUnit extends PersistenceDelegate<BusinessUnit> implements IPDBusinessUnit  {
	
	private IPDStockRoomServicingBU pdStockRoomServicingBU;	
	private IPDDialogFlexFields pdDialogFlexFields;	
	
	/**
	 * Runs after the business unit row exists, since every child row below is keyed by
	 * obj.getID().
	 */
	protected void actionsAfterCreatePO(BusinessUnit obj) throws ServerArchipelException {
		genericStoreAll(obj.getID(), obj.getAllActivities());
		genericStoreAll(obj.getID(), obj.getAllStockrooms());
		//Insert OR Settings
		if(hasORS()) {
			// A newly created OR servicing unit also gets a delivery link to itself with one
			// service day.
			if(obj.isOrServicingBU()) 
			{
				storeAllORDeliverToBU(obj);
				
				ORDeliverBusinessUnit orbu = new ORDeliverBusinessUnit();
				orbu.setDeliverToBU(obj);
				orbu.setServiceDays(1);
				// The last argument marks this as an insert of the self-delivery row.
				insertUpdateORDeliverToBU(orbu, obj.getID(), true);
			}
		}
		//Create Scrutiny Nominal Object
		if(hasSCRUTINY()) {
			// The flag is true on create and false on store, so the nominal object is created here
			// and updated later.
			createScrutinyNominalBU(obj, true);
		}
		//Insert Dialog Flex Fields
		if(hasFlexFields()){
			// Flex fields are replaced wholesale: all existing ones for this dialog are removed,
			// then every current one is re-inserted with flag 'I'. An empty or null list leaves
			// the unit with no flex fields.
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
			// One batch-number sequence is created per business unit, named by its code, starting
			// at 1 with a maximum of 99999999999999.
			createSequence("SEQ_CLEANROOMBATCHNR",obj.getCode(),1,99999999999999L);
		}	
	}
	
	/**
	 * Store reuses the create pre-checks, so any rule added to actionsBeforeCreatePO also applies
	 * on update.
	 */
	protected void actionsBeforeStorePO(BusinessUnit obj) throws ServerArchipelException {
		actionsBeforeCreatePO(obj);
	}
	
	/**
	 * Binds parameters strictly by position: the order here must match the column order of the
	 * update statement, ending with the ID for the WHERE clause. Inserting a field means shifting
	 * every later index, and loadInfo must read the same columns in the same relative order.
	 */
	public void store(PreparedStatement stmt, BusinessUnit obj, long sysUserID) throws Exception {
		BusinessUnit bu = obj;
		int ndx = 1;
		stmt.setString(ndx++, bu.getCode());
		stmt.setString(ndx++, bu.getDescription());
		stmt.setString(ndx++, bu.getPackNoteNumberPrefix());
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
		// Optional references are written as NULL when absent; loadInfo turns a NULL back into a
		// null reference via wasNull.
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
		// A null password timestamp is written as an explicit SQL NULL.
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
		// A reason ID of zero or less is stored as NULL, so zero never reaches the column as a
		// real reference.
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
		// The business unit ID is bound last because it feeds the WHERE clause of the update.
		stmt.setLong(ndx++,obj.getID());
		int rows = stmt.executeUpdate();
		// Zero affected rows means the business unit no longer exists, so it is reported as no
		// data found instead of silently succeeding.
		if(rows == 0) {
			throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}
	
	protected void actionsAfterStorePO(BusinessUnit obj) throws ServerArchipelException {
		genericStoreAll(obj.getID(), obj.getAllActivities());
		//Stockrooms
		ArrayList stockrooms = obj.getAllStockrooms();
		// Stockrooms flagged 'U' are deleted and re-inserted as 'I' rather than updated in place,
		// so genericStoreAll below inserts them afresh. A null list skips stockroom storage
		// entirely.
		if (stockrooms != null){
			for (Iterator it=stockrooms.iterator(); it.hasNext();){
				StockRoomServicingBU sr = (StockRoomServicingBU)it.next();
				if (sr.getDbFlag() == 'U') {					
					sr.setDbFlag('I');
					pdStockRoomServicingBU.removeStockRoomServicingBU(obj.getID(), sr.getID());
				}
			}
			genericStoreAll(obj.getID(), stockrooms);
		}
		//Update OR Settings
		if(hasORS()) {
			// On update only the existing delivery links are stored; the self-delivery row is
			// added only at creation.
			storeAllORDeliverToBU(obj);
		}
		//Update Scrutiny Nominal Object
		if(hasSCRUTINY()) {
			createScrutinyNominalBU(obj, false);
		}
		//Insert Dialog Flex Fields
		if(hasFlexFields()){
			// Same remove-then-reinsert replacement of flex fields as on create.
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
	
	public void loadInfo(PreparedStatement stmt, BusinessUnit obj) throws Exception {
		BusinessUnit bu = obj;
		ResultSet rs = null;
		int ndx = 1;
		// The first parameter is the business unit ID; reading starts at column 2 because column 1
		// is skipped.
		stmt.setLong(ndx++,bu.getID());
		try {
			rs = stmt.executeQuery();
			if(rs.next()) {
				// Column 1 is skipped; columns are then read in the same order store binds them.
				ndx = 2;
				bu.setCode(rs.getString(ndx++));
				bu.setDescription(rs.getString(ndx++));
				bu.setPackNoteNumberPrefix(rs.getString(ndx++));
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
				
				// getLong returns 0 for a NULL column, so the object is built first and wasNull
				// then resets it to null.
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
				
				// Only the stored value 1 means servicing; any other value reads as false.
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
				// The ID is read first and wasNull checked before building the object, so a NULL
				// never becomes a reference with ID 0.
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
				// A NULL reason is read back as 0, matching store, which writes NULL for values of
				// zero or less.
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
				throw new SQLException("","",ExceptionHandlerServer.NO_DATA_FOUND);
			}
		}
		finally {
			// The result set is closed even when mapping fails or no row is found; the statement
			// itself is left to the caller.
			DbUtils.close(rs);
		}
		
	}
	
	/**
	 * Loads the business unit and then its plant, which loadInfo sets only as an ID-only
	 * reference.
	 */
	public void loadInfoAndPlant(BusinessUnit obj) throws ServerArchipelException {
		BusinessUnit bu = obj;
		loadInfo(bu);
		genericLoadInfo(bu.getPlant());
	}
}
