package obvatia.bl.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ExportToRedKapVFast implements MethodObject {
	
    
    /////////// Attributes
    private ABSResourceBundle res;
    /////////// Constants
    public static final String CRLF = "\r\n";
    public static final String CR = "\r";
    public static final String LF = "\n";
    private static final String BLANK = " ";
    private static final String SEPARATOR  = ",";
    String fileName = "IMPORD.TXT";
    
    /**
     * Current Charset Name
     */
    protected String charsetName = "";
    /**
     * Never assigned in this class; it must be set before an export runs, or getting the lines
     * throws a NullPointerException.
     */
    private IPDPurchaseOrderLine pdPurchaseOrderLine;
    /**
     * boolean to indicate whether the order was written in the export file
     */
    private boolean poPrinted = false;
    
    /**
     * The session is captured when the object is built, which is why the bean is prototype scoped:
     * one instance per export.
     */
    private Session session = AppServer.getCurrentSession();	
    
    //Constructor
    public ExportToRedKapVFast() throws ServerArchipelException{
    	res = ABSResourceBundle.getBundle("ExportToRedKapVFast_Res", 
				new Locale(session.getCurrentLanguage().getCode().toLowerCase(),Locale.getDefault().getCountry()));
        int chset = 0;
        try {
        	// If the setting cannot be read, 0 is used, and the charset is whatever ABSUtil maps 0
        	// to.
        	chset = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
        } catch (Exception ex){
            ExceptionHandlerServer.handleWithLogOnly(ex,
                    res.getString("msgErrorGettingSystemSetting")+" "+"EXPORTCHARSET");
            chset = 0;
        }
        
        charsetName = ABSUtil.getCharsetForSystemSetting(chset);
    }
    
    /**
     * Exports the orders for REDKAP in V-FAST format.
     * The progressbar subunits represent the individual purchase orders.
     * Whether a PO was written ( with line content ) or not in the export file is indicated by poPrinted.
     *      
     * writes them in one single file 
     *
     * @param proxyPL Progress Listener
     * @param pos ArrayList with the purchase order headers to export
     * @param exportPath Path where the files will be created
     * @exception ServerArchipelException
     */
    public void exportOrdersVFast(ProxyCallbackProgressListener proxyPL,
                             ArrayList pos,
                             String exportPath) throws ServerArchipelException {
   	
      

        //Purchase Order
        File   filePO;
        FileOutputStream fosPO = null;
        OutputStreamWriter oswPO = null;
        
        String poContent = "";
        
        String msgTotal;
        int cou;
        
        try {       	
            //Check Charset
            Charset.forName(charsetName);
            
            //Check if path exists and if it doesn't, then create it
            File dir = new File(exportPath);
            if (!dir.exists()){
                boolean isCreated = dir.mkdirs();
                if (! isCreated){
                    // mkdirs can also return false when another process created the directory
                    // first, and this still throws.
                    throw new ServerArchipelException("Error creating file!");
                }
            }
            
            //Writting the Purchase Orders
            filePO = new File(exportPath,fileName);
            // Append mode: every run adds to the same IMPORD.TXT, so records from earlier runs
            // stay in the file.
            fosPO = new FileOutputStream(filePO.getAbsolutePath(),true);
            oswPO = new OutputStreamWriter(fosPO, charsetName);
                        
            if (proxyPL != null) proxyPL.setNoOfSubunitsBar(pos.size());
            
            
            //Traverse the individual po's
            cou = 0;

            for (Iterator it = pos.iterator() ; it.hasNext() ; ) {
                PurchaseOrderHeader po = (PurchaseOrderHeader) it.next();
                //Flag to see if the "PO section" was written. This indicates whether
                //the number of exported orders should be incremented.
                poPrinted = false;
                poContent = "";
                // An empty string comes back for a PO with no lines; writing it adds nothing, and
                // poPrinted stays false so the count is unchanged.
                poContent = getPOContent(proxyPL, po.getID(), (byte)1);
                
                oswPO.write(poContent);
                
                if ( poPrinted ) { // increment number of exported messages
                	cou++;
                }
                
                if (proxyPL != null) proxyPL.incrementSubUnitsBar();
                
            }

            if (oswPO != null){
                oswPO.close();
                oswPO = null;
            }
            if (fosPO != null){
                fosPO.close();
                fosPO = null;
            }

            //Report the total number of orders written
            if (proxyPL != null) {
                msgTotal = res.getString("msgTotalExported") + " " + ABSUtil.LeftPad(String.valueOf(cou),12,' ');
                proxyPL.setMessage(msgTotal);
                proxyPL.setMessage(CRLF);
            }
        } catch (ProcessCancelledException pce){
            //Log the event but do nothing else - this is not an "Error" situation
            ExceptionHandlerServer.handleWithLogOnly(pce,res.getString("msgErrorExporting"));
        } catch (Exception ex){
            if (proxyPL != null) {
                proxyPL.setErrorMessage(res.getString("msgError") + " " + ex.getMessage());
            }
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                if (oswPO != null){
                    oswPO.close();
                }
                if (fosPO != null){
                    fosPO.close();
                }
            } catch (Exception ex){
                ExceptionHandlerServer.handle(ex);
            }
        }
    
    }
    
    
    
    
    /**
     * Exports the orders for REDKAP as raw data, one CSV file per purchase order
     *
     * @param proxyPL Progress Listener
     * @param pos ArrayList with the purchase order headers to export
     * @param exportPath Path where the files will be created
     * @exception ServerArchipelException
     */
    public void exportOrdersWebOrdering(ProxyCallbackProgressListener proxyPL,
                             ArrayList pos,
                             String exportPath) throws ServerArchipelException {
   	
        //Purchase Order
        File   filePO;
        FileOutputStream fosPO = null;
        OutputStreamWriter oswPO = null;
        
        String poContent = "";
        
        FileDescriptor fd;
        String msgTotal;
        int cou;
        
        try {
        	
                       
            //Check Charset
            Charset.forName(charsetName);
            
            //Check if path exists and if it doesn't, then create it
            File dir = new File(exportPath);
            if (!dir.exists()){
                boolean isCreated = dir.mkdirs();
                if (! isCreated){
                    throw new ServerArchipelException("Error creating file!");
                }
            }
            
                                    
            if (proxyPL != null) proxyPL.setNoOfSubunitsBar(pos.size());
            
            //Traverse the individual po's
            cou = 0;

            for (Iterator it = pos.iterator() ; it.hasNext() ; ) {
                    PurchaseOrderHeader po = (PurchaseOrderHeader) it.next();

                    //Writting the Purchase Orders
                    filePO = new File(exportPath,"PO" + formatNumber(po.getPurchaseOrderNumber(),6) + ".CSV");
                    // Overwrite mode: each PO gets its own file named from its number, padded to
                    // width 6, and a repeat export replaces the file.
                    fosPO = new FileOutputStream(filePO.getAbsolutePath(),false);
            
                    oswPO = new OutputStreamWriter(fosPO, charsetName);
                    fd = fosPO.getFD();
                    
                    //Flag to see if the "PO section" was written. This indicates whether
                    //the number of exported orders should be incremented.
                    poPrinted = false;
                    poContent = "";
                    poContent = getPOContentForWebOrdering(proxyPL, po.getID(), (byte) 2);

                    oswPO.write(poContent);
                    fosPO.flush();
                    // Forces the bytes to disk before close. Any characters still buffered in the
                    // writer reach the stream only at the flush on the next line, after this sync.
                    fd.sync();
                    oswPO.flush();
                    // Closing here releases each file inside the loop; the references stay
                    // non-null, so the closes after the loop and in finally close the last file
                    // again.
                    oswPO.close();
                    fosPO.close();

                    if(poPrinted){
                            cou++;
                    }

                    if(proxyPL != null)
                            proxyPL.incrementSubUnitsBar();
            
                
            }
            
            if (oswPO != null){
                oswPO.close();
                oswPO = null;
            }
            if (fosPO != null){
                fosPO.close();
                fosPO = null;
            }

            //Report the total number of orders written
            if (proxyPL != null) {
                msgTotal = res.getString("msgTotalExported") + " " + ABSUtil.LeftPad(String.valueOf(cou),12,' ');
                proxyPL.setMessage(msgTotal);
                proxyPL.setMessage(CRLF);
            }
        } catch (ProcessCancelledException pce){
            //Log the event but do nothing else - this is not an "Error" situation
            ExceptionHandlerServer.handleWithLogOnly(pce,res.getString("msgErrorExporting"));
        } catch (Exception ex){
            if (proxyPL != null) {
                proxyPL.setErrorMessage(res.getString("msgError") + " " + ex.getMessage());
            }
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                if (oswPO != null){
                    oswPO.close();
                }
                if (fosPO != null){
                    fosPO.close();
                }
            } catch (Exception ex){
                ExceptionHandlerServer.handle(ex);
            }
        }
    
    }

    

    /**
     * Exports the orders 
     *
     * @param proxyPL Progress Listener
     * @param pos ArrayList with the purchase order headers to export
     * @param exportPath Path where the files will be created
     * @exception ServerArchipelException
     */
    public void exportOrders(ProxyCallbackProgressListener proxyPL,
                             ArrayList pos,
                             String exportPath) throws ServerArchipelException {
   	   	
       //Split ArrayList pos in two sub lists based on the file layout used.
       ArrayList FL_VFast = new ArrayList();
       ArrayList FL_WebOrdering = new ArrayList();
       
       for (Iterator it = pos.iterator() ; it.hasNext() ; ) {
    	   PurchaseOrderHeader po = (PurchaseOrderHeader) it.next();
    	   // Only layouts 1 and 2 are exported; a PO whose supplier has any other layout is left
    	   // out silently.
    	   switch(po.getSupplier().getFileLayout()){
    	   case 1:
    		   FL_VFast.add(po);
    		   break;
    	   case 2:
    		   FL_WebOrdering.add(po);
    		   break;
    	   }
    	}//for each PO
    
       // V-Fast runs before web ordering, so the progress bar is reset and the total message is
       // reported once per group.
       if(FL_VFast.size()>0)
    	   this.exportOrdersVFast(proxyPL, FL_VFast,exportPath);
       if(FL_WebOrdering.size()>0) 
    	   this.exportOrdersWebOrdering(proxyPL, FL_WebOrdering,exportPath);
      
    }

    
    /**
     *
     * 
     * @param proxyPL
     *            Progress Listener
     * @param poID
     *            the id of the po
     * @param fileLayout
     *            identifies the file layout used
     * @return A String containing the PO number and the lines of an individual PO export for REDKAP web ordering
     * @exception ServerArchipelException
     */
    private String getPOContentForWebOrdering(ProxyCallbackProgressListener proxyPL,
                                 long poID,
                                 byte fileLayout)
    throws ServerArchipelException {

            // The same line query serves both layouts; only the fileLayout argument differs, 2 for
            // web ordering.
            ArrayList lines = pdPurchaseOrderLine.getLinesForRedKapVFastExport(poID, fileLayout);
            
            if (lines ==  null || lines.size() == 0 ){
                return "";
            }
            
            boolean spus = false;
            StringBuilder hlpStr = new StringBuilder("");
            
            PurchaseOrderLine line = null;
            
            for (Iterator it = lines.iterator(); it.hasNext();) {
                    line = (PurchaseOrderLine) it.next();
                    
                    if (!spus) {
                            if (proxyPL != null)
                                    proxyPL.setMessage(res.getString("msgExportingPO")+ " "+
                                                    ABSUtil.LeftPad(String.valueOf(line.getPurchaseOrderHeader().getPurchaseOrderNumber()),
                                                                    12, ' '));
                            spus = true;
                            poPrinted = true;
                    }
		//Write a single purchase order line
               ABSUtil
                                    .concatenateStringsToStringBuilder(hlpStr, new String[]{
                                                    line.getSupplierProductCode(), SEPARATOR,
                                                    SizeCodeSplit(line.getSupplierSizeCode()), SEPARATOR,
                                                    String.valueOf(line.getQuantityOrdered()-line.getQuantityCancelled()), CRLF});

           
            }
            // The PO number heads the block only after all lines are built; line is non-null here
            // whenever the list had entries, because the empty case returned earlier.
            if (line != null)
                    hlpStr.insert(0,String.valueOf(line.getPurchaseOrderHeader().getPurchaseOrderNumber())+CRLF);

            return hlpStr.toString();
    }
 
    
	/**
	 * -------------------------------------------------- 
	 * split the sizecodelong with '-+/\| ,' to get two sizes decription
	 * -------------------------------------------------- 
	 * @param sc
	 *            String size code long with chars like '-+/\| ,'
	 * @return String
	 *         String like "i,j"
	 */
	

private String SizeCodeSplit(String sc){
	// A null or empty size still returns the bare separator so the CSV row keeps the same column
	// count as a row with two size parts.
	if(sc == null || sc.equals("")) return SEPARATOR;
	try {
	// Captures an alphanumeric run, then any run of '-', '+', '/', '\', '|', space or ',', then an
	// optional second alphanumeric run; "36/32" gives "36,32" and "XL" gives "XL," so the output
	// always holds one separator and fills two CSV columns.
	String patternStr = "([0-9a-zA-Z]+)([-+/\\| ,]*)([0-9a-zA-Z]*)";
	Pattern pattern = Pattern.compile(patternStr);
	Matcher matcher = pattern.matcher(sc);
	// find() matches anywhere in the string, so leading punctuation is skipped; "/34" yields "34,"
	// and any characters after the second alphanumeric run are dropped.
	boolean matchFound = matcher.find();
	if(matchFound){
		return matcher.group(1)+SEPARATOR+matcher.group(3);
	} else {
		return SEPARATOR;
	}
	} catch (Exception ex){
		return SEPARATOR;
	}
   
	
}

    
    
    
    /**
     *
     * @param proxyPL Progress Listener
     * @param poID the id of individual purchase order
     * @param fileLayout
     * @return A String containing the lines of an individual PO export for REDKAP Vfast scanner
     * @exception ServerArchipelException
     */
    private String getPOContent(ProxyCallbackProgressListener proxyPL,
                                long poID,
                                byte fileLayout)
    throws ServerArchipelException {
        

        // Layout 1 rows are fixed width: PO number 6, quantity 7, product code 7, size parts 3 and
        // 3, which is 26 characters before CRLF.
        ArrayList lines = pdPurchaseOrderLine.getLinesForRedKapVFastExport(poID, fileLayout);
        
        if (lines ==  null || lines.size() == 0 ){
            return "";
        }
        
        boolean spus = false;
        StringBuilder hlpStr = new StringBuilder("");
        
        for (Iterator it = lines.iterator(); it.hasNext();) {
    
            PurchaseOrderLine line = (PurchaseOrderLine) it.next();
            
            if (!spus) {
                if (proxyPL != null)
                    proxyPL.setMessage(res.getString("msgExportingPO")+ " "+
                                    ABSUtil.LeftPad(String.valueOf(line.getPurchaseOrderHeader().getPurchaseOrderNumber()),
                                                    12, ' '));
                spus = true;
                // This instance field is reset by the caller before each PO and read after this
                // returns, so the flag describes only the most recent PO; calls on one instance
                // must not overlap.
                poPrinted = true;   //PO has at least one line
            }
            // Write a single purchase order line
            ABSUtil
                    .concatenateStringsToStringBuilder(hlpStr, new String[]{
                                    formatNumber(line.getPurchaseOrderHeader().getPurchaseOrderNumber(),6),
                                    formatNumber(line.getQuantityOrdered(),7),
                                    formatString(line.getSupplierProductCode(),7),
                                    formatString(extractSize(line.getSupplierSizeCode(),1),3),
                                    formatString(extractSize(line.getSupplierSizeCode(),2),3),
                                    CRLF});
        }
       
        return hlpStr.toString();
    }
    
    /**
     * Formats a string to a length of len chars
     *
     * @param str String
     * @param len Required Length
     * @return Formatted string
     */
    private String formatString(String str, int len){
        if (str == null){
            // A null is treated as an empty string, so the field is written as len spaces and the
            // fixed-width record keeps its length.
            return formatString("",len);
        }
        
        String hlp = ABSUtil.rightPad(str,len,' ');
        
        // Overlong values are cut from the right, keeping the first len characters; a product code
        // of nine characters keeps its first seven.
        if (hlp.length() > len){
            hlp = hlp.substring(0,len);
        }
        
        return hlp;
    }
    
    /**
     * Formats the given number to a string that will have len characters.
     * Pad-Left with spaces are added to the given number. If the number
     * has more characters that the required ones, then the last len positions
     * are taken.
     *
     * @param nr The number to format
     * @param len Length of the required string
     * @return String with the formatted number
     */
    private String formatNumber(long nr, int len){
        String hlp = String.valueOf(nr);
        hlp = hlp.trim();
        hlp = ABSUtil.LeftPad(hlp,len,' ');
        if (hlp.length() > len){
            // Keeps the rightmost len digits, so a number wider than the field loses its leading
            // digits: 1234567 with len 6 becomes "234567". A negative value can lose its minus
            // sign the same way.
            hlp = hlp.substring(hlp.length()-len,hlp.length());
        }
        return hlp;
    }
    
    /**
     * Separates the first and 2nd part of the size, using the character / as
     * separator.
     * If count=1, it return the first part.
     * If count=2 it returns the 2nd part
     *
     * @param sSize String
     * @param count 1 or 2
     * @return String
     */
    private String extractSize(String sSize, int count){
        if (sSize == null || sSize.equals("")){
            return "";
        }
        // Only the first '/' splits; "36/32/L" gives "36" for part 1 and "32/L" for part 2.
        int i = sSize.indexOf("/");
        if (count == 1){
            // No '/' or a leading '/' leaves part 1 empty, so a plain size such as "M" lands
            // entirely in part 2.
            if (i <= 0) return "";
            return sSize.substring(0,i);
        }else{
            // With no usable '/', part 2 is the whole size string, including a leading '/' when
            // the string starts with one.
            if (i <= 0) return sSize;
            return sSize.substring(i+1,sSize.length());
        }
    }

}
