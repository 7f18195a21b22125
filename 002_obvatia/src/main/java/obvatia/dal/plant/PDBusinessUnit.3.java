package obvatia.dal.plant;
import obvatia.bl.delivery.ScrutinyMinNominal;
import obvatia.bl.garment.StockRoomServicingBU;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.BusinessUnitActivities;
import obvatia.bl.plant.Plant;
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
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDBusinessUnit extends PersistenceDelegate<BusinessUnit> implements IPDBusinessUnit {
	private IPDBUInternalCalcInfo pdBUInternalCalcInfo;
	private IPDInternalBUActivities pdInternalBUActivities;
	private IPDDialogFlexFields pdDialogFlexFields;
	

	private class MinMax
	{
		private double min = 0;
		private double max = 0;
		/**
		 * Only the no-argument constructor leaves this true; the two-value constructor clears it.
		 */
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
		
		public double getDiff ()
		{
			return max - min;
		}
		
		public boolean isNull ()
		{
			return isNull;
		}
		
		/**
		 * True when the given range holds this one, or when either end of the given range falls
		 * inside this one. A MinMax built with no values never intersects.
		 */
		public boolean intersect(long minSeqValue, long maxSeqValue)
		{
			if (!isNull())
				if ((minSeqValue <= min && max <= maxSeqValue) || (minSeqValue >= min && (minSeqValue <= max)) || (maxSeqValue >= min && (maxSeqValue <= max)))
					return true;
			return false;
		}
	}
	
	@Override
	public void loadDetails(
			BusinessUnit obj) throws ServerArchipelException {

		BusinessUnit bu = (BusinessUnit) obj;
		this.genericLoadInfo(bu.getDivision());
		this.genericLoadInfo(bu.getRegion());
		this.genericLoadInfo(bu.getPlant());
		
		if (bu.getDefaultBankInstitution() != null)
			this.genericLoadInfo(bu.getDefaultBankInstitution());
		bu.setAllActivities(this.genericLoadAll(bu.getID(),
				BusinessUnitActivities.class));
		// Each activity gets its internal activities for this unit, one query per activity.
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
		// Internal calc info is loaded only when the plant of the session has the module, not the
		// plant of the unit being loaded.
		if (hasInternalCalc())
			bu.setAllBusinessUnitInternalCalcInfo(pdBUInternalCalcInfo
					.loadAllBUInternalCalcInfos(bu.getID()));
		
		if (bu.getLegalEntity() != null) {
			this.genericLoadInfo(bu.getLegalEntity());
		}
		
		// Sequence names are the prefix plus the unit code; every name added here needs a matching
		// branch in getSequenceLastAndNextNumber or its row is read and ignored.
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
		// Must run after bu.getCode() is available and before callers read any next or last number
		// fields.
		bu = getSequenceLastAndNextNumber(seqNames,bu);
		
		if( bu.getLabelLayoutActiveStock() != null )
			this.genericLoadInfo(bu.getLabelLayoutActiveStock());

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
		
		if(hasFlexFields()){
			bu.setAllDialogFlexFields(pdDialogFlexFields.loadAll(bu.getID(), "BusinessUnit"));	
		}

	}

	/**
	 * Any failure while asking for the module counts as module absent, so loading goes on without
	 * flex fields.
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
	 * The module check is per plant: the plant of the session's current unit is used, falling back
	 * to the workstation's unit when none is current. Any failure is logged and counts as module
	 * absent.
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

	
	private BusinessUnit getSequenceLastAndNextNumber(ArrayList seqNames, BusinessUnit bu) 
		throws ServerArchipelException {
		if (seqNames == null || seqNames.size() == 0)
			return bu;
		
		
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
    	
    	Connection conn = Transaction.getConnection();
    	String sqlStatement;
    	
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
	        for (Iterator it = seqNames.iterator(); it.hasNext(); ) {
	        	stmt.setString(paramIndex++, String.valueOf(it.next()));
	        }
			rs = stmt.executeQuery();
			// Rows can come back in any order and each name is matched exactly against its built
			// name, so the order of seqNames does not matter.
			while (rs.next()) {
				seqName = rs.getString(1);
				// last_number is treated as the next value to hand out, so the last one issued is
				// one less; a fresh sequence starting at 1 reports 0 as last.
				noteNumber = rs.getLong(2);
				
				if (seqName.equals(("SEQ_DELIVERYNOTE_"+bu.getCode()))) {
					bu.setLastPackNoteNumber(noteNumber-1);
					bu.setNextPackNoteNumber(Long.toString(noteNumber));
					// The free gap here is the width of the sequence's whole range, max_value
					// minus min_value, e.g. min 1 and max 999999 gives 999998; it does not
					// subtract the numbers already used.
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
	 * When the sequence cannot be read, "1" is returned as the next number.
	 */
	protected String getSeqNextNumber(String seqName) {
		try {
			return getSequenceNextNumber(seqName);
		} catch (SQLException sqle) {
			return "1";
		}
	}

	/**
	 * Same as the criteria version with no filters, so every unit is returned.
	 */
	public ArrayList getCollectionForCombo() throws ServerArchipelException {
		
		return this.getCollectionForCombo(null);
	}
	
	/**
	 * Conditions that are turned into SQL here are removed from sc, so the caller's criteria
	 * object is changed by this call.
	 */
	public ArrayList getCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException {

		ArrayList dataArray = new ArrayList();

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "select B.BUSINESSUNIT_ID,B.CODE,B.DESCRIPTION,B.PLANT_ID " +
        					  "from BUSINESSUNIT B ";
		// 0=0 lets every later filter be appended with a leading "and".
		String sqlWhere = " WHERE 0=0 ";
		boolean hasPlantID = false;
		Object plantID = null;

		try {
			if( sc != null ){
				if( sc.getConditionForField("plantID") != null ){
					// plantID is the only bound parameter, which is why it is always set at index
					// 1.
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
	        if (hasPlantID)
	        	stmt.setObject(1, plantID);
			rs = stmt.executeQuery();
				
			while (rs.next()) {
				BusinessUnit bu = new BusinessUnit();
				bu.setID(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				// Only the plant ID is filled in; the Plant is not loaded.
				bu.setPlant(new Plant(rs.getLong(4)));
				dataArray.add(bu);
			}			

		} catch (Exception e) {
            // On error the rows read so far are returned.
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

}
