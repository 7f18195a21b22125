/*
 * Extends the common response with two lists of validation messages, each element a
 * TechnicalValidationResultType.
 */
package obvatia.ws.taxhu.types;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Error response of the service, with the schema and technical validation messages.
 */
@XmlRootElement(name = "GeneralErrorResponse")
public class GeneralErrorResponse extends BasicResponseType {

    /**
     * Both lists start empty, so a freshly built instance returns no null from its getters. The
     * getters hand out the live list, and the setters replace it, null included.
     */
    private List<TechnicalValidationResultType> schemaValidationMessages = new ArrayList<TechnicalValidationResultType>();
    private List<TechnicalValidationResultType> technicalValidationMessages = new ArrayList<TechnicalValidationResultType>();

    public GeneralErrorResponse() {
    }

    public List<TechnicalValidationResultType> getSchemaValidationMessages() {
        return schemaValidationMessages;
    }

    public void setSchemaValidationMessages(List<TechnicalValidationResultType> schemaValidationMessages) {
        this.schemaValidationMessages = schemaValidationMessages;
    }

    public List<TechnicalValidationResultType> getTechnicalValidationMessages() {
        return technicalValidationMessages;
    }

    public void setTechnicalValidationMessages(List<TechnicalValidationResultType> technicalValidationMessages) {
        this.technicalValidationMessages = technicalValidationMessages;
    }
}
