/*
 * Maps modification records between the MODIFICATION table and Modification objects, and keeps
 * their translated descriptions in step through a shared description helper. The constructor fills
 * the inherited SQL templates; create, store and loadInfo bind parameters into statements prepared
 * from them, and readDataIntoObject turns a row into an object starting at a given column. The
 * remaining queries resolve modifications through product, modification group and unique item link
 * tables, taking their connection from Transaction. Most query methods pass failures to
 * ExceptionHandlerServer and then return null, a partial list or a default. initialize must run
 * before any description is read or written.
 */
package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.garment.Flag;
import obvatia.bl.product.Modification;
import obvatia.bl.product.ModificationGroup;
import obvatia.bl.scan.RepairType;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.ModificationDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PDModification extends PersistenceDelegate<Modification> implements IPDModification {
	/**
	 * Reads and writes the description rows of each modification; it is bound to the
	 * MODIFICATION_DESC table in initialize and used by create, store, loadInfo and getCollection.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDModification(DescriptionObjectPDHelper pdDescriptionObject) {
		this.pdDescriptionObject = pdDescriptionObject;
		// The twelve CREATE placeholders and the twelve STORE placeholders follow the column order
		// of TABLE_FIELDS. create and store bind by position, so adding or moving a column means
		// changing the binding code as well. STORE puts modification_id last because it feeds the
		// where clause.
		CREATE		=	"insert into MODIFICATION (modification_id, code, stockwithstandardsize, legacymodificationcode, "
					+	"systemuser_id, timestamp , useinwebapplication, repairtype_id, repairtypecog_id, unconfirmedflag_id, executedby, dateinactive) "
					+	"values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE		=	"update MODIFICATION set code = ?, stockwithstandardsize = ?, legacymodificationcode = ?, "
					+	"systemuser_id = ?,  timestamp = ?, useinwebapplication = ?, repairtype_id = ?, repairtypecog_id = ?, "
					+	"unconfirmedflag_id = ?, executedby = ?, dateinactive =? "
					+	"  where modification_id = ?" ;
		REMOVE		=	"delete from MODIFICATION where "
					+	"modification_id = ?";
		TABLE_FIELDS =	"modification_id, code, stockwithstandardsize, legacymodificationcode, "
					+	"systemuser_id, timestamp , useinwebapplication, repairtype_id, repairtypecog_id, unconfirmedflag_id, executedby, dateinactive";
		// LOAD selects modification_id first, which is why loadInfo starts reading at column 2.
		LOAD		= "select " + TABLE_FIELDS +	" from MODIFICATION where modification_id = ? ";
	}

	/**
	 * Runs once after construction, so the helper has its table name before any create, store or
	 * load call reaches it.
	 */
	@PostConstruct
	public void initialize() {
		pdDescriptionObject.initialize("MODIFICATION_DESC");
	}

	/**
	 * Takes the next id for MODIFICATION, writes it back into po so the caller sees the new id,
	 * and binds the twelve insert values. The two boolean flags are stored as "Y"/"N".
	 * Descriptions are written only after the row exists, under the same id and user.
	 */
	@Override
	public long create(PreparedStatement stmt, Modification po,	long sysUserID)
			throws SQLException {
		Modification modification = po;
		long id = 0;
		id = getTableNextID(Transaction.getConnection(),"MODIFICATION");
		stmt.setLong(1, id);
		po.setID(id);
		stmt.setString(2, modification.getCode());
    	stmt.setString(3, modification.isStockWithStandardSize() ? "Y" : "N");
		stmt.setString(4, modification.getLegacyModificationCode());
		stmt.setLong(5, sysUserID);
		stmt.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
		stmt.setString(7, modification.isUseInWebApplication() ? "Y" : "N");
		// From here on, idx counts the positions of the nullable reference columns. A missing
		// repair type, COG repair type or unconfirmed flag is bound as a NUMERIC null, so every
		// following value still lands on its own placeholder.
		int idx = 8;
		if (modification.getRepairType() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, modification.getRepairType().getID());
		}
		if (modification.getRepairTypeCOG() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, modification.getRepairTypeCOG().getID());
		}
		if (modification.getUnconfirmedFlag() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, modification.getUnconfirmedFlag().getID());
		}
		stmt.setInt(idx++, modification.getExecutedBy());
		stmt.setDate(idx++, modification.getDateInactive());
		stmt.execute();
		pdDescriptionObject.storeDescriptions(id, sysUserID,
		                                      modification.getAllDescriptions());
		return id;
	}

	/**
	 * Binds the id of po into LOAD and fills po from the single matching row, then replaces all of
	 * its descriptions with the stored ones. If no row matches, it throws an SQLException carrying
	 * NO_DATA_FOUND as its error code.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, Modification po) throws Exception
	{
		Modification modification = po;
		ResultSet rs = null;
		long id = -1;
		try {
			stmt.setLong(1, modification.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Column 1 is the id that was just bound, so mapping starts at column 2.
				readDataIntoObject(rs, modification, 2);
				modification.setAllDescriptions(pdDescriptionObject.loadDescriptions(modification.getID()));
			} else {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Loads the full data of each referenced object that is set. References left null by
	 * readDataIntoObject are skipped, so no lookup is made for a missing reference.
	 */
	@Override
	public void loadDetails(Modification obj) throws ServerArchipelException {
		Modification modification = obj;
		if (modification.getRepairType() != null) {
			genericLoadInfo(modification.getRepairType());
		}
		if (modification.getRepairTypeCOG() != null) {
			genericLoadInfo(modification.getRepairTypeCOG());
		}
		if (modification.getUnconfirmedFlag() != null) {
			genericLoadInfo(modification.getUnconfirmedFlag());
		}
	}

	/**
	 * Binds the same values as create in STORE order, with a fresh timestamp and the caller's user
	 * id, and puts the id last for the where clause. An update that touches no rows means the id
	 * is not in the table; that is reported as NO_DATA_FOUND before any description is written.
	 */
	@Override
	public void store(PreparedStatement stmt, Modification po, long sysUserID)
			throws SQLException {
		Modification modification = po;
		int idx = 1;
		stmt.setString(idx++, modification.getCode());
		stmt.setString(idx++, modification.isStockWithStandardSize() ? "Y" : "N");
		stmt.setString(idx++, modification.getLegacyModificationCode());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setString(idx++, modification.isUseInWebApplication() ? "Y" : "N");
		if (modification.getRepairType() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, modification.getRepairType().getID());
		}
		if (modification.getRepairTypeCOG() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, modification.getRepairTypeCOG().getID());
		}
		if (modification.getUnconfirmedFlag() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, modification.getUnconfirmedFlag().getID());
		}
		stmt.setInt(idx++, modification.getExecutedBy());
		stmt.setDate(idx++, modification.getDateInactive());
		stmt.setLong(idx++, po.getID());
		int rows = stmt.executeUpdate();
		if (rows == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		pdDescriptionObject.storeDescriptions(modification.getID(), sysUserID,
		                                      modification.getAllDescriptions());
	}

	/**
	 * Reads the eleven columns that follow modification_id in TABLE_FIELDS, starting at idx, and
	 * returns the index just past them so a caller can keep reading a wider row. For example, idx
	 * 2 yields 13. A null reference id becomes a null reference; any other id becomes a bare
	 * RepairType or Flag holding only that id.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, Modification po, int idx)
			throws SQLException {
		Date currentDate = new Date(System.currentTimeMillis());
		long id  = 0;
		Modification modification = po;
		modification.setCode(rs.getString(idx++));
		// A null flag column would throw here, so the flag columns are expected to always hold a
		// value.
		modification.setStockWithStandardSize(rs.getString(idx++).equals("Y"));
		modification.setLegacyModificationCode(rs.getString(idx++));
		modification.setSystemUserID(rs.getLong(idx++));
		modification.setTimestamp(rs.getTimestamp(idx++));
		modification.setUseInWebApplication(rs.getString(idx++).equals("Y"));
		id = rs.getLong(idx++);
		if (rs.wasNull()) {
			modification.setRepairType(null);
		} else {
			modification.setRepairType(new RepairType(id));
		}
		id = rs.getLong(idx++);
		if (rs.wasNull()) {
			modification.setRepairTypeCOG(null);
		} else {
			modification.setRepairTypeCOG(new RepairType(id));
		}
		id = rs.getLong(idx++);
		if (rs.wasNull()) {
			modification.setUnconfirmedFlag(null);
		} else {
			modification.setUnconfirmedFlag(new Flag(id));
		}
		modification.setExecutedBy(rs.getInt(idx++));
		modification.setDateInactive(rs.getDate(idx++));
		// The modification counts as active while comparing today with dateInactive gives less
		// than 1. isModificationActive applies the same test.
		modification.setActive(ABSUtil.compareSQLDates(currentDate, modification.getDateInactive()) < 1);
		return idx;
	}

	/**
	 * Builds the select from the criteria and orders it by code. Bind variables are applied only
	 * when getSQLWhere returned a clause. Each row becomes a new Modification together with its
	 * descriptions. The sub-selects add the code of each referenced repair type and flag, so the
	 * returned objects carry codes without a further lookup.
	 */
	@Override
	public ArrayList<Modification> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Modification> al = null;
		Modification modification = new Modification();
		try {
			String sqlStatement = "select MODIFICATION_ID, CODE, SYSTEMUSER_ID,  STOCKWITHSTANDARDSIZE, LEGACYMODIFICATIONCODE, " +
							 "TIMESTAMP, USEINWEBAPPLICATION, EXECUTEDBY, DATEINACTIVE, " +
							 " REPAIRTYPE_ID, (SELECT RT.CODE FROM REPAIRTYPE RT WHERE RT.REPAIRTYPE_ID = MODIFICATION.REPAIRTYPE_ID), " +
							 "\tREPAIRTYPECOG_ID, (SELECT RT.CODE FROM REPAIRTYPE RT WHERE RT.REPAIRTYPE_ID = MODIFICATION.REPAIRTYPECOG_ID), " +
							 " UNCONFIRMEDFLAG_ID, (SELECT F.CODE FROM FLAG F WHERE F.FLAG_ID = MODIFICATION.UNCONFIRMEDFLAG_ID)  from MODIFICATION ";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" WHERE " + sqlWhere);
			}
			sqlStatement = sqlStatement.concat(" ORDER BY MODIFICATION.CODE");
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			// getFetchSize is only a capacity hint for the list; the list grows as rows are added.
			al = new ArrayList<Modification>(rs.getFetchSize());
			while (rs.next()) {
				long id = rs.getLong(1);
				modification = new Modification(id);
				modification.setCode(rs.getString(2));
				modification.setSystemUserID(rs.getLong(3));
		    	modification.setStockWithStandardSize(rs.getString(4).equals("Y"));
				modification.setLegacyModificationCode(rs.getString(5));
				modification.setTimestamp(rs.getTimestamp(6));
		    	modification.setUseInWebApplication(rs.getString(7).equals("Y"));
		    	modification.setExecutedBy(rs.getInt(8));
		    	modification.setDateInactive(rs.getDate(9));
				modification.setAllDescriptions(pdDescriptionObject.loadDescriptions(id));

				// Columns 10 to 15 come in id/code pairs. When an id is null its code column is
				// skipped with idx++ so the next pair is still read from the right place. For
				// example, a null repair type reads column 10, skips 11, and reads the COG id from
				// column 12.
				int idx = 10;
				id = rs.getLong(idx++);
				if (rs.wasNull()) {
					modification.setRepairType(null);
					idx++;
				} else {
					modification.setRepairType(new RepairType(id));
					modification.getRepairType().setCode(rs.getString(idx++));
				}
				id = rs.getLong(idx++);
				if (rs.wasNull()) {
					modification.setRepairTypeCOG(null);
					idx++;
				} else {
					modification.setRepairTypeCOG(new RepairType(id));
					modification.getRepairTypeCOG().setCode(rs.getString(idx++));
				}
				id = rs.getLong(idx++);
				if (rs.wasNull()) {
					modification.setUnconfirmedFlag(null);
					idx++;
				} else {
					modification.setUnconfirmedFlag(new Flag(id));
					modification.getUnconfirmedFlag().setCode(rs.getString(idx++));
				}
				al.add(modification);
			}
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Finds modifications whose repair type or COG repair type equals repairTypeID, taking the
	 * modification group's value wherever the modification's own column is null (nvl).
	 * Descriptions come from the current session language, which is bound into the first two
	 * placeholders; the repair type id is bound into the last two.
	 */
	@Override
	public ArrayList getModificationsByRepairType(long repairTypeID) throws
			ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		Modification modification = new Modification();
		long languageID = getSession().getCurrentLanguage().getID();
		try {
			String sqlStatement = "select m.modification_id,        m.code, "
					+ PersistenceDelegate.getCFsDescriptionSubSelect("m.modification_id", "modification", "?")
					+ ", "
					+ "       mg.modificationgroup_id, "
					+ "       mg.code, "
					+ PersistenceDelegate.getCFsDescriptionSubSelect("mg.modificationgroup_id", "modificationgroup", "?")
					+ ", "
					+ "       nvl(m.repairtype_id, mg.repairtype_id), "
					+ "       nvl(m.repairtypecog_id, mg.repairtypecog_id) "
					+ "  from modification m "
					+ "  left outer join modificationspergroup mpg on mpg.modification_id = m.modification_id "
					+ "  left outer join modificationgroup mg on mpg.modificationgroup_id = mg.modificationgroup_id "
					+ " where (nvl(m.repairtype_id, mg.repairtype_id) = ? "
					+ "       or nvl(m.repairtypecog_id, mg.repairtypecog_id) = ?) ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, languageID);
			stmt.setLong(idx++, repairTypeID);
			stmt.setLong(idx++, repairTypeID);
			rs = stmt.executeQuery();
			al = new ArrayList<Modification>(rs.getFetchSize());
			while (rs.next()) {
				idx = 1;
				modification = new Modification(rs.getLong(idx++));
				modification.setCode(rs.getString(idx++));
				modification.addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++)));
				RepairType rt = new RepairType(rs.getLong(idx++));
				rt.setCode(rs.getString(idx++));
				rt.addDescription(new DescriptionObject('U', getSession().getCurrentLanguage(), rs.getString(idx++)));
				modification.setRepairType(rt);
				// The last two columns are the resolved repair type and COG ids. Each flag is set
				// to whether the matching column equals repairTypeID.
				modification.setStockWithStandardSize(rs.getLong(idx++) == repairTypeID);
				modification.setUseInWebApplication(rs.getLong(idx++) == repairTypeID);
				al.add(modification);
			}
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Looks up the modification group linked to a product at a given sequence number. If no row
	 * matches, it returns an empty ModificationGroup instead of null. A null repair type column
	 * still yields a RepairType, with id 0, because getLong returns 0 for NULL.
	 */
	@Override
	public ModificationGroup getGroupByProductAndSeq(long prodID, short seq) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ModificationGroup modificationGroup = new ModificationGroup();
		try {
			try {
				String sqlStatement =
						"select mg.modificationGroup_id,"
						+ "        mg.repairtype_id,"
						+ "        mg.repairtypecog_id "
						+ "  from productmodificationgroup pmg, modificationgroup mg "
						+ " where mg.modificationgroup_id = pmg.modificationgroup_id "
						+ "   and pmg.sequencenumber = ? "
						+ "   and pmg.product_id = ? ";
				stmt = con.prepareStatement(sqlStatement);
				int idx = 1;
				// The placeholders are sequence number first, then product, matching their order
				// in the where clause.
				stmt.setInt(idx++, seq);
				stmt.setLong(idx++, prodID);
				rs = stmt.executeQuery();
				if (rs.next()) {
					idx = 1;
					modificationGroup = new ModificationGroup(rs.getLong(idx++));
					modificationGroup.setRepairType(new RepairType(rs.getLong(idx++)));
					modificationGroup.setRepairTypeCOG(new RepairType(rs.getLong(idx++)));
				}
				return modificationGroup;
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				return null;
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Collects the distinct modifications of every modification group linked to the product and
	 * fully loads each one through loadInfo, one query per modification. On failure the list built
	 * so far, or null, is returned.
	 */
	@Override
	public ArrayList getModificationsOfProduct(long productID) throws
			ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "select distinct m.modification_id from modification m, modificationspergroup mg where mg.modification_id = m.modification_id and mg.modificationgroup_id in( select a.modificationgroup_id from product p, productmodificationgroup a where p.product_id = ? and p.product_id = a.product_id) ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,productID);
			rs = stmt.executeQuery();
			al = new ArrayList<Modification>(rs.getFetchSize());
			while (rs.next()) {
				Modification m = new Modification(rs.getLong(1));
				loadInfo(m);
				al.add(m);
			}
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public String getDBColumnByProperty(String property) {
		throw new IllegalArgumentException("Wrong property : " + property);
    }

	/**
	 * Like the single-argument overload, but limited to the group whose code equals
	 * modificationGroup.
	 */
	@Override
	public ArrayList getModificationsOfProduct(long productID, String modificationGroup) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "select distinct d.modification_id from productmodificationgroup a,modificationgroup b, modificationspergroup c, modification d where a.product_id = ? and b.code = ? and a.modificationgroup_id = b.modificationgroup_id and b.modificationgroup_id = c.modificationgroup_id and c.modification_id = d.modification_id ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,productID);
			stmt.setString(2,modificationGroup);
			rs = stmt.executeQuery();
			al = new ArrayList<Modification>(rs.getFetchSize());
			while (rs.next()) {
				Modification m = new Modification(rs.getLong(1));
				loadInfo(m);
				al.add(m);
			}
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Passes -1 as uniqueItemId, which the four-argument overload treats as "no unique item", so
	 * only group modifications are returned.
	 */
	public ArrayList getModificationsOfProduct(long productID, int productModificationSeqNr, boolean onlyWEB) throws ServerArchipelException {
		return getModificationsOfProduct(productID, productModificationSeqNr, onlyWEB, -1);
	}

	/**
	 * Returns the modifications of the product's group at the given sequence number, keeping only
	 * those whose dateinactive lies after the database's current time and, if onlyWEB is set, only
	 * those flagged for the web application. A uniqueItemId other than -1 adds the modifications
	 * recorded for that unique item at the same sequence that are not already in the group.
	 */
	@Override
	public ArrayList getModificationsOfProduct(long productID, int productModificationSeqNr, boolean onlyWEB, long uniqueItemId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement =
					"select distinct d.modification_id,c.sequencenumber "
					+ "from productmodificationgroup a,modificationgroup b, modificationspergroup c, modification d "
					+ "where a.product_id = ? and a.sequencenumber = ? and a.modificationgroup_id = b.modificationgroup_id and b.modificationgroup_id = c.modificationgroup_id and c.modification_id = d.modification_id ";
			if (onlyWEB) {
				sqlStatement += "and d.useinwebapplication = 'Y' ";
			}
			// The condition is appended after the optional web filter and before any union, so it
			// applies to the group half of the query; the union half carries its own copy.
			sqlStatement += "and sysdate < d.dateinactive ";
			if (uniqueItemId != -1) {
				// adaug toate modificarile facute pe uniqueitem
				sqlStatement += "union "
						+ "select uim.modification_id, 0 "
						+ "from uniqueitemmodification uim, modification m "
						+ "where uim.uniqueitem_id = ? "
						+ "and uim.sequencenumber = ? "
						+ "and m.modification_id=uim.modification_id "
						+ "and sysdate < m.dateinactive "
						+ "and uim.modification_id not in ( "
						+ "select distinct d.modification_id  "
						+ "from productmodificationgroup a,modificationgroup b, modificationspergroup c, modification d "
						+ "where a.product_id = ? and a.sequencenumber = ? and "
						+ "a.modificationgroup_id = b.modificationgroup_id and "
						+ "b.modificationgroup_id = c.modificationgroup_id and "
						+ "c.modification_id = d.modification_id )";
			}
			// Sorts by the second select column: the group's sequence number for group rows, and
			// the literal 0 for unique-item rows.
			sqlStatement += "order by 2";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			stmt.setInt(2, productModificationSeqNr);
			// Placeholders 3 to 6 exist only in the union text, so they are bound only when it was
			// appended. The product and sequence number are bound again for the not-in sub-select.
			if (uniqueItemId != -1) {
				stmt.setLong(3, uniqueItemId);
				stmt.setInt(4, productModificationSeqNr);
				stmt.setLong(5, productID);
				stmt.setInt(6, productModificationSeqNr);
			}
			rs = stmt.executeQuery();
			al = new ArrayList<Modification>(rs.getFetchSize());
			while (rs.next()) {
				Modification m = new Modification(rs.getLong(1));
				// A second column of 0 marks a row from the unique-item half of the union; those
				// modifications are flagged as moved from the group.
				if (rs.getLong(2) == 0) {
					m.setMovedFromGroup(true);
				} else {
					m.setMovedFromGroup(false);
				}
				loadInfo(m);
				al.add(m);
			}
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns true only when no uniqueitemmodification row references the modification. For
	 * example, a count of 3 gives false. If count(*) returns no row, an
	 * ExhaustedResultSetException is raised and handled; after any handled exception the method
	 * returns true.
	 */
	@Override
	public boolean canChangeStockWithStandardSizeFlag(long modificationID, boolean stockWithStandardSize)
                        throws ServerArchipelException
    {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = true;
		try {
			stmt = conn.prepareStatement(
					"select count(*) from uniqueitemmodification where modification_id =?");
			stmt.setLong(1, modificationID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				if ((rs.getInt(1) == 0)) {
					return true;
				} else {
					return false;
				}
			} else {
			  throw new ExhaustedResultSetException( getResourceBundle().getString("No_data_found") );
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return result;
		} finally {
			DbUtils.close(rs, stmt);
		}
    }

	/**
	 * Links a product to a modification group at a sequence number, stamping the row with the
	 * session user and the current time. Errors are passed to the handler and not rethrown here.
	 */
	@Override
	public void createProdModification(long productID, long modificationGroup_id, int sequence) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement =
					"insert into PRODUCTMODIFICATIONGROUP (PRODUCT_ID, MODIFICATIONGROUP_ID, SEQUENCENUMBER,  SYSTEMUSER_ID, TIMESTAMP )"
					+ " VALUES ( ?, ?, ?, ?, ? )";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, productID);
			stmt.setLong(2, modificationGroup_id);
			stmt.setInt(3, sequence);
			stmt.setLong(4, getSysUserID());
			stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * True when the link row between the group and the modification exists. Any error returns
	 * false after it is handled.
	 */
	@Override
	public boolean existsModificationCodeInModificationGroup(long modificationGroupId, long modificationId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "select 1 from MODIFICATIONSPERGROUP where MODIFICATIONGROUP_ID = ? and MODIFICATION_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,modificationGroupId);
			stmt.setLong(2,modificationId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Fills in the repair type, COG repair type and unconfirmed flag of each given modification.
	 * Values set on the modification itself take priority; values from its groups fill only what
	 * is still null. The input list is sorted in place by id and the same list is returned.
	 */
	@Override
	public ArrayList getModificationFlag(ArrayList modifications) throws
			ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		Modification m = null;
		// the list is returned sorted by ID
		for (int i = 0; i < modifications.size() - 1; i++) {
			for (int j = i + 1; j < modifications.size(); j++) {
				if ( ( (Modification) modifications.get(i)).getID() >
					( (Modification) modifications.get(j)).getID()) {
					m = (Modification) modifications.get(i);
					modifications.set(i, modifications.get(j));
					modifications.set(j, m);
				}
			}
		}

		// Builds the IN list text by hand and then swaps the final comma for the closing bracket.
		// For ids 3 and 7, " ( 3,7," becomes " ( 3,7 ) ". The ids and the language id are placed
		// directly into the SQL text, so nothing is bound later.
		Iterator it = modifications.iterator();
		String modifIDs = " ( ";
		StringBuilder result = new StringBuilder( modifIDs );
		while (it.hasNext()) {
			Modification mm = (Modification) it.next();
			ABSUtil.concatenateStringsToStringBuilder( result,
			                                           new String[] {
					String.valueOf( mm.getID() ), ","} );
		}
		modifIDs = result.toString();
		modifIDs = modifIDs.substring(0, modifIDs.length() - 1).concat(" ) ");

		try {
			// The first column tags the source. Rows tagged 1 read the modification's own columns
			// and leave column 3 blank; rows tagged 2 read each linked group's columns and put the
			// modification's description in column 3. Both halves join FLAG for the code, priority
			// and description of the unconfirmed flag.
			String sqlStatement = " SELECT 1, M.MODIFICATION_ID, ' ',"
				+ "       M.REPAIRTYPE_ID,"
				+ "       M.REPAIRTYPECOG_ID,"
				+ "       M.UNCONFIRMEDFLAG_ID, F.CODE, F.PRIORITY, "
				+ PersistenceDelegate.getCFsDescriptionSubSelect("F.FLAG_ID", "FLAG", String.valueOf(getSession().getCurrentLanguage().getID()))
				+ "  FROM MODIFICATION "
				+ "\t\t\t\tM LEFT OUTER JOIN FLAG F ON M.UNCONFIRMEDFLAG_ID = F.FLAG_ID "
				+ "  WHERE M.MODIFICATION_ID IN " + modifIDs
				+ " UNION "
				+ " SELECT 2, M.MODIFICATION_ID, "
				+ PersistenceDelegate.getCFsDescriptionSubSelect("M.MODIFICATION_ID", "MODIFICATION", String.valueOf(getSession().getCurrentLanguage().getID()))
				+ ", "
				+ "       MG.REPAIRTYPE_ID, "
				+ "       MG.REPAIRTYPECOG_ID, "
				+ "       MG.UNCONFIRMEDFLAG_ID, F.CODE, F.PRIORITY, "
				+ PersistenceDelegate.getCFsDescriptionSubSelect("F.FLAG_ID", "FLAG", String.valueOf(getSession().getCurrentLanguage().getID()))
				+ "  FROM MODIFICATION          M, "
				+ "       MODIFICATIONGROUP     MG LEFT OUTER JOIN FLAG F ON MG.UNCONFIRMEDFLAG_ID = F.FLAG_ID, "
				+ "       MODIFICATIONSPERGROUP MPG "
				+ " WHERE M.MODIFICATION_ID = MPG.MODIFICATION_ID "
				+ "   AND MPG.MODIFICATIONGROUP_ID = MG.MODIFICATIONGROUP_ID "
				+ "   AND M.MODIFICATION_ID IN  " + modifIDs;
			// Ordering by tag first puts every row from the modification itself ahead of any row
			// from a group, which the priority rule in the loop relies on.
			sqlStatement = sqlStatement.concat(" ORDER BY 1, 2");
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			// Results are matched to modifications by the modification ID in column 2.
			while (rs.next()) {
				int i = 4;
				// Each row, direct or group, lands on the modification with the same ID.
				long modID = rs.getLong(2);
				Modification mm = null;
				for (Object o : modifications) {
					if (mm == null && ((Modification) o).getID() == modID) mm = (Modification) o;
				}
				// A tag-1 row always overwrites. A tag-2 row writes a field only while it is still
				// null, so the first group row in id order fills any gap and later groups add
				// nothing to that field.
				int row = rs.getInt(1);
				long id = rs.getLong(i++);
				if ( (row == 1) || (mm.getRepairType() == null)) {
					if (rs.wasNull()) {
						mm.setRepairType(null);
					} else {
						mm.setRepairType(new RepairType(id));
					}
				}
				id = rs.getLong(i++);
				if ( (row == 1) || (mm.getRepairTypeCOG() == null)) {
					if (rs.wasNull()) {
						mm.setRepairTypeCOG(null);
					} else {
						mm.setRepairTypeCOG(new RepairType(id));
					}
				}
				id = rs.getLong(i++);
				if ( (row == 1) || (mm.getUnconfirmedFlag() == null)) {
					if (rs.wasNull()) {
						mm.setUnconfirmedFlag(null);
					} else {
						mm.setUnconfirmedFlag(new Flag(id));
						mm.getUnconfirmedFlag().setCode(rs.getString(i++));
						mm.getUnconfirmedFlag().setPriority(rs.getShort(i++));
						mm.getUnconfirmedFlag().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(i++)));
						// Only rows tagged 2 carry a modification description in column 3, so only
						// they add one.
						if (rs.getInt(1) == 2)
							mm.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(3)));
					}
				}
			}
			return modifications;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return modifications;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * For each given modification, resolves one repair type and its default time. When cog is
	 * false it uses the ordinary repair type, otherwise the COG repair type. The modification's
	 * own value is used when present; otherwise the first non-null group value by group sequence
	 * is taken. The result is the list of distinct repair types, each carrying in defaultFor how
	 * many modifications resolved to it.
	 */
	@Override
	public ArrayList getModificationRepair(ArrayList modifications , boolean cog)
	        throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		Iterator it = modifications.iterator();
		String modifIDs = " ( ";
		StringBuilder result = new StringBuilder( modifIDs );
		while ( it.hasNext() ) {
			Modification mm = ( Modification ) it.next();
			ABSUtil.concatenateStringsToStringBuilder( result,
			                                           new String[] {
					String.valueOf( mm.getID() ), "," } );
		}
		modifIDs = result.toString();
		modifIDs = modifIDs.substring( 0, modifIDs.length() - 1 ).
				concat( " ) " );
		try {
			// nvl(..., -1) lets the case expression tell a missing direct value apart from a
			// present one. FIRST_VALUE together with distinct reduces the group alternatives to a
			// single scalar for the sub-select.
			String sqlStatement = "SELECT "
			+ "       case nvl("
			+ ( !cog ? "  M.REPAIRTYPE_ID" : " M.REPAIRTYPECOG_ID" )
			+ ", -1) \n"
			+ "         when -1 then\n"
			+ "          (SELECT distinct FIRST_VALUE( "
			+ ( !cog ? "  MG.REPAIRTYPE_ID" : " MG.REPAIRTYPECOG_ID" )
			+ " )"
			+ "OVER(ORDER BY MPG.SEQUENCENUMBER asc, m.modification_id ASC )\n"
			+ "           \n"
			+ "             FROM MODIFICATIONGROUP MG, MODIFICATIONSPERGROUP MPG\n"
			+ "            where M.MODIFICATION_ID = MPG.MODIFICATION_ID\n"
			+ "              and MPG.MODIFICATIONGROUP_ID = MG.MODIFICATIONGROUP_ID\n"
			+ "              and"
			+ ( !cog ? "  MG.REPAIRTYPE_ID" : " MG.REPAIRTYPECOG_ID" )
			+ " is not null \n"
			+ ")\n"
			+ "         else\n"
			+ ( !cog ? "  M.REPAIRTYPE_ID" : " M.REPAIRTYPECOG_ID" )
			+ "       end "
			+ " ,case nvl( "
			+ ( !cog ? "  M.REPAIRTYPE_ID" : " M.REPAIRTYPECOG_ID" )
			+ ", -1)\n"
			+ "         when -1 then\n"
			+ "          (SELECT distinct FIRST_VALUE(r.defaulttime) OVER(ORDER BY MPG.SEQUENCENUMBER asc, "
			+ ( !cog ? "  MG.REPAIRTYPE_ID" : " MG.REPAIRTYPECOG_ID" )
			+ " ASC \n"
			+ "          )\n"
			+ "             FROM MODIFICATIONGROUP MG, MODIFICATIONSPERGROUP MPG, REPAIRTYPE R\n"
			+ "            where M.MODIFICATION_ID = MPG.MODIFICATION_ID\n"
			+ "              and MPG.MODIFICATIONGROUP_ID = MG.MODIFICATIONGROUP_ID\n"
			+ "              and R.REPAIRTYPE_ID = "
			+ ( !cog ? "  MG.REPAIRTYPE_ID" : " MG.REPAIRTYPECOG_ID" )
			+ "\n"
			+ "              and "
			+ ( !cog ? "  MG.REPAIRTYPE_ID" : " MG.REPAIRTYPECOG_ID" )
			+ " is not null)\n"
			+ "         else\n"
			+ "          (SELECT R.DEFAULTTIME\n"
			+ "             FROM REPAIRTYPE R\n"
			+ "            WHERE R.REPAIRTYPE_ID = "
			+ ( !cog ? "  M.REPAIRTYPE_ID" : " M.REPAIRTYPECOG_ID" )
			+ " ) "
			+ "       end DEFAULTTIME "
			+ "  FROM MODIFICATION M \n"
			+ " WHERE M.MODIFICATION_ID IN " + modifIDs;
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			// contains and indexOf compare through RepairType.equals. For example, resolved ids 5,
			// 5 and 8 give two entries: 5 with defaultFor 2 and 8 with defaultFor 1.
			al = new ArrayList(3);
			while (rs.next()) {
				int i = 1;
				RepairType repair = null;
				long id = rs.getLong(i++);
				// When no repair type resolves, the default-time column is skipped and the row
				// adds nothing to the list.
				if (!rs.wasNull()) {
					repair = new RepairType(id);
					repair.setDefaultTime(rs.getInt(i++));
				} else i++;
				if ( repair != null ) {
				    repair.setDefaultFor(1);
					if ( !al.contains( repair ) )
						al.add( repair );
					else{
						RepairType rr = (RepairType)al.get( al.indexOf( repair ) );
						rr.setDefaultFor( rr.getDefaultFor() + 1 );
					}
				}
			}
			return al;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Reads dateinactive and applies the same date test as readDataIntoObject. A missing row or a
	 * handled error gives false.
	 */
	@Override
	public boolean isModificationActive(long id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		Date currentDate = new Date(System.currentTimeMillis());
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "SELECT dateinactive FROM modification WHERE modification_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			if (rs.next()) {
				if (ABSUtil.compareSQLDates(currentDate, rs.getDate(1)) == 1)
					return false;
				else
					return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns an id and description pair for every description row in the session's current
	 * language. On error the rows collected so far are returned.
	 */
	@Override
	public List<ModificationDTO> getAllModificatiosForRA() throws
			ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ModificationDTO> al = new ArrayList<>();
		try {
			stmt = con.prepareStatement(
			"select md.modification_id, md.description " +
			"  from modification_desc md " +
			" where md.language_id = ? ");
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			rs = stmt.executeQuery();
			while (rs.next()) {
				ModificationDTO modDTO = new ModificationDTO();
				modDTO.setId(rs.getLong(1));
				modDTO.setDescription(rs.getString(2));
				al.add(modDTO);
			}
			return al;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
}
