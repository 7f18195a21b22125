// XML binding for the SurveyScoreRequest element.

package obvatia.webservice.generated.xmlbindings.surveyscorerequest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Java binding of the SurveyScoreRequest XML type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "addSurveyScore", "modifySurveyScore", "retrieveSurveyScore" })
@XmlRootElement(name = "SurveyScoreRequest")
public class SurveyScoreRequest {

    // A request may carry any number of adds, modifies and retrieves at once. propOrder writes
    // every AddSurveyScore before any ModifySurveyScore, then every RetrieveSurveyScore, whatever
    // order the lists were filled in.
    @XmlElement(name = "AddSurveyScore")
    protected List<SurveyScoreRequest.AddSurveyScore> addSurveyScore;
    @XmlElement(name = "ModifySurveyScore")
    protected List<SurveyScoreRequest.ModifySurveyScore> modifySurveyScore;
    @XmlElement(name = "RetrieveSurveyScore")
    protected List<SurveyScoreRequest.RetrieveSurveyScore> retrieveSurveyScore;

    /**
     * Gets the live list of the AddSurveyScore elements; changes to the list are changes of this object.
     *
     * @return the AddSurveyScore elements, never null
     */
    public List<SurveyScoreRequest.AddSurveyScore> getAddSurveyScore() {
        if (addSurveyScore == null) {
            // The list is created on first access. Callers add operations to the returned list,
            // since no setter exists.
            addSurveyScore = new ArrayList<>();
        }
        return this.addSurveyScore;
    }

    /**
     * Gets the live list of the ModifySurveyScore elements; changes to the list are changes of this object.
     *
     * @return the ModifySurveyScore elements, never null
     */
    public List<SurveyScoreRequest.ModifySurveyScore> getModifySurveyScore() {
        if (modifySurveyScore == null) {
            // The list is created on first access, like the AddSurveyScore list.
            modifySurveyScore = new ArrayList<>();
        }
        return this.modifySurveyScore;
    }

    /**
     * Gets the live list of the RetrieveSurveyScore elements; changes to the list are changes of this object.
     *
     * @return the RetrieveSurveyScore elements, never null
     */
    public List<SurveyScoreRequest.RetrieveSurveyScore> getRetrieveSurveyScore() {
        if (retrieveSurveyScore == null) {
            // The list is created on first access, like the AddSurveyScore list.
            retrieveSurveyScore = new ArrayList<>();
        }
        return this.retrieveSurveyScore;
    }


    /**
     * The AddSurveyScore element inside SurveyScoreRequest.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "contact", "customerNumber", "remark", "score", "surveyDate", "surveyTypeQuestion" })
    public static class AddSurveyScore {

        // Contact and SurveyTypeQuestion are types nested per operation. Even where their fields
        // match those of ModifySurveyScore or RetrieveSurveyScore, values must be copied field by
        // field to move between them.
        @XmlElement(name = "Contact")
        protected SurveyScoreRequest.AddSurveyScore.Contact contact;
        @XmlElement(name = "CustomerNumber")
        protected String customerNumber;
        @XmlElement(name = "Remark")
        protected String remark;
        // Integer keeps an absent Score apart from a sent 0. Only the getter folds the two
        // together.
        @XmlElement(name = "Score")
        protected Integer score;
        // @XmlSchemaType makes JAXB read and write this value as an xsd:dateTime.
        @XmlElement(name = "SurveyDate")
        @XmlSchemaType(name = "dateTime")
        protected XMLGregorianCalendar surveyDate;
        @XmlElement(name = "SurveyTypeQuestion")
        protected SurveyScoreRequest.AddSurveyScore.SurveyTypeQuestion surveyTypeQuestion;

        /**
         * @return the Contact element
         */
        public SurveyScoreRequest.AddSurveyScore.Contact getContact() {
            return contact;
        }

        /**
         * @return the CustomerNumber element
         */
        public String getCustomerNumber() {
            return customerNumber;
        }

        /**
         * @return the Remark element
         */
        public String getRemark() {
            return remark;
        }

        /**
         * @return the Score element, or 0 when it is absent
         */
        public int getScore() {
            // An absent Score reads as 0. No isSet method exists for Score, so through this class
            // a caller sees 0 either way.
            if (score == null) {
                return 0;
            }
            return score;
        }

        /**
         * @return the SurveyDate element
         */
        public XMLGregorianCalendar getSurveyDate() {
            return surveyDate;
        }

        /**
         * @return the SurveyTypeQuestion element
         */
        public SurveyScoreRequest.AddSurveyScore.SurveyTypeQuestion getSurveyTypeQuestion() {
            return surveyTypeQuestion;
        }


        /**
         * The Contact element inside AddSurveyScore.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "contactPersonNumber", "randomSurveyContactPerson" })
        public static class Contact {

            // Only the AddSurveyScore Contact carries RandomSurveyContactPerson. The Modify and
            // Retrieve Contact classes hold ContactPersonNumber alone.
            @XmlElement(name = "ContactPersonNumber")
            protected Integer contactPersonNumber;
            @XmlElement(name = "RandomSurveyContactPerson")
            protected String randomSurveyContactPerson;

            /**
             * @return the ContactPersonNumber element, or 0 when it is absent
             */
            public int getContactPersonNumber() {
                // An absent ContactPersonNumber reads as 0. isSetContactPersonNumber tells whether
                // it was sent.
                if (contactPersonNumber == null) {
                    return 0;
                }
                return contactPersonNumber;
            }

            /**
             * @return the RandomSurveyContactPerson element
             */
            public String getRandomSurveyContactPerson() {
                return randomSurveyContactPerson;
            }

            /**
             * @return true if the ContactPersonNumber element is present
             */
            public boolean isSetContactPersonNumber() {
                return (this.contactPersonNumber != null);
            }
        }


        /**
         * The SurveyTypeQuestion element inside AddSurveyScore.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "questionNumber", "surveyTypeCode", "surveyTypeQuestionCategoryID" })
        public static class SurveyTypeQuestion {

            @XmlElement(name = "QuestionNumber")
            protected Integer questionNumber;
            @XmlElement(name = "SurveyTypeCode")
            protected String surveyTypeCode;
            // This field is a Long, unlike QuestionNumber, so its getter returns long and a value
            // above the int range fits.
            @XmlElement(name = "SurveyTypeQuestionCategoryID")
            protected Long surveyTypeQuestionCategoryID;

            /**
             * @return the QuestionNumber element, or 0 when it is absent
             */
            public int getQuestionNumber() {
                // An absent QuestionNumber reads as 0, and no isSet method exists to tell it from
                // a sent 0.
                if (questionNumber == null) {
                    return 0;
                }
                return questionNumber;
            }

            /**
             * @return the SurveyTypeCode element
             */
            public String getSurveyTypeCode() {
                return surveyTypeCode;
            }

            /**
             * @return the SurveyTypeQuestionCategoryID element, or 0 when it is absent
             */
            public long getSurveyTypeQuestionCategoryID() {
                // An absent SurveyTypeQuestionCategoryID reads as 0, indistinguishable here from
                // an explicit 0.
                if (surveyTypeQuestionCategoryID == null) {
                    return 0;
                }
                return surveyTypeQuestionCategoryID;
            }
        }
    }


    /**
     * The ModifySurveyScore element inside SurveyScoreRequest.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "contact", "customerNumber", "remark", "score", "surveyDate", "surveyTypeQuestion" })
    public static class ModifySurveyScore {

        @XmlElement(name = "Contact")
        protected SurveyScoreRequest.ModifySurveyScore.Contact contact;
        @XmlElement(name = "CustomerNumber")
        protected String customerNumber;
        @XmlElement(name = "Remark")
        protected String remark;
        // This follows the same absent-versus-0 rule as AddSurveyScore.Score: the field keeps them
        // apart, the getter does not.
        @XmlElement(name = "Score")
        protected Integer score;
        @XmlElement(name = "SurveyDate")
        @XmlSchemaType(name = "dateTime")
        protected XMLGregorianCalendar surveyDate;
        @XmlElement(name = "SurveyTypeQuestion")
        protected SurveyScoreRequest.ModifySurveyScore.SurveyTypeQuestion surveyTypeQuestion;

        /**
         * @return the Contact element
         */
        public SurveyScoreRequest.ModifySurveyScore.Contact getContact() {
            return contact;
        }

        /**
         * @return the CustomerNumber element
         */
        public String getCustomerNumber() {
            return customerNumber;
        }

        /**
         * @return the Remark element
         */
        public String getRemark() {
            return remark;
        }

        /**
         * @return the Score element, or 0 when it is absent
         */
        public int getScore() {
            // An absent Score reads as 0. No isSet method exists for it.
            if (score == null) {
                return 0;
            }
            return score;
        }

        /**
         * @return the SurveyDate element
         */
        public XMLGregorianCalendar getSurveyDate() {
            return surveyDate;
        }

        /**
         * @return the SurveyTypeQuestion element
         */
        public SurveyScoreRequest.ModifySurveyScore.SurveyTypeQuestion getSurveyTypeQuestion() {
            return surveyTypeQuestion;
        }


        /**
         * The Contact element inside ModifySurveyScore.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "contactPersonNumber" })
        public static class Contact {

            // This Contact has no RandomSurveyContactPerson, unlike the one in AddSurveyScore.
            @XmlElement(name = "ContactPersonNumber")
            protected Integer contactPersonNumber;

            /**
             * @return the ContactPersonNumber element, or 0 when it is absent
             */
            public int getContactPersonNumber() {
                // An absent ContactPersonNumber reads as 0. Check isSetContactPersonNumber to tell
                // it from a sent 0.
                if (contactPersonNumber == null) {
                    return 0;
                }
                return contactPersonNumber;
            }

            /**
             * @return true if the ContactPersonNumber element is present
             */
            public boolean isSetContactPersonNumber() {
                return (this.contactPersonNumber != null);
            }
        }


        /**
         * The SurveyTypeQuestion element inside ModifySurveyScore.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "questionNumber", "surveyTypeCode", "surveyTypeQuestionCategoryID" })
        public static class SurveyTypeQuestion {

            @XmlElement(name = "QuestionNumber")
            protected Integer questionNumber;
            @XmlElement(name = "SurveyTypeCode")
            protected String surveyTypeCode;
            @XmlElement(name = "SurveyTypeQuestionCategoryID")
            protected Long surveyTypeQuestionCategoryID;

            /**
             * @return the QuestionNumber element, or 0 when it is absent
             */
            public int getQuestionNumber() {
                // An absent QuestionNumber reads as 0.
                if (questionNumber == null) {
                    return 0;
                }
                return questionNumber;
            }

            /**
             * @return the SurveyTypeCode element
             */
            public String getSurveyTypeCode() {
                return surveyTypeCode;
            }

            /**
             * @return the SurveyTypeQuestionCategoryID element, or 0 when it is absent
             */
            public long getSurveyTypeQuestionCategoryID() {
                // An absent SurveyTypeQuestionCategoryID reads as 0.
                if (surveyTypeQuestionCategoryID == null) {
                    return 0;
                }
                return surveyTypeQuestionCategoryID;
            }
        }
    }


    /**
     * The RetrieveSurveyScore element inside SurveyScoreRequest.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "contact", "customerNumber", "surveyDate", "surveyTypeQuestion" })
    public static class RetrieveSurveyScore {

        // RetrieveSurveyScore has no Remark or Score fields. Its propOrder lists only Contact,
        // CustomerNumber, SurveyDate and SurveyTypeQuestion.
        @XmlElement(name = "Contact")
        protected SurveyScoreRequest.RetrieveSurveyScore.Contact contact;
        @XmlElement(name = "CustomerNumber")
        protected String customerNumber;
        // This value is read and written as xsd:dateTime, the same as in the add and modify
        // operations.
        @XmlElement(name = "SurveyDate")
        @XmlSchemaType(name = "dateTime")
        protected XMLGregorianCalendar surveyDate;
        @XmlElement(name = "SurveyTypeQuestion")
        protected SurveyScoreRequest.RetrieveSurveyScore.SurveyTypeQuestion surveyTypeQuestion;

        /**
         * @return the Contact element
         */
        public SurveyScoreRequest.RetrieveSurveyScore.Contact getContact() {
            return contact;
        }

        /**
         * @return the CustomerNumber element
         */
        public String getCustomerNumber() {
            return customerNumber;
        }

        /**
         * @return the SurveyDate element
         */
        public XMLGregorianCalendar getSurveyDate() {
            return surveyDate;
        }

        /**
         * @return the SurveyTypeQuestion element
         */
        public SurveyScoreRequest.RetrieveSurveyScore.SurveyTypeQuestion getSurveyTypeQuestion() {
            return surveyTypeQuestion;
        }


        /**
         * The Contact element inside RetrieveSurveyScore.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "contactPersonNumber" })
        public static class Contact {

            @XmlElement(name = "ContactPersonNumber")
            protected Integer contactPersonNumber;

            /**
             * @return the ContactPersonNumber element, or 0 when it is absent
             */
            public int getContactPersonNumber() {
                // An absent ContactPersonNumber reads as 0. isSetContactPersonNumber separates
                // absent from 0.
                if (contactPersonNumber == null) {
                    return 0;
                }
                return contactPersonNumber;
            }

            /**
             * @return true if the ContactPersonNumber element is present
             */
            public boolean isSetContactPersonNumber() {
                return (this.contactPersonNumber != null);
            }
        }


        /**
         * The SurveyTypeQuestion element inside RetrieveSurveyScore.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "questionNumber", "surveyTypeCode", "surveyTypeQuestionCategoryID" })
        public static class SurveyTypeQuestion {

            @XmlElement(name = "QuestionNumber")
            protected Integer questionNumber;
            @XmlElement(name = "SurveyTypeCode")
            protected String surveyTypeCode;
            @XmlElement(name = "SurveyTypeQuestionCategoryID")
            protected Long surveyTypeQuestionCategoryID;

            /**
             * @return the QuestionNumber element, or 0 when it is absent
             */
            public int getQuestionNumber() {
                // An absent QuestionNumber reads as 0.
                if (questionNumber == null) {
                    return 0;
                }
                return questionNumber;
            }

            /**
             * @return the SurveyTypeCode element
             */
            public String getSurveyTypeCode() {
                return surveyTypeCode;
            }

            /**
             * @return the SurveyTypeQuestionCategoryID element, or 0 when it is absent
             */
            public long getSurveyTypeQuestionCategoryID() {
                // An absent SurveyTypeQuestionCategoryID reads as 0.
                if (surveyTypeQuestionCategoryID == null) {
                    return 0;
                }
                return surveyTypeQuestionCategoryID;
            }
        }
    }
}
