package obvatia.swing;

/**
 * Builds the keys under which the help texts of a form are filed.
 */
public final class ABSHelpKeysGenerator {

    private ABSHelpKeysGenerator() {
    }

    /**
     * The simple name of the class: without package and without the part after a '$'.
     */
    public static String getClassNameNoPackage(Class cls) {
        // For example, "a.b.Form$1" gives "Form", so inner and anonymous classes share the key of
        // their outer class.
        String name = cls.getName();
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            name = name.substring(dot + 1);
        }
        int dollar = name.indexOf('$');
        if (dollar >= 0) {
            name = name.substring(0, dollar);
        }
        return name;
    }
}
