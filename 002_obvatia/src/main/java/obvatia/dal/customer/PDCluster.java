/*
 * Maps Cluster objects to the CUSTOMERCLUSTER table, where each cluster refers to one invoice
 * frequency by ID and stores its flags as Y/N strings. The constructor sets the inherited CRUD
 * SQL. A post-construct step prepares a DescriptionObjectPDHelper for invoice frequency
 * descriptions. getCollection and getClustersForPlant join the invoice frequency table and fetch a
 * language-dependent description through a sub-select. This sub-select uses placeholder 1 for the
 * session's current language, so any further parameters start at 2. getClusterFinancialYearStart
 * falls back to 1 when no matching cluster row is found.
 */
package obvatia.dal.customer;

import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Cluster;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PDCluster extends PersistenceDelegate<Cluster> implements IPDCluster {

    /**
     * Injected through the constructor and configured in initialize. getCollection uses it to load
     * every description of an invoice frequency.
     */
    private final DescriptionObjectPDHelper pdDescriptionObject;

    @Autowired
    public PDCluster(DescriptionObjectPDHelper pdDescriptionObject) {
        this.pdDescriptionObject = pdDescriptionObject;
        // The nine columns are bound by create at indices 1 to 9 in this order.
        CREATE = new StringBuilder("insert into CUSTOMERCLUSTER (cluster_id, code, description, invoicefrequency_id, " +
                        "active, financialcluster, financialyearstart, " +
                        "systemuser_id, timestamp) " +
                        "values (").append(getParams(9)).append(") ").toString();

        LOAD = "select cluster_id, code, description, invoicefrequency_id, active, financialcluster, " +
                "financialyearstart, systemuser_id, timestamp " +
                "from CUSTOMERCLUSTER where cluster_id = ? ";

        // cluster_id is the ninth placeholder, after the audit columns, so store binds it last.
        STORE = "update CUSTOMERCLUSTER set code = ?, description = ?, invoicefrequency_id = ?, " +
                "active = ?, financialcluster = ?, financialyearstart = ?, systemuser_id = ?, timestamp = ? where cluster_id = ?";
        REMOVE = "delete from CUSTOMERCLUSTER where cluster_id = ?";

    }

    /**
     * Runs after Spring has built and injected the bean, so the helper is set to the
     * INVOICEFREQUENCY_DESC descriptions before any query uses it.
     */
    @PostConstruct
    public void initialize() {
        pdDescriptionObject.initialize("INVOICEFREQUENCY_DESC");
    }

    /**
     * Binds in STORE order, with the running index ending at 9 for cluster_id. The cluster must
     * have an invoice frequency, because its ID is read. Booleans are written as Y or N. An update
     * touching no row raises an SQLException carrying NO_DATA_FOUND.
     */
    public void store(PreparedStatement stmt, Cluster obj, long sysUserID) throws Exception {
        Cluster cluster = obj;
        int index = 1;

        stmt.setString(index++, cluster.getCode());
        stmt.setString(index++, cluster.getDescription());
        stmt.setLong(index++, cluster.getInvoiceFrequency().getID());
        stmt.setString(index++, cluster.isActive() ? "Y" : "N");
        stmt.setString(index++, cluster.isFinancialCluster() ? "Y" : "N");
        stmt.setInt(index++, cluster.getFinancialYearStart());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(index++, obj.getID());

        int rows = stmt.executeUpdate();
        if(rows == 0) {
            throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
        }
    }

    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        String sqlWhere;
        String sqlStatement;
        long invoiceFrequency_ID;

        try {

            // Select columns by index: 1 to 7 cluster fields, 8 the description sub-select, 9 and
            // 10 frequency number and factory description, 11 and 12 the financial flag and year
            // start. The mapping below reads these positions.
            sqlStatement =
                    new StringBuilder ( " select CUSTOMERCLUSTER.CLUSTER_ID, CUSTOMERCLUSTER.CODE, " )
                    .append ( "CUSTOMERCLUSTER.DESCRIPTION, CUSTOMERCLUSTER.INVOICEFREQUENCY_ID, " )
                    .append ( "CUSTOMERCLUSTER.ACTIVE, CUSTOMERCLUSTER.SYSTEMUSER_ID, " )
                    .append ( "CUSTOMERCLUSTER.TIMESTAMP, " )
                    .append ( getCFsDescriptionSubSelect("CUSTOMERCLUSTER.INVOICEFREQUENCY_ID", "invoicefrequency") )
                    .append ( ", " )
                    .append ( " invoicefrequency.invoicefrequencynumber, invoicefrequency.FACTORYDESCRIPTION, " )
                    .append ( " CUSTOMERCLUSTER.financialcluster, CUSTOMERCLUSTER.financialyearstart " )
                    .append ( "from CUSTOMERCLUSTER , invoicefrequency " )
                    .append ( "WHERE CUSTOMERCLUSTER.INVOICEFREQUENCY_ID= invoicefrequency.INVOICEFREQUENCY_ID " )
                    .toString();

            //get a sql string representing another criterias
            sqlWhere = getSQLWhere(sc);
            if(sqlWhere != null) sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            stmt = con.prepareStatement(sqlStatement);
            // The language must be bound at 1 because the description sub-select in the select
            // list comes before any WHERE placeholder. That is why the criteria are bound from
            // position 2.
            stmt.setLong(1, getSession().getCurrentLanguage().getID());

            //assign the binded variable values with real values only for
            //other criterias
            if(sqlWhere != null) {
                doBindVariables(2, stmt, sc);
            }

            rs = stmt.executeQuery();
            al = new ArrayList<Cluster>(rs.getFetchSize());
            while(rs.next()) {
                Cluster cluster = new Cluster(rs.getLong(1));

                cluster.setCode(rs.getString(2));
                cluster.setDescription(rs.getString(3));
                invoiceFrequency_ID = rs.getLong(4);
                cluster.setInvoiceFrequency(new InvoiceFrequency(invoiceFrequency_ID));
                // Any ACTIVE value other than Y reads as false.
                cluster.setActive(rs.getString(5).equals("Y"));
                cluster.setSystemUserID(rs.getLong(6));
                cluster.setTimestamp(rs.getTimestamp(7));
                cluster.getInvoiceFrequency().setInvoiceFrequencyNumber(rs.getInt(9));
                cluster.getInvoiceFrequency().setFactoryDescription(rs.getString(10));
                // A non-null description for the current language triggers a helper call that
                // loads all descriptions of this frequency, one extra lookup per such row.
                // Otherwise the frequency's descriptions stay unset.
                if (rs.getString(8) != null)
                cluster.getInvoiceFrequency().setAllDescriptions(pdDescriptionObject.loadDescriptions(invoiceFrequency_ID));
                cluster.setFinancialCluster( rs.getString(11).equals("Y") );
                cluster.setFinancialYearStart( rs.getInt(12) );

                al.add(cluster);
            }

        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }


    /**
     * LOAD's column order differs from getCollection: financialcluster at 6, year start at 7, user
     * at 8 and timestamp at 9. The invoice frequency is fully loaded through genericLoad before
     * being attached, rather than built from joined columns.
     */
    public void loadInfo(PreparedStatement stmt, Cluster obj) throws Exception {
        ResultSet rs = null;

        try {
            Cluster cluster = obj;
            stmt.setLong(1, cluster.getID());
            rs = stmt.executeQuery();
            if(rs.next()) {
                cluster.setCode(rs.getString(2));
                cluster.setDescription(rs.getString(3));

                InvoiceFrequency invoiceFreq = new InvoiceFrequency(rs.getLong(4));
                genericLoad(invoiceFreq);
                cluster.setInvoiceFrequency(invoiceFreq);

                cluster.setActive(rs.getString(5).equals("Y"));
                cluster.setFinancialCluster(rs.getString(6).equals("Y"));
                cluster.setFinancialYearStart( rs.getInt(7) );
                cluster.setSystemUserID(rs.getLong(8));
                cluster.setTimestamp(rs.getTimestamp(9));
            } else {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        } finally { DbUtils.close(rs); }
    }


    public void loadDetails(Cluster obj) throws ServerArchipelException {
        Cluster c = obj;
        //left empty
    }


    /**
     * Takes the next CUSTOMERCLUSTER key, binds it at 1, sets it on obj before the insert, and
     * returns it. Like store, it needs a non-null invoice frequency.
     */
    public long create(PreparedStatement stmt, Cluster obj, long sysUserID) throws Exception {
        Cluster cluster = obj;
        long id = 0;
        id = getTableNextID(Transaction.getConnection(), "CUSTOMERCLUSTER");
        stmt.setLong(1, id);
        obj.setID(id);

        stmt.setString(2, cluster.getCode());
        stmt.setString(3, cluster.getDescription());
        stmt.setLong(4, cluster.getInvoiceFrequency().getID());
        stmt.setString(5, cluster.isActive() ? "Y" : "N");
        stmt.setString(6, cluster.isFinancialCluster() ? "Y" : "N");
        stmt.setInt(7, cluster.getFinancialYearStart());
        stmt.setLong(8, sysUserID);
        stmt.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
        stmt.execute();
        return id;
    }


    /**
     * Returns the table, and the column in which this table, that corresponds to that property
     * e.g. "invoiceFrequency", would return "CUSTOMERCLUSTER.INVOICEFREQUENCY_ID"
     */
    public String getDBColumnByProperty(String propertyName) {

        // Only invoiceFrequency and active are mapped. Any other name throws
        // IllegalArgumentException, and propertyName must not be null because equals is called on
        // it.
        if(propertyName.equals("invoiceFrequency")) {
            return "CUSTOMERCLUSTER.INVOICEFREQUENCY_ID";
        } else if(propertyName.equals("active")) {
            return "CUSTOMERCLUSTER.ACTIVE";
        }  else {
            throw new IllegalArgumentException("Wrong property : " + propertyName);
        }
    }


    /**
     * @see IPDCluster#getClustersForPlant(long) 
     */
    public ArrayList getClustersForPlant(long plantID) throws ServerArchipelException {
        // Returns the active clusters whose invoice frequency is linked to the given plant in
        // plantinvoicefrequency with documenttype 1. DISTINCT keeps one row per cluster when the
        // plant link joins more than once. The column order is 9 frequency number, 10 financial
        // flag, 11 year start, 12 price frequency number.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        String sqlStatement;

        try {
            sqlStatement = new StringBuilder ( " select distinct C.CLUSTER_ID, C.CODE, " )
            .append ( "C.DESCRIPTION, C.INVOICEFREQUENCY_ID, C.ACTIVE, " )
            .append ( "C.SYSTEMUSER_ID, C.TIMESTAMP, " )
            .append ( getCFsDescriptionSubSelect("C.INVOICEFREQUENCY_ID", "invoicefrequency") )
            .append ( ", " )
            .append ( "i.invoicefrequencynumber, c.financialcluster, c.financialyearstart " )
            .append ( " , i.pricefrequencynumber " )
            .append ( "from CUSTOMERCLUSTER C, invoicefrequency i, plantinvoicefrequency p " )
            .append ( "WHERE C.INVOICEFREQUENCY_ID= i.INVOICEFREQUENCY_ID and " )
            .append ( "c.invoicefrequency_id = p.invoicefrequency_id and " )
            .append ( "p.documenttype = 1 and " )
            .append ( "p.plant_id = ? and c.active = 'Y'" )
            .toString();

            stmt = con.prepareStatement(sqlStatement);
            // Placeholder 1 belongs to the description sub-select and 2 to p.plant_id, matching
            // their textual order.
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, plantID);

            rs = stmt.executeQuery();
            al = new ArrayList<Cluster>(rs.getFetchSize());
            while(rs.next()) {
                Cluster cluster = new Cluster(rs.getLong(1));

                cluster.setCode(rs.getString(2));
                cluster.setDescription(rs.getString(3));

                cluster.setInvoiceFrequency( new InvoiceFrequency(rs.getLong(4)) );

                cluster.setActive(rs.getString(5).equals("Y"));
                cluster.setSystemUserID(rs.getLong(6));
                cluster.setTimestamp(rs.getTimestamp(7));
                cluster.getInvoiceFrequency().setInvoiceFrequencyNumber(rs.getInt(9));
                if (rs.getString(8) != null)
                cluster.getInvoiceFrequency().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(8));
                cluster.setFinancialCluster( rs.getString(10).equals("Y") );
                cluster.setFinancialYearStart( rs.getInt(11) );
                cluster.getInvoiceFrequency().setPriceFrequencyNumber( rs.getInt(12) );

                al.add(cluster);
            }

        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return al;
    }


    /**
     * @see obvatia.dal.customer.IPDCluster#getClusterFinancialYearStart(long, long)
     */
    public int getClusterFinancialYearStart(long custID, long freqID) throws ServerArchipelException {

        // Finds the financial year start of a cluster that uses the given invoice frequency and
        // contains the customer through customerspercluster. Only the first row is read if several
        // clusters match. With no match the result is 1.
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;

        try {

            sqlStatement = "select cc.financialyearstart \n" +
                    "from customercluster cc, customerspercluster cuc \n" +
                    "where cc.invoicefrequency_id = ? \n" +
                    "and cuc.customer_id = ? \n" +
                    "and cuc.cluster_id = cc.cluster_id ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, freqID);
            stmt.setLong(2, custID);

            rs = stmt.executeQuery();

            if (rs.next())
                return rs.getInt(1);
            else
                return 1;

        } catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only after an exception has been caught and handled, because both branches
        // inside try return.
        return 1;
    }
}
