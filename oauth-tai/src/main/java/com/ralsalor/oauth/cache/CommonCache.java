/*
 * Bounded key-value cache whose entries may carry an expiry, backed by a concurrent map plus two
 * priority queues that hold the same entries: one ordered by time left before expiry, one by last
 * access. Once the map holds capacity entries, set first drops expired entries from the head of
 * the expiry queue and, if none went, the least recently accessed one. get returns unexpired
 * values and re-inserts the entry into both queues with a fresh access time, since a priority
 * queue does not reorder an element changed in place.
 */
package com.ralsalor.oauth.cache;

import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;

public class CommonCache <K,V> {

	private ConcurrentHashMap<K, CacheEntry<K,V>> map;
	private int maxSize = 10;
	
	final PriorityBlockingQueue<CacheEntry<K,V>> expiredQueue; 
	final PriorityBlockingQueue<CacheEntry<K,V>> lruQueue; 

	public CommonCache (int capacity)
	{
		this.maxSize = capacity;
		map = new ConcurrentHashMap<K, CacheEntry<K,V>>(capacity);

		// entries without expiry go last; others are ordered by remaining lifetime
		expiredQueue = new PriorityBlockingQueue<CacheEntry<K,V>>(capacity,new Comparator<CacheEntry<K,V>>(){
			@Override
			public int compare(CacheEntry<K, V> o1, CacheEntry<K, V> o2) {		
				long timeNow = System.currentTimeMillis();
				long s1 = o1.getSsl(); 
				long s2 = o2.getSsl();
				if(s1==s2&&0L==s1) return 0;
				if(0L==s1) return 1;
				if(0L==s2) return -1;
				// Example: getSsl 60 with last access 20 s ago gives 60000-20000=40000; getSsl 30
				// with access 5 s ago gives 25000, so the second sorts first.
				long t1 = o1.getSsl()*1000-(timeNow-o1.getLastAccessTime().getTime());
				long t2 = o2.getSsl()*1000-(timeNow-o2.getLastAccessTime().getTime());
				if(t1==t2) return 0;
				return t1>t2?1:-1;
			}			
		});

		lruQueue =new PriorityBlockingQueue<CacheEntry<K,V>>(capacity,new Comparator<CacheEntry<K,V>>(){
			@Override
			public int compare(CacheEntry<K, V> o1, CacheEntry<K, V> o2) {					
				Date d1 = o1.getLastAccessTime(); 
				Date d2 = o2.getLastAccessTime();
				int result = 0;
				if(d1.getTime()!=d2.getTime())
					result = d1.getTime()>d2.getTime()?1:-1; 
				return result;
			}			
		});	
	}
	
	public V get(K key){
		V result = null;
		try {
			// Any exception, including one from the lookup, is swallowed and yields null.
			result = this.get(key, null);
		} catch (Exception e) {			
		}
		return result;
	}

	public V get(K key,Callable callableOnCacheMiss) throws Exception{

		V result = null;

		CacheEntry<K,V> entry = map.get(key);

		if(null!=entry&&!entry.isExpired()){
			result =  entry.getValue();
			if (expiredQueue.remove(entry)) { // only the thread that took the entry out puts it back
				lruQueue.remove(entry);  
				entry.setLastAccessTime(new Date());
				expiredQueue.put(entry);
				lruQueue.put(entry);
			}
		}	

		// The loaded value is returned but not stored, and an expired entry is left in place.
		if(null==result&&null!=callableOnCacheMiss)	result =(V) callableOnCacheMiss.call();

		return result;
	}

	public void set(K key, V value){
		this.set(key, value, 0L);
	}
	
	public void set(K key, V value,long expiredSecs){
		
		if (map.size() >= maxSize) { // reach max size
			int removedNum = this.removeExpiredEntry(); // firstly, try to remove
														// all expired entries.
			if (removedNum == 0) { // if no expired entries removed, remove
									// entries with lru algorithm.
				this.removeLRUEntry();
			}
		}
		
		CacheEntry<K, V> entry = new CacheEntry<K,V>(key, value,expiredSecs);

		CacheEntry<K, V> replaced = map.put(key, entry);
		if (null != replaced) { // the old entry of the key leaves both queues
			expiredQueue.remove(replaced);
			lruQueue.remove(replaced);
		}
		expiredQueue.put(entry);
		lruQueue.put(entry);
	}
	
	public boolean hasKey(K key)
	{
		// Checks the map only, so an expired entry still counts as present.
		return (map!=null)&&map.containsKey(key);
	}
	
	private int removeExpiredEntry() {
		int removedNum = 0;
		CacheEntry<K, V> entry = null;
		// Stops at the first unexpired head, so expired entries behind it stay until they reach
		// the head.
		while ((entry = expiredQueue.peek()) != null	&& entry.isExpired()) {
			expiredQueue.poll();
			lruQueue.remove(entry);
			map.remove(entry.getKey());
			removedNum++;
		}
		return removedNum;
	}

	private void removeLRUEntry(){
		CacheEntry<K,V> entry =lruQueue.poll();
		expiredQueue.remove(entry);
		map.remove(entry.getKey());
	}
	
	/**
	 * Stores one entry without expiry and prints it back.
	 */
	public static void main(String[] args) throws Exception {
		CommonCache<String,String> cache = new CommonCache<String, String>(3);
		cache.set("TestKey", "ABCD");
		System.out.println("hello cache:"+cache.get("TestKey"));
	}

}
