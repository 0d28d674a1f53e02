/*
 * Stand-in for the accounting program's ODBC driver: a JDBC driver for the applet's `jdbc:odbc:` connection
 * strings. The company file named by DATABASE= is a SQL script of the company's rows; on the first connect to
 * it, an in-memory H2 database of its own is made from schema.sql and that script, and it lasts while the JVM runs.
 * It speaks the driver's dialect: an insert's multi-record form `values ((…),(…))` inserts each record.
 */
package odbc

import java.sql.Connection
import java.sql.Driver
import java.sql.DriverManager
import java.sql.DriverPropertyInfo
import java.sql.SQLException
import java.sql.SQLFeatureNotSupportedException
import java.sql.Statement
import java.util.logging.Logger
import org.h2.tools.RunScript

class OdbcDriver implements Driver {
	private static final Set<String> loaded = new HashSet<String>()

	// a driver registers itself when DriverManager loads it from META-INF/services
	static {
		DriverManager.registerDriver(new OdbcDriver())
	}

	boolean acceptsURL(String url) {
		return url != null && url.startsWith("jdbc:odbc:")
	}

	Connection connect(String url, Properties info) {
		if (!acceptsURL(url)) {
			return null
		}
		def database = url =~ /(?i)[:;]\s*DATABASE=([^;]*)/
		File file = database.find() ? new File(database.group(1).trim()) : null
		if (file == null || !file.isFile()) {
			throw new SQLException("Company file not found: " + (file ?: "no DATABASE in " + url), "08001")
		}
		String h2Url = "jdbc:h2:mem:" + file.canonicalPath.md5() + ";DB_CLOSE_DELAY=-1"
		synchronized (loaded) {
			if (!loaded.contains(h2Url)) {
				Connection init = new org.h2.Driver().connect(h2Url, new Properties())
				try {
					getClass().getResourceAsStream("schema.sql").withReader("UTF-8") { RunScript.execute(init, it) }
					file.withReader("UTF-8") { RunScript.execute(init, it) }
				} finally {
					init.close()
				}
				loaded.add(h2Url)
			}
		}
		return new OdbcConnection(new org.h2.Driver().connect(h2Url, new Properties()))
	}

	DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0]
	}

	int getMajorVersion() {
		return 1
	}

	int getMinorVersion() {
		return 0
	}

	boolean jdbcCompliant() {
		return false
	}

	Logger getParentLogger() {
		throw new SQLFeatureNotSupportedException()
	}
}

class OdbcConnection implements Connection {
	@Delegate
	private final Connection connection

	OdbcConnection(Connection connection) {
		this.connection = connection
	}

	Statement createStatement() {
		return new OdbcStatement(connection.createStatement())
	}
}

class OdbcStatement implements Statement {
	@Delegate
	private final Statement statement

	OdbcStatement(Statement statement) {
		this.statement = statement
	}

	int executeUpdate(String sql) {
		return statement.executeUpdate(sql.replaceFirst(/(?is)(\bvalues\s*)\((\s*\(.*\))\s*\)\s*$/, '$1$2'))
	}
}
