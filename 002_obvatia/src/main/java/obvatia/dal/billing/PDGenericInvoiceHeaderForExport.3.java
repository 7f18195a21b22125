package obvatia.dal.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.PosFinancialInterface;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.contract.IPDContractsPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDGenericInvoiceHeaderForExport extends PersistenceDelegate implements IPDGenericInvoiceHeaderForExport {

    private IPDContractsPerCustomer pdContractsPerCustomer;


    @Override
    public ArrayList getInvoicesForPosExport() throws obvatia.exceptions.ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList data = null;

        String sqlStatement = null;

        try {
            sqlStatement =
                    "select ih.invoiceheader_id, ih.invoicenumber, ih.invoicedate, ih.paythisamount, \n" +
                    "       ih.billtocustomer_link_id, ih.billtocustomernumber, \n" +
                    "       (select cbi.district from customerbillinginfo cbi where cbi.customer_id = ih.billtocustomer_link_id), \n" +
                    "        ih.invoicebusinessunit_id, bu.code \n" +
                    "        ,ih.deltocustomer_link_id, ih.deltocustomernumber, ih.PURCHASEORDER from invoiceheader ih, status st, businessunit bu \n" +
                    " where ih.documenttype = ? \n" +
                    "       and ih.status_id = st.status_id \n" +
                    "       and st.code = ? and st.statustype = ? \n" +
                    "       and ih.exported = 'N' \n" +
                    "       and nvl(ih.parentinvoiceheader_id, 0) = 0  \n" +
                    "       and ih.invoicebusinessunit_id = bu.businessunit_id \n" +
                    " order by ih.invoicenumber, ih.invoiceheader_id ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            // Parameters are bound in the order of the placeholders: documenttype, status code,
            // status type.
            stmt.setInt(idx++, 1);
            stmt.setString(idx++, "2");
            stmt.setString(idx++, "IN");

            InvoiceHeader ih = null;

            data = new ArrayList();

            rs = stmt.executeQuery();

            // Every row becomes a new InvoiceHeader. Columns are read strictly by position, so the
            // order here must match the select list.
            while (rs.next()) {
                idx = 1;
                ih = new InvoiceHeader(rs.getLong(idx++));

                ih.setInvoiceNumber(rs.getLong(idx++));

                ih.setInvoiceDate(rs.getDate(idx++));

                ih.setPayThisAmount(rs.getDouble(idx++));

                ih.setDebtor(new Debtor(rs.getLong(idx++)));
                ih.getDebtor().setNumber(rs.getLong(idx++));

                // The billing info reuses the debtor's id. A null district subquery is read as 0
                // by getInt.
                ih.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(ih.getDebtor().getID()));
                ih.getDebtor().getCustomerBillingInfo().setDistrict(rs.getInt(idx++));

                ih.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                ih.getInvoiceBusinessUnit().setCode(rs.getString(idx++));

                ih.setCustomer(new Customer(rs.getLong(idx++)));
                ih.getCustomer().setNumber(rs.getLong(idx++));
                
                ih.setPurchaseOrder(rs.getString(idx++));

                data.add(ih);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // The list is null if a failure happens before it is created and the handler returns.
        return data;
    }


    @Override
    public ArrayList getInvoiceLinesForPosExport(long invoiceID) throws obvatia.exceptions.ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList data = null;

        String sqlStatement = null;

        try {
            sqlStatement =
                    "select il.invoiceline_id, ilp.invoiceline_id, \n" +
                    "        il.linenumber, il.code, il.description, il.amount, \n" +
                    "        ilp.wearernumber, ilp.wearername, \n" +
                    "        tg.turnovergroup_id, tg.code, \n" +
                    "        il.adjustmentreason_id, il.adjustedamount, il.billedqty, il.price \n" +
                    " from invoiceline il left outer join invoicelineproduct ilp on il.invoiceline_id = ilp.invoiceline_id \n" +
                    "                     left outer join turnovergroup tg on il.turnovergroup_id = tg.turnovergroup_id \n" +
                    " where il.invoiceheader_id = ? \n" +
                    "       and il.extend = 'Y' \n" +
                    "       and (il.amount <> 0 OR il.adjustedamount <> 0) \n" +
                    " order by il.linenumber " ;

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            stmt.setLong(idx++, invoiceID);

            InvoiceLine line = null;
            long id = -1;
            long lineID = -1;

            data = new ArrayList();

            rs = stmt.executeQuery();

            while (rs.next()) {
                idx = 1;

                lineID = rs.getLong(idx++);

                id = rs.getLong(idx++);

                // A null from the outer-joined invoicelineproduct row makes this a various line;
                // otherwise it is a product line.
                if (rs.wasNull()) {
                    line = new InvoiceLineVarious(lineID);
                } else {
                    line = new InvoiceLineProduct(lineID);
                }

                line.setLineNumber(rs.getInt(idx++));

                line.setCode(rs.getString(idx++));

                line.setDescription(rs.getString(idx++));

                line.setAmount(rs.getDouble(idx++));

                // The two wearer columns are read only for product lines. Every branch below must
                // advance idx by exactly two so that the turnover group columns stay aligned.
                if (line instanceof InvoiceLineProduct) {
                  id = rs.getLong(idx++);
                  if (!rs.wasNull()) {
                    ((InvoiceLineProduct)line).setWearerEmployment(new WearerEmployment());

                    ((InvoiceLineProduct)line).getWearerEmployment().setWearer(new Wearer());
                    ((InvoiceLineProduct)line).getWearerEmployment().getWearer().setWearerNumber(id);

                    ((InvoiceLineProduct)line).getWearerEmployment().getWearer().setFullName(rs.getString(idx++));
                  } else {
                    ((InvoiceLineProduct)line).setWearerEmployment(null);

                    // Skips wearername when there is no wearer number.
                    idx++;
                  }
                } else {
                  // Various lines skip both wearer columns.
                  idx++;
                  idx++;
                }

                // turnover group
                id = rs.getLong(idx++) ;
                // With no turnover group the group code column is skipped so that the later
                // columns stay aligned.
                if (!rs.wasNull()) {
                    line.setTurnoverGroup(new TurnoverGroup(id)) ;
                    line.getTurnoverGroup().setCode(rs.getString(idx++)) ;
                } else {
                    idx++ ;
                }

                // adjustment reason code
                long reasonCodeID = rs.getLong(idx++) ;
                // The adjustment reason is set only when the id is not null. Otherwise the line
                // keeps no reason.
                if (!rs.wasNull()) {
                    line.setAdjustmentReason(new ReasonCode(reasonCodeID)) ;
                }

                line.setAdjustmentAmount(rs.getDouble(idx++));

                line.setBilledQty(rs.getDouble(idx++));

                line.setPrice(rs.getDouble(idx++));

                data.add(line);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return data;
    }


    @Override
    public void updateInvoiceForPosExport(long invoiceID) throws obvatia.exceptions.ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        // The current session user and time are recorded with the exported flag on every update.
        long sysUserID = getSession().getSysUserProfile().getID();
        Timestamp timeStamp = new Timestamp(System.currentTimeMillis());

        try {
            String sqlStatement =
                    "UPDATE INVOICEHEADER \n" +
                    " SET EXPORTED = 'Y', SYSTEMUSER_ID = ?, TIMESTAMP = ? \n" +
                    " WHERE INVOICEHEADER_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;

            stmt.setLong(index++, sysUserID);
            stmt.setTimestamp(index++, timeStamp);
            stmt.setLong(index++, invoiceID);

            // No check is made on the update count, so an id that matches no row is not reported.
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }


    /* Exports each pending invoice with its lines through PosFinancialInterface and marks it as exported.
     * Returns the number of exported records and the number of errors.
     */
    @Override
    public ArrayList getDailyInvoicesForPosExport(obvatia.bl.plant.Plant plant,
                                                   OutputStreamWriter osw, FileWriter log) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        PreparedStatement stmtUpdate = null;
        ArrayList data = new ArrayList();
        String sqlStatement = null;
        long recordExported = 0;
        long errors = 0;
        long expOk = 0;
        ArrayList resultArray = new ArrayList();


        try {

            sqlStatement =
                    " select ih.invoiceheader_id, ih.invoicenumber, ih.invoicedate, ih.paythisamount, \n" +
                    "       ih.billtocustomer_link_id, c1.customernumber, cc1.legacycustomernumber, ih.deltocustomer_link_id," +
                    "       ih.deltocustomername, cc2.legacycustomernumber, c2.customernumber, \n" +
                    "        il.invoiceline_id, ilp.invoiceline_id,  \n" +
                    "       il.code, il.description, il.billedqty, il.amount, \n" +
                    "       ilp.billingmethod, ilp.wearernumber,  ilp.wearername," +
                    "       (select pg.legacyproductgroupcode from product_link pl, product p, productgroup pg \n" +
                    "       where pl.product_link_id  = ilp.product_link_id and p.product_id = pl.product_id and \n" +
                    "             p.productgroup_id = pg.productgroup_id and ilp.invoiceline_id = il.invoiceline_id),\n" +
                    "      il.invoicelinetype_id, (select ilt_desc.description from  invoicelinetype_desc ilt_desc \n" +
                    "       where ilt_desc.invoicelinetype_id = ilt.invoicelinetype_id  and ilt_desc.language_id = ?) \n" +
                    "       , ilt.type " +
                    "       ,(select count(pg.productgroup_id) from product_link pl, product p, productgroup pg                   where pl.product_link_id  = ilp.product_link_id and p.product_id = pl.product_id and                         p.productgroup_id = pg.productgroup_id and ilp.invoiceline_id = il.invoiceline_id ) " +
                    ", ilp.deliveryschemecode, " +
                    "   il.adjustmentreason_id, il.adjustedamount, il.adjustmentbilledqty," +
                    "         ih.invoicebusinessunit_id, bu.code, " +
                    "       ih.deltostreet, ih.deltostreet2, ih.deltostate, ih.deltocity, ih.deltozipcode " +
                    " from invoiceheader ih, status st, businessunit bu, customer_link c1, customer cc1, customer_link c2, customer cc2, invoiceheaderextrainfo ihe , \n" +
                    " invoicelinetype ilt, " +
                    "     invoiceline il left outer join invoicelineproduct ilp on il.invoiceline_id = ilp.invoiceline_id \n" +
                    " where    ih.documenttype = ? and \n" +
                    "      ih.status_id = st.status_id \n" +
                    "      and st.code = ? and st.statustype = ? \n" +
                    "      and ih.invoicebusinessunit_id = bu.businessunit_id \n" +
                    "       and nvl(ih.parentinvoiceheader_id, 0) = 0 \n" +
                    "      and ih.invoiceheader_id = il.invoiceheader_id \n" +
                    "       and ih.billtocustomer_link_id is not null and ih.deltocustomer_link_id is not null" +
                    "       and c1.customer_link_id =  ih.billtocustomer_link_id" +
                    "       and c2.customer_link_id = ih.deltocustomer_link_id" +
                    "       and c2.customer_id = cc2.customer_id" +
                    "       and c1.customer_id = cc1.customer_id" +
                    "       and il.extend = 'Y' and ilt.invoicelinetype_id = il.invoicelinetype_id " +
                    "       and nvl(ihe.expdatedailysystem, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy')" +
                    "       and ihe.invoiceheader_id = ih.invoiceheader_id " +
                    " order by ih.invoicenumber, ih.invoiceheader_id, il.linenumber " ;

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;

            // The first placeholder is the plant language used for the line type description
            // subquery. It must stay first because it appears first in the select list.
            stmt.setLong(idx++, plant.getLanguage().getID()) ;
            
            stmt.setInt(idx++, 1);
            stmt.setString(idx++, "2");
            stmt.setString(idx++, "IN");

            stmtUpdate = con.prepareStatement(
                          "UPDATE INVOICEHEADEREXTRAINFO \n" +
                          " SET EXPDATEDAILYSYSTEM = ? WHERE INVOICEHEADER_ID = ? ");
            int index = 1;
            // The export date is bound once and reused for every update. Only parameter 2, the
            // invoice id, changes per invoice, so all invoices in one run get the same date.
            stmtUpdate.setDate(1, new Date(System.currentTimeMillis()));

            InvoiceLine line = null;
            InvoiceHeader ih = null;
            // -1 marks "no invoice read yet". This assumes no invoiceheader_id is ever -1.
            long prevID = -1;
            long id = -1;
            long lineID = -1;

            data = new ArrayList();



            rs = stmt.executeQuery();


            while (rs.next()) {

                idx = 1;

                id = rs.getLong(idx++);
                // Grouping only works because the query orders by invoicenumber and then
                // invoiceheader_id, so all rows of one invoice arrive together. The previous
                // invoice is complete once a new id appears, and only then is it exported.
                if (id != prevID) {
                    // A new invoice found: export the previous one first
                   if (prevID != -1)     {
                       if (ih != null && ih.getInvoiceLines() != null) {
                            try {

                                // Fills the house number from the salesperson of the customer's
                                // active contract on the invoice date. It is -1 when there is no
                                // contract or salesperson. If the lookup throws, the house number
                                // is left as it was and the export still runs.
                                ContractsPerCustomer maContract = pdContractsPerCustomer.getActiveContract(ih.getDebtor().getID(),
                                                                                        ih.getInvoiceDate()) ;

                                if (maContract != null && maContract.getSalesPerson() != null) {
                                    ih.setHouseNumber(maContract.getSalesPerson().getEmployeeNumber());
                                } else {
                                    ih.setHouseNumber(-1);
                                }
                            } catch (Exception e) {

                            }
                            resultArray = PosFinancialInterface.exportoneInvDailyLine(plant, ih, osw, log);
                            
                            // Element 0 of the result is the number of records exported for this
                            // invoice and element 1 the number of errors. Errors are always
                            // summed, but the invoice is stamped as exported only when at least
                            // one record went out.
                            expOk = (Long)resultArray.get(0);
                            errors += (Long)resultArray.get(1);
                            
                            if (expOk >= 1) {
                                recordExported = recordExported + expOk;
                                stmtUpdate.setLong(2, ih.getID());
                                stmtUpdate.executeUpdate();
                            }
                                
                        }
                    }
                    prevID = id;
                    ih = new InvoiceHeader(id);
                    ih.setInvoiceNumber(rs.getLong(idx++));
                    ih.setInvoiceDate(rs.getDate(idx++));
                    ih.setPayThisAmount(rs.getDouble(idx++));
                    ih.setCustomer(new Customer(rs.getLong(idx++)));
                    ih.getCustomer().setNumber(rs.getLong(idx++));
                    ih.getCustomer().setLegacyCustomerNumber(rs.getString(idx++));
                    // Columns 8 to 11 describe the delivery customer and are stored on the Debtor,
                    // while columns 5 to 7 (bill-to) are stored on the Customer.
                    ih.setDebtor(new Debtor(rs.getLong(idx++)));
                    ih.getDebtor().setName(rs.getString(idx++));
                    ih.getDebtor().setLegacyCustomerNumber(rs.getString(idx++));
                    ih.getDebtor().setNumber(rs.getLong(idx++));
                    // Each new header starts with an empty line list. That is why the export
                    // checks below only test for null and do not check for empty lists.
                    ih.setInvoiceLines(new ArrayList());
                } else {
                    // Continuation row of the same invoice: the header columns 1 to 11 were
                    // already read from the first row, so reading restarts at column 12,
                    // il.invoiceline_id. If columns are added to or removed from the header part
                    // of the select, this constant must move with them.
                    idx = 12;
                }

                lineID = rs.getLong(idx++);
                id = rs.getLong(idx++);
                // A null ilp.invoiceline_id from the outer join means the line has no product row
                // and becomes a various line.
                if (rs.wasNull()) {
                    line = new InvoiceLineVarious(lineID);
                } else {
                    line = new InvoiceLineProduct(id);
                }

                line.setCode(rs.getString(idx++));
                line.setDescription(rs.getString(idx++));
                line.setBilledQty(rs.getDouble(idx++));
                line.setAmount(rs.getDouble(idx++));

                if (line instanceof InvoiceLineProduct) {
                    ((InvoiceLineProduct)line).setBillingMethod(rs.getInt(idx++));
                    ((InvoiceLineProduct)line).setWearerEmployment(new WearerEmployment());
                    ((InvoiceLineProduct)line).getWearerEmployment().setWearer(new Wearer());
                    // A null wearer number is stored as -1 so that every product line has a wearer
                    // object.
                    long idwearer = rs.getLong(idx++);
                    if (!rs.wasNull()) {
                        ((InvoiceLineProduct)line).getWearerEmployment().getWearer().setWearerNumber(idwearer);
                    } else {
                        ((InvoiceLineProduct)line).getWearerEmployment().getWearer().setWearerNumber(-1);
                    }
                    ((InvoiceLineProduct)line).getWearerEmployment().getWearer().setFullName(rs.getString(idx++));

                    String prodCode = rs.getString(idx++);
                    if (!rs.wasNull()) {
                        ((InvoiceLineProduct)line).setProduct(new Product());
                        ((InvoiceLineProduct)line).getProduct().setProductGroup(new ProductGroup());
                        ((InvoiceLineProduct)line).getProduct().getProductGroup().setLegacyProductGroupCode(prodCode);
                    } else {
                        // From here on columns are read by absolute position rather than idx,
                        // because the wearer and product columns are read only for product lines.
                        // Column 25 is the product group count, 26 deliveryschemecode, 27 to 29
                        // the adjustment columns, 22 to 24 the line type id, description and type.
                        long count = rs.getLong(25);
                        // No legacy product group code: keep a product without code only if a product group exists
                        if (count == 0) {
                            ((InvoiceLineProduct)line).setProduct(null);
                        } else {
                            ((InvoiceLineProduct)line).setProduct(new Product());
                            ((InvoiceLineProduct)line).getProduct().setProductGroup(new ProductGroup());
                            ((InvoiceLineProduct)line).getProduct().getProductGroup().setLegacyProductGroupCode(null);                        
                        }
                    }
                    
                    ((InvoiceLineProduct)line).setDeliverySchemeCode(rs.getString(26));

                }

                // adjustment reason code
                long reasonCodeID = rs.getLong(27) ;
                if (!rs.wasNull()) {
                    line.setAdjustmentReason(new ReasonCode(reasonCodeID)) ;
                }

                line.setAdjustmentAmount(rs.getDouble(28));

                // adjusted qty
                line.setAdjustmentBilledQty(rs.getLong(29));

                // Puts idx back on column 30, invoicebusinessunit_id, whatever path the line took
                // above. The business unit and delivery address (columns 30 to 36) come from the
                // header but are read again on every row, and each row overwrites the previous
                // values.
                idx = 30 ;


                long invLineTypeID = rs.getLong(22);
                if (!rs.wasNull()) {
                    line.setInvoiceLineType(new InvoiceLineType(invLineTypeID));
                    line.getInvoiceLineType().setType(rs.getInt(24)) ;
                    String invLineType = rs.getString(23);
                   // Line type 11 gets its description from the resource bundle when hasEasyCare()
                   // is true. Otherwise the language-specific description from column 23 is used,
                   // and it may be null if no translation exists for the plant language.
                   if (line.getInvoiceLineType().getType() == 11 && hasEasyCare()) {
                       line.getInvoiceLineType().addDescription(new DescriptionObject('X',
                                          new Language(plant.getLanguage().getID()),
                                              getResourceBundle("InvoiceLineType_Res").getString("invoiceLineTypeEasyCare") ));
                       
                   } else {
                    line.getInvoiceLineType().addDescription(new DescriptionObject('X',
                                   new Language(plant.getLanguage().getID()),
                                       invLineType));
                   }
                }

                ih.setInvoiceBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                ih.getInvoiceBusinessUnit().setCode(rs.getString(idx++));
                
                
                ih.setDeliveryAddress(new Address());
                ih.getDeliveryAddress().setStreet(rs.getString(idx++));
                ih.getDeliveryAddress().setStreet2(rs.getString(idx++));
                ih.getDeliveryAddress().setState(rs.getString(idx++));
                ih.getDeliveryAddress().setCity(rs.getString(idx++));
                String zipCode = rs.getString(idx++);
                // A missing zip code is stored as an empty string instead of null.
                if (rs.wasNull()) {
                	ih.getDeliveryAddress().setZipCode("");
                } else {
                	ih.getDeliveryAddress().setZipCode(zipCode);
                }

                ih.getInvoiceLines().add(line);
            }
            // export the last invoice
            if (ih != null && ih.getInvoiceLines() != null) {

                try {

                    ContractsPerCustomer maContract = pdContractsPerCustomer.getActiveContract(ih.getDebtor().getID(),
                                                                            ih.getInvoiceDate()) ;

                    if (maContract != null && maContract.getSalesPerson() != null) {
                        ih.setHouseNumber(maContract.getSalesPerson().getEmployeeNumber());
                    } else {
                        ih.setHouseNumber(-1);
                    }
                } catch (Exception e) {

                }
                resultArray = PosFinancialInterface.exportoneInvDailyLine(plant, ih, osw, log);
                
                expOk = (Long)resultArray.get(0);
                errors += (Long)resultArray.get(1);
                
                if (expOk >= 1) {
                    recordExported = recordExported + expOk;
                    stmtUpdate.setLong(2, ih.getID());
                    stmtUpdate.executeUpdate();
                }
            }
            // Element 0 of the returned list is the total of exported records and element 1 the
            // total of errors.
            data.add(recordExported);
            data.add(errors);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            // On SQL or IO failure the caller gets null instead of the two counters. Exceptions of
            // other types are not caught here.
            return null;
        } catch (IOException e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            // The finally block closes both statements. Any failure while closing is passed to the
            // handler so it does not replace the result.
            try {
                DbUtils.close(rs, stmt);
                if (stmtUpdate != null) {
                    stmtUpdate.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return data;
    }

}
