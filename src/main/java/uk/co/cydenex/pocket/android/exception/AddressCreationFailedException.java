/*
 * Checked exception signalling that a new address could not be created; the no-argument form
 * supplies a default message.
 */
package uk.co.cydenex.pocket.android.exception;

public class AddressCreationFailedException extends Exception {
	private static final long serialVersionUID = 3045885756710920458L;
	
	public AddressCreationFailedException() { super("Failed to create the new address");}
	public AddressCreationFailedException(String msg) { super(msg);}
	public AddressCreationFailedException(String msg, Exception ex) { super(msg, ex);}

}
