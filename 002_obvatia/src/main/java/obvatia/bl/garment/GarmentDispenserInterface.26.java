package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.garment.IPDLocker;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")

public class GarmentDispenserInterface implements MethodObject {

	private IPDUniqueItemNonPool pdUniqueItemNonPool;
	private IPDNonUniqueItem pdNonUniqueItem;
	private IPDBusinessUnit pdBusinessUnit;
	private IPDLocker pdLocker;
	private IPDPlant pdPlant;
	ABSResourceBundle res;
	private ArrayList scanStatuses = null;

	private boolean hasProcessedErrors = false;

	private void writeImportError(ScheduledProcessLogFile log, int nrLine, String line, String transaction, String rejectedReason, Customer customer) throws IOException, ServerArchipelException {
		writeCustomerImportError(log, customer);
		writeImportError(log, nrLine, line, transaction, rejectedReason, false);
	}

	private void writeImportError(ScheduledProcessLogFile log, int nrLine, String line, String transaction, String rejectedReason, boolean isWarning, Customer customer) throws IOException, ServerArchipelException {
		writeCustomerImportError(log, customer);
		writeImportError(log, nrLine, line, transaction, rejectedReason, isWarning);
	}

	/**
	 * Writes the same layout as the ScheduledProcessLogFile variant, but ends with an empty line
	 * and leaves the error flag untouched.
	 */
	private void writeImportError(MyLogFile log, int nrLine, String line, String transaction, String rejectedReason, boolean isWarning) throws IOException {
		if (isWarning) {
			log.write(ABSUtil.rightPad(res.getString("Warning_in_line"), 30, ' ') + " : " + String.valueOf(nrLine));
		} else {
			log.write(ABSUtil.rightPad(res.getString("Error_in_line"), 30, ' ') + " : " + String.valueOf(nrLine));
		}
		log.write(ABSUtil.rightPad(res.getString("Original_line"), 30, ' ') + " : " + line);
		log.write(ABSUtil.rightPad(res.getString("Transaction"), 30, ' ') + " : " + transaction);
		if (isWarning) {
			log.write(ABSUtil.rightPad(res.getString("Warning_Mgs"), 30, ' ') + " : " + rejectedReason);
		} else {
			log.write(ABSUtil.rightPad(res.getString("Rejected_Reason"), 30, ' ') + " : " + rejectedReason);
		}
		log.write("");
	}

	private void writeImportError(ScheduledProcessLogFile log, int nrLine, String line, String transaction, String rejectedReason) throws IOException, ServerArchipelException {
		writeImportError(log, nrLine, line, transaction, rejectedReason, false);
	}

	
	private void writeImportError(ScheduledProcessLogFile log, int nrLine, String line, String transaction, String rejectedReason, boolean isWarning) throws IOException, ServerArchipelException {
		// Warnings never reset the flag, and any error sets it for the rest of the run.
		hasProcessedErrors = (isWarning ? hasProcessedErrors : true);
		// The blank separator goes only to the ASCII file, so other log outputs get no empty line
		// between entries.
		log.addMessageLineOnlyInASCIIfile("\r\n");
		if (isWarning) {
			log.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("Warning_in_line"), 30, ' ') + " : " + String.valueOf(nrLine), 2);
		} else {
			// Level 3 marks errors and level 2 warnings in the log.
			log.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("Error_in_line"), 30, ' ') + " : " + String.valueOf(nrLine), 3);
		}
		log.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("Original_line"), 30, ' ') + " : " + line);
		log.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("Transaction"), 30, ' ') + " : " + transaction);
		if (isWarning) {
			log.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("Warning_Mgs"), 30, ' ') + " : " + rejectedReason, 2);
		} else {
			log.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("Rejected_Reason"), 30, ' ') + " : " + rejectedReason, 3);
		}
	}

	/**
	 * Returns the lowest sequence number from 1 upward not yet used by any unique or non-unique
	 * item of the wearer inventory. With used sequences {1,2,4} the answer is 3; with {1,2,3} no
	 * gap exists in 1..3, so 4 is returned.
	 */
	private int getNextSequenceWI(long wearerInventoryID) throws ServerArchipelException {

		ArrayList nuSequences = pdNonUniqueItem.getUsedSequencesWI(wearerInventoryID);
		ArrayList uSequences = pdUniqueItemNonPool.getUsedSequencesWI(wearerInventoryID);
		int totGarments = nuSequences.size() + uSequences.size();

		for (int i = 1; i <= totGarments; i++) {

			if (!uSequences.contains(i) && !nuSequences.contains(i)) {
				return i;
			}

		} // for

		return totGarments + 1;

	}

	/**
	 * Linear search through the scan statuses, which must be loaded before the first call. An
	 * empty or null list and an unknown code both throw, never return null.
	 */
	private Status getStatus(String code) {
		if ((scanStatuses == null) || (scanStatuses.size() == 0)) {
			throw new UnsupportedOperationException("No SCAN STATUS FOUND !!!");
		}
		Status status = null;
		Iterator it = scanStatuses.iterator();
		while (it.hasNext()) {
			status = (Status) it.next();
			if (status.getCode().equals(code)) {
				return status;
			}
		}
		// should have found a status
		throw new IllegalArgumentException("No SCAN STATUS of code " + code + " FOUND !!!");
	}

	/**
	 * Table 1 maps a product code, any other value a size code. A null or empty code is returned
	 * as is, and when the lookup fails or finds nothing the given code is returned unchanged.
	 */
	private String getLegacyCode(String code, int table) {
		if ((code == null) || (code.equals(""))) {
			return code;
		}
		String rtn = "";
		String[] codeFld = new String[1];
		codeFld[0] = "CODE";
		String[] codeVal = new String[1];
		codeVal[0] = code;

		String tableName = "";
		String fldName = "";
		if (table == 1) {
			tableName = "PRODUCT";
			fldName = "LEGACYPRODUCTCODE";
		} else {
			tableName = "SIZEDEFINITION";
			fldName = "LEGACYSIZECODE";
		}

		try {
			rtn = (String) HelperService.getObjectByCode(tableName, fldName, 1, codeFld, codeVal);
		} catch (Exception ex) {
			rtn = "";
		}

		if ((rtn == null) || (rtn.equals(""))) {
			rtn = code;
		}
		return rtn;
	}

	/**
	 * Frees the locker of the employment with sequence number 1 unless another employment in the
	 * list points to the same locker ID. The link on that employment is cleared even when the
	 * locker stays in use.
	 */
	public void releaseLockers(ArrayList employmentList) {
		if ((employmentList == null) || (employmentList.size() <= 0)) {
			return;
		}

		// If no employment has sequence number 1, the loop ends on the last element and that one
		// is treated as the first.
		WearerEmployment firstWe = null;
		Iterator it = employmentList.iterator();
		while (it.hasNext()) {
			firstWe = (WearerEmployment)it.next();
			if (firstWe.getSequenceNumber() == 1) {
				break;
			}
		}
		if (firstWe.getLocker() == null) {
			return;
		}

		boolean noWeLinked = true;
		it = employmentList.iterator();
		while (it.hasNext()) {
			WearerEmployment we = (WearerEmployment)it.next();
			if (we.getSequenceNumber() == 1) {
				continue;
			}
			if (we.getLocker() != null && we.getLocker().getID() == firstWe.getLocker().getID()) {
				noWeLinked = false;
				break;
			}
		}

		// no other employment uses the first one's locker: reset its status and connection and store it
		if (noWeLinked) {
			firstWe.getLocker().setLockerStatus((short)1);
			firstWe.getLocker().setConnectedWearerEmp(null);   
			try {
				pdLocker.store(firstWe.getLocker());
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
		}
		firstWe.setLocker(null);
	}

	/**
	 * Cache of business units with their plant loaded, keyed by ID, so each unit is read from the
	 * store once per instance. The prototype scope gives each use its own cache.
	 */
	private HashMap<Long, BusinessUnit> allBus = new HashMap<Long, BusinessUnit>();

	private void loadBusinessUnit(UniqueItem ui) throws ServerArchipelException {
		long buId = ui.getBusinessUnit().getID();
		Long key = buId;
		BusinessUnit value = allBus.get(key);
		if (value == null) {
			value = new BusinessUnit(buId);
			pdBusinessUnit.loadInfo(value);
			pdPlant.loadInfo(value.getPlant());
			allBus.put(key, value);
		}
		ui.setBusinessUnit(value);
	}

	/**
	 * Parses "yyyyMMdd", as "20240115" to 15 January 2024 at local midnight. Input that cannot be
	 * parsed gives null. SimpleDateFormat is lenient by default, so an out-of-range day rolls over
	 * into the next month rather than failing.
	 */
	private java.sql.Date getSQLDateFromString(String input) {
		java.util.Date result = null;
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		try {
			result = df.parse(input);
		}
		catch(ParseException pex) {
			result = null;
		}
		if (result != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(result);
			return new java.sql.Date(cal.getTime().getTime());
		}
		return null;
	}

}
