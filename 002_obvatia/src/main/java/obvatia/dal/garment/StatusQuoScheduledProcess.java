package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Types;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The status quo runs of the scheduled plant processes (process ids 1 to 7, 23, 24, 30, 36, 38,
 * 39, 51, 71, 72, 88 and 124), the lease status quo run from invoicing and the export of invoices
 * to Etra (process 91).
 * <p>
 * A status quo is a snapshot of the items, sets, mats, wearers and stock of the plant's customers
 * (STATUSQUOHEADER with its SQ... lines) that the invoice generators charge from. The snapshot is
 * taken by the database package PACK_STATUSQUO, which picks the status quo type from the process
 * and skips a period that already has one. Each call returns a status (0 = success) and a message.
 */
@Service
@Scope("prototype")
public class StatusQuoScheduledProcess implements MethodObject {

	private static final Logger logger = Logger.getLogger(StatusQuoScheduledProcess.class);

	/** processType written in the header of the status quo process logs */
	private static final String PROCESS_TYPE = "StatusQuo";

	/**
	 * Takes the status quo of the plant process.
	 *
	 * @throws ServerArchipelException if the database run reports an error
	 */
	public void runSQ(PlantProcess plantProcess) throws ServerArchipelException {
		ScheduledProcessLogFile log = new ScheduledProcessLogFile(plantProcess, PROCESS_TYPE);
		try {
			long processID = plantProcess.getProcess().getID();
			log.addMessageLinePlusNewLine("Status quo process " + processID + " for plant " + plantProcess.getPlant().getCode());
			// The six inputs are followed by the out parameters status (7) and message (8). A
			// process without a log job passes -1.
			Result result = call("{call PACK_STATUSQUO.RUNSTATUSQUO(?, ?, ?, ?, ?, ?, ?, ?)}",
					plantProcess.getPlant().getID(), processID, plantProcess.getFrequency(), plantProcess.getSystemUserID(),
					plantProcess.getAbsLogProcessJob() != null ? plantProcess.getAbsLogProcessJob().getID() : -1L);
			finish(log, result);
		} finally {
			// The log is ended even when finish() throws after a failed run.
			endLog(log);
		}
	}

	/**
	 * Runs the lease status quo of one customer before its lease lines are invoiced. Uses the
	 * current session's user.
	 */
	public void runSQLeaseFromInvoicing(long customerID) throws ServerArchipelException {
		Session session = AppServer.getCurrentSession();
		// Without a session or user profile, the run is made as user -1.
		long sysUserID = (session != null && session.getSysUserProfile() != null) ? session.getSysUserProfile().getID() : -1L;
		Connection con = Transaction.getConnection();
		CallableStatement stmt = null;
		try {
			stmt = con.prepareCall("{call PACK_STATUSQUO.RUNSQLEASE(?, ?, ?, ?, ?)}");
			int idx = 1;
			stmt.setLong(idx++, customerID);
			// The run date is the server's current time.
			stmt.setDate(idx++, new Date(System.currentTimeMillis()));
			stmt.setLong(idx++, sysUserID);
			stmt.registerOutParameter(idx++, Types.INTEGER);
			stmt.registerOutParameter(idx++, Types.VARCHAR);
			stmt.execute();
			// 4 and 5 are the two out parameters registered after the three inputs.
			int status = stmt.getInt(4);
			if (status != 0) {
				throw new ServerArchipelException("Lease status quo of customer " + customerID + " failed: " + stmt.getString(5),
						stmt.getString(5));
			}
		} catch (ServerArchipelException e) {
			// The status failure is rethrown as it is, so it is not passed through the generic
			// handler below. This method neither commits nor rolls back.
			throw e;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Exports the invoices of the plant to Etra (process 91).
	 */
	public void runExportInvoicesToEtra(PlantProcess plantProcess) throws ServerArchipelException {
		ScheduledProcessLogFile log = new ScheduledProcessLogFile(plantProcess, "ExportInvoicesToEtra");
		try {
			log.addMessageLinePlusNewLine("Export invoices to Etra for plant " + plantProcess.getPlant().getCode());
			Result result = call("{call PACK_STATUSQUO.EXPORTINVOICESTOETRA(?, ?, ?, ?, ?, ?, ?, ?)}",
					plantProcess.getPlant().getID(), plantProcess.getProcess().getID(), plantProcess.getFrequency(),
					plantProcess.getSystemUserID(),
					plantProcess.getAbsLogProcessJob() != null ? plantProcess.getAbsLogProcessJob().getID() : -1L);
			finish(log, result);
		} finally {
			endLog(log);
		}
	}

	/** Status and message returned by a database run. */
	private static final class Result {
		private final int status;
		private final String message;

		private Result(int status, String message) {
			this.status = status;
			this.message = message;
		}
	}

	/**
	 * Calls a run of PACK_STATUSQUO with the parameters plant, process, frequency, run date, user
	 * and log job, followed by the out parameters status and message.
	 */
	private Result call(String sql, long plantID, long processID, int frequency, long sysUserID, long absLogProcessJobID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		CallableStatement stmt = null;
		try {
			stmt = con.prepareCall(sql);
			int idx = 1;
			stmt.setLong(idx++, plantID);
			stmt.setLong(idx++, processID);
			stmt.setInt(idx++, frequency);
			stmt.setDate(idx++, new Date(System.currentTimeMillis()));
			stmt.setLong(idx++, sysUserID);
			stmt.setLong(idx++, absLogProcessJobID);
			stmt.registerOutParameter(idx++, Types.INTEGER);
			stmt.registerOutParameter(idx++, Types.VARCHAR);
			stmt.execute();
			// Out parameters 7 and 8 follow the six inputs bound above.
			return new Result(stmt.getInt(7), stmt.getString(8));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// A failing call becomes status -1 with the exception's message, so finish() logs it,
			// rolls back and throws.
			return new Result(-1, e.getMessage());
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Writes the result to the log; commits on success, rolls back and throws otherwise.
	 */
	private void finish(ScheduledProcessLogFile log, Result result) throws ServerArchipelException {
		// The message is logged on success too.
		if (result.message != null && result.message.length() > 0) {
			log.addMessageLinePlusNewLine(result.message);
		}
		if (result.status != 0) {
			// The error line is written before the rollback, so the log records the failure.
			log.addMessageLinePlusNewLine("Error " + result.status, 3);
			Transaction.rollback();
			throw new ServerArchipelException("The run ended with status " + result.status + ": " + result.message, result.message);
		}
		Transaction.commit();
	}

	private void endLog(ScheduledProcessLogFile log) {
		try {
			log.end();
		} catch (Exception ex) {
			// A log that cannot be closed is only logged, so it does not replace the run's own
			// exception.
			logger.warn("Cannot close the status quo log", ex);
		}
	}
}
