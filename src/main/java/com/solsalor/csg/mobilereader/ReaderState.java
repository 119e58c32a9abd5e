/*
 * Lists the stages a reader session moves through, from INITIAL through media, payment and
 * verification pairs to balance-inquiry and transaction phases, and compares a wanted stage with
 * the one stored in the shared TransactionSession.
 */
package com.solsalor.csg.mobilereader;

import app.reader.model.TransactionSession;

public enum ReaderState
{
	INITIAL,

	AWAITING_MEDIA,
	RECEIVED_MEDIA,

	AWAITING_PAYMENT,
	RECEIVED_PAYMENT,

	AWAITING_VERIFICATION,
	RECEIVED_VERIFICATION,

	PRE_BALANCE_INQUIRY,
	RUNNING_BALANCE_INQUIRY,
	POST_BALANCE_INQUIRY,

	PRE_TRANSACTION,
	RUNNING_TRANSACTION,
	POST_TRANSACTION;

	public static boolean checkTransition(ReaderState expected,
	                               ReaderState actual,
	                               String location)
	{
		if(expected == actual)
		{
			return true;
		}

		return false;
	}

	/**
	 * Reads the current state from the TransactionSession singleton and reports whether it equals
	 * expected.
	 */
	public static boolean isCurrent(ReaderState expected, String location)
	{
		TransactionSession session
		= TransactionSession.getInstance();

		return checkTransition(expected, session.getReaderState(), location);
	}

	//Convert null-safe names to strings
	//Use this method rather than inline .name() calls to be safe
	private static String describeState(ReaderState state)
	{
		return (state == null) ? "null" : state.name();
	}
}
