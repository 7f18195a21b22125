/*
 * Reads and writes contract emblem templates in the CONTRACTEMBTEMP table and maps each row to a
 * ContractEmbTemp. The constructor hands the statement texts to the inherited CREATE, STORE,
 * REMOVE, LOAD and LOCK_AND_GET_UPD_INFO fields. On reads, getCollection and loadInfo fill the
 * object column by column, and getCollection then runs loadDetails for every row to attach emblem
 * lines and compute the label and emblem totals. On writes, createOrStore binds the same columns,
 * and actionsAfterCreatePO then saves the emblem lines and customer prices. A database NULL in
 * COMPLIANCYRULE becomes 999 when read, and 999 is written back as NULL.
 */
package obvatia.dal.contract;

import obvatia.bl.Main;
import obvatia.bl.contract.ContractEmbTemp;
import obvatia.bl.contract.ContractEmbTempLine;
import obvatia.bl.contract.ContractPrice;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.IPOPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.garment.IPDLabelLayoutPrice;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDContractEmbTemp extends PersistenceDelegate<ContractEmbTemp> implements IPDContractEmbTemp	{
	
	/**
	 * Used by loadDetails to find the name-label layout id for the template's contract.
	 */
	private IPDContractComponentGrmSettings pdContractComponentGrmSettings;
	
	/**
	 * Used by loadDetails to fetch the general prep-charge price.
	 */
	private IPDContractPrice pdContractPrice;
	
	/**
	 * Used by loadDetails to read the template's emblem lines.
	 */
	private IPDContractEmbTempLine pdContractEmbTempLine;

	/**
	 * Each statement's placeholder order must match the binding order in createOrStore and
	 * loadInfo.
	 */
	public PDContractEmbTemp()	{
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * Loads neither lines nor prices, but loadDetails still runs for each row and reads the emblem
	 * lines anyway.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public ArrayList<ContractEmbTemp> getCollection(SelectionCriteria sc)	throws ServerArchipelException	{

		return getCollection(sc, false, false);
	}
	
	@Override
	public ArrayList<ContractEmbTemp> getCollection(SelectionCriteria sc, final boolean loadLines, final boolean loadPrices)	throws ServerArchipelException	{
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt= null;
		ResultSet rs = null;
		ArrayList<ContractEmbTemp> al = null;

		try	{
			String sqlStatement = getSQLSelectAll();
			// Extra filters
			long contractCustomerID = -1;
			// The condition is removed from the criteria so that getSQLWhere only sees the
			// remaining conditions. Its value must be a Long, or the cast fails.
			final SelectionCriteria.ConditionObject co = sc.getAndRemoveCondition("FILTERFORCONTRACTCUSTOMERBRAND");
			if (co != null  &&  co.value != null)	{
				contractCustomerID = (Long) co.value;
				// An id of 0 or below adds no brand filter and no placeholder.
				if (contractCustomerID > 0)	{
					sqlStatement += " and exists\n"
				 		 		  + "        (select 1\n"
				 				  + "           from CONTRACTEMBTEMPBRAND CETB\n"
				 				  + "           join CONTRACTCUSTOMERBRAND CCBRAND\n"
				 				  + "             on CETB.CONTRACTBRAND_ID = CCBRAND.CONTRACTBRAND_ID\n"
				 				  + "          where CETB.CONTRACTEMBTEMP_ID = CET.CONTRACTEMBTEMP_ID\n"
				 				  + "            and CCBRAND.CONTRACTCUSTOMER_ID = ?)";
				}
			}

			// getSQLSelectAll ends in "where 0 = 0", so any extra condition can be appended with
			// AND.
			final String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)	{
				sqlStatement = sqlStatement.concat(" AND ".concat(sqlWhere));
			}
			stmt = con.prepareStatement(sqlStatement);
			
			// The customer id is bound first because its placeholder comes before the text from
			// getSQLWhere. With the filter, doBindVariables starts at 2; without it, at 1.
			int index = 1;
			if (contractCustomerID > 0)	{
				stmt.setLong(index++, contractCustomerID);
			}
			if (sqlWhere != null)	{
				doBindVariables(index++, stmt, sc);
			}
			rs = stmt.executeQuery();
			// The fetch size only sets the list's starting capacity.
			al = new ArrayList<>(rs.getFetchSize());

			while (rs.next()) {
				// Columns are read in the order of getSQLSelectAll, starting with the id.
				index=1;
				ContractEmbTemp contractembtemp= new ContractEmbTemp(rs.getLong(index++));
				contractembtemp.setContractID(rs.getLong(index++));
				contractembtemp.setCode(rs.getString(index++));
				contractembtemp.setDescription(rs.getString(index++));
				contractembtemp.setPrintNameLabel("Y".equals(rs.getString(index++)));
				contractembtemp.setActive("Y".equals(rs.getString(index++)));
				contractembtemp.setRentEmblem("Y".equals(rs.getString(index++)));
				contractembtemp.setEmbroidery("Y".equals(rs.getString(index++)));
				// A NULL rule becomes 999, which createOrStore later writes back as NULL.
				int compliancyRule= rs.getInt(index++);
				if (rs.wasNull())
					compliancyRule= 999;
				contractembtemp.setCompliancyRule(compliancyRule);
				contractembtemp.setSystemUserID(rs.getLong(index++));
				contractembtemp.setTimestamp(rs.getTimestamp(index++));

				if (loadLines)
					loadLines(contractembtemp);
				
				if (loadPrices)
					loadPrices(contractembtemp);
				
				// Runs for every row whatever the flags are, so it costs several extra lookups per
				// template.
				loadDetails(contractembtemp);

				al.add(contractembtemp);
			}
			return al;
		}
		catch (final SQLException e)	{ 
			ExceptionHandlerServer.handle(e);
			return al;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void loadLines(final ContractEmbTemp contractembtemp) throws ServerArchipelException	{

		// The bean is fetched on each call.
		final IPDContractEmbTempLine pdContractEmbTempLine = Main.getBean(IPDContractEmbTempLine.class);
		contractembtemp.setAllEmblems(pdContractEmbTempLine.loadAll(contractembtemp.getID(), true));
	}

	@Override
	public void loadPrices(final ContractEmbTemp contractembtemp)	throws ServerArchipelException	{
		
		PricesPDHelper pricesPDHelper = null;
		// The helper lookup is done under a class-wide lock. The same 8 is passed when prices are
		// saved in actionsAfterCreatePO.
		synchronized (PDContractEmbTemp.class) {
			pricesPDHelper = Main.getBean(PricesPDHelper.class);
		}
		contractembtemp.setAllPrices(8, pricesPDHelper.getAllCustomerPrices(8, contractembtemp));
	}

	/**
	 * Expects stmt to be the LOAD statement, whose only placeholder is the id.
	 */
	@Override
	public void loadInfo(final PreparedStatement stmt, final ContractEmbTemp contractembtemp)	throws SQLException	{

		int index = 1;
		ResultSet rs = null;
		try	{
			// After binding, index is 2, so reading starts at CONTRACT_ID and skips the id in
			// column 1.
			stmt.setLong(index++, contractembtemp.getID());
			rs= stmt.executeQuery();
			// If no row matches, an SQLException with the NO_DATA_FOUND code is raised.
			if (rs.next())	{
				contractembtemp.setContractID(rs.getLong(index++));
				contractembtemp.setCode(rs.getString(index++));
				contractembtemp.setDescription(rs.getString(index++));
				contractembtemp.setPrintNameLabel("Y".equals(rs.getString(index++)));
				contractembtemp.setActive("Y".equals(rs.getString(index++)));
				contractembtemp.setRentEmblem("Y".equals(rs.getString(index++)));
				contractembtemp.setEmbroidery("Y".equals(rs.getString(index++)));
				int compliancyRule= rs.getInt(index++);
				if (rs.wasNull())
					compliancyRule= 999;
				contractembtemp.setCompliancyRule(compliancyRule);
				contractembtemp.setSystemUserID(rs.getLong(index++));
				contractembtemp.setTimestamp(rs.getTimestamp(index++));
			}
			else
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		finally	{
			DbUtils.close(rs);
		}
	}

	/**
	 * Carica le righe/emblemi associate al template e ne calcola i totali.
	 */
	@Override
	public void loadDetails(final ContractEmbTemp contractembtemp) throws ServerArchipelException {
		
		// Lines without a price are skipped. For example, a line priced 2.5 with qty 4 per garment
		// adds 10 to the total.
		contractembtemp.setAllEmblems(pdContractEmbTempLine.loadAll(contractembtemp.getID(), true));
		if (contractembtemp.getAllEmblems() != null) {
			final double amount= contractembtemp.getAllEmblems().stream()
											 					.filter(line -> line.getPrice() != null)
											 					.mapToDouble(line -> line.getPrice().getPrice() * line.getQtyPerGarment()).sum();
			contractembtemp.setTotalAmountEmblems(amount);
		}

		// A result above 0 means the contract has a name-label layout, and its current price is
		// used.
		final long nameLabelID = pdContractComponentGrmSettings.existsNameLabelLayout(contractembtemp.getContractID());
		contractembtemp.setPrepChargePrice(pdContractPrice.getActualPrice(contractembtemp.getContractID(), 
																			new Date(System.currentTimeMillis()), 
																			ContractPrice.CONTRACT_PRICE_TYPE_NOT_APPLICABLE, 
																			ContractPrice.CONTRACT_PRICE_CATEG_GENERALPREPCHARGE));

		// Code labels are never priced here, so their total is always stored as 0.
		double totalAmountCodeLabels = 0;
		double totalAmountNameLabels = 0;
		final IPDLabelLayoutPrice pdLabelLayoutPrice = Main.getBean(IPDLabelLayoutPrice.class);
		IPOPrice labelPrice = null;
		// With no layout or no current price, the name-label total stays 0.
		if (nameLabelID > 0) {
			labelPrice = pdLabelLayoutPrice.getActualPrice(nameLabelID, new Date(System.currentTimeMillis()));
			if (labelPrice != null)
				totalAmountNameLabels = labelPrice.getPrice();
		}
		contractembtemp.setTotalAmountCodeLabels(totalAmountCodeLabels);
		contractembtemp.setTotalAmountNameLabels(totalAmountNameLabels);
	}

	/*
	 * Passare a true l'ultimo campo se si vuole inserire un nuovo contrattino, e false se vuole essere aggiornato.
	 */
	public long createOrStore(final PreparedStatement stmt, final ContractEmbTemp contractembtemp, final long sysUserID, final boolean createOperation) throws SQLException	{
		// The id stays 0 on updates, so store's call returns 0.
		long id = 0;
		int index;
		int rows;

		
		index = 1;
		// The insert binds the new id first; the update binds it last, in its WHERE clause.
		if (createOperation) {
			try	{
				id = getTableNextID("CONTRACTEMBTEMP");
			}	catch (final Exception ex)	{
				// Any failure in getting the next id becomes an SQLException with a localized
				// message.
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
			}
			
			contractembtemp.setID(id);
			stmt.setLong(index++, contractembtemp.getID());
		}	

		stmt.setLong(index++, contractembtemp.getContractID());
		stmt.setString(index++, contractembtemp.getCode());
		stmt.setString(index++, contractembtemp.getDescription());
		stmt.setString(index++, contractembtemp.isPrintNameLabel() ? "Y" : "N");
		stmt.setString(index++, contractembtemp.isActive() ? "Y" : "N");
		stmt.setString(index++, contractembtemp.isRentEmblem() ? "Y" : "N");
		stmt.setString(index++, contractembtemp.isEmbroidery() ? "Y" : "N");
		// The 999 value from reading is turned back into NULL.
		if (contractembtemp.getCompliancyRule() == 999)
			stmt.setNull(index++, Types.NUMERIC);
		else
			stmt.setInt(index++, contractembtemp.getCompliancyRule());
		stmt.setLong(index++, sysUserID);
		// The stored timestamp is the current time, not the object's timestamp.
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		if (!createOperation) 
			stmt.setLong(index++, contractembtemp.getID());
		
		rows = stmt.executeUpdate();

		// An update that touches no row means the template no longer exists. Inserts are not
		// checked this way.
		if (!createOperation && rows == 0)
			throw new SQLException("","", ExceptionHandlerServer.NO_DATA_FOUND);		
		
		return id;
	}
	
	@Override
	public String getDBColumnByProperty(final String property) {
		
		// Only these two properties map to columns; any other property throws.
		if ("active".equals(property))
			return "CET.ACTIVE";
		if ("CONTRACT".equals(property))
			return "CET.CONTRACT_ID";
		
		throw new IllegalArgumentException("Wrong column property" + property);
	}

	@Override
	public long create(final PreparedStatement stmt, final ContractEmbTemp contractembtemp, final long sysUserID) throws SQLException	{

		return createOrStore(stmt, contractembtemp, sysUserID, true);
	}

	@Override
	public void store(final PreparedStatement stmt, final ContractEmbTemp contractembtemp, final long sysUserID) throws SQLException {
		
		createOrStore(stmt, contractembtemp, sysUserID, false);
	}

	/**
	 * Uses the CET alias, which the brand filter and getDBColumnByProperty depend on. The column
	 * order drives the reads in getCollection.
	 */
	private static String getSQLSelectAll()	{

		return " select CET.CONTRACTEMBTEMP_ID, "
	 	 		  + "CET.CONTRACT_ID, "
	 	 		  + "CET.CODE, "
	 	 		  + "CET.DESCRIPTION, "
	 	 		  + "CET.PRINTNAMELABEL, "
	 	 		  + "CET.ACTIVE, "
	 	 		  + "CET.RENTEMBLEM, "
	 	 		  + "CET.EMBROIDERY, "
	 	 		  + "CET.COMPLIANCYRULE, "
	 	 		  + "CET.SYSTEMUSER_ID, "
	 	 		  + "CET.TIMESTAMP "
	 	 		  + " from CONTRACTEMBTEMP CET "
	 	 		  + " where 0 = 0 ";
	}

	
	/**
	 * No alias is used here, and the result is read by loadInfo.
	 */
	private static String getSQLSelectOneRecord()	{

		return " select CONTRACTEMBTEMP_ID, "
	 	 		  + "CONTRACT_ID, "
	 	 		  + "CODE, "
	 	 		  + "DESCRIPTION, "
	 	 		  + "PRINTNAMELABEL, "
	 	 		  + "ACTIVE, "
	 	 		  + "RENTEMBLEM, "
	 	 		  + "EMBROIDERY, "
	 	 		  + "COMPLIANCYRULE, "
	 	 		  + "SYSTEMUSER_ID, "
	 	 		  + "TIMESTAMP "
	 	 		  + " from CONTRACTEMBTEMP "
	 	 		  + " where CONTRACTEMBTEMP_ID = ? ";
	}

	
	/**
	 * The count passed to getParams must equal the eleven listed columns.
	 */
	private static String getSQLInsert()	{
	
		return new StringBuilder(" insert into CONTRACTEMBTEMP ")
		 											.append(" (CONTRACTEMBTEMP_ID, ")
								 				    .append("CONTRACT_ID, ")
									 				.append("CODE, ")
									 				.append("DESCRIPTION, ")
									 				.append("PRINTNAMELABEL, ")
									 				.append("ACTIVE, ")
									 				.append("RENTEMBLEM, ")
									 				.append("EMBROIDERY, ")
									 				.append("COMPLIANCYRULE, ")
									 				.append("SYSTEMUSER_ID, ")
									 				.append("TIMESTAMP )")
									 				.append(" values ( ")
									 				.append(getParams(11))
									 				.append(" )").toString();			
	}
	
	
	/**
	 * The ten SET values come before the id, matching createOrStore when createOperation is false.
	 */
	private static String getSQLUpdate()	{

		return  " update CONTRACTEMBTEMP "
				+ " set  CONTRACT_ID = ?, "
			 			+ "CODE = ?, "
			 			+ "DESCRIPTION = ?, "
			 			+ "PRINTNAMELABEL = ?, "
			 			+ "ACTIVE = ?, "
			 			+ "RENTEMBLEM = ?, "
			 			+ "EMBROIDERY = ?, "
			 			+ "COMPLIANCYRULE = ?, "
			 			+ "SYSTEMUSER_ID = ?, "
			 			+ "TIMESTAMP = ? "
			 			+ " where CONTRACTEMBTEMP_ID = ? ";
	}

	
	private static String getSQLDelete()	{

		return " delete from CONTRACTEMBTEMP where CONTRACTEMBTEMP_ID = ? ";
	}
	

	/**
	 * "for update" locks the row while its user and timestamp are read.
	 */
	private static String getLockAndGetUpdateInfo () {

		return " select SYSTEMUSER_ID, TIMESTAMP from CONTRACTEMBTEMP where CONTRACTEMBTEMP_ID = ? for update ";
	}
	
	
	/**
	 * Emblem lines are saved under the template id first, then the customer prices.
	 */
	@Override
	protected void actionsAfterCreatePO(final ContractEmbTemp obj) throws ServerArchipelException {
		
		final EmblemTemplate et = obj;
		genericStoreAll(et.getID(), et.getAllEmblems(), ContractEmbTempLine.class);
		
		PricesPDHelper pricesPDHelper = null;
		synchronized (PDContractEmbTemp.class) {
			pricesPDHelper = Main.getBean(PricesPDHelper.class);
		}
		pricesPDHelper.saveAllCustomerPrices(8, obj, et.getAllPrices(), true);
	}
	
	
	/**
	 * Updates follow the same save path as inserts for lines and prices.
	 */
	@Override
	protected void actionsAfterStorePO(final ContractEmbTemp obj) throws ServerArchipelException	{

		actionsAfterCreatePO(obj);
	}
	
	/**
	 * A light listing with only id, code and description. The contract id is taken from the
	 * argument, and no details are loaded.
	 */
	@Override
	public ArrayList<ContractEmbTemp> getAvailableContractEmblemTemplates(long contractID)	throws ServerArchipelException{

		final Connection con = Transaction.getConnection();
		PreparedStatement stmt= null;
		ResultSet rs = null;
		ArrayList<ContractEmbTemp> al = null;
		try	{
			String sqlStatement = "select CET.CONTRACTEMBTEMP_ID, "
								+ "\t\t\t\tCET.CODE, "
								+ "\t\t\t\tCET.DESCRIPTION "
								+ "  from CONTRACTEMBTEMP CET "
								+ " where CET.CONTRACT_ID = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractID);
			rs = stmt.executeQuery();
			al = new ArrayList<>(rs.getFetchSize());
			while (rs.next()) {
				int index = 1;
				ContractEmbTemp contractembtemp= new ContractEmbTemp(rs.getLong(index++));
				contractembtemp.setContractID(contractID);
				contractembtemp.setCode(rs.getString(index++));
				contractembtemp.setDescription(rs.getString(index++));
				al.add(contractembtemp);
			}
			return al;
		} catch (Exception e)	{ 
			ExceptionHandlerServer.handle(e);
			return al;
		}	finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Adds one link row between a contract template and an emblem template, stamped with the
	 * session user and the current time.
	 */
	@Override
	public void createContractEmbTempCust(final long contractEmbTempID, final long emblemTemplateID) throws ServerArchipelException {
		
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
			String sqlStatement = null;
			try {
				sqlStatement = new StringBuilder(" insert into CONTRACTEMBTEMPCUST ")
													.append(" (CONTRACTEMBTEMP_ID, ")
									 				    .append("EMBLEMTEMPLATE_ID, ")
									 				    .append("SYSTEMUSER_ID, ")
									 				    .append("TIMESTAMP)")
									 				    .append(" values ( ")
									 				    .append(getParams(4))
									 				    .append(" )").toString();
				
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				stmt.setLong(index++, contractEmbTempID);
				stmt.setLong(index++, emblemTemplateID);
				stmt.setLong(index++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
				stmt.executeUpdate();
				
			} catch (final SQLException e)	{ 
				ExceptionHandlerServer.handle(e);
				return;
			}	finally {
				DbUtils.close(stmt);
			}
	}
} //end of class
