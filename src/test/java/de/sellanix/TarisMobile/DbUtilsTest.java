/*
 * Checks on the app's local order database, run against Robolectric's application context so that
 * each test begins with no stored orders.
 */
package de.sellanix.TarisMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.sellanix.TarisMobile.Obj.Fahrt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the order jobs rest on in the local database. */
@RunWith(RobolectricTestRunner.class)
public class DbUtilsTest {
	@Test
	public void anOrderIsStoredOnAFreshDatabaseAndASecondCopyOfItIsRefused() {
		DbUtils db = new DbUtils(RuntimeEnvironment.getApplication());
		Fahrt f = new Fahrt();
		f.FaUnID = 1001;
		f.VonStr = "Hauptstr.";
		// The first insert of FaUnID 1001 reports success.
		assertTrue(db.fahrtEinfuegen(f));
		// The order is read back by its FaUnID, passed as text.
		assertEquals("Hauptstr.", db.holeFahrt("1001").VonStr);
		// A second insert with the same FaUnID reports false.
		assertFalse(db.fahrtEinfuegen(f));
		db.close();
	}
}
