// XML binding for the CreateOrUpdateFlexFieldRequest element.

package obvatia.webservice.generated.xmlbindings.createorupdateflexfieldrequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java binding of the CreateOrUpdateFlexFieldRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "active", "dialog", "flexField", "flexFieldGroupCode", "flexFieldGroupDesc" })
@XmlRootElement(name = "CreateOrUpdateFlexFieldRequest")
public class CreateOrUpdateFlexFieldRequest {

    // Active is a string element, not a boolean, and the getter returns the text as received.
    @XmlElement(name = "Active")
    protected String active;
    @XmlElement(name = "Dialog")
    protected String dialog;
    // Items are the static nested FlexField type. A null list and an empty list marshal alike, as
    // no FlexField element.
    @XmlElement(name = "FlexField")
    protected List<CreateOrUpdateFlexFieldRequest.FlexField> flexField;
    @XmlElement(name = "FlexFieldGroupCode")
    protected String flexFieldGroupCode;
    @XmlElement(name = "FlexFieldGroupDesc")
    protected String flexFieldGroupDesc;

    /**
     * @return the Active element
     */
    public String getActive() {
        return active;
    }

    /**
     * @return the Dialog element
     */
    public String getDialog() {
        return dialog;
    }

    /**
     * Gets the live list of the FlexField elements; changes to the list are changes of this object.
     *
     * @return the FlexField elements, never null
     */
    public List<CreateOrUpdateFlexFieldRequest.FlexField> getFlexField() {
        // Created lazily so the getter never returns null; callers add to this list because there
        // is no setter.
        if (flexField == null) {
            flexField = new ArrayList<>();
        }
        return this.flexField;
    }

    /**
     * @return the FlexFieldGroupCode element
     */
    public String getFlexFieldGroupCode() {
        return flexFieldGroupCode;
    }

    /**
     * @return the FlexFieldGroupDesc element
     */
    public String getFlexFieldGroupDesc() {
        return flexFieldGroupDesc;
    }

    /**
     * @return true if the Active element is present
     */
    public boolean isSetActive() {
        // Only checks for null, so an empty Active element still counts as set.
        return (this.active != null);
    }

    /**
     * @return true if the FlexFieldGroupDesc element is present
     */
    public boolean isSetFlexFieldGroupDesc() {
        return (this.flexFieldGroupDesc != null);
    }


    /**
     * The FlexField element inside CreateOrUpdateFlexFieldRequest.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "active", "code", "dataType", "decimals", "defaultDateValue", "defaultNumberValue", "defaultStringValue", "description", "length", "mandatory", "maxValue", "minValue", "predefinedValues", "toolTip" })
    public static class FlexField {

        // Nested binding classes are static so JAXB can create them without an outer instance.
        @XmlElement(name = "Active")
        protected String active;
        @XmlElement(name = "Code")
        protected String code;
        // DataType, Decimals and Length are boxed to keep absence. Their getters turn absence into
        // 0, so use isSet... to tell an absent value from an explicit 0.
        @XmlElement(name = "DataType")
        protected Integer dataType;
        @XmlElement(name = "Decimals")
        protected Integer decimals;
        // Kept as plain text; nothing here parses or checks it as a date.
        @XmlElement(name = "DefaultDateValue")
        protected String defaultDateValue;
        // The getters for DefaultNumberValue, MaxValue and MinValue return 0.0 when the element is
        // absent. A missing bound therefore reads as a bound of 0.0, so check isSetMinValue or
        // isSetMaxValue before applying a range.
        @XmlElement(name = "DefaultNumberValue")
        protected Double defaultNumberValue;
        @XmlElement(name = "DefaultStringValue")
        protected String defaultStringValue;
        @XmlElement(name = "Description")
        protected String description;
        @XmlElement(name = "Length")
        protected Integer length;
        @XmlElement(name = "Mandatory")
        protected String mandatory;
        @XmlElement(name = "MaxValue")
        protected Double maxValue;
        @XmlElement(name = "MinValue")
        protected Double minValue;
        // A null list and an empty list both marshal to no PredefinedValues element.
        @XmlElement(name = "PredefinedValues")
        protected List<CreateOrUpdateFlexFieldRequest.FlexField.PredefinedValues> predefinedValues;
        @XmlElement(name = "ToolTip")
        protected String toolTip;

        /**
         * @return the Active element
         */
        public String getActive() {
            return active;
        }

        /**
         * @return the Code element
         */
        public String getCode() {
            return code;
        }

        /**
         * @return the DataType element, or 0 when it is absent
         */
        public int getDataType() {
            if (dataType == null) {
                return 0;
            }
            return dataType;
        }

        /**
         * @return the Decimals element, or 0 when it is absent
         */
        public int getDecimals() {
            if (decimals == null) {
                return 0;
            }
            return decimals;
        }

        /**
         * @return the DefaultDateValue element
         */
        public String getDefaultDateValue() {
            return defaultDateValue;
        }

        /**
         * @return the DefaultNumberValue element, or 0.0 when it is absent
         */
        public double getDefaultNumberValue() {
            if (defaultNumberValue == null) {
                return 0.0;
            }
            return defaultNumberValue;
        }

        /**
         * @return the DefaultStringValue element
         */
        public String getDefaultStringValue() {
            return defaultStringValue;
        }

        /**
         * @return the Description element
         */
        public String getDescription() {
            return description;
        }

        /**
         * @return the Length element, or 0 when it is absent
         */
        public int getLength() {
            if (length == null) {
                return 0;
            }
            return length;
        }

        /**
         * @return the Mandatory element
         */
        public String getMandatory() {
            return mandatory;
        }

        /**
         * @return the MaxValue element, or 0.0 when it is absent
         */
        public double getMaxValue() {
            if (maxValue == null) {
                return 0.0;
            }
            return maxValue;
        }

        /**
         * @return the MinValue element, or 0.0 when it is absent
         */
        public double getMinValue() {
            if (minValue == null) {
                return 0.0;
            }
            return minValue;
        }

        /**
         * Gets the live list of the PredefinedValues elements; changes to the list are changes of this object.
         *
         * @return the PredefinedValues elements, never null
         */
        public List<CreateOrUpdateFlexFieldRequest.FlexField.PredefinedValues> getPredefinedValues() {
            // Creating the list here does not make isSetPredefinedValues true until an item is
            // added.
            if (predefinedValues == null) {
                predefinedValues = new ArrayList<>();
            }
            return this.predefinedValues;
        }

        /**
         * @return the ToolTip element
         */
        public String getToolTip() {
            return toolTip;
        }

        /**
         * @return true if the Active element is present
         */
        public boolean isSetActive() {
            return (this.active != null);
        }

        /**
         * @return true if the DataType element is present
         */
        public boolean isSetDataType() {
            return (this.dataType != null);
        }

        /**
         * @return true if the Decimals element is present
         */
        public boolean isSetDecimals() {
            return (this.decimals != null);
        }

        /**
         * @return true if the DefaultDateValue element is present
         */
        public boolean isSetDefaultDateValue() {
            return (this.defaultDateValue != null);
        }

        /**
         * @return true if the DefaultNumberValue element is present
         */
        public boolean isSetDefaultNumberValue() {
            return (this.defaultNumberValue != null);
        }

        /**
         * @return true if the DefaultStringValue element is present
         */
        public boolean isSetDefaultStringValue() {
            return (this.defaultStringValue != null);
        }

        /**
         * @return true if the Description element is present
         */
        public boolean isSetDescription() {
            return (this.description != null);
        }

        /**
         * @return true if the Length element is present
         */
        public boolean isSetLength() {
            return (this.length != null);
        }

        /**
         * @return true if the Mandatory element is present
         */
        public boolean isSetMandatory() {
            return (this.mandatory != null);
        }

        /**
         * @return true if the MaxValue element is present
         */
        public boolean isSetMaxValue() {
            return (this.maxValue != null);
        }

        /**
         * @return true if the MinValue element is present
         */
        public boolean isSetMinValue() {
            return (this.minValue != null);
        }

        /**
         * @return true if the PredefinedValues element is present
         */
        public boolean isSetPredefinedValues() {
            // Unlike the other isSet methods, this also checks that the list is not empty, because
            // an empty list writes no element.
            return ((this.predefinedValues != null) && (!this.predefinedValues.isEmpty()));
        }

        /**
         * @return true if the ToolTip element is present
         */
        public boolean isSetToolTip() {
            return (this.toolTip != null);
        }


        /**
         * The PredefinedValues element inside FlexField.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "_default", "value" })
        public static class PredefinedValues {

            // Named _default because default is a Java keyword. The annotation maps it to the
            // Default element, and propOrder must use the field name _default.
            @XmlElement(name = "Default")
            protected String _default;
            @XmlElement(name = "Value")
            protected String value;

            /**
             * @return the Default element
             */
            public String getDefault() {
                return _default;
            }

            /**
             * @return the Value element
             */
            public String getValue() {
                return value;
            }

            /**
             * @return true if the Default element is present
             */
            public boolean isSetDefault() {
                return (this._default != null);
            }
        }
    }
}
