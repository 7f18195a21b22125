/*
 * Builds printer-command label text for one packing note, with one label per container, and writes
 * it to a temporary file in the plant's print-jobs folder. The file is then renamed and passed to
 * a batch script for printing. The constructor reads the temporary file name, charset and batch
 * path from the session and system settings, and printStickers then uses them. The stream fields
 * and printFileName are per-instance state that printStickers changes.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup its own instance, so the open streams and the renamed
 * printFileName of one print run are not shared with another caller.
 */
@Service
@Scope(value="prototype")
public class PrintContainerStickerLavantex implements MethodObject {
	
	public static final String  EMPTY            = "";
	public static final String  CRLF             = "\r\n";
	public static final String  CR               = "\r";
	public static final String  LF               = "\n";
	private static final String TAB              = "\t";
	private static final String BLANK            = " ";
	
	// Ascii printer
	private String              printFileName;
	private File                directory        = null;
	private Charset             asciiCharset;
	protected String            charsetName      = EMPTY;	
    private FileOutputStream 	fos;
    private OutputStreamWriter 	osw;
    
    /**
     * Taken once at construction; the workstation code and plant used for file names, folders and
     * settings all come from this session.
     */
    private Session session = AppServer.getCurrentSession();
    
    private SimpleDateFormat df;
    private NumberFormat nf0;
    
    private IPDPackingNote pdPackingNote;
    
	ABSResourceBundle  res;
	
	private String printBatchPath = null;

    
	public PrintContainerStickerLavantex(){
		super();
		printFileName = "ContainerSticker";
    	// The temporary name includes the workstation code, so different workstations write to
    	// different files; printStickers later replaces ".~~~" with ".TXT" in it.
    	printFileName = ABSUtil.getReportFileNameTemp(printFileName, this.session.getWorkstation().getCode());
    	
    	df = new SimpleDateFormat("dd/MM/yyyy");
    	
    	// Formats whole numbers with no decimals and no grouping separators, e.g. 1234 becomes
    	// "1234" rather than "1,234".
    	this.nf0 = NumberFormat.getInstance();
        this.nf0.setMinimumFractionDigits(0);
        this.nf0.setMaximumFractionDigits(0);
        nf0.setParseIntegerOnly(true);
        nf0.setGroupingUsed(false);
        
    	this.res = ABSResourceBundle.getBundle("PrintingContainerLabels_Res");
		// If reading EXPORTCHARSET fails, the error is only logged and 0 is passed to
		// getCharsetForSystemSetting instead.
		int chset = 0;
		try{
        	chset = AppServer.getInstance().getIntSettingValue(this.session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
        } catch (Exception ex) {
        	ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSysSetting") + " " + "EXPORTCHARSET");
        	chset = 0;
        }
		
		// Get charsetName
		charsetName = ABSUtil.getCharsetForSystemSetting(chset);
		  
		// ascii encode 
		asciiCharset = Charset.forName(charsetName);
		
		// On failure this stays null and is still passed to printAsciiSticker.
		try{
			printBatchPath = AppServer.getInstance().getStringSettingValue(this.session.getCurrentBusinessUnit().getPlant(), "PRINTBATCHPATH");
        } catch (Exception ex) {
        	ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting PRINTBATCHPATH");
        	printBatchPath = null;
        }
	}
	
    /**
     * Print Container stickers
     * @param packingNoteID
     * @throws ServerArchipelException
     */
	public void printStickers(CallbackObject pl, long packingNoteID, int noOfContainers) throws ServerArchipelException {
		try{
			// A null result skips everything, so no file is written and nothing is printed.
			PackingNote pn = this.pdPackingNote.getPackingNoteInfoForPrintingContainerLabels(packingNoteID);
            
			int cou = 0;
			
            if(pn != null){
				this.directory = new File(ABSFolders.getInstance().getPrintJobsFolder(this.session.getCurrentBusinessUnit().getPlant().getCode()));
				File file = new File(this.directory, printFileName);
				file.createNewFile();
				// The append flag is file.exists(), which is true after createNewFile, so any
				// earlier content in a file with the same name is kept.
				this.fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
				this.osw = new OutputStreamWriter(fos, this.asciiCharset);
				
				//START -- printout set of containerStickers
				cou ++;
				StringBuilder sbuff  = new StringBuilder(EMPTY);
				
				// Copy numbers run from 1 to noOfContainers. For 3 this gives labels "Wagen:  1
				// von 3" through "Wagen:  3 von 3". For 0 the buffer stays empty, but the file is
				// still renamed and printed.
				for(int k = 1; k <= noOfContainers; k++) {
					sbuff.append(printSticker(pn, k, noOfContainers));
				}
				
				osw.write(sbuff.toString());
				this.osw.flush();
				//END -- printout set of containerStickers
				
				if(this.osw != null){
					this.osw.close();
				}
				
				if(this.fos != null){
					this.fos.close();
				}
				
				//START - Rename INPUT file from .~~~ to .TXT
				printFileName = printFileName.replaceAll(".~~~", ".TXT");
				File fdest = new File(this.directory, this.printFileName);
				file.renameTo(fdest);
				// END - Rename INPUT file from .~~~ to .TXT
				
				if (cou > 0) {
					//print content of the temporary ASCII file
					ABSUtil.printAsciiSticker(ExceptionHandlerServer.getErrorLog(),this.printBatchPath,"PRINTCONTAINERSTICKER.BAT",this.session.getWorkstation().getCode(),printFileName,this.session.getCurrentBusinessUnit().getPlant().getCode());
				}
            }//END if
		} catch (Exception ex) {
			// Any failure, including one during writing or renaming, is passed to the handler.
			ExceptionHandlerServer.handle(ex);
		} finally{
			try{
				if(this.osw != null){
					this.osw.close();
				}
				
				if(this.fos != null){
					this.fos.close();
				}
			} catch (Exception ex) {
				// errors on closing are ignored
			}
		}
    }  
    
    /**
     * Returns one label as printer command lines, each preceded by CRLF. Setup lines come first,
     * then text lines whose last field is a quoted string, and the label ends with a "P1" line.
     */
    private String printSticker(PackingNote pn, int copyNo, int noOfContainers)
	throws ServerArchipelException {
		String sbuf = EMPTY;
		sbuf = sbuf + CRLF + "N";
		sbuf = sbuf + CRLF + "FK"+'"'+"*"+'"';
		sbuf = sbuf + CRLF + "GK"+'"'+"*"+'"';
		sbuf = sbuf + CRLF + "EK"+'"'+"*"+'"';
		sbuf = sbuf + CRLF + "ZT";
		sbuf = sbuf + CRLF + "Q392,8";
		sbuf = sbuf + CRLF + "R24,0";
		sbuf = sbuf + CRLF + "S2";
		sbuf = sbuf + CRLF + "D5";
		// The copy number is left-padded with spaces to three characters, e.g. 7 becomes "  7".
		sbuf = sbuf + CRLF + "A96,48,0,2,2,2,N,"+'"'+"Wagen:"+ABSUtil.LeftPad(this.nf0.format(copyNo),3,BLANK.charAt(0))+" von "+nf0.format(noOfContainers)+'"';
		sbuf = sbuf + CRLF + "A96,96,0,2,2,2,N,"+'"'+"Lief. Tag: "+ABSUtil.getABSDayOfWeek(pn.getDeliveryDate())+BLANK+df.format(pn.getDeliveryDate())+'"';
		sbuf = sbuf + CRLF + "A96,144,0,2,2,2,N,"+'"'+"Kunde#:"+nf0.format(pn.getDistributionPoint().getDepartment().getCustomer().getNumber())+'"';
		sbuf = sbuf + CRLF + "A96,192,0,2,2,3,N,"+'"'+pn.getDistributionPoint().getDepartment().getCustomer().getName()+'"';
		// A missing route or driver leaves the matching values empty. With no route the line reads
		// "Fa.: Tour: Stop:", since the stop number is also shown only when a route exists.
		sbuf = sbuf + CRLF + "A96,256,0,2,2,2,N,"+'"'+"Fa.:"+(pn.getRoute()!=null?(pn.getRoute().getDriver()!=null?(nf0.format(pn.getRoute().getDriver().getEmployeeNumber())):EMPTY):EMPTY)+BLANK+
																														"Tour:"+(pn.getRoute()!=null?nf0.format(pn.getRoute().getRouteNumber()):EMPTY)+BLANK+
																														"Stop:"+(pn.getRoute()!=null?nf0.format(pn.getStopNumber()):EMPTY)+'"';
		sbuf = sbuf + CRLF + "P1";
		sbuf = sbuf + CRLF;
		return sbuf;
	}  

    
    /**
     * A null input becomes empty, is cut to strLen, trimmed, then right-padded with spaces. For
     * example, ("  ab", 3) is cut to "  a", trimmed to "a" and padded to "a  ".
     */
    private String formatString(String str, int strLen){
		String hlp = str;
		
		if(((hlp==null))){
			hlp = EMPTY;
		}

		if(hlp.length() > strLen){
			hlp = hlp.substring(0,strLen);
		}
		
		hlp = ABSUtil.rightPad(hlp.trim(), strLen,' ');
	
		return hlp;
	}
    
	/**
	 * @param nr number (long) to be formatted
	 * @param strLen length (int) of the string
	 * @param leadZero (boolean) for leading zero's.
	 * @param truncLeft (boolean) truncation to the left side is done, otherwise truncation to the right side is done.
	 * @return  the formatted string.
	 */
	private String formatNumber(long nr, int strLen, boolean leadZero, boolean truncLeft){
		// Same as the five-argument form, with zero formatted as a normal number.
		return formatNumber(nr, strLen, leadZero, truncLeft, false);
	}
    
	/**
	 * @param nr number (long) to be formatted
	 * @param strLen length (int) of the string
	 * @param leadZero (boolean) for leading zero's.
	 * @param truncLeft (boolean) truncation to the left side is done, otherwise truncation to the right side is done.
	 * @param ifZeroReturnSpace (boolean) if nr is zero return only spaces.
	 * @return  the formatted string.
	 */
	private String formatNumber(long nr, int strLen, boolean leadZero, boolean truncLeft, boolean ifZeroReturnSpace){
		// Negative numbers are dropped to an empty string before padding. For example, -5 with
		// strLen 4 and leadZero gives "0000".
		String hlp = String.valueOf(nr);
		
		if (nr == 0 && ifZeroReturnSpace){
			return ABSUtil.LeftPad(EMPTY,strLen, BLANK.charAt(0));
		} else if(nr < 0){
			hlp = EMPTY;
		}
		
		hlp = hlp.trim();
		
		// With truncLeft the leftmost digits are dropped, otherwise the rightmost: 12345 with
		// strLen 3 gives "345" or "123".
		if(hlp.length() > strLen){
			if(truncLeft){
				hlp = hlp.substring(hlp.length()-strLen, hlp.length()); 
			}else{
				hlp = hlp.substring(0,strLen);
			}
		}
		
		if(leadZero){
			hlp = ABSUtil.LeftPad(hlp, strLen, '0');
		}else{
			hlp = ABSUtil.LeftPad(hlp, strLen, BLANK.charAt(0));
		}
		
		return hlp;
	}

}
