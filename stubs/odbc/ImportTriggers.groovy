/*
 * Stand-in for what the accounting program does with the rows put in its import tables (see schema.sql):
 * a card row adds a card to Customers (CardIdentification = CardID), or with a RecordID updates that card,
 * and puts its addresses in Address; a sale row makes one Sales row per InvoiceNumber, for the card named.
 */
package odbc

import groovy.sql.Sql
import java.sql.Connection
import java.sql.ResultSet
import org.h2.tools.TriggerAdapter

class CardImport extends TriggerAdapter {
	void fire(Connection conn, ResultSet oldRow, ResultSet row) {
		Sql sql = new Sql(conn)
		String firstName = row.getString("FirstName") ?: ""
		List lists = (1..3).collect { listId(sql, row.getString("CustomList" + it)) }
		Integer card = row.getObject("RecordID") as Integer
		if (card == null) {
			card = sql.executeInsert("insert into Customers (CardIdentification) values (${row.getString('CardID')})")[0][0] as Integer
		}
		sql.executeUpdate("update Customers set LastName = ?, FirstName = ?, IsIndividual = ?, IsInactive = ?, ABN = ?, ABNBranch = ?, " +
				"CustomList1ID = coalesce(?, CustomList1ID), CustomList2ID = coalesce(?, CustomList2ID), CustomList3ID = coalesce(?, CustomList3ID) " +
				"where CardRecordID = ?", [row.getString("CoLastName"), firstName, firstName ? "Y" : "N", row.getString("CardStatus"),
				row.getString("ABN"), row.getString("ABNBranch")] + lists + [card])
		for (int location = 1; location <= 5; location++) {
			String prefix = "Address" + location
			List lines = (1..4).collect { row.getString(prefix + "AddressLine" + it) }
			List fields = ["City", "State", "PostCode", "Country", "Phone1", "Phone2", "Phone3", "Fax", "Email"].collect { row.getString(prefix + it) }
			if ((lines + fields).any { it != null }) {
				sql.executeUpdate("delete from Address where CardRecordID = $card and Location = $location")
				sql.executeInsert("insert into Address (CardRecordID, Location, StreetLine1, Street, City, State, Postcode, Country, " +
						"Phone1, Phone2, Phone3, Fax, Email) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
						[card, location, lines[0], lines.findAll().join("\n")] + fields)
			}
		}
	}

	private static Integer listId(Sql sql, String text) {
		if (!text) {
			return null
		}
		def list = sql.firstRow("select CustomListID from CustomLists where CustomListText = $text")
		return list ? list.CustomListID : sql.executeInsert("insert into CustomLists (CustomListText) values ($text)")[0][0] as Integer
	}
}

class SaleImport extends TriggerAdapter {
	void fire(Connection conn, ResultSet oldRow, ResultSet row) {
		Sql sql = new Sql(conn)
		String invoice = row.getString("InvoiceNumber")
		if (sql.firstRow("select SaleID from Sales where InvoiceNumber = $invoice") == null) {
			sql.executeInsert("insert into Sales (CardRecordID, InvoiceNumber) values (${row.getString('RecordID') as Integer}, $invoice)")
		}
	}
}
