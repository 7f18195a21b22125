/*
 * Reads and writes STOCKROOMLOCATION rows as StockRoomLocation objects and answers the location
 * lookups used around stock handling. The constructor sets the insert, update, load and lock SQL.
 * createOrStore and loadInfo bind and read columns in exactly those orders. The before-create and
 * before-store hooks clear the stock room's standard flags, and the after hooks save the product
 * assignments. getAvailableLocations and dynamicGetCollection take special fields out of the
 * SelectionCriteria, choose a standard, overflow or receive-items query, add volume, display text
 * and stock counts through pdStockRoom to each row, and sort with MyLocationComparator. Errors go
 * to ExceptionHandlerServer, after which methods fall back to empty, null, zero or -1 results.
 */
package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.LocationType;
import obvatia.bl.garment.ProductPerLocation;
import obvatia.bl.garment.StandardLocationPerProduct;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import obvatia.util.SelectionCriteria.ConditionObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Spring repository bean; the base class uses the CREATE, STORE, LOAD, REMOVE and
 * LOCK_AND_GET_UPD_INFO strings set in the constructor, and the hook overrides further down run
 * around its create and store operations.
 */
@Repository
public final class PDStockRoomLocation extends PersistenceDelegate<StockRoomLocation> implements IPDStockRoomLocation {

	/**
	 * Used only by loadStockRoomLocation to fetch the standard-location-per-product list with the
	 * caller's criteria.
	 */
	private IPDStandardLocationPerProduct pdStandardLocationPerProduct;

	/**
	 * Supplies the actual stock counts per location that getAvailableLocations and
	 * dynamicGetCollection store as noOfItemsStocked and quantity.
	 */
	private IPDStockRoom pdStockRoom;

	/**
	 * Orders candidate locations by ascending priority, then by descending number of items
	 * stocked. Two objects with the same ID compare as equal before anything else is looked at.
	 * Example: priority 1 sorts before priority 2; two priority-1 locations holding 9 and 5 items
	 * sort with the 9-item location first.
	 */
	private static class MyLocationComparator implements Comparator {
		@Override
		public int compare(Object o1, Object o2) {
			StockRoomLocation srl1 = (StockRoomLocation) o1;
			StockRoomLocation srl2 = (StockRoomLocation) o2;
			// Same location ID means the same location, whatever its priority or stock, so it
			// never sorts ahead of or behind itself.
			if (srl1.getID() == srl2.getID()) {
				return 0;
			}
			if (srl1.getPriority() < srl2.getPriority()) {
				return -1;
			}
			if (srl1.getPriority() == srl2.getPriority()) {
				// The arguments are swapped on purpose so the fuller location wins. Example: srl1
				// holds 3 items and srl2 holds 7, so compare(7, 3) returns 1 and srl1 sorts after
				// srl2.
				return compare(srl2.getNoOfItemsStocked(), srl1.getNoOfItemsStocked());
			}
			return 1;
		}

		/**
		 * Plain three-way comparison of two longs (-1, 0, 1), used for the stocked-item tie-break
		 * above.
		 */
		public int compare(long v1, long v2) {
			if (v1 == v2) {
				return 0;
			}
			if (v1 < v2) {
				return -1;
			}
			if (v1 > v2) {
				return 1;
			}
			return 0;
		}
	}

	/**
	 * Delegates with checkIfEmpty false, so the emptiness count subselect is left out and the
	 * empty flag of each result stays at its default.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc, false);
	}

	/**
	 * Lists locations matching the criteria, together with the location type code, factory
	 * description, description in the session language and whether any standard location per
	 * product points at them. With checkIfEmpty the query also counts the distinct reservation
	 * rows stocked at each location.
	 */
	public ArrayList getCollection(SelectionCriteria sc, boolean checkIfEmpty) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		// The "empty" and "notempty" pseudo-fields are removed before getSQLWhere so they are not
		// turned into column conditions. Because the caller's criteria object is changed in place,
		// it no longer holds them after this call.
		if (sc != null) {
			ConditionObject co = sc.getConditionForField("empty");
			if (co != null) {
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("notempty");
			if (co != null) {
				sc.removeCondition(co);
			}
		}

		try {
			// The reading loop below is positional, so this column order must not change: 19
			// location columns, then type code, factory description, type description, the
			// standard-location subselect and, optionally, the empty count.
			String sqlStatement = "SELECT A.STOCKROOMLOCATION_ID,A.STOCKROOM_ID,A.ROWCODE,A.LOCATIONCODE,A.UNIQUEID,A.PICKINGSEQUENCE,A.VOLUME,A.MAKEEMPTY,A.DATELASTINVCHECK,A.CYCLECOUNTGROUP,A.SYSTEMUSER_ID,A.TIMESTAMP,A.OVERFLOWLOCATION, A.AREACODE, A.EXPORTTOSTORAGESYSTEM, StandardCheckinLocation, StandardPrewashLocation, StandardWMSOverflowLocation, A.LOCATIONTYPE_ID  ";
			// The description subselect carries the first placeholder, which is bound to the
			// session language before any criteria values. The max() subselect returns a location
			// ID when a standard location per product references this location, and NULL
			// otherwise.
			sqlStatement += " , slt.code, slt.factorydescription "
					+ " , (SELECT ltd.description FROM locationtype_desc ltd WHERE ltd.locationtype_id = slt.locationtype_id AND ltd.language_id = ?), "
					+ "(SELECT max(SLPP.Stockroomlocation_Id)\n"
					+ "         FROM Standardlocationperproduct SLPP\n"
					+ "        WHERE SLPP.Stockroomlocation_Id = A.stockroomlocation_id)\n";
			// Appended as the last column so the positions read earlier are the same with or
			// without the count.
			if (checkIfEmpty) {
				sqlStatement += ", (SELECT COUNT(distinct "
						+ "STOCKRESERVATIONPERGRADE_ID) FROM STOCKQUANTITY WHERE STOCKQUANTITY.STOCKROOMLOCATION_ID"
						+ " =  A.STOCKROOMLOCATION_ID) ";
			}
			// The outer join keeps locations that have no location type, and WHERE 0=0 lets the
			// criteria be appended with a leading AND in every case.
			sqlStatement += "FROM STOCKROOMLOCATION A LEFT OUTER JOIN Locationtype slt ON slt.locationtype_id = a.locationtype_id " + "WHERE 0=0 ";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				// prepare the where clause (target objects conditions)
				sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
			}
			// prepare the statement
			stmt = con.prepareStatement(sqlStatement);
			// Position 1 is taken by the language placeholder, so the criteria variables are bound
			// from position 2 onward.
			int idx = 1;
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			if (sqlWhere != null) {
				// append sql from sc, actual bind varaibles
				// values in prepared statement
				doBindVariables(idx, stmt, sc);
			}
			// execute the query
			rs = stmt.executeQuery();
			// get the data from ResultSet to the collection
			// of vos
			al = new ArrayList();
			while (rs.next()) {
				long id = rs.getLong(1);
				StockRoomLocation stockroomlocation = null;
				// Column 1, the ID, was already read into id, so reading continues at column 2.
				int i = 1;
				// skip the stockroomlocation_id column
				i++;
				stockroomlocation = new StockRoomLocation(id);
				long lStckRoom = rs.getLong(i++);
				// wasNull separates a NULL stock room from a stock room with ID 0; NULL leaves the
				// location without a stock room object.
				if (rs.wasNull()) {
					stockroomlocation.setStockRoom(null);
				} else {
					stockroomlocation.setStockRoom(new StockRoom(lStckRoom));
				}
				stockroomlocation.setRowCode(rs.getString(i++));
				stockroomlocation.setLocationCode(rs.getString(i++));
				stockroomlocation.setUniqueID(rs.getString(i++));
				stockroomlocation.setPickingSequence(rs.getInt(i++));
				stockroomlocation.setVolume(rs.getInt(i++));
				// Comparing the literal "Y" with the column value yields false for 'N' and for
				// NULL alike.
				stockroomlocation.setMakeEmpty("Y".equals(rs.getString(i++)));
				stockroomlocation.setDateLastInvCheck(rs.getDate(i++));
				stockroomlocation.setCycleCountGroup(rs.getString(i++));
				stockroomlocation.setSystemUserID(rs.getLong(i++));
				stockroomlocation.setTimestamp(rs.getTimestamp(i++));
				// Unlike the other flags, the overflow column value is dereferenced directly, so
				// this column is expected to be non-null.
				stockroomlocation.setOverflowLocation(rs.getString(i++).equals("Y"));
				stockroomlocation.setAreaCode(rs.getString(i++));
				stockroomlocation.setExportToStorageSystem(rs.getByte(i++));
				stockroomlocation.setStandardCheckinLocation("Y".equals(rs.getString(i++)));
				stockroomlocation.setStandardPrewashLocation("Y".equals(rs.getString(i++)));
				stockroomlocation.setStandardWMSOverflowLocation("Y".equals(rs.getString(i++)));

				// When the location has no type, the three type columns that follow are skipped
				// without reading, so the standard-location and count columns still sit at their
				// expected positions.
				long idLoc = rs.getLong(i++);
				if (!rs.wasNull()) {
					stockroomlocation.setLocationType(new LocationType(idLoc));
					stockroomlocation.getLocationType().setCode(rs.getString(i++));
					stockroomlocation.getLocationType().setFactoryDescription(rs.getString(i++));
					stockroomlocation.getLocationType().addDescription(
							new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(i++)));
				} else {
					i++;
					i++;
					i++;
				}
				// The subselect gives NULL when no standard location per product exists; getLong
				// maps NULL to 0, so the flag is false in that case and true for any referencing
				// ID.
				stockroomlocation.setStandardLocation(rs.getLong(i++) > 0);
				// A count of zero distinct reservations stocked here means the location is empty.
				// Example: two STOCKQUANTITY rows for the same reservation still count as 1, so
				// the location is not empty.
				if (checkIfEmpty) {
					stockroomlocation.setEmpty(rs.getLong(i++) == 0);
				} else {
					i++;
				}
				al.add(stockroomlocation);
			}
		} catch (Exception e) {
			// handle exception
			ExceptionHandlerServer.handle(e);
		} finally {
			// close the cursor and statement
			DbUtils.close(rs, stmt);
		}
		// Stays null when an exception happens before the list is created and the handler returns
		// normally.
		return al;
	}

	/**
	 * Convenience form with no restriction to previously chosen locations and receiveItems true,
	 * so the receive-items query and volume check apply when the criteria ask for them.
	 */
	@Override
	public ArrayList<StockRoomLocation> getAvailableLocations(SelectionCriteria sc, boolean selectJustNeeded) throws ServerArchipelException {
		return getAvailableLocations(sc, selectJustNeeded, null, true);
	}

	/**
	 * Same as the full form with receiveItems true, restricted to the given locations when the
	 * list is non-empty.
	 */
	public ArrayList<StockRoomLocation> getAvailableLocations(SelectionCriteria sc, boolean selectJustNeeded, ArrayList alreadySelectedSRL)
			throws ServerArchipelException {
		return getAvailableLocations(sc, selectJustNeeded, alreadySelectedSRL, true);
	}

	/**
	 * Re-runs the search restricted to the locations chosen earlier and treats them as still valid
	 * only when every one of them comes back. Example: three were chosen and one has since become
	 * make-empty, so two come back and the result is false. The list must not be null. The special
	 * criteria fields are removed from sc by the call.
	 */
	@Override
	public boolean areLocationsStillValid(SelectionCriteria sc, ArrayList alreadySelectedSRL) throws ServerArchipelException {
		ArrayList locationsThatMatch = getAvailableLocations(sc, false, alreadySelectedSRL);
		if (locationsThatMatch.size() == alreadySelectedSRL.size()) {
			return true;
		}
		return false;
	}

	/**
	 * Finds candidate locations for putting a product into a stock room. It reads special fields
	 * from the criteria, builds either the standard-location query (getStandardLocationStatement)
	 * or an overflow query (the receive-items form when receiveItems is set), and binds its fixed
	 * placeholders. Each row is then checked for volume, given display text and stock counts, and
	 * collected. Finally the list is sorted with MyLocationComparator and, when selectJustNeeded
	 * is set, cut down to one location.
	 */
	@Override
	public ArrayList<StockRoomLocation> getAvailableLocations(SelectionCriteria sc, boolean selectJustNeeded, ArrayList alreadySelectedSRL,
			boolean receiveItems) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtProduct = null;
		ResultSet rs = null;
		ResultSet rsProduct = null;
		ArrayList<StockRoomLocation> al = null;
		// Sentinel defaults: -1 for IDs and the product volume means "not given", and
		// standardVSOverflow starts true, so the standard-location query is used unless the
		// criteria say otherwise.
		boolean volumeCheck = false;
		long stockRoomID = -1;
		String area = null;
		long productID = -1;
		String productCode = null;
		float productVolumeUnits = -1;
		long sizeDefinitionID = -1;
		int priority = -1;

		boolean standardVSOverflow = true;

		long customerRelatedID = -1;
		String customerOwned = "N";
		String gradeAllowed = "";
		long locationTypeID = -1;

		boolean withoutQtyAndActualItemsOnStock = false;

		ConditionObject co = null;
		// Each special field is read and then removed from sc, so the caller's criteria object no
		// longer carries them after the call. These casts run before the try block, so a value of
		// the wrong type throws ClassCastException to the caller instead of reaching
		// ExceptionHandlerServer.
		if (sc != null) {
			co = sc.getConditionForField("volumeCheck");
			if (co != null) {
				volumeCheck = true;
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("stockRoomID");
			if (co != null) {
				stockRoomID = (Long) co.value;
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("areaCode");
			if (co != null) {
				area = (String) co.value;
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("productID");
			if (co != null) {
				productID = (Long) co.value;
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("productCode");
			if (co != null) {
				productCode = (String) co.value;
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("productVolumeUnits");
			if (co != null) {
				productVolumeUnits = (Float) co.value;
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("sizeDefinitionID");
			if (co != null) {
				sizeDefinitionID = (Long) co.value;
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("standardVSOverflow");
			if (co != null) {
				standardVSOverflow = (Boolean) co.value;
				sc.removeCondition(co);
			}

			co = sc.getConditionForField("customerRelatedID");
			if (co != null) {
				customerRelatedID = (Long) co.value;
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("customerOwned");
			if (co != null) {
				// Turned into the literal 'Y' or 'N', which is written straight into the SQL text
				// of the chosen query.
				customerOwned = ((Boolean) co.value) ? "Y" : "N";
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("gradeAllowed");
			if (co != null) {
				gradeAllowed = (String) co.value;
				sc.removeCondition(co);

				// Builds the contents of an SQL IN list: the grade is quoted with any single quote
				// doubled, and grades N and U also admit B. Example: "N" becomes 'N','B' and "A"
				// becomes 'A'. Without this field gradeAllowed stays empty and the standard query
				// has no grade filter.
				gradeAllowed = '\'' + String.valueOf(gradeAllowed).replace("'", "''") + '\'';
				if ("'N'".equals(gradeAllowed) || "'U'".equals(gradeAllowed))
					gradeAllowed += ",'B'";
			}

			co = sc.getConditionForField("locationTypeID");
			if (co != null) {
				locationTypeID = (Long) co.value;
				sc.removeCondition(co);
			}

			// Only the presence of this field matters; when present, the stock-count lookups
			// through pdStockRoom are skipped for each row.
			co = sc.getConditionForField("WithoutQtyAndActualItemsOnStock");
			if (co != null) {
				withoutQtyAndActualItemsOnStock = true;
				sc.removeCondition(co);
			}
		}

		try {
			String sqlAdditional = "  ";
			// Restricts the query to the locations passed in, through an OR condition on
			// SRL.STOCKROOMLOCATION_ID. The default of two spaces keeps the concatenated SQL
			// separated when there is no restriction.
			if (alreadySelectedSRL != null && alreadySelectedSRL.size() > 0) {
				sqlAdditional = " AND " + getEquivalentORStatement("SRL.STOCKROOMLOCATION_ID", alreadySelectedSRL, false);
			}
			String sqlToGetOtherProduct = "";
			String sqlStatement = "";

			// Standard path: the per-row side query counts standard-location assignments at the
			// location that belong to any other product.
			if (standardVSOverflow) {
				sqlToGetOtherProduct = " SELECT count(*) from STANDARDLOCATIONPERPRODUCT WHERE  STOCKROOMLOCATION_ID = ? AND PRODUCT_ID <> ? ";
				stmtProduct = con.prepareStatement(sqlToGetOtherProduct);
				sqlStatement = getStandardLocationStatement(sc, area, customerRelatedID, customerOwned, gradeAllowed, locationTypeID, sqlAdditional);
			} else {
				// Overflow path: the side query returns distinct codes of other products stocked
				// at the location in this stock room. The rownum bound is one more than the
				// largest number of stock definitions any single product has in the stock room,
				// which caps how many codes come back.
				sqlToGetOtherProduct = "Select distinct PRODUCT.CODE from STOCKDEFINITIONPERITEM SDPI, STOCKRESERVATIONPERGRADE SRPG, STOCKQUANTITY SQ, PRODUCT "
						+ "WHERE SDPI.STOCKDEFINITIONPERITEM_ID = SRPG.STOCKDEFINITIONPERITEM_ID AND "
						+ "      SRPG.STOCKRESERVATIONPERGRADE_ID = SQ.STOCKRESERVATIONPERGRADE_ID AND "
						+ "      SQ.STOCKROOMLOCATION_ID = ? AND SDPI.PRODUCT_ID <> ? AND "
						+ "      PRODUCT.PRODUCT_ID = SDPI.PRODUCT_ID AND "
						+ "\t\t\t SDPI.STOCKROOM_ID = ? and rownum < (select max(count(1))+1 from STOCKDEFINITIONPERITEM SDPI1 where SDPI1.STOCKROOM_ID = ? group by sdpi1.product_id)";
				stmtProduct = con.prepareStatement(sqlToGetOtherProduct);
				// Overflow locations that are not make-empty and already hold stock of this
				// product and size with the requested ownership and customer. The empty flag is
				// the constant 'N' and the priority the constant 1, so these rows tie on priority
				// and are ordered by stock only.
				sqlStatement += "SELECT DISTINCT SRL.STOCKROOMLOCATION_ID, SRL.ROWCODE, SRL.LOCATIONCODE, SRL.AREACODE, SRL.VOLUME, 'N', 1 priority "
						+ "FROM STOCKROOMLOCATION SRL, STOCKDEFINITIONPERITEM SDPI, STOCKRESERVATIONPERGRADE SRPG, STOCKQUANTITY SQ "
						+ "WHERE SRL.STOCKROOM_ID = ? AND SRL.MAKEEMPTY <> 'Y' AND SRL.OVERFLOWLOCATION = 'Y' AND "
						+ "      SRL.STOCKROOMLOCATION_ID = SQ.STOCKROOMLOCATION_ID AND "
						+ "      SQ.STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID AND "
						+ "      SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID AND "
						+ "      SDPI.STOCKROOM_ID = SRL.STOCKROOM_ID AND SDPI.PRODUCT_ID = ? AND "
						+ "      SDPI.SIZEDEFINITION_ID = ?  AND " + "      SDPI.CUSTOMEROWNED = '" + customerOwned + "' AND "
						+ (customerRelatedID > 0 ? " SDPI.CUSTOMER_ID = " + String.valueOf(customerRelatedID) : " nvl(SDPI.CUSTOMER_ID, 0) = 0 ");
				if (locationTypeID > 0) {
					sqlStatement += "\tAND\tSRL.LOCATIONTYPE_ID = " + locationTypeID;
				}
				if (area != null) {
					sqlStatement += "  AND SRL.AREACODE = '" + area.replace("'", "''") + "'";
				}
				// noBlock, block and noService are only read here, not removed; each adds a fixed
				// location type ID filter.
				co = sc.getConditionForField("noBlock");
				if (co != null) {
					sqlStatement += "    AND SRL.LOCATIONTYPE_ID <> " + 11;
				}
				co = sc.getConditionForField("block");
				if (co != null) {
					sqlStatement += "    AND SRL.LOCATIONTYPE_ID = " + 11;
				}
				co = sc.getConditionForField("noService");
				if (co != null) {
					sqlStatement += "    AND SRL.LOCATIONTYPE_ID <> " + 8;
				}
				sqlStatement += sqlAdditional;

				// In receive-items mode the overflow statement built above is discarded and
				// replaced by the CASE-priority select with its own from/where, which looks at
				// every overflow location of the stock room, not only those already holding the
				// product.
				if (receiveItems) {
					sqlStatement = getSqlStatementForReceiveItems() + getSqlFromWhereForReceiveItems(sc, area, locationTypeID, sqlAdditional);
				}

			}
			// The standard query and the plain overflow query both have exactly three
			// placeholders, in the order stock room, product, size.
			stmt = con.prepareStatement(sqlStatement);
			if (standardVSOverflow) {
				stmt.setLong(1, stockRoomID);
				stmt.setLong(2, productID);
				stmt.setLong(3, sizeDefinitionID);

			} else {
				if (!receiveItems) {
					stmt.setLong(1, stockRoomID);
					stmt.setLong(2, productID);
					stmt.setLong(3, sizeDefinitionID);
				} else {
					if (receiveItems) {
						// The receive-items statement has nine placeholders: product, size and 'N'
						// for the priority-1 EXISTS, the same three for the priority-2 EXISTS,
						// then stock room, MAKEEMPTY <> 'Y' and OVERFLOWLOCATION = 'Y' from the
						// from/where part.
						int i = 1;
						stmt.setLong(i++, productID);
						stmt.setLong(i++, sizeDefinitionID);
						stmt.setString(i++, "N");
						stmt.setLong(i++, productID);
						stmt.setLong(i++, sizeDefinitionID);
						stmt.setString(i++, "N");
						stmt.setLong(i++, stockRoomID);
						stmt.setString(i++, "Y");
						stmt.setString(i++, "Y");
					}
				}
			}
			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint for the list and may be 0.
			if (selectJustNeeded) {
				al = new ArrayList<StockRoomLocation>(1);
			} else {
				al = new ArrayList<StockRoomLocation>(rs.getFetchSize());
			}

			while (rs.next()) {
				// Once one location has been accepted, the loop stops. The location kept is
				// therefore the first accepted row in query order, which is ORDER BY priority for
				// the standard and receive-items queries.
				if (selectJustNeeded && al.size() == 1) {
					break;
				} else {
					int i = 1;
					// The contains check relies on StockRoomLocation equality to skip a location
					// that was already collected. It is bypassed for the receive-items overflow
					// query, whose rows are read as they come (&& binds tighter than ||).
					StockRoomLocation stockroomlocation = new StockRoomLocation(rs.getLong(i++));
					if (receiveItems && !standardVSOverflow || !al.contains(stockroomlocation)) {
						stockroomlocation.setRowCode(rs.getString(i++));
						stockroomlocation.setLocationCode(rs.getString(i++));
						stockroomlocation.setAreaCode(rs.getString(i++));
						stockroomlocation.setVolume(rs.getInt(i++));
						// The receive-items select has no empty-flag column, so the priority sits
						// one position earlier there; the other queries have the 'N' literal at
						// position 6 and priority at 7.
						if (!receiveItems || standardVSOverflow)
							stockroomlocation.setEmpty("Y".equals(rs.getString(i++)));
						// The overflow flag comes from which query was used, not from a column.
						stockroomlocation.setOverflowLocation(!standardVSOverflow);
						priority = rs.getInt(i++);
						stockroomlocation.setPriority(priority);
						// In the receive-items CASE, priority 1 means stock of the same product
						// and size, 2 the same product in another size, 3 no stock rows at all,
						// and 4 anything else. Only priority 3 marks the location as empty.
						if (receiveItems && !standardVSOverflow)
							stockroomlocation.setEmpty(stockroomlocation.getPriority() == 3 ? true : false);
						boolean addToArrayList = true;
						// Only in receive-items mode with volumeCheck does free volume decide
						// whether a location is kept. Example: volume 100, used 40 and 7.5 units
						// per item give 60 / 7.5 = 8 items, so the location is kept. If the used
						// volume exceeds the volume, the count is clamped to 0 and the location is
						// dropped. If productVolumeUnits was not given, it stays -1, the quotient
						// is negative, and the location is dropped as well.
						if (volumeCheck && receiveItems) {
							// true adds non-unique stock volume to the unique stock volume (see
							// getUsedVolume below).
							long usedVolume = getUsedVolume(stockroomlocation.getID(), true);
							long availableVolume = stockroomlocation.getVolume() - usedVolume;
							long howManyItemsWouldFit = (long) (availableVolume / productVolumeUnits);
							if (howManyItemsWouldFit < 0)
								howManyItemsWouldFit = 0;
							if (howManyItemsWouldFit > 0) {
								stockroomlocation.setEmptyVolumeAvailable(availableVolume);
								stockroomlocation.setHowManyItemsWouldFit(howManyItemsWouldFit);
							} else {
								addToArrayList = false;
							}
						}

						// Cleared first, so a row left without a lookup (priority 3) shows an
						// empty text.
						stockroomlocation.setProductCodeToDisplay("");
						if (addToArrayList) {
							// If another product also has a standard assignment here, the resource
							// text msgProduct1 is shown; otherwise the requested product's own
							// code is shown.
							if (standardVSOverflow) {
								stmtProduct.setLong(1, stockroomlocation.getID());
								stmtProduct.setLong(2, productID);
								rsProduct = stmtProduct.executeQuery();
								if (rsProduct.next() && rsProduct.getInt(1) > 0) {
									stockroomlocation.setProductCodeToDisplay(getResourceBundle().getString("msgProduct1"));
								} else {
									stockroomlocation.setProductCodeToDisplay(productCode);
								}
							} else {
								// look up the other product codes stored at this location
								// (to display near the location)
								if (priority != 3) {
									stmtProduct.setLong(1, stockroomlocation.getID());
									stmtProduct.setLong(2, productID);
									stmtProduct.setLong(3, stockRoomID);
									stmtProduct.setLong(4, stockRoomID);
									rsProduct = stmtProduct.executeQuery();
									// For priority 1 or 2 rows, a single other product code found
									// is enough to show msgProduct1; otherwise the requested
									// product code is shown.
									if (priority == 1 || priority == 2) {
										if (rsProduct.next() && rsProduct.getString(1) != null && !rs.wasNull()) {
											stockroomlocation.setProductCodeToDisplay(getResourceBundle().getString("msgProduct1"));
										} else {
											stockroomlocation.setProductCodeToDisplay(productCode);
										}
									} else {
										if (rsProduct.next()) {
											stockroomlocation.setProductCodeToDisplay(rsProduct.getString(1));
											if (rsProduct.next()) {
												stockroomlocation.setProductCodeToDisplay(getResourceBundle().getString("msgProduct2"));
											}
										}
									}
								}
							}

							// Reads the total items stocked at the location (product -1) and, when
							// a product was given, that product's quantity, both filtered by the
							// same ownership and customer. Sorting later uses the total as its
							// tie-break.
							if (!withoutQtyAndActualItemsOnStock) {
								long actualItemsOnStock = pdStockRoom.getActualStockPerStandardLocation(stockroomlocation.getID(), -1,
										customerOwned.equals("Y") ? true : false, customerRelatedID);
								stockroomlocation.setNoOfItemsStocked(actualItemsOnStock);

								if (productID > 0) {
									long quantity = pdStockRoom.getActualStockPerStandardLocation(stockroomlocation.getID(), productID,
											customerOwned.equals("Y") ? true : false, customerRelatedID);
									stockroomlocation.setQuantity(quantity);
								}
							}
							al.add(stockroomlocation);
						}
					}
				}
			}
		} catch (Exception e) {
			// handle exception
			ExceptionHandlerServer.handle(e);
		} finally {
			// close the cursors and statements
			try {
				// Re-executing stmtProduct closes its previous result set under JDBC rules, so
				// only the last rsProduct still needs an explicit close here.
				DbUtils.close(rs, stmt);
				if (rsProduct != null)
					rsProduct.close();
				if (stmtProduct != null)
					stmtProduct.close();

			} catch (Exception e) {
				// handle exception
				ExceptionHandlerServer.handle(e);
			}
		}
		// Sorting happens after all rows are read, so priority and stock decide the order. With
		// selectJustNeeded at most one location was collected and it is copied into a fresh
		// one-element list; an empty result returns the empty list itself. al is null only after a
		// handled exception.
		if (al != null) {
			Collections.sort(al, new MyLocationComparator());
			if (selectJustNeeded) {
				ArrayList<StockRoomLocation> al2 = new ArrayList<StockRoomLocation>(1);
				if (al.size() > 0) {
					al2.add(al.get(0));
					return al2;
				}
			}
		}
		return al;
	}

	/**
	 * Paged or counted form of getAvailableLocations. It uses the same field extraction and row
	 * handling, but the final SQL comes from persistenceDelegateHelper.prepareDynamicSql. There is
	 * no list of chosen locations and no single-result option. receiveItems is read from the
	 * criteria, and only on the overflow path.
	 */
	@Override
	public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtProduct = null;
		ResultSet rs = null;
		ResultSet rsProduct = null;
		ArrayList al = null;
		boolean volumeCheck = false;
		long stockRoomID = -1;
		String area = null;
		long productID = -1;
		String productCode = null;
		float productVolumeUnits = -1;
		long sizeDefinitionID = -1;
		int priority = -1;

		boolean standardVSOverflow = true;

		long customerRelatedID = -1;
		String customerOwned = "N";
		String gradeAllowed = "";
		long locationTypeID = -1;

		boolean withoutQtyAndActualItemsOnStock = false;

		// Stays false on the standard path, because the "receiveItems" field is only looked up in
		// the overflow branch below.
		boolean receiveItems = false;
		ConditionObject co = null;
		if (sc != null) {
			co = sc.getConditionForField("volumeCheck");
			if (co != null) {
				volumeCheck = true;
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("stockRoomID");
			if (co != null) {
				stockRoomID = (Long) co.value;
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("areaCode");
			if (co != null) {
				area = (String) co.value;
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("productID");
			if (co != null) {
				productID = (Long) co.value;
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("productCode");
			if (co != null) {
				productCode = (String) co.value;
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("productVolumeUnits");
			if (co != null) {
				productVolumeUnits = (Float) co.value;
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("sizeDefinitionID");
			if (co != null) {
				sizeDefinitionID = (Long) co.value;
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("standardVSOverflow");
			if (co != null) {
				standardVSOverflow = (Boolean) co.value;
				sc.removeCondition(co);
			}

			co = sc.getConditionForField("customerRelatedID");
			if (co != null) {
				customerRelatedID = (Long) co.value;
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("customerOwned");
			if (co != null) {
				customerOwned = ((Boolean) co.value) ? "Y" : "N";
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("gradeAllowed");
			if (co != null) {
				gradeAllowed = (String) co.value;
				sc.removeCondition(co);

				gradeAllowed = '\'' + String.valueOf(gradeAllowed).replace("'", "''") + '\'';
				if ("'N'".equals(gradeAllowed) || "'U'".equals(gradeAllowed))
					gradeAllowed += ",'B'";
			}

			co = sc.getConditionForField("locationTypeID");
			if (co != null) {
				locationTypeID = (Long) co.value;
				sc.removeCondition(co);
			}

			co = sc.getConditionForField("WithoutQtyAndActualItemsOnStock");
			if (co != null) {
				withoutQtyAndActualItemsOnStock = true;
				sc.removeCondition(co);
			}
		}

		try {
			// Always just whitespace here, since this method takes no list of chosen locations.
			String sqlAdditional = "  ";
			String sqlFromWhere = "";
			String sqlToGetOtherProduct = "";
			String sqlStatement = "";

			if (standardVSOverflow) {
				sqlToGetOtherProduct = " SELECT count(*) from STANDARDLOCATIONPERPRODUCT WHERE  STOCKROOMLOCATION_ID = ? AND PRODUCT_ID <> ? ";
				stmtProduct = con.prepareStatement(sqlToGetOtherProduct);
				sqlStatement = getStandardLocationStatement(sc, area, customerRelatedID, customerOwned, gradeAllowed, locationTypeID, sqlAdditional);
				// The from/where part starts at the first lowercase "from ", which in the standard
				// statement is its main FROM. The part therefore also carries the ORDER BY
				// SLPP.PRIORITY.
				sqlFromWhere = sqlStatement.substring(sqlStatement.indexOf("from "));
			} else {
				sqlToGetOtherProduct = "Select distinct PRODUCT.CODE from STOCKDEFINITIONPERITEM SDPI, STOCKRESERVATIONPERGRADE SRPG, STOCKQUANTITY SQ, PRODUCT "
						+ "WHERE SDPI.STOCKDEFINITIONPERITEM_ID = SRPG.STOCKDEFINITIONPERITEM_ID AND "
						+ "      SRPG.STOCKRESERVATIONPERGRADE_ID = SQ.STOCKRESERVATIONPERGRADE_ID AND "
						+ "      SQ.STOCKROOMLOCATION_ID = ? AND SDPI.PRODUCT_ID <> ? AND "
						+ "      PRODUCT.PRODUCT_ID = SDPI.PRODUCT_ID AND "
						+ "\t\t\t SDPI.STOCKROOM_ID = ? and rownum < (select max(count(1))+1 from STOCKDEFINITIONPERITEM SDPI1 where SDPI1.STOCKROOM_ID = ? group by sdpi1.product_id)";
				stmtProduct = con.prepareStatement(sqlToGetOtherProduct);
				// Select list and from/where are kept apart because prepareDynamicSql receives
				// both; sqlStatement is rebuilt as their concatenation afterward.
				sqlStatement = "SELECT DISTINCT SRL.STOCKROOMLOCATION_ID, SRL.ROWCODE, SRL.LOCATIONCODE, SRL.AREACODE, SRL.VOLUME, 'N', 1 priority ";
				sqlFromWhere = "FROM STOCKROOMLOCATION SRL, STOCKDEFINITIONPERITEM SDPI, STOCKRESERVATIONPERGRADE SRPG, STOCKQUANTITY SQ "
						+ "WHERE SRL.STOCKROOM_ID = ? AND SRL.MAKEEMPTY <> 'Y' AND SRL.OVERFLOWLOCATION = 'Y' AND "
						+ "      SRL.STOCKROOMLOCATION_ID = SQ.STOCKROOMLOCATION_ID AND "
						+ "      SQ.STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID AND "
						+ "      SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID AND "
						+ "      SDPI.STOCKROOM_ID = SRL.STOCKROOM_ID AND SDPI.PRODUCT_ID = ? AND "
						+ "      SDPI.SIZEDEFINITION_ID = ?  AND " + "      SDPI.CUSTOMEROWNED = '" + customerOwned + "' AND "
						+ (customerRelatedID > 0 ? " SDPI.CUSTOMER_ID = " + String.valueOf(customerRelatedID) : " nvl(SDPI.CUSTOMER_ID, 0) = 0 ");
				if (locationTypeID > 0) {
					sqlFromWhere += "\tAND\tSRL.LOCATIONTYPE_ID = " + locationTypeID;
				}
				if (area != null) {
					sqlFromWhere += "  AND SRL.AREACODE = '" + area.replace("'", "''") + "'";
				}
				co = sc.getConditionForField("noBlock");
				if (co != null) {
					sqlFromWhere += "    AND SRL.LOCATIONTYPE_ID <> " + 11;
				}
				co = sc.getConditionForField("block");
				if (co != null) {
					sqlFromWhere += "    AND SRL.LOCATIONTYPE_ID = " + 11;
				}
				co = sc.getConditionForField("noService");
				if (co != null) {
					sqlFromWhere += "    AND SRL.LOCATIONTYPE_ID <> " + 8;
				}
				sqlFromWhere += sqlAdditional;
				sqlStatement += sqlFromWhere;
				// Read and removed in one call, so prepareDynamicSql never sees it as a column
				// condition.
				co = sc.getAndRemoveCondition("receiveItems");
				if (co != null) {
					receiveItems = (Boolean) co.value;
				}
				if (receiveItems) {
					sqlStatement = getSqlStatementForReceiveItems();
					sqlFromWhere = getSqlFromWhereForReceiveItems(sc, area, locationTypeID, sqlAdditional);
					sqlStatement += sqlFromWhere;
				}
				// Only on this path are noBlock, block and noService removed before sc reaches
				// prepareDynamicSql; on the standard path they stay in sc.
				sc.getAndRemoveCondition("noBlock");
				sc.getAndRemoveCondition("block");
				sc.getAndRemoveCondition("noService");
			}
			// Passes the criteria, the from/where, the key column SRL.STOCKROOMLOCATION_ID, this
			// delegate for column mapping, and the select list; the returned SQL is what gets
			// prepared.
			String sqlToEx = persistenceDelegateHelper.prepareDynamicSql(sc, sqlFromWhere, "", "SRL.STOCKROOMLOCATION_ID", this, sqlStatement);
			stmt = con.prepareStatement(sqlToEx);

			if (standardVSOverflow) {
				stmt.setLong(1, stockRoomID);
				stmt.setLong(2, productID);
				stmt.setLong(3, sizeDefinitionID);
			} else {
				if (!receiveItems) {
					stmt.setLong(1, stockRoomID);
					stmt.setLong(2, productID);
					stmt.setLong(3, sizeDefinitionID);
				} else {
					if (receiveItems) {
						int i = 1;
						// For a count select, binding starts at the from/where placeholders and
						// the six CASE placeholders of the select list are not bound;
						// getSqlFromWhereForReceiveItems also leaves out ORDER BY priority in that
						// case.
						if (!isCountSelect(sc)) {
							stmt.setLong(i++, productID);
							stmt.setLong(i++, sizeDefinitionID);
							stmt.setString(i++, "N");
							stmt.setLong(i++, productID);
							stmt.setLong(i++, sizeDefinitionID);
							stmt.setString(i++, "N");
						}
						stmt.setLong(i++, stockRoomID);
						stmt.setString(i++, "Y");
						stmt.setString(i++, "Y");
					}
				}
			}
			// The helper's own values are bound after the fixed placeholders set above.
			doBindRowLoadVariables(stmt, sc);
			rs = stmt.executeQuery();
			al = new ArrayList<StockRoomLocation>(rs.getFetchSize());
			// In count mode the raw list holds a single Long, the count, instead of locations.
			if (isCountSelect(sc)) {
				if (rs.next())
					al.add(rs.getLong(1));
			} else {
				while (rs.next()) {
					int i = 1;
					StockRoomLocation stockroomlocation = new StockRoomLocation(rs.getLong(i++));
					if (receiveItems && !standardVSOverflow || !al.contains(stockroomlocation)) {
						stockroomlocation.setRowCode(rs.getString(i++));
						stockroomlocation.setLocationCode(rs.getString(i++));
						stockroomlocation.setAreaCode(rs.getString(i++));
						stockroomlocation.setVolume(rs.getInt(i++));
						if (!receiveItems || standardVSOverflow)
							stockroomlocation.setEmpty("Y".equals(rs.getString(i++)));
						stockroomlocation.setOverflowLocation(!standardVSOverflow);
						priority = rs.getInt(i++);
						stockroomlocation.setPriority(priority);
						if (receiveItems && !standardVSOverflow)
							stockroomlocation.setEmpty(stockroomlocation.getPriority() == 3 ? true : false);
						boolean addToArrayList = true;
						if (volumeCheck && receiveItems) {
							long usedVolume = getUsedVolume(stockroomlocation.getID(), true);
							long availableVolume = stockroomlocation.getVolume() - usedVolume;
							long howManyItemsWouldFit = (long) (availableVolume / productVolumeUnits);
							if (howManyItemsWouldFit < 0)
								howManyItemsWouldFit = 0;
							if (howManyItemsWouldFit > 0) {
								stockroomlocation.setEmptyVolumeAvailable(availableVolume);
								stockroomlocation.setHowManyItemsWouldFit(howManyItemsWouldFit);
							} else {
								addToArrayList = false;
							}
						}

						stockroomlocation.setProductCodeToDisplay("");
						if (addToArrayList) {
							if (standardVSOverflow) {
								stmtProduct.setLong(1, stockroomlocation.getID());
								stmtProduct.setLong(2, productID);
								rsProduct = stmtProduct.executeQuery();
								if (rsProduct.next() && rsProduct.getInt(1) > 0) {
									stockroomlocation.setProductCodeToDisplay(getResourceBundle().getString("msgProduct1"));
								} else {
									stockroomlocation.setProductCodeToDisplay(productCode);
								}
							} else {
								// look up the other product codes stored at this location
								// (to display near the location)
								if (priority != 3) {
									stmtProduct.setLong(1, stockroomlocation.getID());
									stmtProduct.setLong(2, productID);
									stmtProduct.setLong(3, stockRoomID);
									stmtProduct.setLong(4, stockRoomID);
									rsProduct = stmtProduct.executeQuery();
									if (priority == 1 || priority == 2) {
										if (rsProduct.next() && rsProduct.getString(1) != null && !rs.wasNull()) {
											stockroomlocation.setProductCodeToDisplay(getResourceBundle().getString("msgProduct1"));
										} else {
											stockroomlocation.setProductCodeToDisplay(productCode);
										}
									} else {
										if (rsProduct.next()) {
											stockroomlocation.setProductCodeToDisplay(rsProduct.getString(1));
											if (rsProduct.next()) {
												stockroomlocation.setProductCodeToDisplay(getResourceBundle().getString("msgProduct2"));
											}
										}
									}
								}
							}

							if (!withoutQtyAndActualItemsOnStock) {
								long actualItemsOnStock = pdStockRoom.getActualStockPerStandardLocation(stockroomlocation.getID(), -1,
										customerOwned.equals("Y") ? true : false, customerRelatedID);
								stockroomlocation.setNoOfItemsStocked(actualItemsOnStock);

								if (productID > 0) {
									long quantity = pdStockRoom.getActualStockPerStandardLocation(stockroomlocation.getID(), productID,
											customerOwned.equals("Y") ? true : false, customerRelatedID);
									stockroomlocation.setQuantity(quantity);
								}
							}
							al.add(stockroomlocation);
						}
					}
				}
			}
		} catch (Exception e) {
			// handle exception
			ExceptionHandlerServer.handle(e);
		} finally {
			// close the cursors and statements
			try {
				DbUtils.close(rs, stmt);
				if (rsProduct != null)
					rsProduct.close();
				if (stmtProduct != null)
					stmtProduct.close();

			} catch (Exception e) {
				// handle exception
				ExceptionHandlerServer.handle(e);
			}
		}
		if (al != null) {
			// In count mode the list holds at most one element, and a list of fewer than two
			// elements never reaches the comparator, so the Long is never cast to
			// StockRoomLocation.
			Collections.sort(al, new MyLocationComparator());
		}
		return al;
	}

	/**
	 * Builds the from/where for the receive-items query: overflow locations of one stock room that
	 * are not make-empty. Its three placeholders are bound by callers as stock room, 'Y', 'Y'.
	 * Type, area and the optional ID restriction come before the ORDER BY, which is left out for
	 * count selects.
	 */
	private String getSqlFromWhereForReceiveItems(SelectionCriteria sc, String area, long locationTypeID, String sqlAdditional) {
		String sqlFromWhere;
		sqlFromWhere = "  from STOCKROOMLOCATION SRL\n" + " where SRL.STOCKROOM_ID = ?\n" + "   and SRL.MAKEEMPTY <>?\n"
				+ "   and SRL.OVERFLOWLOCATION = ?\n";
		ConditionObject co = sc.getConditionForField("noBlock");
		if (co != null) {
			sqlFromWhere += "    AND SRL.LOCATIONTYPE_ID <> " + 11;
		}
		co = sc.getConditionForField("block");
		if (co != null) {
			sqlFromWhere += "    AND SRL.LOCATIONTYPE_ID = " + 11;
		}
		co = sc.getConditionForField("noService");
		if (co != null) {
			sqlFromWhere += "    AND SRL.LOCATIONTYPE_ID <> " + 8;
		}
		if (area != null) {
			sqlFromWhere += "  AND SRL.AREACODE = '" + area.replace("'", "''") + "'";
		}
		if (locationTypeID > 0) {
			sqlFromWhere += "  AND SRL.LOCATIONTYPE_ID = " + locationTypeID;
		}
		sqlFromWhere += sqlAdditional;
		if (!isCountSelect(sc)) {
			sqlFromWhere += " ORDER BY priority ";
		}
		return sqlFromWhere;
	}

	/**
	 * Select list for receive items: six columns ending in the CASE priority (1 same product and
	 * size, 2 same product other size, 3 no stock, 4 otherwise), with six placeholders. The first
	 * two cases only look at stock that is not customer owned and has no customer.
	 */
	private String getSqlStatementForReceiveItems() {
		String sqlStatement;
		sqlStatement = "select distinct SRL.STOCKROOMLOCATION_ID,\n" + "                SRL.ROWCODE,\n" + "                SRL.LOCATIONCODE,\n"
				+ "                SRL.AREACODE,\n" + "                SRL.VOLUME,\n"
				+ "                case when(exists (select 1\n" + "                                    from STOCKDEFINITIONPERITEM   SDPI1,\n"
				+ "                                         STOCKRESERVATIONPERGRADE SRPG,\n" + "                                         STOCKQUANTITY            SQ\n"
				+ "                                   where SDPI1.PRODUCT_ID = ?\n" + "                                     and SDPI1.SIZEDEFINITION_ID = ?\n"
				+ "                                     and SDPI1.STOCKDEFINITIONPERITEM_ID = SRPG.STOCKDEFINITIONPERITEM_ID\n"
				+ "                                     and SQ.STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID\n"
				+ "                                     and SRL.STOCKROOMLOCATION_ID = SQ.STOCKROOMLOCATION_ID\n"
				+ "                                     and SDPI1.CUSTOMEROWNED = ?\n" + "                                     and NVL(SDPI1.CUSTOMER_ID, 0) = 0)) then 1\n"
				+ "                     when(exists (select 1\n" + "                                       from STOCKDEFINITIONPERITEM   SDPI1,\n"
				+ "                                            STOCKRESERVATIONPERGRADE SRPG,\n" + "                                            STOCKQUANTITY            SQ\n"
				+ "                                      where SDPI1.STOCKDEFINITIONPERITEM_ID = SDPI1.STOCKDEFINITIONPERITEM_ID\n"
				+ "                                        and SDPI1.PRODUCT_ID = ?\n"
				+ "                                        and SDPI1.SIZEDEFINITION_ID <> ?\n"
				+ "                                        and SDPI1.STOCKDEFINITIONPERITEM_ID = SRPG.STOCKDEFINITIONPERITEM_ID\n"
				+ "                                        and SQ.STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID\n"
				+ "                                        and SRL.STOCKROOMLOCATION_ID = SQ.STOCKROOMLOCATION_ID\n"
				+ "                                        and SDPI1.CUSTOMEROWNED = ?\n"
				+ "                                        and NVL(SDPI1.CUSTOMER_ID, 0) = 0)) then 2\n"
				+ "                       when(not exists (select 1\n" + "                                               from STOCKQUANTITY\n"
				+ "                                             where STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID)) then 3\n"
				+ "                        else 4 \r\n" + "                end PRIORITY\n";
		return sqlStatement;
	}

	/**
	 * Builds the standard-location query: active assignments of the product at non-overflow,
	 * non-make-empty locations of the stock room, valid for the size (DEFINEPERSIZE 'N' or the
	 * size listed), with optional grade, ownership and customer filters. It has three placeholders
	 * (stock room, product, size) and is ordered by the assignment priority. A location assigned
	 * at several priorities can come back once per distinct priority.
	 */
	protected String getStandardLocationStatement(SelectionCriteria sc, String area, long customerRelatedID, String customerOwned, String gradeAllowed,
			long locationTypeID, String sqlAdditional) {
		String sqlStatement;
		sqlStatement = "";

		sqlStatement = "select distinct SRL.STOCKROOMLOCATION_ID, "
				+ "SRL.ROWCODE, SRL.LOCATIONCODE, SRL.AREACODE, SRL.VOLUME, 'N', SLPP.PRIORITY "
				+ "from STOCKROOMLOCATION SRL, STANDARDLOCATIONPERPRODUCT SLPP "
				+ "where SRL.STOCKROOM_ID = ? and  SRL.MAKEEMPTY <> 'Y' and  "
				+ "SRL.OVERFLOWLOCATION <> 'Y' and  SLPP.ACTIVE = 'Y' and   SLPP.PRODUCT_ID = ? and  "
				+ "SRL.STOCKROOMLOCATION_ID = SLPP.STOCKROOMLOCATION_ID and  "
				+ "(SLPP.DEFINEPERSIZE = 'N' or  "
				+ " exists (select 1 from STANDARDLOCATIONPERSIZE SLPS where  "
				+ " \t\t\t\t\tSLPP.STANDARDLOCATIONPERPRODUCT_ID = SLPS.STANDARDLOCATIONPERPRODUCT_ID and "
				+ "            SLPS.SIZEDEFINITION_ID = ? )) " + (!gradeAllowed.equals("") ? " and SLPP.ALLOWEDGRADE IN (" + gradeAllowed + ") " : "")
				+ " and SLPP.CUSTOMEROWNED = '" + customerOwned + "' and "
				+ (customerRelatedID > 0 ? " SLPP.CUSTOMER_ID = " + String.valueOf(customerRelatedID) : " nvl(SLPP.CUSTOMER_ID, 0) = 0 ");
		if (locationTypeID > 0) {
			sqlStatement += "\tand\tSRL.LOCATIONTYPE_ID = " + locationTypeID;
		}
		if (area != null) {
			sqlStatement += " and SRL.AREACODE = '" + area.replace("'", "''") + "'";
		}
		// sc may be null, as getStandardStockRoomLocationForProduct passes, in which case the
		// location-type flags are skipped.
		if (sc != null) {
			ConditionObject co = sc.getConditionForField("noBlock");
			if (co != null) {
				sqlStatement += " and SRL.LOCATIONTYPE_ID <> " + 11;
			}
			co = sc.getConditionForField("block");
			if (co != null) {
				sqlStatement += " and SRL.LOCATIONTYPE_ID = " + 11;
			}
			co = sc.getConditionForField("noService");
			if (co != null) {
				sqlStatement += " and SRL.LOCATIONTYPE_ID <> " + 8;
			}
		}
		// The extra restriction is appended before ORDER BY so it stays part of the WHERE.
		sqlStatement += sqlAdditional;
		sqlStatement += " order by SLPP.PRIORITY ";
		return sqlStatement;
	}

	/**
	 * Binds the location ID into the prepared LOAD statement and fills po from the single row.
	 * When no row exists it throws SQLException with NO_DATA_FOUND. Only the result set is closed
	 * here; the statement belongs to the caller.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, StockRoomLocation po) throws Exception {
		int index = 1;
		StockRoomLocation stockroomlocation = po;
		stmt.setLong(1, stockroomlocation.getID());
		index++;
		ResultSet rs = null;

		try {
			rs = stmt.executeQuery();

			if (rs.next()) {
				// Column 1 is the ID already known from po, so reading starts at 2.
				index = 2; // skip the stockroomlocation_id column
				long lStckRoom = rs.getLong(index++);
				if (rs.wasNull()) {
					stockroomlocation.setStockRoom(null);
				} else {
					stockroomlocation.setStockRoom(new StockRoom(lStckRoom));
				}
				stockroomlocation.setRowCode(rs.getString(index++));
				stockroomlocation.setLocationCode(rs.getString(index++));
				stockroomlocation.setUniqueID(rs.getString(index++));
				stockroomlocation.setPickingSequence(rs.getInt(index++));
				stockroomlocation.setVolume(rs.getInt(index++));
				stockroomlocation.setMakeEmpty("Y".equals(rs.getString(index++)));
				stockroomlocation.setDateLastInvCheck(rs.getDate(index++));
				stockroomlocation.setCycleCountGroup(rs.getString(index++));
				stockroomlocation.setSystemUserID(rs.getLong(index++));
				stockroomlocation.setTimestamp(rs.getTimestamp(index++));
				stockroomlocation.setOverflowLocation(rs.getString(index++).equals("Y"));
				// In LOAD the location type ID comes right after the overflow flag and before area
				// code, unlike the getCollection column order.
				long idLoc = rs.getLong(index++);
				if (!rs.wasNull()) {
					stockroomlocation.setLocationType(new LocationType(idLoc));
				}
				stockroomlocation.setAreaCode(rs.getString(index++));
				stockroomlocation.setExportToStorageSystem(rs.getByte(index++));
				stockroomlocation.setStandardCheckinLocation("Y".equals(rs.getString(index++)));
				stockroomlocation.setStandardPrewashLocation("Y".equals(rs.getString(index++)));
				stockroomlocation.setStandardWMSOverflowLocation("Y".equals(rs.getString(index++)));
			} else {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Loads the base row, then the product assignments through pdStandardLocationPerProduct with
	 * the caller's criteria, which must identify this location, and finally the location type
	 * details when a type is set.
	 */
	@Override
	public void loadStockRoomLocation(StockRoomLocation po, SelectionCriteria sc) throws ServerArchipelException {
		StockRoomLocation stockroomlocation = po;
		loadInfo(stockroomlocation);
		stockroomlocation.setAllProducts(pdStandardLocationPerProduct.getCollection(sc, false, -1, false));
		if (stockroomlocation.getLocationType() != null) {
			genericLoadInfo(stockroomlocation.getLocationType());
		}
	}

	/**
	 * Like loadStockRoomLocation, but the product assignments are loaded by location ID through
	 * genericLoadAll instead of by criteria.
	 */
	@Override
	public void loadDetails(StockRoomLocation po) throws ServerArchipelException {
		StockRoomLocation stockroomlocation = po;
		stockroomlocation.setAllProducts(genericLoadAll(stockroomlocation.getID(), StandardLocationPerProduct.class));
		if (stockroomlocation.getLocationType() != null) {
			genericLoadInfo(stockroomlocation.getLocationType());
		}
	}

	/**
	 * Shared binder for CREATE and STORE. Create binds a new ID first and writes it into po. Store
	 * binds the ID last for the WHERE clause. Both use 19 placeholders in the constructor's column
	 * order. Returns the new ID on create and 0 on store.
	 */
	public long createOrStore(PreparedStatement stmt, StockRoomLocation po, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;

		StockRoomLocation stockroomlocation = po;
		if (createOperation) {
			// is a create new so generate an ID
			id = getTableNextID(Transaction.getConnection(), "STOCKROOMLOCATION");
			stmt.setLong(index++, id);
			po.setID(id);
		}
		// ID already set for create operation
		if (stockroomlocation.getStockRoom() == null) {
			// index is advanced after either branch so a NULL stock room still keeps the following
			// positions aligned.
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, stockroomlocation.getStockRoom().getID());
		}
		index++;
		stmt.setString(index++, stockroomlocation.getRowCode());
		stmt.setString(index++, stockroomlocation.getLocationCode());
		stmt.setString(index++, stockroomlocation.getUniqueID());
		stmt.setInt(index++, stockroomlocation.getPickingSequence());
		stmt.setInt(index++, stockroomlocation.getVolume());
		stmt.setString(index++, stockroomlocation.isMakeEmpty() ? "Y" : "N");
		stmt.setDate(index++, stockroomlocation.getDateLastInvCheck());
		stmt.setString(index++, stockroomlocation.getCycleCountGroup());
		// The user passed in, not the one held by po, is written, and the timestamp is the current
		// clock time.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		stmt.setString(index++, stockroomlocation.isOverflowLocation() ? "Y" : "N");
		if (stockroomlocation.getLocationType() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, stockroomlocation.getLocationType().getID());
		}
		index++;
		stmt.setString(index++, stockroomlocation.getAreaCode());
		stmt.setByte(index++, stockroomlocation.getExportToStorageSystem());
		stmt.setString(index++, stockroomlocation.isStandardCheckinLocation() ? "Y" : "N");
		stmt.setString(index++, stockroomlocation.isStandardPrewashLocation() ? "Y" : "N");
		stmt.setString(index++, stockroomlocation.isStandardWMSOverflowLocation() ? "Y" : "N");
		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that touches no row means the location no longer exists, reported as
		// NO_DATA_FOUND.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, StockRoomLocation po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, StockRoomLocation po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * The column lists here fix the bind and read orders used by createOrStore and loadInfo;
	 * changing either side alone misaligns every value after the change. getParams(19) supplies
	 * the values list for the 19 inserted columns.
	 */
	public PDStockRoomLocation() {
		super();
		CREATE = new StringBuilder(
				"insert into STOCKROOMLOCATION "
						+ "(stockroomlocation_id, stockroom_id, rowcode, locationcode, uniqueid, pickingsequence "
						+ ", volume, makeempty, datelastinvcheck, cyclecountgroup, systemuser_id, timestamp "
						+ ", overflowlocation," + "locationtype_id, areacode, exporttostoragesystem, "
						+ "StandardCheckinLocation, StandardPrewashLocation, StandardWMSOverflowLocation" + ") values (").append(
				getParams(19)).append(")").toString();
		STORE = "update STOCKROOMLOCATION set stockroom_id = ?, rowcode = ?, locationcode = ?, uniqueid = ?, "
				+ " \tpickingsequence = ?, volume = ?, makeempty = ?, datelastinvcheck = ?, cyclecountgroup = ?, "
				+ "systemuser_id = ?, "
				+ " \ttimestamp = ?, overflowlocation = ?, locationtype_id = ?, areacode = ?, exporttostoragesystem = ?"
				+ ", StandardCheckinLocation = ?, StandardPrewashLocation = ?, StandardWMSOverflowLocation = ? " + "  where stockroomlocation_id = ?";
		LOAD = "select stockroomlocation_id, stockroom_id, rowcode, locationcode, uniqueid, pickingsequence "
				+ "\t, volume, makeempty, datelastinvcheck, cyclecountgroup, systemuser_id, timestamp "
				+ "\t, overflowlocation, locationtype_id, areacode, exporttostoragesystem, StandardCheckinLocation, StandardPrewashLocation, StandardWMSOverflowLocation "
				+ "from STOCKROOMLOCATION where stockroomlocation_id = ? ";
		REMOVE = "delete from STOCKROOMLOCATION where stockroomlocation_id = ?";
		// Reads the last user and timestamp and locks the row with FOR UPDATE until the
		// transaction ends.
		LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from STOCKROOMLOCATION where stockroomlocation_id = ? for update";
	}

	/**
	 * Maps criteria property names to SQL column expressions. Many results carry an alias (A.,
	 * slt., slp., srl., sdpi., sl.) and only work in queries that define it. Some keys map to a
	 * different text, for example "stockroom_id" to sl.stockroom_id and "sl.areacode" to plain
	 * areacode. Unknown names throw IllegalArgumentException.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("stockRoom")) {
			return "STOCKROOM_ID";
		} else if (property.equals("makeEmpty")) {
			return "MAKEEMPTY";
		} else if (property.equals("rowCode")) {
			return "ROWCODE";
		} else if (property.equals("locationCode")) {
			return "LOCATIONCODE";
		} else if (property.equals("volume")) {
			return "VOLUME";
		} else if (property.equals("STOCKROOMLOCATION_ID")) {
			return "STOCKROOMLOCATION_ID";
		} else if (property.equals("overflowlocation")) {
			return "OVERFLOWLOCATION";
		} else if (property.equals("LOCATIONTYPE_CODE")) {
			return "SLT.CODE";
		} else if (property.equals("A.LOCATIONTYPE_ID")) {
			return "A.LOCATIONTYPE_ID";
		} else if (property.equals("a.areacode")) {
			return "a.areacode";
		} else if (property.equals("locationType")) {
			return "STOCKROOMLOCATION.LOCATIONTYPE_ID";
		} else if (property.equals("code")) {
			return "CODE";
		} else if (property.equals("slp.active")) {
			return "slp.active";
		} else if (property.equals("slp.customer_id")) {
			return "slp.customer_id";
		} else if (property.equals("slp.customerowned")) {
			return "slp.customerowned";
		} else if (property.equals("slp.product_id")) {
			return "slp.product_id";
		} else if (property.equals("srl.stockroom_id")) {
			return "srl.stockroom_id";
		} else if (property.equals("srl.stockroomlocation_id")) {
			return "srl.stockroomlocation_id";
		} else if (property.equals("sdpi.customer_id")) {
			return "sdpi.customer_id";
		} else if (property.equals("sdpi.customerowned")) {
			return "sdpi.customerowned";
		} else if (property.equals("sl.stockroom_id")) {
			return "sl.stockroom_id";
		} else if (property.equals("stockroom_id")) {
			return "sl.stockroom_id";
		} else if (property.equals("sl.areacode")) {
			return "areacode";
		} else if (property.equals("packinglocation")) {
			return "slt.pickinglocation";
		} else if (property.equals("sl.locationType_id")) {
			return "sl.locationType_id";
		} else if (property.equals("STANDARDCHECKINLOCATION")) {
			return "STANDARDCHECKINLOCATION";
		} else if (property.equals("STANDARDPREWASHLOCATION")) {
			return "STANDARDPREWASHLOCATION";
		} else if (property.equals("STANDARDWMSOVERFLOWLOCATION")) {
			return "STANDARDWMSOVERFLOWLOCATION";
		} else if (property.equals("sl.STANDARDCHECKINLOCATION")) {
			return "sl.STANDARDCHECKINLOCATION";
		} else if (property.equals("sl.STANDARDPREWASHLOCATION")) {
			return "sl.STANDARDPREWASHLOCATION";
		} else if (property.equals("sl.STANDARDWMSOVERFLOWLOCATION")) {
			return "sl.STANDARDWMSOVERFLOWLOCATION";
		} else {
			throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/**
	 * Runs before an update so any standard flag being set is first cleared on the stock room's
	 * other locations.
	 */
	@Override
	protected void actionsBeforeStorePO(StockRoomLocation srl) throws ServerArchipelException {
		updateStandardLocation(srl);
	}

	/**
	 * Same clearing as before a store, so a newly created location can take over a standard role.
	 */
	@Override
	protected void actionsBeforeCreatePO(StockRoomLocation srl) throws ServerArchipelException {
		updateStandardLocation(srl);
	}

	/**
	 * For each standard flag set on srl, clears that flag on every location of the same stock
	 * room; the row written afterwards is then the one holding it. The stock room must be set
	 * whenever a flag is set, because its ID is read.
	 */
	public void updateStandardLocation(StockRoomLocation srl) throws ServerArchipelException {

		if (srl.isStandardCheckinLocation()) {
			updateStandardLocation(srl.getStockRoom().getID(), "STANDARDCHECKINLOCATION");
		}
		if (srl.isStandardPrewashLocation()) {
			updateStandardLocation(srl.getStockRoom().getID(), "STANDARDPREWASHLOCATION");
		}
		if (srl.isStandardWMSOverflowLocation()) {
			updateStandardLocation(srl.getStockRoom().getID(), "STANDARDWMSOVERFLOWLOCATION");
		}
	}

	/**
	 * Resets one standard flag to 'N' for all locations of the stock room, including the one about
	 * to be saved. Any type other than the three known names leaves the statement without an
	 * assignment; the database rejects it and the error goes to ExceptionHandlerServer.
	 */
	public void updateStandardLocation(long stockRoomID, String type) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "  update stockroomlocation sl set ";
			if (type.equals("STANDARDCHECKINLOCATION")) {
				sqlStatement += " sl.standardcheckinlocation = 'N' ";
			} else if (type.equals("STANDARDPREWASHLOCATION")) {
				sqlStatement += " sl.standardprewashlocation = 'N' ";
			} else if (type.equals("STANDARDWMSOVERFLOWLOCATION")) {
				sqlStatement += " sl.standardwmsoverflowlocation = 'N' ";
			}
			sqlStatement += "where sl.stockroom_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockRoomID);
			stmt.executeUpdate();
		} catch (Exception e) {
			// handle exception
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				// handle exception
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Sums the volume taken at a location: unique volume is (QTYUNIQUE +
	 * QTYUNIQUEWITHMODIFICATIONS) times the product volume units, non-unique volume is
	 * QTYNONUNIQUE times volume units. COALESCE gives 0 when nothing is stocked. Example: 3 + 1
	 * unique items of volume 5 and 10 non-unique items of volume 2 give 20 and 20. The DTONumber
	 * ID holds the unique part and its number the non-unique part.
	 */
	@Override
	public DTONumber getUsedVolume(long stockRoomLocationID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long usedVolume = 0;
		long usedVolumeNonUnique = 0;
		String sql = "select COALESCE(sum((SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS) *\n"
				+ "                    P.VOLUMEUNITS),\n                0),\n" + "       COALESCE(sum(SQ.QTYNONUNIQUE * P.VOLUMEUNITS), 0)\n"
				+ "  from STOCKQUANTITY SQ\n" + "  join STOCKRESERVATIONPERGRADE SRG\n" + "    on SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID\n"
				+ "  join STOCKROOMLOCATION SRL\n" + "    on SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID\n" + "  join STOCKDEFINITIONPERITEM SDI\n"
				+ "    on SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID\n" + "  join PRODUCT P\n" + "    on SDI.PRODUCT_ID = P.PRODUCT_ID\n"
				+ " where SRL.STOCKROOMLOCATION_ID = ?";

		try {
			stmt = con.prepareStatement(sql);
			int index = 1;
			stmt.setLong(index, stockRoomLocationID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				index = 1;
				usedVolume = rs.getLong(index++);
				usedVolumeNonUnique = rs.getLong(index++);
			}
			// set the values in DTONumber to be passed to UI
			return new DTONumber(usedVolume, usedVolumeNonUnique);
		} catch (Exception e) {
			// handle the exceptions
			ExceptionHandlerServer.handle(e);
		} finally {
			// close the resources
			DbUtils.close(rs, stmt);
		}
		// Reached only after a handled exception; reports zero for both parts.
		return new DTONumber(0L, 0L);
	}

	/**
	 * Adds the non-unique part when asked. Example: 20 unique plus 20 non-unique gives 40; without
	 * alsoNonUnique it gives 20.
	 */
	@Override
	public long getUsedVolume(long stockRoomLocationID, boolean alsoNonUnique) throws ServerArchipelException {
		DTONumber usedVolume = getUsedVolume(stockRoomLocationID);
		if (alsoNonUnique) {
			return usedVolume.getID() + usedVolume.getNumber();
		}
		return usedVolume.getID();
	}

	/**
	 * Default form that leaves out reservations with no quantity at the location and no non-unique
	 * quantity on the reservation.
	 */
	@Override
	public ArrayList<ProductPerLocation> getAllProductsPerStockRoomLocation(long stockroomLocationID) throws ServerArchipelException {
		return getAllProductsPerStockRoomLocation(stockroomLocationID, false);
	}

	/**
	 * Lists one entry per reservation per grade that has stock rows at the location, with product,
	 * size, grade, quantity here, ownership, customer and out-of-service state. The two
	 * description subselects each take the language ID, bound first and second, before the
	 * location ID.
	 */
	@Override
	public ArrayList<ProductPerLocation> getAllProductsPerStockRoomLocation(long stockroomLocationID, boolean showZeroQty) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ProductPerLocation> al = new ArrayList<ProductPerLocation>();
		long languageID = getSession().getCurrentLanguage().getID();
		try {
			String sqlStatement;
			sqlStatement = "select P.PRODUCT_ID,        "
					+ "P.CODE, "
					+ PersistenceDelegate.getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + ", "
					+ "       SD.CODE, "
					+ PersistenceDelegate.getCFsDescriptionSubSelect("SD.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", "
					+ "       G.CODE, "
					+ "       (select sum(E.QTYUNIQUE + E.QTYUNIQUEWITHMODIFICATIONS + E.QTYNONUNIQUE) "
					+ "          from STOCKQUANTITY E "
					+ "         where E.STOCKROOMLOCATION_ID = L.STOCKROOMLOCATION_ID "
					+ "           and E.STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID), "
					+ "       SRPG.QTYNONUNIQUE, "
					+ "       P.VOLUMEUNITS, "
					+ "       SDPI.CUSTOMEROWNED, "
					+ "       SDPI.CUSTOMER_ID, "
					+ "       (select C.CUSTOMERNUMBER "
					+ "          from CUSTOMER C "
					+ "         where C.CUSTOMER_ID = SDPI.CUSTOMER_ID) CUSTOMERNUMBER, "
					+ "       SD.SIZEDEFINITION_ID, "
					+ "       G.QUALITYGRADE_ID, "
					+ "       (select OOSP.STATUS "
					+ "          from OUTOFSERVICEPRODUCT OOSP "
					+ "         where OOSP.STOCKRESERVATIONPERGRADE_ID = "
					+ "               SRPG.STOCKRESERVATIONPERGRADE_ID "
					+ "           and OOSP.SEQUENCENUMBER = "
					+ "               (select max(OOSP.SEQUENCENUMBER) "
					+ "                  from OUTOFSERVICEPRODUCT OOSP "
					+ "                 where OOSP.STOCKRESERVATIONPERGRADE_ID = "
					+ "                       SRPG.STOCKRESERVATIONPERGRADE_ID)) "
					+ "  from STOCKDEFINITIONPERITEM   SDPI, "
					+ "       STOCKRESERVATIONPERGRADE SRPG, "
					+ "       STOCKROOMLOCATION        L, "
					+ "       PRODUCT                  P, "
					+ "       SIZEDEFINITION           SD, "
					+ "       QUALITYGRADE             G "
					+ " where L.STOCKROOMLOCATION_ID = ? "
					+ "   and SDPI.STOCKROOM_ID = L.STOCKROOM_ID "
					+ "   and SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID "
					+ "   and SDPI.PRODUCT_ID = P.PRODUCT_ID "
					+ "   and SDPI.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID "
					+ "   and SRPG.QUALITYGRADE_ID = G.QUALITYGRADE_ID "
					+ "   and exists (select SQ.STOCKRESERVATIONPERGRADE_ID "
					+ "          from STOCKQUANTITY SQ "
					+ "         where SQ.STOCKROOMLOCATION_ID = L.STOCKROOMLOCATION_ID "
					+ "           and SQ.STOCKRESERVATIONPERGRADE_ID = " + "               SRPG.STOCKRESERVATIONPERGRADE_ID) ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, stockroomLocationID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 7 is the total quantity at this location and column 8 the reservation's
				// non-unique quantity; a row where both are 0 is skipped unless showZeroQty is
				// set.
				if (!showZeroQty && rs.getLong(7) == 0 && rs.getLong(8) == 0) {
					continue;
				}
				idx = 1;
				ProductPerLocation pl = new ProductPerLocation(rs.getLong(idx++));
				pl.setProductCode(rs.getString(idx++));
				pl.setProductDescription(rs.getString(idx++));
				pl.setSizeCode(rs.getString(idx++));
				pl.setSizeDescription(rs.getString(idx++));
				pl.setQualityGradeCode(rs.getString(idx++));
				pl.setQuantity(rs.getLong(idx++));
				pl.setQuantityNonUnique(rs.getLong(idx++));
				pl.setVolume(rs.getInt(idx++));
				pl.setCustomerOwned("Y".equals(rs.getString(idx++)));
				// A NULL customer ID or number reads as 0.
				pl.setCustomerID(rs.getLong(idx++));
				pl.setCustomerNumber(rs.getLong(idx++));
				pl.setSizeDefinitionID(rs.getLong(idx++));
				pl.setQualityID(rs.getLong(idx++));
				// Out of service means the status of the reservation's highest sequence entry is
				// 1; no entry reads as 0, so not out of service.
				pl.setOOS(rs.getInt(idx++) == 1);
				al.add(pl);
			}
		} catch (Exception e) {
			// handle exception
			ExceptionHandlerServer.handle(e);
		} finally {
			// close the cursor and statement
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Returns the distinct row codes of the matching locations. A NULL row code is added as a null
	 * entry, and the result is null after a handled exception.
	 */
	@Override
	public ArrayList getAllStockRoomLocationRows(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		try {
			String sqlStatement = "SELECT DISTINCT ROWCODE FROM STOCKROOMLOCATION LEFT OUTER JOIN Locationtype slt ON slt.locationtype_id = STOCKROOMLOCATION.locationtype_id WHERE 0=0 ";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				// prepare the where clause (target objects conditions)
				sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
			}
			// NLSSORT of the upper-cased code with BINARY sort gives a case-insensitive order.
			sqlStatement = sqlStatement.concat("  ORDER BY NLSSORT( UPPER( ROWCODE ), 'NLS_SORT=BINARY') ");
			// the row codes come alphabetically ordered
			stmt = con.prepareStatement(sqlStatement);
			// This overload is used because the statement has no placeholders ahead of the
			// criteria values.
			if (sqlWhere != null) {
				// append sql from sc, actual bind varaibles values in
				// prepared
				// statement
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				String rowCode = rs.getString(1);
				if (!rs.wasNull()) {
					al.add(rowCode);
				} else {
					al.add(null);
				}
			}
		} catch (Exception e) {
			// handle exception
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * After insert, po already carries the generated ID from createOrStore, so its product
	 * assignments can be saved under it.
	 */
	@Override
	protected void actionsAfterCreatePO(StockRoomLocation obj) throws ServerArchipelException {
		StockRoomLocation stockroomlocation = obj;
		genericStoreAll(stockroomlocation.getID(), stockroomlocation.getAllProducts());
	}

	/**
	 * Saves the product assignments held in memory under the location ID after each update.
	 */
	@Override
	protected void actionsAfterStorePO(StockRoomLocation obj) throws ServerArchipelException {
		StockRoomLocation stockroomlocation = obj;
		genericStoreAll(stockroomlocation.getID(), stockroomlocation.getAllProducts());
	}

	/**
	 * Lists non-overflow, non-make-empty locations of a stock room that can take a standard
	 * assignment, each wrapped in a StandardLocationPerProduct with a product code for display.
	 * onlyEmpty requires no assignment and no stock at all. Otherwise only locations whose
	 * existing assignments and stock fit the requested ownership and customer are returned.
	 */
	@Override
	public ArrayList getAvailableStandardLocations(long stockRoomID, boolean customerOwned, long customerID, boolean onlyEmpty)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		try {
			String sqlStatement = "select a.stockroomlocation_id,a.rowcode,a.locationcode,a.areacode from stockroomlocation a where a.overflowlocation = 'N' and "
					+ "a.makeempty = 'N' and a.stockroom_id = ? ";
			if (onlyEmpty) {
				sqlStatement += "and not exists (select * from standardlocationperproduct b where b.stockroomlocation_id = a.stockroomlocation_id) "
						+ "and not exists (select * from stockquantity c where c.stockroomlocation_id = a.stockroomlocation_id) ";
			} else {
				// Both values are inverted because they describe what disqualifies a location.
				// Example: customerOwned true with customerID 42 excludes assignments or stock
				// that are not customer owned, have no customer, or belong to another customer.
				// With customerID 0 or less, any row with a customer excludes the location.
				String co = customerOwned ? "'N'" : "'Y'";
				String customer = customerID > 0 ? " is null " : "is not null";
				sqlStatement += "and not exists " + "(select * from standardlocationperproduct b where b.stockroomlocation_id = a.stockroomlocation_id "
						+ "and (b.customerowned = " + co + " or customer_id " + customer + " or customer_id <> " + customerID + "))" + "and not exists "
						+ "(select * from stockquantity c,stockreservationpergrade d, stockdefinitionperitem e "
						+ "where c.stockroomlocation_id = a.stockroomlocation_id " + "and c.stockreservationpergrade_id = d.stockreservationpergrade_id "
						+ "and d.stockdefinitionperitem_id = e.stockdefinitionperitem_id " + "and (e.customerowned = " + co + " or customer_id " + customer
						+ " or customer_id <> " + customerID + "))";
			}
			// execute the query
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockRoomID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				StandardLocationPerProduct stdLoc = new StandardLocationPerProduct();
				long id = rs.getLong(1);
				stdLoc.setStockRoomLocation(new StockRoomLocation(id));
				stdLoc.getStockRoomLocation().setRowCode(rs.getString(2));
				stdLoc.getStockRoomLocation().setLocationCode(rs.getString(3));
				stdLoc.getStockRoomLocation().setAreaCode(rs.getString(4));
				Product product = new Product();
				// Display code: one product at the location shows its code, several show
				// "<Multiple>", none leaves the product without a code. With onlyEmpty no stock
				// can exist, so the lookup is skipped.
				if (!onlyEmpty) {
					// get the product assigned for this stockroom location
					ArrayList products = getAllProductsPerStockRoomLocation(id);
					if (products != null && products.size() > 0) {
						if (products.size() > 1) {
							product.setCode("<Multiple>");
						} else {
							product.setCode(((ProductPerLocation) products.get(0)).getProductCode());
						}
					}
				}
				stdLoc.setProduct(product);
				al.add(stdLoc);
			}
		} catch (Exception e) {
			// handle exception
			ExceptionHandlerServer.handle(e);
		} finally {
			// close the cursor and statement
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Target locations for moving stock inside a stock room: same stock room and type, not the
	 * source location, not make-empty, with optional area, overflow or standard as requested,
	 * ordered by row and location. Standard targets must have an active assignment for one of the
	 * products with matching customer and ownership, and for a single product also for the chosen
	 * size.
	 */
	@Override
	public ArrayList getAllStockRoomLocationsForMoveStockWithinStockRoom(long stockroomID, long locationTypeID, String area, boolean overflowLocations,
			long exceptingStockRoomLocationID, ArrayList productIDs, boolean stockCustomerRelated, boolean stockCustomerOwned, long relatedCustomerID,
			long selectedSizeID) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		try {
			String sqlStatement = "select srl.stockroomlocation_id, srl.stockroom_id, srl.rowcode, srl.locationcode, \n" + "       srl.volume \n"
					+ "  from stockroomlocation srl \n" + " where srl.stockroom_id = " + stockroomID + " \n"
					+ "   and srl.stockroomlocation_id <> " + exceptingStockRoomLocationID + " \n" + "   and srl.makeempty = 'N' \n"
					+ "   and srl.locationtype_id = " + locationTypeID + " \n";
			if (area != null) {
				// Area is the only value bound before the product IDs, so it takes position 1 when
				// present.
				sqlStatement += " and srl.areacode = ? \n";
			}
			sqlStatement += "      and srl.overflowlocation = '" + (overflowLocations ? "Y" : "N") + "' \n";
			if (!overflowLocations) {
				sqlStatement += "      and exists ( \n" + "          select slp.product_id from standardlocationperproduct slp \n"
						+ "          where slp.stockroomlocation_id = srl.stockroomlocation_id \n" + "                and slp.active = 'Y' \n";
				if (productIDs != null && productIDs.size() > 0) {
					// The IN condition is generated for productIDs.size() values, which are bound
					// below in iteration order.
					sqlStatement += " and " + ABSUtil.prepareConditionsForSqlInSplitted("slp.product_id", productIDs.size());

					// The size filter only applies when exactly one product is moved and a size
					// was chosen; assignments not defined per size always pass.
					if (productIDs.size() == 1 && selectedSizeID > 0) {
						sqlStatement += "  AND ((slp.definepersize = 'Y' and exists\n" + "                   (select *\n"
								+ "                       from standardlocationpersize sls\n" + "                      where slp.standardlocationperproduct_id =\n"
								+ "                            sls.standardlocationperproduct_id\n" + "                        and sls.sizedefinition_id = "
								+ selectedSizeID + "             )) or (slp.definepersize = 'N')) ";
					}
				}
				if (stockCustomerRelated) {
					sqlStatement += " and slp.customer_id = " + relatedCustomerID + " and slp.customerowned = '" + (stockCustomerOwned ? "Y" : "N") + "' \n";
				} else {
					sqlStatement += " and nvl(slp.customer_id, 0) = 0 and slp.customerowned = 'N' \n";
				}
				sqlStatement += " ) \n ";
			}
			sqlStatement += " order by srl.rowcode, srl.locationcode ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			if (area != null) {
				stmt.setString(idx++, area);
			}
			// Mirrors the condition under which the product IN list was added, so the number of
			// bound values matches the SQL. Each element must be a Long.
			if (!overflowLocations && productIDs != null && productIDs.size() > 0) {
				for (Iterator iterator = productIDs.iterator(); iterator.hasNext();) {
					stmt.setLong(idx++, (Long) iterator.next());

				}
			}
			StockRoomLocation srl = null;
			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				srl = new StockRoomLocation(rs.getLong(idx++));
				srl.setStockRoom(new StockRoom(rs.getLong(idx++)));
				srl.setRowCode(rs.getString(idx++));
				srl.setLocationCode(rs.getString(idx++));
				srl.setVolume(rs.getInt(idx++));
				al.add(srl);
			}
		} catch (Exception e) {
			// handle exception
			ExceptionHandlerServer.handle(e);
		} finally {
			// close the cursor and statement
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * With a stock room condition and no row code the locations are returned with their IDs,
	 * ordered by row and location code (columns 2 and 3). Otherwise only distinct row, location
	 * and type values come back, without IDs (columns 1 and 2). The inner join drops locations
	 * without a type, and sc must not be null.
	 */
	@Override
	public ArrayList getAllStockRoomLocationLocations(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		try {
			String sqlStatement = "";
			boolean getID = false;
			if (sc.getConditionForField("stockRoom") != null && sc.getConditionForField("rowCode") == null) {
				sqlStatement = " SELECT DISTINCT STOCKROOMLOCATION_ID, ROWCODE, LOCATIONCODE, locationtype.locationtype_id, code "
						+ " FROM STOCKROOMLOCATION, locationtype "
						+ " WHERE STOCKROOMLOCATION.Locationtype_Id = locationtype.locationtype_id ";
				getID = true;
			} else {
				sqlStatement = "SELECT DISTINCT ROWCODE, LOCATIONCODE, locationtype.locationtype_id, code "
						+ "   FROM STOCKROOMLOCATION, locationtype "
						+ " WHERE STOCKROOMLOCATION.Locationtype_Id = locationtype.locationtype_id ";
			}
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				// prepare the where clause (target objects conditions)
				sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
			}
			sqlStatement += (getID ? " order by 2, 3 " : "  order by 1, 2 ");
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				// append sql from sc, actual bind varaibles values in
				// prepared
				// statement
				doBindVariables(stmt, sc);
			}
			// execute the query
			rs = stmt.executeQuery();
			while (rs.next()) {
				int idx = 1;
				StockRoomLocation srl;
				if (getID) {
					srl = new StockRoomLocation(rs.getLong(idx++));
					srl.setRowCode(rs.getString(idx++));
					srl.setLocationCode(rs.getString(idx++));
					srl.setLocationType(new LocationType(rs.getLong(idx++)));
					srl.getLocationType().setCode(rs.getString(idx++));
				} else {
					srl = new StockRoomLocation();
					srl.setRowCode(rs.getString(idx++));
					srl.setLocationCode(rs.getString(idx++));
					srl.setLocationType(new LocationType(rs.getLong(idx++)));
					srl.getLocationType().setCode(rs.getString(idx++));
				}

				// wasNull refers to the type code, the last column read, so a location whose type
				// has no code is added as a null entry.
				if (!rs.wasNull()) {
					al.add(srl);
				} else {
					al.add(null);
				}
			}
		} catch (Exception e) {
			// handle exception
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Finds a location ID by stock room, location code and row code, returning 0 when none
	 * matches. An empty or null row code matches rows whose row code is NULL or a single space.
	 */
	@Override
	public long getStockRoomLocationID(long stockRoomID, String rowCode, String locationCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "SELECT STOCKROOMLOCATION_ID FROM STOCKROOMLOCATION WHERE STOCKROOM_ID = ? AND LOCATIONCODE = ? ";
			if (rowCode != null && !rowCode.equals("")) {
				sqlStatement += " AND ROWCODE = ? ";
			} else {
				sqlStatement += " AND nvl(ROWCODE, ' ') = ' ' ";
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockRoomID);
			stmt.setString(2, locationCode);
			if (rowCode != null && !rowCode.equals("")) {
				stmt.setString(3, rowCode);
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getLong(1);
			}
			return 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns the stock definition of some stock stored at the location, with its customer when
	 * one is set. There is no ORDER BY, so with several definitions the row returned is whichever
	 * comes first. Returns null when the location holds no stock. The customer-owned column is
	 * expected to be non-null.
	 */
	@Override
	public StockDefinitionPerItem getSDIFromStockRoomLocation(long stockRoomLocationID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = " select srq.stockdefinitionperitem_id, sdi.customer_id, sdi.customerowned, c.name, c.customernumber "
					+ " from stockdefinitionperitem sdi   left outer join customer c on c.customer_id = sdi.customer_id,"
					+ "  stockquantity sq, stockroomlocation srl, stockreservationpergrade srq "
					+ " where  sq.stockroomlocation_id = srl.stockroomlocation_id "
					+ " and   srq.stockreservationpergrade_id = sq.stockreservationpergrade_id and "
					+ " sdi.stockdefinitionperitem_id = srq.stockdefinitionperitem_id and " + " sq.stockroomlocation_id = ?  ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockRoomLocationID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				StockDefinitionPerItem sdi = new StockDefinitionPerItem(rs.getLong(1));
				long custID = rs.getLong(2);
				if (!rs.wasNull()) {
					sdi.setCustomer(new Customer(custID));
					sdi.getCustomer().setName(rs.getString(4));
					sdi.getCustomer().setNumber(rs.getLong(5));
				}
				sdi.setCustomerOwned(rs.getString(3).equals("Y") ? true : false);
				return sdi;
			}
			return null;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Lists locations for a move or lookup, switched by the required "overflowlocation" condition
	 * (a String). With "Y" it unites locations holding stock with locations holding none; the
	 * halves cannot share a location since one needs stock rows and the other forbids them. With
	 * any other value it lists locations that have a standard assignment, optionally filtered by
	 * size.
	 */
	@Override
	public ArrayList getAllStockRoomLocationWithSPL(SelectionCriteria sc) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		try {
			String sqlStatement = "";
			ConditionObject overflowCo = sc.getConditionForField("overflowlocation");
			String isOverflow = (String) overflowCo.value;
			if (isOverflow.equals("Y"))
				sqlStatement = "select distinct srl.stockroomlocation_id, srl.rowcode, srl.locationcode from stockroomlocation srl, stockdefinitionperitem sdpi, stockreservationpergrade srpg, stockquantity sq "
						+ "where sdpi.stockdefinitionperitem_id = srpg.stockdefinitionperitem_id and "
						+ "sq.stockreservationpergrade_id = srpg.stockreservationpergrade_id and srl.stockroomlocation_id = sq.stockroomlocation_id ";
			else
				sqlStatement = "select distinct srl.stockroomlocation_id, srl.rowcode, srl.locationcode from "
						+ " stockroomlocation srl, standardlocationperproduct slp where "
						+ " srl.stockroomlocation_id = slp.stockroomlocation_id  ";

			String sqlWhere2 = "";
			if (isOverflow.equals("Y")) {
				ConditionObject co = null;
				// add extra condition for second select
				co = sc.getConditionForField("srl.stockroom_id");
				if (co != null) {
					// The second select gets its conditions as inlined values, so doBindVariables
					// only has to fill the placeholders of the first select's criteria.
					sqlWhere2 += " AND srl.stockroom_id = " + co.value;
				}
				co = sc.getConditionForField("srl.stockroomlocation_id");
				if (co != null) {
					sqlWhere2 += " AND srl.stockroomlocation_id <> " + co.value;
				}
				co = sc.getConditionForField("makeEmpty");
				if (co != null) {
					// Any single quote in the value is doubled before it is inlined.
					sqlWhere2 += " AND " + "makeEmpty" + " = '" + String.valueOf((String) co.value).replace("'", "''") + "'";
				}
				sqlWhere2 += " AND " + "overflowlocation" + " = '" + isOverflow + "'";
			} else {
				ConditionObject co = null;
				// add the size condition to the select
				co = sc.getConditionForField("slp.size_id");
				if (co != null) {
					// slp.size_id is removed before getSQLWhere because it becomes this EXISTS
					// clause instead of a plain column condition.
					sc.removeCondition(co);
					sqlStatement += "  AND ((slp.definepersize = 'Y' and exists\n" + "                   (select *\n"
							+ "                       from standardlocationpersize sls\n" + "                      where slp.standardlocationperproduct_id =\n"
							+ "                            sls.standardlocationperproduct_id\n" + "                        and sls.sizedefinition_id = " + co.value
							+ "             )) or (slp.definepersize = 'N')) ";
				}
			}

			// get the right part of the where clause the SC param
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				// append conditions of SC to the where caluse
				sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
			}
			// if OVERFLOW then return also locations that has no
			// quantity stored
			if (isOverflow.equals("Y")) {
				String sqlStatement2 = "select distinct srl.stockroomlocation_id, srl.rowcode, srl.locationcode from stockroomlocation srl "
						+ "where not exists "
						+ " (select stockreservationpergrade_id "
						+ "   from stockquantity "
						+ "  where stockroomlocation_id = srl.stockroomlocation_id)";
				// append sql added conditions to the union 2nd select
				// statement
				if (sqlWhere2.length() > 0) {
					sqlStatement2 = sqlStatement2.concat(sqlWhere2);
				}
				// append second select to first and union all of them
				sqlStatement += " UNION ALL " + sqlStatement2;
			}

			// The ORDER BY applies to the whole UNION ALL result.
			sqlStatement += " order by rowcode, locationcode ";
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				// append sql from sc, actual bind varaibles values in
				// prepared
				// statement
				doBindVariables(stmt, sc);
			}
			// execute the query
			rs = stmt.executeQuery();
			while (rs.next()) {
				StockRoomLocation srl = new StockRoomLocation(rs.getLong(1));
				srl.setRowCode(rs.getString(2));
				srl.setLocationCode(rs.getString(3));

				// wasNull refers to the location code, the last column read; a NULL code adds a
				// null entry.
				if (!rs.wasNull()) {
					al.add(srl);
				} else {
					al.add(null);
				}
			}
		} catch (Exception e) {
			// handle exception
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Removes the stock quantity rows of the location when that is allowed.
	 * 
	 * @param stockRoomLocationID
	 * @return 1 when the rows were removed, 2 when the location still holds stock, 0 on error
	 * @throws ServerArchipelException
	 */
	@Override
	public int canDeleteStockRoomLocation(long stockRoomLocationID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Returns 1 when no quantity or reservation is non-zero and the location's quantity rows
		// were deleted. Returns 1 also when the location holds no stock and a zero-quantity row
		// whose reservation exists elsewhere is found; then all rows at the location are deleted.
		// Otherwise it returns 2.
		// Each delete commits the transaction.
		try {
			String sqlStatement = "select * from stockquantity sq,stockreservationpergrade srg  where sq.stockroomlocation_id = ? and "
					+ "sq.stockreservationpergrade_id = srg.stockreservationpergrade_id and "
					+ "(sq.qtyunique<>0 or sq.qtyuniquewithmodifications<>0 or sq.qtynonunique<> 0 or srg.qtyuniqueordered<>0 "
					+ "or srg.qtynonuniqueordered<>0 or srg.qtyuniquereserved<>0 or srg.qtynonuniquereserved<>0 " + "or srg.qtyuniquewiithmodifreserved<>0 )";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockRoomLocationID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				DbUtils.close(stmt);
				sqlStatement = "delete from stockquantity sq where sq.stockroomlocation_id = ? ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, stockRoomLocationID);
				stmt.execute();
				Transaction.commit();
				return 1;
			}
			DbUtils.close(stmt);

			sqlStatement = "select * from stockquantity sq" + "\t where sq.stockroomlocation_id = ? " + "  and (sq.qtyunique = 0 and sq.qtyuniquewithmodifications = 0 and "
					+ "  sq.qtynonunique = 0)  and exists " + "\t (select 1 from stockquantity sq2         where sq2.stockreservationpergrade_id = "
					+ "sq.stockreservationpergrade_id" + "\t           and sq2.stockroomlocation_id != sq.stockroomlocation_id)"
					+ "  and not exists (select 1 from stockquantity sq3 where sq3.stockroomlocation_id = sq.stockroomlocation_id "
					+ "  and (sq3.qtyunique <> 0 or sq3.qtyuniquewithmodifications <> 0 or sq3.qtynonunique <> 0))";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockRoomLocationID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				DbUtils.close(stmt);
				sqlStatement = "delete from stockquantity sq where sq.stockroomlocation_id = ? ";
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, stockRoomLocationID);
				stmt.execute();
				Transaction.commit();
				return 1;
			}
			// Reached when some row has non-zero quantities or counters and the second check found
			// nothing. Example: all quantities here are 0, but the only reservation has 5 unique
			// items ordered and no stock row at any other location, so 2 is returned and nothing
			// is deleted.
			return 2;
		} catch (Exception e) {
			// handle the exceptions
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			// close the resources
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Non-unique volume only: QTYNONUNIQUE times product volume units over the location's stock.
	 * Returns 0 when the location has no stock (COALESCE) or does not exist (no row).
	 */
	@Override
	public long getUsedVolumNonUniqueSQ(long stockRoomLocationID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long usedVolumeNonUnique = 0;
		try {
			stmt = con
					.prepareStatement("select "
							+ "(select coalesce(sum (e.qtynonunique * p.volumeunits),0) from stockdefinitionperitem b, stockreservationpergrade c, stockquantity e, product p where "
							+ "e.stockroomlocation_id = SRL.STOCKROOMLOCATION_ID and  e.stockreservationpergrade_id = c.stockreservationpergrade_id and c.stockdefinitionperitem_id = b.stockdefinitionperitem_id and  b.product_id = p.product_id) "
							+ "from STOCKROOMLOCATION SRL where SRL.STOCKROOMLOCATION_ID = " + stockRoomLocationID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				usedVolumeNonUnique = rs.getLong(1);
			}
		} catch (Exception e) {
			// handle the exceptions
			ExceptionHandlerServer.handle(e);
		} finally {
			// close the resources
			DbUtils.close(rs, stmt);
		}
		return usedVolumeNonUnique;
	}

	/**
	 * Truck locations of a stock room: locations of the bound location type ID without positive
	 * total stock that no other truck of the stock room uses. The requested truck's own location
	 * stays eligible through TRUCK_ID <> ?. Returns null after a handled exception.
	 */
	@Override
	public ArrayList getStockRoomLocationTruck(long stockroomID, long truckID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		try {
			String sqlStatement = "SELECT DISTINCT SRL.STOCKROOMLOCATION_ID, SRL.ROWCODE, SRL.LOCATIONCODE " + "  FROM STOCKROOMLOCATION SRL "
					+ " WHERE SRL.STOCKROOM_ID = ? " + " AND SRL.LOCATIONTYPE_ID = ? "
					+ " AND NOT EXISTS (SELECT SQ.STOCKROOMLOCATION_ID ,SUM(SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS + SQ.QTYNONUNIQUE )"
					+ "FROM  STOCKQUANTITY SQ " + "WHERE SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID \n"
					+ "\t\t\t\t\t\t\t\t\t\tGROUP BY SQ.STOCKROOMLOCATION_ID " + "HAVING SUM(SQ.QTYUNIQUE + SQ.QTYUNIQUEWITHMODIFICATIONS + SQ.QTYNONUNIQUE )>0) "
					+ " AND SRL.STOCKROOMLOCATION_ID NOT IN (SELECT T.STOCKROOMLOCATION_ID FROM TRUCK T WHERE T.STOCKROOM_ID = ? AND T.TRUCK_ID <> ?)";
			sqlStatement += " ORDER BY 1,2 ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockroomID);
			stmt.setLong(2, 8L);
			stmt.setLong(3, stockroomID);
			stmt.setLong(4, truckID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				StockRoomLocation srl = new StockRoomLocation(rs.getLong(1));
				srl.setStockRoom(new StockRoom(stockroomID));
				srl.setRowCode(rs.getString(2));
				srl.setLocationCode(rs.getString(3));
				al.add(srl);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally { // Close
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Follows a route control to the truck with the same code and plant and returns that truck's
	 * location, or null when there is no such truck or it has no location.
	 */
	@Override
	public StockRoomLocation getStockRoomLocationForRouteControl(long routeControlID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = " select tr.stockroomlocation_id    from routecontrol rc, truck tr  "
					+ " where tr.code = rc.truckcode    " + " and tr.plant_id = rc.plant_id    " + " and rc.routecontrol_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			long id = rs.getLong(1);
			if (rs.wasNull()) {
				return null;
			}
			return new StockRoomLocation(id);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally { // Close
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Picking locations of the stock room that hold the given reservation, fullest first;
	 * noOfItemsStocked carries the non-unique quantity of that row.
	 */
	@Override
	public ArrayList getStockRoomLocationsWithQty(long stockroomID, long srgID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = new ArrayList();
		try {
			String sqlStatement = " select sl.stockroomlocation_id, "
					+ "        sl.rowcode, "
					+ "        sl.locationcode, "
					+ "        sl.pickingsequence, "
					+ "        sq.qtynonunique " + "   from stockroomlocation sl, locationtype l, stockquantity sq " + "  where l.locationtype_id = sl.locationtype_id "
					+ "    and l.pickinglocation = 'Y' " + "    and sq.stockroomlocation_id = sl.stockroomlocation_id "
					+ "    and sq.stockreservationpergrade_id = ? " + "    and sl.stockroom_id = ? " + "  order by sq.qtynonunique desc ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, srgID);
			stmt.setLong(2, stockroomID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int i = 1;
				StockRoomLocation srl = new StockRoomLocation(rs.getLong(i++));
				srl.setRowCode(rs.getString(i++));
				srl.setLocationCode(rs.getString(i++));
				srl.setPickingSequence(rs.getInt(i++));
				srl.setNoOfItemsStocked(rs.getLong(i++));
				al.add(srl);
			}
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally { // Close
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Finds the one location for a product. First it looks for its standard location by stock
	 * room, product, grade, size, ownership and customer. If there is none, it falls back to an
	 * overflow location holding stock with the same ownership and customer, filtered by stock
	 * room, ownership and customer only. More than one match at either step throws inside the try,
	 * so the error goes to ExceptionHandlerServer and the method returns null.
	 */
	@Override
	public StockRoomLocation getStockRoomLocationsUI(long productID, long stockroomID, long sizeID, long customerRelatedID, boolean customerOwned,
			String newCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StockRoomLocation srl = null;
		String custO = customerOwned ? "Y" : "N";
		// Same grade rule as getAvailableLocations: quoted, quotes doubled, and N or U also admit
		// B.
		String gradeAllowed = '\'' + String.valueOf(newCode).replace("'", "''") + '\'';
		if ("'N'".equals(gradeAllowed) || "'U'".equals(gradeAllowed)) {
			gradeAllowed += ",'B'";
		}

		try {
			String sqlStatement = "";
			sqlStatement = "SELECT DISTINCT SRL.STOCKROOMLOCATION_ID, SRL.ROWCODE, "
					+ "SRL.LOCATIONCODE FROM STOCKROOMLOCATION SRL, STANDARDLOCATIONPERPRODUCT SLPP "
					+ "WHERE SRL.STOCKROOM_ID = ? " + " AND SRL.OVERFLOWLOCATION <> 'Y' AND "
					+ "      SLPP.ACTIVE = 'Y' AND  SLPP.PRODUCT_ID = ? AND       " + "SLPP.ALLOWEDGRADE IN (" + gradeAllowed + ") AND "
					+ "      SRL.STOCKROOMLOCATION_ID = SLPP.STOCKROOMLOCATION_ID AND "
					+ "      (SLPP.DEFINEPERSIZE = 'N' OR "
					+ "       EXISTS (SELECT SLPS.STANDARDLOCATIONPERPRODUCT_ID FROM STANDARDLOCATIONPERSIZE SLPS WHERE "
					+ "               SLPP.STANDARDLOCATIONPERPRODUCT_ID = SLPS.STANDARDLOCATIONPERPRODUCT_ID AND "
					+ "               SLPS.SIZEDEFINITION_ID = ? )) AND " + "       SLPP.CUSTOMEROWNED = ? AND "
					+ (customerRelatedID > 0 ? " SLPP.CUSTOMER_ID = " + String.valueOf(customerRelatedID) : " nvl(SLPP.CUSTOMER_ID, 0) = 0 ");
			// A scrollable result set is needed so last() and getRow() can count the matches
			// before the row is read.
			stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			stmt.setLong(1, stockroomID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeID);
			stmt.setString(4, custO);
			rs = stmt.executeQuery();
			rs.last();
			int rsSize = rs.getRow();
			if (rsSize > 1) {
				throw new ServerArchipelException(" More standard locations per product/size/ecc ...", "");
			}
			rs.beforeFirst();
			if (rs.next()) {
				srl = new StockRoomLocation();
				srl.setID(rs.getLong(1));
				srl.setRowCode(rs.getString(2));
				srl.setLocationCode(rs.getString(3));
			}
			// The first result set and statement are closed here because the variables are reused
			// for the fallback query; the finally block closes whichever pair is current.
			rs.close();
			stmt.close();
			if (srl == null) {
				sqlStatement = "SELECT DISTINCT SRL.STOCKROOMLOCATION_ID, SRL.ROWCODE, "
						+ "SRL.LOCATIONCODE FROM STOCKROOMLOCATION SRL, STOCKDEFINITIONPERITEM SDPI, STOCKRESERVATIONPERGRADE SRPG, STOCKQUANTITY SQ "
						+ "WHERE SRL.STOCKROOM_ID = ? " + " AND SRL.OVERFLOWLOCATION = 'Y' AND       "
						+ "SRL.STOCKROOMLOCATION_ID = SQ.STOCKROOMLOCATION_ID AND       " + "SQ.STOCKRESERVATIONPERGRADE_ID = SRPG.STOCKRESERVATIONPERGRADE_ID AND       "
						+ "SRPG.STOCKDEFINITIONPERITEM_ID = SDPI.STOCKDEFINITIONPERITEM_ID AND       SDPI.CUSTOMEROWNED = ? AND "
						+ (customerRelatedID > 0 ? " SDPI.CUSTOMER_ID = " + String.valueOf(customerRelatedID) : " nvl(SDPI.CUSTOMER_ID, 0) = 0 ");
				stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				stmt.setLong(1, stockroomID);
				stmt.setString(2, custO);
				rs = stmt.executeQuery();
				rs.last();
				int rsSize1 = rs.getRow();
				if (rsSize1 > 1) {
					throw new ServerArchipelException(" More standard/ overfolw locations per product/size/ecc ...", "");
				}
				rs.beforeFirst();
				if (rs.next()) {
					srl = new StockRoomLocation();
					srl.setID(rs.getLong(1));
					srl.setRowCode(rs.getString(2));
					srl.setLocationCode(rs.getString(3));
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return srl;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return srl;
	}

	/**
	 * Returns the location type ID, -1 when the location does not exist, and 0 when its type is
	 * NULL.
	 */
	@Override
	public long getLocationTypeFromStockRoomLocation(long stockRoomLocationID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long stockRoomLocationTypeId = -1;
		try {
			String sqlStatement = "select SRL.LOCATIONTYPE_ID\n" + "  from STOCKROOMLOCATION SRL\n" + " where SRL.STOCKROOMLOCATION_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockRoomLocationID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				stockRoomLocationTypeId = rs.getLong(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return stockRoomLocationTypeId;

		} finally { // Close
			DbUtils.close(rs, stmt);
		}
		return stockRoomLocationTypeId;
	}

	/**
	 * Deletes only stock rows whose three quantities are all zero, so rows still holding items
	 * stay linked to the location.
	 */
	@Override
	public void disconnectProductsFromLocation(long stockRoomLocationID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = " DELETE FROM STOCKQUANTITY SQ " + " WHERE SQ.STOCKROOMLOCATION_ID = ? "
					+ "   AND SQ.qtyunique =0 AND SQ.qtyuniquewithmodifications = 0 AND SQ.qtynonunique = 0  ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockRoomLocationID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally { // Close
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns the business unit managing the location's stock room through selectOneColumnGeneric
	 * with an ID condition; the value is converted with ABSUtil.toInt using -1 as the fallback
	 * argument.
	 */
	@Override
	public long getBUFromStockRoomLocation(long stockRoomLocationID) throws ServerArchipelException {
		String sql = "select s.managedbybu_id "
				+ "  from stockroomlocation srl, stockroom s " + " where s.stockroom_id = srl.stockroom_id ";
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("SRL.STOCKROOMLOCATION_ID", 1, Long.valueOf(stockRoomLocationID), 9);
		long id = ABSUtil.toInt(selectOneColumnGeneric(sql, sc), -1);
		return id;
	}

	/**
	 * Lookup without an area code filter.
	 */
	@Override
	public StockRoomLocation getStockRoomLocation(long stockRoomID, String rowCode, String locationCode) throws ServerArchipelException {
		return getStockRoomLocation(stockRoomID, rowCode, locationCode, null);
	}

	/**
	 * Finds a location by stock room, location code and optional row and area codes. An empty or
	 * null row code matches NULL or single-space row codes. Row, location and area on the result
	 * are copied from the arguments, not read back. The inner join with LOCATIONTYPE drops
	 * locations without a type. The product assignments are loaded as well.
	 */
	@Override
	public StockRoomLocation getStockRoomLocation(long stockRoomID, String rowCode, String locationCode, String areaCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StockRoomLocation srl = null;
		try {
			String sqlStatement = "SELECT STOCKROOMLOCATION_ID, DATELASTINVCHECK, STOCKROOMLOCATION.OVERFLOWLOCATION, "
					+ " STOCKROOMLOCATION.LOCATIONTYPE_ID, LOCATIONTYPE.CODE "
					+ "FROM STOCKROOMLOCATION, LOCATIONTYPE "
					+ "WHERE STOCKROOMLOCATION.LOCATIONTYPE_ID = LOCATIONTYPE.LOCATIONTYPE_ID AND STOCKROOM_ID = ? "
					+ "AND LOCATIONCODE = ? ";
			if (rowCode != null && !rowCode.equals("")) {
				sqlStatement += " AND ROWCODE = ? ";
			} else {
				sqlStatement += " AND nvl(ROWCODE, ' ') = ' ' ";
			}
			if (!ABSUtil.isEmpty(areaCode)) {
				sqlStatement += " AND AREACODE = ? ";
			}
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockRoomID);
			stmt.setString(2, locationCode);
			if (rowCode != null && !rowCode.equals("")) {
				stmt.setString(3, rowCode);
			}
			if (!ABSUtil.isEmpty(areaCode)) {
				// the area code follows the row code only when the row code is bound
				stmt.setString(rowCode != null && !rowCode.equals("") ? 4 : 3, areaCode);
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				srl = new StockRoomLocation(rs.getLong(1));
				srl.setStockRoom(new StockRoom(stockRoomID));
				srl.setRowCode(rowCode);
				srl.setLocationCode(locationCode);
				srl.setAreaCode(areaCode);
				srl.setDateLastInvCheck(rs.getDate(2));
				srl.setOverflowLocation(rs.getString(3).equals("Y") ? true : false);
				srl.setLocationType(new LocationType(rs.getLong(4)));
				srl.getLocationType().setCode(rs.getString(5));
				srl.setAllProducts(genericLoadAll(srl.getID(), StandardLocationPerProduct.class));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return srl;
		} finally { // Close
			DbUtils.close(rs, stmt);
		}
		return srl;
	}

	/**
	 * Matches the unique ID exactly, without trimming, unlike
	 * isAreaCodeForStockRoomIDAndLocationUniqueID.
	 */
	@Override
	public StockRoomLocation getStockRoomLocationFromUniqueID(long stockRoomID, String uniqueIDCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StockRoomLocation srl = null;
		try {
			String sqlStatement = "SELECT STOCKROOMLOCATION_ID, DATELASTINVCHECK, STOCKROOMLOCATION.OVERFLOWLOCATION  "
					+ ",ROWCODE, LOCATIONCODE "
					+ "FROM STOCKROOMLOCATION WHERE STOCKROOM_ID = ?  ";
			sqlStatement += " AND uniqueid = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockRoomID);
			stmt.setString(2, uniqueIDCode);
			rs = stmt.executeQuery();
			if (rs.next()) {
				srl = new StockRoomLocation(rs.getLong(1));
				srl.setStockRoom(new StockRoom(stockRoomID));
				srl.setDateLastInvCheck(rs.getDate(2));
				srl.setOverflowLocation(rs.getString(3).equals("Y") ? true : false);
				srl.setRowCode(rs.getString(4));
				srl.setLocationCode(rs.getString(5));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return srl;
		} finally { // Close
			DbUtils.close(rs, stmt);
		}
		return srl;
	}

	/**
	 * True when at least one join row matches both the location ID and the location type code.
	 */
	@Override
	public boolean checkLocationTypeForStockRoomLocation(long stockRoomLocationID, String locationType) throws ServerArchipelException {
		String sql = "select count(1) from stockroomlocation  srl , locationtype lt\n" + "where srl.locationtype_id=lt.locationtype_id\n";
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("SRL.STOCKROOMLOCATION_ID", 1, Long.valueOf(stockRoomLocationID), 9);
		sc.addCondition("LT.CODE", 1, locationType, 9);
		long id = ABSUtil.toInt(selectOneColumnGeneric(sql, sc), -1);
		if (id > 0) {
			return true;
		}
		return false;

	}

	/**
	 * Distinct non-null area codes, filtered by the criteria, whose mapped columns use the sl
	 * alias defined here.
	 */
	@Override
	public ArrayList getAllAreasForStockRoomLocation(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList allAreas = new ArrayList();
		try {
			String sqlStatement = " SELECT DISTINCT sl.areacode FROM stockroomlocation sl WHERE sl.areacode is not null";
			// get the right part of the where clause the SC param
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				// prepare the where clause (target objects conditions)
				sqlStatement = sqlStatement.concat(new StringBuilder(" AND ").append(sqlWhere).toString());
			}
			// prepare the statement
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				// append sql from sc, actual bind varaibles values in
				// prepared statement
				doBindVariables(stmt, sc);
			}
			// execute the query
			rs = stmt.executeQuery();
			while (rs.next()) {
				allAreas.add(rs.getString(1));
			}
		} catch (Exception e) {
			// handle exception
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return allAreas;
	}

	/**
	 * MIN over no rows still returns one row holding NULL, so a stock room without area codes
	 * yields null; the empty string is returned only when the query fails.
	 */
	@Override
	public String getMinAreaCodeForStock(long stockroomID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = " \n" + " select min(sl.areacode)\n" + "   from stockroomlocation sl\n" + "  where sl.stockroom_id = ?\n"
					+ "    and sl.areacode is not null";
			// prepare the statement
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockroomID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getString(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return "";
	}

	/**
	 * One StockRoomLocation per stock room and area, carrying only the stock room (ID and code)
	 * and area. It covers stock rooms managed by business units of the plant that register picking
	 * from stock, ordered by stock room and area.
	 */
	@Override
	public ArrayList getStockRoomLocationsAndAreasForPickListForPlant(long plantID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList stocksLocations = new ArrayList();
		try {
			String sqlStatement = "   select s.stockroom_id, s.code, sl.areacode\n" + "  from businessunit b, stockroom s, stockroomlocation sl\n"
					+ " where s.managedbybu_id = b.businessunit_id\n" + "   and sl.stockroom_id = s.stockroom_id\n"
					+ "   and s.registerpickingfromstock = 'Y'\n" + "   and b.plant_id = ?\n" + "   and sl.areacode is not null\n"
					+ " group by s.stockroom_id, s.code, sl.areacode\n" + " order by  s.stockroom_id, sl.areacode";
			// prepare the statement
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantID);
			rs = stmt.executeQuery();
			int index = 1;
			StockRoomLocation stockRoomLocation = null;
			StockRoom stock = null;
			while (rs.next()) {
				index = 1;
				stockRoomLocation = new StockRoomLocation();
				stock = new StockRoom(rs.getLong(index++));
				stock.setCode(rs.getString(index++));
				stockRoomLocation.setStockRoom(stock);
				stockRoomLocation.setAreaCode(rs.getString(index++));
				stocksLocations.add(stockRoomLocation);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return stocksLocations;

	}

	/**
	 * True when any location of the stock room has exactly this area code.
	 */
	@Override
	public boolean isAreaCodeForStockRoomID(long stockRoomId, String areaCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int count = 0;
		try {
			// Build sql statement
			String sqlStatement = "select count (1) from stockroomlocation srl where srl.stockroom_id = ? and srl.areacode = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockRoomId);
			stmt.setString(2, areaCode);
			rs = stmt.executeQuery();
			if (rs.next()) {
				count = rs.getInt(1);
				return count > 0;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally { // close the cursor/statement
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Both the stored and the given unique ID are trimmed before comparing. Only exactly one match
	 * counts, so a duplicate unique ID gives false. A null area code drops the area filter. The
	 * unique ID argument must not be null because it is trimmed.
	 */
	@Override
	public boolean isAreaCodeForStockRoomIDAndLocationUniqueID(long stockRoomId, String areaCode, String stockRoomLocationUniqueID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int count = 0;
		try {
			// Build sql statement
			String sqlStatement = "select count (1) from stockroomlocation srl where srl.stockroom_id = ? ";
			if (areaCode != null)
				sqlStatement += "and srl.areacode =? ";
			sqlStatement += "and trim(srl.uniqueid)=? ";
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i++, stockRoomId);
			if (areaCode != null)
				stmt.setString(i++, areaCode);
			stmt.setString(i++, stockRoomLocationUniqueID.trim());
			rs = stmt.executeQuery();
			if (rs.next()) {
				count = rs.getInt(1);
				return count == 1;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally { // close the cursor/statement
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Returns the first location of the stock room whose unique ID matches exactly, or null.
	 */
	@Override
	public StockRoomLocation getStockRoomLocationFromLocationUniqueID(String uniqueIDCode, long stockRoomID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StockRoomLocation srl = null;
		try {
			String sqlStatement = "select sl.stockroomlocation_id, sl.stockroom_id, sl.areacode, sl.rowcode, sl.locationcode, sl.pickingsequence, "
					+ "sl.datelastinvcheck, sl.overflowlocation from stockroomlocation sl "
					+ "where sl.uniqueid = ? and sl.stockroom_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, uniqueIDCode);
			stmt.setLong(2, stockRoomID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				srl = new StockRoomLocation(rs.getLong(1));
				srl.setStockRoom(new StockRoom(rs.getLong(2)));
				srl.setAreaCode(rs.getString(3));
				srl.setRowCode(rs.getString(4));
				srl.setLocationCode(rs.getString(5));
				srl.setPickingSequence(rs.getInt(6));
				srl.setDateLastInvCheck(rs.getDate(7));
				srl.setOverflowLocation(rs.getString(8).equals("Y"));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally { // Close
			DbUtils.close(rs, stmt);
		}
		return srl;
	}

	/**
	 * Fills only the ID, unique ID, area, row and location codes; null when the ID does not exist.
	 */
	@Override
	public StockRoomLocation getStockRoomLocationFromStockroomLocationID(long stockroomLocationID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StockRoomLocation srl = null;
		try {
			String sqlStatement = "select sl.stockroomlocation_id, sl.uniqueid, sl.areacode, sl.rowcode, sl.locationcode from stockroomlocation sl "
					+ "where sl.stockroomlocation_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockroomLocationID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				srl = new StockRoomLocation(rs.getLong(1));
				srl.setUniqueID(rs.getString(2));
				srl.setAreaCode(rs.getString(3));
				srl.setRowCode(rs.getString(4));
				srl.setLocationCode(rs.getString(5));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally { // Close
			DbUtils.close(rs, stmt);
		}
		return srl;
	}

	/**
	 * Valid when the reservation's stock definition belongs to the same stock room as the
	 * location, so the join yields exactly one row.
	 */
	@Override
	public boolean isStockReservationPerGradeValidForLocation(long stockroomLocationID, long stockReservationPerGradeID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int count = 0;
		try {
			// Build sql statement
			String sqlStatement = "select count(1)\n" + "from stockroomlocation sl, stockdefinitionperitem sdi, stockreservationpergrade srg\n"
					+ "where sl.stockroom_id = sdi.stockroom_id\n" + "and sdi.stockdefinitionperitem_id = srg.stockdefinitionperitem_id\n"
					+ "and sl.stockroomlocation_id = ?\n" + "and srg.stockreservationpergrade_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockroomLocationID);
			stmt.setLong(2, stockReservationPerGradeID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				count = rs.getInt(1);
				return count == 1;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} finally { // close the cursor/statement
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Returns the location stored for the unique item, or null when the item has no row or its
	 * location column is NULL.
	 */
	@Override
	public StockRoomLocation getStockRoomLocationForUI(long uniqueItemID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "SELECT UIFI.STOCKROOMLOCATION_ID FROM UNIQUEITEMFIXEDINFO UIFI WHERE UIFI.UNIQUEITEM_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, uniqueItemID);
			rs = stmt.executeQuery();
			StockRoomLocation srl = null;
			if (rs.next()) {
				long srlID = rs.getLong(1);
				if (!rs.wasNull()) {
					srl = new StockRoomLocation(srlID);
				}
				return srl;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * locationTypeColumn is placed directly after "srl." as a column name, so it must be a
	 * STOCKROOMLOCATION flag column; the first location with that flag set to 'Y' is returned, or
	 * null.
	 */
	@Override
	public StockRoomLocation getStandardStockRoomLocation(long stockroomID, String locationTypeColumn) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StockRoomLocation stockRoomLocation = null;
		try {
			String sqlStatement = "select srl.stockroomlocation_id, " + "srl.areacode, srl.rowcode, srl.locationcode "
					+ "  from stockroomlocation srl "
					+ " where srl.stockroom_id = ? " + "   and srl.";
			sqlStatement += locationTypeColumn;
			sqlStatement += " = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockroomID);
			stmt.setString(2, "Y");
			rs = stmt.executeQuery();
			if (rs.next()) {
				int index = 1;
				stockRoomLocation = new StockRoomLocation(rs.getLong(index++));
				stockRoomLocation.setAreaCode(rs.getString(index++));
				stockRoomLocation.setRowCode(rs.getString(index++));
				stockRoomLocation.setLocationCode(rs.getString(index++));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return stockRoomLocation;
	}

	/**
	 * Every location of the stock room that holds at least one of the three standard flags, with
	 * all three flags read back.
	 */
	@Override
	public ArrayList<StockRoomLocation> getStandardStockLocationsCheckInPrewashWMS(long stockroomID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<StockRoomLocation> locations = new ArrayList<StockRoomLocation>();
		try {
			String sqlStatement = "select srl.stockroomlocation_id, " + "srl.areacode, srl.rowcode, srl.locationcode, "
					+ "srl.standardcheckinlocation, srl.standardprewashlocation, srl.standardwmsoverflowlocation "
					+ "  from stockroomlocation srl " + " where  (srl.standardcheckinlocation = ? "
					+ "\t\t\t\t\tor srl.standardprewashlocation = ? " + "\t\t\t\t\tor srl.standardwmsoverflowlocation = ?) "
					+ "\t  and srl.stockroom_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setString(i++, "Y");
			stmt.setString(i++, "Y");
			stmt.setString(i++, "Y");
			stmt.setLong(i++, stockroomID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				StockRoomLocation stockRoomLocation = new StockRoomLocation(rs.getLong(index++));
				stockRoomLocation.setAreaCode(rs.getString(index++));
				stockRoomLocation.setRowCode(rs.getString(index++));
				stockRoomLocation.setLocationCode(rs.getString(index++));
				stockRoomLocation.setStandardCheckinLocation("Y".equals(rs.getString(index++)));
				stockRoomLocation.setStandardPrewashLocation("Y".equals(rs.getString(index++)));
				stockRoomLocation.setStandardWMSOverflowLocation("Y".equals(rs.getString(index++)));
				locations.add(stockRoomLocation);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return locations;
	}

	/**
	 * Returns the first location flagged as standard check-in, or -1 when the stock room has none.
	 */
	@Override
	public long getCheckInStockRoomLocation(long stockroomID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long stockRoomLocationID = -1;
		try {
			String sqlStatement = "select SL.STOCKROOMLOCATION_ID \n" + "  from STOCKROOMLOCATION SL \n" + " where SL.STANDARDCHECKINLOCATION = ? \n"
					+ "   and SL.STOCKROOM_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setString(index++, "Y");
			stmt.setLong(index++, stockroomID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				stockRoomLocationID = rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return stockRoomLocationID;
	}

	/**
	 * Reuses the standard-location query with no criteria, area, grade, type or ID restriction.
	 * The first row is the assignment with the lowest priority, because the query is ordered by
	 * SLPP.PRIORITY. The location type ID is then fetched with a second query.
	 */
	@Override
	public StockRoomLocation getStandardStockRoomLocationForProduct(long stockroomID, long productID, long sizeDefinitionID, long customerRelatedID,
			boolean customerOwned) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		StockRoomLocation stockRoomLocation = null;
		try {
			String sqlStatement = getStandardLocationStatement(null, null, customerRelatedID, customerOwned ? "Y" : "N", "", -1, "");
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, stockroomID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeDefinitionID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				int index = 1;
				stockRoomLocation = new StockRoomLocation(rs.getLong(index++));
				stockRoomLocation.setRowCode(rs.getString(index++));
				stockRoomLocation.setLocationCode(rs.getString(index++));
				stockRoomLocation.setAreaCode(rs.getString(index++));
				stockRoomLocation.setStockRoom(new StockRoom(stockroomID));
				stockRoomLocation.setLocationType(new LocationType(getLocationTypeFromStockRoomLocation(stockRoomLocation.getID())));

			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return stockRoomLocation;
	}
}
