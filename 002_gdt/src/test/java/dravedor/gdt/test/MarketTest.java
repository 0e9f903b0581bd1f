package dravedor.gdt.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The application market: uploads and the four market dialogs against the market server stand-in. */
class MarketTest extends GdtTest {

	private static final String SCENARIO = "dravedor.gdt.it.MarketScenario";

	@Test
	void uploadedAppAndPluginAreInTheMarketWithVersionNotesAndTrialFlag() throws Throwable {
		// the same version again, and a plug-in package sent as an app, are refused with the market's message
		assertEquals("版本1.0.0已存在 | 不是有效的应用包", run(SCENARIO, "upload"));
		assertEquals("1.0.0|体验版|today|新增客户\n修复订单 / 1.0.0|已上架|today hh:mm:ss|报表插件", run(SCENARIO, "versions"));
	}

	@Test
	void solutionMarketListsAndFiltersAppsAndDoubleClickPutsTheAppIdIntoTheEditor() throws Throwable {
		assertEquals("crm|crm应用|crm app /  / crm|crm应用|crm app -> crm", run(SCENARIO, "apps"));
	}

	@Test
	void solutionVersionDoubleClickPutsVersionAndAppUserIdIntoTheEditor() throws Throwable {
		assertEquals("1.0.0 true", run(SCENARIO, "pickVersion"));
	}

	@Test
	void pluginMarketListsFiltersAndPicksAPluginThenPluginVersionPicksItsVersion() throws Throwable {
		assertEquals("crm.report|report插件|报表插件 /  / crm.report|report插件|报表插件 -> crm.report true -> 1.0.0", run(SCENARIO, "plugins"));
	}

	@Test
	void wrongOrMissingAccountIsNotAvailableAndTheDialogsFail() throws Throwable {
		String refused = "false | 应用市场网络请求错误, http code=401 | 应用市场网络请求错误, http code=401 | versions:  | 应用市场网络请求错误, http code=401";
		assertEquals(refused, run(SCENARIO, "refused", "dravedor.market.password", "wrong"));
		assertEquals(refused, run(SCENARIO, "refused", "dravedor.market.user", ""));
	}
}
