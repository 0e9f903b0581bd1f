/*
 * Checks the plug-in's HQL marking through HqlScenario against the crm sources that GdtTest
 * writes.
 */
package dravedor.gdt.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HqlTest extends GdtTest {

	@Test
	void reconcileMarksBadHqlUntilFixed() throws Throwable {
		// The cast passes the String array as a single argument to run instead of spreading it
		// over the varargs.
		assertEquals("\"from crm_order o where\" | \"select o from \" + crm_nothing + \" o\" | none",
				run("dravedor.gdt.it.HqlScenario", "reconcile", (Object) new String[] { "q = \"from crm_order o where\"",
						"q = \"select o from \" + crm_nothing + \" o\"", "q = \"from crm_order o where o.id = :id\"" }));
	}

	@Test
	void cleanOfLayerProjectChecksEveryUnit() throws Throwable {
		assertEquals("\"from crm_nothing n\" | \"from crm_nothing n\"", run("dravedor.gdt.it.HqlScenario", "clean"));
	}

	@Test
	void deletedTableMarksTheHqlUsingItUntilPutBackAndKeepsTheOthersMarks() throws Throwable {
		assertEquals("\"from crm_order o\", \"from crm_nothing n\", \"select o from \" + \"crm_order o where o.id = :id\" | \"from crm_nothing n\"",
				run("dravedor.gdt.it.HqlScenario", "tableChange"));
	}
}
