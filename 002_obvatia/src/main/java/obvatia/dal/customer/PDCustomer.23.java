package obvatia.dal.customer;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.CustomerBillingComment;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.States;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.ServiceTeam;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCripto;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomer extends PersistenceDelegate<Customer> implements IPDCustomer {

    @Override
    public void loadCustomerInfoForInvoice(Customer cust) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try{
            // Columns are read by position, so the order of this select list is the contract with
            // the mapping below; the three leading constants only pad positions 1 to 3 so real
            // data starts at column 4. The first parameter filters the billing comment by type and
            // the second is the customer id.
            String sqlStatement =
                "select 1, 1, 1," +
                        "  CUST.PAYMENTMETHOD, CUST.DATEACTIVE, CUST.DATEINACTIVE, CUST.INVOICEFREQUENCY_ID, CUST.CURRENCY_ID," +
                        " CURRENCY.INVOICEAMOUNTDECIMALS," +
                        " CUST.DEBTOR_ID, DEBT.CUSTOMERNUMBER, DEBT.NAME, CBI.CUSTOMER_ID," +
                        " CBI.CREDITLIMIT, DEBT.INVOICEADDRESS_ID, CUST.STATES_ID," +
                        " CUST.CITYTAXAUTHORITY_ID, CUST.COUNTYTAXAUTHORITY_ID, CUST.LANGUAGE_ID," +
                        " CUST.MINIMUMINVOICEAMOUNT, CUST.TAXABLE, CUST.COUNTRY_ID, CUST.VISITADDRESS_ID, CUST.paymentmethod," +
                        " CURRENCY.DECIMALS, CUST.LEGALNAME, DEBT.LEGALNAME, CUST.INVOICEADDRESS_ID," +
          				" CUST.EXTRANAME1, CUST.EXTRANAME2, DEBT.EXTRANAME1, DEBT.EXTRANAME2," +
                        " CBI.CONSOLIDATEDINVOICE, CBI.CREDITSQUEEZEPERC, CBI.PAYMENTTERMS_ID" +
                        ", CUST.PASSERBYCUSTOMER, CUST.INVOICECOPIES, CUST.ACTIVE, cc.cluster_id" +
                        ",CUST.WEEKLYMININVAMOUNT, CUST.GARMENTINSURANCE, CUST.rentperiod, CUST.PAYMENTTYPE" +
                        ", CUST.DEFAULTBUSINESSUNIT_ID, CUST.remark " +
                        ", " +
                        " BU.CODE, BU.DESCRIPTION, ST.SERVICETEAM_ID, " +
                        " ST.CODE , ST.DESCRIPTION, " +
                        "  CUST.SPLITINVOICES" +
                        ", DEBT.COUNTRY_ID , (select COUNTRY.CODE from COUNTRY where COUNTRY.COUNTRY_ID = DEBT.COUNTRY_ID)" +
                        ", DEBT.CURRENCY_ID" +
                        ", CBI.paybycustomer_link_id, CUST.CHARGELOSSCHARGE, cbi.paymentterms_id" +
                ", cbi.statementcutoffdate, cbi.statementfrequency_id  " +
                " , (select pt.netpaymentdays from paymentterms pt where cbi.paymentterms_id = pt.paymentterms_id)" +
                ", ccdebt.cluster_id" +
                ", DEBT.paymentmethod, DEBT.paymenttype, CBI.generatepayment, CBI.profilenumber " +
                "," +	"(select min(ccom.description) from customerbillingcomment ccom where  ccom.customer_id =\n" +
                "                                                 CUST.CUSTOMER_ID and ccom.type = ?),\n" +
                "contpers.customer_id, contpers.name, contpers.email, contpers.phone " +
                ", DEBT.EMAIL, CBI.SENDDIRECTINVOICEBYEMAIL, CBI.SENDDIRECTINVOICEBYFAX " +
                ", DEBT.Contractusage, CUST.POREQUIRED, CUST.SUBCONTRACTOR " +
                ", CUST.INVOICECURRENCY_ID "
					+ (hasInvoiceCurrency() ? ", (SELECT C.DEFAULTCURRENCY_ID FROM PLANT P, BUSINESSUNIT BU, COUNTRY C WHERE C.COUNTRY_ID=P.COUNTRY_ID AND P.PLANT_ID=BU.PLANT_ID AND BU.BUSINESSUNIT_ID =CUST.DEFAULTINVOICEBUSINESSUNIT_ID) ":", 1 ")+
                ", CURRENCY.ROUNDINGMETHOD " +
                        " from CUSTOMER CUST " +
                        " left outer join contactperson contpers on contpers.customer_id = CUST.CUSTOMER_ID and contpers.invoicecontactperson = 'Y' \n" +
                        " left outer join (customerspercluster cpc left outer join customercluster cc on cc.cluster_id = cpc.cluster_id) on cpc.customer_id = CUST.customer_id" +
            			" left outer join  SERVICETEAM ST  on ST.SERVICETEAM_ID = CUST.SERVICETEAM_ID   " +
                        ", CUSTOMERBILLINGINFO CBI, " +
                        "CUSTOMER DEBT" +
                        " left outer join (customerspercluster cpcdebt left outer join customercluster ccdebt on ccdebt.cluster_id = cpcdebt.cluster_id) on cpcdebt.customer_id = DEBT.customer_id, " +
                        " CURRENCY , " +
                        " BUSINESSUNIT BU " +
                        "where CUST.DEBTOR_ID = DEBT.CUSTOMER_ID and " +
                        "CUST.DEBTOR_ID = CBI.CUSTOMER_ID and " +
                        "CUST.CURRENCY_ID = CURRENCY.CURRENCY_ID and " +
                        "CUST.CUSTOMER_ID = ? " +
                        " and rownum = 1 " +
                        " AND BU.BUSINESSUNIT_ID = CUST.DEFAULTBUSINESSUNIT_ID " ;

            stmt = con.prepareStatement(sqlStatement);
            // Binds comment type 2 for the statement-comment subselect; the customer id follows as
            // parameter 2.
            stmt.setInt(1, 2);
            stmt.setLong(2, cust.getID());

            rs = stmt.executeQuery();

            // No matching row (for example a customer without billing info, currency or default
            // business unit, all inner-joined) leaves the customer untouched without error.
            if(!rs.next()){
                //--- nothing to do
            }
            else{
                cust.setPaymentMethod(rs.getInt(4));
                cust.setDateActive(rs.getDate(5));
                cust.setDateInactive(rs.getDate(6));
                cust.setInvoiceFrequency(new InvoiceFrequency(rs.getLong(7)));
                // The invoice frequency number is taken to equal its id.
                cust.getInvoiceFrequency().setInvoiceFrequencyNumber((int)cust.getInvoiceFrequency().getID());
                cust.setCurrency(new Currency(rs.getLong(8)));

                cust.getCurrency().setInvoiceAmountDecimals(rs.getInt(9));
                cust.getCurrency().setDecimals(rs.getInt(25));
                cust.setDebtor(new Debtor(rs.getLong(10)));
                cust.getDebtor().setNumber(rs.getLong(11));
                cust.getDebtor().setName(rs.getString(12));

                // Billing info is joined on the debtor id, so this column carries the debtor id,
                // not the customer id.
                long cbiID = rs.getLong(13);
                if(!rs.wasNull()){
                    cust.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(cbiID));
                    cust.getDebtor().getCustomerBillingInfo().setCreditLimit(rs.getDouble(14));
                    // Flag columns read with equals("Y") on the column value throw on NULL; the
                    // surrounding catch hands that to the exception handler and the rest of the
                    // mapping is skipped.
                    cust.getDebtor().getCustomerBillingInfo().setConsolidatedInvoice( rs.getString(33).equals("Y") );
                    cust.getDebtor().getCustomerBillingInfo().setCreditSqueezePerc( rs.getDouble(34));
                }
                else{
                    cust.getDebtor().setCustomerBillingInfo(null);
                }

                long id = rs.getLong(15);
                if(rs.wasNull()){
                    cust.getDebtor().setInvoiceAddress(null);
                }
                else{
                    cust.getDebtor().setInvoiceAddress(new Address(id));
                }

                id = rs.getLong(16);
                if(rs.wasNull()){
                    cust.setStates(null);
                }
                else{
                    cust.setStates(new States(id));
                }

                id = rs.getLong(17);
                if(rs.wasNull()){
                    cust.setCityTaxAuthority(null);
                }
                else{
                    cust.setCityTaxAuthority(new CityCounty(id));
                }

                id = rs.getLong(18);
                if(rs.wasNull()){
                    cust.setCountyTaxAuthority(null);
                }
                else{
                    cust.setCountyTaxAuthority(new CityCounty(id));
                }

                // The language is always created, even when the id column is NULL, in which case
                // getLong yields 0.
                Language lang = new Language(rs.getLong(19));

                genericLoad(lang);

                cust.setLanguage(lang);

                cust.setMinimumInvoiceAmount( rs.getDouble(20));
                cust.setTaxable( rs.getString(21).equals("Y"));
                cust.setCountry(new Country(rs.getLong(22)));

                // The visit address is always created and loaded even if its id is NULL, unlike
                // the invoice addresses.
                cust.setVisitAddress(new Address(rs.getLong(23)));

                // Column 24 is CUST.paymentmethod again, so this overwrites the value set from
                // column 4 with the same data.
                cust.setPaymentMethod( rs.getInt(24));

                // The billing info shares the debtor's invoice address object rather than getting
                // its own.
                if (cust.getDebtor().getCustomerBillingInfo() != null)
                	cust.getDebtor().getCustomerBillingInfo().setInvoiceAddress(cust.getDebtor().getInvoiceAddress());

                cust.setLegalName( rs.getString(26));
                cust.getDebtor().setLegalName( rs.getString(27));

                id = rs.getLong(28);
                if(rs.wasNull()) cust.setInvoiceAddress(null);
                else cust.setInvoiceAddress( new Address(id));

                if(cust.getInvoiceAddress() != null) genericLoadInfo(cust.getInvoiceAddress());

                cust.setExtraname1(rs.getString(29));
                cust.setExtraname2(rs.getString(30));
                cust.getDebtor().setExtraname1(rs.getString(31));
                cust.getDebtor().setExtraname2(rs.getString(32));

                genericLoadInfo(cust.getVisitAddress());

                if(cust.getDebtor().getInvoiceAddress() != null)
                    genericLoadInfo(cust.getDebtor().getInvoiceAddress());

                // The customer invoice address was already loaded just above, so this second load
                // repeats the same work.
                if(cust.getInvoiceAddress() != null)
                    genericLoadInfo(cust.getInvoiceAddress());

                if (cust.getDebtor().getCustomerBillingInfo() != null) {
                    // Payment terms from column 35 are replaced below by column 57, which selects
                    // the same cbi.paymentterms_id, this time with net payment days added.
                    cust.getDebtor().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(35)));
                }

                cust.setPasserByCustomer( rs.getString(36).equals("Y"));
                cust.setInvoiceCopies(rs.getInt(37));
                cust.setActive(rs.getString(38).equals("Y"));

                // The cluster comes from an outer join, so NULL means the customer belongs to no
                // cluster; with several clusters, rownum = 1 keeps an arbitrary one.
                long clusterID = rs.getLong(39);
                if (!rs.wasNull()){
                    cust.setInvoiceCluster(new Cluster(clusterID));
                }
                cust.setWeeklyMinInvAmount(rs.getString(40).equals("Y"));
                cust.setGarmentInsurance(rs.getInt(41));

                cust.setRentPeriod(rs.getInt(42));
                cust.setPaymentType(rs.getInt(43));
                // The business unit is inner-joined on the default business unit id, so it exists
                // whenever a row is returned.
                cust.setDefaultBU(new BusinessUnit(rs.getLong(44)));
                cust.setRemark(rs.getString(45));
                cust.getDefaultBU().setCode(rs.getString(46));
                cust.getDefaultBU().setDescription(rs.getString(47));

                // The service team is outer-joined; code and description are only meaningful when
                // its id is not NULL.
                long servTeamID = rs.getLong(48);
                if (!rs.wasNull()){
                    cust.setServiceTeam(new ServiceTeam(servTeamID));
                    cust.getServiceTeam().setCode(rs.getString(49));
                    cust.getServiceTeam().setDescription(rs.getString(50));
                }

                cust.setSplitInvoices(rs.getInt(51));

                cust.getDebtor().setCountry(new Country(rs.getLong(52)));
                cust.getDebtor().getCountry().setCode(rs.getString(53));

                cust.getDebtor().setCurrency(new Currency(rs.getLong(54)));

                long payByCust_id = rs.getLong(55);
                if(!rs.wasNull() && cust.getDebtor().getCustomerBillingInfo() != null){
                    cust.getDebtor().getCustomerBillingInfo().setPayByCustomer(new Customer(payByCust_id));
                }
                cust.setChargeLossCharge( rs.getString(56).equals("Y"));

                // From column 57 on, positions are tracked with a running index so that skipped
                // groups (when no billing info row exists) still advance past their columns; any
                // column added or removed in the select list before this point shifts every read
                // below.
                int idx = 57;
                if (cust.getDebtor().getCustomerBillingInfo() != null)
                {
                	cust.getDebtor().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(idx++)));
                	cust.getDebtor().getCustomerBillingInfo().setStatementCutOffDate(rs.getDate(idx++));
                	cust.getDebtor().getCustomerBillingInfo().setStatementFrequency(new InvoiceFrequency(rs.getLong(idx++)));
                	cust.getDebtor().getCustomerBillingInfo().getPaymentTerms().setNetPaymentDays(rs.getInt(idx++));
                }
                else
                	idx += 4;

                long debtorclusterID = rs.getLong(idx++);
                if (!rs.wasNull())
                	cust.getDebtor().setInvoiceCluster(new Cluster(debtorclusterID));

                cust.getDebtor().setPaymentMethod(rs.getInt(idx++));
                cust.getDebtor().setPaymentType(rs.getInt(idx++));
                // Unlike the other billing-info groups, this branch has no else that advances idx,
                // so when billing info is null the next reads start two columns early, at
                // generatepayment rather than the statement comment.
                if (cust.getDebtor().getCustomerBillingInfo() != null)
                {
                	cust.getDebtor().getCustomerBillingInfo().setGeneratePayment(rs.getInt(idx++));
                	// The profile number is stored encrypted and is decrypted while loading.
                	cust.getDebtor().getCustomerBillingInfo().setProfileNumber( ABSCripto.decryptPassword( rs.getString(idx++)));
                }

                // statement comment of the customer
                String comm = rs.getString(idx++);
                if (!rs.wasNull()){
                	CustomerBillingComment comments = new CustomerBillingComment();
                	comments.setDescription(comm);
                	cust.getDebtor().setStatementComment(comments);
                }

                //loading contact person
                id = rs.getLong(idx++);
                if (!rs.wasNull()){
                	ContactPerson cp = new ContactPerson(id);
                	cp.setName(rs.getString(idx++));
                	cp.setEMail(rs.getString(idx++));
                	cp.setPhone(rs.getString(idx++));
                	// This dereferences the billing info without a null check, so a contact person
                	// row combined with a missing billing info row raises a NullPointerException
                	// that ends up in the exception handler.
                	cust.getDebtor().getCustomerBillingInfo().setContactPerson(cp);
                }else{
                	// Skip name, email and phone so the debtor email column is read at the right
                	// position when no invoice contact person exists.
                	idx++;
                	idx++;
                	idx++;
                }

                cust.getDebtor().setEMail(rs.getString(idx++));
                if (cust.getDebtor().getCustomerBillingInfo() != null)
                {
                	cust.getDebtor().getCustomerBillingInfo().setSendDirectInvoiceByEmail("Y".equalsIgnoreCase(rs.getString(idx++)));
                	cust.getDebtor().getCustomerBillingInfo().setSendDirectInvoiceByFax("Y".equalsIgnoreCase(rs.getString(idx++)));
                }
                else
                {
                	idx++;
                	idx++;
                }
                cust.getDebtor().setContractUsage(rs.getInt(idx++));
                cust.setPoRequired(rs.getInt(idx++));
                cust.setSubcontractor(rs.getInt(idx++));
                // Column CUST.INVOICECURRENCY_ID; a value of 0 (which getLong also returns for SQL
                // NULL) or no invoice-currency support leaves the invoice currency null.
                long invoiceCurrencyID = rs.getLong(idx++);
                if (hasInvoiceCurrency() && invoiceCurrencyID > 0)
                {
                	cust.setInvoiceCurrency(new Currency(invoiceCurrencyID));
                	genericLoadInfo(cust.getInvoiceCurrency());
                }
                else
                	cust.setInvoiceCurrency(null);
                // This column is the plant's default currency when hasInvoiceCurrency() is true,
                // otherwise the constant 1 placed by the query; with the constant, the plant
                // currency is left untouched rather than set.
                invoiceCurrencyID = rs.getLong(idx++);
                if (rs.wasNull())
                	cust.setPlantCurrency(null);
                else if (hasInvoiceCurrency())
                {
                	cust.setPlantCurrency(new Currency(invoiceCurrencyID));
                	genericLoadInfo(cust.getPlantCurrency());
                }
                cust.getCurrency().setRoundingMethod(rs.getInt(idx++));
            }
        }
        catch(Exception e){
            // Exceptions are passed to the handler instead of being thrown here, so a failure part
            // way leaves the customer partially filled.
            ExceptionHandlerServer.handle(e);
        }
        finally{
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void loadDebtorInfoForInvoice(Debtor debtor) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try{

            String sqlStatement =
                "select CBI.CONSOLIDATEDINVOICE from CUSTOMERBILLINGINFO CBI where CBI.CUSTOMER_ID = ? " ;

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, debtor.getID());

            rs = stmt.executeQuery();

            // Without a billing info row the debtor's existing billing info is kept unchanged.
            if(!rs.next()){
                //--- nothing to do
            }
            else{

                // Billing info is keyed by the debtor's own id.
                debtor.setCustomerBillingInfo(new CustomerBillingInfo(debtor.getID()));
                debtor.getCustomerBillingInfo().setConsolidatedInvoice( rs.getString(1).equals("Y"));
            }
        }
        catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }
        finally{
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Loads only the taxable flag and country; an unknown customer leaves the object unchanged.
     */
    public void loadCustomerInfoForCappedInvoice(Customer cust) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try{
            String sqlStatement =
                "select cust.taxable, cust.country_id\n" +
                "from customer cust\n" +
                "where cust.customer_id = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, cust.getID());

            rs = stmt.executeQuery();

            if (rs.next()){
                // "Y".equals tolerates a NULL taxable flag, reading it as not taxable.
                cust.setTaxable("Y".equals(rs.getString(1)));
                cust.setCountry( new Country( rs.getLong(2) ) );
            }
        }
        catch(Exception e){
            ExceptionHandlerServer.handle(e);
        }
        finally{
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public Currency getCustomerCurrency(long customer_id) throws ServerArchipelException{

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try{
            String sqlStatement =
                "select CURRENCY_ID from CUSTOMER where CUSTOMER_ID = ? " ;

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customer_id);

            rs = stmt.executeQuery();

            // An unknown customer throws here, but the catch hands it to the handler and the
            // method returns null if the handler does not rethrow.
            if(!rs.next()){
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
            else{

                Currency currency = new Currency(rs.getLong(1));
                genericLoadInfo(currency);

                return currency;
            }

        }
        catch (Exception e){
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally{
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public long getCustomerCurrencyByWearerEmployment(long wearerEmploymentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Returns -1 when the wearer employment has no matching customer.
        long currencyID = -1;

        try{
            String sqlStatement =
                    "select C.CURRENCY_ID " +
                    "  from CUSTOMER C " +
                    "  join WEARER W " +
                    "    on W.CUSTOMER_ID = C.CUSTOMER_ID " +
                    "  join WEAREREMPLOYMENT WE " +
                    "    on WE.WEARER_ID = W.WEARER_ID " +
                    " where WE.WEAREREMPLOYMENT_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerEmploymentID);

            rs = stmt.executeQuery();

            if(rs.next()){
                currencyID = rs.getLong(1);
            }

        }
        catch (Exception e){
            ExceptionHandlerServer.handle(e);
        }
        finally{
            DbUtils.close(rs, stmt);
        }

        return currencyID;
    }

    @Override
    public boolean isCurrentBUAnInternalProcessingBUForCustomer(long customer_id, long bu_id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = null;
        try{
            sqlStatement =
                "select 1 from customeractivities ca where ca.customer_id = ? and  ca.internalprocessingbu_id = ? " ;

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customer_id);
            stmt.setLong(2, bu_id);

            rs = stmt.executeQuery();

            // True as soon as any activity links this customer to the business unit.
            if(!rs.next())
                return false;
            return true;
        }
        catch (Exception e){
            ExceptionHandlerServer.handle(e);
            return false;
        }
        finally{
            DbUtils.close(rs, stmt);
        }

    }

    @Override
    public boolean existsCustomersForDebtor(long debtor_id,
                                                  boolean onlyActiveDeliveryCust,
                                                  Date dateInactive) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = null;
        try{
            sqlStatement =
                "SELECT CUSTOMER_ID FROM CUSTOMER WHERE CUSTOMER_ID <> DEBTOR_ID AND DEBTOR_ID = ? " ;

            if(onlyActiveDeliveryCust){
                if(dateInactive != null){
                    // With a date, only customers active and becoming inactive after that date
                    // count; the bound parameter at position 2 exists only in this branch.
                    sqlStatement += " AND ( (ACTIVE = 'Y') AND (DATEINACTIVE > ?)) ";
                }
                else{
                  sqlStatement += " AND (ACTIVE = 'Y') ";
                }
              
            }

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, debtor_id);
            if(onlyActiveDeliveryCust){
                if(dateInactive != null){
                    stmt.setDate(2, dateInactive);
                }
            }
            rs = stmt.executeQuery();

            if(!rs.next())
                return false;
            return true;
        }
        catch (Exception e){
            ExceptionHandlerServer.handle(e);
            return false;
        }
        finally{
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void updateCustomerRelated(long customer_id, int value) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try{

            sqlStatement = "update customer set customerrelated = ? where customer_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, value);
            stmt.setLong(2, customer_id);
            // Runs within the shared transaction connection; an id matching no row updates nothing
            // without error.
            stmt.execute();

        }
        catch (Exception e){
            ExceptionHandlerServer.handle(e);
        }
        finally{
            DbUtils.close(stmt);
        }
    }

    @Override
    public int getCustomerRelatedValue(long id) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try{
            String sqlStatement = "select CUSTOMERRELATED from CUSTOMER where CUSTOMER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, id);

            rs = stmt.executeQuery();

            if(!rs.next()){
                // A missing customer is routed to the handler, and 0 is returned if it does not
                // rethrow, which is indistinguishable from a stored value of 0.
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
            else{

               return rs.getInt(1);
            }

        }
        catch (Exception e){
            ExceptionHandlerServer.handle(e);
            return 0;
        }
        finally{
            DbUtils.close(rs, stmt);
        }
    }
}
