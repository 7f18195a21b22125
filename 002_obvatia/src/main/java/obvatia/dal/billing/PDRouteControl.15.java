package obvatia.dal.billing;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.dto.pa.PARouteControlDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDRouteControl extends PersistenceDelegate<RouteControl> implements IPDRouteControl {

	@Override
	public List<PARouteControlDTO> getRouteControlListForPA(final long plantDepartmentID, final long deliveryDate) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		final List<PARouteControlDTO> routeControlList = new ArrayList<PARouteControlDTO>();
		// Status codes are resolved to IDs per call, so the query depends on these three codes
		// existing for the session locale.
		final long statusProcessed = AppServer.getInstance().getStatusID("PN", "30", getSession().getLocale());
		final long statusinProgress = AppServer.getInstance().getStatusID("PN", "20", getSession().getLocale());
		final long statusCancelled = AppServer.getInstance().getStatusID("PN", "40", getSession().getLocale());

		try {
        // PARKED counts only in-progress notes with a parking employee; TOTAL excludes cancelled
        // notes, so both percentages are relative to non-cancelled notes of this plant department.
        final String sqlStatement = " select RC.ROUTECONTROL_ID, R.ROUTENUMBER, R.DESCRIPTION, RC.PACKINGDEADLINE, "
                + "sum(case     when PN.STATUS_ID = ? then      1     else      0   end) PROCESSED, "
                + "sum(case       when PN.STATUS_ID = ? and PN.PARKEDBYEMPLOYEE_ID is not null then       1     "
                + " else       0    end) PARKED, sum(case      when PN.STATUS_ID != ? then       1     "
                + " else       0    end) TOTAL\t"
                + "from PACKINGNOTE PN inner join ROUTECONTROL RC on RC.ROUTECONTROL_ID = PN.ROUTECONTROL_ID inner join ROUTE R "
                + " on R.ROUTE_ID = RC.ROUTE_ID where RC.DRIVINGDATE = TRUNC(?) and PN.PLANTDEPARTMENT_ID = ? and PN.STATUS_ID != ? "
                + " group by RC.ROUTECONTROL_ID, R.ROUTENUMBER, R.DESCRIPTION, RC.PACKINGDEADLINE "
                + "order by PACKINGDEADLINE, ROUTENUMBER";
			stmt = con.prepareStatement(sqlStatement);
			// The bind order must match the placeholders: processed, in-progress (parked),
			// cancelled (total), driving date, plant department, then cancelled again for the row
			// filter.
			int index=1;
			stmt.setLong(index++, statusProcessed);
			stmt.setLong(index++, statusinProgress);
			stmt.setLong(index++, statusCancelled);
			// TRUNC in the query drops the time part, so any moment on the delivery day matches
			// that day's route controls.
			stmt.setDate(index++, ABSUtil.fromLongToDate(deliveryDate));
			stmt.setLong(index++, plantDepartmentID);
			stmt.setLong(index++, statusCancelled);
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				final PARouteControlDTO paRouteControlDTO = new PARouteControlDTO();
				paRouteControlDTO.setRouteControlId(rs.getLong(index++));
				paRouteControlDTO.setRouteNumber(rs.getLong(index++));
				paRouteControlDTO.setRouteDescription(rs.getString(index++));
				paRouteControlDTO.setPackingDeadline(ABSUtil.getHourOfDay(ABSUtil.fromTimestampToDate(rs.getTimestamp(index++))));
				final float processedPackingNote = rs.getFloat(index++);
				final float parkedPackingNotes = rs.getFloat(index++);
				final float totalPnNumber = rs.getFloat(index++);

				// TOTAL can be zero only if a group had every note cancelled, which the WHERE
				// filter already excludes, so each returned row has at least one counted note.
				final float packedPercent = (processedPackingNote * 100) / totalPnNumber;
				final float parkedPercent = (parkedPackingNotes * 100) / totalPnNumber;
				// Any nonzero share under one percent is shown as 1 so a route with some progress
				// never reads 0; e.g. 1 of 150 notes gives 0.67, shown as 1, while 149 of 150
				// gives 99.33, rounded to 99.
				paRouteControlDTO.setPackedPercent(packedPercent > 0 && packedPercent < 1 ? 1 : Math.round(packedPercent));
				paRouteControlDTO.setParkedPercent(parkedPercent > 0 && parkedPercent < 1 ? 1 : Math.round(parkedPercent));

				routeControlList.add(paRouteControlDTO);
			}

		} catch (final SQLException e) {
			// On an SQL error the handler is invoked and whatever rows were read so far are still
			// returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeControlList;
	}

	@Override
	public long getRouteIDForRouteControl(long routeControlID) throws ServerArchipelException {
		String sqlStatement = null;
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Stays 0 when no route control has this ID, so callers receive 0 instead of an error.
		long routeId = 0;

		try {
			sqlStatement = "select rc.ROUTE_ID from ROUTECONTROL rc where rc.ROUTECONTROL_ID =?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				routeId = rs.getLong(1);
			}
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return routeId;
	}

	@Override
	public DTORouteDeliveryDateInfo getRouteInfoForRouteControl(long routeControlID) throws ServerArchipelException {
		String sqlStatement = null;
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Stays null when no route control has this ID.
		DTORouteDeliveryDateInfo result = null;

		try {
        sqlStatement = "select R.ROUTENUMBER,        R.DESCRIPTION,        RC.DRIVINGDATE   "
                + "from ROUTECONTROL RC   join ROUTE R     on R.ROUTE_ID = RC.ROUTE_ID  "
                + "where RC.ROUTECONTROL_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = new DTORouteDeliveryDateInfo();
				result.setRouteNumber(rs.getLong(1));
				result.setRouteDescription(rs.getString(2));
				result.setDeliveryDate(rs.getDate(3));
			}
		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public void updateRouteControlReturnStatus(long routeControlID, int newReturnStatus) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
        final String sqlStatement = "update ROUTECONTROL    set RETURNSTATUS = ?,         SYSTEMUSER_ID = ?,         "
                + "TIMESTAMP = ?  where ROUTECONTROL_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, newReturnStatus);
			// Each update records the acting system user and the current time together with the
			// new return status.
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, routeControlID);

			// The number of updated rows is not checked, so an unknown ID is silently ignored.
			stmt.executeUpdate();

		} catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public List<RouteControl> getRouteControlWithPAStatusImported(Date drivingDate, long plantID, long depotID)
			throws ServerArchipelException {
		final SelectionCriteria sc = new SelectionCriteria();
        // A plant or depot ID of zero or less means no filter on that column.
        if (plantID > 0) {
            sc.addEqualCondition("PLANTID", plantID);
        }
        if (depotID > 0) {
            sc.addEqualCondition("DEPOTID", depotID);
        } else {
            // Without a positive depot ID a separate condition on DEPOTID with a null value is
            // added instead of an equality.
            sc.addCondition("DEPOTID", 13, null, 9);
        }
        // Only route controls whose pocketpcstatus is 2 are returned.
        sc.addEqualCondition("pocketpcstatus", 2);
        sc.addCondition("drivingDate", 1, drivingDate, 9);
        return getAvailableRouteControl(sc);
	}
}
