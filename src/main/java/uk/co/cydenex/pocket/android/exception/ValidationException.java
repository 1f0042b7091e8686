/*
 * Checked exception carrying only a message that describes a failed validation.
 */
package uk.co.cydenex.pocket.android.exception;

public class ValidationException extends Exception {
	private static final long serialVersionUID = -2290684323107783194L;
		
	public ValidationException(String msg) { super(msg);}

}
