/*
 * Declares an empty public class with no fields or methods.
 */
package pt.elsif.autil;

public class ZPrinterLib {
}
