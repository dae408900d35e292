/*
 * Checks that a World read from XML writes back out as the same XML and keeps its parts. Each test
 * parses a field string with XMLParser into a World through fromXML, serialises it with write,
 * parses that output again and then checks the second World, so anything lost or altered in either
 * direction shows up.
 */
package com.gallavan.foot.physics;

import static org.junit.Assert.assertEquals;

import com.gallavan.xml.XMLDocument;
import com.gallavan.xml.XMLParser;

import org.junit.Test;

public class WorldXmlTest {

	/**
	 * Serialises by making the world's toXML element the root of a new document; both tests
	 * compare or re-read this text.
	 */
	private static String write(World world) {
		XMLDocument doc = new XMLDocument();
		doc.setRootElement(world.toXML());
		return doc.toString();
	}

	@Test
	public void fieldWrittenAndParsedBackIsTheSame() throws Exception {
		// The description carries an escaped ampersand and quotes, the second ball has only a
		// motionX, and the zone polygon is the triangle (0,0), (10,0), (10,10), closed back on its
		// first point.
		String xml = "<world width=\"300\" height=\"200\" players=\"2\" gameControl=\"FootballControl\" description=\"a &amp; &quot;b&quot;\">"
				+ "<general><conditions maxScore=\"3\"/></general>"
				+ "<obstacles><line startX=\"0\" startY=\"0\" endX=\"300\" endY=\"0\"/><circle x=\"150\" y=\"100\" radius=\"20\" innerWall=\"true\"/></obstacles>"
				+ "<players><ball player=\"0\" x=\"50\" y=\"100\" radius=\"10\" weight=\"1\" type=\"3\"/><ball player=\"-1\" x=\"150\" y=\"150\" radius=\"8\" weight=\"2\" motionX=\"1.5\"/></players>"
				+ "<zones><zone type=\"1\" goalZoneNr=\"0\"><polygon><point x=\"0\" y=\"0\"/><point x=\"10\" y=\"0\"/><point x=\"10\" y=\"10\"/><point x=\"0\" y=\"0\"/></polygon></zone></zones>"
				+ "</world>";
		World world = World.fromXML(new XMLParser().parse(xml).getRootElement(), false);
		String written = write(world);
		World back = World.fromXML(new XMLParser().parse(written).getRootElement(), false);

		// Comparing the first and second writes, not the input with a write, checks that writing,
		// reading and writing again changes nothing.
		assertEquals(written, write(back));
		assertEquals(2, back.getWalls().size());
		assertEquals(2, back.getBalls().size());
		assertEquals(1, back.getZones().size());
		assertEquals("a & \"b\"", back.getAttributeString("description"));
		assertEquals("3", back.getGeneralElement().getAttributeByPath("conditions@maxScore"));
		assertEquals(3, back.getBalls().get(0).getType());
		assertEquals(1.5, back.getBalls().get(1).getMotion().x, 0);
		assertEquals(0, back.getZones().get(0).getAttributeInteger("goalZoneNr"));
		// (8, 2) lies below the diagonal from (0,0) to (10,10), with y smaller than x, so it falls
		// inside the triangle.
		assertEquals(true, back.getZones().get(0).contains(new java.awt.geom.Point2D.Double(8, 2)));
	}

	@Test
	public void typesAndTuningSetInCodeAreKept() throws Exception {
		String xml = "<world width=\"300\" height=\"200\" players=\"2\" gameControl=\"FootballControl\">"
				+ "<obstacles><circle x=\"150\" y=\"100\" radius=\"20\" type=\"2\"/></obstacles>"
				+ "<players><ball player=\"0\" x=\"50\" y=\"100\" radius=\"10\" weight=\"1\"/></players></world>";
		World world = World.fromXML(new XMLParser().parse(xml).getRootElement(), false);
		// Values changed on the parsed ball after fromXML must also reach the written XML, not
		// only values read from attributes.
		world.getBalls().get(0).setMaxSpeed(20);
		world.getBalls().get(0).setType(3);
		World back = World.fromXML(new XMLParser().parse(write(world)).getRootElement(), false);
		assertEquals(2, back.getWalls().get(0).getType());
		assertEquals(20, back.getBalls().get(0).getMaxSpeed(), 0);
		assertEquals(3, back.getBalls().get(0).getType());
		// a zone without a force has none
		assertEquals(0, back.getBalls().get(0).getAttributeDouble("forceX"), 0);
	}
}
