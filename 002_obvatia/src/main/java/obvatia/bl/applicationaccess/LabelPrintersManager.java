package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDPrintQueue;
import obvatia.dal.applicationaccess.IPDPrintQueueResidentialItem;
import obvatia.exceptions.ServerArchipelException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Builds the print lines of the queued labels and hands them to the label printers of the
 * server. A label printer is served through its print directory: every label is written there as
 * one text file that the label print engine picks up.
 * <p>
 * A print line holds the label fields separated by ';' and ends with CR LF; empty references give
 * empty fields. The first field tells the kind of label: "PQ" garment or emblem label, "ORS" OR or
 * pack label, "RI" residential item label; then the queue ID, the label layout code and the number
 * of labels follow, and then the data of the kind of label (see the builders below).
 */
@Service
public class LabelPrintersManager {

	private static final Logger logger = Logger.getLogger(LabelPrintersManager.class);

	private static final String SEPARATOR = ";";

	/**
	 * CR LF on every platform, so a line reads the same whichever server wrote it.
	 */
	private static final String LINE_END = "\r\n";

	private final IPDPrintQueue pdPrintQueue;

	private final IPDPrintQueueResidentialItem pdPrintQueueResidentialItem;

	@Autowired
	public LabelPrintersManager(IPDPrintQueue pdPrintQueue, IPDPrintQueueResidentialItem pdPrintQueueResidentialItem) {
		this.pdPrintQueue = pdPrintQueue;
		this.pdPrintQueueResidentialItem = pdPrintQueueResidentialItem;
	}

	/**
	 * Garment or emblem label: PQ; queue ID; layout; quantity; label type; customer ID; wearer
	 * employment ID; product ID; size ID; finishing method ID; garment sequence number; issue date
	 * (dd-MM-yyyy); station number; cost center code; cost center description; printer code.
	 */
	public StringBuffer getLineToPrintLabel(PrintQueue printQueue, LabelPrinter labelPrinter) {
		StringBuffer line = new StringBuffer();
		line.append("PQ");
		append(line, printQueue.getID());
		append(line, printQueue.getLabelLayout() != null ? printQueue.getLabelLayout().getCode() : null);
		append(line, printQueue.getQuantity());
		append(line, printQueue.getLabelType());
		appendID(line, printQueue.getCustomer());
		appendID(line, printQueue.getWearerEmployment());
		appendID(line, printQueue.getProduct());
		appendID(line, printQueue.getSizeDefinition());
		appendID(line, printQueue.getFinishingMethod());
		append(line, printQueue.getGarmentSequenceNumber());
		// A new formatter per line, because SimpleDateFormat keeps state and this service is one
		// shared Spring bean. The date is written as day, month and four-digit year, separated by
		// dashes.
		append(line, printQueue.getIssueDate() != null ? new SimpleDateFormat("dd-MM-yyyy").format(printQueue.getIssueDate()) : null);
		append(line, printQueue.getStationNumber());
		append(line, printQueue.getCostCenterCode());
		append(line, printQueue.getCostCenterDesc());
		// Without a printer the last field is empty, but its separator is still written, so the
		// field count stays the same.
		append(line, labelPrinter != null ? labelPrinter.getCode() : null);
		line.append(LINE_END);
		return line;
	}

	/**
	 * OR or pack label (label types 6, 7, 9 and 10): ORS; queue ID; layout; quantity; label type;
	 * customer ID; product ID; size ID; unique item ID; garment sequence number; station number;
	 * printer code.
	 */
	public StringBuffer getLineToPrintLabelORS(PrintQueue printQueue, LabelPrinter labelPrinter) {
		StringBuffer line = new StringBuffer();
		line.append("ORS");
		append(line, printQueue.getID());
		append(line, printQueue.getLabelLayout() != null ? printQueue.getLabelLayout().getCode() : null);
		append(line, printQueue.getQuantity());
		append(line, printQueue.getLabelType());
		appendID(line, printQueue.getCustomer());
		appendID(line, printQueue.getProduct());
		appendID(line, printQueue.getSizeDefinition());
		appendID(line, printQueue.getUniqueItem());
		append(line, printQueue.getGarmentSequenceNumber());
		append(line, printQueue.getStationNumber());
		append(line, labelPrinter != null ? labelPrinter.getCode() : null);
		line.append(LINE_END);
		return line;
	}

	/**
	 * Residential item label: RI; queue ID; layout; quantity; client ID; unique residential item ID;
	 * patching; preprinted (Y/N); station number; printer code.
	 */
	public StringBuffer getLineToPrintLabel(PrintQueueResidentialItem item, LabelPrinter labelPrinter) {
		StringBuffer line = new StringBuffer();
		line.append("RI");
		append(line, item.getID());
		append(line, item.getLabelLayout() != null ? item.getLabelLayout().getCode() : null);
		append(line, item.getQuantity());
		appendID(line, item.getClient());
		appendID(line, item.getUniqueResidentialItem());
		append(line, item.getPatching());
		// Written as Y or N, not as true or false.
		append(line, item.isPreprinted() ? "Y" : "N");
		append(line, item.getStationNumber());
		append(line, labelPrinter != null ? labelPrinter.getCode() : null);
		line.append(LINE_END);
		return line;
	}

	/**
	 * Writes the label to the print directory of the printer and marks the queue entry as
	 * processed; with commitTransaction the transaction is committed afterwards.
	 */
	public void printLabelOnServer(PrintQueue printQueue, LabelPrinter labelPrinter, boolean commitTransaction)
			throws ServerArchipelException {
		// Label types 6, 7, 9 and 10 get the shorter ORS line; every other type gets the PQ line.
		StringBuffer line = isORSLabel(printQueue) ? getLineToPrintLabelORS(printQueue, labelPrinter)
				: getLineToPrintLabel(printQueue, labelPrinter);
		// PQ and ORS lines both go to a file named with PQ and the queue ID. For example, printer
		// code ZB1 and ID 42 give ZB1_PQ42.txt.
		writeLabelFile(labelPrinter, "PQ" + printQueue.getID(), line);
		// The file is written first. If writing throws, the entry is not marked processed and
		// stays in the queue for the next try.
		pdPrintQueue.setPrintQueueToProcessed(printQueue.getID());
		// Keeps the object in step with the row just updated.
		printQueue.setProcessed(true);
		// Without the commit, the update waits in the caller's transaction, which then commits or
		// rolls it back.
		if (commitTransaction) {
			Transaction.commit();
		}
	}

	/**
	 * Writes the residential item label to the print directory of the printer and marks the queue
	 * entry as processed; with commitTransaction the transaction is committed afterwards.
	 */
	public void printLabelOnServer(PrintQueueResidentialItem item, LabelPrinter labelPrinter,
			boolean commitTransaction) throws ServerArchipelException {
		// Same order as for garment labels: file first, then the processed mark, so a failed write
		// leaves the entry unprocessed.
		writeLabelFile(labelPrinter, "RI" + item.getID(), getLineToPrintLabel(item, labelPrinter));
		pdPrintQueueResidentialItem.setPrintQueueToProcessed(item.getID());
		item.setProcessed(true);
		if (commitTransaction) {
			Transaction.commit();
		}
	}

	private static boolean isORSLabel(PrintQueue printQueue) {
		int type = printQueue.getLabelType();
		return type == 6 || type == 7 || type == 9 || type == 10;
	}

	/**
	 * Writes the line to "printer code_name.txt" in the print directory; the file is written under
	 * a temporary name first and renamed, so the print engine never reads half a label.
	 */
	private void writeLabelFile(LabelPrinter labelPrinter, String name, StringBuffer line)
			throws ServerArchipelException {
		// Checked before any file work, so a printer without a directory fails with its code in
		// the message.
		if (labelPrinter == null || labelPrinter.getPrintDirectory() == null
				|| labelPrinter.getPrintDirectory().trim().isEmpty()) {
			throw new ServerArchipelException("No print directory defined for label printer "
					+ (labelPrinter != null ? labelPrinter.getCode() : null));
		}
		File dir = new File(labelPrinter.getPrintDirectory().trim());
		// The code is trimmed, and the printer ID takes its place when there is no code. A code of
		// only blanks trims to nothing, giving a name that starts with '_'.
		String baseName = (labelPrinter.getCode() != null ? labelPrinter.getCode().trim() : String.valueOf(labelPrinter.getID()))
				+ "_" + name;
		// The temporary file sits in the same directory, so the rename does not cross file
		// systems.
		File tmp = new File(dir, baseName + ".tmp");
		File target = new File(dir, baseName + ".txt");
		try {
			// Missing directories are created, parents included.
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("unable to create " + dir.getPath());
			}
			// Written as ISO-8859-1, so characters outside that set come out as '?'.
			try (Writer writer = new OutputStreamWriter(Files.newOutputStream(tmp.toPath()), StandardCharsets.ISO_8859_1)) {
				writer.write(line.toString());
			}
			// renameTo can fail when the target exists. Files.move then replaces a file of the
			// same name that is still in the directory.
			if (!tmp.renameTo(target)) {
				Files.move(tmp.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException ex) {
			logger.error("Unable to write label file " + target.getPath(), ex);
			// Every I/O failure is logged and then rethrown as a ServerArchipelException, so
			// callers handle one exception type.
			throw new ServerArchipelException("Unable to write label file " + target.getPath(), ex.getMessage());
		}
	}

	/**
	 * The separator comes before each value, so the leading kind field has none and a null still
	 * adds an empty field.
	 */
	private static void append(StringBuffer line, Object value) {
		line.append(SEPARATOR);
		if (value != null) {
			// A ';' inside a value would shift every later field, so it becomes ',': "A;B" is
			// written as "A,B".
			line.append(String.valueOf(value).replace(SEPARATOR, ","));
		}
	}

	private static void appendID(StringBuffer line, PersistentObject po) {
		// A null reference gives an empty field; otherwise its ID is written.
		append(line, po != null ? Long.valueOf(po.getID()) : null);
	}
}
