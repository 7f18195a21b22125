/*
 * Declares an empty public class with no fields or methods.
 */
package obvatia.patchclient;

public class Dummy {
}
