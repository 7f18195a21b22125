package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDInternetOrder;
import obvatia.dal.garment.IPDCustomerGarmentDispenser;
import obvatia.dal.garment.IPDGarmentDispenser;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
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
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class GarmentDispenserInterface implements MethodObject
{
    private GarmentService garmentService;

    private HelperService helperService;
    private Session session = AppServer.getCurrentSession();

    private IPDCustomer pdCustomer;
    private IPDWearerEmployment pdWearerEmployment;
    private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;
    private IPDGarmentDispenser pdGarmentDispenser;
    private IPDUniqueItem pdUniqueItem;
    private IPDUniqueItemNonPool pdUniqueItemNonPool;
    private IPDWearer pdWearer;
    private IPDScan pdScan;
    private IPDWearerInventory pdWearerInventory;
    private IPDDeliveryVariations pdDeliveryVariations;
    private IPDDistributionPoint pdDistributionPoint;
    private IPDDepartment pdDepartment;
    private IPDInternetOrder pdInternetOrder;


    ABSResourceBundle res;
    private Stay stayIssue;
    private Stay staySoil;
    private TransactionType transactionTypeIssue;
    private TransactionType transactionTypeSoil;

    /**
     * Imports the garment dispenser transactions from the given file.
     *
     * @param log
     * @param path
     * @param isExportSecondary
     * @return imported lines, failed lines, total lines and the numbers of added, changed, deleted and issued
     *         records; null when the file could not be read
     * @throws ServerArchipelException
     */
    private ArrayList importGDInfoForWNCInterface(ScheduledProcessLogFile log, String path, boolean isExportSecondary)
	    throws ServerArchipelException
    {
	BufferedReader bufferedReader = null;
	String errorMsg = obvatia.util.Constants.EMPTY_STRING;
	String transaction = obvatia.util.Constants.EMPTY_STRING;
	int noOfImportedLines = 0;
	int crtLine = 0;
	int addOpOk = 0;
	int changeOpOk = 0;
	int deleteOpOk = 0;
	int issueOpOk = 0;
	int ragOpOk = 0;
	ArrayList pairSuccessError = null;
	try
	{
	    // open the import file and read it line by line
	    File file = new File(path);
	    FileInputStream readingfile = new FileInputStream(file);
	    // The file is decoded with the charset from getAsciiCharset.
	    Charset asciiCharset = getAsciiCharset();
	    bufferedReader = new BufferedReader(new InputStreamReader(readingfile, asciiCharset));
	    String importLine = null;
	    try
	    {
		while ((importLine = bufferedReader.readLine()) != null)
		{
		    crtLine++;
		    int position = 0;
		    // The limit of -1 keeps trailing empty fields, so every field index stays fixed even
		    // when the last columns are blank and the blank checks below see an empty string.
		    String[] importline = importLine.split("\\;", -1);
		    String code = importline[0];
		    transaction = code;
		    if (code.equals("30"))
		    {
			transaction = res.getString("addNewWearerGDTrans");
		    }
		    else if (code.equals("31"))
		    {
			transaction = res.getString("deleteWearerGDTrans");
		    }
		    else if (code.equals("32"))
		    {
			transaction = res.getString("changeWearerGDTrans");
		    }
		    else if (code.equals("110"))
		    {
			transaction = res.getString("transGarmIssuedToWearer");
		    }
		    else if (code.equals("120"))
		    {
			transaction = res.getString("transGarmSoilScanKIA");
		    }
		    else if (code.equals("150"))
		    {
			transaction = res.getString("transStockCount");
		    }
		    else
		    {
			transaction = obvatia.util.Constants.EMPTY_STRING;
			writeImportError(log, crtLine, importLine, res.getString("Unknown"),
				res.getString("Transaction_not"));
			// Unknown transaction codes are logged and skipped. The line is not committed and
			// counts as failed.
			continue;
		    }
		    if (code.equals("30"))
		    {
			int i = 1;
			String transactionNumber = importline[i++];
			long customerNumber = Long.parseLong(importline[i++]);
			long wearerNumber = Long.parseLong(importline[i++]);
			String wearerName = importline[i++];
			String unit = importline[i++];
			String sex = importline[i++];
			long garmentType = Long.parseLong(importline[i++]);
			String cardNumber = importline[i++];
			String firstName = importline[i++];

			String prodDep = importline[i++];
			long departmentNumber = -1;
			if (prodDep == null)
			    prodDep = obvatia.util.Constants.EMPTY_STRING;

			String costCenter = importline[i++];

			Date startDate = new Date(System.currentTimeMillis());
			if (importline[i] == null || importline[i].trim().equals(obvatia.util.Constants.EMPTY_STRING))
			{
			    i++;
			}
			else
			{
			    String dateString = importline[i++];
			    String[] dateSplit = dateString.split("\\-", 0);
			    // The date field is split on '-' and rebuilt as part 0 + part 2 + part 1, with
			    // length 8. For input "A-B-C" the string passed on is "ACB".
			    startDate = getDateFromString(dateSplit[0] + dateSplit[2] + dateSplit[1], 8);
			}

			Date endDate = ABSUtil.getABSMaxDate();
			if (importline[i] == null || importline[i].trim().equals(obvatia.util.Constants.EMPTY_STRING))
			{
			    i++;
			}
			else
			{
			    String dateString = importline[i++];
			    String[] dateSplit = dateString.split("\\-", 0);
			    endDate = getDateFromString(dateSplit[0] + dateSplit[2] + dateSplit[1], 8);
			}

			String credit = importline[i++];
			String functionCode = importline[i++];
			/** Check data validation*/
			Customer customer = pdCustomer.getCustomerInfoByNumber(customerNumber);
			CustomerGarmentDispenser customerGarmentDispenser = new CustomerGarmentDispenser(
				customer.getID());
			// The customer must have a dispenser interface type above zero, and wearer
			// transactions must be enabled, before any wearer is created.
			if (pdCustomerGarmentDispenser.getCGDInterfaceType(customer.getID()) <= 0)
			{
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgGarmentDispenserDoNotExist"));
			    continue;
			}
			pdCustomerGarmentDispenser.loadInfo(customerGarmentDispenser);
			if (!customerGarmentDispenser.isImportWearerTrans())
			{
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgCreateWearerNotAllowed"));
			    continue;
			}
			long newWearerID = -1;
			try
			{
			    // check if wearer already exists
			    newWearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID",
				    customer.getID(), "WEARERNUMBER", wearerNumber);
			}
			catch (ExhaustedResultSetException erse)
			{
			    newWearerID = -1;
			}
			// A wearer number that already exists for the customer rejects the add line. Lookups
			// return -1 when no row exists.
			if (newWearerID != -1)
			{
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgWearerExists"));
			    continue;
			}
			long depID = -1;
			boolean isNumeric = ABSUtil.containsJustDigits(prodDep);
			boolean isActiveDep = false;

			// A purely numeric department field is taken as a department number, which must exist.
			// Any other value is matched against the description, and if nothing matches, the
			// customer's first active department is used.
			if (!(prodDep.trim().equals(obvatia.util.Constants.EMPTY_STRING)) && isNumeric)
			{
			    departmentNumber = Long.parseLong(prodDep);
			    try
			    {
				depID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID",
					customer.getID(), "DEPARTMENTNUMBER", departmentNumber);
			    }
			    catch (ExhaustedResultSetException erse)
			    {
				depID = -1;
				writeImportError(log, crtLine, importLine, transaction,
					res.getString("msgDepartmentDoesNotExists"));
				continue;
			    }
			}
			else
			{
			    try
			    {
				depID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID",
					customer.getID(), "DESCRIPTION", prodDep);
			    }
			    catch (ExhaustedResultSetException erse)
			    {
				depID = -1;
			    }
			    if (depID <= 0)
			    {
				// fall back to the first active department of the customer
				try
				{
				    depID = pdDepartment.getFirstDepartmentOfCustomer(customer.getID(), true);
				    isActiveDep = true;
				}
				catch (ExhaustedResultSetException erse)
				{
				    depID = -1;
				    writeImportError(
					    log,
					    crtLine,
					    importLine,
					    transaction,
					    res.getString("msgNoDepartmentFoundForCustomer"));
				    continue;
				}
			    }
			}
			// A department from the fallback is already active and is not checked again. Any other
			// department is replaced by the first active one when it is inactive, which is logged
			// as a warning that names the replacement number.
			if (!isActiveDep)
			{
			    Department depart = new Department(depID);
			    pdDepartment.loadInfo(depart);
			    if (!depart.isActive())
			    {
				// fall back to the first active department of the customer
				try
				{
				    depID = pdDepartment.getFirstDepartmentOfCustomer(customer.getID(), true);
				}
				catch (ExhaustedResultSetException erse)
				{
				    depID = -1;
				    writeImportError(
					    log,
					    crtLine,
					    importLine,
					    transaction,
					    res.getString("msgNoDepartmentFoundForCustomer"));
				    continue;
				}
				Department depart2 = new Department(depID);
				pdDepartment.loadInfo(depart2);
				writeImportError(log, crtLine, importLine, transaction,
					res.getString("msgDepartmentInactive") + depart2.getNumber(), true);
			    }
			}
			long gdID = -1;
			try
			{
			    // The dispenser is matched on its CODE column here. The change line (32) matches
			    // on DISPENSERNUMBER instead.
			    gdID = HelperService.getIDByCode("GARMENTDISPENSER", "GARMENTDISPENSER_ID",
				    "CUSTOMER_ID", customer.getID(), "CODE", Long.valueOf(unit));
			}
			catch (ExhaustedResultSetException e)
			{
			    gdID = -1;
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgWrongDispenserNumberForCust"));
			    continue;
			}
			long wfID = -1;
			if (functionCode != null && !functionCode.trim().equals(obvatia.util.Constants.EMPTY_STRING))
			{
			    try
			    {
				// check EXPORTGDCODE first
				wfID = HelperService.getIDByCode("WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID",
					customer.getID(), "EXPORTGDCODE", functionCode);
			    }
			    catch (ExhaustedResultSetException e)
			    {
				wfID = -1;
				try
				{
				    wfID = HelperService.getIDByCode("WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID",
					    customer.getID(), "CODE", functionCode);
				}
				catch (ExhaustedResultSetException ex)
				{
				    wfID = -1;
				}
			    }
			}
			// An unknown or empty function code is logged with the extra true argument and does
			// not stop the line. The employment then gets no function.
			if (wfID == -1)
			{
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgWrongWearerFunction"), true);
			}
			if (wearerName == null || wearerName.trim().equals(obvatia.util.Constants.EMPTY_STRING))
			{
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgWrongWearerName"));
			    continue;
			}
			Wearer w = new Wearer();
			w.setFullName(wearerName);
			w.setWearerNumber(wearerNumber);
			w.setCustomer(customer);
			w.setRemark(null);
			w.setDateInactive(endDate);
			w.setDateActive(startDate);
			// Garment type 1 marks the wearer as a pool dummy. Sex "1" gives 'F', and any other
			// value gives 'M'.
			w.setDummyForPool(garmentType == 1 ? true : false);
			w.setSex(sex.equals("1") ? 'F' : 'M');
			w.setCustomerEmployeeNumber(null);
			w.setEmblemName(null);
			w.setSearchName(wearerName);
			w.setFlag(null);
			w.setFlagStartDate(null);
			w.setFirstName(wearerName);
			w.setDateActive(startDate);
			w.setDateInactive(endDate);
			WearerEmployment we = new WearerEmployment();
			we.setWearer(w);
			we.setSequenceNumber((short) 1);
			we.setFlag(null);
			we.setDeliveryPoint(null);
			we.setGarmentDispenser(new GarmentDispenser(gdID));
			we.setLocker(null);
			long dipID = -1;
			DistributionPoint dip = null;
			try
			{
			    // The department's first distribution point becomes the employment's distribution
			    // point. A department without one rejects the line before anything is created.
			    dipID = helperService.getFirstID("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID",
				    "DEPARTMENT_ID", Long.valueOf(depID));
			    dip = new DistributionPoint(dipID);
			    pdDistributionPoint.loadInfo(dip);
			    pdDepartment.loadInfo(dip.getDepartment());
			}
			catch (ExhaustedResultSetException ex)
			{
			    dipID = -1;
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgNoDIPFoundForDepartment"));
			    continue;
			}
			we.setDistributionPoint(dip);
			we.setWearerFunction(wfID == -1 ? null : new WearerFunction(wfID));
			we.setDispenseCredit(0);
			we.setFlagStartDate(null);
			we.setCardNumber(cardNumber);
			// The wearer is created before its employment, which refers to it.
			pdWearer.createInfo(w);
			pdWearerEmployment.createInfo(we);
			addOpOk++;
		    }
		    if (code.equals("31"))
		    {
			int i = 1;
			String transactionNumber = importline[i++];
			long customerNumber = Long.parseLong(importline[i++]);
			long wearerNumber = Long.parseLong(importline[i++]);

			/** Check data validation*/
			Customer customer = pdCustomer.getCustomerInfoByNumber(customerNumber);
			CustomerGarmentDispenser customerGarmentDispenser = new CustomerGarmentDispenser(
				customer.getID());
			if (pdCustomerGarmentDispenser.getCGDInterfaceType(customer.getID()) <= 0)
			{
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgGarmentDispenserDoNotExist"));
			    continue;
			}
			pdCustomerGarmentDispenser.loadInfo(customerGarmentDispenser);
			if (!customerGarmentDispenser.isImportWearerTrans())
			{
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgDeleteWearerNotAllowed"));
			    continue;
			}
			long newWearerID = -1;
			try
			{
			    // look up the wearer to delete
			    newWearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID",
				    customer.getID(), "WEARERNUMBER", wearerNumber);
			}
			catch (ExhaustedResultSetException erse)
			{
			    newWearerID = -1;
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgDeleteWearer"));
			    continue;
			}

			long weID = -1;
			// Only a wearer employment with a dispenser can be deleted through this interface. A
			// value of zero or less means there is none.
			weID = pdWearerEmployment.getWearerEmploymentIDWithGD(newWearerID);
			if (weID <= 0)
			{
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgDeleteWearer1"));
			    continue;
			}
			else
			{
			    // check garment collection and workorders
			    if (pdWearer.hasWearerInvetoriesInCirc(newWearerID, weID))
			    {
				writeImportError(log, crtLine, importLine, transaction,
					res.getString("msgDeleteWearer2"));
				continue;
			    }
			    ArrayList inventories = null;
			    inventories = pdWearerInventory.getInfoWearerInventory(weID);

			    // we need to check wearer inventories as well for outstanding workorders
			    if (inventories != null && inventories.size() > 0)
			    {
				Iterator it = inventories.iterator();
				boolean found = false;
				WearerInventory wi;
				while (it.hasNext() && !found)
				{
				    wi = (WearerInventory) it.next();
				    if (wearerHasOutstandingWorkorders(weID, wi))
				    {
					found = true;
				    }
				}
				if (found)
				{
				    writeImportError(log, crtLine, importLine, transaction,
					    res.getString("msgDeleteWearer3"));
				    continue;
				}
			    }
			    try
			    {
				// The true argument is passed on as given. A failure rolls back this line's
				// changes and skips it.
				garmentService.deleteWearerEmploymentAndWearer(weID, true);
			    }
			    catch (ServerArchipelException ex)
			    {
				writeImportError(log, crtLine, importLine, transaction, ex.getMessage());
				Transaction.rollback();
				continue;
			    }

			    // warn if the wearer still has other employments
			    if (pdWearerEmployment.getNumberOfEmployments(newWearerID) != 0)
			    {
				writeImportError(log, crtLine, importLine, transaction,
					res.getString("msgDeleteWearer4"), true);
			    }
			}
			deleteOpOk++;
		    }
		    if (code.equals("32"))
		    {
			int i = 1;
			String transactionNumber = importline[i++];
			long customerNumber = Long.parseLong(importline[i++]);
			long wearerNumber = Long.parseLong(importline[i++]);
			String wearerName = importline[i++];
			String unit = importline[i++];
			String sex = importline[i++];
			long garmentType = Long.parseLong(importline[i++]);
			String cardNumber = null;
			// An empty card number leaves it null, which later clears the customer employee number
			// too.
			if (importline[i] != null && !importline[i].trim().equals(obvatia.util.Constants.EMPTY_STRING))
			{
			    cardNumber = importline[i++];
			}
			else
			{
			    i++;
			}
			String firstName = importline[i++];
			String prodDep = importline[i++];
			long departmentNumber = -1;
			if (prodDep == null)
			    prodDep = obvatia.util.Constants.EMPTY_STRING;
			String costCenter = importline[i++];

			Date startDate = new Date(System.currentTimeMillis());
			if (importline[i] == null || importline[i].trim().equals(obvatia.util.Constants.EMPTY_STRING))
			{
			    i++;
			}
			else
			{
			    String dateString = importline[i++];
			    String[] dateSplit = dateString.split("\\-", 0);
			    startDate = getDateFromString(dateSplit[0] + dateSplit[2] + dateSplit[1], 8);
			}

			Date endDate = ABSUtil.getABSMaxDate();
			if (importline[i] == null || importline[i].trim().equals(obvatia.util.Constants.EMPTY_STRING))
			{
			    i++;
			}
			else
			{
			    String dateString = importline[i++];
			    String[] dateSplit = dateString.split("\\-", 0);
			    endDate = getDateFromString(dateSplit[0] + dateSplit[2] + dateSplit[1], 8);
			}

			String credit = importline[i++];
			String functionCode = importline[i++];

			/** Check data validation*/
			Customer customer = pdCustomer.getCustomerInfoByNumber(customerNumber);
			CustomerGarmentDispenser customerGarmentDispenser = new CustomerGarmentDispenser(
				customer.getID());
			if (pdCustomerGarmentDispenser.getCGDInterfaceType(customer.getID()) <= 0)
			{
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgGarmentDispenserDoNotExist"));
			    continue;
			}
			pdCustomerGarmentDispenser.loadInfo(customerGarmentDispenser);
			if (!customerGarmentDispenser.isImportWearerTrans())
			{
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgChangeWearerNotAllowed"));
			    continue;
			}
			long newWearerID = -1;
			try
			{
			    // check if wearer already exists
			    newWearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID",
				    customer.getID(), "WEARERNUMBER", wearerNumber);
			}
			catch (ExhaustedResultSetException erse)
			{
			    newWearerID = -1;
			}
			if (newWearerID == -1)
			{
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgChangeWearer"));
			    continue;
			}
			Wearer w = new Wearer(newWearerID);
			pdWearer.loadInfo(w);
			Date dateActiveWearer = w.getDateActive(); // initial date active
			Date dateInactiveWearer = w.getDateInactive();

			long depID = -1;
			if (!prodDep.trim().equals(obvatia.util.Constants.EMPTY_STRING))
			{
			    boolean isNumeric = ABSUtil.containsJustDigits(prodDep);
			    if (isNumeric)
			    {
				// The prepared message is not written anywhere in this branch.
				errorMsg = res.getString("msgWrongDepartment") + " " + importLine.substring(32, 38);
				departmentNumber = Long.parseLong(prodDep);
				try
				{
				    depID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID",
					    customer.getID(), "DEPARTMENTNUMBER", departmentNumber);
				}
				catch (ExhaustedResultSetException erse)
				{
				    depID = -1;
				}
			    }
			    else
			    {
				//get an ID from the Department Short Desc
				try
				{
				    depID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID",
					    customer.getID(), "DESCRIPTION", prodDep);
				}
				catch (ExhaustedResultSetException erse)
				{
				    depID = -1;
				}
			    }
			    Department depart = null;
			    if (depID != -1)
			    {
				depart = new Department(depID);
				pdDepartment.loadInfo(depart);
			    }
			    // An unknown or inactive department falls back to the customer's first active
			    // department, with a warning naming that department.
			    if (depID == -1 || depart == null || !depart.isActive())
			    {
				// fall back to the first active department of the customer
				try
				{
				    depID = pdDepartment.getFirstDepartmentOfCustomer(customer.getID(), true);
				}
				catch (ExhaustedResultSetException erse)
				{
				    depID = -1;
				    writeImportError(
					    log,
					    crtLine,
					    importLine,
					    transaction,
					    res.getString("msgNoDepartmentFoundForCustomer"));
				    continue;
				}
				if (depID != -1)
				{
				    Department depart2 = new Department(depID);
				    pdDepartment.loadInfo(depart2);
				    writeImportError(log, crtLine, importLine, transaction,
					    res.getString("msgDepartmentInactive") + depart2.getNumber(), true);
				}
				else
				{
				    writeImportError(log, crtLine, importLine, transaction,
					    res.getString("msgChangeWearer1"));
				    continue;
				}
			    }
			}

			long gdID = -1;
			try
			{
			    gdID = HelperService.getIDByCode("GARMENTDISPENSER", "GARMENTDISPENSER_ID",
				    "CUSTOMER_ID", customer.getID(), "DISPENSERNUMBER", Long.valueOf(unit));
			}
			catch (ExhaustedResultSetException e)
			{
			    gdID = -1;
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgChangeWearer2"));
			    continue;
			}

			// get/update WearerEmployment
			long weID = -1;
			weID = pdWearerEmployment.getWearerEmploymentIDWithGD(newWearerID);
			if (weID <= 0)
			{
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgSPWearer") + " " + res.getString("msgNotWithGD"));
			    continue;
			}
			boolean dateWarningGiven = false;
			// warn when the new end date lies before the current one
			if (endDate != null && ABSUtil.compareSQLDates(endDate, w.getDateInactive()) < 0)
			{
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgChangeWearer3"), true);
			}
			// The start date is checked against today. If it is today or later and garments are in
			// circulation, a warning is logged instead of the change message below.
			if (startDate != null && ABSUtil.compareSQLDates(startDate, new Date(System.currentTimeMillis())) >= 0) // only if today's date or later
			{
			    if (pdWearer.hasWearerInvetoriesInCirc(newWearerID, -1))
			    {
				writeImportError(log, crtLine, importLine, transaction,
					res.getString("msgChangeWearer4"), true);
				dateWarningGiven = true;
			    }
			    else
			    {
				w.setDateActive(startDate);
			    }
			}
			// warn about a changed start date unless a warning was already given
			if (!dateWarningGiven && startDate != null
				&& ABSUtil.compareSQLDates(startDate, dateActiveWearer) != 0)
			{
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgChangeWearer5"), true);
			}

			if (startDate != null && ABSUtil.compareSQLDates(startDate, dateActiveWearer) != 0)
			{
			    w.setDateActive(startDate);
			}
			w.setFullName(wearerName);
			w.setDateInactive(endDate == null ? ABSUtil.getABSMaxDate() : endDate);
			w.setSex(sex.equals("1") ? 'F' : 'M');
			w.setDummyForPool(garmentType == 1 ? true : false);
			w.setSearchName(wearerName);
			w.setCustomerEmployeeNumber(cardNumber);
			WearerEmployment we = new WearerEmployment(weID);
			pdWearerEmployment.loadInfo(we);

			we.setGarmentDispenser(new GarmentDispenser(gdID));
			// The distribution point changes only when a department field was given. An empty
			// field keeps the current one.
			if (depID != -1)
			{
			    DistributionPoint dp = null;
			    try
			    {
				long dipID = helperService.getFirstID("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID",
					"DEPARTMENT_ID", depID);
				dp = new DistributionPoint(dipID);
				pdDistributionPoint.loadInfo(dp);
				pdDepartment.loadInfo(dp.getDepartment());
			    }
			    catch (ExhaustedResultSetException ex)
			    {
				writeImportError(log, crtLine, importLine, transaction,
					res.getString("msgNoDIPFoundForDepartment"));
				continue;
			    }
			    we.setDistributionPoint(dp);
			}
			long wfID = -1;
			if (functionCode != null && !functionCode.trim().equals(obvatia.util.Constants.EMPTY_STRING))
			{
			    try
			    {
				// check EXPORTGDCODE first
				wfID = HelperService.getIDByCode("WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID",
					customer.getID(), "EXPORTGDCODE", functionCode);
			    }
			    catch (ExhaustedResultSetException e)
			    {
				wfID = -1;
				try
				{
				    wfID = HelperService.getIDByCode("WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID",
					    customer.getID(), "CODE", functionCode);
				}
				catch (ExhaustedResultSetException ex)
				{
				    wfID = -1;
				}
			    }
			}
			if (wearerName == null || wearerName.trim().equals(obvatia.util.Constants.EMPTY_STRING))
			{
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgWrongWearerName"));
			    continue;
			}
			we.setWearerFunction(wfID == -1 ? null : new WearerFunction(wfID));
			we.setCardNumber(cardNumber);
			we.setWearer(w);
			pdWearer.storeInfo(w);

			pdWearerEmployment.storeInfo(we);
			// Inventories are updated only when the active or inactive date of the wearer actually
			// changed. Both the new and the old dates are passed.
			if (ABSUtil.compareSQLDates(dateActiveWearer, w.getDateActive()) != 0
				|| ABSUtil.compareSQLDates(dateInactiveWearer, w.getDateInactive()) != 0)
			{
			    pdWearerInventory.updateInventoriesForGDWearer(w.getID(), w.getDateActive(),
				    w.getDateInactive(), dateActiveWearer, dateInactiveWearer);
			}
			changeOpOk++;
		    }
		    if (code.equals("110") || code.equals("120"))
		    {
			int i = 1;
			String idCode = importline[i++]; //specific garment uniquenumber | non specific GROC
			String dateString = importline[i++];
			String[] dateSplit = dateString.split("\\-", 0);
			Date date = getDateFromString(
				dateSplit[0] + dateSplit[2].substring(0, 2) + dateSplit[1], 8);
			String unit = null;
			long wearerNumber = -1;
			String flagCode = null;
			if (code.equals("100"))
			{
			    unit = importline[i++];
			}
			// The wearer number is read only when at least one more field follows it. Otherwise
			// wearerNumber stays -1, which ends up as the batch number "-1".
			if (code.equals("110") && i < importline.length - 1)
			{
			    wearerNumber = Long.parseLong(importline[i++]);
			}
			// The flag code is read only when at least one more field follows it. Otherwise no
			// flag is added to the item.
			if (code.equals("120") && i < importline.length - 1)
			{
			    flagCode = importline[i++];
			}

			long uniqueItemID = pdUniqueItem.getUniqueItemID(idCode, false, false, !isExportSecondary,
				isExportSecondary);

			UniqueItem uniqueItem = null;
			if (uniqueItemID <= 0)
			{
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgGarmentNotInDatabase"));
			    continue;
			}
			if (!pdUniqueItem.uniqueItemNonPoolExists(uniqueItemID) && code.equals("100"))
			{
			    errorMsg = res.getString("msgGarmentNotLoadInDispenser");
			    writeImportError(log, crtLine, importLine, transaction, errorMsg);
			    continue;
			}
			if (pdUniqueItem.isPoolItem(uniqueItemID))
			{
			    uniqueItem = new UniqueItemPool(uniqueItemID);

			}
			else
			{
			    uniqueItem = new UniqueItemNonPool(uniqueItemID);
			}
			pdUniqueItem.load(uniqueItem);

			// An item whose stay already equals the issue stay is rejected as already imported.
			// This check runs for soil lines (120) as well.
			if (uniqueItem.getStay().getID() == stayIssue.getID())
			{
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgItemAlreadyImported"));
			    continue;
			}

			CustomerGarmentDispenser customerGarmentDispenser = null;

			// determine the distribution point of the garment
			long custID = -1;
			long distrPointID = -1;
			DistributionPoint dp = null;
			// The current distribution point is used only when the item actually carries one,
			// through its wearer employment (non-pool) or directly (pool). Otherwise the last
			// distribution point below is used.
			if (uniqueItem instanceof UniqueItemNonPool
				&& ((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null
				&& ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDistributionPoint() != null)
			{
			    distrPointID = uniqueItem.getDistributionPointID();
			}
			else if (uniqueItem instanceof UniqueItemPool
				&& ((UniqueItemPool) uniqueItem).getDistributionPoint() != null)
			{
			    distrPointID = uniqueItem.getDistributionPointID();
			}

			// otherwise use the last distribution point of the garment
			if (distrPointID <= 0 && uniqueItem.getLastDistributionPoint() != null)
			{
			    distrPointID = uniqueItem.getLastDistributionPoint().getID();
			}
			if (distrPointID > 0)
			{
			    dp = new DistributionPoint(distrPointID);
			    pdDistributionPoint.load(dp);
			}
			if (uniqueItem != null)
			{
			    // The customer of the non-pool item is tried first. If none is found (negative),
			    // the customer of the department of the distribution point found above is used.
			    custID = pdUniqueItemNonPool.getCustomerForUINP(uniqueItemID);
			    if (custID < 0 && dp != null)
			    {
				pdDepartment.load(dp.getDepartment());
				if (dp.getDepartment() != null && dp.getDepartment().getCustomer() != null)
				{
				    custID = dp.getDepartment().getCustomer().getID();
				}
			    }
			    if (custID < 0)
			    {
				writeImportError(log, crtLine, importLine, transaction,
					res.getString("msgCustomerNotConfiguredForImportWearer"));
				continue;
			    }
			    customerGarmentDispenser = new CustomerGarmentDispenser(custID);
			    if (pdCustomerGarmentDispenser.getCGDInterfaceType(custID) <= 0)
			    {
				writeImportError(log, crtLine, importLine, transaction,
					res.getString("msgGarmentDispenserDoNotExist"));
				continue;
			    }
			    pdCustomerGarmentDispenser.loadInfo(customerGarmentDispenser);
			}

			// import flag info
			ArrayList uiFlags = null;
			if (code.equals("120") && flagCode != null && !flagCode.trim().equals(obvatia.util.Constants.EMPTY_STRING))
			{
			    long flagID = -1;
			    try
			    {
				// An automatic flag of type 1 for the dispenser event is looked up first. The flag
				// code from the file is used only when no such automatic flag exists.
				flagID = HelperService.getIDByCode("AUTOMATICFLAG", "AUTOMATICFLAG_ID", "FLAGTYPE",
					Integer.valueOf(1), "EVENT", "Garment Dispenser");
			    }
			    catch (ExhaustedResultSetException erse)
			    {
				try
				{
				    errorMsg = res.getString("msgFlag") + " " + flagCode + " "
					    + res.getString("msgdoesnotexist");
				    flagID = HelperService.getIDByCode("FLAG", "CODE", "FLAG_ID", flagCode);
				}
				catch (ExhaustedResultSetException erse1)
				{
				    writeImportError(log, crtLine, importLine, transaction, errorMsg);
				}
			    }
			    if (flagID != -1)
			    {
				// check whether flag exists on uniqueitem
				try
				{
				    // The flag is added only when the item does not already carry it, so importing
				    // the same soil line twice adds it once.
				    HelperService.getIDByCode("UNIQUEITEMFLAG", "UNIQUEITEM_ID", "UNIQUEITEM_ID",
					    uniqueItemID, "FLAG_ID", flagID);
				}
				catch (ExhaustedResultSetException erse)
				{
				    UniqueItemFlag uif = new UniqueItemFlag(flagID);
				    uif.setStartDate(new Date(date.getTime()));
				    uif.setDbFlag('I');
				    uiFlags = new ArrayList();
				    uiFlags.add(uif);
				    uniqueItem.setAllUniqueItemFlags(uiFlags);
				}
			    }
			}

			if (code.equals("110"))
			{
			    uniqueItem.setStay(stayIssue);
			}
			if (code.equals("120"))
			{
			    uniqueItem.setStay(staySoil);
			}
			// Stay change and last scan date both take the transaction date from the file, not the
			// import time.
			uniqueItem.setStayChangeDate(new Timestamp(date.getTime()));
			uniqueItem.setLastScanDate(new Timestamp(date.getTime()));
			uniqueItem.setPrevStay(uniqueItem.getPrevStay());
			try
			{
			    pdUniqueItem.storeInfo(uniqueItem);
			}
			catch (Exception e)
			{
			    // A failed store is only reported. The scan below is still written for this line.
			    errorMsg = e.getMessage();
			    ExceptionHandlerServer.handle(e);
			}

			WearerEmployment we = null;
			if (!(uniqueItem instanceof UniqueItemPool))
			{
			    UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool) uniqueItem;
			    pdUniqueItemNonPool.loadInfo(uniqueItemNonPool);
			    if (uniqueItemNonPool.getWearerEmployment() != null)
			    {
				try
				{
				    pdWearerEmployment.loadJustInfo(uniqueItemNonPool.getWearerEmployment());
				    pdWearer.loadInfo(uniqueItemNonPool.getWearerEmployment().getWearer());
				    we = uniqueItemNonPool.getWearerEmployment();
				}
				catch (Exception e)
				{
				    errorMsg = res.getString("msgLoadWearerEmployment");
				    ExceptionHandlerServer.handleWithLogOnly(e, errorMsg);
				}
			    }
			}

			Scan scan = new Scan();
			try
			{
			    errorMsg = null;
			    scan.setBusinessUnit(uniqueItem.getBusinessUnit());
			    scan.setPrimaryID(uniqueItem.getPrimaryID());
			    scan.setUniqueItemLink(new UniqueItemLink(uniqueItemID));
			    scan.setScanTimestamp(new Timestamp(date.getTime()));
			    scan.setSecondaryID(uniqueItem.getSecondaryID());
			    // The wearer employment is linked only when the non-pool item's employment could
			    // be loaded above.
			    if (we != null && scan.getWearerEmploymentLink() == null)
			    {
				scan.setWearerEmploymentLink(new WearerEmploymentLink(we.getID()));
			    }
			    scan.setDistributionPointLink(
				    distrPointID > 0 ? new DistributionPointLink(distrPointID) : null);
			    scan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
			    scan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
			    if (code.equals("110"))
			    {
				scan.setStay(stayIssue);
				scan.setTransactionType(transactionTypeIssue);
				scan.setBatchnumber(String.valueOf(wearerNumber));
			    }
			    if (code.equals("120"))
			    {
				scan.setStay(staySoil);
				scan.setTransactionType(transactionTypeSoil);
			    }
			    scan.setPrevStay(uniqueItem.getPrevStay());
			    scan.setScanStation(null);
			    scan.setStatus(uniqueItem.getStatus());
			    scan.setIssueDate(null);
			    scan.setDaysLate(0);
			    scan.setReasonCode(null);
			    scan.setRoute(null);
			    scan.setCustomerOwned(uniqueItem.isCustomerOwned());
			    if (uniqueItem.getUniqueItemFixedInfo() != null)
			    {
				scan.setQualityGrade(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
			    }
			    scan.setYear(ABSUtil.getYearNumberOfWeek(date));
			    scan.setWeek(ABSUtil.getWeekNumber(date));
			    scan.setDayNo(ABSUtil.getABSDayOfWeek(date));
			    // The message is prepared before create, so a failing create reports the scan as
			    // existing, with its primary ID and timestamp.
			    errorMsg = res.getString("msgScanExists") + " " + scan.getPrimaryID() + ", "
				    + res.getString("msgTimestamp") + " " + scan.getScanTimestamp();
			    pdScan.create(scan);
			}
			catch (Exception e)
			{
			    // Any message prepared earlier takes precedence over the exception text.
			    errorMsg = errorMsg == null ? e.getMessage() : errorMsg;
			    ExceptionHandlerServer.handle(e);
			}
			if (code.equals("110"))
			{
			    // Only pool items of customers with general pool ordering set to 1 add to a
			    // delivery variation.
			    if (customerGarmentDispenser.getGeneralPoolOrdering() == 1 && uniqueItem.getPoolItem() == 1)
			    {
				GarmentDispenser gd = null;
				if (pdCustomerGarmentDispenser.existsCGDForCustomer(custID, -1))
				{
				    gd = pdGarmentDispenser.getGarmentDispenserForDeliveryPoint(custID,
					    dp.getDeliveryPoint().getID());
				}
				if (distrPointID > 0)
				{
				    boolean ssAddORSToExistingPN = AppServer.getInstance()
					    .getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),
						    "ADDORSTOEXISTINGPN");
				    // The plant setting is applied only to products of pack type 2. For all other
				    // products this is false.
				    boolean addToExistingPN = uniqueItem.getProduct()
					    .getPackType() == 2 ? ssAddORSToExistingPN : false;

				    Date deliveryDate = new Date(System.currentTimeMillis());
				    // One delivery variation per distribution point, product, size, finishing
				    // method and today's date collects the issues. The first issued item creates
				    // it with amount 1, and each further issue adds 1.
				    DeliveryVariations dv = pdDeliveryVariations.getDeliveryVariationsForIssuePool(
					    distrPointID, uniqueItem.getProduct().getID(),
					    uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(),
					    deliveryDate);
				    // This is the first issue today for this combination.
				    if (dv == null)
				    {
					dv = new DeliveryVariations();
					dv.setDistributionPoint(new DistributionPoint(distrPointID));
					dv.setProduct(new Product(uniqueItem.getProduct().getID()));
					dv.setSizeDefinition(new SizeDefinition(uniqueItem.getSizeDefinition().getID()));
					dv.setFinishingMethod(new FinishingMethod(uniqueItem.getFinishingMethod().getID()));
					dv.setDeliveryDate(deliveryDate);
					dv.setAmount(1);
					dv.setFixedAmount(false);
					dv.setProcessed(false);
					dv.setCauseNote(null);
					dv.setPackingNote(null);
					dv.setOrigin(6);
					dv.setSoilCountSubType(0);
					dv.setAdjustmentReason(null);
					dv.setUpdateRentQty(false);
					dv.setReference(gd.getCode());
					dv.setAddToExistingPN(addToExistingPN);
					dv.setSystemUserID(0);
					pdDeliveryVariations.create(dv);
				    }
				    else
				    {
					// A further issue on the same day for the same combination adds one to the
					// existing amount.
					dv.setAmount(dv.getAmount() + 1);
					dv.setUpdateRentQty(false);
					dv.setReference(gd.getCode());
					dv.setAddToExistingPN(addToExistingPN);
					dv.setSystemUserID(0);
					pdDeliveryVariations.store(dv);
				    }
				}
			    }

			    if (AppServer.getInstance().hasModule("KUAADVANCED"))
			    {
				processNoRegularOutscan(wearerNumber, uniqueItem, customerGarmentDispenser, custID,
					dp.getDeliveryPoint().getID(), scan);
			    }
			}

			customerGarmentDispenser.setLastImport(new Date(System.currentTimeMillis()));
			// Each stored counter is the running total at this point of the file, so it excludes
			// the current line and all later lines.
			customerGarmentDispenser.setNumberTransImported(noOfImportedLines);
			customerGarmentDispenser.setNumberErrors(crtLine - noOfImportedLines);
			pdCustomerGarmentDispenser.storeInfo(customerGarmentDispenser);
		    }

		    // process stock count transaction
		    if (code.equals("150"))
		    {
			int i = 1;
			String idCode = importline[i++]; //specific garment unique number | non specific GROC
			// The second field is parsed only to check that it is numeric. A non-numeric value
			// ends the whole import through the outer catch.
			Long.parseLong(importline[i++]);
			String dateString = importline[i++];
			String[] dateSplit = dateString.split("\\-", 0);

			Date countDate = getDateFromString(dateSplit[0] + dateSplit[2] + dateSplit[1], 8);
			String productCode = importline[i++];
			// No size code is read from the line, so null is passed on.
			String sizeCode = null;

			// first get the unique item
			long uniqueItemID = pdUniqueItem.getUniqueItemID(idCode, false, false, !isExportSecondary,
				isExportSecondary);
			UniqueItem uniqueItem = null;

			if (uniqueItemID <= 0)
			{
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgGarmentNotInDatabase"));
			    continue;
			}
			// Stock count lines accept only non-pool items.
			if (!pdUniqueItem.uniqueItemNonPoolExists(uniqueItemID))
			{
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgGarmentNotInDatabase"));
			    continue;
			}
			uniqueItem = new UniqueItemNonPool(uniqueItemID);
			pdUniqueItemNonPool.load((UniqueItemNonPool) uniqueItem);
			DistributionPoint dp = null;
			if (uniqueItem.getDistributionPointID() > 0)
			{
			    dp = new DistributionPoint(uniqueItem.getDistributionPointID());
			    pdDistributionPoint.load(dp);
			}
			else
			{
			    // Without a direct distribution point, the one of the wearer employment is used.
			    // This expects the item to have an employment with a distribution point.
			    UniqueItemNonPool uinp = (UniqueItemNonPool) uniqueItem;
			    pdUniqueItemNonPool.load(uinp);
			    dp = new DistributionPoint(uinp.getWearerEmployment().getDistributionPoint().getID());
			}
			// exceptions of this method are not caught here, so the line is then not counted as imported
			pdInternetOrder.processImportStockCountTransaction(uniqueItem, dp, countDate, productCode,
				sizeCode);
		    }

		    // the line is imported completely
		    noOfImportedLines++;
		    // Each line is committed on its own, so lines before a failing line stay stored. A
		    // line left by continue is not committed here and counts as failed.
		    Transaction.commit();
		}
	    }
	    catch (ServerArchipelException e)
	    {
		// a failing line stops the import; its changes are rolled back
		writeImportError(log, crtLine, importLine, transaction, res.getString("msgLineFormat"));
		ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		Transaction.rollback();
	    }
	}
	catch (FileNotFoundException e)
	{
	    errorMsg = res.getString("msgImportFile") + " " + path + " " + res.getString("msgnot_found_1");
	    log.addMessageLinePlusNewLine(errorMsg, 3);
	    // Only a missing file or a read failure is logged to the process log, at level 3.
	    return null;
	}
	catch (ServerArchipelException e)
	{
	    errorMsg = res.getString("msgFailReadImportFile") + " " + path;
	    //set error message in log file
	    log.addMessageLinePlusNewLine(errorMsg, 3);
	    return null;
	}
	catch (Exception exx)
	{
	    ExceptionHandlerServer.handleWithLogOnly(exx, obvatia.util.Constants.EMPTY_STRING);
	    return null;
	}
	finally
	{
	    try
	    {
		if (bufferedReader != null)
		{
		    bufferedReader.close();
		}
	    }
	    catch (IOException ioe)
	    {
		ExceptionHandlerServer.handle(ioe);
	    }

	    pairSuccessError = new ArrayList();
	    pairSuccessError.add(noOfImportedLines);
	    // The result list holds, in order: imported lines, failed lines, total lines, then the
	    // add, change, delete and issue counters.
	    pairSuccessError.add(crtLine - noOfImportedLines);
	    pairSuccessError.add(crtLine);
	    pairSuccessError.add(addOpOk);
	    pairSuccessError.add(changeOpOk);
	    pairSuccessError.add(deleteOpOk);
	    pairSuccessError.add(issueOpOk);
	}
	// This is reached only when no outer catch returned null; the finally block builds the list,
	// but a return null from a catch still takes effect.
	return (pairSuccessError);

    }

}
