/*
 * Checks the location area types and the point-of-interest data object. The first test builds one
 * circle area from a position, a point and a Location and expects all three equal. It expects
 * IllegalArgumentException for null centres, a negative radius, an empty ring list, and rings that
 * are unclosed or too short. It then runs one visitor over each area to see which visit method is
 * called. The second test saves a point of interest, reads it back by object id, and compares it
 * with a copy rebuilt from its JSON form.
 */
package com.ibm.mobile.services.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.location.Location;

import com.ibm.mobile.services.data.DataTestBase;
import com.ibm.mobile.services.data.IBMDataObject;
import com.ibm.mobile.services.data.IBMQuery;
import com.ibm.mobile.services.data.geo.IBMLinearRing;
import com.ibm.mobile.services.data.geo.IBMPoint;
import com.ibm.mobile.services.data.geo.IBMPolygon;
import com.ibm.mobile.services.data.geo.IBMPosition;
import com.ibm.mobile.services.location.geo.IBMCircleArea;
import com.ibm.mobile.services.location.geo.IBMPolygonArea;
import com.ibm.mobile.services.location.internal.geo.IBMAreaVisitor;
import com.ibm.mobile.services.location.objects.IBMPointOfInterest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class IBMLocationTest extends DataTestBase {

	/**
	 * Runs the constructor call and fails if it returns normally. Only IllegalArgumentException
	 * counts as a refusal, so any other exception escapes and fails the test as an error.
	 */
	private static void assertRefused(Runnable construct) {
		try {
			construct.run();
			fail("accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	/**
	 * Reads the arguments as latitude, longitude pairs: ring(0, 0, 0, 1) gives positions (0,0) and
	 * (0,1). An odd count makes index i + 1 run past the end, which throws
	 * ArrayIndexOutOfBoundsException rather than IllegalArgumentException.
	 */
	private static IBMLinearRing ring(double... latitudesAndLongitudes) {
		List<IBMPosition> positions = new ArrayList<IBMPosition>();
		for (int i = 0; i < latitudesAndLongitudes.length; i += 2) {
			positions.add(new IBMPosition(latitudesAndLongitudes[i], latitudesAndLongitudes[i + 1]));
		}
		return new IBMLinearRing(positions);
	}

	@Test
	public void circleAndPolygonAreasCheckTheirArgumentsAndAreVisitedByKind() {
		IBMPosition center = new IBMPosition(48.85, 2.35);
		Location location = new Location("gps");
		location.setLatitude(48.85);
		location.setLongitude(2.35);
		IBMCircleArea circle = new IBMCircleArea(center, 100);
		assertEquals(circle, new IBMCircleArea(new IBMPoint(center), 100));
		// The Location carries the same latitude and longitude as center, so the Location
		// constructor must reduce to the same centre and radius as the position one.
		assertEquals(circle, new IBMCircleArea(location, 100));
		assertRefused(() -> new IBMCircleArea((IBMPosition) null, 100));
		assertRefused(() -> new IBMCircleArea((Location) null, 100));
		assertRefused(() -> new IBMCircleArea((IBMPoint) null, 100));
		assertRefused(() -> new IBMCircleArea(center, -1));

		// Four positions whose last repeats the first, so the ring is closed.
		IBMLinearRing square = ring(0, 0, 0, 1, 1, 1, 0, 0);
		IBMPolygonArea polygon = new IBMPolygonArea(new IBMPolygon(Collections.singletonList(square)));
		assertEquals(square, polygon.getOuterRing());
		assertRefused(() -> new IBMPolygonArea((IBMPolygon) null));
		assertRefused(() -> new IBMPolygonArea(Collections.<IBMLinearRing> emptyList()));
		// The last position (1,0) differs from the first (0,0), so this unclosed ring is refused.
		assertRefused(() -> ring(0, 0, 0, 1, 1, 1, 1, 0));
		// This ring is closed but holds only three positions, so it is refused on its size alone.
		assertRefused(() -> ring(0, 0, 0, 1, 0, 0));

		IBMAreaVisitor kind = new IBMAreaVisitor() {
			@Override
			public Object visitCircle(IBMCircleArea area) {
				return "circle of " + area.getRadius() + " m";
			}

			@Override
			public Object visitPolygon(IBMPolygonArea area) {
				return "polygon of " + area.getRings().size() + " ring";
			}
		};
		// getRadius prints as 100.0, so the radius is held as a floating value even though it was
		// given as 100.
		assertEquals("circle of 100.0 m", circle.accept(kind));
		assertEquals("polygon of 1 ring", polygon.accept(kind));
	}

	@Test
	public void aPointOfInterestIsSavedAndReadBack() throws Exception {
		startDataService();
		IBMDataObject.registerSpecialization(IBMPointOfInterest.class);
		IBMPointOfInterest tower = new IBMPointOfInterest(new IBMPoint(new IBMPosition(48.8584, 2.2945)));
		tower.setName("Eiffel Tower");
		tower.addTag("monument");
		tower.addTag("view");
		// removeTag returns the tag it removed, which leaves only monument for the read-back
		// check.
		assertEquals("view", tower.removeTag("view"));
		// The name key refuses a non-string value with IllegalArgumentException.
		assertRefused(() -> tower.setObject("name", 1889));
		complete(tower.save());

		// The result is assigned as an IBMPointOfInterest, so the query must yield that class; the
		// registration above comes first for that reason.
		IBMPointOfInterest read = complete(IBMQuery.<IBMPointOfInterest> queryForObjectId(tower.getObjectId()).find()).get(0);
		assertEquals("Eiffel Tower", read.getName());
		// Quotes are stripped from the tags' string form, so a JSON rendering such as ["monument"]
		// compares equal to the list's [monument].
		assertEquals(Arrays.asList("monument").toString(), read.getTags().toString().replace("\"", ""));
		assertEquals(tower.getGeometry(), read.getGeometry());
		// and its JSON form gives the same point of interest
		IBMPointOfInterest fromJson = new IBMPointOfInterest(read.getJSON());
		assertEquals(read.getGeometry(), fromJson.getGeometry());
		assertEquals(read.getName(), fromJson.getName());
	}
}
