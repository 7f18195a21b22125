package obvatia.dal.contract;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.CompliancyTemplate;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractType;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.MasterAgreement;
import obvatia.bl.customer.PriceIndex;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.Employee;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for Contract rows. The reads in loadInfo and the binds in createOrStore go
 * by position, so both must keep the same column order as their SQL statements.
 */
@Repository
public final class PDContract extends PersistenceDelegate<Contract> implements IPDContract {

    private IPDCustomer pdCustomer;
    private IPDGeneralPriceList pdGeneralPriceList;
    
    @Override
    public void loadInfo(PreparedStatement stmt, Contract po) throws Exception {
        ResultSet rs = null;
        int index = 1;
        try {
            Contract contract = po;
            long id;
            //  id, CODE, description, contractType, userGroup, contractDocument, salesEmployee, commisionPayableSales, accountManager, 
            //  commisionPayableAccMgr, customer, owner, address, country, cvrNumber, phoneNumber, signDate, startDate, endDate, 
            //  duration, termOfNotice, terminationDate, renegotiationDate, warnPriceIncrease, warnPriceIncreaseDays, autExtensionPeriod, 
            //  contactPerson, gainReason, gainCompetitor, lostReason, lostCompetitor, startDatePriceIncrease, updateEvery, 
            //  previousPriceIncrease, nextSchedulePriceIncrease, agreedPriceIndex, notAgreedPriceIndex, allowNotAgreedPriceLists, 
            //  purchaseOrder, purchaseOrderValue, purchaseOrderExpirationDate, estimatedweeklysales, remarks, 
            //  systemUserID, timestamp, status, category, masterAgreement
            //
            stmt.setLong(index, contract.getID());
            // Only parameter 1, the contract id, is bound; the query is expected to return at most
            // one row for it.
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Column 1 holds the id, which the contract already has, so reading starts at
                // column 2. Every later field depends on this count: adding or removing a column
                // in the select list without changing the reads here shifts every field that
                // follows it.
                index = 2;
                contract.setCode(rs.getString(index++));
                contract.setDescription(rs.getString(index++));
                
                // getLong returns 0 for SQL NULL, so wasNull is what tells a missing reference
                // from id 0. Each reference column below follows the same rule: NULL gives a null
                // reference, anything else gives an object holding only its id, which loadDetails
                // may fill in later.
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    ContractType contractType = null;
                    contract.setContractType(contractType);
                }
                else {
                    ContractType contractType = new ContractType(id);
                    contract.setContractType(contractType);
                }
                
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    UserGroup userGroup = null;
                    contract.setUserGroup(userGroup);
                }
                else {
                    UserGroup userGroup = new UserGroup(id);
                    contract.setUserGroup(userGroup);
                }
                
                contract.setContractDocument(rs.getString(index++));
                
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    Employee salesEmployee = null;
                    contract.setSalesEmployee(salesEmployee);
                }
                else {
                    Employee salesEmployee = new Employee(id);
                    contract.setSalesEmployee(salesEmployee);
                }
                
                // Flag columns store "Y" or "N". Any other value, including NULL, reads as false.
                contract.setCommisionPayableSales("Y".equals(rs.getString(index++)));
                
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    Employee accountManager = null;
                    contract.setAccountManager(accountManager);
                }
                else {
                    Employee accountManager = new Employee(id);
                    contract.setAccountManager(accountManager);
                }
                
                contract.setCommisionPayableAccMgr("Y".equals(rs.getString(index++)));
                
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    Customer customer = null;
                    contract.setCustomer(customer);
                }
                else {
                    Customer customer = new Customer(id);
                    contract.setCustomer(customer);
                }
                
                contract.setOwner(rs.getString(index++));
                
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    Address address = null;
                    contract.setAddress(address);
                }
                else {
                    Address address = new Address(id);
                    contract.setAddress(address);
                }
                
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    Country country = null;
                    contract.setCountry(country);
                }
                else {
                    Country country = new Country(id);
                    contract.setCountry(country);
                }
                
                contract.setCvrNumber(rs.getString(index++));
                
                contract.setPhoneNumber(rs.getString(index++));
                
                contract.setSignDate(rs.getDate(index++));
                
                contract.setStartDate(rs.getDate(index++));
                
                contract.setEndDate(rs.getDate(index++));
                
                // getShort, getInt and getDouble return 0 for NULL, so numeric fields like this
                // one cannot tell a missing value from zero.
                contract.setDuration(rs.getShort(index++));

                contract.setTermOfNotice(rs.getShort(index++));
                
                contract.setTerminationDate(rs.getDate(index++));
                
                contract.setRenegotiationDate(rs.getDate(index++));
                
                contract.setWarnPriceIncrease("Y".equals(rs.getString(index++)));
                
                contract.setWarnPriceIncreaseDays(rs.getShort(index++));

                contract.setAutExtensionPeriod(rs.getShort(index++));
                
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    ContactPerson contactPerson = null;
                    contract.setContactPerson(contactPerson);
                }
                else {
                    ContactPerson contactPerson = new ContactPerson(id);
                    contract.setContactPerson(contactPerson);
                }
                
                // This column is read directly after the contact person id, and createOrStore
                // writes the two in the same order.
                contract.setContactPersonName(rs.getString(index++));
                
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    GainLostReason gainReason = null;
                    contract.setGainReason(gainReason);
                }
                else {
                    GainLostReason gainReason = new GainLostReason(id);
                    contract.setGainReason(gainReason);
                }
                
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    Competitor gainCompetitor = null;
                    contract.setGainCompetitor(gainCompetitor);
                }
                else {
                    Competitor gainCompetitor = new Competitor(id);
                    contract.setGainCompetitor(gainCompetitor);
                }
                
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    GainLostReason lostReason = null;
                    contract.setLostReason(lostReason);
                }
                else {
                    GainLostReason lostReason = new GainLostReason(id);
                    contract.setLostReason(lostReason);
                }
                
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    Competitor lostCompetitor = null;
                    contract.setLostCompetitor(lostCompetitor);
                }
                else {
                    Competitor lostCompetitor = new Competitor(id);
                    contract.setLostCompetitor(lostCompetitor);
                }
            
                contract.setStartDatePriceIncrease(rs.getDate(index++));

                contract.setUpdateEvery(rs.getShort(index++));
        
                contract.setPreviousPriceIncrease(rs.getDate(index++));

                contract.setNextSchedulePriceIncrease(rs.getDate(index++));
                
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    PriceIndex agreedPriceIndex = null;
                    contract.setAgreedPriceIndex(agreedPriceIndex);
                }
                else {
                    PriceIndex agreedPriceIndex = new PriceIndex(id);
                    contract.setAgreedPriceIndex(agreedPriceIndex);
                }
                
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    PriceIndex notAgreedPriceIndex = null;
                    contract.setNotAgreedPriceIndex(notAgreedPriceIndex);
                }
                else {
                    PriceIndex notAgreedPriceIndex = new PriceIndex(id);
                    contract.setNotAgreedPriceIndex(notAgreedPriceIndex);
                }
                
                contract.setAllowNotAgreedPriceLists("Y".equals(rs.getString(index++)));
                
                contract.setPurchaseOrder(rs.getString(index++));
                
                contract.setPurchaseOrderValue(rs.getInt(index++));

                contract.setPurchaseOrderExpirationDate(rs.getDate(index++));
                
                contract.setEstimatedweeklysales(rs.getShort(index++));
                
                contract.setRemark(rs.getString(index++));
                
                // The system user id is read with no wasNull check, so NULL becomes 0.
                contract.setSystemUserID(rs.getLong(index++));
                contract.setTimestamp(rs.getTimestamp(index++));
                
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    Status status = null;
                    contract.setStatus(status);
                }
                else {
                    Status status = new Status(id);
                    contract.setStatus(status);
                }
                
                contract.setCategory(rs.getInt(index++));
                
                id = rs.getLong(index++);
                if(rs.wasNull()) {
                    MasterAgreement masterAgreement = null;
                    contract.setMasterAgreement(masterAgreement);
                } else {
                    MasterAgreement masterAgreement = new MasterAgreement(id);
                    contract.setMasterAgreement(masterAgreement);
                }
                
                id = rs.getLong(index++);
                if(rs.wasNull()) {
                    Currency currency = null;
                    contract.setCurrency(currency);
                } else {
                    Currency currency = new Currency(id);
                    contract.setCurrency(currency);
                }
                
                contract.setEmail(rs.getString(index++));
                
                id = rs.getLong(index++);
                if(rs.wasNull()) {
                    TransactionType txType = null;
                    contract.setTransactionType(txType);
                } else {
                    TransactionType txType = new TransactionType(id);
                    contract.setTransactionType(txType);
                }
                
                id = rs.getLong(index++);
                if(rs.wasNull()) {
                    CompliancyTemplate compliancyTemplate = null;
                    contract.setCompliancyTemplate(compliancyTemplate);
                } else {
                    CompliancyTemplate compliancyTemplate = new CompliancyTemplate(id);
                    contract.setCompliancyTemplate(compliancyTemplate);
                }
                
                contract.setGarmentsContract(rs.getInt(index++));
                
                contract.setAllowNonContractProducts("Y".equals(rs.getString(index++)));
                                
                contract.setUseProdSizeSurchargePricing(("Y".equals(rs.getString(index++))));
                
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    Employee salesEmployee = null;
                    contract.setSalesLeadEmployee(salesEmployee);
                }
                else {
                    Employee salesEmployee = new Employee(id);
                    contract.setSalesLeadEmployee(salesEmployee);
                }
                
                id = rs.getLong(index++);
                if (rs.wasNull()) {
                    Employee salesEmployee2 = null;
                    contract.setSalesEmployee2(salesEmployee2);
                } else {
                    Employee salesEmployee2 = new Employee(id);
                    contract.setSalesEmployee2(salesEmployee2);
                }
                
                contract.setSalesEmployee1Percentage(rs.getDouble(index++));
                
                contract.setSalesEmployee2Percentage(rs.getDouble(index++));
                
                contract.setPurchaseOrderType(rs.getInt(index++));
                
                contract.setAllowNonContractEmbTemp("Y".equals(rs.getString(index++)));
                
                contract.setAllowNonContractWearerFunc("Y".equals(rs.getString(index++)));
                
                contract.setBranded("Y".equals(rs.getString(index++)));
                
                contract.setQuantityManagement("Y".equals(rs.getString(index++)));
                contract.setContractDocumentURL(rs.getString(index++));
            }
            else {
                // With no matching row, the NO_DATA_FOUND code in the exception tells the server
                // exception handler that the row is missing.
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        }
        finally {
            // The result set is closed on every path, including when a read throws or no row is
            // found.
            DbUtils.close(rs);
        }
    }

    @Override
    public void loadEmployeeData(PersistentObject po) throws ServerArchipelException {
        Contract contract = (Contract)po;
        if(contract.getSalesEmployee() != null) {
            genericLoadInfo(contract.getSalesEmployee());
        }
        if(contract.getAccountManager() != null) {
            genericLoadInfo(contract.getAccountManager());
        }
        if(contract.getSalesLeadEmployee() != null) {
            genericLoadInfo(contract.getSalesLeadEmployee());
        }
        if(contract.getSalesEmployee2() != null) {
            genericLoadInfo(contract.getSalesEmployee2());
        }
    }

    @Override
    public void loadDetails(Contract contract) throws ServerArchipelException {
        // load the contract's general pricelists
        contract.setContractGeneralPricelist(pdGeneralPriceList.loadBothPricelists(null, contract.getID()));
        
        IPDContractComponentGrmSettings pdContractComponentGrmSettings = Main.getBean(IPDContractComponentGrmSettings.class);
        long nameLabelID = pdContractComponentGrmSettings.existsNameLabelLayout(contract.getID());
        // The layout counts as present only for a positive id; 0 or a negative id means none.
        contract.setNameLabelLayoutPresent(nameLabelID > 0);
        
        // load employee related data
        loadEmployeeData(contract);
        
        // load the contact person
        if(contract.getContactPerson() != null) {
            genericLoadInfo(contract.getContactPerson());
        }
        
        // load the customer
        if(contract.getCustomer() != null) {
            // The customer is fetched by the id of the placeholder reference and then replaces it.
            // The currency is attached after the replacement, so it ends up on the object the
            // contract keeps.
            Customer customer = pdCustomer.getCustomerDetailsForUniqueItem(contract.getCustomer().getID(), true);
            
            Currency currency = pdCustomer.getCustomerCurrency(contract.getCustomer().getID());    
            
            contract.setCustomer(customer);
            
            contract.getCustomer().setCurrency(currency);
        }
        
        // load the status
        if (contract.getStatus() != null){
            genericLoad(contract.getStatus());
        }
        
        // load the currency
        if(contract.getCurrency() != null) {
            genericLoad(contract.getCurrency());
        }
        // load the transaction type
        if(contract.getTransactionType() != null) {
            genericLoad(contract.getTransactionType());
        }
      
        if (contract.getMasterAgreement() != null) {
            genericLoadInfo(contract.getMasterAgreement());
        }
        
        if(contract.getCompliancyTemplate() != null){
            genericLoad(contract.getCompliancyTemplate());
        }
        
        // Flex fields are filled last, after every reference has been loaded.
        populateFlexFields(contract);
        
    }

    /**
     * Shared body of create and store. On create, parameter 1 is the new id and the data columns
     * follow. On store, the data columns start at parameter 1 and the id is bound last for the
     * WHERE clause. The return value is the new id on create and 0 on store.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        int rows = 0;
        int index = 1;
        Contract contract = (Contract)po;
        if (createOperation) {
            // get the next ID
            try {
                // Any failure here is rethrown as an SQLException with a message from the resource
                // bundle, and the original cause is dropped.
                id = this.getTableNextID(Transaction.getConnection(), "CONTRACT");
            }
            catch (Exception e) {
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"));
            }
            
            // The id is set on the contract before anything is bound. If the insert fails later,
            // the contract still holds this id.
            contract.setID(id);
            stmt.setLong(index, contract.getID()); index++;
        }
       //  id, CODE, description, contractType, userGroup, contractDocument, salesEmployee, commisionPayableSales, accountManager, 
        //  commisionPayableAccMgr, customer, owner, address, country, cvrNumber, phoneNumber, signDate, startDate, endDate, 
        //  duration, termOfNotice, terminationDate, renegotiationDate, warnPriceIncrease, warnPriceIncreaseDays, autExtensionPeriod, 
        //  contactPerson, gainReason, gainCompetitor, lostReason, lostCompetitor, startDatePriceIncrease, updateEvery, 
        //  previousPriceIncrease, nextSchedulePriceIncrease, agreedPriceIndex, notAgreedPriceIndex, allowNotAgreedPriceLists,
        //  purchaseOrder, purchaseOrderValue, purchaseOrderExpirationDate, estimatedweeklysales, remarks, 
        //  systemUserID, timestamp, Status, category, masterAgreement, Currency, email, transactionType,
        stmt.setString(index, contract.getCode()); index++;
        stmt.setString(index, contract.getDescription()); index++;
        // Contract type is required: it is bound without a null check, so a null type throws
        // before the statement runs.
        stmt.setLong(index, contract.getContractType().getID()); index++;
        
        if(contract.getUserGroup() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC); 
        } else {
            stmt.setLong(index, contract.getUserGroup().getID() );
        }
        ++index;
        
        if (contract.getContractDocument() == null) {
            stmt.setNull(index, java.sql.Types.VARCHAR); index++;
        }
        else {
            stmt.setString(index, contract.getContractDocument()); index++;
        }
  
        if (contract.getSalesEmployee() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC); 
        }
        else {
            stmt.setLong(index, contract.getSalesEmployee().getID()); 
        }
        index++;
 
        stmt.setString(index, contract.isCommisionPayableSales() ? "Y" : "N"); index++;
        
        if (contract.getAccountManager() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC); 
        } else {
            stmt.setLong(index, contract.getAccountManager().getID()); 
        }
        index++;
        
        stmt.setString(index, contract.isCommisionPayableAccMgr() ? "Y" : "N"); index++;
        
        if (contract.getCustomer() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        }  else { 
            stmt.setLong(index, contract.getCustomer().getID());
        }
        index++;
        
        if (contract.getOwner() == null) {
            stmt.setNull(index, java.sql.Types.VARCHAR); index++;
        }
        else {
            stmt.setString(index, contract.getOwner()); index++;
        }
        
       if (contract.getAddress() == null) {
           stmt.setNull(index, java.sql.Types.NUMERIC);
       }
       else {
           stmt.setLong(index, contract.getAddress().getID());
       }
       index++; 
       
       if (contract.getCountry() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
       }
       else {
            stmt.setLong(index, contract.getCountry().getID());
       }
       index++;
       
       if (contract.getCvrNumber() == null) {
           stmt.setNull(index, java.sql.Types.VARCHAR); index++;
       }
       else {
           stmt.setString(index, contract.getCvrNumber()); index++;
       }
       
       if (contract.getPhoneNumber() == null) {
           stmt.setNull(index, java.sql.Types.VARCHAR); index++;
       }
       else {
           stmt.setString(index, contract.getPhoneNumber()); index++;
       }
       
       // Dates are passed through as they are, whether set or null.
       stmt.setDate(index, contract.getSignDate()); index++;
       stmt.setDate(index, contract.getStartDate()); index++;
       stmt.setDate(index, contract.getEndDate()); index++;
       stmt.setShort(index, contract.getDuration()); index++;
       stmt.setShort(index, contract.getTermOfNotice()); index++;
       stmt.setDate(index, contract.getTerminationDate()); index++;
       stmt.setDate(index, contract.getRenegotiationDate()); index++;
       
       stmt.setString(index, contract.isWarnPriceIncrease() ? "Y" : "N"); index++;
       
       stmt.setShort(index, contract.getWarnPriceIncreaseDays()); index++;
       stmt.setShort(index, contract.getAutExtensionPeriod()); index++;
       
       if(contract.getContactPerson()== null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
          
       } else {
           stmt.setLong(index, contract.getContactPerson().getID());
       }
       index++;
             
       if(contract.getContactPersonName() == null) {
           stmt.setNull(index, java.sql.Types.VARCHAR); index++;
       }
       else {
           stmt.setString(index, contract.getContactPersonName()); index++;
       }
       
       if (contract.getGainReason() == null) {
               stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
               stmt.setLong(index, contract.getGainReason().getID());
        }
        index++;

       if (contract.getGainCompetitor() == null) {
                stmt.setNull(index, java.sql.Types.NUMERIC);       
        }
        else {
            stmt.setLong(index, contract.getGainCompetitor().getID());
       }
       index++;
       
       if (contract.getLostReason() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
       } else {
           stmt.setLong(index, contract.getLostReason().getID());
       }
       index++;

        if (contract.getLostCompetitor() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        }
        else {
            stmt.setLong(index, contract.getLostCompetitor().getID());
        }
        index++;
       
        stmt.setDate(index, contract.getStartDatePriceIncrease());
        index++;

        stmt.setShort(index, contract.getUpdateEvery());
        index++;
        
        stmt.setDate(index, contract.getPreviousPriceIncrease());
        index++;
        
        stmt.setDate(index, contract.getNextSchedulePriceIncrease());
        index++;
        
        // The agreed price index is required, like the contract type. The not-agreed index below
        // may be null.
        stmt.setLong(index, contract.getAgreedPriceIndex().getID());
        index++;
        
        if (contract.getNotAgreedPriceIndex() == null) {
            stmt.setNull(index, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index, contract.getNotAgreedPriceIndex().getID());
        }
        index++;

        stmt.setString(index, contract.isAllowNotAgreedPriceLists()?"Y":"N");
        index++;
        
        stmt.setString(index, contract.getPurchaseOrder()); index++;
        stmt.setInt(index, contract.getPurchaseOrderValue()); index++;
        stmt.setDate(index, contract.getPurchaseOrderExpirationDate()); index++;
        stmt.setShort(index, contract.getEstimatedweeklysales()); index++;
        stmt.setString(index, contract.getRemark()); index++;
        
        // system user ID
        stmt.setLong(index, sysUserID); index++;
        // The timestamp is always the current server time. Any timestamp already on the contract
        // is ignored here.
        stmt.setTimestamp(index, new Timestamp(System.currentTimeMillis())); index++;
        
        if(contract.getStatus() == null) {
            // With no status on the contract, a status id looked up by these keys for the default
            // locale is written instead. The contract object itself keeps a null status.
            long approvedStatusID = AppServer.getInstance().getStatusID("CO", "20", Locale.getDefault()); 
            stmt.setLong(index, approvedStatusID);
        } else {
            stmt.setLong(index, contract.getStatus().getID());
        }
        
        ++index;
        stmt.setInt(index, contract.getCategory()); 
        ++index;
        
        if (contract.getMasterAgreement() == null){
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        }else{
            stmt.setLong(index++, contract.getMasterAgreement().getID());
        }
        
        if (contract.getCurrency() == null){
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        }else{
            stmt.setLong(index++, contract.getCurrency().getID());
        }
        
        // Email, purchase order and remark are bound with setString even when null, unlike the
        // fields above that use setNull.
        stmt.setString(index++, contract.getEmail());
        
        if (contract.getTransactionType()== null){
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, contract.getTransactionType().getID());
        }
        
        if(contract.getCompliancyTemplate() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC);
        } else {
            stmt.setLong(index++, contract.getCompliancyTemplate().getID());
        }
        
        stmt.setInt(index++, contract.getGarmentsContract());       
        stmt.setString(index++, contract.isAllowNonContractProducts()?"Y":"N");
        stmt.setString(index++, contract.isUseProdSizeSurchargePricing()?"Y":"N");
        
        if (contract.getSalesLeadEmployee() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC); 
        } else {
            stmt.setLong(index++, contract.getSalesLeadEmployee().getID()); 
        }
        
        if (contract.getSalesEmployee2() == null) {
            stmt.setNull(index++, java.sql.Types.NUMERIC); 
        } else {
            stmt.setLong(index++, contract.getSalesEmployee2().getID()); 
        }
        stmt.setDouble(index++, contract.getSalesEmployee1Percentage());
        stmt.setDouble(index++, contract.getSalesEmployee2Percentage());
        stmt.setInt(index++, contract.getPurchaseOrderType());
        stmt.setString(index++, contract.isAllowNonContractEmbTemp()?"Y":"N");
        stmt.setString(index++, contract.isAllowNonContractWearerFunc()?"Y":"N");
        stmt.setString(index++, contract.isBranded()?"Y":"N");
        stmt.setString(index++, contract.isQuantityManagement()?"Y":"N");
        if(contract.getContractDocumentURL() == null) {
            stmt.setNull(index, java.sql.Types.VARCHAR); index++;
        }
        else {
            stmt.setString(index, contract.getContractDocumentURL()); index++;
        }
        //
        // WHERE clause
        //
        if (!createOperation) {
            // On store the id comes from po, which is the same object as contract.
            stmt.setLong(index, po.getID());
            index++;
        }
        rows = stmt.executeUpdate();
        // An update that matches no row is reported as NO_DATA_FOUND. An insert's row count is not
        // checked.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
        return id;        
    }    
    
    @Override
    public long create(PreparedStatement stmt, Contract po, long sysUserID) throws Exception {
        // Create runs the shared body with the id taken from the table's next-id source.
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, Contract po, long sysUserID) throws Exception {
        // Store overwrites every column, so fields left unset on the contract are written as null,
        // 0 or "N".
        createOrStore(stmt, po, sysUserID, false);
    }
}
