/*
 * Holds a bank's address, country, description and code fields as plain getter and setter pairs,
 * plus the static isElevenProof check on account numbers. The check works on its string argument
 * alone and reads no field, so it can be called without an instance, and no setter runs it.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Country;

/**
 * Bank institution with its routing data.
 */
public class BankInstitution extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private Address address;
    private Country country;
    private String description;
    /**
     * ibanno, idCode and internalIdCode are free strings with no format check.
     */
    private String ibanno;
    private String idCode;
    private String internalIdCode;
    /**
     * laundryBank and laundryBankAccount are stored independently; no code ties the account to the
     * flag or runs isElevenProof on it.
     */
    private boolean laundryBank;
    private String laundryBankAccount;

    public BankInstitution() {
        super();
    }

    public BankInstitution(long id) {
        super(id);
    }

    /**
     * Eleven test of a Dutch bank account number: the digits of an account of 9 or 10 digits,
     * weighted from 9 (or 10) down to 1, add up to a multiple of 11. Separators (spaces,
     * points, dashes) are ignored; null, other lengths and other characters fail the test.
     */
    public static boolean isElevenProof(String accountNumber) {
        if (accountNumber == null) {
            return false;
        }
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < accountNumber.length(); i++) {
            char c = accountNumber.charAt(i);
            if (Character.isDigit(c)) {
                digits.append(c);
            } else if (c != ' ' && c != '.' && c != '-') {
                return false;
            }
        }
        int length = digits.length();
        // An empty or separator-only string ends here with length 0.
        if (length != 9 && length != 10) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < length; i++) {
            // Worked example for 123456789: 1*9+2*8+3*7+4*6+5*5+6*4+7*3+8*2+9*1 = 165 = 15*11, so
            // it passes.
            sum += (digits.charAt(i) - '0') * (length - i);
        }
        // Without sum > 0, a number made only of zeros would pass, since 0 % 11 is 0.
        return sum > 0 && sum % 11 == 0;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIbanno() {
        return ibanno;
    }

    public void setIbanno(String ibanno) {
        this.ibanno = ibanno;
    }

    public String getIdCode() {
        return idCode;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public String getInternalIdCode() {
        return internalIdCode;
    }

    public void setInternalIdCode(String internalIdCode) {
        this.internalIdCode = internalIdCode;
    }

    public boolean isLaundryBank() {
        return laundryBank;
    }

    public void setLaundryBank(boolean laundryBank) {
        this.laundryBank = laundryBank;
    }

    public String getLaundryBankAccount() {
        return laundryBankAccount;
    }

    public void setLaundryBankAccount(String laundryBankAccount) {
        this.laundryBankAccount = laundryBankAccount;
    }

}
