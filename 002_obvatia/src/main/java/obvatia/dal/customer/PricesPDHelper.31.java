package obvatia.dal.customer;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralRentPrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PriceTypeBySSChargeSpecialSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeBillingGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PricesPDHelper implements IPricesPDHelper, MethodObject {
  ABSResourceBundle resServer = null;

  private IPDCustomerBgProtectionPrice pdCustomerBgProtectionPrice;
  private IPDCustomer pdCustomer;
  private IPDProductSize pdProductSize;
  private IPDSizeBillingGroup pdSizeBillingGroup;
  private boolean hasUnderUse;
  private IPDGeneralBgProtectionPrice pdGeneralBgProtectionPrice;
  private IPDPLPCBudgetProtection pdPLPCBudgetProtection;

  /**
   * Collects budget protection prices in a fixed order: customer-specific first, then PLPC
   * material percentages, then general prices.
   */
  @Override
  public List<GenericPrice> getAllBudgetProtectionPriceForCustomer(SelectionCriteria sc) throws ServerArchipelException {
    List<GenericPrice> prices = new ArrayList<GenericPrice>();
    // Stays -1 when the criteria carry no CUSTOMER_ID. That value is still passed to the PLPC
    // lookup and added below.
    long customerID = -1;
    SelectionCriteria.ConditionObject co = sc.getConditionForField("CUSTOMER_ID");
    if (co != null) {
      customerID = (Long)co.value;
    }
    prices.addAll(pdCustomerBgProtectionPrice.getCollectionExtended(sc));
    prices.addAll(pdPLPCBudgetProtection.getPLPCMaterialProtectionPercentage(customerID));
    co = sc.getConditionForField("CUSTOMER_ID");
    if (co == null) {
      // The general lookup always receives a CUSTOMER_ID condition. When none was given, the -1
      // default is added, which also mutates the caller's criteria.
      sc.addCondition("CUSTOMER_ID", 1, Long.valueOf(customerID), 9);
    }
    prices.addAll(pdGeneralBgProtectionPrice.getCollectionExtended(sc));
    return prices;
  }

  /**
   * Special rent pricing requires both the SS special charge option to cover rent prices and the
   * customer to use product size surcharge pricing.
   */
  @Override
  public boolean shouldChargeSpecialRentPrice(long customerID) {
    try {
      boolean customerUsesSurchargePricing = pdCustomer.getUseProdSizeSurchargePricing(customerID);
      return (PriceTypeBySSChargeSpecialSize.isForRentPrice(getSSSizeSpecialChargeOptions())
          && customerUsesSurchargePricing);
    } catch (Exception ex) {
      // Any exception is only logged, and the answer falls back to false (no special charge).
      ExceptionHandlerServer.handleWithLogOnly(ex, resServer.getString("Prices"));
      return false;
    }
  }

  private GeneralRentPrice findGeneralRentPriceBySizeBillingGroup(GeneralPriceList priceList,
      ProductListPerCustomer plpc, Date date, boolean orderStartDateDesc, boolean exactMatchStartDate)
          throws ServerArchipelException {
    long sizeBillingGroupID = pdProductSize.getSizeBillingGroup(plpc.getProduct().getID(),
        plpc.getSizeDefinition().getID());
    long standardSizeBillingGroupID =
        pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1l;
    // -1 means the product/size pair has no billing group of its own, so the standard group is
    // used instead.
    sizeBillingGroupID = sizeBillingGroupID != -1 ? sizeBillingGroupID : standardSizeBillingGroupID;
    GeneralRentPrice generalRentPrice = findGeneralRentPriceBySizeBillingGroup(priceList, plpc, date,
        orderStartDateDesc, exactMatchStartDate, sizeBillingGroupID);
    if (generalRentPrice != null) {
      return generalRentPrice;
    }

    // Retry with the standard group only when a different group was tried first, to avoid running
    // the same query twice.
    if (sizeBillingGroupID != standardSizeBillingGroupID) {
      generalRentPrice = findGeneralRentPriceBySizeBillingGroup(priceList, plpc, date, orderStartDateDesc,
          exactMatchStartDate, standardSizeBillingGroupID);
      if (generalRentPrice != null) {
        return generalRentPrice;
      }
    }

    // The last resort is the discount lookup, called with true. Its result is cast to
    // GeneralRentPrice.
    return (GeneralRentPrice)findGeneralRentPriceDiscount(priceList, plpc, date, true, orderStartDateDesc, exactMatchStartDate);
  }

  private GeneralRentPrice findGeneralRentPriceBySizeBillingGroup(GeneralPriceList priceDiscountList,
      ProductListPerCustomer plpc, Date date, boolean orderStartDateDesc, boolean exactMatchStartDate,
      long sizeBillingGroupID) throws ServerArchipelException {
    // Rent types 2 and 4 never have a general rent price by billing group, so return null without
    // touching the database.
    if (plpc.getRentType(hasUnderUse()) == 2
        || plpc.getRentType(hasUnderUse()) == 4) {
      return null;
    }

    ResultSet rs = null;
    PreparedStatement stmt = null;
    GeneralRentPrice grp = null;
    try {
      int typeOfRent = plpc.getRentType(hasUnderUse());
      stmt = selectGeneralRentPriceBySizeBillingGroup(priceDiscountList.getID(), plpc, date,
          typeOfRent, orderStartDateDesc, exactMatchStartDate, sizeBillingGroupID);
      rs = stmt.executeQuery();
      if (rs.next())  {
        int index = 1;
        grp = new GeneralRentPrice(rs.getLong(index++));
        grp.setPrice(rs.getDouble(index++));
        grp.setStartDate(rs.getDate(index++));
        grp.setSystemUserID(rs.getLong(index++));
        grp.setTimestamp(rs.getTimestamp(index++));
        grp.setProduct(plpc.getProduct());
        grp.setSizeDefinition(new SizeDefinition(rs.getLong(index++)));
        grp.setFinishingMethod(new FinishingMethod(rs.getLong(index++)));
        grp.setGeneralPriceList(priceDiscountList);
        grp.setTypeOfRent(typeOfRent);
      }
    } catch(Exception e)  {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally {
      // Only the result set and statement are closed. The connection comes from Transaction and
      // stays open here.
      DbUtils.close(rs, stmt);
    }
    return grp;
  }

  private PreparedStatement selectGeneralRentPriceBySizeBillingGroup(long priceListID, ProductListPerCustomer plpc,
      Date date, int typeOfRent, boolean orderStartDateDesc, boolean exactMatchStartDate, long sizeBillingGroupID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    try {
      // A DTO size definition alone also counts as having a finishing method. In that case the
      // finishing method star branches 3 and 4 are added.
      boolean hasFinishingMethod = plpc.getFinishingMethod() != null || plpc.getDTOSizeDefinition() != null;
      // Priorities: 1 exact, 2 size star, 3 finishing method star, 4 both star
      String sqlStatement = getSqlStatementGeneralRentPrice(1, exactMatchStartDate, hasFinishingMethod,
          sizeBillingGroupID) + "union all \n" + getSqlStatementGeneralRentPrice(2, exactMatchStartDate, hasFinishingMethod,
              sizeBillingGroupID);
      if (hasFinishingMethod) {
        sqlStatement += "union all \n" + getSqlStatementGeneralRentPrice(3, exactMatchStartDate, hasFinishingMethod,
            sizeBillingGroupID)  +
            "union all \n" + getSqlStatementGeneralRentPrice(4, exactMatchStartDate, hasFinishingMethod,
                sizeBillingGroupID);
      }
      // Column 8 is the literal priority of each union branch, so the first row is always the
      // best-priority match (1 exact, 2 size star, 3 finishing method star, 4 both star). Column 3
      // is STARTDATE, so within a priority the caller picks the latest or earliest start date.
      sqlStatement += " order by 8 asc, 3 " + (orderStartDateDesc ? "desc " : "asc ");

      stmt = con.prepareStatement(sqlStatement);
      long productID = plpc.getProduct() != null ? plpc.getProduct().getID() : plpc.getDTOProduct().getID();
      long sizeDefinitionID = (plpc.getSizeDefinition() != null ? plpc.getSizeDefinition().getID() :
        plpc.getDTOSizeDefinition() != null ? plpc.getDTOSizeDefinition().getID() : -1);
      long finishingMethodID = (plpc.getFinishingMethod() != null ? plpc.getFinishingMethod().getID() :
        plpc.getDTOFinMethod().getID());
      // Parameters are bound in the same order the union branches were appended above. Each call
      // returns the next free index, so the branches must be bound in that order.
      int index = setGeneralRentPriceSqlStatementParams(stmt, 1, priceListID, productID,
          sizeDefinitionID, finishingMethodID, typeOfRent, date, sizeBillingGroupID);
      index = setGeneralRentPriceSqlStatementParams(stmt, index, priceListID, productID,
          getSpecialSizeStarID(), finishingMethodID, typeOfRent, date, sizeBillingGroupID);
      if (hasFinishingMethod) {
        index = setGeneralRentPriceSqlStatementParams(stmt, index, priceListID, productID,
            sizeDefinitionID, getSpecialFinishingMethodID(), typeOfRent, date, sizeBillingGroupID);
        index = setGeneralRentPriceSqlStatementParams(stmt, index, priceListID, productID,
            getSpecialSizeStarID(), getSpecialFinishingMethodID(), typeOfRent, date, sizeBillingGroupID);
      }
    } catch(Exception e)  {
      ExceptionHandlerServer.handle(e);
      return null;
    }
    // Null when building or binding failed; the exception has already gone through
    // ExceptionHandlerServer.
    return stmt;
  }

  private String getSqlStatementGeneralRentPrice(int priority, boolean exactMatchStartDate, boolean hasFinishingMethod,
      long sizeBillingGroupID) {
    String sqlStatement = " select GENERALRENTPRICE_ID, \n"
        + "       PRICE, \n"
        + "       STARTDATE, \n"
        + "       SYSTEMUSER_ID, \n"
        + "       TIMESTAMP, \n"
        + "       SIZEDEFINITION_ID, \n"
        + "       FINISHINGMETHOD_ID, \n"
        + priority + " \n"
        + "  from GENERALRENTPRICE GRP \n"
        + " where GRP.GENERALPRICELIST_ID = ? \n"
        + "   and GRP.PRODUCT_ID = ? \n"
        + "   and GRP.SIZEDEFINITION_ID = ? \n" +
        (hasFinishingMethod ? "   and GRP.FINISHINGMETHOD_ID = ? \n" : "") +
        "   and GRP.TYPEOFRENT = ? \n"
        + "   and STARTDATE " + (exactMatchStartDate ? "=" : "<=") + " ? \n";
    // Zero or negative IDs, including the -1 used when no standard group exists, add no billing
    // group filter.
    if (sizeBillingGroupID > 0) {
      sqlStatement += " and GRP.SIZEBILLINGGROUP_ID = ?\n";
    }
    return sqlStatement;
  }

  /**
   * Tries the product's own size billing group first, then falls through to the standard group.
   */
  private ArrayList<GeneralRentPrice> findGeneralChangesPerWeekRentPricesBySizeBillingGroup(PriceListPerCustomer priceListPerCustomer,
      ProductListPerCustomer plpc, Date date, int priority) throws ServerArchipelException {
    long sizeBillingGroupID = pdProductSize.getSizeBillingGroup(plpc.getProduct().getID(),
        plpc.getSizeDefinition().getID());
    ArrayList<GeneralRentPrice> result = findGeneralChangesPerWeekRentPricesBySizeBillingGroup(
        priceListPerCustomer.getGeneralPriceList(), plpc, date, priceListPerCustomer.getPriority(),
        sizeBillingGroupID);
    if (result != null && !result.isEmpty()) {
      return result;
    }
    // An empty or null result means no price for the product's group. The standard group is tried
    // next.
    return findGeneralChangesPerWeekStandardRentPricesBySizeBillingGroup(priceListPerCustomer, plpc, date, priority);
  }

  private ArrayList<GeneralRentPrice> findGeneralChangesPerWeekStandardRentPricesBySizeBillingGroup(PriceListPerCustomer priceListPerCustomer,
      ProductListPerCustomer plpc, Date date, int priority) throws ServerArchipelException {
    // Without a standard group this passes -1, which drops the billing group filter from the
    // query.
    long standardSizeBillingGroupID =
        pdSizeBillingGroup.getStandardSizeBillingGroup() != null ? pdSizeBillingGroup.getStandardSizeBillingGroup().getID() : -1l;
    ArrayList<GeneralRentPrice> result = findGeneralChangesPerWeekRentPricesBySizeBillingGroup(
        priceListPerCustomer.getGeneralPriceList(), plpc, date, priceListPerCustomer.getPriority(),
        standardSizeBillingGroupID);
    if (result != null && !result.isEmpty()) {
      return result;
    }

    // The last fallback ignores billing groups. It receives the empty or null list from the
    // previous step, with false.
    return findGeneralChangesPerWeekPrices(priceListPerCustomer.getGeneralPriceList(), plpc, date,
        priceListPerCustomer.getPriority(), result, false);
  }

  /**
   * Returns an empty list, never null, when the billing method does not use changes-per-week or
   * frequency-related rent prices. Inside the branch, a failing query can still yield null.
   */
  private ArrayList<GeneralRentPrice> findGeneralChangesPerWeekRentPricesBySizeBillingGroup(GeneralPriceList priceList,
      ProductListPerCustomer plpc, Date date, int priority, long sizeBillingGroupID) throws ServerArchipelException {
    ArrayList<GeneralRentPrice> result = new ArrayList<GeneralRentPrice>();
    if ((plpc.getBillingMethod() == 1 && (plpc.isChangesPerWeek() || plpc.isRentPriceFrequency())) ||
        (plpc.getBillingMethod() == 3 && plpc.isInvoiceFreqRelatedRentPrice())) {
      // Lookups run from most to least specific: exact, size star, finishing method star, then
      // both star. The first non-empty result wins.
      result = findGeneralChangesPerWeekRentPricesExactMatch(priceList, plpc, date, priority, sizeBillingGroupID);
      if (result != null && !result.isEmpty()) {
        return result;
      }

      result = findGeneralChangesPerWeekRentPricesSizeStar(priceList, plpc, date, priority, sizeBillingGroupID);
      if (result != null && !result.isEmpty()) {
        return result;
      }

      result = findGeneralChangesPerWeekRentPricesFinishingMethodStar(priceList, plpc, date, priority, sizeBillingGroupID);
      if (result != null && !result.isEmpty()) {
        return result;
      }

      // The both-star result is returned as is, even when empty or null.
      result = findGeneralChangesPerWeekRentPricesNotExactMatch(priceList, plpc, date, priority, sizeBillingGroupID);
      return result;
    }
    return result;
  }

  private ArrayList<GeneralRentPrice> findGeneralChangesPerWeekRentPricesExactMatch(GeneralPriceList priceList,
      ProductListPerCustomer plpc, Date date, int priority, long sizeBillingGroupID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<GeneralRentPrice> result = new ArrayList<GeneralRentPrice>();
    try {
      // False only when price-per-change is set and the line is billing method 1 with changes per
      // week. Otherwise rows with CHANGESPERWEEK -1 are excluded.
      boolean definedChangesPerWeek =
          !isSetPricePerChange() || (plpc.getBillingMethod() != 1 || !plpc.isChangesPerWeek());
      String sqlStatement = getSqlStatementGeneralChargesPerWeekRentPrice(definedChangesPerWeek, sizeBillingGroupID);
      stmt = con.prepareStatement(sqlStatement);
      // The exact lookup reads product, size definition and finishing method directly and does not
      // fall back to the DTO variants. A missing one fails and yields null.
      setGeneralRentPriceSqlStatementParams(stmt,  1, priceList.getID(), plpc.getProduct().getID(),
          plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), plpc.getRentType(hasUnderUse()),
          date, sizeBillingGroupID);
      rs = stmt.executeQuery();
      result = processFromResultSetGeneralRentPrices(priceList, plpc, priority, rs, sizeBillingGroupID);
      return result;
    } catch(Exception e)  {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally  {
      DbUtils.close(rs, stmt);
    }
  }

  private ArrayList<GeneralRentPrice> findGeneralChangesPerWeekRentPricesSizeStar(GeneralPriceList priceList,
      ProductListPerCustomer plpc, Date date, int priority, long sizeBillingGroupID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<GeneralRentPrice> result = new ArrayList<GeneralRentPrice>();
    try {
      boolean definedChangesPerWeek =
          !isSetPricePerChange() || (plpc.getBillingMethod() != 1 || !plpc.isChangesPerWeek());
      String sqlStatement = getSqlStatementGeneralChargesPerWeekRentPrice(definedChangesPerWeek, sizeBillingGroupID);
      stmt = con.prepareStatement(sqlStatement);
      // Same query as the exact match, with the special size star ID in place of the size
      // definition.
      setGeneralRentPriceSqlStatementParams(stmt,   1, priceList.getID(), plpc.getProduct().getID(),
          getSpecialSizeStarID(), plpc.getFinishingMethod().getID(), plpc.getRentType(hasUnderUse()),
          date, sizeBillingGroupID);
      rs = stmt.executeQuery();
      result = processFromResultSetGeneralRentPrices(priceList, plpc, priority, rs, sizeBillingGroupID);
      return result;
    } catch(Exception e)  {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally  {
      DbUtils.close(rs, stmt);
    }
  }

  private ArrayList<GeneralRentPrice> findGeneralChangesPerWeekRentPricesFinishingMethodStar(GeneralPriceList priceList,
      ProductListPerCustomer plpc, Date date, int priority, long sizeBillingGroupID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<GeneralRentPrice> result = new ArrayList<GeneralRentPrice>();
    try {
      boolean definedChangesPerWeek =
          !isSetPricePerChange() || (plpc.getBillingMethod() != 1 || !plpc.isChangesPerWeek());
      String sqlStatement = getSqlStatementGeneralChargesPerWeekRentPrice(definedChangesPerWeek, sizeBillingGroupID);
      stmt = con.prepareStatement(sqlStatement);
      // Same query as the exact match, with the special finishing method ID in place of the
      // finishing method.
      setGeneralRentPriceSqlStatementParams(stmt,   1, priceList.getID(), plpc.getProduct().getID(),
          plpc.getSizeDefinition().getID(), getSpecialFinishingMethodID(), plpc.getRentType(hasUnderUse()),
          date, sizeBillingGroupID);
      rs = stmt.executeQuery();
      result = processFromResultSetGeneralRentPrices(priceList, plpc, priority, rs, sizeBillingGroupID);
      return result;
    } catch(Exception e)  {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally  {
      DbUtils.close(rs, stmt);
    }
  }

  private ArrayList<GeneralRentPrice> findGeneralChangesPerWeekRentPricesNotExactMatch(GeneralPriceList priceList,
      ProductListPerCustomer plpc, Date date, int priority, long sizeBillingGroupID) throws ServerArchipelException {
    Connection con = Transaction.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<GeneralRentPrice> result = new ArrayList<GeneralRentPrice>();
    try {
      boolean definedChangesPerWeek =
          !isSetPricePerChange() || (plpc.getBillingMethod() != 1 || !plpc.isChangesPerWeek());
      String sqlStatement = getSqlStatementGeneralChargesPerWeekRentPrice(definedChangesPerWeek, sizeBillingGroupID);
      stmt = con.prepareStatement(sqlStatement);
      // Both size and finishing method are replaced by their star IDs, the broadest match.
      setGeneralRentPriceSqlStatementParams(stmt,   1, priceList.getID(), plpc.getProduct().getID(),
          getSpecialSizeStarID(), getSpecialFinishingMethodID(), plpc.getRentType(hasUnderUse()),
          date, sizeBillingGroupID);
      rs = stmt.executeQuery();
      result = processFromResultSetGeneralRentPrices(priceList, plpc, priority, rs, sizeBillingGroupID);
      return result;
    } catch(Exception e)  {
      ExceptionHandlerServer.handle(e);
      return null;
    } finally  {
      DbUtils.close(rs, stmt);
    }
  }

  /**
   * Unlike the single-price query, this one returns every matching change-per-week row. It is
   * ordered newest start date first, so processing sees current prices before older ones.
   */
  private String getSqlStatementGeneralChargesPerWeekRentPrice(boolean definedChangesPerWeek, long sizeBillingGroupID) {
    return "select GENERALRENTPRICE_ID, \n"
        + "       PRICE, \n"
        + "       CHANGESPERWEEK, \n"
        + "       STARTDATE, \n"
        + "       SYSTEMUSER_ID, \n"
        + "       TIMESTAMP, \n"
        + "\t\t\t\tTYPEOFRENT, \n"
        + "\t\t\t\tSIZEBILLINGGROUP_ID \n"
        + "  from GENERALRENTPRICE \n"
        + " where GENERALPRICELIST_ID = ? \n"
        + "   and PRODUCT_ID = ? \n"
        + "   and SIZEDEFINITION_ID = ? \n"
        + "   and FINISHINGMETHOD_ID = ? \n"
        + "   and TYPEOFRENT = ? \n"
        + "   and STARTDATE <= ? \n" +
        (sizeBillingGroupID > 0 ? " and SIZEBILLINGGROUP_ID = ? \n" : "")
        + (definedChangesPerWeek ? " and CHANGESPERWEEK <> -1 " : "")
        + " order by STARTDATE desc, nvl(SIZEBILLINGGROUP_ID, 0 ) \n";
  }

  private int setGeneralRentPriceSqlStatementParams(PreparedStatement stmt, int index, long priceListID,
      long productID, long sizeDefinitionID, long finishingMethodID, int typeOfRent, Date date, long sizeBillingGroupID)
          throws SQLException {
    stmt.setLong(index++, priceListID);
    stmt.setLong(index++, productID);
    stmt.setLong(index++, sizeDefinitionID);
    stmt.setLong(index++, finishingMethodID);
    stmt.setInt(index++, typeOfRent);
    // A null date binds nothing and leaves the index unchanged. The returned index therefore
    // counts only the values actually bound.
    if (date != null) {
      stmt.setDate(index++, date);
    }
    // This mirrors the "sizeBillingGroupID > 0" test used when the SQL text is built. Both must
    // agree, or the placeholders and parameters shift.
    if (sizeBillingGroupID > 0) {
      stmt.setLong(index++, sizeBillingGroupID);
    }
    return index;
  }

  /**
   * Binds the base parameters first, then the number of changes in the next position. The SQL must
   * put its changes placeholder right after the billing group one.
   */
  private int setGeneralRentPriceSqlStatementParams(PreparedStatement stmt, int index, long priceListID,
      long productID, long sizeDefinitionID, long finishingMethodID, int typeOfRent, Date date, long sizeBillingGroupID, int noOfChanges)
          throws SQLException {
    index = setGeneralRentPriceSqlStatementParams(stmt, index, priceListID, productID, sizeDefinitionID,
        finishingMethodID, typeOfRent, date, sizeBillingGroupID);
    stmt.setInt(index++, noOfChanges);
    return index;
  }
}
