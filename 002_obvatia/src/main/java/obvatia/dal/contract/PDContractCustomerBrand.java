/*
 * Reads and writes CONTRACTCUSTOMERBRAND rows, each linking one contract customer (keyed by
 * CONTRACTCUSTOMER_ID) to a contract brand, and answers existence questions about those links and
 * related product lists. The constructor gives PDPOChild the insert, update and delete SQL; create
 * and store later receive prepared statements and both go through createOrStore, whose bind order
 * must match the column order of getSQLInsert and getSQLUpdate. Each query method takes its
 * connection from Transaction and passes any caught failure to ExceptionHandlerServer.handle. Each
 * one closes its result set and statement in finally. The list queries fill customer number, name
 * and default business unit code from CUSTOMER_LINK and CUSTOMER subqueries.
 */
package obvatia.dal.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomerBrand;
import obvatia.bl.contract.ContractProductBrand;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistent Delegate for ContractCustomerBrand class
 */
@Repository
public final class PDContractCustomerBrand extends PDPOChild<ContractCustomerBrand> implements IPDContractCustomerBrand
{

	/**
	 * Builds all statement texts once when the repository is created, so the SQL is fixed for the
	 * life of the instance.
	 */
	public PDContractCustomerBrand()
	{
		// The three strings are passed by position as insert, update and delete text, each with
		// its own bind layout that createOrStore and the delete key depend on.
		super(PDContractCustomerBrand.getSQLInsert(), PDContractCustomerBrand.getSQLUpdate(), PDContractCustomerBrand
				.getSQLDelete());
		// LOAD is the inherited single-record query keyed by CONTRACTCUSTOMER_ID; load below
		// builds the same text again rather than reading this field.
		LOAD = PDContractCustomerBrand.getSQLSelectOneRecord();
	}

	/**
	 * Loads every link for one brand: parentID is a CONTRACTBRAND_ID, the same value getParentID
	 * returns, and each link row is joined to its CONTRACTCUSTOMER for customer and date columns.
	 */
	@Override
	public ArrayList<ContractCustomerBrand> loadAll(long parentID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList<ContractCustomerBrand> al = null;
		try
		{
			// Eleven columns in fixed order, read below by a running index, so adding or moving a
			// column here means moving the matching getter too. The business unit code is looked
			// up in CUSTOMER by CUSTOMER_LINK_ID, and each scalar subquery yields null when
			// nothing matches.
			String loadAll = new StringBuilder("select CCB.CONTRACTCUSTOMER_ID, ").append("       CCB.CONTRACTBRAND_ID, ")
			                                                                       .append("\t\t\t\tCC.CUSTOMER_LINK_ID, ")
			                                                                       .append("       (select C.CUSTOMERNUMBER ")
			                                                                       .append("          from CUSTOMER_LINK C ")
			                                                                       .append("         where C.CUSTOMER_LINK_ID = CC.CUSTOMER_LINK_ID), ")
			                                                                       .append("       (select C.NAME ")
			                                                                       .append("          from CUSTOMER_LINK C ")
			                                                                       .append("         where C.CUSTOMER_LINK_ID = CC.CUSTOMER_LINK_ID), ")
			                                                                       .append("       (select BU.CODE ")
			                                                                       .append("          from CUSTOMER C ")
			                                                                       .append("          join BUSINESSUNIT BU ")
			                                                                       .append("            on BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID ")
			                                                                       .append("         where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID), ")
			                                                                       .append("       CC.STARTDATE, ")
			                                                                       .append("       CC.ENDDATE, ")
			                                                                       .append("       CCB.SYSTEMUSER_ID, ")
			                                                                       .append("       CCB.TIMESTAMP, ")
			                                                                       .append("\t\t\t\tCC.CONTRACT_ID ")
			                                                                       .append("  from CONTRACTCUSTOMERBRAND CCB ")
			                                                                       .append("  join CONTRACTCUSTOMER CC ")
			                                                                       .append("    on CC.CONTRACTCUSTOMER_ID = CCB.CONTRACTCUSTOMER_ID ")
			                                                                       .append(" where CCB.CONTRACTBRAND_ID = ? ")
			                                                                       .toString();
			stmtLoadAll = con.prepareStatement(loadAll);
			stmtLoadAll.setLong(1, parentID);
			rs = stmtLoadAll.executeQuery();
			// The list is created only after the query runs; if handle returns instead of
			// throwing, the method returns null for a failure before this point, or the rows read
			// so far for a failure inside the loop.
			al = new ArrayList<ContractCustomerBrand>();
			while (rs.next())
			{
				// index restarts at 1 for every row: column 1 is the link key, 2 the brand, 3 the
				// customer link id, and so on up to 11, the contract id.
				int index = 1;
				ContractCustomerBrand contractcustomerbrand = new ContractCustomerBrand(rs.getLong(index++));
				contractcustomerbrand.setContractBrandID(rs.getLong(index++));
				// Only ID, number, name and default business unit code of the customer are filled;
				// a null CUSTOMERNUMBER reads as 0 through getLong.
				contractcustomerbrand.setCustomer(new Customer(rs.getLong(index++)));
				contractcustomerbrand.getCustomer().setNumber(rs.getLong(index++));
				contractcustomerbrand.getCustomer().setName(rs.getString(index++));
				// A new BusinessUnit is attached first so that getDefaultBU returns an object to
				// receive the code on the next line.
				contractcustomerbrand.getCustomer().setDefaultBU(new BusinessUnit());
				contractcustomerbrand.getCustomer().getDefaultBU().setCode(rs.getString(index++));
				contractcustomerbrand.setStartDateCustomerContract(rs.getDate(index++));
				contractcustomerbrand.setEndDateCustomerContract(rs.getDate(index++));
				contractcustomerbrand.setSystemUserID(rs.getLong(index++));
				contractcustomerbrand.setTimestamp(rs.getTimestamp(index++));
				contractcustomerbrand.setContract(new Contract(rs.getLong(index++)));
				al.add(contractcustomerbrand);
			}
		}
		catch (Exception e)
		{
			// Exception, not just SQLException, is caught, so runtime errors raised while mapping
			// rows go to the same handler.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmtLoadAll);
		}
		return al;
	}
	
	
	/**
	 * (non-Javadoc) 
	 * @see obvatia.dal.contract.IPDContractCustomerBrand#load(obvatia.bl.contract.ContractCustomerBrand)
	 */
	@Override
	public void load(ContractCustomerBrand contractcustomerbrand) throws ServerArchipelException
	{
		// Refreshes only brand, system user and timestamp on an object whose ID is already set;
		// customer, dates and contract are left untouched.
		int index = 1;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sqlStatement = PDContractCustomerBrand.getSQLSelectOneRecord();
			stmt = con.prepareStatement(sqlStatement);
			// The object's ID is bound as CONTRACTCUSTOMER_ID, the key used by every single-record
			// statement in this class.
			stmt.setLong(1, contractcustomerbrand.getID());
			index++;
			rs = stmt.executeQuery();
			// A missing row becomes an SQLException carrying NO_DATA_FOUND, so the handler treats
			// it like any other database failure.
			if (!rs.next())
			{
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Columns are read in the select order of getSQLSelectOneRecord: CONTRACTBRAND_ID,
			// SYSTEMUSER_ID, TIMESTAMP.
			index = 1;
			contractcustomerbrand.setContractBrandID(rs.getLong(index++));
			contractcustomerbrand.setSystemUserID(rs.getLong(index++));
			contractcustomerbrand.setTimestamp(rs.getTimestamp(index++));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Binds one link into a prepared insert or update and runs it; the statement must come from
	 * getSQLInsert when createOperation is true and from getSQLUpdate otherwise. Insert binds are
	 * ID, parentID, sysUserID, now; update binds are parentID, sysUserID, now, then ID for the
	 * where clause, so the key goes first or last depending on the flag.
	 */
	public long createOrStore(PreparedStatement stmt, long parentID, ContractCustomerBrand contractcustomerbrand, long sysUserID,
			boolean createOperation) throws SQLException
	{
		long id = 0;
		int index = 1, rows = 0;
		if (createOperation)
		{
			stmt.setLong(index++, contractcustomerbrand.getID());
		}
		stmt.setLong(index++, parentID);
		stmt.setLong(index++, sysUserID);
		// The timestamp comes from the server clock at bind time, not from the object, so
		// TIMESTAMP records the moment of this write.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		// 1 bind variable for PK
		if (!createOperation)
		{
			stmt.setLong(index++, contractcustomerbrand.getID());
		}
		// An update touching no row means the key was not found and is reported as NO_DATA_FOUND;
		// an insert's row count is not checked.
		rows = stmt.executeUpdate();
		// check if no update
		if (!createOperation && rows == 0)
		{
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return id;
	}

	
	/**
	 * (non-Javadoc) 
	 * @see obvatia.dal.contract.IPDContractCustomerBrand#create(java.sql.PreparedStatement, long, obvatia.bl.contract.ContractCustomerBrand, long)
	 */
	@Override
	public long create(PreparedStatement stmt, long parentID, ContractCustomerBrand contractcustomerbrand, long sysUserID) throws SQLException
	{
		// Insert path: the caller supplies the key through the object's ID, and parentID is stored
		// as CONTRACTBRAND_ID.
		return this.createOrStore(stmt, parentID, contractcustomerbrand, sysUserID, true);
	}

	
	/**
	 * (non-Javadoc) 
	 * @see obvatia.dal.contract.IPDContractCustomerBrand#store(java.sql.PreparedStatement, long, obvatia.bl.contract.ContractCustomerBrand, long)
	 */
	@Override
	public void store(PreparedStatement stmt, long parentID, ContractCustomerBrand contractcustomerbrand, long sysUserID) throws SQLException
	{
		// Update path: rewrites brand, user and timestamp of the row keyed by the object's ID,
		// throwing NO_DATA_FOUND if that row is gone.
		this.createOrStore(stmt, parentID, contractcustomerbrand, sysUserID, false);
	}

	
	/**
	 * (non-Javadoc) 
	 * @see obvatia.dal.contract.IPDContractCustomerBrand#getParentID(obvatia.bl.PersistentObject)
	 */
	@Override
	public long getParentID(PersistentObject po)
	{
		// A link's parent is its brand, the same ID loadAll takes as parentID; any other
		// PersistentObject type fails the cast with ClassCastException.
		ContractCustomerBrand contractcustomerbrand = (ContractCustomerBrand) po;
		return contractcustomerbrand.getContractBrandID();
	}

	
	/**
	 * (non-Javadoc) 
	 * @see obvatia.dal.contract.IPDContractCustomerBrand#getErrorMessage(obvatia.bl.PersistentObject)
	 */
	@Override
	public String getErrorMessage(PersistentObject po)
	{
		// The message is whatever ContractCustomerBrand.toString produces for the failing object.
		ContractCustomerBrand contractcustomerbrand = (ContractCustomerBrand) po;
		return contractcustomerbrand.toString();
	}

	/**
	 * One bind, CONTRACTCUSTOMER_ID; the three columns are read by position in load.
	 */
	private static String getSQLSelectOneRecord()
	{
		return new StringBuilder(" select CONTRACTBRAND_ID, SYSTEMUSER_ID, TIMESTAMP ").append(" from CONTRACTCUSTOMERBRAND ")
				.append(" where CONTRACTCUSTOMER_ID = ? ").toString();
	}

	/**
	 * Column order here fixes the insert bind order in createOrStore; getParams(4) supplies the
	 * placeholders for the four columns.
	 */
	private static String getSQLInsert()
	{
		return new StringBuilder(" insert into CONTRACTCUSTOMERBRAND ").append(" (")
				.append("CONTRACTCUSTOMER_ID, CONTRACTBRAND_ID, SYSTEMUSER_ID, TIMESTAMP )").append(" values")
				.append(" ( ").append(getParams(4)).append(" )").toString();
	}

	/**
	 * The key is bound last, after the three set values, which is why createOrStore binds the ID
	 * after the timestamp on update.
	 */
	private static String getSQLUpdate()
	{
		return new StringBuilder(" update CONTRACTCUSTOMERBRAND ").append(" set ")
				.append(" CONTRACTBRAND_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? ").append(" where CONTRACTCUSTOMER_ID = ? ")
				.toString();
	}

	/**
	 * Deletes one link by its single key column.
	 */
	private static String getSQLDelete()
	{
		return " delete from CONTRACTCUSTOMERBRAND where CONTRACTCUSTOMER_ID = ? ";
	}
	
	
	/**
	 * (non-Javadoc) 
	 * @see obvatia.dal.contract.IPDContractCustomerBrand#getAvailableContractCustomersForBrand(long, long)
	 */
	@Override
	public ArrayList<ContractCustomerBrand> getAvailableContractCustomersForBrand(long contractID, long brandID) throws ServerArchipelException
	{
		// Lists customers of contractID that are active today and linked to no brand, shaped as
		// unsaved ContractCustomerBrand objects for brandID so they can be offered for assignment.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractCustomerBrand> al = null;
		try
		{
			// SYSTEMUSER_ID and TIMESTAMP here come from CONTRACTCUSTOMER, and no brand or
			// contract column is selected, so the row has ten columns and the loop fills both from
			// the arguments. The not exists test drops a customer linked to any brand, not only to
			// brandID.
			String loadAll = new StringBuilder("select CC.CONTRACTCUSTOMER_ID, ")
				.append("\t\t\t\tCC.CUSTOMER_LINK_ID, ")
				.append("       (select CL.CUSTOMERNUMBER ")
				.append("          from CUSTOMER_LINK CL ")
				.append("         where CL.CUSTOMER_LINK_ID = CC.CUSTOMER_LINK_ID), ")
				.append("       (select CL.NAME ")
				.append("          from CUSTOMER_LINK CL ")
				.append("         where CL.CUSTOMER_LINK_ID = CC.CUSTOMER_LINK_ID), ")
				.append("       (select BU.CODE ")
				.append("          from CUSTOMER C ")
				.append("          join BUSINESSUNIT BU ")
				.append("            on BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID ")
				.append("         where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID), ")
				.append("       CC.STARTDATE, ")
				.append("       CC.ENDDATE, ")
				.append("       CC.SYSTEMUSER_ID, ")
				.append("       CC.TIMESTAMP ")
				.append("  from CONTRACTCUSTOMER CC ")
				.append(" where CC.CONTRACT_ID = ? ")
				.append("   and CC.STARTDATE <= ? ") // only active customers that don't have any brand assigned
				.append("   and CC.ENDDATE > ? ")
				.append("   and not exists (select 1 ")
				.append("          \t\t\t\t\t\tfrom CONTRACTCUSTOMERBRAND CCB ")
				.append("         \t\t\t\t\t where CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID) ").toString();
			stmt = con.prepareStatement(loadAll);
			int index = 1;
			// The same value is bound to both bounds: for day D, a customer whose STARTDATE is D
			// is included, while one whose ENDDATE is D fails ENDDATE > D and is left out.
			Date today = new Date(System.currentTimeMillis());
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, today);
			stmt.setDate(index++, today);
			rs = stmt.executeQuery();
			al = new ArrayList<ContractCustomerBrand>();
			while (rs.next())
			{
				index = 1;
				ContractCustomerBrand contractcustomerbrand = new ContractCustomerBrand(rs.getLong(index++));
				contractcustomerbrand.setContractBrandID(brandID);
				contractcustomerbrand.setCustomer(new Customer(rs.getLong(index++)));
				contractcustomerbrand.getCustomer().setNumber(rs.getLong(index++));
				contractcustomerbrand.getCustomer().setName(rs.getString(index++));
				contractcustomerbrand.getCustomer().setDefaultBU(new BusinessUnit());
				contractcustomerbrand.getCustomer().getDefaultBU().setCode(rs.getString(index++));
				contractcustomerbrand.setStartDateCustomerContract(rs.getDate(index++));
				contractcustomerbrand.setEndDateCustomerContract(rs.getDate(index++));
				contractcustomerbrand.setSystemUserID(rs.getLong(index++));
				contractcustomerbrand.setTimestamp(rs.getTimestamp(index++));
				// The contract is taken from the argument because the query does not return
				// CONTRACT_ID.
				contractcustomerbrand.setContract(new Contract(contractID));
				al.add(contractcustomerbrand);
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
		return al;
	}
	
	
	/**
	 * (non-Javadoc)
	 * @see obvatia.dal.contract.IPDContractCustomerBrand#getSelectedContractCustomersForBrand(long)
	 */
	@Override
	public ArrayList<ContractCustomerBrand> getSelectedContractCustomersForBrand(long brandID) throws ServerArchipelException
	{
		// Same query and column mapping as loadAll, keyed by brandID: the customers already linked
		// to that brand, each with its contract.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractCustomerBrand> al = null;
		try
		{
			String loadAll = new StringBuilder("select CCB.CONTRACTCUSTOMER_ID, ")
				.append("       CCB.CONTRACTBRAND_ID, ")
				.append("\t\t\t\tCC.CUSTOMER_LINK_ID, ")
				.append("       (select CL.CUSTOMERNUMBER ")
				.append("          from CUSTOMER_LINK CL ")
				.append("         where CL.CUSTOMER_LINK_ID = CC.CUSTOMER_LINK_ID), ")
				.append("       (select CL.NAME ")
				.append("          from CUSTOMER_LINK CL ")
				.append("         where CL.CUSTOMER_LINK_ID = CC.CUSTOMER_LINK_ID), ")
				.append("       (select BU.CODE ")
				.append("          from CUSTOMER C ")
				.append("          join BUSINESSUNIT BU ")
				.append("            on BU.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID ")
				.append("         where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID), ")
				.append("       CC.STARTDATE, ")
				.append("       CC.ENDDATE, ")
				.append("       CCB.SYSTEMUSER_ID, ")
				.append("       CCB.TIMESTAMP, ")
				.append("       CC.CONTRACT_ID ")
				.append("\n  from CONTRACTCUSTOMERBRAND CCB ")
				.append("  join CONTRACTCUSTOMER CC ")
				.append("    on CC.CONTRACTCUSTOMER_ID = CCB.CONTRACTCUSTOMER_ID ")
				.append(" where CCB.CONTRACTBRAND_ID = ? ").toString();
			stmt = con.prepareStatement(loadAll);
			stmt.setLong(1, brandID);
			rs = stmt.executeQuery();
			al = new ArrayList<ContractCustomerBrand>();
			while (rs.next())
			{
				int index = 1;
				ContractCustomerBrand contractcustomerbrand = new ContractCustomerBrand(rs.getLong(index++));
				contractcustomerbrand.setContractBrandID(rs.getLong(index++));
				contractcustomerbrand.setCustomer(new Customer(rs.getLong(index++)));
				contractcustomerbrand.getCustomer().setNumber(rs.getLong(index++));
				contractcustomerbrand.getCustomer().setName(rs.getString(index++));
				contractcustomerbrand.getCustomer().setDefaultBU(new BusinessUnit());
				contractcustomerbrand.getCustomer().getDefaultBU().setCode(rs.getString(index++));
				contractcustomerbrand.setStartDateCustomerContract(rs.getDate(index++));
				contractcustomerbrand.setEndDateCustomerContract(rs.getDate(index++));
				contractcustomerbrand.setSystemUserID(rs.getLong(index++));
				contractcustomerbrand.setTimestamp(rs.getTimestamp(index++));
				contractcustomerbrand.setContract(new Contract(rs.getLong(index++)));
				al.add(contractcustomerbrand);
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
		return al;
	}
	
	
	/**
	 * (non-Javadoc)
	 * @see obvatia.dal.contract.IPDContractCustomerBrand#existCustomersUsingBrand(long)
	 */
	@Override
	public boolean existCustomersUsingBrand(long brandID) throws ServerArchipelException
	{
		// count(1) returns one row even when nothing matches, so result is false only for a zero
		// count or when handle absorbs an SQLException; only SQLException is caught here, so
		// runtime exceptions reach the caller.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try
		{
			String sql = new StringBuilder("select count(1) ")
				.append("  from CONTRACTCUSTOMERBRAND CCB ")
				.append(" where CCB.CONTRACTBRAND_ID = ? ").toString();
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, brandID);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				result = rs.getInt(1) > 0;
			}
		}
		catch (SQLException sqle)
		{
			ExceptionHandlerServer.handle(sqle);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	
	/**
	 * (non-Javadoc) 
	 * @see obvatia.dal.contract.IPDContractCustomerBrand#checkIfCustomerProductsAreInThisBrandOrBrandLess(long, long, java.util.List)
	 */
	@Override
	public boolean checkIfCustomerProductsAreInThisBrandOrBrandLess(long customerID, long contractID, List<Long> contractProductIDs) throws ServerArchipelException
	{
		// True when the customer has at least one product of the contract that sits on an active
		// per-customer product list, has BRANDLESS set to 'N', and is not among
		// contractProductIDs.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try
		{
			// The not in clause is added only when the list has entries, and the bind loop below
			// applies the same test so placeholders and values stay equal in number. ROWNUM < 2
			// stops at the first row because only existence matters. Three IDs give seven binds:
			// contract, 'N', customer, the three IDs, then 2.
			String sql = new StringBuilder("select 1 ")
				.append("  from CONTRACTPRODUCTPLPC CPLPC ")
				.append("  join PRODUCTLISTPERCUSTOMER PLPC ")
				.append("    on PLPC.PRODUCTLISTPERCUSTOMER_ID = CPLPC.PRODUCTLISTPERCUSTOMER_ID ")
				.append("  join CONTRACTPRODUCT CP ")
				.append("    on CP.CONTRACTPRODUCT_ID = CPLPC.CONTRACTPRODUCT_ID ")
				.append("  join CONTRACTPRODUCTMISCELLANEOUS CPM ")
				.append("    on CP.CONTRACTPRODUCT_ID = CPM.CONTRACTPRODUCT_ID ")
				.append(" where CP.CONTRACT_ID = ? ")
				.append("   and CPM.BRANDLESS = ? ")
				.append("   and PLPC.CUSTOMER_ID = ? ")
				.append("   and PLPC.DATEINACTIVE > sysdate ")
				.append(!contractProductIDs.isEmpty()? new StringBuilder(" and CP.CONTRACTPRODUCT_ID not in (")
													.append(getParams(contractProductIDs.size()))
													.append(")").toString() : "")
				.append("\tand ROWNUM < ?").toString();
			stmt = con.prepareStatement(sql);
			int index = 1;
			stmt.setLong(index++, contractID);
			stmt.setString(index++, "N");
			stmt.setLong(index++, customerID);
			if (!contractProductIDs.isEmpty())
			{
				for (Long id : contractProductIDs)
				{
					stmt.setLong(index++, id);
				}
			}
			stmt.setInt(index++, 2);
			rs = stmt.executeQuery();
			// The answer is rs.next() alone; no column is read.
			result = rs.next();
		}
		catch (SQLException sqle)
		{
			ExceptionHandlerServer.handle(sqle);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	
	/**
	 * (non-Javadoc) 
	 * @see obvatia.dal.contract.IPDContractCustomerBrand#checkIfCustomersHavePLPCForThisContractProduct(obvatia.bl.contract.ContractProductBrand, java.util.List)
	 */
	@Override
	public boolean checkIfCustomersHavePLPCForThisContractProduct(ContractProductBrand contractProductBrand, List<Long> contractCustomersIDs) throws ServerArchipelException
	{
		// True when at least one listed contract customer has a per-customer product list linked
		// to the contract product identified by contractProductBrand's ID and still active; here a
		// list whose DATEINACTIVE equals sysdate counts, unlike the strict > test in the previous
		// method.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try
		{
			// One placeholder per contract customer ID follows the product ID, so two customer IDs
			// mean three binds, written in list order by the loop.
			String sql = new StringBuilder("select 1 ")
				.append("  from CONTRACTCUSTOMER CC ")
				.append("  join PRODUCTLISTPERCUSTOMER PLPC ")
				.append("    on PLPC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID ")
				.append("  join CONTRACTPRODUCTPLPC CPPLPC ")
				.append("    on CPPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID ")
				.append(" where PLPC.DATEINACTIVE >= sysdate ")
				.append("   and CPPLPC.CONTRACTPRODUCT_ID = ? ")
				.append(" and CC.CONTRACTCUSTOMER_ID in (")
				.append(getParams(contractCustomersIDs.size()))
				.append(")").toString();
			stmt = con.prepareStatement(sql);
			int index = 1;
			stmt.setLong(index++, contractProductBrand.getID());
			for (Long id : contractCustomersIDs)
			{
				stmt.setLong(index++, id);
			}
			rs = stmt.executeQuery();
			result = (rs.next());
		}
		catch (SQLException sqle)
		{
			ExceptionHandlerServer.handle(sqle);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	
	/**
	 * (non-Javadoc) 
	 * @see obvatia.dal.contract.IPDContractCustomerBrand#existsContractCustomerBrand(long, long)
	 */
	@Override
	public boolean existsContractCustomerBrand(long contractCustomerID, long contractBrandID) throws ServerArchipelException
	{
		// Checks one specific link by both keys; true when count(1) is above zero, false for zero
		// or when handle absorbs an SQLException.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try
		{
			String sql = " select count(1)\n" +
				"  from CONTRACTCUSTOMERBRAND CCB\n" +
				" where CCB.CONTRACTCUSTOMER_ID = ?\n" +
				"   and CCB.CONTRACTBRAND_ID = ?\n";
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, contractCustomerID);
			stmt.setLong(2, contractBrandID);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				result = rs.getInt(1) > 0;
			}
		}
		catch (SQLException sqle)
		{
			ExceptionHandlerServer.handle(sqle);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

}
