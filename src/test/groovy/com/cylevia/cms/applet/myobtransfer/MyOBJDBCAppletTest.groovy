/*
 * Drives the applet as the admin page does and checks both what the page's callbacks receive and
 * what lands in the company database. The applet, its window and WCMS.view.myob are loaded once
 * and shared by every test. Before each test, a fresh temporary copy of the company file is made
 * and handed to the applet as its connection string. Each export or import test calls an applet
 * method, waits through AdminPage.await for the named callback's value, parses that JSON, and
 * reads database effects back over the same connection string.
 */
package com.cylevia.cms.applet.myobtransfer

import groovy.json.JsonSlurper
import groovy.sql.Sql
import java.nio.file.Files
import netscape.javascript.JSObject
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test

import static org.junit.Assert.*

// The applet as the admin page (example/admin-page.js) drives it, each test on its own copy of example/company.myo.
class MyOBJDBCAppletTest {
	// Static because JUnit makes a new instance per test, and @BeforeClass builds the single
	// applet and window these fields hold.
	static MyOBJDBCApplet applet
	static JSObject window
	static JSObject myob
	// Set per test by company(); the rows() checks open their own connections with it.
	String connection

	@BeforeClass
	static void load() {
		applet = AdminPage.load()
		window = JSObject.getWindow(applet)
		myob = (JSObject) window.eval("WCMS.view.myob")
	}

	@Before
	void company() {
		File copy = Files.createTempFile("company", ".myo").toFile()
		copy.deleteOnExit()
		copy.bytes = new File("example/company.myo").bytes
		connection = AdminPage.connectionString(copy)
		applet.setConnectionString(connection)
	}

	// Fails first if the applet call returns false; if the callback never arrives within await's
	// wait, await returns null and the parse fails.
	private static Object json(String name, Closure<Boolean> call) {
		assertTrue(call())
		return new JsonSlurper().parseText((String) AdminPage.await(myob, name))
	}

	// Each query opens and closes its own connection; the in-memory database outlives it because
	// the driver opens H2 with DB_CLOSE_DELAY=-1.
	private List<Map> rows(String query) {
		Sql sql = Sql.newInstance(connection)
		try {
			return sql.rows(query)
		} finally {
			sql.close()
		}
	}

	@Test
	void loadTriggersEventAndDefinesPageHelpers() {
		// The load event was recorded once in @BeforeClass, so this holds whichever test runs
		// first.
		assertEquals("myob-applet-loaded", ((JSObject) myob.getMember("received")).getMember("event"))
		assertEquals("function", window.eval("typeof appletSetProperty"))
		assertEquals(true, window.eval("Array.isArray(window.myob_sql_log)"))
	}

	@Test
	void settingsRoundTrip() {
		applet.setJavaTempValue("connection", connection)
		assertEquals(connection, applet.getJavaTempValue("connection"))
		assertEquals(connection, applet.getConnectionString())
		assertNull(applet.getJavaTempValue("no such setting"))
	}

	@Test
	void testConnectionTrueOnCompanyFileFalseWithStackOtherwise() {
		assertTrue(applet.testConnection(connection))
		// The temp copy ends in .myo, so this names a file that does not exist; the driver's
		// "Company file not found" error must then reach the page's error stack.
		assertFalse(applet.testConnection(connection.replace(".myo;", ".missing;")))
		assertTrue(((String) window.getMember("_applet_errorstack")).contains("Company file not found"))
	}

	@Test
	void hasPrivilegeWhenTempFolderCanBeListed() {
		assertTrue(applet.hasPrivilege())
	}

	@Test
	void productExportTurnsInclusivePriceExTax() {
		// Keyed by ITEMNUMBER so the checks do not depend on export order.
		Map items = json("products") { applet.getProductTableData() }.collectEntries { [it.ITEMNUMBER, it] }
		assertEquals(20, items["HAM-01"].BASESELLINGPRICE as double, 0.0001)
		assertEquals(30, items["SPD-02"].BASESELLINGPRICE as double, 0.0001)
		assertEquals(["Hardware", "Garden", "GST"], [items["SPD-02"].CUSTOMLIST1, items["SPD-02"].CUSTOMLIST2, items["SPD-02"].TAXCODE])
	}

	@Test
	void taxCodeExportNamesItsType() {
		List codes = json("taxcodes") { applet.getTaxCodeTableData() }
		assertEquals(["GST", "FRE"], codes.TAXCODE)
		assertEquals("Goods & Services Tax", codes[0].TAXCODETYPE)
	}

	@Test
	void customerExportListsEachCustomersAddresses() {
		List customers = json("customers") { applet.getCustomerTableData() }
		assertEquals(2, customers.size())
		assertEquals(["12 High St", "PO Box 7"], customers[0].ADDRESS.STREETLINE1)
		assertEquals(["Perth"], customers[1].ADDRESS.CITY)
		assertEquals("Wholesale", customers[0].CUSTOMLIST1)
	}

	@Test
	void customerImportAddsNewUpdatesKnownAndRejectsDeleted() {
		// The extra customer is popped in finally, so later tests see the page's list as the
		// script defined it.
		window.eval("WCMS.view.myob.customers.customers.push({CMSID: 8, MYOBID: 99, LASTNAME: 'Gone', ISINDIVIDUAL: 'N', ISINACTIVE: 'N', ABN: '', ABNBRANCH: '', CUSTOMERGROUP: ''})")
		try {
			Map status = json("customerImport") { applet.importCustomerFromIcms("customers") }
			assertEquals([2, 1], [status.success, status.reject])
			assertEquals("Customer has been deleted in myob.", status.message["Customer 8"])
			// cardIds maps the page's CMSID, as a string key, to the CustomerID of the card made.
			Map card = rows("select * from Customers where CustomerID = " + status.cardIds["41"])[0]
			assertTrue(card.CARDIDENTIFICATION.startsWith("WC_"))
			assertEquals(["O'Brien", "Pat", "Retail"], [card.LASTNAME, card.FIRSTNAME, rows("select CustomListText from CustomLists where CustomListID = " + card.CUSTOMLIST1ID)[0][0]])
			assertEquals(["Unit 4\n9 Bay Rd", "0400 000 041"], rows("select Street, Phone2 from Address where CardRecordID = " + card.CARDRECORDID)[0].values() as List)
			assertEquals(["Acme Building Supplies", "002"], rows("select LastName, ABNBranch from Customers where CardRecordID = 2")[0].values() as List)
		} finally {
			window.eval("WCMS.view.myob.customers.customers.pop()")
		}
	}

	@Test
	void orderImportMakesInvoicesAndRejectsUnknownItems() {
		Map status = json("orderImport") { applet.importOrderFromIcms("orders") }
		assertEquals([1, 1], [status.success, status.reject])
		assertEquals("Item 9 rejected as it does not exist in myob.", status.message["Order 1053"])
		Map sale = rows("select * from Sales where InvoiceNumber = 'WC001052'")[0]
		assertEquals(status.orderIds["1052"], sale.SALEID)
		assertEquals("ICMS_GUEST", rows("select CardIdentification from Customers where CardRecordID = " + sale.CARDRECORDID)[0][0])
		assertEquals(["HAM-01", "SEED-03"], rows("select ItemNumber from Import_Item_Sales order by ItemNumber").ItemNumber)
		assertEquals("20/12/2026", rows("select distinct SaleDate from Import_Item_Sales")[0][0])
	}

	@Test
	void importWithoutPageParameterFailsAndStillResponds() {
		// The window is shared, so the page's own callbacks are saved here and restored in
		// finally.
		List responses = [myob.getMember("customerExportResponse"), myob.getMember("orderExportResponse")]
		window.eval("WCMS.view.myob.customerExportResponse = function () { this.received.customerImport = 'called'; }")
		window.eval("WCMS.view.myob.orderExportResponse = function () { this.received.orderImport = 'called'; }")
		try {
			assertFalse(applet.importCustomerFromIcms("missing"))
			assertEquals("called", AdminPage.await(myob, "customerImport"))
			assertFalse(applet.importOrderFromIcms("missing"))
			assertEquals("called", AdminPage.await(myob, "orderImport"))
		} finally {
			myob.setMember("customerExportResponse", responses[0])
			myob.setMember("orderExportResponse", responses[1])
		}
	}
}
