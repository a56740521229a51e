/*
 * Keeps the set of nonces issued for billing requests; the class lock guards it, so callers on any
 * thread see one set.
 */
package com.ralnovik.appli3;

import java.security.SecureRandom;
import java.util.HashSet;

/**
 * 課金リクエストのnonce管理
 */
public class Security
{
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final HashSet<Long> sKnownNonces = new HashSet<Long>();

	public static synchronized long generateNonce()
	{
		// A random 64-bit value; a repeat of a value still in the set leaves the set unchanged.
		long nonce = RANDOM.nextLong();
		sKnownNonces.add(nonce);
		return nonce;
	}

	public static synchronized void removeNonce(long nonce)
	{
		sKnownNonces.remove(nonce);
	}

	public static synchronized boolean isNonceKnown(long nonce)
	{
		return sKnownNonces.contains(nonce);
	}
}
