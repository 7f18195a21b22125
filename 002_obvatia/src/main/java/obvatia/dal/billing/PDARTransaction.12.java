package obvatia.dal.billing;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public final class PDARTransaction extends PersistenceDelegate<ARTransaction> implements IPDARTransaction {

	
    private IPDARTransactionType pdARTransactionType;
    private IPDCustomerBillingInfo pdCustomerBillingInfo;

	
    @Override
    public boolean existsARTransactionsForCustomer(long customerID)
                                    throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        // Export statuses 0 and 1 count. Negative values and 2 or higher are ignored.
        String sqlStatement = "  select count(1)     " +
                              "from artransaction art " +
                              "   where art.deltocustomer_link_id = ?" +
                              "      and art.exportstatus >= 0 and art.exportstatus < 2 ";
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                result = (rs.getLong(1) > 0);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // close the statement and resultset
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * True when the transaction has no statement line. Otherwise true only when the earliest
     * invoice date on its statement lines is still within the invoice's discount days of today.
     */
    private boolean invoiceInEarlyPaymentTerm(long artransactionID,
                                              long invoiceheaderID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        String sqlStatement = "select s.statementline_id  " +
        		"from statementline  s, artransaction a  " +
        		"where a.artransaction_id = ? " +
                "and s.artransaction_id = a.artransaction_id ";
            
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, artransactionID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                // no statement line for this transaction
                result = true;
            } else {
                rs.close();
                stmt.close();
                // getdatediff is called with today first and the earliest invoice date second. The
                // row qualifies when that difference is at most discountdays.
                sqlStatement = "select s.statementline_id  " +
	                            "from statementline  s, artransaction a, invoiceheaderextrainfo ihei  " +
	                            "where a.artransaction_id = ? " +
	                            "and a.invoiceheader_id = ? " +
	                            "and s.artransaction_id = a.artransaction_id " +
	                            "and ihei.invoiceheader_id = a.invoiceheader_id " +
	                            "and getdatediff(?, " +
	                            "(select min(i.invoicedate) from invoiceheader i   " +
	                            "where i.invoiceheader_id = s.invoiceheader_id) ) <= ihei.discountdays";
	               stmt = con.prepareStatement(sqlStatement);
	   	            stmt.setLong(1, artransactionID);
	   	            stmt.setLong(2, invoiceheaderID);
	   	            stmt.setDate(3, new Date(System.currentTimeMillis()));
	   	            rs = stmt.executeQuery();
	               if (rs.next()) {
	                   // The statement line ID is read as a long, so a line with ID 0 would count
	                   // as outside the term.
	                   result = (rs.getLong(1) > 0);
	               }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }


   
    /**
     * Looks up an existing transaction by its natural key. Returns -1 when po is null, when
     * nothing matches, or on a handled error. Every referenced object (business unit, bill-to
     * customer, type) must be non-null.
     */
    @Override
    public long getUnique(ARTransaction po) throws ServerArchipelException {
        ARTransaction ar = po;
        if (ar == null) {
            return -1;
        }

        long id = -1;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement =
                "SELECT A.ARTRANSACTION_ID \n" + "FROM ARTRANSACTION A \n" + "WHERE A.BUSINESSUNIT_ID = ? \n" +
                "      AND A.BILLTOCUSTOMER_LINK_ID = ? \n" + "      AND A.ARTRANSACTIONDATE = ? \n" +
                "      AND A.DEBITCREDIT = ? \n" + "      AND A.ARTRANSACTIONTYPE_ID = ? \n" +
                "      AND A.REMITIDENTIFICATION = ? \n" + "      AND A.INVOICENUMBER = ? \n";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, ar.getBusinessUnit().getID());
            stmt.setLong(idx++, ar.getBillToCustomerLinK().getID());
            stmt.setDate(idx++, ar.getArtransactionDate());
            stmt.setString(idx++, ar.getDebitCredit());
            stmt.setLong(idx++, ar.getARTransactionType().getID());
            stmt.setString(idx++, ar.getRemitIdentification());
            stmt.setLong(idx++, ar.getInvoiceNumber());

            rs = stmt.executeQuery();

            // Only the first match is returned if the key matches more than one row.
            if (rs.next()) {
                id = rs.getLong(1);
                if (rs.wasNull()) {
                    id = -1;
                }
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return id;
    }
    @Override
	public ARTransaction getInvoiceHeaderFromARTransactionForRemittance(
			long invoiceNr,
			int documentType,
			long buID,
			boolean loadArtrans,
			int filterForBU)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		InvoiceHeader ih = null;
		ARTransaction ar = null;
		boolean isPayByCust = true;
		// This type ID is concatenated into the join text rather than bound. It leaves out open
		// debit transactions of that type, so they never count as the invoice's open AR.
		long arTransactionTypeID = pdARTransactionType.getARTransactionTypeID("D",
				2);
		try {
			String sqlStatement = 
			" SELECT IH.INVOICEHEADER_ID, \n" +
		       "       IH.INVOICEBUSINESSUNIT_ID,\n" +
		       "       COALESCE((AR.AMOUNT - AR.TOTALAPPLIEDAMOUNT), IH.PAYTHISAMOUNT),\n" +
		       "       IHE.PAYBYCUSTOMER_LINK_ID,\n" +
		       "       CU.CUSTOMER_ID,\n" +
		       "       CU.defaultbusinessunit_id,\n" +
		       "       ih.deltocustomer_link_id delto,\n" +
		       "       DELTO.defaultbusinessunit_id,\n" +
		       "       AR.ARTRANSACTION_ID,\n" +
		       "       IH.PREBILLAMOUNT ,\n" +
		       "       IHE.DISCOUNTDAYS,\n" +
		       "       IHE.PAYMENTDISCOUNT," +
		       "       AR.ISOPEN_YN ,      \n" +
			   "   (CASE\n" +
		       "             WHEN (SELECT COUNT(SL.ARTRANSACTION_ID)\n" +
			   "                     FROM STATEMENTLINE SL,\n" +
		       "                          ARTRANSACTION AR_STATEMENTLINE\n" +
			   "                    WHERE SL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n" +
		       "                      AND AR_STATEMENTLINE.ARTRANSACTION_ID = SL.ARTRANSACTION_ID\n" +
			   "                      AND AR_STATEMENTLINE.ISOPEN_YN = 'Y'\n" +
			   "                      AND AR_STATEMENTLINE.DEBITCREDIT = 'D'\n" +
		       "                      AND AR.ARTRANSACTION_ID IS NULL) > 0 THEN\n" +
		       "              'Y'\n" +
		       "             ELSE\n" +
		       "              'N'\n" +
		       "       END) isOpenArOnStatementLine \n" +
		       "   FROM INVOICEHEADER IH\n" +
		       "         LEFT OUTER JOIN ARTRANSACTION AR on (AR.INVOICEHEADER_ID = IH.INVOICEHEADER_ID AND AR.ISOPEN_YN = 'Y' AND AR.DEBITCREDIT = 'D' AND AR.ARTRANSACTIONTYPE_ID <> " + arTransactionTypeID + " ) \n" +
				"         LEFT OUTER JOIN customer DELTO on ih.deltocustomer_link_id = DELTO.customer_id\n" +
		       "        , CUSTOMER CU, CUSTOMERBILLINGINFO CBI\n" +
		       "        , INVOICEHEADEREXTRAINFO IHE  \n" ;
			// filterForBU == 0 limits results to invoices whose invoice BU, customer default BU or
			// pay-by customer's default BU belongs to the current user's user group. Any other
			// value applies no BU filter.
			if (filterForBU == 0) {
				sqlStatement += " ,  (SELECT BUPUG.BUSINESSUNIT_ID\n" +
	                                "                               FROM BUSINESSUNITSPERUSERGROUP BUPUG,\n" +
	                                "                                    USERGROUP                 UG,\n" +
	                                "                                    SYSTEMUSER                SU\n" +
	                                "                              WHERE BUPUG.USERGROUP_ID = SU.USERGROUP_ID\n" +
	                                "                                AND SU.USERGROUP_ID = UG.USERGROUP_ID\n" +
	                                "                                AND SU.SYSTEMUSER_ID = ?) BUFORCURRENTUSER ";
	
			}
			sqlStatement += 
			" WHERE IH.BILLTOCUSTOMER_LINK_ID = CU.CUSTOMER_ID\n" +
			"     AND IHE.INVOICEHEADER_ID = IH.INVOICEHEADER_ID \n" +
		       "     AND CU.CUSTOMER_ID = CBI.CUSTOMER_ID\n" +
		       "     AND IH.INVOICENUMBER = ? \n" +
		       "     AND IH.DOCUMENTTYPE = ?  \n" ;
		       if (filterForBU == 0) {
		    	   // only business units assigned to the user group apply
		    	   sqlStatement +=
					"  AND (IH.INVOICEBUSINESSUNIT_ID = BUFORCURRENTUSER.BUSINESSUNIT_ID OR CU.DEFAULTBUSINESSUNIT_ID = BUFORCURRENTUSER.BUSINESSUNIT_ID OR\n" +
					"       (SELECT CC.DEFAULTBUSINESSUNIT_ID\n" +
					"           FROM CUSTOMER CC\n" +
					"          WHERE CC.CUSTOMER_ID = CBI.PAYBYCUSTOMER_LINK_ID) = BUFORCURRENTUSER.BUSINESSUNIT_ID)";
					} 
		    sqlStatement +=  "   order by IH.Invoiceheader_Id desc ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The business-unit subquery is in the FROM clause, ahead of the WHERE parameters. So
			// the user ID must be bound first, and only when that subquery was added.
			if (filterForBU == 0) {
				stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			}
			stmt.setLong(idx++, invoiceNr);
			stmt.setInt(idx++, documentType);
			rs = stmt.executeQuery();
			// Rows are ordered by invoice header ID descending, so when several headers share the
			// number and type, only the newest is used.
			if (rs.next()) {
				long id = rs.getLong(1);
				if (!rs.wasNull()) {
					// Columns are read strictly in select-list order through idx. Adding, removing
					// or reordering a selected column means changing every read below.
					idx = 2;
					ih = new InvoiceHeader(id);
					long invBU = rs.getLong(idx++);
					if (!rs.wasNull()) {
						ih.setInvoiceBusinessUnit(new BusinessUnit(invBU));
					}
					ih.setPayThisAmount(rs.getDouble(idx++));
					// The debtor column is read in both branches, so idx moves by one either way.
					// The only difference is whether a pay-by customer is looked up later.
					long payBy_id = rs.getLong(idx++);
					long debtor_id = -1;
					if (rs.wasNull()) {
						// no payby, find debtor
						debtor_id = rs.getLong(idx++);
						isPayByCust = false;
					} else {
						debtor_id = rs.getLong(idx++);
					}
					ih.setDebtor(new Debtor(debtor_id));
					ih.getDebtor().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
					long delto_id = rs.getLong(idx++);
					if (!rs.wasNull()) {
						ih.setCustomer(new Customer(delto_id));
						ih.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
					} else {
						// When there is no deliver-to customer, its default business unit column
						// is skipped so that later indexes stay aligned with the select list.
						idx++;
					}
					// Read before the documentType branch so that wasNull() reports on this
					// column. getLong returns 0 for SQL NULL, so 0 here means the invoice has no
					// open debit AR transaction.
					long arTransactionID = rs.getLong(idx++);
					if (documentType == 1) {
						if (rs.wasNull()) {
							ih.setAlreadyPaid(true);
						} else {
							ih.setAlreadyPaid(false);
						}
					} else if (documentType == 2) {
						// For statements (type 2), the paid and statement-generated flags come
						// from statement lines instead of from the joined AR transaction.
						checkStatementForApply(ih);
					}
					ih.setPreBilledAmount(rs.getDouble(idx++));
					ih.setPaymentDiscountDays(rs.getInt(idx++));
					ih.setPaymentDiscount(rs.getInt(idx++));
					ih.setDocumentType(documentType);
					// The early-payment check and the load only happen when an open debit AR
					// transaction was joined. Otherwise the returned ARTransaction has ID 0 and is
					// never loaded.
					if (arTransactionID != 0) {
						boolean isInvoiceInEarlyPaymentTerm = invoiceInEarlyPaymentTerm(
								arTransactionID, ih.getID());
						ih.setNotLastFinalInvoice(isInvoiceInEarlyPaymentTerm);
					}
					ar = new ARTransaction(arTransactionID);
					if (arTransactionID != 0 && loadArtrans) {
						load(ar);
					}
					ar.setInvoiceHeader(ih);
					ar.setIsOpen_YN(
						"Y".equalsIgnoreCase(rs.getString(idx++))
							);
					ar.setIsOpenArOnStatementLine(
						"Y".equalsIgnoreCase(rs.getString(idx++))
					);
					DbUtils.close(rs, stmt);
					// find debtor
					String sqlStatementForDebtor = "" +
							"SELECT CU.CUSTOMER_ID, " +
							"CU.CUSTOMERNUMBER, " +
							"CU.NAME, " +
							"CUR.CURRENCY_ID, " +
							"CUR.INVOICEAMOUNTDECIMALS, " +
							"CU.PAYMENTTYPE, " +
		                       "CU.defaultbusinessunit_id " +
							"  FROM CUSTOMER CU " +
							", CURRENCY CUR " +
							"WHERE CU.CUSTOMER_ID = ? " + 
							"   AND CU.CURRENCY_ID = CUR.CURRENCY_ID";
					stmt = con.prepareStatement(sqlStatementForDebtor);
					if (isPayByCust) {
						stmt.setLong(1, payBy_id);
						idx = 1;
						rs = stmt.executeQuery();
						if (rs.next()) {
							ih.setPayByCustomer(new Customer(rs.getLong(idx++)));
							ih.getPayByCustomer().setNumber(rs.getLong(idx++));
							ih.getPayByCustomer().setName(rs.getString(idx++));
							ih.getPayByCustomer().setCurrency(new Currency(rs.getLong(idx++)));
							ih.getPayByCustomer()
									.getCurrency()
									.setInvoiceAmountDecimals(rs.getInt(idx++));
							ih.getPayByCustomer().setPaymentType(rs.getInt(idx++));
							ih.getPayByCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
						}
					}
					stmt.setLong(1, debtor_id);
					idx = 1;
					rs = stmt.executeQuery();
					if (rs.next()) {
						ih.setDebtor(new Debtor(rs.getLong(idx++)));
						ih.getDebtor().setNumber(rs.getLong(idx++));
						ih.getDebtor().setName(rs.getString(idx++));
						ih.getDebtor().setCurrency(new Currency(rs.getLong(idx++)));
						ih.getDebtor().getCurrency().setInvoiceAmountDecimals(rs.getInt(idx++));
						ih.getDebtor().setPaymentType(rs.getInt(idx++));
						ih.getDebtor().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
					}
                    if (pdCustomerBillingInfo.existsCBIForCustomer(ih.getDebtor().getID()))
                        ih.getDebtor().setOwnDebtor(true);
                    else
                        ih.getDebtor().setOwnDebtor(false);
					DbUtils.close(rs, stmt);
					if (documentType == 2 && loadArtrans) {
						ar.setPayments(findPaymentsForStatement(invoiceNr));
					}
					return ar;
				}
			}
		} catch (SQLException ex) {
			// If an SQL error occurs partway through, the partially built ar, or null, is returned
			// after the handler runs, unless the handler throws.
			ExceptionHandlerServer.handle(ex);
			return ar;
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached when no header matches or its ID is null.
		return null;
	}

	
	/**
	 * Sets statementGenerated when a credit statement line exists for the header. Only when none
	 * exists, it sets alreadyPaid from whether any linked AR transaction is closed.
	 */
	@Override
	public void checkStatementForApply(InvoiceHeader ih)
			throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmtLine = null;
		ResultSet rsStmt = null;
		try {
			con = Transaction.getConnection();
			String sqlStatementLine = " select count(stl.debitcredit)\n" +
					"  from statementline stl \n" +
					" where stl.invoiceheader_id = ? \n" +
					"and stl.debitcredit = 'C' ";
			stmtLine = con.prepareStatement(sqlStatementLine);
			stmtLine.setLong(1, ih.getID());
			rsStmt = stmtLine.executeQuery();
			// If the count row is missing, statementGenerated keeps its earlier value, and that
			// value decides whether the second query runs.
			if (rsStmt.next()) {
				if (rsStmt.getInt(1) >= 1) {
					ih.setStatementGenerated(true);
				} else {
					ih.setStatementGenerated(false);
				}
			}
			// Closed early because the variables are reused for the second query. The finally
			// block closes them again.
			if (rsStmt != null){
				rsStmt.close();
			}
			if (stmtLine != null){
				stmtLine.close();
			}
			if (!ih.isStatementGenerated()) {
				 sqlStatementLine = "select count(a.artransaction_id) \n" +
				 					"  from statementline stl, artransaction a\n" +
				 					" where stl.invoiceheader_id = ? \n" +
				 					"   and a.artransaction_id = stl.artransaction_id   \n" +
				 					"   and a.Isopen_Yn = 'N' ";
				stmtLine = con.prepareStatement(sqlStatementLine);
				stmtLine.setLong(1, ih.getID());
				rsStmt = stmtLine.executeQuery();
				if (rsStmt.next()) {
					if (rsStmt.getInt(1) >= 1) {
						ih.setAlreadyPaid(true);
					} else {
						ih.setAlreadyPaid(false);
					}
				}
				if (rsStmt != null){
					rsStmt.close();
				}
				if (stmtLine != null){
					stmtLine.close();
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				if (rsStmt != null){
					rsStmt.close();
				}
				if (stmtLine != null){
					stmtLine.close();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
    /**
     * Returns null, not an empty list, when the statement has no open debit lines. Each applied
     * amount is taken from the statement line, not the AR transaction.
     */
    @Override
    public ArrayList findPaymentsForStatement(long invoiceNr)
                                    throws ServerArchipelException {
        ArrayList payments = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            String sqlDebits =
                "select sl.artransaction_id, sl.amount \n" +
                "from invoiceheader ih , statementline sl, artransaction ar\n" +
                "where sl.invoiceheader_id = ih.invoiceheader_id\n" +
                "and ar.debitcredit = 'D'\n" +
                "and sl.artransaction_id  = ar.artransaction_id\n" +
                "and ar.Isopen_Yn = 'Y' \n" +
                "and ih.invoicenumber = ?";
            
            stmt = con.prepareStatement(sqlDebits);
            stmt.setLong(1, invoiceNr);
            int idx = 1;
            rs = stmt.executeQuery();
            // Every row triggers a full load, so this costs one extra query per line.
            while (rs.next()) {
                ARTransaction arDebit =
                    new ARTransaction(rs.getLong(1));
                load(arDebit);
                arDebit.setAppliedAmount(rs.getDouble(2));
                if (payments == null) {
                    payments = new ArrayList();
                }
                payments.add(arDebit);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return payments;
    }


	/**
	 * Returns one loaded Customer per distinct bill-to customer in the current business unit whose
	 * remit identification equals the number as text, with billing info and currency attached.
	 */
	@Override
	public ArrayList getARTransactionViaReferenceNumber(long referenceNumber) 
									throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList all = new ArrayList();
		try {
			// The BU ID is a long taken from the session and concatenated into the SQL. Only the
			// reference number is bound.
			long bu_ID = getSession().getCurrentBusinessUnit().getID();
			String sqlStatement = " select distinct(a.billtocustomer_link_id) " +
			// bill-to customers of the current business unit's AR transactions with this reference
					  "  from artransaction a" +
					  " where a.businessunit_id = " + bu_ID +
					  " and a.remitidentification = ? " +
					  "  order by a.billtocustomer_link_id ";
			stmt = con.prepareStatement(sqlStatement);
			// The column is compared as a string, so the number is bound in its decimal text form,
			// for example 1234 becomes "1234". Leading zeros in stored values will not match.
			stmt.setString(1, "" + referenceNumber);
			rs = stmt.executeQuery();
			while (rs.next()) {
				long billtocustomer_link_id = rs.getLong(1);
				Customer cust = new Customer(billtocustomer_link_id);
				genericLoadInfo(cust);
				CustomerBillingInfo cbi = new CustomerBillingInfo(cust.getID());
				genericLoadInfo(cbi);
				cust.setCustomerBillingInfo(cbi);
				// The currency is loaded after the customer, because the customer load is what
				// sets the currency reference.
				genericLoadInfo(cust.getCurrency());
				all.add(cust);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return all;
	}


}
