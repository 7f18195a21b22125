/*
 * Reads and writes customer rent discounts in the CUSTOMERRENTDISCOUNT table, using the SQL
 * strings the constructor puts into the inherited CREATE, STORE, LOAD and REMOVE fields. create
 * and store both go through createOrStore, which binds parameters in the column order of those
 * strings. getCollection runs its own join so that each discount comes back with its product list
 * entry, product, size definition and finishing method, described in the session language.
 * storeAllCustomerRentDiscounts updates a batch through one STORE statement, and
 * copyCustomerRentDiscount re-creates every discount of one product list entry under another. All
 * statements use the connection from Transaction.getConnection().
 */
package obvatia.dal.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerRentDiscount;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDCustomerRentDiscount extends PersistenceDelegate<CustomerRentDiscount> implements IPDCustomerRentDiscount {

    public PDCustomerRentDiscount() {
        // Ten columns, matching getParams(10) placeholders, with the id first. creationuser_id and
        // creationtimestamp are not written here. createOrStore binds the values in exactly this
        // order.
        CREATE = "insert into CUSTOMERRENTDISCOUNT (customerrentdiscount_id, productlistpercustomer_id, discount, startdate, "
        + "typeofrent, systemuser_id, timestamp, ratificationstartdate, ratificationuser_id, ratificationtimestamp) values ("
        + getParams(10) + ") ";

        // Nine SET columns come first and the id comes last, at parameter 10. This is why
        // createOrStore appends the id only when it is not creating.
        STORE =
        "update CUSTOMERRENTDISCOUNT set productlistpercustomer_id = ?, discount = ?, startdate = ?, typeofrent = ?, systemuser_id = ?, timestamp = ?, "
        + "ratificationstartdate = ?, ratificationuser_id = ?, ratificationtimestamp = ? "
        + "where customerrentdiscount_id = ? ";

        // Twelve columns, with the id first. loadInfo starts reading at column 2, because its idx
        // counter is already 2 after binding the id.
        LOAD =
        "select customerrentdiscount_id, productlistpercustomer_id, discount, startdate, typeofrent, systemuser_id, timestamp, "
        + "ratificationstartdate, ratificationuser_id, ratificationtimestamp, creationuser_id, creationtimestamp from CUSTOMERRENTDISCOUNT where customerrentdiscount_id = ? ";

        REMOVE = "delete from CUSTOMERRENTDISCOUNT where customerrentdiscount_id = ? ";
    }

    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        getSession().getCurrentLanguage().getID();

        try {
            // Inner joins, so a discount is returned only when its entry's product, size
            // definition and finishing method rows all exist. The loop reads by position: 1-7 are
            // discount fields, 8-10 the product, 11-13 the size definition, 14-16 the finishing
            // method, and 17-21 the ratification and creation fields.
            String sqlStatement = "SELECT A.CUSTOMERRENTDISCOUNT_ID, A.PRODUCTLISTPERCUSTOMER_ID, A.TYPEOFRENT, A.STARTDATE, A.DISCOUNT, " +
                "A.SYSTEMUSER_ID, A.TIMESTAMP, PRODUCT.PRODUCT_ID, PRODUCT.CODE, " +

                PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCT.PRODUCT_ID", "PRODUCT") + ", " +

                "SIZEDEFINITION.SIZEDEFINITION_ID, SIZEDEFINITION.CODE, " +

                PersistenceDelegate.getCFsDescriptionSubSelect("SIZEDEFINITION.SIZEDEFINITION_ID", "SIZEDEFINITION") + ", " +

                "FINISHINGMETHOD.FINISHINGMETHOD_ID, FINISHINGMETHOD.CODE, " +

                PersistenceDelegate.getCFsDescriptionSubSelect("FINISHINGMETHOD.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + ", " +

                "A.RATIFICATIONSTARTDATE, A.RATIFICATIONUSER_ID, A.RATIFICATIONTIMESTAMP, A.CREATIONUSER_ID, A.CREATIONTIMESTAMP " +

                "FROM CUSTOMERRENTDISCOUNT A, PRODUCTLISTPERCUSTOMER, PRODUCT, SIZEDEFINITION, FINISHINGMETHOD " +

                "WHERE A.PRODUCTLISTPERCUSTOMER_ID = PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID AND " +
                "PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID AND " +
                "PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID AND " +
                "PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID ";

            // Search criteria
            String sqlWhere = getSQLWhere(sc);
            // A null result means there are no criteria. Otherwise the condition is joined to the
            // fixed join conditions with AND.
            if (sqlWhere != null) {
                sqlStatement += " AND " + sqlWhere;
            }

            // Προσθήκη για τη σωστή ταξινόμηση
            sqlStatement += " ORDER BY PRODUCT.CODE, SIZEDEFINITION.CODE, FINISHINGMETHOD.CODE ASC, A.STARTDATE DESC";

            // The three description sub-selects come before any criteria in the SQL text, so their
            // language placeholders take parameters 1-3.
            stmt = con.prepareStatement(sqlStatement);

            // Language of the three description sub-selects
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, getSession().getCurrentLanguage().getID());
            stmt.setLong(3, getSession().getCurrentLanguage().getID());

            if (sqlWhere != null) {
                // Criteria placeholders therefore start at 4.
                doBindVariables(4, stmt, sc);
            }

            rs = stmt.executeQuery();
            // The fetch size is only a driver hint, used here as the initial capacity. A value of
            // 0 still gives a working list.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                long id = rs.getLong(1);
                CustomerRentDiscount customerrentdiscount = new CustomerRentDiscount(id);

                long productListPerCustomerID = rs.getLong(2);
                ProductListPerCustomer plpc = new ProductListPerCustomer(productListPerCustomerID);

                Product product = new Product(rs.getLong(8));
                product.setCode(rs.getString(9));
                // Each of the three descriptions becomes a one-element list holding only the
                // current session language's text.
                DescriptionObject dob = new DescriptionObject('U' , getSession().getCurrentLanguage(), rs.getString(10));
                ArrayList descr = new ArrayList();
                descr.add(dob);
                product.setAllDescriptions(descr);
                plpc.setProduct(product);

                SizeDefinition sd = new SizeDefinition(rs.getLong(11));
                sd.setCode(rs.getString(12));
                dob = new DescriptionObject('U' , getSession().getCurrentLanguage(), rs.getString(13));
                descr = new ArrayList();
                descr.add(dob);
                sd.setAllDescriptions(descr);
                plpc.setSizeDefinition(sd);

                FinishingMethod fm = new FinishingMethod(rs.getLong(14));
                fm.setCode(rs.getString(15));
                dob = new DescriptionObject('U' , getSession().getCurrentLanguage(), rs.getString(16));
                descr = new ArrayList();
                descr.add(dob);
                fm.setAllDescriptions(descr);
                plpc.setFinishingMethod(fm);

                customerrentdiscount.setProductListPerCustomer(plpc);

                // The column order here differs from LOAD: type of rent is at 3, start date at 4
                // and discount at 5.
                customerrentdiscount.setTypeOfRent(rs.getByte(3));
                customerrentdiscount.setStartDate(rs.getDate(4));
                customerrentdiscount.setDiscount(rs.getDouble(5));
                customerrentdiscount.setSystemUserID(rs.getLong(6));
                customerrentdiscount.setTimestamp(rs.getTimestamp(7));
                customerrentdiscount.setRatificationStartDate(rs.getDate(17));
                // getLong returns 0 for SQL NULL, so a missing ratification user reads as 0, and
                // createOrStore writes 0 back as NULL.
                customerrentdiscount.setRatificationUserID(rs.getLong(18));
                customerrentdiscount.setRatificationTimestamp(rs.getTimestamp(19));
                customerrentdiscount.setCreationUserID(rs.getLong(20));
                customerrentdiscount.setCreationTimestamp(rs.getTimestamp(21));

                al.add(customerrentdiscount);
            }
        } catch (SQLException e) {
            // If the handler returns instead of throwing, the method returns null when the failure
            // happened before the list was created.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, CustomerRentDiscount po) throws Exception {
        ResultSet rs = null;
        try {

            CustomerRentDiscount customerrentdiscount = po;

            int idx = 1;

            // This binds the single LOAD parameter and leaves idx at 2, the first non-id column of
            // the result.
            stmt.setLong(idx++, customerrentdiscount.getID());

            rs = stmt.executeQuery();

            // A missing row is reported as an SQLException carrying the NO_DATA_FOUND code, not as
            // an empty object.
            if (!rs.next()) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }

            // Only the entry's id is set here. loadDetails fills in the rest.
            long productListPerCustomerID = rs.getLong(idx++);
            customerrentdiscount.setProductListPerCustomer(new ProductListPerCustomer(productListPerCustomerID));

            customerrentdiscount.setDiscount(rs.getDouble(idx++));
            customerrentdiscount.setStartDate(rs.getDate(idx++));
            customerrentdiscount.setTypeOfRent(rs.getByte(idx++));
            customerrentdiscount.setSystemUserID(rs.getLong(idx++));
            customerrentdiscount.setTimestamp(rs.getTimestamp(idx++));

            customerrentdiscount.setRatificationStartDate(rs.getDate(idx++));
            customerrentdiscount.setRatificationUserID(rs.getLong(idx++));
            customerrentdiscount.setRatificationTimestamp(rs.getTimestamp(idx++));
            customerrentdiscount.setCreationUserID(rs.getLong(idx++));
            customerrentdiscount.setCreationTimestamp(rs.getTimestamp(idx++));

        } finally {
            DbUtils.close(rs);
        }
    }

    @Override
    public void loadDetails(CustomerRentDiscount po) throws ServerArchipelException {
        CustomerRentDiscount customerrentdiscount = po;
        // This loads the product list entry by the id that loadInfo placed on the discount, so
        // loadInfo must run first.
        genericLoad(customerrentdiscount.getProductListPerCustomer());
    }

    /**
     * Shared binding for CREATE and STORE. On create, the id goes to 1, the entry to 2 and the
     * ratification timestamp to 10. On store, the entry goes to 1, the ratification timestamp to 9
     * and the id to 10. create returns the new id, while store gets 0.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
        long id = 0;
        CustomerRentDiscount customerrentdiscount = (CustomerRentDiscount) po;
        int idx = 1;

        if (createOperation) {
            // The new id is bound as the first column and also written back to the object, so the
            // caller holds the persisted id.
            id = getTableNextID(Transaction.getConnection(), "CUSTOMERRENTDISCOUNT");
            stmt.setLong(idx++, id);
            po.setID(id);
        }

        stmt.setLong(idx++, customerrentdiscount.getProductListPerCustomer().getID());

        stmt.setDouble(idx++, customerrentdiscount.getDiscount());
        stmt.setDate(idx++, customerrentdiscount.getStartDate());
        stmt.setByte(idx++, customerrentdiscount.getTypeOfRent());
        // The writing user and the current time are always stored, whatever values the object
        // carries.
        stmt.setLong(idx++, sysUserID);
        stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));

        stmt.setDate(idx++, customerrentdiscount.getRatificationStartDate());
        // 0 stands for "no ratification user" and is written as SQL NULL.
        if (customerrentdiscount.getRatificationUserID() != 0L) {
            stmt.setLong(idx++, customerrentdiscount.getRatificationUserID());
        } else {
            stmt.setNull(idx++, Types.NUMERIC);
        }
        stmt.setTimestamp(idx++, customerrentdiscount.getRatificationTimestamp());

        if (!createOperation) stmt.setLong(idx++, po.getID());

        int rows = stmt.executeUpdate();
        // An update that touches no row is reported like a missing row on load. A create is not
        // checked this way.
        if (!createOperation && rows == 0) throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

        return id;
    }

    @Override
    public long create(PreparedStatement stmt, CustomerRentDiscount po, long sysUserID) throws Exception {
        return createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, CustomerRentDiscount po, long sysUserID) throws Exception {
        createOrStore(stmt, po, sysUserID, false);
    }

    @Override
    public String getDBColumnByProperty(String property) {
        // Only the "customer" property can be used in criteria, and any other name throws. It maps
        // to a column of the joined PRODUCTLISTPERCUSTOMER table, which getCollection's FROM
        // clause includes.
        if (property.equals("customer")) {
            return "PRODUCTLISTPERCUSTOMER.CUSTOMER_ID";
        } else {
            throw new IllegalArgumentException("Wrong property : " + property);
        }
    }

    @Override
    public void storeAllCustomerRentDiscounts(ArrayList objectList) throws ServerArchipelException {

        // Null or empty lists do nothing and open no statement.
        if (objectList == null || objectList.size() < 1) {
            return;
        }
        Connection con = Transaction.getConnection();
        CustomerRentDiscount po;
        long sysUserID = getSysUserID();
        PreparedStatement stmtStore = null;
        try {
            // One prepared statement is reused for every element. The first failure stops the
            // loop, and updates already executed stay on the transaction's connection.
            stmtStore = con.prepareStatement(STORE);

            Iterator<CustomerRentDiscount> it = objectList.iterator();
            while (it.hasNext()) {
                po = it.next();
                store(stmtStore, po, sysUserID);
            }

        } catch (Exception sqle) {
            // The label passed to the handler names the entity in the reported error.
            ExceptionHandlerServer.handle(sqle, "Customer Rent Discounts");
        } finally {
            try {
                if (stmtStore != null) {
                    stmtStore.close();
                }
            } catch (Exception ex) {
                // A failure while closing is only logged, so it does not hide an earlier error.
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }

    }

    @Override
    public List<CustomerRentDiscount> copyCustomerRentDiscount(long plpcOldID, long plpcNewID) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<CustomerRentDiscount> crdList = new ArrayList<>();
        try {
            // This collects the ids of all discounts attached to the old product list entry.
            stmt = conn.prepareStatement("select crd.customerrentdiscount_id  from customerrentdiscount crd  where crd.productlistpercustomer_id = ?");
            stmt.setLong(1, plpcOldID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                long crdID = rs.getLong(1);
                CustomerRentDiscount crd = new CustomerRentDiscount(crdID);
                // This loads the full stored row for each id before copying it.
                loadInfo(crd);

                // The loaded values are kept, but the id is reset and the entry is switched to
                // plpcNewID before the copy is created.
                crd.setID(-1);
                crd.setProductListPerCustomer(new ProductListPerCustomer(plpcNewID));
                try {
                    create(crd);
                } catch (UniqueConstrainedException uce) {
                    crdList.add(crd);
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return crdList;
    }
}
