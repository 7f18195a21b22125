/*
 * Maps Address objects to the ADDRESS table and answers filtered address queries. As in
 * PDAcquisitionCode, the constructor supplies the insert, load, update and delete SQL, and create,
 * store and loadInfo bind values in that SQL's placeholder order. Loading a single address also
 * left-joins V_ADDRESS and takes the house number and extension from it when ADDRESS has none.
 * getCollection reads ADDRESS alone. Two lookups turn property names into column names, and
 * zipCodeExists reports whether any address matches a SelectionCriteria.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Address;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDAddress extends PersistenceDelegate<Address> implements IPDAddress {

	public PDAddress() {
		super();
		
		// Thirteen placeholders, which create binds in this column order: ID, street, street2,
		// zip, city, state, county, system user, timestamp, house number, extension, latitude,
		// longitude.
		CREATE = new StringBuilder("insert into ADDRESS ")
					.append("(address_id, street, street2, zipcode, city, state ")
					.append("\t, county, systemuser_id, timestamp, housenumber, housenumberext, latitude, longitude) ")
					.append("values (")
					.append(getParams(13))
					.append(")")
				.toString();

		// The left outer join keeps the address when V_ADDRESS has no matching row. Columns 12 and
		// 13 are then NULL, and loadInfo skips its fallback.
		LOAD = new StringBuilder("select a.address_id, street, street2, zipcode, city, state ")
					.append("\t, county, systemuser_id, timestamp, a.housenumber, housenumberext, v.housenumber, v.houseextension, a.latitude, a.longitude ")
					.append("from ADDRESS a ")
					.append("left outer join V_ADDRESS v on a.address_id = v.address_id ")
					.append("where a.address_id = ? ")
				.toString();

		STORE = "update ADDRESS "
					+ "set street = ?, street2 = ?, zipcode = ?, city = ?, "
					+ " \tstate = ?, county = ?, systemuser_id = ?, timestamp = ? , housenumber = ?, housenumberext = ?, latitude = ?, longitude = ? "
					+ " where address_id = ?";

		REMOVE = "delete from ADDRESS where address_id = ?";

	}

	@Override
	public long create(PreparedStatement stmt, Address obj, long sysUserID) throws Exception {
		Address address = obj;
		
		long id = 0L;

		id = getTableNextID(Transaction.getConnection(), "ADDRESS");
		stmt.setLong(1, id);
		obj.setID(id);

		stmt.setString(2, address.getStreet());
		stmt.setString(3, address.getStreet2());
		// A missing zip code is written as an explicit VARCHAR NULL.
		if (address.getZipCode() != null) {
			stmt.setString(4, address.getZipCode());
		} else {
			stmt.setNull(4, Types.VARCHAR);
		}
		stmt.setString(5, address.getCity());
		stmt.setString(6, address.getState());
		stmt.setString(7, address.getCounty());
		stmt.setLong(8, sysUserID);
		stmt.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(10, address.getHouseNr());
		stmt.setString(11, address.getHouseNrExt());
		stmt.setString(12, address.getLatitude());
		stmt.setString(13, address.getLongitude());
		stmt.execute();

		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Address obj, long sysUserID) throws Exception {
		Address address = obj;

		// index++ ties the bind order to STORE's placeholders. The ID goes last, at 13, for the
		// WHERE clause. Zero updated rows is reported as NO_DATA_FOUND.
		int index = 1;
		stmt.setString(index++, address.getStreet());
		stmt.setString(index++, address.getStreet2());
		
		if (address.getZipCode() != null) {
			stmt.setString(index++, address.getZipCode());
		} else {
			stmt.setNull(index++, Types.VARCHAR);
		}
		
		stmt.setString(index++, address.getCity());
		stmt.setString(index++, address.getState());
		stmt.setString(index++, address.getCounty());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));		
		stmt.setLong(index++, address.getHouseNr());
		stmt.setString(index++, address.getHouseNrExt());
		stmt.setString(index++, address.getLatitude());
		stmt.setString(index++, address.getLongitude());
		stmt.setLong(index++, obj.getID());
		
		int rows = stmt.executeUpdate();
		if (rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}
	
	@Override
	public void loadInfo(PreparedStatement stmt, Address obj) throws Exception {

		ResultSet rs = null;

		try {

			Address address = obj;

			stmt.setLong(1, address.getID());

			rs = stmt.executeQuery();

			if (rs.next()) {
				address.setStreet(rs.getString(2));
				address.setStreet2(rs.getString(3));
				address.setZipCodeNotNull(rs.getString(4));
				address.setCity(rs.getString(5));
				address.setState(rs.getString(6));
				address.setCounty(rs.getString(7));
				address.setSystemUserID(rs.getLong(8));
				address.setTimestamp(rs.getTimestamp(9));
				
				// A NULL ADDRESS.HOUSENUMBER reads as 0, the same as a stored 0, and either one
				// triggers the V_ADDRESS fallback. Otherwise the extension also comes from
				// ADDRESS.
				long houseNr = rs.getLong(10);
				if (houseNr != 0) {
					address.setHouseNr(rs.getLong(10));
					address.setHouseNrExt(rs.getString(11));
				} else {
					// fall back to the house number from V_ADDRESS, dropping any decimal part
					String vHouseNr = rs.getString(12);
					// Only a dot after the first character is cut, so "12.0" becomes "12". A value
					// that starts with a dot is kept whole.
					if (vHouseNr != null && vHouseNr.indexOf(".") > 0) {
						vHouseNr = vHouseNr.substring(0, vHouseNr.indexOf("."));
					}
					// wasNull refers to the last column read, column 12. A missing view house
					// number therefore leaves both the house number and the extension unset.
					if (!rs.wasNull()) {
						try {
							// The value is trimmed before parsing, so " 7 " gives 7. Text such as
							// "12a" is logged and stored as 0, and the extension is still taken
							// from column 13.
							address.setHouseNr(Long.parseLong(vHouseNr.trim()));
						} catch (NumberFormatException nfe) {
							ExceptionHandlerServer.handleWithLogOnly(nfe, "Error parsing houseNumber: " + vHouseNr);
							address.setHouseNr(0);
						}
						String vHouseExt = rs.getString(13);
						address.setHouseNrExt(vHouseExt != null ? vHouseExt.trim() : null);
					}
				}
				
				address.setLatitude(rs.getString(14));
				address.setLongitude(rs.getString(15));
			} else {
				// No row for the ID raises NO_DATA_FOUND.
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {

			// Unlike LOAD, this select puts ZIPCODE third and STREET2 seventh, and the index++
			// reads below follow this order. It has no V_ADDRESS join, so a NULL house number
			// comes back as 0 with no fallback.
			String sqlStatement = "select ADDRESS_ID, STREET, ZIPCODE, CITY, STATE, COUNTY, STREET2, SYSTEMUSER_ID, TIMESTAMP, HOUSENUMBER, HOUSENUMBEREXT, latitude, longitude from ADDRESS where 0=0 ";

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());

			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null)
				doBindVariables(stmt, sc);

			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			
			while (rs.next()) {
				int index = 1;
				Address address = new Address(rs.getLong(index++));
				address.setStreet(rs.getString(index++));
				address.setZipCodeNotNull(rs.getString(index++));
				address.setCity(rs.getString(index++));
				address.setState(rs.getString(index++));
				address.setCounty(rs.getString(index++));
				address.setStreet2(rs.getString(index++));
				address.setSystemUserID(rs.getLong(index++));
				address.setTimestamp(rs.getTimestamp(index++));
				address.setHouseNr(rs.getLong(index++));
				address.setHouseNrExt(rs.getString(index++));
				address.setLatitude(rs.getString(index++));
				address.setLongitude(rs.getString(index++));
				al.add(address);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	/**
	 * This methods returns a mapping of a Address entity property name into
	 * a DB column name.
	 */
	public static String getDBColumnByPropertyName(String propertyName) {

		// Accepts zipCode in both spellings. Any other name, latitude and longitude included,
		// throws IllegalArgumentException, and a null name throws NullPointerException at the
		// first equals.
		if (propertyName.equals("street")) {
			return "ADDRESS.STREET";
		} else if (propertyName.equals("street2")) {
			return "ADDRESS.STREET2";
		} else if (propertyName.equals("zipCode") || propertyName.equals("zipcode")) {
			return "ADDRESS.ZIPCODE";
		} else if (propertyName.equals("city")) {
			return "ADDRESS.CITY";
		} else if (propertyName.equals("state")) {
			return "ADDRESS.STATE";
		} else if (propertyName.equals("county")) {
			return "ADDRESS.COUNTY";
		} else if (propertyName.equals("housenumber")) {
			return "ADDRESS.HOUSENUMBER";
		} else if (propertyName.equals("housenumberext")) {
			return "ADDRESS.HOUSENUMBEREXT";
		} 
		throw new IllegalArgumentException("Wrong instance variable name : "
				+ propertyName);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only zipCode and ADDRESS_ID are mapped, to Address-qualified names. Any other property
		// yields null, and a null property throws NullPointerException.
		if (property.equals("zipCode")) {
			return "Address.ZIPCODE";
		} else if(property.equals("ADDRESS_ID")) {
			return "Address.ADDRESS_ID";
		}
		return null;
	}

	@Override
	public boolean zipCodeExists(SelectionCriteria sc) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;

		try {

			// The count applies whatever conditions sc holds, not only zip code ones. An aggregate
			// count always returns one row, so rs.next() finds it, and any count above 0 yields
			// true.
			String sqlStatement = "select count(ADDRESS_ID) from ADDRESS where 0=0 ";

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());

			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null)
				doBindVariables(stmt, sc);

			rs = stmt.executeQuery();
			rs.next();

			long no = rs.getLong(1);

			if (no > 0) {
				result = true;
			} else {
				result = false;
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}
}
