package obvatia.dal.garment;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.contract.ContractService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.garment.StockRoomServicingBU;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dto.garment.DTOWorkOrderDelivery;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder{

    private ContractService contractService;
    private DeliveryService deliveryService;
    private IPDNonBusinessDay pdNonBusinessDay;
    private IPDStockRoom pdStockRoom;
    private IPDStockRoomServicingBU pdStockRoomServicingBU;
    private IPDBusinessUnit pdBusinessUnit;

    @Override
    public void updateWorkOrderExecutedBy(long workOrderID) throws ServerArchipelException{

        Connection con = null;
        con = Transaction.getConnection();

        PreparedStatement stmt = null;

        try{

            // The line maximum is used so the order's executedby reflects its lines. With no
            // lines, max returns null and nvl turns it into 1.
            String sqlStatement =
                " update workorder woupd " +
                "   set woupd.executedby = " +
                "       (select nvl(max(wol.executedby), 1) " +
                "          from workorderline wol " +
                "         where wol.workorder_id = woupd.workorder_id) " +
                " where woupd.workorder_id = ?  ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1,workOrderID);
            stmt.execute();

        }
        catch (Exception e){

          ExceptionHandlerServer.handle(e);

        }
        finally {
          try {
        	    DbUtils.close(stmt);
          }
          catch (Exception f) {
              ExceptionHandlerServer.handle(f);
          }
        }
    }


    /**
     * @param purchaseOrderLineID
     * @param workorderID
     * @return Date value, which end Customer expects the delivery on WOL
     * @exception ServerArchipelException
     */
    @Deprecated public Date getExpectedDateFOrCustomerService_OLD(long purchaseOrderLineID, long workorderID) throws ServerArchipelException{

        Connection con = null;
        con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        Date expectedWOLDate = null;
        Date crtExpectedWOLDate = null;

        int settingNUMBEROFDAYSFORPREWASH=0;
        try{
            settingNUMBEROFDAYSFORPREWASH = AppServer.getIntSettingValue("NUMBEROFDAYSFORPREWASH");
        }catch (Exception e){
            ExceptionHandlerServer.handleWithLogOnly(e,"");
            }

        try{

            // Orders whose status code is 30 or 40 are excluded, as are lines with the maximum
            // expected date.
            String sqlStatement =
                    "  select c.prewashforgarments, " +
                    "       srbu.servicedays, " +
                    "        decode (getabsdaynumber (wol.expecteddate) , " +
                    "       1, srbu.logicaldays_day1, " +
                    "       2, srbu.logicaldays_day2, " +
                    "       3, srbu.logicaldays_day3, " +
                    "       4, srbu.logicaldays_day4, " +
                    "       5, srbu.logicaldays_day5, " +
                    "       6, srbu.logicaldays_day6, " +
                    "       7, srbu.logicaldays_day7 " +
                    "       ), " +
                    "       c.customer_id, " +
                    "       	wol.expecteddate , " +
                    "		we.wearer_id, " +
                    "		s.stockroom_id, " +
                    "       wo.workordernumber, " +
                    "		s.podeliveryterm," +
                    " 	    c.customernumber," +
                    " srbu.logicaldays_day1," +
                    " srbu.logicaldays_day2," +
                    " srbu.logicaldays_day3," +
                    " srbu.logicaldays_day4," +
                    " srbu.logicaldays_day5," +
                    " srbu.logicaldays_day6," +
                    " srbu.logicaldays_day7 " +

                    "  from purchaseorderline     pol, " +
                    "       workorderline         wol, " +
                    "       workorder             wo, " +
                    "       customer              c, " +
                    "       stockroom             s, " +
                    "       stockroomsservicingbu srbu, " +
                    "		  weareremployment we," +
                    "			status st " +
                    " where pol.purchaseorderline_id = wol.purchaseorderline_id " +
                    "   and pol.purchaseorderline_id = ? " +
                    "   and wo.workorder_id = ? " +
                    "   and wo.workorder_id = wol.workorder_id " +
                    "   and wo.processingstockroom_id = s.stockroom_id " +
                    "   and wo.customer_link_id = c.customer_id " +
                    "   and srbu.businessunit_id = wo.businessunit_id " +
                    "   and srbu.stockroom_id = wo.processingstockroom_id " +
                    "   and wo.weareremployment_link_id=we.weareremployment_id " +
                    "   and wol.expecteddate <> getabsmaxdate " +
                    "   and wo.status_id = st.status_id " +
                    "   and st.code <> '30'" +
                  "  and st.code <> '40'";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1,purchaseOrderLineID);
            stmt.setLong(2,workorderID);
            rs = stmt.executeQuery();

            while (rs.next()){

                int preWashDays = 0;
                if (rs.getInt(1) == 1)
                    preWashDays = settingNUMBEROFDAYSFORPREWASH;

                int serviceDays = rs.getInt(2);
                int logisticalDays = rs.getInt(3);

                long customerID = rs.getLong(4);

                long wearerID=rs.getLong(6);
                rs.getLong(7);

                int poDeliveryTerm = rs.getInt(9);

                Date today = new Date(System.currentTimeMillis());

                int nonBusinessDays = 0;
                int addDays = serviceDays + poDeliveryTerm + preWashDays;

                //setting the number of non business days to be inserted
                 ArrayList dates = pdNonBusinessDay.getNonBusinessDatesForCustomer(customerID, ABSUtil.getYearNumber(today), today);

                if (dates != null) {

                    for(Iterator it = dates.iterator(); it.hasNext();){

                        Date nbd = (Date)it.next();

                        // Only non-business days from today through today plus the base days
                        // count. Days that fall inside the extension they cause are not counted.
                        if(ABSUtil.compareSQLDates(today, nbd) <= 0 && ABSUtil.compareSQLDates(nbd, ABSUtil.getDatePlusDays(today, addDays)) <= 0)
                            nonBusinessDays++;
                    }
                    //add the number of non business days to the total number
                    addDays += nonBusinessDays;
                }

                Date dateTemp = ABSUtil.getDatePlusDays(today, addDays);
                int dayNo=ABSUtil.getABSDayOfWeek(dateTemp);

                  // The weekday of the projected date picks that day's logistical days, which
                  // replace the value first read by the query. Columns 11 to 17 hold days 1 to 7.
                  switch ( dayNo ) {

                  case 1:
                    logisticalDays=rs.getInt(11);
                    break;

                  case 2:
                    logisticalDays=rs.getInt(12);
                    break;

                  case 3:
                    logisticalDays=rs.getInt(13);
                    break;

                  case 4:
                    logisticalDays=rs.getInt(14);
                    break;

                  case 5:
                   logisticalDays=rs.getInt(15);
                   break;

                  case 6:
                    logisticalDays=rs.getInt(16);
                    break;

                  case 7:
                    logisticalDays=rs.getInt(17);
                    break;

                  default: break;
                 }

                addDays += logisticalDays;

                crtExpectedWOLDate = null;
                try{
                    crtExpectedWOLDate = contractService.getNextDeliveryDate(Main.getBean(DeliverySchemeProcedures.class), wearerID, ABSUtil.getDatePlusDays(today, addDays), customerID, -1L, 2 , true);
                }catch(ServerArchipelException sae){crtExpectedWOLDate = null;
                                                    ExceptionHandlerServer.addToLogOnly("Error on getExpectedDateFOrCustomerService"+sae.getMessage());
                                                    }

                // With several rows the latest date is kept. A failed lookup gives null, and null
                // is ignored by the max.
                expectedWOLDate = ABSUtil.getMaxDateAcceptNull(expectedWOLDate, crtExpectedWOLDate);

            }
        }catch (SQLException e){
              ExceptionHandlerServer.handle(e);
        }
        finally{
            DbUtils.close(rs, stmt);
        }
        return expectedWOLDate;
    }

     @Override
     public long getQuantityFilledForWO(List<Long> workOrderIDs) throws ServerArchipelException {
        long quantityFilled = 0;
        Connection con = null;
        con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs=null;
        ArrayList al = null ;

        try{

            // The generated IN condition needs one bound value per id, bound in list order below.
            // An empty list still builds a condition with no parameters.
            String sqlStatement=
                " select sum (WOL.QUANTITYFILLED) from WORKORDERLINE WOL where " + ABSUtil.prepareConditionsForSqlInSplitted("WOL.WORKORDER_ID", workOrderIDs.size());

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            if(workOrderIDs.size() > 0){
                for (Long workOrderID : workOrderIDs) {
                    stmt.setLong(index++, workOrderID);
                }
            }

            rs=stmt.executeQuery();

            if (rs.next()){
                // Read through getInt, so a sum beyond int range loses precision, and a SQL null
                // sum (no matching lines) reads as 0.
                quantityFilled = rs.getInt(1);
            }

        } catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs , stmt);
        }
        return quantityFilled;
    }





    @Override
    public boolean checkPurchaseOrderForCancel(ArrayList sdoIDs)throws ServerArchipelException{

        boolean result = false;
        Connection con = null;
        con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        Employee emp=null;
        String sqlStatement=null;
        try{

            // Finds whether any order with one of the given numbers has a status in the four-value
            // list, or has the fifth status and is picked. Any match returns true.
            sqlStatement=
            " select 1 " +
            "   from workorder wo " +
            "  where " +
            ABSUtil.prepareConditionsForSqlInSplitted("wo.workordernumber", sdoIDs.size()) + "       " +
            "   and (wo.status_id in (" + getParams(4) + ") or " +
            "       (wo.status_id = ? and wo.workorderpicked = ? ) " +
            "       )  ";

            int idx=1;

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            if(sdoIDs != null){
                if (sdoIDs.size()>0){
                Iterator it = sdoIDs.iterator();

                while(it.hasNext()){
                    stmt.setLong(index++, (Long) it.next());
                }
            }
            }

            long statusPicked = AppServer.getInstance().getStatusID("WO", "15",getSession().getLocale());
            long statusInProgress = AppServer.getInstance().getStatusID("WO", "20",getSession().getLocale());
            long statusInProgressWithPrio = AppServer.getInstance().getStatusID("WO", "25",getSession().getLocale());
            long statusCompleted = AppServer.getInstance().getStatusID("WO", "30",getSession().getLocale());
            long statusNew = AppServer.getInstance().getStatusID("WO", "10",getSession().getLocale());

            // Parameter order has to match the SQL. After the order numbers come the four IN
            // statuses (15, 20, 25, 30), then status 10 with picked flag Y.
            stmt.setLong(index++, statusPicked);
            stmt.setLong(index++, statusInProgress);
            stmt.setLong(index++, statusInProgressWithPrio);
            stmt.setLong(index++, statusCompleted);
            stmt.setLong(index++, statusNew);
            stmt.setString(index++, "Y");

            rs = stmt.executeQuery();

            if (rs.next()){
                result = true;
            }
        }
        catch (SQLException e){
              ExceptionHandlerServer.handle(e);
        }
        finally{
            DbUtils.close(rs, stmt);
        }
        return result;
    }



    /**
     * Includes PO delivery terms, with -1 passed as the department.
     */
    @Override
    public DTOWorkOrderDelivery calculateDefaultDeliveryDate(long stockRoomID, long customerID, long wearerID, long businessUnitID, long lminimumFutureDate)throws ServerArchipelException{
    	
    	return calculateDefaultDeliveryDate( stockRoomID, customerID, wearerID, businessUnitID, lminimumFutureDate ,true, -1L);

    }


     /**
      * Works out the default delivery date for a wearer from stock room service days, PO delivery
      * term, customer prewash days, non-business days and the weekday-dependent logistical days.
      */
     @Override
     public DTOWorkOrderDelivery calculateDefaultDeliveryDate(long stockRoomID, long customerID, long wearerID, long businessUnitID, long lminimumFutureDate, boolean includePODeliveryTerms, long departmentID)throws ServerArchipelException{
    	 
       Date minimumFutureDate = ABSUtil.fromLongToDate(lminimumFutureDate);
       
       Date today = new Date(System.currentTimeMillis());
       // A minimum date of null, from the long conversion, means today.
       minimumFutureDate = minimumFutureDate != null ? minimumFutureDate : today;
       
       
       Date defaultDeliveryDate = null;
       
       int settingNUMBEROFPREWASHDAYS = 0;
       long addDays = 0;
       int serviceDays = 0;//SRBU
       int custPreWashForGarments = 0;//C
       int poDeliveryTerm = 0; //SRBU
       int nonBusinessDays = 0;
       int dayNo = 0;
       int logisticalDays = 0;
       
       int defaultRequestedDeliveryDays = 0;
       boolean hasEXTENDEDCUSTOMERSERVICE= false;
       
       try{
           hasEXTENDEDCUSTOMERSERVICE = AppServer.getInstance().hasModule("EXTENDEDCUSTOMERSERVICE");
       }catch(Exception ex){
    	   hasEXTENDEDCUSTOMERSERVICE = false;
    	   ExceptionHandlerServer.handleWithLogOnly(ex, "");
       }
       
       //Dates calculation
       try{
    	    //----------settings calculated days from sr
	 		long plantOfStockRoom = pdStockRoom.getPlantForStockroom(stockRoomID);

	 		
	 		try{
	    	   defaultRequestedDeliveryDays = AppServer.getIntSettingValue("DEFAULTREQUESTEDDELDAYS");
	 			
	    	}catch(ServerArchipelException e){
	    	   // missing setting keeps the default of 0
	 		}
	 		
	 		
	 		settingNUMBEROFPREWASHDAYS = AppServer.getInstance().getIntSettingValue(new Plant(plantOfStockRoom), "NUMBEROFDAYSFORPREWASH");
	 		
    	   //--------srbu
		   StockRoomServicingBU srbu = pdStockRoomServicingBU.loadSRBU(stockRoomID, businessUnitID);
		   
		   serviceDays = srbu != null ? srbu.getServiceDays() : 0;
		   // PO delivery term only counts when requested and a servicing row exists. A missing row
		   // gives zero service days, which takes the default-days branch below.
		   poDeliveryTerm = includePODeliveryTerms && srbu != null ? srbu.getPoDeliveryTerm() : 0;
    	   //-----C
           custPreWashForGarments = ABSUtil.toInt(HelperService.getObjectByCode("CUSTOMER", "PREWASHFORGARMENTS", 
    									                  1,new String[] { "CUSTOMER_id" },
    									                  new Long[] { customerID}),0);
           
 		  if (serviceDays != 0) {

 			//calculation actions for servicedays if ok
 			
 			addDays = serviceDays + poDeliveryTerm +(custPreWashForGarments == 1 ? settingNUMBEROFPREWASHDAYS:0);
 			//setting the number of non business days to be inserted
 			
 			long plantOfBu = pdBusinessUnit.getPlantIdForBusinessUnitId(businessUnitID);
 			
 			ArrayList dates = pdNonBusinessDay.getNonBusinessDatesForCustomer(customerID, ABSUtil.getYearNumber(minimumFutureDate), minimumFutureDate, plantOfBu);
 			
 			// Each of the addDays days after minimumFutureDate is checked against every
 			// non-business date, so a date matching several steps counts once per match. The dates
 			// found are not re-checked against the extended range, so non-business days falling in
 			// the added days themselves are not counted.
 			for (int k=1; k<=addDays;k++) {		
	              for (Date nbd : (ArrayList<Date>) dates) {
	                  
	                  if(ABSUtil.compareSQLDates(nbd, ABSUtil.getDatePlusDays(minimumFutureDate, k)) == 0)
	                	  nonBusinessDays++;
	              }
	              
 			}
 			// Example: serviceDays 3, poDeliveryTerm 2, prewash 1 with setting 2 gives addDays 7.
 			// With two non-business dates in the next 7 days this becomes 9, and the weekday of
 			// minimumFutureDate plus 9 days then picks the logistical days to add.
 			addDays += nonBusinessDays;
 			
 			Date dateTemp = ABSUtil.getDatePlusDays(minimumFutureDate, (int)addDays);
 			dayNo = ABSUtil.getABSDayOfWeek(dateTemp);

 			logisticalDays = 0;
 			switch (dayNo) {
 				case 1:
 					logisticalDays = srbu != null ? srbu.getLogicalDaysDay1() : 0 ;break;
 				case 2:
 					logisticalDays = srbu != null ? srbu.getLogicalDaysDay2() : 0 ;break;
 				case 3:
 					logisticalDays = srbu != null ? srbu.getLogicalDaysDay3() : 0 ;break;						
 				case 4:
 					logisticalDays = srbu != null ? srbu.getLogicalDaysDay4() : 0 ;break;						
 				case 5:
 					logisticalDays = srbu != null ? srbu.getLogicalDaysDay5() : 0 ;break;
 				case 6:
 					logisticalDays = srbu != null ? srbu.getLogicalDaysDay6() : 0 ;break;
 				case 7:
 					logisticalDays = srbu != null ? srbu.getLogicalDaysDay7() : 0 ;break;
 				default:
 					break;
 			}				
 			addDays += logisticalDays;
 			
 		  }else{	//if serviceDays = 0
 			// When the stock room servicing row has no service days, the whole lead time falls
 			// back to the DEFAULTREQUESTEDDELDAYS setting, and non-business and logistical days
 			// are skipped.
 			addDays = defaultRequestedDeliveryDays;
 		  }  		  
       }catch(ServerArchipelException e){
    	   // Any failure while loading settings, the servicing row or non-business dates only gets
    	   // logged. addDays keeps whatever was added up so far, and the delivery date is still
    	   // computed.
    	   ExceptionHandler.addToLog("Err. on calculateDefaultDeliveryDate: " + e.getMessage() + ABSUtil.getPrintStackTrace(0, -1));
       }
       //------------------------------------------------
       try{
    	   
    	   // The value -999 leaves lminimumFutureDate unshifted even when the module is on.
    	   // Otherwise the minimum date is moved forward by the computed days before the delivery
    	   // scheme is asked for the next date.
    	   if(hasEXTENDEDCUSTOMERSERVICE && lminimumFutureDate != -999L)
    		   lminimumFutureDate = ABSUtil.fromDateToLong(ABSUtil.getDatePlusDays(ABSUtil.fromLongToDate(lminimumFutureDate), (int)addDays));
    	   
    	   DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
    	   
    	   
    	   // Without PO delivery terms the contract delivery scheme is used directly. With them
    	   // the delivery service gets the raw minimum date together with addDays and the stock
    	   // room.
    	   if(!includePODeliveryTerms)
    		   defaultDeliveryDate = contractService.getNextDeliveryDate(deliverySchemeProcedures,wearerID, ABSUtil.fromLongToDate(lminimumFutureDate), customerID, departmentID, 2, true);
    	   else
		       defaultDeliveryDate = deliveryService.getNeededDateForWOrkOrderGeneration(lminimumFutureDate, customerID, departmentID,  2,  true, wearerID, stockRoomID, (int)addDays);
       }catch(Exception e){
            ExceptionHandler.handleWithLogOnly(e, e.getMessage());
       }

       logger.debug("calculateDefaultDeliveryDate: crt BU = "+ getSession().getCurrentBusinessUnit() +
    		   ", input params: stockRoomID / customerID / wearerID /  businessUnitID / lminimumFutureDate / departmentID =" +stockRoomID +" / " +customerID +" / " + wearerID + " / "+      businessUnitID +" / " + lminimumFutureDate +" / " + departmentID+ "/n"+
			" defaultDeliveryDate, poDeliveryTerm, serviceDays, custPreWashForGarments, settingNUMBEROFPREWASHDAYS, dayNo, logisticalDays =  "+   
	            defaultDeliveryDate+ " / "+poDeliveryTerm+ " / "+ serviceDays+ " / "+custPreWashForGarments+ " / "+  settingNUMBEROFPREWASHDAYS +" / "+dayNo+ " / "+ logisticalDays);
       // Every intermediate value is returned next to the date so callers can show how it was
       // derived. The date is null if the delivery lookup failed.
       return  new DTOWorkOrderDelivery(-1L,defaultDeliveryDate, poDeliveryTerm,
	            serviceDays, custPreWashForGarments, settingNUMBEROFPREWASHDAYS, dayNo, logisticalDays);
   }
   
   @Override
   public void updateWorkOrderRemark(long wo_id, String remark) throws ServerArchipelException{
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
        
        try{
            
            String sqlStatement =
            " UPDATE workorder wo " +
            " SET wo.remark = ?, wo.systemuser_id = ?, wo.timestamp = ? " +
            " WHERE wo.workorder_id = ?  ";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, remark );
            // Stores who changed the remark and when, along with the remark text.
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(3,new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, wo_id);
            
            stmt.executeUpdate();
            
        }
        catch (Exception e){
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(stmt);
        }
    }


    private ABSResourceBundle getServerResourceBundle() {
        return this.getResourceBundle("ServerMessages_Res");
    }

    @Override
    public WorkOrder getMinimumInfoForAvailability(long workOrderLineId) throws ServerArchipelException{

        Connection con = null;
        con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        WorkOrder wo = null;

        try{

            String sqlStatement =
                        "select wo.workorder_id,\n" +
                        "       wo.weareremployment_link_id,\n" +
                        "       cl.customer_id,\n" +
                        "       c.customertype\n" +
                        "  from workorderline wol,\n" +
                        "\t\t\t\tworkorder wo left outer join\n" +
                        "       customer_link cl left outer join customer c on cl.customer_id = c.customer_id\n" +
                        "       on wo.customer_link_id = cl.customer_link_id\n" +
                        " where wo.workorder_id = wol.workorder_id\n" +
                        "   and wol.workorderline_id = ?";


            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderLineId);
            rs = stmt.executeQuery();

            // Returns null when the order line does not exist.
            if(rs.next()){

                int idx = 1;

                // Columns are read in select order through idx. A null employment or customer link
                // leaves that object unset on the order.
                wo = new WorkOrder(rs.getLong(idx++) );

                long id = rs.getLong(idx++);
                if (!rs.wasNull())
                    wo.setWearerEmployment(new WearerEmployment(id) );

                id = rs.getLong(idx++);
                if (!rs.wasNull()){
                    wo.setCustomer(new Customer(id) );
                    wo.getCustomer().setCustomerType(rs.getInt(idx++));
                }
                else{
                    // Skips the customer type column so idx stays aligned with the select list
                    // when no customer is joined.
                    idx++;
                }

            }
        }
        catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }
        finally{
            DbUtils.close(rs, stmt);
        }

        return wo;
    }

    private Date getDateFrom(){
        return (Date) getSessionVariable("dateFrom",null);
    }

    private void setDateFrom(Date dateFrom){
        this.setSessionVariable("dateFrom",dateFrom);
    }

    private Date getDateTo(){
        return (Date) getSessionVariable("dateTo",null);
    }

    private void setDateTo(Date dateTo){
        this.setSessionVariable("dateTo",dateTo);
    }

    //--------------------------------------------------------------------------

    private int getExistSubst(){
        return getSessionVariableIntegerType("existSubst",0);
    }

    /*package*/ void setExistSubst(int existSubst){
        this.setSessionVariable("existSubst",existSubst);
    }

    //--------------------------------------------------------------------------

    /*package*/ long getCustomerSelID(){
        return getSessionVariableLongType("customerSelID",-1L);
    }

    /*package*/ void setCustomerSelID(long customerSelID){
        this.setSessionVariable("customerSelID",customerSelID);
    }

    //--------------------------------------------------------------------------

    private int getTabNr(){
        return getSessionVariableIntegerType("tabNr",0);
    }

    private void setTabNr(int tabNr){
        this.setSessionVariable("tabNr",tabNr);
    }
    //--------------------------------------------------------------------------

    private byte getRetrieveDataOption(){
        return getSessionVariableByteType("retrieveDataOption",(byte)0);
    }

    private void setRetrieveDataOption(byte retrieveDataOption){
        this.setSessionVariable("retrieveDataOption",retrieveDataOption);
    }

    //--------------------------------------------------------------------------

    private int getDateSelect(){
        return getSessionVariableIntegerType("dateSelect",1);
    }

    private void setDateSelect(int dateSelect){
        this.setSessionVariable("dateSelect",dateSelect);
    }

}
