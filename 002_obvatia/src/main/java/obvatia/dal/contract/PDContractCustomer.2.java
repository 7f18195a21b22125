package obvatia.dal.contract;

import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.billing.CustomerBillingComment;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractType;
import obvatia.bl.contract.IContractInUseByColumns;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerPrepCharge;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDContractCustomer extends PDPOChild<ContractCustomer> implements IPDContractCustomer {
    /**
     * Maps each row of a fixed positional select into a ContractCustomer. Columns are read
     * strictly by position, so the select list must keep this exact order and count; every skipped
     * branch advances the index by the number of columns it would have read, keeping later reads
     * aligned.
     */
    private ArrayList getArrayFromRS(ResultSet rs) throws SQLException {
        // The fetch size is only a capacity hint; the list still grows to the number of rows
        // returned.
        ArrayList al = new ArrayList(rs.getFetchSize());
        ContractCustomer contractCustomer = null;
        long id;
        long contractID;
        long customerID;
        long systemUserID;
        long userGroupID;
        long masterNumber;
        int index;

        while (rs.next()) {
            index = 1;
            id = rs.getLong(index);
            index++;
            contractCustomer = new ContractCustomer(id);
            contractID = rs.getLong(index++);
            contractCustomer.setContractID(contractID);
            contractCustomer.setContract(new Contract(contractID));
            customerID = rs.getLong(index++);
            contractCustomer.setCustomerID(customerID);
            contractCustomer.setCustomer(new Customer(customerID));
            contractCustomer.setCode(rs.getString(index++));
            contractCustomer.setDescription(rs.getString(index++));
            contractCustomer.setStartDateCustomerContract(rs.getDate(index++));
            contractCustomer.setEndDateCustomerContract(rs.getDate(index++));
            contractCustomer.setOwner(rs.getString(index++));

            // wasNull here refers to the owner column just read. When the owner is null, the
            // contact person column is skipped, so the contact person name stays unset on the
            // object.
            if (!rs.wasNull()) {
                contractCustomer.setContactPersonName(rs.getString(index++));
            } else {
                index++;
            }
            systemUserID = rs.getLong(index++);
            contractCustomer.setSystemUserID(systemUserID);
            contractCustomer.setTimestamp(rs.getTimestamp(index++));
            contractCustomer.setSignDate(rs.getDate(index++));
            contractCustomer.setStartDate(rs.getDate(index++));
            contractCustomer.setEndDate(rs.getDate(index++));
            contractCustomer.setTerminationDate(rs.getDate(index++));
            contractCustomer.setDuration(rs.getShort(index++));
            contractCustomer.setTermOfNotice(rs.getShort(index++));
            contractCustomer.setAutExtensionPeriod(rs.getShort(index++));
            contractCustomer.setPurchaseOrder(rs.getString(index++));
            userGroupID = rs.getLong(index++);

            // A SQL NULL user group id reads back as 0 from getLong, so wasNull decides between an
            // explicit null user group and a UserGroup carrying the id.
            if (rs.wasNull()) {
                contractCustomer.setUserGroup(null);
            } else {
                contractCustomer.setUserGroup(new UserGroup(userGroupID));
            }
            contractCustomer.setContractType(new ContractType(contractID));
            contractCustomer.getContractType().setCode(rs.getString(index++));
            contractCustomer.getContractType().setDescription(rs.getString(index++));

            // The customer was created a few lines above, so this branch reads number and name.
            // The else branch still advances by two so the column positions match the select.
            if (contractCustomer.getCustomer() != null) {
                contractCustomer.getCustomer().setNumber(rs.getLong(index++));
                contractCustomer.getCustomer().setName(rs.getString(index++));
            } else {
                index += 2;
            }
            // Reads the account manager id without advancing the index. The same position is then
            // either consumed together with the name (two columns) or skipped as a pair when the
            // id is NULL.
            id = rs.getLong(index);

            if (!rs.wasNull()) {
                contractCustomer.setAccountManager(new Employee(id));
                index++;
                contractCustomer.getAccountManager().setName(rs.getString(index++));
            } else {
                contractCustomer.setAccountManager(null);
                index += 2;
            }
            if (contractCustomer.getCustomer() != null) {
                contractCustomer.getCustomer().setMasterAccountRelation(rs.getInt(index++));
                contractCustomer.getCustomer().setUseMasterAccount(rs.getInt(index++));
                // Skips a third customer-related column that is selected but not mapped, keeping
                // the six master account, business unit and address columns at their expected
                // positions.
                index++;
            } else {
                index += 3;
            }

            if (contractCustomer.getCustomer() != null) {
                masterNumber = rs.getLong(index++);

                // A master account is attached only when the master number is non-NULL and the
                // customer's use-master-account flag is not 1. Otherwise getMasterAccount keeps
                // whatever the Customer constructor set.
                if (!rs.wasNull() && contractCustomer.getCustomer().getUseMasterAccount() != 1) {
                    contractCustomer.getCustomer().setMasterAccount(new MasterAccount());
                    contractCustomer.getCustomer().getMasterAccount().setNumber(masterNumber);
                }
                contractCustomer.getCustomer().setDefaultBU(new BusinessUnit());
                contractCustomer.getCustomer().getDefaultBU().setDescription(rs.getString(index++));
                contractCustomer.getCustomer().getDefaultBU().setCode(rs.getString(index++));
                contractCustomer.getCustomer().setVisitAddress(new Address());
                contractCustomer.getCustomer().getVisitAddress().setStreet(rs.getString(index++));
                contractCustomer.getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(index++));
                contractCustomer.getCustomer().getVisitAddress().setCity(rs.getString(index++));
            } else {
                // Six columns are skipped: master number, business unit description and code, and
                // street, zip code and city.
                index += 6;
            }
            contractCustomer.setPurchaseOrderNumber(rs.getString(index++));
            contractCustomer.setPOValue(rs.getInt(index++));
            contractCustomer.setExpirationDate(rs.getDate(index++));
            contractCustomer.setPOStartDate(rs.getDate(index++));
            contractCustomer.setInstallDate(rs.getDate(index++));
            // Only the exact string "Y" maps to true; NULL, "N" or any other value gives false.
            // The same rule applies to the other Y/N flags in this file.
            contractCustomer.setWearerQtyControl("Y".equals(rs.getString(index++)));
            contractCustomer.setCplQtyControl("Y".equals(rs.getString(index++)));
            contractCustomer.setBrandCode(rs.getString(index++));
            contractCustomer.setBrandDescription(rs.getString(index++));
            contractCustomer.setQmCode(rs.getString(index++));
            contractCustomer.setQmDescription(rs.getString(index++));
            al.add(contractCustomer);
        }
        return al;
    }

    /**
     * Variation on getCollection with extra JOINs based on customer
     * to use when using the selection criteria. Which additional objects
     * are filled depends on the visible (additional) columns.
     */
    @Override
    public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
        // The connection comes from the current Transaction and is not closed here; the finally
        // block closes only the result set and statement.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {
            String sqlStatement = " from contract c " +
                    "  join contractcustomer cc " +
                    "    on c.contract_id = cc.contract_id " +
                    "  left outer join customer " +
                    "    on cc.customer_link_id = customer.customer_id " +
                    "  left outer join employee em " +
                    "    on c.accountmanager_id = em.employee_id " +
                    "  left outer join customer c2 " +
                    "    on customer.masteraccount_id = c2.customer_id " +
                    "  left outer join businessunit bu " +
                    "    on customer.defaultbusinessunit_id = bu.businessunit_id " +
                    "  left outer join address addr " +
                    "    on customer.visitaddress_id = addr.address_id " +
                    "\t left outer join customerbillinginfo cbi " +
                    "    on cbi.customer_id = customer.customer_id, contracttype ct " +
                    " where c.contracttype_id = ct.contracttype_id ";

            // A null where clause means the selection criteria add no conditions, so the base join
            // condition on contract type is the only filter.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND ").concat(sqlWhere);
            }
            // The number of visible-column flags equals the number of public fields on
            // IContractInUseByColumns. The positions in columns[] are the same indices that
            // getDBColumnNameByIndex translates into SQL expressions.
            int nrCols = IContractInUseByColumns.class.getFields().length;
            boolean[] columns = getVisibleColumns(sc, nrCols);
            boolean[] extraColumns = getVisibleAdditionalColumns(sc);
            // These thirteen fixed columns are read positionally at the start of each row, in
            // exactly this order. Adding or reordering one requires the same change in the read
            // loop below.
            String fixedColumns = "cc.contractcustomer_id, cc.purchaseordernumber, cc.purchaseordervalue, cc.postartdate, " +
                    " cc.expirationdate, cc.installdate," +
                    "c.contract_id, c.code, c.description, cc.customer_link_id, " +
                    "            cbi.customer_id, customer.customernumber, customer.name";

            String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, fixedColumns, "c.contract_id", this);

            stmt = con.prepareStatement(sqlToExecute);
            boolean isCount = isCountSelect(sc);
            int index = 1;
            if (sqlWhere != null) {
                // Where-clause variables are bound first, starting at position 1. The index is
                // then advanced past them, although row-load binding below does not take that
                // index as an argument.
                doBindVariables(index, stmt, sc);
                index += sc.getNoOfConditionsUsedToBindVariables();
            }
            doBindRowLoadVariables(stmt, sc);

            rs = stmt.executeQuery();
            al = new ArrayList();

            // In count mode the query returns a single row whose first column is the count. The
            // result is a one-element list holding a Long instead of ContractCustomer objects.
            if (isCount && rs.next()) {
                //Return immediately - single-element arrayList
                al.add((long) rs.getLong(1));
                return al;
            }
            ContractCustomer contractCustomer = null;
            long id;
            Double price;
            String prices;
            int idx;
            CustomerPrepCharge customerPrepCharge;
            while (rs.next()) {
                index = 1;
                contractCustomer = new ContractCustomer(rs.getLong(index++));
                contractCustomer.setPurchaseOrderNumber(rs.getString(index++));
                contractCustomer.setPOValue(rs.getInt(index++));
                contractCustomer.setPOStartDate(rs.getDate(index++));
                contractCustomer.setExpirationDate(rs.getDate(index++));
                contractCustomer.setInstallDate(rs.getDate(index++));
                id = rs.getLong(index++);
                contractCustomer.setContractID(id);
                contractCustomer.setContract(new Contract(id));
                contractCustomer.setCode(rs.getString(index++));
                contractCustomer.setDescription(rs.getString(index++));
                id = rs.getLong(index++);
                contractCustomer.setCustomerID(id);
                contractCustomer.setCustomer(new Customer(id));
                id = rs.getLong(index++);

                // cbi comes from a left outer join, so a NULL cbi.customer_id means the customer
                // has no billing info row. Billing info is then set to null, and the
                // billing-dependent columns below are skipped or left unmapped.
                if (!rs.wasNull()) {
                    contractCustomer.getCustomer().setCustomerBillingInfo(new CustomerBillingInfo(id));
                } else {
                    contractCustomer.getCustomer().setCustomerBillingInfo(null);
                }
                contractCustomer.getCustomer().setNumber(rs.getLong(index++));
                contractCustomer.getCustomer().setName(rs.getString(index++));

                // Extra columns follow the fixed ones in the order of extraColumns[0..8], each
                // taking exactly one position when its flag is set. Visible columns come after all
                // of them.
                if (extraColumns[0]) { //extra column in select for accountmanager (em)
                    id = rs.getLong(index++);

                    if (!rs.wasNull()) {
                        contractCustomer.setAccountManager(new Employee(id));
                    } else {
                        contractCustomer.setAccountManager(null);
                    }
                }

                if (extraColumns[1]) { //extra column in select for masteraccount
                    contractCustomer.getCustomer().setMasterAccount(new MasterAccount(rs.getLong(index++)));
                }

                if (extraColumns[2]) { //extra column in select for defaultbu
                    contractCustomer.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(index++)));
                }

                if (extraColumns[3]) { //extra column in select for visitaddress
                    contractCustomer.getCustomer().setVisitAddress(new Address(rs.getLong(index++)));
                }

                if (extraColumns[4]) { //extra column in select for salesarea
                    contractCustomer.getCustomer().setSalesArea(new SalesArea(rs.getLong(index++)));
                }

                if (extraColumns[5]) { //extra column in select for chain
                    contractCustomer.getCustomer().setChain(new Chain(rs.getLong(index++)));
                }

                if (extraColumns[6]) { //extra column in select for invoicefrequency
                    contractCustomer.getCustomer().setInvoiceFrequency(new InvoiceFrequency(rs.getLong(index++)));
                }

                if (extraColumns[7]) { //extra column in select for statementfrequency (cbi)
                    // When there is no billing info, the selected column is still consumed so that
                    // later positions stay aligned.
                    if (contractCustomer.getCustomer().getCustomerBillingInfo() != null) {
                        contractCustomer.getCustomer().getCustomerBillingInfo().setStatementFrequency(new InvoiceFrequency(rs.getLong(index++)));
                    } else {
                        index++;
                    }
                }

                if (extraColumns[8]) { //extra column in select for paymentterms (cbi)
                    if (contractCustomer.getCustomer().getCustomerBillingInfo() != null) {
                        contractCustomer.getCustomer().getCustomerBillingInfo().setPaymentTerms(new PaymentTerms(rs.getLong(index++)));
                    } else {
                        index++;
                    }
                }

                // Visible columns are read in ascending index order: 4 to 15, then 19 to 26, then
                // 27 to 42 when contract management is active. A column that the select contains
                // but that is not read here would shift every read after it.
                if (columns[4]) { //startdatecustomerscontract shared by cc
                    contractCustomer.setStartDateCustomerContract(rs.getDate(index++));
                }

                if (columns[5]) { //enddatecustomerscontract shared by cc
                    contractCustomer.setEndDateCustomerContract(rs.getDate(index++));
                }

                if (columns[6]) { //accountmanager shared by em
                    // If the account manager id was NULL or not selected, the name column is still
                    // consumed to keep the index aligned.
                    if (contractCustomer.getAccountManager() != null) {
                        contractCustomer.getAccountManager().setName(rs.getString(index++));
                    } else {
                        index++;
                    }
                }

                if (columns[7]) { //systemuser_id shared by cc
                    contractCustomer.setSystemUserID(rs.getLong(index++));
                }

                if (columns[8]) { //timestamp shared by cc
                    contractCustomer.setTimestamp(rs.getTimestamp(index++));
                }

                if (columns[9]) { //use masteraccount shared by customer
                    contractCustomer.getCustomer().setUseMasterAccount(rs.getInt(index++));
                }

                if (columns[10]) { //MasterAccount number shared by c2
                    contractCustomer.getCustomer().getMasterAccount().setNumber(rs.getLong(index++));
                }

                if (columns[11]) { //defaultBusinessUnit description shared by bu
                    contractCustomer.getCustomer().getDefaultBU().setDescription(rs.getString(index++));
                }

                if (columns[12]) { //defaultBusinessUnit code shared by bu
                    contractCustomer.getCustomer().getDefaultBU().setCode(rs.getString(index++));
                }

                if (columns[13]) { //address street shared by addr
                    contractCustomer.getCustomer().getVisitAddress().setStreet(rs.getString(index++));
                }

                if (columns[14]) { //address zipcode shared by addr
                    contractCustomer.getCustomer().getVisitAddress().setZipCodeNotNull(rs.getString(index++));
                }

                if (columns[15]) { //address city shared by addr
                    contractCustomer.getCustomer().getVisitAddress().setCity(rs.getString(index++));
                }

                // Indices 10 and 19 both resolve to c2.customernumber. When both are visible, the
                // later read overwrites the number with the same value.
                if (columns[19]) { //master account customernumber in c2
                    contractCustomer.getCustomer().getMasterAccount().setNumber(rs.getLong(index++));
                }
                if (columns[20]) { //master account name is in C2 too
                    contractCustomer.getCustomer().getMasterAccount().setName(rs.getString(index++));
                }

                if (columns[21]) { //date active in customer
                    contractCustomer.getCustomer().setDateActive(rs.getDate(index++));
                }
                if (columns[22]) { //date inactive in customer
                    contractCustomer.getCustomer().setDateInactive(rs.getDate(index++));
                }
                if (columns[23]) { //salesarea code is in sa
                    contractCustomer.getCustomer().getSalesArea().setCode(rs.getString(index++));
                }
                if (columns[24]) { //sic code in customer
                    contractCustomer.getCustomer().setSicCode(rs.getString(index++));
                }
                if (columns[25]) { //legacy customernumber in customer
                    contractCustomer.getCustomer().setLegacyCustomerNumber(rs.getString(index++));
                }
                if (columns[26]) { //chain code
                    contractCustomer.getCustomer().getChain().setCode(rs.getString(index++));
                }

                // Columns 27 to 42 are read only when the CONTRACTMANAGEMENT module is present.
                // Any lookup failure counts as absent, so these columns are then not consumed.
                if (hasContractManagement()) {
                    if (columns[27]) { //customer prep charge
                        // A customer without current prep charges gets a single entry with price
                        // 0.0 rather than an empty list.
                        price = 0.0;
                        prices = rs.getString(index++);

                        if (prices == null || prices.trim().equals("")) {
                            /* do nothing */
                        } else {
                            // Only the first price in the aggregated string is kept. With listagg,
                            // ordered by start date descending, "12.5;10.0" gives 12.5. With
                            // stragg, "12.5,10.0" also gives 12.5, but the order of the values is
                            // not fixed by the query.
                            idx = -1;
                            // Without Oracle 11.2 compatibility stragg(<fieldname>) returns ','-separated prices;
                            // otherwise listagg returns the ';'-separated prices ordered by start date.
                            // In both cases the first price is taken.
                            if (isOracle112Compatible()) {
                                idx = prices.indexOf(59); // ';'
                            } else {
                                idx = prices.indexOf(44); // ','
                            }
                            // If no separator is found, there is a single price, and the whole
                            // string is parsed, for example "7.25" gives 7.25. A non-numeric value
                            // throws NumberFormatException, which is not caught here.
                            if (idx > 0) {
                                price = Double.valueOf(prices.substring(0, idx));
                            } else {
                                price = Double.valueOf(prices);
                            }
                        }
                        contractCustomer.getCustomer().setAllPrepChargePrices(new ArrayList<CustomerPrepCharge>());
                        customerPrepCharge = new CustomerPrepCharge();
                        customerPrepCharge.setPrice(price);
                        contractCustomer.getCustomer().getAllPrepChargePrices().add(customerPrepCharge);
                    }

                    if (columns[28]) {
                        contractCustomer.getCustomer().getInvoiceFrequency().setInvoiceFrequencyNumber(rs.getInt(index++));
                    }

                    if (columns[29]) {
                        contractCustomer.getCustomer().setMinimumInvoiceAmount(rs.getDouble(index++));
                    }

                    // The billing-info columns 30 to 33 are read only when billing info exists.
                    // Unlike the extra columns above, their positions are not skipped when it is
                    // absent.
                    if (contractCustomer.getCustomer().getCustomerBillingInfo() != null) {
                        if (columns[30]) {
                            contractCustomer.getCustomer().getCustomerBillingInfo().setSendStatement(rs.getInt(index++));
                        }

                        if (columns[31]) {
                            contractCustomer.getCustomer().getCustomerBillingInfo().getStatementFrequency().setInvoiceFrequencyNumber(rs.getInt(index++));
                        }

                        if (columns[32]) {
                            contractCustomer.getCustomer().getCustomerBillingInfo().setAttachInvoiceCopies("Y".equals(rs.getString(index++)));
                        }

                        if (columns[33]) {
                            contractCustomer.getCustomer().getCustomerBillingInfo().setStatementPerCustomer("Y".equals(rs.getString(index++)));
                        }
                    }

                    if (columns[34]) {
                        // Comments are keyed by the contract's customer id. Column 34 selects type
                        // 1 (invoice comment) and column 35 selects type 2 (statement comment).
                        contractCustomer.getCustomer().setInvoiceComment(new CustomerBillingComment(contractCustomer.getCustomerID()));
                        contractCustomer.getCustomer().getInvoiceComment().setDescription(rs.getString(index++));
                    }

                    if (columns[35]) {
                        contractCustomer.getCustomer().setStatementComment(new CustomerBillingComment(contractCustomer.getCustomerID()));
                        contractCustomer.getCustomer().getStatementComment().setDescription(rs.getString(index++));
                    }

                    if (contractCustomer.getCustomer().getCustomerBillingInfo() != null) {
                        if (columns[36]) {
                            contractCustomer.getCustomer().getCustomerBillingInfo().getPaymentTerms().setCode(rs.getString(index++));
                        }

                        if (columns[37]) {
                            contractCustomer.getCustomer().getCustomerBillingInfo().setFinanceChargeDays(rs.getInt(index++));
                        }

                        if (columns[38]) {
                            contractCustomer.getCustomer().getCustomerBillingInfo().setFinanceChargePutOn(rs.getInt(index++));
                        }

                        if (columns[39]) {
                            contractCustomer.getCustomer().getCustomerBillingInfo().setSendStatementByEMail("Y".equals(rs.getString(index++)));
                        }

                        if (columns[40]) {
                            contractCustomer.getCustomer().getCustomerBillingInfo().setSendStatementByFax("Y".equals(rs.getString(index++)));
                        }
                    }

                    if (columns[41]) {
                        contractCustomer.getCustomer().setGarmentInsurance(rs.getInt(index++));
                    }

                    if (columns[42]) {
                        contractCustomer.getCustomer().setCustomGarmentCharge("Y".equals(rs.getString(index++)));
                    }
                }
                al.add(contractCustomer);
            }
        } catch (SQLException e) {
            // After a SQLException is handled, the method returns whatever al holds at that point:
            // null if the failure came before the query executed, or a partially filled list.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public String getDBColumnNameByIndex(int index) {
        // Indices 0 to 3, 16 to 18 and 43 have no case here and fall through to the empty string.
        // Keep these cases in step with the visible-column reads in dynamicGetCollection.
        switch (index) {
            case 4:
                return "cc.startdate";
            case 5:
                return "cc.enddate";
            case 6:
                return "em.name";
            case 7:
                return "cc.systemuser_id";
            case 8:
                return "cc.timestamp";
            case 9:
                return "customer.masteraccount";
            case 10:
                return "c2.customernumber";
            case 11:
                return "bu.description";
            case 12:
                return "bu.code";
            case 13:
                return "addr.street";
            case 14:
                return "addr.Zipcode";
            case 15:
                return "addr.City";
            case 19:
                return "c2.customernumber";
            case 20:
                return "c2.name";
            case 21:
                return "customer.dateactive";
            case 22:
                return "customer.dateinactive";
            case 23:
                // Sales area, chain and similar lookups are scalar subqueries. Each must return at
                // most one row per customer, or the query fails at runtime.
                return "(select sa.code from salesarea sa where sa.salesarea_id = customer.salesarea_id)";
            case 24:
                return "customer.siccode";
            case 25:
                return "customer.legacycustomernumber";
            case 26:
                return "(select ch.code from chain ch where ch.chain_id = customer.chain_id)";
            case 27:
                // The aggregate used depends on Oracle 11.2 compatibility: listagg with ';'
                // ordered by newest start date, or stragg, which the parser treats as
                // ','-separated. Only prep charges that have already started (startdate <=
                // SYSDATE) are included.
                return "(select " + (isOracle112Compatible() ? "listagg(cpc.price, ';') within group (order by cpc.startdate desc)" : "stragg(cpc.price)") + " from customerprepcharge cpc where cpc.customer_id = customer.customer_id and cpc.startdate <= SYSDATE)";
            case 28:
                return "(select ifr.invoicefrequencynumber from invoicefrequency ifr where ifr.invoicefrequency_id = customer.invoicefrequency_id)";
            case 29:
                return "customer.minimuminvoiceamount";
            case 30:
                return "cbi.sendstatement";
            case 31:
                return "(select sfr.invoicefrequencynumber from invoicefrequency sfr where sfr.invoicefrequency_id = cbi.statementfrequency_id)";
            case 32:
                return "cbi.attachinvoicecopies";
            case 33:
                return "cbi.statementpercustomer";
            case 34:
                return "(select cbc.description from customerbillingcomment cbc where cbc.customer_id = cc.customer_link_id and cbc.type = 1)";
            case 35:
                return "(select cbc.description from customerbillingcomment cbc where cbc.customer_id = cc.customer_link_id and cbc.type = 2)";
            case 36:
                return "(select pt.code from paymentterms pt where pt.paymentterms_id = cbi.paymentterms_id)";
            case 37:
                return "cbi.financechargedays";
            case 38:
                return "cbi.financechargeputon";
            case 39:
                return "cbi.sendstatementbyemail";
            case 40:
                return "cbi.sendstatementbyfax";
            case 41:
                return "customer.garmentinsurance";
            case 42:
                return "customer.customgarmentcharge";
            case 44:
                return "cc.installdate";
        }
        return "";
    }

    /**
     * Any exception while checking the module, including failure to get the AppServer instance, is
     * treated as "module not present", so callers always get a boolean.
     */
    public boolean hasContractManagement() {
        boolean hasContractManagement = false;
        try {
            hasContractManagement = AppServer.getInstance().hasModule("CONTRACTMANAGEMENT");
        } catch (Exception e) {
            // Als er iets mis is gaan in AppServer.getInstance() of AppServer.hasModule() dan
            // moet de waarde gewoon op false blijven staan. Ignoreren van exceptions dus.
            hasContractManagement = false;
        }
        return hasContractManagement;
    }

}
