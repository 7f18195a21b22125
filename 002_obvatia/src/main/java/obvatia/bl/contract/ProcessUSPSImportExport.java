package obvatia.bl.contract;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.contract.IPDEDI_I_ContractPO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scheduled import of the purchase orders received by EDI from the postal service: the contract
 * purchase orders and the FEDSTRIP purchase orders waiting in the EDI import table are turned
 * into contract purchase orders by the database procedures of the EDI_USPS package. The result
 * is written to the log of the plant process; a process that fails ends with status 3.
 */
@Service
@Scope("prototype")
public class ProcessUSPSImportExport implements MethodObject {

	private static final Logger logger = Logger.getLogger(ProcessUSPSImportExport.class);

	/**
	 * Status of a plant process that ended with errors.
	 */
	private static final int STATUS_ERROR = 3;

	private IPDEDI_I_ContractPO pdEDI_I_ContractPO;

	/**
	 * Imports the waiting contract purchase orders. The procedure gives back the number of
	 * orders it could not import.
	 */
	public void callImportContractPOProcedure(PlantProcess plantProcess, long sysUserID) throws ServerArchipelException {
		// log.end is in finally, so the log is closed even when the procedure throws.
		ScheduledProcessLogFile log = new ScheduledProcessLogFile(plantProcess, "Import contract purchase orders");
		try {
			int failed = pdEDI_I_ContractPO.callImportContractPOProcedure(plantProcess, sysUserID);
			writeResult(plantProcess, log, "contract purchase orders", failed);
		} finally {
			log.end();
		}
	}

	/**
	 * Imports the waiting FEDSTRIP purchase orders. The procedure gives back the number of orders
	 * it could not import.
	 */
	public void callImportFedStripPOProcedure(PlantProcess plantProcess, long sysUserID) throws ServerArchipelException {
		ScheduledProcessLogFile log = new ScheduledProcessLogFile(plantProcess, "Import FEDSTRIP purchase orders");
		try {
			int failed = callFedStripProcedure(plantProcess, sysUserID);
			writeResult(plantProcess, log, "FEDSTRIP purchase orders", failed);
		} finally {
			log.end();
		}
	}

	private void writeResult(PlantProcess plantProcess, ScheduledProcessLogFile log, String what, int failed) throws ServerArchipelException {
		// Any positive count marks the process as failed; 0 or a negative count is logged as
		// finished.
		if (failed > 0) {
			log.addMessageLinePlusNewLine(failed + " " + what + " could not be imported, see the process job log.", STATUS_ERROR);
			// The error shows up twice: on the log line and on the plant process itself.
			plantProcess.setStatus(STATUS_ERROR);
		} else {
			log.addMessageLinePlusNewLine("Import of " + what + " finished.");
		}
		logger.info("Import of " + what + " for process job " + jobID(plantProcess) + " ended, failed: " + failed);
	}

	/**
	 * Runs EDI_USPS.PROCESS_EDI_I_FEDSTRIPPO(job, user, out failed, out message) in the current
	 * transaction; the message output is only logged.
	 */
	private int callFedStripProcedure(PlantProcess plantProcess, long sysUserID) throws ServerArchipelException {
		// The statement runs on the connection of the current transaction. Only the statement is
		// closed here, never the connection.
		Connection conn = Transaction.getConnection();
		CallableStatement stmt = null;
		try {
			stmt = conn.prepareCall("{call edi_usps.process_edi_i_fedstrippo(?, ?, ?, ?)}");
			stmt.setLong(1, jobID(plantProcess));
			stmt.setLong(2, sysUserID);
			stmt.registerOutParameter(3, Types.NUMERIC);
			stmt.registerOutParameter(4, Types.VARCHAR);
			stmt.execute();
			// The out parameters can be read only after execute.
			String message = stmt.getString(4);
			if (message != null) {
				logger.info(message);
			}
			// By JDBC, a NULL count comes back as 0, which counts as success.
			return stmt.getInt(3);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return 0;
	}

	private static long jobID(PlantProcess plantProcess) {
		// Without a log job, job ID 0 is passed to the procedure and written to the log.
		return plantProcess.getAbsLogProcessJob() != null ? plantProcess.getAbsLogProcessJob().getID() : 0;
	}
}
