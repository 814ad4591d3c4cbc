/*
 * Exercises the data object service against the back end: typed values, pointers, versions,
 * refresh and delete, queries and relations, conflicts reported to the object delegate, saves
 * queued while the server is unreachable, and a local store that failed to open. Tests start the
 * service through the base class helper, by hand with settings, or through the PelmeRix plugin
 * manager. Objects are saved and looked up through the saved and byId helpers, and byId gives null
 * once an object is gone.
 */
package com.ibm.mobile.services.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.SQLException;
import android.location.Location;

import com.ibm.mobile.services.core.IBMBluemix;
import com.ibm.mobile.services.core.PelmeRix;
import com.ibm.mobile.services.data.geo.IBMLineString;
import com.ibm.mobile.services.data.geo.IBMPoint;
import com.ibm.mobile.services.data.geo.IBMPosition;
import com.ibm.mobile.services.data.internal.MBaasJSONSerialization;
import com.ibm.mobile.services.data.internal.localstore.BaasSqliteClientAdpater;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

import bolts.Task;

public class IBMDataTest extends DataTestBase {

	/** A registered specialization */
	@IBMDataObjectSpecialization("Car")
	public static class Car extends IBMDataObject {
	}

	/**
	 * Arguments alternate key and value. An odd count ends in ArrayIndexOutOfBoundsException on
	 * the missing value.
	 */
	private static IBMDataObject saved(String className, Object... keysAndValues) throws InterruptedException {
		IBMDataObject object = new IBMDataObject(className);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			object.setObject((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return complete(object.save());
	}

	/**
	 * Returns the first match or null. The type parameter lets callers take a Car without a cast.
	 */
	private static <T extends IBMDataObject> T byId(String objectId) throws InterruptedException {
		List<T> found = complete(IBMQuery.<T> queryForObjectId(objectId).find());
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Collects ids into a set so that query results compare regardless of order.
	 */
	private static HashSet<String> ids(List<IBMDataObject> objects) {
		HashSet<String> ids = new HashSet<String>();
		for (IBMDataObject object : objects) {
			ids.add(object.getObjectId());
		}
		return ids;
	}

	@Test
	public void objectsOfSeveralClassesAreSavedRefreshedFetchedAndDeleted() throws Exception {
		startDataService();
		// Registration must come before queries so that objects of class "Car" come back as Car.
		IBMDataObject.registerSpecialization(Car.class);
		IBMDataObject owner = saved("Owner", "name", "Ann");
		Location parked = new Location("gps");
		parked.setLatitude(48.85);
		parked.setLongitude(2.35);
		parked.setTime(1400000000000L);
		parked.setAltitude(35);
		IBMLineString route = new IBMLineString(Arrays.asList(new IBMPosition(48.85, 2.35), new IBMPosition(48.86, 2.36)));

		Car car = new Car();
		car.setObject("make", "Volvo");
		car.setObject("bought", new Date(1400000000123L));
		car.setObject("parked", parked);
		car.setObject("photo", new byte[] { 1, 2, 3 });
		car.setObject("route", route);
		car.setObject("garage", new IBMPoint(new IBMPosition(48.87, 2.37)));
		// A point built from the location keeps its time, which is checked after the read-back.
		car.setObject("stop", new IBMPoint(new IBMPosition(parked)));
		car.setObject("owner", owner);
		// The first save gives version "1"; a later save from the copy gives "2".
		assertEquals("1", complete(car.save()).getVersion());

		// read back from the server, as a Car
		Car copy = byId(car.getObjectId());
		assertEquals("Volvo", copy.getObject("make"));
		assertEquals(new Date(1400000000123L), copy.getObject("bought"));
		// a date that another client wrote in UTC is the same instant in any time zone
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
		try {
			// A date tagged "__type":"Date" with a UTC ISO string must give the same instant in
			// another default zone. The zone is restored in finally so other tests are unaffected.
			assertEquals(new Date(1400000000123L), MBaasJSONSerialization.getJSONDeSerializableObject(new JSONObject("{\"__type\":\"Date\",\"iso\":\"2014-05-13T16:53:20.123Z\"}")));
		} finally {
			TimeZone.setDefault(zone);
		}
		assertEquals(48.85, ((Location) copy.getObject("parked")).getLatitude(), 1e-9);
		assertEquals(1400000000000L, ((Location) copy.getObject("parked")).getTime());
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) copy.getObject("photo"));
		assertEquals(route, copy.getObject("route"));
		assertEquals(new IBMPoint(new IBMPosition(48.87, 2.37)), copy.getObject("garage"));
		assertEquals(1400000000000L, ((IBMPoint) copy.getObject("stop")).getPosition().getLocation().getTime());

		// a pointer is fetched when it is needed, and stays fetched
		IBMDataObject pointer = (IBMDataObject) copy.getObject("owner");
		// The pointer arrives without its data. fetchIfNecessary loads it, and a second call
		// returns the same data.
		assertFalse(pointer.isDataAvailable());
		assertEquals("Ann", complete(pointer.fetchIfNecessary()).getObject("name"));
		assertEquals("Ann", complete(pointer.fetchIfNecessary()).getObject("name"));

		// a change saved from the copy reaches the car when it is refreshed
		copy.setObject("make", "Saab");
		assertEquals("2", complete(copy.save()).getVersion());
		assertEquals("Saab", complete(car.<Car> refresh()).getObject("make"));

		complete(car.delete());
		assertNull(byId(car.getObjectId()));
		// refreshing an object that another instance deleted ends in an error
		Task<Car> gone = copy.refresh();
		assertTrue(gone.waitForCompletion(30, TimeUnit.SECONDS));
		assertTrue(gone.isFaulted());
	}

	@Test
	public void localStoreThatFailedToOpenOpensOnTheNextCall() throws Exception {
		try {
			// Opening without a key throws SQLException. The next call with a key succeeds, so the
			// failed open is not kept in the instance map that the base class clears between
			// tests.
			BaasSqliteClientAdpater.getInstance(app, "LS_retried", null);
			fail();
		} catch (SQLException e) {
			// no key
		}
		BaasSqliteClientAdpater store = BaasSqliteClientAdpater.getInstance(app, "LS_retried", APPLICATION_ID);
		store.insertOrReplaceIntoJSONCollection("1", "Car", new JSONObject());
		assertEquals(1, store.selectAllJSONObjectsFromCollection().length());
	}

	@Test
	public void keysWithDotsAndValuesOfOtherTypesAreRefused() throws Exception {
		startDataService();
		IBMDataObject object = new IBMDataObject("Thing");
		// A dotted key is dropped without error: getObject then gives null.
		object.setObject("a.b", 1);
		assertNull(object.getObject("a.b"));

		object.setObject("thread", Thread.currentThread());
		// An unsupported value faults the task at once, so the state is checked without waiting.
		Task<IBMDataObject> save = object.save();
		assertTrue(save.isFaulted());
		assertTrue(save.getError() instanceof IBMDataException);
	}

	@Test
	public void queriesByClassIdAndConditionsCountsAndRelations() throws Exception {
		grantPermissions();
		IBMBluemix.initialize(app, APPLICATION_ID, "example-secret", BAAS_URL);
		// settings without HELO_TIMEOUT
		IBMData.initializeService(Collections.<String, String> emptyMap());
		IBMDataObject ann = saved("Person", "name", "Ann", "age", 30);
		IBMDataObject bob = saved("Person", "name", "Bob", "age", 30);
		saved("Person", "name", "Cy", "age", 40);

		assertEquals(3, complete(IBMQuery.queryForClass("Person").find()).size());
		assertEquals("Ann", byId(ann.getObjectId()).getObject("name"));
		IBMQuery<IBMDataObject> thirty = IBMQuery.queryForClass("Person");
		// Conditions accumulate on one query. Age 30 matches two of the three people, and adding
		// the name narrows that to one.
		thirty.whereKeyEqualsTo("age", 30);
		assertEquals(Integer.valueOf(2), complete(thirty.count()));
		thirty.whereKeyEqualsTo("name", "Bob");
		assertEquals(Collections.singleton(bob.getObjectId()), ids(complete(thirty.find())));

		IBMDataObject team = new IBMDataObject("Team");
		// Relation changes are collected on the object and sent with its save. The relation's
		// query then lists the current members.
		team.getRelationForKey("members").addObject(ann);
		team.getRelationForKey("members").addObject(bob);
		complete(team.save());
		IBMDataRelation members = team.getRelationForKey("members");
		assertEquals(new HashSet<String>(Arrays.asList(ann.getObjectId(), bob.getObjectId())),
				ids(complete(members.<IBMDataObject> getQuery().find())));
		members.removeObject(bob);
		complete(team.save());
		assertEquals(Collections.singleton(ann.getObjectId()), ids(complete(members.<IBMDataObject> getQuery().find())));
	}

	@Test
	public void aSaveOverAnotherVersionReachesTheDelegateAsAConflict() throws Exception {
		startDataService();
		final List<Object[]> conflicts = new Vector<Object[]>();
		final CountDownLatch reapplied = new CountDownLatch(1);
		// The delegate is registered globally. saveSuccess counts down only on version "3": the
		// note is saved as 1, the other instance's save makes 2, and the reapplied change makes 3.
		IBMDataObject.registerObjectDelegate(new IBMDataObjectDelegate() {
			@Override
			public void saveSuccess(IBMDataObject object) {
				if ("3".equals(object.getVersion())) {
					reapplied.countDown();
				}
			}

			@Override
			public void saveConflict(IBMDataObject object, DataConflictType type, Map<String, Object> saved, Map<String, Object> dirty) {
				conflicts.add(new Object[] { object, type, saved });
			}
		});
		IBMDataObject note = saved("Note", "text", "first");
		IBMDataObject other = byId(note.getObjectId());
		other.setObject("text", "second");
		complete(other.save());

		note.setObject("text", "third");
		// The note still holds version 1, so this save conflicts. The delegate gets SAVE and the
		// unsaved changes, and the object takes the server's values.
		complete(note.save());
		assertEquals(1, conflicts.size());
		assertEquals(IBMDataObjectDelegate.DataConflictType.SAVE, conflicts.get(0)[1]);
		assertEquals(Collections.singletonMap("text", "third"), conflicts.get(0)[2]);
		// the object holds the server's version, and the app saves its change again over it
		assertEquals("second", note.getObject("text"));
		@SuppressWarnings("unchecked")
		Map<String, Object> unsaved = (Map<String, Object>) conflicts.get(0)[2];
		// Saving again is reported only through the delegate, so completion is awaited on the
		// latch.
		assertTrue(note.reapplySaves(unsaved, Collections.<String, Object> emptyMap()));
		assertTrue(reapplied.await(30, TimeUnit.SECONDS));
		assertEquals("third", byId(note.getObjectId()).getObject("text"));

		// a save of an object that another client deleted
		complete(other.delete());
		note.setObject("text", "fourth");
		// After the other instance deleted the object, the save is reported as a DELETE conflict,
		// the second entry.
		complete(note.save());
		assertEquals(IBMDataObjectDelegate.DataConflictType.DELETE, conflicts.get(1)[1]);
	}

	@Test
	public void objectsSavedWhileTheServerCannotBeReachedAreSentAfterARestart() throws Exception {
		IBMDataObject member = new IBMDataObject("Member");
		IBMDataObject club = new IBMDataObject("Club");
		// a server that takes the connection but never answers
		try (ServerSocket unreachable = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			grantPermissions();
			IBMBluemix.initialize(app, APPLICATION_ID, "example-secret", "http://localhost:" + unreachable.getLocalPort());
			IBMData data = IBMData.initializeService(Collections.singletonMap("HELO_TIMEOUT", "1000"));
			club.setObject("name", "Chess");
			club.setObject("founded", new Date(1400000000000L));
			// The relation points at a member that is not saved yet.
			club.getRelationForKey("members").addObject(member);
			Task<IBMDataObject> save = club.save();
			data.saveSDKState();
			// the save fails with the transport's error (before the stop, which drops what is not sent yet), and the
			// object waits in the local store
			assertTrue(save.waitForCompletion(30, TimeUnit.SECONDS));
			assertTrue(save.getError().getCause() instanceof SocketTimeoutException);
			data.stop();
		}

		// the app starts again, with the server there
		startApp();
		stopDataService();
		startDataService();
		IBMDataObject sent = null;
		// Polls up to 50 times at 200 ms intervals, about ten seconds, for the queued object to
		// appear.
		for (int i = 0; i < 50 && sent == null; i++) {
			Thread.sleep(200);
			sent = byId(club.getObjectId());
		}
		assertEquals("Chess", sent.getObject("name"));
		assertEquals(new Date(1400000000000L), sent.getObject("founded"));
		complete(member.save());
		assertEquals(Collections.singleton(member.getObjectId()),
				ids(complete(club.getRelationForKey("members").<IBMDataObject> getQuery().find())));
	}

	@Test
	public void usersAndDevicesAreDataObjects() throws Exception {
		startDataService();
		IBMDataObject.registerSpecialization(IBMUser.class);
		IBMUser user = new IBMUser();
		// A new user's object id equals its UUID.
		assertEquals(user.getObjectId(), user.getUUID());
		user.setObject("email", "ann@example.com");
		complete(user.save());
		IBMDevice device = IBMDevice.getCurrentDevice();
		// The device record saved here carries the hardware id and the "ANDROID" platform, checked
		// below.
		device.updateLastLocation();
		complete(device.save());

		// Querying by the IBMUser class relies on the registration made above.
		List<IBMUser> users = complete(IBMQuery.<IBMUser> queryForClass(IBMUser.class).find());
		assertEquals("ann@example.com", users.get(0).getObject("email"));
		IBMDataObject stored = byId(device.getObjectId());
		assertEquals(IBMBluemix.getCurrentDevice().getHardwareId(), stored.getObject("hardwareId"));
		assertEquals("ANDROID", stored.getObject("platform"));
	}

	@Test
	public void theServicePluginOfPelmeRixStartsTheDataService() throws Exception {
		grantPermissions();
		IBMBluemix.initialize(app, APPLICATION_ID, "example-secret", BAAS_URL);
		// Initializing the SDK registers the data service plugin, which starts the service, so
		// saving works without calling IBMData.initializeService.
		PelmeRix.initializeSDK(app);

		assertTrue(PelmeRix.getPluginManager().getPluginByClass(IBMDataService.class) != null);
		IBMDataObject note = saved("PluginNote", "text", "hello");
		assertEquals("hello", byId(note.getObjectId()).getObject("text"));
	}
}
