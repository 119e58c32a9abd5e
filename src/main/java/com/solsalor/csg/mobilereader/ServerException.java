/*
 * Checked exception that carries only a message string, with no cause.
 */
package com.solsalor.csg.mobilereader;

public class ServerException extends Exception
{	
	public ServerException(String message)
	{
		super(message);
	}
}
