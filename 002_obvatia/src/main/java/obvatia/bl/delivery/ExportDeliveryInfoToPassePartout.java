/*
 * Exports packing notes from a date range into a fixed-width text file while reporting progress to
 * a callback. The constructor loads texts in the session language, sets the date and number
 * formats, and picks the file charset from the EXPORTCHARSET setting, using 0 when that lookup
 * fails. exportDeliveryInfoToPassePartout reads the target directory and file name, and drives the
 * inner ProcessLogFile in the order constructor, start, addMessageLine, end. It lists the notes on
 * the progress listener, then sorts them by note number and writes a K line per note plus a D line
 * per note line. Errors are reported and logged rather than rethrown, and the finally block always
 * closes the file and ends the progress process.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.sql.Date;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class ExportDeliveryInfoToPassePartout implements MethodObject {
	private ABSResourceBundle res;
	/**
	 * Taken when the object is built, so language, business unit and plant all come from the
	 * session current at that moment.
	 */
	protected Session session = AppServer.getCurrentSession();
	protected IPDPackingNote pdPackingNote;
	protected SimpleDateFormat dateFormat;
	/**
	 * Always two decimals, rounding half up; 12.5 becomes "12.50".
	 */
	protected DecimalFormat floatFormat;
	protected String charsetName = "";
	/**
	 * Every file line ends with CR LF whatever the platform.
	 */
	protected static final String NEWLINE = "\r\n";
	protected static final char SPACE = ' ';

	public ExportDeliveryInfoToPassePartout() throws ServerArchipelException {
		// Language code from the session, lowercased, combined with the server's default country.
		res = ABSResourceBundle.getBundle("ExportDeliveryInfoToPassePartout_Res", new Locale(session.getCurrentLanguage().getCode().toLowerCase(), Locale.getDefault().getCountry()));
		dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		floatFormat = new DecimalFormat("###0.00");
		floatFormat.setRoundingMode(RoundingMode.HALF_UP);
		int chset = 0;
		try {
			chset = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, new StringBuilder(String.valueOf(res.getString("Error_getting1"))).append(' ').append("EXPORTCHARSET").toString());
			chset = 0;
		}
		charsetName = ABSUtil.getCharsetForSystemSetting(chset);
	}

	public void exportDeliveryInfoToPassePartout(CallbackObject pl,Date minDate,Date maxDate) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		ProcessLogFile exportFile = null;
		try {
			proxyPL.startProcess();
			// If a lookup fails, getStringSystemSetting returns null after handling. A null
			// directory makes new File throw, which lands in the generic catch below.
			String exportDirName = getStringSystemSetting("FINEXPORTDIRECTORY");
			String exportFileName = getStringSystemSetting("FINEXPORTFILENAME");
			exportFile = new ProcessLogFile(exportDirName, exportFileName);
			exportFile.start();
			proxyPL.setMessage(res.getString("titleExportInfoToPassePartout"));

			proxyPL.setMessage(new StringBuilder(String.valueOf(res.getString("lblFromDate"))).append(' ').append(DateFormat.getDateInstance().format(minDate)).append(' ').append(res.getString("lblToDate")).append(' ')
					.append(DateFormat.getDateInstance().format(maxDate)).toString());
			proxyPL.setMessage("");
			ArrayList packingnotes = pdPackingNote.getAllForExportToPassePartout(minDate, maxDate);
			// Returning here still runs the finally block, so the opened file is closed and the
			// process ended.
			if (packingnotes == null || packingnotes.size() == 0) {
				proxyPL.setErrorMessage(res.getString("msgNoPackingNotes"));
				return;
			}

			proxyPL.setMessage(new StringBuilder(String.valueOf(ABSUtil.rightPad(res.getString("Customer"), 40, ' '))).append(ABSUtil.rightPad(res.getString("DeliveryDate"), 20, ' '))
					.append(ABSUtil.rightPad(res.getString("DeliveryNotes"), 20, ' ')).toString());
			proxyPL.setMessage(ABSUtil.rightPad("-", 80, '-'));
			// The bar counts one unit per note, and the second loop advances it once per note.
			proxyPL.setNoOfUnitsBar(packingnotes.size());
			Iterator it = packingnotes.iterator();
			// -1 and null make the first row show both customer and date. After that, the customer
			// shows only when it changes, and the date when the customer or date changes. Example:
			// A/1 May, A/1 May, A/2 May prints "A, 1 May", blank, "blank, 2 May".
			long prevCustnr = -1;
			Date prevDate = null;
			while (it.hasNext()) {
				PackingNote pn = (PackingNote) it.next();
				String customer = "";
				if (prevCustnr != pn.getCustomer().getNumber()) {
					customer = new StringBuilder().append(pn.getCustomer().getNumber()).append(" ").append(pn.getCustomer().getName()).toString();
				}
				String deliveryDate = "";
				if (prevCustnr != pn.getCustomer().getNumber() || ABSUtil.compareSQLDates(prevDate, pn.getDeliveryDate()) != 0) {
					deliveryDate = DateFormat.getDateInstance().format(pn.getDeliveryDate());
				}

				// Cutting to 40 characters keeps long customer names from shifting the date and
				// note columns.
				proxyPL.setMessage(new StringBuilder(String.valueOf(ABSUtil.rightPad(customer, 40, ' ').substring(0, 40))).append(ABSUtil.rightPad(deliveryDate, 20, ' '))
						.append(ABSUtil.rightPad(new StringBuilder().append(pn.getNoteNumber()).toString(), 20, ' ')).toString());
				prevCustnr = pn.getCustomer().getNumber();
				prevDate = pn.getDeliveryDate();
			}
			// The screen listing above keeps the data-access order, while the file is written in
			// ascending note number. The sort is stable, so equal note numbers keep their listed
			// order.
			Collections.sort(packingnotes, new MyComparator());
			it = packingnotes.iterator();
			while (it.hasNext()) {
				PackingNote pn = (PackingNote) it.next();
				// "K" header record: note number, customer number, delivery date
				String msg = new StringBuilder().append("K").append(ABSUtil.LeftPad(new StringBuilder().append(pn.getNoteNumber()).toString(), 6, '0').substring(0, 6))
						.append(ABSUtil.LeftPad(new StringBuilder().append(pn.getCustomer().getNumber()).toString(), 8, '0').substring(0, 8))
						.append(ABSUtil.rightPad(dateFormat.format(pn.getDeliveryDate()), 10, ' ')).toString();
				// The K record layout is note number zero-padded to 6, customer number zero-padded
				// to 8, then the dd/MM/yyyy date. substring keeps the leftmost characters, so 123
				// becomes "000123" but 1234567 becomes "123456".
				exportFile.addMessageLine(msg);
				// A note without lines produces only its K record.
				if (pn.getAllPackingNoteLines() != null && pn.getAllPackingNoteLines().size() > 0) {
					Iterator it2 = pn.getAllPackingNoteLines().iterator();
					while (it2.hasNext()) {
						PackingNoteLine pnl = (PackingNoteLine) it2.next();
						// Sign is "0" for zero or positive and "-" for negative, and the amount is
						// written unsigned. -3.5 becomes "-" followed by "00003.50".
						String sign = "0";
						if (pnl.getDeliveredAmount() < 0) {
							sign = "-";
						}
						String hlp = pnl.getSizeDefinition().getCode();
						if (hlp.length() > 6) {
							hlp = hlp.substring(0, 6);
						}
						// "D" detail record per packing note line
						String msg2 = new StringBuilder().append("D").append(ABSUtil.LeftPad(new StringBuilder().append(pn.getNoteNumber()).toString(), 6, '0').substring(0, 6))
								.append(ABSUtil.LeftPad(pnl.getProduct().getCode(), 12, ' ')).append(ABSUtil.LeftPad(hlp, 6, ' '))
								.append(ABSUtil.LeftPad(pnl.getFinishingMethod().getCode(), 6, ' '))
								.append(ABSUtil.LeftPad(
										pnl.getProduct().getDescription(session.getCurrentLanguage()) == null ? "" : (pnl.getProduct().getDescription(session.getCurrentLanguage())).getDescription(), 30, ' '))
								.append(sign).append(ABSUtil.LeftPad(floatFormat.format(Math.abs(pnl.getDeliveredAmount())), 8, '0')).append("000000.000").append("000000.000").toString();
						// The D layout is note number (6), then product code, size and finishing
						// method right-aligned in 12, 6 and 6. Next come the description in 30
						// (empty when none exists), the sign, the amount in 8, and two constant
						// "000000.000" fields.
						exportFile.addMessageLine(msg2);
					}
				}
				proxyPL.incrementBar();
			}

		} catch (ServerArchipelException ex) {
			// Both catches report to the listener and log only; the two differ in using
			// getOriginalMessage versus getMessage.
			proxyPL.setErrorMessage(new StringBuilder(String.valueOf(res.getString("proxyPL_ErrorMessage3"))).append(ex.getOriginalMessage()).toString());
			ExceptionHandlerServer.handleWithLogOnly(ex, "Export Delivery Info to Passe Partout");
		} catch (Exception ex) {
			proxyPL.setErrorMessage(new StringBuilder(String.valueOf(res.getString("proxyPL_ErrorMessage3"))).append(ex.getMessage()).toString());
			ExceptionHandlerServer.handleWithLogOnly(ex, "Export Delivery Info to Passe Partout");
		} finally {
			// Null when failure happened before the file object was built.
			if (exportFile != null) {
				exportFile.end();
			}
			proxyPL.endProcess(session);
		}
	}

	protected String getStringSystemSetting(String settingName) throws ServerArchipelException {
		try {
			return AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), settingName);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, res.getString("Export_DeliveryInfo"), new StringBuilder(String.valueOf(res.getString("Error_getting1"))).append(' ').append(settingName).append(' ')
					.append(res.getString("systemsetting")).toString(), false, true);
			return null;
		}
	}

	/**
	 * The constructor only resolves the directory, creating it with parents if missing. start
	 * opens the writer, overwriting any existing file. addMessageLine writes and flushes one line
	 * at a time. end closes the writer only if start succeeded. Writing before start reaches a
	 * null writer, and that exception goes to the handler.
	 */
	private class ProcessLogFile {
		private String path = "";
		private String fileName = "";
		private OutputStreamWriter fileOutput = null;

		public ProcessLogFile(String exportDir, String exportFile) throws ServerArchipelException {
			try {
				File dir = new File(exportDir);
				if (!dir.isDirectory()) {
					dir.mkdirs();
				}
				path = dir.getPath();
				fileName = exportFile;
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}

		public void end() throws ServerArchipelException {
			if (fileOutput == null) {
				return;
			}
			try {
				fileOutput.close();
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}

		public void addMessageLine(String msg) throws ServerArchipelException {
			try {
				// Short lines are padded with spaces to 78 characters before CR LF.
				fileOutput.write(ABSUtil.rightPad(msg, 78, ' '));
				fileOutput.write(NEWLINE);
				fileOutput.flush();
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}

		private void start() throws ServerArchipelException {
			try {
				// An empty or unknown charset name makes forName throw. The exception is handled
				// here and leaves fileOutput null.
				Charset asciiCharset = Charset.forName(charsetName);
				fileOutput = new OutputStreamWriter(new FileOutputStream(new StringBuilder(String.valueOf(path)).append(File.separatorChar).append(fileName).toString(), false), asciiCharset);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}

		private void addNewLine() throws ServerArchipelException {
			try {
				fileOutput.write(NEWLINE);
				fileOutput.flush();
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	/**
	 * Orders notes by note number ascending and treats equal numbers as equal.
	 */
	private static class MyComparator implements Comparator, Serializable {
		@Override
		public int compare(Object o1, Object o2) {
			PackingNote pn1 = (PackingNote) o1;
			PackingNote pn2 = (PackingNote) o2;
			if (pn1.getNoteNumber() == pn2.getNoteNumber()) {
				return 0;
			} else if (pn1.getNoteNumber() > pn2.getNoteNumber()) {
				return 1;
			} else if (pn1.getNoteNumber() < pn2.getNoteNumber()) {
				return -1;
			}
			return 0;
		}
	}

}
