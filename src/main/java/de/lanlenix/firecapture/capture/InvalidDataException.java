/*
 * Checked exception that carries only a message text.
 */
package de.lanlenix.firecapture.capture;

public class InvalidDataException extends Exception
{
	public InvalidDataException(String message)
	{
		super(message);
	}
}
