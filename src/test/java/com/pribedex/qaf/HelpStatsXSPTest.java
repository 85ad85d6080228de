/*
 * Checks HelpStatsXSP end to end: createTables fills two schemas once, and each test calls
 * helpStats, parses the XML file it writes into a temporary folder and asserts on its elements and
 * attributes. Every connection to the default URL opens the same in-memory H2 database, so tables
 * made in createTables are seen by every later connection. The system property pribedex.version
 * sets the server's major version when a connection opens, and unsetVersion clears it after each
 * test.
 */
package com.pribedex.qaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HelpStatsXSPTest {

	/**
	 * Gives each test a fresh directory, so the stats.xml files of different tests never meet.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void createTables() throws Exception {
		try (Connection con = connect(); Statement stmt = con.createStatement()) {
			stmt.execute("create schema sales");
			stmt.execute("create table sales.orders (id integer, qty decimal(6,2))");
			// qty holds 1.50, 2.00 twice and 7.25 plus one null: 5 rows, 1 null and 3 distinct
			// values, so 3 intervals with mode frequencies 1, 2 and 1 in value order.
			stmt.execute("insert into sales.orders values (1, 2.00), (2, 7.25), (3, null), (4, 1.50), (5, 2.00)");
			stmt.execute("create schema store");
			stmt.execute("create table store.parts (id integer, name varchar(10), code varbinary(2))");
			// Row 5 is null in both columns and forms no interval, which leaves (null, X'ff00'),
			// (bolt, X'0a1f') twice and (nut, null): 3 intervals. Rows 2, 3 and 5 each have some
			// null, which makes 3 nulls.
			stmt.execute("insert into store.parts values (1, 'bolt', X'0a1f'), (2, 'nut', null), (3, null, X'ff00'),"
					+ " (4, 'bolt', X'0a1f'), (5, null, null)");
		}
	}

	@After
	public void unsetVersion() {
		// Unset, the next connection reports the default major version 13.
		System.clearProperty("pribedex.version");
	}

	static Connection connect() throws Exception {
		// Loading the driver class runs its static initializer, which registers it with
		// DriverManager.
		Class.forName(HelpStatsXSP.drvClassName);
		return DriverManager.getConnection(HelpStatsXSP.defConStr);
	}

	Element helpStats(HelpStatsXSP xsp, String table, String columns) throws Exception {
		File file = xsp.helpStats(table, columns, new File(folder.getRoot(), "stats.xml").getPath());
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		return doc.getDocumentElement();
	}

	/**
	 * getElementsByTagName searches all descendants in document order, not only direct children,
	 * so index counts across nested elements.
	 */
	static Element child(Element parent, String tag, int index) {
		return (Element) parent.getElementsByTagName(tag).item(index);
	}

	static String text(Element parent, String tag) {
		return child(parent, tag, 0).getTextContent();
	}

	@Test
	public void inDatabaseRouteWritesOneIntervalPerValue() throws Exception {
		Element root = helpStats(new HelpStatsXSP(), "sales.orders", "qty");

		assertEquals("TDTree2XML", root.getTagName());
		assertEquals(1, root.getElementsByTagName("StatsEntry").getLength());
		Element entry = child(root, "StatsEntry", 0);
		assertEquals("sales", entry.getAttribute("dbName"));
		assertEquals("orders", entry.getAttribute("tableName"));
		Element column = child(child(entry, "ColumnList", 0), "Column", 0);
		assertEquals("qty", column.getAttribute("name"));
		assertEquals("numeric", column.getAttribute("ColumnType"));
		assertEquals("0", column.getAttribute("ColumnLength"));
		assertEquals("6", column.getAttribute("DecimalTotalDigits"));
		assertEquals("2", column.getAttribute("DecimalFractionalDigits"));
		assertEquals("5", text(entry, "NumberOfRows"));
		assertEquals("1", text(entry, "NumberOfNulls"));
		assertEquals("3", text(entry, "NumberOfIntervals"));
		// Under version 13 the server's answer carries the row count as the sample estimate, so 5
		// here.
		assertEquals("5", text(entry, "OneAMPSampleEst"));

		NodeList intervals = entry.getElementsByTagName("Interval");
		assertEquals(3, intervals.getLength());
		// Intervals follow ascending value order, not insertion order.
		String[] values = { "1.50", "2.00", "7.25" };
		String[] frequencies = { "1", "2", "1" };
		for (int i = 0; i < 3; i++) {
			Element interval = (Element) intervals.item(i);
			assertEquals(String.valueOf(i + 1), interval.getAttribute("number"));
			assertEquals(values[i], child(child(interval, "MaxValue", 0), "Column", 0).getAttribute("value"));
			assertEquals(values[i], child(child(interval, "ModeValue", 0), "Column", 0).getAttribute("value"));
			assertEquals(frequencies[i], text(interval, "ModeFrequency"));
		}
	}

	@Test
	public void severalColumnsFollowTableOrderFromSessionDatabase() throws Exception {
		try (Connection con = connect(); Statement stmt = con.createStatement()) {
			// parts is named without a schema below, so dbName has to come from the session's
			// current schema.
			stmt.execute("set schema store");
			// The list names the columns out of table order, with a space inside the quotes of
			// code; the entry still lists name before code, the table's order.
			Element entry = child(helpStats(new HelpStatsXSP(con), "parts", "\" code\" , name"), "StatsEntry", 0);

			assertEquals("store", entry.getAttribute("dbName"));
			NodeList columns = child(entry, "ColumnList", 0).getElementsByTagName("Column");
			assertEquals(2, columns.getLength());
			assertEquals("name", ((Element) columns.item(0)).getAttribute("name"));
			assertEquals("code", ((Element) columns.item(1)).getAttribute("name"));
			assertEquals("3", text(entry, "NumberOfNulls"));
			assertEquals("3", text(entry, "NumberOfIntervals"));

			// Null sorts first: the interval of (null, X'ff00') has no name column.
			Element first = child(child(entry, "Interval", 0), "MaxValue", 0);
			assertEquals(1, first.getElementsByTagName("Column").getLength());
			assertEquals("code", child(first, "Column", 0).getAttribute("name"));
			// Binary values are written as hex in quotes followed by XB.
			assertEquals("'ff00'XB", child(first, "Column", 0).getAttribute("value"));

			Element second = child(entry, "Interval", 1);
			Element mode = child(second, "ModeValue", 0);
			assertEquals("bolt", child(mode, "Column", 0).getAttribute("value"));
			assertEquals("'0a1f'XB", child(mode, "Column", 1).getAttribute("value"));
			assertEquals("2", text(second, "ModeFrequency"));

			// A null number leaves out its Column element too: (3, null) has no qty column.
			Element third = child(child(helpStats(new HelpStatsXSP(con), "sales.orders", "id, qty"), "Interval", 2), "MaxValue", 0);
			assertEquals(1, third.getElementsByTagName("Column").getLength());
			assertEquals("3", child(third, "Column", 0).getAttribute("value"));
		}
	}

	@Test
	public void eachResultSetHasItsOwnStatsEntry() throws Exception {
		try (Connection con = connect()) {
			// A server that answers HELP STATS with two result sets, the same answer twice.
			Connection twice = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { Connection.class }, (p, m, args) -> {
						Object answer = m.invoke(con, args);
						if (!m.getName().equals("createStatement"))
							return answer;
						Statement stmt = (Statement) answer;
						String[] sql = new String[2];
						return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Statement.class },
								(q, sm, sargs) -> {
									if (sm.getName().equals("executeQuery"))
										sql[0] = (String) sargs[0];
									else if (sm.getName().equals("getMoreResults") && sql[1] == null) {
										stmt.executeQuery(sql[1] = sql[0]);
										return true;
									}
									return sm.invoke(stmt, sargs);
								});
					});
			NodeList entries = helpStats(new HelpStatsXSP(twice), "sales.orders", "qty").getElementsByTagName("StatsEntry");

			// One StatsEntry per result set, each with the same 3 intervals.
			assertEquals(2, entries.getLength());
			for (int i = 0; i < 2; i++)
				assertEquals(3, ((Element) entries.item(i)).getElementsByTagName("Interval").getLength());
		}
	}

	@Test
	public void version12ServerHasNoSampleEstimates() throws Exception {
		// A version 12 answer has two fewer columns, the two sample estimates; both are still
		// written, as 0, and the later columns must still be read right.
		System.setProperty("pribedex.version", "12");
		Element entry = child(helpStats(new HelpStatsXSP(), "sales.orders", "qty"), "StatsEntry", 0);

		assertEquals("0", text(entry, "OneAMPSampleEst"));
		assertEquals("0", text(entry, "AllAMPSampleEst"));
		assertEquals("3", text(entry, "NumberOfIntervals"));
		assertEquals("2", text(child(entry, "Interval", 1), "ModeFrequency"));
	}

	@Test
	public void otherVersionsWriteTheServersXmlDocument() throws Exception {
		// Under version 14 the result is the server's own StatsInfo document with its totals, not
		// a TDTree2XML tree.
		System.setProperty("pribedex.version", "14");
		try (Connection con = connect()) {
			Element root = helpStats(new HelpStatsXSP(con), "sales.orders", "qty");

			assertEquals("StatsInfo", root.getTagName());
			assertEquals("5", root.getAttribute("rows"));
			assertEquals("1", root.getAttribute("nulls"));
			assertEquals("1", root.getAttribute("allNulls"));
			// uniqueValues counts the intervals: 3 distinct non-null values.
			assertEquals("3", root.getAttribute("uniqueValues"));
			NodeList intervals = root.getElementsByTagName("Interval");
			assertEquals(3, intervals.getLength());
			Element second = (Element) intervals.item(1);
			assertEquals("2", second.getAttribute("number"));
			assertEquals("2", second.getAttribute("rows"));
			assertEquals("2.00", child(second, "Column", 0).getAttribute("value"));
		}
	}

	@Test
	public void failedSessionLookupReportsHelpStatsFailure() throws Exception {
		Connection con = connect();
		// A closed connection makes the session lookup fail before any statistics are read.
		con.close();
		try {
			helpStats(new HelpStatsXSP(con), "parts", "name");
			fail("a closed connection must fail");
		} catch (SQLException e) {
			// The failure surfaces as an SQLException carrying the library's own SQL state, not
			// the driver's.
			assertEquals(HelpStatsXSP.HELP_STATS_FAIL, e.getSQLState());
		}
	}
}
