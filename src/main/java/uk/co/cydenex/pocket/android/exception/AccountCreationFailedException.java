package uk.co.cydenex.pocket.android.exception;

/**
 * Indicates that a new Cydenex Account could not be created.
 */
public class AccountCreationFailedException extends Exception {
	private static final long serialVersionUID = 334061846033075443L;
	public AccountCreationFailedException(String msg) { super(msg); }
	/**
	 * Keeps the underlying exception as the cause, so its stack trace survives with the message.
	 */
	public AccountCreationFailedException(String msg, Exception ex) { super(msg, ex);}

}
