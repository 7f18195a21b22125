/*
 * Holds one amendment as plain fields with no behaviour beyond getters and setters, so callers
 * fill it through the setters after construction. The long constructor passes its id to
 * PersistentObject, while the no-argument one leaves the id to the superclass default. As an
 * IPOChild it carries a dbFlag that starts as ' ', so a new instance reads as loaded and unchanged
 * until a caller marks it otherwise.
 */
package obvatia.bl.contract;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

import java.sql.Date;

/**
 * Amendment of a contract: a dated change with its type, description and document.
 */
public class ContractAmendment extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	private ContractAmendmentType amendmentType;
	private Contract contract;
	/**
	 * The getters return the stored java.sql.Date objects themselves, so a caller that mutates a
	 * returned date changes this amendment too.
	 */
	private Date dateActive;
	private Date dateInactive;
	private String description;
	private String document;
	private String documentURL;

	public ContractAmendment() {
		super();
	}

	public ContractAmendment(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	/**
	 * Any char is stored as given; nothing here limits it to the flag letters listed on the field.
	 */
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public ContractAmendmentType getAmendmentType() {
		return amendmentType;
	}

	public void setAmendmentType(ContractAmendmentType amendmentType) {
		this.amendmentType = amendmentType;
	}

	public Contract getContract() {
		return contract;
	}

	public void setContract(Contract contract) {
		this.contract = contract;
	}

	public Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(Date dateActive) {
		this.dateActive = dateActive;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDocument() {
		return document;
	}

	public void setDocument(String document) {
		this.document = document;
	}

	public String getDocumentURL() {
		return documentURL;
	}

	public void setDocumentURL(String documentURL) {
		this.documentURL = documentURL;
	}
}
