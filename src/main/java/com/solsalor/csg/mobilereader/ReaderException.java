/*
 * Checked exception carrying only a message; callers must catch or declare it.
 */
package com.solsalor.csg.mobilereader;

public class ReaderException extends Exception
{
	public static final String CODE = "038C38EE";

	public ReaderException(String message)
	{
		super(message);
	}
}
