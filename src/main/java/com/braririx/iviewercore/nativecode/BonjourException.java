/*
 * Carries a DNS-SD failure as a checked exception with a plain-text message. messageForError maps
 * a numeric DNS-SD result code to that text, which callers can then pass to the constructor.
 */
package com.braririx.iviewercore.nativecode;

/**
 * A DNS-SD failure, thrown by Bonjour's native operations with the text of messageForError.
 */
public class BonjourException extends Exception
{
	public BonjourException(String message)
	{
		super(message);
	}

	/** The text for a DNS-SD error code (kDNSServiceErr_*). */
	public static String messageForError(int errorCode)
	{
		// A code missing from this table, including any positive value, falls to the default text,
		// which keeps the number; for example, -65546 gives "Unknown error -65546".
		switch (errorCode)
		{
			case 0: return "No error";
			case -65538: return "No such name";
			case -65539: return "Out of memory";
			case -65540: return "Bad parameter";
			case -65541: return "Bad reference";
			case -65542: return "Bad state";
			case -65543: return "Bad flags";
			case -65544: return "Unsupported";
			case -65545: return "Not initialized";
			case -65547: return "Already registered";
			case -65548: return "Name conflict";
			case -65549: return "Invalid";
			case -65550: return "Firewall";
			case -65551: return "Incompatible";
			case -65552: return "Bad interface index";
			case -65553: return "Refused";
			case -65554: return "No such record";
			case -65555: return "No authentication";
			case -65556: return "No such key";
			case -65557: return "NAT traversal";
			case -65558: return "Double NAT";
			case -65559: return "Bad time";
			case -65563: return "Service not running";
			case -65568: return "Timeout";
			default: return "Unknown error " + errorCode;
		}
	}
}
