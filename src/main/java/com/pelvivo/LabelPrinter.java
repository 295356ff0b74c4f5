/*
 * Declares an empty class with no fields or methods.
 */
package com.pelvivo;

public class LabelPrinter {

}
