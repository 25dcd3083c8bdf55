/*
 * Plain holder whose public fields start at neutral defaults; a check fills only the fields it
 * uses.
 */
package pt.elsif.avvendedor;

/**
 * Several results of one check at once: boolResult tells whether it passed, retMsg carries the
 * message to show (a warning may come with boolResult true), strResult and dblResult a value the
 * check found.
 */
public class RetDiversos {

	public boolean boolResult = false;

	public String retMsg = "";

	public String strResult = "";

	public double dblResult = 0;
}
