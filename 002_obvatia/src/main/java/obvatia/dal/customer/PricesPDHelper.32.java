package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GeneralReplacementPrice;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericPriceMultiple;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeBillingGroup;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class PricesPDHelper implements IPricesPDHelper, MethodObject{

	private IPDSizeDefinition pdSizeDefinition;
	private IPDCustomer pdCustomer;

	private IPDProductSize pdProductSize;
	private IPDSizeBillingGroup pdSizeBillingGroup;

	private ArrayList<GeneralRentPrice> processFromResultSetGeneralRentPrices(GeneralPriceList priceList,
																			  ProductListPerCustomer plpc,
																			  int priority, ResultSet rs, long sizeBillingGroupID) throws Exception {
		ArrayList<GeneralRentPrice> rentPrices = new ArrayList<>();

		while(rs.next()) {
			int index=1;
			GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(index++));
			grp.setPrice(rs.getDouble(index++));
			grp.setChangesPerWeek(rs.getInt(index++));
			grp.setStartDate(rs.getDate(index++));
			grp.setProduct(plpc.getProduct());
			grp.setSizeDefinition(plpc.getSizeDefinition());
			grp.setFinishingMethod(plpc.getFinishingMethod());
			grp.setGeneralPriceList(priceList);
			grp.setSystemUserID(rs.getLong(index++));
			grp.setTimestamp(rs.getTimestamp(index++));
			grp.setTypeOfRent(rs.getInt(index++));

			// This must be read in column order, after TYPEOFRENT, because the index counter is
			// positional.
			long grpSizeBillingGroupID = rs.getLong(index++);

            // A positive caller-supplied group overrides the group stored on the row. Only when
            // neither is set is the row kept without a group.
            if(sizeBillingGroupID > 0){
                setGRPSizeBillingGroup(priority, sizeBillingGroupID, rentPrices, grp);
            } else if (grpSizeBillingGroupID > 0){
                setGRPSizeBillingGroup(priority, grpSizeBillingGroupID, rentPrices, grp);
            } else {
                if(!isChangesPerWeekPriceFound(grp, rentPrices)) {
                    grp.setPriority(priority);
                    rentPrices.add(grp);
                }
            }
		}

		return rentPrices;
	}

    private void setGRPSizeBillingGroup(int priority, long sizeBillingGroupID, ArrayList<GeneralRentPrice> rentPrices, GeneralRentPrice grp) throws ServerArchipelException {
        grp.setSizeBillingGroup(new SizeBillingGroup(sizeBillingGroupID));
        pdSizeBillingGroup.loadInfo(grp.getSizeBillingGroup());
            // Unlike the no-group path, the extra flags are passed here, so rows that carry a
            // group are checked for duplicates differently.
            if(!isChangesPerWeekPriceFound(grp, rentPrices, false, true)) {
                grp.setPriority(priority);
                rentPrices.add(grp);
            }
    }

    /**
     * Tries the product size's own billing group first, then falls back to the standard group and
     * finally to the general lookup.
     */
    private GeneralRentPrice findGeneralChangesPerWeekRentPriceBySizeBillingGroup(int typeOfRent, int noOfChanges, GeneralPriceList priceList, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean beforeDate, boolean findBestFitPriceForGivenNoOfChanges, boolean useSysSettingSetPricePerChange, boolean exactDate) throws ServerArchipelException {
        GeneralRentPrice price = null;
        long sizeBillingGroupID = pdProductSize.getSizeBillingGroup(productID, sizeDefinitionID);

        // The date argument passed here is always true, so the before-date ordering is used
        // whatever beforeDate says. beforeDate and exactDate are only passed on to the
        // standard-group fallback.
        price = findGeneralChangesPerWeekRentPriceBySizeBillingGroup(typeOfRent, noOfChanges, priceList, productID, sizeDefinitionID, finishingMethodID, date, true, findBestFitPriceForGivenNoOfChanges, useSysSettingSetPricePerChange, false, sizeBillingGroupID);
        if (price != null){
            return price;
        }else {
            return findGeneralChangesPerWeekStandardRentPriceBySizeBillingGroup(typeOfRent,  noOfChanges,  priceList, productID, sizeDefinitionID,  finishingMethodID, date,  beforeDate, findBestFitPriceForGivenNoOfChanges, useSysSettingSetPricePerChange, exactDate);
        }
    }

    private GeneralRentPrice findGeneralChangesPerWeekStandardRentPriceBySizeBillingGroup(int typeOfRent, int noOfChanges, GeneralPriceList priceList, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean beforeDate, boolean findBestFitPriceForGivenNoOfChanges, boolean useSysSettingSetPricePerChange, boolean exactDate) throws ServerArchipelException {
        // -1 means there is no standard group, and a non-positive ID leaves the group condition
        // out of the SQL.
        long standardSizeBillingGroupID = (pdSizeBillingGroup.getStandardSizeBillingGroup() != null) ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1L;
        GeneralRentPrice standardPrice = findGeneralChangesPerWeekRentPriceBySizeBillingGroup(typeOfRent, noOfChanges, priceList, productID, sizeDefinitionID, finishingMethodID, date, true, findBestFitPriceForGivenNoOfChanges, useSysSettingSetPricePerChange, false, standardSizeBillingGroupID);

        if (standardPrice != null){
            return standardPrice;
        }else {
            // Last resort, used when neither the product's group nor the standard group gives a
            // price.
            return findGeneralCWPrice(typeOfRent, noOfChanges, priceList, productID, sizeDefinitionID, finishingMethodID, date, true, findBestFitPriceForGivenNoOfChanges, useSysSettingSetPricePerChange, false);
        }
    }

    private GeneralRentPrice findGeneralChangesPerWeekRentPriceBySizeBillingGroup(int typeOfRent, int noOfChanges, GeneralPriceList priceList, long productID, long sizeDefinitionID, long finishingMethodID, Date date, boolean beforeDate, boolean findBestFitPriceForGivenNoOfChanges, boolean useSysSettingSetPricePerChange, boolean exactDate, long sizeBillingGroupID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        GeneralRentPrice price = null;
        GeneralRentPrice firstFoundPrice = null;

        try {

            // Four copies of the same select are joined with union all, each tagged with a
            // constant priority 1 to 4 in column 7. The four parameter sets below must stay in the
            // same order: exact size and finishing, size star, special finishing, then both
            // wildcards.
            String sqlStatement = getSqlStatementGeneralChargesPerWeekRentPrice(findBestFitPriceForGivenNoOfChanges, useSysSettingSetPricePerChange, 1, sizeBillingGroupID) + "union all \n" +
                    getSqlStatementGeneralChargesPerWeekRentPrice(findBestFitPriceForGivenNoOfChanges, useSysSettingSetPricePerChange, 2, sizeBillingGroupID) + "union all \n" +
                    getSqlStatementGeneralChargesPerWeekRentPrice(findBestFitPriceForGivenNoOfChanges, useSysSettingSetPricePerChange, 3, sizeBillingGroupID) + "union all \n" +
                    getSqlStatementGeneralChargesPerWeekRentPrice(findBestFitPriceForGivenNoOfChanges, useSysSettingSetPricePerChange, 4, sizeBillingGroupID);

            if(!findBestFitPriceForGivenNoOfChanges) {
                if(useSysSettingSetPricePerChange) {
                    // Column 7 is the priority and column 3 the start date, so exact matches come
                    // first and, for each priority, the newest or oldest start date wins. Column 6
                    // (CHANGESPERWEEK) descending puts a concrete count ahead of the -1 entry.
                    sqlStatement += " order by 7 asc, 3 " + (beforeDate ? "desc " : "asc ") + ", 6 desc";
                }
            } else {
                // In best-fit mode the SQL filters on CHANGESPERWEEK <= ?, so sorting column 6
                // descending makes the first row the largest count that does not exceed the
                // requested one. For example, a request for 3 with stored 1, 2 and 5 picks 2.
                sqlStatement += "order by 7 asc, 6 desc,  3 " + (beforeDate ? "desc " : "asc ");
            }

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            // The date parameter is the given date when beforeDate or exactDate is set, and null
            // otherwise. Each call binds one union branch's placeholders and returns the next free
            // index.
            index = setGeneralRentPriceSqlStatementParams(stmt, index, priceList.getID(), productID, sizeDefinitionID, finishingMethodID, typeOfRent, beforeDate ? date : exactDate ? date : null , sizeBillingGroupID, noOfChanges);
            index = setGeneralRentPriceSqlStatementParams(stmt, index, priceList.getID(), productID, getSpecialSizeStarID(), finishingMethodID, typeOfRent, beforeDate ? date : exactDate ? date : null, sizeBillingGroupID, noOfChanges);
            index = setGeneralRentPriceSqlStatementParams(stmt, index, priceList.getID(), productID, sizeDefinitionID, getSpecialFinishingMethodID(), typeOfRent, beforeDate ? date : exactDate ? date : null, sizeBillingGroupID, noOfChanges);
            index = setGeneralRentPriceSqlStatementParams(stmt, index, priceList.getID(), productID, getSpecialSizeStarID(), getSpecialFinishingMethodID(), typeOfRent, beforeDate ? date : exactDate ? date : null, sizeBillingGroupID, noOfChanges);

            rs = stmt.executeQuery();

            while(rs.next()) {
                index=1;
                GeneralRentPrice grp = new GeneralRentPrice(rs.getLong(index++));
                grp.setPrice(rs.getDouble(index++));

                grp.setStartDate(rs.getDate(index++));
                grp.setProduct(new Product(productID));
                grp.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
                grp.setFinishingMethod(new FinishingMethod(finishingMethodID));
                grp.setGeneralPriceList(priceList);
                grp.setSystemUserID(rs.getLong(index++));
                grp.setTimestamp(rs.getTimestamp(index++));
                grp.setChangesPerWeek(rs.getInt(index++));

                if(firstFoundPrice == null) {
                    firstFoundPrice = grp;
                    // When the query already limits rows to the requested count or -1 and no best
                    // fit is wanted, the top-ordered row is final, so the loop stops at once.
                    if(!findBestFitPriceForGivenNoOfChanges && useSysSettingSetPricePerChange) {
                        break;
                    }
                }

                // A -1 count is taken as a match for any number of changes, the same as an exact
                // count.
                if(noOfChanges == grp.getChangesPerWeek() || grp.getChangesPerWeek() == -1) {
                    price = grp;
                    break;
                }
            }

            // If no row matched exactly, the top-ordered row is used. It stays null when the query
            // returned nothing or an exception was handled.
            if (price == null) {
                price = firstFoundPrice;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return price;
    }

    private String getSqlStatementGeneralChargesPerWeekRentPrice(boolean findBestFitPriceForGivenNoOfChanges, boolean useSysSettingSetPricePerChange, int priority, long sizeBillingGroupID) {

        String sqlStatement = "select GENERALRENTPRICE_ID, \n" +
                "       PRICE, \n" +
                "       STARTDATE, \n" +
                "       SYSTEMUSER_ID, \n" +
                "       TIMESTAMP, \n" +
                "       CHANGESPERWEEK, \n" +
                priority + " \n" +
                "  from GENERALRENTPRICE \n" +
                " where GENERALPRICELIST_ID = ? \n" +
                "   and PRODUCT_ID = ? \n" +
                "   and SIZEDEFINITION_ID = ? \n" +
                "   and FINISHINGMETHOD_ID = ? \n" +
                "   and TYPEOFRENT = ? \n" +
                "   and STARTDATE <= ? \n" +
                (sizeBillingGroupID > 0 ? "   and SIZEBILLINGGROUP_ID = ? \n" : "");

        if(!findBestFitPriceForGivenNoOfChanges) {
            if(useSysSettingSetPricePerChange) {
                // The -1 row acts as a catch-all for any count of changes per week.
                sqlStatement = sqlStatement + "   and (CHANGESPERWEEK = ? or CHANGESPERWEEK = -1) ";
            } else {
                sqlStatement = sqlStatement + "   and CHANGESPERWEEK = ? ";
            }
        } else {
            sqlStatement = sqlStatement + "   and CHANGESPERWEEK <= ? ";
        }
        return sqlStatement;
    }




	@Override
	public void fillRentSpecialSizePrices(ArrayList priceLists, ProductListPerCustomer plpc, Date date, boolean exactMatchPLPC) throws ServerArchipelException {

		if(priceLists == null || priceLists.size() == 0) {
			return;
		}
		if(!shouldChargeSpecialRentPrice(plpc.getCustomer().getID())) {
			return;
		}
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition(SizeBillingGroup.STANDARD, 1, "N", 9);
		List<SizeBillingGroup> specialSizeBillingGroupList = pdSizeBillingGroup.getCollection(sc);

		if(specialSizeBillingGroupList == null || specialSizeBillingGroupList.isEmpty()) {return;}

		Iterator it = priceLists.iterator();

		while(it.hasNext()) {
            // The counter resets for each price list, so the Nth special group always maps to the
            // same slot. Groups beyond the fourth get no slot.
            int noSizeBillingGroup = 1;
			PriceListPerCustomer priceListPerCustomer = (PriceListPerCustomer)it.next();

			for (SizeBillingGroup sizeBillingGroup : specialSizeBillingGroupList) {
				GenericPrice o = null;
				if(priceListPerCustomer.getGeneralPriceList()== null) {
					if(plpc.getBillingMethod()==1 && plpc.isChangesPerWeek()) {
						double calculatedPrice = getCustomerChangesPerWeekRentPricesBySizeBillingGroup(plpc.getID(), date, sizeBillingGroup.getID());
						// -1 means several prices apply, 0 means none, and a positive value is the
						// single price.
						if(calculatedPrice==-1)o = new GenericPriceMultiple();
						if(calculatedPrice==0)o = null;
						if(calculatedPrice>0) {
							o = new GenericPrice();
							o.setPrice(calculatedPrice);
						}
					} else {
						o = findCustomerRentPriceBySizeBillingGroup(plpc, date, true, true, false, sizeBillingGroup.getID());
					}
				} else {
					if(plpc.getBillingMethod()==1 && plpc.isChangesPerWeek()) {
						o = calculateGeneralRentChangesPerWeekPriceBySizeBillingGroup(plpc, date, priceListPerCustomer, sizeBillingGroup, o);
					} else {
						o = findGeneralRentPriceBySizeBillingGroup(priceListPerCustomer.getGeneralPriceList(),plpc, date, true, false, sizeBillingGroup.getID());
					}
				}

				if(o != null) {
					o.setPriority(priceListPerCustomer.getPriority());
					// the first four special size billing groups each have their own current price slot (200-203)
					switch (noSizeBillingGroup){
                        case 1:
                            GenericPrice currentPrice1 = plpc.getCurrentPrice(200);
                            // A lower priority value wins, and on equal priority the earlier price
                            // list keeps the slot.
                            if(currentPrice1 == null||currentPrice1.getPriority() > o.getPriority()) {
                                plpc.setCurrentPrice(200, o);
                            }
                            break;
                        case 2:
                            GenericPrice currentPrice2 = plpc.getCurrentPrice(201);
                            if(currentPrice2 == null||currentPrice2.getPriority() > o.getPriority()) {
                                plpc.setCurrentPrice(201, o);
                            }
                            break;
                        case 3:
                            GenericPrice currentPrice3 = plpc.getCurrentPrice(202);
                            if(currentPrice3 == null||currentPrice3.getPriority() > o.getPriority()) {
                                plpc.setCurrentPrice(202, o);
                            }
                            break;
                        case 4:
                        GenericPrice currentPrice4 = plpc.getCurrentPrice(203);
                            if(currentPrice4 == null||currentPrice4.getPriority() > o.getPriority()) {
                                plpc.setCurrentPrice(203, o);
                            }
                            break;
                    }
				}
                noSizeBillingGroup++;
			}
		}
	}

	protected GenericPrice calculateGeneralRentChangesPerWeekPriceBySizeBillingGroup(ProductListPerCustomer plpc, Date date, PriceListPerCustomer priceListPerCustomer, SizeBillingGroup sizeBillingGroup, GenericPrice o) throws ServerArchipelException {
		ArrayList changesPerWeekPrices = findGeneralChangesPerWeekRentPricesBySizeBillingGroup(priceListPerCustomer.getGeneralPriceList(),plpc, date, priceListPerCustomer.getPriority(), sizeBillingGroup.getID());
		// More than one matching changes-per-week price becomes a GenericPriceMultiple. Exactly
		// one is returned as is. An empty or null list returns the o that was passed in unchanged.
		if(changesPerWeekPrices != null && changesPerWeekPrices.size()>1) o = new GenericPriceMultiple();
		if(changesPerWeekPrices != null&& changesPerWeekPrices.size()==1)o = (GenericPrice)changesPerWeekPrices.get(0);
		return o;
	}

	private GenericPrice findGeneralReplacementSalesPriceBySizeBillingGroup(GeneralPriceList generalPriceList, ProductListPerCustomer plpc, Date date, boolean replacement) throws ServerArchipelException {
		long standardSizeBillingGroupID = (pdSizeBillingGroup.getStandardSizeBillingGroup() != null) ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1L;
        boolean customerUsesSurchargePricing = pdCustomer.getUseProdSizeSurchargePricing(plpc.getCustomer().getID());
        // Without surcharge pricing, the standard group is used for the search, so the
        // standard-group fallback step below is skipped.
        long sizeBillingGroupID = customerUsesSurchargePricing ? pdProductSize.getSizeBillingGroup(plpc.getProduct().getID(), plpc.getSizeDefinition().getID()) : standardSizeBillingGroupID;

        GenericPrice po = findGeneralReplacementSalesPriceBySizeBillingGroup(generalPriceList, plpc, date, replacement, standardSizeBillingGroupID, sizeBillingGroupID);
		return po;
	}

    protected GenericPrice findGeneralReplacementSalesPriceBySizeBillingGroup(GeneralPriceList generalPriceList, ProductListPerCustomer plpc, Date date, boolean replacement, long standardSizeBillingGroupID, long sizeBillingGroupID) throws ServerArchipelException {
        GenericPrice po = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;

        try {
            stmt = selectGeneralReplacementSalesPrice(generalPriceList,plpc, date, replacement, sizeBillingGroupID);
            rs = stmt.executeQuery();
            long sizeID = plpc.getSizeDefinition().getID();
            long sizeStarID = pdSizeDefinition.getSizeStarID();
            // Fallback queries change only this copy, so the caller's plpc keeps its size
            // definition.
            ProductListPerCustomer plpcCopy = (ProductListPerCustomer)plpc.makeCopy();

            // now look for size star
            if(!rs.isBeforeFirst() && sizeStarID!=sizeID) {
                plpcCopy.setSizeDefinition(new SizeDefinition(sizeStarID));
                DbUtils.close(rs, stmt);
                stmt = selectGeneralReplacementSalesPrice(generalPriceList,plpcCopy, date, replacement, sizeBillingGroupID);
                rs = stmt.executeQuery();
            }

            // now look for standard sizeBillingGroup
            if(!rs.isBeforeFirst() && standardSizeBillingGroupID!=sizeBillingGroupID) {
                DbUtils.close(rs, stmt);
                // The size is reset here because the size-star step may have changed the copy.
                plpcCopy.setSizeDefinition(new SizeDefinition(sizeID));
                stmt = selectGeneralReplacementSalesPrice(generalPriceList,plpcCopy, date, replacement, standardSizeBillingGroupID);
                rs = stmt.executeQuery();
            }

            // then look for no sizeBillingGroup
            if(!rs.isBeforeFirst()) {
                plpcCopy.setSizeDefinition(new SizeDefinition(sizeID));
                DbUtils.close(rs, stmt);
                stmt = selectGeneralReplacementSalesPrice(generalPriceList,plpcCopy, date, replacement, 0);
                rs = stmt.executeQuery();
            }

            // and last, go for size star and no sizeBillingGroup
            if(!rs.isBeforeFirst()) {
                plpcCopy.setSizeDefinition(new SizeDefinition(sizeStarID));
                DbUtils.close(rs, stmt);
                stmt = selectGeneralReplacementSalesPrice(generalPriceList,plpcCopy, date, replacement, 0);
                rs = stmt.executeQuery();
            }
            // If no fallback gives a row, the method returns null.
            if(!rs.next()) {
                return po;
            }

            if(replacement) {
                GeneralReplacementPrice grp = new GeneralReplacementPrice(rs.getLong(1));
                grp.setPrice(rs.getDouble(2));
                grp.setStartDate(rs.getDate(3));
                grp.setGeneralPriceList(generalPriceList);
                grp.setProduct(plpc.getProduct());
                // The size comes from the row, so it shows whether the price was found for the
                // real size or for size star.
                grp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
                po = grp;
            } else {
                GeneralSalesPrice gsp = new GeneralSalesPrice(rs.getLong(1));
                gsp.setPrice(rs.getDouble(2));
                gsp.setStartDate(rs.getDate(3));
                gsp.setGeneralPriceList(generalPriceList);
                gsp.setProduct(plpc.getProduct());
                gsp.setSizeDefinition(new SizeDefinition(rs.getLong(6)));
                po = gsp;
            }

            po.setSystemUserID(rs.getLong(4));
            po.setTimestamp(rs.getTimestamp(5));

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs,stmt);
        }
        return po;
    }

}
