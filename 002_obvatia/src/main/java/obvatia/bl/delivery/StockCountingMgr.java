/*
 * Stock-count and ordering manager that passes requests for scheduled counts, internet orders, web
 * orders and customer inventory counts to data-access objects and to stockCountingService. Most
 * public methods convert long dates to java.sql.Date with ABSUtil and delegate to one call. A few
 * do real work: they resolve a web user with no departments to -1, meaning all departments. They
 * also advance order and line statuses before processing, validate schedule conflicts per day, and
 * build a Perl command line for a mobile device export. Several methods call Transaction.commit
 * partway through, so that earlier steps are committed before the later processing starts.
 */
package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.bl.IPOChild;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerInventoryCount;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentStockForWeb;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.WebOrder;
import obvatia.bl.product.WebOrderLine;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomerInventoryCount;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDWEBUser;
import obvatia.dal.delivery.IPDInternetOrder;
import obvatia.dal.delivery.IPDStockCountSchedule;
import obvatia.dal.delivery.IPDStockCountScheduleDist;
import obvatia.dal.garment.IPDMobileDevice;
import obvatia.dal.product.IPDWebOrder;
import obvatia.dal.product.IPDWebOrderLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProcessExecuter;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class StockCountingMgr extends GenericManager implements IStockCountingMgr {

	/**
	 * Data-access objects that the delegating methods call; no method in this class assigns them,
	 * and being transient they are left out of any serialized form of the manager.
	 */
	private transient IPDStockCountSchedule pdStockCountSchedule;
	private transient IPDStockCountScheduleDist pdStockCountScheduleDist;
	private transient IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private transient IPDDistributionPoint pdDistributionPoint;
	private transient IPDInternetOrder pdInternetOrder;
	private transient IPDWEBUser pdWEBUser;
	private transient IPDDepartment pdDepartment;
	private transient IPDWebOrder pdWebOrder;
	private transient IPDWebOrderLine pdWebOrderLine;
	private transient IPDCustomerInventoryCount pdCustomerInventoryCount;
	private transient IPDMobileDevice pdMobileDevice;
	
	
	
	public void exportFixedInfoToHHT(CallbackObject progress
			,long customerID) throws ServerArchipelException {
		// The export bean is looked up on every call, not held in a field, and both arguments are
		// passed through unchanged.
		HHTImportExport hhtImportExport = Main.getBean(HHTImportExport.class);
		hhtImportExport.exportFixedInfoToHHT(progress, customerID);
	}
	
	public void exportStockCountScheduleToHHT(CallbackObject progress
			,long customerID, String minStockCountSchedule,  String maxStockCountSchedule) throws ServerArchipelException {
		// The minimum and maximum schedule strings go to the export bean as given, with no parsing
		// or range check here.
		HHTImportExport hhtImportExport = Main.getBean(HHTImportExport.class);
		hhtImportExport.exportStockCountScheduleToHHT(progress, customerID, minStockCountSchedule, maxStockCountSchedule);
	}
	
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public void importFromHHT(CallbackObject progress) throws ServerArchipelException {
		// Progress messages, the start of the process and its end all go through this proxy, so
		// the caller's CallbackObject sees each log line as a message.
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		FileReader fileReader = null;
		BufferedReader bufferedReader = null;
		
		try{
			
			proxyPL.startProcess();
			String line = null;
			
			// The log file is looked for under the log folder in a "processes" subfolder; mkdir
			// creates only that last level, so the log folder itself must already exist.
			String path = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "processes";
			File dir = new File(path);
			if(!dir.isDirectory()){
				boolean createOK = dir.mkdir();
				if(!createOK){
					throw new Exception("Directory could not be created.");	
				}
				
			}
			path = dir.getPath();
			
			// The file name combines the log name of process 14, an underscore, the first eight
			// characters of the current timestamp string and ".log", so only today's log file is
			// read.
			String fileName = path + File.separatorChar + new obvatia.bl.applicationaccess.Process(14L).getLogFileName() + "_" + ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())).substring(0,8) + ".log";
			File logFile = new File(fileName);

			fileReader = new FileReader(logFile);
			bufferedReader = new BufferedReader(fileReader);

			// Each line of the log is forwarded as one progress message; nothing is parsed or
			// imported from its content.
			while((line = bufferedReader.readLine()) != null){
				proxyPL.setMessage(line);
			}
		}
		catch(ProcessCancelledException cex1){
			// On cancellation the method returns quietly; the finally block still ends the process
			// and closes the readers.
			return;
		}
		catch(FileNotFoundException fnfex1){
			//Do nothing
		}
		catch(Exception ex1){
			// Any other failure is passed to the server exception handler and not rethrown, so the
			// caller never receives it.
			ExceptionHandlerServer.handle(ex1);
			return;
		}
		finally{
			// endProcess runs on every path, including the early returns, so the caller's progress
			// dialog is always closed.
			proxyPL.endProcess(getSession());
			try{
				if(bufferedReader != null) bufferedReader.close();
				if(fileReader != null) fileReader.close();
			}
			catch(IOException ex2){
				ExceptionHandlerServer.handle(ex2);
			}
		}
		
	}
	
	public ArrayList<WebOrder> getAllWebOrdersMinInfoForCustomerAndDate(long customerId, long deliveryDateL) throws ServerArchipelException {
		// The caller's long delivery date is converted to a java.sql.Date before the query.
		Date deliveryDate = ABSUtil.fromLongToDate(deliveryDateL);
		return this.pdWebOrder.getAllWebOrdersMinInfoForCustomerAndDate(customerId, deliveryDate);
	}
	
	public ArrayList<Department> getAllWebOrderDepartmentsMinInfoForWeb(long customerId, long webUserId, long deliveryDateL) throws ServerArchipelException {
		Date deliveryDate = ABSUtil.fromLongToDate(deliveryDateL);
		return this.pdWebOrder.getAllWebOrderDepartmentsMinInfoForWeb(customerId, webUserId, deliveryDate);
	}
	
	public ArrayList<Day> getCountingDaysForDistribPoint(long distribPointID) throws ServerArchipelException {		
		// Returns the days on which the given distribution point is counted;
		// getAllInternetOrders(ArrayList...) uses it to fill department delivery days.
		return this.pdStockCountScheduleDist.getCountingDaysForDistribuionPoint(distribPointID);
	}
	
	public boolean isDistribuionPointAlreadyScheduled(long customerID, long stockCountScheduleID, long distribPointID, long dayID) throws ServerArchipelException {
		return this.pdStockCountSchedule.isDistribuionPointAlreadyScheduled(customerID, stockCountScheduleID, distribPointID, dayID);
	}
	
	public ArrayList getAllSchedulesForCustomerForDay(long customerID, long dayID, int replenishmentType) throws ServerArchipelException {
		return this.pdStockCountSchedule.getAllSchedulesForCustomerForDay(customerID, dayID, replenishmentType);
	}
	
	public ArrayList<StockCountSchedule> getAllStockCountSchedulePerCustomerForWeb(long customerID) throws ServerArchipelException {		
		return this.pdStockCountSchedule.getAllStockCountSchedulePerCustomerForWeb(customerID);
	}
	
	/**
	 * Stores the given order object as it is, with no status change or validation in this method.
	 */
	@AbsTransactional(doCommit = true)
	public void updateInternetOrder(InternetOrder obj) throws ServerArchipelException {
		this.pdInternetOrder.store(obj);
	}

	public PersistentObject getDetailInternetOrder(long id) throws ServerArchipelException {
		// An id of zero or less gives a new, unloaded order, which usually has no lines, so it is
		// returned without min-stock values.
		InternetOrder iorder = new InternetOrder( id );
		if( id > 0 ) {
			this.pdInternetOrder.load( iorder );
		}
		// Each line gets its minimum stock from the norm amount for the order's distribution
		// point, product, size, finishing method and the weekday of the order date, so every line
		// must carry all four of these references.
		if( iorder.getInternetOrderLines() != null && iorder.getInternetOrderLines().size() > 0 ){
			Iterator it = iorder.getInternetOrderLines().iterator();

			while( it.hasNext() ){
				InternetOrderLine ioLine = (InternetOrderLine) it.next();

				//set minimum stock
				ioLine.setMinStock( this.pdProductListPerDistributionPoint.getNormStockAmount(iorder.getDistributionPoint().getID()
						,ioLine.getProduct().getID()
						,ioLine.getSizeDefinition().getID()
						,ioLine.getFinishingMethod().getID()
						,ABSUtil.getABSDayOfWeek(iorder.getDate())
				));
			}//while

			// Both branches return the same order object; the lines are changed in place.
			return iorder;
		}
		else{
			return iorder;
		}
	}

	public ArrayList<InternetOrder> getAllInternetOrders( long lDate, long customerID,
		long fromDepartmentNo, long toDepartmentNo, boolean stockLines, boolean orderLines
		,long languageID1, long languageID2, boolean blank, long webUserID, boolean calculateTotals
		,boolean forReport, long reportRunID ) throws ServerArchipelException{

		// Single-date variant: the same date is used as both ends of the report query further
		// down.
		Date date = ABSUtil.fromLongToDate(lDate);
		
		//check if the webuser has any department assigned
		if(webUserID != -1){
			ArrayList result = this.pdWEBUser.getAllDepartmentsForWEBUserAndCustomer(webUserID, customerID);
			if(result == null || result.size() == 0){
				webUserID = -1; //it'means all departments
			}
		}
		
		// When blank is set, orders are generated first for the one date with schedule -1 and the
		// given languages, so the query below finds them.
		if(blank){
			ArrayList<Date> dates = new ArrayList<Date>();
			dates.add(date);
			
			this.stockCountingService.generateInternetOrders(dates, customerID, -1, languageID1, languageID2, webUserID);
		}

		//get all orders created for an specified date and customer
		ArrayList<InternetOrder> collection = null;
		
		// Normal calls read the detail collection, with totals if asked; report calls use the
		// report query with date as both start and end.
		if(!forReport){
			collection = this.pdInternetOrder.getDetailCollection(date, customerID, fromDepartmentNo, toDepartmentNo, blank, stockLines, orderLines, webUserID, calculateTotals, reportRunID );	
		}
		else{
			collection = this.pdInternetOrder.getDetailCollectionForReport(date, date, customerID, fromDepartmentNo, toDepartmentNo, blank, stockLines, orderLines, webUserID, reportRunID);
		}
		
		return collection;
	}
	
	public long generateInternetOrder( long custNumber, long depNumber, long dpNumber, long counDate ) throws ServerArchipelException{
		Date date = ABSUtil.fromLongToDate(counDate);
		return this.stockCountingService.generateInternetOrder(custNumber, depNumber, dpNumber, date);
	}

	/**
	 * Range variant: dates must hold at least one entry, and its first and last entries are taken
	 * as the lower and upper bounds, so they are expected in ascending order.
	 */
	public ArrayList<InternetOrder> getAllInternetOrders( ArrayList<Long> dates, long customerID
		,long fromDepartmentNo, long toDepartmentNo, boolean stockLines, boolean orderLines
		 ,long languageID1, long languageID2, boolean blank, long webUserID
		 ,boolean forReport, long reportRunID ) throws ServerArchipelException{

		//check if the webuser has any department assigned
		if(webUserID != -1){
			// Same widening as in the single-date variant: a web user without departments for this
			// customer becomes -1, meaning all departments.
			ArrayList<Department> result = this.pdWEBUser.getAllDepartmentsForWEBUserAndCustomer(webUserID, customerID);
			if(result == null || result.size() == 0){
				webUserID = -1; //it'means all departments
			}
		}
		
		// Every long date is converted before generation, so orders are generated for each listed
		// date, limited to the department range and report run.
		if(blank){
			Iterator<Long> it = dates.iterator();
			Long longDate = null;
			Date date = null;
			ArrayList<Date> javaDates = new ArrayList<Date>();
			while(it.hasNext()){
				longDate = it.next();
				date = ABSUtil.fromLongToDate(longDate);
				javaDates.add(date);
			}
			
			this.stockCountingService.generateInternetOrders(javaDates, customerID, -1, languageID1, languageID2, webUserID, fromDepartmentNo,toDepartmentNo, reportRunID);
		}

		Date minDate = ABSUtil.fromLongToDate(dates.get(0));
		Date maxDate = ABSUtil.fromLongToDate(dates.get(dates.size()-1));

		//get all the orders for a date range
		ArrayList<InternetOrder> collection = null;
		if(!forReport){
			collection = this.pdInternetOrder.getDetailCollection(minDate, maxDate, customerID, fromDepartmentNo, toDepartmentNo, blank, stockLines, orderLines, webUserID, false, reportRunID);
			
			// A null result from the query is replaced by an empty list, so callers never get null
			// from this branch.
			if(collection == null){
				collection = new ArrayList<InternetOrder>();
			}
			
			ArrayList<Day> days = null;
			long prevID = -1;
			Iterator<InternetOrder> it = collection.iterator();
			while(it.hasNext()){
				 InternetOrder io = it.next();
				 // Counting days are fetched again only when the department ID differs from the
				 // previous order's. Consecutive orders of one department therefore share the days
				 // read for the first order's distribution point. Example: orders for department 7
				 // at points 20 and 21 both get point 20's days.
				 if(prevID != io.getDistributionPoint().getDepartment().getID()){
					days = getCountingDaysForDistribPoint(io.getDistributionPoint().getID());
					prevID = io.getDistributionPoint().getDepartment().getID();
				 }
				 io.getDistributionPoint().getDepartment().setAllDeliveryDays(days);
			}
			// Only this non-report branch sorts the result with ComparatorInternetOrderLines;
			// report results keep the query order.
			Collections.sort(collection, new ComparatorInternetOrderLines());
			
			return collection;
		}
		else{
			// The report branch fills delivery days the same way but leaves the order as the
			// report query returned it.
			collection = this.pdInternetOrder.getDetailCollectionForReport(minDate, maxDate, customerID, fromDepartmentNo, toDepartmentNo, blank, stockLines, orderLines, webUserID, reportRunID);
			if(collection == null){
				collection = new ArrayList<InternetOrder>();
			}
			
			ArrayList<Day> days = null;
			long prevID = -1;
			Iterator<InternetOrder> it = collection.iterator();
			while(it.hasNext()){
				 InternetOrder io = it.next();
				 if(prevID != io.getDistributionPoint().getDepartment().getID()){
					days = getCountingDaysForDistribPoint(io.getDistributionPoint().getID());
					prevID = io.getDistributionPoint().getDepartment().getID();
				 }
				 io.getDistributionPoint().getDepartment().setAllDeliveryDays(days);
			}
			
			return collection;
		}
	}

	
	@AbsTransactional(doCommit=true)
	public ArrayList<InternetOrder> generateAndProcessInternetOrders(long ldate, long scID, long customerLanguageID, long plantLanguageID,  CallbackObject progress, long customerID, String reference, long webUserID, ArrayList<InternetOrder> notProcessedOrders) throws ServerArchipelException{
		// Obsolete data for the customer is deleted and committed before anything else, so the
		// deletion holds even if later processing fails.
		this.pdInternetOrder.deleteObsoleteData(customerID);
		Transaction.commit();
		ArrayList orders = null;
		// With no list from the caller the orders are rebuilt from the date and schedule;
		// otherwise the caller's list is processed as given.
		if(notProcessedOrders == null){
			orders = this.stockCountingService.getAllInternetOrders(ldate, customerID, scID, customerLanguageID, plantLanguageID, webUserID);
			
		}
		else{
			orders = notProcessedOrders;
		}
		
		// The status advance runs only when the caller passed no orders or an empty list. An empty
		// list leaves orders empty, so the loop then does nothing.
		if(notProcessedOrders == null || notProcessedOrders.size() == 0){
			boolean mustCommit = false;
			if(orders != null){
				Iterator it = orders.iterator();
				InternetOrder io = null;
				InternetOrderLine ioline = null;
				Iterator itOrderLines = null;
				
				while(it.hasNext()){
					io = (InternetOrder) it.next();
					// Orders in status 1 are reloaded and set to status 2. Lines in status -1 get
					// quantity 0 and status 0. Example: a line with status -1 and quantity 5
					// becomes status 0, quantity 0.
					if(io.getStatus() == 1){
						this.pdInternetOrder.load(io);
						io.setStatus(2);
						if(io.getInternetOrderLines() != null && io.getInternetOrderLines().size() > 0){
							itOrderLines = io.getInternetOrderLines().iterator();
							while(itOrderLines.hasNext()){
								ioline = (InternetOrderLine) itOrderLines.next();
								if(ioline.getStatus() == -1 ){
									ioline.setQuantity(0);
									ioline.setStatus(0);
								}
							}
							// Only orders that have lines are stored; an order without lines is
							// set to status 2 in memory only.
							mustCommit = true;
							this.pdInternetOrder.store(io);
						}
					}
				}
				// The status changes are committed before processInternetOrdersWithTrans runs, so
				// it sees the stored statuses.
				if(mustCommit) Transaction.commit();//commit this and then process the orders
			}
		}		
		
		// Processing gets the collected orders, deleteFirst false and no dialog code or date.
		return this.stockCountingService.processInternetOrdersWithTrans(progress, customerID, reference, webUserID, false, null, null, orders);
	}
	
	public ArrayList<InternetOrder> processInternetOrders(CallbackObject pl, long customerID, String reference,long webUserID, boolean deleteFirst, String dialogCode, long date) throws ServerArchipelException{
		// Processing works on the orders for the converted date and is committed before any email
		// is sent.
		ArrayList<InternetOrder> all = this.stockCountingService.processInternetOrdersWithTrans(pl, customerID, reference, webUserID, deleteFirst, dialogCode, null, null, ABSUtil.fromLongToDate(date));
		Transaction.commit();
		
		// Future-delivery quantities are emailed only when the database code equals the ECL
		// customer code, ignoring case.
		boolean isECL = CustomerCode.ECL.getCode().equalsIgnoreCase(AppServer.getInstance().getDatabaseCode());
		if(isECL){
			this.stockCountingService.emailFutureDeliveryQty(all);
		}
		return all;
	}
	
	@AbsTransactional(doCommit = true)
	public ArrayList processWebOrders(long customerID, long webUserID, ArrayList ordersToProcess) throws ServerArchipelException{
		try{
			this.stockCountingService.processWebOrders(customerID, webUserID, ordersToProcess);
		}
		catch(Exception ex){
			// On any failure the exception is handled and null is returned instead of the list; on
			// success the caller's own list comes back.
			ordersToProcess = null;
			ExceptionHandlerServer.handle(ex);
		}
		return ordersToProcess;
	}
	
	public ArrayList getNotProcessedForCustomer(long customerID, long webUserID, boolean newWeb) throws ServerArchipelException{
		// Same web-user widening as in getAllInternetOrders: no departments for the customer means
		// -1, all departments.
		if(webUserID != -1){
			ArrayList result = this.pdWEBUser.getAllDepartmentsForWEBUserAndCustomer(webUserID, customerID);
			if(result == null || result.size() == 0){
				webUserID = -1; //it'means all departments
			}
		}
		
		return this.pdInternetOrder.getNotProcessedForCustomer(customerID, webUserID, newWeb);
	}
	
	public ArrayList<InternetOrder> getConfirmedOrders(long customerID, int status) throws ServerArchipelException{
		return this.pdInternetOrder.getConfirmedOrders(customerID, status);
	}
	
	@AbsTransactional(doCommit = true)
	public ArrayList<InternetOrder> getAllInternetOrders(long ldate, long customerID, long stockCountScheduleID, long languageID1
			, long languageID2, long webUserID) throws ServerArchipelException{
		return this.stockCountingService.getAllInternetOrders(ldate, customerID, stockCountScheduleID, languageID1, languageID2, webUserID);
	}
	
	public ArrayList<Department> getAllDepartmentsForInternetOrderDate(long customerId, long webUserId, long countDateL) throws ServerArchipelException {
		Date countDate = ABSUtil.fromLongToDate(countDateL);
		return this.pdInternetOrder.getAllDepartmentsForInternetOrderDate(customerId, webUserId, countDate);	
	}

	public ArrayList<StockCountOrder> getExpectedStockCountOrders( long ldate ) throws ServerArchipelException{
		Date date = ABSUtil.fromLongToDate(ldate);
		return this.pdStockCountSchedule.getExpectedStockCountOrders(date);
	}
	
	public ArrayList<StockCountOrder> getReceivedAndNotExpectedStockCountOrders( long ldate, boolean onlyReceived ) throws ServerArchipelException{
		Date date = ABSUtil.fromLongToDate(ldate);
		return this.pdStockCountSchedule.getReceivedAndNotExpectedStockCountOrders(date, onlyReceived);
	}
	
	public ArrayList<StockCountOrder> getReceivedWrongDay( long ldate ) throws ServerArchipelException{
		Date date = ABSUtil.fromLongToDate(ldate);
		return this.pdStockCountSchedule.getReceivedWrongDay(date);
	}
	
	public PersistentObject getStockCountOrderDetails( long internetOrderId ) throws ServerArchipelException{
		// The order is loaded first, then its line reference details, and its date is then used to
		// find the matching stock-count order.
		InternetOrder io = new InternetOrder(internetOrderId);
		this.pdInternetOrder.load(io);
		
		this.pdInternetOrder.loadInternetOrderLineReferenceDetails(io);
		
		StockCountOrder po = this.pdStockCountSchedule.getStockCountOrderDetails(internetOrderId, io.getDate());
		// When no stock-count order matches, one is built from the internet order's customer,
		// department and distribution point, with status 0, no mobile device info and no packing
		// on count day.
		if( po == null ) {
			po = new StockCountOrder(io.getID());
			
			po.setCustomerID( io.getDistributionPoint().getDepartment().getCustomer().getID() );
			po.setCustomerName( io.getDistributionPoint().getDepartment().getCustomer().getName() );
			po.setCustomerNumber( io.getDistributionPoint().getDepartment().getCustomer().getNumber() );
			
			po.setDepartmentDescription( io.getDistributionPoint().getDepartment().getDescription() );
			po.setDepartmentNumber( io.getDistributionPoint().getDepartment().getNumber() );
			
			po.setDpointDescription( io.getDistributionPoint().getDescription() );
			po.setDpointID( io.getDistributionPoint().getID() );
			po.setDpointNumber( io.getDistributionPoint().getDistributionPointNumber() );
			
			po.setMobileDeviceInfo( null );
			
			po.setPackOnCountDay(false);
			
			po.setStatus(0);
			
			po.setSystemUserID( io.getSystemUserID() );
			
			// Both time and timestamp take the internet order's timestamp.
			po.setTime( io.getTimestamp() );
			
			po.setTimestamp( io.getTimestamp() );
		}
		
		// The loaded internet order is attached in both cases, so the result always carries its
		// order and lines.
		po.setInternetOrder(io);
		
		return po;
	}
	
	public void exportStockCountScheduleToEasyMobiDik(CallbackObject progress
			,long customerID, String minStockCountSchedule, String maxStockCountSchedule, long lcountDate) throws ServerArchipelException {
		Date countDate = ABSUtil.fromLongToDate(lcountDate);
		// The count date is converted here; the schedule range strings pass through unchanged.
		EasyMobiDikImportExport easyMobiDik = Main.getBean(EasyMobiDikImportExport.class);
		easyMobiDik.exportStockCountScheduleToEasyMobiDik(progress, customerID, minStockCountSchedule, maxStockCountSchedule, countDate);
	}
	
	public boolean isDistribuionPointCounted(long distribPointID) throws ServerArchipelException {		
		return this.pdStockCountScheduleDist.isDistribuionPointCounted(distribPointID);
	}

	public ArrayList<StockCountScheduleWeb> getAllSchedulesForCustomer(long customerID, long langID, long webUserID ) throws ServerArchipelException {
		return this.pdStockCountSchedule.getAllSchedulesForCustomer(customerID, langID, webUserID);
	}
	
	@AbsTransactional(doCommit = true)
	public void deleteNotProcessedForCustomer(long customerID, long scheduleID, long webUserID, long countDate) throws ServerArchipelException {
		this.pdInternetOrder.deleteNotProcessedForCustomer(customerID, scheduleID, webUserID, ABSUtil.fromLongToDate(countDate));
	}
	
	@AbsTransactional(doCommit = true)
	public String deleteNotConfirmedForCustomer(long customerID, long countDate, boolean deleteOrders, boolean futuredate, long scheduleID, long webUserID) throws ServerArchipelException {
		return this.pdInternetOrder.deleteNotConfirmedForCustomer(customerID, ABSUtil.fromLongToDate(countDate), deleteOrders, futuredate,scheduleID, webUserID);
	}

	@AbsTransactional(doCommit = true)
	public ArrayList<DepartmentStockForWeb> generateInternetOrdersAndGetDepartments(long customerID, long stockCountScheduleID, long countdate, long webUserID, long language1, long language2) throws ServerArchipelException {
		// Here the web-user check uses an existence query, not the department list; a user with no
		// departments still becomes -1.
		if(webUserID != -1){
			if(!this.pdWEBUser.existsDepartmentsForWEBUserAndCustomer(webUserID, customerID)){
				webUserID = -1; //it'means all departments
			}
		}
		
		ArrayList<Date> dates = new ArrayList<Date>();
		Date dateForCount = ABSUtil.fromLongToDate(countdate);
		dates.add(dateForCount);
		
		// Orders are generated for the single count date and the given schedule before the
		// distribution points are read, so the list reflects the new orders.
		this.stockCountingService.generateInternetOrders(dates, customerID, stockCountScheduleID, language1, language2, webUserID);
		
		ArrayList<DepartmentStockForWeb> departmentsStockForWeb = this.pdDistributionPoint.getDistribPointsForWebStockCount(stockCountScheduleID, customerID, webUserID, dateForCount);
		
		// The setting is read for the plant of the session's current business unit. Only when it
		// is true does each entry get the ordering deadline for its distribution point on that
		// weekday.
		boolean isShowCountDeadlinesToCust = AppServer.getInstance().getBooleanSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "SHOWCOUNTDEADLINESTOCUST");
		if(isShowCountDeadlinesToCust){
			for(DepartmentStockForWeb dep : departmentsStockForWeb){
				dep.setOrderingDeadlineTime(this.pdInternetOrder.getOrderingDeadlineTimeForInternetOrder(customerID, ABSUtil.getABSDayOfWeek(dateForCount), dep.getDistributionPointID()));
			}
			// Both branches return the same list; only the deadline times differ.
			return departmentsStockForWeb;
		}
		else{
			return departmentsStockForWeb;
		}
		
		
	}

	public InternetOrder getInternetOrderForDistributionPoint(long date, long customerID, long departmentID, long distributionID, String tom, int deliveryDayDetermination)  throws ServerArchipelException {
		// tom and deliveryDayDetermination are passed through unchanged.
		return this.pdInternetOrder.getInternetOrderForDistributionPoint(ABSUtil.fromLongToDate(date), customerID, departmentID, distributionID, tom, deliveryDayDetermination);
	}
	
	@AbsTransactional(doCommit = true)
	public void clearCountsForDepartment(long customerID, long departmentID, long distributionID, long countDate) throws ServerArchipelException {
		this.pdInternetOrder.clearCountsForDepartment(customerID, departmentID, distributionID, ABSUtil.fromLongToDate(countDate));
	}

	@AbsTransactional(doCommit = true)
	public void revokeConfirmationPerInternetOrders(ArrayList<InternetOrder> orders) throws ServerArchipelException {
		this.pdInternetOrder.revokeConfirmationPerInternetOrders(orders);
	}
	
	@AbsTransactional(doCommit = true)
	public ArrayList<WebOrder> revokeConfirmationPerWebOrders(ArrayList<WebOrder> orders, long webUserID) throws ServerArchipelException {
		return this.pdWebOrder.revokeConfirmationPerWebOrders(orders, webUserID);
	}
	
	
	@AbsTransactional (doCommit = true) 
	public void updateInternetOrdersForWeb(InternetOrder inetOrder) throws ServerArchipelException {
		this.pdInternetOrder.updateInternetOrdersForWeb(inetOrder);
	}
	
	
	public ArrayList getAllWebOrders(long customerID, long webUserLanguageID, int status, long webPlantID) throws ServerArchipelException {
		return this.pdWebOrder.getAllWebOrders(customerID, webUserLanguageID, status, webPlantID);
	}
	
	public ArrayList<WebOrder> getAllWebOrdersForOrderByDatePage(long customerID, long webUserLanguageID, long webUserPlantID) throws ServerArchipelException {
		return this.pdWebOrder.getAllWebOrdersForOrderByDatePage(customerID, webUserLanguageID, webUserPlantID);
	}
	
	public ArrayList<DepartmentStockForWeb> getDepartmentsForWebOrderByDate(long customerID, long webUserID, long webOrderID, int webOrderStatus) throws ServerArchipelException {
		return this.pdDepartment.getDepartmentsForWebOrderByDate(customerID, webUserID, webOrderID, webOrderStatus);
	}
	
	public long getNextIDForWebOrder(long buID) throws ServerArchipelException {
		return this.pdWebOrder.getNextIDForWebOrder(buID);
	}
	
	public long getWebOrderIDForDeliveryDate(long customerID, long webUSerID, long deliveryDate) throws ServerArchipelException {
		return this.pdWebOrder.getWebOrderIDForDeliveryDate(customerID, webUSerID, ABSUtil.fromLongToDate(deliveryDate));
	}
	
	@AbsTransactional(doCommit = true)
	public ArrayList<WebOrderLine> getAllWebOrdersLinesForDistributionPoint(long customerID, long distributionID, long workOrderID, String tom, long deliveryDate, long webUserID, long langID, boolean createLines, boolean isCustomerDeliveryDate) throws ServerArchipelException {
		// With createLines set, missing web order lines are created first, so the read that
		// follows returns both existing and new lines.
		if(createLines){
			this.pdWebOrder.createWebOrdersLinesForDistributionPoint(customerID, distributionID, workOrderID, tom, ABSUtil.fromLongToDate(deliveryDate), webUserID, isCustomerDeliveryDate); //Create Order Lines for WebOrders not created yet
		}
		return this.pdWebOrderLine.getWebOrdersLinesForDistributionPoint(customerID, distributionID, workOrderID, ABSUtil.fromLongToDate(deliveryDate), langID, webUserID, isCustomerDeliveryDate);
	}
	
	@AbsTransactional(doCommit = true)
	public void updateWebOrdersByDate(ArrayList<WebOrderLine> webOrders ) throws ServerArchipelException {
		// A null or empty list does nothing. Otherwise all quantities are updated, then the header
		// is updated from the first line's web order and web user, with null date and reference.
		if(webOrders != null && webOrders.size() != 0){
			this.pdWebOrderLine.updateWebOrderQuantity(webOrders);
			// Only the first line supplies the order and user IDs, so every line in the list is
			// expected to belong to the same web order and user.
			WebOrderLine line = webOrders.get(0);
			this.pdWebOrder.updateInfoForWebOrder(line.getWebOrder().getID(), line.getWebUser().getID(), null, null);
		}
	}
	
	@AbsTransactional(doCommit = true)
	public void updateInfoForWebOrder(long webOrderID, long webUserID, long date, String reference) throws ServerArchipelException {
		this.pdWebOrder.updateInfoForWebOrder(webOrderID, webUserID, ABSUtil.fromLongToDate(date), reference);
	}
	
	@AbsTransactional(doCommit = true)
	public WebOrder createWebOrder(WebOrder order) throws ServerArchipelException{
		return this.pdWebOrder.createWebOrder(order);
	}
	
	public long getNextCountDateForCustomer( long customerID, int replenismentType ) throws ServerArchipelException{
		// The schedule's next count date is returned as a long through ABSUtil.fromDateToLong.
		return ABSUtil.fromDateToLong( this.pdStockCountSchedule.getNextCountDateForCustomer(customerID, replenismentType) );
	}

	public ArrayList<Long> getLast6BagTagsDatesForCustomer(long customerID, long countDate) throws ServerArchipelException{
		// Both the count date and the returned dates cross the boundary as longs, converted here
		// in each direction.
		return ABSUtil.fromDateListToLongList(this.pdCustomerInventoryCount.getLast6BagTagsDatesForCustomer(customerID, ABSUtil.fromLongToDate(countDate)));
	}
	
	public ArrayList getCustomerInventoryCountForDates(ArrayList dates, long customerId, long countDate, SelectionCriteria sc) throws ServerArchipelException {
		return this.pdCustomerInventoryCount.getCustomerInventoryCountForDates(dates, customerId, ABSUtil.fromLongToDate(countDate), sc);
	}
	
	@AbsTransactional (doCommit=true)
	public long createCustomerInventoryCount(CustomerInventoryCount cic) throws ServerArchipelException{
		return this.pdCustomerInventoryCount.create(cic);
	}
	
	@AbsTransactional (doCommit=true)
	public void updateCustomerInventoryCount(CustomerInventoryCount cic) throws ServerArchipelException{
		this.pdCustomerInventoryCount.store(cic);
	}
	
	@AbsTransactional (doCommit=true)
	public void saveCustomerInventoryCount(long customerID, long countDate, ArrayList<CustomerInventoryCount> cicArray) throws ServerArchipelException{
		this.pdCustomerInventoryCount.saveCustomerInventoryCount(customerID, ABSUtil.fromLongToDate(countDate), cicArray);
	}
	
	@AbsTransactional (doCommit=true)
	public void processCustomerInventoryCount(CallbackObject pl, long customerID, ArrayList lines, boolean isAction2, boolean isAction3, ReasonCode circRC, ReasonCode realRC, String reference, String dialogCode) throws ServerArchipelException{
		// The trailing null is passed as the service's last argument.
		this.stockCountingService.processCustomerInventoryCountTrans(pl, customerID, lines, isAction2, isAction3, circRC, realRC, reference, dialogCode, null);
	}
	
	public ArrayList<String> getCountedInternetOrderCustomersForLogOff(long webUserID) throws ServerArchipelException {
		return this.pdInternetOrder.getCountedInternetOrderCustomersForLogOff(webUserID);
	}
	
	public ArrayList<String> getCountedWebOrderCustomersForLogOff(long webUserID) throws ServerArchipelException {
		return this.pdWebOrder.getCountedWebOrderCustomersForLogOff(webUserID);
	}
	
	@AbsTransactional(doCommit = true)
	public void updateOrdersPendingRequest(long plantID, String mobileDeviceCode, long orderDate) throws ServerArchipelException {
		// The order date is converted here; the plant ID and mobile device code pass through.
		Date dOrderDate = ABSUtil.fromLongToDate(orderDate);
		this.stockCountingService.updateOrdersPendingRequest(plantID, mobileDeviceCode, dOrderDate);
	}
	
	public ArrayList<StockCountOrder> getPDAPERLStockCountOrders( long ldate ) throws ServerArchipelException {
		Date date = ABSUtil.fromLongToDate(ldate);
		return this.pdStockCountSchedule.getPDAPERLStockCountOrders(date);
	}
	
	public String validateStockCountSchedule(ArrayList<Day> checkedDays, ArrayList<StockCountScheduleDist> selectedDepartments, StockCountSchedule scs, long scsID, Language lang, Locale locale) throws ServerArchipelException {
		
		// An empty result means no conflict was found; each conflicting day adds a line that
		// starts with a newline.
		String msgError = "";
		ABSResourceBundle res = ABSResourceBundle.getBundle("StockCountSchedule_Res", locale);
		Department dept;
		Day day;
		StockCountSchedule scsAux;
		StockCountScheduleDist scsd;
		boolean alreadyScheduled = false;
		Iterator<Day> dayIt = checkedDays.iterator();
		
		// Every checked day is tested against every selected distribution entry, so the work grows
		// with days times entries.
		while( dayIt.hasNext() ) {
			day = dayIt.next();
			String depts = "";
		 	Iterator<StockCountScheduleDist> it = selectedDepartments.iterator();
		 	while( it.hasNext() ) {
		 		scsd = it.next();
		 		// skip entries marked for deletion
		 		if( ((IPOChild)scsd).getDbFlag() != 'D' ) {
		 			dept = scsd.getDistributionPoint().getDepartment();
		 			// The check is made for the schedule's customer and the given schedule ID, per
		 			// distribution point and day.
		 			alreadyScheduled = isDistribuionPointAlreadyScheduled( scs.getCustomer().getID(), scsID, scsd.getDistributionPoint().getID(), day.getID() );
					// Schedule info is loaded only for saved schedules (ID above zero), so the
					// replenishment type read below comes from stored data.
					if( scsd.getStockCountSchedule().getID() > 0 ) {
						//load stock count info
						scsAux = scsd.getStockCountSchedule();
						this.pdStockCountSchedule.loadInfo(scsAux);
						scsd.setStockCountSchedule(scsAux);
					}
					// Conflicts of schedules with replenishment type 1 are ignored. Other
					// department numbers are joined with ", ". Example: departments 12 and 15 give
					// "12, 15".
					if( alreadyScheduled && scsd.getStockCountSchedule().getReplenishmentType() != 1 ) {
						if(!depts.equals("")) depts = depts.concat(", ");
						depts = depts.concat(String.valueOf(dept.getNumber()));
					}
		 		}
		 	}
		 	// The message line is built from resource texts and the day description in the given
		 	// language, for instance "\n" + msgDepartment + "12, 15 " + msgAlreadySch + " " + day
		 	// text.
		 	if(!depts.equals("")) msgError = msgError.concat("\n" + res.getString("msgDepartment") + depts + " " + res.getString("msgAlreadySch") + " " + day.getCode(lang).getDescription());
		}
		
		return msgError;
		
	}
	
	@AbsTransactional(doCommit = true)
	public void cancelPendingRequest() throws ServerArchipelException {
		this.pdStockCountSchedule.cancelPendingRequest();
	}
	
	public void exportOrderRequest(Plant plant, String mobileDeviceCode, String BUCode, long lCountDate) throws ServerArchipelException {
		
		String perlScriptDir = null;
		String perlScriptName = null;
		String expDirPDA = null; 
		
		// Each setting is read in its own try, so one missing setting is only logged and leaves
		// its value null; a null value then shows up as the text "null" in the command.
		try {
			perlScriptDir = AppServer.getStringSettingValue("PERLSCRIPTDIR");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, ""); 
		}
		
		try {
			perlScriptName = AppServer.getStringSettingValue("PERLSCRIPTNAME");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, ""); 
		}
		
		try {
			expDirPDA = AppServer.getStringSettingValue("EXPDIRPDA");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, ""); 
		}
		
		LinenAssistantPDA linenAssistantPDA = Main.getBean(LinenAssistantPDA.class);
		
		// The device is looked up before the export; its IP address goes into the command below.
		MobileDevice mobileDevice = linenAssistantPDA.getMobileDevice(mobileDeviceCode, plant);
		
		// The database export runs before the codes are checked, so the check below guards only
		// the command line.
		this.pdMobileDevice.callExportBGGStockCount(plant, mobileDeviceCode, BUCode, lCountDate);
		
		try{
			String cmd2Execute = "";

			// The business unit and device codes must be single tokens without whitespace or
			// quotes, since each becomes one argument of the shell command.
			if(!isSingleCommandToken(BUCode) || !isSingleCommandToken(mobileDeviceCode)){
				throw new IllegalArgumentException("Invalid business unit or mobile device code.");
			}
			// The script directory and name are joined directly, so the directory setting must end
			// with a path separator. Plant code, business unit, device IP, export folder and
			// device code become the -m, -f, -i, -p and -d arguments.
			cmd2Execute = "perl " + perlScriptDir + perlScriptName + " -m " + plant.getCode() + " -f " + BUCode + " -i " + mobileDevice.getIPAddress() + " -p " + expDirPDA + " " +  "tcom0/" + " -v -s -d " + mobileDeviceCode ;
			ProcessExecuter.getInstance().executeProcess(cmd2Execute);
		}
		catch(Exception exp){
			// Failures in building or running the command, including the invalid-code exception
			// and a device not found, are handled here and not rethrown.
			ExceptionHandler.handle(exp);
		}
		
		
		
	}
	
	
	
	/**
	 * Null passes. Any whitespace or double quote fails, wherever it is; (?s) lets the pattern
	 * cross line breaks. Example: "BU01" passes, "BU 01" and "BU\"1" fail.
	 */
	private static boolean isSingleCommandToken(String value) {
		return value == null || !value.matches("(?s).*[\\s\"].*");
	}
	
	public boolean existsDeliveryVariationProcessedForIO(long internetOrderID) throws ServerArchipelException {
		return this.pdStockCountSchedule.existsDeliveryVariationProcessedForIO(internetOrderID);
	}
	
	@AbsTransactional(doCommit = true)
	public void resetStockCountOrder(long internetOrderID) throws ServerArchipelException {
		this.pdInternetOrder.resetStockCountOrder(internetOrderID);
	}
	
	public long getMostRecentCountDateForCustomer( long customerID, int replenismentType ) throws ServerArchipelException{
		// As with the next count date, the most recent count date is converted to a long before it
		// is returned.
		return ABSUtil.fromDateToLong( this.pdStockCountSchedule.getMostRecentCountDateForCustomer(customerID, replenismentType) );
	}
	
	public ArrayList<StockCountOrder> getSoiledCounts(long ldate) throws ServerArchipelException {
		Date date = ABSUtil.fromLongToDate(ldate);
		return this.pdStockCountSchedule.getSoiledCounts(date);
	}
	
	@AbsTransactional(doCommit = true) 
	public void updateExtendedOrderDeadline(ArrayList internetOrderIDs, long extendedDeadline) throws ServerArchipelException {
		this.pdInternetOrder.updateExtendedOrderDeadline(internetOrderIDs, extendedDeadline);
	}
	
	@AbsTransactional(doCommit = true)
	public void skipOrders(ArrayList<Long> internetOrderIDs) throws ServerArchipelException{
		// The list of order IDs goes to the service as given, with no filtering here.
		this.stockCountingService.skipOrders(internetOrderIDs);
	}
	
}
