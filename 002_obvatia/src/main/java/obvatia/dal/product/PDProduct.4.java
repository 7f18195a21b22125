package obvatia.dal.product;
import obvatia.bl.HelperService;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.ors.PackContentsAlternative;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.product.EmblemProduct;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductDetailMicross;
import obvatia.bl.session.AppServer;
import obvatia.dal.BlobPDHelper;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDDialogFlexFields;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.garment.IPDGDTransaction;
import obvatia.dal.garment.PDSortAddressProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import org.springframework.stereotype.Repository;

@Repository
public final class PDProduct extends PersistenceDelegate<Product> implements IPDProduct {

    private final DescriptionObjectPDHelper pdDescriptionObject;

    private final BlobPDHelper blobHelper;

    private PDSortAddressProduct pdSortAddressProduct;

    private IPDTaxGroup pdTaxGroup;

    private IPDGDTransaction pdGDTransaction;

    private IPDDialogFlexFields pdDialogFlexFields;

    /**
     * Runs after the product row itself is stored, so product.getID() is already the final key
     * that every child row below is written against.
     */
    @Override
    protected void actionsAfterStorePO(Product obj) throws ServerArchipelException {
        Product product = obj;

        genericStoreAll(product.getID(),
                product.getAllProductSizes());

        genericStoreAll(product.getID(),
                product.getAllProductFinishingMethods());

        genericStoreAll(product.getID(),
                product.getAllProductWashingProcesses());

        genericStoreAll(product.getID(),
                product.getAllProductCatalog());

        if (product.getAllPackContents() != null
                && product.getAllPackContents().size() > 0) {

            Iterator iter = product.getAllPackContents().iterator();
            while (iter.hasNext()) {

                PackContents pc
                        = (PackContents) iter.next();

                genericStore(pc);
            }
        }

        pdTaxGroup.updateORCreateRelatedTaxGroups(
                "update PRODUCTTAX "
                + " set TAXGROUP_ID = ?, "
                + "SYSTEMUSER_ID = ?, "
                + "TIMESTAMP = ? "
                + " where PRODUCT_ID = ? "
                + "and COUNTRY_ID = ?",
                "insert into PRODUCTTAX(PRODUCT_ID, COUNTRY_ID, TAXGROUP_ID, "
                + "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)",
                product.getID(), product.getTaxGroups());

        storeAllModificationGroups(product.getID(),
                product.getAllModificationGroups());

        pdGDTransaction.createGDTransactionsForProductSizes(
                product);

        // A NullPointerException from the server lookup is treated as the module being absent, so
        // storing still works when no AppServer instance is available.
        boolean hasAmtSort = false;
        try {
            hasAmtSort = AppServer.getInstance().hasModule("AMTSORT");
        } catch (NullPointerException e) {
            hasAmtSort = false;
        }
        if (hasAmtSort) {
            pdSortAddressProduct.storeSortAddress(
                    product.getID(), product.getSortAddress());
        }

        // The snapshot taken by loadInfo. If this product was never loaded in the session, the
        // value is null and the getID() comparisons below throw.
        Product oldProduct
                = getSessionVariable("oldProduct", null);

        // Pack types 2 and 3 carry a ProductORPack. Pack type 0 drops all PackContentsAlternative
        // rows. Any other pack type leaves both untouched.
        if (product.getPackType() == 2
                || product.getPackType() == 3) {
            // Same product as loaded: whether the pack row exists is read from the snapshot
            // instead of from the database.
            if (oldProduct.getID() == product.getID()) {

                if (oldProduct.getProductORPack() == null) {
                    genericCreate(product.getProductORPack());
                } else {
                    genericStore(product.getProductORPack());
                }
            } else {

                // Different product (for example a copy saved under a new ID): the pack row's
                // existence is probed by loading it. Any failure, including a negative ID or no
                // row found, falls through to create.
                boolean loadOK = false;

                try {
                    if (product.getProductORPack() != null
                            && product.getProductORPack().getID()
                            >= 0) {
                        ProductORPack pp
                                = new ProductORPack(
                                        product.getProductORPack().getID());

                        genericLoadInfo(pp);
                        loadOK = true;
                    }
                } catch (Exception e) {
                }

                if (loadOK) {
                    genericStore(product.getProductORPack());
                } else {
                    genericCreate(product.getProductORPack());
                }
            }
        } else {

            if (product.getPackType() == 0) {

                genericRemoveAll(product.getID(),
                        PackContentsAlternative.class);
            }
        }

        // Product info sections are only synced when the stored product is the one that was
        // loaded. Each section is created when the snapshot lacks it, updated when both have it,
        // and removed when only the snapshot has it. The number passed to
        // storeBlob/removeProductInfo selects the section: 0 info, 1 technical sketches, 2
        // certificates, 3 data sheet intern, 4 data sheet extern, 5 internal measurement table, 6
        // miscellaneous. Keep these pairs unchanged so saved blobs map back to the same section.
        if (oldProduct.getID() == product.getID()) {

            if (product.getProductInfo() != null) {
                // Errors in one section are handed to the exception handler so the remaining
                // sections are still processed.
                try {
                    // The info object takes the product's ID so a new product's info row links to
                    // the key assigned on store.
                    product.getProductInfo().setID(product.getID());
                    createOrStoreProductInfo(
                            Transaction.getConnection(),
                            product.getProductInfo(),
                            getSysUserID(),
                            oldProduct.getProductInfo() == null);

                    blobHelper.storeBlob(
                            product.getID(),
                            product.getProductInfo().getInfo(),
                            0);

                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            } else if (oldProduct.getProductInfo() != null) {
                try {
                    removeProductInfo(Transaction.getConnection(), product.getID(),
                            0);
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }

            if (product.getProdInfoCertificates() != null) {
                try {
                    product.getProdInfoCertificates().setID(product.getID());
                    createOrStoreProductInfo(
                            Transaction.getConnection(),
                            product.getProdInfoCertificates(),
                            getSysUserID(),
                            oldProduct.getProdInfoCertificates() == null);

                    blobHelper.storeBlob(
                            product.getID(),
                            product.getProdInfoCertificates().getInfo(),
                            2);

                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            } else if (oldProduct.getProdInfoCertificates() != null) {
                try {
                    removeProductInfo(Transaction.getConnection(), product.getID(),
                            2);
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }

            if (product.getProdInfoInternalMeasurementTable() != null) {
                try {
                    product.getProdInfoInternalMeasurementTable().setID(product.getID());
                    createOrStoreProductInfo(
                            Transaction.getConnection(),
                            product.getProdInfoInternalMeasurementTable(),
                            getSysUserID(),
                            oldProduct.getProdInfoInternalMeasurementTable() == null);

                    blobHelper.storeBlob(
                            product.getID(),
                            product.getProdInfoInternalMeasurementTable().getInfo(),
                            5);

                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            } else if (oldProduct.getProdInfoInternalMeasurementTable() != null) {
                try {
                    removeProductInfo(Transaction.getConnection(), product.getID(),
                            5);
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }

            if (product.getProdInfoMiscellaneous() != null) {
                try {
                    product.getProdInfoMiscellaneous().setID(product.getID());
                    createOrStoreProductInfo(
                            Transaction.getConnection(),
                            product.getProdInfoMiscellaneous(),
                            getSysUserID(),
                            oldProduct.getProdInfoMiscellaneous() == null);

                    blobHelper.storeBlob(
                            product.getID(),
                            product.getProdInfoMiscellaneous().getInfo(),
                            6);

                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            } else if (oldProduct.getProdInfoMiscellaneous() != null) {
                try {
                    removeProductInfo(Transaction.getConnection(), product.getID(),
                            6);
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }

            if (product.getProdInfoProductDataSheetExtern() != null) {
                try {
                    product.getProdInfoProductDataSheetExtern().setID(product.getID());
                    createOrStoreProductInfo(
                            Transaction.getConnection(),
                            product.getProdInfoProductDataSheetExtern(),
                            getSysUserID(),
                            oldProduct.getProdInfoProductDataSheetExtern() == null);

                    blobHelper.storeBlob(
                            product.getID(),
                            product.getProdInfoProductDataSheetExtern().getInfo(),
                            4);

                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            } else if (oldProduct.getProdInfoProductDataSheetExtern() != null) {
                try {
                    removeProductInfo(Transaction.getConnection(), product.getID(),
                            4);
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }

            if (product.getProdInfoProductDataSheetIntern() != null) {
                try {
                    product.getProdInfoProductDataSheetIntern().setID(product.getID());
                    createOrStoreProductInfo(
                            Transaction.getConnection(),
                            product.getProdInfoProductDataSheetIntern(),
                            getSysUserID(),
                            oldProduct.getProdInfoProductDataSheetIntern() == null);

                    blobHelper.storeBlob(
                            product.getID(),
                            product.getProdInfoProductDataSheetIntern().getInfo(),
                            3);

                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            } else if (oldProduct.getProdInfoProductDataSheetIntern() != null) {
                try {
                    removeProductInfo(Transaction.getConnection(), product.getID(),
                            3);
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }

            if (product.getProdInfoTechnicalSketches() != null) {
                try {
                    product.getProdInfoTechnicalSketches().setID(product.getID());
                    createOrStoreProductInfo(
                            Transaction.getConnection(),
                            product.getProdInfoTechnicalSketches(),
                            getSysUserID(),
                            oldProduct.getProdInfoTechnicalSketches() == null);

                    blobHelper.storeBlob(
                            product.getID(),
                            product.getProdInfoTechnicalSketches().getInfo(),
                            1);

                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            } else if (oldProduct.getProdInfoTechnicalSketches() != null) {
                try {
                    removeProductInfo(Transaction.getConnection(), product.getID(),
                            1);
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            }
        }

        // Flex fields are rewritten as a whole: all rows for this product and dialog are deleted
        // first, then every current field is re-inserted. That is why each one is flagged 'I'
        // regardless of its previous state.
        if (hasFlexFields()) {

            // The dialog ID is looked up by its code "Product" in the DIALOGS table.
            long dialogID
                    = HelperService.getIDByCode(
                            "DIALOGS", "CODE", "DIALOG_ID", "Product");

            pdDialogFlexFields.removeAllDialogFlexFields(
                    obj.getID(), dialogID);

            if (obj.getAllDialogFlexFields() != null
                    && obj.getAllDialogFlexFields().size() > 0) {

                Iterator<DialogFlexFields> it
                        = obj.getAllDialogFlexFields().iterator();
                while (it.hasNext()) {

                    DialogFlexFields dff
                            = it.next();

                    dff.setDialog(new Dialogs(dialogID));
                    dff.setEntityID(obj.getID());
                    dff.setDbFlag('I');
                }

                genericStoreAll(obj.getID(),
                        obj.getAllDialogFlexFields());
            }
        }

        // An image ID of -1 means no image is attached. A null image object would throw here.
        if (obj.getMyUniformAssistantImage().getID() != -1) {
            genericStore(obj.getMyUniformAssistantImage());
        }
    }

    /**
     * Updates the product_link row's code and group code using the current transaction's
     * connection and user.
     */
    public void storeLink(Product product) throws ServerArchipelException {
        storeLink(Transaction.getConnection(), product, getSysUserID());
    }

    /**
     * Failures are passed to ExceptionHandlerServer instead of being thrown. The statement is
     * closed in finally even though the inner overload already closed it.
     */
    public void storeLink(Connection con, Product product, long sysUserID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            // productgroupcode is resolved from the product's group ID inside the statement, so
            // the group must exist or the column becomes null.
            stmt = con.prepareStatement(
                    "update product_link set code = ?, "
                    + "     productgroupcode = (select code from productgroup where productgroup_id = ? ), "
                    + "    SYSTEMUSER_ID = ?, "
                    + "    TIMESTAMP = ? where product_id = ? ");

            storeLink(stmt, product, sysUserID);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Binds and runs the update, then closes the statement, so a statement passed in cannot be
     * reused afterwards.
     */
    public void storeLink(PreparedStatement stmt, Product product, long sysUserID) throws SQLException {

        stmt.setString(1, product.getCode());
        stmt.setLong(2, product.getProductGroup().getID());
        stmt.setLong(3, sysUserID);
        // The timestamp is taken from the application server clock, not the database.
        stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
        stmt.setLong(5, product.getID());

        stmt.executeUpdate();

        stmt.close();
    }

    /**
     * Loads one product by ID into obj and stores a copy as "oldProduct". actionsAfterStorePO
     * later diffs against that copy. When no row exists, it throws an SQLException carrying
     * NO_DATA_FOUND.
     */
    @Override
    public void loadInfo(PreparedStatement stmt, Product obj) throws Exception {

        Product product = obj;

        ResultSet rs = null;
        try {
            stmt.setLong(1, product.getID());
            rs = stmt.executeQuery();

            if (rs.next()) {
                // Column reading starts at index 2.
                readDataIntoObject(rs, product, 2);

                loadAdditional(product);

                // The copy is taken after loadAdditional so the snapshot also includes
                // descriptions and product info sections.
                setSessionVariable("oldProduct",
                        product.makeCopy());
            } else {
                throw new SQLException("",
                        "",
                        ExceptionHandlerServer.NO_DATA_FOUND);
            }

        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Fills the parts of a product that are not in the main row: descriptions, emblem data for
     * merchandise type 4, Micross detail when that module is present, and product info.
     */
    private void loadAdditional(Product product) throws Exception {
        // The returned list holds short descriptions at index 0 and long descriptions at index 1.
        ArrayList descriptionsAndLongDescriptions
                = (ArrayList) pdDescriptionObject.loadCodesAndDescriptions(product.getID());

        product.setAllDescriptions((ArrayList) descriptionsAndLongDescriptions.get(0));
        product.setAllLongDescriptions((ArrayList) descriptionsAndLongDescriptions.get(1));

        if (product.getTypeOfMerchandise() == 4) {
            product.setEmblemProduct(new EmblemProduct(product.getID()));
            loadEmblemProduct(Transaction.getConnection(), product.getEmblemProduct());
        }

        boolean hasMicross = false;
        try {
            hasMicross = AppServer.getInstance().hasModule("MICROSS");
        } catch (NullPointerException npe) {
            hasMicross = false;
        }

        if (hasMicross) {
            // When the module is present, a Micross detail object is always attached, but it is
            // only filled when a matching row exists.
            product.setProductDetailMicross(new ProductDetailMicross(product.getID()));
            if (existsProductDetailMicross(Transaction.getConnection(), product.getID())) {
                loadProductDetailMicross(Transaction.getConnection(), product.getProductDetailMicross());
            }
        }

        loadProductInfo(Transaction.getConnection(), product);
    }
}
