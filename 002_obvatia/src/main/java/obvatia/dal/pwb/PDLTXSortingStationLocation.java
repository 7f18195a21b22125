package obvatia.dal.pwb;

import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dto.pwb.DTOSortingLocations;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for LTXSORTINGSTATIONLOCATION, the locations (row and position) of a sorting
 * station that the sort device fills with the clients of a batch.
 */
@Repository
public class PDLTXSortingStationLocation implements IPDLTXSortingStationLocation {

	/** The active locations of the station in filling order (row, then position), as DTOSortingLocations. */
	@Override
	public ArrayList getSortingstationLocationForSortDeviceScan(long sortingStationID) throws ServerArchipelException {
		ArrayList<DTOSortingLocations> locations = new ArrayList<DTOSortingLocations>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The location ID as last sort key keeps the order fixed for locations with equal row
			// and position codes. Inactive locations are left out.
			stmt = Transaction.getConnection().prepareStatement("select LSTL.LTXSORTINGSTATIONLOCATION_ID, LSTL.ROWCODE, LSTL.POSITIONCODE "
					+ "from LTXSORTINGSTATIONLOCATION LSTL where LSTL.LTXSORTINGSTATION_ID = ? and LSTL.ACTIVE = 'Y' "
					+ "order by LSTL.ROWCODE, LSTL.POSITIONCODE, LSTL.LTXSORTINGSTATIONLOCATION_ID");
			DbUtils.bind(stmt, sortingStationID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTOSortingLocations dto = new DTOSortingLocations();
				dto.setSortingStationLocationID(rs.getLong(1));
				dto.setRowCode(rs.getString(2));
				dto.setPositionCode(rs.getString(3));
				locations.add(dto);
			}
		} catch (Exception e) {
			// If handle returns, the locations read up to the failure are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return locations;
	}
}
