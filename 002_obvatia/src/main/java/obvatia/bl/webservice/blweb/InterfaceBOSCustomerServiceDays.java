/*
 * Answers a read-only web-service request for the yearly service days of one customer product. It
 * resolves customer, department, distribution point, product, size, finishing method and language
 * from the request codes, and rejects the request with an error code at the first one that fails.
 * It then builds a map from week keys 0..54 to seven day statuses. When a standard delivery line
 * matches, DeliverySchemeProcedures builds that map; otherwise calculateVisitScheme builds it from
 * the customer's own delivery schemes, stops and department non-business days. Planned-for-past
 * days can optionally be added from packing notes, and ProcessCustomerServiceDays turns the maps
 * into the XML answer, while errors roll back the transaction and the header log is written in
 * every outcome.
 */
package obvatia.bl.webservice.blweb;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.NonBusinessDay;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.bl.webservice.process.ProcessCustomerServiceDays;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.dto.customer.DeliverySchemeProceduresUtil;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.customerservicedaysrequest.CustomerServiceDaysRequest;
import obvatia.webservice.generated.xmlbindings.customerservicedaysrequest.CustomerServiceDaysType;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service with prototype scope, so the container creates a new instance for
 * each lookup instead of sharing a single one.
 */
@Service
@Scope(value="prototype")
public class InterfaceBOSCustomerServiceDays extends InterfaceBOSGenericWebSrv { 
    /**
     * Source of department non-business days, read only through
     * getDepartmentsNonBusinessDaysPerYear.
     */
    protected IPDNonBusinessDay pdNonBusinessDay;
    
    /**
     * Retrieve the Customer ServiceDays for a given product.
     * 
     * @param request
     * @param header
     * @return
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit=true)
    public String processCustomerServiceDays(CustomerServiceDaysRequest request, ABSServiceHeader header) throws ServerArchipelException {
        // The three message strings stay empty on success and are filled only by the catch blocks;
        // the finally block hands them to the header log whatever the outcome.
        String codeError = "";
        String returnCode = "";
        String codeAdittion = "";
        String response = "";
        // The current date is both the default source of the year and the reference date for
        // matching standard delivery lines further down.
        Date currentDate = new Date(System.currentTimeMillis());
        int year = ABSUtil.getYearNumber(currentDate);
        // The session language is the default; an optional language code in the request replaces
        // it below.
        long languageID = session.getCurrentLanguage().getID();
        try {
            // Set before any validation, so that both the early return for a missing request block
            // and a normal success are logged as OK.
            returnCode = "OK";
            // Any header mode other than retrieve rejects the call with ABS006 before anything is
            // read.
            if (!isRetrieveMode(header, -1)) //Only Read mode is allowed for this service 
                throw new ABSWebServiceException("ABS006");
            // *** Control Request Data Block ***
            CustomerServiceDaysType csd = request.getCustomerServiceDays();
            // Without a CustomerServiceDays block the method returns the empty response; because
            // the return is inside the try, the finally block still runs and logs the call with
            // returnCode OK.
            if (csd == null) return response;
            Customer customer = null;
            long custID = -1;
            try {
                 // Resolves the customer ID from the request's customer number; an
                 // ExhaustedResultSetException means no row matched and is reported as CUS001.
                 custID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", Long.valueOf(csd.getCustomerNumber()));
                 customer = new Customer(custID);
                 pdCustomer.load(customer);
            } catch (ExhaustedResultSetException sae) {
                throw new ABSWebServiceException("CUS001");
            } catch (Exception ex) {
                // Other failures are only logged, and the null check below rejects the request
                // only when the Customer object was never created.
                ExceptionHandlerServer.handleWithLogOnly(ex,"");
            }
            if (customer == null) 
                throw new ABSWebServiceException("CUS001");
            Department dep = null;
            try {
              // The department is looked up by its number within the resolved customer, so a
              // department with the same number under another customer does not match.
              long depID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", Long.valueOf(customer.getID()), "DEPARTMENTNUMBER", Long.valueOf(csd.getDepartmentNumber()));
              dep = new Department(depID);
            } catch (ExhaustedResultSetException sae) {
                 throw new ABSWebServiceException("CUS003");
            } catch (Exception ex) {
                 ExceptionHandlerServer.handleWithLogOnly(ex,"");
            }
            if (dep == null) 
                 throw new ABSWebServiceException("CUS003");
            DistributionPoint dp = null;
            try {
                // The distribution point is looked up by its number within the resolved
                // department, which chains customer, department and point together.
                long dpID = HelperService.getIDByCode("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DISTRIBUTIONPOINTNUMBER", Long.valueOf(csd.getConsumptionPointNumber()), "DEPARTMENT_ID", Long.valueOf(dep.getID()));
                dp = new DistributionPoint(dpID);
            } catch (ExhaustedResultSetException sae) {
                 throw new ABSWebServiceException("CUS004");
            } catch (Exception ex) {
                 ExceptionHandlerServer.handleWithLogOnly(ex,"");
            }
            if (dp == null) 
                 throw new ABSWebServiceException("CUS004");
            // Year number is not mandatory
            if (csd.isSetYearNumber()) year = csd.getYearNumber().intValue();
            // ProductCode: check
            Product product = null;
            try {
                // The product is found by its code alone; the link to this customer is checked
                // separately through the product list below.
                long productID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", csd.getProductCode());
                product = new Product(productID);
                pdProduct.loadInfo(product);
            } catch (ExhaustedResultSetException sae) {
                 throw new ABSWebServiceException("PRD001");
            } catch (Exception ex) {
                 ExceptionHandlerServer.handleWithLogOnly(ex,"");
            }
            if (product == null) 
                throw new ABSWebServiceException("PRD001");
            // Products whose type of merchandise is above 3 are rejected with PRD102.
            if(product.getTypeOfMerchandise() > 3) 
              throw new ABSWebServiceException("PRD102");   
           // Checks that the product is on the customer's product list at all, regardless of size
           // or finishing method, before the narrower lookups run.
           ProductListPerCustomer anyPlpc = pdProductListPerCustomer.getProductListPerCustomer(null, custID, product.getID());
            if (anyPlpc == null) 
                throw new ABSWebServiceException("PLC001");
            // SizeCode: check
            SizeDefinition sizeDefinition = null;
            ProductListPerCustomer plpcSize = null;
            try {
                long sizeDefinitionID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", csd.getSizeCode());
                sizeDefinition = new SizeDefinition(sizeDefinitionID);
                pdSizeDefinition.loadInfo(sizeDefinition);
                // Narrows the product-list lookup to this size. Its result is tested only after
                // the size itself has been validated, so an unknown size reports PRD002 and not
                // PLC002.
                plpcSize = pdProductListPerCustomer.getProductListPerCustomer(null, customer.getID(), product.getID(), sizeDefinitionID, -1L, -1, false, true);
            } catch (ExhaustedResultSetException sae) {
                 throw new ABSWebServiceException("PRD002");
            } catch (Exception ex) {
                 ExceptionHandlerServer.handleWithLogOnly(ex,"");
            }
            if (sizeDefinition == null)
                 throw new ABSWebServiceException("PRD002");
            // The size must also be defined for this product in ProductSize; the extra message
            // text names the requested product code.
            if (!pdProductSize.existsProductSize(product.getID(), sizeDefinition.getID()))   
                 throw new ABSWebServiceException("PRD002", null, " SizeDefinition does not exists in ProductSize table for product  " + csd.getProductCode());
            if (plpcSize == null) 
                throw new ABSWebServiceException("PLC002");
            // finishing method: check
            FinishingMethod finishingMethod = null;
            ProductListPerCustomer plpcFinMeth = null;
            try {
                long finishingMethodID = HelperService.getIDByCode("FINISHINGMETHOD", "CODE", "FINISHINGMETHOD_ID", csd.getFinishingMethodCode());
                finishingMethod = new FinishingMethod(finishingMethodID);
                pdFinishingMethod.loadInfo(finishingMethod);
                // This is the narrowest product-list entry, matching product, size and finishing
                // method, and its ID selects the standard delivery lines further down.
                plpcFinMeth = pdProductListPerCustomer.getProductListPerCustomer(null, customer.getID(), product.getID(),
                                                                                 sizeDefinition.getID(), finishingMethodID, -1, false, true);
            } catch (ExhaustedResultSetException sae) {
                 throw new ABSWebServiceException("PRD003");
            } catch (Exception ex) {
                 ExceptionHandlerServer.handleWithLogOnly(ex,"");
            }
                    
            // Finishing-method errors are reported before the product-list check, in the same
            // order as the size checks above.
            if (finishingMethod == null)
                 throw new ABSWebServiceException("PRD003");
            if (plpcFinMeth == null) 
                throw new ABSWebServiceException("PLC003");
            // Only the exact strings Y and N pass, so a missing value or a lower-case y fails with
            // ABS005.
            if (!"Y".equals(csd.getShowPlannedForPast()) && !"N".equals(csd.getShowPlannedForPast()))
                 throw new ABSWebServiceException("ABS005", "", "ShowPlannedForPast allows only Y/N value. ");
            boolean showPlannedForPast = "Y".equals(csd.getShowPlannedForPast());
            // languageCode --optional
            if (csd.isSetLanguageCode() && csd.getLanguageCode() != null ) {
                try {
                    languageID = HelperService.getIDByCode("LANGUAGES", "CODE", "LANGUAGE_ID", csd.getLanguageCode());
                } catch (ExhaustedResultSetException sae) {
                     throw new ABSWebServiceException("CUS019");
                } catch (Exception ex) {
                     ExceptionHandlerServer.handleWithLogOnly(ex,"");
                }
            }
            // A language ID of -1, whether it came from the session or from the lookup, rejects
            // the request with CUS019.
            if (languageID == -1) 
                 throw new ABSWebServiceException("CUS019");
    
            DeliverySchemeProcedures dsp = Main.getBean(DeliverySchemeProcedures.class);
            // Lists the standard delivery lines that match the finishing-method entry and
            // distribution point at the current date; only the first line, if any, drives the
            // calculation.
            ArrayList sdlList = pdStandardDeliveryLine.getMatchingSDL(plpcFinMeth.getID(), -999L, dp.getID(), currentDate, true);
            StandardDeliveryLine sdl = null;
            Map<Integer, List<Integer>> hm = new HashMap<Integer, List<Integer>>();
            if (sdlList != null && sdlList.size() > 0)
                sdl = (StandardDeliveryLine)sdlList.get(0);
            if (sdl != null) {  
                 // When a line matches, amounts are filled for the list and the visit scheme for
                 // the requested year comes from DeliverySchemeProcedures.
                 pdStandardDeliveryLine.fillAllAmounts(sdlList, sdl.getID());
                 hm= dsp.calculateVisitScheme(custID, dep.getID(), year, sdl, languageID);
            } else {
                 // Case when there is no match at StandardDelivery Scheme, we check the customer defaults
                 hm = calculateVisitScheme(year, customer, customer.getID(), dep.getID(), dp.getID());
            }
            // Stays empty unless the request asks for planned-for-past days, so the XML conversion
            // always receives a non-null map.
            Map<Long, Long> hmPlannedForPast = new HashMap<Long, Long>();
            if (showPlannedForPast)
                 hmPlannedForPast = pdPackingNote.getVisitedDays(dp.getID(), product.getID(), sizeDefinition.getID(), finishingMethod.getID());
             // Prepare success response xml
             response = ProcessCustomerServiceDays.convertResponseToXML(hm, year, hmPlannedForPast);
        } catch (ABSWebServiceException webEx) { 
            // The exception message is the error code reported in the response header, and its
            // additional text is reported alongside it.
            codeError = webEx.getMessage();
            codeAdittion = webEx.getAditionalErrorMessage();
            returnCode = "ERROR";
            // Rolls back the transaction opened for AbsTransactional, so nothing from a rejected
            // request is committed.
            Transaction.rollback();

        } catch (Exception ex) {  
            // Unexpected exceptions report the generic code Error, with the exception message
            // appended to the additional text.
            codeError = "Error";
            codeAdittion = " Error in processing " + ex.getMessage();
            returnCode = "ERROR";
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error !error : " + ex.getMessage());
            Transaction.rollback();
        } finally {
            try {
                // Runs after success, after the early return and on both error paths; a failure
                // while writing the log is only logged, so it cannot replace the returned
                // response.
                setWebServiceLogAndMessageResponse(header, codeError, codeAdittion, returnCode, null);
            }  catch (java.lang.Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex,"");
            }
        }    
        // The response is the empty string on every error path, and the outcome is then carried
        // only by the header message.
        return response;
    }   
    
    /**
     * Retrieves a HashMap with the visit status per day of the year.
     * 
     * The key is the week of Year (0..54), where 0 stands for the last week of the previous year
     * and 54 for the first week of the next year.
     * The value is a list with 7 positions, one status per ABS day number (position = day number - 1).
     */
    public Map<Integer, List<Integer>> calculateVisitScheme(int year, Customer customer, long customerID, long departmentID, long distributionPointID) {
     // A null customer yields null rather than an initialised map.
     if (customer == null)
        return null;
    // These locals are fixed for this method. With deliveryDay at -1 and r null, the scheme filter
    // below drops only inactive schemes. Department days are always enforced, the garment-day
    // filter never applies, and stop checking always runs.
    Route r = null;
    int deliveryDay = -1;
    boolean checkStops = true;
    // A per-call cache of non-business days by year, handed to
    // getDepartmentsNonBusinessDaysPerYear.
    Map<Integer, List<NonBusinessDay>> departmentNbDays = new HashMap<Integer, List<NonBusinessDay>>();
    boolean onlyDepartmentDays = true;
    boolean garmentVisitDaysOnly = false;
    boolean checkStopsWihtoutDistributionPoint = true;
    Map<Integer, List<Integer>> hm = new HashMap<Integer, List<Integer>>();
    // Every week key from 0 to 54 starts with seven zeros, so later lookups by week and day index
    // always find a list.
    for (int j = 0; j <= 54; j++) {
        List<Integer> days = new ArrayList<Integer>();
        for (int i = 1; i <= 7; i++) {
            days.add(Integer.valueOf(0));
        }
        hm.put(j, days);
    }

    // Mark the department non-business days (except those with close status 3) with status 3
    try {
        List<NonBusinessDay> nbdates = getDepartmentsNonBusinessDaysPerYear(departmentID, customerID, year, departmentNbDays);
        if (nbdates != null)
            for (Iterator<NonBusinessDay> it = nbdates.iterator(); it.hasNext();) {
                NonBusinessDay nbd = it.next();
                // Non-business days whose close status is 3 leave their day unchanged.
                if (nbd.getCloseStatus() == 3)
                    continue;
                Date date = nbd.getNonBusinessDay();
                int day = ABSUtil.getABSDayOfWeek(date);
                int week = ABSUtil.getWeekNumber(date);
                // A December date that falls in week 1 belongs to the next year's first week and
                // is filed under key 54.
                if (week == 1 && ABSUtil.getMonthNumber(date) == 12) {
                    week = 54;
                }
                //check if is the last day of the previous year
                int dYear = ABSUtil.getYearNumberOfWeek(date);
                // A date whose week is still counted in the previous year is filed under key 0;
                // this check runs after the 54 check and overrides it.
                if (dYear == year - 1) {
                    week = 0;
                }
                List<Integer> days = hm.get(week);
                // day - 1 is an int, so remove drops the entry at that position and not an equal
                // Integer value. The add then puts the new status back at the same position, which
                // keeps the list at seven entries, and every status change below uses the same
                // remove-then-add pattern.
                days.remove(day - 1);
                days.add(day - 1, Integer.valueOf(3));
                hm.put(week, days);
            }
    } catch (Exception e) {
        // A failure here is only logged, and the scheme is still computed without the non-business
        // days that were not yet marked.
        ExceptionHandlerServer.handleWithLogOnly(e, "");
    }

    // Fill the HashMap based on the CustomerDeliverySchemes
    ArrayList cdsList = (ArrayList) customer.getAllDeliverySchemes().clone();

    for (int j = 0; j < cdsList.size(); j++) {
        // The filter stops at the first element that is not a CustomerDeliveryScheme, and any
        // later elements are kept without filtering.
        if (!(cdsList.get(j) instanceof CustomerDeliveryScheme)) {
            break;
        }
        CustomerDeliveryScheme cds = (CustomerDeliveryScheme) cdsList.get(j);
        if ((!cds.isActive())
                || ((deliveryDay != -1) && (cds.getDay().getDayNumber() != deliveryDay))
                || ((r != null) && (r.getDeliveryScheme().getID() != cds.getID()))) {
            cdsList.remove(cds);
            // Stepping j back after a removal makes the next pass examine the element that shifted
            // into this index.
            j--;
        }
    }
    // Consecutive entries with the same scheme ID are merged into one per-week object that holds
    // all their days and routes.
    ArrayList deliverySchemes = transformCollection(cdsList);
    if (deliverySchemes != null && deliverySchemes.size() > 0) {

        CustomerDeliverySchemePerWeek cdsw = null;    // CustomerDeliveryScheme per Week of Year
        DeliveryScheme ds = null;
        ArrayList deliveryweeks = null;
        ArrayList depDays = null;

        // Department delivery days decide which scheme days count. If departmentID is not positive
        // or the load fails, depDays stays null, and because onlyDepartmentDays is true, every
        // scheme day is then skipped.
        if (onlyDepartmentDays && departmentID > 0) {
            try {
                depDays = pdDepartment.loadDeliveryDays(departmentID);
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
        }

        for (Iterator it = deliverySchemes.iterator(); it.hasNext();) {
            cdsw = (CustomerDeliverySchemePerWeek) it.next();
            ds = cdsw;
            deliveryweeks = null;

            try {
                // Gets the weeks of the year on which this scheme delivers, derived from its
                // frequency and week offset.
                deliveryweeks = DeliverySchemeProceduresUtil.getDeliveryWeeksForYear(AppServer.getInstance(), year,
                        ds.getFrequency(),
                        ds.getOffsetWeek());
                // Add the week spanning to the previous year (0) or to the next year (54) when it belongs to the scheme
                int size = deliveryweeks.size();
                //If first week of the year
                if (((Integer)deliveryweeks.get(0)) - ds.getFrequency() == 0) {
                    if ((ABSUtil.getMonthNumberOfWeek(ABSUtil.getDateFromYearMonthDay(year, 0, 1)) == 12) || (ABSUtil.getMonthNumberOfWeek(ABSUtil.getDateFromYearMonthDay(year, 0, 1)) == 1)) {
                        deliveryweeks.add(Integer.valueOf(0));
                    }
                }
                //If last week of the year
                if (((Integer)deliveryweeks.get(size-1)) + ds.getFrequency() == ABSUtil.getWeeksInYear(year)+1) {
                    if ((ABSUtil.getMonthNumber(ABSUtil.getDateFromYearWeekDay(year+1, 1, 1)) ==  12) || (ABSUtil.getMonthNumber(ABSUtil.getDateFromYearWeekDay(year+1, 1, 1)) ==  1)) {
                        deliveryweeks.add(Integer.valueOf(54));
                    }
                }
            } catch (Exception e) {
                // An empty week list makes get(0) throw; the stack trace is printed and the
                // still-empty list contributes no weeks.
                e.printStackTrace();
            }
            // skip schemes without weeks or days
            if (deliveryweeks == null || cdsw.getAllDays() == null) {
                continue;
            }
            ArrayList deliveryDays = cdsw.getAllDays();

            for (Iterator it2 = deliveryDays.iterator(); it2.hasNext();) {

                Day day = (Day) it2.next();
                boolean dayFound = false;
                // A scheme day counts only if a department delivery day has the same ID, and the
                // search stops at the first match.
                if (onlyDepartmentDays && depDays != null && depDays.size() > 0) {
                    for (Iterator itDepDays = depDays.iterator(); !dayFound && itDepDays.hasNext();) {
                        Day depDay = (Day) itDepDays.next();
                        dayFound = depDay.getID() == day.getID();
                    }
                }
                if (onlyDepartmentDays && !dayFound) {
                    continue;
                }

                dayFound = false;
                // The same kind of ID filter against the customer's garment delivery days, applied
                // only when garmentVisitDaysOnly is set.
                if (garmentVisitDaysOnly && customer.getGarmentDeliveryDays() != null) {
                    for (Iterator itGarmDays = customer.getGarmentDeliveryDays().iterator(); !dayFound && itGarmDays.hasNext();) {
                        DeliveryDay garmDay = (DeliveryDay) itGarmDays.next();
                        dayFound = garmDay.getID() == day.getID();
                    }
                }
                if (garmentVisitDaysOnly && !dayFound) {
                    continue;
                }

                for (Iterator it3 = deliveryweeks.iterator(); it3.hasNext();) {

                    int week = ((Integer) it3.next()).intValue();
                    // The calendar starts at the current time and only day of week, week of year
                    // and year are set, so the date is that weekday in the chosen week under the
                    // calendar's default week rules.
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.DAY_OF_WEEK, ABSUtil.fromABSToJavaDayOfWeek(day.getDayNumber()));

                    // Key 54 resolves to week 1 of the next year and key 0 to the last week of the
                    // previous year, which matches how the non-business days were keyed.
                    if (week == 54) {
                        cal.set(Calendar.WEEK_OF_YEAR, 1);
                        cal.set(Calendar.YEAR, year + 1);
                    } else if (week == 0) {
                        cal.set(Calendar.WEEK_OF_YEAR, ABSUtil.getWeeksInYear(year - 1));
                        cal.set(Calendar.YEAR, year - 1);
                    } else {
                        cal.set(Calendar.WEEK_OF_YEAR, week);
                        cal.set(Calendar.YEAR, year);
                    }

                    Date date = new Date(cal.getTime().getTime());
                    // the customer must be inside the date range [active,inactive]

                    if (ABSUtil.compareSQLDates(customer.getDateActive(), date) <= 0
                            && ABSUtil.compareSQLDates(customer.getDateInactive(), date) >= 0) {

                        // The order of the two checks matters. A day at 3 first becomes 2, and the
                        // second check then sees 2 and leaves it. A day at 0 becomes 1, and a day
                        // already at 1 stays 1, so a non-business delivery day ends at 2 and an
                        // ordinary delivery day at 1.
                        if (hm.get(week) != null) {
                            if (hm.get(week).get(day.getDayNumber() - 1) == 3) {
                                List<Integer> days = hm.get(week);
                                days.remove(day.getDayNumber() - 1);
                                days.add(day.getDayNumber() - 1, Integer.valueOf(2));
                                hm.put(week, days);
                            }
                        }
                        if (hm.get(week) != null) {
                            if (hm.get(week).get(day.getDayNumber() - 1) == 0) {
                                List<Integer> days = hm.get(week);
                                days.remove(day.getDayNumber() - 1);
                                days.add(day.getDayNumber() - 1, Integer.valueOf(1));
                                hm.put(week, days);
                            }
                        }
                    }
                }
            }
        }
    }
    // ************************************************************
    // Now that all the statuses are calculated, check the stops
    // for this customer and distribution point
    // ************************************************************
    if (checkStops || checkStopsWihtoutDistributionPoint) {
        // 2-dim array for status of days of year corresponding to statuses of stops
        HashMap<Integer, ArrayList<Integer>> weeksFromStops = new HashMap<Integer, ArrayList<Integer>>();
        // initialize the hashMap
        for (int j = 0; j <= 54; j++) {
            // A second grid with the same 0..54 keys collects statuses from stops only; it is
            // merged into hm after all stops are read.
            ArrayList<Integer> days = new ArrayList<Integer>();
            for (int i = 1; i <= 7; i++) {
                days.add(Integer.valueOf(0));
            }
            weeksFromStops.put(j, days);
        }

        try {
            // Stops are processed in the order this call returns them, which matters because of
            // the per-week flags and the previous-stop state below.
            ArrayList stops = pdStop.getStatusFromStopsForDateField(distributionPointID, customerID, year, checkStopsWihtoutDistributionPoint, -1L);
            Stop stop = null;
            // days of the current week whose status was already set by a moved or irregular stop
            ArrayList<Boolean> changedColors = new ArrayList<Boolean>(7);
            for (int i = 0; i < 7; i++) {
                changedColors.add(Boolean.valueOf(false));
            }
            // prevWeek, prevDrivingDate and prevStopStatus carry state from one stop to the next.
            int prevWeek = -1;
            Date prevDrivingDate = null;
            int prevStopStatus = -1;
            for (java.util.Iterator it1 = stops.iterator(); it1.hasNext();) {
                stop = (Stop) it1.next();
                int stopStatus = stop.getStatus();
                Date drivingDate = stop.getRouteControl().getDrivingDate();
                Date originalDate = stop.getRouteControl().getOriginalDrivingDate();
                boolean notRegularStop = stop.getRouteStop() == null;
                int day = ABSUtil.getABSDayOfWeek(drivingDate);

                int week = stopWeekKey(drivingDate, year);
                // Reset the week information when a new week starts
                if (week != prevWeek) {
                    // changedColors protects only within a run of consecutive stops that share a
                    // week key; a stop from another week clears all seven flags.
                    for (int i = 0; i < 7; i++) {
                        changedColors.set(i, false);
                    }
                    prevWeek = week; // reset the week
                }

                int day1 = ABSUtil.getABSDayOfWeek(originalDate);
                int week1 = stopWeekKey(originalDate, year);

                // Stops with status 1 or 2 go to the final else branch; all other stops are split
                // by regular versus irregular, status 3, and whether the stop was moved.
                if (stopStatus != 2 && stopStatus != 1) {
                    if (stopStatus != 3 && !notRegularStop) {
                        // For a moved regular stop, the original day in the original week gets 1
                        // unless changedColors is set for that weekday. The day it moved to gets 2
                        // and is flagged, so later stops in this week cannot lower it to 1.
                        if (drivingDate.compareTo(originalDate) != 0) {
                            // set 1 on the original day if not already changed
                            ArrayList<Integer> days = weeksFromStops.get(week1);
                            if (!changedColors.get(day1 - 1)) {
                                days.remove(day1 - 1);
                                days.add(day1 - 1, Integer.valueOf(1));
                            }
                            weeksFromStops.put(week1, days);
                            // set 2 on the day the stop was moved to
                            days = weeksFromStops.get(week);
                            days.remove(day - 1);
                            days.add(day - 1, Integer.valueOf(2));
                            changedColors.set(day - 1, true);
                            weeksFromStops.put(week, days);
                        }
                        else if (drivingDate.compareTo(originalDate) == 0 && (checkStopsWihtoutDistributionPoint && stopStatus == 0)) {
                            ArrayList<Integer> days = weeksFromStops.get(week);
                            if (!changedColors.get(day - 1)) {
                                days.remove(day - 1);
                                days.add(day - 1, Integer.valueOf(2));
                            }
                            weeksFromStops.put(week, days);
                        }
                    } else {
                        // Irregular stops, meaning those without a route stop, and stops with
                        // status 3 always mark their day 2 and set the flag.
                        ArrayList<Integer> days = weeksFromStops.get(week);
                        days.remove(day - 1);
                        days.add(day - 1, Integer.valueOf(2));
                        changedColors.set(day - 1, true);
                        weeksFromStops.put(week, days);
                    }

                } else {
                    // A status 1 or 2 stop marks its day 1 unless flagged. It is skipped when it
                    // directly follows a status 0 stop on the same driving date, so the mark from
                    // that earlier stop stays.
                    if (prevDrivingDate == null || drivingDate.compareTo(prevDrivingDate) != 0 || prevStopStatus != 0) {
                        ArrayList<Integer> days = weeksFromStops.get(week);
                        if (!changedColors.get(day - 1)) {
                            days.remove(day - 1);
                            days.add(day - 1, Integer.valueOf(1));
                        }
                        weeksFromStops.put(week, days);
                    }
                }

                // Remembered after every stop, whichever branch ran.
                prevDrivingDate = drivingDate;
                prevStopStatus = stopStatus;
            }
            List<Integer> days = null, daysFromStops = null;
            // Merging covers keys 0..54. Key 0 holds stops in the last week of the previous
            // year.
            for (int j = 0; j <= 54; j++) {
                // Merge example: a scheme day at 1 with a stop 1 becomes 0, a scheme day at 3 with
                // a stop 2 becomes 4, and a stop value of 0 leaves the scheme status unchanged.
                days = hm.get(j);
                daysFromStops = weeksFromStops.get(j);
                for (int i = 0; i < 7; i++) {
                    // status 1 from the stops clears a day with status 1
                    if (daysFromStops.get(i) == 1 && days.get(i) == 1) {
                        days.remove(i);
                        days.add(i, Integer.valueOf(0));
                        hm.put(j, days);
                    }
                    // status 2 from the stops sets the day to 4, whatever was the previous status
                    if (daysFromStops.get(i) == 2) {
                        days.remove(i);
                        days.add(i, Integer.valueOf(4));
                        hm.put(j, days);
                    }
                }
            }
        } catch (Exception e) {
            // A failure during stop processing is handled, and hm is returned with whatever merge
            // steps had completed.
            ExceptionHandler.handle(e);
        }
    }
    // All keys 0..54 are present, each with seven statuses from the set 0 to 4 described above.
    return hm;
}

    /**
     * Key of the week of a stop's date in the week maps of calculateVisitScheme: a late-December
     * date in week 1 goes under 54, a date whose week belongs to the previous year under 0.
     */
    private static int stopWeekKey(Date date, int year) {
        // Uses the same keying as the non-business-day loop; the year check runs last, so a date
        // whose week belongs to year - 1 always maps to 0.
        int week = ABSUtil.getWeekNumber(date);
        if (week == 1 && ABSUtil.getMonthNumber(date) == 12) {
            week = 54;
        }
        if (ABSUtil.getYearNumberOfWeek(date) == year - 1) {
            week = 0;
        }
        return week;
    }

    /**
     * Returns the department's non-business days for a year, checking the cache map first and
     * storing whatever it returns, so each year is queried at most once per map. Non-positive IDs
     * or year, or a failed query, give an empty list, and that empty list is cached as well.
     */
    private List<NonBusinessDay> getDepartmentsNonBusinessDaysPerYear(long departmentID, long customerID, int year, Map<Integer, List<NonBusinessDay>> departmentNbDays) {
        List<NonBusinessDay> days = departmentNbDays.get(year); //search if queried before 
        if (days == null && customerID > 0 && departmentID > 0 && year > 0) {
            try {
                days = pdNonBusinessDay.getDepartmentCollection(customerID, departmentID, year);
            } catch (Exception ex) {
                ex.printStackTrace();
                days = null;
            }
        }        
        if (days == null) {
            days = new ArrayList<NonBusinessDay>();
        }
        departmentNbDays.put(year, days);
        
        return days;
    }
    
        /**
         * Groups runs of CustomerDeliveryScheme entries by ID into CustomerDeliverySchemePerWeek
         * objects, one per run, each collecting the day and routes of every entry. Entries with
         * the same ID must be adjacent, or a second object with that ID is created. Null input
         * gives null.
         */
        private static ArrayList transformCollection(ArrayList data) {

        if (data == null) {
            return null;
        }
        ArrayList newData = new ArrayList();

        Iterator it = data.iterator();
        CustomerDeliverySchemePerWeek cdsw = null;

        // Starting from -1 makes the first entry open a new group.
        long prev_id = -1;

        while (it.hasNext()) {
            try {

                CustomerDeliveryScheme cds = (CustomerDeliveryScheme) it.next();

                if (cds.getID() != prev_id) {
                    // A finished group is stored only when the next ID starts; the last group is
                    // added after the loop.
                    if (cdsw != null) {
                        newData.add(cdsw);
                    }
                    prev_id = cds.getID();
                    cdsw = new CustomerDeliverySchemePerWeek();

                    // fill its attributes: code, desc, frequency, offset
                    cdsw.setID(cds.getID());
                    cdsw.setCode(cds.getCode());
                    cdsw.setAllDescriptions(cds.getAllDescriptions());
                    cdsw.setFrequency(cds.getFrequency());
                    cdsw.setOffsetWeek(cds.getOffsetWeek());
                }
                cdsw.addDay(cds.getDay());
                // Also add all routes for the specific CDS
                cdsw.addRoutes(cds.getAllRoutes());
            } catch (ClassCastException e) {
                // If any element is not a CustomerDeliveryScheme, the input list is returned as it
                // is and the groups built so far are discarded.
                return data;
            }
        }
        if (cdsw != null) {
            newData.add(cdsw);
        }
        return newData;
    }


}
