package obvatia.bl.billing;

/**
 * Web services of the route assistant devices. The data exchanged with the devices is XML built
 * as text; ST and ED open and close its tags (ST + "Config" + ED gives &lt;Config&gt;).
 */
public interface IRouteAssistantBasicWebServices {

    /** Start of an XML tag. */
    String ST = "<";

    /** End of an XML tag. */
    String ED = ">";
}
