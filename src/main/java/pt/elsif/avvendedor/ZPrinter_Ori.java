/*
 * Declares a public class that has no fields or methods.
 */
package pt.elsif.avvendedor;

public class ZPrinter_Ori{ 
}
