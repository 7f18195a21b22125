/*
 * Builds and runs a dynamic contract search and turns each result row into a Contract.
 * dynamicGetCollectionForSearchField first takes control conditions out of the SelectionCriteria:
 * components, first-record-only, sort and the master agreement filter. It then lets the shared
 * PersistenceDelegateHelper pick visible columns and hidden ID columns, assembles the FROM/WHERE
 * text and passes it to prepareDynamicSql for the select list. Rows are read through one running
 * column index that expects fixed columns first, then extra ID columns, then visible columns in
 * index order. This object is handed to each helper call, and its name-lookup methods map indexes
 * and property names to SQL columns.
 */
package obvatia.dal.customer;

import obvatia.bl.MethodObject;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractType;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.MasterAgreement;
import obvatia.bl.plant.Employee;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.IDynamicSqlHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.PersistenceDelegateHelper;
import obvatia.dal.Transaction;
import obvatia.dal.contract.PDContract;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each injection point its own instance, so the override state kept in
 * persistenceDelegateHelper by one query is not shared with other injected copies.
 */
@Service
@Scope("prototype")
public class ContractTablePDHelper implements IDynamicSqlHelper, MethodObject
{
	/**
	 * Holds per-query state: the additional-column override set in
	 * dynamicGetCollectionForSearchField and read back by getAdditionalColumnsByRowNumOverride.
	 */
	private final PersistenceDelegateHelper persistenceDelegateHelper;

	public ContractTablePDHelper()
	{
		super();
		persistenceDelegateHelper = new PersistenceDelegateHelper(getClass());
	}

	@Override
	public String getDBColumnNameByIndex(int index)
	{
		// Index i is the visible-column position 0..21, matching the 22 flags from
		// getVisibleColumns and the 1-based sort numbers built from i + 1.
		switch (index)
		{
			case 0: return "CONTRACT.CODE";
			case 1: return "CONTRACT.DESCRIPTION";
			case 2:	return "C.CUSTOMERNUMBER";
			case 3:	return "C.NAME";
			case 4:	return "CONTRACT.OWNER";
			case 5:	return "CONTRACT.STARTDATE";
			case 6:	return "CONTRACT.ENDDATE";
			case 7:	return "EMPLOYEE.NAME";
			case 8: return "CT.CODE";
			case 9: return "CT.DESCRIPTION";
			case 10: return "CONTRACT.SIGNDATE";
			case 11: return "CONTRACT.DURATION";
			case 12: return "CONTRACT.TERMOFNOTICE";
			case 13: return "CONTRACT.TERMINATIONDATE";
			case 14: return "CONTRACT.AUTEXTENSIONPERIOD";
			case 15: return "CONTRACT.PURCHASEORDER";
			case 16: return "CONTRACT.RENEGOTIATIONDATE";
			case 17: return "CONTRACT.WARNPRICEINCREASE";
			case 18: return "CONTRACT.WARNDAYSPRICEINCREASE";
			case 19: return "SU.USERNAME";
			case 20: return "CONTRACT.TIMESTAMP";
			case 21: return "CONTRACT.CATEGORY";
			// Any index outside 0..21 yields an empty name, so it can never match a sort column.
			default: return "";
		}
	}

	/**
	 * Returns null for every criteria; callers get contracts only through
	 * dynamicGetCollectionForSearchField.
	 */
	public ArrayList getCollection(SelectionCriteria sc)
	{
		return null;
	}

	/**
	 * Returns the Contract list, or a one-element list holding a Long for a count select. Returns
	 * null after any exception other than cancellation. After a ProcessCancelledException it
	 * returns the contracts read so far.
	 */
	public ArrayList dynamicGetCollectionForSearchField(final CallbackObject pl,
									       SelectionCriteria sc) throws ServerArchipelException
	{
		ProxyCallbackProgressListener proxyPL = null;
		ArrayList dataArray = new ArrayList();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;		

		String orderByColumn = null;
		boolean justFirstRecord = false;
		// Only the presence of this condition switches the mode; its Long value is read later as
		// the customer id.
		final boolean isMasterAgreementFilterForAddContractToCustomer = sc.getConditionForField("masterAgreementFilterForAddContractToCustomer") != null;
		
		SelectionCriteria.ConditionObject co = sc.getAndRemoveCondition("contractComponents");
		// The condition is removed immediately, so it never reaches getSQLWhere; a missing
		// condition means no components filter.
		final boolean existsComponents = co != null && ((Boolean) co.value);
				
		try
		{
			if (pl != null)
			{
				proxyPL = new ProxyCallbackProgressListener(pl);						
				proxyPL.setNoOfUnitsBar(100);
				proxyPL.startProcess();
				proxyPL.setMessage("");
			}
			
			// One flag per index of getDBColumnNameByIndex, so the count must stay 22 if a column
			// is added.
			boolean[] columns = persistenceDelegateHelper.getVisibleColumns(sc, 22);
			// Each row pairs visible-column indexes with a hidden ID column. The reading loop
			// treats the resulting extraColumns flags in this row order: customer link, account
			// manager, contract type, system user.
			persistenceDelegateHelper.setAdditionalColumnsByRowNumOverride(new Object[][] 
					{{2, 3 , "CONTRACT.CUSTOMER_LINK_ID"},
					{7 , "CONTRACT.ACCOUNTMANAGER_ID"},
					{8, 9,"CONTRACT.CONTRACTTYPE_ID"},
					{19 , "CONTRACT.SYSTEMUSER_ID"}
					}, getClass());
			boolean[] extraColumns = persistenceDelegateHelper.getVisibleAdditionalColumns(sc, this);
	
			// In master agreement mode these twelve columns are always selected, and the loop
			// reads them in exactly this order, including null-checked customer and master
			// agreement groups.
			final String sqlFixedColumnsWhenFilterMAActive  = 			 					
						" CONTRACT.CONTRACT_ID , " +
						"CONTRACT.OWNER, " +
						"CONTRACT.CATEGORY, " +
						"CT.CONTRACTTYPE_ID, CT.CODE CT1, CT.DESCRIPTION CT2, " +
						"CONTRACT.CUSTOMER_LINK_ID, C.CUSTOMERNUMBER, C.NAME, " +
						"CONTRACT.MASTERAGREEMENT_ID, MA.CODE MA1, MA.DESCRIPTION MA2 ";
			
			String sqlFixedColumns = isMasterAgreementFilterForAddContractToCustomer ?
					sqlFixedColumnsWhenFilterMAActive : " CONTRACT.CONTRACT_ID ";
			// CURRENCY_ID closes the fixed part in both modes, so it is read right after the fixed
			// columns.
			sqlFixedColumns += ", CONTRACT.CURRENCY_ID ";
	
			co = null;
			// Like the sort conditions below, this one is removed so that only real column filters
			// remain for getSQLWhere and doBindVariables.
			co = sc.getConditionForField("justFirstRecord");
			if (co != null)
			{
				justFirstRecord = (Boolean) co.value;
				sc.removeCondition(co);
			}
	
			co = sc.getConditionForField("orderByColumnName");
			if (co != null) 
			{
				orderByColumn = (String) co.value;
				sc.removeCondition(co);
	
				co = sc.getConditionForField("orderType");
				if (co != null) 
				{
					// orderType is only appended when orderByColumnName exists; a lone orderType
					// is left in the criteria.
					orderByColumn += " " + (String) co.value;
					sc.removeCondition(co);
				}
			}
			// A requested column of this table leads the ORDER BY that prepareDynamicSql builds
			// from the ordered columns (1-based, negative for DESC).
			for (int i = 0; orderByColumn != null && i < columns.length; i++)
			{
				// Only the first word is compared, case-insensitively. For example
				// "CONTRACT.ENDDATE" with orderType "desc" gives "CONTRACT.ENDDATE desc", which
				// matches i = 6 and ends with " DESC", so -7 is inserted first. A name matching no
				// index adds nothing.
				if (orderByColumn.split(" ")[0].equalsIgnoreCase(getDBColumnNameByIndex(i)))
					sc.getOrderedColumns().add(0, orderByColumn.toUpperCase().endsWith(" DESC") ? -(i + 1) : i + 1);
			}
			String sqlStatementSC = "";
			long customerLinkID = 0;
			if (isMasterAgreementFilterForAddContractToCustomer)
			{
				final SelectionCriteria.ConditionObject co2 
					= sc.getConditionForField("masterAgreementFilterForAddContractToCustomer");
				// Kept so it can be bound to the single placeholder in the customer subquery.
				customerLinkID = ((Long) co2.value).longValue();
				
				// Contracts without a currency pass; otherwise the currency must equal that of the
				// given customer, whose id is written into the text rather than bound.
				sqlStatementSC += 
					"   AND (CONTRACT.CURRENCY_ID IS NULL OR" +
					"        CONTRACT.CURRENCY_ID = (SELECT CUST.CURRENCY_ID " +
					"                           FROM CUSTOMER CUST " +
					"                          WHERE CUST.CUSTOMER_ID = " +
										((Long) co2.value).longValue() + ")) ";
				
				// Restricts the statuses to those whose STATUS.CODE is 20 or 30.
				sqlStatementSC += "   AND CONTRACT.STATUS_ID IN ";
				sqlStatementSC += "       (SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN (";
				
				sqlStatementSC += "20";
				sqlStatementSC += ", ";
				sqlStatementSC += "30";
				sqlStatementSC += "))";
				
				// 0. Wenn CONTRACT.CUSTOMER_LINK_ID null ist, dann ist der Vertrag eigentlich keinem
				// spezifischem Kunden zugeordnet, somit kann mann es trotzdem hinzufuegen.
				
				// 1. Sonst werden nur die Vertraege angezeigt, die
				// entweder dem Kunden direkt zugeordnet sind, dem Debitor oder Hauptkonto:
				
				sqlStatementSC += "\t\tAND (((CONTRACT.CUSTOMER_LINK_ID IS NOT NULL) AND ";
				
				// These comparisons are made against the given customer (bound first), its debtor and
				// its master account.
				sqlStatementSC += "       EXISTS (SELECT 1 FROM CUSTOMER CU WHERE CU.CUSTOMER_ID = ? AND ";
				sqlStatementSC += "       ((CONTRACT.CUSTOMER_LINK_ID = CU.CUSTOMER_ID) OR ";
				sqlStatementSC += "       (CONTRACT.CUSTOMER_LINK_ID = CU.DEBTOR_ID) OR ";
				sqlStatementSC += "       (CONTRACT.CUSTOMER_LINK_ID = CU.MASTERACCOUNT_ID)))) OR ";
				sqlStatementSC += "       (CONTRACT.CUSTOMER_LINK_ID IS NULL))";
				// Removed after use so getSQLWhere does not see it among the column filters.
				sc.removeCondition(co2);
			}
			
			String sqlcomp = "";
			if (existsComponents)
			{
				sqlcomp = PDContract.getSQLContractHasComponents();
			}
			
			// Built after all control conditions are removed, so only genuine filters contribute
			// SQL and bind variables.
			String sqlWhere = persistenceDelegateHelper.getSQLWhere(sc, this);
			// CONTRACTTYPE is an inner join through the WHERE clause, so contracts without a
			// matching type never appear. The LEFT OUTER JOINs keep contracts with no customer,
			// employee, user or master agreement.
			String sqlStatement = 
				" from CONTRACT" +
				"         LEFT OUTER JOIN CUSTOMER C ON CONTRACT.CUSTOMER_LINK_ID = C.CUSTOMER_ID " +
				"         LEFT OUTER JOIN EMPLOYEE ON CONTRACT.ACCOUNTMANAGER_ID  = EMPLOYEE.EMPLOYEE_ID" +
				"         LEFT OUTER JOIN SYSTEMUSER SU ON CONTRACT.SYSTEMUSER_ID = SU.SYSTEMUSER_ID " +
				"\t\t\t\tLEFT OUTER JOIN MASTERAGREEMENT MA ON CONTRACT.MASTERAGREEMENT_ID = MA.MASTERAGREEMENT_ID," +
				
				"         CONTRACTTYPE CT " +
						" WHERE CONTRACT.CONTRACTTYPE_ID = CT.CONTRACTTYPE_ID "+sqlcomp;
			
			// The master agreement text precedes sqlWhere, so its placeholder comes before any
			// placeholders from sqlWhere.
			sqlStatement += sqlStatementSC;
			if (sqlWhere != null)
			{
				sqlStatement += " AND ";
				sqlStatement += sqlWhere;
			}
	
			// CONTRACT.CONTRACT_ID is passed as the id column; the loop always reads it first from
			// fixed column 1.
			sqlStatement = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, sqlFixedColumns,
					"CONTRACT.CONTRACT_ID", this);
	
			// A scrollable result set is needed so that last() and beforeFirst() can count rows
			// for the progress bar.
			stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	
			// Placeholders are bound in text order: the customer id at 1 in master agreement mode,
			// then the filter values starting at the next index.
			int bindFrom = 1;
			if (isMasterAgreementFilterForAddContractToCustomer)
			{
				stmt.setLong(bindFrom++, customerLinkID);
			}
			if (sqlWhere != null)
			{
				persistenceDelegateHelper.doBindVariables(bindFrom, stmt, sc);
			}
			// Row-load variables are bound last, after all WHERE placeholders.
			PersistenceDelegate.doBindRowLoadVariables(stmt, sc);
	
			rs = stmt.executeQuery();
			// getFetchSize only sizes the list initially; it does not limit the rows read.
			dataArray = new ArrayList(rs.getFetchSize());
			// If a count select returns no row, the else branch reads nothing and an empty list is
			// returned.
			if (PersistenceDelegate.isCountSelect(sc) && rs.next())
			{
				dataArray.add(Long.valueOf(rs.getLong(1)));
				return dataArray;
			} else
			{
				int idx;
				int unitsBar;
				
				boolean oneRecordFound = false;
				long id;
				if (proxyPL != null)
				{
					// get number of rows
					if (rs.last())
					{
						unitsBar = rs.getRow();
						if (unitsBar > 0)
						{
							proxyPL.setNoOfUnitsBar(unitsBar);
						}
						rs.beforeFirst();
					}
				}
				
				while (rs.next())
				{
					// idx is the 1-based column position and must advance by one for every
					// selected column, read or skipped, to stay aligned with the select list.
					idx = 1;
					oneRecordFound = true;
					
					id = rs.getLong(idx++);
					Contract contract = new Contract(id);
					
					// These values come from the fixed columns. Later extra or visible columns
					// that repeat them are skipped with idx++ in this mode.
					if(isMasterAgreementFilterForAddContractToCustomer)
					{
						contract.setOwner(rs.getString(idx++));
						contract.setCategory(rs.getInt(idx++));
						contract.setContractType(
								new ContractType(rs.getLong(idx++)));
						contract.getContractType().setCode(rs.getString(idx++));
						contract.getContractType().setDescription(rs.getString(idx++));
						
						// getLong returns 0 for SQL NULL, so wasNull decides whether a Customer is
						// created. When it is null, the number and name columns are skipped.
						long customerID = rs.getLong(idx++);						
						if (!rs.wasNull())
						{
							contract.setCustomer(new Customer(customerID));
							contract.getCustomer().setNumber(
									rs.getLong(idx++));							
							contract.getCustomer().setName(
									rs.getString(idx++));						
						}
						else
						{
							idx++;
							idx++;
						}
						long  maID = rs.getLong(idx++);
						if (!rs.wasNull())
						{
							contract.setMasterAgreement(new MasterAgreement(maID) );
							contract.getMasterAgreement().setCode(
									rs.getString(idx++));
							contract.getMasterAgreement().setDescription(
									rs.getString(idx++));
						}
						else
						{
							idx++;
							idx++;						
						}
	
					}
					
					// A NULL currency still creates a Currency, with id 0, because getLong returns
					// 0 for NULL.
					contract.setCurrency( new Currency(rs.getLong(idx++)));
					
					if (extraColumns[0])
					{
						// In master agreement mode the customer is already set from the fixed
						// columns, so the duplicate ID column is only skipped.
						if(!isMasterAgreementFilterForAddContractToCustomer)
						{
							long idCust = rs.getLong(idx++);							
							if (rs.wasNull())
								contract.setCustomer(null);
							else
								contract.setCustomer(new Customer(idCust));							
						}
						else
						{
						idx++;
						}
					}
						
					// Creating the Employee here lets visible column 7 later fill its name; a NULL
					// id leaves no account manager, and the name column is skipped.
					if (extraColumns[1])
					{
						long idAccMgr = rs.getLong(idx++);
						if (rs.wasNull())
							contract.setAccountManager(null);
						else
							contract.setAccountManager(new Employee(idAccMgr));
						
					}
					
					// The ContractType created here is the object whose code and description
					// visible columns 8 and 9 later fill outside master agreement mode.
					if (extraColumns[2])
					{
						if(!isMasterAgreementFilterForAddContractToCustomer)
						contract.setContractType(new ContractType(rs.getLong(idx++)));
						else 
							idx++;
					}
	
					if (extraColumns[3])
					{
						contract.setSystemUserID(rs.getLong(idx++));
						
					}
	
					if (columns[0])
					{
						contract.setCode(rs.getString(idx++));
					}
					if (columns[1])
					{
						contract.setDescription(rs.getString(idx++));
					}
					
					// Customer number and name are written only onto a customer created from the
					// extra ID column; otherwise the column is consumed without reading.
					if (columns[2])
					{
						if (contract.getCustomer() == null || isMasterAgreementFilterForAddContractToCustomer)
							idx++;
						else
							contract.getCustomer().setNumber(rs.getLong(idx++));
					}
					
					if (columns[3])
					{
						if (contract.getCustomer() == null || isMasterAgreementFilterForAddContractToCustomer)
							idx++;
						else
							contract.getCustomer().setName(rs.getString(idx++));
					}
					if(columns[4])
					{
						if(isMasterAgreementFilterForAddContractToCustomer)
							idx++;
						else
							contract.setOwner(rs.getString(idx++));
					}
					
					if (columns[5])
					{
						contract.setStartDate(rs.getDate(idx++));
					}
					if (columns[6])
					{
						contract.setEndDate(rs.getDate(idx++));
					}
	
					// Without an account manager object the name column is still consumed so later
					// columns stay aligned.
					if (columns[7])
					{
						if (contract.getAccountManager() != null)
						contract.getAccountManager().setName(rs.getString(idx++));
						else
							idx++;
					}
	
					// Outside master agreement mode this writes onto the ContractType set from
					// extraColumns[2], which the override row ties to indexes 8 and 9.
					if (columns[8])
					{
						if (isMasterAgreementFilterForAddContractToCustomer) 
							idx++;
						else
							contract.getContractType().setCode(rs.getString(idx++));
	
					}
					
					if (columns[9])
					{
						if (isMasterAgreementFilterForAddContractToCustomer) 
							idx++;
						else
							contract.getContractType().setDescription(rs.getString(idx++));
					}
					
					if (columns[10])
					{
						contract.setSignDate(rs.getDate(idx++));
					}
					if (columns[11])
					{
						contract.setDuration(rs.getShort(idx++));
					}
					if (columns[12])
					{
						contract.setTermOfNotice(rs.getShort(idx++));
					}
					if (columns[13])
					{
						contract.setTerminationDate(rs.getDate(idx++));
					}
					if (columns[14])
					{
						contract.setAutExtensionPeriod(rs.getShort(idx++));
					}
					if (columns[15])
					{
						contract.setPurchaseOrder(rs.getString(idx++));
					}
					if (columns[16])
					{
						contract.setRenegotiationDate(rs.getDate(idx++));
					}
					if (columns[17])
					{
						// Only the exact string "Y" counts as true; NULL or any other value gives
						// false.
						contract.setWarnPriceIncrease("Y".equals(rs.getString(idx++)));
					}
					if (columns[18])
					{
						contract.setWarnPriceIncreaseDays(rs.getShort(idx++));
					}
					if (columns[19])
					{
						contract.setSystemUserName(rs.getString(idx++));
					}
					
					if (columns[20])
					{
						contract.setTimestamp(rs.getTimestamp(idx++));
					}
					// In master agreement mode this overwrites the category already read from the
					// fixed columns with the same CONTRACT.CATEGORY value.
					if (columns[21])
					{
						contract.setCategory(rs.getInt(idx++));
					}
					
					dataArray.add(contract);
					if (proxyPL != null)
					{
						proxyPL.incrementBar();
						proxyPL.setMessage("");
					}
	
					// Stops after the first contract, so the progress bar advances once even
					// though all rows were counted.
					if (justFirstRecord)
					{
						break;
					}
				}
			}
		} catch (ProcessCancelledException pce)
		{
			// do nothing
		} catch (Exception e)
		{
			// The exception goes to the server handler, and the caller sees null rather than a
			// partial list.
			ExceptionHandlerServer.handle(e);
			return null;
		} finally
		{
			try
			{
				// Runs on every exit, including the early count return; the connection from
				// Transaction is left open here.
				DbUtils.close(rs, stmt);
				if (proxyPL != null)
				{
					// Failures while closing or ending progress are handled here and do not
					// replace the method's result.
					proxyPL.endProcess(AppServer.getCurrentSession());
				}
			} catch (Exception e1)
			{
				ExceptionHandlerServer.handle(e1);
			}
		}
		return dataArray;
	}

	/**
	 * Maps filter property names, case-sensitively, to SQL columns. "contractType" maps to the ID
	 * column, not the code. A null name throws NullPointerException at the first equals.
	 */
	@Override
	public String getDBColumnByProperty(String propertyName)
	{
		if (propertyName.equals("code"))
		{
			return "CONTRACT.CODE";
		} else if (propertyName.equals("description"))
		{
			return "CONTRACT.DESCRIPTION";
		} else if (propertyName.equals("customernumber"))
		{
			return "C.CUSTOMERNUMBER";
		} else if (propertyName.equals("customername"))
		{
			return "C.NAME";
		} else if (propertyName.equals("startDate"))
		{
			return "CONTRACT.STARTDATE";
		} else if (propertyName.equals("endDate"))
		{
			return "CONTRACT.ENDDATE";
		} else if (propertyName.equals("terminationDate"))
		{
			return "CONTRACT.TERMINATIONDATE";
		} else if (propertyName.equals("renegotiationDate"))
		{
			return "CONTRACT.RENEGOTIATIONDATE";
		} else if (propertyName.equals("warnpriceincrease"))
		{
			return "CONTRACT.WARNPRICEINCREASE";
		} else if (propertyName.equals("warndayspriceincrease"))
		{
			return "CONTRACT.WARNDAYSPRICEINCREASE";
		} else if (propertyName.equals("owner"))
		{
			return "CONTRACT.OWNER";
		} else if (propertyName.equals("contractType"))
		{
			return "CONTRACT.CONTRACTTYPE_ID";
		}else if(propertyName.equals("contractCategory"))
		{
			return "CONTRACT.CATEGORY";
		}else if(propertyName.equals("masteragreement_id"))
		{
			return "CONTRACT.MASTERAGREEMENT_ID";
		}else if (propertyName.equals("customer_link_id"))
		{
			return "CONTRACT.CUSTOMER_LINK_ID";
		}
		else
		{
			// Any unlisted name, including differently cased ones such as "Code", is rejected.
			throw new IllegalArgumentException("Wrong column property name : "
				+ propertyName);
		}
	}

	/**
	 * Returns the override passed to the helper in dynamicGetCollectionForSearchField, so it
	 * reflects the most recent query on this instance.
	 */
	@Override
	public Object[][] getAdditionalColumnsByRowNumOverride()
	{
		return persistenceDelegateHelper.getAdditionalColumnsByRowNumOverride();
	}

	/**
	 * Never set in this class; the value is whatever the helper holds.
	 */
	@Override
	public int[][] getDuplicateColumnsByRowNumOverride()
	{
		return persistenceDelegateHelper.getDuplicateColumnsByRowNumOverride();
	}
}
