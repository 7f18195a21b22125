package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * E-mails the delivery notes (packing notes) that wait to be sent (plant process 100, or the
 * notes picked on the client). A delivery note whose mail was sent gets e-mail status
 * {@link #EMAIL_STATUS_SENT}.
 */
@Service
@Scope("prototype")
public class SendDeliveryNotesByEmail extends SendReportsByEmail {

	/**
	 * E-mail status of a delivery note whose mail was sent (1 = PDF made, still to send).
	 */
	public static final int EMAIL_STATUS_SENT = 2;

	private final IPDPackingNote pdPackingNote;

	/** With this flag an error written to the log is thrown, so the caller does not commit. */
	private boolean throwExceptionOnErrors;

	@Autowired
	public SendDeliveryNotesByEmail(IPDPackingNote pdPackingNote) {
		this.pdPackingNote = pdPackingNote;
	}

	/**
	 * The flag is false by default, so errors are only logged unless a caller turns it on.
	 */
	public void setThrowExceptionOnErrors(boolean throwExceptionOnErrors) {
		this.throwExceptionOnErrors = throwExceptionOnErrors;
	}

	public boolean isThrowExceptionOnErrors() {
		return throwExceptionOnErrors;
	}

	@Override
	protected ReportType getReportType() {
		return ReportType.DELIVERYNOTE;
	}

	@Override
	protected ArrayList<POEmailEntity> getDataToProcess(long plantID) throws Exception {
		ArrayList<POEmailEntity> notes = pdPackingNote.getPackingNotesToBeSendByEmail(plantID);
		// The persistence delegate may return null; an empty list lets callers loop without a null
		// check.
		return notes != null ? notes : new ArrayList<POEmailEntity>();
	}

	/**
	 * The given delivery notes (IDs or persistent objects), as far as they wait to be sent in the
	 * plant of the session.
	 */
	@Override
	protected ArrayList<POEmailEntity> getDataToProcessFromClient(ArrayList persistentObjectIds) throws Exception {
		ArrayList<POEmailEntity> result = new ArrayList<POEmailEntity>();
		if (persistentObjectIds == null || persistentObjectIds.isEmpty()) {
			return result;
		}
		Set<Long> wanted = new HashSet<Long>();
		// IDs may be numbers, persistent objects or text. Null entries are skipped, and text is
		// trimmed and parsed, so a non-numeric string throws NumberFormatException.
		for (Object id : persistentObjectIds) {
			if (id instanceof Number) {
				wanted.add(Long.valueOf(((Number) id).longValue()));
			} else if (id instanceof PersistentObject) {
				wanted.add(Long.valueOf(((PersistentObject) id).getID()));
			} else if (id != null) {
				wanted.add(Long.valueOf(String.valueOf(id).trim()));
			}
		}
		Session session = AppServer.getCurrentSession();
		long plantID = session.getCurrentBusinessUnit().getPlant().getID();
		// Only notes still waiting in the session's plant are kept; other IDs are dropped without
		// notice.
		for (POEmailEntity note : getDataToProcess(plantID)) {
			if (wanted.contains(Long.valueOf(note.getID()))) {
				result.add(note);
			}
		}
		return result;
	}

	@Override
	protected void updateEmailStatusToSent(long entityId) throws Exception {
		pdPackingNote.updateColumn("PACKINGNOTE", "EMAILSTATUS", entityId, Integer.valueOf(EMAIL_STATUS_SENT), Types.INTEGER);
	}

	/**
	 * Logs the error and, with {@link #setThrowExceptionOnErrors(boolean)}, throws it.
	 */
	@Override
	protected void writeError(String msg) throws Exception {
		// The error is logged before the throw, so the message is kept even when the caller's work
		// is rolled back.
		super.writeError(msg);
		if (throwExceptionOnErrors) {
			throw new ServerArchipelException(msg);
		}
	}
}
