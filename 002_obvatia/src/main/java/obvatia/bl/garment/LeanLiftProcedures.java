/*
 * Writes fixed-width text export files for a storage lift or shuttle: a product file that is
 * rebuilt on each run, and a pick-list file that work order lines are appended to. The
 * hasKARDEXSHUTTLE flag selects both the plant setting that names the export directory and the
 * file names. exportProducts loads products through pdProduct, formats them with getLineToExport
 * and reports failures through ExceptionHandlerServer. exportGarmentPickList loads work orders
 * through pdWorkOrder and reports its outcome as a byte code. The session is captured when the
 * bean is created, and its business unit's plant is read on each directory lookup.
 */
package obvatia.bl.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.product.ProductSize;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.product.IPDProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class LeanLiftProcedures implements ILeanLiftProcedures, MethodObject{
	
	public static byte EXPORT_OK = 0;
	
	private ABSResourceBundle res=ABSResourceBundle.getBundle("ServerMessages_Res");
    private Session session = AppServer.getCurrentSession();
    
    private IPDProduct pdProduct;
    private IPDWorkOrder pdWorkOrder;

    /**
     * Reads a string setting of the current plant, EXPDIRSTOCKHANDLING in shuttle mode and
     * EXPDIRLEANLIFT otherwise. Lookup failures propagate; exportGarmentPickList turns them into
     * code 1.
     */
    protected String getExportDirectory(boolean hasKARDEXSHUTTLE) throws Exception {
    	if (hasKARDEXSHUTTLE)
    		return AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPDIRSTOCKHANDLING");
		else
    		return AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPDIRLEANLIFT");
	}
    private String getExportedProductFileName(boolean hasKARDEXSHUTTLE) throws Exception {
    	if (hasKARDEXSHUTTLE)
    		return "PRODUCT.EXP";
		else
			return "LEANLIFT.EXP";
	}
    
    public void exportProducts(boolean hasKARDEXSHUTTLE) throws ServerArchipelException {
    	FileOutputStream fos = null;
    	OutputStreamWriter osw = null;
    	// Reassigned before each step, so a FileNotFoundException is reported with the message of
    	// the step reached: the directory check first, then file creation.
    	String msgFile = "";
    	boolean printedOK = false;
    	try {
    		msgFile = res.getString("msgExpDirNotValid");
    		String directory = this.getExportDirectory(hasKARDEXSHUTTLE);
    		ABSUtil.checkFolderExists(directory);
    		msgFile = res.getString("msgExpFileNotCreated");
	    	File file = new File(directory, this.getExportedProductFileName(hasKARDEXSHUTTLE));
	    	// Append is false, so an existing file is truncated and holds only this run's
	    	// products.
	    	fos = new FileOutputStream(file.getAbsolutePath(),false);
	    	osw = new OutputStreamWriter(fos);    
	    	Iterator it; 
	    	ProductSize productSize;
	    	ArrayList productSizes = getAllProductsToExport();
	    	// A null or empty list throws here, and the general catch reports it as
	    	// msgFailedtoExport. The file has already been truncated by then, so it is left empty.
	    	if (productSizes != null && productSizes.size() > 0) {
		    	it = productSizes.iterator();
		    	while(it.hasNext()) {
		    		productSize = (ProductSize)it.next();
			    	osw.write(this.getLineToExport(productSize));
			    	osw.flush();
		    	}
		    	printedOK = true;
	    	} else
	    		throw new Exception(res.getString("msgNoProductsToExp"));
    	} catch(FileNotFoundException fnfe) {
        	ExceptionHandlerServer.handle(fnfe, msgFile);
		} 
		catch(Exception ex) {
        	ExceptionHandlerServer.handle(ex, res.getString("msgFailedtoExport"));
		} finally{
	    	// The writer is closed before its stream, and a close failure gets its own message.
	    	try {
				if (osw!=null)
					osw.close();
				if (fos!=null)
		    		fos.close();
	    	} catch (Exception ex) {
	            ExceptionHandlerServer.handle(ex, res.getString("msgFailedToCloseE"));
	       }
    	}
    }
    
    /**
     * Filters on active, recordPassiveStock and volumeUnits. How the numeric arguments combine
     * these conditions is defined by SelectionCriteria.
     */
    protected ArrayList getAllProductsToExport() throws Exception {
    	SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("active", 1, "Y", 9);
		sc.addCondition("recordPassiveStock", 1, "Y", 9);
		sc.addCondition("volumeUnits", 3, 0L, 9);
		return pdProduct.getCollectionToExportForLeanLift(sc);
    }
    
    /**
     * Builds the legacy product code (width 6), description (30), volume units (3) and legacy size
     * code (3), then ends the line with CRLF.
     */
    protected String getLineToExport(ProductSize productSize) {
    	String str = ABSUtil.getFixLengthString(productSize.getProduct().getLegacyProductCode(), 6) + 
    			ABSUtil.getFixLengthString(productSize.getProduct().getStrDescription(), 30) +
    			ABSUtil.getFixLengthLong((long)productSize.getProduct().getVolumeUnits(), 3, true) +
    			ABSUtil.getFixLengthString(productSize.getLegacySizeCode(), 3) + "\r\n";
    	return str;
    }
    
    /**
     * Appends the pick lines of the given work orders to the export file.
     * Returns 1 when the export file cannot be determined, 2 when it cannot be opened,
     * 3 when writing or closing fails, 11 when the file already existed and 10 otherwise.
     */
    protected byte exportGarmentPickList(long[] poWO, boolean hasKARDEXSHUTTLE) throws Exception{
    	
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        boolean fExists=false;
        File exportDirLeanLift,fExp = null;

        // Any failure resolving the directory setting returns 1 before any file is touched.
        try {
        	exportDirLeanLift = new File(this.getExportDirectory(hasKARDEXSHUTTLE));
		} catch (Exception e1) {
        	return 1;
		}
        try{
        	// The result of mkdirs is not checked. If the directory still does not exist, opening
        	// the file below fails and the method returns 2.
        	if(!exportDirLeanLift.exists())
        		exportDirLeanLift.mkdirs();
        	fExp = new File(exportDirLeanLift, this.getExportedGarmentFileName(hasKARDEXSHUTTLE));
        }
        catch (Exception e)
        {
        	return 1;
        }

        fExists=fExp.exists();
        // Only shuttle mode throws for an existing read-only file. In lift mode the open below
        // fails instead and the method returns 2.
        if (fExists && (!fExp.canWrite()) && hasKARDEXSHUTTLE)
        	throw new Exception(res.getString("file")
        			+  " " +
        			this.getExportedGarmentFileName(hasKARDEXSHUTTLE)
        			+ " " + res.getString("msgLocked"));
        try
        {
            // Append is true, so repeated exports accumulate lines until another process takes the
            // file.
            fos = new FileOutputStream(fExp.toString(), true);
            osw = new OutputStreamWriter(fos);
        } catch (Exception e) {
        	return 2;
        }
        try {
			// A null list returns 11, but the finally block still closes the streams. A close
			// failure there returns 3, which replaces any value returned from the try.
			ArrayList lst= this.pdWorkOrder.getCollectionForLeanliftExport(poWO);
			if (lst==null)
				return 11;
			Iterator it=lst.iterator();
			while (it.hasNext()) {
			    WorkOrder wo=(WorkOrder)it.next();
			    // Record layout: customer 6, department 3, wearer employment ID 6 space-padded,
			    // work order 6 zero-padded, "J", line number 6, remark 30, web user 3, N for a
			    // replacement and G otherwise, deliver-from 6 zero-padded, legal name 24. Shuttle
			    // mode adds the wearer remark (80) and " 4".
			    osw.write(this.formatString(wo.getCustomer().getLegacyCustomerNumber(),6,true,' '));
			    osw.write(this.formatString(wo.getDepartment().getLegacyDepartmentCode(),3,true,' '));
			    osw.write(this.formatString((String.valueOf(wo.getWearerEmployment().getID())),6,true,' '));
			    String won=String.valueOf(wo.getWorkOrderNumber());
			    // Keeps the last six digits of the work order number, so 1234567 is written as
			    // 234567; a number shorter than six digits is padded with leading zeros.
			    osw.write(this.formatString(won.substring(Math.max(0, won.length()-6)),6,true,'0'));
			    osw.write("J");
			    osw.write(this.formatString(wo.getLineNumber(),6));
			    osw.write(this.formatString(wo.getRemark(),30));
			    osw.write(this.formatString(wo.getWebUserName(),3));
			    osw.write(this.formatString(wo.isReplacement()?"N":"G",1));
			    osw.write(this.formatString(String.valueOf(wo.getDeliverFrom()),6,true,'0'));
			    osw.write(this.formatString(wo.getCustomer().getLegalName(),24,true,' '));
			    if (hasKARDEXSHUTTLE) {
				    osw.write(this.formatString(wo.getWearerEmployment().getWearer().getRemark(),80,true,' '));
				    osw.write(this.formatString(" 4",2,true,' '));
			    }
	    		osw.write("\r\n");
			}
		} catch (IOException e) {
        	ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        	return 3;
		} finally{
			try {
				if (osw!=null)
					osw.close();
				if (fos!=null)
					fos.close();
			} catch (IOException e) {
	        	ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				return 3;
			}
		}
        // The code depends on whether the file existed before this call, not on how many lines
        // were written.
        if (fExists)
            return 11;
        else
            return 10;
    }
    
    private String getExportedGarmentFileName(boolean hasKARDEXSHUTTLE) throws Exception {
    	if (hasKARDEXSHUTTLE)
    		return "SHUTTLE.exp";
        else
        	return "LEANPICK.ORG";    
    }
    

    private String formatString(String str, int strLen, boolean rightAlign)                  { return formatString(str, strLen, rightAlign, ' ');}
    /**
     * Truncates to strLen before trimming, so leading spaces use up width. For example, "  AB "
     * with width 3 becomes "  A", is trimmed to "A", and is padded to width 3 on the side
     * rightAlign selects. Null is treated as empty and yields only filler.
     */
    private String formatString(String str, int strLen, boolean rightAlign, char filler)    {
        String hlp=str;
        if (hlp==null)
            hlp="";
        if (hlp.length()>strLen)
            hlp=hlp.substring(0, strLen);
        if (rightAlign)             
            hlp = ABSUtil.LeftPad(hlp.trim(), strLen, filler);
        else
            hlp = ABSUtil.rightPad(hlp.trim(), strLen, filler);
        return hlp;
    }
    private String formatString(String str, int strLen)                                         { return formatString(str, strLen, false, ' ');}
    private String formatString(String str, int strLen, char filler)                            { return formatString(str, strLen, false, filler);}


}
