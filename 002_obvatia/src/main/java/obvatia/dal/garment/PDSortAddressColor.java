/*
 * Sort address delegate keyed by plant and color, with the address kept in the repairaddress
 * column of repairaddresspercolor and accessed through the inherited getSortAddress and
 * storeSortAddress.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;

import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class PDSortAddressColor<T extends PersistentObject> extends PDSortAddress<T> {	
	
	
	public PDSortAddressColor() {
		super(SORTADDRESS_COLOR);
		// The insert column order matches createOrStore's create binding: plant, color, address,
		// user, timestamp.
		CREATE = new StringBuilder("insert into repairaddresspercolor (plant_id, color_id, repairaddress, systemuser_id, timestamp) values (").append(getParams(5)).append(")").toString();
		STORE  = "update repairaddresspercolor set repairaddress=?, systemuser_id=?, timestamp=? where plant_id=? and color_id=? ";
		// getSortAddress reads only column 1, so repairaddress must stay first; the user and
		// timestamp columns are selected but not read.
		LOAD   = "select repairaddress, systemuser_id, timestamp from repairaddresspercolor where plant_id=? and color_id=? ";
	}
	
	@Override
	public long create(PreparedStatement stmt, T object, long systemuserID)	throws Exception {
		// Returns -1 without using the statement; writes go through storeSortAddress.
		return -1;
	}

	@Override
	@Deprecated
	public void loadInfo(PreparedStatement stmt, T object) throws Exception {
	}

	@Override
	@Deprecated
	public void store(PreparedStatement stmt, T object, long systemuserID) throws Exception {
	}

}
