/*
 * Runs as a chain of blocking steps. complete waits up to 30 seconds on each bolts Task and
 * rethrows its error, so every step sees the previous one's result. run saves, reads, relates,
 * counts and deletes objects, then forces a save conflict that a registered delegate reports. It
 * then restarts the data service against a socket that never answers, so a save is held locally,
 * and sends it once the service points at baasUrl again. Users, devices, the Cordova plugins,
 * location areas and file sync follow, and the data service is stopped last.
 */
package mobile.services.example;

import android.app.Application;
import android.location.Location;

import com.ibm.mobile.services.cordova.data.CDVIBMData;
import com.ibm.mobile.services.cordova.data.CDVIBMQuery;
import com.ibm.mobile.services.data.IBMData;
import com.ibm.mobile.services.data.IBMDataObject;
import com.ibm.mobile.services.data.IBMDataObjectDelegate;
import com.ibm.mobile.services.data.IBMDataObjectSpecialization;
import com.ibm.mobile.services.data.IBMDataRelation;
import com.ibm.mobile.services.data.IBMDevice;
import com.ibm.mobile.services.data.IBMQuery;
import com.ibm.mobile.services.data.IBMUser;
import com.ibm.mobile.services.data.geo.IBMGeometry;
import com.ibm.mobile.services.data.geo.IBMLineString;
import com.ibm.mobile.services.data.geo.IBMLinearRing;
import com.ibm.mobile.services.data.geo.IBMPoint;
import com.ibm.mobile.services.data.geo.IBMPosition;
import com.ibm.mobile.services.location.geo.IBMArea;
import com.ibm.mobile.services.location.geo.IBMCircleArea;
import com.ibm.mobile.services.location.geo.IBMPolygonArea;
import com.ibm.mobile.services.location.internal.geo.IBMAreaVisitor;
import com.ibm.mobile.services.location.objects.IBMPointOfInterest;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

import bolts.Task;

/**
 * The example app's data part (ExampleApp runs it once the SDK is initialized): objects, queries, relations,
 * conflicts, the local store, users and devices, the Cordova plugins and location areas, printing what each gives.
 */
class DataExample {

	private static final String APPLICATION_ID = "example-app-id";

	/** A class of objects that the example registers */
	@IBMDataObjectSpecialization("Car")
	public static class Car extends IBMDataObject {
	}

	/**
	 * A faulted task's error is thrown as is, so callers see the underlying exception rather than
	 * a null result.
	 */
	private static <T> T complete(Task<T> task) throws Exception {
		task.waitForCompletion(30, TimeUnit.SECONDS);
		if (task.isFaulted()) {
			throw task.getError();
		}
		return task.getResult();
	}

	private static <T extends IBMDataObject> List<T> find(IBMQuery<T> query) throws Exception {
		return complete(query.find());
	}

	/**
	 * Builds text such as Car id v1 { make=... }. Byte arrays print their contents, and related
	 * objects print only as -> and their object id, so describing fetches nothing. Geometries
	 * print as GeoJSON.
	 */
	private static String describe(IBMDataObject object) {
		StringBuilder description = new StringBuilder(object.getClassName()).append(' ').append(object.getObjectId())
				.append(" v").append(object.getVersion()).append(" {");
		for (String key : object.allKeys()) {
			Object value = object.getObject(key);
			description.append(' ').append(key).append('=').append(value instanceof byte[] ? Arrays.toString((byte[]) value)
					: value instanceof IBMDataObject ? "-> " + ((IBMDataObject) value).getObjectId()
					: value instanceof IBMGeometry ? ((IBMGeometry) value).toGeoJSON() : value);
		}
		return description.append(" }").toString();
	}

	static void run(Application app, String baasUrl) throws Exception {
		System.out.println("== Data");
		// PelmeRix.initializeSDK has started the data service through its plugin
		IBMDataObject greeting = new IBMDataObject("Greeting");
		greeting.setObject("text", "saved through the service that the PelmeRix plugin started");
		System.out.println("Saved " + describe(complete(greeting.save())));

		IBMData data = IBMData.initializeService();
		// Registered before the query below, so the object read back prints Car as its class name.
		IBMDataObject.registerSpecialization(Car.class);
		IBMDataObject owner = new IBMDataObject("Owner");
		owner.setObject("name", "Ann");
		complete(owner.save());
		Location parked = new Location("gps");
		parked.setLatitude(48.85);
		parked.setLongitude(2.35);
		Car car = new Car();
		car.setObject("make", "Volvo");
		car.setObject("bought", new Date(1400000000000L));
		car.setObject("parked", parked);
		car.setObject("photo", new byte[] { 1, 2, 3 });
		car.setObject("route", new IBMLineString(Arrays.asList(new IBMPosition(48.85, 2.35), new IBMPosition(48.86, 2.36))));
		car.setObject("garage", new IBMPoint(new IBMPosition(48.87, 2.37)));
		// The owner is saved first so that the car can point to it by object id.
		car.setObject("owner", owner);
		System.out.println("Saved " + describe(complete(car.save())));
		Car copy = find(IBMQuery.<Car> queryForObjectId(car.getObjectId())).get(0);
		System.out.println("Read back as " + copy.getClass().getSimpleName() + ": " + describe(copy));
		IBMDataObject pointer = (IBMDataObject) copy.getObject("owner");
		// The value read back under owner is completed by fetchIfNecessary before describe prints
		// its fields.
		System.out.println("Owner fetched when needed: " + describe(complete(pointer.fetchIfNecessary())));
		// The change is saved through the copy, so refreshing the first car object picks up the
		// new make and version.
		copy.setObject("make", "Saab");
		complete(copy.save());
		System.out.println("Refreshed after a change from another copy: " + describe(complete(car.refresh())));

		IBMDataObject team = new IBMDataObject("Team");
		List<IBMDataObject> people = new ArrayList<IBMDataObject>();
		for (Object[] person : new Object[][] { { "Ann", 30 }, { "Bob", 30 }, { "Cy", 40 } }) {
			IBMDataObject object = new IBMDataObject("Person");
			object.setObject("name", person[0]);
			object.setObject("age", person[1]);
			people.add(complete(object.save()));
			// Each person is saved before being added to the relation, and the team is saved once
			// after the loop.
			team.getRelationForKey("members").addObject(object);
		}
		complete(team.save());
		IBMQuery<IBMDataObject> thirty = IBMQuery.queryForClass("Person");
		// This matches two of the three people, the ones aged 30.
		thirty.whereKeyEqualsTo("age", 30);
		System.out.println("People: " + find(IBMQuery.queryForClass("Person")).size() + ", aged 30: " + complete(thirty.count()));
		// The second condition narrows the same query object, so both conditions apply and one
		// person matches.
		thirty.whereKeyEqualsTo("name", "Bob");
		System.out.println("Aged 30 and named Bob: " + describe(find(thirty).get(0)));
		IBMDataRelation members = team.getRelationForKey("members");
		// people.get(2) is the third person, aged 40. After the save, the relation's query finds
		// the two who remain.
		members.removeObject(people.get(2));
		complete(team.save());
		System.out.println("Team members after one left: " + find(members.<IBMDataObject> getQuery()).size());
		complete(car.delete());
		// A deleted object is no longer found by its id, so this prints 0.
		System.out.println("Deleted the car, found by id: " + find(IBMQuery.queryForObjectId(car.getObjectId())).size());

		// run waits up to 30 seconds on this latch for saveConflict to be called.
		final CountDownLatch conflicted = new CountDownLatch(1);
		IBMDataObject.registerObjectDelegate(new IBMDataObjectDelegate() {
			@Override
			public void saveSuccess(IBMDataObject object) {
			}

			@Override
			public void saveConflict(IBMDataObject object, DataConflictType type, Map<String, Object> saved, Map<String, Object> dirty) {
				System.out.println("Delegate: " + type + " conflict on " + object.getObjectId() + ", unsaved " + saved
						+ ", server's version " + object.getVersion());
				conflicted.countDown();
			}
		});
		IBMDataObject note = new IBMDataObject("Note");
		note.setObject("text", "first");
		complete(note.save());
		// note and other are two copies of one object. other saves first and raises the version,
		// so note's later save conflicts and the delegate reports it.
		IBMDataObject other = find(IBMQuery.queryForObjectId(note.getObjectId())).get(0);
		other.setObject("text", "second");
		complete(other.save());
		note.setObject("text", "third");
		complete(note.save());
		conflicted.await(30, TimeUnit.SECONDS);

		// the service is stopped and started again on a server that takes the connection but never answers
		String appKey = APPLICATION_ID + "-123456789";
		data.stop();
		IBMDataObject club = new IBMDataObject("Club");
		// The socket on a port the system picks accepts connections but never answers, so the data
		// service gives up after the HELO_TIMEOUT passed below.
		try (ServerSocket unreachable = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			data.init(app, "http://localhost:" + unreachable.getLocalPort() + "/data", APPLICATION_ID, appKey,
					Collections.singletonMap("HELO_TIMEOUT", "1000"));
			club.setObject("name", "Chess");
			Task<IBMDataObject> save = club.save();
			// The SDK state is saved before stopping, so the next init finds the pending save in
			// the local store.
			data.saveSDKState();
			data.stop();
			System.out.println("Saved while the server could not be reached: " + save.getError().getMessage()
					+ "; the object waits in the local store");
		}
		data.init(app, baasUrl + "/data", APPLICATION_ID, appKey, null);
		List<IBMDataObject> sent = Collections.emptyList();
		// Polls up to 50 times, 200 ms apart (about 10 seconds), until the object saved while
		// unreachable is found on the back end. If it never arrives, sent stays empty and get(0)
		// throws.
		for (int i = 0; i < 50 && sent.isEmpty(); i++) {
			Thread.sleep(200);
			sent = find(IBMQuery.queryForObjectId(club.getObjectId()));
		}
		System.out.println("Sent after the restart: " + describe(sent.get(0)));

		IBMUser user = new IBMUser();
		user.setObject("email", "ann@example.com");
		complete(user.save());
		IBMDevice device = IBMDevice.getCurrentDevice();
		complete(device.save());
		System.out.println("User " + user.getUUID() + " and device " + describe(find(IBMQuery.queryForClass("IBMDevice")).get(0)));

		cordova();
		location();
		FileSyncExample.run(app, baasUrl);
		data.stop();
	}

	/**
	 * Cordova's part: JavaScript's calls of the plugins, each answered through its callback context.
	 */
	private static String call(CordovaPlugin plugin, String action, Object... args) throws Exception {
		// The answer comes through a callback, so the result passes through a one-element array
		// and the latch.
		final CountDownLatch answered = new CountDownLatch(1);
		final PluginResult[] result = new PluginResult[1];
		plugin.execute(action, new JSONArray(Arrays.asList(args)), new CallbackContext("callback", null) {
			@Override
			public void sendPluginResult(PluginResult pluginResult) {
				result[0] = pluginResult;
				answered.countDown();
			}
		});
		answered.await(30, TimeUnit.SECONDS);
		// StatusMessages is indexed by the result's status code to print a readable status before
		// the message.
		String answer = PluginResult.StatusMessages[result[0].getStatus()] + " " + result[0].getMessage();
		System.out.println("Cordova " + action + " -> " + answer);
		return result[0].getMessage();
	}

	private static void cordova() throws Exception {
		System.out.println("== Cordova");
		CDVIBMData data = new CDVIBMData();
		CDVIBMQuery query = new CDVIBMQuery();
		// Called before initializeService, so the printed answer shows the plugin's reply without
		// the service.
		call(data, "createObject", "Book", new JSONObject());
		call(data, "initializeService");
		JSONObject book = new JSONObject(call(data, "createObject", "Book", new JSONObject().put("title", "Dune").put("pages", 412)));
		book.getJSONObject("attributes").put("title", "Dune Messiah");
		book = new JSONObject(call(data, "updateObject", book));
		call(query, "queryForClass", "Book");
		// The object id is taken from the _meta part of the JSON the plugin returned for the
		// update.
		call(query, "queryForObjectId", book.getJSONObject("_meta").getString("objectId"));
		call(data, "deleteObject", book);
	}

	private static void location() throws Exception {
		System.out.println("== Location");
		IBMAreaVisitor describe = new IBMAreaVisitor() {
			@Override
			public Object visitCircle(IBMCircleArea circle) {
				return "circle around " + circle.getCenter() + " of " + circle.getRadius() + " m";
			}

			@Override
			public Object visitPolygon(IBMPolygonArea polygon) {
				return "polygon of " + polygon.getOuterRing().getPositions().size() + " positions";
			}
		};
		List<IBMPosition> square = Arrays.asList(new IBMPosition(0, 0), new IBMPosition(0, 1), new IBMPosition(1, 1),
				new IBMPosition(0, 0));
		// The visitor picks its method by the area's kind, so the circle and the polygon print
		// different descriptions.
		for (IBMArea area : new IBMArea[] { new IBMCircleArea(new IBMPosition(48.85, 2.35), 100),
				new IBMPolygonArea(Collections.singletonList(new IBMLinearRing(square))) }) {
			System.out.println("Area: " + area.accept(describe));
		}
		try {
			new IBMCircleArea(new IBMPosition(48.85, 2.35), -1);
		} catch (IllegalArgumentException e) {
			System.out.println("Refused: " + e.getMessage());
		}
		try {
			// The first three positions of square do not close, so the ring is refused.
			new IBMLinearRing(square.subList(0, 3));
		} catch (IllegalArgumentException e) {
			System.out.println("Refused: " + e.getMessage());
		}

		// Registered before the query, so the object read back is an IBMPointOfInterest whose JSON
		// is printed.
		IBMDataObject.registerSpecialization(IBMPointOfInterest.class);
		IBMPointOfInterest tower = new IBMPointOfInterest(new IBMPoint(new IBMPosition(48.8584, 2.2945)));
		tower.setName("Eiffel Tower");
		tower.addTag("monument");
		complete(tower.save());
		IBMPointOfInterest read = find(IBMQuery.<IBMPointOfInterest> queryForObjectId(tower.getObjectId())).get(0);
		System.out.println("Point of interest read back: " + read.getJSON());
	}

	private DataExample() {
	}
}
