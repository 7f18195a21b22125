/*
 * Turns customer stock counts, generated internet orders and web orders into stock adjustment
 * records, mostly delivery variations and rental quantity adjustments, through the data-access
 * objects held as fields. processCustomerInventoryCountTrans walks a list of counts, books
 * circulating and real inventory corrections, moves each count's action code on and then updates
 * the customer's stock-take survey. processInternetOrdersWithTrans marks earlier variations of
 * each order's point as processed, creates or merges one variation per order line through
 * setDelVarFromInternetOrderLine and calculateDeliveryDate, and sets the order to status 3.
 * processWebOrders handles web orders with a deadline check and an optional text log, and
 * skipOrders ends by feeding orders back into the internet order path.
 */
package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerInventoryCount;
import obvatia.bl.customer.CustomerSurveyType;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.SurveyScore;
import obvatia.bl.customer.SurveyTypeQuestion;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.WebOrder;
import obvatia.bl.product.WebOrderLine;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDCustomerInventoryCount;
import obvatia.dal.customer.IPDCustomerSurveyType;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDSurveyScore;
import obvatia.dal.customer.IPDSurveyTypeQuestion;
import obvatia.dal.customer.IPDTemporaryDeliveryStop;
import obvatia.dal.customer.IPDWEBUser;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDInternetOrder;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDOrderDeadLine;
import obvatia.dal.delivery.IPDStockCountSchedule;
import obvatia.dal.delivery.IPDStockCountScheduleDist;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDWebOrder;
import obvatia.dal.product.IPDWebOrderLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import java.io.PrintWriter;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Spring service bean whose methods read system settings through AppServer and report progress
 * through an optional callback and an optional LALogFile passed in by the caller.
 */
@Service
public class StockCountingService extends GenericService {

	/**
	 * Data-access objects for the records this service reads and writes; the methods below call
	 * them directly without checking them for null.
	 */
	private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private IPDInternetOrder pdInternetOrder;
	private IPDDeliveryVariations pdDeliveryVariations;
	private IPDWEBUser pdWEBUser;
	private IPDCustomer pdCustomer;
	private IPDCustomerInventoryCount pdCustomerInventoryCount;
	private IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
	private IPDQualityGrade pdQualityGrade;
	private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private IPDCustomerSurveyType pdCustomerSurveyType;
	private IPDSurveyTypeQuestion pdSurveyTypeQuestion;
	private IPDSurveyScore pdSurveyScore;
	private IPDReasonCode pdReasonCode;
	private IPDStockCountScheduleDist pdStockCountScheduleDist;
	private IPDWebOrder pdWebOrder;
	private IPDWebOrderLine pdWebOrderLine;
	private IPDOrderDeadLine pdOrderDeadLine;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDProduct pdProduct;
	private IPDSizeDefinition pdSizeDefinition;
	private IPDFinishingMethod pdFinishingMethod;
	private IPDStockCountSchedule pdStockCountSchedule;
	private IPDStandardDelivery pdStandardDelivery;
	private IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;
	private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;

	/**
	 * The circulating part runs for action codes 2, 4 and 9 when processCirculatingInventory is
	 * set, and the real part runs for codes 3, 4 and 8 when processRealInventory is set, so code 4
	 * can run both parts in one pass. A count matching neither is left unchanged but still moves
	 * the progress bar.
	 */
	public void processCustomerInventoryCountTrans(CallbackObject pl, long customerID, ArrayList circulatingInventoryCount, boolean processCirculatingInventory, boolean processRealInventory, ReasonCode adjustmentReasonCodeCPL, ReasonCode adjustmentReasonCodeDV, String customerReference, String instanceId, LALogFile la_log) throws ServerArchipelException
	{
		// proxyPL stays null when no callback is given, and every later progress call here checks
		// for that first.
		ProxyCallbackProgressListenerWithLogger proxyPL = null;
		ArrayList cicToProcess = circulatingInventoryCount;
		try
		{
			// Takes the count date of the first count that gets processed and drives the survey
			// dates after the loop; it stays null when no count qualifies.
			Date countDate = null;

			if (pl != null)
				proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, instanceId, "ProcessCustomerInventory", getSession(), true);

			if (la_log != null)
				la_log.write("Process Customer Inventory");

			if (proxyPL != null)
			{
				proxyPL.startProcess();
				// The bar is sized to the whole list because it is incremented once per count,
				// processed or not.
				proxyPL.setNoOfUnitsBar(cicToProcess.size());
			}

			for (Iterator itcic = cicToProcess.iterator(); itcic.hasNext();)
			{
				CustomerInventoryCount cic = (CustomerInventoryCount)itcic.next();

				// Holds the amount of the shortfall variation written by the circulating part; the
				// real part subtracts it from getAdjustmentDV(). It stays 0 when the circulating
				// part does not run or the sum below stays non-negative.
				int dvAmountAlreadyIn = 0;

				if (((cic.getAction() == 2 || cic.getAction() == 4 || cic.getAction() == 9)
						&& (processCirculatingInventory))
						|| ((cic.getAction() == 3 || cic.getAction() == 4 || cic.getAction() == 8)
						&& (processRealInventory)))
				{
					//if circulating inventory count, then in case action=cpl or action =both
					//create rentalQuantityTransaction
					if ((cic.getAction() == 2 || cic.getAction() == 4 || cic.getAction() == 9)
							&& (processCirculatingInventory))
					{
						//rental circ inventory count
						long nominalQty = 0;
						// Fills the product-list row so that its point, product, size and
						// finishing method ids are there for the two queries below.
						pdProductListPerDistributionPoint.loadInfo(cic.getProductListPerDistributionPoint());
						// nominalQty is the sum of the quantities of the rental adjustments
						// returned for this point, product, size, finishing method and count date.
						ArrayList rqaNominal = pdRentalQuantityAdjustment.getCircInventoryPerProductDip(cic.getProductListPerDistributionPoint().getDistributionPoint().getID(), cic.getProductListPerDistributionPoint().getProduct().getID(), cic.getProductListPerDistributionPoint().getSizeDefinition().getID(), cic.getProductListPerDistributionPoint().getFinishingMethod().getID(), cic.getCountDate(), 1);
						Iterator itCirc = rqaNominal.iterator();
						while (itCirc.hasNext())
							nominalQty += ((RentalQuantityAdjustment)itCirc.next()).getQuantity();
						// deliveryVarQty is the sum of the amounts of the future delivery
						// variations for the same point, product, size and finishing method.
						ArrayList deliveryVars = pdDeliveryVariations.getFutureAdjustments(cic.getProductListPerDistributionPoint().getDistributionPoint().getID(), cic.getProductListPerDistributionPoint().getProduct().getID(), cic.getProductListPerDistributionPoint().getSizeDefinition().getID(), cic.getProductListPerDistributionPoint().getFinishingMethod().getID(), 1);
                        int deliveryVarQty = 0;
						Iterator itDV = deliveryVars.iterator();
						while (itDV.hasNext())
							deliveryVarQty += ((DeliveryVariations)itDV.next()).getAmount();

						// Example: nominal 10, future variations -2 and adjustmentCPL -5 give 3,
						// which is not negative, so the full -5 is booked as a rental adjustment.
						// With adjustmentCPL -12 the sum is -4 and the else branch runs instead.
						if ((nominalQty + deliveryVarQty + cic.getAdjustmentCPL()) >= 0){
	                        RentalQuantityAdjustment rqa = new RentalQuantityAdjustment(-1);
							rqa.setProductListPerDistributionPoint(cic.getProductListPerDistributionPoint());
							rqa.setAdjustmentDate(cic.getCountDate());
							// The long is turned into an int through its decimal text; a value
							// outside int range throws NumberFormatException, which the
							// ServerArchipelException catch below does not take.
							rqa.setQuantity(Integer.parseInt(String.valueOf(cic.getAdjustmentCPL())));
							rqa.setReasonCode(adjustmentReasonCodeCPL);
							rqa.setRemark(customerReference);
							rqa.setSampleItem(true);
							rqa.setOrigin(0);
							rqa.setQualityGrade(pdQualityGrade.getQualityGradeForHighPriority(true, false));
							// A negative id from getUnique leads to a new row. Otherwise the
							// stored row is loaded and the count's adjustment is added to its
							// quantity: a stored -3 plus an adjustment of -5 is saved as -8, with
							// the remark replaced.
							long rqaId = pdRentalQuantityAdjustment.getUnique(rqa);
							if (rqaId < 0) {
							    pdRentalQuantityAdjustment.create(rqa);
							} else {
							    rqa.setID(rqaId);
							    pdRentalQuantityAdjustment.load(rqa);
							    rqa.setQuantity(rqa.getQuantity()+Integer.parseInt(String.valueOf(cic.getAdjustmentCPL())));
							    rqa.setRemark(customerReference);
							    pdRentalQuantityAdjustment.store(rqa);
							}
						} else {
                            // When the sum would go negative, the rental adjustment only removes
                            // what is there: quantity is minus (nominal + future), so 10 and -2
                            // give -8 and the rental total ends at zero.
                            RentalQuantityAdjustment rqa = new RentalQuantityAdjustment(-1);
                            rqa.setProductListPerDistributionPoint(cic.getProductListPerDistributionPoint());
                            rqa.setAdjustmentDate(cic.getCountDate());
                            rqa.setQuantity((0 - Integer.parseInt(String.valueOf(nominalQty+deliveryVarQty))));
                            rqa.setReasonCode(adjustmentReasonCodeCPL);
                            rqa.setRemark(customerReference);
                            rqa.setSampleItem(true);
                            rqa.setOrigin(0);
                            rqa.setQualityGrade(pdQualityGrade.getQualityGradeForHighPriority(true, false));
                            long rqaId = pdRentalQuantityAdjustment.getUnique(rqa);
                            if (rqaId < 0) {
                                // When no matching row exists and nominalQty is 0, nothing is
                                // written because there is nothing to remove.
                                if (nominalQty != 0) {
                                    pdRentalQuantityAdjustment.create(rqa);
                                }
                            } else {
                                rqa.setID(rqaId);
                                pdRentalQuantityAdjustment.load(rqa);
                                rqa.setQuantity(rqa.getQuantity()-Integer.parseInt(String.valueOf(nominalQty+deliveryVarQty)));
                                rqa.setRemark(customerReference);
                                pdRentalQuantityAdjustment.store(rqa);
                            }

							// Looks up a reason code with inventoryTrigger 11 and
							// excludeExcessCharge true and takes the first match; rcSoilCont stays
							// null when the list is null or empty.
							SelectionCriteria sc = new SelectionCriteria();
							sc.addCondition("inventoryTrigger", 1, Integer.valueOf(11), 9);
							sc.addCondition("excludeExcessCharge", 1, Boolean.TRUE, 9);
							ReasonCode rcSoilCont = null;
							ArrayList rcList = pdReasonCode.getCollection(sc);
							if (rcList != null && rcList.size() > 0) 
								rcSoilCont = (ReasonCode)rcList.get(0);
							
                            // The rest of the shortfall becomes a delivery variation. Its amount
                            // is minus the negative sum, so a sum of -4 gives 4. It is dated at
                            // ABSUtil's max date with origin 3, carries the looked-up reason code
                            // and takes adjustmentReasonCodeDV as its adjustment reason.
                            DeliveryVariations dv = new DeliveryVariations(-1);
                            dv.setDistributionPoint(cic.getDistributionPoint());
                            dv.setProduct(cic.getProduct());
                            dv.setSizeDefinition(cic.getSizeDefinition());
                            dv.setFinishingMethod(cic.getFinishingMethod());
                            dv.setAmount(Integer.parseInt(String.valueOf(-(nominalQty + deliveryVarQty + cic.getAdjustmentCPL()))));
                            dv.setDeliveryDate(ABSUtil.getABSMaxDate());
                            dv.setOrigin(3);
                            dv.setProcessed(false);
                            dv.setReference(customerReference);
                            dv.setReasonCode(rcSoilCont);
                            dv.setAdjustmentReason(adjustmentReasonCodeDV);
							// Rent quantity is updated only when the looked-up reason code exists
							// and its inventory trigger is 1, 2 or 3.
							if (rcSoilCont != null && 
								(rcSoilCont.getInventoryTrigger() == 1 || rcSoilCont.getInventoryTrigger() == 2 || rcSoilCont.getInventoryTrigger() == 3))
	                            dv.setUpdateRentQty(true);
							else
								dv.setUpdateRentQty(false);
	                        pdDeliveryVariations.create(dv);
	                        // In the example this records 4, which the real-inventory part then
	                        // subtracts.
	                        dvAmountAlreadyIn = dv.getAmount();
						}

						// An on-site adjustment for this product-list row and count date is
						// created only when none exists. An existing one keeps its quantity, so a
						// second count on the same date does not change it.
						OnSiteInventoryAdjustment osia = null;
						osia = pdOnSiteInventoryAdjustment.getOnSiteInventoryLinePerPLPDP(cic.getProductListPerDistributionPoint().getID(), cic.getCountDate());
						if (osia == null)
						{
							osia = new OnSiteInventoryAdjustment(-1);
							osia.setProductListPerDistribPoint(cic.getProductListPerDistributionPoint());
							osia.setOrigin(7);
							osia.setInventoryDate(cic.getCountDate());
							osia.setReference(customerReference);
							osia.setQuantity(Integer.parseInt(String.valueOf(cic.getDifference())));
							pdOnSiteInventoryAdjustment.create(osia);
						}
					}

					if ((cic.getAction() == 3 || cic.getAction() == 4 || cic.getAction() == 8)
							&& (processRealInventory))
					{						
	                    DeliveryVariations dv = new DeliveryVariations(-1);
	                    dv.setDistributionPoint(cic.getDistributionPoint());
	                    dv.setProduct(cic.getProduct());
	                    dv.setSizeDefinition(cic.getSizeDefinition());
	                    dv.setFinishingMethod(cic.getFinishingMethod());
	                    // Example: adjustmentDV 10 and a shortfall variation of 4 from the
	                    // circulating part give 6. Without that variation the full adjustmentDV is
	                    // booked.
	                    dv.setAmount(Integer.parseInt(String.valueOf((cic.getAdjustmentDV() - dvAmountAlreadyIn))));
	                    // A zero amount is dated at the max date rather than the count date.
	                    dv.setDeliveryDate(dv.getAmount() == 0 ? ABSUtil.getABSMaxDate() : cic.getCountDate());
	                    dv.setOrigin(2);
	                    dv.setProcessed(false);
	                    dv.setReference(customerReference);
	                    dv.setReasonCode(adjustmentReasonCodeDV);
	                    // Unlike the shortfall variation, the DV reason code is stored as the
	                    // reason code and the adjustment reason is cleared.
	                    dv.setAdjustmentReason(null);
						// Rent quantity is updated only when the given reason code exists and its
						// inventory trigger is 1, 2 or 3.
						if (adjustmentReasonCodeDV != null && 
							(adjustmentReasonCodeDV.getInventoryTrigger() == 1 || adjustmentReasonCodeDV.getInventoryTrigger() == 2 || adjustmentReasonCodeDV.getInventoryTrigger() == 3))
                            dv.setUpdateRentQty(true);
						else
							dv.setUpdateRentQty(false);
                        pdDeliveryVariations.create(dv);
					}
					// Only the first processed count sets countDate; later counts with other dates
					// do not change it.
					if (countDate == null)
						countDate = cic.getCountDate();
					// The action codes move on as follows. A 4 run with circulating only becomes
					// 8, which matches the real-part set, so a later real run turns it into 7. A 4
					// run with real only becomes 9, which matches the circulating set and also
					// ends at 7. A 4 run with both becomes 7, a 2 becomes 5 and a 3 becomes 6.
					cic.setProcessed(true);
					// move the action code on to its processed state
					if (cic.getAction() == 4)
					{
						if (processCirculatingInventory)
						{
							if (!processRealInventory)
								cic.setAction(8);
							else
								cic.setAction(7);
						}
						else
							cic.setAction(9);
					}
					else if (cic.getAction() == 2)
						cic.setAction(5);
					else if (cic.getAction() == 3)
						cic.setAction(6);
					else if (cic.getAction() == 9 || cic.getAction() == 8)
						cic.setAction(7);
					// Stores the count with its processed flag and new action code.
					pdCustomerInventoryCount.store(cic);
					
	                // The label uses getActionInCombo rather than the updated action. A 2, or a 4
	                // without real processing, reads as circulating; a 3, or a 4 without
	                // circulating processing, reads as real; anything else reads as both.
	                final String message = "Department: " + cic.getDistributionPoint().getDepartment().getNumber() + ", " +
	                "Consumption_Point: " + cic.getDistributionPoint().getDistributionPointNumber() + ", " +
	                "Product: " + cic.getProduct().getCode() + ", " + "Size: " + cic.getSizeDefinition().getCode() + ", " +
	                "Count Date: " + ABSUtil.getDefaultDateFormat().format(cic.getCountDate()) + ", " +
	                "Action: " + (cic.getActionInCombo() == 2 ||  
	                (cic.getActionInCombo() == 4 && !processRealInventory) ? "Adjusted Circulating Inventory" :
	                	((cic.getActionInCombo() == 3 || 
	                		(cic.getActionInCombo() == 4 && !processCirculatingInventory)) ? "Adjusted Real Inventory" :
	                			"Adjusted Both inventories"));
	                
	                if (proxyPL != null)
	                    proxyPL.setMessage(message);
	                if (la_log != null)
	                    la_log.write(message);
				}
				if (proxyPL != null)
					proxyPL.incrementBar();
			}

			// After the loop, the customer's survey type gets countDate as its last survey date
			// and countDate plus 7 times the survey interval as its next one, so an interval of 4
			// gives 28 days. This also runs when no count was processed, with countDate still
			// null.
			CustomerSurveyType csvt = pdCustomerSurveyType.getCustomerSurveyTypeForSurveyType(customerID, null, null, true, true);
			if (csvt != null)
			{
				csvt.setLastSurveyDate(countDate);
				csvt.setNextSurveyDate(ABSUtil.getDatePlusDays(countDate, 7 * csvt.getSurveyInterval()));
				pdCustomerSurveyType.store(csvt);
				// If the survey type has a stock-take question, a score of 1 is recorded for the
				// customer, naming the session user's full name as contact person.
				SurveyTypeQuestion svtq = pdSurveyTypeQuestion.getSurveyTypeQuestionForStockTake(csvt.getSurveyType().getID(), 1);
				if (svtq != null)
				{
					SurveyScore svs = new SurveyScore(-1);
					svs.setSurveyDate(countDate);
					svs.setCustomer(new Customer(customerID));
					svs.setSurveyTypeQuestion(svtq);
					svs.setScore(1);
					svs.setRandomSurveyContactPerson(getSession().getSysUserProfile().getFullName());
					svs.setRemark(customerReference);
					pdSurveyScore.create(svs);
				}
			}
		}
		catch (ServerArchipelException ex)
		{
			// Only ServerArchipelException is reported to the listener and the log before it goes
			// to the handler, whose first boolean flag is true only when there is no listener.
			// Other exception types pass through unchanged.
			if (proxyPL != null)
				proxyPL.setErrorMessage(ex.getMessage());
			if (la_log != null)
				la_log.write(ex.getMessage());
			ExceptionHandlerServer.handle(ex, "", "", (proxyPL == null ? true : false), true);
		}
		finally
		{
			// Closes the progress session whether the loop finished or failed.
			if (proxyPL != null)
				proxyPL.endProcess(getSession());
		}
	}

	 /**
	  * Delegates to the EasyMobiDikImportExport bean fetched from Main on each call.
	  */
	 public void importStockCountsFromEasyMobiDik(PlantProcess plantprocess) throws Exception {
	        EasyMobiDikImportExport easyMobiDik = Main.getBean(EasyMobiDikImportExport.class);
	        easyMobiDik.importStockCountsFromEasyMobiDik(plantprocess);
	    }
	 
	    /** Call PDInternetOrder.generateInternetOrders
	     * @throws ServerArchipelException
	     */
	    public void generateInternetOrders(ArrayList<Date> dates, long customer,
	            long stockCountScheduleId, long departmentId1,
	            long pointOfConsumptionId1, long webUserID)
	            throws ServerArchipelException {
	        // Passes -1 for both department number bounds.
	        generateInternetOrders(dates, customer, stockCountScheduleId, departmentId1,
	                pointOfConsumptionId1, webUserID, -1, -1);
	    }
	 
	    /** Call PDInternetOrder.generateInternetOrders
	     * @throws ServerArchipelException
	     */
	    public void generateInternetOrders(ArrayList<Date> dates, long customer,
	            long stockCountScheduleId, long departmentId1,
	            long pointOfConsumptionId1, long webUserID, long fromDepartmentNo,
	            long toDepartmentNo) throws ServerArchipelException {
	        // Passes -1 as reportRunId.
	        generateInternetOrders(dates, customer, stockCountScheduleId, departmentId1,
	                pointOfConsumptionId1, webUserID, fromDepartmentNo, toDepartmentNo,
	                -1);
	    }
	 
	    /** Call PDInternetOrder.generateInternetOrders
	     * @throws ServerArchipelException
	     */
	    public void generateInternetOrders(final ArrayList<Date> dates,
	            final long customer, final long stockCountScheduleId,
	            final long departmentId1, final long pointOfConsumptionId1,
	            final long webUserID, final long fromDepartmentNo,
	            final long toDepartmentNo, final long reportRunId)
	            throws ServerArchipelException {
	    	// All arguments go unchanged to the internet order data layer.
	    	pdInternetOrder.generateInternetOrders(dates, customer, stockCountScheduleId,
	                departmentId1, pointOfConsumptionId1, webUserID, fromDepartmentNo,
	                toDepartmentNo, reportRunId);
	    }
	 
	    /**
	     * Returns the id produced by the data layer for a single point and date.
	     */
	    public long generateInternetOrder(long stockCountScheduleId, long dipId, long webUserId, Date dateOrder)
	            throws ServerArchipelException {
	        return pdInternetOrder.generateInternetOrder(stockCountScheduleId, dipId, webUserId, dateOrder);
	    }
	 
	    /** Generates the internet orders for the date, then calls PDInternetOrder.getCollection
	     * @param customerID
	     * @return Collection
	     * @throws ServerArchipelException
	     */
	    public ArrayList<InternetOrder> getAllInternetOrders(long ldate, long customerID,
	            long stockCountScheduleId, long departmentId1,
	            long pointOfConsumptionId1, long webUserID)
	            throws ServerArchipelException {
	        // The long date becomes a one-element date list so the multi-date generator can be
	        // reused.
	        final Date date = ABSUtil.fromLongToDate(ldate);
	        try {
	            ArrayList<InternetOrder> internetOrders = null;
	            final ArrayList<Date> dates = new ArrayList<Date>();
	            dates.add(date);
	            // Generation runs before the query, so the returned list can include orders
	            // generated for this date.
	            generateInternetOrders(dates, customerID, stockCountScheduleId,
	                    departmentId1, pointOfConsumptionId1, webUserID);
	            // A schedule id of -1 selects the customer-wide query; any other value selects the
	            // schedule query.
	            if (stockCountScheduleId == -1) {
	                internetOrders = pdInternetOrder.getCollection(date, customerID,
	                        webUserID);
	            } else
	                internetOrders = pdInternetOrder.getCollectionForSCS(date,
	                        stockCountScheduleId, webUserID);
	            
	            return internetOrders;
	        } catch (final Exception ex) {
	            ExceptionHandlerServer.handle(ex);
	            return null;
	        }
	    }
	 
	    public ArrayList<InternetOrder> processInternetOrdersWithTrans(
	            final CallbackObject pl, final long customerID,
	            final String customerReference, final long webUserID, 
	            final boolean deleteFirst, final String instanceId, final LALogFile la_log) throws ServerArchipelException {
	    	// Passes null as notProcessedOrders, so the orders are read from the database.
	    	return processInternetOrdersWithTrans(pl, customerID, customerReference, webUserID, deleteFirst, instanceId, la_log, null);
	    }
	    
	    public ArrayList<InternetOrder> processInternetOrdersWithTrans(
	            final CallbackObject pl, final long customerID,
	            final String customerReference, final long webUserID, 
	            final boolean deleteFirst, final String instanceId, final LALogFile la_log, final ArrayList notProcessedOrders) throws ServerArchipelException {
	    	// Passes a null date to the full overload.
	    	return processInternetOrdersWithTrans(pl, customerID, customerReference, webUserID, deleteFirst, instanceId, la_log, notProcessedOrders, null);
	    }
	    
	    
	    /**
	     * Computes the variation amount from an internet order line and the variation's current
	     * amount, and sets the line's min stock as a side effect. It is used for new variations
	     * and, with loadDelVar set, for stored ones that are merged.
	     */
	    public void setDelVarFromInternetOrderLine(DeliveryVariations delVar, InternetOrder iorder,
				InternetOrderLine ioLine, boolean loadDelVar) throws ServerArchipelException
		{
			try{
				// With loadDelVar set, the stored record is read first, so amountOld is the saved
				// amount; otherwise it is whatever the caller's object holds.
				if (loadDelVar)
					pdDeliveryVariations.load(delVar);
		    	int amountOld = delVar.getAmount();
				// Count lines (type 1) take the norm stock for the order date's weekday as min
				// stock and book the gap: old 0, norm 20 and count 14 give 6. A count above norm
				// gives a negative amount.
				if (ioLine.getType() == 1){
					ioLine.setMinStock(pdProductListPerDistributionPoint.
			    		getNormStockAmount(iorder.getDistributionPoint().getID(), 
			    		ioLine.getProduct().getID(),
                        ioLine.getSizeDefinition().getID(),
                        ioLine.getFinishingMethod().getID(), ABSUtil.getABSDayOfWeek(iorder.getDate())));
					// A line with status -1 zeroes the amount instead.
					if (ioLine.getStatus() == -1){
			        	delVar.setAmount(0);
			        }else {
			        	delVar.setAmount(amountOld + ioLine.getMinStock() - ioLine.getQuantity());
			        }
				}else{
	    			// For other line types a fixed-amount line replaces the amount and any other
	    			// line adds to it: old 5 and quantity 3 give 3 when fixed and 8 otherwise.
	    			if (ioLine.getStatus() == -1){
			        	delVar.setAmount(0);
			        }else if (ioLine.isFixedAmount()){
			        	delVar.setAmount(ioLine.getQuantity());			        
			        }else {
			        	delVar.setAmount(amountOld + ioLine.getQuantity());
			        }
	    			// Non-count lines carry no min stock.
	    			ioLine.setMinStock(0);
	    		}
		        // The fixed flag is copied from the line in every branch.
		        delVar.setFixedAmount(ioLine.isFixedAmount());
	        } catch (Exception e) {
	            // Errors go to the handler; if it returns, the caller goes on with a variation
	            // that may be partly set.
	            ExceptionHandlerServer.handle(e);
	        }
		}

	    public ArrayList<InternetOrder> processInternetOrdersWithTrans(
	            final CallbackObject pl, final long customerID,
	            final String customerReference, final long webUserID, 
	            final boolean deleteFirst, final String instanceId, final LALogFile la_log, 
	            final ArrayList notProcessedOrders, final Date date) throws ServerArchipelException {
	     // Passes androidLA false, so an empty order list raises NoDataFoundException.
	     return processInternetOrdersWithTrans(pl, customerID,
	                customerReference, webUserID, deleteFirst, instanceId, la_log,
	                notProcessedOrders, date, false);
	    }
	    
	    /**
	     * webUserID is not final because it may be reset to -1 below, and that value is also
	     * written to each processed order. With androidLA set, several save failures are logged
	     * and skipped instead of thrown.
	     */
	    public ArrayList<InternetOrder> processInternetOrdersWithTrans(
	            final CallbackObject pl, final long customerID,
	            final String customerReference, long webUserID, 
	            final boolean deleteFirst, final String instanceId, final LALogFile la_log, 
	            final ArrayList notProcessedOrders, final Date date, final boolean androidLA) throws ServerArchipelException {
	        ProxyCallbackProgressListenerWithLogger proxyPL = null;
	        boolean ssReplenishDelCanBeToday = true;
	        try {
	            // Falls back to true when the setting cannot be read.
	            ssReplenishDelCanBeToday = AppServer
	                    .getBooleanSettingValue("REPLENISHDELCANBETODAY");
	        } catch (final Exception e) {
	            ssReplenishDelCanBeToday = true;
	            ExceptionHandlerServer
	                    .addToLog("Error when retrieving system setting REPLENISHDELCANBETODAY");
	        }
	        ArrayList<InternetOrder> ordersToProcess = null;
	        try {
	        	if (notProcessedOrders == null){
	        		// A web user linked to no department of this customer is treated as -1 for the
	        		// query and for the final store.
	        		if (webUserID != -1){
	        			ArrayList<Department> result = pdWEBUser.getAllDepartmentsForWEBUserAndCustomer(webUserID, customerID);
	        			if (result == null || result.isEmpty()){
	        				//web user not related to any department of the current customer 
	        				webUserID = -1;
	        			}
	        		}
	        		// Deletes obsolete data and commits before any order is read.
	        		if (deleteFirst){
			        	pdInternetOrder.deleteObsoleteData(customerID);
			        	Transaction.commit();
		        	}
		        	ordersToProcess = pdInternetOrder.getNotProcessedForCustomer(customerID, webUserID,false, date);
		        	if (ordersToProcess == null || ordersToProcess.isEmpty()){
		        		// With nothing to process, processed orders are written into the log when
		        		// it carries an order list. NoDataFoundException is then thrown unless
		        		// androidLA is set, in which case the method goes on.
		        		if (la_log != null && la_log.getOrderList() != null && !la_log.getOrderList().isEmpty())
		        			pdInternetOrder.getProcessedOrdersForCustomer(customerID,la_log);
		        		if (!androidLA){
		        			throw new NoDataFoundException(getResourceBundle()
		        					.getString("msgNo_internet_orders"), getResourceBundle()
		        					.getString("msgNo_internet_orders"));
		        		}
		        	}
	        	}else {
	        		// A given list is used as it is: no web user check, no delete and no
	        		// NoDataFoundException.
	        		ordersToProcess = notProcessedOrders;
	        	}
	        	
	            final Customer customer = new Customer(customerID);
	            // The customer is loaded so that its allocation method can choose the origins
	            // below.
	            pdCustomer.loadInfo(customer);
	            if (pl != null)
	                proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, instanceId,
	                        "ProcessInternetOrders", getSession(), true);
	          
	            if (la_log != null)
	                la_log.write("Process Internet Orders");
	            if (proxyPL != null) {
	                proxyPL.startProcess();
	                proxyPL.setNoOfUnitsBar(ordersToProcess.size());
	            }
	            
	            for(final Iterator<InternetOrder> it = ordersToProcess.iterator();it.hasNext();) {
	                final InternetOrder iorder = it.next(); 
	
	                pdInternetOrder.load(iorder);
	                // Orders already at status 3, the status set at the end of this loop, are
	                // passed over.
	                if (iorder.getStatus() == 3)
	                	continue;
	                // Locks the order and refreshes its update info before it is changed.
	                pdInternetOrder.lockAndGetUpdateInfo(iorder);

	                // Reads the delivery day determination for this customer, the order date's
	                // weekday and the point.
	                final int deliveryDayDetermination = pdStockCountScheduleDist
	                        .getDeliveryDayDetermination(customerID, ABSUtil
	                                .getABSDayOfWeek(iorder.getDate()), iorder
	                                .getDistributionPoint().getID());
	                Date deliveryDateVar;
	                // If REPLENISHDELCANBETODAY is false and the order is dated today, delivery is
	                // pushed a week: an order from a Monday gets the next Monday. In every other
	                // case calculateDeliveryDate decides.
	                if(ssReplenishDelCanBeToday || ABSUtil.compareSQLDates(iorder.getDate(), ABSUtil.getTruncSysdate()) != 0){
	                    deliveryDateVar = calculateDeliveryDate(la_log,
	                            customerID, iorder, deliveryDayDetermination, iorder
	                                    .getDate());
	                } else
	                    deliveryDateVar = ABSUtil.getDatePlusDays(iorder.getDate(), 7);
	
	                int noOfDelVars = 0;
	                // mark the earlier delivery variations of this point as processed
	                final SelectionCriteria sc = new SelectionCriteria();
	                // Selects this point's variations with origin 1, 3, 6 or 7, and origin 2 as
	                // well when the customer's allocation method is 2. Each one found is flagged
	                // processed before new variations are written.
	                sc.addCondition("distributionpoint_id",
	                        1, iorder.getDistributionPoint()
	                                .getID(), 9);
	                sc.addCondition("origin", 2,
	                        1,
	                        9);
	                sc.addCondition("origin", 2,
	                        3,
	                        9);
	                sc.addCondition("origin", 2,
	                        6,
	                        9);
	                sc.addCondition("origin", 2,
	                        7,
	                        9);
	                if (customer.getAllocationMethod() == 2){
	                	sc.addCondition("origin", 2,
	                        2,
	                        9);
	                }
	                final ArrayList<DeliveryVariations> delVars = pdDeliveryVariations.getCollection(sc);
	                if (delVars != null && !delVars.isEmpty()) {
	                    for (final Iterator<DeliveryVariations> itdelVars = delVars.iterator(); itdelVars.hasNext();) {
	                        final DeliveryVariations delVar = itdelVars.next();
	                        delVar.setProcessed(true);
	                        // A failed save is written to the log; without a log, an Android call
	                        // only adds it to the server log. Otherwise a DeliveryNoteProcessing
	                        // bean is asked to accumulate it, and the handler is called only when
	                        // that returns false. The loop goes on either way.
	                        try {
	                            pdDeliveryVariations.store(delVar);
	                        } catch (final Exception ex) {
	                            if (la_log != null) {
	                                la_log
	                                        .write(ex,
	                                                "Delivery Variation is not OK saved processed");
	                            } else {
	                                if (androidLA) {
	                                    ExceptionHandlerServer
	                                            .addToLog("Delivery Variation is not OK saved processed "
	                                                    + ex.getMessage());
	 
	                                } else {
	                                    final DeliveryNoteProcessing dnp = Main.getBean(DeliveryNoteProcessing.class);
	                                    dnp.initialize(false, null);
	                                    if (!dnp.accumulateDeliveryVariation(
	                                            delVar, ex)) {
	                                        ExceptionHandlerServer.handle(ex);
	                                    }
	                                }
	                            }
	                        }
	                    }
	                }
	                
	                // Orders with no lines skip this block but are still set to status 3 below.
	                if (iorder.getInternetOrderLines() != null && !iorder.getInternetOrderLines().isEmpty()){
	                	final Iterator<InternetOrderLine> itOrderLines = iorder.getInternetOrderLines().iterator();
		                InternetOrderLine ioLine = null;
		                int spreadLargeStockcountDV = 0;
	                try {
		                // Falls back to 0, which turns splitting off, when the setting cannot be
		                // read.
		                spreadLargeStockcountDV = AppServer
		                        .getIntSettingValue("SPREADLARGESTOCKCOUNTDV");
	                } catch (final Exception e) {
	                	spreadLargeStockcountDV = 0;
	                	ExceptionHandlerServer
	                    .addToLog("Error when retrieving system setting SPREADLARGESTOCKCOUNTDV");
	                }
		                // Read for the plant of the session's business unit with no fallback, so a
		                // failure here goes to the outer catch.
		                final int ssAlwaysConsiderDelStopCPL	= AppServer.getInstance().getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(),
		    				"ALWAYSCONSIDERDELSTOPCPL");
		                while (itOrderLines.hasNext()){
							ioLine = itOrderLines.next();		
							if (ioLine == null)	
								continue;
							DeliveryVariations delVar = null;
				
							// Count lines use origin 2 and other lines origin 6, both for the
							// search and for new variations.
							int originLine;
							if (ioLine.getType() == 1){
								originLine = 2;
							} else {
								originLine = 6;
							}
							ArrayList arrayDelVar = null;
							try{
								// Looks for an existing variation with the same key, delivery date
								// and origin. A failure is logged and handled, and if the handler
								// returns, arrayDelVar stays null and the create path runs.
								arrayDelVar = pdDeliveryVariations.getDeliveryVariationsQtyForCompleteSettlement(iorder.getDistributionPoint().getID(),
									ioLine.getProduct().getID(), 
									ioLine.getSizeDefinition().getID(), 
									ioLine.getFinishingMethod().getID(), 
									deliveryDateVar,
									originLine,
				                    false);
							} catch (final Exception ex) {
								if (la_log != null)
									la_log.write(ex ,"Error when GetDeliveryVariationsQtyForCompleteSettlement");
								ExceptionHandlerServer.handle(ex, "", "", (proxyPL == null ? true : false), true);
							}
							if (arrayDelVar != null && !arrayDelVar.isEmpty()){
								// The first id returned is used. Loading it makes the stored
								// amount the base of the recalculation.
								final long delVarID = ((Long)arrayDelVar.get(0)).longValue();
								delVar = new DeliveryVariations(delVarID);
								setDelVarFromInternetOrderLine(delVar, iorder, ioLine, true);
								delVar.setReference(customerReference);
								// Stock count quantity, norm level and date are kept only for
								// count lines; other lines get 0, 0 and null.
								if (ioLine.getType() == 1){
									delVar.setStockCountQty(ioLine.getQuantity());
							    	delVar.setNormStockLevel(ioLine.getNormStockAmount() != null ? ioLine.getNormStockAmount().intValue() : 0);
							    	delVar.setStockCountDate(iorder.getDate());
								}else {
									delVar.setStockCountQty(0);
							    	delVar.setNormStockLevel(0);
							    	delVar.setStockCountDate(null);
								}
								
								// With ALWAYSCONSIDERDELSTOPCPL at 2 and a temporary delivery stop
								// for this key on the delivery date, the variation is saved
								// already processed.
								if (ssAlwaysConsiderDelStopCPL == 2 
										&& pdTemporaryDeliveryStop.hasTemporaryDeliveryStop(delVar.getProduct().getID(),delVar.getSizeDefinition().getID(),delVar.getFinishingMethod().getID(),delVar.getDistributionPoint().getID(),delVar.getDeliveryDate()))
									delVar.setProcessed(true);
								else 
									delVar.setProcessed(false);
								
								try{
									pdDeliveryVariations.store(delVar);
								} catch (final Exception ex) {
									// Without a log and outside Android calls the error is
									// rethrown to the outer catch, which stops all remaining
									// orders; with a log it is written and the next line follows.
									if (la_log == null) {
										if (androidLA) {
											ExceptionHandlerServer.addToLog(ex.getMessage());
										} else 
											throw ex;
									} else {
										la_log
		                                .write(ex,
		                                        "Delivery Variation is not OK saved for InternetOrder ID = "
		                                                + iorder.getID()
		                                                + " and internet order line id= "
		                                                + ioLine.getID()
		                                                + "amount is not saved = "
		                                                + ioLine.getQuantity());
									}
								}
							} else {
				                try {
	                                delVar = new DeliveryVariations();
									delVar.setDistributionPoint(iorder
											.getDistributionPoint());
				                    delVar.setProduct(ioLine.getProduct());
				                    delVar.setSizeDefinition(ioLine.getSizeDefinition());
				                    delVar.setFinishingMethod(ioLine.getFinishingMethod());
				                    delVar.setOrigin(originLine);
				                    delVar.setDeliveryDate(deliveryDateVar);
				                    
				                    // loadDelVar is false, so the amount base is the new object's
				                    // initial amount.
				                    setDelVarFromInternetOrderLine(delVar, iorder, ioLine, false);
				                     	
				                    
				                    delVar.setAdjustmentReason(null);
				                    delVar.setCauseNote(null);
				                    delVar.setPackingNote(null);
				                    delVar.setProcessed(false);
				                    delVar.setReference(customerReference);
				                    delVar.setUpdateRentQty(false);
				                    if (ioLine.getType() == 1){
				                        delVar.setStockCountQty(ioLine.getQuantity());
				                        delVar.setNormStockLevel(ioLine.getNormStockAmount() != null ? ioLine.getNormStockAmount().intValue() : 0);
				                        delVar.setStockCountDate(iorder.getDate());
				                    } else {
				                        delVar.setStockCountQty(0);
				                        delVar.setNormStockLevel(0);
				                        delVar.setStockCountDate(null);
				                    }
				                    if(la_log != null){
				                    	la_log.write("\t\tCreate Delivery Variation for Department: "+iorder.getDistributionPoint().getDepartment().getNumber()+
				                    			" Product "+delVar.getProduct().getCode()+
				                    			" Size "+delVar.getSizeDefinition().getCode()+
				                    			" Finishing Method "+delVar.getFinishingMethod().getCode()+
				                    			"||" + delVar.getSoilCountSubType() + ", " + delVar.getNetQty() +
				                    			", " + delVar.getOrigin() + ", " + " Del Var id = " + delVar.getID() + " qty = " + delVar.getAmount());
				                    }
				                    /**
				                     * if the delivery scheme of the customer consists of several delivery days within one week
				                     * then, a delivery variation with a large amount should be broken into
				                     * two delivery variations with appropriate deliverydates. The criteria that is used to determine
				                     * a large amount is a percentage (set in the system setting 'SPREADLARGESTOCKCOUNTDV') of the standard delivery
				                     * amount of that day
				                     */
				                    if (spreadLargeStockcountDV > 0 && ioLine.getType() == 1){
				                    	final ArrayList<Day> delDays = pdCustomerDeliveryScheme
				                    	.loadAllDeliveryDays(customerID);
				                    	// A customer with a single delivery day keeps the whole
				                    	// amount on one variation.
				                    	if (delDays.size() > 1){
				                    		final int standardAmount = pdStandardDelivery.
				                                getStandardDeliveryAmountForIOL(iorder.getDistributionPoint().getID(),
				                                		ABSUtil.getABSDayOfWeek(deliveryDateVar),
				                                			ioLine);				                    		
			                                final int delVarAmountToBeSplit = delVar.getAmount();
					                    	// The threshold is setting times standard amount
					                    	// divided by 100 in integer arithmetic. With 150 and a
					                    	// standard of 20 it is 30, so an amount of 45 is
					                    	// split: this variation keeps 22 (45/2) and the copy
					                    	// gets the remaining 23.
					                    	if (delVar.getAmount() > (spreadLargeStockcountDV * standardAmount)/100){
					                    		delVar.setAmount(delVar.getAmount()/2);
						                    	final DeliveryVariations delVar1 = delVar.makeCopy();
						                    	delVar1.setAmount(delVarAmountToBeSplit - delVar.getAmount());	
						                    	DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
				                                // The copy goes to the next delivery date found from
				                                // the day after deliveryDateVar, for this customer,
				                                // department and type of merchandise.
				                                final Date nextDeliveryDate = deliverySchemeProcedures
				                                .getNextDeliveryDate(ABSUtil.getDatePlusDays(deliveryDateVar, 1),
			                                        customerID,
			                                        iorder.getDistributionPoint().getDepartment().getID(), 
			                                        ioLine.getProduct().getTypeOfMerchandise(), false);
				                                delVar1.setDeliveryDate(nextDeliveryDate);
				                                // The copy is created before the main variation, and
				                                // the line keeps a reference to it.
				                                pdDeliveryVariations.create(delVar1);
				                                ioLine.setSecondaryDeliveryVar(delVar1);
					                    	}
				                    	}
				                    }
				                    if (ssAlwaysConsiderDelStopCPL == 2 
											&& pdTemporaryDeliveryStop.hasTemporaryDeliveryStop(delVar.getProduct().getID(),delVar.getSizeDefinition().getID(),delVar.getFinishingMethod().getID(),delVar.getDistributionPoint().getID(),delVar.getDeliveryDate()))
										delVar.setProcessed(true);
									else 
										delVar.setProcessed(false);
				                    // A duplicate key here throws UniqueConstrainedException,
				                    // which the next catch turns into an update.
				                    pdDeliveryVariations.create(delVar);
				                } catch (final UniqueConstrainedException uex) {
				                    ArrayList al;
				                    if (la_log != null)
				                    	la_log.write("UniqueConstrainedException");
				                    // Searches again with the variation's own key, date and origin
				                    // and updateRentQty false, as it was set above.
				                    al = pdDeliveryVariations
				                            .getDeliveryVariationsQtyForCompleteSettlement(
				                                    delVar.getDistributionPoint().getID(),
				                                    delVar.getProduct().getID(),
				                                    delVar.getSizeDefinition().getID(),
				                                    delVar.getFinishingMethod().getID(),
				                                    delVar.getDeliveryDate(),
				                                    delVar.getOrigin(),
				                                    delVar.isUpdateRentQty());
				                    // The found record is loaded and recomputed from the line,
				                    // then saved with storeInfo under a fresh timestamp and the
				                    // current user. If nothing is found, nothing is saved for this
				                    // line.
				                    if (al != null && !al.isEmpty()) {
				                    	delVar = new DeliveryVariations(
				                                (Long) al.get(0));
				                    	setDelVarFromInternetOrderLine(delVar, iorder, ioLine, true);
				                    	delVar.setReference(customerReference);
				                    	delVar
				                                .setTimestamp(new Timestamp(System
				                                        .currentTimeMillis()));
				                    	delVar
				                                .setSystemUserID(AppServer
				                                        .getCurrentSysUserID());
				                    	delVar.setAdjustmentReason(null);
				                    	delVar.setCauseNote(null);
				                    	delVar.setPackingNote(null);
				                    	delVar.setProcessed(false);
				                    	delVar.setReference(customerReference);
				                    	delVar.setUpdateRentQty(false);
				                        if (ioLine.getType() == 1){                        	
				                        	delVar.setStockCountQty(ioLine.getQuantity());
				                            delVar.setNormStockLevel(ioLine.getNormStockAmount() != null ? ioLine.getNormStockAmount().intValue() : 0);
				                            delVar.setStockCountDate(iorder.getDate());
				                        } else {
				                            delVar.setStockCountQty(0);
				                            delVar.setNormStockLevel(0);
				                            delVar.setStockCountDate(null);
				                        }
				                        if(la_log != null){
					                    	la_log.write("\t\tUpdate Delivery Variation for Department: "+iorder.getDistributionPoint().getDepartment().getNumber()+
					                    			" Product "+delVar.getProduct().getCode()+
					                    			" Size "+delVar.getSizeDefinition().getCode()+
					                    			" Finishing Method "+delVar.getFinishingMethod().getCode()+
					                    			"||" + delVar.getSoilCountSubType() + ", " + delVar.getNetQty() +
					                    			", " + delVar.getOrigin() + ", " + " Del Var id = " + delVar.getID() + " qty = " + delVar.getAmount());
					                    }
										if (ssAlwaysConsiderDelStopCPL == 2 
												&& pdTemporaryDeliveryStop.hasTemporaryDeliveryStop(delVar.getProduct().getID(),delVar.getSizeDefinition().getID(),delVar.getFinishingMethod().getID(),delVar.getDistributionPoint().getID(),delVar.getDeliveryDate()))
											delVar.setProcessed(true);
										else 
											delVar.setProcessed(false);
				                        pdDeliveryVariations.storeInfo(delVar);
				                    }
				                } catch (final Exception e){
				                	// On a deadlock, creation is retried up to five times with a
				                	// one-second pause before each try.
				                	if (e instanceof java.sql.SQLException && 
				                	    ((SQLException)e).getErrorCode() == ExceptionHandlerServer.DEADLOCK_DETECTED){
				                		boolean createOK = false;
				                		int times = 0;
				                		while (times < 5 && !createOK){
				                			try{
				                				Thread.sleep(1000);
				                			} catch (final Exception e2){};
				                			times ++;
				                			try {
				                				pdDeliveryVariations.create(delVar);
				                				createOK = true;
				                			} catch (final Exception e1){
				                			}
				                		}
				                		// After five failures: without a log, Android calls go on
				                		// and others rethrow; with a log, the failure is written
				                		// and the next line follows.
				                		if (!createOK){   // try to write on logfile if could not create after '5' times
					                		if (la_log == null){
					                			if (androidLA) {
											// don't stop if it is android call own application error handling
												} else {
													throw e;
												}
					                		} else {
					                			la_log.write(e,
		                                    "Delivery Variation is not created for IO ID = "
		                                            + iorder.getID()
		                                            + " and internet order line id= "
		                                            + ioLine.getID()
		                                            + " amount is not saved = "
		                                            + ioLine.getQuantity());
					                		}
				                		}
				                	}else{ 
					                	// Other errors follow the same log, skip or rethrow rule
					                	// without any retry.
					                	if (la_log == null) {
					                		if (androidLA) {
										// don't stop if it is android call own application error handling
											} else {
												throw e;
								}
					                	} else {
					                		la_log.write(e,
	                                    "Delivery Variation is not created for IO ID = "
	                                            + iorder.getID()
	                                            + " and internet order line id= "
	                                            + ioLine.getID()
	                                            + " amount is not saved = "
	                                            + ioLine.getQuantity());
					                	}
				                	}
				                }
							}
							// This runs for every non-null line, including those whose save was
							// only logged, so the count and the stored id also cover those lines.
							ioLine.setDeliveryVariationID(delVar.getID());
							noOfDelVars ++;
		                }
	                }
	                // Status 3 is what makes later runs skip this order. It is stamped now and
	                // linked to the possibly reset web user.
	                iorder.setStatus(3);
	                iorder.setConfirmationTimestamp(new Timestamp(System
	                        .currentTimeMillis()));
	                iorder.setWebUser(new WEBUser(webUserID));
	                try {
	                	pdInternetOrder.store(iorder);
	                } catch (final Exception exx){
	                	// On a deadlock, the store is retried up to five times with a
	                	// one-millisecond pause before each try, then logged, skipped or rethrown
	                	// by the same rules as above.
	                	if (exx instanceof java.sql.SQLException && 
	                	    ((SQLException)exx).getErrorCode() == ExceptionHandlerServer.DEADLOCK_DETECTED){
	                		boolean storeOK = false;
	                		int times = 0;
	                		while (times < 5 && !storeOK){
	                			try{
	                				Thread.sleep(1);
	                			} catch (final Exception e2){};
	                			times ++;
	                			try {
	                				pdInternetOrder.store(iorder);
	                				storeOK = true;
			                	} catch (final Exception e1){}
	                		}
	                		if (!storeOK){   // try to write on logfile if could not store after '5' times
		                		if (la_log == null){
		                			if (androidLA) {
								// don't stop if it is android call own application error handling
									} else {
										throw exx;

		                		}
		                		} else {
		                			la_log.write(exx,
		                            "InternetOrder is not updated, internetOrder with ID = "
		                                    + iorder.getID());
		                		}
	                		}
	                	}else{
			                	if (la_log == null) {
			                		if (androidLA) {
										// don't stop if it is android call own application error handling
											} else {
												throw exx;
									}
			                	} else {
			                		la_log.write(exx,
	                            "InternetOrder is not updated, internetOrder with ID = "
	                                    + iorder.getID());
			                	}
		                }
	                }
	                // The progress message and the log line use resource bundle labels for
	                // department, point, date and the number of variations.
	                if (proxyPL != null)
	                    proxyPL
	                            .setMessage(getResourceBundle().getString(
	                                    "Department")
	                                    + " "
	                                    + iorder.getDistributionPoint()
	                                            .getDepartment().getNumber()
	                                    + ", "
	                                    + getResourceBundle().getString(
	                                            "Consumption_Point")
	                                    + " "
	                                    + iorder.getDistributionPoint()
	                                            .getDistributionPointNumber()
	                                    + ", "
	                                    + getResourceBundle().getString("Date")
	                                    + " "
	                                    + ABSUtil.getDefaultDateFormat().format(
	                                            iorder.getDate())
	                                    + ", "
	                                    + noOfDelVars
	                                    + " "
	                                    + getResourceBundle()
	                                            .getString(
	                                                    "Delivery_Variations"));
	                if (la_log != null)
	                    la_log
	                            .write(getResourceBundle().getString("Department")
	                                    + " "
	                                    + iorder.getDistributionPoint()
	                                            .getDepartment().getNumber()
	                                    + ", "
	                                    + getResourceBundle().getString(
	                                            "Consumption_Point")
	                                    + " "
	                                    + iorder.getDistributionPoint()
	                                            .getDistributionPointNumber()
	                                    + ", "
	                                    + getResourceBundle().getString("Date")
	                                    + " "
	                                    + ABSUtil.getDefaultDateFormat().format(
	                                            iorder.getDate())
	                                    + ", "
	                                    + noOfDelVars
	                                    + " "
	                                    + getResourceBundle().getString(
	                                            "Delivery_Variations"));
	                if (proxyPL != null)
	                    proxyPL.incrementBar();
	            } //for iorder iterator
	            // Returns the processed list; after a handled failure, null is returned below.
	            return ordersToProcess;
	        } catch (final Exception ex) {
	            if (proxyPL != null)
	                proxyPL.setErrorMessage(ex.getMessage());
	            if (la_log != null)
	                la_log.write(ex.getMessage());
	            ExceptionHandlerServer.handle(ex, "", "", (proxyPL == null ? true
	                    : false), true);
	        } finally {
	            if (proxyPL != null)
	                proxyPL.endProcess(getSession());
	        }
	        return null;

	    }
	 
	    /**
	     * Chooses how the delivery date of an internet order's variations is found.
	     */
	    private Date calculateDeliveryDate(final LALogFile la_log,
	            final long customerID, final InternetOrder iorder,
	            final int deliveryDayDetermination, final Date orderDate)
	            throws ServerArchipelException {
	        Date deliveryDateVar;
	        // Determination 0 tries automatic determination for the order's department and point.
	        // If that throws, the error is logged and manual determination for the point is used
	        // instead.
	        if (deliveryDayDetermination == 0) {
	            try {
	                deliveryDateVar = pdStockCountScheduleDist
	                        .getDeliveryVarAutomaticalDetermination(customerID, 1,
	                                orderDate, iorder.getDistributionPoint()
	                                        .getDepartment().getID(), iorder
	                                        .getDistributionPoint().getID());
	            } catch (final Exception e) {
	                if (la_log != null)
	                    la_log.write(e, e.getMessage());
	                else
	                    ExceptionHandlerServer.handleWithLogOnly(e, "");
	                deliveryDateVar = pdStockCountScheduleDist
	                        .getDeliveryDateVarManualDetermination(iorder
	                                .getDistributionPoint(), orderDate);
	            }
	        } else
	            deliveryDateVar = pdStockCountScheduleDist
	                    .getDeliveryDateVarManualDetermination(iorder
	                            .getDistributionPoint(), orderDate);
	        return deliveryDateVar;
	    }
	    
	    /**
	     * Delegates to the HHTImportExport bean fetched from Main on each call.
	     */
	    public void importCountsFromHHt(final PlantProcess plantProcess) throws Exception {

	        final HHTImportExport hhtImportExport = Main.getBean(HHTImportExport.class);
	        hhtImportExport.importCountsFromHHt(plantProcess);

	    }
	    
	    public void processWebOrders(long customerID, long webUserID, ArrayList<WebOrder> webOrders) throws ServerArchipelException{
			// Creates delivery variations and writes no text log.
			processWebOrders(customerID, webUserID, webOrders, true, null, null);
		}
	    
    	/**
    	 * Applies deadline checks to web orders, optionally creates or merges one delivery
    	 * variation per active line, and writes a text summary when both a writer and a language
    	 * are given.
    	 */
    	public void processWebOrders(long customerID, long webUserID, ArrayList<WebOrder> webOrders
    			, boolean createDeliveryVariations, PrintWriter logpw, 
				Language language) throws ServerArchipelException{
    		ABSResourceBundle res = null;
    		if (language != null){
    			// The locale takes the first two characters of the language code in lower case and
    			// everything from index 3 on in upper case, so "en_gb" gives en and GB. A code
    			// shorter than three characters throws here.
    			Locale locale = new Locale(language.getCode().substring(0, 2).toLowerCase(), language.getCode().substring(3).toUpperCase());
    			res = (ABSResourceBundle) ABSResourceBundle.getBundle(("WebApplicationResources_Res"), locale); 
    		}				
			// Read with no fallback, so a failure stops the whole call.
			boolean ssAddORSToExistingPN = AppServer.getBooleanSettingValue("ADDORSTOEXISTINGPN");
			Customer customer = new Customer(customerID);
			pdCustomer.loadInfo(customer);
			int orderAppGraceTimeSetting = 0;
    		try {
    			// Falls back to a grace time of 0 when the setting cannot be read.
    			orderAppGraceTimeSetting = AppServer
                        .getIntSettingValue("ORDERAPPGRACETIME");
            } catch (final Exception e) {
            	orderAppGraceTimeSetting = 0;
            	ExceptionHandlerServer
                        .addToLog("Error when retrieving system setting ORDERAPPGRACETIME");
            }
			for (Iterator it = webOrders.iterator(); it.hasNext();){
				boolean insertHeaderForLog = true;//true until the log header is printed for this order
				WebOrder webOrder = (WebOrder)it.next();
				pdWebOrder.load(webOrder);
				// Lines are read by WEBORDER_ID only when the loaded order has none.
				if (webOrder.getWebOrderLines() == null || webOrder.getWebOrderLines().size() == 0){
					SelectionCriteria sc = new SelectionCriteria ();
				    sc.addCondition("WEBORDER_ID", 1, webOrder.getID(), 9);
				    webOrder.setWebOrderLines(pdWebOrderLine.getCollection(sc));		
				}
				Date today = new Date(System.currentTimeMillis());
				// The deadline is checked against today, the web user's plant and the grace time.
				// A missed order keeps its status and gets no log lines.
				if (!pdOrderDeadLine.checkDeadLine(webOrder.getDeliveryDate(),today, pdWEBUser
						.getWEBUserPlantID(webUserID), orderAppGraceTimeSetting)){
					//deadline not met
					//order will not be processed
					continue;
				}

				int noOfDelVars = 0;
				if (webOrder.getWebOrderLines() != null && webOrder.getWebOrderLines().size() > 0){
					Iterator webOrderLines = webOrder.getWebOrderLines().iterator();
					while (webOrderLines.hasNext()){
						WebOrderLine webOrderLine = (WebOrderLine)webOrderLines.next();
						// Lines with status -1 are skipped, so they get neither a variation nor a
						// log row.
						if (webOrderLine.getStatus() == -1){
							continue;
						}
						DeliveryVariations delVar = null;
						if (createDeliveryVariations){
							try{
								delVar = new DeliveryVariations();
								delVar.setProduct(webOrderLine.getProduct());
								delVar.setPackingNote(null);
								delVar.setCauseNote(null);
								delVar.setDeliveryDate(webOrder.getDeliveryDate());
								delVar.setOrigin(6);
								delVar.setAmount(webOrderLine.getQuantityOrdered());
								delVar.setFinishingMethod(webOrderLine.getFinishingMethod());
								// The variation is fixed only when the order's overrule flag is
								// "Y", in any case.
								delVar.setFixedAmount(webOrder.getOverruleDelStd().equalsIgnoreCase("Y"));
								delVar.setDistributionPoint(webOrderLine.getDistributionPoint());	
								delVar.setSizeDefinition(webOrderLine.getSizeDefinition());
								delVar.setReference(webOrder.getCustomerReference());
								delVar.setSystemUserID(getSession().getSysUserProfile().getID());
								delVar.setProcessed(false);
								delVar.setTimestamp(new Timestamp(System.currentTimeMillis()));
								delVar.setUpdateRentQty(false);
								delVar.setAdjustmentReason(null); 
								delVar.setEndDate(null);
								delVar.setSoilCountSubType(0);
								delVar.setDeliveryScheme(null);
								delVar.setWebOrderLine(webOrderLine);
								if (ssAddORSToExistingPN)
									delVar.setAddToExistingPN(true);
								// A positive id from getUnique means a matching variation exists,
								// so the ordered quantity is added to it: 4 stored plus 6 ordered
								// is saved as 10. An id of 0 or below leads to a new variation.
								long idDelV = pdDeliveryVariations.getUnique(delVar);
								delVar.setID(idDelV);
								if (idDelV > 0){
								    pdDeliveryVariations.load(delVar);
								    delVar.setAmount(delVar.getAmount()+webOrderLine.getQuantityOrdered());
								    pdDeliveryVariations.store(delVar);
								}
								else 
									pdDeliveryVariations.create(delVar);
								// Counted only when the create or store succeeded.
								noOfDelVars ++;
							}
							catch(Exception e){
								// A failure is handled per line, so the loop goes on with the next
								// line if the handler returns.
								ExceptionHandlerServer.handle(e);
							}
						}// end if create delvars
						
						// The line's point is replaced by a fresh one loaded with department info,
						// which the log rows below read.
						DistributionPoint distributionPoint = new DistributionPoint(webOrderLine.getDistributionPoint().getID());
						pdDistributionPoint.loadDepartmentInfo(distributionPoint);
						webOrderLine.setDistributionPoint(distributionPoint);
		 				//print line for logging
						if (logpw != null && res != null){
							// The header is printed once per order, before its first logged line.
							if (insertHeaderForLog){
								insertHeaderForLog = false;
								// Each value is left-padded to 35 minus the label's length, so a
								// 10-character label pads its value to 25 characters.
								logpw.println(res.getString("orscanning.mail.customer") +
										ABSUtil.LeftPad(String.valueOf(customer.getNumber()), 35 - res.getString("orscanning.mail.customer").length(), ' ')+
										"   "+customer.getName());
								logpw.println(res.getString("orscanning.mail.department") +
										ABSUtil.LeftPad(String.valueOf(webOrderLine.getDistributionPoint().getDepartment().getNumber()), 35 - res.getString("orscanning.mail.department").length(), ' ')+
										"   "+webOrderLine.getDistributionPoint().getDepartment().getDescription());
								logpw.println(res.getString("orscanning.mail.consumptionpoint") +
										ABSUtil.LeftPad(String.valueOf(webOrderLine.getDistributionPoint().getDistributionPointNumber()), 35 - res.getString("orscanning.mail.consumptionpoint").length(), ' ')+
										"   "+webOrderLine.getDistributionPoint().getDescription());
								logpw.println(res.getString("orscanning.mail.ordernumber")+ 
										ABSUtil.LeftPad(String.valueOf(webOrder.getWebOrderNumber()), 35 - res.getString("orscanning.mail.ordernumber").length(), ' ')+
										"   "+res.getString("orscanning.mail.deliverydate")+" "+webOrder.getDeliveryDate());
								logpw.println();
								logpw.println(ABSUtil.RightPad(res.getString("orscanning.mail.product"), 60 - res.getString("orscanning.mail.product").length(),' ')+
					                    ABSUtil.RightPad(res.getString("orscanning.mail.size"), 25-res.getString("orscanning.mail.size").length(), ' ')+
					                    ABSUtil.RightPad(res.getString("orscanning.mail.finmethod"), 25-res.getString("orscanning.mail.finmethod").length(), ' ')+
					                    ABSUtil.RightPad(res.getString("orscanning.mail.dip"), 60-res.getString("orscanning.mail.dip").length(), ' ')+
					                    res.getString("column.orscanning.quantity"));
								// Prints a separator row of 152 dashes under the column labels.
								logpw.println(ABSUtil.LeftPad("",152, '-'));
							}
							pdProduct.loadInfo(webOrderLine.getProduct());
							pdSizeDefinition.loadInfo(webOrderLine.getSizeDefinition());
							pdFinishingMethod.loadInfo(webOrderLine.getFinishingMethod());
			 				String prodCode = webOrderLine.getProduct().getCode();
			 				// The description falls back to the product code when there is no
			 				// description for the language, and to an empty string when both are
			 				// null.
			 				String prodDesc = (webOrderLine.getProduct().getDescription(language) != null ?
			 					webOrderLine.getProduct().getDescription(language).getDescription() : webOrderLine.getProduct().getCode());
			 				if (prodDesc == null)
			 					prodDesc = "";
			 				String product = prodCode+"  "+prodDesc;
			 				String sizeDesc = webOrderLine.getSizeDefinition().getCode();
			 				String fmDesc = webOrderLine.getFinishingMethod().getCode();
			 				String dipDesc = webOrderLine.getDistributionPoint().getDescription();
			 				logpw.println(ABSUtil.RightPad(product, 60 - res.getString("orscanning.mail.product").length(),' ')+
				                    ABSUtil.RightPad(sizeDesc, 25-res.getString("orscanning.mail.size").length(), ' ')+
				                    ABSUtil.RightPad(fmDesc, 25-res.getString("orscanning.mail.finmethod").length(), ' ')+
				                    ABSUtil.RightPad(dipDesc, 60-res.getString("orscanning.mail.dip").length(), ' ')+
				                    String.valueOf(webOrderLine.getQuantityOrdered()));
			 			}
					}
				}
				// An order moves to status 1 when it has lines and at least one variation was
				// written, or when variation creation was turned off.
				if (webOrder.getWebOrderLines() != null && (noOfDelVars != 0 || !createDeliveryVariations)){
					webOrder.setStatus(1);
					webOrder.setWebUser(new WEBUser(webUserID));
					webOrder.setSystemUserID(getSession().getSysUserProfile().getID());
					pdWebOrder.storeInfo(webOrder);
				}
			}//for weborders
		}
    	
    	/**
    	 * Runs once per order, so two orders for the same point produce two calls. The first
    	 * failure ends the loop and goes to the handler.
    	 */
    	public void emailFutureDeliveryQty(ArrayList<InternetOrder> internetOrders) throws ServerArchipelException {
            try {
	            for (InternetOrder io : internetOrders) {
	            	pdInternetOrder.emailFutureDeliveryQty(io.getDistributionPoint().getID());
				}
			} catch (Exception e) {
			    ExceptionHandlerServer.handle(e);
			}
    	}
		
		public void updateOrdersPendingRequest(long plantID, String actualRemark, Date selectedDate) throws ServerArchipelException {
			// Calls the insert step and then the update step with the same plant, remark and date.
			pdStockCountSchedule.updateOrdersPendingRequestInsertInternetOrders(plantID, actualRemark, selectedDate);
			pdStockCountSchedule.updateOrdersPendingRequestUpdateInternetOrders(plantID, actualRemark, selectedDate);
		}
		
		/**
		 * skips the given orders, then processes them grouped per customer
		 * @param internetOrderIDs
		 * @throws ServerArchipelException 
		 */
		public void skipOrders(ArrayList<Long> internetOrderIDs) throws ServerArchipelException {
			// Marks the orders as skipped in the data layer before any of them is loaded.
			pdInternetOrder.skipOrders(internetOrderIDs);

			// Only ids above 0 are loaded. A failed load is logged and yields null, and the loaded
			// orders are grouped by the customer of their point's department.
			final Map<Long, List<InternetOrder>> ios = internetOrderIDs.stream().filter(p -> p>0).map(p -> {
					try {
						return genericLoad(p, InternetOrder.class);
					} catch (ServerArchipelException e) {
						ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
					}
					return null;
				}).collect(Collectors.groupingBy(p -> p.getDistributionPoint().getDepartment().getCustomer().getID()));
			
			for (Map.Entry<Long, List<InternetOrder>> io : ios.entrySet()) {
				ArrayList<InternetOrder> val = (ArrayList<InternetOrder>) io.getValue();
				// Each group is handled with no callback, reference or log, web user -1 and no
				// delete. Passing the group as notProcessedOrders skips the database query and the
				// NoDataFoundException, and orders already at status 3 are passed over in the
				// loop.
				processInternetOrdersWithTrans(null, io.getKey(), 
						null, -1, false, null, null, val);
			}
		}
	}
