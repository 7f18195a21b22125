/*
 * Holds the data of one invoicing company as a mutable record built on PersistentObject: names,
 * contact details, registration numbers, up to two bank institutions, document images, flex fields
 * and an active flag. It keeps two address groups, a main address with its country and names, and
 * a separate set used for sending invoices. Every getter returns the stored reference and every
 * setter replaces it unchecked, so related fields are not kept consistent.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;
import obvatia.bl.garment.Image;

import java.util.ArrayList;

/**
 * Legal entity (company) that issues invoices: address, registration numbers, bank accounts.
 */
public class LegalEntity extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private Address address;
    /**
     * Starts as an empty list, so a new entity never returns null here. The getter hands out this
     * same list, so callers can add fields in place.
     */
    private ArrayList<DialogFlexFields> allDialogFlexFields = new ArrayList<>();
    /**
     * The two bank institutions are independent fields, and either one may be null.
     */
    private BankInstitution bankInstitution;
    private BankInstitution bankInstitution2;
    /**
     * The registration numbers and contact fields are free strings, and no format is checked.
     */
    private String cocNumber;
    private String code;
    private Country country;
    /**
     * Three separate images, one for each kind of document, and each stays null until set.
     */
    private Image csDeliveryNoteImage;
    private Image csDirectInvoiceImage;
    private Image csInvoiceImage;
    private String email;
    private String extraName1;
    private String extraName2;
    private String fax;
    private String legalName;
    private String name;
    private String phone;
    /**
     * Invoice-delivery fields are separate from address, country and name. Setting one group never
     * fills in or changes the other, so callers must decide which to use when one is empty.
     */
    private Address sendInvoiceToAddress;
    private Country sendInvoiceToCountry;
    private String sendInvoiceToExtraName1;
    private String sendInvoiceToExtraName2;
    private String sendInvoiceToName;
    private String vatNumber;
    private String webSite;
    /**
     * A primitive boolean, so a newly built entity is inactive until setActive(true) is called.
     */
    private boolean active;

    /**
     * Leaves the fields at their defaults, except the flex field list, which starts empty.
     */
    public LegalEntity() {
        super();
    }

    /**
     * Passes the identifier to the superclass; the flex field list still starts empty because of
     * its field initializer.
     */
    public LegalEntity(long ID) {
        super(ID);
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public ArrayList<DialogFlexFields> getAllDialogFlexFields() {
        return allDialogFlexFields;
    }

    /**
     * Replaces the list reference, so passing null undoes the empty-list default and later callers
     * of the getter get null.
     */
    public void setAllDialogFlexFields(ArrayList<DialogFlexFields> allDialogFlexFields) {
        this.allDialogFlexFields = allDialogFlexFields;
    }

    public BankInstitution getBankInstitution() {
        return bankInstitution;
    }

    public void setBankInstitution(BankInstitution bankInstitution) {
        this.bankInstitution = bankInstitution;
    }

    public BankInstitution getBankInstitution2() {
        return bankInstitution2;
    }

    public void setBankInstitution2(BankInstitution bankInstitution2) {
        this.bankInstitution2 = bankInstitution2;
    }

    public String getCocNumber() {
        return cocNumber;
    }

    public void setCocNumber(String cocNumber) {
        this.cocNumber = cocNumber;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public Image getCsDeliveryNoteImage() {
        return csDeliveryNoteImage;
    }

    public void setCsDeliveryNoteImage(Image csDeliveryNoteImage) {
        this.csDeliveryNoteImage = csDeliveryNoteImage;
    }

    public Image getCsDirectInvoiceImage() {
        return csDirectInvoiceImage;
    }

    public void setCsDirectInvoiceImage(Image csDirectInvoiceImage) {
        this.csDirectInvoiceImage = csDirectInvoiceImage;
    }

    public Image getCsInvoiceImage() {
        return csInvoiceImage;
    }

    public void setCsInvoiceImage(Image csInvoiceImage) {
        this.csInvoiceImage = csInvoiceImage;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getExtraName1() {
        return extraName1;
    }

    public void setExtraName1(String extraName1) {
        this.extraName1 = extraName1;
    }

    public String getExtraName2() {
        return extraName2;
    }

    public void setExtraName2(String extraName2) {
        this.extraName2 = extraName2;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getLegalName() {
        return legalName;
    }

    public void setLegalName(String legalName) {
        this.legalName = legalName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Address getSendInvoiceToAddress() {
        return sendInvoiceToAddress;
    }

    public void setSendInvoiceToAddress(Address sendInvoiceToAddress) {
        this.sendInvoiceToAddress = sendInvoiceToAddress;
    }

    public Country getSendInvoiceToCountry() {
        return sendInvoiceToCountry;
    }

    public void setSendInvoiceToCountry(Country sendInvoiceToCountry) {
        this.sendInvoiceToCountry = sendInvoiceToCountry;
    }

    public String getSendInvoiceToExtraName1() {
        return sendInvoiceToExtraName1;
    }

    public void setSendInvoiceToExtraName1(String sendInvoiceToExtraName1) {
        this.sendInvoiceToExtraName1 = sendInvoiceToExtraName1;
    }

    public String getSendInvoiceToExtraName2() {
        return sendInvoiceToExtraName2;
    }

    public void setSendInvoiceToExtraName2(String sendInvoiceToExtraName2) {
        this.sendInvoiceToExtraName2 = sendInvoiceToExtraName2;
    }

    public String getSendInvoiceToName() {
        return sendInvoiceToName;
    }

    public void setSendInvoiceToName(String sendInvoiceToName) {
        this.sendInvoiceToName = sendInvoiceToName;
    }

    public String getVatNumber() {
        return vatNumber;
    }

    public void setVatNumber(String vatNumber) {
        this.vatNumber = vatNumber;
    }

    public String getWebSite() {
        return webSite;
    }

    public void setWebSite(String webSite) {
        this.webSite = webSite;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Only stores the flag, and no other field changes when it is switched.
     */
    public void setActive(boolean active) {
        this.active = active;
    }
}
