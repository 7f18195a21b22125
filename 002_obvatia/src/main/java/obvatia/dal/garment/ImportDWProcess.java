package obvatia.dal.garment;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.DeliveryMgr;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.HelperTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The DW import of the scheduled plant processes (process 69): delivered quantities that an
 * outside system leaves as text files in the import folder of the plant become delivery notes
 * (packing notes with their lines).
 * <p>
 * The folder is the plant setting {@value #SETTING_IMPORT_FOLDER}. Every file ending in .txt or
 * .csv is read; each line holds, separated by semicolons:
 * <pre>
 * delivery point code;delivery date (yyyyMMdd);product code;size code;quantity
 * </pre>
 * The lines of one file with the same delivery point and delivery date make one delivery note.
 * The lines that were imported are copied to the sub folder Ok, the rejected ones with their
 * reason to the sub folder Fail; the file itself is removed afterwards.
 * <p>
 * The caller runs the import in a session of the plant whose workstation is allowed to add
 * products to delivery notes. When that workstation does not allow all products, a product must
 * be on the product list of the customer of the delivery point on the delivery date.
 */
@Service
@Scope("prototype")
public class ImportDWProcess implements MethodObject {

	private static final Logger logger = Logger.getLogger(ImportDWProcess.class);

	/** plant setting holding the folder the files are read from */
	public static final String SETTING_IMPORT_FOLDER = "IMPDIRDW";

	/** processType written in the header of the process log */
	private static final String PROCESS_TYPE = "ImportDW";

	private static final String FOLDER_OK = "Ok";
	private static final String FOLDER_FAIL = "Fail";
	private static final String SEPARATOR = ";";
	private static final int NUMBER_OF_FIELDS = 5;
	private static final String DATE_PATTERN = "yyyyMMdd";

	/** One accepted line of a file, with the ids it was resolved to. */
	private static final class ImportLine {
		private final String text;
		private final long deliveryPointID;
		private final long customerID;
		private final Date deliveryDate;
		private final long productID;
		private final long sizeDefinitionID;
		private final int quantity;

		private ImportLine(String text, long deliveryPointID, long customerID, Date deliveryDate, long productID,
				long sizeDefinitionID, int quantity) {
			this.text = text;
			this.deliveryPointID = deliveryPointID;
			this.customerID = customerID;
			this.deliveryDate = deliveryDate;
			this.productID = productID;
			this.sizeDefinitionID = sizeDefinitionID;
			this.quantity = quantity;
		}
	}

	/** A line that is rejected, with the reason written to the Fail file. */
	private static final class RejectedLineException extends Exception {
		private static final long serialVersionUID = 1L;

		private RejectedLineException(String message) {
			super(message);
		}
	}

	/**
	 * Imports the files of the import folder of the plant of the process.
	 *
	 * @param plantProcess the plant process (process 69) being run
	 * @param lastRun the moment of the previous run (null for the first run), written to the log
	 * @throws ServerArchipelException when the log cannot be written
	 */
	public void importDW(PlantProcess plantProcess, Timestamp lastRun) throws ServerArchipelException {
		ScheduledProcessLogFile log = new ScheduledProcessLogFile(plantProcess, PROCESS_TYPE);
		try {
			log.addMessageLinePlusNewLine("DW import for plant " + plantProcess.getPlant().getCode()
					+ (lastRun == null ? ", first run" : ", previous run " + ABSUtil.getTimestampToString(lastRun)));
			String folder = getImportFolder(plantProcess, log);
			if (folder == null) {
				return;
			}
			File[] files = new File(folder).listFiles(f -> {
				String name = f.getName().toLowerCase();
				return f.isFile() && (name.endsWith(".txt") || name.endsWith(".csv"));
			});
			if (files == null || files.length == 0) {
				log.addMessageLinePlusNewLine("No files to import in " + folder);
				return;
			}
			// listFiles returns files in no set order; sorting by path makes each run import the
			// files in name order.
			Arrays.sort(files);
			String folderOk = folder + File.separator + FOLDER_OK;
			String folderFail = folder + File.separator + FOLDER_FAIL;
			// Both sub folders must exist before any file is read, because a file is removed once
			// its lines are written there.
			if (!makeFolder(folderOk, log) || !makeFolder(folderFail, log)) {
				return;
			}
			int totalNotes = 0;
			int totalRejected = 0;
			for (File file : files) {
				log.addMessageLinePlusNewLine("File " + file.getName());
				int[] result = importFile(file, folderOk, folderFail, log);
				// A file that could not be read is left in place and is read again by the next
				// run.
				if (result == null) {
					continue;
				}
				log.addMessageLinePlusNewLine("Delivery notes created: " + result[0] + ", lines imported: " + result[1]
						+ ", lines rejected: " + result[2]);
				totalNotes += result[0];
				totalRejected += result[2];
				// The file is only removed after its lines were copied to Ok and Fail. If removal
				// fails, the next run imports it again and appends to the same Ok and Fail files.
				if (!file.delete()) {
					log.addMessageLinePlusNewLine("File " + file.getName() + " could not be removed", 3);
				}
			}
			log.addMessageLinePlusNewLine("Files: " + files.length + ", delivery notes created: " + totalNotes
					+ ", lines rejected: " + totalRejected);
		} finally {
			try {
				log.end();
			} catch (Exception ex) {
				logger.warn("Cannot close the DW import log", ex);
			}
		}
	}

	/** The import folder of the plant, or null (logged) when it is not set or does not exist. */
	private String getImportFolder(PlantProcess plantProcess, ScheduledProcessLogFile log) throws ServerArchipelException {
		String folder = null;
		try {
			folder = AppServer.getInstance().getStringSettingValue(plantProcess.getPlant(), SETTING_IMPORT_FOLDER);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Setting " + SETTING_IMPORT_FOLDER + " cannot be read");
		}
		if (folder == null || folder.trim().length() == 0) {
			log.addMessageLinePlusNewLine("No import folder set (setting " + SETTING_IMPORT_FOLDER + ")", 3);
			return null;
		}
		folder = folder.trim();
		try {
			ABSUtil.checkFolderExists(folder);
		} catch (FileNotFoundException ex) {
			log.addMessageLinePlusNewLine("Import folder " + folder + " does not exist", 3);
			return null;
		}
		return folder;
	}

	private boolean makeFolder(String folder, ScheduledProcessLogFile log) throws ServerArchipelException {
		HelperTools.makeFolder(folder);
		try {
			ABSUtil.checkFolderExists(folder);
			return true;
		} catch (FileNotFoundException ex) {
			log.addMessageLinePlusNewLine("Folder " + folder + " cannot be created", 3);
			return false;
		}
	}

	/**
	 * Imports one file: checks every line, then creates one delivery note per delivery point and
	 * delivery date with its lines. Returns the number of notes created, of lines imported and of
	 * lines rejected, or null when the file cannot be read.
	 */
	private int[] importFile(File file, String folderOk, String folderFail, ScheduledProcessLogFile log)
			throws ServerArchipelException {
		// The same charset is used to write the Ok and Fail files, so copied lines are encoded
		// like the input.
		Charset charset = Charset.defaultCharset();
		List<String> okLines = new ArrayList<String>();
		List<String> failLines = new ArrayList<String>();
		// Insertion order keeps the notes in the order of the first line of each delivery point
		// and date.
		Map<String, List<ImportLine>> notes = new LinkedHashMap<String, List<ImportLine>>();
		int lineNumber = 0;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset))) {
			String text;
			while ((text = reader.readLine()) != null) {
				lineNumber++;
				// Blank lines go neither to Ok nor to Fail and are not counted, but they still
				// advance lineNumber so the logged numbers match the file.
				if (text.trim().length() == 0) {
					continue;
				}
				try {
					ImportLine line = checkLine(text);
					// Lines for the same point and date share one note even when they are not
					// adjacent. For example, point 12 gives the key "12#" followed by the date as
					// yyyy-mm-dd.
					String key = line.deliveryPointID + "#" + line.deliveryDate;
					notes.computeIfAbsent(key, k -> new ArrayList<ImportLine>()).add(line);
				} catch (RejectedLineException ex) {
					// A Fail line is the original text plus ";" and the reason. Moved back
					// unchanged, it has more than 5 fields and is rejected again.
					failLines.add(text + SEPARATOR + ex.getMessage());
					log.addMessageLinePlusNewLine("Line " + lineNumber + ": " + ex.getMessage(), 3);
				}
			}
		} catch (IOException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot read " + file.getAbsolutePath());
			log.addMessageLinePlusNewLine("File " + file.getName() + " cannot be read: " + ex.getMessage(), 3);
			// On a read error, lines already checked are dropped: no note is created and no Ok or
			// Fail file is written.
			return null;
		}

		int notesCreated = 0;
		DeliveryMgr deliveryMgr = Main.getBean(DeliveryMgr.class);
		for (List<ImportLine> lines : notes.values()) {
			try {
				createDeliveryNote(deliveryMgr, lines);
				// Each note is committed on its own, so a later failing note does not undo earlier
				// ones. The rollback only discards the work of the current note.
				Transaction.commit();
				notesCreated++;
				for (ImportLine line : lines) {
					okLines.add(line.text);
				}
			} catch (Exception ex) {
				Transaction.rollback();
				ExceptionHandlerServer.handleWithLogOnly(ex, "DW import: delivery note not created");
				for (ImportLine line : lines) {
					// All lines of a failed note are moved to Fail, even though each line passed
					// checkLine.
					failLines.add(line.text + SEPARATOR + "Delivery note not created: " + ex.getMessage());
				}
				log.addMessageLinePlusNewLine("Delivery note not created: " + ex.getMessage(), 3);
			}
		}
		writeLines(new File(folderOk, file.getName()), okLines, charset, log);
		writeLines(new File(folderFail, file.getName()), failLines, charset, log);
		// Example: 10 lines, 2 rejected, the other 8 forming 3 notes of which one with 2 lines
		// fails, gives {2, 6, 4}. The third count covers both rejected lines and lines of failed
		// notes.
		return new int[] {notesCreated, okLines.size(), failLines.size()};
	}

	/** Creates the delivery note of lines (all of one delivery point and date) and its lines. */
	private void createDeliveryNote(DeliveryMgr deliveryMgr, List<ImportLine> lines) throws ServerArchipelException {
		// Never empty: a list is only created in importFile together with its first line.
		ImportLine first = lines.get(0);
		Session session = AppServer.getCurrentSession();
		PackingNote pn = new PackingNote();
		pn.setDeliveryPoint(new DeliveryPoint(first.deliveryPointID));
		pn.setCustomer(new Customer(first.customerID));
		pn.setDeliveryDate(first.deliveryDate);
		pn.setCreationTimestamp(new Timestamp(System.currentTimeMillis()));
		// Without a session the note gets no process unit, note number, status or department.
		if (session != null) {
			BusinessUnit processBU = session.getCurrentBusinessUnit();
			if (processBU.getID() <= 0) {
				// the scheduled run's session holds a unit without id that carries the process's plant
				processBU = Main.getBean(IPDBusinessUnit.class).getFirstBusinessUnitOfPlant(processBU.getPlant().getID());
			}
			pn.setProcessBU(processBU);
			// The note number is drawn per process unit code, so the unit must be resolved first.
			pn.setNoteNumber(Main.getBean(IPDPackingNote.class).getNoteNumber(processBU.getCode()));
			pn.setStatus(new Status(AppServer.getInstance().getStatusID("PN", "30", session.getLocale())));
			if (session.getWorkstation() != null && session.getWorkstation().getPlantDepartment() != null) {
				pn.setPlantDepartment(session.getWorkstation().getPlantDepartment());
			}
		}
		long id = deliveryMgr.addPackingNote(pn);
		// An id of 0 or less counts as a failure. The exception makes importFile roll back and
		// send all lines of the note to Fail.
		if (id <= 0) {
			throw new ServerArchipelException("Delivery note not created", "Delivery note not created");
		}
		// The id is set before the lines are added, because every line refers to this note.
		pn.setID(id);
		for (ImportLine line : lines) {
			PackingNoteLine pnl = new PackingNoteLine();
			pnl.setPackingNote(pn);
			pnl.setProduct(new Product(line.productID));
			pnl.setSizeDefinition(new SizeDefinition(line.sizeDefinitionID));
			pnl.setDeliveredAmount(line.quantity);
			pnl.setCreationTimestamp(new Timestamp(System.currentTimeMillis()));
			deliveryMgr.addPackingNoteLine(pnl);
		}
	}

	/**
	 * Checks one line and resolves its codes.
	 *
	 * @throws RejectedLineException with the reason when the line cannot be imported
	 */
	private ImportLine checkLine(String text) throws RejectedLineException, ServerArchipelException {
		// Limit -1 keeps trailing empty fields. So "a;b;c;d;" yields 5 fields and is rejected as
		// "Field 5 is empty" rather than for its field count.
		String[] fields = text.split(SEPARATOR, -1);
		if (fields.length != NUMBER_OF_FIELDS) {
			throw new RejectedLineException("Line does not hold " + NUMBER_OF_FIELDS + " fields");
		}
		// Fields are trimmed for the checks and lookups, while ImportLine keeps the untrimmed text
		// for the Ok and Fail files.
		for (int i = 0; i < fields.length; i++) {
			fields[i] = fields[i].trim();
			if (fields[i].length() == 0) {
				throw new RejectedLineException("Field " + (i + 1) + " is empty");
			}
		}
		Date deliveryDate;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
			// Non-lenient, so a month 13 or day 32 is rejected instead of rolling over into the
			// next month or year.
			sdf.setLenient(false);
			deliveryDate = new Date(sdf.parse(fields[1]).getTime());
		} catch (ParseException ex) {
			throw new RejectedLineException("Delivery date " + fields[1] + " is not a date " + DATE_PATTERN);
		}
		int quantity;
		try {
			quantity = Integer.parseInt(fields[4]);
		} catch (NumberFormatException ex) {
			throw new RejectedLineException("Quantity " + fields[4] + " is not a number");
		}
		// A quantity of 0 is rejected as well.
		if (quantity <= 0) {
			throw new RejectedLineException("Quantity " + quantity + " is not above 0");
		}
		// Format checks come first, then the lookups; only the first failing check is reported for
		// a line.
		long[] deliveryPoint = findDeliveryPoint(fields[0]);
		if (deliveryPoint == null) {
			throw new RejectedLineException("Delivery point " + fields[0] + " not found");
		}
		// -1 also results from a database error if ExceptionHandlerServer.handle returns, and the
		// line is then reported as not found.
		long productID = findID("select PRODUCT_ID from PRODUCT where CODE = ?", fields[2]);
		if (productID <= 0) {
			throw new RejectedLineException("Product " + fields[2] + " not found");
		}
		long sizeDefinitionID = findID("select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = ?", fields[3]);
		if (sizeDefinitionID <= 0) {
			throw new RejectedLineException("Size " + fields[3] + " not found");
		}
		Session session = AppServer.getCurrentSession();
		Workstation workstation = session == null ? null : session.getWorkstation();
		// Without a session or workstation every product is allowed.
		boolean allProducts = workstation == null || workstation.isDelNoteAllowAllProducts();
		if (!allProducts && !isOnProductList(deliveryPoint[1], productID, deliveryDate)) {
			throw new RejectedLineException("Product " + fields[2] + " is not on the product list of the customer");
		}
		return new ImportLine(text, deliveryPoint[0], deliveryPoint[1], deliveryDate, productID, sizeDefinitionID, quantity);
	}

	/** Id and customer id of the delivery point with the code, or null. */
	private long[] findDeliveryPoint(String code) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(
					"select DELIVERYPOINT_ID, CUSTOMER_ID from DELIVERYPOINT where CODE = ?");
			stmt.setString(1, code);
			rs = stmt.executeQuery();
			// With several rows for the code, the first row returned is used.
			return rs.next() ? new long[] {rs.getLong(1), rs.getLong(2)} : null;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/** The id that the statement (one code parameter) selects, or -1. */
	private long findID(String sql, String code) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			stmt.setString(1, code);
			rs = stmt.executeQuery();
			return rs.next() ? rs.getLong(1) : -1L;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return -1L;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/** True when the product is on the product list of the customer on the date. */
	private boolean isOnProductList(long customerID, long productID, Date date) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(
					"select 1 from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? "
					+ "and DATEACTIVE <= ? and DATEINACTIVE > ?");
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setDate(3, date);
			stmt.setDate(4, date);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/** Writes the lines to the file (appending to an existing one); nothing when there are none. */
	private void writeLines(File file, List<String> lines, Charset charset, ScheduledProcessLogFile log)
			throws ServerArchipelException {
		// No empty Ok or Fail file is created.
		if (lines.isEmpty()) {
			return;
		}
		// Appends, so a file of the same name from an earlier run is extended, not overwritten.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), charset)) {
			for (String line : lines) {
				writer.write(line);
				// CRLF line ends on every platform.
				writer.write("\r\n");
			}
		} catch (IOException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot write " + file.getAbsolutePath());
			log.addMessageLinePlusNewLine("File " + file.getAbsolutePath() + " cannot be written", 3);
		}
	}
}
