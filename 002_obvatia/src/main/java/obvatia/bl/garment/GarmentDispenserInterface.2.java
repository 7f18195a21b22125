package obvatia.bl.garment;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.ProductSize;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.garment.IPDCustomerGarmentDispenser;
import obvatia.dal.garment.IPDGarmentDispenser;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerFunction;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeType;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class GarmentDispenserInterface implements MethodObject {

    /**
     * Captured when the bean is created, so the export runs under the business unit, plant and
     * language of the session that created it, not under whatever session is current later.
     */
    private Session session = AppServer.getCurrentSession();

    private IPDCustomer pdCustomer;
    private IPDWearerEmployment pdWearerEmployment;
    private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;
    private IPDGarmentDispenser pdGarmentDispenser;
    private IPDUniqueItem pdUniqueItem;
    private IPDWearer pdWearer;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDProductSize pdProductSize;
    private IPDWearerFunction pdWearerFunction;
    private IPDDepartment pdDepartment;
    private IPDSizeType pdSizeType;

    ABSResourceBundle res;
    String dirPath = null;

    /**
     * Each export section is switched on by its flag; minGDCode/maxGDCode and the issue dates only
     * narrow the queries handed to the data layer. On any failure the error is handled and
     * reported to progress and log, and nothing is thrown to the caller.
     */
    public void exportInitialABSStandardOrWKNCData(CallbackObject progress,
                                                   long customerID,
                                                   String minGDCode,
                                                   String maxGDCode,
                                                   java.sql.Date fromIssueDate,
                                                   java.sql.Date toIssueDate,
                                                   boolean exportWearers,
                                                   boolean exportGarments,
                                                   boolean exportFixedInfo,
                                                   boolean includeAssignedGarments)
            throws ServerArchipelException {

        String path = "";
        long absLogProcessJobID = -1;
        int systemSettingLogDestination = 1;
        ScheduledProcessLogFile log = null;
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
        BufferedWriter file = null;
        boolean exportSecondary = false;
        // The same charset is used to write the file and to read it back for the emptiness check,
        // so both sides agree on the bytes.
        Charset asciiCharset = getAsciiCharset();
        try {
            Customer customer = pdCustomer.getCustomerMinimalInfo(customerID);
            // The log is created before any setting is read, so the early returns below can still
            // write their message to it; the finally block closes it on every path.
            log = new ScheduledProcessLogFile("InitialUpload_ExportFixedInfo_Customer" + customer.getNumber(), ABSUtil.getTimestampToString(new java.sql.Timestamp((System.currentTimeMillis()))), absLogProcessJobID, systemSettingLogDestination, dirPath);

            proxyPL.startProcess();
            CustomerGarmentDispenser cgd = new CustomerGarmentDispenser(customer.getID());
            pdCustomerGarmentDispenser.loadInfo(cgd);
            try {
                path = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "PATHFORTRANSFERGDINFO");
            } catch (Exception e) {
                proxyPL.setMessage(res.getString(" proxyPL_Message6") + " " + "PATHFORTRANSFERGDINFO" + " " + res.getString("msgnot_defined_"));
                log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message6") + " " + "PATHFORTRANSFERGDINFO" + " " + res.getString("msgnot_defined_"));
                // endProcess is also called again by the finally block, so on this path it runs
                // twice.
                proxyPL.endProcess(this.session);
                ExceptionHandlerServer.handle(e);
                return;
            }

            // A failure reading EXPORTSECONDARYIDCODE returns without a progress or log message.
            // The finally block still ends progress and log.
            try {
                exportSecondary = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTSECONDARYIDCODE");
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
                return;
            }
            // Target folder is <PATHFORTRANSFERGDINFO>/<customer number>/DOWNLOAD, created with
            // all parents when missing.
            path += File.separatorChar + customer.getNumber();
            path += File.separatorChar + "DOWNLOAD";
            File dir = new File(path);
            boolean folderCreated = false;
            if (!dir.isDirectory()) {
                folderCreated = dir.mkdirs();
                if (!folderCreated) {
                    throw new Exception("Failed to create file!");
                }
            }
            path = dir.getPath();
            Calendar cal = Calendar.getInstance();
            // Each part is run through fill2chars, giving a timestamp such as 202403051407 for 5
            // March 2024 14:07. Two runs within the same minute produce the same name for the same
            // customer.
            String nameDate = ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.YEAR)))
                    + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MONTH) + 1))
                    + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)))
                    + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)))
                    + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE)));
            String fileName = path + File.separatorChar + "INIT_" + nameDate + "_" + customer.getNumber() + ".csv";

            try {
                file = new BufferedWriter(new FileEncodingWriter(fileName, asciiCharset));
            } catch (Exception ex) {
                proxyPL.setMessage(res.getString("proxyPL_Message301") + " " + fileName + " " + ex.getMessage());
                log.addMessageLinePlusNewLine(res.getString("proxyPL_Message301") + " " + fileName + " " + ex.getMessage());
                proxyPL.endProcess(this.session);
                ExceptionHandlerServer.handle(ex);
                return;
            }
            // Four units, one per section: fixed info, wearers, non-pool garments, pool garments.
            // Every section increments the bar once whether it runs or not, so the bar always
            // reaches 4.
            proxyPL.setNoOfUnitsBar(4);

            if (exportFixedInfo) {
                proxyPL.setMessage(res.getString("proxyPL_Message700"));
                log.addMessageLinePlusNewLine(res.getString("proxyPL_Message700"));

                ArrayList plpclist = pdProductListPerCustomer.getPLPCForGDABSStandardInitialUpload(customer.getID());
                if (plpclist.size() > 0) {
                    java.util.Iterator it = plpclist.iterator();
                    while (it.hasNext()) {
                        long plpcID = ((Long) it.next()).longValue();
                        ProductListPerCustomer plpc = new ProductListPerCustomer(plpcID);
                        pdProductListPerCustomer.load(plpc);
                        String sizeType = null;
                        sizeType = pdSizeType.getSizeTypeCodeForProduct(plpc.getProduct().getID());
                        // Record 10: product line per product list entry. The image code field is
                        // left empty when the product has no image; the line always ends with a
                        // trailing separator before CRLF.
                        file.write("10;0;" + customer.getNumber() + ";" + plpc.getProduct().getCode() + ";" + plpc.getProduct().getDescription(session.getCurrentLanguage()) + ";" + sizeType + ";");
                        if (plpc.getProduct().getImage() != null)
                            file.write(plpc.getProduct().getImage().getCode() + "");
                        file.write("\r\n");

                        ArrayList productSizes;
                        // A size definition code of "*" means all sizes of the product. One record
                        // 12 is written for each size, each with its own sequence number.
                        if (plpc.getSizeDefinition().getCode().equals("*")) {
                            productSizes = pdProductSize.getAllProductSizes(plpc.getProduct().getID());
                            if (productSizes != null && productSizes.size() > 0) {
                                java.util.Iterator iterator = productSizes.iterator();
                                while (iterator.hasNext()) {
                                    ProductSize ps = (ProductSize) iterator.next();
                                    int sequenceNumber = pdProductSize.getSequenceNumberForProductSizeWC(plpc.getProduct().getCode(), ps.getCode());
                                    file.write("12;0;" + ps.getProduct().getCode() + ";" + ps.getCode() + ";" + String.valueOf(sequenceNumber) + ";");
                                    // Interface type 6 adds the customer number as an extra
                                    // trailing field on record 12 and enables the record 20 wearer
                                    // functions below.
                                    if (cgd.getInterfaceI() == 6)
                                        file.write(String.valueOf(customer.getNumber()));
                                    file.write("\r\n");
                                }
                            }
                        } else {
                            // For a specific size definition, only one record 12 is written. Its
                            // product and size fields come from the first two list elements, so
                            // this branch relies on that list's layout, not on ProductSize
                            // objects.
                            productSizes = pdProductSize.getProductSizeForSizeDefinition(plpc.getProduct().getID(), plpc.getSizeDefinition().getID());
                            if (productSizes != null && productSizes.size() > 0) {
                                int sequenceNumber = pdProductSize.getSequenceNumberForProductSizeWC(plpc.getProduct().getCode(), plpc.getSizeDefinition().getCode());
                                file.write("12;0;" + productSizes.get(0) + ";" + productSizes.get(1) + ";" + String.valueOf(sequenceNumber) + ";");
                                if (cgd.getInterfaceI() == 6)
                                    file.write(String.valueOf(customer.getNumber()));
                                file.write("\r\n");
                            }
                        }
                    }
                } else {
                    proxyPL.setMessage("\t" + res.getString("proxyPL_Message701"));
                    log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message701"));
                }
                // The proxyPL_Message701 notice for no wearer functions is the same message used
                // for an empty product list above.
                if (cgd.getInterfaceI() == 6) {
                    ArrayList wFunctions = pdWearerFunction.getWearerFunctionsForWNCInitialExport(customerID);
                    if (wFunctions != null && wFunctions.size() > 0) {
                        java.util.Iterator iter = wFunctions.iterator();
                        while (iter.hasNext()) {
                            WearerFunction wf = (WearerFunction) iter.next();
                            file.write("20;0;" + customer.getNumber() + ";" + wf.getCode() + ";" + wf.getDescription() + ";" + wf.getExportGDCode() + ";" + wf.getDefaultDispenseCredit() + ";" + "\r\n");
                        }
                    } else {
                        proxyPL.setMessage("\t" + res.getString("proxyPL_Message701"));
                        log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message701"));
                    }
                }
                proxyPL.incrementBar();
            } else {
                proxyPL.incrementBar();
            }

            if (exportWearers) {
                proxyPL.setMessage(res.getString(" proxyPL_Message97"));
                log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message97"));

                ArrayList welist = pdWearerEmployment.getWEForABSStandardInitialUpload(customer.getID(), minGDCode, maxGDCode);
                // welist holds IDs, not objects. Each employment and its wearer is loaded
                // separately, one database round trip per wearer.
                if (welist.size() > 0) {
                    java.util.Iterator it = welist.iterator();
                    while (it.hasNext()) {
                        long weID = ((Long) it.next()).longValue();
                        WearerEmployment we = new WearerEmployment(weID);
                        pdWearerEmployment.load(we);
                        Wearer w = new Wearer(we.getWearer().getID());
                        pdWearer.load(w);
                        file.write("30;0;" + customer.getNumber() + ";" + w.getWearerNumber() + ";" + w.getFullName() + ";" + we.getGarmentDispenser().getCode() + ";");
                        // Any sex value other than 'M', including an unset one, is exported as 1.
                        if (we.getWearer().getSex() == 'M')
                            file.write("0;");
                        else
                            file.write("1;");
                        // Fixed 0 field between sex and card number.
                        file.write("0;");
                        if (we.getCardNumber() != null)
                            file.write(we.getCardNumber());
                        file.write(";");
                        if (w.getFirstName() != null)
                            file.write(w.getFirstName() + "");
                        file.write(";");
                        if (we.getDistributionPoint().getDepartment() != null)
                            file.write(we.getDistributionPoint().getDepartment().getNumber() + "");
                        file.write(";");
                        // The department is loaded through the distribution point without the null
                        // check used two lines above, so an employment without a department ends
                        // this export through the outer catch.
                        Department d = new Department(we.getDistributionPoint().getDepartment().getID());
                        pdDepartment.load(d);
                        if (d.getCostCenter().getCode() != null)
                            file.write(d.getCostCenter().getCode() + "");
                        file.write(";");
                        // Dates equal to or beyond the system's maximum date mean open-ended and
                        // are written as an empty field. The same applies to the inactive date
                        // below.
                        if (w.getDateActive() != null && ABSUtil.compareSQLDates(w.getDateActive(), ABSUtil.getABSMaxDate()) < 0)
                            file.write(w.getDateActive() + "");
                        file.write(";");
                        if (w.getDateInactive() != null && ABSUtil.compareSQLDates(w.getDateInactive(), ABSUtil.getABSMaxDate()) < 0)
                            file.write(w.getDateInactive() + "");
                        file.write(";");
                        // A credit of zero or less is written as an empty field, not 0.
                        if (we.getDispenseCredit() > 0)
                            file.write(we.getDispenseCredit() + "");
                        file.write(";");
                        if (we.getWearerFunction() != null)
                            file.write(we.getWearerFunction().getCode() + "");
                        file.write(";");
                        file.write("\r\n");
                    }
                } else {
                    proxyPL.setMessage("\t" + res.getString(" proxyPL_Message98"));
                    log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message98"));
                }
                proxyPL.incrementBar();
            } else {
                proxyPL.incrementBar();
            }

            // A customer linked to a related pool dispenser gets its garments from the pool query
            // below instead of the non-pool query. With exportGarments set, exactly one of the two
            // garment sections writes lines.
            boolean isCustomerRelated = pdCustomerGarmentDispenser.isRelatedPoolCustomerGarmentDispenser(customerID);
            if (exportGarments && !isCustomerRelated) {
                proxyPL.setMessage(res.getString(" proxyPL_Message88"));
                log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message88"));

                ArrayList garments = pdWearerEmployment.getGarmentsInCirculationForABSStandardInitExport(customerID, minGDCode, maxGDCode, fromIssueDate, toIssueDate, includeAssignedGarments);
                if (garments == null || garments.size() == 0) {
                    proxyPL.setMessage("\t" + res.getString(" proxyPL_Message89"));
                    log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message89"));
                }
                else {
                    java.util.Iterator it = garments.iterator();
                    while (it.hasNext()) {
                        UniqueItemNonPool uinp = (UniqueItemNonPool) it.next();
                        WearerEmployment we = uinp.getWearerEmployment();
                        boolean bUseSecondayID = false;
                        if (we.getGarmentDispenser() != null)
                            bUseSecondayID = we.getGarmentDispenser().isUseSecondaryID();
                        // The global EXPORTSECONDARYIDCODE setting forces secondary IDs even when
                        // the employment's dispenser does not ask for them.
                        bUseSecondayID = bUseSecondayID || exportSecondary;
                        // When secondary IDs are required, garments without one are skipped
                        // entirely rather than exported under their primary ID.
                        if(bUseSecondayID && uinp.getSecondaryID() == null)
                            continue;
                            file.write("50;0;");
                        if (bUseSecondayID)
                            file.write(uinp.getSecondaryID());
                        else
                            file.write(uinp.getPrimaryID());
                        file.write(";");
                        // Second ID field: the secondary ID when the first field held the primary.
                        // When the first field held the secondary because of the global setting,
                        // the primary goes here. Otherwise the field is left empty.
                        if (uinp.getSecondaryID() != null && !uinp.getSecondaryID().isEmpty() && !bUseSecondayID)
                            file.write(uinp.getSecondaryID());
                        else if (exportSecondary)
                            file.write(uinp.getPrimaryID());
                        file.write(";");
                        // Garments of a pool dummy wearer count as pool items, and their wearer
                        // number field is left empty below.
                        if (uinp.getPoolItem() == 1 || uinp.getWearerEmployment().getWearer().isDummyForPool())
                            file.write("1");
                        else
                            file.write("0");
                        file.write(";");
                        file.write(uinp.getProduct().getCode() + ";" + uinp.getSizeDefinition().getCode() + ";" + customer.getNumber() + ";");
                        if (uinp.getWearerEmployment().getWearer().getWearerNumber() > 0 && !uinp.getWearerEmployment().getWearer().isDummyForPool())
                            file.write(Long.toString(uinp.getWearerEmployment().getWearer().getWearerNumber()));
                        file.write(";");
                        file.write(uinp.getWearerEmployment().getGarmentDispenser().getCode() + ";");
                        // Ownership flag is inverted: 0 means customer owned, 1 means not.
                        if (uinp.isCustomerOwned())
                            file.write("0;");
                        else
                            file.write("1;");
                        if (uinp.getUniqueItemFixedInfo().getLastIssueDate() != null)
                            file.write(uinp.getUniqueItemFixedInfo().getLastIssueDate() + "");
                        file.write(";");
                        // Only negative wash totals are left empty; zero is written as 0.
                        if (uinp.getWashesTotal() >= 0)
                            file.write(uinp.getWashesTotal() + "");
                        file.write(";");
                        file.write("\r\n");
                    }
                    }
                proxyPL.incrementBar();
            } else {
                proxyPL.incrementBar();
            }

            if (exportGarments && isCustomerRelated) {
                proxyPL.setMessage(res.getString(" proxyPL_Message88"));
                log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message88"));


                ArrayList uiIDs = pdWearerEmployment.getPoolItemForExportGarments(customerID, minGDCode, maxGDCode, fromIssueDate, toIssueDate);
                GarmentDispenser gd = pdGarmentDispenser.getGarmentDispenserForCustomerPool(customerID);
                // For pool items, only the customer's pool dispenser decides the secondary ID
                // choice. The EXPORTSECONDARYIDCODE setting is not consulted here.
                boolean bUseSecondayID = gd != null && gd.isUseSecondaryID();
                if (uiIDs == null || uiIDs.size() == 0) {
                    proxyPL.setMessage("\t" + res.getString(" proxyPL_Message89"));
                    log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message89"));
                }
                else {
                    java.util.Iterator it = uiIDs.iterator();
                while (it.hasNext()) {
                    long uniqueItemID = ((Long) it.next()).longValue();
                    UniqueItemPool uniqueItemPool = new UniqueItemPool(uniqueItemID);
                    pdUniqueItem.load(uniqueItemPool);
                        // The secondary ID is loaded in a separate call. Without it,
                        // getSecondaryID would not be filled for the skip check and the ID fields.
                        pdUniqueItem.loadSecondaryIDInfo(uniqueItemPool);
                    if(bUseSecondayID && uniqueItemPool.getSecondaryID() == null)
                        continue;
                        file.write("50;0;");
                    if (bUseSecondayID) {
                        file.write(uniqueItemPool.getSecondaryID());
                    }
                    else {
                        file.write(uniqueItemPool.getPrimaryID());
                        }
                        file.write(";");
                    // Unlike the non-pool record, this second ID field never carries the primary
                    // ID.
                    if (uniqueItemPool.getSecondaryID() == null || uniqueItemPool.getSecondaryID().equals(""))
                        file.write("");
                    else if (!bUseSecondayID)
                            file.write(uniqueItemPool.getSecondaryID());
                    file.write(";");
                    if (uniqueItemPool.getPoolItem() == 1)
                            file.write("1");
                        else
                            file.write("0");
                        file.write(";");
                    file.write(uniqueItemPool.getProduct().getCode() + ";" + uniqueItemPool.getSizeDefinition().getCode() + ";" + customer.getNumber() + ";");
                    // A positive distribution point number is written with its own separator,
                    // followed by the unconditional one on the next line. So such lines get one
                    // more field than lines without a number.
                    if (uniqueItemPool.getDistributionPoint().getDistributionPointNumber() > 0)
                        file.write(uniqueItemPool.getDistributionPoint().getDistributionPointNumber() + ";");
                    file.write(";");
                        if (uniqueItemPool.isCustomerOwned())
                        file.write("0;");
                    else
                        file.write("1;");
                    if (uniqueItemPool.getUniqueItemFixedInfo().getLastIssueDate() != null)
                        file.write(uniqueItemPool.getUniqueItemFixedInfo().getLastIssueDate() + "");
                    file.write(";");
                    if (uniqueItemPool.getWashesTotal() >= 0)
                        file.write(uniqueItemPool.getWashesTotal() + "");
                    file.write(";");
                    file.write("\r\n");
                    }
                }
                proxyPL.incrementBar();
            } else {
                proxyPL.incrementBar();
            }
            // The writer must be flushed and closed before the file is reopened for reading;
            // otherwise buffered lines would not yet be on disk.
            if (file != null) {
                try {
                    file.flush();
                    file.close();
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
            }
            FileInputStream fis = new FileInputStream(fileName);
            BufferedReader bf = new BufferedReader(new InputStreamReader(fis, asciiCharset));

            // an export without any lines is removed again
            if (bf.readLine() == null) {
                // The reader is closed before delete, because an open handle can prevent deletion
                // on some platforms. The later close then runs on an already closed reader.
                File renamedFile = new File(fileName);
                boolean removedFile = false;
                if (renamedFile.exists()) {
                    if (bf != null) {
                        try {
                            bf.close();
                        } catch (Exception e) {
                            ExceptionHandlerServer.handleWithLogOnly(e, "");
                        }
                    }
                    removedFile = renamedFile.delete();
                    if (!removedFile) {
                        // Thrown into the outer catch, which reports it as an export failure.
                        throw new Exception("Error deleting file!");
                    }
                }
            } else {
                proxyPL.setMessage(res.getString("msgExport_Fixed_Info") + " " + customer.getNumber() + " " + res.getString("msgsuccesfully_created_in") + " " + fileName);
                log.addMessageLinePlusNewLine(res.getString("msgExport_Fixed_Info") + " " + customer.getNumber() + " " + res.getString("msgsuccesfully_created_in") + " " + fileName);
            }
            if (bf != null) {
                try {
                    bf.close();
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
            }

        } catch (ProcessCancelledException e) {
        } catch (Exception e) {
            // Progress is ended here and again in the finally block. The log message is best
            // effort, so a failure to write it is ignored.
            ExceptionHandlerServer.handle(e);
            proxyPL.setMessage( res.getString(" proxyPL_Message87") + " " + e.getMessage());
            proxyPL.endProcess(this.session);
            try {
                log.addMessageLinePlusNewLine( res.getString(" proxyPL_Message87") + " " + e.getMessage());
            } catch (ServerArchipelException e1) {
            }
            return;
        }
        finally {
            proxyPL.endProcess(this.session);
            if (log != null) {
                try {
                    log.end();
                } catch (ServerArchipelException e) {
                }
            }
        }
	}
}
