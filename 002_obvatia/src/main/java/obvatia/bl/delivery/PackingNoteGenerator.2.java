package obvatia.bl.delivery;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import javax.annotation.PostConstruct;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup a fresh instance, so the session captured below and the
 * settings read in initialize belong to the caller that asked for it.
 */
@Service
@Scope(value = "prototype")
public class PackingNoteGenerator implements MethodObject {
    protected Logger logger = Logger.getLogger(getClass());
    /**
     * Resolved when the field is initialised, before initialize runs; every plant and language
     * lookup uses this session.
     */
    private Session session = AppServer.getCurrentSession();
    ABSResourceBundle res;

    // variables regarding settings
    private boolean settlementActive;
    private boolean rentalqtyadjsplitup = false;
    private boolean createRouteControl;
    private boolean delVarForBundleRounding;
    private boolean createPnlLinePerDelScheme;
    private int fillDeliveredAmount;
    private int srcNoDelivery;
    private int settingForcePickingFromStock;
    private int settingALWAYSCONSIDERDELSTOPCPL;
    private int settingProductTransportArticles;
    private boolean allowDuplicteCPL;
    private int ssDeliveryVarReason;
    private int bundleRoundMethod;
    private int deliverSoilAbuseQuantity;
    private int settingAlwaysDeliverManualDV;
    private boolean isAllowDelvarWithoutRQA;
    private boolean isAllowDNLinesWithoutRQA;

    // variables regarding modules
    private boolean hasOrderBasedSortingModule;
    private boolean hasUniqueBundles;
    private boolean hasFillPercentage;
    private boolean hasLoadOptimiser;
    private boolean hasLINENDELIVERYSTABILIZER;
    private boolean hasAutoReplDiff;
    private boolean hasROUTEOPTTCS;
    private boolean hasPackers;
    private boolean hasInternalcalc;
    private boolean hasORS;
    private boolean hasBM2Excess;
    private boolean hasFixedDeliveryAdjustCirc;
    private boolean hasBagTags;
    private boolean hasRelatedLoanBilling;
    private boolean hasExtraBags;
    private boolean hasScrutinyModule;
    private boolean hasCustomerPackingNote;
    private boolean isCustomerLLG;
    private boolean isCustomerANG;

    private boolean hasPhaseInOutPlpcModule;
    private boolean isCustomerSHL;

    private boolean isRouteObligated;

    /**
     * Reads every plant setting and module flag once after construction, so later work uses values
     * fixed at creation time.
     */
    @PostConstruct
    public void initialize() {
        // Forces DEBUG for this class's logger whatever the global log configuration says.
        logger.setLevel(Level.DEBUG);

        // Every read up to the customer-code block sits in one try, so one failing setting skips
        // all later ones in it; those fields keep their defaults (false or 0, rentalqtyadjsplitup
        // false).
        try {
            res = ABSResourceBundle.getBundle("ServerMessages_Res", ABSUtil.getLocale(this.session
                    .getCurrentLanguage().getCode()));

            settlementActive = AppServer.getInstance().getBooleanSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "SETTLEMENTACTIVE");
            int settingroutecontrolcreation = AppServer.getInstance().getIntSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "ROUTECONTROLCREATION");
            // Only setting values 2 and 4 turn route control creation on; any other value, 0
            // included, leaves it off.
            createRouteControl = settingroutecontrolcreation == 2 || settingroutecontrolcreation == 4;
            int settingrentalQtyAdjSplit = AppServer.getInstance().getIntSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "DELIVERYVARIATIONSPLIT");
            // Only the value 1 enables the split; every other value means no split.
            rentalqtyadjsplitup = (settingrentalQtyAdjSplit == 1);
            delVarForBundleRounding = AppServer.getInstance().getBooleanSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "DELVARFORBUNDLEROUNDING");
            settingForcePickingFromStock = AppServer.getInstance().getIntSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "FORCEPICKINGFROMSTOCK");
            // Module flags are looked up by plant code, while settings are looked up by the plant
            // object.
            hasOrderBasedSortingModule = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(), "ORDERBASEDSORTING");
            hasUniqueBundles = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(), "UNIQUEBUNDLES");
            hasFillPercentage = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(), "FILLPERCENTAGE");
            hasLoadOptimiser = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(), "LOADOPTIMIZER");
            hasLINENDELIVERYSTABILIZER = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(), "LINENDELIVERYSTABILIZER");
            createPnlLinePerDelScheme = AppServer.getInstance().getBooleanSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "CREATEPNLINEPERDELSCHEME");
            fillDeliveredAmount = AppServer.getInstance().getIntSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "FILLDELIVEREDAMOUNT");
            srcNoDelivery = AppServer.getInstance().getIntSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "SRCNODELIVERY");
            hasAutoReplDiff = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(), "AUTOREPLACEDIFFERENCE");
            hasROUTEOPTTCS = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEOPTTCS");
            allowDuplicteCPL = AppServer.getInstance().getBooleanSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "ALLOWDUPLICATECPL");
            hasPackers = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(), "PACKERS");
            settingALWAYSCONSIDERDELSTOPCPL = AppServer.getInstance().getIntSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "ALWAYSCONSIDERDELSTOPCPL");
            hasInternalcalc = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(), "INTERNALCALC");
            hasORS = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "ORS");
            hasBM2Excess = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(), "BM2EXCESS");
            hasFixedDeliveryAdjustCirc = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(), "FIXEDDELIVERYADJUSTCIRC");
            hasBagTags = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(), "BAGTAGS");
            hasExtraBags = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(), "EXTRABAGS");
            hasRelatedLoanBilling = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(), "RELATEDLOANBILLING");
            hasScrutinyModule = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(), "SCRUTINY");

            hasCustomerPackingNote = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(), "CUSTOMERPACKINGNOTE");
            hasPhaseInOutPlpcModule = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(), "PHASEINOUTPLPC");
            // A failure while resolving the customer code is kept local so that it cannot abort
            // the module and setting reads before it.
            try {
                // Retrieve the customer code from the appserver
                String customerCode = AppServer.getInstance().getDatabaseCode();

                // With no database code the three customer flags stay false, the same result as
                // the catch below.
                if (customerCode != null) {
                    // Compare the customer codes
                    isCustomerLLG = CustomerCode.LLG.getCode().equalsIgnoreCase(customerCode);
                    isCustomerANG = CustomerCode.ANG.getCode().equalsIgnoreCase(customerCode);
                    isCustomerSHL = CustomerCode.SHL.getCode().equalsIgnoreCase(customerCode);

                }
            } catch (Exception e) {
                // Any failure counts as "none of these customers" rather than leaving a flag half
                // set.
                isCustomerLLG = false;
                isCustomerANG = false;
                isCustomerSHL = false;
            }

        } catch (ServerArchipelException e) {
            // Runs only when a setting read throws, which happens after res is assigned; if the
            // bundle lookup itself threw, res is still null here.
            ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Generate_packing"));
        }
        // Read on its own, after the big block, so that route obligation is resolved even when an
        // earlier setting failed; it defaults to false.
        isRouteObligated = false;
        try {
            isRouteObligated = AppServer.getInstance().getBooleanSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "ROUTEOBLIGATED");
        } catch (Exception ex) {
            isRouteObligated = false;
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        // No default is assigned before this read, so on failure the field keeps its field initial
        // value of 0.
        try {
            settingAlwaysDeliverManualDV = AppServer.getInstance().getIntSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "ALWAYSDELIVERMANUALDV");
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }

        // Unlike most flags this one defaults to true, so a missing or unreadable setting still
        // allows delivery variations without RQA.
        isAllowDelvarWithoutRQA = true;
        try {
            isAllowDelvarWithoutRQA = AppServer.getInstance().getBooleanSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "ALLOWDELVARWITHOUTRQA");
        } catch (Exception ex) {
            isAllowDelvarWithoutRQA = true;
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        // Defaults to true for the same reason: a failed read keeps delivery note lines without
        // RQA allowed.
        isAllowDNLinesWithoutRQA = true;
        try {
            isAllowDNLinesWithoutRQA = AppServer.getInstance().getBooleanSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "ALLOWDNLINESWITHOUTRQA");
        } catch (Exception ex) {
            isAllowDNLinesWithoutRQA = true;
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        // Retrieve the setting : DELIVERYVARREASONCODE
        ssDeliveryVarReason = 0;
        // Catches any Exception, not only ServerArchipelException, so a runtime failure also falls
        // back to reason code 0.
        try {
            ssDeliveryVarReason = AppServer.getInstance()
                    .getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "DELIVERYVARREASONCODE");
        } catch (Exception ex) {
            ssDeliveryVarReason = 0;
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        // Same as ALWAYSDELIVERMANUALDV: on failure the field stays at 0.
        try {
            settingProductTransportArticles = AppServer.getInstance().getIntSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "PRODUCTTRANSPORTARTICLES");
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }

        // The explicit resets to 0 here and in the catch keep the value fixed even if the method
        // is called again on the same instance.
        bundleRoundMethod = 0;
        try {
            bundleRoundMethod = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
                    "BUNDLEROUNDMETHOD");
        } catch (ServerArchipelException e) {
            bundleRoundMethod = 0;
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }

        deliverSoilAbuseQuantity = 0;
        try {
            deliverSoilAbuseQuantity = AppServer.getInstance().getIntSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "DELIVERSOILABUSEQUANTITY");
        } catch (ServerArchipelException e) {
            deliverSoilAbuseQuantity = 0;
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }

    }
}
