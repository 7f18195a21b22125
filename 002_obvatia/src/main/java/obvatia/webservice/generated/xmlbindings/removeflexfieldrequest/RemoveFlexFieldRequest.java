// XML binding for the RemoveFlexFieldRequest element.

package obvatia.webservice.generated.xmlbindings.removeflexfieldrequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the RemoveFlexFieldRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "dialog", "flexFieldGroup" })
@XmlRootElement(name = "RemoveFlexFieldRequest")
public class RemoveFlexFieldRequest {

    @XmlElement(name = "Dialog")
    protected String dialog;
    @XmlElement(name = "FlexFieldGroup")
    protected List<RemoveFlexFieldRequest.FlexFieldGroup> flexFieldGroup;

    /**
     * @return the Dialog element
     */
    public String getDialog() {
        // Null when no Dialog element was sent.
        return dialog;
    }

    /**
     * Gets the live list of the FlexFieldGroup elements; changes to the list are changes of this object.
     *
     * @return the FlexFieldGroup elements, never null
     */
    public List<RemoveFlexFieldRequest.FlexFieldGroup> getFlexFieldGroup() {
        // Created on first access, so a request with no FlexFieldGroup elements gives an empty
        // list rather than null.
        if (flexFieldGroup == null) {
            flexFieldGroup = new ArrayList<>();
        }
        return this.flexFieldGroup;
    }


    /**
     * The FlexFieldGroup element inside RemoveFlexFieldRequest.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "code", "flexField" })
    public static class FlexFieldGroup {

        // Null when the group has no Code element.
        @XmlElement(name = "Code")
        protected String code;
        @XmlElement(name = "FlexField")
        protected List<RemoveFlexFieldRequest.FlexFieldGroup.FlexField> flexField;

        /**
         * @return the Code element
         */
        public String getCode() {
            return code;
        }

        /**
         * Gets the live list of the FlexField elements; changes to the list are changes of this object.
         *
         * @return the FlexField elements, never null
         */
        public List<RemoveFlexFieldRequest.FlexFieldGroup.FlexField> getFlexField() {
            // Calling this getter creates an empty list as a side effect; use isSetFlexField to
            // test for fields without doing so.
            if (flexField == null) {
                flexField = new ArrayList<>();
            }
            return this.flexField;
        }

        /**
         * @return true if the FlexField element is present
         */
        public boolean isSetFlexField() {
            // False both when the list was never created and when it is empty, so an empty list
            // counts as absent.
            return ((this.flexField != null) && (!this.flexField.isEmpty()));
        }


        /**
         * The FlexField element inside FlexFieldGroup.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "code" })
        public static class FlexField {

            @XmlElement(name = "Code")
            protected String code;

            /**
             * @return the Code element
             */
            public String getCode() {
                return code;
            }
        }
    }
}
