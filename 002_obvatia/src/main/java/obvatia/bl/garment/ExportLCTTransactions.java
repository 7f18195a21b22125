/*
 * Writes one packing note's LCT transactions to a fixed-width text file. The file goes in the
 * directory from the EXPORTDIRLCTTRANS setting and uses the charset picked by the EXPORTCHARSET
 * setting, both read from the session's plant in the constructor. A caller sets the packing note
 * ID and, if wanted, a progress listener, then calls export. export fetches rows from the wearer
 * data layer and writes two header lines and one detail line for each row except the last. That
 * last row is then passed back to the data layer for updating.
 */
package obvatia.bl.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.garment.IPDWearer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Method object for exporting LCT Transactions
 */
@Service
@Scope("prototype")
public class ExportLCTTransactions implements MethodObject{
	
	/**
	 * Every record ends with an explicit carriage return and line feed, whatever the server
	 * platform.
	 */
	public static final String CRLF = "\r\n";
	
	private Session session = AppServer.getCurrentSession();
	private IPDWearer pdWearer;
	private long packingNoteIDToExport;
	/**
	 * Day then month, so 7 March becomes 0703.
	 */
	private final SimpleDateFormat fmt = new SimpleDateFormat("ddMM");
	private Charset asciiCharset;
	private String charsetName;
	private String exportPath;
	private ProxyCallbackProgressListener proxyPL;
	
	public ExportLCTTransactions() throws ServerArchipelException{
		// Stays 0 if the setting lookup throws, so the charset helper still gets a value.
		int chset=0;
		try{
			chset = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),"EXPORTCHARSET");
		}catch (Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex,"Error getting system setting EXPORTCHARSET");
		}
		charsetName = ABSUtil.getCharsetForSystemSetting(chset);
		asciiCharset = Charset.forName(charsetName);
		
		
		try{
			exportPath = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(),"EXPORTDIRLCTTRANS");
		}catch (Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex,"Error getting system setting EXPORTDIRLCTTRANS");
		}
		
		
	}
	
	@SuppressWarnings("unchecked")
	public void export() throws ServerArchipelException{
	
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;	                  
		ArrayList list = null;
		try{
			list = pdWearer.getCollectionExportLCTTransaction(packingNoteIDToExport);
			File directory = null;
			if(list != null && list.size() > 0){ // there are records to be exported!!
				directory = new File(exportPath);
				// Nothing is written when the directory is missing or not writable. The message
				// goes to the progress listener if one is set, otherwise to the log.
				if(!directory.exists() || !directory.canWrite()){
					if(proxyPL != null){
						proxyPL.setErrorMessage("Directory "+exportPath+" does not exist or user does not have write permission!");
					}else{
						ExceptionHandlerServer.addToLog("Directory "+exportPath+" does not exist or user does not have write permission!");
					}
					return;
				}
				if(list.size()>0){
					// The name comes from the first column of the first row, so a value of 123
					// gives TRANSSC123.ASC.
					String exportFilename = "TRANSSC"+((ArrayList)list.get(0)).get(0)+".ASC";
					File exportFile = new File(directory, exportFilename);
					
					// The second argument is the append flag, so an existing file with this name
					// is extended, not overwritten.
					fos = new FileOutputStream(exportFile.getAbsolutePath(), exportFile.exists());
					osw = new OutputStreamWriter(fos, asciiCharset);
					//first line	
					osw.write(ABSUtil.getFixLengthString("KLM",12));
					// First header line: KLM in a 12-wide field, then a 24-wide field built from
					// null.
					osw.write(ABSUtil.getFixLengthString(null,24));
					osw.write(CRLF);
					//2nd line
					java.sql.Date deliveryDate = (java.sql.Date)((ArrayList)list.get(0)).get(1);
					// Second header line: the first row's delivery date, a fixed 0000, and the
					// detail count, which is one less than the row count.
					osw.write(fmt.format(deliveryDate));
					osw.write("0000");
					osw.write(ABSUtil.getFixLengthString(String.valueOf(list.size()-1),4));
					osw.write(ABSUtil.getFixLengthString(null,24));
					osw.write(CRLF);
					
					
					
					int i=0;
					ArrayList line = null;
					// Rows 0 to size-2 become 15/15/6-wide detail lines. With 5 rows, rows 0 to 3
					// are written and the header says 4. i ends at size-1, so the final row is the
					// one passed on below.
					for(i=0;i<list.size()-1;i++){
						line = (ArrayList)list.get(i);
						osw.write(ABSUtil.getFixLengthString((String)line.get(2),15));
						osw.write(ABSUtil.getFixLengthString((String)line.get(3),15));
						osw.write(ABSUtil.getFixLengthString((String)line.get(4),6));
						osw.write(CRLF);
					}
					osw.flush();
					osw.close();
					// An IOException while writing skips this call, so the data layer is only
					// updated after the file is written and closed.
					pdWearer.updateDeleteWearerAndInventoriesLCTTransaction((ArrayList)list.get(i));
				}
			}
		}catch (IOException ex) {
			ExceptionHandlerServer.handle(ex);
		}finally{
			try{
				if(osw != null){
					osw.close();
				}
				if(fos != null){
					fos.close();
				}
			}catch (Exception ex){
				ExceptionHandlerServer.handle(ex);
			}
		}
	}
	
	public void setPackingNoteIDToExport(long packingNoteIDToExport){
		this.packingNoteIDToExport = packingNoteIDToExport;
	}
	public long getPackingNoteIDToExport(){
		return this.packingNoteIDToExport;
	}
	
	public void setProxyPL(ProxyCallbackProgressListener proxyPL){
		this.proxyPL = proxyPL;
	}
	
	public ProxyCallbackProgressListener getProxyPL(){
		return this.proxyPL;
	}
}
