/*
 * Checked exception carrying a fixed message for a failed authentication.
 */
package desfire;

public class AuthenticationException extends Exception
{	
	public AuthenticationException() 
	{
		 super("Desfire authentication error");
	}
	
}
