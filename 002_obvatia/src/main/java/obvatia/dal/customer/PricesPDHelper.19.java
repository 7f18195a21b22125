package obvatia.dal.customer;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.CustomerEasyCarePrice;
import obvatia.bl.billing.CustomerImageCarePrice;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerReplacementPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.CustomerWeightPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.garment.WearerEmpPrice;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.billing.IPDCustomerEasyCarePrice;
import obvatia.dal.billing.IPDCustomerImageCarePrice;
import obvatia.dal.garment.IPDWearerEmpPrice;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PricesPDHelper implements IPricesPDHelper, MethodObject {
	
	ABSResourceBundle resPrice = null;
		
	private IPDCustomerWashPrice pdCustomerWashPrice;
	private IPDCustomerRentPrice pdCustomerRentPrice;
	private IPDCustomerReplacementPrice pdCustomerReplacementPrice;
	private IPDCustomerSalesPrice pdCustomerSalesPrice;
	private IPDCustomerWeightPrice pdCustomerWeightPrice;
	private IPDCustomerImageCarePrice pdCustomerImageCarePrice;
	private IPDCustomerEasyCarePrice pdCustomerEasyCarePrice;
	private IPDWearerEmpPrice pdWearerEmpPrice;
	private IPDSysUserProfile pdSysUserProfile;

	/**
	 * Adds a percentage to every price the statement returns for one customer and creates each
	 * result as a new price starting at checkDate, writing one log line per row. The concrete
	 * class of price decides which query columns are read and which data object stores the price.
	 */
	private void createPriceUpdateAtAnniversaryDate(PreparedStatement stmt, GenericPrice price, ProductListPerCustomer plpc,
			WeighingCategoryPerCustomer wcpc, Product product, SizeDefinition size, long customerID, double perc, int decimals, Date checkDate,
			ScheduledProcessLogFile log) throws ServerArchipelException {
		ResultSet rs = null;
		String msg = "";
		String msgNotUpd = resPrice.getString("msgUpdPriceAnniversaryDate_10");
		String msgDuplicatePriceFound = resPrice.getString("msgDuplicatePriceFound");
		// Only the header text depends on the price class. If price matches none of these classes,
		// msg stays "" and no price is created, though rows are still logged as changed.
		if (price instanceof CustomerRentPrice) {
			msg = resPrice.getString("msgUpdPriceAnniversaryDate_4");
		}
		if (price instanceof CustomerWashPrice) {
			msg = resPrice.getString("msgUpdPriceAnniversaryDate_5");
		}
		if (price instanceof CustomerReplacementPrice) {
			msg = resPrice.getString("msgUpdPriceAnniversaryDate_6");
		}
		if (price instanceof CustomerSalesPrice) {
			msg = resPrice.getString("msgUpdPriceAnniversaryDate_7");
		}
		if (price instanceof CustomerWeightPrice) {
			msg = resPrice.getString("msgUpdPriceAnniversaryDate_8"); 
		}
		if (price instanceof CustomerImageCarePrice) {
			msg = resPrice.getString("msgUpdPriceAnniversaryDate_15"); 
		}

		if (price instanceof CustomerEasyCarePrice) {
			msg = resPrice.getString("msgUpdPriceAnniversaryDate_16"); 
		}
		log.addMessageLine("");
		log.addMessageLinePlusNewLine(msg + " " + resPrice.getString("msgUpdPriceAnniversaryDate_9") + ": " + perc + "%");
		try {
			// Parameter order must match the placeholders of the statement passed in: language,
			// three check dates, two more dates for some price types, then the customer id last.
			int i = 1;
    		stmt.setLong(i++, getSession().getCurrentLanguage().getID());
    		
			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			
			// these price queries take two more date parameters
			if (price instanceof CustomerRentPrice || price instanceof CustomerWashPrice || price instanceof CustomerWeightPrice
				|| price instanceof CustomerEasyCarePrice) {
				stmt.setDate(i++, checkDate);
				stmt.setDate(i++, checkDate);
			}
		
			stmt.setLong(i++, customerID);
			rs = stmt.executeQuery();
			int cnt = 0;
			while (rs.next()) {
				// Columns 1 and 2 hold the key ids. Column 1 is the product list, weighing
				// category or product id depending on the price type, and column 2 is the size id,
				// used only by sales, replacement and image-care prices.
				long firstID = rs.getLong(1);
				long secondID = rs.getLong(2);
								
				// Column 3 is the current price. Columns 4 to 7 are text for the log only, and a
				// SQL NULL becomes "" so the log never prints null.
				double priceOld = rs.getDouble(3); 
				String productCode = rs.getString(4);
				if (rs.wasNull())
					productCode = "";
				String productDesc = rs.getString(5);
				if (rs.wasNull())
					productDesc = "";
				String sizeCode = rs.getString(6);
				if (rs.wasNull())
					sizeCode = "";
				String finMethCode = rs.getString(7);
				if (rs.wasNull())
					finMethCode = "";
				// Worked example: priceOld 12.50, perc 4, decimals 2 gives 12.50 + 0.50 = 13.00. A
				// negative perc lowers the price, and perc 0 leaves every price unchanged.
				double priceNew = ABSUtil.round(priceOld + ((priceOld * perc) / 100), decimals); 
				// The exact comparison is made after rounding, so a raise too small to change the
				// last kept decimal counts as no change and is logged with the "not updated" text.
				if (priceOld != priceNew) {
					// One price object is filled and created once per changed row. Fields set for
					// an earlier row stay set unless this row overwrites them.
					price.setPrice(priceNew);
					price.setStartDate(checkDate);
					if (price instanceof CustomerWashPrice) {
						// The same plpc, wcpc, product and size objects are reused for every row,
						// with only their ids reset, so each created price refers to the current
						// row's key.
						plpc.setID(firstID);
						((CustomerWashPrice)price).setProductListPerCustomer(plpc);
						((CustomerWashPrice)price).setPriceType(rs.getInt(8));
						try {
							pdCustomerWashPrice.create((CustomerWashPrice)price);
						} catch (Exception ex) {
							String[] fields = { "Productlistpercustomer_Id", "Startdate", "Pricetype" };
							Object[] values = { firstID, checkDate, ((CustomerWashPrice)price).getPriceType() };
							// The existing row is looked up by its key and loaded so the log can
							// name who created it and when.
							long ID = HelperService.getIDByCode("CustomerWashPrice", "CustomerWashPrice_id", fields.length, fields, values);
							price.setID(ID);
							pdCustomerWashPrice.loadInfo((CustomerWashPrice)price);
							String message = msgDuplicatePriceFound + " " +
							pdSysUserProfile.getUserNameByID(price.getSystemUserID()) + " - " + price.getTimestamp();
							log.addLinePrice(productCode, productDesc, sizeCode, finMethCode, priceOld, message);
							// The duplicate ends the whole run for this statement. Rows already
							// created stay created, and the rest of the result set is not
							// processed.
							throw new ServerArchipelException(ex.getMessage());
						}
					}
					
					if (price instanceof CustomerRentPrice) {
						plpc.setID(firstID);
						((CustomerRentPrice)price).setProductListPerCustomer(plpc);
						((CustomerRentPrice)price).setChangesPerWeek(rs.getInt(8));
						((CustomerRentPrice)price).setTypeOfRent(rs.getInt(9));
						((CustomerRentPrice)price).setInvoiceFrequencyNumber(rs.getInt(10));
						try {
							pdCustomerRentPrice.create((CustomerRentPrice)price);
						} catch (Exception ex) {
							String[] fields = { "Productlistpercustomer_Id", "Startdate", "Changesperweek", "Typeofrent", "Invoicefrequencynumber" };
							Object[] values = { firstID, checkDate, ((CustomerRentPrice)price).getChangesPerWeek(), ((CustomerRentPrice)price).getTypeOfRent(),
									((CustomerRentPrice)price).getInvoiceFrequencyNumber() };
							long ID = HelperService.getIDByCode("CustomerRentPrice", "CustomerRentPrice_id", fields.length, fields, values);
							price.setID(ID);
							pdCustomerRentPrice.loadInfo((CustomerRentPrice)price);
							String message = msgDuplicatePriceFound + " " +
							pdSysUserProfile.getUserNameByID(price.getSystemUserID()) + " - " + price.getTimestamp();
							log.addLinePrice(productCode, productDesc, sizeCode, finMethCode, priceOld, message);
							throw new ServerArchipelException(ex.getMessage());
						}
					}
					
					if (price instanceof CustomerSalesPrice) {
						product.setID(firstID);
						size.setID(secondID);
						((CustomerSalesPrice)price).setProduct(product);
						((CustomerSalesPrice)price).setSizeDefinition(size);
						((CustomerSalesPrice)price).setCustomerID(customerID);
						try {
							pdCustomerSalesPrice.create((CustomerSalesPrice)price);
						} catch (Exception ex) {
							String[] fields = { "customer_id", "product_id", "sizedefinition_id", "startdate" };
							Object[] values = { customerID, firstID, secondID, checkDate };
							long ID = HelperService.getIDByCode("CustomerSalesPrice", "CustomerSalesPrice_id", fields.length, fields, values);
							price.setID(ID);
							pdCustomerSalesPrice.loadInfo((CustomerSalesPrice)price);
							String message = msgDuplicatePriceFound + " " +
							pdSysUserProfile.getUserNameByID(price.getSystemUserID()) + " - " + price.getTimestamp();
							log.addLinePrice(productCode, productDesc, sizeCode, finMethCode, priceOld, message);
							throw new ServerArchipelException(ex.getMessage());
						}
					}

					if (price instanceof CustomerReplacementPrice) {
						product.setID(firstID);
						size.setID(secondID);
						((CustomerReplacementPrice)price).setProduct(product);
						((CustomerReplacementPrice)price).setSizeDefinition(size);
						((CustomerReplacementPrice)price).setCustomerID(customerID);
						try {
							pdCustomerReplacementPrice.create((CustomerReplacementPrice)price);
						} catch (Exception ex) {
							String[] fields = { "customer_id", "product_id", "sizedefinition_id", "startdate" };
							Object[] values = { customerID, firstID, secondID, checkDate };
							long ID = HelperService.getIDByCode("CustomerReplacementPrice", "CustomerReplacementPrice_id", fields.length, fields, values);
							price.setID(ID);
							pdCustomerReplacementPrice.loadInfo((CustomerReplacementPrice)price);
							String message = msgDuplicatePriceFound + " " +
							pdSysUserProfile.getUserNameByID(price.getSystemUserID()) + " - " + price.getTimestamp();
							log.addLinePrice(productCode, productDesc, sizeCode, finMethCode, priceOld, message);
							throw new ServerArchipelException(ex.getMessage());
						}
					}
					if (price instanceof CustomerWeightPrice) {
						wcpc.setID(firstID);
						((CustomerWeightPrice)price).setWeighingCategPercustomer(wcpc);
						((CustomerWeightPrice)price).setSoil(rs.getString(8).equals("Y"));
						try {
							pdCustomerWeightPrice.create((CustomerWeightPrice)price);
						} catch (Exception ex) {
							String[] fields = { "weighingcategpercustomer_id", "soil", "startdate" };
							Object[] values = { firstID, ((CustomerWeightPrice)price).isSoil(), checkDate };
							long ID = HelperService.getIDByCode("CustomerWeightPrice", "CustomerWeightPrice_id", fields.length, fields, values);
							price.setID(ID);
							pdCustomerWeightPrice.loadInfo((CustomerWeightPrice)price);
							String message = msgDuplicatePriceFound + " " +
							pdSysUserProfile.getUserNameByID(price.getSystemUserID()) + " - " + price.getTimestamp();
							log.addLinePrice(productCode, productDesc, sizeCode, finMethCode, priceOld, message);
							throw new ServerArchipelException(ex.getMessage());
						}
					}
					if (price instanceof CustomerImageCarePrice) {
						product.setID(firstID);
						size.setID(secondID);
						((CustomerImageCarePrice)price).setProduct(product);
						((CustomerImageCarePrice)price).setSizeDefinition(size);
						((CustomerImageCarePrice)price).setCustomer(new Customer(customerID));
						try {
							pdCustomerImageCarePrice.create((CustomerImageCarePrice)price);
						} catch (Exception ex) {
							String[] fields = { "customer_id", "product_id", "sizedefinition_id", "startdate" };
							Object[] values = { customerID, firstID, secondID, checkDate };
							long ID = HelperService.getIDByCode("CustomerImageCarePrice", "CustomerImageCarePrice_id", fields.length, fields, values);
							price.setID(ID);
							pdCustomerImageCarePrice.loadInfo((CustomerImageCarePrice)price);
							String message = msgDuplicatePriceFound + " " +
							pdSysUserProfile.getUserNameByID(price.getSystemUserID()) + " - " + price.getTimestamp();
							log.addLinePrice(productCode, productDesc, sizeCode, finMethCode, priceOld, message);
							throw new ServerArchipelException(ex.getMessage());
						}
					}

					if (price instanceof CustomerEasyCarePrice) {
						plpc.setID(firstID);
						((CustomerEasyCarePrice)price).setProductListPerCustomer(plpc);
						try {
							pdCustomerEasyCarePrice.create((CustomerEasyCarePrice)price);
						} catch (Exception ex) {
							String[] fields = { "Productlistpercustomer_Id", "startdate" };
							Object[] values = { firstID, checkDate };
							long ID = HelperService.getIDByCode("CustomerEasyCarePrice", "CustomerEasyCarePrice_id", fields.length, fields, values);
							price.setID(ID);
							pdCustomerEasyCarePrice.loadInfo((CustomerEasyCarePrice)price);
							String message = msgDuplicatePriceFound + " " +
							pdSysUserProfile.getUserNameByID(price.getSystemUserID()) + " - " + price.getTimestamp();
							log.addLinePrice(productCode, productDesc, sizeCode, finMethCode, priceOld, message);
							throw new ServerArchipelException(ex.getMessage());
						}
					}
					log.addLinePrice(productCode, productDesc, sizeCode, finMethCode, priceOld, priceNew);
				} else {
					log.addLinePrice(productCode, productDesc, sizeCode, finMethCode, priceOld, msgNotUpd);
				}
				cnt++;
			}
    		// An empty result set gets an explicit log line so the section is not left blank.
    		if (cnt == 0) {
				log.addMessageLinePlusNewLine(resPrice.getString("msgNoPricesFound"));
				log.addMessageLinePlusNewLine(" ");
    		}
		} catch (SQLException ex) {
			// SQL errors go to the shared handler. Duplicate-price errors are rethrown directly
			// and are not caught here.
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				// The result set is closed here, but the statement is not, so the caller keeps
				// ownership of it.
				DbUtils.close(rs);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	/**
	 * Same flow as the generic price method, but for wearer employment prices. The statement takes
	 * five check dates and then the customer id, with no language parameter.
	 */
	private void createWearerEmpPriceUpdateAtAnniversaryDate(PreparedStatement stmt, WearerEmpPrice price, WearerEmployment wearerEmp, 
			long customerID, double perc, int decimals, Date checkDate, ScheduledProcessLogFile log) throws ServerArchipelException {
		ResultSet rs = null;
		String msgNotUpd = resPrice.getString("msgUpdPriceAnniversaryDate_10");
		log.addMessageLine("");
		log.addMessageLinePlusNewLine(resPrice.getString("msgUpdPriceAnniversaryDate_11") + " " + resPrice.getString("msgUpdPriceAnniversaryDate_9") + 
				": " + perc + "%");
		try {
			int i = 1;
			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			stmt.setDate(i++, checkDate);
			stmt.setLong(i++, customerID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The single wearerEmp object is reused and its id reset for each row before it is
				// attached to price.
				wearerEmp.setID(rs.getLong(1));
				double priceOld = rs.getDouble(2); 
				long wearerNumber = rs.getLong(3);
				String wearerName = rs.getString(4);
				int sequence = rs.getInt(5);
				double priceNew = ABSUtil.round(priceOld + ((priceOld * perc) / 100), decimals); 
				if (priceOld != priceNew) {
					price.setPrice(priceNew);
					price.setStartDate(checkDate);
					price.setWearerEmployment(wearerEmp);
					try {
						pdWearerEmpPrice.create(price);
					} catch (Exception ex) {
						// The duplicate key for a wearer employment price is the employment id
						// plus the start date.
						String[] fields = { "weareremployment_id", "startdate" };
						Object[] values = { price.getWearerEmployment().getID(), checkDate };
						long ID = HelperService.getIDByCode("WearerEmpPrice", "WearerEmpPrice_id", fields.length, fields, values);
						price.setID(ID);
						pdWearerEmpPrice.loadInfo(price);
						String message = resPrice.getString("msgDuplicatePriceFound") + " " +
						pdSysUserProfile.getUserNameByID(price.getSystemUserID()) + " - " + price.getTimestamp();
						// Wearer number and sequence fill the product and size columns of the log
						// line, and the remaining columns are left blank.
						log.addLinePrice(wearerNumber + "", wearerName, sequence + "", "", "", "", "", priceOld, message);
						throw new ServerArchipelException(ex.getMessage());
					}
					log.addLinePrice(wearerNumber + "", wearerName, sequence + "", "", "", "", "", priceOld, priceNew);
				} else {
					log.addLinePrice(wearerNumber + "", wearerName, sequence + "", "", "", "", "", priceOld, msgNotUpd);
				}
			}
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				DbUtils.close(rs);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

}
