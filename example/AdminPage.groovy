/*
 * The start (an example, not part of the applet): plays the admin page's part. It loads example/admin-page.js into the
 * LiveConnect stand-in's window, creates the applet and calls its methods as the page does, against the company file
 * given (example/company.myo by default). File dialogs are answered the way a user would, by picking a file.
 */
import com.cylevia.cms.applet.myobtransfer.MyOBJDBCApplet
import java.awt.FileDialog
import java.awt.Window
import netscape.javascript.JSObject

class AdminPage {
	static void main(String[] args) {
		File company = new File(args ? args[0] : "example/company.myo").absoluteFile
		String connection = connectionString(company)
		MyOBJDBCApplet applet = load()
		JSObject myob = (JSObject) JSObject.getWindow(applet).eval("WCMS.view.myob")

		applet.setJavaTempValue("connection", connection)
		applet.setConnectionString(applet.getJavaTempValue("connection"))
		println "connection: " + applet.getConnectionString()
		println "testConnection: " + applet.testConnection(connection)
		println "hasPrivilege: " + applet.hasPrivilege()
		println "company file picked: " + pick(company) { applet.getSelectedCompanyFile() }
		println "application picked: " + pick(new File(System.getProperty("java.home"), "bin/java")) { applet.getSelectedApplicationPath() }

		applet.getProductTableData()
		await(myob, "products")
		applet.getTaxCodeTableData()
		await(myob, "taxcodes")
		applet.getCustomerTableData()
		await(myob, "customers")
		println "importCustomerFromIcms: " + applet.importCustomerFromIcms("customers")
		await(myob, "customerImport")
		println "importOrderFromIcms: " + applet.importOrderFromIcms("orders")
		await(myob, "orderImport")
		System.exit(0)
	}

	// the page's ODBC connection string for a company file
	static String connectionString(File company) {
		return "jdbc:odbc:Driver={MYOAU1001};TYPE=MYOB;UID=Administrator;PWD=;DATABASE=" + company + ";"
	}

	// the page: its script runs in the window, then the browser loads the applet
	static MyOBJDBCApplet load() {
		MyOBJDBCApplet applet = new MyOBJDBCApplet()
		JSObject.getWindow(applet).eval(new File("example/admin-page.js").getText("UTF-8"))
		applet.init()
		applet.start()
		return applet
	}

	// waits for the page callback that keeps `name`, and gives what it got
	static Object await(JSObject myob, String name) {
		JSObject received = (JSObject) myob.getMember("received")
		for (int i = 0; i < 600 && received.getMember(name) == null; i++) {
			Thread.sleep(100)
		}
		Object value = received.getMember(name)
		received.setMember(name, null)
		return value
	}

	// the user: picks `file` in the dialog the call shows
	static String pick(File file, Closure<String> call) {
		Thread.startDaemon {
			FileDialog dialog = null
			while (dialog == null) {
				Thread.sleep(200)
				dialog = (FileDialog) Window.getWindows().find { it instanceof FileDialog && it.isShowing() }
			}
			println "dialog shown: " + dialog.getTitle()
			dialog.setDirectory(file.parent + File.separator)
			dialog.setFile(file.name)
			dialog.setVisible(false)
		}
		return call()
	}
}
