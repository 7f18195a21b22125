package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.ScanService;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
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

/**
 * Prototype-scoped, so every injection gets its own instance; the Stay, TransactionType and plant
 * fields hold state for one import run and are not shared between runs.
 */
@Service
@Scope("prototype")
public class GarmentDispenserInterface implements MethodObject {

    private ScanService scanService;
    private GarmentService garmentService;
    private HelperService helperService;

    private IPDWearerEmployment pdWearerEmployment;
    private IPDQualityGrade pdQualityGrade;
    private IPDUniqueItem pdUniqueItem;
    private IPDUniqueItemNonPool pdUniqueItemNonPool;
    private IPDWearer pdWearer;
    private IPDScan pdScan;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDWearerInventory pdWearerInventory;
    private IPDSizeDefinition pdSizeDefinition;
    private IPDStatus pdStatus;
    private IPDProduct pdProduct;
    private IPDDistributionPoint pdDistributionPoint;
    private IPDDepartment pdDepartment;
    ABSResourceBundle res;

    // Object inits
    private Stay stayClean;
    private Stay stayIssue;
    private Stay staySoil;
    private Stay stayOutOfGD;
    private TransactionType transactionTypeClean;
    private TransactionType transactionTypeIssue;
    private TransactionType transactionTypeSoil;
    private TransactionType transactionTypeOutOfGD;

    private Plant processPlant = null;

    /**
     * Imports one semicolon-separated garment dispenser file, one transaction per line. The first
     * field is the transaction code: 30 add wearer, 31 delete wearer, 32 change wearer, 50 issue a
     * garment, and 100, 110, 111 and 120 record a garment stay change with a scan. The result list
     * always has seven Integers in this order: lines imported, lines not imported, lines read,
     * then successful adds, changes, deletes and issues. The method returns null when the file is
     * missing, cannot be read, or an exception other than ServerArchipelException escapes the line
     * loop.
     */
    private ArrayList importGDInformationForABSStandardInterface(ScheduledProcessLogFile log, String path,
                    Customer customer, CustomerGarmentDispenser customerGarmentDispenser, boolean isExportSecondary,
                    UniqueIdConfiguration idConfig) throws ServerArchipelException {
        BufferedReader bufferedReader = null;
        String[] importline;
        String importLine = null;
        Date dateWearer, dateWearerTemp;
        WearerEmployment we;
        String firstName, sex, wearerNo, wearerName, prodDep, size, coglog, dateString, cardNumber, processingCode, gradeType, creditData;
        String unit = null;
        String noOfW, transactionNumber, code, transaction;
        ArrayList uiFlags;
        long prodID, sizeID, depID;
        int addOpOk = 0, changeOpOk = 0, deleteOpOk = 0, issueOpOk = 0, ragOpOk = 0;
        int noOfImportedLines = 0;
        long custID, weID, wiID, prodSizeSeq, qgID, uniqueItemID, gdID, wfID;
        long wearerNumber = -1, departmentNumber = -1, newWearerID, dipID;
        boolean isNumeric, found, isActiveDep, dateWarningGiven;
        DistributionPoint dp, dip;
        char sexValue;
        long garmentType;
        Product product;
        SizeDefinition sizeDefinition;
        int noOfWashings;
        Wearer w;
        ProductListPerCustomer plpc;

        String idCode, secondaryID, functionCode, productCode, flagCode;
        String errorMsg = "";
        Date date;
        Date dateActiveWearer, dateInactiveWearer;
        WearerInventory wi;
        ArrayList inventories;
        UniqueItem uniqueItem;
        UniqueItemNonPool uniqueItemNonPool;

        // Counts every line read, including lines that are rejected. It is the line number passed
        // to writeImportError and the total in the result.
        int crtLine = 0;

        ArrayList pairSuccessError = null;

        // This outer try reports file-level failures. An ArrayIndexOutOfBoundsException from a
        // short line, or a NumberFormatException from a non-numeric field, is not a
        // ServerArchipelException. It passes the inner catch, lands in the generic catch below,
        // and ends the import with null. Lines already committed stay committed.
        try {
            File file = new File(path);
            FileInputStream readingfile = new FileInputStream(file);
            Charset asciiCharset = getAsciiCharset();
            bufferedReader = new BufferedReader(new InputStreamReader(readingfile, asciiCharset));
            transaction = "";
            // A ServerArchipelException that is not caught inside a transaction block ends the
            // loop. The remaining lines are not read, the open transaction is rolled back, and the
            // counters so far are still returned.
            try {
                while ((importLine = bufferedReader.readLine()) != null) {
                    crtLine++;
                    int position = 0;
                    // With limit 0, trailing empty fields are dropped. A line whose optional last
                    // fields are empty therefore has fewer entries than the layout expects, and
                    // reading them with importline[i++] throws.
                    importline = importLine.split(";", 0);

                    code = importline[position];
                    // The raw code stays here until it is replaced by its localized description,
                    // which labels the line in error messages.
                    transaction = code;
                    if (code.equals("30")) {
                        transaction = res.getString("addNewWearerGDTrans");
                    } else if (code.equals("31")) {
                        transaction = res.getString("deleteWearerGDTrans");
                    } else if (code.equals("32")) {
                        transaction = res.getString("changeWearerGDTrans");
                    } else if (code.equals("50")) {
                        transaction = res.getString("transIssueGarment");
                    } else if (code.equals("100")) {
                        transaction = res.getString("transGarmLoadInDispenser");
                    } else if (code.equals("110")) {
                        transaction = res.getString("transGarmIssuedToWearer");
                    } else if (code.equals("111")) {
                        transaction = res.getString("transGarmUnloadedByDispenser");
                    } else if (code.equals("120")) {
                        transaction = res.getString("transGarmSoilScanKIA");
                    } else {
                        // An unknown code is logged and the line is skipped before any field
                        // beyond the first is read.
                        transaction = "";
                        writeImportError(log, crtLine, importLine, res.getString("Unknown"), res.getString("Transaction_not"));
                        continue;
                    }

                    // Add-wearer layout after the code: transaction number, a numeric field that
                    // is checked but not used, wearer number, name, dispenser code, sex, garment
                    // type, card number, first name, department, processing code, date active,
                    // date inactive, credit data, function code.
                    if (code.equals("30")) {
                        int i = 1;
                        transactionNumber = importline[i++];
                        // Parsed only so that a non-numeric value fails the line. The value is
                        // discarded.
                        Long.parseLong(importline[i++]);
                        wearerNumber = Long.parseLong(importline[i++]);
                        wearerName = importline[i++];
                        unit = importline[i++];
                        sex = importline[i++];
                        garmentType = Long.parseLong(importline[i++]);
                        cardNumber = importline[i++];
                        firstName = importline[i++];

                        prodDep = importline[i++];
                        departmentNumber = -1;
                        // Sets the department text to empty when absent, so the trim and digit
                        // checks below need no null test.
                        if (prodDep == null) {
                            prodDep = "";
                        }

                        processingCode = importline[i++];

                        // date active of Wearer
                        dateWearer = new Date(System.currentTimeMillis());
                        if ((importline[i] == null) || (importline[i].trim().equals(""))) {
                            i++;
                        } else {
                            dateString = importline[i++];
                            String[] dateSplit = dateString.split("-", 0);
                            // Date fields come as three parts joined by "-", and are reordered to
                            // first, third, second before parsing as eight characters. For example
                            // "AAAA-BB-CC" becomes "AAAACCBB". A field without two dashes throws
                            // here.
                            dateString = dateSplit[0] + dateSplit[2] + dateSplit[1];
                            dateWearer = getDateFromString(dateString, 8);
                        }

                        // date inactive of Wearer
                        dateWearerTemp = ABSUtil.getABSMaxDate();
                        if ((importline[i] == null) || (importline[i].trim().equals(""))) {
                            i++;
                        } else {
                            dateString = importline[i++];
                            String[] dateSplit = dateString.split("-", 0);
                            dateString = dateSplit[0] + dateSplit[2] + dateSplit[1];
                            dateWearerTemp = getDateFromString(dateString, 8);
                        }

                        creditData = importline[i++];
                        functionCode = importline[i++];

                        // if no import wearer transactions allowed
                        if (!customerGarmentDispenser.isImportWearerTrans()) {
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgCreateWearerNotAllowed"));
                            continue;
                        }

                        // check if the wearerNumber exists for the customer
                        newWearerID = -1;
                        try {
                            newWearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID", customer.getID(),
                                            "WEARERNUMBER", wearerNumber);
                        } catch (ExhaustedResultSetException erse) {
                            newWearerID = -1;
                        }
                        if (newWearerID != -1) {
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgWearerExists"));
                            continue;
                        }

                        // check department
                        depID = -1;
                        isNumeric = ABSUtil.containsJustDigits(prodDep);
                        isActiveDep = false;
                        if (!prodDep.trim().equals("") && isNumeric) {
                            departmentNumber = Long.parseLong(prodDep);
                            try {
                                depID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", customer.getID(),
                                                "DEPARTMENTNUMBER", departmentNumber);
                            } catch (ExhaustedResultSetException erse) {
                                depID = -1;
                                writeImportError(log, crtLine, importLine, transaction,
                                                res.getString("msgDepartmentDoesNotExists"));
                                continue;
                            }

                        } else {
                            try {
                                depID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", customer.getID(),
                                                "DESCRIPTION", prodDep);
                            } catch (ExhaustedResultSetException erse) {
                                depID = -1;
                            }

                            if (depID <= 0) {
                                try {
                                    // get first department of customer
                                    depID = pdDepartment.getFirstDepartmentOfCustomer(customer.getID(), true);
                                    isActiveDep = true;
                                } catch (ExhaustedResultSetException erse) {
                                    depID = -1;
                                    writeImportError(log, crtLine, importLine, transaction,
                                                    res.getString("msgNoDepartmentFoundForCustomer"));
                                    continue;

                                }
                            }
                        }
                        // An explicitly matched department that is inactive is replaced by the
                        // customer's first department. Only a warning is written, so the line
                        // still imports.
                        if (!isActiveDep) {
                            Department depart = new Department(depID);
                            pdDepartment.loadInfo(depart);
                            if (!depart.isActive()) { // inactive department
                                try {
                                    // get first department of customer
                                    depID = pdDepartment.getFirstDepartmentOfCustomer(customer.getID(), true);
                                } catch (ExhaustedResultSetException erse) {
                                    depID = -1;
                                    writeImportError(log, crtLine, importLine, transaction,
                                                    res.getString("msgNoDepartmentFoundForCustomer"));
                                    continue;
                                }
                                Department depart2 = new Department(depID);
                                pdDepartment.loadInfo(depart2);
                                writeImportError(log, crtLine, importLine, transaction, res.getString("msgDepartmentInactive")
                                                + depart2.getNumber(), true);
                            }
                        }

                        // get the garment dispenser by its code
                        gdID = -1;
                        // The add transaction finds the dispenser by its CODE column; the change
                        // transaction uses DISPENSERNUMBER. Long.valueOf throws on a non-numeric
                        // dispenser field.
                        try {
                            gdID = HelperService.getIDByCode("GARMENTDISPENSER", "GARMENTDISPENSER_ID", "CUSTOMER_ID",
                                            customer.getID(), "CODE", Long.valueOf(unit));
                        } catch (ExhaustedResultSetException e) {
                            gdID = -1;
                            writeImportError(log, crtLine, importLine, transaction,
                                            res.getString("msgWrongDispenserNumberForCust"));
                            continue;
                        }

                        // determine wearer function by code
                        wfID = -1;
                        if (functionCode != null && !functionCode.trim().equals(""))
                            try {
                                wfID = HelperService.getIDByCode("WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID",
                                                customer.getID(), "EXPORTGDCODE", functionCode);
                            } catch (ExhaustedResultSetException e) {
                                wfID = -1;
                                try {
                                    wfID = HelperService.getIDByCode("WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID",
                                                    customer.getID(), "CODE", functionCode);
                                } catch (ExhaustedResultSetException ex) {
                                    wfID = -1;
                                }
                            }
                        if (wfID == -1) {
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgWrongWearerFunction"),
                                            true); // just warning
                        }
                        // The name is checked after all lookups, so a line with several problems
                        // reports the earlier one.
                        if (wearerName == null || wearerName.trim().equals("")) {
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgWrongWearerName"));
                            continue;
                        }
                        // begin inserting

                        // first add the new Wearer
                        w = new Wearer();
                        w.setFullName(wearerName);
                        w.setWearerNumber(wearerNumber);
                        w.setCustomer(customer);
                        w.setRemark(null);
                        w.setDateInactive(dateWearerTemp);
                        w.setDateActive(dateWearer);
                        w.setDummyForPool(garmentType == 1);
                        // Sex "1" maps to 'F'; any other value, including blank, maps to 'M'.
                        sexValue = sex.equals("1") ? 'F' : 'M';
                        w.setSex(sexValue);
                        w.setCustomerEmployeeNumber(null);
                        w.setEmblemName(null);
                        w.setSearchName(wearerName);
                        w.setFlag(null);
                        w.setFlagStartDate(null);
                        // The first name is set from the full-name field; the parsed firstName
                        // value is not used.
                        w.setFirstName(wearerName);
                        w.setDateActive(dateWearer);
                        w.setDateInactive(dateWearerTemp);

                        // now define the Wearer Employment
                        we = new WearerEmployment();
                        we.setWearer(w);
                        // A new wearer always gets exactly one employment, with sequence 1, linked
                        // to the dispenser resolved above.
                        we.setSequenceNumber((short) 1);
                        we.setFlag(null);
                        we.setDeliveryPoint(null);
                        we.setGarmentDispenser(new GarmentDispenser(gdID));
                        we.setLocker(null);
                        // we define a distribution point for the wearerEmployment
                        dipID = -1;
                        dip = null;
                        try {
                            dipID = helperService.getFirstID("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DEPARTMENT_ID",
                                            Long.valueOf(depID));
                            dip = new DistributionPoint(dipID);
                            pdDistributionPoint.loadInfo(dip);
                            pdDepartment.loadInfo(dip.getDepartment());
                        } catch (ExhaustedResultSetException ex) {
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

                        // and finally we insert both values in the database.
                        pdWearer.createInfo(w);
                        pdWearerEmployment.createInfo(we);
                        addOpOk++;
                    } // end 30 operation

                    // Delete-wearer layout after the code: transaction number, a numeric field
                    // that is checked only, wearer number.
                    if (code.equals("31")) {
                        int i = 1;
                        transactionNumber = importline[i++];
                        Long.parseLong(importline[i++]);
                        wearerNumber = Long.parseLong(importline[i++]);

                        // if no import wearer transactions allowed
                        if (!customerGarmentDispenser.isImportWearerTrans()) {
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteWearerNotAllowed"));
                            continue;
                        }

                        // check if the wearerNumber exists for the customer
                        newWearerID = -1;
                        try {
                            newWearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID", customer.getID(),
                                            "WEARERNUMBER", wearerNumber);
                        } catch (ExhaustedResultSetException erse) {
                            newWearerID = -1;
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteWearer"));
                            continue;
                        }

                        // get the wearer employment with a garment dispenser
                        weID = -1;
                        weID = pdWearerEmployment.getWearerEmploymentIDWithGD(newWearerID);
                        if (weID <= 0) {
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteWearer1"));
                            continue;
                        }
                        // find out whether the wearer has garments in circulation
                        // 1. Check if there is a wearerInventory with that wearer and
                        // has garments in circulation
                        if (pdWearer.hasWearerInvetoriesInCirc(newWearerID, weID)) {
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteWearer2"));
                            continue;
                        }
                        // 2. That wearer does not have wearerInventories with
                        // outstandingGarmentTransactions
                        inventories = null;
                        inventories = pdWearerInventory.getInfoWearerInventory(weID);
                        // searching outstanding
                        if (inventories != null && inventories.size() > 0) {
                            Iterator it = inventories.iterator();
                            found = false;
                            while (it.hasNext() && !found) {
                                wi = (WearerInventory) it.next();
                                found = wearerHasOutstandingWorkorders(weID, wi);
                            }
                            if (found) {
                                writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteWearer3"));
                                continue;
                            }
                        }

                        // A failing delete rolls back its partial changes before moving to the
                        // next line.
                        try {
                            garmentService.deleteWearerEmploymentAndWearer(weID, true);
                        } catch (ServerArchipelException ex) {
                            writeImportError(log, crtLine, importLine, transaction, ex.getMessage());
                            Transaction.rollback();
                            continue;
                        }

                        // check if we do not have anymore WE on that wearer
                        if (pdWearerEmployment.getNumberOfEmployments(newWearerID) != 0) {
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteWearer4"), true);
                            // just warning
                        }

                        deleteOpOk++;
                    } // end 31 operation

                    // The change-wearer layout matches the add layout, except that a blank card
                    // number is kept as null instead of an empty string.
                    if (code.equals("32")) {
                        int i = 1;
                        transactionNumber = importline[i++];
                        Long.parseLong(importline[i++]);
                        wearerNumber = Long.parseLong(importline[i++]);
                        wearerName = importline[i++];
                        unit = importline[i++];
                        sex = importline[i++];
                        garmentType = Long.parseLong(importline[i++]);
                        cardNumber = null;
                        if ((importline[i] == null) || (importline[i].trim().equals(""))) {
                            i++;
                        } else {
                            cardNumber = importline[i++];
                        }
                        firstName = importline[i++];

                        prodDep = importline[i++];
                        departmentNumber = -1;
                        if (prodDep == null) {
                            prodDep = "";
                        }

                        processingCode = importline[i++];

                        // date active of Wearer
                        dateWearer = new Date(System.currentTimeMillis());
                        if ((importline[i] == null) || (importline[i].trim().equals(""))) {
                            i++;
                        } else {
                            dateString = importline[i++];
                            String[] dateSplit = dateString.split("-", 0);
                            dateString = dateSplit[0] + dateSplit[2] + dateSplit[1];
                            dateWearer = getDateFromString(dateString, 8);
                        }

                        // date inactive of Wearer
                        dateWearerTemp = ABSUtil.getABSMaxDate();
                        if ((importline[i] == null) || (importline[i].trim().equals(""))) {
                            i++;
                        } else {
                            dateString = importline[i++];
                            String[] dateSplit = dateString.split("-", 0);
                            dateString = dateSplit[0] + dateSplit[2] + dateSplit[1];
                            dateWearerTemp = getDateFromString(dateString, 8);
                        }

                        creditData = importline[i++];
                        functionCode = importline[i++];

                        // if no import wearer transactions allowed
                        if (!customerGarmentDispenser.isImportWearerTrans()) {
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearerNotAllowed"));
                            continue;
                        }

                        // get the wearer
                        newWearerID = -1;
                        try {
                            newWearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID", customer.getID(),
                                            "WEARERNUMBER", wearerNumber);
                        } catch (ExhaustedResultSetException erse) {
                            newWearerID = -1;
                        }
                        if (newWearerID == -1) {
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearer"));
                            continue;
                        }
                        w = new Wearer(newWearerID);
                        pdWearer.loadInfo(w);
                        // The stored dates are kept before any change, so that inventories can be
                        // updated at the end if either date moved.
                        dateActiveWearer = w.getDateActive();
                        dateInactiveWearer = w.getDateInactive();

                        // check department, if not set will leave unchanged
                        depID = -1;
                        if (!prodDep.trim().equals("")) {
                            isNumeric = ABSUtil.containsJustDigits(prodDep);
                            if (isNumeric) {
                                errorMsg = res.getString("msgWrongDepartment") + " " + importLine.substring(32, 38);
                                departmentNumber = Long.parseLong(prodDep);
                                try {
                                    depID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID",
                                                    customer.getID(), "DEPARTMENTNUMBER", departmentNumber);
                                } catch (ExhaustedResultSetException erse) {
                                    depID = -1;
                                }
                            } else {
                                try {
                                    depID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID",
                                                    customer.getID(), "DESCRIPTION", prodDep);
                                } catch (ExhaustedResultSetException erse) {
                                    depID = -1;
                                }
                            }
                            Department depart = null;
                            if (depID != -1) {
                                depart = new Department(depID);
                                pdDepartment.loadInfo(depart);
                            }
                            if ((depID == -1) || (depart == null) || (!depart.isActive())) { // inactive
                                // department
                                try {
                                    // get first department of customer
                                    depID = pdDepartment.getFirstDepartmentOfCustomer(customer.getID(), true);
                                } catch (ExhaustedResultSetException erse) {
                                    depID = -1;
                                    writeImportError(log, crtLine, importLine, transaction,
                                                    res.getString("msgNoDepartmentFoundForCustomer"));
                                    continue;
                                }
                                if (depID == -1) {
                                    writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearer1"));
                                    continue;
                                }
                                Department depart2 = new Department(depID);
                                pdDepartment.loadInfo(depart2);
                                writeImportError(log, crtLine, importLine, transaction,
                                                res.getString("msgDepartmentInactive") + depart2.getNumber(), true);
                            }
                        }

                        // get the garment dispenser by its dispenser number
                        gdID = -1;
                        try {
                            gdID = HelperService.getIDByCode("GARMENTDISPENSER", "GARMENTDISPENSER_ID", "CUSTOMER_ID",
                                            customer.getID(), "DISPENSERNUMBER", Long.valueOf(unit));
                        } catch (ExhaustedResultSetException e) {
                            gdID = -1;
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearer2"));
                            continue;
                        }

                        // find the wearer employment with a garment dispenser
                        weID = -1;
                        weID = pdWearerEmployment.getWearerEmploymentIDWithGD(newWearerID);
                        if (weID <= 0) {
                            writeImportError(log, crtLine, importLine, transaction,
                                            res.getString("msgSPWearer") + " " + res.getString("msgNotWithGD"));
                            continue;
                        }
                        // warn if the new end date is before the existing inactive date
                        if (dateWearerTemp != null
                                        && (ABSUtil.compareSQLDates(dateWearerTemp, w.getDateInactive()) < 0)) {
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearer3"), true);
                        }
                        dateWarningGiven = false;
                        // A date active of today or later is applied unless the wearer has
                        // garments in circulation. In that case a warning is written and the next
                        // check is suppressed.
                        if ((dateWearer != null)
                                        && (ABSUtil.compareSQLDates(dateWearer, new Date(System.currentTimeMillis())) >= 0)) {
                            // do not change the active date while the wearer has garments in circulation
                            if (pdWearer.hasWearerInvetoriesInCirc(newWearerID, -1)) {
                                writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearer4"),
                                                true); // warning
                                dateWarningGiven = true;
                            } else {
                                w.setDateActive(dateWearer);
                            }
                        }
                        // Any other difference from the stored date active gives a warning, but
                        // the date is still applied by the following statement.
                        if (!dateWarningGiven && (dateWearer != null)
                                        && (ABSUtil.compareSQLDates(dateWearer, dateActiveWearer) != 0)) {
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearer5"), true);
                        }
                        if ((dateWearer != null) && (ABSUtil.compareSQLDates(dateWearer, dateActiveWearer) != 0)) {
                            w.setDateActive(dateWearer);
                        }
                        w.setFullName(wearerName);
                        w.setDateInactive((dateWearerTemp == null) ? ABSUtil.getABSMaxDate() : dateWearerTemp);

                        sexValue = sex.equals("1") ? 'F' : 'M';
                        w.setSex(sexValue);
                        w.setDummyForPool(garmentType == 1);
                        w.setSearchName(wearerName);
                        // On change, the card number also goes to the customer employee number. On
                        // add, that field is set to null.
                        w.setCustomerEmployeeNumber(cardNumber);
                        // update WearerEmployment
                        we = new WearerEmployment(weID);
                        pdWearerEmployment.loadInfo(we);

                        we.setGarmentDispenser(new GarmentDispenser(gdID));

                        // The distribution point changes only when a department was resolved
                        // above.
                        if (depID != -1) {
                            // can change Distribution Point
                            dp = null;
                            try {
                                dipID = helperService.getFirstID("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DEPARTMENT_ID",
                                                Long.valueOf(depID));
                                dp = new DistributionPoint(dipID);
                                pdDistributionPoint.loadInfo(dp);
                                pdDepartment.loadInfo(dp.getDepartment());
                            } catch (ExhaustedResultSetException ex) {
                                writeImportError(log, crtLine, importLine, transaction,
                                                res.getString("msgNoDIPFoundForDepartment"));
                                continue;
                            }
                            we.setDistributionPoint(dp);
                        }
                        // determine Wearer Function by given code (first by
                        // Export GD code, then by Code)
                        wfID = -1;
                        if (functionCode != null && !functionCode.trim().equals(""))
                            try {
                                wfID = HelperService.getIDByCode("WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID",
                                                customer.getID(), "EXPORTGDCODE", functionCode);
                            } catch (ExhaustedResultSetException e) {
                                wfID = -1;
                                try {
                                    wfID = HelperService.getIDByCode("WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID",
                                                    customer.getID(), "CODE", functionCode);
                                } catch (ExhaustedResultSetException ex) {
                                    wfID = -1;
                                }
                            }
                        // The name is checked only after the wearer and employment have been
                        // changed in memory; nothing is stored until the calls below.
                        if (wearerName == null || wearerName.trim().equals("")) {
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgWrongWearerName"));
                            continue;
                        }

                        we.setWearerFunction(wfID == -1 ? null : new WearerFunction(wfID));
                        we.setCardNumber(cardNumber);
                        we.setWearer(w);
                        // save changes
                        pdWearer.storeInfo(w);
                        pdWearerEmployment.storeInfo(we);
                        // update inventories if dates changed
                        if ((ABSUtil.compareSQLDates(dateActiveWearer, w.getDateActive()) != 0)
                                        || (ABSUtil.compareSQLDates(dateInactiveWearer, w.getDateInactive()) != 0)) {
                            pdWearerInventory.updateInventoriesForGDWearer(w.getID(), w.getDateActive(), w.getDateInactive(),
                                            dateActiveWearer, dateInactiveWearer);
                        }
                        changeOpOk++;
                    } // end 32 operation

                    // Issue layout after the code: transaction number, ID code, secondary ID, a
                    // numeric field that is checked only, product code, size, another numeric
                    // field that is checked only, wearer number (blank gives -1), dispenser, an
                    // unused field, date, number of washings (blank gives 0).
                    if (code.equals("50")) {
                        int i = 1;
                        transactionNumber = importline[i++];
                        idCode = importline[i++];
                        secondaryID = importline[i++];
                        Integer.parseInt(importline[i++]);
                        productCode = importline[i++];
                        size = importline[i++];
                        Long.parseLong(importline[i++]);
                        wearerNo = importline[i++];

                        wearerNumber = -1;
                        if (wearerNo != null && !wearerNo.trim().equals(""))
                            wearerNumber = Long.parseLong(wearerNo);

                        unit = importline[i++];
                        coglog = importline[i++];
                        dateString = importline[i++];
                        String[] dateSplit = dateString.split("-", 0);
                        dateString = dateSplit[0] + dateSplit[2] + dateSplit[1];

                        date = getDateFromString(dateString, 8);
                        noOfW = importline[i++];
                        noOfWashings = 0;
                        if (noOfW != null && !noOfW.trim().equals("")) {
                            noOfWashings = Integer.parseInt(noOfW);
                        }

                        // This value is always null here, so the non-"N" quality grade for
                        // conversion is used.
                        gradeType = null;

                        // if no import transactions allowed
                        if (!customerGarmentDispenser.isImportGarmTrans()) {
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNotAllowed"));
                            continue;
                        }

                        // check reason code
                        if (customerGarmentDispenser.getImportReasonCode() == null) {
                            writeImportError(log, crtLine, importLine, transaction,
                                            res.getString("msgIssueGarmentNotAllowedNoReason"));
                            continue;
                        }

                        // check if Garment Dispenser has defined the length for
                        // import
                        if (customerGarmentDispenser.getImportIDCodeLength() <= 0) {
                            writeImportError(log, crtLine, importLine, transaction,
                                            res.getString("msgIssueGarmentIDCodeNotFilled"));
                            continue;

                        }
                        if (date == null) {
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentDate"));
                            continue;
                        }

                        // Now check the wearer
                        // check if the wearerNumber exists for the customer
                        newWearerID = -1;
                        try {
                            newWearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID", customer.getID(),
                                            "WEARERNUMBER", wearerNumber);
                        } catch (ExhaustedResultSetException erse) {
                            newWearerID = -1;
                        }
                        if (newWearerID <= 0) {
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNoWearer"));
                            continue;
                        }

                        w = new Wearer(newWearerID);
                        pdWearer.loadInfo(w);
                        dateActiveWearer = w.getDateActive();
                        dateInactiveWearer = w.getDateInactive();

                        // A wearer whose inactive date is already past is rejected. A wearer who
                        // becomes active in the future, with an issue date before that, gets only
                        // a warning.
                        if (ABSUtil.compareSQLDates(dateInactiveWearer, new Date(System.currentTimeMillis())) < 0) {
                            // this means that dateInactive is less than now
                            writeImportError(log, crtLine, importLine, transaction,
                                            res.getString("msgIssueGarmentWearerInactive"));
                            continue;
                        }
                        if (ABSUtil.compareSQLDates(dateActiveWearer, new Date(System.currentTimeMillis())) > 0
                                        && ABSUtil.compareSQLDates(date, dateActiveWearer) < 0) {
                            writeImportError(log, crtLine, importLine, transaction,
                                            res.getString("msgIssueGarmentWearerInactive1"), true);
                        }
                        // Now find WearerEmployment with GD
                        weID = -1;
                        weID = pdWearerEmployment.getWearerEmploymentIDWithGD(newWearerID);
                        if (weID <= 0) {
                            writeImportError(log, crtLine, importLine, transaction,
                                            res.getString("msgIssueGarmentNoWEWithGD"));
                            continue;
                        }
                        // check if id code is longer than length and reduce if
                        // necessary
                        if (idCode.length() > customerGarmentDispenser.getImportIDCodeLength()) {
                            idCode = idCode.substring(idCode.length() - customerGarmentDispenser.getImportIDCodeLength(),
                                            idCode.length());
                        }

                        // get uniqueItemID by id Code
                        uniqueItemID = pdUniqueItem.getUniqueItemID(idCode, false, false, (!isExportSecondary),
                                        isExportSecondary);
                        uniqueItem = null;
                        // An issue is only possible for an ID that does not exist yet. An existing
                        // non-pool item is reported as already held by this wearer, or by another
                        // customer and wearer with product and status. An existing pool item is
                        // reported as not a non-pool item.
                        if (uniqueItemID > 0) {
                            // the item is nonpool
                            if (pdUniqueItem.uniqueItemNonPoolExists(uniqueItemID)) {
                                uniqueItem = new UniqueItemNonPool(uniqueItemID);
                                pdUniqueItemNonPool.loadInfo((UniqueItemNonPool) uniqueItem);
                                pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment());
                                long wNr = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer().getWearerNumber();
                                long cNr = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer().getCustomer()
                                                .getNumber();
                                if (wNr == wearerNumber && cNr == customer.getNumber()) {
                                    writeImportError(log, crtLine, importLine, transaction,
                                                    res.getString("msgIssueGarmentSameWearer"));
                                    continue;
                                }
                                pdUniqueItem.loadInfo(uniqueItem);

                                if (uniqueItem.getStatus() != null)
                                    pdStatus.loadInfo(uniqueItem.getStatus());
                                errorMsg = res.getString("msgIssueGarmentAnotherWearer") + " " + cNr
                                                + res.getString("msgIssueGarmentAnotherWearer1") + " " + wNr
                                                + ((uniqueItem.getProduct() == null) ? "" : res
                                                                .getString("msgIssueGarmentAnotherWearer2")
                                                                + " " + uniqueItem.getProduct().getCode())
                                                + ((uniqueItem.getStatus() == null) ? "" : res
                                                                .getString("msgIssueGarmentAnotherWearer3")
                                                                + " "
                                                                + ((uniqueItem.getStatus().getDescription(processPlant
                                                                                .getLanguage()) != null) ? uniqueItem
                                                                                .getStatus()
                                                                                .getDescription(
                                                                                                processPlant.getLanguage())
                                                                                .getDescription() : ""));

                                writeImportError(log, crtLine, importLine, transaction, errorMsg);
                                continue;

                            } else {
                                // the item exists but is not a nonpool item
                                errorMsg = res.getString("msgUniqueitem") + " "
                                                + (isExportSecondary ? res.getString("msgSecondary") : res
                                                                .getString("msgPrimary")) + " " + idCode + " "
                                                + res.getString("msgNonPoolItem");

                                writeImportError(log, crtLine, importLine, transaction, errorMsg);
                                continue;

                            }

                        }

                        // Now check the product code and size
                        // we must give priority of legacy products/sizes
                        prodID = -1;
                        try {
                            prodID = HelperService.getIDByCode("PRODUCT", "LEGACYPRODUCTCODE", "CODE", productCode);
                        } catch (ExhaustedResultSetException erse) {
                            prodID = -1;

                        }
                        if (prodID == -1) {
                            try {
                                prodID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", productCode);
                            } catch (ExhaustedResultSetException erse) {
                                prodID = -1;

                            }
                        }
                        if (prodID == -1 || productCode.trim().equals("")) {
                            writeImportError(log, crtLine, importLine, transaction,
                                            res.getString("msgIssueGarmentNoProduct"));
                            continue;

                        }
                        product = new Product(prodID);
                        pdProduct.loadInfo(product);
                        if (!product.isActive()) {
                            writeImportError(log, crtLine, importLine, transaction,
                                            res.getString("msgIssueGarmentProductNotActive"));
                            continue;

                        }
                        // Only products whose merchandise type is 2 can be issued.
                        if (product.getTypeOfMerchandise() != 2) {
                            writeImportError(log, crtLine, importLine, transaction,
                                            res.getString("msgIssueGarmentProductNotGarment"));
                            continue;

                        }

                        // now find size
                        sizeID = -1;
                        try {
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
                            writeImportError(log, crtLine, importLine, transaction,
                                            res.getString("msgIssueGarmentNoSize"));
                            continue;

                        }

                        // check that product has the size
                        prodSizeSeq = -1;
                        try {
                            prodSizeSeq = HelperService.getIDByCode("PRODUCTSIZE", "SEQUENCENUMBER", "PRODUCT_ID", prodID,
                                            "SIZEDEFINITION_ID", sizeID);
                        } catch (ExhaustedResultSetException erse) {
                            prodSizeSeq = -1;
                        }
                        if (prodSizeSeq == -1) {
                            writeImportError(log, crtLine, importLine, transaction,
                                            res.getString("msgIssueGarmentNoProductSize"));
                            continue;
                        }
                        // find product for customer
                        plpc = null;
                        plpc = pdProductListPerCustomer.getProductListPerCustomer(date, customer.getID(), prodID, sizeID, -1);
                        if (plpc == null) {
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNoPLPC"));
                            continue;
                        }

                        // process the data
                        // first we must get sizedefinition
                        sizeDefinition = new SizeDefinition(sizeID);
                        pdSizeDefinition.loadInfo(sizeDefinition);
                        we = new WearerEmployment(weID);
                        pdWearerEmployment.loadInfo(we);

                        // try to load the wearerInventory
                        wiID = -1;
                        wi = new WearerInventory();
                        try {
                            wiID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", "PRODUCT_ID", prodID,
                                            "SIZEDEFINITION_ID", sizeID, "WEAREREMPLOYMENT_ID", weID);
                        } catch (ExhaustedResultSetException erse) {
                            // insert new wearerInventory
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
                                // now insert the wearer inventory
                                wiID = pdWearerInventory.createInfo(wi);
                            } catch (Exception ex) {
                                errorMsg = res.getString("msgIssueGarmentNoWearerInventory") + " " + wearerNumber + "/"
                                                + we.getSequenceNumber() + "/" + product.getCode() + "/"
                                                + sizeDefinition.getCode();
                                writeImportError(log, crtLine, importLine, transaction, errorMsg);
                                Transaction.rollback();
                                continue;
                            }
                        }
                        // Loads the inventory by ID whether it was found or just created, so the
                        // fields set above are replaced by the stored values.
                        wi.setID(wiID);
                        pdWearerInventory.loadInfo(wi);

                        // load default quality grade for conversion
                        qgID = -1;
                        if (gradeType != null && gradeType.equals("N")) {
                            qgID = pdQualityGrade.getQualityGradeForConversion(true);
                        } else {
                            qgID = pdQualityGrade.getQualityGradeForConversion(false);
                        }
                        if (qgID <= 0) {
                            writeImportError(log, crtLine, importLine, transaction,
                                            res.getString("msgIssueGarmentNoQualityGrade"));
                            continue;
                        }
                        try {
                            errorMsg = "Fail to issue";
                            // Issues the new non-pool item directly under the customer's default
                            // business unit and the dispenser's import reason code. It uses the
                            // same quality grade for both grade arguments and the ID code from the
                            // line.
                            scanService.issueNonPoolItemDirect(noOfWashings, null, -1, wiID, customer.getDefaultBU().getID(),
                                            true, customerGarmentDispenser.getImportReasonCode().getID(), qgID, qgID, 0, null,
                                            dateInactiveWearer, null, false, false, true, true, idCode, 1, null,
                                            null, -1, -1, false, 0.0, false,
                                            null, null, null, null, null, false,
                                            null, we.getID(), customer.getID(), plpc.getID(), null, -1, null);
                            issueOpOk++;
                        } catch (ServerArchipelException ex) {
                            writeImportError(log, crtLine, importLine, transaction, ex.getMessage());
                            Transaction.rollback();
                            continue;
                        }
                    } // end 50 operation

                    // Stay-event layout after the code: ID code, date, then one extra field. That
                    // field is the dispenser for 100, the wearer number for 110, and the flag code
                    // for 120; 111 has none.
                    if (code.equals("100") || code.equals("110") || code.equals("111") || code.equals("120")) {
                        int i = 1;
                        idCode = importline[i++];

                        dateString = importline[i++];
                        String[] dateSplit = dateString.split("-", 0);
                        dateString = dateSplit[0] + dateSplit[2] + dateSplit[1];

                        date = getDateFromString(dateString, 8);
                        unit = null;
                        wearerNumber = -1;
                        flagCode = null;
                        if (code.equals("100"))
                            unit = importline[i++];
                        if (code.equals("110")) {
                            wearerNumber = Long.parseLong(importline[i++]);
                        }
                        if (code.equals("120")) {
                            flagCode = importline[i++];
                        }

                        // Both branches build the same text, so the message does not depend on
                        // isExportSecondary.
                        String msgIDCode = "";
                        if (isExportSecondary)
                            msgIDCode = res.getString("msgGarmentNotInDatabase2") + idCode;
                        else
                            msgIDCode = res.getString("msgGarmentNotInDatabase2") + idCode;

                        // check if id code is longer than length and reduce if
                        // necessary
                        if (idCode.length() > customerGarmentDispenser.getImportIDCodeLength()) {
                            idCode = idCode.substring(idCode.length() - customerGarmentDispenser.getImportIDCodeLength(),
                                            idCode.length());
                        }

                        // get uniqueItemID by id Code
                        uniqueItemID = pdUniqueItem.getUniqueItemID(idCode, false, false, (!isExportSecondary),
                                        isExportSecondary);
                        uniqueItem = null;
                        if (uniqueItemID <= 0) {
                            writeImportError(log, crtLine, importLine, transaction,
                                            res.getString("msgGarmentNotInDatabase") + " " + msgIDCode);
                            continue;
                        }
                        // Only loading into the dispenser (100) requires a non-pool item. The
                        // other events continue with any existing item and treat it as non-pool.
                        if (!pdUniqueItem.uniqueItemNonPoolExists(uniqueItemID) && code.equals("100")) {
                            errorMsg = res.getString("msgItemNotAccepted");
                            writeImportError(log, crtLine, importLine, transaction, errorMsg + " " + msgIDCode);
                            continue;
                        }
                        // the item is nonpool
                        uniqueItem = new UniqueItemNonPool(uniqueItemID);
                        pdUniqueItem.loadInfo(uniqueItem);
                        uiFlags = null;

                        // For a soil scan with a flag, the automatic flag for the "Garment
                        // Dispenser" event is preferred, and the flag named by the code is used
                        // otherwise. A flag is added only if the item does not have it yet.
                        if (code.equals("120") && (flagCode != null) && !flagCode.trim().equals("")) {
                            long flagID = -1;
                            try {
                                flagID = HelperService.getIDByCode("AUTOMATICFLAG", "AUTOMATICFLAG_ID", "FLAGTYPE", 1,
                                                "EVENT", "Garment Dispenser");

                            } catch (ExhaustedResultSetException erse) {
                                try {
                                    errorMsg = res.getString("msgFlag") + " " + flagCode + " "
                                                    + res.getString("msgdoesnotexist");
                                    flagID = HelperService.getIDByCode("FLAG", "CODE", "FLAG_ID", flagCode);
                                } catch (ExhaustedResultSetException erse1) {
                                    writeImportError(log, crtLine, importLine, transaction, errorMsg);
                                }
                            }
                            if (flagID != -1) {
                                try {
                                    HelperService.getIDByCode("UNIQUEITEMFLAG", "UNIQUEITEM_ID", "UNIQUEITEM_ID",
                                                    uniqueItemID, "FLAG_ID", flagID);
                                } catch (ExhaustedResultSetException erse) {
                                    UniqueItemFlag uif = new UniqueItemFlag(flagID);
                                    uif.setStartDate(new Date(date.getTime()));
                                    uif.setDbFlag('I');
                                    uiFlags = new ArrayList();
                                    uiFlags.add(uif);
                                    uniqueItem.setAllUniqueItemFlags(uiFlags);
                                }
                            }
                        }
                        if (code.equals("100"))
                            uniqueItem.setStay(stayClean);
                        if (code.equals("110"))
                            uniqueItem.setStay(stayIssue);
                        if (code.equals("111"))
                            uniqueItem.setStay(stayOutOfGD);
                        if (code.equals("120"))
                            uniqueItem.setStay(staySoil);

                        // The stay-change time and last-scan time take the event date from the
                        // file, not the import time.
                        uniqueItem.setStayChangeDate(new Timestamp(date.getTime()));
                        uniqueItem.setLastScanDate(new Timestamp(date.getTime()));

                        uniqueItem.setPrevStay(uniqueItem.getPrevStay());

                        // A failed store is handled without rollback or skip, so the scan is still
                        // attempted and the line is still counted and committed.
                        try {
                            pdUniqueItem.storeInfo(uniqueItem);
                        } catch (Exception e) {
                            errorMsg = e.getMessage();
                            ExceptionHandlerServer.handle(e);
                        }

                        uniqueItemNonPool = (UniqueItemNonPool) uniqueItem;
                        pdUniqueItemNonPool.loadInfo(uniqueItemNonPool);
                        if (uniqueItemNonPool.getWearerEmployment() != null) {
                            try {
                                pdWearerEmployment.loadJustInfo(uniqueItemNonPool.getWearerEmployment());
                                pdWearer.loadInfo(uniqueItemNonPool.getWearerEmployment().getWearer());
                            } catch (Exception e) {
                                errorMsg = res.getString("msgLoadWearerEmployment");
                                ExceptionHandlerServer.handleWithLogOnly(e, errorMsg);
                            }
                        }

                        Scan scan = new Scan();

                        try {
                            errorMsg = null;
                            scan.setBusinessUnit(uniqueItem.getBusinessUnit());
                            scan.setPrimaryID(uniqueItem.getPrimaryID());
                            scan.setUniqueItemLink(new UniqueItemLink(uniqueItemID));
                            scan.setScanTimestamp(new Timestamp(date.getTime()));
                            scan.setSecondaryID(uniqueItem.getSecondaryID());

                            scan.setCustomerLink(new CustomerLink(customer.getID()));

                            if (uniqueItemNonPool.getWearerEmployment() != null
                                            && scan.getWearerEmploymentLink() == null)
                                scan.setWearerEmploymentLink(new WearerEmploymentLink(uniqueItemNonPool.getWearerEmployment()
                                                .getID()));
                            // This dereferences the employment without a null test.
                            if (uniqueItemNonPool.getWearerEmployment().getDistributionPoint() != null)
                                scan.setDistributionPointLink(new DistributionPointLink(uniqueItemNonPool
                                                .getWearerEmployment().getDistributionPoint().getID()));
                            scan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
                            scan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));

                            if (code.equals("100")) {
                                scan.setStay(stayClean);
                                scan.setTransactionType(transactionTypeClean);
                            }

                            if (code.equals("110")) {
                                scan.setStay(stayIssue);
                                scan.setTransactionType(transactionTypeIssue);
                                // For an issue event the wearer number goes into the scan's batch
                                // number.
                                scan.setBatchnumber(String.valueOf(wearerNumber));
                            }

                            if (code.equals("111")) {
                                scan.setStay(stayOutOfGD);
                                scan.setTransactionType(transactionTypeOutOfGD);
                            }

                            if (code.equals("120")) {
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
                                scan.setQualityGrade(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
                            scan.setYear(ABSUtil.getYearNumberOfWeek(date));
                            scan.setWeek(ABSUtil.getWeekNumber(date));
                            scan.setDayNo(ABSUtil.getABSDayOfWeek(date));
                            // The message is prepared before create, so a failure there is
                            // reported as an existing scan for that ID and timestamp.
                            errorMsg = res.getString("msgScanExists") + " " + scan.getPrimaryID() + ", "
                                            + res.getString("msgTimestamp") + " " + scan.getScanTimestamp();
                            pdScan.create(scan);
                        } catch (Exception e) {
                            errorMsg = (errorMsg == null) ? e.getMessage() : errorMsg;
                            ExceptionHandlerServer.handle(e);
                        }

                        // Irregular out-scan handling runs only when the KUAADVANCED module is
                        // present. It prefers the pool item's distribution point and falls back to
                        // the last distribution point.
                        if (AppServer.getInstance().hasModule("KUAADVANCED")) {
                            custID = pdUniqueItemNonPool.getCustomerForUINP(uniqueItemID);

                            dipID = -1;
                            if (uniqueItem instanceof UniqueItemPool) {
                                if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
                                    dipID = uniqueItem.getDistributionPointID();
                                }
                            }
                            if (dipID <= 0 && uniqueItem.getLastDistributionPoint() != null) {
                                dipID = uniqueItem.getLastDistributionPoint().getID();
                            }
                            processNoRegularOutscan(wearerNumber, uniqueItem, customerGarmentDispenser, custID, dipID, scan);
                        }

                    } // end 100,110,111,120 operation

                    // Only lines that reach this point count as imported and are committed. Every
                    // continue above skips both steps.
                    noOfImportedLines++;
                    Transaction.commit();
                }

            } catch (ServerArchipelException e) {
                writeImportError(log, crtLine, importLine, transaction, res.getString("msgLineFormat"));
                ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                Transaction.rollback();
            }

        } catch (FileNotFoundException e) {
            errorMsg = res.getString("msgImportFile") + " " + path + " " + res.getString("msgnot_found_1");
            log.addMessageLinePlusNewLine(errorMsg, 3);
            return null;
        } catch (ServerArchipelException ex) {
            errorMsg = res.getString("msgFailReadImportFile") + " " + path;
            log.addMessageLinePlusNewLine(errorMsg, 3);
            return null;
        } catch (Exception exx) {
            ExceptionHandlerServer.handleWithLogOnly(exx, "");
            return null;
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException ioe) {
                ExceptionHandlerServer.handle(ioe);
            }

            // This runs even on the early returns, but those return null and the list is
            // discarded. The second entry is read lines minus imported lines, so skipped lines
            // count as not imported.
            pairSuccessError = new ArrayList();
            pairSuccessError.add(Integer.valueOf(noOfImportedLines));
            pairSuccessError.add(Integer.valueOf(crtLine - noOfImportedLines));
            pairSuccessError.add(Integer.valueOf(crtLine));
            pairSuccessError.add(Integer.valueOf(addOpOk));
            pairSuccessError.add(Integer.valueOf(changeOpOk));
            pairSuccessError.add(Integer.valueOf(deleteOpOk));
            pairSuccessError.add(Integer.valueOf(issueOpOk));
        }

        return pairSuccessError;
    }

}
