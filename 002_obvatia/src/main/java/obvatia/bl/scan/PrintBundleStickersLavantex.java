/*
 * Builds one text print file of bundle stickers for a list of barcodes and hands it to a print
 * batch. The constructor reads the plant's export charset and print batch path settings and fixes
 * a temporary file name per workstation. printStickers then looks up each barcode's bundle and
 * rejects those whose primary ID is longer than eight characters. It appends one sticker block per
 * remaining bundle via printSticker, renames the file to its .TXT name, and starts the batch only
 * if at least one sticker was written. Progress and errors go to an optional callback listener,
 * and failures are logged instead of thrown.
 */
package obvatia.bl.scan;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Language;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.scan.IPDUniqueBundle;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.Time;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each caller its own instance, which matters because the writer, stream,
 * listener and file name are kept in fields during one run.
 */
@Service
@Scope("prototype")
public class PrintBundleStickersLavantex implements MethodObject {

	public final static String EMPTY = "";
	public final static String CRLF = "\r\n";

	public final static String CR = "\r";
	public final static String LF = "\n";

	private final static String TAB = "\t";

	private final static String BLANK = " ";

	private ProxyCallbackProgressListener proxyPL;

	private String printFileName;
	private File directory = null;

	private Charset asciiCharset;
	protected String charsetName = EMPTY;

	private FileOutputStream fos;
	private OutputStreamWriter osw;

	private Session session = AppServer.getCurrentSession();

	private SimpleDateFormat df, tf;
	private NumberFormat nf0;

	private IPDUniqueBundle pdUniqueBundle;
	private IPDLanguage pdLanguage;

	ABSResourceBundle res;

	private String printBatchPath = null;

	public PrintBundleStickersLavantex() {
		super();

		printFileName = "BundleSticker";
		// The temporary name is built with the workstation code, so separate workstations get
		// separate files in the shared print jobs folder.
		printFileName = ABSUtil.getReportFileNameTemp(printFileName, session.getWorkstation().getCode());

		df = new SimpleDateFormat("dd/MM-yyyy");
		tf = new SimpleDateFormat("hh:mm");

		nf0 = NumberFormat.getInstance();
		nf0.setMinimumFractionDigits(0);
		nf0.setMaximumFractionDigits(0);
		nf0.setParseIntegerOnly(true);
		nf0.setGroupingUsed(false);

		res = ABSResourceBundle.getBundle("PrintingBundleLabels_Res");

		int chset = 0;

		// If the EXPORTCHARSET setting cannot be read, the error is only logged and setting value
		// 0 goes to the charset lookup instead.
		try {
			chset = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
					"EXPORTCHARSET");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSysSetting") + " "
					+ "EXPORTCHARSET");
			chset = 0;
		}

		charsetName = ABSUtil.getCharsetForSystemSetting(chset);
		asciiCharset = Charset.forName(charsetName);

		try {
			printBatchPath = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(),
					"PRINTBATCHPATH");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting " + "PRINTBATCHPATH");
			printBatchPath = null;
		}
	}

	public void printStickers(CallbackObject pl, ArrayList idList, long buID) throws ServerArchipelException {
		try {

			// proxyPL is null when no callback is given, so every later progress call is guarded
			// by a null check.
			if (pl != null) {
				proxyPL = new ProxyCallbackProgressListener(pl);
			} else {
				proxyPL = null;
			}

			if (proxyPL != null) {
				proxyPL.startProcess();
			}

			directory = new File(ABSFolders.getInstance().getPrintJobsFolder(
					session.getCurrentBusinessUnit().getPlant().getCode()));

			File file = new File(directory, printFileName);
			file.createNewFile();

			// createNewFile either creates the file or finds it already there, so exists() is true
			// here and the stream appends after any earlier content.
			fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
			osw = new OutputStreamWriter(fos, asciiCharset);

			int cou;
			String sbuff;

			UniqueBundle ub;

			ArrayList<UniqueBundle> list = new ArrayList<UniqueBundle>();

			Language lang = session.getCurrentBusinessUnit().getPlant().getLanguage();
			// The second language starts as an ID -1 placeholder and falls back to it when the
			// "IT_IT" lookup returns null or throws, so printSticker always receives a non-null
			// language.
			Language italianLanguage = new Language(-1L);

			try {
				italianLanguage = pdLanguage.getLanguageForCode("IT_IT");
				if (italianLanguage == null)
					italianLanguage = new Language(-1L);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
				italianLanguage = new Language(-1L);
			}

			int listSize = idList.size();

			for (int k = 0; k < listSize; k++) {
				String barcode = (String) idList.get(k);
				ub = null;

				// A lookup that throws or returns null drops that barcode without any message;
				// only found bundles reach the list and count toward the progress bar size.
				try {
					ub = pdUniqueBundle.getUniqueBundleForPrinting(buID, barcode, lang.getID(), italianLanguage.getID());
				} catch (Exception ex) {
					ub = null;
				}

				if (ub != null) {
					list.add(ub);
				}
			}

			if (proxyPL != null)
				proxyPL.setNoOfUnitsBar(list.size());

			String msg, msg2;

			ub = null;

			Iterator it = list.iterator();
			cou = 0;
			while (it.hasNext()) {
				ub = (UniqueBundle) it.next();

				if (proxyPL != null) {
					msg2 = res.getString("msgPrintingSticker") + " " + ub.getPrimaryID();
					proxyPL.setMessage(msg2);
				}

				// printSticker pads the primary ID to width 8, so longer IDs are reported and
				// skipped. An ID of length 10 gives an error message containing "10", no sticker
				// is written, and cou is not incremented.
				if (ub.getPrimaryID().length() > 8) {
					msg = TAB + res.getString("errStickerLength") + " " + nf0.format(ub.getPrimaryID().length()) + " "
							+ res.getString("errStickerLength2");

					if (proxyPL != null)
						proxyPL.setErrorMessage(msg);
					else {
						Exception e = new Exception(msg);
						ExceptionHandlerServer.handleWithLogOnly(e, "Error");
					}
					// Skipped bundles also advance the bar, so it still reaches list.size() at the
					// end.
					it.remove();
					if (proxyPL != null)
						proxyPL.incrementBar();
					continue;
				} else {
					cou++;
					sbuff = printSticker(ub, lang, italianLanguage);
					osw.write(sbuff);

					if (proxyPL != null)
						proxyPL.incrementBar();
				}

				// Removing each processed element empties the list as it goes; the error branch
				// removes before its continue, so every element is removed once.
				it.remove();
			}

			if (osw != null)
				osw.close();

			if (fos != null)
				fos.close();

			if (proxyPL != null) {
				msg = res.getString("msgTotal") + " " + ABSUtil.LeftPad(nf0.format(cou), 12, ' ');
				proxyPL.setMessage(msg);
			}

			// The rename to the .TXT name happens only after both streams are closed, so the file
			// handed to printing is complete.
			printFileName = printFileName.replaceAll(".~~~", ".TXT");

			File fdest = new File(directory, printFileName);

			file.renameTo(fdest);

			// cou counts written stickers; with none written, the renamed file is left in place
			// and PRINTBUNDLE.BAT is not started.
			if (cou > 0) {
				ABSUtil.printAsciiSticker(ExceptionHandlerServer.getErrorLog(), printBatchPath, "PRINTBUNDLE.BAT", session
						.getWorkstation().getCode(), printFileName, session.getCurrentBusinessUnit().getPlant().getCode());
			}

		} catch (ProcessCancelledException pce) {
			// A cancelled run is only logged, and the file is neither renamed nor printed. The
			// finally block still closes the streams and ends the listener.
			ExceptionHandlerServer.handleWithLogOnly(pce, res.getString("msgCancel"));
			return;
		} catch (Exception ex) {
			if (proxyPL != null)
				proxyPL.setErrorMessage(res.getString("msgError") + " " + ex.getMessage());
			ExceptionHandlerServer.handle(ex);
			return;
		} finally {

			// Closing again here covers the early exits through the catch blocks; on the normal
			// path the writer and stream were already closed above.
			try {
				if (osw != null)
					osw.close();
				if (fos != null)
					fos.close();
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}

			if (proxyPL != null) {
				proxyPL.endProcess(session);
			}
		}
	}

	/**
	 * Builds one sticker as CRLF-terminated lines in a fixed order. The lines are a fixed header
	 * pair, the product code, the product description in the plant language, the primary ID padded
	 * to 8 with '0', and the quantity without decimals or grouping. Then come the date and the
	 * time of the bundle timestamp, the system user's name, the product group description, the
	 * product description in the second language, the finishing method code, and a fixed closing
	 * line. A missing description or finishing method still ends its line, so later line positions
	 * never shift.
	 */
	private String printSticker(UniqueBundle ub, Language lang, Language italianLanguage) throws ServerArchipelException {

		String sbuf = EMPTY;
		String hlp = EMPTY;

		Date date;
		Time time;

		date = new Date(ub.getTimestamp().getTime());
		time = new Time(ub.getTimestamp().getTime());

		sbuf += "FR" + '"' + "LAVA5" + '"';
		sbuf += CRLF;

		sbuf += "?";
		sbuf += CRLF;

		sbuf += ub.getProduct().getCode();
		sbuf += CRLF;

		if (ub.getProduct().getDescription(lang) != null && ub.getProduct().getDescription(lang).getDescription() != null) {
			sbuf += ub.getProduct().getDescription(lang).getDescription();
		}
		sbuf += CRLF;

		sbuf += ABSUtil.LeftPad(ub.getPrimaryID(), 8, '0');
		sbuf += CRLF;

		sbuf += nf0.format(ub.getQuantity());
		sbuf += CRLF;

		sbuf += df.format(date);
		sbuf += CRLF;

		sbuf += tf.format(time);
		sbuf += CRLF;

		hlp = AppServer.getInstance().getSysUserName(ub.getSystemUserID());
		// Longer user names are cut to their first three characters, so "ADMIN" becomes "ADM".
		if (hlp != null && hlp.length() > 3) {
			hlp = hlp.substring(0, 3);
		}
		sbuf += hlp;
		sbuf += CRLF;

		hlp = EMPTY;
		if (ub.getProduct().getProductGroup().getDescription(lang) != null
				&& ub.getProduct().getProductGroup().getDescription(lang).getDescription() != null) {

			hlp = ub.getProduct().getProductGroup().getDescription(lang).getDescription();
			if (hlp.length() > 15)
				hlp = hlp.substring(0, 15);
		}
		sbuf += hlp;
		sbuf += CRLF;

		if (ub.getProduct().getDescription(italianLanguage) != null
				&& ub.getProduct().getDescription(italianLanguage).getDescription() != null) {
			sbuf += ub.getProduct().getDescription(italianLanguage).getDescription();
		}
		sbuf += CRLF;

		if (ub.getFinishingMethod() != null) {
			sbuf += ub.getFinishingMethod().getCode();
		}
		sbuf += CRLF;

		sbuf += "P1";
		sbuf += CRLF;

		return sbuf;
	}

	/**
	 * Null becomes empty and text longer than strLen is cut to strLen. The trimmed result is then
	 * right-padded with spaces to strLen.
	 */
	private String formatString(String str, int strLen) {
		String hlp;

		hlp = str;
		if (hlp == null)
			hlp = EMPTY;

		if (hlp.length() > strLen) {
			hlp = hlp.substring(0, strLen);
		}

		hlp = ABSUtil.rightPad(hlp.trim(), strLen, ' ');
		return hlp;
	}

	private String formatNumber(long nr, int strLen, boolean leadZero, boolean truncLeft) {
		return formatNumber(nr, strLen, leadZero, truncLeft, false);
	}

	/**
	 * Zero with ifZeroReturnSpace gives strLen spaces, and a negative number becomes empty before
	 * padding. When the digits are too long, truncLeft keeps the rightmost ones: 12345 with strLen
	 * 3 gives "345", otherwise "123". Padding on the left uses '0' when leadZero is set, else
	 * spaces.
	 */
	private String formatNumber(long nr, int strLen, boolean leadZero, boolean truncLeft, boolean ifZeroReturnSpace) {
		String hlp = String.valueOf(nr);

		if (nr == 0 && ifZeroReturnSpace)
			return ABSUtil.LeftPad("", strLen, ' ');
		if (nr < 0)
			hlp = EMPTY;
		hlp = hlp.trim();

		if (hlp.length() > strLen) {
			if (truncLeft)
				hlp = hlp.substring(hlp.length() - strLen, hlp.length());
			else
				hlp = hlp.substring(0, strLen);
		}
		if (leadZero)
			hlp = ABSUtil.LeftPad(hlp, strLen, '0');
		else
			hlp = ABSUtil.LeftPad(hlp, strLen, ' ');
		return hlp;
	}
}
