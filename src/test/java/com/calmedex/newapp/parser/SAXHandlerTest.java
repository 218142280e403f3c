/*
 * Checks, under Robolectric, what SAXHandler stores in the application's default shared
 * preferences when it parses a feed. Each test wraps a fragment in one root element, parses it
 * with a namespace-aware SAX parser and reads the stored values back through the same preferences
 * object.
 */
package com.calmedex.newapp.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class SAXHandlerTest {

	/**
	 * The store the assertions read. It is the default preferences of the same application context
	 * that each SAXHandler is given.
	 */
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/**
	 * Wrapping the fragment in one root element lets several sibling elements form a single
	 * well-formed document.
	 */
	void parse(String feed) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(new InputSource(new StringReader("<newapp>" + feed + "</newapp>")),
				new SAXHandler(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void feedIsStoredInThePreferences() throws Exception {
		// The expected keys are not the tag names: adnumber is read back from newapp_number. times
		// and adnumber are read as ints, and delay as a long.
		parse("<title>New game</title><text>Try it</text><link>market://details?id=x</link>"
				+ "<times>3</times><delay>60000</delay><adnumber>2</adnumber>");

		assertEquals("New game", prefs.getString("newapp_title", null));
		assertEquals("Try it", prefs.getString("newapp_text", null));
		assertEquals("market://details?id=x", prefs.getString("newapp_link", null));
		assertEquals(3, prefs.getInt("newapp_times", 0));
		assertEquals(60000L, prefs.getLong("newapp_delay", 0));
		assertEquals(2, prefs.getInt("newapp_number", -1));
	}

	@Test
	public void adnumberZeroDisablesAndOnlyAHigherOneEnablesAgain() throws Exception {
		// Seeds a stored number of 2. The three parses then compare against it: 0 sets the disable
		// flag, an equal 2 leaves the flag set and the number at 2, and a higher 3 clears the flag
		// and stores 3.
		prefs.edit().putInt("newapp_number", 2).commit();
		parse("<adnumber>0</adnumber>");
		assertTrue(prefs.getBoolean("disable_newapp", false));

		parse("<adnumber>2</adnumber>");
		assertTrue(prefs.getBoolean("disable_newapp", false));
		assertEquals(2, prefs.getInt("newapp_number", -1));

		parse("<adnumber>3</adnumber>");
		// Default true here, so the check passes only if false is actually stored, not merely if
		// the key is absent.
		assertFalse(prefs.getBoolean("disable_newapp", true));
		assertEquals(3, prefs.getInt("newapp_number", -1));
	}
}
