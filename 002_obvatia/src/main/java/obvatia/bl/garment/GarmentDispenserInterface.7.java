package obvatia.bl.garment;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value="prototype")
public class GarmentDispenserInterface implements MethodObject {
    
    
    private Session session = AppServer.getCurrentSession();
    private IPDCustomer pdCustomer;
    private IPDWearerEmployment pdWearerEmployment;
    ABSResourceBundle res;
    
    private Plant processPlant = null;
    private int interfaceType;
    
    private ArrayList prodCodeIssue = null; 
    private ArrayList recordsUnimat = null;
    
    public void exportGarmentsKR(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile log, BufferedWriter file, long customerID, String minGDCode, String maxGDCode
                               , Date fromIssueDate, Date toIssueDate, boolean includeAssigned, CustomerGarmentDispenser cgd) throws IOException, ServerArchipelException {
    
    
        // The customer is loaded here and again as cust below; this call is not guarded, so a
        // failure here aborts the export, while the later one is only logged.
        Customer customer = pdCustomer.getCustomerMinimalInfo(customerID);    
        proxyPL.setMessage(res.getString(" proxyPL_Message88"));
        log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message88"));
        prodCodeIssue = new ArrayList();
    
    
        // A missing EXPORTSECONDARYIDCODE setting stops the export before any garment is read or
        // written.
        boolean exportSecondary = false;
        try {
            exportSecondary = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTSECONDARYIDCODE");
        } catch (Exception e) {
            proxyPL.setMessage(res.getString(" proxyPL_Message6")+" "+ "EXPORTSECONDARYIDCODE"+" "+res.getString("msgnot_defined_"));
            log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message6")+" "+ "EXPORTSECONDARYIDCODE"+" "+res.getString("msgnot_defined_"));
            ExceptionHandlerServer.handle(e);
            return;
        }
    
        ArrayList garments = pdWearerEmployment.getGarmentsInCirculation(customerID, minGDCode, maxGDCode, fromIssueDate, toIssueDate, includeAssigned);
    
    
        // No garments means nothing is written and no commit happens.
        if (garments == null || garments.size() == 0) {
            proxyPL.setMessage("\t"+res.getString(" proxyPL_Message89"));
            log.addMessageLinePlusNewLine("\t"+res.getString(" proxyPL_Message89"));
            return;
        }
    
        // recordsUnimat is created lazily and not cleared, so records from earlier calls on this
        // instance remain in it.
        if(this.recordsUnimat == null){
            this.recordsUnimat = new ArrayList();
        }
    
        Customer cust = null;
        try {
            cust = pdCustomer.getCustomerMinimalInfo(customerID);
        }catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }  
    
        proxyPL.setNoOfUnitsBar(garments.size());
        Iterator it = garments.iterator();
        long prevWearer = -1;
        String prdCode = "";
        String sizeCode = "";
        while (it.hasNext()) {
            UniqueItemNonPool ui = (UniqueItemNonPool)it.next();
            // Consecutive garments of the same wearer log the wearer header only once; this relies
            // on the list arriving grouped by wearer, otherwise the header repeats for each change
            // of wearer.
            if (prevWearer != ui.getWearerEmployment().getWearer().getWearerNumber()) {
                proxyPL.setMessage("\t"+res.getString(" proxyPL_Message71")+" "+ui.getWearerEmployment().getWearer().getWearerNumber());
                log.addMessageLinePlusNewLine("\t"+res.getString(" proxyPL_Message71")+" "+ui.getWearerEmployment().getWearer().getWearerNumber());
                prevWearer = ui.getWearerEmployment().getWearer().getWearerNumber();
            }        
            // When secondary IDs are exported, a garment without one is skipped entirely but still
            // advances the progress bar, so the bar total stays equal to the garment count.
            if (exportSecondary && (ui.getSecondaryID() == null || ui.getSecondaryID().equals(""))) {
                proxyPL.setMessage("\t"+res.getString(" proxyPL_Message92")+" "+ui.getPrimaryID()+"."+res.getString("Line_not_exported"));
                log.addMessageLinePlusNewLine("\t"+res.getString(" proxyPL_Message92")+" "+ui.getPrimaryID()+"."+res.getString("Line_not_exported"));
                proxyPL.incrementBar();
                continue;
            }
            if (exportSecondary) {
                proxyPL.setMessage("\t"+res.getString(" proxyPL_Message94")+" "+ui.getSecondaryID());
                log.addMessageLinePlusNewLine("\t"+res.getString(" proxyPL_Message94")+" "+ui.getSecondaryID());
            } else {
                proxyPL.setMessage("\t\t"+res.getString(" proxyPL_Message90")+" "+ui.getPrimaryID());
                log.addMessageLinePlusNewLine("\t\t"+res.getString(" proxyPL_Message90")+" "+ui.getPrimaryID());
            }
            // The first assignment is overwritten by the if/else below, which also falls back to
            // the product code when the legacy code is an empty string, not only when it is null.
            prdCode = ui.getProduct().getLegacyProductCode() == null ? ui.getProduct().getCode() : ui.getProduct().getLegacyProductCode();
            if(ui.getProduct().getLegacyProductCode() != null && !ui.getProduct().getLegacyProductCode().equals("")){
                prdCode = ui.getProduct().getLegacyProductCode();
            } else {
                prdCode = ui.getProduct().getCode();
            }
            // Unlike the product code, an empty legacy size code is kept as it is and is not
            // replaced by the size code.
            sizeCode = ui.getSizeDefinition().getLegacySizeCode() == null ? ui.getSizeDefinition().getCode() : ui.getSizeDefinition().getLegacySizeCode();
        
            // Interface types 3 and 4 write no fixed-width line here; each garment becomes a
            // string collected in recordsUnimat, and each product code is added once to
            // prodCodeIssue.
            if(interfaceType == 3 || interfaceType == 4){
            
                prdCode = ui.getProduct().getLegacyProductCode() == null ? ui.getProduct().getCode() : ui.getProduct().getLegacyProductCode();
                String expID = ui.getPrimaryID();
                if(exportSecondary){
                    expID = ui.getSecondaryID();
                }
                if(ui.getProduct().getLegacyProductCode() != null && !ui.getProduct().getLegacyProductCode().equals("")){
                    prdCode = ui.getProduct().getLegacyProductCode();
                } else {
                    prdCode = ui.getProduct().getCode();
                }
                // Garments whose dispenser code contains anything other than digits are only
                // logged and produce no record.
                if (!ABSUtil.containsJustDigits(ui.getWearerEmployment().getGarmentDispenser().getCode())) {
                	log.addMessageLinePlusNewLine("\t" + res.getString("GarmentDisp_NotNumeric1") + " " + ui.getWearerEmployment().getGarmentDispenser().getCode() + " " + res.getString("GarmentDisp_NotNumeric2"));
                } else {
                    // Passing -1L and the product code as separate arguments means the record
                    // carries both the chosen export product code and the plain product code.
                    String hlpStr = getIssueGarmentsToWearer(ui.getWearerEmployment().getWearer().getWearerNumber(), ui.getWearerEmployment().getWearer(), expID, prdCode, sizeCode , ui.getWearerEmployment().getGarmentDispenser().getCode(), cust, -1L, ui.getProduct().getCode(), log);
                    this.recordsUnimat.add(hlpStr);
                    if(!this.prodCodeIssue.contains(prdCode)){
                        this.prodCodeIssue.add(prdCode);
                    }
                }
            } else {
            
                // 500
                file.write("500");

                // The fixed-width line is "500", two 24-char ID fields, 12-char product, size,
                // wearer and customer fields, a 2-char dispenser field and CRLF, 101 characters
                // before the line break.
                String hlpStr = "";    
     		// With secondary IDs the secondary ID fills the first field and the primary ID the
     		// second; otherwise the primary ID comes first and the second field is blank-padded.
     		if (exportSecondary) {
    			hlpStr = ui.getSecondaryID();
    			file.write(ABSUtil.rightPad(hlpStr, 24, ' '));
    			hlpStr = ui.getPrimaryID();
    			file.write(ABSUtil.rightPad(hlpStr, 24, ' '));
    		} else {
    			hlpStr = ui.getPrimaryID();
    			file.write(ABSUtil.rightPad(hlpStr, 24, ' '));
    			hlpStr = "";
    			file.write(ABSUtil.rightPad(hlpStr, 24, ' '));
    		}
    		// Product code
    		file.write(ABSUtil.rightPad(prdCode, 12, ' '));

    		// Size code    
    		file.write(ABSUtil.rightPad(sizeCode, 12, ' '));
    		// wearer No.
                if (ui.getWearerEmployment().getWearer().isDummyForPool() && ui.getGarmentSequenceNumber() == 2) {
                    hlpStr = ""; // empty for second of two pool garments
                } else {
                    // Only interface type 2 with a dispenser setting whose wearer-ID field flag is
                    // 1 writes the customer employee number instead of the wearer number.
                    boolean useAdminNumber = interfaceType == 2 && cgd != null && cgd.getUseWearerIDField() == 1;
                    hlpStr= useAdminNumber ? ui.getWearerEmployment().getWearer().getCustomerEmployeeNumber()
                                           : String.valueOf(ui.getWearerEmployment().getWearer().getWearerNumber());
                }
                file.write(ABSUtil.rightPad(hlpStr, 12, ' '));
                // Customer No.
                hlpStr = String.valueOf(customer.getNumber());
                file.write(ABSUtil.rightPad(hlpStr, 12, ' '));

                hlpStr = String.valueOf(ui.getWearerEmployment().getGarmentDispenser().getDispenserNumber()).trim();
                // The dispenser number must fit two characters; a longer one is cut to its first
                // two, so 123 is written as "12", and a warning is logged.
                if (hlpStr.length() > 2) {
                    hlpStr = hlpStr.substring(0, 2);
                    proxyPL.setMessage("\t"+res.getString("proxyPL_Message702")+" "+res.getString(" proxyPL_Message86"));
                    log.addMessageLinePlusNewLine("\t"+res.getString("proxyPL_Message702")+" "+res.getString(" proxyPL_Message86"));                
                }
                file.write(ABSUtil.rightPad(hlpStr, 2, ' '));
                file.write("\r\n");
            }
            proxyPL.incrementBar();
        }        
        // The commit runs only after every garment is processed; an exception before it leaves the
        // commit to the caller's rollback.
        Transaction.commit();
    }
    
   
    
    /**
     * Runs every dispenser export in a fixed order with one shared log; the first exception rolls
     * back the transaction and skips the exports that remain.
     */
    public void exportToGarmentDispenser(PlantProcess plantprocess) throws ServerArchipelException {
        AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
        long absLogProcessJobID = -1;
        int systemSettingLogDestination = 1;
        ScheduledProcessLogFile log = null;
        try {
        	getAsciiCharset();
            processPlant = plantprocess.getPlant();
            if ( absLogProcessJob != null ) {
                absLogProcessJobID = absLogProcessJob.getID();
                // Log destination is 1 when there is no job, otherwise 2 when the job also writes
                // to a file and 0 when it does not.
                systemSettingLogDestination = absLogProcessJob.isWriteAlsoInFile()?2:0;
            }
            
            log = new ScheduledProcessLogFile("ExportGarmentDispenser", ABSUtil.getTimestampToString(new Timestamp(
    				System.currentTimeMillis())), absLogProcessJobID, systemSettingLogDestination) {
    		@Override
    		public void addMessageLine(String msg, int priority, boolean addNewLine) throws ServerArchipelException {
    			// Any log message containing the text of proxyPL_Message871 also records the
    			// current stack trace in the server log.
    			if (msg != null && msg.indexOf(GarmentDispenserInterface.this.res.getString(" proxyPL_Message871")) >= 0) {
    				ExceptionHandlerServer.addToLog(new Timestamp(System.currentTimeMillis()) + " " + ABSUtil.getPrintStackTrace(0, -1));
    			}
    			super.addMessageLine(msg, priority, addNewLine);
    		}
    	};
    	
                exportToLCTGarmentDispenser(log, plantprocess);
                exportToKRGarmentDispenser(log, plantprocess);
                exportToUNIMATGarmentDispenser(log, plantprocess);
                exportABSStandardGarmentDispenser(log, plantprocess);
                exportWalkAndClosetGarmentDispenser(log, plantprocess);
        return;
        } catch (Exception e) {
            Transaction.rollback();
            try {
                log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87") + " " + e.getMessage());
            } catch (ServerArchipelException e1) {
                //nothing to be done an exception from write in a file
            }
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            // The log is ended in every case, including after failure, and errors while ending it
            // are ignored.
            if(log != null) {
                try {
                    log.end(true);
                } catch (ServerArchipelException ex) {
                    // nothing to be done
                }
            }
        }
    }   
    
    /**
     * The enhanced name is "s" plus a full timestamp, such as s20240305143000.dat for a file made
     * on 5 March 2024 at 14:30:00.
     */
    private String getKRFileName(boolean isEnhanced) {
        if (isEnhanced) {
            String result = "s";
            result += new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
            return result + ".dat";
        }
        // The short name has one month character, then day, hour and minute in two digits each, so
        // 5 March at 14:07 gives S3051407.TXT and 9 December at 08:05 gives SC090805.TXT.
        String result = "S";
    
        Calendar cal = Calendar.getInstance();
        // month as a single character: 1-9, then A, B, C for October to December
        int month = cal.get(Calendar.MONTH)+1;
        if (month < 10)
            result += String.valueOf(month);
        else
        if (month == 10)
            result += "A";
        else
        if (month == 11)
            result += "B";
        else
            result += "C";
        result += ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
        result += ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
        result += ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE)));
        return result + ".TXT";
    }
}
