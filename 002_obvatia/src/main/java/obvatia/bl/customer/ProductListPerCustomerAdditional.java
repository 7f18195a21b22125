/*
 * Copies a source customer's active product-list rows to a filtered set of destination customers
 * and writes a formatted report, line by line, to a progress listener and optionally to a log
 * file. copyProductListPerCustomer loads the source rows and the destinations through the
 * data-access objects. For each destination and each row it runs checks that either skip the row
 * with a remark or let it through. Only when commit is true is a passing row cloned, adjusted to
 * fit the destination, stored with its delivery days and customer-specific prices, and committed
 * one row at a time; a test run reports the same checks but writes nothing. showMessage and
 * addToLog are the single output path for every report line.
 */
package obvatia.bl.customer;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerCustomerAdditional;
import obvatia.dal.customer.ProductListPerCustomerPDAdditional;
import obvatia.dal.product.IPDProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring build a fresh instance for each lookup, so the session field and
 * resource bundles below belong to one instance and are not shared.
 */
@Service
@Scope("prototype")

public class ProductListPerCustomerAdditional implements MethodObject{
	
	/**
	 * Captured once when the instance is built; every later read of the current business unit and
	 * plant uses this session, not whatever session is current when the copy runs.
	 */
	Session session = AppServer.getCurrentSession();
	
	IPDProductListPerCustomerAdditional pdProductListPerCustomerAdditional;
	IPDCustomer pdCustomer;
	IPDProductListPerCustomer pdProductListPerCustomer;
	IPDProduct pdProduct;
	IPDDeliveryScheme pdDeliveryScheme;
	
	/**
	 * Labels and headings for the copy report; res holds the generic server messages and is used
	 * only when the log file cannot be written.
	 */
	ABSResourceBundle resCopyPLPC = ABSResourceBundle.getBundle("CopyProductListPerCustomer_Res");
	ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
	
	/**
	 * Each log line ends with a carriage return and line feed; the copy method also passes this
	 * string on its own to print a blank line.
	 */
	private final static String NEWLINE = "\r\n";
	protected final static String SPACE = " ";
	
	/**
	 * Values of createOrCopy. With CREATE, a missing product group or customer activity is added
	 * to the destination during a final run. With COPY, a missing or inactive product group makes
	 * the row be skipped.
	 */
	protected final static int PGPC_TYPE_CREATE = 1;
	protected final static int PGPC_TYPE_COPY = 2;
	
	
	
	/**
	 * Only the additional data-access object is fetched here, from the application's bean lookup;
	 * it supplies the source and destination queries and the price, delivery-day and
	 * delivery-scheme helpers.
	 */
	public ProductListPerCustomerAdditional(){
		pdProductListPerCustomerAdditional = (IPDProductListPerCustomerAdditional)Main.getBean(ProductListPerCustomerPDAdditional.class);
	}
		
	/**
	 * Runs one copy pass. The filter arguments go unchanged to the two queries at the start, while
	 * createOrCopy, customerSpecificPrices and commit steer the loop. Output is a header listing
	 * the source rows, one block per destination with a line for each row that has a remark, and a
	 * summary of counts. Rows that pass every check in a test run are counted as neither copied
	 * nor skipped, so the two totals need not add up to rows times customers.
	 */
	public void copyProductListPerCustomer(ProxyCallbackProgressListener proxyPL, FileWriter logProcessing,
			long fromCustomerID, long fromProductGroupID, boolean allProductGroups, boolean allProducts, String fromProductCode, String toProductCode,
		   	boolean nonGarments, boolean garments, boolean sales, boolean emblems, boolean residential, long minCustomerNumber, long maxCustomerNumber, boolean onlyChain, long chainID, 
		   	boolean onlyMarketSegment, long marketSegmentID, boolean onlyBU, long businessUnitID, int createOrCopy, boolean customerSpecificPrices, 
		   	boolean commit) throws Exception{			
		try {
			// Read once per run for the current business unit's plant; when true, each created row
			// also gets a product-delivery-day record.
			boolean deliveryDaysUS = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "DELIVERYDAYS_US");
			boolean productGroupExist = false;
			boolean customerActivityExist;
			int totalNumberRowsSkipped = 0;
			int totalNumberRowsSuccessfullyCopied = 0;
			ArrayList allPLPCforCopy = null;
			ArrayList allDestinationCustomer = null;
			ArrayList allowedTypesOfMerchandize = new ArrayList();
			ProductListPerCustomer plpc;
			ProductListPerCustomer newPLPC;
			   
			// Today's date, used only for the price-list check of each destination.
			Date currentDate = new Date(System.currentTimeMillis());
			
			// Marks the report so a reader can tell whether anything was written.
			if (commit){			
				showMessage(proxyPL, logProcessing, "FINAL RUN");				
			} else {			
				showMessage(proxyPL, logProcessing, "TEST RUN");
			}
			showMessage(proxyPL, logProcessing, NEWLINE);
				
			// Loaded only to print the source customer's number and name; the queries below use
			// fromCustomerID directly.
			Customer fromCustomer =  new Customer(fromCustomerID);
			pdCustomer.loadInfo(fromCustomer);
			
			showMessage(proxyPL, logProcessing, resCopyPLPC.getString("msgCopyFromCustomer") + ": " + fromCustomer.getNumber() + SPACE + fromCustomer.getName());						
			
			// selected types of merchandise to copy
			if (nonGarments){
				// Each ticked flag adds its merchandise code, 1 for non-garments through 5 for
				// residential. With no flag ticked, the query receives an empty list.
				allowedTypesOfMerchandize.add(Integer.valueOf(1));
			}
			if (garments){
				allowedTypesOfMerchandize.add(Integer.valueOf(2));
			}
			if (sales){
				allowedTypesOfMerchandize.add(Integer.valueOf(3));
			}
			if (emblems){
				allowedTypesOfMerchandize.add(Integer.valueOf(4));
			}
			if (residential){
				allowedTypesOfMerchandize.add(Integer.valueOf(5));
			}
			
			// Source rows and destination customers are both fetched before either result is
			// checked, so both queries run even when the first one returns nothing.
			allPLPCforCopy = pdProductListPerCustomerAdditional.getAllActivePLPCforCopy(fromCustomerID, fromProductGroupID, allProductGroups, allProducts, fromProductCode, toProductCode, allowedTypesOfMerchandize);
			allDestinationCustomer = pdProductListPerCustomerAdditional.getAllCustomersForCopyPLPC(fromCustomerID, minCustomerNumber, maxCustomerNumber, onlyChain, chainID, onlyMarketSegment, marketSegmentID, onlyBU, businessUnitID);

			// With nothing to copy or nowhere to copy it, the run ends after the header with no
			// table and no summary lines; the finally block still runs its close call.
			if (allPLPCforCopy == null || allPLPCforCopy.size() < 1){					
				return;
			}				
			if (allDestinationCustomer == null || allDestinationCustomer.size() < 1){					
				return;
			}				
			
			ABSResourceBundle resCopyPLPC = ABSResourceBundle.getBundle("CopyProductListPerCustomer_Res");					
			// Column heading for the list of source rows, followed by a 75-character dashed rule.
			String msg = resCopyPLPC.getString("msgProductCode") + SPACE + resCopyPLPC.getString("msgSizeCode") + SPACE + resCopyPLPC.getString("msgFinMethod") + SPACE + 
				   resCopyPLPC.getString("msgDateActive") + SPACE + resCopyPLPC.getString("msgDateInactive");						
			ArrayList msgLines = new ArrayList();			
			showMessage(proxyPL, logProcessing, msg);						
			showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 75, '-'));			
			Iterator itPLPCforCopy = allPLPCforCopy.iterator();
			
			// Lists every source row once, in query order, padding product, size and finishing
			// method to fixed widths of 12, 9 and 10.
			while(itPLPCforCopy.hasNext()){
				plpc = (ProductListPerCustomer)itPLPCforCopy.next();				
				msg = ABSUtil.rightPad(plpc.getProduct().getCode(), 12, ' ') + SPACE + ABSUtil.rightPad(plpc.getSizeDefinition().getCode(), 9, ' ') + SPACE + ABSUtil.rightPad(plpc.getFinishingMethod().getCode(),  10, ' ') + SPACE + SPACE + 
					  plpc.getDateActive() + SPACE + "   " + plpc.getDateInactive();							
				showMessage(proxyPL, logProcessing, msg);			
			}			
			showMessage(proxyPL, logProcessing, NEWLINE);
			showMessage(proxyPL, logProcessing, resCopyPLPC.getString("msgCopyTo"));						
			// Two heading lines for the destination section: the first for each customer line, the
			// second for the indented per-row remarks beneath it.
			showMessage(proxyPL, logProcessing, ABSUtil.rightPad(resCopyPLPC.getString("msgCustomer"), 12, ' ') + SPACE + ABSUtil.rightPad("", 35, ' ') + SPACE + resCopyPLPC.getString("msgDateActive") + SPACE + resCopyPLPC.getString("msgBU"));			
			showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 12, ' ') + SPACE + resCopyPLPC.getString("msgProductCode") + SPACE + resCopyPLPC.getString("msgSizeCode") + SPACE + resCopyPLPC.getString("msgFinMethod") + SPACE + resCopyPLPC.getString("msgRemark"));			
			showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 75, '-'));
			
			Customer destinationCustomer;
			boolean msgExists;
			Iterator itDestinationCustomers = allDestinationCustomer.iterator();		
			// Prepared once for the whole loop and released in the finally block, so
			// createCustomerSpecificPriceAndDiscount can be called once per created row.
			pdProductListPerCustomerAdditional.prepareStatementCustomerSpecificPriceAndDiscount();
			// The bar counts customers, not rows. It moves once per destination, including
			// destinations skipped for missing price lists.
			proxyPL.setNoOfUnitsBar(allDestinationCustomer.size());
			
			while (itDestinationCustomers.hasNext()){	
				// A fresh iterator is needed for each destination because the previous destination
				// used up the last one.
				itPLPCforCopy = allPLPCforCopy.iterator();
				destinationCustomer = (Customer)itDestinationCustomers.next();
				// Customer line: number padded to 12, name padded to 35, then the destination's
				// active date and its default business unit code.
				showMessage(proxyPL, logProcessing, ABSUtil.rightPad((destinationCustomer.getNumber() + ""), 12, ' ') + SPACE + ABSUtil.rightPad(destinationCustomer.getName(), 35, ' ') + SPACE + SPACE  + 
						   destinationCustomer.getDateActive() + SPACE + destinationCustomer.getDefaultBU().getCode());
				proxyPL.incrementBar();
				
				// When customer-specific prices are copied, a destination missing any required
				// price list is skipped as a whole. It gets one wrapped remark per missing list,
				// and none of its rows is counted as skipped.
				if (customerSpecificPrices){
					//check first if all required price lists exist; customer is skipped otherwise
					ArrayList<String> notFoundPrices = pdProductListPerCustomer.runCheckPriceListPerCustomer(fromCustomerID, destinationCustomer, currentDate);
					if (notFoundPrices != null && notFoundPrices.size() > 0){
						Iterator<String> it = notFoundPrices.iterator();
						while(it.hasNext()){							
							msg = resCopyPLPC.getString("msgMissingPriceList") + it.next();
							// Missing-price-list remarks wrap at 28 characters, and every wrapped
							// line starts at column 47 (46 spaces plus SPACE), under the remark
							// heading.
							msgLines = ABSUtil.wrapText(msg, 28);							
							if (msgLines != null && msgLines.size() > 0){
								showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 46, ' ') + SPACE + msgLines.get(0));							
								for (int i = 1; i < msgLines.size(); i++){
									showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 46, ' ')+ SPACE + msgLines.get(i));																					
								}
							}								
						}
						continue;
					}
				}	
									
				while(itPLPCforCopy.hasNext()){
					// Per-row state. isError marks a skip. msgExists tells whether the row's first
					// line, with product, size and finishing codes, has been printed, so later
					// remarks for the same row go indented at column 47 instead. productGroupExist
					// is set only in create mode.
					boolean isError = false;
					msgExists = false;	
					productGroupExist = false;
					plpc = (ProductListPerCustomer)itPLPCforCopy.next();
												
					//check is product already defined for customer				
					int existRow = pdProductListPerCustomer.checkProductAlreadyDefinedForCopyPLPC(destinationCustomer, plpc);					
					// A row already on the destination is skipped at once, and no later check runs
					// for it.
					if (existRow > 0){ //already defined
						if (!msgExists){
							showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 12, ' ') + SPACE + ABSUtil.rightPad(plpc.getProduct().getCode(), 12, ' ') + SPACE + ABSUtil.rightPad(plpc.getSizeDefinition().getCode(), 9, ' ') + 
									SPACE + ABSUtil.rightPad(plpc.getFinishingMethod().getCode(),  10, ' ') + SPACE + resCopyPLPC.getString("msgProductAlreadyDefined"));
						} else{
							showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 47, ' ') + resCopyPLPC.getString("msgProductAlreadyDefined"));
						}
						msgExists = true;
						isError = true;
						totalNumberRowsSkipped++;
					}
					
					if (isError){
						continue;
					}
					//check is product already defined for another finishing method for the customer					
					existRow = pdProductListPerCustomer.checkProductAlreadyDefinedFMForCopyPLPC(destinationCustomer, plpc);					
					// A product already present with another finishing method is only reported;
					// the row is not skipped and goes on to the product-group checks.
					if (existRow > 0){ //already defined
						msg = resCopyPLPC.getString("msgProductAlreadyDefinedFM"); 
						// The prefix before a remark is 12+1+12+1+9+1+10+1 = 47 characters.
						// Continuation lines therefore use 47 spaces (or 46 plus SPACE) to line up
						// under the first remark line, and remark text wraps at 32 characters.
						msgLines = ABSUtil.wrapText(msg, 32);
						if (msgLines != null && msgLines.size() > 0){							
							if (!msgExists){
								showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 12, ' ') + SPACE + ABSUtil.rightPad(plpc.getProduct().getCode(), 12, ' ') + SPACE + ABSUtil.rightPad(plpc.getSizeDefinition().getCode(), 9, ' ') + 
										         SPACE + ABSUtil.rightPad(plpc.getFinishingMethod().getCode(),  10, ' ') + SPACE + msgLines.get(0));								
							} else{
								showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 47, ' ') + msgLines.get(0));
							}
							for (int i = 1; i < msgLines.size(); i++){
								showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 46, ' ')+ SPACE + msgLines.get(i));																					
							}							
							msgExists = true;
						}						
					}
					
					// The result drives both modes: null means the product group is not defined
					// for the destination, "N" is reported as inactive, and any other value counts
					// as present.
					String checkProductGroupNotDefinedResult = pdProductListPerCustomer.checkProductGroupNotDefinedForCopyPLPC(destinationCustomer, plpc);					
					// In copy mode the destination must already have the product group and it must
					// not be "N"; otherwise the row is skipped and counted.
					if (createOrCopy == PGPC_TYPE_COPY){						
						if (checkProductGroupNotDefinedResult == null){
							isError = true;	
							totalNumberRowsSkipped++;
							
							msg = resCopyPLPC.getString("msgProductGroup") + SPACE + plpc.getProduct().getProductGroup().getCode() + SPACE + resCopyPLPC.getString("msgProductGroupNotDefined");								
							msgLines = ABSUtil.wrapText(msg, 32);
							if (msgLines != null && msgLines.size() > 0){								
								if (!msgExists){
									showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 12, ' ') + SPACE + ABSUtil.rightPad(plpc.getProduct().getCode(), 12, ' ') + SPACE + ABSUtil.rightPad(plpc.getSizeDefinition().getCode(), 9, ' ') + 
											            SPACE + ABSUtil.rightPad(plpc.getFinishingMethod().getCode(),  10, ' ') + SPACE + msgLines.get(0));
								} else{
									showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 47, ' ') + msgLines.get(0));
								}
								for (int i = 1; i < msgLines.size(); i++){
									showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 46, ' ')+ SPACE + msgLines.get(i));																																					
								}
								msgExists = true;
							}							
						} else if ("N".equals(checkProductGroupNotDefinedResult)){
							isError = true;	
							totalNumberRowsSkipped++;	
							
							msg = resCopyPLPC.getString("msgProductGroup") + SPACE + plpc.getProduct().getProductGroup().getCode() + SPACE + resCopyPLPC.getString("msgProductGroupInactive");														
							msgLines = ABSUtil.wrapText(msg, 32);
							if (msgLines != null && msgLines.size() > 0){								
								if (!msgExists){
									showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 12, ' ') + SPACE + ABSUtil.rightPad(plpc.getProduct().getCode(), 12, ' ') + SPACE + ABSUtil.rightPad(plpc.getSizeDefinition().getCode(), 9, ' ') + 
											            SPACE + ABSUtil.rightPad(plpc.getFinishingMethod().getCode(),  10, ' ') + SPACE + msgLines.get(0));
								} else{
									showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 47, ' ') + msgLines.get(0));
								}
								for (int i = 1; i < msgLines.size(); i++){
									showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 46, ' ')+ SPACE + msgLines.get(i));																																					
								}	
								msgExists = true;
							}							
						}
						
					} else if (createOrCopy == PGPC_TYPE_CREATE){
						// In create mode a missing product group is allowed as long as the
						// activity check returns at least one row; otherwise the row is skipped.
						// Any non-null result, including "N", sets productGroupExist, so no
						// product group is created for that row later.
						if (checkProductGroupNotDefinedResult == null){
								
							existRow = pdProductListPerCustomer.checkActivityNotDefinedForCopyPLPC(destinationCustomer, plpc);
							if (existRow < 1){
								isError = true;	
								totalNumberRowsSkipped++;
								
								msg = resCopyPLPC.getString("msgActivity") + SPACE + plpc.getProduct().getProductGroup().getActivity().getCode() + SPACE + resCopyPLPC.getString("msgActivityNotDefined");								
								msgLines = ABSUtil.wrapText(msg, 32);
								if (msgLines != null && msgLines.size() > 0){
									
									if (!msgExists){
										showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 12, ' ') + SPACE + ABSUtil.rightPad(plpc.getProduct().getCode(), 12, ' ') + SPACE + ABSUtil.rightPad(plpc.getSizeDefinition().getCode(), 9, ' ') + 
												            SPACE + ABSUtil.rightPad(plpc.getFinishingMethod().getCode(),  10, ' ') + SPACE + msgLines.get(0));
									} else{
										showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 47, ' ') + msgLines.get(0));
									}
									msgExists = true;
									int noRows = msgLines.size();
									for (int i = 1; i < noRows; i++){
										showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 46, ' ')+ SPACE + msgLines.get(i));																																					
									}	
								}								
							}
						} else{
							productGroupExist = true;
						}						
					}
					
					// Skipped rows stop here. In a test run every remaining row also ends after
					// this point, because all writing happens inside the commit block.
					if (isError){
						continue;
					}
					
					if (commit){
						// Before the row is created, a missing customer activity and a missing
						// product group are each reported as added, and a single call to
						// createPgpcAndCustomerActivities covers either or both.
						if (createOrCopy == PGPC_TYPE_CREATE){
							customerActivityExist = false;
							existRow = pdProductListPerCustomer.checkCustomerActivityExistForCopyPLPC(destinationCustomer, plpc);
							if (existRow > 0){
								customerActivityExist = true;
							}
							if (!customerActivityExist){			
								if (!msgExists){
									showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 12, ' ') + SPACE + ABSUtil.rightPad(plpc.getProduct().getCode(), 12, ' ') + SPACE + ABSUtil.rightPad(plpc.getSizeDefinition().getCode(), 9, ' ') + 
											            SPACE + ABSUtil.rightPad(plpc.getFinishingMethod().getCode(),  10, ' ') + SPACE + resCopyPLPC.getString("msgActivity") + SPACE + resCopyPLPC.getString("msgAdded"));
								} else{
									showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 47, ' ') + resCopyPLPC.getString("msgActivity") + SPACE + resCopyPLPC.getString("msgAdded"));																		
								}
								msgExists = true;
							}
							if (!productGroupExist){			
								if (!msgExists){
									showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 12, ' ') + SPACE + ABSUtil.rightPad(plpc.getProduct().getCode(), 12, ' ') + SPACE + ABSUtil.rightPad(plpc.getSizeDefinition().getCode(), 9, ' ') + 
											            SPACE + ABSUtil.rightPad(plpc.getFinishingMethod().getCode(),  10, ' ') + SPACE + resCopyPLPC.getString("msgProductGroup") + SPACE + resCopyPLPC.getString("msgAdded"));
								} else{
									showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 47, ' ') + resCopyPLPC.getString("msgProductGroup") + SPACE + resCopyPLPC.getString("msgAdded"));
								}
								msgExists = true;
							}
							
							//customer activity does not exist or product group does not exist							
							if (!productGroupExist || !customerActivityExist){
								pdProduct.createPgpcAndCustomerActivities(plpc.getProduct(), destinationCustomer);
							}
						}
						//create PLPC to destination customer										
						newPLPC = plpc.copyPLPC();							
						// The clone is retargeted to the destination customer, starts on the
						// destination's active date and has no emblem template. The checks below
						// then override single fields where the destination does not allow the
						// source value.
						newPLPC.setCustomerID(destinationCustomer.getID());
						newPLPC.setDateActive(destinationCustomer.getDateActive());
						//emblem template is not copied
						newPLPC.setEmblemTemplate(null);
						
						// The customer-related flag is kept only if the destination's
						// customer-related value is nonzero. Otherwise it is cleared and a remark
						// printed, but the row is still created.
						if (plpc.isCustomerRelated() && destinationCustomer.getCustomerRelated() == 0){
							newPLPC.setCustomerRelated(false);
							msg = resCopyPLPC.getString("msgProductNotAllowedIssued");							
							msgLines = ABSUtil.wrapText(msg, 32);
							if (msgLines != null && msgLines.size() > 0){								
								if (!msgExists){
									showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 12, ' ') + SPACE + ABSUtil.rightPad(plpc.getProduct().getCode(), 12, ' ') + SPACE + ABSUtil.rightPad(plpc.getSizeDefinition().getCode(), 9, ' ') + 
											            SPACE + ABSUtil.rightPad(plpc.getFinishingMethod().getCode(),  10, ' ') + SPACE + msgLines.get(0));
								} else{
									showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 47, ' ') + msgLines.get(0));
								}
								for (int i = 1; i < msgLines.size(); i++){
									showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 46, ' ')+ SPACE + msgLines.get(i));																					
								}
								msgExists = true;
							}		
						} else {
							newPLPC.setCustomerRelated(plpc.isCustomerRelated());
						}
						
						// When the destination does not allow automatic sales and
						// getChargeWashesOnlyForCOG is not 4, the flag is cleared and the row
						// kept. When it is 4, the row is skipped and counted. That case is checked
						// only in a final run, since it sits inside the commit block.
						if (plpc.isAutomaticSales() && !destinationCustomer.isAllowAutomaticSales() && (plpc.getChargeWashesOnlyForCOG() != 4)){
							newPLPC.setAutomaticSales(false);							
							msg = resCopyPLPC.getString("msgProductNotAllowedSold");							
							msgLines = ABSUtil.wrapText(msg, 32);							
							if (msgLines != null && msgLines.size() > 0){								
								if (!msgExists){
									showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 12, ' ') + SPACE + ABSUtil.rightPad(plpc.getProduct().getCode(), 12, ' ') + SPACE + ABSUtil.rightPad(plpc.getSizeDefinition().getCode(), 9, ' ') + 
								        		        SPACE + ABSUtil.rightPad(plpc.getFinishingMethod().getCode(),  10, ' ') + SPACE + msgLines.get(0));
								} else{
									showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 47, ' ') + msgLines.get(0));
								}
								for (int i = 1; i < msgLines.size(); i++){
									showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 46, ' ')+ SPACE + msgLines.get(i));																					
								}
								msgExists = true;
							}		
						} else if (plpc.isAutomaticSales() && !destinationCustomer.isAllowAutomaticSales() && (plpc.getChargeWashesOnlyForCOG() == 4)) {
							isError = true;
							msg = resCopyPLPC.getString("msgDestCustNotAllowedSales");							
							msgLines = ABSUtil.wrapText(msg, 32);
							if (msgLines != null && msgLines.size() > 0){								
								if (!msgExists){
									showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 12, ' ') + SPACE + ABSUtil.rightPad(plpc.getProduct().getCode(), 12, ' ') + SPACE + ABSUtil.rightPad(plpc.getSizeDefinition().getCode(), 9, ' ') + 
											            SPACE + ABSUtil.rightPad(plpc.getFinishingMethod().getCode(),  10, ' ') + SPACE + msgLines.get(0));
								} else{
									showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 47, ' ') + msgLines.get(0));
								}
								for (int i = 1; i < msgLines.size(); i++){
									showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 46, ' ')+ SPACE + msgLines.get(i));																					
								}
								msgExists = true;
							}							
							// The row is dropped before create is called, so no product-list row
							// is stored for it.
							totalNumberRowsSkipped++;
							if (isError){
								continue;
							}
						} else {
							newPLPC.setAutomaticSales(plpc.isAutomaticSales());	
						}
						
						// A nonzero soil-count method is reset to 0 when the destination does not
						// soil count.
						if (plpc.getSoilCountMethod() != 0 && !destinationCustomer.isSoilCount()){
							newPLPC.setSoilCountMethod(0);
							msg = resCopyPLPC.getString("msgProductNotAllowedSoilcounted");							
							msgLines = ABSUtil.wrapText(msg, 32);
							if (msgLines != null && msgLines.size() > 0){								
								if (!msgExists){
									showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 12, ' ') + SPACE + ABSUtil.rightPad(plpc.getProduct().getCode(), 12, ' ') + SPACE + ABSUtil.rightPad(plpc.getSizeDefinition().getCode(), 9, ' ') + 
											            SPACE + ABSUtil.rightPad(plpc.getFinishingMethod().getCode(),  10, ' ') + SPACE + msgLines.get(0));
								} else{
									showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 47, ' ') + msgLines.get(0));
								}
								for (int i = 1; i < msgLines.size(); i++){
									showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 46, ' ')+ SPACE + msgLines.get(i));																					
								}
								msgExists = true;
							}		
						} else {
							newPLPC.setSoilCountMethod(plpc.getSoilCountMethod());
						}	
						
						// The salesperson is copied only when the destination's default business
						// unit is in the same plant as the session's current business unit,
						// compared by plant ID.
						if (plpc.getSalesPerson() != null && session.getCurrentBusinessUnit().getPlant().getID() != destinationCustomer.getDefaultBU().getPlant().getID()){
							newPLPC.setSalesPerson(null);
							msg = resCopyPLPC.getString("msgCustomerBelongsDifferentPlant");							
							msgLines = ABSUtil.wrapText(msg, 32);
							if (msgLines != null && msgLines.size() > 0){								
								if (!msgExists){
									showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 12, ' ') + SPACE + ABSUtil.rightPad(plpc.getProduct().getCode(), 12, ' ') + SPACE + ABSUtil.rightPad(plpc.getSizeDefinition().getCode(), 9, ' ') + 
											            SPACE + ABSUtil.rightPad(plpc.getFinishingMethod().getCode(),  10, ' ') + SPACE + msgLines.get(0));
								} else{
									showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 47, ' ') + msgLines.get(0));
								}
								for (int i = 1; i < msgLines.size(); i++){
									showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 46, ' ')+ SPACE + msgLines.get(i));																					
								}
								msgExists = true;
							}		
						} else {
							newPLPC.setSalesPerson(plpc.getSalesPerson());
						}	
						
						// If the destination lacks the source's DEE delivery scheme, a destination
						// scheme with the same frequency is looked up. An ID of 0 or less means
						// none was found; the clone then keeps whatever scheme copyPLPC gave it,
						// and no remark is printed.
						if (plpc.getDeeDeliveryScheme() != null && !pdProductListPerCustomerAdditional.existsCustomerDeliveryScheme(destinationCustomer.getID(), plpc.getDeeDeliveryScheme().getID())){
							long deliverySchemeID = pdProductListPerCustomerAdditional.getDEEDeliverySchemeID(destinationCustomer.getID(), plpc.getDeeDeliveryScheme().getFrequency());
							if (deliverySchemeID > 0){
								newPLPC.setDeeDeliveryScheme(new DeliveryScheme(deliverySchemeID));
								// Loaded so the remark can print the replacement scheme's code.
								pdDeliveryScheme.loadInfo(newPLPC.getDeeDeliveryScheme());
								
								msg = resCopyPLPC.getString("msgDeliveryScheme") + SPACE + plpc.getDeeDeliveryScheme().getCode() + SPACE + resCopyPLPC.getString("msgChangedTo") + SPACE + newPLPC.getDeeDeliveryScheme().getCode();							
																			
								if (!msgExists){
									showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 12, ' ') + SPACE + ABSUtil.rightPad(plpc.getProduct().getCode(), 12, ' ') + SPACE + ABSUtil.rightPad(plpc.getSizeDefinition().getCode(), 9, ' ') + 
									        		            SPACE + ABSUtil.rightPad(plpc.getFinishingMethod().getCode(),  10, ' ') + SPACE + msg);
								} else{
									showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 47, ' ') + msg);									
								}								
								msgExists = true;
							}	
						}
						
						// Budget usage and the customer budget definition are never carried over;
						// the new row starts with neither.
						newPLPC.setBudgetUsage(0);												
						newPLPC.setCustomerBudegetDef(null);
						
						// The delivery-day and price calls below use newPLPC.getID(), so they must
						// come after create.
						pdProductListPerCustomer.create(newPLPC);
						
						if(deliveryDaysUS){
							// Passes -1 when the new row has no DEE delivery scheme.
							pdProductListPerCustomerAdditional.createProductDeliveryDay(destinationCustomer.getID(), newPLPC.getID(), 
										(newPLPC.getDeeDeliveryScheme() != null)? newPLPC.getDeeDeliveryScheme().getID() : -1, newPLPC.getProduct().getTypeOfMerchandise());
						}
						
						if (customerSpecificPrices){							
							// Copies the source row's customer-specific prices and discounts to
							// the new row, starting at the destination's active date, through the
							// statement prepared before the loop.
							pdProductListPerCustomerAdditional.createCustomerSpecificPriceAndDiscount(plpc.getID(), newPLPC.getID(), newPLPC.getProduct().getID(), newPLPC.getSizeDefinition().getID(), fromCustomerID, destinationCustomer.getID(), destinationCustomer.getDateActive());
						}						
						// Each created row and its linked records are committed on their own,
						// separately from the rows that follow.
						Transaction.commit();
						totalNumberRowsSuccessfullyCopied++;
					}
				}
			}

			// In the summary, the row and customer counts are the query sizes, not rows times
			// customers; the copied count includes only rows actually created.
			showMessage(proxyPL, logProcessing, ABSUtil.rightPad("", 75, '-'));
			showMessage(proxyPL, logProcessing, resCopyPLPC.getString("msgNumberPLPCrows") + ": " + allPLPCforCopy.size());
			showMessage(proxyPL, logProcessing, resCopyPLPC.getString("msgNumberOfCustomers") + ": " + allDestinationCustomer.size());
			showMessage(proxyPL, logProcessing, resCopyPLPC.getString("msgTotalNumberRowsSuccessfullyCopied") + ": " + totalNumberRowsSuccessfullyCopied);
			showMessage(proxyPL, logProcessing, resCopyPLPC.getString("msgTotalNumberRowsSkipped") + ": " + totalNumberRowsSkipped);

			
		} catch (Exception ex) {
			// Any exception ends the whole run: uncommitted work is rolled back and the exception
			// goes to the server's handler.
			Transaction.rollback();
			ExceptionHandlerServer.handle(ex);
		}	finally{
			try {
				// Runs on every exit, including the early returns. Its own failure is handled
				// separately, so it cannot hide the outcome of the copy.
				pdProductListPerCustomerAdditional.closeStatementCustomerSpecificPriceAndDiscount();
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}
		
	/**
	 * Each report line goes to the progress listener, and to the log file only when one is given.
	 * A write failure is logged with a server message, and the run continues.
	 */
	protected void showMessage(ProxyCallbackProgressListener proxyPL, FileWriter fw, String message){			
		proxyPL.setMessage(message);
		if (fw != null){	/* if not null, write into file */
			try {
				addToLog(fw, message);
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));				
			}
		}
	}
		
	/**
	 * Writes the line followed by CRLF; this method neither flushes nor closes the writer.
	 */
	protected void addToLog(FileWriter fw, String message) throws IOException  {		
		fw.write(message + NEWLINE);	
	}
	

}
