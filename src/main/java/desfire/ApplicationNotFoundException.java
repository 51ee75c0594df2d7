/*
 * Checked exception carrying a fixed message for a missing application ID.
 */
package desfire;

public class ApplicationNotFoundException extends Exception
{	
	public ApplicationNotFoundException() 
	{
		 super("Desfire ApplicationID not found");
	}
	
}
