/*
 * Holds one contact person as a mutable bean: name parts, phone, mobile, fax and e-mail, a
 * function, a number, a type and flags, plus links to a Customer and to a Supplier. Each field has
 * its own accessor pair that stores or returns the value with no checks, so the object carries
 * whatever the caller sets. The dbFlag change marker expected of an IPOChild starts at ' ' and is
 * kept apart from the data: no data setter touches it, so callers must set it themselves when they
 * change a loaded contact.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.Supplier;

/**
 * A contact person of a customer or supplier.
 */
public class ContactPerson extends PersistentObject implements IPOChild {

	/**
	 * Fixed at 1, so serialized objects stay readable when fields are added; new fields are then
	 * read back at their defaults.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	/**
	 * Held by reference as set, and null until setContactPersonFunction runs, like every object
	 * field of this class.
	 */
	private ContactPersonFunction contactPersonFunction;
	private int contactPersonNumber;
	/**
	 * Both a customer link and a supplier link exist; the class requires neither and does not stop
	 * both from being set, so callers decide which owner applies.
	 */
	private Customer customer;
	private String eMail;
	private String fax;
	private String firstName;
	private String lastName;
	private String middleName;
	private String mobilePhone;
	/**
	 * Stored next to firstName, middleName and lastName but not built from them; each setter
	 * changes only its own field.
	 */
	private String name;
	private String phone;
	private int proofOfDeliveryContact;
	private String salutation;
	private String suffix;
	private Supplier supplier;
	private String title;
	private int type;
	private boolean active;
	private boolean invoiceContactPerson;

	/**
	 * Leaves dbFlag at ' ' and every other field at its Java default: object fields null, numbers
	 * 0, booleans false.
	 */
	public ContactPerson() {
		super();
	}

	public ContactPerson(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	/**
	 * Accepts any char; the documented codes are not checked here.
	 */
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public ContactPersonFunction getContactPersonFunction() {
		return contactPersonFunction;
	}

	public void setContactPersonFunction(ContactPersonFunction contactPersonFunction) {
		this.contactPersonFunction = contactPersonFunction;
	}

	public int getContactPersonNumber() {
		return contactPersonNumber;
	}

	public void setContactPersonNumber(int contactPersonNumber) {
		this.contactPersonNumber = contactPersonNumber;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	/**
	 * Under JavaBeans naming this pair exposes the property EMail, not the field name eMail, which
	 * matters to any tool that maps properties by name.
	 */
	public String getEMail() {
		return eMail;
	}

	public void setEMail(String eMail) {
		this.eMail = eMail;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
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

	public int getProofOfDeliveryContact() {
		return proofOfDeliveryContact;
	}

	public void setProofOfDeliveryContact(int proofOfDeliveryContact) {
		this.proofOfDeliveryContact = proofOfDeliveryContact;
	}

	public String getSalutation() {
		return salutation;
	}

	public void setSalutation(String salutation) {
		this.salutation = salutation;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public Supplier getSupplier() {
		return supplier;
	}

	public void setSupplier(Supplier supplier) {
		this.supplier = supplier;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isInvoiceContactPerson() {
		return invoiceContactPerson;
	}

	public void setInvoiceContactPerson(boolean invoiceContactPerson) {
		this.invoiceContactPerson = invoiceContactPerson;
	}
}
