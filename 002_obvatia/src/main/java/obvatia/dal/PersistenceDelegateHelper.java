/*
 * Builds SQL text for column-selectable, sortable and paged queries from a SelectionCriteria, and
 * binds that criteria's filter values to a PreparedStatement. Column indexes and property names
 * become database expressions and aliases through an IDynamicSqlHelper, while per-class settings
 * (additional columns, duplicate columns, code length) live in the SessionCache keyed by
 * sourceClass. getSQLWhere writes the conditions with ? placeholders, and doBindVariables must
 * then walk the same conditions in the same order so each value lands on its placeholder. The two
 * prepare methods issue a count query when beginRow is 0, and otherwise may wrap the query in a
 * rownum window whose two placeholders the caller binds.
 */
package obvatia.dal;

import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import obvatia.util.SelectionCriteriaGroup;
import obvatia.util.SessionCache;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class PersistenceDelegateHelper {

	/**
	 * Key under which this helper reads codeLength, additionalColumnsByRowNum and
	 * duplicateColumnsByRowNum from the SessionCache, so helpers built with different classes keep
	 * separate settings.
	 */
	Class<?> sourceClass;

	/**
	 * Private, so every instance created outside this class carries a sourceClass for its
	 * session-cache keys.
	 */
	@SuppressWarnings("unused")
	private PersistenceDelegateHelper() {

	}

	public PersistenceDelegateHelper(Class<?> sourceClass) {
		this.sourceClass = sourceClass;
	}

	/**
	 * Same as the full overload with no special statement and no hint.
	 */
	public String prepareDynamicSql(obvatia.util.SelectionCriteria sc,
	                                String fromAndWhereClause, String fixedColumns, String primaryID,
	                                IDynamicSqlHelper dynamicSqlHelper) {
		return prepareDynamicSql(sc, fromAndWhereClause, fixedColumns,
				primaryID, dynamicSqlHelper, null);
	}

	/**
	 * Same as the full overload with no hint.
	 */
	public String prepareDynamicSql(obvatia.util.SelectionCriteria sc,
	                                String fromAndWhereClause, String fixedColumns, String primaryID,
	                                IDynamicSqlHelper dynamicSqlHelper, String sqlStr) {
		return prepareDynamicSql(sc, fromAndWhereClause, fixedColumns,
				primaryID, dynamicSqlHelper, sqlStr, null);
	}

	/**
	 * beginRow selects the shape: 0 gives a count of primaryID, -1 gives the whole ordered query,
	 * and any other value gives the query wrapped in a rownum window.
	 */
	public String prepareDynamicSql(obvatia.util.SelectionCriteria sc,
	                                String fromAndWhereClause, String fixedColumns, String primaryID,
	                                IDynamicSqlHelper dynamicSqlHelper, String sqlStr, String sqlHint) {

		long beginRow = sc.getBeginRow();
		ArrayList<Integer> visibleColumns = sc.getVisibleColumns();
		ArrayList<Integer> orderedColumns = sc.getOrderedColumns();
		if (visibleColumns != null) {
			// Sorting puts the select list in ascending column-index order, whatever order the
			// criteria held them in.
			Collections.sort(visibleColumns);
		}
		String sqlStatement = "";
		if (beginRow == 0) { // count query only
			sqlStatement = "SELECT " + (sqlHint == null ? "" : sqlHint)
					+ " count( " + primaryID + ") " + fromAndWhereClause;
		} else {

			if (sqlStr == null) {

				String neededColumnsTrue = getNeededColumnNames(visibleColumns, true, dynamicSqlHelper);

				//we will need to write in our query 'SELECT A, B, C ....' for which columns names depend
				//on selected columns in the problem.  SELECT columns() part of Query is made of fixed columns
				//(needs always) and variable columns.
				if (fixedColumns != null && fixedColumns.length() > 0
						&& neededColumnsTrue != null
						&& neededColumnsTrue.length() > 0) {
					// The separating comma is added only when both parts are non-empty, e.g. "ID"
					// and "T.NAME A20" give "ID, T.NAME A20", while an empty variable part leaves
					// "ID" alone.
					fixedColumns += ", ";
				}
				// The hint is inserted verbatim between SELECT and the column list, and
				// fromAndWhereClause is appended with no separator, so each must carry its own
				// spacing.
				sqlStatement = "SELECT " + (sqlHint == null ? "" : sqlHint)
						+ fixedColumns + neededColumnsTrue + fromAndWhereClause;
			} else { //for special query, we will do not compute above two steps
				// A caller-supplied statement replaces the generated select and is also never
				// given an ORDER BY below.
				sqlStatement = sqlStr;
			}

			if (sqlStr == null && orderedColumns != null
					&& orderedColumns.size() > 0) {
				String neededColumnsFalse = getNeededColumnNames(orderedColumns, false, dynamicSqlHelper);
				// Ordered indexes are signed and 1-based (see getNeededColumnNames); the clause
				// always ends with primaryID, so rows that tie on the chosen columns are still
				// ordered by it, and the column list is dropped when it is empty or begins with
				// "0".
				sqlStatement += " ORDER BY "
						+ ((neededColumnsFalse.length() > 0) && !neededColumnsFalse.startsWith("0") ? neededColumnsFalse
						+ ", " : "") + primaryID;
			}
			if (beginRow == -1) {

				// Nothing should be done, the SQL Statement should stay as it
				// is (one big block).

			} else { // need to concat the rownums

				// rownum is assigned as rows leave the inner ordered query, so the upper bound is
				// applied there and the lower bound filters the materialised rnum one level out.
				// Both placeholders come after every filter placeholder, so e.g. rows 21 to 40 are
				// bound as 40 then 21 at the positions following the filter values.
				sqlStatement = "select *  "
						+ " from (select dynamicsql.*, rownum rnum "
						+ " from ( "
						+ sqlStatement
						+ " ) dynamicsql "
						+ " where rownum <= ? ) "
						+ " where rnum >= ? ";

			}
		}
		return sqlStatement;
	}

	/**
	 * Like prepareDynamicSql, but the ORDER BY part is built from the aliases
	 * of the selected columns.
	 *
	 * @param sc
	 * @param fromAndWhereClause
	 * @param fixedColumns
	 * @param primaryID
	 * @param sqlStr
	 * @param sqlHint
	 * @param maxCol
	 * @param dynamicSqlHelper
	 */
	public String prepareDynamicSqlWithOrderByAliases(obvatia.util.SelectionCriteria sc,
	                                                  String fromAndWhereClause, String fixedColumns, String primaryID,
	                                                  String sqlStr, String sqlHint, int maxCol, IDynamicSqlHelper dynamicSqlHelper) {

		// visibleColumns must not be null unless beginRow is 0, since the non-count path iterates
		// it without a check.
		long beginRow = sc.getBeginRow();
		ArrayList<Integer> visibleColumns = sc.getVisibleColumns();
		ArrayList<java.lang.Integer> orderedColumns = sc.getOrderedColumns();
		if (visibleColumns != null) {
			Collections.sort(visibleColumns);
		}
		String sqlStatement = "";

		if (beginRow == 0) { // count query only
			sqlStatement = "SELECT " + (sqlHint == null ? "" : sqlHint)
					+ " count( " + primaryID + ") " + fromAndWhereClause;
		} else {
			// basic SQL Statement  (select <fixedPart>, <dynColPart> from <table with filter constrained>
			ArrayList<String> columnsAndAliases = getNeededColumnNamesAndAliases(visibleColumns, true, dynamicSqlHelper);
			// Second entry holds one alias per visible column that has a database name, in the
			// form "A<index>0", comma-separated.
			String neededAliasesTrue = columnsAndAliases.get(1);
			String[] neededAliases = neededAliasesTrue.split(",");

			//assign correct alias for visibleColumns
			String[] allColumnsAliases = new String[maxCol];
			// Blank slots mark columns that are not visible or have no database name; maxCol must
			// exceed every visible index or the assignment below goes out of range.
			for (int k = 0; k < maxCol; k++)
				allColumnsAliases[k] = "";

			// Walks visibleColumns in the same sorted order and with the same non-empty name test
			// as getNeededColumnNamesAndAliases, so neededAliasesIndex advances in step with the
			// alias list; e.g. visible [1,4], both mapped, aliases "A10,A40" fill slots 1 and 4.
			for (int k = 0, neededAliasesIndex = 0; k < visibleColumns.size(); k++) {
				String columnName = dynamicSqlHelper.getDBColumnNameByIndex(Integer.parseInt(visibleColumns.get(k).toString()));
				if (columnName != null && !columnName.isEmpty())
					//for each dynamic column, we can have multiple DBColumnsNames and respective sequential aliases
					allColumnsAliases[Integer.parseInt(visibleColumns.get(k).toString())] = neededAliases[neededAliasesIndex++]; //if no db column exist for given index , then no alias exists
			}

			//need to have defined allColumnsAliases
			if (sqlStr == null) {
				String neededColumnsTrue = columnsAndAliases.get(0);
				//we will need to write in our query 'SELECT A, B, C ....' for which columns names depend
				//on selected columns in the problem.  SELECT columns() part of Query is made of fixed columns
				//(needs always) and variable columns.
				if (fixedColumns != null && fixedColumns.length() > 0
						&& neededColumnsTrue != null
						&& neededColumnsTrue.length() > 0) {
					fixedColumns += ", ";
				}
				sqlStatement = "SELECT " + (sqlHint == null ? "" : sqlHint)
						+ fixedColumns + neededColumnsTrue + fromAndWhereClause;
			} else { //for special query, we will do not compute above two steps
				sqlStatement = sqlStr;
			}

			if (sqlStr == null && orderedColumns != null
					&& orderedColumns.size() > 0) {
				String neededColumnsFalse = "";

				//iterate over orderedColumns and replace proper aliases
				StringBuilder nCF = new StringBuilder("");
				for (int k = 0; k < orderedColumns.size(); k++) {
					int orderedColumnsIndex = Integer.parseInt(orderedColumns.get(k).toString());
					//if it is descending order minus sign is used and we care only about number
					int allColumnsAliasesIndex = Math.abs(orderedColumnsIndex) - 1;
					//consider ordered columns that are just in visible index set
					if (allColumnsAliases[allColumnsAliasesIndex] != null && !allColumnsAliases[allColumnsAliasesIndex].isEmpty()) {
						// An ordered entry is used only if its column has an alias, so sorting on
						// a hidden column is ignored; e.g. entry -5 reads slot 4 and yields "A40
						// DESC".
						nCF.append((nCF.length() == 0 ? "" : ",")).append(allColumnsAliases[allColumnsAliasesIndex]).append(((orderedColumnsIndex < 0 ? " DESC" : "")));
					}
				}
				neededColumnsFalse = nCF.toString();

				// The ORDER BY names select-list aliases instead of repeating the column
				// expressions, and still ends with primaryID.
				sqlStatement += " ORDER BY "
						+ ((neededColumnsFalse.length() > 0) && !neededColumnsFalse.startsWith("0") ? neededColumnsFalse
						+ ", " : "") + primaryID;
			}
			if (beginRow == -1) {

				// Nothing should be done, the SQL Statement should stay as it
				// is (one big block).

			} else { // need to concat the rownums

				// Same rownum window as in prepareDynamicSql, with the upper bound bound before
				// the lower one.
				sqlStatement = "select *  "
						+ " from (select dynamicsql.*, rownum rnum "
						+ " from ( "
						+ sqlStatement
						+ " ) dynamicsql "
						+ " where rownum <= ? ) "
						+ " where rnum >= ? ";
			}
		}

		return sqlStatement;
	}

	/**
	 * With forSelect the indexes are 0-based select positions and each column gets aliases;
	 * otherwise they are 1-based sort positions whose negative sign means descending. Indexes
	 * whose database name is null or empty are skipped.
	 */
	public String getNeededColumnNames(ArrayList<java.lang.Integer> visibleColumns,
	                                   boolean forSelect, IDynamicSqlHelper dynamicSqlHelper) {
		Iterator<java.lang.Integer> it = visibleColumns.iterator();
		String columnName;
		StringBuilder neededColumnNames = new StringBuilder("");

		// Each additional row lists column indexes followed by a column expression as its last
		// element; the expression is selected with alias "B<row>" when any of those indexes is
		// visible.
		if (forSelect && dynamicSqlHelper.getAdditionalColumnsByRowNumOverride() != null) {
			for (int i = 0; i < dynamicSqlHelper.getAdditionalColumnsByRowNumOverride().length; i++) {
				columnName = (String) dynamicSqlHelper.getAdditionalColumnsByRowNumOverride()[i][dynamicSqlHelper
						.getAdditionalColumnsByRowNumOverride()[i].length - 1];
				boolean shouldBeAdded = false;
				for (int j = 0; !shouldBeAdded
						&& j < dynamicSqlHelper.getAdditionalColumnsByRowNumOverride()[i].length - 1; j++) {
					shouldBeAdded = visibleColumns
							.contains(dynamicSqlHelper.getAdditionalColumnsByRowNumOverride()[i][j]);
				}
				if (shouldBeAdded) {
					neededColumnNames.append(", ").append(
							injectAliasesOnColumnNames(columnName, "B" + i));
				}
			}
		}

		while (it.hasNext()) {
			int idx = (it.next()).intValue();

			boolean desc = !forSelect && (idx < 0);
			// e.g. order entry -3 becomes index 2 with desc true, while a select entry 3 stays 3.
			idx = Math.abs(idx) + (forSelect ? 0 : -1);

			columnName = dynamicSqlHelper.getDBColumnNameByIndex(idx);
			if (columnName != null && columnName.length() > 0) {
				neededColumnNames.append(", ");
				if (forSelect) {
					// A name holding several expressions joined by "&&" gets one alias per part,
					// e.g. "T.A&&T.B" at index 3 gives "T.A A30,T.B A31".
					neededColumnNames.append(injectAliasesOnColumnNames(
							columnName, "A" + idx));
				} else {
					// Here every part receives the same direction text, e.g. "T.A  DESC,T.B
					// DESC", or a trailing space when ascending.
					neededColumnNames.append(injectOnColumnNames(columnName,
							desc ? " DESC" : "", false));
				}
			}
		}

		// Every entry was prefixed with ", ", so dropping the first two characters removes the
		// leading separator.
		if (neededColumnNames != null && neededColumnNames.length() >= 2) {
			return neededColumnNames.substring(2);
		} else {
			return "";
		}
	}

	/**
	 * Same column text as getNeededColumnNames, returned with a second entry of aliases: only the
	 * first alias of each indexed column is listed, additional "B" columns add none, and in sort
	 * mode only the direction text is collected.
	 */
	protected ArrayList<String> getNeededColumnNamesAndAliases(ArrayList<java.lang.Integer> visibleColumns,
	                                                           boolean forSelect, IDynamicSqlHelper dynamicSqlHelper) {
		Iterator<java.lang.Integer> it = visibleColumns.iterator();
		String columnName;
		String neededColumnNames = "";
		String neededAliasesNames = "";

		if (forSelect && dynamicSqlHelper.getAdditionalColumnsByRowNumOverride() != null) {
			for (int i = 0; i < dynamicSqlHelper.getAdditionalColumnsByRowNumOverride().length; i++) {
				columnName = (String) dynamicSqlHelper.getAdditionalColumnsByRowNumOverride()[i][dynamicSqlHelper
						.getAdditionalColumnsByRowNumOverride()[i].length - 1];
				boolean shouldBeAdded = false;
				for (int j = 0; !shouldBeAdded
						&& j < dynamicSqlHelper.getAdditionalColumnsByRowNumOverride()[i].length - 1; j++) {
					shouldBeAdded = visibleColumns
							.contains(dynamicSqlHelper.getAdditionalColumnsByRowNumOverride()[i][j]);
				}
				if (shouldBeAdded) {
					neededColumnNames += ", "
							+ injectAliasesOnColumnNames(columnName, "B" + i);
				}
			}
		}

		while (it.hasNext()) {
			int idx = (it.next()).intValue();

			boolean desc = !forSelect && (idx < 0);
			idx = Math.abs(idx) + (forSelect ? 0 : -1);

			columnName = dynamicSqlHelper.getDBColumnNameByIndex(idx);
			if (columnName != null && columnName.length() > 0) {
				neededColumnNames += ", ";
				if (forSelect) {
					neededColumnNames += injectAliasesOnColumnNames(columnName, "A" + idx);
					//get aliases names from now resulting neededColumnNames (just inserted)
					neededAliasesNames += (neededAliasesNames.isEmpty() ? "" : ",") + "A" + idx + "0"; //alias of the first injected column
				} else {
					// In sort mode no alias exists, so only " DESC" or an empty string is recorded
					// per column.
					neededAliasesNames += (neededAliasesNames.isEmpty() ? "" : ",") + (desc ? " DESC" : "");
				}
			}
		}

		if (neededColumnNames != null && neededColumnNames.length() >= 2) {
			neededColumnNames = neededColumnNames.substring(2);
		} else {
			neededColumnNames = "";
		}
		ArrayList<String> result = new ArrayList<String>();
		result.add(neededColumnNames);
		result.add(neededAliasesNames);

		return result;
	}

	/**
	 * Returns the additional-column table stored for sourceClass, or null when none was set.
	 */
	public Object[][] getAdditionalColumnsByRowNumOverride() {
		Object[][] overrideValue = (Object[][]) SessionCache
				.getSessionVariable(this.sourceClass, "additionalColumnsByRowNum", null);
		return overrideValue;
	}

	/**
	 * Flags each additional-column row whose listed indexes include a visible column, after
	 * duplicate columns are dropped from the visible list; the helper's additional table must not
	 * be null here.
	 */
	public boolean[] getVisibleAdditionalColumns(obvatia.util.SelectionCriteria sc, IDynamicSqlHelper dynamicSqlHelper) {
		ArrayList<Integer> visible = sc.getVisibleColumns();
		removeDuplicateColumns(visible);
		boolean[] result = new boolean[dynamicSqlHelper
				.getAdditionalColumnsByRowNumOverride().length];
		for (int i = 0; i < dynamicSqlHelper.getAdditionalColumnsByRowNumOverride().length; i++) {
			for (int j = 0; j < dynamicSqlHelper
					.getAdditionalColumnsByRowNumOverride()[i].length - 1; j++) {
				Integer columnIndex = (Integer) dynamicSqlHelper
						.getAdditionalColumnsByRowNumOverride()[i][j];
				if (visible.contains(columnIndex)) {
					result[i] = true;
				}
			}
		}
		return result;
	}

	/**
	 * Each duplicate row starts with the column to keep; if it is visible, the other columns of
	 * that row are removed, e.g. row {2,7,9} turns visible [2,7,9,4] into [2,4]. Nothing happens
	 * when no table is stored.
	 */
	protected void removeDuplicateColumns(ArrayList<java.lang.Integer> visibleColumns) {
		if (getDuplicateColumnsByRowNumOverride() == null
				|| getDuplicateColumnsByRowNumOverride().length < 0) {
			return;
		}
		for (int i = 0; i < getDuplicateColumnsByRowNumOverride().length; i++) {
			Integer first = getDuplicateColumnsByRowNumOverride()[i][0];
			if (visibleColumns.contains(first)) {
				for (int j = 1; j < getDuplicateColumnsByRowNumOverride()[i].length; j++) {
					// Integer.valueOf selects remove(Object), so the matching value is removed
					// rather than the element at that position; only its first occurrence goes.
					visibleColumns.remove(Integer
							.valueOf(getDuplicateColumnsByRowNumOverride()[i][j]));
				}
			}
		}
	}

	/**
	 * Appends a running part number to the alias, giving distinct aliases for each "&&"-separated
	 * part.
	 */
	private String injectAliasesOnColumnNames(String names, String alias) {
		return injectOnColumnNames(names, alias, true);
	}

	/**
	 * Splits on "&&", writes each part followed by a space and the alias, optionally suffixed by
	 * the part number, and strips the leading comma, e.g. ("T.A&&T.B","A3",true) gives "T.A
	 * A30,T.B A31".
	 */
	private String injectOnColumnNames(String names, String alias,
	                                   boolean additionalAlias) {
		String[] parts = names.split("&&");
		String result = "";
		for (int i = 0; i < parts.length; i++) {
			result += "," + parts[i] + " " + alias
					+ (additionalAlias ? i : "");
		}
		return result.substring(1);
	}

	protected Session getSession() {
		return AppServer.getCurrentSession();
	}

	/**
	 * Stores under the class passed in, which this helper reads back only when it equals
	 * sourceClass.
	 */
	public void setAdditionalColumnsByRowNumOverride(Object[][] overrideValue,
	                                                 Class<?> sourceClass) {
		SessionCache.setSessionVariable(sourceClass,
				"additionalColumnsByRowNum", overrideValue);
	}


	/**
	 * Obtain Where Clause filter
	 *
	 * @param scGroup
	 * @param dynamicSqlHelper
	 */

	private String getSQLWhereForGroup(SelectionCriteriaGroup scGroup, IDynamicSqlHelper dynamicSqlHelper) {
		if (scGroup == null)
			return null;

		SelectionCriteria[] all = scGroup.getAllSelectionCriteria();
		if (all == null || all.length == 0) {
			return null;
		}

		StringBuilder result = new StringBuilder();
		boolean oneAdded = false;
		// Null members and members that produce no clause are skipped, and the group operator is
		// written only between clauses actually added, e.g. " ( a = ? ) OR ( b = ? ) ".
		for (int i = 0; i < all.length; i++) {
			SelectionCriteria sc = all[i];
			if (sc != null) {
				String sqlWhere = getSQLWhere(sc, dynamicSqlHelper);
				if (sqlWhere != null) {
					if (oneAdded) {
						result.append(getBooleanOperator(scGroup.getBooleanOperator()));
					}
					result.append(" ( ").append(sqlWhere).append(" ) ");
					oneAdded = true;

				}

			}
		}

		if (!oneAdded) {
			return null;
		}

		return result.toString();
	}

	/**
	 * Groups recurse through getSQLWhereForGroup; plain criteria return their conditions joined by
	 * each condition's own boolean operator, with a leading space, or null when there are none.
	 */
	public String getSQLWhere(SelectionCriteria sc, IDynamicSqlHelper dynamicSqlHelper) {
		if (sc == null)
			return null;

		if (sc instanceof SelectionCriteriaGroup) {
			return getSQLWhereForGroup((SelectionCriteriaGroup) sc, dynamicSqlHelper);
		}

		int noOfConditions = sc.getNoConditions();
		if (noOfConditions == 0)
			return null;
		String sqlWhere = " ";
		// prevSqlWhere holds the pending clause, which is written only once it is known not to
		// start a BETWEEN pair.
		String prevSqlWhere = getOneWhereClause(0, sc, dynamicSqlHelper);
		SelectionCriteria.ConditionObject prevCond = sc.getConditions().get(0);
		String nextSqlWhere = "";
		SelectionCriteria.ConditionObject nextCond = null;
		if (noOfConditions == 1) {
			return sqlWhere + prevSqlWhere;
		}
		// Each step either merges the pending ">=" with an AND-ed "<=" on the same field (compared
		// case-insensitively) into a BETWEEN, or flushes the pending clause and makes the current
		// one pending.
		for (int i = 1; i < noOfConditions; i++) {
			nextCond = sc.getConditions().get(i);
			nextSqlWhere = getBooleanOperator(sc.getBoolOperator(i)) + " "
					+ getOneWhereClause(i, sc, dynamicSqlHelper);

			// ">=" followed by "<=" on the same field, joined by AND
			if (prevCond != null
					&& prevCond.field.equalsIgnoreCase(nextCond.field)
					&& prevCond.relOperator == 4
					&& nextCond.relOperator == 5
					&& nextCond.boolOperator == 9) {

				// BETWEEN ( xx AND YY )
				//for code fields LeftPad is applied on the column, as in the single conditions
				String field = dynamicSqlHelper.getDBColumnByProperty(nextCond.field);
				if (nextCond.field.endsWith(".code") || nextCond.field.equals("code"))
					field = lpad(dynamicSqlHelper.getDBColumnByProperty(nextCond.field));
				// The merged clause keeps two placeholders in the original order, so binding
				// positions match the unmerged form; e.g. "a >= x", "AND a <= y", "AND b = z"
				// gives " A BETWEEN ? AND ?  AND B = ?". TRUNC columns get TRUNC around both
				// placeholders.
				sqlWhere += (i == 1 ? ""
						: " " + getBooleanOperator(sc.getBoolOperator(i - 1))
						+ " ")
						+ field
						+ " BETWEEN "
						+ (field.startsWith("TRUNC(") && field.endsWith(")") ?
						"TRUNC(?) AND TRUNC(?)" : "? AND ?");

				// Clearing prevCond stops the consumed "<=" from pairing again, and the empty
				// pending text makes the next step write nothing.
				prevCond = null;
				prevSqlWhere = "";
			} else {
				// After the first step the pending text already starts with its boolean operator.
				sqlWhere += " " + prevSqlWhere;

				prevCond = nextCond;
				prevSqlWhere = nextSqlWhere;
			}
		}
		// The last pending clause is flushed here unless it was consumed by a BETWEEN.
		if (prevCond != null) {
			sqlWhere += " " + prevSqlWhere;
		}

		return sqlWhere;
	}

	/**
	 * Codes 9 and 10 are the only boolean operators; any other value throws.
	 */
	protected String getBooleanOperator(int operator) {
		switch (operator) {
			case 9:
				return "AND";
			case 10:
				return "OR";
		}
		throw new IllegalArgumentException("Wrong boolean operator " + operator);
	}

	/**
	 * IN and NOT IN values must be an ArrayList, whose size sets the number of placeholders
	 * written.
	 */
	private String getOneWhereClause(int index, SelectionCriteria sc, IDynamicSqlHelper dynamicSqlHelper) {

		int relOperator = sc.getRelOperator(index);
		String fieldName = sc.getField(index);

		String propertyName = dynamicSqlHelper.getDBColumnByProperty(fieldName);

		//generate as many '?' for number of elements (IN / NOT IN)
		if (relOperator == 17 || relOperator == 18) {
			SelectionCriteria.ConditionObject co = sc.getConditions().get(index);
			ArrayList ar = (ArrayList) co.value;
			return getOneWhereClause(fieldName, propertyName, relOperator, "?",
					false, ar.size());
		}
		return getOneWhereClause(fieldName, propertyName, relOperator);
	}

	/**
	 * Writes a single "?" placeholder with no quoting.
	 */
	public String getOneWhereClause(String fieldName, String propertyName,
	                                int relOperator) {

		return getOneWhereClause(fieldName, propertyName, relOperator, "?",
				false);
	}

	protected String getOneWhereClause(String fieldName, String propertyName,
	                                   int relOperator, String value) {
		return getOneWhereClause(fieldName, propertyName, relOperator, value,
				false);
	}

	protected String getOneWhereClause(String fieldName, String propertyName,
	                                   int relOperator, String value, boolean buildValue) {
		return getOneWhereClause(fieldName, propertyName, relOperator, value,
				buildValue, 1);
	}

	/**
	 * Upper-cases both sides for codes 11, 12 and 16, left-pads code fields for the range
	 * comparisons, and emits either no value, a placeholder list or a single value.
	 */
	protected String getOneWhereClause(String fieldName, String propertyName,
	                                   int relOperator, String value, boolean buildValue,
	                                   int noOfItems) {

		String relationalOperator = getRelationalOperator(relOperator);

		// case-insensitive operators compare upper-cased values
		if (relOperator == 11) {
			propertyName = "UPPER(" + propertyName + ")";

			value = value.toUpperCase();
		}
		if (relOperator == 12) {
			propertyName = "UPPER(" + propertyName + ")";

			value = value.toUpperCase();
		}
		if (relOperator == 16) {
			propertyName = "UPPER(" + propertyName + ")";

			value = value.toUpperCase();
		}

		if ((fieldName.endsWith(".code") || fieldName.equals("code"))
				&& (relOperator == 3
				|| relOperator == 4
				|| relOperator == 6 || relOperator == 5)) {
			// Basically in the DB we are storing only '1000' where as the code
			// entered in the front end would be '0000001000'. Hence to compare
			// the id's, we will have to convert the data in the DB to match the
			// length of the code entered in the front end.

			propertyName = lpad(propertyName);
		}


		// IS NULL and IS NOT NULL take no value and therefore no bind variable.
		if (relOperator == 14
				|| relOperator == 13) {
			return propertyName + " " + relationalOperator;
		} else if (relOperator == 17
				|| relOperator == 18) {
			StringBuffer buf = new StringBuffer();
			buf.append(" (");
			for (int i = 0; i < noOfItems; i++) {
				buf.append(value);
				buf.append(",");
			}
			String sql = buf.toString();
			// The trailing comma is replaced by the closing bracket, e.g. three items give "
			// (?,?,?)".
			sql = sql.substring(0, sql.length() - 1) + ")";
			return propertyName + " " + relationalOperator + " " + sql;
		} else {
			// With buildValue the value becomes a quoted literal in the text instead of a
			// placeholder, with wildcards placed as getBinding would place them for codes 7, 8, 11
			// and 12.
			if (buildValue) {
				if (relOperator == 8
						|| relOperator == 11) { // Equals %
					value = "'" + value + "%'";
				} else if (relOperator == 7
						|| relOperator == 12) {
					value = "'%" + value + "%'";
				} else {
					value = "'" + value + "'";
				}
			}
		}

		return propertyName + " " + relationalOperator + " " + value;
	}

	/**
	 * Several codes share LIKE; they differ only in wildcard placement and upper-casing, applied
	 * in getBinding and getOneWhereClause. Unknown codes throw.
	 */
	public String getRelationalOperator(int index) {

		switch (index) {
			case 1:
				return "=";
			case 2:
				return "<>";
			case 3:
				return ">";
			case 4:
				return ">=";
			case 5:
				return "<=";
			case 6:
				return "<";
			case 7:
				return "LIKE";
			case 8:
				return "LIKE";
			case 11:
				return "LIKE";
			case 12:
				return "LIKE";

			case 13:
				return "IS NULL";
			case 14:
				return "IS NOT NULL";

			case 15:
				return "LIKE";
			case 16:
				return "LIKE";

			case 17:
				return "IN";
			case 18:
				return "NOT IN";

		}
		throw new IllegalArgumentException("Wrong relational operator " + index);
	}


	/**
	 * Pads the column expression with zeros to the session code length, e.g. "LEFTPAD(T.CODE, 10,
	 * '0') " with the default length.
	 */
	private String lpad(String value) {
		return "LEFTPAD(" + value + ", "
				+ String.valueOf(getCodeLength()) + ", '0') ";
	}

	/**
	 * Defaults to 10 when no code length is stored for sourceClass.
	 */
	protected int getCodeLength() {

		return (Integer) SessionCache.getSessionVariable(this.sourceClass, "codeLength", 10);
	}

	protected void setCodeLength(int codeLength) {

		SessionCache.setSessionVariable(this.sourceClass, "codeLength", codeLength);
	}

	/**
	 * Marks visible column indexes after duplicates are removed; every index must lie within 0 to
	 * maxCol-1.
	 */
	public boolean[] getVisibleColumns(obvatia.util.SelectionCriteria sc, int maxCol) {

		ArrayList<Integer> visible = sc.getVisibleColumns();
		removeDuplicateColumns(visible);

		boolean[] result = new boolean[maxCol];

		Iterator<java.lang.Integer> it = visible.iterator();
		while (it.hasNext()) {

			int idx = (it.next()).intValue();
			result[idx] = true;
		}

		return result;
	}

	/**
	 * Returns the duplicate-column table stored for sourceClass, or null when none was set.
	 */
	public int[][] getDuplicateColumnsByRowNumOverride() {
		int[][] overrideValue = (int[][]) SessionCache.getSessionVariable(
				this.sourceClass, "duplicateColumnsByRowNum", null);
		return overrideValue;
	}

	/**
	 * JDBC parameter positions are 1-based, so binding starts at 1.
	 */
	public void doBindVariables(PreparedStatement stmt,
	                            SelectionCriteria sc)
			throws SQLException {
		doBindVariables(1, stmt, sc);
	}

	private void doBindVariablesForGroup(int startBindingFrom,
	                                     PreparedStatement stmt,
	                                     SelectionCriteriaGroup scGroup)
			throws SQLException {
		if (scGroup == null)
			return;

		SelectionCriteria[] all = scGroup.getAllSelectionCriteria();
		if (all == null || all.length == 0) {
			return;
		}

		int start = startBindingFrom;
		for (int i = 0; i < all.length; i++) {
			SelectionCriteria sc = all[i];
			if (sc != null) {
				doBindVariables(start, stmt, sc);
				// Each member's placeholders follow the previous member's, in the same array order
				// and null-skipping as getSQLWhereForGroup.
				start += sc.getNoOfConditionsUsedToBindVariables();
			}
		}
	}

	public void doBindVariables(int startBindingFrom, PreparedStatement stmt,
	                            SelectionCriteria sc)
			throws SQLException {


		if (sc == null) {
			return;
		}

		if (sc instanceof SelectionCriteriaGroup) {
			doBindVariablesForGroup(startBindingFrom, stmt, (SelectionCriteriaGroup) sc);
			return;
		}

		int noOfConditions = sc.getNoConditions();
		if (noOfConditions == 0)
			return;

		// Condition i binds at i + startBindingFrom, and startBindingFrom absorbs the difference
		// between conditions and placeholders; e.g. from 1, "a = ?", "b IS NULL", "c IN (?,?)", "d
		// = ?" binds positions 1, 2, 3 and 4.
		for (int i = 0; i < noOfConditions; i++) {
			// IS NULL / IS NOT NULL have no bind variable
			if (sc.getRelOperator(i) == 13
					|| sc.getRelOperator(i) == 14) {
				// No placeholder was written for this condition, so later positions shift back by
				// one.
				startBindingFrom--;
			} else if (sc.getRelOperator(i) == 17
					|| sc.getRelOperator(i) == 18) {
				SelectionCriteria.ConditionObject co = sc.getConditions().get(i);
				ArrayList list = (ArrayList) co.value;
				for (int j = 0; j < list.size(); j++) {
					stmt.setObject(i + startBindingFrom + j, list.get(j));

				}
				// The list used size positions in place of one, so later positions shift forward
				// by size minus one.
				startBindingFrom = startBindingFrom + list.size() - 1;
			} else {
				stmt.setObject(i + startBindingFrom, getBinding(i, sc));
			}
		}
	}

	public Object getBinding(int index, SelectionCriteria sc) {

		Object value = sc.getValue(index);
		String fieldName = sc.getField(index);
		// Booleans are stored as "Y"/"N", and for uhfTagged the string form is then turned into 1
		// or 0.
		if (value instanceof Boolean) {
			boolean bValue = ((Boolean) value).booleanValue();
			value = bValue ? "Y" : "N";
		}
		if ("uhfTagged".equals(fieldName) && value instanceof String) {
			value = "Y".equals(((String) value)) ? 1 : 0;
		}

		// Range comparisons pad code values to match the LEFTPAD on the column; LIKE codes add
		// wildcards (7 contains, 8 and 11 prefix, 12 contains, 15 suffix), and 11, 12 and 16
		// upper-case the value.
		switch (sc.getRelOperator(index)) {
			case 3:
				return lpadForCode(fieldName, value);
			case 4:
				return lpadForCode(fieldName, value);
			case 5:
				return lpadForCode(fieldName, value);
			case 6:
				return lpadForCode(fieldName, value);
			case 7:
				return ("%" + value.toString() + "%");
			case 8:
				return (value.toString() + "%");

			case 15:
				return ("%" + value.toString());

			// IS NULL and IS NOT NULL values are never bound, since doBindVariables skips them.
			case 13:
				return "";
			case 14:
				return "";

			case 12:
				return ("%" + ABSUtil.getUpperValueSpecialCasing(value.toString()) + "%");

			case 11:
				return (ABSUtil.getUpperValueSpecialCasing(value.toString()) + "%");
			case 16:
				return (ABSUtil.getUpperValueSpecialCasing(value.toString()));

			// Equality, inequality and any other code bind the value unchanged.
			default:
				return value;
		}
	}

	/**
	 * Pads code values with zeros to the session code length, e.g. "1000" becomes "0000001000"
	 * with length 10; other fields pass through.
	 */
	protected Object lpadForCode(String fieldName, Object value) {
		if ((fieldName.endsWith(".code") || fieldName.equals("code"))) {
			return ABSUtil.LeftPad(value.toString(),
					getCodeLength(),
					'0');
		}
		return value;
	}

}
