package com.belsavia.full.ngono;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Distinct request codes for PendingIntents, so that an equal intent is not reused with old
 * extras. Seeded from the clock, so codes don't repeat after a restart.
 */
final class IdGenerator
{
	private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() & 0x3fffffff));

	private IdGenerator()
	{
	}

	static int next()
	{
		return NEXT.incrementAndGet();
	}
}
