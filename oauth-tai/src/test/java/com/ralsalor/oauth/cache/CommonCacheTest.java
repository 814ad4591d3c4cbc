/*
 * Checks CommonCache: its main method's output, expiry after a time to live counted from when a
 * value was set, and least recently used eviction once a cache of three entries gets a fourth. The
 * short sleeps keep the entries' access times apart.
 */
package com.ralsalor.oauth.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class CommonCacheTest {

	@Test
	public void mainPrintsTheCachedValue() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			CommonCache.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("hello cache:ABCD", printed.toString().trim());
	}

	@Test
	public void anEntryExpiresAfterItsTimeToLiveThoughItIsRead() throws Exception {
		CommonCache<String, String> cache = new CommonCache<String, String>(3);
		// "token" lives 1 second; "key" is set without a time to live and does not expire.
		cache.set("token", "claims", 1);
		cache.set("key", "value");
		Thread.sleep(600);
		// Reading at 0.6 seconds does not extend the life, so at 1.2 seconds the entry is gone.
		assertEquals("claims", cache.get("token"));
		Thread.sleep(600);
		assertNull(cache.get("token"));
		assertEquals("value", cache.get("key"));
		// The supplier fills a missing key, so the expired entry is replaced by "computed".
		assertEquals("computed", cache.get("token", () -> "computed"));
	}

	@Test
	public void theLeastRecentlyUsedEntryGoesFirst() throws Exception {
		CommonCache<String, String> cache = new CommonCache<String, String>(3);
		for (String key : new String[] { "a", "b", "c" }) {
			cache.set(key, key);
			Thread.sleep(5);
		}
		// Reading "a" renews its access time, which leaves "b" as the least recently used entry
		// when "d" arrives.
		cache.get("a");
		Thread.sleep(5);
		cache.set("d", "d");
		assertFalse(cache.hasKey("b"));
		assertTrue(cache.hasKey("a") && cache.hasKey("c") && cache.hasKey("d"));
	}

	@Test
	public void settingAKeyAgainRenewsItsPlace() throws Exception {
		CommonCache<String, String> cache = new CommonCache<String, String>(3);
		// Setting "a" a second time renews its place, so "b" is still the oldest when "d" pushes
		// the cache past three.
		for (String key : new String[] { "a", "b", "a", "c" }) {
			cache.set(key, key);
			Thread.sleep(5);
		}
		cache.set("d", "d");
		assertFalse(cache.hasKey("b"));
		assertTrue(cache.hasKey("a") && cache.hasKey("c") && cache.hasKey("d"));
	}
}
