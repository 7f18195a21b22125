package obvatia.bl;

import obvatia.bl.customer.Language;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Persistent object with translated descriptions, one {@link DescriptionObject} per language.
 * A description without language is the text valid in every language (for example a customer
 * specific text, or the text chosen for printing on an invoice).
 */
public abstract class PersistentObjectDesc extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private ArrayList<DescriptionObject> allDescriptions = new ArrayList<DescriptionObject>();

    public PersistentObjectDesc() {
        super();
    }

    public PersistentObjectDesc(long ID) {
        super(ID);
    }

    public ArrayList<DescriptionObject> getAllDescriptions() {
        return allDescriptions;
    }

    /**
     * Uses the given list itself as description list; null gives an empty list.
     */
    public void setAllDescriptions(ArrayList<DescriptionObject> allDescriptions) {
        // No copy is made. Later changes to the caller's list show in this object, and the other
        // way round.
        this.allDescriptions = allDescriptions != null ? allDescriptions : new ArrayList<DescriptionObject>();
    }

    /**
     * Takes the descriptions of any collection, for example the ones loaded by the description
     * helper; null gives an empty list.
     */
    public void setAllDescriptions(Collection<DescriptionObject> descriptions) {
        // An ArrayList is kept itself, without a copy. Any other collection is copied.
        if (descriptions instanceof ArrayList) {
            // The cast picks the ArrayList overload, the more specific one. Without it this method
            // would call itself endlessly.
            setAllDescriptions((ArrayList<DescriptionObject>) descriptions);
        } else {
            this.allDescriptions = descriptions != null ? new ArrayList<DescriptionObject>(descriptions)
                    : new ArrayList<DescriptionObject>();
        }
    }

    /**
     * Replaces all descriptions by the single text in the given language, flagged as loaded.
     */
    public void setAllDescriptions(Language language, String description) {
        this.allDescriptions = new ArrayList<DescriptionObject>(1);
        // 'X' is the flag of a loaded row.
        this.allDescriptions.add(new DescriptionObject('X', language, description));
    }

    /**
     * Adds the description; an existing description in the same language (or also without
     * language) is replaced by it.
     */
    public void addDescription(DescriptionObject description) {
        if (description == null) {
            return;
        }
        if (allDescriptions == null) {
            allDescriptions = new ArrayList<DescriptionObject>();
        }
        for (int i = 0; i < allDescriptions.size(); i++) {
            DescriptionObject existing = allDescriptions.get(i);
            // Only the first match is replaced. A description without language matches only
            // another one without language.
            if (existing != null && isSameLanguage(existing.getLanguage(), description.getLanguage())) {
                allDescriptions.set(i, description);
                return;
            }
        }
        allDescriptions.add(description);
    }

    public void removeAllDescriptions() {
        if (allDescriptions == null) {
            allDescriptions = new ArrayList<DescriptionObject>();
        } else {
            allDescriptions.clear();
        }
    }

    /**
     * Returns the description in the given language. When there is none, the description
     * without language is returned, and null when that is missing too.
     */
    public DescriptionObject getDescription(Language language) {
        if (allDescriptions == null) {
            return null;
        }
        DescriptionObject withoutLanguage = null;
        for (DescriptionObject description : allDescriptions) {
            if (description == null) {
                continue;
            }
            // With language null, the first description without language matches here.
            if (isSameLanguage(description.getLanguage(), language)) {
                return description;
            }
            // Keeps the first description without language as a fallback but goes on, because an
            // exact language match anywhere in the list wins.
            if (description.getLanguage() == null && withoutLanguage == null) {
                withoutLanguage = description;
            }
        }
        return withoutLanguage;
    }

    /**
     * Text of the description without language (the one prepared for printing). When there is
     * no such description, the text of the first description is returned, or null without any
     * description.
     */
    public String getStrDescription() {
        if (allDescriptions == null || allDescriptions.isEmpty()) {
            return null;
        }
        for (DescriptionObject description : allDescriptions) {
            if (description != null && description.getLanguage() == null) {
                return description.getDescription();
            }
        }
        // If the first element is null, null is answered even when later descriptions exist.
        DescriptionObject first = allDescriptions.get(0);
        return first != null ? first.getDescription() : null;
    }

    /**
     * Two languages are the same when both are missing or both are the same stored language
     * (same ID).
     */
    private static boolean isSameLanguage(Language first, Language second) {
        if (first == null || second == null) {
            // Null matches only null, so a description without language is never taken as the text
            // of a given language here.
            return first == second;
        }
        return first.equals(second);
    }
}
