package obvatia.bl.billing;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.product.IPDProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.stereotype.Service;

@Service
public class BillingService extends GenericService {
  
  private IPDTaxGroup              pdTaxGroup;
  private IPDRouteControl          pdRouteControl;
  private IPDInvoiceHeader         pdInvoiceHeader;
  private IPDInvoiceLine           pdInvoiceLine;
  private IPDCustomer              pdCustomer;
  private IPDProductListPerCustomer pdProductListPerCustomer;
  private IPDCountry               pdCountry;
  private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
  private IPDRoute                 pdRoute;
  private IPDProduct               pdProduct;
  private IPDDistributionPoint     pdDistributionPoint;
  private IPDDeliveryScheme        pdDeliveryScheme;
  
  public void writeInLog(RALogFile log, String msg, int priority) {
    if (log != null) {
      log.write(msg, priority);
    }
  }
  
  public Date getDefaultStartDateForInvoiceLineAdjust(long invoiceLineID) throws ServerArchipelException {
    try {
      Date nextDeliveryDate = null;
      InvoiceLineProduct ilp = pdInvoiceLine.getInvoiceLineProductForAdjustInSettlement(invoiceLineID);
      if (ilp == null) {
        return null; // there is no product line to adjust
      } else {
        long customerID = ilp.getInvoiceHeader().getCustomer().getID();
        long productID = ilp.getProduct().getID();
        long sideDefinitionID = ilp.getSizeDefinition().getID();
        long finishingMethodID = ilp.getFinishingMethod().getID();
        Date drivingDate = ilp.getInvoiceHeader().getRouteControl().getDrivingDate();
        Calendar cal = Calendar.getInstance();
        long delPointID = -1, departmentID = -1, dipID = -1;
        Date lastVisitDate = null;
        Route lastInRoute = null;
        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(ilp.getInvoiceHeader().getInvoiceDate(), customerID, productID, sideDefinitionID, finishingMethodID);
        // -1 when no product list entry exists; the switch below is then skipped and the driving
        // date is returned.
        int delayedEvenExchange = plpc != null ? plpc.getDelayedEvenExchange() : -1;
        dipID = pdCustomer.getLastDistibutionOfLastDepartment(customerID);
        DistributionPoint dp = new DistributionPoint(dipID);
        pdDistributionPoint.loadInfo(dp);
        departmentID = dp.getDepartment().getID();
        delPointID = dp.getDeliveryPoint().getID();
        // Filled only when the product is known; methods 1 and 2 then use lastVisitDate, which
        // stays null otherwise.
        ArrayList al = null;
        if (plpc != null && plpc.getProduct() != null) {
          al = pdRoute.getLastInRouteAndRouteStopAndDateOfCustomer(customerID, drivingDate, plpc.getProduct().getTypeOfMerchandise(), delPointID);
          lastInRoute = (Route) al.get(0);
          lastVisitDate = (Date) al.get(1);
        }
        //-- only for delayedEvenExchange == 3
        int maxDayNumber = -1;
        int actualDayNumber = -1;
        // Day numbers come from ABSUtil.getABSDayOfWeek and are only compared with each other;
        // they are converted back with fromABSToJavaDayOfWeek before being set on the Calendar.
        int dayNumber = ABSUtil.getABSDayOfWeek(drivingDate);
        if (plpc != null) {
          DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
          switch (delayedEvenExchange) {
            case 1:
              try {
                plpc.setProduct(new Product(productID));
                pdProductListPerCustomer.loadInfo(plpc);
                pdProduct.loadInfo(plpc.getProduct());
                // The search starts the day after the last visit, so a delivery on the visit day
                // itself is not returned again.
                lastVisitDate = deliverySchemeProcedures.getNextDeliveryDate(ABSUtil.getDatePlusDays(lastVisitDate, 1), customerID, departmentID, 0, true);
              } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
              }
              nextDeliveryDate = lastVisitDate;
              break;
            case 2:
              // Method 2 is the last visit plus a week, e.g. a last visit on a Monday gives the
              // following Monday.
              nextDeliveryDate = ABSUtil.getDatePlusDays(lastVisitDate, 7);
              break;
            case 3:
              // find all customer delivery days and calculate as follows:
              // - find the maximum delivery day
              // - find the latest delivery day before the weekday of the driving date
              // - if there is one, delivery date is that weekday of the driving week plus 10 days
              // - otherwise delivery date is the maximal delivery day of the driving week plus 7 days
              plpc.setProduct(new Product(productID));
              pdProductListPerCustomer.loadInfo(plpc);
              pdProduct.loadInfo(plpc.getProduct());
              ArrayList customerDeliveryDays = pdCustomer.getAllDeliveryDays(customerID, plpc.getProduct().getTypeOfMerchandise());
              Iterator it = customerDeliveryDays.iterator();
              Day day;
              while (it.hasNext()) {
                day = (Day) it.next();
                if(day.getID() > maxDayNumber) {
                  maxDayNumber = (int) day.getID();
                }
                // Keeps the largest delivery day strictly before the driving date's weekday; a
                // delivery day equal to it is never chosen, so a match falls through to the
                // one-week rule.
                if ((day.getID() < dayNumber) && (actualDayNumber <= day.getID())) {
                  actualDayNumber = (int) day.getID();
                }
              }
              // actualDayNumber stays -1 when no delivery day precedes the driving weekday, which
              // selects the else branch; an empty day list also leaves maxDayNumber at -1.
              if (actualDayNumber < dayNumber && actualDayNumber > -1) {
                // delivery is after 10 days
                cal.setTime(drivingDate);
                // Setting DAY_OF_WEEK moves the date within the driving date's week, so the 10
                // days are added to that weekday, not to the driving date itself.
                cal.set(Calendar.DAY_OF_WEEK, ABSUtil.fromABSToJavaDayOfWeek(actualDayNumber));
                nextDeliveryDate = ABSUtil.getDatePlusDays(new Date(cal.getTime().getTime()), 10);
              } else {
                // delivery is after one week
                cal.setTime(drivingDate);
                cal.set(Calendar.DAY_OF_WEEK, ABSUtil.fromABSToJavaDayOfWeek(maxDayNumber));
                nextDeliveryDate = ABSUtil.getDatePlusDays(new Date(cal.getTime().getTime()), 7);
              }
              break;
            case 4:
              long routeID = ilp.getInvoiceHeader().getRouteControl().getID();
              // -999 marks a route control without a real route; method 4 cannot compute a date
              // from it, so the customer number and driving date are reported instead.
              if (routeID == -999L) {
                Customer customer = new Customer(customerID);
                pdCustomer.loadInfo(customer);
                throw new ServerArchipelException(getResourceBundle().getString("msgCompleteSoilTicket_16") + " " + customer.getNumber() + "/" + drivingDate);
              }
              nextDeliveryDate = pdDeliveryScheme.getDeliveryDateExchangeMethod4(routeID, customerID, drivingDate, cal);
              break;
            case 5:
              nextDeliveryDate = ABSUtil.getDatePlusDays(drivingDate, 14);
              break;
            case 6:
              nextDeliveryDate = ABSUtil.getDatePlusDays(drivingDate, 28);
              break;
            case 7:
              if (plpc.getDeeDeliveryScheme() != null) { // get delivery day from dee delivery scheme
                plpc.setProduct(new Product(productID));
                pdProductListPerCustomer.loadInfo(plpc);
                pdProduct.loadInfo(plpc.getProduct());
                nextDeliveryDate = deliverySchemeProcedures.getNextDeliveryDateAccordingToDeliveryScheme(plpc.getDeeDeliveryScheme(), getSession().getCurrentBusinessUnit().getPlant(), customerID, plpc, plpc.getProduct().getTypeOfMerchandise(), drivingDate);
              }
              break;
            case 0:
              plpc.setProduct(new Product(productID));
              pdProductListPerCustomer.loadInfo(plpc);
              pdProduct.loadInfo(plpc.getProduct());

              StandardDeliveryLine sdl = pdProductListPerCustomer.getMinFrequencyPerPLPC(plpc.getID(), drivingDate);

              DeliveryScheme ds = sdl != null ? sdl.getDeliveryScheme() : null;
              // Without a minimum-frequency line the reference date is pushed one week ahead; this
              // later value is also what is returned if no scheme date is found.
              if (sdl == null) {
                drivingDate = ABSUtil.getDatePlusDays(drivingDate, 7);
              }
              // Falls back to the first of the customer's distinct delivery schemes; with none at
              // all the method returns null rather than the driving date.
              if (ds == null) {
                ArrayList deliverySchemesPerCust = pdCustomerDeliveryScheme.getAllDistinctCustomerDeliverySchemes(customerID);
                if (deliverySchemesPerCust == null || deliverySchemesPerCust.size() == 0) {
                  return null;
                }
                ds = (DeliveryScheme) deliverySchemesPerCust.get(0);
              }
              plpc.setDeliveryDays(pdProductListPerCustomer.loadDeliveryDaysPerDeliveryScheme(plpc.getID(), ds.getID(), customerID));
              nextDeliveryDate = deliverySchemeProcedures.getNextDeliveryDateAccordingToDeliveryScheme(ds, getSession().getCurrentBusinessUnit().getPlant(), customerID, plpc, plpc.getProduct().getTypeOfMerchandise(), drivingDate);
              break;
          }
        }
        // for all other methods nextDeliveryDate = driving date
        if (nextDeliveryDate != null) {
          return nextDeliveryDate;
        }
        return drivingDate;
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    }
  }
  
  public RouteControl getRouteControlForRouteAndDate(long routeID, Date deliveryDate) throws ServerArchipelException {
    RouteControl routecontrol = pdRouteControl.getRouteControlForRouteAndDate(routeID, deliveryDate);
    if (routecontrol != null) {
      // Totals come from the invoice headers and are only filled when a route control exists for
      // that route and date.
      routecontrol = pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(Transaction.getConnection(), routecontrol);
    }
    return routecontrol;
  }
  
  public PersistentObject getInvoiceLine(long id) throws ServerArchipelException {
    InvoiceLine obj;
    
    InvoiceLineType invoiceLineType = pdInvoiceLine.getInvoiceLineTypeForInvoiceLine(id);
    if (invoiceLineType == null) {
      throw new NoDataFoundException("Invoice line does not exist!", "Invoice line does not exist!");
    }

    // type 29: excess amount line
    if (invoiceLineType.getType() == 29) {
      obj = new InvoiceLineExcessAmount(id);
    } else {
      if (!InvoiceLine.isInvoiceLineProduct(invoiceLineType.getType())) {
        obj = new InvoiceLineVarious(id);
      } else {
        obj = new InvoiceLineProduct(id);
      }
    }
    pdInvoiceLine.load(obj);
    // Only fetched when the load left the description empty, keeping a value that load already
    // set.
    if (obj.getInvoicelineSubTypeDescription() == null) {
      obj.setInvoicelineSubTypeDescription(pdInvoiceLine.getInvoiceLineSubTypeDescription(obj.getID()));
    }
    
    InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
    // Refreshed before the settlement check so it reflects the current database state.
    invoiceManualMaintenance.refreshDBInfoForManualIH();
    
    // The cost center is only loaded outside settlement.
    if (!invoiceManualMaintenance.isSettlementActive()) {
      obj.setCostCenter(pdInvoiceLine.getCostCenter(obj.getID()));
    }

    boolean isTaxDefinitionUS = AppServer.getInstance().isTaxDefinitionUS(getSession());
    // With a non-US tax definition, the loaded tax group is replaced by the group with the same
    // code for the taxable country; if none is found the loaded one is kept.
    if (obj.getTaxGroup() != null && !isTaxDefinitionUS) {
      Country country = pdCountry.getTaxableCountry();
      if (country != null) {
        TaxGroup taxGroup = pdTaxGroup.getTaxGroupForCode(obj.getTaxGroup().getCode(), country.getID());
        if (taxGroup != null) {
          obj.setTaxGroup(taxGroup);
        }
      }
    }

    return obj;
  }
  
  public boolean isInvoiceLineTypeDefinedForPlant(int type) throws ServerArchipelException {
    // Refreshes the manual maintenance data by default; pass false to reuse data already
    // refreshed.
    return isInvoiceLineTypeDefinedForPlant(type, true);
  }
  
  public boolean isInvoiceLineTypeDefinedForPlant(int type, boolean refresh) throws ServerArchipelException {
    InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
    
    if (refresh) {
      invoiceManualMaintenance.refreshDBInfoForManualIH();
    }
    // 17: minimum invoice amount, 16: special charge, 18: tax
    if (type == 17) {
      return invoiceManualMaintenance.isMinInvAmountInvoiceLineTypeDefinedForPlant();
    } else {
      if (type == 16) {
        return invoiceManualMaintenance.isSpecialChargeInvoiceLineTypeDefinedForPlant();
      } else {
        if (type == 18) {
          return invoiceManualMaintenance.isTaxInvoiceLineTypeDefinedForPlant();
        }
      }
    }
    // Only types 16, 17 and 18 are supported; any other type is an error rather than false.
    throw new ServerArchipelException("Wrong parameter: invoice line type " + type + "!", "Wrong parameter: invoice line type " + type + "!");
  }
  
}
