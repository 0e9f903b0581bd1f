/*
 * Checks tagging, tag history and the error for a folder outside a working copy. The tests run in
 * @Order because the history test expects the 1.0.1 tag created by the first test.
 */
package dravedor.gdt.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SvnTest extends GdtTest {

	@Test
	@Order(1)
	void markTagCopiesTheAppsPathsInOneCommit() throws Throwable {
		assertEquals("1 | [Application.xml, app_crm, crm, lib, model] | 首个版本",
				run("dravedor.gdt.it.SvnScenario", "tag", "1.0.1", "首个版本"));
	}

	@Test
	@Order(2)
	void historyListsTheAppsTagsAndNoWorkingCopyFails() throws Throwable {
		run("dravedor.gdt.it.SvnScenario", "tag", "1.0.2", "修复订单");
		String user = System.getProperty("user.name");
		// Timestamps are replaced by DATE so the comparison does not depend on when the test runs.
		// The newer tag 1.0.2 comes first.
		assertEquals("1.0.2/" + user + "/DATE/修复订单 | 1.0.1/" + user + "/DATE/首个版本",
				run("dravedor.gdt.it.SvnScenario", "history").replaceAll("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d", "DATE"));
		// tree.dir is outside any working copy, so the SVN error E155007 comes back as text.
		assertEquals("svn: E155007: '" + tree.dir + "' is not a working copy",
				run("dravedor.gdt.it.SvnScenario", "notWorkingCopy", tree.dir.getPath()));
	}
}
