package obvatia.bl.garment;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.garment.IPDGDTransaction;
import obvatia.dal.garment.IPDGarmentDispenser;
import obvatia.dal.garment.IPDStandardInventory;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerFunction;
import obvatia.dal.product.IPDProductSize;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each caller its own instance, which matters because the object keeps
 * per-run state such as interfaceType and the recordsUnimat buffer.
 */
@Service
@Scope ("prototype")
public class GarmentDispenserInterface implements MethodObject {
    // The session is taken when the instance is built, so locale and business unit come from the
    // session that created this object, not from later callers.
    private         Session                       session         = AppServer.getCurrentSession();
    private         IPDCustomer                   pdCustomer;
    private         IPDGarmentDispenser           pdGarmentDispenser;
    private         IPDGDTransaction              pdGDTransaction;
    private         IPDWearer                     pdWearer;
    private         IPDProductListPerCustomer     pdProductListPerCustomer;
    private         IPDProductSize                pdProductSize;
    private         IPDWearerFunction             pdWearerFunction;
    private         IPDStandardInventory          pdStandardInventory;
    ABSResourceBundle                    res;
    private         int                           interfaceType;
    // Unimat records pile up here across calls and are created lazily on first use; nothing in
    // this class clears them.
    private         ArrayList recordsUnimat= null;

    // Sets every matching dispenser transaction to status "30" of group "GD". A transaction
    // matches when it belongs to the customer, lies within the dispenser code bounds, was created
    // up to today and has status 10, 11 or 20.
    public void exportFlagAsSend(ProxyCallbackProgressListener proxyPL, long customerID, String minGDCode, String maxGDCode) throws ServerArchipelException
    {
        try
        {
            SelectionCriteria sc = null;
            sc = new SelectionCriteria();
            sc.addCondition("customer",                 1, customerID, 9);
            sc.addCondition("garmentDispenserCode",     4, minGDCode,  9);
            sc.addCondition("garmentDispenserCode",     5, maxGDCode,  9);
            // A java.sql.Date holding the current time is passed as the upper creation date limit.
            java.util.Date today = new Date(System.currentTimeMillis());
            sc.addCondition("creationDate",             5, today,   9);

            ArrayList possibleStatuses = new ArrayList();
            possibleStatuses.add("10");
            possibleStatuses.add("11");
            possibleStatuses.add("20");

            sc.addCondition("possibleStatuses", 1, possibleStatuses, 9);

            ArrayList gdTransaction = pdGDTransaction.getCollection(sc);
            Iterator it = gdTransaction.iterator();
            // The target status is looked up once, before the loop, and shared by all
            // transactions.
            Status statusExported = new Status(AppServer.getInstance().getStatusID("GD", "30", session.getLocale()));

            while (it.hasNext())
            {
                GDTransaction gdtransaction = (GDTransaction)it.next();
                gdtransaction.setStatus( statusExported );
                // A failed store is only reported, so the remaining transactions are still updated
                // and the run is not aborted.
                try
                {
                    pdGDTransaction.store(gdtransaction);
                }
                catch (Exception e)
                {
                    ExceptionHandlerServer.handle(e);
                }
            }

            // On success the progress listener gets a message, but endProcess is called only on
            // the failure path below.
            proxyPL.setMessage(res.getString("msgUpdateAsSent"));
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            proxyPL.setMessage(res.getString("proxyPL_Message87") + " " + e.getMessage());
            proxyPL.endProcess(session);
            // Any failure before or outside the per-row stores ends the progress process and
            // leaves the method with no exception thrown to the caller.
            return;
        }
    }


    // Writes the fixed-width master data file, one CRLF-terminated record per line, in this order:
    // 700 dispenser, 100 product, 300 size and 200 wearer function records. Interface types 3 and
    // 4 get none of these. Department and distribution point data follow only for type 2 with an
    // enhanced dispenser.
    public void exportFixedInfo(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile log, BufferedWriter file, long customerID, String minGDCode, String maxGDCode,
            java.sql.Date fromIssueDate, java.sql.Date toIssueDate, boolean exportGarments, CustomerGarmentDispenser cgd) throws IOException, ServerArchipelException {
        Customer customer = pdCustomer.getCustomerMinimalInfo(customerID);

        proxyPL.setMessage(res.getString("proxyPL_Message700"));
        log.addMessageLinePlusNewLine(res.getString("proxyPL_Message700"));
        long plantLanguageID = session.getCurrentBusinessUnit().getPlant().getLanguage().getID();

        if (interfaceType != 3 && interfaceType != 4) {
            proxyPL.setMessage("\t" + res.getString( "proxyPL_Message703"));
            ArrayList garmentDispensers = pdGarmentDispenser.getGarmentDispensersForInitialUpload(customerID, minGDCode, maxGDCode);
            if (garmentDispensers == null || garmentDispensers.size() == 0) {
                proxyPL.setMessage("\t" + res.getString( "proxyPL_Message701"));
                log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message701") );
            }
            proxyPL.setNoOfUnitsBar(garmentDispensers.size());
            Iterator it = garmentDispensers.iterator();
            while (it.hasNext()) {
                GarmentDispenser gd = (GarmentDispenser) it.next();
                proxyPL.setMessage("\t\t" + res.getString( "proxyPL_Message702") + " "  +gd.getDispenserNumber());
                log.addMessageLinePlusNewLine("\t\t" + res.getString( "proxyPL_Message702") + " "  +gd.getDispenserNumber() );
                // Record 700 is "700", the dispenser number padded to 2 and the customer number
                // padded to 12. For dispenser 5 and customer 4711 this gives "7005 " followed by
                // "4711" and eight spaces.
                file.write("700");
                String hlpStr = String.valueOf( gd.getDispenserNumber() );
                file.write(ABSUtil.rightPad(hlpStr, 2, ' '));
                hlpStr = String.valueOf( customer.getNumber() );
                // Customer numbers longer than 12 characters are logged and cut to the first 12,
                // so the record width stays fixed.
                if (hlpStr.length()>12) {
                    proxyPL.setMessage("\t\t" + res.getString(" proxyPL_Message120") + " " + res.getString( "proxyPL_Message712" ));
                    log.addMessageLinePlusNewLine("\t\t" + res.getString(" proxyPL_Message120") + " " + res.getString( "proxyPL_Message712" ));
                    hlpStr = hlpStr.substring(0,12);
                }
                file.write(ABSUtil.rightPad(hlpStr, 12, ' '));
                file.write("\r\n");
                proxyPL.incrementBar();
            }


            proxyPL.setMessage("\t" + res.getString( "proxyPL_Message704"));
            ArrayList products = pdProductListPerCustomer.getPLPCForInitialUpload(customerID, plantLanguageID);
            if (products == null || products.size() == 0) {
                proxyPL.setMessage("\t\t" + res.getString( "proxyPL_Message705"));
                log.addMessageLinePlusNewLine("\t\t" + res.getString( "proxyPL_Message705"));
            }
            proxyPL.setNoOfUnitsBar(products.size());
            Iterator it1 = products.iterator();
            while (it1.hasNext()) {
                Product p = (Product) it1.next();
                String prodDesc = "";
                // The long description wins when present and non-empty; otherwise the short one is
                // used. A null result becomes empty, and the text is cut to 30 characters to fit
                // the record.
                if (p.getLongDescription(session.getCurrentLanguage()) !=null
                        && p.getLongDescription(session.getCurrentLanguage()).getDescription() !=null
                        && !p.getLongDescription(session.getCurrentLanguage()).getDescription().equals("")) {
                    prodDesc = p.getLongDescription(session.getCurrentLanguage()).getDescription();
                } else {
                    prodDesc = p.getDescription(session.getCurrentLanguage()).getDescription();
                }
                if (prodDesc ==null)
                    prodDesc = "";
                if (prodDesc.length() > 30)
                    prodDesc = prodDesc.substring(0,30);
                proxyPL.setMessage("\t\t"+ res.getString( "Product") +" " + p.getCode() + " " + prodDesc);
                log.addMessageLinePlusNewLine("\t\t" + res.getString( "Product") + " " + p.getCode() + " " + prodDesc);
                // Record 100 is "100", the product code padded to 12 and the description padded to
                // 30, so 45 characters before CRLF.
                file.write("100");
                String hlpStr = p.getCode();
                file.write(ABSUtil.rightPad(hlpStr, 12, ' '));
                file.write(ABSUtil.rightPad(prodDesc, 30, ' '));
                file.write("\r\n");
                proxyPL.incrementBar();
            }

            // Second pass over the same products: all 100 records come before any 300 record.
            if (products != null && products.size() != 0) {
                proxyPL.setMessage("\t" + res.getString( "proxyPL_Message706"));
                proxyPL.setNoOfUnitsBar(products.size());
                it1 = products.iterator();
                while (it1.hasNext()) {
                    Product p = (Product) it1.next();
                    proxyPL.setMessage("\t\t" + res.getString( "Product" )+" " + p.getCode());
                    log.addMessageLinePlusNewLine("\t\t" + res.getString( "Product" )+" " + p.getCode());
                    long productID = p.getID();
                    ArrayList sizes = null;
                    // Special-size products export every size defined for the product. Other
                    // products export only the sizes on the customer's product list.
                    if (p.isSpecialSize())
                        sizes = pdProductSize.loadAll(productID);
                    else
                        sizes = pdProductListPerCustomer.getPLPCSizesForInitialUpload(customerID, productID);
                    if (sizes != null && sizes.size() != 0) {

                        Iterator iSize = sizes.iterator();
                        int sizeExported = 0;
                        while (iSize.hasNext()) {
                            SizeDefinition s = (SizeDefinition) iSize.next();
                            // The "*" size is never exported. The bar advances only for products
                            // that wrote at least one size, so it may stop short of the product
                            // count.
                            if (s.getCode().equals("*"))
                                continue;
                            proxyPL.setMessage("\t\t\t" + res.getString( "proxyPL_Message722") + " " + s.getCode());
                            log.addMessageLinePlusNewLine("\t\t\t" + res.getString( "proxyPL_Message722") + " " + s.getCode());
                            // Record 300 is "300", the product code padded to 12 and the size code
                            // padded to 12.
                            file.write("300");
                            String hlpStr = p.getCode();
                            file.write(ABSUtil.rightPad(hlpStr, 12, ' '));
                            hlpStr = s.getCode();
                            file.write(ABSUtil.rightPad(hlpStr, 12, ' '));
                            file.write("\r\n");
                            sizeExported ++;
                        }
                        if (sizeExported == 0) {
                            proxyPL.setMessage("\t\t\t" + res.getString( "proxyPL_Message707"));
                            log.addMessageLinePlusNewLine("\t\t\t" + res.getString( "proxyPL_Message707"));
                        } else {
                            proxyPL.incrementBar();
                        }
                    } else {
                        proxyPL.setMessage("\t\t\t" + res.getString( "proxyPL_Message707"));
                        log.addMessageLinePlusNewLine("\t\t\t" + res.getString( "proxyPL_Message707"));
                    }
                }
            }
        } //if (interfaceType != 3 && interfaceType != 4)
        if (interfaceType != 3 && interfaceType != 4) {

            proxyPL.setMessage("\t" + res.getString( "proxyPL_Message708"));
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("customer_id", 1, customerID, 9);
            ArrayList wearerFunctions = pdWearerFunction.getCollection(sc);
            if (wearerFunctions == null || wearerFunctions.size() == 0) {
                proxyPL.setMessage("\t\t" + res.getString( "proxyPL_Message709"));
                log.addMessageLinePlusNewLine("\t\t" + res.getString( "proxyPL_Message709"));
            } else {
                proxyPL.setNoOfUnitsBar(wearerFunctions.size());
                Iterator it3 = wearerFunctions.iterator();
                while (it3.hasNext()) {
                    WearerFunction wf = (WearerFunction) it3.next();

                    proxyPL.setMessage("\t\t" + res.getString( "proxyPL_Message710") + " "+ wf.getCode() + " " + wf.getDescription() );
                    log.addMessageLinePlusNewLine("\t\t" + res.getString( "proxyPL_Message710") + " "+ wf.getCode() + " " + wf.getDescription() );
                    ArrayList stdInv = pdStandardInventory.getStdInventoriesForInitialUpload(wf.getID());
                    // A function without standard inventory is still written once, with a blank
                    // 12-character product field and credit "00", so every function shows up in
                    // the file.
                    if (stdInv == null || stdInv.size() == 0) {
                        file.write("200");
                        String hlpStr = "";
                        // A non-empty export dispenser code takes precedence over the function's
                        // own code; either is padded to 6.
                        if (wf.getExportGDCode() != null && !wf.getExportGDCode().equals(""))
                            hlpStr = wf.getExportGDCode();
                        else
                            hlpStr = wf.getCode();
                        file.write(ABSUtil.rightPad(hlpStr, 6, ' '));

                        hlpStr = wf.getDescription();
                        file.write(ABSUtil.rightPad(hlpStr, 30, ' '));

                        hlpStr = "0";
                        // A constant "0" sits between the description and the product code in
                        // every 200 record.
                        file.write(hlpStr);

                        hlpStr = "";
                        file.write(ABSUtil.rightPad(hlpStr, 12, ' '));

                        hlpStr = "0";
                        file.write(ABSUtil.LeftPad(hlpStr, 2, '0'));
                        file.write("\r\n");
                    } else {
                        Iterator it4 = stdInv.iterator();
                        while (it4.hasNext()) {
                            StandardInventory sy = (StandardInventory) it4.next();
                            file.write("200");
                            String hlpStr = "";
                            if (wf.getExportGDCode() != null && !wf.getExportGDCode().equals(""))
                                hlpStr = wf.getExportGDCode();
                            else
                                hlpStr = wf.getCode();
                            file.write(ABSUtil.rightPad(hlpStr, 6, ' '));

                            hlpStr = wf.getDescription();
                            file.write(ABSUtil.rightPad(hlpStr, 30, ' '));

                            hlpStr = "0";
                            file.write(hlpStr);

                            // Here only a null legacy code falls back to the product code, so an
                            // empty legacy code is written as blanks.
                            hlpStr = sy.getProduct().getLegacyProductCode() == null? sy.getProduct().getCode():sy.getProduct().getLegacyProductCode();
                            file.write(ABSUtil.rightPad(hlpStr, 12, ' '));
                            hlpStr = String.valueOf(sy.getDispenseCredit());
                            // The dispense credit is left-padded with zeros to 2 digits, so a
                            // credit of 3 becomes "03".
                            file.write(ABSUtil.LeftPad(hlpStr, 2, '0'));
                            file.write("\r\n");
                        }
                    }
                    proxyPL.incrementBar();

                }
            }
        }

        if (interfaceType == 2 && cgd != null && cgd.isEnhanced()){
            exportDepartmentData(log, customer, file);
            exportDistributionPointData(log, customer, file);
        }

    }

    // Builds Unimat lines into recordsUnimat instead of writing to the file. Each exported wearer
    // function adds one wearer-function line, plus one product line per standard inventory entry.
    private void exportProductPerWearerFunctionUnimat(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile log, BufferedWriter file, long customerID) throws IOException, ServerArchipelException {

        if( recordsUnimat==null ) {
            recordsUnimat= new ArrayList();
        }

        proxyPL.setMessage("\t" + res.getString( "proxyPL_Message708"));
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("customer_id", 1, customerID, 9);

        Customer cust=null;
        // If the customer lookup fails, the error is handled and cust stays null for the record
        // builders below.
        try {
            cust=pdCustomer.getCustomerMinimalInfo(customerID);
        } catch(Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }

        ArrayList wearerFunctions = pdWearerFunction.getCollection(sc);
        if (wearerFunctions == null || wearerFunctions.size() == 0) {
            proxyPL.setMessage("\t\t" + res.getString( "proxyPL_Message709"));
            log.addMessageLinePlusNewLine("\t\t" + res.getString( "proxyPL_Message709") );
        } else {
            proxyPL.setNoOfUnitsBar(wearerFunctions.size());
            Iterator it3 = wearerFunctions.iterator();
            while (it3.hasNext()) {
                WearerFunction wf = (WearerFunction) it3.next();

                proxyPL.setMessage("\t\t" + res.getString( "proxyPL_Message710") + " "+ wf.getCode() + " " + wf.getDescription() );
                log.addMessageLinePlusNewLine("\t\t" + res.getString( "proxyPL_Message710") + " "+ wf.getCode() + " " + wf.getDescription() );

               long wearerNr=0L;
               long wearerID=-1;

                // Only functions with a pool dummy wearer can be exported; the others are logged
                // and skipped, but they still advance the bar.
                if (wf.getDummyForPoolWearer()!=null)
                {
                    wearerNr=wf.getDummyForPoolWearer().getWearerNumber();
                    wearerID=wf.getDummyForPoolWearer().getID();

                    // The dummy wearer's first dispenser code is preferred; when it is missing or
                    // empty, the customer's first dispenser code is used instead.
                    String garmCode=pdGarmentDispenser.getFirstGarmentDispenserCodeFromWearer(wearerID);
                    if (garmCode==null || garmCode.equals(""))
                        garmCode=pdGarmentDispenser.getFirstGarmentDispenserCode(customerID, false);

                    // Non-numeric dispenser codes skip the whole function, its inventory lines
                    // included, after logging it.
                    if (!ABSUtil.containsJustDigits(garmCode)) {
                        log.addMessageLinePlusNewLine("\t"+res.getString("GarmentDisp_NotNumeric1")+" "+garmCode+" "+res.getString("GarmentDisp_NotNumeric2"));
                        proxyPL.incrementBar();
                    } else {
                        String hlpStr;
                        Wearer wearer=new Wearer();
                        if (wf.getDummyForPoolWearer()!=null)
                        {
                            wearer=wf.getDummyForPoolWearer();
                            try {
                                // A failed info load is only logged; the export goes on with the
                                // wearer object as it stands.
                                pdWearer.loadInfo( wearer);
                            }
                            catch (Exception ex)
                            {
                                log.addMessageLinePlusNewLine("\t"+res.getString("msgErrorWhenLoadWearerInfo")+ " "+wf.getDummyForPoolWearer().getWearerNumber() );
                                ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
                            }
                        }
                       // The function key is the export dispenser code if non-empty, else the
                       // function code, else an empty string. The same rule is used for the
                       // product lines below, so the two kinds of lines match.
                       hlpStr= getAddWearerFunction(wearerNr,wearer,garmCode,(wf.getExportGDCode() != null && !wf.getExportGDCode().isEmpty() ? wf.getExportGDCode():(wf.getCode() !=null && !wf.getCode().isEmpty() ? wf.getCode() : "")),cust,-1,log);
                       recordsUnimat.add(hlpStr);

                        ArrayList stdInv = pdStandardInventory.getStdInventoriesForInitialUpload(wf.getID());
                        if (stdInv != null && stdInv.size()>0)
                        {
                            Iterator it4=stdInv.iterator();
                            while (it4.hasNext())
                            {
                                StandardInventory sy = (StandardInventory)it4.next();
                                String prodcode=(sy.getProduct().getLegacyProductCode() == null? sy.getProduct().getCode():sy.getProduct().getLegacyProductCode());
                                // Unlike the 200 record, an empty legacy code also falls back to
                                // the product code here.
                                if (sy.getProduct().getLegacyProductCode() != null && !sy.getProduct().getLegacyProductCode().equals(""))
                                    prodcode=sy.getProduct().getLegacyProductCode();
                                else
                                    prodcode=sy.getProduct().getCode();

                                hlpStr= getAddProductWearerFunction((wf.getExportGDCode() != null && !wf.getExportGDCode().isEmpty() ? wf.getExportGDCode():(wf.getCode() !=null && !wf.getCode().isEmpty() ? wf.getCode() : "")),prodcode,garmCode,-1,log);
                                recordsUnimat.add(hlpStr);
                            }
                        }
                        proxyPL.incrementBar();
                    }
                }
                else
                {
                    log.addMessageLinePlusNewLine("\t"+res.getString("WearerFunctionCode")+" "+ wf.getCode() + " " + res.getString("msgErrorDummyWearer"));
                    proxyPL.incrementBar();
                }
            }
        }

    }

}
