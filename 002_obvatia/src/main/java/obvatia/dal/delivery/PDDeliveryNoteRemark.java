package obvatia.dal.delivery;

import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.springframework.stereotype.Repository;

/**
 * Checks on the delivery note remarks of a plant (table DELIVERYNOTEREMARK): a remark is printed
 * on the delivery notes from DATEACTIVE until DATEINACTIVE (open when empty); the notes it was
 * printed on link to it (PACKINGNOTE.DELIVERYNOTEREMARK_ID). Only one remark of a plant is valid
 * on a day.
 */
@Repository
public class PDDeliveryNoteRemark implements IPDDeliveryNoteRemark {

	/**
	 * Errors go to ExceptionHandlerServer; false comes back only when it returns instead of
	 * throwing.
	 */
	private boolean exists(String sql, Object... values) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, values);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public boolean existsPackingNoteLinkedToDeliveryNoteRemark(long deliveryNoteRemarkID) throws ServerArchipelException {
		return exists("select 1 from PACKINGNOTE where DELIVERYNOTEREMARK_ID = ?", deliveryNoteRemarkID);
	}

	/** The plant's other remarks still valid on the date end on it (open ones and those ending later). */
	@Override
	public void inactivateAllOtherDeliveryNoteRemarks(long plantID, Date dateInactive, long deliveryNoteRemarkID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// Only remarks already started on the date are cut; later ones and the given remark
			// stay. The date is bound three times: as the new end, for the open-end test and for
			// the start test.
			stmt = Transaction.getConnection().prepareStatement("update DELIVERYNOTEREMARK set DATEINACTIVE = ? where PLANT_ID = ? and "
					+ "DELIVERYNOTEREMARK_ID <> ? and (DATEINACTIVE is null or DATEINACTIVE > ?) and DATEACTIVE <= ?");
			DbUtils.bind(stmt, dateInactive, plantID, deliveryNoteRemarkID, dateInactive, dateInactive);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** True when another remark of the plant is valid on a day of the period (an open end date runs for ever). */
	@Override
	public boolean existsOverlappingDeliveryNoteRemark(long plantID, Date dateActive, Date dateInactive, long deliveryNoteRemarkID)
			throws ServerArchipelException {
		// An end date counts as exclusive, so a remark ending on dateActive does not overlap.
		// Without dateInactive every later start overlaps; the cast gives the null test a type.
		return exists("select 1 from DELIVERYNOTEREMARK where PLANT_ID = ? and DELIVERYNOTEREMARK_ID <> ? and (DATEINACTIVE is null or "
				+ "DATEINACTIVE > ?) and (cast(? as DATE) is null or DATEACTIVE < ?)", plantID, deliveryNoteRemarkID, dateActive, dateInactive, dateInactive);
	}
}
