package obvatia.dal.plant;

import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.ContactCategory;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.LegalEntity;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Division;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.Region;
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
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for BusinessUnit rows; reads go through the Transaction connection, which
 * is left open here, while each method closes only its own statement and result set.
 */
@Repository
public class PDBusinessUnit extends PersistenceDelegate<BusinessUnit> implements IPDBusinessUnit {
	private IPDDialogFlexFields pdDialogFlexFields;

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {

		if(sc != null && sc.getNoConditions() == 1 && sc.getField(0).equals("activity_id")) {
			// The activity value must be a Long, or the cast throws before any query runs.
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
            // The column order here is a contract with the reader loop below: every value is read
            // by position through index++. A column added or moved here must be added or moved at
            // the same place in the loop, or every later field shifts by one.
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
                // The base query already holds the join condition, so extra criteria are appended
                // with AND. Bind variables are set only when a where clause was added, since
                // otherwise the statement has no placeholders.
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
                    // Positions start at 1, as JDBC requires, and advance once per column read.
                    int index = 1;
                    bu = new BusinessUnit();                    
                    bu.setID(rs.getLong(index++));                
                    bu.setCode(rs.getString(index++));
                    bu.setDescription(rs.getString(index++));
                    bu.setPackNoteNumberPrefix(rs.getString(index++));
                    Region reg = new Region();
                    reg.setID(rs.getLong(index++));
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
                    
                    // Lengths are read as bytes, so values must fit -128..127; a NULL column reads
                    // as 0.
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
                    // wasNull must be called right after the getLong it checks. Another column
                    // read in between would make it report that column instead.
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
                    // No NULL check here, so a NULL category or follow-up user still yields an
                    // object, built with id 0.
                    bu.setContactCategory(new ContactCategory(rs.getLong(index++)));
                    bu.setFollowUpUser(new SysUserProfile(rs.getLong(index++)));
                    // PLANT.CODE is selected late in the list, so the plant's code is filled in
                    // here rather than next to its id and name.
                    plant.setCode(rs.getString(index++));  
                    
                    bu.setPickListNumberPrefix(rs.getString(index++));
                    bu.setPickListNumberLength(rs.getByte(index++));
                    
                    // Only the value 1 means true; 0, any other number and NULL all give false.
                    bu.setOrServicingBU( rs.getInt(index++) == 1);
                    
                    bu.setWebOrderNumberPrefix(rs.getString(index++));
                    bu.setWebOrderNumberLength(rs.getByte(index++));

                    bu.setExtInvoicesNumberPrefix(rs.getString(index++));
                    bu.setExtInvoicesNumberLength(rs.getByte(index++));

                    bu.setShipmentListNumberPrefix(rs.getString(index++));
                    bu.setShipmentListNumberLength(rs.getByte(index++));
                    
                    bu.setCleanroomBatchNumberPrefix(rs.getString(index++));
                    bu.setCleanroomBatchNumberLength(rs.getByte(index++));
                    
                    // These optional references stay null when the column is NULL. Otherwise a
                    // stub carrying only the id is filled by genericLoadInfo, which costs one
                    // extra lookup per row for each one present.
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
                    // A NULL reason id is stored as 0, not null.
                    bu.setORContentsReasonID(rs.getLong(index++));
                    id = rs.getLong(index++);
                    if (!rs.wasNull()) {
                        bu.setLegalEntity(new LegalEntity(id));
                        genericLoadInfo(bu.getLegalEntity());
                    }else{
                        bu.setLegalEntity(null);
                    }
                    // This line reads no column, so index still points at INVOICEPDFTEMPLATE for
                    // the next read. Flex fields are loaded with one call per business unit.
                    bu.setAllDialogFlexFields(pdDialogFlexFields.loadAll(bu.getID(), "BusinessUnit"));
                    
                    bu.setInvoicePdfTemplate(rs.getString(index++));
                    bu.setInvoicePeriodCloseDate(rs.getDate(index++));
                    bu.setDepositLocationSterile(rs.getString(index++));
                    bu.setDepositLocationNonSterile(rs.getString(index++));
                    dataArray.add(bu);
                }
            } catch (Exception e) {
                // Errors go to the handler and are not rethrown here. The caller then gets
                // whatever rows were read before the failure, possibly an empty list.
                ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
            } finally {
                // Closing has its own handler so that a close failure cannot replace the result
                // being returned.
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
		// Only id, code and description are filled; every other field of these business units
		// stays at its default.
		ArrayList dataArray = new ArrayList();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Business units are linked to the activity through BUSINESSUNITACTIVITIES; a unit linked
		// more than once would appear more than once.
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
    
    @Override
    public ArrayList<BusinessUnit> getCollectionPerSystemUser() throws ServerArchipelException {
        // Same as calling with checkForOR set to false.
        return getCollectionPerSystemUser(false);
    }
    
    @Override
    public ArrayList<BusinessUnit> getCollectionPerSystemUser(boolean checkForOR) throws ServerArchipelException {
        // Passes null as the second argument, so no extra restriction is given.
        return getCollectionPerSystemUser(checkForOR, null);
    }
    
}
