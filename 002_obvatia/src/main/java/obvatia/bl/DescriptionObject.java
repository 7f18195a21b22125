package obvatia.bl;

import obvatia.bl.customer.Language;

import java.util.ArrayList;

/**
 * One translated description of an object (a row of a *_DESC table): the language, the text and,
 * for tables with several text columns, the further texts by position.
 * A description without language stands for the text to use whatever the language is, for
 * example a customer specific description.
 */
public class DescriptionObject extends PersistentObject implements IPOChild {

    private static final long serialVersionUID = 1L;

    /**
     * 'I' insert, 'U' update, 'D' delete, 'X' or ' ' loaded and unchanged.
     */
    private char dbFlag = ' ';

    private Language language;

    private String description;

    /**
     * Texts of the further text columns, by position (0 = first extra column).
     */
    private ArrayList<String> descriptionList;

    /**
     * Flag ' ' (loaded, unchanged) and no language, meaning the text applies to any language.
     */
    public DescriptionObject() {
        super();
    }

    public DescriptionObject(char dbFlag, Language language, String description) {
        super();
        this.dbFlag = dbFlag;
        this.language = language;
        this.description = description;
    }

    @Override
    public char getDbFlag() {
        return dbFlag;
    }

    @Override
    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ArrayList<String> getDescriptionList() {
        return descriptionList;
    }

    public void setDescriptionList(ArrayList<String> descriptionList) {
        this.descriptionList = descriptionList;
    }

    /**
     * Sets the text at the given position of the description list. The list is created or
     * extended with empty (null) entries as needed, so setDescriptionListAtPos("x", 2) on an empty
     * list gives [null, null, "x"].
     */
    public void setDescriptionListAtPos(String text, int pos) {
        // The capacity fits the requested position. A negative pos throws, either here or at set.
        if (descriptionList == null) {
            descriptionList = new ArrayList<String>(pos + 1);
        }
        // Pads with null until index pos exists. Entries beyond pos are kept.
        while (descriptionList.size() <= pos) {
            descriptionList.add(null);
        }
        // Overwrites any text already at pos.
        descriptionList.set(pos, text);
    }

    /**
     * The text itself, so that the object can be shown directly in lists.
     */
    @Override
    public String toString() {
        // A null description shows as "" so lists never display "null".
        return description == null ? "" : description;
    }
}
