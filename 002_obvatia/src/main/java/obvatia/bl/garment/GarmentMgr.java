package obvatia.bl.garment;

import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.delivery.SortBatchContents;
import obvatia.bl.plant.BusinessUnit;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDSortBatchContents;
import obvatia.dal.garment.IPDSoundConfiguration;
import obvatia.dal.garment.ReplacementRenewalProcedure;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Garment manager: the garment calls of the client screens (check point scan, flags, work
 * orders). The work is done by the garment service, the replacement/renewal procedure and the
 * persistence delegates of the garment objects.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class GarmentMgr extends GenericManager implements IGarmentMgr {

	/**
	 * The open garment batch (no closing date) of the last scan of the unique item in a garment
	 * batch.
	 */
	private static final String SQL_LAST_OPEN_BATCH_FOR_ITEM =
			"select gb.garmentbatch_id, gb.garmentbatchnumber from garmentbatchscan gbs, garmentbatch gb"
			+ " where gbs.uniqueitem_id = ? and gbs.garmentbatch_id = gb.garmentbatch_id and gb.closingdate is null"
			+ " order by gbs.garmentbatchscan_id desc";
	/**
	 * Transient, so Java serialization leaves these delegates out of a serialized manager.
	 */
	private transient IPDSortBatchContents pdSortBatchContents;
	private transient IPDSoundConfiguration pdSoundConfiguration;

	@AbsTransactional
	public @Override GarmentBatch getLastOpenBatchForItem(long uniqueItemID) throws ServerArchipelException {
		// Ids of zero or below return null without a query, the same result as when no open batch
		// exists.
		if (uniqueItemID <= 0) {
			return null;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Uses the connection of the current transaction. The finally block closes only the
			// result set and statement, not the connection.
			stmt = Transaction.getConnection().prepareStatement(SQL_LAST_OPEN_BATCH_FOR_ITEM);
			stmt.setLong(1, uniqueItemID);
			rs = stmt.executeQuery();
			// Rows are ordered by scan id, descending. The first row is therefore the latest scan
			// in a batch without a closing date, and any later rows are ignored.
			if (rs.next()) {
				GarmentBatch garmentBatch = new GarmentBatch(rs.getLong(1));
				garmentBatch.setGarmentBatchNumber(rs.getInt(2));
				return garmentBatch;
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, execution falls through and the method
			// returns null.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	@AbsTransactional
	public @Override SortBatchContents getSortBatchContentsForOutscan(long uniqueItemID, int scanType) throws ServerArchipelException {
		// Ids of zero or below return null without calling the delegate.
		if (uniqueItemID <= 0) {
			return null;
		}
		return pdSortBatchContents.getSortBatchContentsForOutscan(uniqueItemID, scanType);
	}

	@AbsTransactional
	public @Override SoundConfiguration getSoundConfigurationForEvent(String event, String value) throws ServerArchipelException {
		// A null event returns null. A null value is still passed on to the delegate.
		if (event == null) {
			return null;
		}
		return pdSoundConfiguration.getSoundConfigurationForEvent(event, value);
	}

	@AbsTransactional
	public @Override Flag getFlagForAutomaticFlagID(long automaticFlagID) throws ServerArchipelException {
		// Unlike the other lookups, there is no id check or null shortcut here; the id goes to the
		// garment service as given.
		return garmentService.getFlagForAutomaticFlagID(automaticFlagID);
	}

	/**
	 * Runs the replacement/renewal procedure for the selections in this transaction. The dates
	 * come as milliseconds; the new wearer inventory lines run until the maximum date.
	 */
	@AbsTransactional(doCommit = true)
	public @Override ArrayList replacementRenewal(CallbackObject progress, long customerID, ArrayList selections, boolean test,
			String customerReference, long orderedDate, long requestedDate, ReasonCode reasonCode, int deliverFrom,
			boolean customerOwned, boolean customerRelated, int activateFlag, String remark, boolean printWorkOrders,
			String dialogCode, long stockroomID, boolean expressOrder, long priorityID, long workOrderReferenceNumberID,
			BusinessUnit businessUnit) throws ServerArchipelException {
		// Null or empty selections get a new empty list before the procedure bean, the session or
		// the progress callback is touched.
		if (selections == null || selections.isEmpty()) {
			return new ArrayList();
		}
		// The procedure is fetched from the application context on each call rather than held in a
		// field.
		ReplacementRenewalProcedure replren = Main.getBean(ReplacementRenewalProcedure.class);
		// Without a business unit, the session's current one is used.
		long businessUnitID = (businessUnit == null) ? getSession().getCurrentBusinessUnit().getID() : businessUnit.getID();
		// The guard means the message string is only built when info logging is on.
		if (logger.isInfoEnabled()) {
			logger.info("Replacement/renewal of " + selections.size() + " selections for customer " + customerID + " from " + dialogCode);
		}
		// The progress window of the client follows the job from its start to its end, also when
		// it fails.
		if (progress != null) {
			progress.startProcess();
		}
		try {
			// The dates are converted from milliseconds, and ABSUtil.getABSMaxDate() is passed as
			// the end date of the new lines.
			return replren.replaceSelectionsOnTrans(progress, false, customerID, selections, test, customerReference,
					ABSUtil.fromLongToDate(orderedDate), ABSUtil.fromLongToDate(requestedDate), reasonCode, deliverFrom,
					customerOwned, customerRelated, activateFlag, remark, printWorkOrders, dialogCode, stockroomID, -1L,
					expressOrder, null, false, 0, priorityID, workOrderReferenceNumberID, ABSUtil.getABSMaxDate(), null,
					businessUnitID, false);
		} finally {
			// Runs after a failure as well, so every startProcess is matched by an endProcess.
			if (progress != null) {
				progress.endProcess();
			}
		}
	}
}
