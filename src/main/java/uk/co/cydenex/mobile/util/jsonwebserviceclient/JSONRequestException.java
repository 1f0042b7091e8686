/*
 * A checked exception built from either a message or a wrapped cause.
 */
package uk.co.cydenex.mobile.util.jsonwebserviceclient;

public class JSONRequestException extends Exception
{
	public JSONRequestException(String message)
	{
		super(message);
	}
	
	public JSONRequestException(Throwable t)
	{
		super(t);
	}
}
