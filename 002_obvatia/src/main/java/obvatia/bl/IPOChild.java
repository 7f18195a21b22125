package obvatia.bl;

/**
 * A persistent object stored as a child row of an owner object. The db flag tells the child
 * delegate what to do with the row when the owner's children are stored:
 * 'I' insert, 'U' update, 'D' delete; any other flag (' ' or 'X' for loaded, unchanged rows)
 * leaves the row as it is.
 */
public interface IPOChild {

    /**
     * 'I', 'U' and 'D' are the only flags the child delegate acts on. Every other value leaves the
     * row untouched.
     */
    public char getDbFlag();

    /**
     * Setting 'D' on a loaded child is how its row gets deleted when the owner's children are
     * stored.
     */
    public void setDbFlag(char dbFlag);
}
