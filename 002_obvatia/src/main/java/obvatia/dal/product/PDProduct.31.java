package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCodeDesc;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {

    @Override
    public long getProductByCode(String productCode)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long productID = -1;

        try {

            String sqlStatement = "select P.PRODUCT_ID "
                    + "from PRODUCT P "
                    + "where P.CODE = ?";
            stmt = con.prepareStatement(sqlStatement);


            int pos = 1;
            stmt.setString(pos++, productCode);


            rs = stmt.executeQuery();
            // Only the first row is read. If codes repeat, which ID is returned depends on the
            // database's row order. The method returns -1 when no code matches or an error occurs.
            if (rs.next()) {
                productID = rs.getLong(1);

            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return productID;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return productID;


    }

    /**
     * On error, the handler is called and null is returned instead of a list. Callers must tell
     * null apart from an empty result.
     */
    @Override
    public ArrayList getAllProductsPerCustomerForResidentialItems(long customerID)
            throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = "";

        ArrayList all = new ArrayList();

        try {

            // This holds one date so that every date placeholder compares against the same day.
            Date today = new Date(System.currentTimeMillis());

            sqlStatement = "select distinct P.PRODUCT_ID,\n"
                    + "                P.CODE,\n"
                    + "                (select PD.DESCRIPTION\n"
                    + "                   from PRODUCT_DESC PD\n"
                    + "                  where PD.PRODUCT_ID = P.PRODUCT_ID\n"
                    + "                    and PD.LANGUAGE_ID = ?)\n"
                    + "  from PRODUCTLISTPERCUSTOMER PLPC, PRODUCT P, CUSTOMERRESIDENTIALSETTINGS C\n"
                    + " where PLPC.PRODUCT_ID = P.PRODUCT_ID\n"
                    + "   and PLPC.CUSTOMER_ID = C.CUSTOMER_ID\n"
                    + "   and PLPC.CUSTOMER_ID = ?\n"
                    + "   and PLPC.DATEACTIVE <= ?\n"
                    + "   and PLPC.DATEINACTIVE > ?\n"
                    + "   and PLPC.CODEUNIQUELY = ?\n"
                    + "   and PLPC.PRODUCT_ID = P.PRODUCT_ID\n"
                    + "   and P.TYPEOFMERCHANDISE = ?\n"
                    + "\t\tand (C.CLIENTFILTERASSIGNPRODUCT <> ?\n"
                    + "\t\t\t\t\tor exists(select 1 from PRODUCTLISTPERCUSTOMER PLPC1 where\n"
                    + "\t\t\t\t\t\t\t\tPLPC1.CUSTOMER_ID = PLPC.CUSTOMER_ID and\n"
                    + "\t\t\t\t\t\t\t\tPLPC1.PRODUCT_ID = PLPC.PRODUCT_ID\n"
                    + "   \t\t\t\t\t\tand ? between PLPC1.DATEACTIVE and PLPC1.DATEINACTIVE\n"
                    + "   \t\t\t\t\t\tand PLPC1.CLIENTFILTERSTANDARD = ?))\n";
            stmt = con.prepareStatement(sqlStatement);

            // The binding order follows the placeholders: language, customer, today twice for the
            // active window, CODEUNIQUELY 'Y', type of merchandise 5, and filter value 2. Then
            // today for the BETWEEN, and CLIENTFILTERSTANDARD 1. Customers whose
            // CLIENTFILTERASSIGNPRODUCT differs from 2 get every matching product. Those with 2
            // get only products that have a row flagged standard and valid today.
            int idx = 1;
            stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            stmt.setLong(idx++, customerID);
            stmt.setDate(idx++, today);
            stmt.setDate(idx++, today);
            stmt.setString(idx++, "Y");
            stmt.setInt(idx++, 5);
            stmt.setInt(idx++, 2);
            stmt.setDate(idx++, today);
            stmt.setInt(idx++, 1);


            rs = stmt.executeQuery();

            while (rs.next()) {
                Product p = new Product(rs.getLong(1));
                p.setCode(rs.getString(2));
                // The description may be null when no PRODUCT_DESC row exists for the session
                // language.
                p.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(3)));


                all.add(p);
            }

            return all;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }


        return null;
    }

    @Override
    public void loadProductORPackCode(ProductORPack po) throws ServerArchipelException {


        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            // The description subselect is built with the language ID already inlined, so the only
            // placeholder is the product ID.
            String sqlStatement = new StringBuilder("select P.CODE, ")
                    .append(getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT", String.valueOf(getSession().getCurrentLanguage().getID())))
                    .append("  from PRODUCT P ").append(" where P.PRODUCT_ID = ? ").toString();

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, po.getID());


            rs = stmt.executeQuery();

            // If no product matches, po is left unchanged. Otherwise its descriptions are replaced
            // by one entry in the current language.
            if (rs.next()) {

                po.setCode(rs.getString(1));

                ArrayList descr = new ArrayList(1);
                DescriptionObject dob = new DescriptionObject();
                dob.setLanguage(getSession().getCurrentLanguage());
                dob.setDescription(rs.getString(2));
                descr.add(dob);

                po.setAllDescriptions(descr);

            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Retrieves all fabricIDs for a product.
     *
     * @param productID the product's ID
     * @return an array with 3 long values. if fewer that 3 fabricIDs exist
     * according to database value, then first elements contain those
     * fabric_IDs and rest are 0
     * @throws ServerArchipelException
     */
    @Override
    public long[] getFabricIDsForProduct(long productID) throws ServerArchipelException {


        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long fabrics[] = new long[3];

        try {

            String sqlStatement = "select P.FABRIC_ID, P.FABRIC2_ID, P.FABRIC3_ID "
                    + "  from PRODUCT P "
                    + " where P.PRODUCT_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, productID);

            rs = stmt.executeQuery();

            // getLong returns 0 for SQL NULL, so the wasNull checks keep a missing second or third
            // fabric at the array's default 0. The first column is stored unchecked. If no product
            // row exists, all three slots stay 0.
            if (rs.next()) {
                fabrics[0] = rs.getLong(1);

                long id = rs.getLong(2);
                if (!rs.wasNull()) {
                    fabrics[1] = id;
                }

                id = rs.getLong(3);
                if (!rs.wasNull()) {
                    fabrics[2] = id;
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return fabrics;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return fabrics;
    }

    /**
     * Retrieves all fabrics for a product.
     *
     * @param productID the product's ID
     * @return an array with 3 dto values. if fewer that 3 fabrics exist
     * according to database value, then first elements contain those
     * fabric_IDs and rest are null
     * @throws ServerArchipelException
     */
    @Override
    public DTOCodeDesc[] getFabricsForProduct(long productID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DTOCodeDesc fabrics[] = new DTOCodeDesc[3];

        try {
            /*
             * Retrieves for the fabric IDs of a product first fabric_id,then code
             * and then description.
             */

            String sqlStatement = new StringBuilder("select P.FABRIC_ID, ")
                    .append("       (select F1.CODE from FABRIC F1 where F1.FABRIC_ID = P.FABRIC_ID), ")
                    .append(getCFsDescriptionSubSelect("P.FABRIC_ID", "FABRIC")).append(", ")
                    .append("       P.FABRIC2_ID, ")
                    .append("       (select F2.CODE from FABRIC F2 where F2.FABRIC_ID = P.FABRIC2_ID), ")
                    .append(getCFsDescriptionSubSelect("P.FABRIC2_ID", "FABRIC")).append(", ")
                    .append("       P.FABRIC3_ID, ")
                    .append("       (select F3.CODE from FABRIC F3 where F3.FABRIC_ID = P.FABRIC3_ID), ")
                    .append(getCFsDescriptionSubSelect("P.FABRIC3_ID", "FABRIC")).append("  from PRODUCT P ")
                    .append(" where P.PRODUCT_ID = ? ").toString();
            stmt = con.prepareStatement(sqlStatement);


            // Each description subselect built by getCFsDescriptionSubSelect here contributes one
            // language placeholder, and they precede the product ID in the SQL text. That is why
            // parameters 1 to 3 take the language and parameter 4 takes the product.
            long languageID = getSession().getCurrentLanguage().getID();
            stmt.setLong(1, languageID);
            stmt.setLong(2, languageID);
            stmt.setLong(3, languageID);
            stmt.setLong(4, productID);

            rs = stmt.executeQuery();

            // The select list holds three groups of (id, code, description), one per fabric slot,
            // read in column order, so idx must advance past all three columns of each group. The
            // first fabric is always filled when the row exists, even if its ID is null; a null ID
            // reads as 0.
            if (rs.next()) {
                int idx = 1;
                DTOCodeDesc dto = new DTOCodeDesc(rs.getLong(idx++));
                dto.setCode(rs.getString(idx++));
                dto.setDescription(rs.getString(idx++));
                fabrics[0] = dto;

                long id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    dto = new DTOCodeDesc(id);
                    dto.setCode(rs.getString(idx++));
                    dto.setDescription(rs.getString(idx++));
                    fabrics[1] = dto;
                } else {
                    // skip the code and description columns of the missing second fabric
                    idx += 2;
                }

                // There is no column skip in the else branch here, because the third group is the
                // last one read.
                id = rs.getLong(idx++);
                if (!rs.wasNull()) {
                    dto = new DTOCodeDesc(id);
                    dto.setCode(rs.getString(idx++));
                    dto.setDescription(rs.getString(idx++));
                    fabrics[2] = dto;
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return fabrics;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return fabrics;
    }

    @Override
    public int getTypeOfMerchandiseForContractProduct(long contractProductID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement = "select P.TYPEOFMERCHANDISE\n"
                    + "  from CONTRACTPRODUCT CP, PRODUCT P\n"
                    + " where CP.PRODUCT_ID = P.PRODUCT_ID\n"
                    + "   and CP.CONTRACTPRODUCT_ID = ?";


            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, contractProductID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                // A contract product with no matching product row yields 0, the same as an SQL
                // error.
                return rs.getInt(1);
            }


        } catch (SQLException sqe) {
            ExceptionHandlerServer.handle(sqe);
        } finally {
            DbUtils.close(rs, stmt);
        }


        return 0;
    }

    /**
     * Returns the delivery days of type of merchandise 1 (linen) for the
     * specific customer. The List is empty if the customer also has delivery
     * days of type of merchandise 2.
     *
     * @param customerID
     * @return List of DeliveryDay with the linen delivery days
     * @throws ServerArchipelException
     */
    @Override
    public List<DeliveryDay> getLinenDeliveryDays(long customerID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<DeliveryDay> linenDeliveryDays = new ArrayList();

        try {
            // Linen days (type 1) are returned only when the customer has no type-2 delivery day
            // at all, so the list is empty for mixed customers.
            String sqlStatement =
                    " select CDD.DAY_ID, CDD.DELIVERYTYPE from CUSTOMERDELIVERYDAY CDD where CDD.TYPEOFMERCHADISE = ? and CDD.CUSTOMER_ID = ? "
                            + "and not exists (select 1 from CUSTOMERDELIVERYDAY CDD2  where CDD2.TYPEOFMERCHADISE = ? and CDD2.CUSTOMER_ID = ?)";


            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, 1);
            stmt.setLong(2, customerID);
            stmt.setInt(3, 2);
            stmt.setLong(4, customerID);


            rs = stmt.executeQuery();


            while (rs.next()) {

                DeliveryDay deliveryDay = new DeliveryDay(new Day(rs.getLong(1)));
                // Only the first character of DELIVERYTYPE is kept. A null or empty value throws
                // here, and the exception is not an SQLException, so it is not caught by this
                // method.
                deliveryDay.setDeliveryType(rs.getString(2).charAt(0));
                linenDeliveryDays.add(deliveryDay);


            }
            return linenDeliveryDays;

        } catch (SQLException sqe) {
            ExceptionHandlerServer.handle(sqe);
        } finally {
            DbUtils.close(rs, stmt);
        }


        return linenDeliveryDays;
    }


    /**
     * Returns the typeofmerchandise for the product referenced in this
     * productlistpercustomer entry.
     *
     * @param plpcID the primary key of this productlistpercustomer
     * @return type of merchandise, 0 if this productlistpercustomer has no
     * reference to a product
     * @throws ServerArchipelException
     */
    @Override
    public int getTypeOfMerchandiseForPLPC(long plpcID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // The scalar subquery must return at most one PRODUCT_ID for the primary key. A PLPC
            // with no product yields no row and hence 0.
            String sqlStatement =
                    " select P.TYPEOFMERCHANDISE from PRODUCT P "
                            + " where P.PRODUCT_ID = (select PLPC.PRODUCT_ID from PRODUCTLISTPERCUSTOMER PLPC where PLPC.PRODUCTLISTPERCUSTOMER_ID = ?)";


            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpcID);


            rs = stmt.executeQuery();


            if (rs.next()) {

                return rs.getInt(1);
            }

        } catch (SQLException sqe) {
            ExceptionHandlerServer.handle(sqe);
        } finally {
            DbUtils.close(rs, stmt);
        }


        return 0;
    }


    /**
     * get the available garments for the contract specified by the
     * parameter.
     *
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList<Product> getAvailableMerchandiseGarmentsForContract(long contractID, int contractGarmentRentSpecification) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<Product> resultArrayList = null;
        String sqlStatement = null;

        try {


            sqlStatement = "\tselect distinct CONTRACTPRODUCT.PRODUCT_ID\n"
                    + "  \tfrom CONTRACT\n"
                    + "  \tjoin CONTRACTPRODUCT\n"
                    + "    \ton CONTRACT.CONTRACT_ID = CONTRACTPRODUCT.CONTRACT_ID\n"
                    + "  \tjoin PRODUCT\n"
                    + "    \ton CONTRACTPRODUCT.PRODUCT_ID = PRODUCT.PRODUCT_ID\n";


            // The billing join and its BILLINGMETHOD = 3 filter are added together for
            // specification 6. They must stay paired, or the condition would reference a table
            // that is not joined.
            if (contractGarmentRentSpecification == 6) {

                sqlStatement = sqlStatement
                        + " join CONTRACTPRODUCTBILLING\n"
                        + " \t\t\ton CONTRACTPRODUCTBILLING.CONTRACTPRODUCT_ID = CONTRACTPRODUCT.CONTRACTPRODUCT_ID\n";
            }

            sqlStatement = sqlStatement
                    + "  where CONTRACT.CONTRACT_ID = ?\n"
                    + "    and CONTRACTPRODUCT.Released = 'Y' "
                    + "    and sysdate between CONTRACTPRODUCT.STARTDATE and CONTRACTPRODUCT.ENDDATE\n"
                    + "    and PRODUCT.TYPEOFMERCHANDISE = 2\n";


            if (contractGarmentRentSpecification == 6) {

                sqlStatement = sqlStatement
                        + "  and CONTRACTPRODUCTBILLING.BILLINGMETHOD = 3\n";
            }


            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, contractID);


            rs = stmt.executeQuery();

            // getFetchSize is only a driver hint, so it is used here just as the initial capacity.
            resultArrayList = new ArrayList<Product>(rs.getFetchSize());
            Product cp;
            while (rs.next()) {


                cp = new Product(rs.getLong(1));
                // loadInfo runs one further load per product inside the open result set loop.
                this.loadInfo(cp);
                resultArrayList.add(cp);
            }

            return resultArrayList;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return null;
    }


    /**
     * Returns true when at least one product passes the optional type, business unit and customer
     * filters. It returns false when nothing matches and also when any exception occurs.
     */
    @Override
    public boolean existsProductForSearchField(long processedBUID, long customerID, List allowedTypesOfMerchandize) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        boolean existsProductForSearchField = false;

        try {


            sqlStatement = "select 1 from PRODUCT left outer join PRODUCTORPACK POP on POP.PRODUCT_ID = PRODUCT.PRODUCT_ID  "
                    + "left outer join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID  "
                    + "left outer join ACTIVITY A on PG.ACTIVITY_ID = A.ACTIVITY_ID  "
                    + "left outer join STOCKROOM S on S.STOCKROOM_ID = PRODUCT.DEFAULTSTOCKROOM_ID  where 0=0 ";

            // The type filter is added only for a non-null list with fewer than five entries. A
            // null list, or one of size five or more, adds no restriction on type. An empty list
            // reaches the IN branch and yields "IN (?)" with nothing bound.
            if ((allowedTypesOfMerchandize != null) && (allowedTypesOfMerchandize.size() < 5)) {


                if (allowedTypesOfMerchandize.size() == 1) {

                    sqlStatement = sqlStatement + " and PRODUCT.TYPEOFMERCHANDISE = ? ";

                } else if (allowedTypesOfMerchandize.size() != 4) {
                    sqlStatement = sqlStatement + " and PRODUCT.TYPEOFMERCHANDISE IN (";

                    StringBuilder result = new StringBuilder(sqlStatement);
                    String[] strings = {"?, "};
                    // The loop appends one "?, " per element except the last, and the closing "?)"
                    // below supplies the last. Example: three types give "IN (?, ?, ?)".
                    for (int i = 0; i < allowedTypesOfMerchandize.size() - 1; i++) {
                        ABSUtil.concatenateStringsToStringBuilder(result, strings);

                    }

                    sqlStatement = result.toString();


                    sqlStatement = sqlStatement + "?) ";

                } else {

                    // four of the five types are allowed: exclude the missing one
                    sqlStatement = sqlStatement + " and PRODUCT.TYPEOFMERCHANDISE <> ? ";

                }


            }

            // A value of -1 means "not given" for either ID. When both are given, the two EXISTS
            // subqueries are joined by OR inside one parenthesised group, so a product matches
            // through either the business unit's activities or a customer with CUSTOMERTYPE > 0.
            if ((processedBUID != -1) || (customerID != -1)) {

                sqlStatement = sqlStatement + "and (exists\n";

                if (processedBUID != -1) {
                    sqlStatement = sqlStatement + "(select 1\n"
                            + "           from BUSINESSUNITACTIVITIES, PRODUCTGROUP PG\n"
                            + "          where BUSINESSUNIT_ID = ?\n"
                            + "            and BUSINESSUNITACTIVITIES.ACTIVITY_ID = PG.ACTIVITY_ID\n"
                            + "            and PG.PRODUCTGROUP_ID = PRODUCT.PRODUCTGROUP_ID)\n";

                    if (customerID != -1) {

                        sqlStatement = sqlStatement + " or exists\n";

                    }

                }
                if (customerID != -1) {

                    sqlStatement = sqlStatement + "(select 1\n"
                            + "           from CUSTOMER C\n"
                            + "          where C.CUSTOMER_ID = ?\n"
                            + "            and C.CUSTOMERTYPE > 0)\n";
                }


                sqlStatement = sqlStatement + ")\n";

            }


            // This stops the scan after the first row, since only existence is needed.
            sqlStatement = sqlStatement + " and ROWNUM < 2\n";

            stmt = con.prepareStatement(sqlStatement);

            // Placeholder order must follow the SQL text: the type-of-merchandise values first,
            // then the business unit, then the customer. A list of size 1 or 2 to 3 binds one
            // value per element in list order, and size 4 binds the single excluded type. Lists of
            // size 0 or 5 and above added no placeholder, so none is bound here.
            int numberOfConditions = 0;


            if ((allowedTypesOfMerchandize != null) && (allowedTypesOfMerchandize.size() < 5)) {


                if (allowedTypesOfMerchandize.size() != 4) {
                    // Each element is unboxed as Integer. Any other element type makes the cast
                    // throw, and the exception handler then leaves the result false.
                    for (Object obj : allowedTypesOfMerchandize) {
                        numberOfConditions = numberOfConditions + 1;
                        stmt.setInt(numberOfConditions, (Integer) obj);


                    }

                } else {
                    // With four of the five types allowed, the checks run in the order 3, 1, 2, 4,
                    // 5, and the first type absent from the list becomes the one excluded.
                    // Example: the list [1, 2, 4, 5] binds 3, so the clause reads
                    // TYPEOFMERCHANDISE <> 3. If the list holds duplicates, no branch may match
                    // and the placeholder is left unbound.
                    if (!allowedTypesOfMerchandize.contains(3)) {
                        numberOfConditions = numberOfConditions + 1;
                        stmt.setInt(numberOfConditions, 3);

                    } else if (!allowedTypesOfMerchandize.contains(1)) {
                        numberOfConditions = numberOfConditions + 1;
                        stmt.setInt(numberOfConditions, 1);


                    } else if (!allowedTypesOfMerchandize.contains(2)) {
                        numberOfConditions = numberOfConditions + 1;
                        stmt.setInt(numberOfConditions, 2);


                    } else if (!allowedTypesOfMerchandize.contains(4)) {
                        numberOfConditions = numberOfConditions + 1;
                        stmt.setInt(numberOfConditions, 4);


                    } else if (!allowedTypesOfMerchandize.contains(5)) {
                        numberOfConditions = numberOfConditions + 1;
                        stmt.setInt(numberOfConditions, 5);

                    }


                }


            }

            if (processedBUID != -1) {
                numberOfConditions = numberOfConditions + 1;
                stmt.setLong(numberOfConditions, processedBUID);

            }
            if (customerID != -1) {
                numberOfConditions = numberOfConditions + 1;
                stmt.setLong(numberOfConditions, customerID);


            }
            rs = stmt.executeQuery();


            if (rs.next()) { // a returned row means at least one product matches
                existsProductForSearchField = true;


            }


        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }


        return existsProductForSearchField;
    }


}
