package obvatia.dal.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {
	private IPDOrderPriority pdOrderPriority;
	private IPDReasonCode pdReasonCode;
	private IPDCustomer pdCustomer;
	private IPDNonBusinessDay pdNonBusinessDay;
	private IPDWearer pdWearer;

    @Override
	public WorkOrder getReplenishmentWorkOrderNew (
		final long p_stockRoomID,
		final long p_customerID,
		final boolean p_customerOwned)
			throws ServerArchipelException {
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WorkOrder wo = null;
        try {
            // Only orders in the status with code "10" count, which is the same status
            // createWOReplenishment assigns.
            final long statusIDNew = AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale());
        	
        	String sqlStatement = "SELECT WO.WORKORDER_ID, WO.REASONCODE_ID, WO.PROCESSINGSTOCKROOM_ID \n"
        	        + "  FROM WORKORDER WO, STOCKROOM SR\n"
        	        + " WHERE WO.PROCESSINGSTOCKROOM_ID = SR.STOCKROOM_ID\n"
        	        + "   AND WO.BUSINESSUNIT_ID = SR.MANAGEDBYBU_ID\n"
        	        + "\t\tAND WO.CUSTOMEROWNED = ?\n"
        			+ (p_customerID > 0 ? "\t\tAND WO.CUSTOMER_LINK_ID = ?\n" : "\t\tAND WO.CUSTOMER_LINK_ID is null\n")
        			+ "   AND WO.ORIGIN = ?\n"
        			+ "   AND WO.DELIVERFROM = ?\n"
        			+ "   AND WO.STATUS_ID = ?\n"
            		+ "\t\tAND SR.STOCKROOM_ID = ?\n";
        	
            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setString(i++, p_customerOwned ? "Y" : "N");
            // Bound only for a positive ID, mirroring the SQL branch above; binding it
            // unconditionally would shift every later parameter.
            if (p_customerID > 0) stmt.setLong(i++, p_customerID);
            // These origin and deliver-from values must equal the ones createWOReplenishment
            // writes, otherwise this lookup never finds the orders that method creates.
            stmt.setInt(i++, 12);
            stmt.setLong(i++, 3L);
            stmt.setLong(i++, statusIDNew);
            stmt.setLong(i++, p_stockRoomID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Only the first matching row is used. If several orders match, which one is
                // returned depends on the database's row order. Null is returned when nothing
                // matches.
                int idx = 1;
                wo = new WorkOrder(rs.getLong(idx++));
                wo.setReasonCode(new ReasonCode(rs.getLong(idx++)));
                wo.setProcessingStockRoom(new StockRoom(rs.getLong(idx++)));
            }
        }
        catch (Exception e) {
			ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }

    	return wo;
	}
    
    @Override
    public ArrayList<WorkOrderLine> getWorkOrderLinesForAdvancedPurchasingPO(long p_PurchaseOrderLineID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoad = null;
		ResultSet rs = null;
    	ArrayList<WorkOrderLine> workorderlines = null;
		String sqlStatement = "SELECT DISTINCT WO.WORKORDER_ID, WOL.WORKORDERLINE_ID\r\n"
				+ "  FROM PURCHASEORDERLINEDETAIL   POLD,\r\n"
				+ "       PURCHASEORDERLINE         POL,\r\n"
				+ "       BACKORDERPURCHASEORDERWOL BOPO,\r\n"
				+ "       BACKORDEREXECUTIONWOL     BOE,\r\n"
				+ "       BACKORDERWOL              BOL,\r\n"
				+ "       WORKORDERLINE             WOL,\r\n"
				+ "       WORKORDER                 WO\r\n"
				+ " WHERE POLD.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID\r\n"
				+ "   AND POLD.PURCHASEORDERLINEDETAIL_ID = BOPO.PURCHASEORDERLINEDETAIL_ID\r\n"
				+ "   AND BOPO.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID\r\n"
				+ "   AND BOE.BACKORDERWOL_ID = BOL.BACKORDERWOL_ID\r\n"
				+ "   AND BOL.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\r\n"
				+ "   AND WOL.WORKORDER_ID = WO.WORKORDER_ID\r\n"
				+ "   AND POL.PURCHASEORDERLINE_ID = ?\r\n"
				+ "\r\n"
				+ "UNION\r\n"
				+ "\r\n"
				+ "SELECT DISTINCT WO.WORKORDER_ID, WOL.WORKORDERLINE_ID\r\n"
				+ "  FROM PURCHASEORDERLINEDETAIL    POLD,\r\n"
				+ "       PURCHASEORDERLINE          POL,\r\n"
				+ "       BACKORDERPURCHASEORDERWOLE BOPOE,\r\n"
				+ "       BACKORDEREXECUTIONWOLE     BOEE,\r\n"
				+ "       BACKORDERWOLE              BOLE,\r\n"
				+ "       WORKORDERLINE              WOL,\r\n"
				+ "       WORKORDERLINEEMBLEM        WOLE,\r\n"
				+ "       WORKORDER                  WO\r\n"
				+ " WHERE POLD.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID\r\n"
				+ "   AND POLD.PURCHASEORDERLINEDETAIL_ID = BOPOE.PURCHASEORDERLINEDETAIL_ID\r\n"
				+ "   AND BOPOE.BACKORDEREXECUTIONWOLE_ID = BOEE.BACKORDEREXECUTIONWOLE_ID\r\n"
				+ "   AND BOEE.BACKORDERWOLE_ID = BOLE.BACKORDERWOLE_ID\r\n"
				+ "   AND BOLE.WORKORDERLINEEMBLEM_ID = WOLE.WORKORDERLINEEMBLEM_ID\r\n"
				+ "   AND WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\r\n"
				+ "   AND WOL.WORKORDER_ID = WO.WORKORDER_ID\r\n"
				+ "   AND POL.PURCHASEORDERLINE_ID = ?";
		try {
			stmtLoad = con.prepareStatement(sqlStatement);
			int i = 1;
			stmtLoad.setLong(i++, p_PurchaseOrderLineID);
			// The same purchase order line ID is bound twice, once for each UNION branch. UNION
			// also removes rows that both the line branch and the emblem branch return.
			stmtLoad.setLong(i++, p_PurchaseOrderLineID);
			rs = stmtLoad.executeQuery();
			// The list is created only after the query runs, so the method returns null if
			// preparing or executing the statement fails and the exception is handled.
			workorderlines = new ArrayList<WorkOrderLine>();
			while (rs.next()) {
                int idx = 1;
                WorkOrder wo = new WorkOrder(rs.getLong(idx++));
                loadInfo(wo);
                // The wearer and the customer short info are loaded only when the loaded order
                // actually references them.
                if(wo.getWearerEmployment() != null) {
                	wo.getWearerEmployment().setWearer(pdWearer.getWearerInfoFromWearerEmployment(wo.getWearerEmployment().getID()));
            	}
                if(wo.getCustomer() != null) {
    	    		pdCustomer.loadCustomerShortInfo(wo.getCustomer());
            	}
				WorkOrderLine wol = new WorkOrderLine(rs.getLong(idx++));
                genericLoad(wol);
                wol.setWorkOrder(wo);
                workorderlines.add(wol);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmtLoad != null)
					stmtLoad.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return workorderlines;
	}
    
    @Override
    public WorkOrder createWOReplenishment(WorkOrder wo) throws ServerArchipelException {
    	long reasonCodeID = pdReasonCode.getReasonCodeIDForStockReplenishment();
    	long statusNew = AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale());
    	Date currentDate = new Date(System.currentTimeMillis());
    	// The needed and expected dates become the first business day, from today, for the
    	// processing stockroom, so that stockroom must already be set on the order.
    	Date firstBusinessDate = pdNonBusinessDay.getFirstBusinessDateForStockroom(wo.getProcessingStockRoom().getID(), currentDate);
    	OrderPriority orderPriority = pdOrderPriority.getDefaultPriority(OrderPriority.OrderType.WORKORDER, false);
    	
    	wo.setReasonCode(new ReasonCode(reasonCodeID));
    	wo.setStatus(new Status(statusNew));
    	wo.setOrigin(12);
    	wo.setDeliverFrom(3L);
    	wo.setAllowPhasedDelivery(true);
    	wo.setRequestDate(currentDate);
    	wo.setEntryDate(currentDate);
    	wo.setNeededDate(firstBusinessDate);
    	wo.setExpectedCompleteDate(firstBusinessDate);
    	wo.setOrderPriority(orderPriority);
    	wo.setWorkOrderNumber(-999L);
    	
    	// create returns the new ID, which is stored back so callers get an order with its
    	// identity.
    	long woID = create(wo);
    	wo.setID(woID);
    	return wo;
    }

    @Override
    public WorkOrder createWOForInternalPO(Connection con, Date p_requestDate, long p_purchaseOrderNumber, long p_stockRoomID,
            long p_ReasonCodeID, long p_statusID, long p_BuID, long p_idCust, String p_poRemark, int p_DeliveryDate, Date p_ExportDate, long p_IdOrderPriority, int p_shipTo, long p_idShipToStockRoom, long p_idDeliveryPointLink)
            throws ServerArchipelException, SQLException {
        WorkOrder wo;
        wo = new WorkOrder();
		Date today = new Date(System.currentTimeMillis());
	    wo.setStatus(new Status(p_statusID));
        BusinessUnit bu = new BusinessUnit(p_BuID);
        // The business unit must be loaded before its code is read, because the work order number
        // comes from the per-unit sequence SEQ_WORKORDER_ followed by that code.
        genericLoadInfo(bu);
        wo.setWorkOrderNumber(getSequenceNextVal(con, new StringBuilder("SEQ_WORKORDER_").append(bu.getCode()).toString()));
        wo.setOrigin(8);
        wo.setDeliverFrom(2L);
	    wo.setRequestDate(p_ExportDate);
	    wo.setEntryDate(today);
	    // The needed date is the latest of the request date, export date plus delivery days, and
	    // today plus delivery days, accepting nulls. Example: request on the 4th, export on the
	    // 1st, today the 5th and 3 days give the 8th.
	    Date neededDate = ABSUtil.getMaxDateAcceptNull(p_requestDate, ABSUtil.getMaxDateAcceptNull(ABSUtil.getDatePlusDays(p_ExportDate, p_DeliveryDate), ABSUtil.getDatePlusDays(today, p_DeliveryDate)));
	    long orderuserId = -1;
		String sqlString = " SELECT POH.ORDERUSER_ID FROM PURCHASEORDERHEADER POH WHERE 1 = 1 ";
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("POH.PURCHASEORDERNUMBER", 1, Long.valueOf(p_purchaseOrderNumber), 9);
		// This falls back to -1 when no purchase order header is found, and the creation user then
		// becomes the system user.
		orderuserId = ABSUtil.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc), -1);
	    wo.setNeededDate(neededDate);
	    wo.setExpectedCompleteDate(ABSUtil.getABSMaxDate());
	    wo.setCompletionDate(ABSUtil.getABSMaxDate());
	    wo.setOrigin(8);
	    wo.setBusinessUnit(new BusinessUnit(p_BuID));
	    wo.setReferenceNumber(String.valueOf(p_purchaseOrderNumber));
	    wo.setCustomerOwned(false);
	    wo.setBillToCustomerRelated(false);
	    wo.setDeliverFrom(2L);
	    wo.setCreationUserID(orderuserId > -1 ? orderuserId : getSysUserID());
	    wo.setReplacement(false);
	    wo.setWorkOrderPrinted(false);
	    wo.setActivateReplacementFlag(0);
        // For customer, stockroom and reason code, -1 means not set. The ship-to stockroom and
        // delivery point below use a positive-ID test instead.
        if (p_idCust != -1) wo.setCustomer(new Customer(p_idCust));
        if (p_stockRoomID != -1) wo.setProcessingStockRoom(new StockRoom(p_stockRoomID));
        if (p_ReasonCodeID != -1) wo.setReasonCode(new ReasonCode(p_ReasonCodeID));
        wo.setRemark(p_poRemark);
        wo.setOrderPriority(new OrderPriority(p_IdOrderPriority));
        wo.setShipTo(p_shipTo);
        if (p_idShipToStockRoom > 0) wo.setShipToStockroom(new StockRoom(p_idShipToStockRoom));
        if (p_idDeliveryPointLink > 0) wo.setDeliveryPointLink(new DeliveryPointLink(p_idDeliveryPointLink));
        create(wo);
        return wo;
    }
    
    @Override
    public void updateExpectedDateAfterPOConfirmationForAdvancedPurchasing(long p_PurchaseOrderLineID, int ssUpdateEddOnConfirmPO) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date maxWOLExpectedDate = null;
		Date woExpectedDate = null;
		Plant woPlant = null;
		long workorderID = 0;
		long plantID = 0;
		int defaultServiceDays = 0;
		int prewashDays = 0;
		int woCustomerPrewash = 0;
		// Modes 2 and 3 add a DELIVERFROM filter to the subquery. Mode 2 binds 2 and mode 3 binds
		// 1. Any other mode leaves the filter and its parameter out.
		boolean checkWoDeliverFrom = ssUpdateEddOnConfirmPO == 2 || ssUpdateEddOnConfirmPO == 3;
		boolean hasEXTENDEDCUSTOMERSERVICE = false;
		
		try {
	
				String sqlStatement = "SELECT WORKORDER.WORKORDER_ID,\n"
						+ "       MAX(WORKORDERLINE.EXPECTEDDATE),\n"
						+ "       (SELECT BU.PLANT_ID\n"
						+ "          FROM BUSINESSUNIT BU\n"
						+ "         WHERE BU.BUSINESSUNIT_ID =\n"
						+ "               (SELECT NVL(S.MANAGEDBYBU_ID, 0)\n"
						+ "                  FROM STOCKROOM S\n"
						+ "                 WHERE S.STOCKROOM_ID = WORKORDER.PROCESSINGSTOCKROOM_ID)) PLANTID,\n"
						+ "       (SELECT C.PREWASHFORGARMENTS\n"
						+ "          FROM CUSTOMER C\n"
						+ "         WHERE C.CUSTOMER_ID = WORKORDER.CUSTOMER_LINK_ID) CUSTOMERPREWASH\n"
						+ "  FROM WORKORDER"
						+ ", WORKORDERLINE "
						+ " WHERE WORKORDERLINE.WORKORDER_ID = WORKORDER.WORKORDER_ID "
						+ "   AND WORKORDERLINE.EXPECTEDDATE <> ? "
						+ "   AND WORKORDER.WORKORDER_ID IN (SELECT WO.WORKORDER_ID "
						+ "  FROM PURCHASEORDERLINEDETAIL   POLD,\n"
						+ "       BACKORDERPURCHASEORDERWOL BOPO,\n"
						+ "       BACKORDEREXECUTIONWOL     BOE,\n"
						+ "       BACKORDERWOL              BO,\n"
						+ "       WORKORDERLINE             WOL,\n" 
						+ "       WORKORDER                 WO\n"
						+ " WHERE POLD.PURCHASEORDERLINEDETAIL_ID = BOPO.PURCHASEORDERLINEDETAIL_ID\n"
						+ "   AND BOPO.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID\n" 
						+ "   AND BOE.BACKORDERWOL_ID = BO.BACKORDERWOL_ID\n" 
						+ "   AND BO.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n" 
						+ "   AND WOL.WORKORDER_ID = WO.WORKORDER_ID\n" 
						+ "   AND WO.STATUS_ID <> ?\n"
						+ "   AND WO.STATUS_ID <> ?\n"
						+ "   AND WO.CUSTOMER_LINK_ID IS NOT NULL "
						+ "   AND WO.ORIGIN <> ? "
						+ "   AND WO.ORIGIN <> ? "
						+ "   AND WO.ORIGIN <> ? " + (checkWoDeliverFrom ? " AND WO.DELIVERFROM = ? " : "") 
						+ "   AND POLD.PURCHASEORDERLINE_ID = ?) \n"
						+" GROUP BY WORKORDER.WORKORDER_ID, WORKORDER.PROCESSINGSTOCKROOM_ID"
						+",  WORKORDER.CUSTOMER_LINK_ID\n";
				
				stmt = con.prepareStatement(sqlStatement);
				int i = 1;
				// Lines whose expected date equals the ABS maximum date are excluded, so they do
				// not dominate the MAX per order.
				stmt.setDate(i++, ABSUtil.getABSMaxDate());
				// Orders in the statuses with codes "40" and "30" are skipped, as are origins 8, 9
				// and 12.
				stmt.setLong(i++, AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale()));
				stmt.setLong(i++, AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()));
				stmt.setInt(i++, 8);
				stmt.setInt(i++, 9);
				stmt.setInt(i++, 12);
				if (checkWoDeliverFrom) {
					if (ssUpdateEddOnConfirmPO == 2) {
						stmt.setLong(i++, 2L);
					} else if (ssUpdateEddOnConfirmPO == 3) {
						stmt.setLong(i++, 1L);
					}
				}
				// This must stay the last bind, because the conditional DELIVERFROM parameter
				// comes before it.
				stmt.setLong(i++, p_PurchaseOrderLineID);
				rs = stmt.executeQuery();
				while (rs.next()) {
                    int idx = 1;
                    workorderID =  rs.getLong(idx++);
                    maxWOLExpectedDate = rs.getDate(idx++);
                    plantID = rs.getLong(idx++);
                    woCustomerPrewash = rs.getInt(idx++);
                    
           		    woPlant = getPlantForWOProcessingStockroom(workorderID);
           		    if(woPlant!=null) {
           		    	try{
	           		    	hasEXTENDEDCUSTOMERSERVICE = AppServer.getInstance().hasModule(woPlant.getCode(), "EXTENDEDCUSTOMERSERVICE");
           		    	}catch(Exception ex){
							ExceptionHandlerServer.handleWithLogOnly(ex, "");
					    	}
           		    }
           		    
            	    // With the extended customer service module, the latest line date is used as
            	    // is and the internal shipping date is recomputed. Otherwise plant service
            	    // days are added.
            	    if(hasEXTENDEDCUSTOMERSERVICE) {
            	    	woExpectedDate = maxWOLExpectedDate;
            	    	updateWOInternalShippingDate(workorderID, false);
                    }else {
            	    	defaultServiceDays = AppServer.getInstance().getIntSettingValue(new Plant(plantID), "DEFAULTSERVICEDAYS");
	        			prewashDays = 0;
	        			if(woCustomerPrewash == 1) {
	        				prewashDays = AppServer.getInstance().getIntSettingValue(new Plant(plantID), "PREWASHFORGARMENTS");
	        			}
	        				
	        			// Prewash days are added only when the customer flag is 1. Example: latest
	        			// line date the 10th, 3 service days and 2 prewash days give the 15th.
	        			woExpectedDate = ABSUtil.getDatePlusDays(maxWOLExpectedDate, (defaultServiceDays + prewashDays));
            	    }
        			
        			// Update Work order Expected date
        			updateExpectedDate(workorderID, woExpectedDate);
				}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}
    
    @Override
    public void updateExpectedDate(long workOrderID, Date expectedDeliveryDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			String sqlStatement = " UPDATE WORKORDER SET EXPECTEDCOMPLETEDATE = ?"
					+ ", WORKORDER.TIMESTAMP = ?"
					+ ", WORKORDER.SYSTEMUSER_ID = ? "
					+ " WHERE WORKORDER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			
			stmt.setDate(i++, expectedDeliveryDate);
			
			// Every expected-date update also stamps the current time and the session's user on
			// the order.
			stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(i++, getSession().getSysUserProfile().getID());
			stmt.setLong(i++, workOrderID);
	
			stmt.execute();
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
}
