package obvatia.bl.billing;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.Language;
import obvatia.exceptions.ServerArchipelException;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class RouteAssistantMergeWS extends RouteAssistantEUWS {

    /**
     * Returns null without the contract module; otherwise one DS element per delivery scheme,
     * wrapped in DSS.
     */
    public StringBuilder exportDelSchemeXML() throws ServerArchipelException {
        if (!this.hasModuleContract) {
            return null;
        }
        try {
            StringBuilder strLine = new StringBuilder(SIZEBUFF);
            strLine.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("DSS").append(IRouteAssistantBasicWebServices.ED).toString());
            // An attached plant's language takes precedence; the session language is used only
            // when no plant is set.
            Language currentLang = this.plant != null ? this.plant.getLanguage() : this.session.getCurrentLanguage();
            ArrayList delSchemes = this.pdDeliveryScheme.getCollectionForPDA(currentLang);
            // A null or empty list still yields the opening and closing DSS markers, so the client
            // receives an empty but well-formed block.
            if (delSchemes != null && delSchemes.size() > 0) {
                Iterator it = delSchemes.iterator();
                while (it.hasNext()) {
                    strLine.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("DS").toString());
                    DeliveryScheme ds = (DeliveryScheme) it.next();
                    // The description is looked up in the same language used to load the list, so
                    // each scheme's "D" value matches the collection that was fetched.
                    strLine.append(new StringBuilder(String.valueOf(getNameValue("I", ds.getID()))).append(getNameValue("C", ds.getCode())).append(getNameValue("D", ds.getDescription(currentLang).getDescription())).toString());
                    strLine.append(new StringBuilder("/").append(IRouteAssistantBasicWebServices.ED).toString());
                }
            }
            strLine.append(new StringBuilder(String.valueOf(IRouteAssistantBasicWebServices.ST)).append("/DSS").append(IRouteAssistantBasicWebServices.ED).toString());
            return strLine;
        } catch (Exception ex) {
            writeInLog(ex.getMessage(), 3, ex);
            return null;
        }
    }

    public StringBuilder exportProductContractsXML() throws ServerArchipelException {
        if (!this.hasModuleContract) {
            return null;
        }
        try {
            StringBuilder strLine = new StringBuilder(SIZEBUFF);
            // Both IDs start at -1 but are always overwritten by one branch before use.
            long currentLang = -1;
            long plantID = -1;
            if (this.plant != null) {
                plantID = this.plant.getID();
                currentLang = this.plant.getLanguage().getID();
            } else {
                currentLang = this.session.getCurrentLanguage().getID();
                plantID = this.session.getCurrentBusinessUnit().getPlant().getID();
            }
            // Only changes since the last load unless a full initial load is required
            strLine.append(this.pdProductListPerCustomer.getPDAContractProducts(plantID, (this.mobileDevice == null || this.mobileDevice.isInitialLoadRequired()) ? null : this.mobileDevice.getLastLoadStartTimestamp(), currentLang, true));
            return strLine;
        } catch (Exception ex) {
            writeInLog(ex.getMessage(), 3, ex);
            return null;
        }
    }
}
