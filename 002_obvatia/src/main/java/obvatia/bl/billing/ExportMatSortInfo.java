/*
 * For each route control in a list, writes a fixed-width text file into the directory configured
 * for the session's plant and logs the run to a timestamped log file and to a progress listener.
 * The constructor reads the directory and charset settings and prepares the formats;
 * exportMatSortInfo then checks the directory and, for each route, builds a file name from route
 * number, year, week and weekday. It writes a header line and one line per packing note line, then
 * stamps the route's export date. Every field goes through formatString, and every log line goes
 * through showMessage and addToLog.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives a new instance each time the container is asked for one, so each instance
 * keeps the session, settings and resource bundle current when it was built.
 */
@Service
@Scope(value = "prototype")
public class ExportMatSortInfo implements MethodObject {

	private static final String CRLF = "\r\n";
	private static final String CR = "\r";
	private static final String LF = "\n";
	private static final String SPACE = " ";
	private static final String DASH = "-";
	private static final char DASH_CH = '-';

	private ABSResourceBundle res;
	/**
	 * Set during field initialisation, before the constructor body runs, so the bundle lookup and
	 * setting reads below can use it.
	 */
	private Session session = AppServer.getCurrentSession();
	private String expDirectoryMatSort;
	private Charset asciiCharset;
	private String charsetName = "";
	private NumberFormat integerFormat;
	private NumberFormat twoDecimalFormat;
	private SimpleDateFormat dateFormat;
	
	private IPDRouteControl pdRouteControl;
	
	private IPDPackingNoteLine pdPackingNoteLine;


	public ExportMatSortInfo() throws ServerArchipelException {
		this.res = ABSResourceBundle.getBundle("ExportMatSortInfo_Res",ABSUtil.getLocale(session.getCurrentLanguage().getCode()));
		try {
			final AppServer absSystem = AppServer.getInstance();
			// If this lookup fails the value stays null, and exportMatSortInfo then stops early
			// with the no-directory message instead of throwing.
			this.expDirectoryMatSort = absSystem.getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPDIRMATSORT");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting EXPORTMATSORTINFO System setting");
		}
		int charsetSetting = 0;
		try {
			final AppServer absSystem1 = AppServer.getInstance();
			// A failed read falls back to 0, which is still passed to getCharsetForSystemSetting,
			// so a charset is always chosen; Charset.forName throws at construction if the
			// resulting name is not supported.
			charsetSetting = absSystem1.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,
					String.valueOf(this.res.getString("msgErrSystemSetting")) + " " + "EXPORTCHARSET");
			charsetSetting = 0;
		}
		this.charsetName = ABSUtil.getCharsetForSystemSetting(charsetSetting);
		this.asciiCharset = Charset.forName(this.charsetName);
		// setup format for integer
		integerFormat = NumberFormat.getInstance();
		// Grouping off and zero fraction digits make numbers print as plain digits, e.g. 1234
		// becomes "1234" rather than a locale-grouped form, which the fixed-width fields need.
		integerFormat.setMinimumFractionDigits(0);
		integerFormat.setMaximumFractionDigits(0);
		integerFormat.setParseIntegerOnly(true);
		integerFormat.setGroupingUsed(false);
		// setup format for two decimals number
		twoDecimalFormat = NumberFormat.getInstance();
		twoDecimalFormat.setMinimumFractionDigits(2);
		twoDecimalFormat.setMaximumFractionDigits(2);
		twoDecimalFormat.setParseIntegerOnly(true);
		twoDecimalFormat.setGroupingUsed(false);
		// Used only for the driving date shown in the log, not in the export file.
		this.dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
	}


	/**
	 * Writes one export file per RouteControl in routes. Each element must be a RouteControl, or
	 * the cast inside the loop throws. A null list writes nothing, but the outer finally still
	 * ends the progress process and closes the log.
	 */
	public void exportMatSortInfo(ProxyCallbackProgressListener proxyPL, ArrayList routes) throws ServerArchipelException {
		FileWriter logProcessing = null;
		try {
			final File logF = this.createLogFile("titleExportMatSortInfo");
			// The second argument opens the log in append mode when a file with the same name
			// already exists.
			logProcessing = new FileEncodingWriter(logF, logF.exists());
			// Both early returns below still pass through the outer finally, so proxyPL.endProcess
			// runs on every path.
			if (this.expDirectoryMatSort == null || expDirectoryMatSort.trim().equals("")) {
				this.showMessage(logProcessing, this.res.getString("msgNoDirectory"));
				this.closeLog(logProcessing);
				return;
			}
			
			File dir = new File(expDirectoryMatSort);
			if(!dir.exists() || !dir.isDirectory()) {
				proxyPL.setMessage(this.res.getString("logDirInvalid"));
				this.showMessage(logProcessing, this.res.getString("logDirInvalid"));
				this.closeLog(logProcessing);
				return;
			}
			FileOutputStream fos			= null;
			OutputStreamWriter osw			= null;
			File file						= null;
			if (routes != null) {
				proxyPL.setMessage(this.res.getString("logExportMatSortInfo"));
				this.showMessage(logProcessing, this.res.getString("logExportMatSortInfo"));
				
				// write exportdate, expuser
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
				String timestamp = sdf.format(Calendar.getInstance().getTime());
				this.showMessage(logProcessing, this.res.getString("logExpDate") + timestamp);
				proxyPL.setMessage(this.res.getString("logExpDate") + timestamp);

				this.showMessage(logProcessing, this.res.getString("logExpSystemUser") + session.getSysUserProfile().getName());
				proxyPL.setMessage(this.res.getString("logExpSystemUser") + session.getSysUserProfile().getName());
				int year;
				int week, day;
				Iterator it = routes.iterator();
				while (it.hasNext()) {
					try {
						RouteControl rc = (RouteControl)it.next();
						// Listed again for each route, so files created for earlier routes in the
						// same run count when checking name collisions below; a null result
						// (listing failed) skips that check.
						String[] createdFileNames = dir.list();
						
						year = ABSUtil.getYearNumber(rc.getDrivingDate());
						String yearString = "" + year;
						yearString 	= ABSUtil.getLastNDigits(yearString, 2);
						week = ABSUtil.getWeekNumber(rc.getDrivingDate());
						day = ABSUtil.getABSDayOfWeek(rc.getDrivingDate());
						String routeNr = String.valueOf(rc.getRoute().getRouteNumber()).trim();
						// Keeps only the last four characters, e.g. route 12345 gives "2345", so
						// the route part of the file name never exceeds four characters.
						if(routeNr.length() >= 4) {
							int length = routeNr.length();
							routeNr = routeNr.substring(length - 4, length);
						}
						// The name is four route characters, two year digits, two week digits, a
						// dot and one weekday character, ten characters in all, which matches the
						// ten-character prefix compared in the loop below.
						String fileName = this.formatString(routeNr, 4, true, '0') + yearString 
								+ this.formatString(integerFormat.format(week), 2, true, '0') + "." 
								+ this.formatString(integerFormat.format(day), 1, true, ' ');

						boolean fileAlreadyExists = false;
						int orderOfMultiplicity = 0;
						if(createdFileNames != null) {
							for(int i = 0; i < createdFileNames.length; i++) {
								String name = ABSUtil.getFirstNDigits(createdFileNames[i], 10);
								
								// Every existing file whose first ten characters equal the base
								// name counts, including the unsuffixed one, so a single earlier
								// file gives the suffix "01" and twelve give "12".
								if(fileName.equals(name)) {
									fileAlreadyExists = true;
									orderOfMultiplicity++;
								}
							}
						}
						
						if(fileAlreadyExists) {
							if(orderOfMultiplicity < 10)
								fileName += "0" + orderOfMultiplicity;
							else
								fileName += orderOfMultiplicity; // 2 digits after week number
						}
						
						file = new File(expDirectoryMatSort,fileName);
						// Removes any file already holding the final name, so the new file starts
						// empty and the append flag used later has nothing to append to.
						file.delete();
						
						
						try {
							file.createNewFile();
						}
						catch(IOException ioe) {
							this.showMessage(logProcessing, this.res.getString("msgDirectoryInvalid"));
							this.closeLog(logProcessing);
							throw ioe;	
						}
						
						proxyPL.setMessage(this.formatString("", 60, false, ' '));
						this.showMessage(logProcessing, this.formatString("", 60, false, ' '));
						//write route info to log file
						this.showMessage(logProcessing, this.res.getString("logRouteAndDrivingDate")+" "+this.formatString(integerFormat.format(rc.getRoute().getRouteNumber()), 4, true, '0')+" / "+
								this.formatString(this.dateFormat.format(rc.getDrivingDate()), 35, false, ' '));
						proxyPL.setMessage(this.res.getString("logRouteAndDrivingDate")+" "+this.formatString(integerFormat.format(rc.getRoute().getRouteNumber()), 4, true, '0')+" / "+
								this.formatString(this.dateFormat.format(rc.getDrivingDate()), 35, false, ' '));
						this.showMessage(logProcessing, this.res.getString("logExpFileName") + " " + fileName);
						proxyPL.setMessage(this.res.getString("logExpFileName") + " " + fileName);
						proxyPL.setMessage(this.formatString(DASH, 60, false, DASH_CH));
						this.showMessage(logProcessing, this.formatString(DASH, 60, false, DASH_CH));
						this.showMessage(logProcessing, "");
						proxyPL.setMessage("");
						/*
						 * set up a output
						 */

						fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
						osw = new OutputStreamWriter(fos, this.asciiCharset);
						
						String line = "";
						String msg = "";
						
						// Header layout: four blanks, export date as yy.MM.dd, driver name in 20
						// characters (blank when there is no driver), the four-character route
						// number, six blanks, a fixed 20-character text, the driving date, then
						// fixed markers.
						line += this.formatString("", 4, false, ' ');
						SimpleDateFormat sdf1 = new SimpleDateFormat("yy.MM.dd");
					    line += this.formatString(sdf1.format(Calendar.getInstance().getTime()), 8, false, ' ');
						if (rc.getRoute().getDriver() == null)
							line += this.formatString("", 20, false, ' ');
						else
							line += this.formatString(rc.getRoute().getDriver().getName(), 20, false, ' ');
						// Uses the possibly shortened routeNr from above, so the header shows the
						// same route digits as the file name.
						line += ABSUtil.LeftPad(routeNr, 4, '0');
						line += this.formatString("", 6, false, ' ');
						line += this.formatString("NORMAALI KUOARMA", 20, false, ' ');
						line += this.formatString(sdf1.format(rc.getDrivingDate()), 8, false, ' ');
						line += "E";
						line += "  .  .  ";
						line += "  .  .  ";
						osw.write(line + CRLF);
						osw.flush();
						// The lines come from the route's ID; the loop below writes one export
						// line and one log line for each.
						ArrayList matSortInfo = pdPackingNoteLine.getLinesForExportMatSortInfo(rc.getID());
						
						proxyPL.setMessage(this.formatString(this.res.getString("logStop"), 4, false, ' ')
						    + this.formatString("", 3, true, ' ')
							+ this.formatString(this.res.getString("logCustomer"), 10, false, ' ')
							+ this.formatString("", 5, true, ' ')
							+ this.formatString(this.res.getString("logProductCode"), 12, false, ' ') 
							+ this.formatString("", 5, true, ' ')
							+ this.formatString(this.res.getString("logActivity"), 8, false, ' ') 
							+ this.formatString("", 5, true, ' ')
							+ this.formatString(this.res.getString("logQuantity"), 8, false, ' '));

						this.showMessage(logProcessing, this.formatString(this.res.getString("logStop"), 4, false, ' ')
							        + this.formatString("", 3, true, ' ')
									+ this.formatString(this.res.getString("logCustomer"), 10, false, ' ')
									+ this.formatString("", 5, true, ' ')
									+ this.formatString(this.res.getString("logProductCode"), 12, false, ' ') 
									+ this.formatString("", 5, true, ' ')
									+ this.formatString(this.res.getString("logActivity"), 8, false, ' ') 
									+ this.formatString("", 5, true, ' ')
									+ this.formatString(this.res.getString("logQuantity"), 8, false, ' '));
						proxyPL.setMessage(this.formatString(DASH, 60, false, DASH_CH));
						this.showMessage(logProcessing, this.formatString(DASH, 60, false, DASH_CH));
						
						if(matSortInfo != null && matSortInfo.size() > 0) {
							proxyPL.setNoOfUnitsBar(matSortInfo.size());
							PackingNoteLine pcl = null;
							String deliverySchemeDesc = "";
							for(Iterator iterator = matSortInfo.iterator(); iterator.hasNext();) {
								pcl = (PackingNoteLine)iterator.next();

								line      = "";
								msg		  = "";
								// Detail layout: customer number right-aligned in 7, the literal
								// "01", distribution point number zero-filled to 2, product code
								// in 6, the delivery scheme token in 6 and the delivered amount
								// left-aligned in 4.
								line     += this.formatString(integerFormat.format(pcl.getPackingNote().getStop().getCustomer().getNumber()), 7, true, ' ');
								line     += "01";
								line     += this.formatString(integerFormat.format(pcl.getPackingNote().getDistributionPoint().getDistributionPointNumber()), 2, true, '0');
								line     += this.formatString(pcl.getProduct().getCode(), 6, false, ' ');
								deliverySchemeDesc = pcl.getDeliverySchemeDesc();
								if(deliverySchemeDesc != null && !"".equals(deliverySchemeDesc)) {
									// Only the text before the first "/" is kept, e.g. "AB/CD"
									// gives "AB"; the variable then holds that token, which the
									// log lines below reuse.
									StringTokenizer st = new StringTokenizer(deliverySchemeDesc,"/");
									deliverySchemeDesc = st.nextToken();
									line += this.formatString(deliverySchemeDesc, 6, false, ' ');
								} else {
									line += this.formatString("", 6, false, ' ');
								}
								line     += this.formatString(integerFormat.format(pcl.getDeliveredAmount()), 4, false, ' ');
								
								proxyPL.setMessage(this.formatString(integerFormat.format(pcl.getPackingNote().getStop().getStopNumber()), 4, true, ' ')
								        + this.formatString("", 3, true, ' ')
										+ this.formatString(integerFormat.format(pcl.getPackingNote().getStop().getCustomer().getNumber()), 6, true, ' ')
										+ this.formatString("", 11, true, ' ')
										+ this.formatString(pcl.getProduct().getCode(), 6, false, ' ') 
										+ this.formatString("", 10, true, ' ')
										+ this.formatString(deliverySchemeDesc, 6, false,' ') 
										+ this.formatString("", 5, true, ' ')
										+ this.formatString(integerFormat.format(pcl.getDeliveredAmount()), 4, true, ' '));
								this.showMessage(logProcessing, this.formatString(integerFormat.format(pcl.getPackingNote().getStop().getStopNumber()), 4, true, ' ')
								        + this.formatString("", 3, true, ' ')
										+ this.formatString(integerFormat.format(pcl.getPackingNote().getStop().getCustomer().getNumber()), 6, true, ' ')
										+ this.formatString("", 11, true, ' ')
										+ this.formatString(pcl.getProduct().getCode(), 6, false, ' ') 
										+ this.formatString("", 10, true, ' ')
										+ this.formatString(deliverySchemeDesc, 6, false,' ') 
										+ this.formatString("", 5, true, ' ')
										+ this.formatString(integerFormat.format(pcl.getDeliveredAmount()), 4, false, ' '));
								osw.write(line + CRLF);
								osw.flush();
							}
							//all data written successfully in file, mark exportdate
							try {
								// Reached only when the route had at least one line, so a route
								// with no lines gets a header-only file and no export date. A
								// failure here is reported and logged but does not stop the
								// remaining routes.
								pdRouteControl.updateExportDate(rc.getID());  
							} catch(Exception ex) {
								ExceptionHandlerServer.handle(ex);
								this.showMessage(logProcessing, ex.getMessage());
							}
							// Advances once per route that had lines, after setNoOfUnitsBar was
							// given that route's line count.
							proxyPL.incrementBar();
						}
					} finally {
						// Runs after each route, whether it succeeded or threw, so the route's
						// streams are closed before the next route opens new ones.
						if (fos != null) {try {fos.close();} catch (IOException ioe) {ExceptionHandlerServer.handleWithLogOnly(ioe, ioe.getMessage());}}
						if (osw != null) {try {osw.close();} catch (IOException ioe) {ExceptionHandlerServer.handleWithLogOnly(ioe, ioe.getMessage());}}
					}
				}
			}
		} catch (IOException ex) {
			ExceptionHandlerServer.handle(ex);
			Transaction.rollback();
		} finally {
			try {
				proxyPL.endProcess(this.session);
				if (logProcessing != null)
					logProcessing.close();
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
	}

	/**
	 * Builds "<fileName>_<yyyyMMddHHmmss>.log" in a "processes" subfolder of the log folder and
	 * creates that folder first. Because the name carries the time to the second, a run normally
	 * gets its own file.
	 */
	protected File createLogFile(String fileName) {
		final Calendar cal = Calendar.getInstance();
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		final String logMask = sdf.format(cal.getTime());
		fileName = String.valueOf(fileName) + "_" + logMask + ".log";
		final String folder = String.valueOf(ABSFolders.getInstance().getLogFolder()) + File.separatorChar + "processes";
		HelperTools.makeFolder(folder);
		return new File(folder, fileName);
	}

	/**
	 * Exceptions while closing are only logged, so the early-return paths in exportMatSortInfo
	 * never fail on closing.
	 */
	private void closeLog(FileWriter fw) {
		try {
			if (fw != null) {
				fw.close();
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, this.res.getString("expToPos"));
		}
	}
	
	/**
	 * Fits a value into exactly strLen characters: null becomes empty, longer text is cut to its
	 * first strLen characters, then the text is trimmed and padded with filler on the left when
	 * rightAlign is true, else on the right. Cutting comes before trimming, so leading blanks use
	 * up width; "  ABCD" with width 4 becomes "  AB", then "AB", then "AB  ".
	 */
	private String formatString(String value, int strLen, boolean rightAlign,
			char filler) {

		String text = value;
		
		
		if (text == null) {
			
			text = "";
		}
		if(text.length() > strLen) {
			text = text.substring(0,strLen);
		}
		if (rightAlign) {
			text = ABSUtil.LeftPad(text.trim(), strLen, filler);
		} else {
			text = ABSUtil.rightPad(text.trim(), strLen, filler);
		}
		return text;
	}

	/**
	 * A null writer is ignored, and write errors are logged but not thrown, so logging never
	 * interrupts the export.
	 */
	protected void showMessage(FileWriter fw, String message) {
		if (fw != null)
			try {
				this.addToLog(fw, message);
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, this.res.getString("Cannot_write_to"));
			}
	}

	protected void addToLog(FileWriter fw, String message)
			throws IOException {
		// Every log entry ends with CRLF; a null message is written as the text "null" because of
		// String.valueOf.
		fw.write(String.valueOf(message) + CRLF);
	}
}
