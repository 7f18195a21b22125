package obvatia.dal.uhf;

import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCodeDescription;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Reads UHFREGION: the radio regions a UHF reader can be set to (code, description and the
 * frequency plan as long description), sent to the concentrators with their configuration.
 */
@Repository
public class PDUhfRegion implements IPDUhfRegion {

	/**
	 * The frequencies column becomes the fourth (long description) value of the DTO.
	 */
	private static final String SQL_ALL = "select uhfregion_id, code, description, frequencies from UHFREGION order by code";

	private static final String SQL_FOR_CODE = "select uhfregion_id, code, description, frequencies from UHFREGION where code = ? order by code";

	/**
	 * The regions as code/description objects; criteria may only select by "code" (operator 1).
	 */
	@Override
	public ArrayList<DTOCodeDescription> getCollection(SelectionCriteria criteria) throws ServerArchipelException {
		ArrayList<DTOCodeDescription> regions = new ArrayList<DTOCodeDescription>();
		String code = null;
		if (criteria != null) {
			// Only "code" conditions are used and the last one wins. The operator and every other
			// field are ignored, and the match is always equality.
			for (int i = 0; i < criteria.getNoConditions(); i++) {
				if ("code".equalsIgnoreCase(criteria.getField(i))) {
					// String.valueOf turns a null value into the text "null", which is then
					// searched as a code.
					code = String.valueOf(criteria.getValue(i));
				}
			}
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(code == null ? SQL_ALL : SQL_FOR_CODE);
			if (code != null) {
				stmt.setString(1, code);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				regions.add(new DTOCodeDescription(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return regions;
	}
}
