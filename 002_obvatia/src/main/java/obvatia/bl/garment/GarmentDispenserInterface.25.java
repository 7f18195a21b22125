package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.ScanException;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.garment.IPDCustomerGarmentDispenser;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value=ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class GarmentDispenserInterface implements MethodObject{
	
	private GarmentService garmentService;
	private IPDCustomer pdCustomer;
	private IPDWearerEmployment pdWearerEmployment;
	private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;
	private IPDUniqueItem pdUniqueItem;
	private IPDUniqueItemFlag pdUniqueItemFlag;
	private IPDUniqueItemNonPool pdUniqueItemNonPool;
	private IPDWearer pdWearer;
	private IPDScan pdScan;
	private IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
	ABSResourceBundle res = null;
	private Stay stayClean = null;
	private Stay stayIssue = null;
	private Stay staySoil = null;
	private TransactionType transactionTypeClean = null;
	private TransactionType transactionTypeIssue = null;
	private TransactionType transactionTypeSoil = null;
	
	private ArrayList custImported = null;	

	/**
	 * Imports one garment dispenser file line by line, with each data line committed on its own. A
	 * line that fails validation is logged and skipped. A ServerArchipelException or IOException
	 * while storing a line rolls back only that line. Any other failure stops the rest of the
	 * file.
	 */
	private ArrayList importGDUnimatInformation(ScheduledProcessLogFile log, String path, boolean isExportSecondary,
		Stay stay, TransactionType transactionType, boolean hasKuaAdvanced, ScanProcedures scanProcedures) throws ServerArchipelException{			
		BusinessUnit custBU = null;
		Customer customer = null;
		ArrayList pairSuccessError = null;
		String idCode = null; //Unimat unique reference number
		String flagCode = null; //Flag code
		String artCode = null;//Article type code
		String dateTime = null;//Date&Time of the record
		String dateReturned = null;//Date of article returning
		String timeReturned = null;//Time of article returning
		String dateIssue = null;//Date of article issue
		String timeIssue = null;//Time of article issue
		String dateReceived = null;//Date of last clean article reception
		String timeReceived = null;//Time of last clean article reception
		Long wearerNumber = null;//Wearer number
		Long customerNumber = null;//Unimat company code
		String containerId = null;
		String unimat = null;
		String admNumber = null;//Article administration number
		String deptNumber = null;//Department number
		String sizeCode = null;//Size code of served article
		Timestamp timeStamp = null;//Timestamp of the record in Unimat GD     
		int crtLine = 0;
		int noOfImportedLines = 0;
		int noOfImportedFlags = 0;
		BufferedReader bufferedReader = null;
		String errorMsg = "";
		String transaction = "";
		int nrOfRecords = 0;
		String hlpStr = null;
		try {
			FileInputStream fis = new FileInputStream(path);
			Charset asciiCharset = getAsciiCharset();
			bufferedReader = new BufferedReader(new InputStreamReader(fis, asciiCharset));
			String importLine = null;
			try {
				while((importLine = bufferedReader.readLine()) != null ) {				  
					crtLine++;
					importLine = importLine.trim();
					int lastIndex = 0;
					int prevIndex = 0;
					if (crtLine == 1) {
						//header line: the last field holds the number of records
						lastIndex = importLine.indexOf(",", 2);
						prevIndex = lastIndex;
						lastIndex = importLine.indexOf(",", lastIndex + 1);
						prevIndex = lastIndex;
						lastIndex = importLine.indexOf(",", lastIndex + 1);
						String recordStr = getStrUnimat(lastIndex, importLine.length(), importLine);
						// The message is set before parsing, so a non-numeric count is reported by
						// the outer catch with this text.
						errorMsg = res.getString("msgWrongRecordNr")+ " "+ 
								getStrUnimat(lastIndex, importLine.length(), importLine);
						nrOfRecords = Integer.parseInt(recordStr);												
						continue;
					}
					//each transaction has different number of fields to be checked and imported
					ArrayList posibleTrans = new ArrayList();
					posibleTrans.add("1");
					posibleTrans.add("2");
					posibleTrans.add("3");
					// The transaction type is the single character at index 1. A line shorter than
					// two characters throws here and ends the whole import through the outer
					// catch.
					String transNr = importLine.substring(1, 2);
					if (!posibleTrans.contains(importLine.substring(1, 2))) {
						writeImportError(log, crtLine, importLine, res.getString("Unknown"), res.getString("Transaction_not"));
						continue;
					}
					transaction = transNr;
					if (transNr.equals("3"))
						transaction = res.getString("Clean_in_garment");
					else if (transNr.equals("2"))
						transaction = res.getString("Desk_scan_issue_to");
					else if (transNr.equals("1"))						
						transaction = res.getString("Soiled_in_garment");
					
					try {
						//for all type of transactions
						lastIndex = importLine.indexOf(",", 5);
						idCode = getStrUnimat(3, lastIndex, importLine);
						prevIndex = lastIndex;
						lastIndex = importLine.indexOf(",", lastIndex + 1);
						
						if (transNr.equals("1")) {
							flagCode = getStrUnimat(prevIndex, lastIndex, importLine);
							prevIndex = lastIndex;
							lastIndex = importLine.indexOf(",", lastIndex + 1);
							dateReturned = getStrUnimat(prevIndex, lastIndex, importLine);
							prevIndex = lastIndex;
							lastIndex = importLine.indexOf(",", lastIndex + 1);
							timeReturned = getStrUnimat(prevIndex, lastIndex, importLine);
							dateTime = dateReturned + timeReturned;
							prevIndex = lastIndex;
							lastIndex = importLine.indexOf(",", lastIndex + 1);
							containerId = getStrUnimat(prevIndex, lastIndex, importLine);
							prevIndex = lastIndex;
							lastIndex = importLine.indexOf(",", lastIndex + 1);
							unimat = getStrUnimat(prevIndex, lastIndex, importLine);
						}
						if (transNr.equals("2")) {
							try {
								artCode = getStrUnimat(prevIndex, lastIndex, importLine);
								prevIndex = lastIndex;
								lastIndex = importLine.indexOf(",", lastIndex + 1);											
								// errorMsg is set before each parse so the catch below reports the
								// field that failed.
								errorMsg = res.getString("msgWrongCustomer") + " " + 
										getStrUnimat(prevIndex, lastIndex, importLine);
								customerNumber = Long.parseLong(getStrUnimat(prevIndex, lastIndex, importLine));
								prevIndex = lastIndex;
								lastIndex = importLine.indexOf(",", lastIndex + 1);											
								admNumber = getStrUnimat(prevIndex, lastIndex, importLine);
								prevIndex = lastIndex;
								lastIndex = importLine.indexOf(",", lastIndex + 1);											
								dateIssue = getStrUnimat(prevIndex, lastIndex, importLine);
								prevIndex = lastIndex;
								lastIndex = importLine.indexOf(",", lastIndex + 1);											
								timeIssue = getStrUnimat(prevIndex, lastIndex, importLine);
								dateTime = dateIssue + timeIssue;
								prevIndex = lastIndex;
								lastIndex = importLine.indexOf(",", lastIndex + 1);											
								unimat = getStrUnimat(prevIndex, lastIndex, importLine);
								prevIndex = lastIndex;
								lastIndex = importLine.indexOf(",", lastIndex + 1);		
								deptNumber = getStrUnimat(prevIndex, lastIndex, importLine);
								prevIndex = lastIndex;
								lastIndex = importLine.indexOf(",", lastIndex + 1);	
								sizeCode = getStrUnimat(prevIndex, lastIndex, importLine);
								prevIndex = lastIndex;
								String wearerStr = getStrUnimat(prevIndex, importLine.length(), importLine);
								errorMsg = res.getString("msgWrongWearer") + " " + wearerStr;
								wearerNumber = Long.parseLong(wearerStr);																		
							} catch (Exception exx) {
								writeImportError(log, crtLine, importLine, transaction, errorMsg);
								continue;
							}
						}
						if (transNr.equals("3")) {
							artCode = getStrUnimat(prevIndex, lastIndex, importLine);
							prevIndex = lastIndex;
							lastIndex = importLine.indexOf(",", lastIndex + 1);											
							dateReceived = getStrUnimat(prevIndex, lastIndex, importLine);
							prevIndex = lastIndex;
							lastIndex = importLine.indexOf(",", lastIndex + 1);											
							timeReceived = getStrUnimat(prevIndex, lastIndex, importLine);
							dateTime = dateReceived + timeReceived;
							prevIndex = lastIndex;
							lastIndex = importLine.indexOf(",", lastIndex + 1);	
							unimat = getStrUnimat(prevIndex, lastIndex, importLine);
							prevIndex = lastIndex;
							lastIndex = importLine.indexOf(",", lastIndex + 1);
							sizeCode = getStrUnimat(prevIndex, lastIndex, importLine);							
						}						
						long uniqueItemID = pdUniqueItem.getUniqueItemID(idCode, false, false, !isExportSecondary, isExportSecondary);
						// A value of zero or less means the ID was not found among primary or
						// secondary IDs, depending on isExportSecondary.
						if (uniqueItemID <= 0) {
							//check uniqueItemID
							errorMsg = res.getString("msgUniqueitem") + " " + 
								(isExportSecondary? res.getString("msgSecondary"): res.getString("msgPrimary"))+ " "+ 
								idCode + " " + res.getString("msgdoesnotexist");
							writeImportError(log, crtLine, importLine, transaction, errorMsg);
							continue;
						}								
						//Date & Time of record
						errorMsg = res.getString("msgWrongDateTime") + " "+ dateTime;
						java.util.Date utilDate = null;
						try {
							timeStamp = ABSUtil.getTimestampFromString2(dateTime);
							utilDate = new java.util.Date(timeStamp.getTime());
						}catch (Exception exx){
							writeImportError(log, crtLine, importLine, transaction, errorMsg);
							continue;							
						}
						errorMsg = "";
						UniqueItem uniqueItem = null; 					
						if (pdUniqueItem.uniqueItemNonPoolExists(uniqueItemID)) {
							uniqueItem = new UniqueItemNonPool(uniqueItemID);
							ArrayList uiFlags = null;
							pdUniqueItem.loadInfo(uniqueItem);
							pdUniqueItemNonPool.loadInfo((UniqueItemNonPool)uniqueItem);
							pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool)uniqueItem).getWearerEmployment());//load wearer and wearer employment
							customer = pdCustomer.getCustomerMinimalInfo(uniqueItem.getCustomer().getID());
							// Only type 2 lines carry a customer number, so only they can be
							// checked against the item's owner.
							if (transNr.equals("2") && customer.getNumber() != customerNumber.longValue()) {//only desk scan carries the customer number
								writeImportError(log, crtLine, importLine, transaction, res.getString("msgWrongCustomer2"));
								addCustlines(customer.getID(), 0, 1);
								continue;
							}
							CustomerGarmentDispenser customerGarmentDispenser = new CustomerGarmentDispenser(customer.getID());
							custBU = customer.getDefaultBU();								
							errorMsg = res.getString("msgGarmDispNotSet") + " "+ customer.getNumber();									
							pdCustomerGarmentDispenser.loadInfo(customerGarmentDispenser);
							setInterfaceType(customerGarmentDispenser.getInterfaceI());
							boolean processTransAsOutscan = customerGarmentDispenser.isProcessOutscan();
							// Any positive value switches off the regular GD outscan for this
							// customer.
							boolean noRegularOutscan = customerGarmentDispenser.getNoRegularOutscan() > 0;		
							boolean processTransAsInscan = customerGarmentDispenser.isProcessInscan();
							uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));
							pdUniqueItemFixedInfo.load(uniqueItem.getUniqueItemFixedInfo());//load quality grade
							pdUniqueItem.loadSecondaryIDInfo(uniqueItem);		
							UniqueItem uiOutScan = null;
							boolean hasOutScan = false;
							// An outscan is prepared only for desk-scan issues, and only when the
							// customer processes them as outscans.
							if (hasKuaAdvanced && processTransAsOutscan && transNr.equals("2")){
								try {
									scanProcedures.getUniqueItemForOutScan(uniqueItem, log);
									hasOutScan = true;
								} catch (ScanException ex){
									hasOutScan = false;
									writeImportError(log, crtLine, importLine, transaction, 
											res.getString("msgOutScanNotProcessed")+ " " + ex.getMessage(), customer);									
									addCustlines(customer.getID(), 0, 1);
									continue;									
								} catch (Exception e) {
									hasOutScan = false;
									errorMsg = e.getMessage();
									ExceptionHandlerServer.handle(e);
									addCustlines(customer.getID(), 0, 1);
									throw e;
								}			
							}
							UniqueItem uiInScan = null;
							boolean hasInScan = false;
							// An inscan is prepared only for soiled returns, and only when the
							// customer processes them as inscans.
							if (hasKuaAdvanced && processTransAsInscan && transNr.equals("1")){
								try {
									scanProcedures.getUniqueItemForInScan(uniqueItem, log);
									hasInScan = true;
								} catch (ScanException ex){
									hasInScan = false;
									writeImportError(log, crtLine, importLine, transaction, 
											res.getString("msgInScanNotProcessed")+ " " + ex.getMessage(), customer);									
									addCustlines(customer.getID(), 0, 1);
									continue;									
								} catch (Exception e) {
									hasInScan = false;
									errorMsg = e.getMessage();
									ExceptionHandlerServer.handle(e);
									addCustlines(customer.getID(), 0, 1);
									throw e;
								}			
							}
							UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool) uniqueItem;
							pdUniqueItemNonPool.loadInfo(uniqueItemNonPool);
							if (uniqueItemNonPool.getWearerEmployment() != null) {
								pdWearerEmployment.loadJustInfo(uniqueItemNonPool.getWearerEmployment());
								pdWearer.loadInfo(uniqueItemNonPool.getWearerEmployment().getWearer());															
							}											
							Scan scan = new Scan();
							long newWearerEmploymentID = -1;
							if (wearerNumber !=  null){
								long newWearerID = -1;
								try {
									//scan refers to the link found in file, not to the existing link in database
									newWearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID", customer.getID(), "WEARERNUMBER", wearerNumber);										
								} catch (Exception e){									
									newWearerID = -1;									
									// A missing wearer is an error only when the item is linked to
									// a real wearer. Pool items go on.
									if (!uniqueItemNonPool.getWearerEmployment().getWearer().isDummyForPool()){
										writeImportError(log, crtLine, importLine, transaction,
											res.getString("msgWearer")+ " " + wearerNumber+ " "+
												res.getString("msgForCust")+ " "+ customer.getNumber()+ " "+
												res.getString("msgdoesnotexist"), customer);
										addCustlines(customer.getID(), 0, 1);
										continue;
									}									
								}
								// When the file names a different wearer than the item's, only
								// pool items may be redirected. Any other item is skipped as an
								// error.
								if (newWearerID != uniqueItemNonPool.getWearerEmployment().getWearer().getID()){
									if (!uniqueItemNonPool.getWearerEmployment().getWearer().isDummyForPool()) {
										writeImportError(log, crtLine, importLine, transaction, 
											res.getString("msgWearer")+ " "+ 
											uniqueItemNonPool.getWearerEmployment().getWearer().getWearerNumber()+ " "+ 
											res.getString("msgForCust")+ " "+ customer.getNumber()+ " "+ 
											res.getString("msgIsNotPool"), customer);
										addCustlines(customer.getID(), 0, 1);
										continue;						
									}
									//if newWearerID == -1 the wearer is pool wearer, else will be GD Wearer=wearerNumber
									if (newWearerID == -1){
										//search for the weareremployment of the current pool wearer
										newWearerEmploymentID = pdWearerEmployment.getWearerEmploymentIDWithGD(uniqueItemNonPool.
												getWearerEmployment().getWearer().getID());
									}
									else{
										//search for the weareremployment for newWearerID
										newWearerEmploymentID = pdWearerEmployment.getWearerEmploymentIDWithGD(newWearerID);
									}						
									if (newWearerEmploymentID != -1){//if wearer belong to the pool as GD user
										//must force new link
										uniqueItem.setLastWearerEmploymentLink(new WearerEmploymentLink(newWearerEmploymentID));
										//set new link for scan
										scan.setWearerEmploymentLink(uniqueItemNonPool.getLastWearerEmploymentLink());
										WearerEmployment delScanWE = new WearerEmployment(newWearerEmploymentID);
										pdWearerEmployment.loadInfo(delScanWE);
										// A distribution point set here is kept, because the
										// fallback below fills the link only when it is still
										// empty.
										if (delScanWE.getDistributionPoint() != null)
											scan.setDistributionPointLink(
												new DistributionPointLink(delScanWE.getDistributionPoint().getID()));									
									}
									else{
										writeImportError(log, crtLine, importLine, transaction, 
												res.getString("msgWearer")+ " "+ 
												wearerNumber+ " "+ 
												res.getString("msgIsNotUsingGD")+ " "+ 
												res.getString("msgScanLinkedToPool")+ " "+ 
												uniqueItemNonPool.getWearerEmployment().getWearer().getWearerNumber()+ " "+ 
												uniqueItemNonPool.getWearerEmployment().getWearer().getFullName(),true, customer);
									}
									if (newWearerID == -1){//if it is pool wearer not used as garment dispenser
										writeImportError(log, crtLine, importLine, transaction, 
												res.getString("msgWearerPoolForGD")+ " "+ 
												uniqueItemNonPool.getWearerEmployment().getWearer().getWearerNumber()+ " "+ 
												uniqueItemNonPool.getWearerEmployment().getWearer().getFullName(),true, customer);
									}
								}//end newWearerID != uniqueItemNonPool.getWearerEmployment().getWearer().getID()
							}//end wearerNumber !=  null											
																		
							//Scan outscan/inscan for desk scan/soil distribution
							if (hasOutScan){
								try{
									// newWearerEmploymentID stays -1 when no reassignment
									// happened.
									if (!noRegularOutscan)
										scanProcedures.processGDOutScan(uniqueItem, true, custBU, timeStamp, newWearerEmploymentID);
									else{ //no regular outscan
										if (uniqueItemNonPool.getWearerEmployment().getWearer().isDummyForPool()) //if it has pool wearer
											scanProcedures.createDeliveryScanBeforeReturnToStockUniqueItem(uniqueItemNonPool, newWearerEmploymentID);//create delivery scan
									}
								} catch (UniqueConstrainedException uex){
									errorMsg = res.getString("msgScanExists")+ " "+ uniqueItem.getPrimaryID()+ ", "+
										res.getString("msgTimestamp")+ " "+ timeStamp;
									ExceptionHandlerServer.handle(uex);
									addCustlines(customer.getID(), 0, 1);
									throw uex;
								} catch (Exception e) {
									errorMsg = e.getMessage();
									ExceptionHandlerServer.handle(e);
									addCustlines(customer.getID(), 0, 1);
									throw e;
								}								
							}
							//Create automatic flag
							if (transNr.equals("1") && flagCode != null && !flagCode.trim().equals("")) {
								long flagID = -1;
								try {									
									long autoFlagID = HelperService.getIDByCode("AUTOMATICFLAG", "AUTOMATICFLAG_ID", 
										"FLAGTYPE", Integer.valueOf(1), "EVENT", "Garment Dispenser");
									Flag flag = garmentService.getFlagForAutomaticFlagID(autoFlagID);
									if (flag != null)
										flagID = flag.getID();		
								} catch (ExhaustedResultSetException e) {}
								if (flagID != -1){
									try {
										HelperService.getIDByCode("UNIQUEITEMFLAG", "UNIQUEITEM_ID", 
											"UNIQUEITEM_ID", uniqueItemID, "FLAG_ID", flagID);	
									} catch (ExhaustedResultSetException erse){
										UniqueItemFlag uif = new UniqueItemFlag(flagID);
										// The flag start date comes from the return date field
										// alone.
										Date date = getSQLDateFromString(dateReturned);
										uif.setStartDate(date);										
										uif.setFreeText(flagCode);
										uif.setSystemUserID(AppServer.getCurrentSysUserID());	
										uif.setDbFlag('I');
										if (uiFlags == null)
											uiFlags = new ArrayList();
										uiFlags.add(uif);																														
									}
								}
							}
							//set stay
							uniqueItem.setPrevStay(uniqueItem.getStay());//keep the previous stay
							if (transNr.equals("3") ) {
								uniqueItem.setStay(stayClean);
								transactionType = transactionTypeClean;
							}
							else if (transNr.equals("2")) {
								uniqueItem.setStay(stayIssue);
								transactionType = transactionTypeIssue;
							}
							else if (transNr.equals("1")) {
								uniqueItem.setStay(staySoil);
								transactionType = transactionTypeSoil;
							}
							// Stay change, last scan and the scan itself all use the file's
							// timestamp, not the current time.
							uniqueItem.setStayChangeDate(timeStamp);
							uniqueItem.setLastScanDate(timeStamp);							
							try {								
								pdUniqueItem.storeInfo(uniqueItem);
							} catch (Exception e1) {
								errorMsg = e1.getMessage();
								ExceptionHandlerServer.handle(e1);
								addCustlines(customer.getID(), 0, 1);
								throw e1;
							}
							noOfImportedLines++;
							// The per-customer success count is raised only after the item is
							// stored.
							addCustlines(customer.getID(), 1, 0);							
							if (uiFlags != null) {
								try {									
									pdUniqueItemFlag.storeAll(uniqueItemID, uiFlags);
									noOfImportedFlags++;
								} catch (Exception e1) {
									errorMsg = e1.getMessage();
									ExceptionHandlerServer.handle(e1);
									throw e1;
								}														
							}
							scan.setBusinessUnit(uniqueItem.getBusinessUnit());
							scan.setScanStation(null);
							scan.setScanTimestamp(timeStamp);
							scan.setPrimaryID(uniqueItem.getPrimaryID());
							scan.setUniqueItemLink(new UniqueItemLink(uniqueItemID));
							scan.setSecondaryID(uniqueItem.getSecondaryID());
							scan.setCustomerLink(new CustomerLink(customer.getID()));
							// These defaults apply only when the wearer reassignment above did not
							// already set the links.
							if (uniqueItemNonPool.getWearerEmployment().getDistributionPoint() != null
								&& scan.getDistributionPointLink() == null)//for new linked wearer
								scan.setDistributionPointLink(new DistributionPointLink(
										uniqueItemNonPool.getWearerEmployment().getDistributionPoint().getID()));
							if (uniqueItemNonPool.getWearerEmployment() != null
								&& scan.getWearerEmploymentLink() == null)//for new linked wearer
								scan.setWearerEmploymentLink(new WearerEmploymentLink(
									uniqueItemNonPool.getWearerEmployment().getID()));									
							scan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
							scan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
							scan.setStatus(uniqueItem.getStatus());
							scan.setStay(uniqueItem.getStay());
							scan.setPrevStay(uniqueItem.getPrevStay());
							scan.setIssueDate(null);
							scan.setReasonCode(null);
							scan.setCustomerOwned(uniqueItem.isCustomerOwned());
							//set year, week, dayNo based on scan.getScanTimestamp that is timestamp 
							//according to which the scans are imported from the input file
							scan.setYear(ABSUtil.getYearNumberOfWeek(utilDate));
							scan.setWeek(ABSUtil.getWeekNumber(utilDate));
							scan.setDayNo(ABSUtil.getABSDayOfWeek(utilDate));
							if (uniqueItem.getUniqueItemFixedInfo() != null)
								scan.setQualityGrade(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
							scan.setTransactionType(transactionType);
							// Set before create so a duplicate scan is reported with its ID and
							// timestamp.
							errorMsg = res.getString("msgScanExists")+ " "+ scan.getPrimaryID()+ ", "+
									res.getString("msgTimestamp")+ " "+ scan.getScanTimestamp();									
							pdScan.create(scan);																
							// The inscan runs after the GD scan is created, so both are committed
							// together by the commit below.
							if (hasInScan){
								try {
									scanProcedures.processGDInScan(uniqueItem, custBU, timeStamp);
								} catch (UniqueConstrainedException uex){
									errorMsg = res.getString("msgScanExists")+ " "+ uniqueItem.getPrimaryID()+ ", "+
										res.getString("msgTimestamp")+ " "+ timeStamp;	
									ExceptionHandlerServer.handle(uex);							
									throw uex;
								} catch (Exception e) {									
									errorMsg = e.getMessage();
									ExceptionHandlerServer.handle(e);
									throw e;
								}								
							}
							// Commits this line only. A later failing line cannot undo it.
							Transaction.commit();
						} else {
							// Items that are not non-pool are skipped as errors and are not
							// counted for any customer.
							errorMsg = res.getString("msgUniqueitem") + " "+ 
								(isExportSecondary? res.getString("msgSecondary"): res.getString("msgPrimary")) + " "+ 
								idCode + " "+ res.getString("msgNonPoolItem");				
							writeImportError(log, crtLine, importLine, transaction, errorMsg);
						}
					} catch (IOException e) {
						// The customer may be null or left over from an earlier line if the
						// failure came before it was loaded.
						writeImportError(log, crtLine, importLine, transaction, errorMsg, customer);						
						Transaction.rollback();					
					} catch (ServerArchipelException e) {
						writeImportError(log, crtLine, importLine, transaction, errorMsg, customer);
						Transaction.rollback();
					}						
				}//end while
				try {
					// Writes each customer's import date and counts. The imported and error counts
					// are read from getContractWeeksLeft and getCustInterfaceID on the collected
					// Customer objects.
					if (custImported != null){
						Customer c = null;
						CustomerGarmentDispenser cgd = null;						
						Iterator itCust = custImported.iterator();
						while (itCust.hasNext()) {
							c = (Customer) itCust.next();
							cgd = new CustomerGarmentDispenser(c.getID());
							pdCustomerGarmentDispenser.loadInfo(cgd);
							cgd.setLastImport(new Date(System.currentTimeMillis()));
							cgd.setNumberTransImported((int)c.getContractWeeksLeft());
							cgd.setNumberErrors((int)c.getCustInterfaceID());
							pdCustomerGarmentDispenser.storeInfo(cgd);
						}
					}
				} catch (Exception e) {
					// A failure while saving the statistics is logged without undoing lines
					// already committed.
					writeImportError(log, crtLine, importLine, transaction, res.getString("errorMsg"));
					ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				}
				// The file counts as fully read only when the header's record count equals the
				// number of lines after the header.
				if (nrOfRecords == crtLine -1){
					errorMsg = res.getString("msgLastLineOK");		
					log.addMessageLinePlusNewLine(errorMsg);	
				}
				else {					
					errorMsg = res.getString("msgReadNotOK");		
					log.addMessageLinePlusNewLine(errorMsg);	
				}						
			} catch (Exception e) {
				// Reports the last line reached together with the last errorMsg set, which names
				// the field that was being parsed.
				writeImportError(log, crtLine, importLine, transaction, res.getString("msgLineFormat") + "  ".concat(errorMsg));
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				Transaction.rollback();
			}
		} catch (FileNotFoundException e) {
			// A missing file ends the import with null, and nothing is read or counted.
			errorMsg = res.getString("msgImportFile") + " " + path + " " + res.getString("msgnot_found_1");
			log.addMessageLinePlusNewLine(errorMsg, 3);
			return null;
		} catch (ServerArchipelException ex) {
			errorMsg = res.getString("msgFailReadImportFile") + " " + path;
			log.addMessageLinePlusNewLine(errorMsg, 3);
			return null;
		}catch (Exception exx) {
			ExceptionHandlerServer.handleWithLogOnly(exx, "");
			return null;
		} finally {
			try {
				if (bufferedReader != null)
					bufferedReader.close();
			}catch (IOException ioe){
				ExceptionHandlerServer.handle(ioe);
			}
			int nrLinesHeader = 1;
			pairSuccessError = new ArrayList();
			pairSuccessError.add(noOfImportedLines);
			// Returned list is [imported, not imported, data lines], with the header line left out
			// of every count. For example, a header plus 10 records with 7 imported gives [7, 3,
			// 10].
			pairSuccessError.add(crtLine - nrLinesHeader - noOfImportedLines);
			pairSuccessError.add(crtLine - nrLinesHeader);
        }
		// The catch blocks that return null still run the finally block, but the caller then gets
		// null rather than the counts list.
		return pairSuccessError;
	}
	
}
