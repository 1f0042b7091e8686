/*
 * Checked exception for a failed payment card creation, built with a default message, a given
 * message, or a message plus its cause.
 */
package uk.co.cydenex.pocket.android.exception;

public class PaymentCardCreationFailedException extends Exception {
	private static final long serialVersionUID = -2709753159920508033L;
	
	public PaymentCardCreationFailedException() { super("Failed to create a new payment card");}
	public PaymentCardCreationFailedException(String msg) { super(msg);}
	public PaymentCardCreationFailedException(String msg, Exception ex) { super(msg, ex); }
}
