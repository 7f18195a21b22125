/*
 * Runs a paged, column-selectable customer query, optionally restricted to the members of one
 * customer cluster. getDynamicCollection takes the "customercluster" condition out of the
 * SelectionCriteria, lets PDCustomer render the rest as SQL, and joins in any view or alias that
 * SQL mentions. It then passes the statement to PersistenceDelegateHelper, handing over this
 * object as the IDynamicSqlHelper whose column callbacks describe the selectable columns.
 * Prototype scope gives each injection point its own instance and so its own helper state.
 */
package obvatia.dal.customer;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.IDynamicSqlHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.PersistenceDelegateHelper;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceClusterTablePDHelper implements IDynamicSqlHelper, MethodObject {

	private final PersistenceDelegateHelper persistenceDelegateHelper = new PersistenceDelegateHelper(this
			.getClass());

	public ArrayList getCollection(SelectionCriteria sc) {
		return null;
	}

	public ArrayList getDynamicCollection(SelectionCriteria sc, PDCustomer pdCustomer)
			throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			// parse the selection criteria.
			SelectionCriteria.ConditionObject co = sc.getConditionForField("customercluster");
			long filterForCluster = -1;
			boolean isCustomerCluster = false;
			if (co != null) {
				isCustomerCluster = true;
				filterForCluster = ((Long)co.value).longValue();
				sc.removeCondition(co);
			}

			String sqlTables = new String("  FROM CUSTOMER ");

			int index = 1;

			String whereClause = pdCustomer.getSQLWhere(sc);
			String sqlWhere = null;
			if (whereClause != null) {
				sqlWhere = " where ".concat(whereClause);
				// Each join is added only when the rendered filter names that alias, so a query
				// without such conditions reads CUSTOMER alone. The two CUSTOMERACTIVITIES aliases
				// are joined independently, so conditions on each apply to separate rows.
				if (whereClause.indexOf("V_CUSTOMERSPERBUSINESSUNIT.") != -1) {
					sqlTables = sqlTables.concat(", V_CUSTOMERSPERBUSINESSUNIT ");
					sqlWhere = sqlWhere
							.concat(" and V_CUSTOMERSPERBUSINESSUNIT.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ");
				}

				if (whereClause.indexOf("CUSTOMERACTIVITIESI.") != -1) {
					sqlTables = sqlTables.concat(", CUSTOMERACTIVITIES CUSTOMERACTIVITIESI ");
					sqlWhere = sqlWhere
							.concat(" and CUSTOMERACTIVITIESI.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ");
				}

				if (whereClause.indexOf("CUSTOMERACTIVITIESP.") != -1) {
					sqlTables = sqlTables.concat(", CUSTOMERACTIVITIES CUSTOMERACTIVITIESP ");
					sqlWhere = sqlWhere
							.concat(" and CUSTOMERACTIVITIESP.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID ");
				}
			}

			if (isCustomerCluster == true) {
				// With no rendered filter, sqlWhere is still null here and the subquery opens the
				// WHERE clause. Otherwise it is ANDed on.
				sqlWhere = (sqlWhere != null ? sqlWhere : "").concat(whereClause != null ? " AND " : " WHERE ");
				sqlWhere = sqlWhere.concat(" CUSTOMER.CUSTOMER_ID IN (SELECT CUSTOMER_ID FROM CUSTOMERSPERCLUSTER CPC WHERE CPC.CLUSTER_ID = ?) ");
			}

			// finally, assemble the sql statement
			if (sqlWhere == null) {
				// Ensures the statement always carries a WHERE clause, even with no conditions at
				// all.
				sqlWhere = " where 0=0 ";
			}
			String sqlStatement = new StringBuilder().append(sqlTables).append(sqlWhere).toString();
			// Flags for eight fixed column positions. Only 0, 2 and 5 are read below, the same
			// positions getDBColumnNameByIndex names.
			boolean[] columns = persistenceDelegateHelper.getVisibleColumns(sc, 8);

			//Setting the additional columns
			//Provide the startIndex, the column name, and for every property mentioned it will get it's own index in a matrix;
			//if there is a column already loaded then a duplicate column will be also recognized therefore the index is reset to the pointed column 
			persistenceDelegateHelper.setAdditionalColumnsByRowNumOverride(new Object[][] {
					{ 1, "CUSTOMER.NAME" },
					{ 3, "CUSTOMER.DATEINACTIVE" },
					{ 4, "CUSTOMER.SYSTEMUSER_ID" }, 
					{ 6, "CUSTOMER.ACTIVE" }}, this.getClass());
			
			//Dinamicaly anylize if extra columns need to be loaded
			boolean[] extraColumns = persistenceDelegateHelper.getVisibleAdditionalColumns(sc, this);
			
			// if the table should be ordered by a given column, then the
			// RowNum analytical function will not be applied and the identifying
			// column sql name should be provided 
			String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement,
					"CUSTOMER.CUSTOMER_ID", "CUSTOMER.CUSTOMER_ID", this);

			stmt = con.prepareStatement(sqlToExecute);
			// The cluster placeholder comes after every condition placeholder. For example, a name
			// filter plus customercluster 7 binds the name at 1 and 7 at 2; with no rendered
			// filter, index stays 1.
			if (whereClause != null) {
				persistenceDelegateHelper.doBindVariables(stmt, sc);
				index = sc.getNoConditions() + 1;
			}

			if (isCustomerCluster == true) {
				stmt.setLong(index, filterForCluster);
			}

			PersistenceDelegate.doBindRowLoadVariables(stmt, sc);

			rs = stmt.executeQuery();
			al = new ArrayList();

			// A count request returns a list holding only the row count as a Long, not Customer
			// objects.
			if (PersistenceDelegate.isCountSelect(sc) && rs.next()) {
				// finite set returned - returns the count
				al.add(Long.valueOf(rs.getLong(1)));
				return al;
			}

			while (rs.next()) {
				// Reads the ID first, then the enabled extra columns in the order name, date
				// inactive, system user, active, then the enabled fixed columns 0, 2 and 5. A
				// disabled flag consumes no column, so this order must match the select list that
				// is built.
				index = 1;
				
				Customer customer = new Customer(rs.getLong(index++));
				
				if (extraColumns[0]) {
					customer.setName(rs.getString(index++));	
				}	
				
				if (extraColumns[1]) {
					customer.setDateInactive(rs.getDate(index++));	
				}	
				
				if (extraColumns[2]) {
					customer.setSystemUserID(rs.getLong(index++));
				}
				
				if (extraColumns[3]) {
					// Only the exact string "Y" marks the customer active. NULL or any other value
					// sets it inactive.
					customer.setActive("Y".equals(rs.getString(index++)) ? true : false );
				}

				if (columns[0]) {
					customer.setNumber(rs.getLong(index++));
				}
				if (columns[2]) {
					customer.setDateActive(rs.getDate(index++));
				}
				if (columns[5]) {
					customer.setTimestamp(rs.getTimestamp(index++));
				}

				if (!al.add(customer)) {
					break;
				}

			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public String getDBColumnNameByIndex(int index) {
		// Positions 1, 3, 4 and 6 get an empty string here; those are the positions named in the
		// additional-column table set during the query.
		switch (index) {
		case 0:
			return "CUSTOMER.CUSTOMERNUMBER";
		case 2:
			return "CUSTOMER.DATEACTIVE";
		case 5:
			return "CUSTOMER.TIMESTAMP";
		}
		return "";
	}

	@Override
	public String getDBColumnByProperty(String property) {
		return null;
	}

	@Override
	public Object[][] getAdditionalColumnsByRowNumOverride() {
		return persistenceDelegateHelper.getAdditionalColumnsByRowNumOverride();
	}

	@Override
	public int[][] getDuplicateColumnsByRowNumOverride() {
		return persistenceDelegateHelper.getDuplicateColumnsByRowNumOverride();
	}
}
