/*
 * Persists Country rows in the COUNTRY table and reads them back, with their default currency and,
 * when the matching server modules are on, their phone-number and postal-code details. The
 * constructor fills the inherited CREATE, LOAD, STORE and REMOVE statements, whose column orders
 * the create, loadInfo and store methods must match when binding and reading. The overridden
 * before-create and before-store hooks clear the tax flag on every country when a taxable country
 * is written under the EU tax setting. The after hooks then store, or create when missing, the
 * linked comm and postal info. The other queries find a country, country id or currency id by
 * customer, business unit, plant or stockroom, all on the connection from
 * Transaction.getConnection().
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Country;
import obvatia.bl.customer.CountryCommInfo;
import obvatia.bl.customer.CountryPostalInfo;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.PostalCodeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Registered as a Spring repository bean; the module checks below decide at each call which extra
 * tables are read and written.
 */
@Repository
public class PDCountry extends PersistenceDelegate<Country> implements IPDCountry {

    /**
     * Used by loadDetails to fetch the country's postal code definition; loadDetails dereferences
     * it whenever the POSTALCODE module is present, so it must be set by then.
     */
    private IPDPostalCodeDefinition pdPostalCodeDef;

    /**
     * The column orders here are a contract: create binds country_id first, store binds country_id
     * last for the WHERE, and loadInfo reads from column 2 because LOAD selects country_id first.
     */
    public PDCountry() {
        this.CREATE = new StringBuilder("insert into COUNTRY (country_id, code, description, defaultcurrency_id, systemuser_id, timestamp, definetax, journalcode) values (").append(getParams(8)).append(")").toString();
        this.LOAD = "select country_id, code, description, defaultcurrency_id, systemuser_id, timestamp, definetax, journalcode from COUNTRY where country_id = ? ";
        this.STORE = "update COUNTRY set code = ?, description = ?, defaultcurrency_id = ?, systemuser_id = ?, timestamp = ?, definetax = ?, journalcode = ? where country_id = ? ";
        this.REMOVE = "delete from COUNTRY where country_id = ? ";
    }

    /**
     * Any NullPointerException raised while asking the app server for the module is taken as the
     * module being absent.
     */
    protected boolean hasPOSTALCODE() throws ServerArchipelException {
        try {
            return AppServer.getInstance().hasModule("POSTALCODE");
        } catch (NullPointerException e) {
            return false;
        }
    }

    protected boolean hasTaxDefinitionEU() throws ServerArchipelException {
        // Calling equals on the literal means a null setting simply yields false; only the exact
        // value EU counts.
        boolean hasTaxDefinitionEU = "EU".equals(AppServer.getStringSettingValue("TAXDEFINITION"));
        return hasTaxDefinitionEU;
    }

    /**
     * Any exception from the module lookup is swallowed and treated as the module being absent.
     */
    protected boolean hasPhoneFaxValidation() throws ServerArchipelException {
        try {
            return AppServer.getInstance().hasModule("PHONEFAXVALIDATION");
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public void store(PreparedStatement stmt, Country obj, long sysUserID) throws Exception {
        Country country = obj;
        int index = 1;
        stmt.setString(index++, country.getCode());
        stmt.setString(index++, country.getDescription());
        // Requires a default currency on the country; a null currency fails here with a
        // NullPointerException.
        stmt.setLong(index++, country.getDefaultCurrency().getID());
        stmt.setLong(index++, sysUserID);
        // The stored timestamp is always the current server time, not the timestamp held by the
        // object.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        // The boolean is stored as Y or N, the same encoding the loaders test with equals("Y").
        stmt.setString(index++, country.isDefineTax() ? "Y" : "N");
        stmt.setString(index++, country.getJournalCode());
        stmt.setLong(index++, obj.getID());

        int rows = stmt.executeUpdate();
        // Zero updated rows means no COUNTRY row has this id; it is reported as an SQLException
        // carrying the NO_DATA_FOUND vendor code rather than ignored.
        if (rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    /**
     * Gets a Collection of Country(s) from the db
     * through the given SelectionCriteria
     * <p/>
     * PRECONDITIONS:
     * <LI>SelectionCriteria must be of type <SelectionCriteria>
     * <p/>
     * POSTCONDITIONS:
     * <LI>The Objects are extracted from the db<BR>
     * and stored inside a Collection<BR>
     * <LI>Returns the Objects inside an ArrayList<BR>
     *
     * @param sc - a <SelectionCriteria> instance
     * @return ArrayList - a Collection of Country
     */
    @Override
    public ArrayList<Country> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Country> al = null;
        try {
            // The module flags are read once and drive both the SQL text and the column reading
            // below, so the two always agree for one call.
            boolean hasPhoneValid = hasPhoneFaxValidation();
            boolean hasPostalCode = hasPOSTALCODE();

            // Column layout: COUNTRY takes columns 1 to 8 and the currency columns 9 to 15; with
            // phone validation on, the comm info takes 16 to 20 and postal code columns start at
            // 21, otherwise they start at 16.
            String sqlStatement = "SELECT COUNTRY.COUNTRY_ID, COUNTRY.DEFAULTCURRENCY_ID, COUNTRY.CODE, COUNTRY.DESCRIPTION ,COUNTRY.SYSTEMUSER_ID, COUNTRY.TIMESTAMP,  COUNTRY.DEFINETAX, COUNTRY.JOURNALCODE ";
            sqlStatement += ", A.CODE, A.DESCRIPTION, A.EXCHANGERATE, A.DECIMALS, A.INVOICEAMOUNTDECIMALS ";
            sqlStatement += "  , A.SYSTEMUSER_ID, A.TIMESTAMP ";
            if (hasPhoneValid) {
                sqlStatement += " , B.NATIONALPREFIX, B.NATIONALPREFIXMASK, B.NATIONALPHONENOLENGTH, ";
                sqlStatement += " B.SYSTEMUSER_ID, B.TIMESTAMP ";
            }
            if (hasPostalCode) {
                sqlStatement += ", PCD.POSTALCODEDEFINITION_ID, PCD.DEFINITION_ID, PCD.COUNTRY_ID, PCD.DEFAULTMASK, " +
                        "PCD.PCLENGTH, PCD.PCMASK, PCD.CODE, PCD.DESCRIPTION, PCD.SYSTEMUSER_ID, PCD.TIMESTAMP ";
            }

            // The inner join on CURRENCY drops any country whose default currency row does not
            // exist; the tab keeps the next clause separated.
            sqlStatement += " FROM COUNTRY JOIN CURRENCY A ON A.CURRENCY_ID = COUNTRY.DEFAULTCURRENCY_ID\t";
            if (hasPhoneValid) {
                // Outer join, so countries without a comm info row are still returned, with these
                // columns null.
                sqlStatement += " LEFT OUTER JOIN COUNTRYCOMMINFO B ON B.COUNTRY_ID = COUNTRY.COUNTRY_ID ";
            }
            if (hasPostalCode) {
                // Only the definition marked as the default mask is joined; countries without one
                // keep their row with null postal columns.
                sqlStatement += " LEFT OUTER JOIN POSTALCODEDEFINITION PCD ON PCD.COUNTRY_ID = COUNTRY.COUNTRY_ID AND PCD.DEFAULTMASK = 'Y'";
            }

            // A null clause means no filter: no WHERE is appended and no variables are bound.
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(new StringBuilder("WHERE ").append(sqlWhere).toString());
            }

            stmt = con.prepareStatement(sqlStatement);
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // The fetch size only sets the list's starting capacity; the list grows as rows are
            // added.
            al = new ArrayList<Country>(rs.getFetchSize());

            while (rs.next()) {
                // i is the running column position; every optional block must advance it by
                // exactly the number of columns it selected, or later reads shift onto the wrong
                // columns.
                int i = 1;
                Country country = new Country(rs.getLong(i++));
                Currency currency = new Currency();
                currency.setID(rs.getLong(i++));
                country.setDefaultCurrency(currency);
                country.setCode(rs.getString(i++));
                country.setDescription(rs.getString(i++));
                country.setSystemUserID(rs.getLong(i++));
                country.setTimestamp(rs.getTimestamp(i++));
                // Assumes DEFINETAX is never null, since equals is called on the value read.
                country.setDefineTax(rs.getString(i++).equals("Y"));
                country.setJournalCode(rs.getString(i++));
                country.getDefaultCurrency().setCode(rs.getString(i++));
                country.getDefaultCurrency().setDescription(rs.getString(i++));
                country.getDefaultCurrency().setExchangeRate(rs.getDouble(i++));
                country.getDefaultCurrency().setDecimals(rs.getInt(i++));
                country.getDefaultCurrency().setInvoiceAmountDecimals(rs.getInt(i++));
                country.getDefaultCurrency().setSystemUserID(rs.getLong(i++));
                country.getDefaultCurrency().setTimestamp(rs.getTimestamp(i++));
                // When the module is on, every country gets a CountryCommInfo keyed by the country
                // id, even when no comm row was joined.
                if (hasPhoneValid) {
                    CountryCommInfo countryCommInfo = new CountryCommInfo();
                    countryCommInfo.setID(country.getID());
                    String prefix = rs.getString(i++);
                    // A null national prefix is taken to mean the outer join found no comm row.
                    if (!rs.wasNull()) {
                        countryCommInfo.setNationalPrefix(prefix);
                        countryCommInfo.setNationalPrefixMask(rs.getString(i++));
                        countryCommInfo.setNationalPhoneLength(rs.getByte(i++));
                        countryCommInfo.setSystemUserID(rs.getLong(i++));
                        countryCommInfo.setTimestamp(rs.getTimestamp(i++));
                    } else {
                        // Skips the four remaining comm columns so the postal code columns are
                        // still read from their right positions.
                        i++;
                        i++;
                        i++;
                        i++;
                    }
                    country.setCountryCommInfo(countryCommInfo);
                }
                if (hasPostalCode) {
                    // A null definition id means no default postal code definition was joined, and
                    // the country's postal code definition stays unset.
                    long idPC = rs.getLong(i++);
                    if (!rs.wasNull()) {
                        PostalCodeDefinition postalcodedefinition = new PostalCodeDefinition(idPC);
                        postalcodedefinition.setDefinitionID(rs.getLong(i++));
                        postalcodedefinition.setCountryID(rs.getLong(i++));
                        // The join only accepts rows with DEFAULTMASK = 'Y', so this is always
                        // true here.
                        postalcodedefinition.setDefaultMask(rs.getString(i++).equals("Y"));
                        postalcodedefinition.setPcLength(rs.getByte(i++));
                        postalcodedefinition.setPcMask(rs.getString(i++));
                        postalcodedefinition.setCode(rs.getString(i++));
                        postalcodedefinition.setDescription(rs.getString(i++));
                        postalcodedefinition.setSystemUserID(rs.getLong(i++));
                        postalcodedefinition.setTimestamp(rs.getTimestamp(i++));
                        country.setPostalCodeDef(postalcodedefinition);
                    }
                }
                al.add(country);
            }
        } catch (SQLException e) {
            // Only SQLExceptions are caught here and passed to the server exception handler.
            ExceptionHandlerServer.handle(e);
        } finally {
            // The result set and statement are closed here; the connection from Transaction is
            // left open.
            try {
                if (rs != null) {
                    rs.close();
                }
                DbUtils.close(stmt);
            } catch (Exception e2) {
                ExceptionHandlerServer.handle(e2);
            }
        }
        return al;
    }

    /**
     * Gets a taxable Country from the db
     *
     * @return Country - a taxable Country
     */
    @Override
    public Country getTaxableCountry() throws ServerArchipelException {
        // A non-positive id turns off the id filter, so -1 returns the first taxable country
        // found.
        return getTaxableCountry(-1L);
    }

    /**
     * Gets a taxable Country from the db other than the given one
     *
     * @return Country - a taxable Country
     */
    @Override
    public Country getTaxableCountry(long countryID) throws ServerArchipelException {
        // Excludes the given country, returning some other taxable one or null.
        return getTaxableCountry(countryID, true);
    }

    @Override
    public Country getTaxableCountry(long countryID, boolean exclude) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Country country = null;
        try {
            String sqlStatement = "SELECT COUNTRY_ID, DEFAULTCURRENCY_ID, CODE, DESCRIPTION ,SYSTEMUSER_ID, TIMESTAMP,  DEFINETAX, JOURNALCODE FROM COUNTRY WHERE DEFINETAX = 'Y' ";
            if (countryID > 0L && exclude) {
                sqlStatement += " AND COUNTRY_ID <> ? ";
            }
            if (countryID > 0L && !exclude) {
                sqlStatement += " AND COUNTRY_ID = ? ";
            }


            stmt = con.prepareStatement(sqlStatement);

            // Uses the same positive-id test as the clauses above, so a value is bound exactly
            // when a placeholder was added.
            if (countryID > 0) {
                stmt.setLong(1, countryID);
            }

            rs = stmt.executeQuery();
            if (rs.next()) {
                country = new Country(rs.getLong(1));
                // Only the currency id is set; its other fields are not loaded here.
                country.setDefaultCurrency(new Currency(rs.getLong(2)));
                country.setCode(rs.getString(3));
                country.setDescription(rs.getString(4));
                country.setSystemUserID(rs.getLong(5));
                country.setTimestamp(rs.getTimestamp(6));
                country.setDefineTax(rs.getString(7).equals("Y"));
                country.setJournalCode(rs.getString(8));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                DbUtils.close(stmt);
            } catch (Exception e2) {
                ExceptionHandlerServer.handle(e2);
            }
        }
        return country;
    }

    /**
     * Gets info about inside the given Country
     * <p/>
     * POSTCONDITIONS:
     * <LI>Loads the info (non referential) from the db into Country obj
     *
     * @param obj - a <Country> instance
     */
    @Override
    public void loadInfo(PreparedStatement stmt, Country obj) throws Exception {
        ResultSet rs = null;
        try {
            Country country = obj;
            stmt.setLong(1, country.getID());
            rs = stmt.executeQuery();

            if (rs.next() == false) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }

            country.setCode(rs.getString(2));
            country.setDescription(rs.getString(3));
            // Only the currency id is set here; loadDetails fills in the rest of the currency.
            Currency currency = new Currency();
            currency.setID(rs.getLong(4));
            country.setDefaultCurrency(currency);
            country.setSystemUserID(rs.getLong(5));
            country.setTimestamp(rs.getTimestamp(6));
            country.setDefineTax(rs.getString(7).equals("Y"));
            country.setJournalCode(rs.getString(8));
        } finally {
            // Only the result set is closed; the statement belongs to the caller.
            DbUtils.close(rs);
        }
    }

    /**
     * Gets info from another db tables (referential - AGGREGATION)
     * into the Country object
     * POSTCONDITIONS:
     * <LI>Loads the info from the db into the Country obj<BR>
     *
     * @param obj - a Country instance
     */
    @Override
    public void loadDetails(Country obj) throws ServerArchipelException {
        // Expects the default currency set by loadInfo, since genericLoadInfo is called on it
        // directly.
        Country c = obj;
        genericLoadInfo(c.getDefaultCurrency());
        if (hasPhoneFaxValidation()) {
            // The comm info is attached before loading, so when no row exists the
            // NoDataFoundException is ignored and the country keeps an info object holding only
            // its id.
            CountryCommInfo countryCommInfo = new CountryCommInfo();
            countryCommInfo.setID(c.getID());
            c.setCountryCommInfo(countryCommInfo);
            try {
                genericLoadInfo(countryCommInfo, false);
            } catch (NoDataFoundException ndf) {

            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        if (hasPOSTALCODE()) {
            // The postal info follows the same pattern: attach first, then load, and leave it
            // holding only the id when no row exists.
            c.setPostalCodeDef(pdPostalCodeDef.loadPostalCodeDef(c.getID()));
            CountryPostalInfo countryPostalInfo = new CountryPostalInfo();
            countryPostalInfo.setID(c.getID());
            c.setCountryPostalInfo(countryPostalInfo);
            try {
                genericLoadInfo(countryPostalInfo, false);
            } catch (NoDataFoundException ndf) {

            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    @Override
    protected void actionsBeforeCreatePO(Country obj) throws ServerArchipelException {
        // When a taxable country is created under the EU tax setting, the flag is first cleared on
        // all countries, so the row written next is the only one left flagged.
        Country country = obj;
        if (country.isDefineTax() && hasTaxDefinitionEU()) {
            updateTaxableAllCountries();
        }
    }

    @Override
    protected void actionsBeforeStorePO(Country obj) throws ServerArchipelException {
        // Same rule as for create: clearing every flag before storing leaves this country as the
        // only taxable one.
        Country country = obj;
        if (country.isDefineTax() && hasTaxDefinitionEU()) {
            updateTaxableAllCountries();
        }
    }

    @Override
    public long create(PreparedStatement stmt, Country obj, long sysUserID) throws Exception {
        Country country = obj;
        long id = -1;
        id = getTableNextID(Transaction.getConnection(), "COUNTRY");
        obj.setID(id);
        int index = 1;
        stmt.setLong(index++, id);
        stmt.setString(index++, country.getCode());
        stmt.setString(index++, country.getDescription());
        stmt.setLong(index++, country.getDefaultCurrency().getID());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.setString(index++, country.isDefineTax() ? "Y" : "N");
        stmt.setString(index++, country.getJournalCode());

        stmt.execute();
        return id;
    }

    @Override
    protected void actionsAfterCreatePO(Country obj) throws ServerArchipelException {
        // Creation reuses the store path, so comm and postal info are saved, or created when
        // missing, the same way.
        actionsAfterStorePO(obj);
    }

    @Override
    protected void actionsAfterStorePO(Country obj) throws ServerArchipelException {
        Country country = obj;
        if (hasPhoneFaxValidation()) {
            //Store the CountryCommInfo, or create it if not found
            CountryCommInfo countryCommInfo = country.getCountryCommInfo();
            // A null comm info is skipped; otherwise an update is tried first and a
            // NoDataFoundException switches to an insert, so a missing row is created.
            if (null != countryCommInfo) {
                try {
                    // The id is copied from the country so the info row is keyed by the country,
                    // including a freshly created one.
                    countryCommInfo.setID(country.getID());
                    genericStore(countryCommInfo);
                } catch (NoDataFoundException ex) {
                    genericCreate(countryCommInfo);
                }
            }
        }
        if (hasPOSTALCODE()) {
            //Store the CountryPostalInfo, or create it if not found
            CountryPostalInfo countryPostalInfo = country.getCountryPostalInfo();
            // Same store-then-create fallback for the postal info, keyed by the country id.
            if (null != countryPostalInfo) {
                try {
                    countryPostalInfo.setID(country.getID());
                    genericStore(countryPostalInfo);
                } catch (NoDataFoundException ex) {
                    genericCreate(countryPostalInfo);
                }
            }
        }
    }

    /**
     * The update has no WHERE clause, so every COUNTRY row gets DEFINETAX = 'N' and the current
     * user and time.
     */
    protected void updateTaxableAllCountries() throws ServerArchipelException {
        PreparedStatement stmt = null;
        Connection conn = null;
        long sysUserID = 0L;
        long id = -1L;
        try {
            sysUserID = getSysUserID();
            conn = Transaction.getConnection();

            String sqlStatement = "update country set DEFINETAX='N', systemuser_id=?, timestamp=? ";
            stmt = conn.prepareStatement(sqlStatement);

            // The user id bound here comes from a fresh getSysUserID call.
            stmt.setObject(1, getSysUserID());
            stmt.setObject(2, new Timestamp(System.currentTimeMillis()));

            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Maps the property names code, description and definetax to their COUNTRY columns; the match
     * is case-sensitive, any other name throws IllegalArgumentException, and a null name fails
     * with a NullPointerException.
     */
    public static String getDBColumnByPropertyName(String propertyName) {
        if (propertyName.equals("code"))
            return "COUNTRY.CODE";
        if (propertyName.equals("description"))
            return "COUNTRY.DESCRIPTION";
        if (propertyName.equals("definetax"))
            return "COUNTRY.definetax";
        throw new IllegalArgumentException(new StringBuilder("Wrong property : ").append(propertyName).toString());
    }

    @Override
    public String getDBColumnByProperty(String propertyName) {
        return getDBColumnByPropertyName(propertyName);
    }

    /**
     * Any failure is passed to handleWithLogOnly and 0 is returned, so a failed count looks the
     * same as having no taxable countries.
     */
    public static int getNumberOfTaxableCountries() throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "SELECT count(1) FROM COUNTRY WHERE DEFINETAX = 'Y' ";
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            if (!rs.next()) return 0;
            else return (rs.getInt(1));
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "taxable Country not found");
            return 0;
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "rs could not be closed");
            }
        }
    }


    @Override
    public Country getTaxableCountryOfCustomer(long customer_id) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement = "SELECT CT.COUNTRY_ID, CT.DEFAULTCURRENCY_ID, CT.CODE, CT.DESCRIPTION , " +
                    "CT.SYSTEMUSER_ID, CT.TIMESTAMP,   CT.DEFINETAX, CT.JOURNALCODE" +
                    " FROM COUNTRY CT , CUSTOMER C " +
                    "WHERE CT.DEFINETAX = 'Y'   " +
                    "AND CT.COUNTRY_ID = C.COUNTRY_ID " +
                    "AND C.CUSTOMER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customer_id);
            rs = stmt.executeQuery();
            if (!rs.next()) return null;
            else {
                Country country = new Country(rs.getLong(1));
                country.setDefaultCurrency(new Currency(rs.getLong(2)));
                country.setCode(rs.getString(3));
                country.setDescription(rs.getString(4));
                country.setSystemUserID(rs.getLong(5));
                country.setTimestamp(rs.getTimestamp(6));
                country.setDefineTax(rs.getString(7).equals("Y"));
                country.setJournalCode(rs.getString(8));
                return country;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * get the country of the plant of the customer's default business unit
     */
    @Override
    public Country getCountryForCustomerBU(long customerID) throws ServerArchipelException {
        long countryID = -1l;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement = " SELECT CY.COUNTRY_ID, CY.DEFAULTCURRENCY_ID, CY.CODE, CY.DESCRIPTION , " +
                    "CY.SYSTEMUSER_ID, CY.TIMESTAMP,   CY.DEFINETAX, CY.JOURNALCODE " +
                    " FROM CUSTOMER C, BUSINESSUNIT BU, PLANT P, COUNTRY CY " +
                    "WHERE C.DEFAULTBUSINESSUNIT_ID=BU.BUSINESSUNIT_ID " +
                    "AND BU.PLANT_ID=P.PLANT_ID  AND P.COUNTRY_ID=CY.COUNTRY_ID " +
                    "AND C.CUSTOMER_ID = ? ";


            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            rs = stmt.executeQuery();
            if (!rs.next()) return null;
            else {
                Country country = new Country(rs.getLong(1));
                country.setDefaultCurrency(new Currency(rs.getLong(2)));
                country.setCode(rs.getString(3));
                country.setDescription(rs.getString(4));
                country.setSystemUserID(rs.getLong(5));
                country.setTimestamp(rs.getTimestamp(6));
                country.setDefineTax(rs.getString(7).equals("Y"));
                country.setJournalCode(rs.getString(8));
                return country;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * returns the country id for a given plant
     *
     * @param plantId the plant
     * @return the country id, -1 if not found
     * @throws ServerArchipelException upon fail
     */
    @Override
    public long getCountryIdForPlant(long plantId) throws ServerArchipelException {
        // Stays -1 when no plant has this id.
        long countryId = -1;

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "SELECT p.country_id\n" +
                " FROM plant p\n" +
                " WHERE p.plant_id = ?";


            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plantId);
            rs = stmt.executeQuery();
            int index = 1;
            if (rs.next()) {
                countryId = rs.getLong(index++);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return countryId;
    }


    /**
     * get the country for the given customer
     *
     * @param customer_id
     * @return Country
     * @throws ServerArchipelException
     */
    @Override
    public Country getCountryOfCustomer(long customer_id) throws ServerArchipelException {
        // Only the id and code are filled in; the description, currency and other fields stay
        // unset.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            String sqlStatement = "SELECT CT.COUNTRY_ID, CT.CODE FROM COUNTRY CT , CUSTOMER C  " +
                    " WHERE CT.COUNTRY_ID = C.COUNTRY_ID AND C.CUSTOMER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customer_id);
            rs = stmt.executeQuery();
            if (!rs.next()) return null;
            else {
                Country country = new Country(rs.getLong(1));
                country.setCode(rs.getString(2));

                return country;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * get the country of the plant of the business unit managing the given stockroom
     *
     * @param stockroomID long
     * @return Country
     * @throws ServerArchipelException
     */
    @Override
    public Country getCountryForStockroom(long stockroomID) throws ServerArchipelException {
        // Follows stockroom to managing business unit to plant to country; only id, code and
        // description are set, and the result is null when any link is missing.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Country country = null;
        try {
            String sqlStatement = " SELECT C.COUNTRY_ID, C.CODE, C.DESCRIPTION \n" +
                "  FROM STOCKROOM S, BUSINESSUNIT BU, PLANT P, COUNTRY C \n" +
                " WHERE S.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID \n" +
                "   AND BU.PLANT_ID = P.PLANT_ID \n" +
                "   AND P.COUNTRY_ID = C.COUNTRY_ID \n" +
                "   AND S.STOCKROOM_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, stockroomID);
            rs = stmt.executeQuery();
            int index = 1;
            if (rs.next()) {
                country = new Country(rs.getLong(index++));
                country.setCode(rs.getString(index++));
                country.setDescription(rs.getString(index++));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return country;
    }

    @Override
    public long getCurrencyIdForCountry(long countryId) throws ServerArchipelException {
        // Stays -1 when the country does not exist; a null DEFAULTCURRENCY_ID is read by getLong
        // as 0.
        long currencyID = -1l;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select C.DEFAULTCURRENCY_ID\n" +
                " from COUNTRY C \n" +
                " where C.COUNTRY_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, countryId);

            rs = stmt.executeQuery();

            int index = 1;
            if (rs.next()) {
                currencyID = rs.getLong(index);
            }
        } catch (Exception err) {
            ExceptionHandlerServer.handle(err);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return currencyID;
    }
}
