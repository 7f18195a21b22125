/*
 * Maps QualityGrade objects to QUALITYGRADE rows and keeps their texts in QUALITYGRADE_DESC
 * through an injected description helper. initialize points that helper at the table after
 * construction. create and store write the row and then the descriptions, and fill loads the
 * descriptions of each row it reads. The lookups share one private select that binds plain strings
 * and orders by priority, then code. Taking the first element of a result therefore picks the
 * grade with the lowest priority number.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.QualityGrade;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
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
import java.util.ArrayList;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for quality grades (QUALITYGRADE, descriptions in QUALITYGRADE_DESC). A
 * lower priority number is a higher priority.
 */
@Repository
public class PDQualityGrade extends PersistenceDelegate<QualityGrade> implements IPDQualityGrade
{
	/**
	 * Here the user and timestamp are part of COLUMNS, eight columns in all. With the key, that
	 * gives the nine insert markers.
	 */
	private static final String COLUMNS = "CODE, PRIORITY, NEWGARMENT, DEFECTITEM, STOCKVALUATIONMETHOD, INTERNALVALUEPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * Row layout: key at 1, code through internal value percentage at 2 to 7, user at 8, timestamp
	 * at 9.
	 */
	private static final String SELECT = "select qg.QUALITYGRADE_ID, qg." + COLUMNS.replace(", ", ", qg.") + " from QUALITYGRADE qg ";

	/**
	 * Loads and stores the descriptions, keyed by grade id.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDQualityGrade(DescriptionObjectPDHelper pdDescriptionObject)
	{
		this.pdDescriptionObject = pdDescriptionObject;
		TABLENAME = "QUALITYGRADE";
		TABLENAME_ID = "QUALITYGRADE_ID";
		CREATE = "insert into QUALITYGRADE (QUALITYGRADE_ID, " + COLUMNS + ") values (" + getParams(9) + ")";
		// Splitting at "," keeps the following space, so "CODE, PRIORITY" becomes "CODE = ?,
		// PRIORITY". The final " = ?" completes the eighth marker, and the key is the ninth.
		STORE = "update QUALITYGRADE set " + COLUMNS.replace(",", " = ?,") + " = ? where QUALITYGRADE_ID = ?";
		LOAD = SELECT + "where qg.QUALITYGRADE_ID = ?";
		REMOVE = "delete from QUALITYGRADE where QUALITYGRADE_ID = ?";
	}

	/**
	 * Spring calls this after construction; it gives the helper the description table it works on.
	 */
	@PostConstruct
	public void initialize()
	{
		pdDescriptionObject.initialize("QUALITYGRADE_DESC");
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		// The key can be named as QUALITYGRADE_ID in any case, or as exactly "id". The other names
		// are matched ignoring case.
		if (property.equalsIgnoreCase("QUALITYGRADE_ID") || property.equals("id"))
			return "qg.QUALITYGRADE_ID";
		if (property.equalsIgnoreCase("code"))
			return "qg.CODE";
		if (property.equalsIgnoreCase("priority"))
			return "qg.PRIORITY";
		if (property.equalsIgnoreCase("newGarment"))
			return "qg.NEWGARMENT";
		if (property.equalsIgnoreCase("defectItem"))
			return "qg.DEFECTITEM";
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/** Binds the data columns from the given index on; returns the next index. */
	private int bind(PreparedStatement stmt, int index, QualityGrade qg, long sysUserID) throws SQLException
	{
		stmt.setString(index++, qg.getCode());
		stmt.setInt(index++, qg.getPriority());
		// Flags are stored as Y or N; fill reads anything other than Y as false.
		stmt.setString(index++, qg.isNewGarment() ? "Y" : "N");
		stmt.setString(index++, qg.isDefectItem() ? "Y" : "N");
		stmt.setInt(index++, qg.getStockValuationMethod());
		stmt.setDouble(index++, qg.getInternalValuePercentage());
		stmt.setLong(index++, sysUserID);
		// The row gets the time of this write, not the object's timestamp.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		return index;
	}

	/** Reads a row of the SELECT layout, descriptions included. */
	private void fill(ResultSet rs, QualityGrade qg) throws Exception
	{
		int index = 1;
		qg.setID(rs.getLong(index++));
		qg.setCode(rs.getString(index++));
		qg.setPriority(rs.getInt(index++));
		qg.setNewGarment("Y".equals(rs.getString(index++)));
		qg.setDefectItem("Y".equals(rs.getString(index++)));
		qg.setStockValuationMethod(rs.getInt(index++));
		qg.setInternalValuePercentage(rs.getDouble(index++));
		qg.setSystemUserID(rs.getLong(index++));
		qg.setTimestamp(rs.getTimestamp(index++));
		// Each row read costs a further description load, so a list of n grades makes n extra
		// calls to the helper.
		qg.setAllDescriptions(pdDescriptionObject.loadDescriptions(qg.getID()));
	}

	@Override
	public long create(PreparedStatement stmt, QualityGrade obj, long sysUserID) throws Exception
	{
		// This key comes from the SEQ_QUALITYGRADE sequence. Descriptions are written after the
		// row, under the new key; a failing insert throws before they are written.
		long id = getSequenceNextVal("SEQ_QUALITYGRADE");
		stmt.setLong(1, id);
		bind(stmt, 2, obj, sysUserID);
		stmt.execute();
		pdDescriptionObject.storeDescriptions(id, sysUserID, obj.getAllDescriptions());
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, QualityGrade obj, long sysUserID) throws Exception
	{
		int index = bind(stmt, 1, obj, sysUserID);
		stmt.setLong(index, obj.getID());
		// A missing row raises NO_DATA_FOUND before the descriptions are touched.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		pdDescriptionObject.storeDescriptions(obj.getID(), sysUserID, obj.getAllDescriptions());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, QualityGrade obj) throws Exception
	{
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try
		{
			rs = stmt.executeQuery();
			// A missing row raises NO_DATA_FOUND. Only the result set is closed; the caller owns
			// the statement.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			fill(rs, obj);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * Grades matching the criteria, highest priority (lowest number) first.
	 */
	@Override
	public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		// The filter is appended only when it is non-blank, and variables are bound only then.
		// Grades with equal priority are ordered by code.
		String sqlWhere = sc == null ? null : getSQLWhere(sc);
		boolean hasWhere = sqlWhere != null && sqlWhere.trim().length() > 0;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try
		{
			stmt = con.prepareStatement(SELECT + "where 0 = 0 " + (hasWhere ? " and " + sqlWhere : "") + " order by qg.PRIORITY, qg.CODE");
			if (hasWhere)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				QualityGrade qg = new QualityGrade();
				fill(rs, qg);
				list.add(qg);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** Grades of a select of the SELECT layout whose binds are Y/N flags. */
	private ArrayList<QualityGrade> select(String where, String... flags) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<QualityGrade> list = new ArrayList<QualityGrade>();
		try
		{
			stmt = con.prepareStatement(SELECT + where + " order by qg.PRIORITY, qg.CODE");
			// Binds the flags to markers 1 to n in order, so where must hold exactly that many
			// markers. An empty where with no flags reads every grade.
			for (int i = 0; i < flags.length; i++)
				stmt.setString(i + 1, flags[i]);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				QualityGrade qg = new QualityGrade();
				fill(rs, qg);
				list.add(qg);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	private static String yn(boolean b)
	{
		return b ? "Y" : "N";
	}

	/**
	 * All grades, for the route assistant's device data.
	 */
	@Override
	public ArrayList getAllGradesForRA() throws ServerArchipelException
	{
		// No filter and no binds: every grade, in priority order.
		return select("");
	}

	/**
	 * The id of the grade with the code, -1 when there is none.
	 */
	@Override
	public long getQualityGradeByCode(String qualityGradeCode) throws ServerArchipelException
	{
		// The code is bound through the flags parameter, which takes any string. If several grades
		// share the code, the one with the lowest priority number wins.
		ArrayList<QualityGrade> list = select("where qg.CODE = ?", qualityGradeCode);
		return list.isEmpty() ? -1 : list.get(0).getID();
	}

	/**
	 * The id of the highest-priority grade for a conversion into a new (or used) garment that is
	 * no defect grade, -1 when there is none.
	 */
	@Override
	public long getQualityGradeForConversion(boolean newGarment) throws ServerArchipelException
	{
		// Defect grades are excluded by the literal 'N'. The first element of the priority
		// ordering has the lowest priority number.
		ArrayList<QualityGrade> list = select("where qg.NEWGARMENT = ? and qg.DEFECTITEM = 'N'", yn(newGarment));
		return list.isEmpty() ? -1 : list.get(0).getID();
	}

	/**
	 * The highest-priority grade for new (or used) garments, defect grades or not; null when
	 * there is none.
	 */
	@Override
	public QualityGrade getQualityGradeForHighPriority(boolean gradeStateNew, boolean defectItem) throws ServerArchipelException
	{
		// Both flags are bound as Y or N; the first element has the lowest priority number.
		ArrayList<QualityGrade> list = select("where qg.NEWGARMENT = ? and qg.DEFECTITEM = ?", yn(gradeStateNew), yn(defectItem));
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * As the two-flag lookup; with anyStateIfNone, the highest-priority grade of the other garment
	 * state when the requested state has none.
	 */
	@Override
	public QualityGrade getQualityGradeForHighPriority(boolean gradeStateNew, boolean defectItem, boolean anyStateIfNone) throws ServerArchipelException
	{
		// The fallback flips only the garment state and keeps the defect flag. For example, if no
		// new grade matches but used grades of priority 2 and 5 do, the priority 2 grade is
		// returned. Without anyStateIfNone, the result is null.
		QualityGrade qg = getQualityGradeForHighPriority(gradeStateNew, defectItem);
		if (qg == null && anyStateIfNone)
			qg = getQualityGradeForHighPriority(!gradeStateNew, defectItem);
		return qg;
	}
}
