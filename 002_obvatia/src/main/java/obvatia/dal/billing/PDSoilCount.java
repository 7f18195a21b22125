/*
 * Persists soil count headers in the SOILCOUNT table through the PersistenceDelegate base class:
 * the constructor fills in the base class's SQL strings, the create and store hooks bind them
 * through createOrStore, and afterwards the child lines are saved. Queries read headers by
 * selection criteria, by their natural key and by bag tag, and getOrCreateSoilCountForBagTagScan
 * reuses a count or inserts one. getSoilLinesSizeRatio first calls getSoilLinesOrderedBySizeRatio,
 * which attaches the customer's size ratios to the lines, sorts them and moves each product's
 * entered quantity onto its first sorted line. It then splits that quantity across the lines of
 * each product and finishing method by ratio, and puts any rounding remainder on one line. All
 * database work uses the connection from Transaction.getConnection().
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.SoilCount;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

@Repository
public class PDSoilCount extends PersistenceDelegate<SoilCount> implements IPDSoilCount {
	/**
	 * The placeholder order in CREATE and STORE must match the order in which createOrStore binds
	 * values: the new ID comes first for an insert, and the soilcount_id comes last for an update.
	 */
	public PDSoilCount() {
		CREATE =
				"insert into SOILCOUNT " +
				"(soilcount_id, distributionpoint_link_id, processbusinessunit_id, countdate, bagtag_id, systemuser_id, timestamp )  values (?, ?, ?, ?, ?, ?, ?)";

		STORE =
				"update SOILCOUNT set distributionpoint_link_id = ?, processbusinessunit_id = ?, countdate = ?, bagtag_id = ?, systemuser_id = ?,  " +
				"	timestamp = ? where soilcount_id = ?";

		LOAD =
				"select soilcount_id, distributionpoint_link_id, processbusinessunit_id, countdate, bagtag_id, systemuser_id, timestamp from SOILCOUNT where soilcount_id = ? ";

		REMOVE =
				"delete from SOILCOUNT where soilcount_id = ?";

		// Selects the row with FOR UPDATE, so the row stays locked until the surrounding
		// transaction ends.
		LOCK_AND_GET_UPD_INFO = "select systemuser_id, timestamp from SOILCOUNT where soilcount_id = ? for update";
	}

	/**
	 * Points every line back at its header, then saves the whole line list under the header's ID,
	 * whether or not the list was null.
	 */
	@Override
	protected void actionsAfterCreatePO(SoilCount obj) throws ServerArchipelException {
		SoilCount soilcount = obj;
		ArrayList lines;

		if (soilcount.getAllSoilLines() != null) {
			lines = soilcount.getAllSoilLines();

			Iterator it = lines.iterator();
			SoilCountLine stl;

			while (it.hasNext()) {
				stl = (SoilCountLine) it.next();
				stl.setSoilCount(soilcount);
			}
		}

		// Store all lines
		genericStoreAll(soilcount.getID(), soilcount.getAllSoilLines());
	}

	/**
	 * Storing runs the same line handling as creating, so edited lines are written again after
	 * each header update.
	 */
	@Override
	protected void actionsAfterStorePO(SoilCount obj) throws ServerArchipelException {
		actionsAfterCreatePO(obj);
	}

	/**
	 * Builds the query from fixed fragments and then appends the generic criteria.
	 * Pseudo-conditions in the criteria (fromARouteControl, routeID, checkonBUForPlant,
	 * forInternalCalc) act as switches and are removed before getSQLWhere sees the rest.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection 		con = 			Transaction.getConnection();
		PreparedStatement 	stmt =			null;
		ResultSet 			rs =			null;

		ArrayList 			al =			null;

		try {

			// routeID keeps the value -1 unless a routeID condition comes with fromARouteControl,
			// and it is bound only when it is greater than zero.
			boolean 			fromARouteControl = 		false;
			long				routeID = -1;
			SelectionCriteria.ConditionObject					co = null;
			if (sc != null)									co = sc.getConditionForField("fromARouteControl");
			if (co != null) {
				fromARouteControl = 		true;
				sc.removeCondition(co);
				co = sc.getConditionForField("routeID");
				if (co != null) {
					routeID = (Long) co.value;
					sc.removeCondition(co);
				}
			}

			// Each condition in this chain is evaluated in order and stops at the first false one,
			// so the session's business unit and plant are only dereferenced when the
			// checkonBUForPlant condition was present and removed.
			boolean				checkBUForPlant =
					sc.getAndRemoveCondition("checkonBUForPlant") != null &&
					getSession().getCurrentBusinessUnit() != null &&
					getSession().getCurrentBusinessUnit().getPlant() != null &&
					getSession().getCurrentBusinessUnit().getPlant().getID() > 0;

			boolean				forInternalCalc = 		false;
			co = sc.getConditionForField("forInternalCalc");
			if (co != null) {
				forInternalCalc = true;
				sc.removeCondition(co);
			}

			// "0 = 0" fills each unused clause so that every later " and " still follows a valid
			// expression. The plant ID is concatenated as a number, while the route and business
			// unit IDs are bound as parameters.
			String					sqlStatement =
					"select SC.SOILCOUNT_ID, SC.DISTRIBUTIONPOINT_LINK_ID, SC.PROCESSBUSINESSUNIT_ID, SC.COUNTDATE, SC.BAGTAG_ID, SC.SYSTEMUSER_ID, " +
					"SC.TIMESTAMP FROM SOILCOUNT SC " +
					(fromARouteControl ? ", DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, ROUTESTOP RS " : "") +
					"WHERE " +
					(fromARouteControl ? "DIP.DISTRIBUTIONPOINT_ID = SC.DISTRIBUTIONPOINT_LINK_ID AND DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID AND " +
					"DEP.CUSTOMER_ID = RS.CUSTOMER_ID AND RS.ROUTE_ID = ? " : " 0 = 0 ") +
					(checkBUForPlant ?
					 		" and " +
					 		"SC.PROCESSBUSINESSUNIT_ID in (select businessunit_id from " +
					 		"  businessunit bu where bu.plant_id = " + getSession().getCurrentBusinessUnit().getPlant().getID() +
					 		") " : " and 0 = 0 ") +
					(forInternalCalc ? " and (SC.PROCESSBUSINESSUNIT_ID = ? or SC.PROCESSBUSINESSUNIT_ID IN " +
					 		"(select distinct CA.PROCESSBUSINESSUNIT_ID from CUSTOMERACTIVITIES CA, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP  where DIP.DISTRIBUTIONPOINT_ID = SC.DISTRIBUTIONPOINT_LINK_ID and " +
					 		"       DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and " +
					 		"       DEP.CUSTOMER_ID = CA.CUSTOMER_ID and " +
					 		"				CA.INTERNALPROCESSINGBU_ID = ? " +
					 		"))" : "");

			String					sqlWhere = getSQLWhere(sc);

			if (sqlWhere != null)	sqlStatement +=				" AND " + sqlWhere;

			stmt =					con.prepareStatement(sqlStatement);

			// Parameters are bound in the order their placeholders appear: the route ID first,
			// then the current business unit ID twice for the internal-calculation clause, and the
			// generic criteria continue from the next index.
			int					index = 					1;
			if (routeID > 0)			stmt.setLong(index++, routeID);
			if (forInternalCalc) {
				stmt.setLong(index++,	getSession().getCurrentBusinessUnit().getID());
				stmt.setLong(index++,	getSession().getCurrentBusinessUnit().getID());
			}
			if (sqlWhere != null)	doBindVariables(index, stmt, sc);

			rs =							stmt.executeQuery();
			SoilCount		soilcount;
			// The fetch size serves only as the starting capacity of the list.
			al =						new ArrayList(rs.getFetchSize());

			while (rs.next()) {
				soilcount =
						new SoilCount(rs.getLong(1));
				soilcount.setDistributionPoint(new DistributionPoint(rs.getLong(2)));
				soilcount.setProcessBusinessUnit(new BusinessUnit(rs.getLong(3)));
				soilcount.setCountDate(rs.getDate(4));
				// getLong returns 0 for a NULL column, so wasNull is what tells a missing bag tag
				// apart, and a missing bag tag is mapped to a null BagTag.
				long				bagTagID =	rs.getLong(5);
				if (!rs.wasNull()) {
					soilcount.setBagTag(new BagTag(bagTagID));
				} else {
					soilcount.setBagTag(null);
				}
				soilcount.setSystemUserID(rs.getLong(6));
				soilcount.setTimestamp(rs.getTimestamp(7));

				al.add(soilcount);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * The statement comes from LOAD, whose only parameter is the ID. Column 1 is that same ID, so
	 * reading starts at column 2. An empty result raises SQLException with NO_DATA_FOUND.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, SoilCount po) throws Exception {
		ResultSet rs = null;
		try {
			SoilCount soilcount = po;

			stmt.setLong(1, soilcount.getID());

			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

			soilcount.setDistributionPoint(new DistributionPoint(rs.getLong(2)));
			soilcount.setProcessBusinessUnit(new BusinessUnit(rs.getLong(3)));
			soilcount.setCountDate(rs.getDate(4));
			long				bagTagID =	rs.getLong(5);
			if (!rs.wasNull()) {
				soilcount.setBagTag(new BagTag(bagTagID));
			} else {
				soilcount.setBagTag(null);
			}
			soilcount.setSystemUserID(rs.getLong(6));
			soilcount.setTimestamp(rs.getTimestamp(7));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Replaces the header's line list with all SoilCountLine rows stored under its ID.
	 */
	@Override
	public void loadDetails(SoilCount po) throws ServerArchipelException {
		SoilCount soilcount = po;
		soilcount.setAllSoilLines(genericLoadAll(soilcount.getID(), SoilCountLine.class));
	}

	/**
	 * Shared by create and store. An insert draws the next SOILCOUNT ID, binds it first and writes
	 * it back into the object. An update binds the ID last, matching STORE. The timestamp is
	 * always the current time, not the object's own value. An update that changes no rows throws
	 * SQLException with NO_DATA_FOUND, and an update returns 0 because id is only set for an
	 * insert.
	 */
	public long createOrStore(PreparedStatement stmt,
			PersistentObject po, long sysUserID, boolean createOperation) throws Exception{
		long id = 0;
		SoilCount soilcount = (SoilCount)po;
		int index = 1;
		if (createOperation) {
			id = getTableNextID(Transaction.getConnection(), "SOILCOUNT");
			stmt.setLong(index++, id);
			po.setID(id);
		}

		stmt.setLong(index++, soilcount.getDistributionPoint().getID());
		stmt.setLong(index++, soilcount.getProcessBusinessUnit().getID());
		stmt.setDate(index++, soilcount.getCountDate());
		// A missing bag tag is written as SQL NULL, which the readers in this class map back to a
		// null BagTag.
		if (soilcount.getBagTag() != null) {
			stmt.setLong(index++, soilcount.getBagTag().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));

		if (!createOperation) stmt.setLong(index++, po.getID());
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0) throw new SQLException("",
				"", ExceptionHandlerServer.NO_DATA_FOUND);
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, SoilCount po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, SoilCount po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Maps criteria property names to columns for the generic WHERE builder. Any name not listed
	 * here throws IllegalArgumentException, so every new filter property needs an entry.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("distributionPointLink")) {
			return "SC.DISTRIBUTIONPOINT_LINK_ID";
		}else if (property.equals("bagtag_id")) {
			return "SC.BAGTAG_ID";
		} else if (property.equals("processBusinessUnit")) {
			return "SC.PROCESSBUSINESSUNIT_ID";
		} else if (property.equals("countDate")) {
			return "COUNTDATE";
		} else
			throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * Looks up an existing row with the same distribution point, count date, processing business
	 * unit and bag tag. Returns its ID, or -1 when po is null or no row matches.
	 */
	@Override
	public long getUnique(SoilCount po) throws ServerArchipelException {
		if (po == null) return -1;
		SoilCount soilCount = 			po;
		Connection 			con = 			Transaction.getConnection();
		PreparedStatement 	stmt =			null;
		ResultSet 			rs =			null;

		try {
			// A null bag tag needs "is null", because "= ?" never matches NULL in SQL. The fourth
			// parameter is therefore bound only when a bag tag exists.
			String					sqlStatement =
					"select SOILCOUNT_ID from SOILCOUNT where " +
					"DISTRIBUTIONPOINT_LINK_ID = ? and COUNTDATE = ? and PROCESSBUSINESSUNIT_ID = ? " +
					(soilCount.getBagTag() != null ? " and BAGTAG_ID = ? " : " and BAGTAG_ID is null ");

			stmt =					con.prepareStatement(sqlStatement);
			stmt.setLong(1, soilCount.getDistributionPoint().getID());
			stmt.setDate(2, soilCount.getCountDate());
			stmt.setLong(3, soilCount.getProcessBusinessUnit().getID());
			if (soilCount.getBagTag() != null) {
				stmt.setLong(4, soilCount.getBagTag().getID());
			}

			rs =						stmt.executeQuery();

			if (!rs.next())			return -1;

			return						rs.getLong(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return -1;
	}

	/**
	 * Looks up the count by bag tag through getCollection, using the bagtag_id property mapped
	 * above, and returns the first match with its lines loaded. Otherwise it builds a new count
	 * for the current business unit and user, dated now, and creates it.
	 */
	@Override
	public SoilCount getOrCreateSoilCountForBagTagScan(long bagTagID, long distributionPointID) throws ServerArchipelException {
		SoilCount soilCount = null;

		try {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("bagtag_id", 1, Long.valueOf(bagTagID), 9);
			ArrayList list = getCollection(sc);

			if (list != null && list.size() > 0) {
				soilCount = (SoilCount) list.get(0);
				loadDetails(soilCount);
				return soilCount;
			}

			soilCount = new SoilCount();
			soilCount.setBagTag(new BagTag(bagTagID));
			soilCount.setDistributionPoint(new DistributionPoint(distributionPointID));
			soilCount.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
			soilCount.setCountDate(new Date(System.currentTimeMillis()));
			soilCount.setSystemUserID(getSession().getSysUserProfile().getID());
			soilCount.setTimestamp(new Timestamp(System.currentTimeMillis()));

			create(soilCount);
			
			// A freshly created count has no lines, so it gets an empty list instead of one loaded
			// from the database.
			soilCount.setAllSoilLines(new ArrayList());

		} catch (UniqueConstrainedException ex) {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("bagtag_id", 1, Long.valueOf(bagTagID), 9);
			ArrayList list = getCollection(sc);

			if (list != null && list.size() > 0) {
				soilCount = (SoilCount) list.get(0);
				loadDetails(soilCount);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);			
		} 

		return soilCount;
	}

	/**
	 * Sums PROCESSEDSOILCOUNT over the lines of counts that match this count's distribution point,
	 * business unit and date and have no bag tag. A NULL bag tag is treated as 0 by NVL. The sums
	 * are grouped by product and finishing method, but only the first group row is read; no rows
	 * gives 0.
	 */
	public int getQtyCountedPerProductFM(SoilCount soilCount) throws ServerArchipelException {

		Connection 			con = 			Transaction.getConnection();
		PreparedStatement 	stmt =			null;
		ResultSet 			rs =			null;

		try {
			String					sqlStatement =
					"SELECT SUM (SCL.PROCESSEDSOILCOUNT) FROM " +
					"SOILCOUNT SC, " +
					"SOILCOUNTLINE SCL " +
					"WHERE SC.SOILCOUNT_ID = SCL.SOILCOUNT_ID " +
					"AND SC.DISTRIBUTIONPOINT_LINK_ID = ? "+
					"AND SC.PROCESSBUSINESSUNIT_ID = ? " +
					"AND SC.COUNTDATE = ? " + 			
					"AND NVL(SC.BAGTAG_ID, 0) = 0 " +
					"GROUP BY SCL.PRODUCT_LINK_ID, SCL.FINISHINGMETHOD_ID ";

			stmt =					con.prepareStatement(sqlStatement);
			stmt.setLong(1, soilCount.getDistributionPoint().getID());
			stmt.setLong(2, soilCount.getProcessBusinessUnit().getID());
			stmt.setDate(3, soilCount.getCountDate());

			rs =						stmt.executeQuery();

			if (!rs.next())			return 0;

			return						rs.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return 0;
	}
	
	
	//This method calculate the quantities for the different soil count line
	// calculate as a size ratio
	@Override
	public SoilCount getSoilLinesSizeRatio(SoilCount soilCount, long customerID) throws ServerArchipelException {

		PreparedStatement 	stmtSizeRatio = 		null;
		PreparedStatement 	stmSoilQty = 			null;
		ResultSet 			rs =			null;

		long productID = 0;
		long fmId = 0;

		// With no lines there is nothing to split, and the count is returned unchanged.
		if (soilCount.getAllSoilLines() == null || soilCount.getAllSoilLines().size() == 0)
			return soilCount;

		try {
			// The loop below depends on this ordering: lines of one product and finishing method
			// are adjacent, the first line of each group carries the entered quantities, and the
			// lines follow in descending size ratio.
			soilCount = getSoilLinesOrderedBySizeRatio(soilCount);

			Iterator it = soilCount.getAllSoilLines().iterator();
			SoilCountLine scl;
			// firsLinePerProduct marks the line that takes each group's rounding correction. The
			// firstEntered values hold the quantities as entered on the group's first line, and
			// the totalCounterInSplit values add up the rounded amounts already given to lines in
			// the group.
			SoilCountLine firsLinePerProduct = null;
			int firstEnteredSoilQty = 0;
			int firstEnteredHeavyQty = 0;
			int	firstEnteredCleanQty = 0;
			int soilQty = 0;
			int heavyQty = 0;
			int cleanQty = 0;
			int soilAmount;
			int heavyAmount;
			int cleanAmount;
			int totalSoilCounterInSplit = 0;
			int totalHeavyCounterInSplit = 0;
			int	totalCleanCounterInSplit = 0;
			int pos;
			SoilCountLine scl1;
			int index = 0;
			boolean changeOfProduct = false;

			while (it.hasNext()) {
				changeOfProduct	= false;
				scl = (SoilCountLine) it.next();
				// A line continues the current group only if both its product and its finishing
				// method match. productID and fmId start at 0, so the first line normally opens a
				// group.
				if (productID == scl.getProduct().getID() && fmId == scl.getFinishingMethod().getID()) {
					// If the amounts already split exceed the entered quantity before this line is
					// processed, the excess is taken off the marked line, and the mark moves to
					// the current line. The same rule is applied to heavy soil and to clean
					// returns.
					if (totalSoilCounterInSplit > 0 && firstEnteredSoilQty < totalSoilCounterInSplit) {
						pos = soilCount.getAllSoilLines().indexOf(firsLinePerProduct);
						scl1 = (SoilCountLine) soilCount.getAllSoilLines().get(pos);
						soilAmount = scl1.getCountKeyPad();
						soilAmount = soilAmount - (totalSoilCounterInSplit - firstEnteredSoilQty);
						scl1.setCountKeyPad(soilAmount);
						firsLinePerProduct = scl;
					}
					
					if (totalHeavyCounterInSplit > 0 && firstEnteredHeavyQty < totalHeavyCounterInSplit) {
						pos = soilCount.getAllSoilLines().indexOf(firsLinePerProduct);
						scl1 = (SoilCountLine) soilCount.getAllSoilLines().get(pos);
						heavyAmount = scl1.getCountHeavySoil();
						heavyAmount = heavyAmount - (totalHeavyCounterInSplit - firstEnteredHeavyQty);
						scl1.setCountHeavySoil(heavyAmount);
						firsLinePerProduct = scl;
					}
					
					if (totalCleanCounterInSplit > 0 && firstEnteredCleanQty < totalCleanCounterInSplit) {
						pos = soilCount.getAllSoilLines().indexOf(firsLinePerProduct);
						scl1 = (SoilCountLine) soilCount.getAllSoilLines().get(pos);
						cleanAmount = scl1.getCountCleanReturn();
						cleanAmount = cleanAmount - (totalCleanCounterInSplit - firstEnteredCleanQty);
						scl1.setCountCleanReturn(cleanAmount);
						firsLinePerProduct = scl;
					}
					// The running quantity adds each line's count as it stood before the line's
					// own split amount is written below, so counts entered on later lines of a
					// group also take part in the split.
					soilQty = soilQty + scl.getCountKeyPad();
					heavyQty = heavyQty + scl.getCountHeavySoil();
					cleanQty = cleanQty + scl.getCountCleanReturn();
				} else {
					changeOfProduct	= true;
				}

				// Closes the previous group before a new one starts. If nothing in that group was
				// split, its first line gets back the entered value. If the split amounts do not
				// add up to the entered value, the difference is taken off the marked line.
				if (changeOfProduct) {
					if (firsLinePerProduct != null) {
						if (totalSoilCounterInSplit == 0) {
							soilQty = firstEnteredSoilQty;
							pos = soilCount.getAllSoilLines().indexOf(firsLinePerProduct);
							scl1 = (SoilCountLine) soilCount.getAllSoilLines().get(pos);
							scl1.setCountKeyPad(soilQty);
						}
						if (totalHeavyCounterInSplit == 0) {
							heavyQty = firstEnteredHeavyQty;
							pos = soilCount.getAllSoilLines().indexOf(firsLinePerProduct);
							scl1 = (SoilCountLine) soilCount.getAllSoilLines().get(pos);
							scl1.setCountHeavySoil(heavyQty);
						}
						if (totalCleanCounterInSplit == 0) {
							cleanQty = firstEnteredCleanQty;
							pos = soilCount.getAllSoilLines().indexOf(firsLinePerProduct);
							scl1 = (SoilCountLine) soilCount.getAllSoilLines().get(pos);
							scl1.setCountCleanReturn(cleanQty);
						}
						// correct the rounding difference on the first line of the product
						if (totalSoilCounterInSplit > 0 && firstEnteredSoilQty != totalSoilCounterInSplit) {
							pos = soilCount.getAllSoilLines().indexOf(firsLinePerProduct);
							scl1 = (SoilCountLine) soilCount.getAllSoilLines().get(pos);
							soilAmount = scl1.getCountKeyPad();
							soilAmount = soilAmount - (totalSoilCounterInSplit - firstEnteredSoilQty);
							scl1.setCountKeyPad(soilAmount);
						}
						if (totalHeavyCounterInSplit > 0 && firstEnteredHeavyQty != totalHeavyCounterInSplit) {
							pos = soilCount.getAllSoilLines().indexOf(firsLinePerProduct);
							scl1 = (SoilCountLine) soilCount.getAllSoilLines().get(pos);
							heavyAmount = scl1.getCountHeavySoil();
							heavyAmount = heavyAmount - (totalHeavyCounterInSplit - firstEnteredHeavyQty);
							scl1.setCountHeavySoil(heavyAmount);
						}
						if (totalCleanCounterInSplit > 0 && firstEnteredCleanQty != totalCleanCounterInSplit) {
							pos = soilCount.getAllSoilLines().indexOf(firsLinePerProduct);
							scl1 = (SoilCountLine) soilCount.getAllSoilLines().get(pos);
							cleanAmount = scl1.getCountCleanReturn();
							cleanAmount = cleanAmount - (totalCleanCounterInSplit - firstEnteredCleanQty);
							scl1.setCountCleanReturn(cleanAmount);
						}
					}

					// Opens the new group from the current line: its entered counts become both
					// the reference values and the quantity to split, and the split totals restart
					// at zero.
					firstEnteredSoilQty = scl.getCountKeyPad();
					totalSoilCounterInSplit = 0;
					firstEnteredHeavyQty = scl.getHeavySoil();
					totalHeavyCounterInSplit = 0;
					firstEnteredCleanQty = scl.getCountCleanReturn();
					totalCleanCounterInSplit = 0;
					firsLinePerProduct = scl;
					soilQty = scl.getCountKeyPad();
					heavyQty = scl.getCountHeavySoil();
					cleanQty = scl.getCountCleanReturn();
					productID = scl.getProduct().getID();
					fmId = scl.getFinishingMethod().getID();
				}
				
				// give new lines distinct negative IDs
				if (scl.getID() == -1){
					scl.setID(-1 - index);
				}
				index++;

				// Each line with a ratio gets round(quantity × ratio), with negative results
				// raised to 0, and is flagged with 'I'. Example: 7 entered with ratios 0.5 and 0.5
				// gives 4 and 4, a total of 8. The final settlement then takes 1 off the first
				// line, leaving 3 and 4.
				if (scl.getSizeRatio() > 0) {
					soilAmount = (int) Math.round(soilQty * scl.getSizeRatio());
					heavyAmount = (int) Math.round(heavyQty * scl.getSizeRatio());
					cleanAmount = (int) Math.round(cleanQty * scl.getSizeRatio());

					if (soilAmount < 0) soilAmount = 0;
					if (heavyAmount < 0) heavyAmount = 0;
					if (cleanAmount < 0) cleanAmount = 0;

					totalSoilCounterInSplit = totalSoilCounterInSplit + soilAmount;
					totalHeavyCounterInSplit = totalHeavyCounterInSplit + heavyAmount;
					totalCleanCounterInSplit = totalCleanCounterInSplit + cleanAmount;
					scl.setCountKeyPad(soilAmount);
					scl.setCountHeavySoil(heavyAmount);
					scl.setCountCleanReturn(cleanAmount);
					scl.setDbFlag('I');
				}
			}

			// settle the last product
			if (totalSoilCounterInSplit == 0) {
				soilQty = firstEnteredSoilQty;
				pos = soilCount.getAllSoilLines().indexOf(firsLinePerProduct);
				scl1 = (SoilCountLine) soilCount.getAllSoilLines().get(pos);
				scl1.setCountKeyPad(soilQty);
			}
			if (totalHeavyCounterInSplit == 0) {
				heavyQty = firstEnteredHeavyQty;
				pos = soilCount.getAllSoilLines().indexOf(firsLinePerProduct);
				scl1 = (SoilCountLine) soilCount.getAllSoilLines().get(pos);
				scl1.setCountHeavySoil(heavyQty);
			}
			if (totalCleanCounterInSplit == 0) {
				cleanQty = firstEnteredCleanQty;
				pos = soilCount.getAllSoilLines().indexOf(firsLinePerProduct);
				scl1 = (SoilCountLine) soilCount.getAllSoilLines().get(pos);
				scl1.setCountCleanReturn(cleanQty);
			}
			if (totalSoilCounterInSplit > 0 && firstEnteredSoilQty != totalSoilCounterInSplit) {
				pos = soilCount.getAllSoilLines().indexOf(firsLinePerProduct);
				scl1 = (SoilCountLine) soilCount.getAllSoilLines().get(pos);
				soilAmount = scl1.getCountKeyPad();
				soilAmount = soilAmount - (totalSoilCounterInSplit - firstEnteredSoilQty);
				scl1.setCountKeyPad(soilAmount);
			}
			if (totalHeavyCounterInSplit > 0 && firstEnteredHeavyQty != totalHeavyCounterInSplit) {
				pos = soilCount.getAllSoilLines().indexOf(firsLinePerProduct);
				scl1 = (SoilCountLine) soilCount.getAllSoilLines().get(pos);
				heavyAmount = scl1.getCountHeavySoil();
				heavyAmount = heavyAmount - (totalHeavyCounterInSplit - firstEnteredHeavyQty);
				scl1.setCountHeavySoil(heavyAmount);
			}
			if (totalCleanCounterInSplit > 0 && firstEnteredCleanQty != totalCleanCounterInSplit) {
				pos = soilCount.getAllSoilLines().indexOf(firsLinePerProduct);
				scl1 = (SoilCountLine) soilCount.getAllSoilLines().get(pos);
				cleanAmount = scl1.getCountCleanReturn();
				cleanAmount = cleanAmount - (totalCleanCounterInSplit - firstEnteredCleanQty);
				scl1.setCountCleanReturn(cleanAmount);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtSizeRatio != null) stmtSizeRatio.close();
				if (stmSoilQty != null) stmSoilQty.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return soilCount;
	}

	/**
	 * This method gets the soil lines and orders them by size ratio and size code
	 *
	 * @param soilCount soil count to get the ordered soil lines from
	 * @return returns the soil count with soil lines ordered by size ratio
	 * @throws ServerArchipelException if there's any error, it is thrown
	 */
	@Override
	public SoilCount getSoilLinesOrderedBySizeRatio(SoilCount soilCount) throws ServerArchipelException {

		Connection 			con = 			Transaction.getConnection();
		PreparedStatement 	stmtSoilLines = 	null;
		ResultSet 			rs =			null;

		if (soilCount.getAllSoilLines() == null || soilCount.getAllSoilLines().size() == 0)
			return soilCount;

		try {
			StringBuilder prodIDs = new StringBuilder("");

			//get all the products for the soil lines
			Iterator itLines = soilCount.getAllSoilLines().iterator();
			SoilCountLine scl;
			long productID = -1, sizeDefID = -1, fmID = -1;

			// Only repeats next to each other are skipped, so a product can appear more than once
			// in the IN list, which does not change the result. The last character, a trailing
			// comma, is then cut off.
			while (itLines.hasNext()) {
				scl = (SoilCountLine) itLines.next();
				if (productID == scl.getProduct().getID()) continue;
				productID = scl.getProduct().getID();
				prodIDs.append(productID).append(",");
			}
			String prodIDsString = prodIDs.toString().substring(0, prodIDs.toString().length()-1);

			String sqlSoilLines = "SELECT SZR.PRODUCT_ID, SZR.SIZEDEFINITION_ID, SZR.SIZERATIO  FROM SOILCOUNT         SC,        SIZERATIO         SZR,        DISTRIBUTIONPOINT DP," +
					"        DEPARTMENT        DT,         PRODUCT P, SIZEDEFINITION SZ " +
					" WHERE SC.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID " +
					"   AND DP.DEPARTMENT_ID = DT.DEPARTMENT_ID " +
					"   AND DT.CUSTOMER_ID = SZR.CUSTOMER_ID " +
					"   AND SZR.PRODUCT_ID = P.PRODUCT_ID " +
					"   AND SZR.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID " +
					"   AND SZR.PRODUCT_ID IN ( " + prodIDsString + " ) " +
					"   AND SC.SOILCOUNT_ID = ? " +
					" ORDER BY P.CODE, SZR.SIZERATIO DESC, SZ.CODE  ";

			stmtSoilLines =	con.prepareStatement(sqlSoilLines);
			stmtSoilLines.setLong(1, soilCount.getID());
			rs = stmtSoilLines.executeQuery();

			SoilCountLine scl2;
			ArrayList lines = new ArrayList(soilCount.getAllSoilLines().size());

			boolean firstLineProd = false;
			int count, countHeavy, countClean;
			HashMap productQty = new HashMap();
			productID = -1;
			sizeDefID = -1;

			// For every ratio row, the lines still waiting are scanned again. A line with a ratio
			// moves from the soil count's own list into lines, so the original list ends up
			// holding only the lines without a ratio.
			while (rs.next()) {
				//get the size code and definition for the size ratio per product and size definition
				itLines = soilCount.getAllSoilLines().iterator();

				productID = rs.getLong(1);
				sizeDefID = rs.getLong(2);

				// get those lines which product has size ratio defined
				while (itLines.hasNext()) {
					scl = (SoilCountLine) itLines.next();

					// get the quantities for the first line of each product
					if ((scl.getCountKeyPad() != 0 && scl.getCountKeyPad() != -999) ||
						(scl.getCountHeavySoil() != 0) && scl.getCountHeavySoil() != -999 ||
						(scl.getCountCleanReturn() != 0) && scl.getCountCleanReturn() != -999){
						productQty.put(scl.getProduct().getID(), scl);
					}

					if (scl.getProduct().getID() == productID && scl.getSizeDefinition().getID() == sizeDefID) {
						scl.setSizeRatio(rs.getDouble(3));
						lines.add(scl);
						itLines.remove();
					}
				}

			}

			// The lines with ratios are placed ahead of the lines without ratios, and the
			// comparator then sorts the combined list into one overall order.
			ArrayList noSZRLines = soilCount.getAllSoilLines();

			// the soil count lines are set again with all lines (including those w/o SZR) but now ordered by prod ID and Sz Ratio
			soilCount.setAllSoilLines(lines);
			soilCount.getAllSoilLines().addAll(noSZRLines);

			Collections.sort(soilCount.getAllSoilLines(), new MySizeBreakLinesComparator());
			
			lines = soilCount.getAllSoilLines();

			// ordered lines are parsed to check the qty for the first line of the product is assigned to it accordingly
			// to its size definition. Otherwise it is moved to that line.
			itLines = lines.iterator();
			productID = -1;
			sizeDefID = -1;
			fmID	= -1;

			// Only the first line of each product and finishing method group is examined; the
			// other lines of the group are skipped.
			while (itLines.hasNext()) {
				scl = (SoilCountLine) itLines.next();
				if (scl.getProduct().getID() == productID && fmID == scl.getFinishingMethod().getID()) {
					firstLineProd = false;
					continue;
				}
					
				firstLineProd = true;
				productID = scl.getProduct().getID();
				fmID = scl.getFinishingMethod().getID();
					
				// only check the first line per product
				if (firstLineProd) {
					
					SoilCountLine sclFirst = (SoilCountLine)productQty.get(scl.getProduct().getID());
					//only do something if there is a size definition different from the current
					// otherwise it does not make any sense to reset the soil count lines
					if (sclFirst != null && sclFirst.getSizeDefinition().getID() != scl.getSizeDefinition().getID()) {
						// get the all lines to reset the quantities
						Iterator itLines2 = lines.iterator();
						// The counts are copied before the reset loop because the recorded line is
						// itself in the list and would be set to zero.
						count = sclFirst.getCountKeyPad();
						countHeavy = sclFirst.getCountHeavySoil();
						countClean = sclFirst.getCountCleanReturn();
						while (itLines2.hasNext()) {
							scl2 = (SoilCountLine) itLines2.next();
							if (scl2.getProduct().getID() == sclFirst.getProduct().getID() && scl2.getFinishingMethod().getID() == sclFirst.getFinishingMethod().getID()) {
								scl2.setCountKeyPad(0);
								scl2.setCountHeavySoil(0);
								scl2.setCountCleanReturn(0);
							}
						}

						// assign quantities to the current line
						scl.setCountKeyPad(count);
						scl.setCountHeavySoil(countHeavy);
						scl.setCountCleanReturn(countClean);
					}
				}
			}
			rs.close();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtSoilLines != null) stmtSoilLines.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return soilCount;
	}

	/**
	 * Get size Ratio lines for a specific product for a specific soil count
	 *
	 * @param soilCount soil count to get the size ratio lines from
	 * @param productID product of the size ratio lines
	 * @return an array with size ratio lines for a specific product
	 * @throws ServerArchipelException if there's any error, it is thrown
	 */
	@Override
	public ArrayList getSizeRatioLines(SoilCount soilCount, long productID) throws ServerArchipelException {

		Connection 			con = 			Transaction.getConnection();
		PreparedStatement 	stmtLines = 	null;
		ResultSet 			rs =			null;
		ArrayList 			lines = 		new ArrayList();

		String sqlLines = "SELECT SZR.SIZEDEFINITION_ID, SZ.CODE " +
				"  FROM SOILCOUNT         SC," +
				"        SIZERATIO         SZR," +
				"        DISTRIBUTIONPOINT DP," +
				"        DEPARTMENT        DT, " +
				"        SIZEDEFINITION SZ" +
				"        WHERE SC.DISTRIBUTIONPOINT_LINK_ID = DP.DISTRIBUTIONPOINT_ID " +
				"   AND DP.DEPARTMENT_ID = DT.DEPARTMENT_ID " +
				"   AND DT.CUSTOMER_ID = SZR.CUSTOMER_ID " +
				"   AND SZR.PRODUCT_ID = ? " +
				"   AND SZR.SIZEDEFINITION_ID = SZ.SIZEDEFINITION_ID " +
				"   AND SC.SOILCOUNT_ID = ? " +
				" ORDER BY SZR.SIZERATIO DESC, SZR.SIZEDEFINITION_ID  ";

		try {
			stmtLines =	con.prepareStatement(sqlLines);
			stmtLines.setLong(1, productID);
			stmtLines.setLong(2, soilCount.getID());

			rs = stmtLines.executeQuery();

			while (rs.next()) {
				ProductSize ps = new ProductSize(rs.getLong(1));
				ps.setCode(rs.getString(2));

				lines.add(ps);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs);
				if (stmtLines != null) stmtLines.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return lines;
	}

	/**
	 * Orders lines by product code, then finishing method code, then size ratio from high to low,
	 * and finally by size definition code. This places each product and finishing method group
	 * together with its largest ratio first, which the split in getSoilLinesSizeRatio relies on.
	 */
	private static class MySizeBreakLinesComparator implements Comparator<SoilCountLine> {

		@Override
		public int compare(SoilCountLine scl1, SoilCountLine scl2) {
			int val;
			Product prod1 = scl1.getProduct();
			Product prod2 = scl2.getProduct();

			val = prod1.getCode().compareTo(prod2.getCode());
			if (val != 0) return val;

			FinishingMethod fm1 = scl1.getFinishingMethod();
			FinishingMethod fm2 = scl2.getFinishingMethod();
			val = fm1.getCode().compareTo(fm2.getCode());
			if (val != 0) return val;
			
			
			double qty1 = scl1.getSizeRatio();
			double qty2 = scl2.getSizeRatio();
			// The ratios are known to differ at this point, so the larger one sorts first, for
			// example 0.6 before 0.4.
			if (qty1 != qty2)
				return qty1 >= qty2 ? -1 : 1;

			SizeDefinition sz1 = scl1.getSizeDefinition();
			SizeDefinition sz2 = scl2.getSizeDefinition();
			return sz1.getCode().compareTo(sz2.getCode());
		}
	}
}
