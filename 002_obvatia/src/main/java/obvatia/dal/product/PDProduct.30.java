package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.product.BundleProduct;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.bl.product.ProductSize;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {

    /**
     * Builds bundle products through the dynamic SQL helper so paging and counting from the
     * selection criteria apply. On SQLException the handler runs and the list built so far is
     * returned.
     */
    @Override
    public ArrayList dynamicGetBundleProductsCollection(SelectionCriteria sc,long productID, String shortDesc,boolean distinct) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        ArrayList all = new ArrayList();

        try {

            long sizeStarID = obvatia.bl.HelperService.getIDByCode("SIZEDEFINITION","CODE","SIZEDEFINITION_ID","*");

            // productID of zero or less drops the product filter, so every active unique pool item
            // is listed.
            String fromWhere =  " from product a ,productsize b, sizedefinition d  where a.active = 'Y'" +
                    " and a.product_id = b.product_id  and b.sizedefinition_id = d.sizedefinition_id " +
                    ( productID > 0 ? " and a.product_id = " + String.valueOf(productID) : "" ) +
                    " and a.uniquepoolitem = 'Y' and b.sizedefinition_id <> ? ";
            // A null or empty shortDesc adds no filter; otherwise the match is a case-insensitive
            // prefix, so "ab" matches "Abc" but not "xab".
            if (shortDesc != null && !shortDesc.equals("")) {
                // quotes are doubled so the text stays inside the SQL literal
                fromWhere += " and UPPER(a.shortdescription) like UPPER('" + shortDesc.replace("'", "''") + "%')";
            }
            String sqlWhere = this.getSQLWhere(sc);
            if (sqlWhere != null) {
                fromWhere = fromWhere.concat(" AND " + sqlWhere);
            }


            String SqlStr = "select a.product_id , a.code prodcode,  d.sizedefinition_id , d.code prodsizecode, b.packingamount, "
                + getCFsDescriptionSubSelect("a.product_id", "product", String.valueOf(this.getSession().getCurrentLanguage().getID()))
                + ", a.pack ,a.shortdescription "
                + fromWhere;

            // A non-null shortDesc, even an empty one, switches to ordering by short description
            // although the LIKE filter above is only added for non-empty text.
            if (shortDesc != null) {
                SqlStr += " order by a.shortdescription ";
            } else {
                SqlStr += " order by a.code, b.sequencenumber, d.code";
            }

            // Ordered columns are cleared so the dynamic SQL keeps the ORDER BY chosen from
            // shortDesc below.
            sc.setOrderedColumns(null);
            String sqlToExecute = this.persistenceDelegateHelper.prepareDynamicSql(sc, fromWhere, null, "a.product_id", this,SqlStr);

            stmt = con.prepareStatement( sqlToExecute );

            // Index 1 is the "<> ?" size filter in fromWhere; rows for the "*" size definition are
            // left out. doBindRowLoadVariables binds after it, so this must stay the first
            // placeholder.
            stmt.setLong(1,sizeStarID);

            this.doBindRowLoadVariables(stmt, sc);

            rs = stmt.executeQuery();
            all = new ArrayList();

            // A count select yields a single row whose first column is the total; the list then
            // holds one Long instead of BundleProduct rows.
            if (this.isCountSelect(sc) && rs.next()) {
                all.add(rs.getLong(1));
                return all;
            }

            while( rs.next() ){
                // Each row is one product with one size, so a product with three sizes yields
                // three BundleProduct entries.
                BundleProduct product = new BundleProduct(rs.getLong(1));
                product.setCode(rs.getString(2));
                ProductSize ps = new ProductSize(rs.getLong(3));
                ps.setCode(rs.getString(4));
                ps.setPackingAmount(rs.getLong(5));
                product.addDescription(new DescriptionObject('X',this.getSession().getCurrentLanguage(),rs.getString(6)));
                // The pack column must be non-null; a null here throws before the row is added.
                product.setPack(rs.getString(7).equals("Y"));
                product.setShortDescription(rs.getString(8));
                product.addProductSize(ps);
                all.add(product);
            }

            return all;
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return all;
    }
    @Override
    public java.util.List<BundleProduct> getBundleProductsCollection( long productID, String shortDesc,
            boolean distinct) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<BundleProduct> all = new ArrayList<BundleProduct>();
        String sqlStatement = null;
        try {
            long sizeStarID = obvatia.bl.HelperService.getIDByCode("SIZEDEFINITION","CODE","SIZEDEFINITION_ID","*");
            sqlStatement =  " select a.product_id , a.code ,  d.sizedefinition_id , d.code , b.packingamount, "
                + getCFsDescriptionSubSelect("a.product_id", "product", String.valueOf(this.getSession().getCurrentLanguage().getID()))
                + ", a.pack ,a.shortdescription "
                + " from product a ,productsize b, sizedefinition d "
                + " where a.active = 'Y' and a.product_id = b.product_id "
                + " and b.sizedefinition_id = d.sizedefinition_id "
                + (productID > 0 ? " and a.product_id = " + String.valueOf(productID) : "")
                + " and a.uniquepoolitem = 'Y' and b.sizedefinition_id <> ? ";

            if (shortDesc != null && !shortDesc.equals("")) {
                // quotes are doubled so the text stays inside the SQL literal
                sqlStatement += " and UPPER(a.shortdescription) like UPPER('" + shortDesc.replace("'", "''") + "%')";
            }
            if (shortDesc != null) {
                sqlStatement += " order by a.shortdescription ";
            } else {
                sqlStatement += " order by a.code, b.sequencenumber, d.code";
            }
            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong(1,sizeStarID);
            rs = stmt.executeQuery();
            all = new ArrayList<BundleProduct>();
            while( rs.next()){
                BundleProduct product = new BundleProduct(rs.getLong(1));
                product.setCode(rs.getString(2));
                ProductSize ps = new ProductSize(rs.getLong(3));
                ps.setCode(rs.getString(4));
                ps.setPackingAmount(rs.getLong(5));
                product.addDescription(new DescriptionObject('X',this.getSession().getCurrentLanguage(),rs.getString(6)));
                product.setPack(rs.getString(7).equals("Y"));
                product.setShortDescription(rs.getString(8));
                product.addProductSize(ps);
                all.add(product);
            }
            return all;
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return all;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    @Override
    public ArrayList dynamicGetBundleProductsCollectionForCustomer(SelectionCriteria sc, long customerID, String shortDesc, boolean distinct) throws ServerArchipelException {
            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;
            ArrayList all = new ArrayList();
            String sqlStatement = null;
            // Default used when the setting cannot be read; only the value 2 changes the bundle
            // threshold.
            int uniqueBundleSingleProductSystemSetting = 1;

            try {
                uniqueBundleSingleProductSystemSetting = obvatia.bl.session.AppServer.getIntSettingValue("UNIQUEBUNDLESINGLEPRODUCT");
            } catch (Exception ex) {
                obvatia.exceptions.ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
                uniqueBundleSingleProductSystemSetting = 1;
            }

            try {
                long sizeStarID = obvatia.bl.HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", "*");
                // Setting 2 lets single items count as bundles (threshold 1); any other value
                // needs at least 2, for example a packing amount of 2 or a customer bundle size of
                // 2.
                int defaultBundleQuantity = uniqueBundleSingleProductSystemSetting == 2 ? 1 : 2;
                // A row qualifies when the product is a pack, or its own packing amount or the
                // customer's custom bundle size reaches the threshold.
                String fromWhere =  " from product a ,productsize b, sizedefinition d, finishingmethod e " +
                        " , productlistpercustomer plpc " +
                        " where a.active = 'Y' and a.product_id = b.product_id " +
                        " and b.sizedefinition_id = d.sizedefinition_id " +
                        " and ((a.pack = 'Y') or (b.packingamount >= " + defaultBundleQuantity +
                        " or plpc.custombundlesize >= " + defaultBundleQuantity + ")) " +
                        " and a.uniquepoolitem = 'Y' and b.sizedefinition_id <> ? " +
                        " and plpc.customer_id = ? and plpc.product_id = a.product_id " +
                        " and (plpc.sizedefinition_id = b.sizedefinition_id or plpc.sizedefinition_id = ?) " +
                        " and plpc.finishingmethod_id = e.finishingmethod_id and plpc.dateactive <= ? and plpc.dateinactive >= ? ";

                if (shortDesc != null && !shortDesc.equals("")) {
                    // quotes are doubled so the text stays inside the SQL literal
                    fromWhere += " and UPPER(a.shortdescription) like UPPER('" + shortDesc.replace("'", "''") + "%')";
                }

                sqlStatement = " select a.product_id , a.code prodcode,  d.sizedefinition_id ,d.code sizecode, e.finishingmethod_id ,e.code fmcode , b.packingamount, "
                        + getCFsDescriptionSubSelect("a.product_id", "product",
                                String.valueOf(this.getSession().getCurrentLanguage().getID())) + ","
                        + getCFsDescriptionSubSelect("e.finishingmethod_id", "finishingmethod",
                                String.valueOf(this.getSession().getCurrentLanguage().getID())) + " fin_descr, a.pack "
                        + " ,a.shortdescription ,plpc.custombundlesize "
                        + fromWhere;

                if (shortDesc != null) {
                    sqlStatement += " order by a.shortdescription ";
                } else {
                    sqlStatement += " order by a.code, b.sequencenumber, d.code, fin_descr";
                }

                String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, fromWhere, null, "a.product_id", this, sqlStatement);
                stmt = con.prepareStatement(sqlToExecute);
                // Placeholder order follows fromWhere: excluded "*" size, customer, "*" size
                // again, then the two date bounds; row-load variables are bound after these five.
                stmt.setLong(1, sizeStarID);
                stmt.setLong(2, customerID);
                stmt.setLong(3, sizeStarID);
                stmt.setDate(4, new java.sql.Date(System.currentTimeMillis()));
                stmt.setDate(5, new java.sql.Date(System.currentTimeMillis()));

                this.doBindRowLoadVariables(stmt, sc);

                rs = stmt.executeQuery();
                all = new ArrayList();

                // A count select returns a single Long total instead of products.
                if (isCountSelect(sc) && rs.next()) {
                    all.add(rs.getLong(1));
                    return all;
                }

                while (rs.next()) {
                    BundleProduct product = new BundleProduct(rs.getLong(1));
                    product.setCode(rs.getString(2));
                    product.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(8)));
                    ProductSize ps = new ProductSize(rs.getLong(3));
                    ps.setCode(rs.getString(4));
                    ProductFinishingMethod pfm = new ProductFinishingMethod(rs.getLong(5));
                    pfm.setCode(rs.getString(6));
                    pfm.addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(9)));
                    ps.setPackingAmount(rs.getLong(7));
                    product.setPack(rs.getString(10).equals("Y"));
                    product.setShortDescription(rs.getString(11));

                    // A custom bundle size of the customer overrides the packing amount.
                    if (rs.getLong(12) > 1) {
                        ps.setPackingAmount(rs.getLong(12));
                    }

                    product.addProductSize(ps);
                    product.addProductFinishingMethod(pfm);

                    // With distinct set, a product already in the list is skipped, so only its
                    // first size and finishing method are kept; this relies on BundleProduct
                    // equality.
                    if (!distinct || (distinct && !all.contains(product))) {
                        all.add(product);
                    }
                }
                return all;
            } catch (SQLException e) {
                ExceptionHandlerServer.handle(e);
                return all;
            } finally {
                DbUtils.close(rs, stmt);
            }
        }
    @Override
    public java.util.List<BundleProduct> getBundleProductsCollectionForCustomer( long customerID,
            String shortDesc,
            boolean distinct) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<BundleProduct> all = new ArrayList<BundleProduct>();
        String sqlStatement = null;
        int uniqueBundleSingleProductSystemSetting = 1;

        try {
            uniqueBundleSingleProductSystemSetting = obvatia.bl.session.AppServer.getIntSettingValue("UNIQUEBUNDLESINGLEPRODUCT");
        } catch (Exception ex) {
            obvatia.exceptions.ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
            uniqueBundleSingleProductSystemSetting = 1;
        }

        try {
            long sizeStarID = obvatia.bl.HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", "*");
            int defaultBundleQuantity = uniqueBundleSingleProductSystemSetting == 2 ? 1 : 2;
            sqlStatement =  " select a.product_id , a.code ,  d.sizedefinition_id ,d.code , e.finishingmethod_id ,e.code , b.packingamount, "
                + getCFsDescriptionSubSelect("a.product_id", "product", String.valueOf(this.getSession().getCurrentLanguage().getID()))
                + "," + getCFsDescriptionSubSelect("e.finishingmethod_id", "finishingmethod", String.valueOf(this.getSession().getCurrentLanguage().getID())) + " fin_descr, a.pack "
                + " ,a.shortdescription ,plpc.custombundlesize "
                + " from product a ,productsize b, sizedefinition d, finishingmethod e "
                + " , productlistpercustomer plpc "
                + " where a.active = 'Y' and a.product_id = b.product_id "
                + " and b.sizedefinition_id = d.sizedefinition_id "
                + " and ((a.pack = 'Y') or (b.packingamount >= " + defaultBundleQuantity
                + " or plpc.custombundlesize >= " + defaultBundleQuantity + ")) "
                + " and a.uniquepoolitem = 'Y' and b.sizedefinition_id <> ? "
                + " and plpc.customer_id = ? and plpc.product_id = a.product_id "
                + " and (plpc.sizedefinition_id = b.sizedefinition_id or plpc.sizedefinition_id = ?) "
                + " and plpc.finishingmethod_id = e.finishingmethod_id and plpc.dateactive <= ? and plpc.dateinactive >= ? ";

            if (shortDesc != null && !shortDesc.equals("")) {
                // quotes are doubled so the text stays inside the SQL literal
                sqlStatement += " and UPPER(a.shortdescription) like UPPER('" + shortDesc.replace("'", "''") + "%')";
            }
            if (shortDesc != null) {
                sqlStatement += " order by a.shortdescription ";
            } else {
                sqlStatement += " order by a.code, b.sequencenumber, d.code, fin_descr";
            }
            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong(1,sizeStarID);
            stmt.setLong(2,customerID);
            stmt.setLong(3,sizeStarID);
            stmt.setDate(4, new java.sql.Date(System.currentTimeMillis()));
            stmt.setDate(5, new java.sql.Date(System.currentTimeMillis()));
            rs = stmt.executeQuery();
            all =  new ArrayList<BundleProduct>();
            while( rs.next()){
                BundleProduct product = new BundleProduct(rs.getLong(1));
                product.setCode(rs.getString(2));
                product.addDescription(new DescriptionObject('X',this.getSession().getCurrentLanguage(),rs.getString(8)));
                ProductSize ps = new ProductSize(rs.getLong(3));
                ps.setCode(rs.getString(4));
                ProductFinishingMethod pfm = new ProductFinishingMethod(rs.getLong(5));
                pfm.setCode(rs.getString(6));
                pfm.addDescription(new DescriptionObject('X',this.getSession().getCurrentLanguage(),rs.getString(9)));
                ps.setPackingAmount(rs.getLong(7));
                product.setPack(rs.getString(10).equals("Y"));
                product.setShortDescription(rs.getString(11));

                // A custom bundle size of the customer overrides the packing amount.
                if (rs.getLong(12) > 1) {
                    ps.setPackingAmount(rs.getLong(12));
                }

                product.addProductSize(ps);
                product.addProductFinishingMethod(pfm);

                if (!distinct || (distinct && !all.contains(product))) {
                    all.add(product);
                }

            }
            return all;
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return all;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
    @Override
    public Product loadPackType( Product product ) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select p.code, p.packtype " +
                "\n  from product p" +
                "\n where p.product_id = ?";

            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong(1,product.getID());
            rs = stmt.executeQuery();
            // idx is never read.
            int idx = 1;
            // When no product row exists, the passed product is returned unchanged.
            if (rs.next()) {
    			product.setCode(rs.getString(1));
				product.setPackType(rs.getInt(2));
	        }
            return product;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return product;
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }
    @Override
    public int getMaterialMaintenanceProtection(long productID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int result = 0;

        String sqlStatement = "select P.MATERIALMAINTENANCEPROTECTION " +
        "\n  from PRODUCT P " +
            "\n where P.PRODUCT_ID = ?";
        try {
            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong(1,productID);
            rs = stmt.executeQuery();
            if( rs.next()){
                result = rs.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
        	DbUtils.close(rs, stmt);
        }
        return result;
    }
    /**
     * Returns true if the product's CLEANROOMBATCHPAIRSCAN flag is 'Y'.
     */
    @Override
    public boolean isProductScanCleanroomPair( long productID ) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        String sqlStatement = null;

        try {
            sqlStatement = "select P.CLEANROOMBATCHPAIRSCAN from PRODUCT P where P.PRODUCT_ID = ?";
            stmt = con.prepareStatement( sqlStatement );
            stmt.setLong(1, productID);
            rs = stmt.executeQuery();
            // Any value other than "Y", including null, gives false.
            if (rs.next()) {
                result = "Y".equals(rs.getString(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return result;
        } finally {
        	DbUtils.close(rs, stmt);
        }
        return result;
    }
    /*
     * Returns true if the company's order form summary view has rows for the report run,
     * customer and distribution point; true also when the count cannot be read.
     */
    @Override
    public boolean hasRecordsToPrintingOrderFormReport(long reportParamRunID, long customerID, long distributionPointID ) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        boolean hasRecordsToPrintingOrderFormReport = true;
        try {
            // The view name is built from the company short name, so each company needs its own
            // V_ORDERFORM_SUM_ view.
            sqlStatement = "select count(1) from V_ORDERFORM_SUM_" + obvatia.bl.session.AppServer.getInstance().getCompanyShortName() +
                " VOFS where VOFS.REPORTPARAM_ID = ? and VOFS.CUSTOMER_ID = ? and VOFS.DISTRIBUTIONPOINT_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, reportParamRunID);
            stmt.setLong(2, customerID);
            stmt.setLong(3, distributionPointID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                long count = rs.getLong(1);
                // A null count leaves the result true; only a readable zero gives false.
                if (!rs.wasNull()) {
                    hasRecordsToPrintingOrderFormReport = count > 0;
                }
            }
        }catch(Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
        	DbUtils.close(rs, stmt);
        }

        return hasRecordsToPrintingOrderFormReport;
    }
}
