// Stands in for the garment stored functions of the Oracle database (PL/SQL, not available here);
// h2-schema-garment.sql registers them as H2 aliases.
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Static bodies of the database functions the garment delegates call.
 */
public final class H2GarmentFunctions
{
	private H2GarmentFunctions()
	{
	}

	/**
	 * isworkorderonpicklist(workorder_id): "Y" when a pick list line comes from a line of the work
	 * order, otherwise "N".
	 */
	public static String isWorkOrderOnPicklist(Connection con, long workOrderID) throws SQLException
	{
		try (PreparedStatement stmt = con.prepareStatement("select count(*) from PICKLISTLINEORIGIN plo, WORKORDERLINE wol "
				+ "where lower(plo.baselinetable) = 'workorderline' and plo.baselinetable_link_id = wol.workorderline_id and wol.workorder_id = ?"))
		{
			stmt.setLong(1, workOrderID);
			try (ResultSet rs = stmt.executeQuery())
			{
				return rs.next() && rs.getLong(1) > 0 ? "Y" : "N";
			}
		}
	}
}
