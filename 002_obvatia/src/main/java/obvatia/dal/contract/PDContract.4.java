package obvatia.dal.contract;

import obvatia.bl.contract.CompliancyTemplate;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractType;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.MasterAgreement;
import obvatia.bl.plant.Employee;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

/**
 * Provides methods for data interaction for the <code>Contract</code> BL
 * class.<br>
 * 
 * @see Contract
 */
@Repository
public final class PDContract extends PersistenceDelegate<Contract>
        implements IPDContract {
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ArrayList getCollectionForSearchField(CallbackObject pl,
            SelectionCriteria sc) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = null;
        ArrayList dataArray = new ArrayList();
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        SelectionCriteria.ConditionObject co = null;
        String orderByColumn = null;
        boolean justFirstRecord = false;
        try {
            if (pl != null) {
                proxyPL = new ProxyCallbackProgressListener(pl);
                proxyPL.setNoOfUnitsBar(100);
                proxyPL.startProcess();
                proxyPL.setMessage(""); //$NON-NLS-1$
            }

            // get the just first record info
            co = sc.getConditionForField("justFirstRecord"); //$NON-NLS-1$
            // Control conditions are removed from the criteria once read, so getSQLWhere and
            // doBindVariables see only real column filters.
            if (co != null) {
                justFirstRecord = ((Boolean) co.value).booleanValue();
                sc.removeCondition(co);
            }

            boolean existsComponents = false;
            co = sc.getAndRemoveCondition("contractComponents");
            if(co != null && ((Boolean)co.value).booleanValue()) {
            	existsComponents = true;
            }

            // get the order by column 
            co = sc.getConditionForField("orderByColumnName"); //$NON-NLS-1$
            if (co != null) {
                orderByColumn = (String) co.value;
                sc.removeCondition(co);
                // get the order type (ASC or DESC)
                co = sc.getConditionForField("orderType"); //$NON-NLS-1$
                if (co != null) {
                    // The order type is appended to orderByColumn, but the statement below is
                    // always ordered by CONTRACT.CODE.
                    orderByColumn += " " + ((String) co.value); //$NON-NLS-1$
                    sc.removeCondition(co);
                }
            }

            // Rendering the master agreement filter
            boolean isMasterAgreementFilter = false;
            String sqlStatementSC = "";
            if(sc.getConditionForField("masterAgreementFilterForAddContractToCustomer") != null) {
                
                SelectionCriteria.ConditionObject masterAgreementCondition = sc
                    .getConditionForField("masterAgreementFilterForAddContractToCustomer");

                // The customer id is concatenated straight into the SQL, not bound, so this
                // fragment adds no bind variables; that keeps doBindVariables positions aligned
                // with the placeholders from getSQLWhere.
                sqlStatementSC += "   AND (CONTRACT.CURRENCY_ID IS NULL OR"
                    + "        CONTRACT.CURRENCY_ID = (SELECT CUST.CURRENCY_ID"
                    + "                            FROM CUSTOMER CUST"
                    + "                           WHERE CUST.CUSTOMER_ID = "
                    + ((Long) masterAgreementCondition.value).longValue()
                    + ")) " +
                    "   AND CONTRACT.STATUS_ID IN "
                    + "       (SELECT S.STATUS_ID FROM STATUS S WHERE S.CODE IN ("
                    + "20"
                    + ", "
                    + "30"
                    + "))"
                    + "\t\tAND (((CONTRACT.CUSTOMER_LINK_ID IS NOT NULL) AND "
                    + "       ((CONTRACT.CUSTOMER_LINK_ID = C.CUSTOMER_ID) OR "
                    + "       (CONTRACT.CUSTOMER_LINK_ID = C.DEBTOR_ID) OR "
                    + "       (CONTRACT.CUSTOMER_LINK_ID = C.MASTERACCOUNT_ID))) OR "
                    + "       (CONTRACT.CUSTOMER_LINK_ID IS NULL))";
                // The master agreement condition is removed so getSQLWhere does not also render it
                // as a column filter.
                sc.removeCondition(masterAgreementCondition);

                isMasterAgreementFilter = true;
            }
            
            String sqlcomp = "";
            if(existsComponents) {
            	sqlcomp = getSQLContractHasComponents();
            }
            
            String sqlWhere = getSQLWhere(sc);
            String sqlStatement =
                "SELECT CONTRACT.CONTRACT_ID, CONTRACT.CODE, CONTRACT.DESCRIPTION,\n"
                    + "\t\t\t\tCONTRACT.CONTRACTTYPE_ID, CONTRACT.OWNER, CONTRACT.CUSTOMER_LINK_ID,\n"
                    + "\t\t\t\tCONTRACT.STARTDATE, CONTRACT.ENDDATE, CONTRACT.SIGNDATE,\n"
                    + "\t\t\t\tCONTRACT.ACCOUNTMANAGER_ID, CONTRACT.DURATION, CONTRACT.TERMOFNOTICE,\n"
                    + "\t\t\t\tCONTRACT.TERMINATIONDATE, CONTRACT.AUTEXTENSIONPERIOD, CONTRACT.PURCHASEORDER,\n"
                    + "\t\t\t\tCONTRACT.SYSTEMUSER_ID, CONTRACT.TIMESTAMP, "
                    + "\t\t\t\tCT.CODE, CT.DESCRIPTION,\n"
                    + "\t\t\t\tEMPLOYEE.NAME\n"
                    + ",\t\t\t\tC.CUSTOMERNUMBER, C.NAME, "
                    + "\t\t\t\tSU.USERNAME, CONTRACT.RENEGOTIATIONDATE, "
                    + "\t\t\t\tCONTRACT.WARNPRICEINCREASE, CONTRACT.WARNDAYSPRICEINCREASE, "
                    + "CONTRACT.CATEGORY, CONTRACT.MASTERAGREEMENT_ID, "
                    + "\t\t\t\tMA.CODE, MA.DESCRIPTION, CTP.COMPLIANCYTEMPLATE_ID, CTP.CODE, CTP.DESCRIPTION, "
                    + "CONTRACT.GARMENTSCONTRACT, CONTRACT.CURRENCY_ID,"
                    + "        CONTRACT.SALESEMPLOYEE2_ID, CONTRACT.SALESEMPLOYEE1PERCENTAGE, CONTRACT.SALESEMPLOYEE2PERCENTAGE "
                    + "  FROM CONTRACT LEFT OUTER JOIN CUSTOMER C ON CONTRACT.CUSTOMER_LINK_ID = C.CUSTOMER_ID \n"
                    + "               LEFT OUTER JOIN EMPLOYEE ON CONTRACT.ACCOUNTMANAGER_ID  = EMPLOYEE.EMPLOYEE_ID \n"
                    + "               LEFT OUTER JOIN SYSTEMUSER SU ON CONTRACT.SYSTEMUSER_ID = SU.SYSTEMUSER_ID \t\t\t\t\t\t\t\t"
                    + "LEFT OUTER JOIN MASTERAGREEMENT MA ON CONTRACT.MASTERAGREEMENT_ID = MA.MASTERAGREEMENT_ID\t\t\t\t\t\t\t\t"
                    + "LEFT OUTER JOIN COMPLIANCYTEMPLATE CTP ON CTP.COMPLIANCYTEMPLATE_ID = CONTRACT.COMPLIANCYTEMPLATE_ID,       "
                    + "CONTRACTTYPE CT\n" + " WHERE CONTRACT.CONTRACTTYPE_ID = CT.CONTRACTTYPE_ID \n"
                    + sqlcomp;

            // The master agreement fragment starts with AND and follows the base WHERE, before the
            // generic conditions.
            sqlStatement += sqlStatementSC;
            if (sqlWhere != null) {
                sqlStatement += "AND " + sqlWhere; //$NON-NLS-1$
            }

            // results are always ordered by the contract code
            sqlStatement += " ORDER BY CONTRACT.CODE "; //$NON-NLS-1$

            stmt =
                    con
                            .prepareStatement(sqlStatement,
                                    ResultSet.TYPE_SCROLL_INSENSITIVE,
                                    ResultSet.CONCUR_READ_ONLY);
            // Bind variables exist only when getSQLWhere produced a clause; the other fragments
            // add no placeholders.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // getFetchSize is only a driver hint, used here as the initial capacity; the list
            // still grows as needed.
            dataArray = new ArrayList(rs.getFetchSize());
            // create an object for each returned tuple
            boolean oneRecordFound = false;
            // The scroll-insensitive result set lets the cursor jump to the last row to count the
            // rows for the progress bar, then rewind before reading.
            if (proxyPL != null) {
                if (rs.last()) {
                    int unitsBar = rs.getRow();
                    // An empty result keeps the initial 100 units, so the bar is never given zero
                    // units.
                    if (unitsBar > 0) {
                        proxyPL.setNoOfUnitsBar(unitsBar);
                    }
                    rs.beforeFirst();
                }
            }
            // Columns are read by position, so every branch must advance index by exactly the
            // number of columns it skips; the order here must match the SELECT list column for
            // column.
            while (rs.next()) {
                int index = 1;
                oneRecordFound = true;
                Contract contract = new Contract(rs.getLong(index++));
                contract.setCode(rs.getString(index++));
                contract.setDescription(rs.getString(index++));
                contract.setContractType(new ContractType(rs.getLong(index++)));
                contract.setOwner(rs.getString(index++));
                long idCust = rs.getLong(index++);
                // wasNull() must be checked right after getLong, because getLong returns 0 for a
                // NULL column and the two cannot otherwise be told apart.
                if (rs.wasNull()) {
                    contract.setCustomer(null);
                }
                else {
                    contract.setCustomer(new Customer(idCust));
                }
                contract.setStartDate(rs.getDate(index++));
                contract.setEndDate(rs.getDate(index++));
                contract.setSignDate(rs.getDate(index++));
                long idAccMgr = rs.getLong(index++);
                if (rs.wasNull()) {
                    contract.setAccountManager(null);
                }
                else {
                    contract.setAccountManager(new Employee(idAccMgr));
                }
                contract.setDuration(rs.getShort(index++));
                contract.setTermOfNotice(rs.getShort(index++));
                contract.setTerminationDate(rs.getDate(index++));
                contract.setAutExtensionPeriod(rs.getShort(index++));
                contract.setPurchaseOrder(rs.getString(index++));
                contract.setSystemUserID(rs.getLong(index++));
                contract.setTimestamp(rs.getTimestamp(index++));
                contract.getContractType().setCode(rs.getString(index++));
                contract.getContractType().setDescription(rs.getString(index++));
                if (contract.getAccountManager() != null) {
                    contract.getAccountManager().setName(rs.getString(index++));
                }
                else {
                    // The account manager name column is skipped when ACCOUNTMANAGER_ID was NULL,
                    // keeping index aligned with the following columns.
                    index++;
                }
                if (contract.getCustomer() != null) {
                    contract.getCustomer().setNumber(rs.getLong(index++));
                    contract.getCustomer().setName(rs.getString(index++));
                }
                else {
                    // Customer number and name are two columns, so both are skipped when
                    // CUSTOMER_LINK_ID was NULL.
                    index++;
                    index++;
                }
                contract.setSystemUserName(rs.getString(index++));
                contract.setRenegotiationDate(rs.getDate(index++));
                contract.setWarnPriceIncrease("Y".equals(rs.getString(index++)));
                contract.setWarnPriceIncreaseDays(rs.getShort(index++));
                
                contract.setCategory(rs.getInt(index++));

                
                // The ID is read first so that wasNull() reflects the left outer join; a NULL ID
                // means the code and description columns that follow are skipped.
                long masterAgreementID = rs.getInt(index++);
                if(!rs.wasNull()) {
                    contract.setMasterAgreement(new MasterAgreement(masterAgreementID));
                    contract.getMasterAgreement().setCode(rs.getString(index++));
                    contract.getMasterAgreement().setDescription(rs.getString(index++));
                } else {
                    // Two columns (code and description) are skipped to stay aligned when no
                    // master agreement is linked.
                    index++;
                    index++;
                }

                // Same pattern as the master agreement: a NULL ID from the outer join means two
                // columns are skipped.
                long compliancyTemplateID = rs.getInt(index++);
                if(!rs.wasNull()) {
                    contract.setCompliancyTemplate(new CompliancyTemplate(compliancyTemplateID));
                    contract.getCompliancyTemplate().setCode(rs.getString(index++));
                    contract.getCompliancyTemplate().setDescription(rs.getString(index++));
                } else {
                    index++;
                    index++;
                }
                contract.setGarmentsContract(rs.getInt(index++));
                
                // A Currency is always created here, even when CURRENCY_ID is NULL, in which case
                // getLong returns 0.
                contract.setCurrency(new Currency(rs.getLong(index++)));
                
                long salesEmployee2Id = rs.getLong(index++);
                if (rs.wasNull()) {
                    contract.setSalesEmployee2(null);
                }
                else {
                    contract.setSalesEmployee2(new Employee(salesEmployee2Id));
                }
                contract.setSalesEmployee1Percentage(rs.getDouble(index++));
                contract.setSalesEmployee2Percentage(rs.getDouble(index++));

                populateFlexFields(contract);
                
                dataArray.add(contract);
                if (proxyPL != null) {
                    proxyPL.incrementBar();
                    proxyPL.setMessage("");
                }
                // With justFirstRecord set, only the first row in contract code order is returned.
                if (justFirstRecord) {
                    break;
                }
            }
            
            // nothing found for a given contract code: explain which of the other conditions failed
            if(!oneRecordFound && sqlWhere != null && sqlWhere.indexOf("CONTRACT.CODE = ?") >= 0) {
                String errorMsg = "";            
               String newSql = "SELECT distinct CONTRACT.CONTRACT_ID ";
               int noOfCond = sc.getNoConditions();
               int saveIndexContractCode = 0;
               StringBuilder newSqlSB = new StringBuilder();
               // The code condition is excluded from the column list and its index is remembered
               // for the bind value; every other condition adds one column, in condition order.
               for(int i = 0; i < noOfCond; i++) {
                if(sc.getField(i).equals("code")) {
                  saveIndexContractCode = i;
                } else {
                  newSqlSB.append(", " + getDBColumnByProperty(sc.getField(i)));
                }
              }
                newSql += newSqlSB.toString() + " FROM CONTRACT LEFT OUTER JOIN CUSTOMER C ON CONTRACT.CUSTOMER_LINK_ID = C.CUSTOMER_ID " +
                     " WHERE CONTRACT.CODE = ? ";
                   
                stmt.close();
                stmt = con.prepareStatement(newSql);
                
                // Only the code value is bound; the other conditions appear as selected columns,
                // not as a WHERE filter, so their stored values can be reported.
                stmt.setObject(1, sc.getValue(saveIndexContractCode));
                rs = stmt.executeQuery();
                int posToTakeObject = 0;
                // Only the first matching row is examined; if the code does not exist at all, a
                // single "not found" message is used instead.
                if(rs.next()) {
                  for(int i = 0; i < noOfCond; i++) {
                    // Column 1 is CONTRACT_ID, so condition i maps to column i + 2. This holds
                    // only while the code condition comes after all the others; a code condition
                    // earlier in the list would shift the mapping by one.
                    posToTakeObject = i + 2;
                    if(!sc.getField(i).equals("code")) {
                      Object dbObj = rs.getObject(posToTakeObject);
                      Object wantedObg = sc.getValue(i);
                      if(sc.getField(i).equals("description")) {
                        if(!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, rs.getString(posToTakeObject))) {
                          errorMsg += "\n - " + getResourceBundle().getString("msgPDContract1") + rs.getString(posToTakeObject);  
                        }
                      }  else if(sc.getField(i).equals("customernumber")) {
                          long customerNr = rs.getLong(posToTakeObject);
                          Long customerNrLong = customerNr; 
                          if(rs.wasNull()) {
                              customerNrLong = null;
                          }
                          if(!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, customerNrLong)) {
                            errorMsg += "\n -  " + getResourceBundle().getString("msgPDContract3");                
                          } else {
                            errorMsg += "\n -  " + getResourceBundle().getString("msgPDContract2") + customerNr;
                          }
                      } else if(sc.getField(i).equals("customername")) {
                            String customerName = rs.getString(posToTakeObject);
                            if(rs.wasNull()) {
                                customerName = null;
                            }
                            if(!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, customerName)) {
                              errorMsg += "\n -  " + getResourceBundle().getString("msgPDContract3");                
                            } else {
                              errorMsg += "\n -  " + getResourceBundle().getString("msgPDContract2") + customerName;
                            }
                             
                      } else {
                        boolean noMatching = false;
                        if(wantedObg instanceof Long || wantedObg instanceof Integer) {
                          long dbObjAsLong = rs.getLong(posToTakeObject);
                          if(rs.wasNull()) {
                            // A NULL numeric column is compared as 0, so a condition wanting 0
                            // counts as matched against NULL.
                            dbObjAsLong = 0;
                          }
                          if(!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, Long.valueOf(dbObjAsLong))) {
                              errorMsg += "\n -  " + getResourceBundle().getString("msgPDCustomer15") + " " + 
                              getDBColumnByProperty(sc.getField(i)) + ". " + getResourceBundle().getString("msgPDCustomer37") +
                              " " + dbObjAsLong + ", " + getResourceBundle().getString("msgPDCustomer38") + " " + 
                              getMsgShouldBe(sc.getRelOperator(i)) + " " + wantedObg;
                              noMatching = true;
                            } 
                        } else {
                          if(!realValueMatchWantedValue(sc.getRelOperator(i), wantedObg, dbObj)) {
                            errorMsg += "\n -  " + getResourceBundle().getString("msgPDCustomer15") + " " + 
                            getDBColumnByProperty(sc.getField(i)) + ". " + getResourceBundle().getString("msgPDCustomer37") +
                            " " + dbObj + ", " + getResourceBundle().getString("msgPDCustomer38") + " " + 
                            getMsgShouldBe(sc.getRelOperator(i)) + " ";
                            if(wantedObg instanceof Boolean) {
                              errorMsg += (((Boolean)wantedObg).booleanValue() ? "Y" : "N");  
                            } else {
                              errorMsg += wantedObg; 
                            }
                            noMatching = true;
                          }
                        }  
                        // When every stored value matches, the missing component requirement is
                        // reported as the likely cause.
                        if(existsComponents && !noMatching) {
                            errorMsg += "\n -  " + getResourceBundle().getString("msgNoComponents");
                        }
                      }
                    }
                  } 
                  if(isMasterAgreementFilter) {
                    errorMsg += "\n -  " + getResourceBundle().getString("msgMasterAgreementFilter");
                  }
                } else {
                  errorMsg = "\n - " + getResourceBundle().getString("msgPDContract4");
                }
                // The explanation reaches the caller as a WarningException; the generic catch
                // below passes it to the exception handler and returns null.
                throw new WarningException(errorMsg, "");                 
            }  
            
        } catch (ProcessCancelledException pce) {
            // user canceled
        } 
        catch (Exception e) {
            // On any other failure the caller receives null rather than a partial list.
            dataArray = null;
            ExceptionHandlerServer.handle(e);
        }
        finally {
        	// Closing and ending the progress process are guarded separately so a failure here
        	// cannot hide the returned data.
        	try {
        		DbUtils.close(rs, stmt);
        		if (proxyPL != null) {
        			proxyPL.endProcess(getSession());
        		}
        	}
        	catch (Exception e) {
        		ExceptionHandlerServer.handle(e);
        	}
        }
        return dataArray;
    }

}
