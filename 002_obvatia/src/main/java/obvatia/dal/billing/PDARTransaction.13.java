package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.ARBalance;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import org.springframework.stereotype.Repository;

@Repository
public final class PDARTransaction extends PersistenceDelegate<ARTransaction> implements IPDARTransaction {

    /**
     * Only the first row is used. If there is none, the header's pay-by customer is left
     * unchanged. The column order of the prepared statement must match the seven getters below,
     * and customerType is not used.
     */
    private void getCustomerInfo( PreparedStatement stmt, InvoiceHeader ih, long customer_id, int customerType ) throws SQLException {
		stmt.setLong( 1, customer_id );
		ResultSet rs = null;
		int idx = 1;
		try {
			rs = stmt.executeQuery();
			if (rs.next()) {
				ih.setPayByCustomer( new Customer( rs.getLong( idx++ ) ) );
				ih.getPayByCustomer().setNumber( rs.getLong( idx++ ) );
				ih.getPayByCustomer().setName( rs.getString( idx++ ) );
				ih.getPayByCustomer().setCurrency( new Currency( rs.getLong( idx++ ) ) );
				ih.getPayByCustomer().getCurrency().setInvoiceAmountDecimals( rs.getInt( idx++ ) );
				ih.getPayByCustomer().setPaymentType( rs.getInt( idx++ ) );
				ih.getPayByCustomer().setDefaultBU( new BusinessUnit( rs.getLong( idx++ ) ) );
			}
			DbUtils.close( rs );
		} finally {
			if(rs!=null)
				rs.close();
		}
	}
    /**
     * Method to get payment for UNAPPLY process
     * @return ArrayList<ARTransaction> - list of debit ar transactions applied to the given credit ar transaction through cash applications
     * @param arTransactionID - the actual credit ar transaction's ID for which is the unapply process
     */
    @Override
    public ArrayList getPaymentForUnapply( long arTransactionID ) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList ar = new ArrayList();

        try
        {
            String sqlStatement = " select distinct AR.ARTRANSACTION_ID,                 AR.Originaltransaction_Id,\n" +
                "                ART.ARTRANSACTIONTYPE_ID,\n" +
                "                ART.TYPENUMBER,\n" +
                "                ARTD.DESCRIPTION,\n" +
                "                ART.PREDEFINED,\n" +
                "                AR.INVOICENUMBER,\n" +
                "                AR.ARTRANSACTIONDATE,\n" +
                "                CU.CUSTOMER_ID,\n" +
                "                CU.CUSTOMERNUMBER,\n" +
                "                R.ROUTE_ID,\n" +
                "                R.ROUTENUMBER,\n" +
                "                AR.AMOUNT,\n" +
                "                CU.NAME,\n" +
                "                AR.DEBITCREDIT, \n" +
                "                CA.AMOUNT,\n" +
                "                       CA.APPLYDATE,  \n" +
                "                     CA.CASHAPPLICATION_ID" +
                "   from ARTRANSACTION AR\n" +
                "  left outer join ROUTE R on AR.ROUTE_ID = R.ROUTE_ID\n" +
                "  left outer join ARTRANSACTIONTYPE_DESC ARTD on ARTD.ARTRANSACTIONTYPE_ID =\n" +
                "                                                AR.ARTRANSACTIONTYPE_ID\n" +
                "                                            and ARTD.LANGUAGE_ID = ?,\n" +
                " ARTRANSACTIONTYPE ART ,CUSTOMER CU, CASHAPPLICATION CA \n" +

                " where \n" +
                " AR.ORIGINALTRANSACTION_ID = AR.ARTRANSACTION_ID -- EXCLUDE DISCOUNT AND WRITE OFF TRANSACTIONS \n" +
                " AND CA.DEBITARTRANSACTION_ID = AR.ARTRANSACTION_ID \n" +
                " AND CA.CREDITARTRANSACTION_ID = ? \n" +
                " AND CA.UNAPPLIED_YN = 'N' \n" +
                "   and AR.DEBITCREDIT = 'D' \n" +
                "   and AR.BILLTOCUSTOMER_LINK_ID = CU.CUSTOMER_ID \n" +
                "   and AR.ARTRANSACTIONTYPE_ID = ART.ARTRANSACTIONTYPE_ID  \n" +
                "     order by ar.originaltransaction_id, art.artransactiontype_id, ar.artransaction_id  \n" +
                " ";
            // The first placeholder is the language inside the outer join condition, and the
            // second is the credit transaction. They are bound in that order because that is the
            // order they appear in the text.
            stmt = con.prepareStatement( sqlStatement );

            int idx = 1;
            stmt.setLong( idx++, getSession().getCurrentLanguage().getID() );
            stmt.setLong( idx++, arTransactionID );
            rs = stmt.executeQuery();
            long originalTrans_ID = -1, artransType_ID = -1;
            boolean predefined = true;
            ARTransaction arTrans = null;
            ARTransactionType arTransType = null;

            // Only debit transactions whose original ID equals their own ID are returned, and only
            // through cash applications that are still applied. The same debit can appear once per
            // cash application, because CASHAPPLICATION_ID is part of the distinct row.
            while (rs.next())
            {
                idx = 1;
                // Columns 2, 3 and 6 are read by position before the sequential idx walk. The walk
                // later skips column 2 explicitly so that it stays aligned with the select list.
                originalTrans_ID = rs.getLong( 2 );
                artransType_ID = rs.getLong( 3 );
                predefined = rs.getString( 6 ).equals( "Y" );
                arTrans = new ARTransaction( rs.getLong( idx++ ) );
                arTrans.setOriginalArtransaction( originalTrans_ID );
                idx++; // originalTrans_ID

                arTransType = new ARTransactionType( rs.getLong( idx++ ) );
                arTransType.setTypeNumber( rs.getInt( idx++ ) );
                arTransType.setAllDescriptions( getSession().getCurrentLanguage(), rs.getString( idx++ ) );
                arTransType.setPredefined( rs.getString( idx++ ).equals( "Y" ) );
                arTrans.setARTransactionType( arTransType );

                arTrans.setInvoiceNumber( rs.getLong( idx++ ) );
                arTrans.setArtransactionDate( rs.getDate( idx++ ) );
                CustomerLink cu = new CustomerLink( rs.getLong( idx++ ) );
                arTrans.setBillToCustomerLinK( cu );
                cu.setCustomerNumber( rs.getLong( idx++ ) );
                // ROUTE_ID comes from an outer join and can be null. wasNull refers to this
                // getLong, and when it is true the route number column is skipped so that idx
                // still lands on AR.AMOUNT.
                Route route = new Route( rs.getLong( idx++ ) );
                if (!rs.wasNull())
                {
                    arTrans.setRoute( route );
                    route.setRouteNumber( rs.getInt( idx++ ) );
                }
                else
                    idx++;

                arTrans.setAmount( rs.getDouble( idx++ ) );
                cu.setName( rs.getString( idx++ ) );
                arTrans.setDebitCredit( rs.getString( idx++ ) );
                // The applied amount and last apply date come from the cash application row, not
                // from the transaction itself.
                arTrans.setAppliedAmount( rs.getDouble( idx++ ) );
                arTrans.setLastApplyDate( rs.getDate( idx++ ) );
                arTrans.setCashApplicationID( rs.getLong( idx++ ) );

                ar.add( arTrans );

            }
            return ar;
        }
        catch (Exception ex)
        {
			ExceptionHandlerServer.handle(ex);
            // The caller gets null rather than an empty list when the handler does not rethrow.
            return null;
        }
        finally
        {
           DbUtils.close( rs, stmt );
        }
    }

    @Override
    public void updateAmountForOpenDiference( double invAmount, ArrayList openDiffs ) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try
        {
            // The first ID placeholder is already written into the text. The loop below adds one
            // ",?" for each element after the first, so the IN list always has exactly one
            // placeholder per element. For three elements this gives "in (?,?,?)".
            String sqlStatement =
                "update artransaction \n" +
                "set artransaction.amount = artransaction.amount + ?\n" +
                "where artransaction.artransaction_id in (?";
            Iterator itVar = openDiffs.iterator();
            // An empty list returns without touching the database. This also avoids building an
            // "in ()" clause, which would not be valid SQL.
            if (itVar.hasNext())
            {
                itVar.next();
            }
            else
                return;

            StringBuilder sqlStatementSB = new StringBuilder();
            while (itVar.hasNext())
            {
                itVar.next();
                sqlStatementSB.append( ",?" );
            }
            sqlStatement += sqlStatementSB.toString() + ")";
            stmt = con.prepareStatement( sqlStatement );
            Iterator itValue = openDiffs.iterator();
            // Parameter 1 is the amount added to every row, so the IDs are bound from index 2
            // onward. For three IDs that means indexes 2, 3 and 4.
            stmt.setDouble( 1, invAmount );
            int i = 2;
            while (itValue.hasNext())
            {
                Object o1 = itValue.next();
                // Elements may be ARTransaction objects or Long IDs. Any other element type is
                // bound as -1.
                long arId = -1;
                if (o1 instanceof ARTransaction)
                    arId = ((ARTransaction) o1).getID();
                else if (o1 instanceof Long)
                {
                    arId = ( (Long) o1).longValue();
                }
                stmt.setLong( i, arId );
                i++;
            }
            stmt.executeUpdate();
        }
        catch (Exception e)
        {
			ExceptionHandlerServer.handle(e);
        }
        finally
        {
			DbUtils.close(stmt);
        }
    }

    /**
     * method to verify if any other transaction exists with
     * same business unit_id, transaction date, billtocustomer link id , debitcredit, artransactiontypeid, invoice number and remit identification
     * @param buID - business unit ID
     * @param transDate - transaction date
     * @param custID - billtocustomer_link_id
     * @param transTypeID - transaction type ID
     * @param invoiceNR - invoice number
     * @param remit - remit identification
     * @param debCred - transaction debit credit
     * @return artransaction ID if any other transaction exists, otherwise return -1
     */
    @Override
    public long verifyIfAnyOtherTransactionExist (long buID, Date transDate, long custID, long transTypeID, long invoiceNR, String remit, String debCred)
     throws ServerArchipelException {
       Connection con = Transaction.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;
       try {
           String sqlStatement ="select a.artransaction_id\n"+
                                "from artransaction a\n"+
                                "where a.businessunit_id = ?\n"+
                                "and a.artransactiondate = ?\n"+
                                "and a.billtocustomer_link_id = ?\n"+
                                "and a.debitcredit = ? \n"+
                                "and a.artransactiontype_id = ?\n"+
                                "and a.invoicenumber = ?\n";

           // The remit condition is appended only for a non-empty remit. The same test is repeated
           // at bind time so that the placeholder count matches the number of values bound.
           if(remit!=null && !"".equals(remit)) {
              sqlStatement += "and (a.remitidentification = ? )\n";
           }

           int index = 1;
           stmt = con.prepareStatement(sqlStatement);

           stmt.setLong(index++,buID);
           stmt.setDate(index++,transDate);
           stmt.setLong(index++,custID);
           // debitcredit is bound before the type ID because that is its position in the where
           // clause, not the order of the method parameters.
           stmt.setString(index++, debCred);
           stmt.setLong(index++,transTypeID);
           stmt.setLong(index++,invoiceNR);
           if(remit!=null && !"".equals(remit)) {
             stmt.setString(index++,remit);
           }
           rs = stmt.executeQuery();
           // Only the first matching ID is returned even if several rows match. -1 means no match.
           if (!rs.next()) {
             return -1;
           }
           else {
            return rs.getLong(1);
          }
       }

       catch (Exception e) {
			ExceptionHandlerServer.handle(e);
        }
        finally
        {
          DbUtils.close( rs, stmt );
        }
       // This is reached only when the handler swallowed an exception, so the caller sees -1
       // exactly as for "not found".
       return -1;
     }
     /**
     *
     * method to verify if any other transaction exists with
     * same business unit_id, debitcredit, artransactiontypeid and original transaction id
     * @param buID - business unit ID
     * @param transTypeID - transaction type ID
     * @param debCred - transaction debit credit
     * @param originalTrans_ID - original transaction id
     * @return artransaction ID if any other transaction exists, otherwise return -1
     */
    @Override
    public long verifyIfAnyOtherTransactionExist (long buID, long transTypeID, String debCred, long originalTrans_ID)
     throws ServerArchipelException {
       Connection con = Transaction.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;
       try {
           String sqlStatement =" select a.artransaction_id\n"+
                                "    from artransaction a\n"+
                                "   where a.businessunit_id = ?\n"+
                                "     and a.debitcredit = ?\n"+
                                "     and a.artransactiontype_id = ?\n"+
                                "     and a.originaltransaction_id = ? ";

           int index = 1;
           stmt = con.prepareStatement(sqlStatement);
           stmt.setLong(index++,buID);
           stmt.setString(index++, debCred);
           stmt.setLong(index++,transTypeID);
           stmt.setLong(index++,originalTrans_ID);
           rs = stmt.executeQuery();
           // Only the first match is returned, and -1 means none was found. Bind order follows the
           // where clause, so debitcredit comes before the type ID.
           if (!rs.next()) {
             return -1;
           }
           else {
            return rs.getLong(1);
          }
       }

       catch (Exception e) {
			ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close( rs, stmt );
        }
       // This is reached only after a handled exception, and the result cannot be told apart from
       // "not found".
       return -1;
     }

  @Override
  public ArrayList getARTransSimpleCollection( SelectionCriteria sc ) throws ServerArchipelException {
		// The customer filter is lifted out of the criteria and removed before getSQLWhere runs,
		// so it is never turned into a bind variable. Its value must be a Long, since it is cast
		// directly. When no such condition exists the ID stays -1 and the customer tables are left
		// out of the query entirely.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
        long billToOrPayByCust_ID = -1;


		try {
            if( sc !=null ){
                SelectionCriteria.ConditionObject co = sc.getConditionForField("debtorOrPayByCust");
                if(co!=null){
                    billToOrPayByCust_ID = (Long)co.value;
                    sc.removeCondition(co); // deals with unmapped parameter
                }

            }

            // The column order here drives the idx sequence in the read loop below. Adding,
            // removing or moving a column means shifting every later getter. The description
            // sub-select sits at position 18, between TIMESTAMP and the two business unit
            // sub-selects.
            String sqlStatement = "SELECT A.ARTRANSACTION_ID,\n" +
                                  "       A.BUSINESSUNIT_ID,\n" +
                                  "       A.PROCESSBUSINESSUNIT_ID,\n" +
                                  "       A.ARTRANSACTIONDATE,\n" +
                                  "       A.REMITIDENTIFICATION,\n" +
                                  "       A.BILLTOCUSTOMER_LINK_ID,\n" +
                                  "       A.AMOUNT,\n" +
                                  "       A.TOTALAPPLIEDAMOUNT, \n" +
                                  "       A.PAYMENTTYPE,\n" +
                                  "       A.INVOICENUMBER,\n" +
                                  "       A.Debitcredit,\n" +
                                  "       A.ARTRANSACTIONTYPE_ID,\n" +
                                  "       C.TYPENUMBER,\n" +
                                  "       A.Arbalance_Id,"+
                                  "        A.REMARK,   \n" +
                                  "       A.SYSTEMUSER_ID,\n" +
                                  "       A.TIMESTAMP, \n" +
                                  getCFsDescriptionSubSelect("A.ARTRANSACTIONTYPE_ID","ARTRANSACTIONTYPE",String.valueOf(getSession().getCurrentLanguage().getID()))+" DESCR, \n"+
                                  "       (SELECT BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID=A.BUSINESSUNIT_ID),\n" +
                                  "       (SELECT BU.DESCRIPTION FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID=A.BUSINESSUNIT_ID), \n"+
                                  "      A.ORIGINALTRANSACTION_ID ,                    \n" +
                                  " CASE\n" +
                                  "             WHEN (A.DEBITCREDIT = 'C' AND\n" +
                                  "                  (SELECT COUNT(CA.CASHAPPLICATION_ID)\n" +
                                  "                      FROM CASHAPPLICATION CA\n" +
                                  "                     WHERE CA.CREDITARTRANSACTION_ID = A.ARTRANSACTION_ID\n" +
                                  "                       AND CA.UNAPPLIED_YN = 'N') > 0) THEN\n" +
                                  "              'Y'\n" +
                                  "             WHEN (A.DEBITCREDIT = 'D' AND\n" +
                                  "                  (SELECT COUNT(CA.CASHAPPLICATION_ID)\n" +
                                  "                      FROM CASHAPPLICATION CA\n" +
                                  "                     WHERE CA.DEBITARTRANSACTION_ID = A.ARTRANSACTION_ID\n" +
                                  "                       AND CA.UNAPPLIED_YN = 'N') > 0) THEN\n" +
                                  "              'Y'\n" +
                                  "             ELSE\n" +
                                  "              'N'\n" +
                                  "       END existsAppliedCashApplication " +
                                  "      , CASE \n" +
                                  "             WHEN (SELECT COUNT(CCT.CREDITCARDTRANSACTION_ID) \n" +
                                  "                     FROM CREDITCARDTRANSACTION CCT \n" +
                                  "                    WHERE CCT.ARTRANSACTION_ID = A.ARTRANSACTION_ID \n" +
                                  "                      AND CCT.STATUS IN (0, \n" +
                                  "                                         1, 3)) > 0 THEN \n" +
                                  "              'Y' \n" +
                                  "             ELSE \n" +
                                  "              'N' \n" +
                                  "       END existcreditcardtransaction, \n" +
                                  "        (SELECT CCT.STATUS\n" +
                                  "         FROM CREDITCARDTRANSACTION CCT\n" +
                                  "         WHERE CCT.ARTRANSACTION_ID = A.ARTRANSACTION_ID) creditCardTransactionStatus" +
                                  "  FROM ARTRANSACTION A " +
                                  "      ,ARTRANSACTIONTYPE C "+
                                  (billToOrPayByCust_ID > -1 ? " ,CUSTOMER_LINK CL1 " +
                                     ",CUSTOMERBILLINGINFO CustBI ": " ") +
                                  " WHERE A.ARTRANSACTIONTYPE_ID = C.ARTRANSACTIONTYPE_ID \n" +
                                  "   AND C.TYPENUMBER != 2 "+
                                  (billToOrPayByCust_ID > -1 ? 
                                     "  AND A.BILLTOCUSTOMER_LINK_ID = CL1.CUSTOMER_LINK_ID "+
                                            "  AND CL1.CUSTOMER_LINK_ID = CustBI.Customer_Id "+
                                            "  AND (CL1.CUSTOMER_ID = " + billToOrPayByCust_ID + 
                                            " or ( A.Invoiceheader_Id is null and CustBI.Paybycustomer_Link_Id = " + billToOrPayByCust_ID + " ) ) ": " ");
			

                                  // Each flag condition is recognised only when it is the first
                                  // field of the criteria. It is removed once its SQL fragment has
                                  // been appended, so getSQLWhere does not emit it a second time.
                                  if (sc != null) {

                              if (sc.getField(0).equals( "open" )) {
                                sqlStatement += " and A.ISOPEN_YN='Y' ";
                                sc.removeCondition("open", 1, "null", 9);

                              }

                            if (sc.getField(0).equals( "closed" )) {
                                sqlStatement += " and A.ISOPEN_YN='N' ";
                                sc.removeCondition("closed", 1, "null", 9);

                            }
                            if (sc.getField(0).equals( "applied_payments" )) {
                                sqlStatement += " AND A.DEBITCREDIT = 'C' AND (C.PREDEFINED <> 'Y' OR (C.PREDEFINED = 'Y' and C.TYPENUMBER = 5 ) )"+
                                                " AND A.OriginalTransaction_ID = A.ARTransaction_ID \n";
                                sc.removeCondition("applied_payments", 1, "null", 9);

                            }
                            if (sc.getField(0).equals("exists_cash_application" )) {
                                sqlStatement += " AND EXISTS (SELECT 1 \n"+
                                "          FROM CASHAPPLICATION CA \n"+
                                "         WHERE CA.CREDITARTRANSACTION_ID = A.ARTRANSACTION_ID \n"+
                                "           AND CA.UNAPPLIED_YN = 'N') \n";
                                sc.removeCondition("exists_cash_application", 1, "null", 9);
                            }

                           }
                                  // The main statement has no placeholders of its own, so binding
                                  // of the remaining criteria starts at index 1. Binding happens
                                  // only when getSQLWhere produced a clause.
                                  String sqlWhere = getSQLWhere(sc);
                                  if (sqlWhere != null)
                                    sqlStatement = sqlStatement.concat(" AND "+sqlWhere);

                                  sqlStatement = sqlStatement.concat(" order by A.ARTRANSACTIONDATE ");



			stmt = con.prepareStatement(sqlStatement);
            if(sqlWhere!=null)
                doBindVariables( 1, stmt, sc );
			rs = stmt.executeQuery();
			al = new ArrayList();
			int idx = 1;
			while (rs.next()) {
				idx = 1;
				long id = rs.getLong(idx++);
				ARTransaction artransaction = new ARTransaction(id);
				artransaction.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                artransaction.setProcessBusinessUnitID(new BusinessUnit(rs.getLong(idx++)));
				artransaction.setArtransactionDate(rs.getDate(idx++));
				artransaction.setRemitIdentification(rs.getString(idx++));
				artransaction.setBillToCustomerLinK(new CustomerLink(rs.getLong(idx++)));
                artransaction.setAmount(rs.getDouble(idx++));
                artransaction.setTotalAppliedAmount(rs.getDouble(idx++));
                artransaction.setPaymenttype(rs.getInt(idx++));
				artransaction.setInvoiceNumber(rs.getLong(idx++));
				artransaction.setDebitCredit(rs.getString(idx++));
				artransaction.setARTransactionType(new ARTransactionType(rs.getLong(idx++)));
				artransaction.getARTransactionType().setTypeNumber(rs.getInt(idx++));
                long arBalance_id = rs.getLong(idx++);
                // wasNull has to be checked right after the getLong that read the balance ID. A
                // null column is distinguished from ID 0 this way, and the balance is left null in
                // that case.
                if(rs.wasNull())
                    artransaction.setARBalance(null);
                else
                    artransaction.setARBalance(new ARBalance(arBalance_id));
                
				artransaction.setRemark(rs.getString(idx++));
				artransaction.setSystemUserID(rs.getLong(idx++));
				artransaction.setTimestamp(rs.getTimestamp(idx++));

                ArrayList allDescriptions = new ArrayList();
                allDescriptions.add(new DescriptionObject('U',getSession().getCurrentLanguage(),rs.getString(idx++)));
				artransaction.getARTransactionType().setAllDescriptions(allDescriptions);
                // This query never loads open differences, so each row starts with none and an
                // open difference amount of 0.0.
                artransaction.setOpenDifference(null);
                artransaction.setAmountOpenDifference(0.0);

                artransaction.getBusinessUnit().setCode(rs.getString(idx++));
                artransaction.getBusinessUnit().setDescription(rs.getString(idx++));
                artransaction.setOriginalArtransaction(rs.getLong(idx++));
                artransaction.setAppliedArtransaction("Y".equalsIgnoreCase(rs.getString(idx++)));
                artransaction.setExistcreditcardtransaction("Y".equalsIgnoreCase(rs.getString(idx++)));
                // If no credit card transaction row exists, the sub-select yields null and getInt
                // reads it as 0.
                artransaction.setCreditCardTransactionStatus(rs.getInt(idx++));
				al.add(artransaction);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
       // The list is null if the exception came before it was created. Otherwise it holds whatever
       // rows were read before the exception.
       return al;
  }
}
