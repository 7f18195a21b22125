package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.ScanService;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Date;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class GarmentDispenserInterface implements MethodObject {

	
    private ScanService scanService;
	private HelperService helperService;


	private IPDCustomer pdCustomer;
    private IPDWearerEmployment pdWearerEmployment;
    private IPDQualityGrade pdQualityGrade;
    private IPDUniqueItem pdUniqueItem;
    private IPDUniqueItemNonPool pdUniqueItemNonPool;
    private IPDWearer pdWearer;
    private IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDWearerInventory pdWearerInventory;
    private IPDSizeDefinition pdSizeDefinition;
    private IPDStatus pdStatus;
    private IPDProduct pdProduct;
    private IPDDistributionPoint pdDistributionPoint;
    private IPDDepartment pdDepartment;
    private IPDCurrency pdCurrency;
    ABSResourceBundle res;
    /**  The plant that is processing the transactions.*/
    private Plant processPlant = null;

	/**
	 * Reads a garment dispenser import file line by line and applies each line as a wearer add,
	 * change or delete, a garment issue, or a garment rag for the given customer. Each accepted
	 * line is committed on its own, so a failure on one line does not undo earlier lines. It
	 * returns null if the file cannot be opened or read. Otherwise it returns eight Integer
	 * counters in this order: imported lines, rejected lines, data lines read, then successful
	 * add, change, delete, issue and rag operations.
	 */
	private ArrayList importGDWearerInformation(ScheduledProcessLogFile log, String path, Customer customer, CustomerGarmentDispenser customerGarmentDispenser, boolean isExportSecondary,
															  UniqueIdConfiguration idConfig, ScanProcedures scanProcedures)
	throws ServerArchipelException {
		BufferedReader bufferedReader = null;
		String errorMsg = "";
		String transaction = "";
		int noOfImportedLines = 0;
		int crtLine = 0;
		int addOpOk = 0;
		int changeOpOk = 0;
		int deleteOpOk = 0;
		int issueOpOk = 0;
		int ragOpOk =0;
		
		
		
		// The outer try only handles opening the file and its fatal failures. The inner try covers
		// the read loop, so an I/O or server error mid-file is logged against the current line and
		// rolled back, and the counters gathered so far are still returned.
		try {
			File file = new File(path);
			FileInputStream readingfile = new FileInputStream(file);
			Charset asciiCharset = getAsciiCharset();
			bufferedReader = new BufferedReader(new InputStreamReader(readingfile,asciiCharset));
			
			// These holders are declared outside the loop and reset by each branch before use, so
			// a value from a previous line is never reused by mistake.
			String importLine = null;
			Date date = null;
			Date inactiveDate = null;
			long newWearerID = -1L;
			long depID = -1L;
			long dipID = -1L;
			long gdID = -1L;
			long wfID = -1L;
			long uniqueItemID = -1;
			long prodID = -1;
			long sizeID = -1;
			long prodSizeSeq = -1;
			long qgID = -1;
			int noOfWashings =0;
			try {
				// crtLine counts every physical line, including the two header lines and rejected
				// lines. The counters built at the end depend on this.
				while ((importLine = bufferedReader.readLine()) != null) {
					crtLine++;
					// the first two lines are header lines
					if (crtLine == 1 || crtLine == 2) {
						continue;
					}
					
					// The company decides the record layout. It is read again for every line, so
					// each line is checked against the layout of the current server company.
					boolean isLTS = CustomerCode.LTS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
					boolean isBOH = CustomerCode.BOH.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
					boolean isVOS = CustomerCode.VOS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
					
					// The fixed record width comes from the field widths below. The default layout
					// is 1+15+16+6+15+8+3+3+10+2+1+2+9+1+4+8 = 104. BOH and VOS use a 16-character
					// ID code, giving 105. LTS also uses a 16-character ID code and a 10-character
					// size code, which appears in the size field and again in the triple block,
					// giving 104+1+7+21 = 133.
					int IDCodeLength = isLTS || isBOH || isVOS ? 16 :  15 ;
					int sizeCodeLength = isLTS ? 10 : 3;
					int totalLength = 104;
					totalLength += isBOH || isVOS ? 1 : isLTS ? 29 : 0;
	 				// A line of the wrong length is rejected before any field is cut out. This
	 				// keeps every substring below inside the line's bounds. The first character is
	 				// kept only as the transaction label in the error log.
	 				if (importLine.length() != totalLength) {
						if (importLine.length() >= 1) {
							transaction = importLine.substring(0, 1);
						} else {
							transaction = "";
						}
						writeImportError(log, crtLine, importLine, transaction, res.getString("msgLineLengthNotOk"));
						continue;
					}

					// position walks the fixed layout from left to right. Each field read moves it
					// forward by the field's width, so the order of these reads must match the
					// record layout.
					int position = 0;
					
					String code = importLine.substring(position, ++position); //1
					transaction = code;
					// The transaction code maps to a localized label used in all later log
					// messages. Codes 3 and 4 are both handled as a garment delete or rag. Any
					// other code is logged as unknown and the line is skipped.
					if (code.equals("1")) {
						transaction = res.getString("addNewWearerGDTrans");
					} else if (code.equals("5")) {
						transaction = res.getString("changeWearerGDTrans");
					} else if (code.equals("7")) {
						transaction = res.getString("deleteWearerGDTrans");
					} else if (code.equals("2")) {
						transaction = res.getString("transIssueGarment");
					} else if (code.equals("3") || code.equals("4")) {
						transaction = res.getString("transDeleteGarment");
					} else {
						transaction = "";
						writeImportError(log, crtLine, importLine, res.getString("Unknown"), res.getString("Transaction_not"));
						continue;
					}
					
					//15
					errorMsg = res.getString("msgWrongWearer")+" "+importLine.substring(position, position+=15);	
					Long wearerNumber = Long.valueOf(importLine.substring(position-15, position).trim());									
					String wearerName = importLine.substring(position, position+=16).trim();
									
					String prodDep = "";
					// This six-character field is used in two ways. Wearer transactions read it as
					// a department number or description. Issue transactions read it as a legacy
					// or regular product code.
					prodDep = importLine.substring(position, position+=6).trim();
					Long departmentNumber = null;
					String idCode = importLine.substring(position, position+=IDCodeLength).trim();
					//8
					String dateStr = importLine.substring(position, position+=8).trim();
						
					date = getDateFromString(dateStr);
						
					String size = importLine.substring(position, position+=sizeCodeLength).trim();
						
					// The start of the three-character dispenser field is remembered, because the
					// field is only parsed later by the add and change branches.
					int dipenserNrPosition = position; 	
					//3
					importLine.substring(position, position+=3).trim(); 
					 
					//10
					String cardNumber = importLine.substring(position, position+=10).trim();
					//2
					position+=2;
					String sex = importLine.substring(position++, position).trim();
						
					String functionCode = importLine.substring(position, position+=2).trim();
						

					// This skips three size-width fields without reading them, 9 characters by
					// default or 30 for LTS.
					position+=sizeCodeLength*3;
					String gradeType = importLine.substring(position++, position).trim();
					
					// The start of the four-character washings field is remembered. Only the issue
					// branch parses it, so an invalid value here only fails issue lines.
					int noWashings1Position = position;
					importLine.substring(position, position+=4).trim();
					
					//8
					String dateInactive = importLine.substring(position, position+=8).trim();
					inactiveDate = getDateFromString(dateInactive);
					// Add wearer. The wearer number must not already exist for this customer, and
					// the customer's dispenser settings must allow wearer transactions.
					if (code.equals("1")) { 	
						if (customerGarmentDispenser.isImportWearerTrans()==false) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgCreateWearerNotAllowed"));
							continue;
						}
						//check if wearer exists
						newWearerID = -1;
						try {
							newWearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID", customer.getID(), "WEARERNUMBER", wearerNumber);
						} catch (ExhaustedResultSetException erse) {
							newWearerID = -1;
						}
						if (newWearerID != -1) {
							writeImportError(log, crtLine, importLine, transaction,  res.getString("msgWearerExists"));
							continue;
						}
				 		
						
						//check if department exits. if not return error.
						depID = -1;
						boolean isNumeric = ABSUtil.containsJustDigits(prodDep) ;
						boolean isActiveDep=false;
						// A blank or non-numeric department field is looked up by description. If
						// that fails, the customer's first department is used instead, and it is
						// marked so that the inactive check below is skipped for it.
						if (prodDep.trim().equals("") || isNumeric == false) {
							try {
								depID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", customer.getID(), "DESCRIPTION", prodDep);
							} catch (ExhaustedResultSetException erse) {
								depID = -1;
							}
							
							if (depID <= 0) { //if department not exists
								try {
									depID = pdDepartment.getFirstDepartmentOfCustomer(customer.getID(), true); //use first department for customer if default does not exists
									isActiveDep=true;
								} catch (ExhaustedResultSetException erse) {
									depID = -1;
									writeImportError(log, crtLine, importLine, transaction,  res.getString("msgNoDepartmentFoundForCustomer"));
									continue;
								} 
							}
						} else {
							// Columns 32 to 38 are the same department field as prodDep, here read
							// as a department number. A number that does not exist rejects the
							// line instead of falling back.
							errorMsg = res.getString("msgWrongDepartment")+" "+importLine.substring(32, 38);
							departmentNumber = Long.valueOf(importLine.substring(32, 38).trim());
							
							try {
								depID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", customer.getID(), "DEPARTMENTNUMBER", departmentNumber);
							} catch (ExhaustedResultSetException erse) {
								depID = -1;
								writeImportError(log, crtLine, importLine, transaction,  res.getString("msgDepartmentDoesNotExists"));
								continue;
							}
						}
						
						// If an explicitly matched department is inactive, the customer's first
						// department is used instead. The line goes on, with a warning that names
						// the replacement department number.
						if(isActiveDep==false){
							Department depart = new Department(depID);
							pdDepartment.loadInfo(depart);
							
							if (depart.isActive()==false) {
								try {
									depID = pdDepartment.getFirstDepartmentOfCustomer(customer.getID(), true);
								} catch (ExhaustedResultSetException erse) {
									depID = -1;
									writeImportError(log, crtLine, importLine, transaction,  res.getString("msgNoDepartmentFoundForCustomer"));
									continue;
								}
								
								Department depart1 = new Department(depID);
								pdDepartment.loadInfo(depart1);
									
								writeImportError(log, crtLine, importLine, transaction,  res.getString("msgDepartmentInactive")+depart1.getNumber(),true);
							}
						}
						
						errorMsg = res.getString("msgWrongDispenserNumber")+" "+importLine.substring(dipenserNrPosition, dipenserNrPosition+3);
						// The lookup uses only the first character of the dispenser field.
						// errorMsg shows all three characters for context.
						Integer dispNr = Integer.valueOf(importLine.substring(dipenserNrPosition, dipenserNrPosition+1).trim());
							
						gdID = -1;
						try {
							gdID = HelperService.getIDByCode("GARMENTDISPENSER", "GARMENTDISPENSER_ID", "CUSTOMER_ID", customer.getID(), "DISPENSERNUMBER", dispNr);
						} catch (ExhaustedResultSetException erse) {
							gdID = -1;
							writeImportError(log, crtLine, importLine, transaction,  res.getString("msgWrongDispenserNumberForCust"));
							continue;
						}					
						
						wfID = -1;
						// The function code is matched first against the export code and then
						// against the plain code. If neither matches, the wearer is still created
						// without a function and a warning is logged.
						if (functionCode != null && !functionCode.trim().equals("")) {
							try {
								wfID = HelperService.getIDByCode("WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID", customer.getID(), "EXPORTGDCODE", functionCode);
							} catch (ExhaustedResultSetException erse) {
								wfID = -1;
								try {
									wfID = HelperService.getIDByCode("WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID", customer.getID(), "CODE", functionCode);
								} catch (ExhaustedResultSetException ex) {
									wfID =-1;
								}
							}
						}
						if(wfID == -1){
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgWrongWearerFunction"),true);
						}
															
						// The name check comes after all lookups, so an empty name is reported
						// only once the department, dispenser and function have resolved.
						if (wearerName == null || wearerName.trim().equals("")) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgWrongWearerName"));
							continue;
						}
											
								
						Wearer w = new Wearer();
						w.setCustomer(customer);
						w.setFullName(wearerName);
						w.setWearerNumber(wearerNumber);
						// A missing start date defaults to today. A missing end date defaults to
						// the system maximum date, which leaves the wearer active with no end.
						if (date == null) {
							w.setDateActive(new Date(System.currentTimeMillis()));
						} else {
							w.setDateActive(date);
						}
								
						if (inactiveDate == null) {
							w.setDateInactive(ABSUtil.getABSMaxDate());
						} else { 
							w.setDateInactive(inactiveDate);
						}
						w.setDummyForPool(false);
						w.setSex(sex.charAt(0));
						w.setCustomerEmployeeNumber(null);
						w.setEmblemName(null);
						w.setSearchName(wearerName);
						w.setFlag(null);
						w.setFlagStartDate(null);
						// The full, search and first names all get the whole name field, because
						// the record has only one name field.
						w.setFirstName(wearerName);
						w.setCustomerEmployeeNumber(cardNumber);
						
						WearerEmployment we = new WearerEmployment();
						we.setWearer(w);
						// A new wearer always gets employment sequence 1, linked to the resolved
						// dispenser.
						we.setSequenceNumber((short) 1);
						we.setFlag(null);
						we.setDeliveryPoint(null);
						we.setGarmentDispenser(new GarmentDispenser(gdID));
						we.setLocker(null);
								
						dipID = -1;
						DistributionPoint dip = null;
						try {
							// The employment takes the first distribution point of the chosen
							// department. A department without one rejects the line before
							// anything is written.
							dipID = helperService.getFirstID("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DEPARTMENT_ID", depID);
							dip = new DistributionPoint(dipID);
							pdDistributionPoint.loadInfo(dip);
							pdDepartment.loadInfo(dip.getDepartment());		
						} catch (ExhaustedResultSetException ex) {
							dipID = -1;
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgNoDIPFoundForDepartment"));
							continue;
						}	
								
						we.setDistributionPoint(dip);
						we.setWearerFunction(wfID == -1 ? null : new WearerFunction(wfID));
						we.setDispenseCredit(0);
						we.setFlagStartDate(null);
						we.setCardNumber(cardNumber);
										
						// The wearer is created before the employment that refers to it.
						pdWearer.createInfo(w);						
				 		pdWearerEmployment.createInfo(we);
				 		
				 		addOpOk++;
					} //end of add gd wearer transactions
						
					// Change wearer. The wearer must already exist and have an employment linked
					// to a garment dispenser.
					if (code.equals("5")) {	
						
						
						if (customerGarmentDispenser.isImportWearerTrans()==false) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearerNotAllowed"));
							continue;
						}
						
						newWearerID = -1;
						try {
							newWearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID", customer.getID(), "WEARERNUMBER", wearerNumber);
						} catch (ExhaustedResultSetException erse) {
							newWearerID = -1;
						}
						
						if (newWearerID == -1) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearer"));
							continue;
						}
						
						Wearer w = new Wearer(newWearerID);
						pdWearer.loadInfo(w);
						Date dateActiveWearer = w.getDateActive();
						Date dateInactiveWearer = w.getDateInactive();
										
						depID = -1;
						// A blank department field keeps the current distribution point. A
						// department that is not found or is inactive is replaced by the
						// customer's first department, with a warning.
						if (!prodDep.trim().equals("")) {


							boolean isNumeric = ABSUtil.containsJustDigits(prodDep);
							if (isNumeric) {
								errorMsg = res.getString("msgWrongDepartment")+" "+importLine.substring(32, 38);
								departmentNumber = Long.valueOf(importLine.substring(32, 38).trim());
								try {
									depID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", customer.getID(), "DEPARTMENTNUMBER", departmentNumber);
								} catch (ExhaustedResultSetException erse) {
									depID = -1;
								}
							} else {
								try {
									depID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", customer.getID(), "DESCRIPTION", prodDep);
								} catch (ExhaustedResultSetException erse) {
									depID = -1;
								}
							}						
							
							Department depart = null;
							if (depID != -1) {
								depart = new Department(depID);
								pdDepartment.loadInfo(depart);
							}
							
							if (depID == -1 || depart == null || depart.isActive() == false) {
								try {
									depID = pdDepartment.getFirstDepartmentOfCustomer(customer.getID(), true);
								} catch (ExhaustedResultSetException erse) {
									depID = -1;
									writeImportError(log, crtLine, importLine, transaction, res.getString("msgNoDepartmentFoundForCustomer"));
									continue;
								}
								
								if (depID == -1 ) {
									writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearer1"));
									continue;
								}
								
								Department depart1 = new Department(depID);
								pdDepartment.loadInfo(depart1);
														
								writeImportError(log, crtLine, importLine, transaction,  res.getString("msgDepartmentInactive")+depart1.getNumber(), true);
							}
						}
						
						errorMsg = res.getString("msgWrongDispenserNumber")+ " "+ importLine.substring(dipenserNrPosition, dipenserNrPosition+3);
						Integer dispNr = Integer.valueOf(importLine.substring(dipenserNrPosition, dipenserNrPosition+1).trim());

						gdID = -1;
						try {
							gdID = HelperService.getIDByCode("GARMENTDISPENSER", "GARMENTDISPENSER_ID", "CUSTOMER_ID", customer.getID(), "DISPENSERNUMBER", dispNr);
						} catch (ExhaustedResultSetException erse) {
							gdID = -1;
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearer2"));
							continue;
						}
											
						long weID = -1;
						weID = pdWearerEmployment.getWearerEmploymentIDWithGD(newWearerID);

						if (weID <= 0) {	
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgSPWearer")+" "+res.getString("msgNotWithGD"));
							continue;
						}
								
						//warn if the imported inactive date is before the wearer's current inactive date
						if (inactiveDate != null && ABSUtil.compareSQLDates(inactiveDate, w.getDateInactive()) < 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearer3"),true);
						}
								
						//if there is a starting date for wearer to be changed, then set it only if wearer does not have interventory in circ
						boolean dateWarningGiven = false;
						// A start date of today or later is applied only when the wearer has no
						// inventories in circulation. Otherwise a warning is logged.
						if (date != null && ABSUtil.compareSQLDates(date, new Date(System.currentTimeMillis())) >= 0) {
							if (pdWearer.hasWearerInvetoriesInCirc(newWearerID, -1L)) {
								writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearer4"),true);
								dateWarningGiven = true;
							} else {
								w.setDateActive(date);
							}
						}
							
						// A start date that differs from the stored one gets its own warning,
						// unless the circulation warning was already given. The next step still
						// applies the date in every case where it differs.
						if (!dateWarningGiven && date != null && ABSUtil.compareSQLDates(date, dateActiveWearer) != 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearer5"),true);	
						}

						if (date != null) {
							if (ABSUtil.compareSQLDates(date, dateActiveWearer) != 0) {
								w.setDateActive(date);
							}
						}
								
						w.setFullName(wearerName);
						// As with add, a blank end date is stored as the system maximum date.
						w.setDateInactive(inactiveDate == null ? ABSUtil.getABSMaxDate() : inactiveDate);
						w.setSex(sex.charAt(0));
						w.setSearchName(wearerName);
						w.setCustomerEmployeeNumber(cardNumber);
							
						WearerEmployment we = new WearerEmployment(weID);
						pdWearerEmployment.loadInfo(we);
								
						we.setGarmentDispenser(new GarmentDispenser(gdID));
							
						if (depID != -1) {
							DistributionPoint dp = null;
							try {
								dipID = helperService.getFirstID("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DEPARTMENT_ID", depID);
								dp = new DistributionPoint(dipID);
								pdDistributionPoint.loadInfo(dp);
								pdDepartment.loadInfo(dp.getDepartment());		
							} catch (ExhaustedResultSetException ex) {
								writeImportError(log, crtLine, importLine, transaction, res.getString("msgNoDIPFoundForDepartment"));
								continue;
							}
									
							we.setDistributionPoint(dp);
						}
							
						wfID = -1;
						if (functionCode != null && !functionCode.trim().equals("")) {
							try {
								wfID = HelperService.getIDByCode("WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID", customer.getID(), "EXPORTGDCODE", functionCode);
							} catch (ExhaustedResultSetException erse) {
								wfID = -1;
								try {
									wfID = HelperService.getIDByCode("WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID", customer.getID(), "CODE", functionCode);
								} catch (ExhaustedResultSetException ex) {
									wfID =-1;
								}
							}
						}								
						if (wearerName == null || wearerName.trim().equals("")) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgWrongWearerName"));
							continue;
						}	
						we.setWearerFunction(wfID == -1 ? null : new WearerFunction(wfID));
						we.setCardNumber(cardNumber);
						we.setWearer(w);
						pdWearer.storeInfo(w);
						pdWearerEmployment.storeInfo(we);
						
						// When the active or inactive date actually changed, the wearer's
						// inventories are updated from the old and new date ranges.
						if (ABSUtil.compareSQLDates(dateActiveWearer, w.getDateActive()) != 0 || ABSUtil.compareSQLDates(dateInactiveWearer, w.getDateInactive()) != 0) {
							pdWearerInventory.updateInventoriesForGDWearer(w.getID(), w.getDateActive(), w.getDateInactive(), dateActiveWearer, dateInactiveWearer);	
						}
						
				 		
				 		changeOpOk++;
					} //end of change gd wearer transactions
						
					if (code.equals("7")) {
						// Delete wearer. The helper logs its own errors and returns false to skip
						// the line.
						if (deleteWearerForGD(transaction, wearerNumber, customer.getID(), customerGarmentDispenser.isImportWearerTrans(), log, crtLine, importLine, 0) == false) {
							continue;
						}
						deleteOpOk++;
					} //end of delete gd wearer transactions
										
					// Issue garment. Garment transactions must be allowed, an import reason and an
					// ID code length must be set, and a start date must be present, before
					// anything is looked up.
					if (code.equals("2")) {
							
						if (customerGarmentDispenser.isImportGarmTrans()==false) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNotAllowed"));
							continue;
						}
						
						if (customerGarmentDispenser.getImportReasonCode()==null) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNotAllowedNoReason"));
							continue;
						}
						
						if (customerGarmentDispenser.getImportIDCodeLength() <= 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentIDCodeNotFilled"));
							continue;
						}
						
						if (date == null) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentDate"));
							continue;
						}
						
						
						
						//4
						errorMsg = res.getString("msgWrongNoOfWashings")+" "+importLine.substring(noWashings1Position, noWashings1Position+4);
						// The washings count is parsed only here, so a non-numeric washings field
						// rejects issue lines alone.
						noOfWashings = Integer.parseInt(importLine.substring(noWashings1Position, noWashings1Position+4).trim());
						
						
						newWearerID = -1;
						try {
							newWearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID", customer.getID(), "WEARERNUMBER", wearerNumber);
						} catch (ExhaustedResultSetException erse) {
							newWearerID = -1;
						}
						
						if (newWearerID <= 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNoWearer"));
							continue;
						}
						
						Wearer w = new Wearer(newWearerID);
						pdWearer.loadInfo(w);
						Date dateActiveWearer = w.getDateActive();
						Date dateInactiveWearer = w.getDateInactive();
						
						// Wearers whose end date is already past are rejected. Wearers who start
						// in the future get only a warning when the issue date is before their
						// start.
						if (ABSUtil.compareSQLDates(dateInactiveWearer, new Date(System.currentTimeMillis())) < 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentWearerInactive"));
							continue;	
						}
						
						if (ABSUtil.compareSQLDates(dateActiveWearer, new Date(System.currentTimeMillis())) > 0 && ABSUtil.compareSQLDates(date, dateActiveWearer) < 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentWearerInactive1"),true);
						}
						
						long weID = -1;
						weID = pdWearerEmployment.getWearerEmploymentIDWithGD(newWearerID);

						if (weID <= 0) {	
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNoWEWithGD"));
							continue;
						}
						
						// Longer ID codes keep only their rightmost configured number of
						// characters. For example, with length 10, "ABC1234567890" becomes
						// "1234567890".
						if (idCode.length() > customerGarmentDispenser.getImportIDCodeLength()) {
							idCode = idCode.substring(idCode.length() - customerGarmentDispenser.getImportIDCodeLength(), idCode.length());
						}
						
						boolean inRange = false;
						// The range check depends on the ID format. Format 1 compares digit-only
						// codes as strings. Format 2 compares hexadecimal values as longs, and a
						// parse failure counts as not in range. Format 3 compares any characters
						// as strings. String comparison is only correct because the length must be
						// equal first.
						if (idConfig != null && idCode != null && idCode.trim().length() > 0) {
							int format = idConfig.getFormat();
							switch (format) {
								case 1:
									inRange = idConfig.getLength() == idCode.length() && idConfig.getMinimumRange().compareTo(idCode) <= 0 && idConfig.getMaximumRange().compareTo(idCode) >= 0 && ABSUtil.containsJustDigits(idCode) ? true : false;
									break;
								case 2:
									inRange = true;
									if (inRange && !ABSUtil.isHexaNumeric(idCode)) {
										inRange = false;
									}
									
									if (inRange && idConfig.getLength() != idCode.length()) {
										inRange = false;
									}
									
									if (inRange) {
										try {
											long minRangeLong = Long.parseLong(idConfig.getMinimumRange(), 16);
											long maxRangeLong = Long.parseLong(idConfig.getMaximumRange(), 16);
											long idCodeLong = Long.parseLong(idCode, 16);
											inRange = minRangeLong <= idCodeLong && idCodeLong <= maxRangeLong;
										} catch (Exception e) {
											ExceptionHandlerServer.handleWithLogOnly(e, "");
											inRange = false;
										}
									}
									break;
								case 3:
									inRange = idConfig.getLength() == idCode.length() && idConfig.getMinimumRange().compareTo(idCode) <= 0 && idConfig.getMaximumRange().compareTo(idCode) >= 0;
									break;
							}
						}
						
						if (inRange) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNotInRange"));
							continue;
						}
						
						uniqueItemID = -1;
						// The code is looked up as a primary or secondary ID, depending on the
						// export setting. If an item already exists, the line is always rejected:
						// as a pool item, as already owned by this wearer, or with the owning
						// customer, wearer, product and status.
						uniqueItemID = pdUniqueItem.getUniqueItemID(idCode, false, false, !isExportSecondary, isExportSecondary);
						
						UniqueItem uniqueItem = null;
						if (uniqueItemID > 0) {
							if (pdUniqueItem.uniqueItemNonPoolExists(uniqueItemID)) {
								uniqueItem = new UniqueItemNonPool(uniqueItemID);
								pdUniqueItemNonPool.loadInfo((UniqueItemNonPool) uniqueItem);
								pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment());
							} else {
								errorMsg = res.getString("msgUniqueitem")+" "+(isExportSecondary ? res.getString("msgSecondary") : res.getString("msgPrimary"))+" "+idCode+" "+res.getString("msgNonPoolItem");
								writeImportError(log, crtLine, importLine, transaction, errorMsg);
								continue;
							}
							
							long wNr =  ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer().getWearerNumber();
							long cNr =  ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer().getCustomer().getNumber();
							if (wNr == wearerNumber.longValue() && cNr == customer.getNumber()) {
								writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentSameWearer"));
								continue;
							} else {
								pdUniqueItem.loadInfo(uniqueItem);

								if (uniqueItem.getStatus() != null) {
									pdStatus.loadInfo(uniqueItem.getStatus());
								}

								
								errorMsg = res.getString("msgIssueGarmentAnotherWearer")+" "+cNr+
											res.getString("msgIssueGarmentAnotherWearer1")+" "+wNr+
											(uniqueItem.getProduct() == null ? "" : res.getString("msgIssueGarmentAnotherWearer2")+" "+uniqueItem.getProduct().getCode())+
											(uniqueItem.getStatus() == null ? "" :  res.getString("msgIssueGarmentAnotherWearer3")+" "+(uniqueItem.getStatus().getDescription(processPlant.getLanguage()) != null ?  uniqueItem.getStatus().getDescription(processPlant.getLanguage()).getDescription() : ""));
								writeImportError(log, crtLine, importLine, transaction, errorMsg);
								continue;
							}					
						}
						
						prodID = -1;
						try {
							// The product field is tried first as a legacy product code and then
							// as a product code. It must resolve to an active product whose
							// merchandise type is 2.
							prodID = HelperService.getIDByCode("PRODUCT", "LEGACYPRODUCTCODE", "PRODUCT_ID", prodDep);
						} catch (ExhaustedResultSetException erse) {
							prodID = -1;
						}
						//if not found, check if was sent product code
						if (prodID == -1) {
							try {
								prodID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", prodDep);
							} catch (ExhaustedResultSetException erse) {
								prodID = -1;
							}	
						}
								
						if (prodID == -1 || prodDep.trim().equals("")) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNoProduct"));
							continue;
						}
						
						Product product = new Product(prodID);
						pdProduct.loadInfo(product);
						
						if (!product.isActive()) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentProductNotActive"));
							continue;
						}
						
						if (product.getTypeOfMerchandise() != 2) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentProductNotGarment"));
							continue;
						}
						
						sizeID = -1;
						try {
							// The size is tried as a legacy size code and then as a size code.
							// That product and size pair must exist, and a customer product list
							// entry must be valid on the issue date.
							sizeID = HelperService.getIDByCode("SIZEDEFINITION", "LEGACYSIZECODE", "SIZEDEFINITION_ID", size);
						} catch (ExhaustedResultSetException erse) {
							sizeID = -1;
						}	
						if (sizeID == -1) {
							try {
								sizeID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", size);
							} catch (ExhaustedResultSetException erse) {
								sizeID = -1;
							}	
						}
						
						if (sizeID == -1 || size.trim().equals("")) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNoSize"));
							continue;
						}
						
						prodSizeSeq = -1;
						try {
							prodSizeSeq = HelperService.getIDByCode("PRODUCTSIZE", "SEQUENCENUMBER", "PRODUCT_ID", prodID, "SIZEDEFINITION_ID", sizeID);
						} catch (ExhaustedResultSetException erse) {
							prodSizeSeq = -1;
						}	
						
						if (prodSizeSeq == -1) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNoProductSize"));
							continue;
						}
						
						ProductListPerCustomer plpc = null;
						plpc = pdProductListPerCustomer.getProductListPerCustomer(date, customer.getID(), prodID, sizeID, -1L);
						
						if (plpc == null) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNoPLPC"));
							continue;
						}

						SizeDefinition sizeDefinition = new SizeDefinition(sizeID);
						pdSizeDefinition.loadInfo(sizeDefinition);
						
						WearerEmployment we = new WearerEmployment(weID);
						pdWearerEmployment.loadInfo(we);
						
						long wiID = -1;
						WearerInventory wi = new WearerInventory();
						try {
							// An existing inventory row for this product, size and employment is
							// reused. If there is none, one is created with a maximum of one
							// garment and a dispense credit of one. If that create fails, the line
							// is rolled back.
							wiID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", "PRODUCT_ID", prodID, "SIZEDEFINITION_ID", sizeID, "WEAREREMPLOYMENT_ID", weID);
						} catch (ExhaustedResultSetException erse) {

							wi = new WearerInventory();
							wi.setProduct(product);
							wi.setSizeDefinition(new SizeDefinition(sizeID));
							wi.setFinishingMethod(plpc.getFinishingMethod());
							wi.setWearerEmployment(new WearerEmployment(weID));
							wi.setEmblemTemplate(plpc.getEmblemTemplate());
							wi.setSpecialGrade(null);
							wi.setMaxFreeOfCharge(0);
							wi.setChangesPerWeek(1);
							wi.setCircInventory(0);
							wi.setFreeOfChargerQty(0);
							wi.setMaxInventory(1);
							wi.setDateActive(date);
							wi.setDateInActive(dateInactiveWearer);
							wi.setSwingSuitStatus((short) 0);
							wi.setSeason(null);
							wi.setReturnedQty(0);
							wi.setQtyToBeReturnedReplacement(0);
							wi.setQtyToBeReturnedDecreaseMax(0);
							wi.setTemporaryRentStopStartDate(null);
							wi.setTemporaryRentStopEndDate(null);
							wi.setRemark(null);
							wi.setDispenseCredit(1);
							wi.setPersonalizedGarment(true);
							
							try {
								wiID = pdWearerInventory.createInfo(wi);
							} catch (Exception ex) {
								errorMsg = res.getString("msgIssueGarmentNoWearerInventory")+" "+wearerNumber+"/"+we.getSequenceNumber()+"/"+product.getCode()+"/"+sizeDefinition.getCode();
								writeImportError(log, crtLine, importLine, transaction, errorMsg);
								Transaction.rollback();
								continue;
							}
						}
						
						wi.setID(wiID);
						pdWearerInventory.loadInfo(wi);
						
						qgID = -1;
						// Grade "N" selects the conversion grade for true, and any other value
						// selects the one for false. Without a grade the issue cannot go ahead.
						if (gradeType != null && gradeType.equals("N")) {
							qgID = pdQualityGrade.getQualityGradeForConversion(true);
						} else {
							qgID = pdQualityGrade.getQualityGradeForConversion(false);
						}
						
						if (qgID <= 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNoQualityGrade"));
							continue;
						}
						
						try {
							errorMsg = "Fail to issue";
							// The same quality grade id is passed twice, and the wearer's end date
							// is used as the item's end date. A failure rolls back the line,
							// including any inventory created just above.
							scanService.issueNonPoolItemDirect(noOfWashings, null, -1L, wiID, customer.getDefaultBU().getID(), true, customerGarmentDispenser.getImportReasonCode().getID(), qgID, qgID, 0, null, dateInactiveWearer, null, false, false, true, true, idCode, 1, null, null, -1L, -1L, false, 0.0, false, null, null, null, null, null, false, null, we.getID(), customer.getID(), plpc.getID(), null, -1L, null, true);
							issueOpOk++;
						} catch (ServerArchipelException ex) {
							writeImportError(log, crtLine, importLine, transaction, ex.getMessage());
							Transaction.rollback();
							continue;
						}
					}
						
					// Delete or rag garment. The item must exist as a non-pool item of this
					// customer and wearer, and its status must be type UI with code 20.
					if (code.equals("3") || code.equals("4")) {
						
						if (customerGarmentDispenser.isImportGarmTrans()==false) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteGarmentNotAllowed"));
							continue;
						}
							
						if (customerGarmentDispenser.getImportIDCodeLength() <= 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentIDCodeNotFilled"));
							continue;
						}
							
						
						if (idCode.length() > customerGarmentDispenser.getImportIDCodeLength()) {
							idCode = idCode.substring(idCode.length() - customerGarmentDispenser.getImportIDCodeLength(), idCode.length());
						}
						
						uniqueItemID = -1;
						uniqueItemID = pdUniqueItem.getUniqueItemID(idCode, false, false, !isExportSecondary, isExportSecondary);
						
						if (uniqueItemID <= 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteGarmentIDCodeDoesNotExists"));
							continue;
						}
						
						UniqueItem uniqueItem = null;
						
						if (!pdUniqueItem.uniqueItemNonPoolExists(uniqueItemID)) {
							errorMsg = res.getString("msgUniqueitem")+" "+(isExportSecondary ? res.getString("msgSecondary") : res.getString("msgPrimary"))+" "+idCode+" "+res.getString("msgNonPoolItem");
							writeImportError(log, crtLine, importLine, transaction, errorMsg);
							continue;
						}
						
						uniqueItem = new UniqueItemNonPool(uniqueItemID);
						try {
							pdUniqueItemNonPool.loadInfo((UniqueItemNonPool) uniqueItem);
							pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment());
						} catch (Exception ex) {
							ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
							writeImportError(log, crtLine, importLine, transaction, ex.getMessage());
							continue;
						}
						
						long wNr =  ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer().getWearerNumber();
						long cNr =  ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer().getCustomer().getNumber();
						
						if (cNr != customer.getNumber()) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteGarmentAnotherWearer2"));
							continue;
						}
						
						if (wNr != wearerNumber.longValue()) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteGarmentAnotherWearer"));
							continue;
						}
						
						pdUniqueItem.loadInfo(uniqueItem);
						if (uniqueItem.getStatus() != null) {
							pdStatus.loadInfo(uniqueItem.getStatus());
						}
						
						if (uniqueItem.getStatus() == null || !uniqueItem.getStatus().getStatusType().equals("UI") || !uniqueItem.getStatus().getCode().equals("20")) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteGarmentNotInCirc"));
							continue;
						}
						
						uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));
						pdUniqueItemFixedInfo.loadInfo(uniqueItem.getUniqueItemFixedInfo());
						
						// The customer and currency are loaded only for items without lease weeks,
						// before they are ragged with the configured rag and reason codes.
						if (uniqueItem.getLeaseWeeks() == null && uniqueItem.getCustomer() != null) {
							pdCustomer.loadInfo(uniqueItem.getCustomer());
							pdCurrency.loadInfo(uniqueItem.getCustomer().getCurrency());
						}
						
						try {
							scanProcedures.ragUniqueItem(false, uniqueItem, uniqueItem.getSizeDefinition(), 0.0, 0.0, 0, customerGarmentDispenser.getImportRagReason(), null, null, customerGarmentDispenser.getImportReasonCode());
							ragOpOk++;
						} catch (Exception ex) {
							ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
							writeImportError(log, crtLine, importLine, transaction, ex.getMessage());
							Transaction.rollback();
							continue;
						}
					}
					
					// Only lines that reach this point are counted and committed. Every rejected
					// line skips this step through continue.
					noOfImportedLines++;
					Transaction.commit();
						
				}
			} catch (IOException | ServerArchipelException e) {
				writeImportError(log, crtLine, importLine, transaction, res.getString("msgLineFormat"));
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				Transaction.rollback();
			}
		}catch (FileNotFoundException e) {
			
			errorMsg = res.getString("msgImportFile")+" "+path+" "+res.getString("msgnot_found_1");
			log.addMessageLinePlusNewLine(errorMsg, 3);
			return null;
		} catch (ServerArchipelException ex){
			errorMsg = res.getString("msgFailReadImportFile")+" "+path;
			log.addMessageLinePlusNewLine(errorMsg, 3);
			return null;
		} catch(Exception exx) {
			ExceptionHandlerServer.handleWithLogOnly(exx, "");
			return null;
		}finally{
			
			try {
				if (bufferedReader != null) {
					bufferedReader.close();
				}
			} catch (IOException ioe) ///close the file
			{
				ExceptionHandlerServer.handle(ioe);
			}

		
		}
		
		// The two header lines are taken out of the line counts. For example, 12 lines with 7
		// imported give 3 rejected and 10 read.
		ArrayList pairSuccessError = new ArrayList();
		pairSuccessError.add(Integer.valueOf(noOfImportedLines));
		pairSuccessError.add(Integer.valueOf(crtLine - noOfImportedLines - 2));
		pairSuccessError.add(Integer.valueOf(crtLine - 2));
		pairSuccessError.add(Integer.valueOf(addOpOk));
		pairSuccessError.add(Integer.valueOf(changeOpOk));
		pairSuccessError.add(Integer.valueOf(deleteOpOk));
		pairSuccessError.add(Integer.valueOf(issueOpOk));
		pairSuccessError.add(Integer.valueOf(ragOpOk));
		return pairSuccessError;
	}

}
