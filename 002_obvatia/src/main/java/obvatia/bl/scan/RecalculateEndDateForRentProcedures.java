/*
 * Recalculates the full-rent end date of unique items within customer, product, size and
 * last-issue-date ranges, and logs every item to a UTF-8 text file. doRecalculate opens the log in
 * the log folder's processes subfolder under a timestamped name and writes a header describing the
 * filters. It then passes the ranges and itself to pdUniqueItem.recalculateEndDateForRent.
 * writeHeaderInformationoLogFile and processOneUniqueItem depend on the log, the item counter and
 * the test-run flag set before that call, so they only work while doRecalculate holds the log
 * open. In a test run, items are logged but no end date is written back.
 */
package obvatia.bl.scan;

import obvatia.bl.MethodObject;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Timestamp;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope keeps the log, counter and test-run flag of one run from being shared with
 * another caller.
 */
@Service
@Scope("prototype")
public class RecalculateEndDateForRentProcedures implements MethodObject {

	private Session session = AppServer.getCurrentSession();
	private ABSResourceBundle res;
	private OutputStreamWriter log;
	private ProxyCallbackProgressListener proxyPL;
	private int noOfProcessedItems;
	private boolean testRun;

	private IPDUniqueItem pdUniqueItem;
	private IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;

	public RecalculateEndDateForRentProcedures() {
	}

	public void doRecalculate(CallbackObject pl, long minCustomer, long maxCustomer, String minProduct, String maxProduct,
			String minSize, String maxSize, Date minDate, Date maxDate, boolean isTestRun, long residualvalueschemeID)
			throws ServerArchipelException {

		if (pl != null) {
			proxyPL = new ProxyCallbackProgressListener(pl);
			proxyPL.startProcess();
		} else {
			proxyPL = null;
		}

		try {
			// res is loaded here for each run using the session locale;
			// writeHeaderInformationoLogFile also loads it if it is still null.
			res = ABSResourceBundle.getBundle("ServerMessages_Res", session.getLocale());

			String path2 = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "processes"
					+ File.separatorChar + "RecalculateEndDateForRent" + "_"
					+ ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())) + ".txt";

			// Every written string becomes a line of its own and is echoed to the progress listener
			log = new OutputStreamWriter(new FileOutputStream(path2), StandardCharsets.UTF_8) {
				@Override
				public void write(String str) throws IOException {
					super.write(str);
					super.write("\r\n");

					if (proxyPL != null) {
						proxyPL.setMessage(str);
					}

					this.flush();
				}
			};

			log.write(res.getString("msgRecalculationOfEndRentDate"));

			// Labels are right-padded to 22 characters so their values line up in one column.
			log.write(ABSUtil.rightPad(res.getString("msgDateTime") + ":", 22, ' ')
					+ (new Timestamp(System.currentTimeMillis())));
			log.write(ABSUtil.rightPad(res.getString("msgSystemuser") + ":", 22, ' ')
					+ session.getSysUserProfile().getName());

			// Each range line appears only when its lower bound is set; the upper bound is printed
			// beside it whatever its value. A minCustomer of -1 leaves the customer line out.
			if (minDate != null) {
				log.write(ABSUtil.rightPad(res.getString("msgFromLastIssueDate") + ":", 22, ' ')
						+ ABSUtil.rightPad(minDate.toString(), 16, ' ') + " to " + maxDate);
			}

			if (minCustomer != -1) {
				log.write(ABSUtil.rightPad(res.getString("msgFromCustomer") + ":", 22, ' ')
						+ ABSUtil.rightPad(String.valueOf(minCustomer), 16, ' ') + " to " + maxCustomer);
			}

			if (minProduct != null) {
				log.write(ABSUtil.rightPad(res.getString("msgFromProduct") + ":", 22, ' ')
						+ ABSUtil.rightPad(minProduct, 16, ' ') + " to " + maxProduct);
			}

			if (minSize != null) {
				log.write(ABSUtil.rightPad(res.getString("msgFromSize") + ":", 22, ' ')
						+ ABSUtil.rightPad(minSize, 16, ' ') + " to " + maxSize);
			}

			// Because the writer adds its own line break, this produces an empty line; the
			// test-run message below likewise ends in a blank line.
			log.write("\r\n");

			if (isTestRun) {
				log.write(res.getString("msgTestRun") + "\r\n");
			}

			// The counter and flag are set just before the data layer call, because
			// processOneUniqueItem reads them.
			noOfProcessedItems = 0;
			testRun = isTestRun;
			pdUniqueItem.recalculateEndDateForRent(minCustomer, maxCustomer, minProduct, maxProduct, minSize, maxSize,
					minDate, maxDate, residualvalueschemeID, this);

			// The separator is 128 dashes, the combined width of the eight 16-character columns.
			log.write(ABSUtil.rightPad("", 128, '-'));
			log.write(res.getString("msgTotalNumberItems") + ": " + noOfProcessedItems);

		} catch (ProcessCancelledException pce) {

			// Cancellation is rethrown to the caller, while other errors are reported and
			// swallowed. In both cases the finally block still closes the log and ends the
			// listener.
			throw pce;

		} catch (Exception ex) {
			if (proxyPL != null)
				proxyPL.setErrorMessage("Error " + ex.getMessage());

			ExceptionHandlerServer.handle(ex);
			return;
		} finally {
			try {
				if (log != null) {
					log.close();
				}
			} catch (Exception logex) {
				ExceptionHandlerServer.handle(logex);
			}

			if (proxyPL != null) {
				proxyPL.endProcess(session);
			}
		}
	}

	/**
	 * Sizes the progress bar to the item count and writes eight column titles, each padded to 16
	 * characters, followed by a separator line. It writes to log, so doRecalculate must already
	 * have opened it.
	 */
	public void writeHeaderInformationoLogFile(int numberOfItemsToProcess) throws IOException {
		if (proxyPL != null)
			proxyPL.setNoOfUnitsBar(numberOfItemsToProcess);

		if (res == null)
			res = ABSResourceBundle.getBundle("ServerMessages_Res", session.getLocale());

		log.write(ABSUtil.rightPad(res.getString("msgSPCustomer"), 16, ' ')
				+ ABSUtil.rightPad(res.getString("msgSPWearer"), 16, ' ')
				+ ABSUtil.rightPad(res.getString("msgSPProduct"), 16, ' ') + ABSUtil.rightPad(res.getString("Size1"), 16, ' ')
				+ ABSUtil.rightPad(res.getString("msg_repl_Fin_Meth_"), 16, ' ')
				+ ABSUtil.rightPad(res.getString("ID_Code"), 16, ' ')
				+ ABSUtil.rightPad(res.getString("msgOldDate"), 16, ' ')
				+ ABSUtil.rightPad(res.getString("msgNewDate"), 16, ' '));

		log.write(ABSUtil.rightPad("", 128, '-'));
	}

	/**
	 * Called once per item. It logs a row of 16-character columns, then, unless this is a test run,
	 * writes the item's endDateFullRent back to the UniqueItemFixedInfo row matched by UniqueItem_ID.
	 */
	public void processOneUniqueItem(UniqueItemNonPool ui) throws IOException, ServerArchipelException {

		if (proxyPL != null)
			proxyPL.incrementBar();

		noOfProcessedItems++;

		// The column order matches the titles written by writeHeaderInformationoLogFile. The
		// seventh column holds the last issue date under the msgOldDate title, and the eighth
		// holds the recalculated endDateFullRent.
		log.write(ABSUtil.rightPad(String.valueOf(ui.getCustomer().getNumber()), 16, ' ')
				+ ABSUtil.rightPad(String.valueOf(ui.getWearerEmployment().getWearer().getWearerNumber()), 16, ' ')
				+ ABSUtil.rightPad(ui.getProduct().getCode(), 16, ' ')
				+ ABSUtil.rightPad(ui.getSizeDefinition().getCode(), 16, ' ')
				+ ABSUtil.rightPad(ui.getFinishingMethod().getCode(), 16, ' ')
				+ ABSUtil.rightPad(String.valueOf(ui.getPrimaryID()), 16, ' ')
				+ ABSUtil.rightPad(ui.getUniqueItemFixedInfo().getLastIssueDate().toString(), 16, ' ')
				+ ABSUtil.rightPad(ui.getUniqueItemFixedInfo().getEndDateFullRent().toString(), 16, ' '));

		if (!testRun) {
			pdUniqueItemFixedInfo.updateColumn("UniqueItemFixedInfo", "UniqueItem_ID", ui.getID(), "endDateFullRent",
					ui.getUniqueItemFixedInfo().getEndDateFullRent(), 1);
		}
	}
}
