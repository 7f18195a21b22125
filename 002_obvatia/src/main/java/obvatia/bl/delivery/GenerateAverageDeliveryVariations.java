/*
 * Creates delivery variations for one delivery date from stored delivery averages, scaling each
 * average by a percentage, and reports progress as a fixed-width text table through a progress
 * listener. After Spring builds an instance, initialize loads messages and a plant setting that
 * decides whether a temporary delivery stop marks a new variation as processed. The generate
 * method fetches the averages within the given ranges, builds one variation per average and tries
 * to insert it. When the insert hits the unique constraint, the new amount is added to the
 * existing record instead. Created and updated variations are counted and their totals printed at
 * the end.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.customer.IPDTemporaryDeliveryStop;
import obvatia.dal.delivery.IPDDeliveryAverage;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class GenerateAverageDeliveryVariations implements MethodObject
{
    private ABSResourceBundle res;
    /**
     * Captured when the instance is created; the prototype scope gives each lookup of this bean
     * its own instance and so its own session reference.
     */
    private Session session = AppServer.getCurrentSession();
    /**
     * Set at the start of each generate call and read by showMessage; before the first call
     * showMessage has nowhere to write.
     */
    private ProxyCallbackProgressListener proxyPL;

    private static final String NEWLINE = "\r\n";
    private static final String SPACE = " ";

    private IPDDeliveryVariations pdDeliveryVariations;

    private IPDDeliveryAverage pdDeliveryAverage;

    private IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;

    /**
     * Read once in initialize; only the value 2 changes behaviour, by letting
     * shouldSetDVToProcessed check temporary delivery stops. A read failure leaves it at 0.
     */
    private int ssAlwaysConsiderDelStopCPL;

    @PostConstruct
    private void initialize()
    {
        // Runs once after Spring creates the instance, so the bundle and the setting are ready
        // before any generate call.
        res = ABSResourceBundle.getBundle("GenerateAverageDeliveryVariations_Res", session.getLocale());
        try
        {
            ssAlwaysConsiderDelStopCPL = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
                    "ALWAYSCONSIDERDELSTOPCPL");
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            ssAlwaysConsiderDelStopCPL = 0;
        }
    }

    /**
     * Generate a list of delivery variations based on the delivery averages
     * @param  proxyPL                      Progress listener used to display runtime messages
     * @param  deliveryDate                 The delivery date
     * @param  minCustomerNo                The start customer number
     * @param  maxCustomerNo                The end customer number
     * @param  minDepartmentNo              The start department number
     * @param  maxDepartmentNo              The end department number
     * @param  minDistributionPointNo       The start delivery point number
     * @param  maxDistributionPointNo       The end delivery point number
     * @param  minActivityCode              The start activity code
     * @param  maxActivityCode              The end activity code
     * @param  minProductGroupCode          The start product group code
     * @param  maxProductGroupCode          The end product group code
     * @param  minProductCode               The start product code
     * @param  maxProductCode               The end product code
     * @param  garments                     TRUE when garments should be considered, FALSE otherwise
     * @param  nonGarments                  TRUE when non-garments should be considered, FALSE otherwise
     * @param  sales                        TRUE when sales products should be considered, FALSE otherwise
     * @param  reasonCode                   The reason code
     * @param  multiply                     A percentage factor applied to the average before rounding to calculate the amount (e.g. when 10% extra linen is ordered by a customer, the factor should be set to 110 (= 100 + 10))
     * @param  reference                    A free reference
     * @param  fixedQuantity                TRUE when the calculated quantity should be flagged as a fixed quantity, FALSE otherwise
     * @throws Exception                    When an unexpected error occurred
     */
    public void generateAverageDeliveryVariations(ProxyCallbackProgressListener proxyPL, Date deliveryDate,
            long minCustomerNo, long maxCustomerNo, long minDepartmentNo, long maxDepartmentNo,
            long minDistributionPointNo, long maxDistributionPointNo, String minActivityCode, String maxActivityCode,
            String minProductGroupCode ,String maxProductGroupCode, String minProductCode, String maxProductCode,
            boolean garments, boolean nonGarments, boolean sales, ReasonCode reasonCode,
            int multiply, String reference, boolean fixedQuantity)
            throws Exception
    {
        // Stored in a field so that showMessage can reach it; a null listener silently drops every
        // message of the run.
        this.proxyPL = proxyPL;
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
        showMessage(res.getString("titleGenerateAverageDeliveryVariations"));
        // Without an explicit locale the month abbreviation follows the JVM default locale, not
        // the session language.
        showMessage(res.getString("msgDeliveryDate")+ ":" + SPACE + dateFormat.format(deliveryDate));
        if (reasonCode != null)
        {
            showMessage(res.getString("msgReasonCode") + ":" + SPACE + reasonCode.getCode() + SPACE + reasonCode.getDescription(session.getCurrentLanguage()).getDescription());
        }
        // An empty reference is treated like a null one, both here and when it is stored on each
        // variation.
        if (reference != null && !reference.equals(""))
        {
            showMessage(res.getString("msgReference") + ":" + SPACE + reference);
        }
        showMessage(NEWLINE);

        //Merchandize types: 2 = garment, 1 = non-garment, 3 = sales
        ArrayList allowedTypesOfMerchandize = new ArrayList();
        // Only the ticked merchandise types go into the list passed to the query; with all three
        // flags false the list is empty.
        if (garments) allowedTypesOfMerchandize.add(Integer.valueOf(2));
        if (nonGarments) allowedTypesOfMerchandize.add(Integer.valueOf(1));
        if (sales) allowedTypesOfMerchandize.add(Integer.valueOf(3));

        try
        {
            //Get all required average deliveries
            ArrayList deliveryAverages = pdDeliveryAverage.getDeliveryAveragesForGenerateAverageDeliveryVariations(deliveryDate, minCustomerNo, maxCustomerNo, minDepartmentNo, maxDepartmentNo,
                                                                                      minDistributionPointNo, maxDistributionPointNo, minActivityCode, maxActivityCode, minProductGroupCode,
                                                                                      maxProductGroupCode, minProductCode, maxProductCode, allowedTypesOfMerchandize);

            // A null or empty result skips straight to the no-variations message in the else
            // branch.
            if (deliveryAverages != null && deliveryAverages.size() > 0)
            {
                long totalDeliveryVariationsCreated = 0;
                long totalDeliveryVariationsUpdated = 0;

                //Header
                String msg = ABSUtil.rightPad(res.getString("msgCustomerNumber1"),12, ' ') +
                             ABSUtil.rightPad(res.getString("msgCustomerName"),25           , ' ') +
                             ABSUtil.rightPad(res.getString("msgDepartment"),15             , ' ') +
                             ABSUtil.rightPad(res.getString("msgDistributionPoint1"),15     , ' ') +
                             ABSUtil.rightPad(res.getString("msgProductCode1"),12           , ' ') +
                             ABSUtil.rightPad(res.getString("msgProductDescription"),25     , ' ') +
                             ABSUtil.rightPad(res.getString("msgSizeCode1"),12              , ' ') +
                             ABSUtil.rightPad(res.getString("msgFinishingMethodCode1"),12   , ' ') +
                             ABSUtil.rightPad(res.getString("msgQuantity"),8                , ' ');

                // Column widths are 12, 25, 15, 15, 12, 25, 12, 12 and 8 characters, 136 in total;
                // the second header line completes two-word captions in the same columns, and the
                // divider is 160 dashes wide.
                showMessage(msg);
                msg = ABSUtil.rightPad(res.getString("msgCustomerNumber2"),12, ' ') +
                      ABSUtil.rightPad("",25                              , ' ') +
                      ABSUtil.rightPad("",15                              , ' ') +
                      ABSUtil.rightPad(res.getString("msgDistributionPoint2"),15, ' ') +
                      ABSUtil.rightPad(res.getString("msgProductCode2"),12      , ' ') +
                      ABSUtil.rightPad("",25                                    , ' ') +
                      ABSUtil.rightPad(res.getString("msgSizeCode2"),12              , ' ') +
                      ABSUtil.rightPad(res.getString("msgFinishingMethodCode2"),12   , ' ') +
                      ABSUtil.rightPad("",8                                     , ' ');

                showMessage(msg);
                showMessage(ABSUtil.rightPad("", 160, '-'));

                Iterator it = deliveryAverages.iterator();
                while (it.hasNext())
                {
                    DeliveryAverage da = (DeliveryAverage)it.next();
                    String line = "";

                    //Make a new delivery variation for every record
                    DeliveryVariations dv = new DeliveryVariations();

                    // The variation gets new objects carrying only the IDs of the average's
                    // distribution point, product, size and finishing method; the later lookups in
                    // this method read only those IDs.
                    dv.setDistributionPoint(new DistributionPoint(da.getProductListPerDistribPoint().getDistributionPoint().getID()));
                    dv.setProduct(new Product(da.getProductListPerDistribPoint().getProduct().getID()));
                    dv.setSizeDefinition(new SizeDefinition(da.getProductListPerDistribPoint().getSizeDefinition().getID()));
                    dv.setFinishingMethod(new FinishingMethod(da.getProductListPerDistribPoint().getFinishingMethod().getID()));
                    dv.setDeliveryDate(deliveryDate);
                    dv.setOrigin(3);

                    //Calculate the useful amount
                    float average = da.getAverage();
                    // Math.round on a float: with average 7.4 and multiply 110 the value is 814.0
                    // / 100 = 8.14, giving 8, and with average 4.5 and multiply 100 it is 4.5,
                    // which rounds up to 5. A multiply of 0 gives 0.
                    int amount = Math.round( average * multiply / 100);

                    dv.setAmount(amount);
                    dv.setFixedAmount(fixedQuantity);
                    dv.setReference((reference != null && !reference.equals("")) ? reference : null);

                    //Check if the delivery variation should be set to processed
                    dv.setProcessed(shouldSetDVToProcessed(dv));

                    dv.setPackingNote(null);
                    dv.setCauseNote(null);

                    if (reasonCode != null)
                    {
                        dv.setReasonCode(new ReasonCode(reasonCode.getID()));
                        // Only inventory triggers 1, 2 and 3 set the rent quantity update and
                        // repeat the reason code as adjustment reason; any other trigger, or no
                        // reason code at all, clears both.
                        if (reasonCode.getInventoryTrigger() == 1 ||
                            reasonCode.getInventoryTrigger() == 2 ||
                            reasonCode.getInventoryTrigger() == 3)
                        {
                            dv.setUpdateRentQty(true);
                            dv.setAdjustmentReason(new ReasonCode(reasonCode.getID()));
                        }
                        else
                        {
                            dv.setUpdateRentQty(false);
                            dv.setAdjustmentReason(null);
                        }
                    }
                    else
                    {
                        dv.setReasonCode(null);
                        dv.setUpdateRentQty(false);
                        dv.setAdjustmentReason(null);
                    }

                    dv.setSoilCountSubType(0);
                    dv.setPlantDepartment(null);

                    // Queried before create, so the new variation is not yet stored when the
                    // outstanding total for the same point, product, size, finishing method and
                    // date is read; the total only feeds the printed quantity.
                    int outstandingAmount = pdDeliveryVariations.getAllOutstandingDeliveryVariationsForDeliveryDate(dv.getDistributionPoint().getID(), dv.getProduct().getID(),
                                                                                      dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(), dv.getDeliveryDate());

                    //Save the delivery variation. If a compatible delivery variation allready exists, the amounts are added.
                    if (!dv.isProcessed())
                    {
                        // Counted as created before the insert is attempted; the duplicate branch
                        // below takes the count back when the insert turns into an update.
                        totalDeliveryVariationsCreated += 1;
                    }

                    try
                    {
                        // A clash with an existing row on the unique index raises
                        // UniqueConstrainedException, which the catch below handles by merging
                        // amounts.
                        pdDeliveryVariations.create(dv, false);
                    }
                    catch (UniqueConstrainedException ex)
                    {
                        //Get the existing record and add the amounts of the new and existing record
                        DeliveryVariations delVarTemp = pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(dv.getDistributionPoint().getID(), dv.getProduct().getID(),
                                                                                                                dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID(),
                                                                                                                dv.getPackingNote() != null ? dv.getPackingNote().getID() : -1,
                                                                                                                dv.isProcessed() ? true : false, dv.getDeliveryDate(),
                                                                                                                dv.getOrigin(), dv.getCauseNote() != null ? dv.getCauseNote().getID() : -1,
                                                                                                                dv.isUpdateRentQty() ? true : false, dv.getSoilCountSubType(), dv.getReference(),
                                                                                                                dv.getWebOrderLine() == null ? -1 : dv.getWebOrderLine().getID(), dv.getID(),
                                                                                                                dv.getReasonCode() != null ? dv.getReasonCode().getID() : -1,
                                                                                                                dv.getAdjustmentReason() != null ? dv.getAdjustmentReason().getID() : -1);
                        // The lookup passes every field of the new variation, using -1 for each
                        // absent packing note, cause note, web order line, reason code and
                        // adjustment reason. Finding nothing rethrows the constraint error, which
                        // the outer catch reports and which ends the whole run.
                        if (delVarTemp == null)
                        {
                            throw ex; //Should never happen
                        }

                        //Calculate the amount of the delivery variation
                        outstandingAmount -= delVarTemp.getAmount();
                        // The amounts are summed and stored on the existing record, and its amount
                        // is removed from the outstanding total. With outstanding 5, an existing
                        // amount of 5 and a new amount of 8, outstanding becomes 0 and amount 13,
                        // so the quantity column shows 13, not 18.
                        amount = delVarTemp.getAmount() + dv.getAmount();

                        //Write changes to the database
                        delVarTemp.setAmount(amount);
                        pdDeliveryVariations.storeInfo(delVarTemp);

                        if (!delVarTemp.isProcessed())
                        {
                            // Turns the count taken above into an update; the lookup was given
                            // dv's processed flag, and the increment above only happened for an
                            // unprocessed dv.
                            totalDeliveryVariationsCreated -= 1;
                            totalDeliveryVariationsUpdated += 1;
                        }
                    }

                    // A processed variation is still listed when other variations are outstanding
                    // for the same keys.
                    if (outstandingAmount > 0 || !dv.isProcessed())
                    {
                        //Show message line
                        String productDesc = da.getProductListPerDistribPoint().getProduct().getDescription(session.getCurrentLanguage()).getDescription();
                        // Descriptions and names are cut to 24 characters so the 25-wide columns
                        // always keep at least one separating space.
                        if (productDesc.length() > 24)
                        {
                            productDesc = productDesc.substring(0,24);
                        }
                        String customerName = da.getProductListPerDistribPoint().getDistributionPoint().getDepartment().getCustomer().getName();
                        if (customerName.length() > 24)
                        {
                            customerName = customerName.substring(0,24);
                        }

                        // The quantity column shows the stored amount plus whatever else is
                        // outstanding, not just the amount derived from the average.
                        line = ABSUtil.rightPad(String.valueOf(da.getProductListPerDistribPoint().getDistributionPoint().getDepartment().getCustomer().getNumber()), 12, ' ') +
                               ABSUtil.rightPad(customerName, 25,' ') +
                               ABSUtil.rightPad(String.valueOf(da.getProductListPerDistribPoint().getDistributionPoint().getDepartment().getNumber()), 15, ' ') +
                               ABSUtil.rightPad(String.valueOf(da.getProductListPerDistribPoint().getDistributionPoint().getDistributionPointNumber()),15, ' ') +
                               ABSUtil.rightPad(da.getProductListPerDistribPoint().getProduct().getCode(),12, ' ') +
                               ABSUtil.rightPad(productDesc,25, ' ') +
                               ABSUtil.rightPad(da.getProductListPerDistribPoint().getSizeDefinition().getCode(),12, ' ') +
                               ABSUtil.rightPad(da.getProductListPerDistribPoint().getFinishingMethod().getCode(),12, ' ') +
                               ABSUtil.rightPad(String.valueOf(amount + outstandingAmount),8, ' ');

                        showMessage(line);
                    }
                }

                // Totals and the closing divider appear only when at least one unprocessed
                // variation was created or merged; a run that produced only processed variations
                // prints neither.
                if (totalDeliveryVariationsCreated > 0 || totalDeliveryVariationsUpdated > 0)
                {
                    showMessage(ABSUtil.rightPad("", 160, '-'));
                    showMessage(NEWLINE);

                    if (totalDeliveryVariationsCreated > 0)
                    {
                        showMessage(res.getString("msgTotalDeliveryVariationsCreated1") + SPACE + totalDeliveryVariationsCreated + SPACE + res.getString("msgTotalDeliveryVariationsCreated2"));
                    }
                    if (totalDeliveryVariationsUpdated > 0)
                    {
                        showMessage(res.getString("msgTotalDeliveryVariationsCreated1") + SPACE + totalDeliveryVariationsUpdated + SPACE + res.getString("msgTotalDeliveryVariationsUpdated2"));
                    }
                }
            }
            else
            {
                showMessage(res.getString("msgNoDeliveryVariationsCreated"));
            }
        }
        catch (Exception e)
        {
            // Any failure, including the rethrown constraint error, stops the loop, so averages
            // after the failing one get no variation from this call; the message reaches the
            // listener before the handler receives the exception.
            showMessage("Error: "+e.getMessage());
            ExceptionHandlerServer.handle(e);
        }
    }


    /**
     * Returns true only when the plant setting is 2 and the data-access layer reports a temporary
     * delivery stop for this product, size, finishing method, distribution point and date. Any
     * other setting value returns false without a query.
     */
    private boolean shouldSetDVToProcessed(DeliveryVariations dv) throws ServerArchipelException
    {
        //Setting value 2: always consider temporary delivery stops for the complete product
        if (ssAlwaysConsiderDelStopCPL == 2)
        {
            if (pdTemporaryDeliveryStop.hasTemporaryDeliveryStop(dv.getProduct().getID(),
                                                           dv.getSizeDefinition().getID(),
                                                           dv.getFinishingMethod().getID(),
                                                           dv.getDistributionPoint().getID(),
                                                           dv.getDeliveryDate()))
                return true;
        }
        return false;
    }

    private void showMessage(String message)
    {
        // Messages are dropped when no listener was given to the current generate call.
        if (proxyPL != null)
            proxyPL.setMessage(message);
    }
}
