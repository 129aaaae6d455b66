/*
 * One static AtomicInteger is incremented atomically, so concurrent callers get distinct ids; the
 * first id is 1.
 */
package com.dev.app.pro.halim.hafize;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on each call, so that PendingIntents with equal
 * intents are not merged.
 */
public final class PendingIdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger();

	private PendingIdGenerator() {
	}

	public static int nextId() {
		return lastId.incrementAndGet();
	}
}
