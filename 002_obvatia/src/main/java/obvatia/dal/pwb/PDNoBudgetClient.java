/*
 * Resets the budget flag of every client of a customer after its budget definition changes, using
 * two updates that share one timestamp. All clients of the customer are first set to 1. Then the
 * clients whose department, resolved by CLIENT_DEPARTMENT, is in the definition's no-budget list
 * are set to 0. The order matters, because the second update overrides the first for those
 * clients.
 */
package obvatia.dal.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Keeps the budget flag of clients (CLIENT.BUDGETCLIENT) in step with the budget definition of
 * their customer: clients of a department without budget are no budget clients (0), the other
 * clients of the customer are (1).
 */
@Repository
public class PDNoBudgetClient implements IPDNoBudgetClient {

	/** Department of a client: the room's department for residents, the distribution point's for private persons. */
	private static final String CLIENT_DEPARTMENT = "coalesce((select DR.DEPARTMENT_ID from CLIENTRESIDENT CR join DEPARTMENTROOM DR "
			+ "on DR.DEPARTMENTROOM_ID = CR.DEPARTMENTROOM_ID where CR.CLIENT_ID = C.CLIENT_ID), (select DP.DEPARTMENT_ID from CLIENTPRIVATEPERSON CPP "
			+ "join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = CPP.DISTRIBUTIONPOINT_ID where CPP.CLIENT_ID = C.CLIENT_ID))";

	@Override
	public void updateClientsAfterNewCustomerBudgetDefinition(CustomerBudgetDefinition definition) throws ServerArchipelException {
		// Without a definition or customer there is nothing to scope the updates to, so no row is
		// touched.
		if (definition == null || definition.getCustomer() == null) {
			return;
		}
		List<Long> noBudgetDepartments = new ArrayList<Long>();
		if (definition.getAllNoBudgetDepartments() != null) {
			// The list may hold department objects or plain numeric IDs; any other element is
			// skipped.
			for (Object department : definition.getAllNoBudgetDepartments()) {
				if (department instanceof PersistentObject) {
					noBudgetDepartments.add(((PersistentObject) department).getID());
				} else if (department instanceof Number) {
					noBudgetDepartments.add(((Number) department).longValue());
				}
			}
		}
		Timestamp now = new Timestamp(System.currentTimeMillis());
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("update CLIENT C set BUDGETCLIENT = 1, TIMESTAMP = ? where C.CUSTOMER_ID = ?");
			DbUtils.bind(stmt, now, definition.getCustomer().getID());
			stmt.executeUpdate();
			// Closed before the variable is reused, since the finally block only closes the second
			// statement.
			DbUtils.close(stmt);
			stmt = Transaction.getConnection().prepareStatement("update CLIENT C set BUDGETCLIENT = 0, TIMESTAMP = ? where C.CUSTOMER_ID = ? and "
					+ CLIENT_DEPARTMENT + " = ?");
			// An empty list leaves every client of the customer at 1. A client with neither a
			// resident room nor a distribution point gets a NULL department, matches no ID and
			// keeps 1.
			for (Long departmentID : noBudgetDepartments) {
				DbUtils.bind(stmt, now, definition.getCustomer().getID(), departmentID);
				stmt.executeUpdate();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
