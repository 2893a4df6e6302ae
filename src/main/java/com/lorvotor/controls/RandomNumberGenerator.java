package com.lorvotor.controls;

import java.util.concurrent.ThreadLocalRandom;

public class RandomNumberGenerator {
	/**
	 * A random int from min (inclusive) to max (exclusive).
	 */
	public int next(int min, int max) {
		return ThreadLocalRandom.current().nextInt(min, max);
	}
}
