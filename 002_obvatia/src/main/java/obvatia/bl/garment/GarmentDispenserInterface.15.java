package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDCustomerGarmentDispenser;
import obvatia.dal.garment.IPDGDTransaction;
import obvatia.dal.garment.IPDGarmentDispenser;
import obvatia.dal.garment.IPDImage;
import obvatia.dal.garment.IPDWearerFunction;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.scan.IPDRaggedItem;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class GarmentDispenserInterface
    implements MethodObject
{
    ABSResourceBundle res;

    /**
     * Exports the pending walk-and-closet garment dispenser transactions to one CSV file per customer.
     */
    public void exportWalkAndClosetGarmentDispenser(ScheduledProcessLogFile log, PlantProcess plantprocess)
        throws ServerArchipelException
    {
        Status statusExported;
        BufferedWriter file;
        statusExported = new Status(AppServer.getInstance().getStatusID("GD", "20", session.getLocale()));
        String errorMsg = null;
        long nrTransExportedAll = 0;
        long nrErrorsAll = 0;

        boolean exportSecondary;
        file = null;
        exportSecondary=false;
        try {
            String path;
            try {
                // errorMsg is set before each setting is read, so the catch below logs the name of
                // the setting whose lookup failed.
                errorMsg = res.getString(new StringBuilder().append(" proxyPL_Message6").toString()) + " " + "PATHFORTRANSFERGDINFO" + " " + res.getString(new StringBuilder().append("msg").append("not_").append("defined_").toString());
                path = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(), "PATHFORTRANSFERGDINFO");
                errorMsg = res.getString(new StringBuilder().append(" proxyPL_Message6").toString()) + " " + "EXPORTSECONDARYIDCODE" + " " + res.getString(new StringBuilder().append("msg").append("not_").append("defined_").toString());
                exportSecondary = AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(), "EXPORTSECONDARYIDCODE");
            } catch(Exception e) {
                log.addMessageLinePlusNewLine(errorMsg, 3);
                ExceptionHandlerServer.handle(e);
                return;
            }

            java.util.Date now = new Date(System.currentTimeMillis());
            // No customers to export means the method returns before the commit, leaving no files
            // and no changes.
            ArrayList customers = pdCustomerGarmentDispenser.getCustomersToExport(plantprocess.getPlant().getID(), 6, 6);
            if(customers == null || customers.size() == 0)
            {

                return;
            }
            Calendar cal = Calendar.getInstance();
            // File-name stamp built from Calendar fields 1 (YEAR), 2 (MONTH, zero-based, hence the
            // +1), 5 (DAY_OF_MONTH), 11 (HOUR_OF_DAY) and 12 (MINUTE). Each part goes through
            // fill2chars, so 9:05 on the 3rd of March becomes "0305" for day and month and "0905"
            // for the time. The stamp is taken once, before the loop, so every customer's file
            // from one run carries the same name suffix.
            String nameDate = ABSUtil.fill2chars(String.valueOf((new Integer(cal.get(1))).intValue())) + ABSUtil.fill2chars(String.valueOf(1 + cal.get(2))) + ABSUtil.fill2chars(String.valueOf((new Integer(cal.get(5))).intValue())) + ABSUtil.fill2chars(String.valueOf((new Integer(cal.get(11))).intValue())) + ABSUtil.fill2chars(String.valueOf((new Integer(cal.get(12))).intValue()));
            Charset asciiCharset = getAsciiCharset();
            for(Iterator it = customers.iterator(); it.hasNext();)
            {
                ArrayList gdNATransactions = new ArrayList();
                Customer customer = (Customer)it.next();

                log.addMessageLinePlusNewLine(new StringBuilder().append(res.getString("Customer")).append(" ").append(customer.getNumber()).append(" ").append(res.getString("msgInterfaceWalkNCloset")).toString());
                // A customer whose active date lies after the current time is only logged and
                // skipped, so no file or directory is created for it.
                if(ABSUtil.compareSQLDates(customer.getDateActive(), now) > 0)
                {
                    log.addMessageLinePlusNewLine(new StringBuilder().append("\t").append(res.getString("msgNoExportInterfaceDate")).append(" ").append(customer.getDateActive()).toString());
                } else
                {
                    // Files go to <PATHFORTRANSFERGDINFO>/<customer number>/DOWNLOAD. A missing
                    // directory is created, and a failed mkdirs aborts the whole run through the
                    // outer catch.
                    String customerPath = path + File.separatorChar + customer.getNumber() + File.separatorChar + "DOWNLOAD";
                    File dir = new File(customerPath);
                    boolean folderCreated=false;
                    if (!dir.isDirectory()) {
                        folderCreated =dir.mkdirs();
                        if(!folderCreated) {
                          throw new Exception("Failed to create file!");
                        }
                     }
                    customerPath = dir.getPath();

                    String fileName = customerPath + File.separatorChar + "Exp2" + "WNC" + "_" + plantprocess.getPlant().getCode() + "_" + nameDate + ".csv";

                    // If the writer cannot be opened, the error is logged but processing goes on.
                    // file then still holds the previous customer's closed writer, or null.
                    try {
                        file = new BufferedWriter(new FileEncodingWriter(fileName, asciiCharset));
                    } catch(Exception ex) {
                        log.addMessageLinePlusNewLine(new StringBuilder().append("\t").append(res.getString("proxyPL_Message301")).append(" ").append(fileName).append(" ").append(ex.getMessage()).toString());
                        ExceptionHandlerServer.handle(ex);

                    }

                    CustomerGarmentDispenser cgd = new CustomerGarmentDispenser(customer.getID());
                    pdCustomerGarmentDispenser.loadInfo(cgd);
                    ArrayList transactions = pdGDTransaction.getCollectionToExport(customer.getID(), 6);
                    if(transactions == null || transactions.size() == 0)
                        log.addMessageLinePlusNewLine(new StringBuilder().append("\t").append(res.getString("There_are_no2")).toString());
                    else
                    {
                        try
                        {
                            long nrTransExported = 0;
                            long nrTransactionRead = 0;
                            long nrErrors = 0;
                            for(Iterator it2 = transactions.iterator(); it2.hasNext();)
                            {
                                boolean useSecondaryID;
                                GarmentDispenser gd;
                                GDTransaction gdTrans = (GDTransaction)it2.next();
                                if(gdTrans == null)
                                    continue;
                                gd = null;
                                // Type 90 rows are never written to the file and never stored one
                                // by one. Their IDs are collected and passed in one batch to
                                // setNAGDTransactionsExported after the loop.
                                if(gdTrans.getGdTransactionType() == 90)
                                {
                                    gdNATransactions.add(Long.valueOf(gdTrans.getID()));
                                    continue;
                                }
                                long dispenserId = 0L;
                                // A transaction with no dispenser code keeps dispenserId 0, so no
                                // dispenser is loaded and useSecondaryID stays false.
                                if(gdTrans.getGarmentDispenserCode() != null && !gdTrans.getGarmentDispenserCode().equals(""))
                                    try
                                    {
                                        dispenserId = HelperService.getIDByCode("GARMENTDISPENSER", "GARMENTDISPENSER_ID", "CUSTOMER_ID", Long.valueOf(customer.getID()), "CODE", gdTrans.getGarmentDispenserCode());
                                    }
                                    catch(ExhaustedResultSetException e)
                                    {
                                        log.addMessageLinePlusNewLine(new StringBuilder().append("\t").append(res.getString("No_garment_dispenser")).append(" ").append(gdTrans.getGarmentDispenserCode()).append(".").append(res.getString("Line_not_exported")).toString());
                                        nrErrors++;
                                        continue;
                                    }
                                useSecondaryID = false;
                                if(dispenserId > 0L)
                                {
                                    gd = new GarmentDispenser(dispenserId);
                                    if(gd != null)
                                    {
                                        pdGarmentDispenser.loadInfo(gd);
                                        useSecondaryID = gd.isUseSecondaryID();
                                    }
                                }
                                switch(gdTrans.getGdTransactionType())
                                {
                                case 10:
                                case 11:
                                case 14:
                                    // A pool dummy, or a row where isDummyForPool is null, writes
                                    // no line, but it is still marked exported and counted.
                                    if(gdTrans.isDummyForPool() != null && !gdTrans.isDummyForPool().booleanValue())
                                    {
                                        long dispenserNr = 0L;
                                        if(gdTrans.getGarmentDispenserCode() != null && !gdTrans.getGarmentDispenserCode().equals(""))
                                            try
                                            {
                                                dispenserNr = HelperService.getIDByCode("GARMENTDISPENSER", "DISPENSERNUMBER", "CUSTOMER_ID", Long.valueOf(customer.getID()), "CODE", gdTrans.getGarmentDispenserCode());
                                            }
                                            catch(ExhaustedResultSetException e)
                                            {
                                                log.addMessageLinePlusNewLine(new StringBuilder().append("\t").append(res.getString("No_garment_dispenser")).append(" ").append(gdTrans.getGarmentDispenserCode()).append(".").append(res.getString("Line_not_exported")).toString());
                                                nrErrors++;
                                                continue;
                                            }
                                        // Types 10 and 14 produce record 30 and type 11 produces
                                        // record 32, all with the same layout. The DISPENSERNUMBER
                                        // looked up above is not written.
                                        file.write(((gdTrans.getGdTransactionType() == 10 || gdTrans.getGdTransactionType() == 14) ? "30;" : "32;") + gdTrans.getID() + ";" + customer.getNumber() + ";" + gdTrans.getWearerNumber() + ";" + gdTrans.getWearerName() + ";" + gdTrans.getGarmentDispenserCode() + ";");
                                        // Any value other than "M" is written as 1. A null sex
                                        // throws and aborts the customer's batch.
                                        if(gdTrans.getSex().equals("M"))
                                            file.write("0;");
                                        else
                                            file.write("1;");
                                        file.write("0;");
                                        if(gdTrans.getCardNumber() != null)
                                            file.write(gdTrans.getCardNumber());
                                        file.write(";");
                                        if(gdTrans.getWearerFirstName() != null)
                                            file.write(gdTrans.getWearerFirstName());
                                        file.write(";");
                                        if(gdTrans.getDepartmentNumber() > 0L)
                                            file.write(new StringBuilder().append(gdTrans.getDepartmentNumber()).toString());
                                        file.write(";");
                                        if(gdTrans.getCostCenterCode() != null)
                                            file.write(new StringBuilder().append(gdTrans.getCostCenterCode()).toString());
                                        file.write(";");
                                        // Dates at or beyond the system maximum date are treated
                                        // as open-ended and left as an empty field.
                                        if(gdTrans.getWearerDateActive() != null && ABSUtil.compareSQLDates(gdTrans.getWearerDateActive(), ABSUtil.getABSMaxDate()) < 0)
                                            file.write(new StringBuilder().append(gdTrans.getWearerDateActive().toString()).toString());
                                        file.write(";");
                                        if(gdTrans.getWearerDateInactive() != null && ABSUtil.compareSQLDates(gdTrans.getWearerDateInactive(), ABSUtil.getABSMaxDate()) < 0)
                                            file.write(gdTrans.getWearerDateInactive().toString());
                                        file.write(";");
                                        if(gdTrans.getCredit() > 0)
                                            file.write(new StringBuilder().append(gdTrans.getCredit()).toString());
                                        file.write(";");
                                        if(gdTrans.getFunctionCode() != null)
                                            file.write(new StringBuilder().append(gdTrans.getFunctionCode()).toString());
                                        file.write(";");
                                        file.write("\r\n");
                                    }
                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;
                                    break;

                                case 12:
                                    file.write("31;" + gdTrans.getID() + ";" + customer.getNumber() + ";" + gdTrans.getWearerNumber() + "\r\n");
                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;
                                    break;

                                case 20:
                                    UniqueItem ui = null;
                                    RaggedItem rag = null;
                                    if(gdTrans.getPrimaryID() != null && !gdTrans.getPrimaryID().equals(""))
                                        try
                                        {
                                            ui = pdUniqueItem.getUniqueItemByIDCode(gdTrans.getBusinessUnit().getID(), gdTrans.getPrimaryID());
                                        }
                                        catch(Exception e)
                                        {
                                            // Getting no unique item for the primary ID is taken
                                            // to mean the ID belongs to a ragged item, so the
                                            // ragged-item table is tried instead. The line is
                                            // dropped only when EXPORTSECONDARYIDCODE is set and
                                            // neither lookup finds the item. Otherwise the line is
                                            // still written, with the primary ID.
                                            rag = (RaggedItem)pdRaggedItem.getRaggedItem(gdTrans.getPrimaryID(), gdTrans.getBusinessUnit().getID());
                                            if(rag == null && exportSecondary)
                                            {
                                                log.addMessageLinePlusNewLine(new StringBuilder().append("\t").append(res.getString("UniqueItem_not_found")).append(" ").append(gdTrans.getPrimaryID()).append(".").append(res.getString("Line_not_exported")).toString());
                                                nrErrors++;
                                                continue;
                                            }
                                        }
                                    String secondaryID;
                                    secondaryID = "";
                                    secondaryID = gdTrans.getSecondaryID();
                                    // With useSecondaryID, a secondary ID on the transaction takes
                                    // precedence over the one on the item. The line is dropped
                                    // only when both are empty.
                                    if(useSecondaryID && ui != null)
                                    {
                                        if((secondaryID == null || secondaryID.equals("")) && (ui.getSecondaryID() == null || ui.getSecondaryID().equals("")))
                                        {
                                            log.addMessageLinePlusNewLine(new StringBuilder().append("\t").append(res.getString("SecondaryId_not_found")).append(" ").append(gdTrans.getPrimaryID()).append(".").append(res.getString("Line_not_exported")).toString());
                                            nrErrors++;
                                            continue;
                                        }
                                        if(secondaryID == null || secondaryID.equals(""))
                                            secondaryID = ui.getSecondaryID();
                                    }
                                    if(useSecondaryID && rag != null)
                                    {
                                        if((secondaryID == null || secondaryID.equals("")) && (rag.getSecondaryID() == null || rag.getSecondaryID().equals("")))
                                        {
                                            log.addMessageLinePlusNewLine(new StringBuilder().append("\t").append(res.getString("SecondaryId_not_found")).append(" ").append(gdTrans.getPrimaryID()).append(".").append(res.getString("Line_not_exported")).toString());
                                            nrErrors++;
                                            continue;
                                        }
                                        if(secondaryID == null || secondaryID.equals(""))
                                            secondaryID = rag.getSecondaryID();
                                    }
                                    file.write("50;" + gdTrans.getID() + ";");
                                    if(useSecondaryID && secondaryID != null)
                                        file.write(secondaryID);
                                    else
                                        file.write(gdTrans.getPrimaryID());
                                    file.write(";");
                                    // The second field carries the secondary ID only when the
                                    // first field holds the primary ID, so the secondary ID is
                                    // never written twice.
                                    if(secondaryID != null && !secondaryID.equals("") && !useSecondaryID)
                                        file.write(secondaryID);
                                    file.write(";");
                                    if(gdTrans.isPersonalizedItem())
                                        file.write("0;");
                                    else
                                        file.write("1;");
                                    file.write(new StringBuilder().append(gdTrans.getProductCode()).append(";").append(gdTrans.getSizeCode()).append(";").append(customer.getNumber()).append(";").toString());
                                    if(gdTrans.getWearerNumber() > 0L && gdTrans.isPersonalizedItem())
                                        file.write(new StringBuilder().append(gdTrans.getWearerNumber()).toString());
                                    file.write(";");
                                    file.write(new StringBuilder().append(gdTrans.getGarmentDispenserCode()).append(";").toString());
                                    if(gdTrans.isCustomerOwned())
                                        file.write("0;");
                                    else
                                        file.write("1;");
                                    file.write(gdTrans.getLastIssueDate() + ";");
                                    // A wash count of 0 is written, while negative counts leave
                                    // the field empty.
                                    if(gdTrans.getNumberOfWashings() >= 0L)
                                        file.write(new StringBuilder().append(gdTrans.getNumberOfWashings()).toString());
                                    file.write(";");
                                    file.write("\r\n");
                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;
                                    break;

                                case 21:
                                case 22:
                                    UniqueItem ui1 = null;
                                    RaggedItem rag1 = null;
                                    if(gdTrans.getPrimaryID() != null && !gdTrans.getPrimaryID().equals(""))
                                        try
                                        {
                                            ui1 = pdUniqueItem.getUniqueItemByIDCode(gdTrans.getBusinessUnit().getID(), gdTrans.getPrimaryID());
                                        }
                                        catch(Exception e)
                                        {
                                            rag1 = (RaggedItem)pdRaggedItem.getRaggedItem(gdTrans.getPrimaryID(), gdTrans.getBusinessUnit().getID());
                                            if(rag1 == null && exportSecondary)
                                            {
                                                log.addMessageLinePlusNewLine(new StringBuilder().append("\t").append(res.getString("UniqueItem_not_found")).append(" ").append(gdTrans.getPrimaryID()).append(".").append(res.getString("Line_not_exported")).toString());
                                                nrErrors++;
                                                continue;
                                            }
                                        }
                                    String secondaryID1;
                                    secondaryID1 = "";
                                    secondaryID1 = gdTrans.getSecondaryID();
                                    if(useSecondaryID && ui1 != null)
                                    {
                                        if((secondaryID1 == null || secondaryID1.equals("")) && (ui1.getSecondaryID() == null || ui1.getSecondaryID().equals("")))
                                        {
                                            log.addMessageLinePlusNewLine(new StringBuilder().append("\t").append(res.getString("SecondaryId_not_found")).append(" ").append(gdTrans.getPrimaryID()).append(".").append(res.getString("Line_not_exported")).toString());
                                            nrErrors++;
                                            continue;
                                        }
                                        if(secondaryID1 == null || secondaryID1.equals(""))
                                            secondaryID1 = ui1.getSecondaryID();
                                    }
                                    if(useSecondaryID && rag1 != null)
                                    {
                                        if((secondaryID1 == null || secondaryID1.equals("")) && (rag1.getSecondaryID() == null || rag1.getSecondaryID().equals("")))
                                        {
                                            log.addMessageLinePlusNewLine(new StringBuilder().append("\t").append(res.getString("SecondaryId_not_found")).append(" ").append(gdTrans.getPrimaryID()).append(".").append(res.getString("Line_not_exported")).toString());
                                            nrErrors++;
                                            continue;
                                        }
                                        if(secondaryID1 == null || secondaryID1.equals(""))
                                            secondaryID1 = rag1.getSecondaryID();
                                    }
                                    // Type 21 becomes record 51 and type 22 becomes record 52.
                                    // Unlike record 50, the ID field here is written from
                                    // secondaryID1 even when it is empty.
                                    if(gdTrans.getGdTransactionType() == 21)
                                        file.write("51;");
                                    if(gdTrans.getGdTransactionType() == 22)
                                        file.write("52;");
                                    file.write(new StringBuilder().append(gdTrans.getID()).append(";").toString());
                                    if(useSecondaryID)
                                        file.write(secondaryID1);
                                    else
                                        file.write(gdTrans.getPrimaryID());
                                    file.write(";");
                                    file.write(new StringBuilder().append(gdTrans.getCustomer().getNumber()).append(";").toString());
                                    file.write("\r\n");
                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;
                                    break;

                                case 24:
                                    file.write("70;" + gdTrans.getID() + ";");
                                    if(useSecondaryID && gdTrans.getSecondaryID() != null)
                                        file.write(gdTrans.getSecondaryID());
                                    else
                                        file.write(gdTrans.getPrimaryID());
                                    file.write(new StringBuilder().append(";").append(customer.getNumber()).append(";").append(gdTrans.getBatchNumber()).append(";").append(gdTrans.getBatchDate()).append(";").append(gdTrans.getProductCode()).append(";").append(gdTrans.getSizeCode()).append(";").append(gdTrans.getNumberOfWashings()).append(";").toString());
                                    if(gdTrans.isPersonalizedItem())
                                        file.write("0;");
                                    else
                                        file.write("1;");
                                    if(gdTrans.getWearerNumber() > 0L)
                                        file.write(String.valueOf(gdTrans.getWearerNumber()));
                                    file.write(";");
                                    file.write("\r\n");
                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;
                                    break;

                                case 30:
                                    if(gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals(""))
                                    {
                                        file.write("10;" + gdTrans.getID() + ";" + customer.getNumber() + ";" + gdTrans.getProductCode() + ";" + gdTrans.getProductDescription() + ";" + gdTrans.getSizeCode() + ";");
                                        String imageCode = pdImage.getImageCodeForProduct(gdTrans.getProductCode());
                                        file.write(new StringBuilder().append(imageCode).append(";").toString());
                                        file.write("\r\n");
                                        gdTrans.setStatus(statusExported);
                                        nrTransExported++;
                                    }
                                    else
                                    {
                                        log.addMessageLinePlusNewLine(new StringBuilder().append("\t").append(res.getString("proxyPL_Message718")).append(" ").append(res.getString("Line_not_exported")).toString());
                                        nrErrors++;
                                        continue;
                                    }
                                    break;

                                case 32:
                                    if(gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals(""))
                                    {
                                        file.write("11;" + gdTrans.getID() + ";" + customer.getNumber() + ";" + gdTrans.getProductCode() + ";" + "\r\n");
                                        gdTrans.setStatus(statusExported);
                                        nrTransExported++;
                                    }
                                    else
                                    {
                                        log.addMessageLinePlusNewLine(new StringBuilder().append("\t").append(res.getString("proxyPL_Message718")).append(" ").append(res.getString("Line_not_exported")).toString());
                                        nrErrors++;
                                        continue;
                                    }
                                    break;

                                case 33:
                                    if(gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals(""))
                                    {
                                        file.write("12;" + gdTrans.getID() + ";" + gdTrans.getProductCode() + ";" + gdTrans.getSizeCode() + ";");
                                        int sequenceNumber = pdProductSize.getSequenceNumberForProductSizeWC(gdTrans.getProductCode(), gdTrans.getSizeCode());
                                        // A sequence number of 0 or less is left out, but the
                                        // field separator stays so the column positions are kept.
                                        if(sequenceNumber > 0)
                                            file.write(new StringBuilder().append(sequenceNumber).append(";").append(customer.getNumber()).append(";").append("\r\n").toString());
                                        else
                                            file.write(new StringBuilder().append(";").append(customer.getNumber()).append(";").append("\r\n").toString());
                                        gdTrans.setStatus(statusExported);
                                        nrTransExported++;
                                    }
                                    else
                                    {
                                        log.addMessageLinePlusNewLine(new StringBuilder().append("\t").append(res.getString("proxyPL_Message718")).append(" ").append(res.getString("Line_not_exported")).toString());
                                        nrErrors++;
                                        continue;
                                    }
                                    break;

                                case 40:
                                    file.write("20;" + gdTrans.getID() + ";" + customer.getNumber() + ";" + gdTrans.getFunctionCode() + ";");
                                    String functionDesc = pdWearerFunction.getWearerFunctionDescriptionForCustomer(customer.getID(), gdTrans.getFunctionCode());
                                    // When no description is found, the function code itself fills
                                    // the description field.
                                    if(functionDesc != null)
                                        file.write(new StringBuilder().append(functionDesc).append(";").toString());
                                    else
                                        file.write(new StringBuilder().append(gdTrans.getFunctionCode()).append(";").toString());
                                    file.write(new StringBuilder().append(gdTrans.getProductCode() != null ? String.valueOf(gdTrans.getProductCode()) : "").append(";").append(gdTrans.getCredit()).append(";").append("\r\n").toString());
                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;
                                    break;

                                case 41:
                                    file.write("22;" + gdTrans.getID() + ";" + customer.getNumber() + ";" + gdTrans.getFunctionCode() + ";");
                                    String functionDsc = pdWearerFunction.getWearerFunctionDescriptionForCustomer(customer.getID(), gdTrans.getFunctionCode());
                                    if(functionDsc != null)
                                        file.write(new StringBuilder().append(functionDsc).append(";").toString());
                                    else
                                        file.write(new StringBuilder().append(gdTrans.getFunctionCode()).append(";").toString());
                                    file.write(new StringBuilder().append(gdTrans.getProductCode() != null ? String.valueOf(gdTrans.getProductCode()) : "").append(";").append(gdTrans.getCredit()).append(";").append("\r\n").toString());
                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;
                                    break;

                                case 42:
                                    file.write("21;" + gdTrans.getID() + ";" + customer.getNumber() + ";" + gdTrans.getFunctionCode() + ";" + (gdTrans.getProductCode() != null ? String.valueOf(gdTrans.getProductCode()) : "") + ";" + "\r\n");
                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;
                                    break;

                                case 92:
                                    file.write("200;" + gdTrans.getID() + ";");
                                    if(useSecondaryID && gdTrans.getSecondaryID() != null)
                                        file.write(gdTrans.getSecondaryID());
                                    else
                                        file.write(gdTrans.getPrimaryID());
                                    file.write(";" + gdTrans.getCreationDate().toString() + ";" + customer.getNumber() + ";");
                                    file.write("\r\n");
                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;
                                    break;

                                default:
                                    String msg = new StringBuilder().append("\t").append(res.getString("Transaction_not")).append(" ").append(" - transaction type : ").append(gdTrans.getGdTransactionType()).append(".").append(res.getString("Line_not_exported")).toString();
                                    int priority = 5;
                                    log.addMessageLinePlusNewLine(msg, priority);
                                    gdTrans.setStatus(new Status(AppServer.getInstance().getStatusID("GD", "60", session.getLocale())));
                                    break;
                                }
                                // This runs for every row that reaches the end of the switch,
                                // including unknown types, which get status 60 here. Rows that
                                // leave the loop through continue are never stored, so they keep
                                // their status and are picked up again by the next export.
                                try
                                {
                                    gdTrans.setExportDate(new Date(System.currentTimeMillis()));
                                    nrTransactionRead++;
                                    pdGDTransaction.store(gdTrans);
                                }
                                catch(Exception e)
                                {
                                    log.addMessageLinePlusNewLine(new StringBuilder().append(res.getString("msgErrorChangingStatus")).append(" : ").append(gdTrans).toString());
                                    nrErrors++;
                                }
                            }
                            log.addMessageLinePlusNewLine(new StringBuilder().append(">").append(nrTransactionRead).append(res.getString("msgTransactionRead")).append(nrTransExported).append(res.getString("transactions_exported")).append(" ").append(nrErrors).append(" ").append(res.getString("errors_encountered_")).toString());
                            log.addMessageLinePlusNewLine("");
                            log.addMessageLinePlusNewLine(new StringBuilder().append(res.getString("msgExport_files_for_customer")).append(" ").append(customer.getNumber()).append(" ").append(res.getString("msgcreated_succesfully_in")).append(" ").append(fileName).toString());
                            log.addMessageLinePlusNewLine("");
                            // Type 90 IDs are flagged in bulk only when the customer had at least
                            // one transaction to export.
                            if(gdNATransactions != null && gdNATransactions.size() != 0)
                                pdGDTransaction.setNAGDTransactionsExported(customer.getID(), gdNATransactions, 6);
                            cgd.setLastExport(new Date(System.currentTimeMillis()));
                            cgd.setNumberTransExported((int)nrTransExported);
                            // The error count stored on the customer record is the number of read
                            // transactions minus the exported ones, not nrErrors. Null entries,
                            // type 90 rows and unknown types are therefore counted as errors here.
                            // For example, 10 rows with 7 exported stores 3, even if only one line
                            // was logged as an error.
                            cgd.setNumberErrors((int)((long)transactions.size() - nrTransExported));
                            pdCustomerGarmentDispenser.store(cgd);
                            nrTransExportedAll += nrTransExported;
                            nrErrorsAll += nrErrors;
                        }
                        catch(ServerArchipelException sape)
                        {
                            ExceptionHandlerServer.handleWithLogOnly(sape, new StringBuilder().append(res.getString(" proxyPL_Message87")).append(ABSUtil.getPrintStackTrace(0, -1)).toString());
                            log.addMessageLinePlusNewLine(new StringBuilder().append(res.getString(" proxyPL_Message87")).append(" ").append(sape.getMessage()).toString());
                        }
                        catch(IOException e)
                        {
                            ExceptionHandlerServer.handleWithLogOnly(e, new StringBuilder().append(res.getString(" proxyPL_Message87")).append(ABSUtil.getPrintStackTrace(0, -1)).toString());
                            log.addMessageLinePlusNewLine(new StringBuilder().append(res.getString(" proxyPL_Message87")).append(" ").append(e.getMessage()).toString());
                        }
                        // Each customer's writer is closed after its batch. A customer with no
                        // transactions never reaches this, so the writer opened for it is left
                        // open.
                        if(file != null)
                            try
                            {
                              file.flush();
                              file.close();
                            }
                            catch(Exception e)
                            {
                                log.addMessageLinePlusNewLine(new StringBuilder().append(res.getString(" proxyPL_Message871")).append("...").append(" ").append(res.getString("proxyPL_Message200")).append(" ").append(fileName).append("\t").append(e.getMessage()).append("\r\n").append(res.getString("msgFailedExportGD")).toString());
                                // A failure to flush or close the file zeroes the run-wide export
                                // total. The transactions of this customer have already been given
                                // the exported status and stored, though.
                                nrTransExportedAll = 0L;
                                ExceptionHandlerServer.handle(e);
                            }
                    }
                }
            }
            // One commit covers every customer in the run. Any exception that reaches the outer
            // catch, such as a failed mkdirs, rolls back the status changes of all customers,
            // including files that were already written.
            Transaction.commit();
            return;
        }
        catch(Exception e)
        {
            Transaction.rollback();
            try
            {
                log.addMessageLinePlusNewLine(new StringBuilder().append(res.getString(" proxyPL_Message87")).append(" ").append(e.getMessage()).toString());
            }
            catch(ServerArchipelException ex)
            {
            }
            ExceptionHandlerServer.handle(e);
            return;
        }

    }

    private Session session = AppServer.getCurrentSession();
    private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;
    private IPDGarmentDispenser pdGarmentDispenser;
    private IPDGDTransaction pdGDTransaction;
    private IPDUniqueItem pdUniqueItem;
    private IPDProductSize pdProductSize;
    private IPDWearerFunction pdWearerFunction;
    private IPDRaggedItem pdRaggedItem;
    private IPDImage pdImage;

}
