/*
 * Connects a web page's JavaScript to a JDBC accounting database through an applet, so that the
 * page can read product, tax-code and customer tables and write orders and customers back. init
 * and start reach the page through JSObject. start defines the page helper appletSetProperty and
 * the SQL log array, so it must run before any data method. The read methods run on daemon
 * threads. Each fills a page array with one object per row through getTableData, turns it into
 * JSON with the page's JSON.stringify, and passes the text to a callback on WCMS.view.myob. The
 * import methods insert into Import_ tables, commit once, and publish a status object as a window
 * property before calling the matching response callback. The connection string is a static field
 * set from the page, and a properties file in the temp directory keeps values between sessions.
 */
package com.cylevia.cms.applet.myobtransfer

import java.applet.Applet
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.security.AccessController
import java.security.PrivilegedAction
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Statement
import java.text.SimpleDateFormat

import netscape.javascript.JSObject

class MyOBJDBCApplet extends Applet {
	/**
	 * The page's window object, fetched again in both init and start. Every error stack, callback
	 * and row object goes through it.
	 */
	private JSObject window
	/**
	 * Static, so every applet instance in the JVM shares it. getTableData and both import methods
	 * read it when they connect, so setConnectionString must be called first. testConnection uses
	 * its own argument instead.
	 */
	private static String connectionString
	/**
	 * Page-side array window.myob_sql_log. Each generated SQL statement is pushed here before it
	 * runs, so statements that fail are logged too.
	 */
	private JSObject jsLog
	
	@Override
	public void init() {
		System.out.println("Applet.init():" + new Date().toString())
		try {
			// A failure here is only printed, so the applet still loads even when the page has no
			// app.global_event.
			window = JSObject.getWindow(this)
			JSObject global_event = window.eval("app.global_event")
			// Tells the page the applet is ready by triggering the "myob-applet-loaded" event on
			// the page's event object.
			global_event.call("trigger", ["myob-applet-loaded"] as Object[])
		} catch (Exception e) {
			e.printStackTrace()
		}
	}
	
	@Override
	public void start() {
		try {
			window = JSObject.getWindow(this)
			// Defines a page-side setter that Java calls through window.call to put values,
			// including nested JS objects, onto JS objects. Passing the string 'window' as the
			// target makes the value a global.
			window.eval("appletSetProperty = function(obj, key, value) {if(obj == 'window') {obj = window;} obj[key] = value;}")
			// Reuses window.myob_sql_log if it already exists, so a second start keeps earlier log
			// entries instead of clearing them.
			jsLog = (JSObject)window.eval("(function(){if(window.myob_sql_log) {return window.myob_sql_log;} else {window.myob_sql_log = []; return window.myob_sql_log;}})()")
		} catch (Exception e) {
			e.printStackTrace()
		}
	}
	
	/**
	 * Writes the shared static field, so the new value applies to every later query from any
	 * instance.
	 */
	void setConnectionString(String connectionString) {
		MyOBJDBCApplet.connectionString = connectionString
	}
	
	/**
	 * Opens and at once closes a connection to check the string. It reports only true or false;
	 * the reason for a failure goes into window._applet_errorstack for the page to read.
	 * doPrivileged runs the driver access with the applet's own permissions even though the call
	 * comes from page script.
	 */
	boolean testConnection(String connectionString) {
		return AccessController.doPrivileged( new PrivilegedAction<Boolean>() {
					public Boolean run() {
						try {
							Connection cnct = DriverManager.getConnection(connectionString)
							if(cnct == null) {
								window.setMember("_applet_errorstack", "Could not connect to - " + connectionString)
								return false
							} else {
							   cnct.close()
							}
							return true
						} catch (SQLException e) {
							   // The chained next exception often carries the driver's detail, so
							   // it is preferred and e is the fallback.
							   Throwable t = e.getNextException()
							   if(t == null) {
								   t = e
							   }
							   StringWriter writer = new StringWriter()
							   t.printStackTrace(new PrintWriter(writer))
							   window.setMember("_applet_errorstack", writer.toString())
							   return false
						} catch (Throwable e) {
							StringWriter writer = new StringWriter()
							e.printStackTrace(new PrintWriter(writer))
							window.setMember("_applet_errorstack", writer.toString())
							return false
						}
					}
				})
	}
	
	/**
	 * Shows a native open dialog with no owner frame. The filter string becomes the initial file
	 * name, such as "*.myo". Returns the directory joined to the chosen name, or null when the
	 * user cancels.
	 */
	private String getSelectedFile(String title, String filter) {
		return AccessController.doPrivileged( new PrivilegedAction<String>() {
			public String run() {
					FileDialog fd = new FileDialog((Frame)null, title, FileDialog.LOAD)
					fd.setFile(filter)
					fd.setVisible(true)
					String file = fd.getFile()
					if (file == null) {
						   return null
					} else {
						   return fd.getDirectory() + file
					}
			}
		})
	}
	
	String getSelectedCompanyFile() {
		return getSelectedFile("Select Company File", "*.myo")
	}
	
	String getSelectedApplicationPath() {
		return getSelectedFile("Select Application", "*.exe")
	}
	
	/**
	 * Returns true at once. The real result arrives later through fetchedProductTableResponse as a
	 * JSON array string, or as "error" when the query or the price change fails.
	 */
	Boolean getProductTableData() {
	    Thread thd = new Thread(new Runnable() {
			
			@Override
			public void run() {
				String response = null
				try {
					JSObject tabledata = window.eval("[]")
					// Aliased columns such as "CL1.CustomListText as CustomList1" are sent whole
					// in the select. getTableData then reads each one by its alias and stores it
					// under the upper-cased key, for example CUSTOMLIST1.
					boolean success = getTableData("Items left join CustomLists CL1 on CL1.CustomListID = CustomList1ID left join CustomLists CL2 on CL2.CustomListID = CustomList2ID " +
							"left join CustomLists CL3 on CL3.CustomListID = CustomList3ID left join TaxCodes on TaxCodeID = SellTaxCodeID", 
					["CL1.CustomListText as CustomList1" , "CL2.CustomListText as CustomList2", "CL3.CustomListText as CustomList3", 
					  "ItemID", "ItemNumber", "ItemName", "BaseSellingPrice", "PriceIsInclusive",
					  "TaxExclusiveLastPurchasePrice",  "QuantityOnHand", "SellOnOrder",
					  "TaxPercentageRate", "TaxCode",
					  "CustomField1" ,   "CustomField2",  "CustomField3", "ItemDescription", "Picture"] as String[], tabledata)
					// Alter products with Tax inclusive price -> removing tax amount from price
					if(success) {
					// Row objects are read back by index as string member names "0", "1" and so
					// on, because tabledata is a page array.
					int length = ((Number) tabledata.getMember("length")).intValue()
					if(length > 0) {
					for(int h = 0; h < length; h++) {
						JSObject row = tabledata.getMember("" + h)
						String isInclusive = row.getMember("PRICEISINCLUSIVE")
						// A row whose PRICEISINCLUSIVE is missing makes equals throw on null. The
						// Throwable catch then turns the whole response into "error".
						if(isInclusive.equals("Y")) {
							Number rate = row.getMember("TAXPERCENTAGERATE")
							if(rate != null) {
							 // Turns a tax-inclusive price into the base price. For example, with
							 // rate 10 and price 110, the ratio is 100/110 and the new price is
							 // 100.0. Rows with no rate keep their price unchanged.
							 double ratioForExtractingBasePrice = 100 / (100 + rate.doubleValue())
							 Number price = row.getMember("BASESELLINGPRICE")
							 price = price.doubleValue() * ratioForExtractingBasePrice
							 // The new price is written back through the page helper defined in
							 // start, so the JSON made below carries the tax-exclusive value.
							 window.call("appletSetProperty", [row, "BASESELLINGPRICE" , price] as Object[])
							}
						}
					} } }
					if(success) {
					  // JSON is built on the page side by JSON.stringify, so the text matches what
					  // the page itself would produce.
					  response = ((JSObject) window.getMember("JSON")).call("stringify", [tabledata] as Object[])
					} else {
					 response = "error"
					}
				} catch (Throwable h) {
					StringWriter writer = new StringWriter()
					h.printStackTrace(new PrintWriter(writer))
					window.setMember("_applet_errorstack", writer.toString())
					response = "error"
				}
				JSObject myob = window.eval("WCMS.view.myob")
				myob.call("fetchedProductTableResponse", [response] as Object[])
			}
		})
		// A daemon thread does not keep the JVM alive if the page unloads while a query is still
		// running.
		thd.setDaemon(true)
		thd.start()
		return true
	}
	
	/**
	 * Reads all tax codes. For each row it then runs a second query on TaxCodeTypes filtered by
	 * that row's TAXCODETYPEID and copies the matching Description into TAXCODETYPE. The result
	 * arrives through fetchedTaxcodeTableResponse.
	 */
	Boolean getTaxCodeTableData() {
	    Thread thd = new Thread(new Runnable() {
			
			@Override
			public void run() {
				String response = null
				
				try {
					JSObject tabledata = window.eval("[]")
					boolean success = getTableData("TaxCodes", ["TaxCode", "TaxCodeDescription", "TaxPercentageRate", "TaxCodeTypeID" ] as String[], tabledata)
					if(success) {
					 int length = ((Number) tabledata.getMember("length")).intValue()
					 if(length > 0) {
					   for(int h = 0; h < length; h++) {
						JSObject row = tabledata.getMember("" + h)
						String codeType = row.getMember("TAXCODETYPEID")
						JSObject types = window.eval("[]")
					    // success is reassigned for each row, so the check after the loop sees
					    // only the result of the last row's lookup.
					    success = getTableData("TaxCodeTypes", ["Description"] as String[],  [codeType] as Object[], "TaxCodeTypeID", types)
					    if(success) {
							 // Only the first matching type row is used. Its DESCRIPTION key is
							 // upper-cased, as getTableData does for every key.
							 row.setMember("TAXCODETYPE", ((JSObject) types.getSlot(0)).getMember("DESCRIPTION"))
					    } } } }
					if(success) {
				     response = ((JSObject) window.getMember("JSON")).call("stringify", [tabledata] as Object[])
					} else {
					  response = "error"
					}
				} catch (Throwable h) {
					StringWriter writer = new StringWriter()
					h.printStackTrace(new PrintWriter(writer))
					window.setMember("_applet_errorstack", writer.toString())
					response = "error"
				}
				
			JSObject myob = window.eval("WCMS.view.myob")
			myob.call("fetchedTaxcodeTableResponse", [response] as Object[])
			}
		})
		thd.setDaemon(true)
		thd.start()
		return true
	}
	
	Boolean getCustomerTableData() {
	    Thread thd = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Starts as "error" and is replaced only after both queries succeed. An empty
				// Customers table also leaves it as "error", because the stringify step is inside
				// the length check.
				String response = "error"
				
				try {
					JSObject tabledata = window.eval("[]")
					boolean success = getTableData("Customers left join CustomLists CL1 on CL1.CustomListID = CustomList1ID left join CustomLists CL2 on CL2.CustomListID = CustomList2ID " +
							"left join CustomLists CL3 on CL3.CustomListID = CustomList3ID", 
							["CL1.CustomListText as CustomList1", "CL2.CustomListText as CustomList2", "CL3.CustomListText as CustomList3", 
							 "CustomerID",  "CardRecordID", "FirstName", "LastName", "IsIndividual", "IsInactive", "CustomList1ID", "CustomList2ID",
							 "CustomList3ID", "ABN", "ABNBranch"
							] as String[], tabledata)
					if(success) {
						int length = ((Number) tabledata.getMember("length")).intValue()
						if(length > 0) {
						// customerIds gathers card ids for a single IN query. aLists maps each
						// card id to that customer's ADDRESS array so that address rows can be
						// routed back to it.
						ArrayList customerIds = new ArrayList()
						HashMap aLists = new HashMap()
						for(int h = 0; h < length; h++) {
							JSObject row = tabledata.getMember("" + h)
							JSObject address = window.eval("[]")
							// Each customer gets an empty ADDRESS array before the address query
							// runs, so customers with no address still serialise with [].
							window.call("appletSetProperty", [row, "ADDRESS", address] as Object[])
							aLists.put(row.getMember("CARDRECORDID"), address)
							customerIds.add(row.getMember("CARDRECORDID"))
						}
						JSObject addresses = window.eval("[]")
						// One query fetches the addresses of all customers. For example, card ids
						// 5 and 7 produce "where CARDRECORDID in (5,7)".
						success = getTableData("Address", ["CARDRECORDID", "Location", "StreetLine1", "Street", "City", "Postcode", "Country", "State", 
								"Phone1", "Phone2", "Phone3", "Fax", "Email", "ADDRESSID"] as String[], customerIds.toArray(), "CARDRECORDID", addresses)
						if(success) {
						int addressLength = ((Number) addresses.getMember("length")).intValue()
						for(int q = 0; q < addressLength; q++) {
							JSObject address = addresses.getMember("" + q)
							// Looks up the owning customer's array by the address row's
							// CARDRECORDID and pushes the address into it. This relies on that
							// value matching the key stored from the customer row.
							JSObject cAddress = aLists.get(address.getMember("CARDRECORDID"))
							cAddress.call("push", [address] as Object[])
						}
						 response = ((JSObject) window.getMember("JSON")).call("stringify", [tabledata] as Object[])
						} 
					} }
				} catch (Throwable h) {
					StringWriter writer = new StringWriter()
					h.printStackTrace(new PrintWriter(writer))
					window.setMember("_applet_errorstack", writer.toString())
				}
				JSObject myob = window.eval("WCMS.view.myob")
				myob.call("fetchedCustomerTableResponse", [response] as Object[])
			}
		})
		thd.setDaemon(true)
		thd.start()
		return true
	}
	
	/**
	 * Unfiltered form: passing null ids leaves out the where clause, so every row of the table or
	 * join is read.
	 */
	private Boolean getTableData(String tableName, String[] columns, JSObject outputObj) {
		return getTableData(tableName, columns, null,null,outputObj)
	}
	
	/**
	 * Builds and runs one select, then appends one page object per result row to tabledata. Each
	 * object has the column names upper-cased as keys. It returns true on success. On failure it
	 * returns false and puts the stack trace in window._applet_errorstack. The caller's columns
	 * array is changed in place: aliased entries are cut down to the alias.
	 */
	private Boolean getTableData(String tableName, String[] columns, Object[] filteredIds, String idColumnName ,JSObject tabledata) {
		return AccessController.doPrivileged( new PrivilegedAction<Boolean>() {
			// These fields are held on the action object so that the finally block can close
			// whatever was opened before an exception.
			Statement stmt = null
			ResultSet rs = null
			Connection cnct = null
			public Boolean run() {
			
			Boolean b
			try {
				cnct = DriverManager.getConnection(connectionString)
				stmt = cnct.createStatement()
				String columnSql = ""
				int cLength = columns.length
				for(int g = 0; g < cLength; g++) {
					columnSql += "," + columns[g]
					// Keeps only the text after " as ", so values are read from the result set by
					// the alias. Columns without an alias are read by the name given.
					if(columns[g].contains(" as ")) {
						columns[g] = columns[g].substring(columns[g].indexOf(" as ") + 4)
					}
				}
				// Drops the leading comma. An empty columns array makes substring throw, which the
				// Throwable catch turns into false.
				columnSql = columnSql.substring(1)
				String filterSql = ""
				// Strings are wrapped in single quotes and other values are added as text. For
				// example, ids [3, "A"] with column X give " where X in (3,'A')". A null or empty
				// ids array leaves out the filter.
				if(filteredIds!=null && filteredIds.length != 0){
					for(def id: filteredIds) {
						if(id instanceof String) {
							id = "'" + id + "'"
						}
						filterSql += "," + id
					}
					filterSql = " where " + idColumnName + " in (" + filterSql.substring(1) + ")"
				}
				String sql = "select " + columnSql + " from " + tableName + filterSql
				
				// Logged before running, so a statement that fails is still visible in the page
				// log.
				jsLog.call("push", ["Table " + tableName + " : " + sql] as Object[])
				
				 rs = stmt.executeQuery(sql)
				 while(rs.next()) {
				   // The parentheses make the page evaluate an object literal instead of an empty
				   // block.
				   JSObject row = window.eval("({})")
				 for(String column: columns) {
				        window.call("appletSetProperty",  [row, column.toUpperCase(), rs.getObject(column)] as Object[])
				 }
				 tabledata.call("push", [row] as Object[])
				 }
				  b = true
				} catch (SQLException e) {
				   Throwable t = e.getNextException()
				   if(t == null) {
					   t = e
				   }
				   StringWriter writer = new StringWriter()
				   t.printStackTrace(new PrintWriter(writer))
				   window.setMember("_applet_errorstack", writer.toString())
				 		
				   b =  false
				}catch (Throwable h) {
					StringWriter writer = new StringWriter()
					h.printStackTrace(new PrintWriter(writer))
					window.setMember("_applet_errorstack", writer.toString())
					b =  false
				}  finally {
					// Closes the result set, then the statement, then the connection. Errors while
					// closing are ignored, so they never replace the value already in b.
					try {
						if(rs != null && !rs.isClosed()) {
							rs.close()
						}
						if(stmt != null && !stmt.isClosed()) {
							stmt.close()
						}
						if(cnct != null && !cnct.isClosed()) {
							cnct.close()
						}
					} catch(Throwable t) {}
				}
				return b
			}
		})
		
	}
	
	/**
	 * Reads the order payload named by configParamName from WCMS.view.myob. A missing payload
	 * answers orderExportResponse at once and returns false. Otherwise the inserts run on a daemon
	 * thread and the method returns true before they finish. The outcome is left in
	 * window._applet_update_order_status before orderExportResponse is called.
	 */
	boolean importOrderFromIcms(final String configParamName) {
		JSObject myob = window.eval("WCMS.view.myob")
		JSObject data = myob.getMember(configParamName)
		if(data == null) {
			myob.call("orderExportResponse", [] as Object[])
			return false
		}else {
			return AccessController.doPrivileged( new PrivilegedAction<Boolean>() {
				public Boolean run() {
					 Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							
							Statement stmt = null
							Connection cnct = null
							ResultSet rs = null
					 		JSObject orders = data.getMember("orders")
					 		// getValue returns null when the member cannot be read, so a missing
					 		// flag counts as no guest handling.
					 		Boolean guest_customer = getValue(data, "GUEST_CUSTOMER")
					 		Integer guestCustomerId = null
					 		JSObject config = data.getMember("config")
							try {
								cnct = DriverManager.getConnection(connectionString)
								stmt = cnct.createStatement()
								
								if(guest_customer != null && guest_customer) {
									// Looks up the shared guest card by its identification.
									rs = stmt.executeQuery("select CustomerID from Customers where CardIdentification = 'ICMS_GUEST'")
									if(rs.next()) {
										guestCustomerId = rs.getInt(1)
									}
									else {
									  rs.close()
									  // If the lookup finds nothing, a guest card is inserted into
									  // the import table and the lookup is repeated. This relies
									  // on the import making the card appear in Customers.
									  String sql  = "insert into Import_Customer_Cards(CoLastName, FirstName, ABN, ABNBranch, CardStatus, CardID) values ('Customer', 'Guest', '', '', 'N', 'ICMS_GUEST')"
									  stmt.executeUpdate(sql)
									  rs = stmt.executeQuery("select CustomerID from Customers where CardIdentification = 'ICMS_GUEST'")
									  if(rs.next()) {
										guestCustomerId = rs.getInt(1)
									  }
									}
									rs.close()
									if(guestCustomerId == null) {
										 JSObject status = window.eval("({message: \"Could not create or get guest customer\"})")
										 window.call("appletSetProperty", ["window" , "_applet_update_order_status", status] as Object[])
										 myob.call("orderExportResponse", [] as Object[])
										// The return inside try still runs the finally block, so
										// the connection is closed without a commit.
										return
									}
								}
								
								int successCount = 0
								int rejectCount = 0
								int warnCount = 0
								JSObject messages = window.eval("({})")
								JSObject orderIds = window.eval("({})")
								int length = ((Number) orders.getMember("length")).intValue()
								// These hold the column names last chosen for tax amounts. The
								// statement text uses the literal placeholders TaxAmountField and
								// FreightGSTField until the first item replaces them.
								String taxAmountFieldName = "TaxAmountField"
								String freightTaxAmountFieldName = "FreightGSTField"
								for(int h = 0; h < length; h++) {
									// Rebuilt for each order, so each order's first item decides
									// the tax column names. Later replace calls in the same order
									// find no placeholder and change nothing.
									String sql = "insert into Import_Item_Sales (RecordID, Inclusive, InvoiceNumber," +
											" AmountPaid, SaleStatus, SaleDate, ItemNumber, Quantity," +
											"Discount, TaxCode, IncTaxPrice, IncTaxTotal, TaxAmountField," +
											"FreightTaxCode, FreightIncTaxAmount, FreightExTaxAmount, FreightGSTField)"
									JSObject order = orders.getSlot(h)
									JSObject items = order.getMember("ITEMS")
									// Stays 0 unless an item is missing from Items. A non-zero
									// value rejects the whole order.
									int itemRejectId = 0
									// invoice number: WC followed by the CMS id zero-padded to six digits
									String invoiceId =  "" + ((Number)order.getMember("CMSID")).intValue()
									// For example, CMSID 42 gives "42", then "000000".substring(2)
									// is "0000", so the invoice is "WC000042". Ids of six or more
									// digits get no padding: 1234567 gives "WC1234567".
									invoiceId =  'WC' + "000000".substring(Math.min(6, invoiceId.length()))  + invoiceId
									if(items != null) {
										sql += " values ("
									
										String pdate = order.getMember("PURCHASEDATE")
										String format = config.getMember("SYSTEMDATEFORMAT")
										SimpleDateFormat dateFormat = SimpleDateFormat.getInstance()
										try {
											// The 'Z' is matched as literal text, so the timestamp
											// is parsed in the JVM's default time zone and then
											// formatted with the configured pattern. If parsing
											// fails, the original string is kept.
											dateFormat.applyPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
											Date dt = dateFormat.parse(pdate)
											dateFormat.applyPattern(format)
											pdate = dateFormat.format(dt)
										} catch(Exception j) {}
										
										Number customerId = getValue(order,"CUSTOMERID")
										// When the order has no customer, the guest card id is
										// used. If that is null too, the order is rejected and the
										// loop goes on to the next order.
										if(customerId == null) {
										   customerId = guestCustomerId
										}
										if(customerId == null) {
											rejectCount++
											messages.setMember("Order " + ((Number)order.getMember("CMSID")).intValue(), "Order has no customer.")
											myob.call("myobOrderImportStatus", [length, successCount, rejectCount] as Object[])
											continue
										}
										// Values shared by every item row of the order: customer
										// record id, inclusive flag 'Y', invoice number, amount
										// paid, sale status 'I' and the converted date.
										String commonValues = "" + customerId.intValue() + ", 'Y', '" + invoiceId + "', " + order.getMember("TOTALPAIDAMOUNT") + ", 'I', '" + pdate + "'"
										
										int adLength = ((Number) items.getMember("length")).intValue()
										for(int ad = 0; ad < adLength; ad++) {
											
											JSObject item = items.getSlot(ad)
											// The item's ITEMNUMBER field holds an ItemID. It is
											// turned into the real ItemNumber, and no match stops
											// the item loop so that the order is rejected.
											String itemNumberSql = "select ItemNumber from Items where ItemID = " +  ((Number)item.getMember("ITEMNUMBER")).intValue()
											jsLog.call("push", ["Table Items : " + itemNumberSql] as Object[])
											rs = stmt.executeQuery( itemNumberSql)
											String itemNumber = ""
											if(rs.next()) {
												itemNumber = rs.getString(1)
											}
											rs.close()
											if(itemNumber.equals("")) {
												
												itemRejectId = ((Number)item.getMember("ITEMNUMBER")).intValue()
												break
											}
											def taxAmount = null
											def gstAmount = getValue(item, "GSTAmount")
											def lctAmount = getValue(item, "LCTAmount")
											def nonGstLctAmount = getValue(item, "NonGSTLCTAmount")
											
											// The first non-null amount wins: GST, then LCT, then
											// the non-GST/LCT amount. If all three are null, a
											// quoted blank is inserted.
											if(gstAmount != null) {
												taxAmountFieldName = "GSTAmount"
												taxAmount = gstAmount
											}else if(lctAmount != null) {
												taxAmountFieldName = "LCTAmount"
												taxAmount = lctAmount
											}else {
											    taxAmountFieldName = 'NonGSTLCTAmount'
												taxAmount = nonGstLctAmount
											}
											sql = sql.replace("TaxAmountField", taxAmountFieldName)
											
											def  freightTaxAmount = null
											def  freightGstAmount = getValue(item, "FreightGSTAmount")
											def  freightLctAmount = getValue(item, "FreightLCTAmount")
											def  freightNonGstLctAmount = getValue(item, "FreightNonGSTLCTAmount")
											if( freightGstAmount != null) {
												freightTaxAmountFieldName = "FreightGSTAmount"
												freightTaxAmount = freightGstAmount
											}else if(freightLctAmount != null) {
												freightTaxAmountFieldName = "FreightLCTAmount"
												freightTaxAmount = freightLctAmount
											}else {
											  freightTaxAmountFieldName = 'FreightNonGSTLCTAmount'
											  freightTaxAmount =  freightNonGstLctAmount
											}
											sql  = sql.replace("FreightGSTField", freightTaxAmountFieldName)
											String itemSql = "(" + commonValues + ", '" + itemNumber + "', " + item.getMember("QUANTITY") + ", " + item.getMember("DISCOUNT")
											itemSql += ", '" + item.getMember("TAXCODE") + "', " + item.getMember("PRICE") + ", " + item.getMember("TOTAL")
											// An item with no tax amount gets "' '" in its place,
											// so the column count of the values list stays the
											// same.
											itemSql += ", " + (taxAmount != null ? taxAmount : "' '" ) + ", " + "'" + item.getMember("FreightTaxCode") + "'" + ", " + item.getMember("FreightIncTaxAmount")
											itemSql += ", " + item.getMember("FreightExTaxAmount")  + ", " + (freightTaxAmount != null ? freightTaxAmount : "' '") +")"
											
											// Tuples are joined with commas inside the values
											// parenthesis. Together with the closing parenthesis
											// below, two items give "values ((...), (...))".
											sql += (ad != 0 ? ", " : "") + itemSql
										}
										sql += ")"
									}
									// A rejected order runs no insert. The remaining orders still
									// go ahead on the same connection.
									if(itemRejectId != 0) {
										rejectCount++
										messages.setMember("Order " +	((Number)order.getMember("CMSID")).intValue(), "Item " + itemRejectId + " rejected as it does not exist in myob.")
										 
									} else {
										jsLog.call("push", ["Table Import_Item_Sales : " + sql] as Object[])
									    stmt.executeUpdate(sql)
									
										// The sale is found again by its invoice number. orderIds
										// maps each CMS id to the SaleID, and an order whose sale
										// cannot be found counts as a reject.
										rs = stmt.executeQuery("select SaleID from Sales where InvoiceNumber = '" + invoiceId + "'")
										if(rs.next()) {
										  int saleId = rs.getInt(1)
										  // cms id, myob id
										  window.call("appletSetProperty", [orderIds, "" + ((Number)order.getMember("CMSID")).intValue() , saleId] as Object[])
										  successCount++
										} else {
											rejectCount++
											messages.setMember("Order " + ((Number)order.getMember("CMSID")).intValue() , "Could not export")
										}
										rs.close()
									}
									// Sends a progress callback after each order with the total
									// and the running success and reject counts.
									myob.call("myobOrderImportStatus", [length, successCount, rejectCount] as Object[])
									
								}
								stmt.close()
								// Commit happens once, after every order has been handled. Earlier
								// updates depend on the connection's auto-commit setting.
								cnct.commit()
							
								// warnCount is never incremented, so warn is always 0 in this
								// status.
								JSObject status = window.eval("({reject: " + rejectCount + ", success: " + successCount + ", warn: " + warnCount + "})")
								window.call("appletSetProperty", [status, "message", messages] as Object[])
								window.call("appletSetProperty", [status, "orderIds", orderIds] as Object[])
								window.call("appletSetProperty", ["window", "_applet_update_order_status", status] as Object[])
								myob.call("orderExportResponse", [] as Object[])

							}catch (SQLException e) {
								
								   Throwable t = e.getNextException()
								   if(t == null) {
									   t = e
								   }
								   StringWriter writer = new StringWriter()
								   t.printStackTrace(new PrintWriter(writer))
								   // In the error path the status carries only a message with a
								   // "Fatal Error" entry and has no counts or ids.
								   JSObject status = window.eval("({})")
								   JSObject messages = window.eval("({})")
								   messages.setMember("Fatal Error", t.getMessage())
								   window.call("appletSetProperty", [status, "message", messages] as Object[])
								   window.setMember("_applet_errorstack", writer.toString())
								   window.call("appletSetProperty", ["window", "_applet_update_order_status", status] as Object[])
								   myob.call("orderExportResponse", [] as Object[])
							}catch (Throwable h) {
								StringWriter writer = new StringWriter()
								h.printStackTrace(new PrintWriter(writer))
								JSObject status = window.eval("({})")
								 JSObject messages = window.eval("({})")
								 messages.setMember("Fatal Error", h.getMessage())
								window.call("appletSetProperty", [status, "message", messages] as Object[])
								window.setMember("_applet_errorstack", writer.toString())
								window.call("appletSetProperty", ["window", "_applet_update_order_status", status] as Object[])
								myob.call("orderExportResponse", [] as Object[])
							} finally {
								// Closing Connection
								try {
									if(rs != null && !rs.isClosed()) {
										rs.close()
									}
									if(stmt != null && !stmt.isClosed()) {
										stmt.close()
									}
									if(cnct != null && !cnct.isClosed()) {
										cnct.close()
									}
								} catch(Throwable t) {}
							}
						}
						
					})
					thread.setDaemon(true)
					thread.start()
					return true
				}
			})
		}
	}
	
	
  /**
   * Wraps getMember so that a missing or unreadable member gives null instead of an exception.
   */
  private Object getValue(JSObject item, String columnName) {
	  def value = null
	  try {
		  value = item.getMember(columnName)
	  }catch(Exception e) {}
	  return value
  }
	
   /**
    * Doubles single quotes so a value fits inside a quoted SQL literal; for example, O'Brien
    * becomes O''Brien. A null value gives an empty string.
    */
   private String escapeSingleQuotes(def quoted) {
	   if(quoted == null) {
		   return ''
	   }
	   return ((String) quoted).replace("'","''")
   }
	
	/**
	 * Works like importOrderFromIcms, but for the customers payload. Each customer becomes one
	 * insert into Import_Customer_Cards, and the outcome is left in
	 * window._applet_update_customer_status before customerExportResponse is called.
	 */
	boolean importCustomerFromIcms(String configParamName) {
			JSObject myob = window.eval("WCMS.view.myob")
			JSObject data = myob.getMember(configParamName)
			if(data == null) {
				myob.call("customerExportResponse", [] as Object[])
				return false
			}else {
				return AccessController.doPrivileged( new PrivilegedAction<Boolean>() {
					public Boolean run() {
						
						 Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								Statement stmt = null
								Connection cnct = null
								ResultSet rs = null
						 		JSObject customers = data.getMember("customers")
						 		JSObject config = data.getMember("config")
								try {
									
									cnct = DriverManager.getConnection(connectionString)
									stmt = cnct.createStatement()
									int successCount = 0
									int rejectCount = 0
									int warnCount = 0
									JSObject messages = window.eval("({})")
									JSObject cardIds = window.eval("({})")
									int length = ((Number) customers.getMember("length")).intValue()
									for(int h = 0; h < length; h++) {
										
										JSObject customer = customers.getSlot(h)
										JSObject addresses = customer.getMember("ADDRESS")
										String addressColumns = ""
										String addressValues = ""
										if(addresses != null) {
										int adLength = ((Number) addresses.getMember("length")).intValue()
										for(int ad = 0; ad < adLength; ad++) {
											JSObject address = addresses.getSlot(ad)
											String[] streets =  ['', '', '', ''] as String[]
											String street = address.getMember("STREET")
											if(street != null) {
											 String[] tstreets = street.split("\n")
											 int rCount = (tstreets.length > 3) ? 3 : tstreets.length
											 for(int k = 0; k < rCount; k++) {
												streets[k] = tstreets[k]
											 }
											 for(int k = 3; k < tstreets.length; k++){
												if(k != 3) {
													streets[3] += "\n"
												}
												streets[3] += tstreets[k]
											 }
											}
											// Column names are built from the address LOCATION.
											// Location 1 gives Address1AddressLine1 and so on, and
											// the phone and mobile column suffixes come from
											// config.
											String prefix = "Address" + ((Number)address.getMember("LOCATION")).intValue()
											addressColumns += "," + prefix + "AddressLine1," + prefix + "AddressLine2," + prefix + "AddressLine3," + prefix + "AddressLine4,"
											addressColumns += prefix + "City," + prefix + "State," + prefix + "PostCode,"
											addressColumns += prefix + "Country," + prefix + config.getMember("PHONE") + "," + prefix + config.getMember("MOBILE") + ","
											addressColumns += prefix + "Fax," + prefix + "Email"
											addressValues += ",'"	+ escapeSingleQuotes(streets[0]) + "','" + 	escapeSingleQuotes(streets[1]) + "','" + 	escapeSingleQuotes(streets[2]) + "','" + 	escapeSingleQuotes(streets[3]) + "','"
											addressValues += escapeSingleQuotes(address.getMember("CITY")) + "','" + escapeSingleQuotes(address.getMember("STATE")) + "','" + escapeSingleQuotes(address.getMember("POSTCODE")) + "','"
											addressValues += escapeSingleQuotes(address.getMember("COUNTRY")) + "','" + escapeSingleQuotes(address.getMember("PHONE")) + "','" + escapeSingleQuotes(address.getMember("MOBILE")) + "','"
											addressValues += escapeSingleQuotes(address.getMember("FAX")) + "','"+ escapeSingleQuotes(address.getMember("EMAIL")) + "'"
										} 
										}
										String groupColumn = config.getMember("CUSTOMERGROUP")
										String groupValue = customer.getMember("CUSTOMERGROUP")
										Number customerId = customer.getMember("MYOBID")
										String refKey = ""
										String refValue = ""
										int cmsCustomerId = ((Number)customer.getMember("CMSID")).intValue()
										boolean breakLoop = false
										// A new customer gets a CardID of "WC_" followed by the
										// last 12 characters of a random UUID. The card's
										// CustomerID is then looked up by this value after the
										// insert.
										if(customerId == null) {
											refKey = "CardID"
											refValue = "'WC_" + UUID.randomUUID().toString().substring(24)  +"'"
										} else {
										refKey = "RecordID"
										refValue = "" + customerId.intValue()
										
										//if customer records are deleted in myob we need error message in WCMS
										 rs = stmt.executeQuery("select CustomerID from Customers where CardRecordID = " + refValue)
										if(!rs.next()) {
											rejectCount++
											messages.setMember("Customer " + cmsCustomerId, "Customer has been deleted in myob.")
											breakLoop = true
										}
										 rs.close()
										}
										if(!breakLoop) {
										// Customer-group output is skipped when the configured
										// group column is "0" or the customer's group is blank.
										boolean useCGroup = !groupColumn.equals("0") && !groupValue.trim().equals("")
										String insertSql = "insert into Import_Customer_Cards (CoLastName, FirstName, " + (useCGroup ? groupColumn + ", " : "")
										insertSql += "ABN, ABNBranch, CardStatus, "+ refKey + addressColumns + ") values ('" +
										escapeSingleQuotes(customer.getMember("LASTNAME")) + "', '" + (customer.getMember("ISINDIVIDUAL").equals("Y") ? escapeSingleQuotes(customer.getMember("FIRSTNAME")) : '' ) + "', " + 
										(useCGroup ? ("'" + escapeSingleQuotes(groupValue) + "',") : '' ) + " '" + escapeSingleQuotes(customer.getMember("ABN")) + "', '" + escapeSingleQuotes(customer.getMember("ABNBRANCH")) + "', '" + 
										customer.getMember("ISINACTIVE") + "', " + refValue + addressValues + ")"
										jsLog.call("push", ["Table Import_Customer_Cards : " + insertSql] as Object[])
										 int updateCount = stmt.executeUpdate(insertSql)
										// New cards count as a success only when the CustomerID
										// lookup finds them, and their id is recorded in cardIds.
										// Updated cards count as a success only when exactly one
										// row was affected.
										if(refKey.equals("CardID")) {
											rs = stmt.executeQuery("select CustomerID from Customers where CardIdentification = " + refValue)
											if(rs.next()) {
												int cardId = rs.getInt(1)
												window.call("appletSetProperty", [cardIds, "" + cmsCustomerId, cardId] as Object[])
												successCount++
											} else {
												rejectCount++
												messages.setMember("Customer " + cmsCustomerId, "Customer could not be exported.")
											}
											rs.close()
										} else if(updateCount == 1) {
											successCount++
										}
									
										myob.call("myobCustomerImportStatus", [length, successCount, rejectCount] as Object[])
									}
								}
									stmt.close()
									// As for orders, a single commit follows the whole customer
									// loop.
									cnct.commit()
								
									JSObject status = window.eval("({reject: " + rejectCount + ", success: " + successCount + ", warn: " + warnCount + "})")
									window.call("appletSetProperty", [status, "message", messages] as Object[])
								    window.call("appletSetProperty", [status, "cardIds", cardIds] as Object[])
									window.call("appletSetProperty", ["window", "_applet_update_customer_status", status] as Object[])
									myob.call("customerExportResponse", [] as Object[])

								}catch (SQLException e) {
									
									   Throwable t = e.getNextException()
									   if(t == null) {
										   t = e
									   }
									   StringWriter writer = new StringWriter()
									   t.printStackTrace(new PrintWriter(writer))
									   JSObject status = window.eval("({})")
									   JSObject messages = window.eval("({})")
									   messages.setMember("Fatal Error", t.getMessage())
									   window.call("appletSetProperty", [status, "message", messages] as Object[])
									   window.setMember("_applet_errorstack", writer.toString())
									   window.call("appletSetProperty", ["window", "_applet_update_customer_status", status] as Object[])
									   myob.call("customerExportResponse", [] as Object[])
								}catch (Throwable h) {
									StringWriter writer = new StringWriter()
									h.printStackTrace(new PrintWriter(writer))
									JSObject status = window.eval("({})")
									 JSObject messages = window.eval("({})")
									 messages.setMember("Fatal Error", h.getMessage())
									window.call("appletSetProperty", [status, "message", messages] as Object[])
									window.setMember("_applet_errorstack", writer.toString())
									window.call("appletSetProperty", ["window", "_applet_update_customer_status", status] as Object[])
									myob.call("customerExportResponse", [] as Object[])
								} finally {
									// Closing Connection
									try {
										if(rs != null && !rs.isClosed()) {
											rs.close()
										}
										if(stmt != null && !stmt.isClosed()) {
											stmt.close()
										}
										if(cnct != null && !cnct.isClosed()) {
											cnct.close()
										}
									} catch(Throwable t) {}
								}
								
								
							}
							
						})
						thread.setDaemon(true)
						thread.start()
						return true
						
					}
					
				})
				
	} }
		
	/**
	 * Reads a value from wcms.properties in the JVM temp directory. A missing file, a missing key
	 * or a blank value gives null.
	 */
	String getJavaTempValue(final String theName) {

		return AccessController.doPrivileged( new PrivilegedAction<String>() {
					 String run() {
				    String fileName = "wcms.properties"
					String location = System.getProperty("java.io.tmpdir")
							
					try {
						Properties pro = new Properties()
						new File(location, fileName).withInputStream { pro.load(it) }
				         
						String existingValue  = pro.getProperty(theName)
						if(existingValue != null && existingValue.trim().length() != 0 ){
							return existingValue
						}
					} catch(Exception e) {
						System.out.println("File not found")
					}
					return null
					}
				})
		
	}
	
	/**
	 * Loads the whole properties file, creating it first if it is absent, then sets one key and
	 * rewrites the file. A null value makes Properties throw, which is caught, so the method
	 * returns false.
	 */
	boolean setJavaTempValue(final String theName, final String theValue) {
		return AccessController.doPrivileged( new PrivilegedAction<Boolean>() {
			 Boolean run() {
			 String fileName = "wcms.properties"
			 String location = System.getProperty("java.io.tmpdir")
			try {
				 Properties pro = new Properties()
				 File file = new File(location, fileName)
				 if(!file.exists()) {
					 file.createNewFile()
				 }
				 file.withInputStream { pro.load(it) }
				 pro.setProperty(theName, theValue)
				 file.withOutputStream { pro.store(it, "WebCommander Properties") }
				 return true
			} catch(Exception e) {
				System.out.println("Could not save " + theName + ": " + e)
			}
			return false
			}
		})
		
	}
	
	/**
	 * Returns the value saved under "connection" in the temp properties file, not the static field
	 * set by setConnectionString.
	 */
	String getConnectionString() {
		return AccessController.doPrivileged( new PrivilegedAction<String>() {
			 String run() {
			try {
				return getJavaTempValue("connection")
			}catch(Exception e) {
				System.out.println("File not found")
			}
			return null
			}
		})
	}
	
	/**
	 * Returns true when listing the temp directory succeeds. Any throwable, including a denied
	 * permission, gives false.
	 */
	boolean hasPrivilege()  {
		return AccessController.doPrivileged( new PrivilegedAction<Boolean>() {
			Boolean run() {
				try
				{
					String location = System.getProperty("java.io.tmpdir")
					File tmpDir = new File(location)
					tmpDir.listFiles()
					return true
				} catch (Throwable e) {
					return false
				} }
		})
	}
}
