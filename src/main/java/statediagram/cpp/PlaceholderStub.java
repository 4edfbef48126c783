/*
 * Declares a public class that has no fields or methods.
 */
package statediagram.cpp;

public class PlaceholderStub {

}
