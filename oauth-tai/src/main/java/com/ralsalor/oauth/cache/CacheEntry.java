package com.ralsalor.oauth.cache;

import java.util.Date;

/**
 * One value of a CommonCache with its time to live in seconds (ssl, 0 = never expires), counted from the time
 * it was set, and the time it was last read (for the least recently used order).
 */
public class CacheEntry<K, V> {

	private final K key;
	private final V value;
	private final long ssl;
	private final long creationTime;
	private Date lastAccessTime;

	public CacheEntry(K key, V value, long expiredSecs) {
		this.key = key;
		this.value = value;
		this.ssl = expiredSecs;
		this.lastAccessTime = new Date();
		this.creationTime = lastAccessTime.getTime();
	}

	public boolean isExpired() {
		return ssl != 0L && System.currentTimeMillis() - creationTime >= ssl * 1000;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}

	public long getSsl() {
		return ssl;
	}

	public Date getLastAccessTime() {
		return lastAccessTime;
	}

	public void setLastAccessTime(Date lastAccessTime) {
		this.lastAccessTime = lastAccessTime;
	}
}
