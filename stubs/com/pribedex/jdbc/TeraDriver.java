/*
 * Stand-in for the pribedex database server and its JDBC driver, which can't be had here.
 * It is backed by an in-memory H2 database: every connection to jdbc:default:connection opens
 * the same H2 database, all SQL goes to H2 unchanged, and only the server commands the library
 * sends (HELP SESSION, HELP STATS, SHOW IN XML STATS) are answered here, computed from the
 * table's rows. The dictionary view dbc.columns lies over H2's information_schema.columns.
 * The major version is the system property pribedex.version when the connection is opened,
 * 13 when it is unset. On the test class path only, never in the jar.
 */
package com.pribedex.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.SimpleResultSet;

public class TeraDriver implements Driver {

	static final String URL = "jdbc:default:connection";
	static final String H2_URL = "jdbc:h2:mem:pribedex;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE";
	static final Pattern HELP_SESSION = Pattern.compile("(?is)\\s*help\\s+session\\s*;?\\s*");
	static final Pattern HELP_STATS = Pattern.compile("(?is)\\s*help\\s+stats\\s+(.+?)\\s+column\\s*\\((.*)\\)\\s*;?\\s*");
	static final Pattern SHOW_STATS = Pattern.compile("(?is)\\s*show\\s+in\\s+xml\\s+stats\\s+values\\s+column\\s*\\((.*)\\)\\s+on\\s+(.+?)\\s*;?\\s*");
	static final List<Integer> NUMERIC = Arrays.asList(Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT,
			Types.REAL, Types.FLOAT, Types.DOUBLE, Types.NUMERIC, Types.DECIMAL);
	static final List<Integer> BINARY = Arrays.asList(Types.BINARY, Types.VARBINARY);

	static {
		try {
			DriverManager.registerDriver(new TeraDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		final int version = Integer.getInteger("pribedex.version", 13);
		final Connection h2 = org.h2.Driver.load().connect(H2_URL, new Properties());
		try (Statement stmt = h2.createStatement()) {
			stmt.execute("create schema if not exists dbc");
			stmt.execute("create view if not exists dbc.columns as select table_schema databasename,"
					+ " table_name tablename, column_name columnname, data_type columntype,"
					+ " character_maximum_length columnlength, numeric_precision decimaltotaldigits,"
					+ " numeric_scale decimalfractionaldigits, ordinal_position columnid"
					+ " from information_schema.columns");
		}
		return wrap(Connection.class, h2, (proxy, m, args) -> {
			if (m.getName().equals("createStatement") && args == null) {
				Statement stmt = h2.createStatement();
				return wrap(Statement.class, stmt, (p, sm, sargs) -> sm.getName().equals("executeQuery")
						? executeQuery(stmt, (String) sargs[0], version) : null);
			}
			if (m.getName().equals("getMetaData"))
				return wrap(DatabaseMetaData.class, h2.getMetaData(),
						(p, dm, dargs) -> dm.getName().equals("getDatabaseMajorVersion") ? version : null);
			return null;
		});
	}

	/**
	 * A proxy of the H2 object that takes the answer of the given handler and, where that is
	 * null, the H2 object's own.
	 */
	@SuppressWarnings("unchecked")
	static <T> T wrap(Class<T> type, T h2, InvocationHandler answers) {
		return (T) Proxy.newProxyInstance(TeraDriver.class.getClassLoader(), new Class<?>[] { type },
				(proxy, m, args) -> {
					Object answer = answers.invoke(proxy, m, args);
					return answer != null ? answer : call(h2, m, args);
				});
	}

	static Object call(Object target, Method m, Object[] args) throws Throwable {
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/** Runs the query on the H2 statement, where getResultSet finds its answer afterwards. */
	static ResultSet executeQuery(Statement stmt, String sql, int version) throws SQLException {
		Matcher m;
		if (HELP_SESSION.matcher(sql).matches())
			return stmt.executeQuery("select current_user, null, current_date, localtime(0), current_schema");
		if ((m = HELP_STATS.matcher(sql)).matches())
			return new Histogram(stmt, m.group(1), m.group(2)).helpStats(version);
		if ((m = SHOW_STATS.matcher(sql)).matches())
			return new Histogram(stmt, m.group(2), m.group(1)).showInXml();
		return stmt.executeQuery(sql);
	}

	/**
	 * The statistics of some columns of a table: one interval per distinct value of the columns,
	 * in value order, where rows with all of them null form no interval.
	 */
	static class Histogram {
		final Statement stmt;
		final String table;
		final int named;
		/** The named columns that the table has, in its column order, as the library quoted them. */
		final List<String> columns = new ArrayList<String>();
		final List<Integer> types = new ArrayList<Integer>();

		Histogram(Statement stmt, String table, String columnList) throws SQLException {
			this.stmt = stmt;
			this.table = table;
			List<String> names = new ArrayList<String>();
			for (String name : columnList.split(","))
				names.add(name.trim());
			named = names.size();
			try (Statement probe = stmt.getConnection().createStatement()) {
				ResultSetMetaData md = probe.executeQuery("select * from " + table + " where false").getMetaData();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					int at = names.indexOf('"' + md.getColumnName(i) + '"');
					if (at != -1) {
						columns.add(names.get(at));
						types.add(md.getColumnType(i));
					}
				}
			}
		}

		/**
		 * The rows of the histogram joined to the table's totals n, anynull and allnull; a left
		 * join keeps the totals when there is no interval.
		 */
		ResultSet query(String select, String join) throws SQLException {
			String cols = String.join(", ", columns);
			String allNull = String.join(" is null and ", columns) + " is null";
			String anyNull = String.join(" is null or ", columns) + " is null";
			return stmt.executeQuery("select " + select + " from (select count(*) n, count(case when " + anyNull
					+ " then 1 end) anynull, count(case when " + allNull + " then 1 end) allnull from " + table
					+ ") t " + join + " (select " + cols + ", count(*) cnt from " + table + " where not (" + allNull
					+ ") group by " + cols + ") g on true order by " + order());
		}

		String order() {
			return "g." + String.join(", g.", columns);
		}

		/** The answer to HELP STATS, in the columns the library reads. */
		ResultSet helpStats(int version) throws SQLException {
			boolean numeric = named == 1 && columns.size() == 1 && NUMERIC.contains(types.get(0));
			StringBuilder select = new StringBuilder("current_date, localtime(0), t.n, t.anynull, t.allnull, 1, 0");
			if (version > 12)
				select.append(", t.n, t.n");
			select.append(", count(*) over (), row_number() over (order by ").append(order())
					.append("), count(*) over (), ").append(numeric ? "'Y'" : "'N'").append(", 'N', 0, 1");
			StringBuilder values = new StringBuilder();
			for (int i = 0; i < columns.size(); i++)
				values.append(", ").append(NUMERIC.contains(types.get(i)) || BINARY.contains(types.get(i))
						? "g." + columns.get(i) : "cast(g." + columns.get(i) + " as varchar)");
			if (!numeric)
				select.append(", ").append(columns.size());
			select.append(values).append(values).append(", g.cnt, 0, 0");
			return query(select.toString(), "join");
		}

		/**
		 * The answer to SHOW IN XML STATS: one document over several rows, the root's start tag
		 * with the totals, one row per interval, and the root's end tag.
		 */
		ResultSet showInXml() throws SQLException {
			StringBuilder select = new StringBuilder("t.n, t.anynull, t.allnull, g.cnt");
			for (int i = 0; i < columns.size(); i++)
				select.append(", ").append(BINARY.contains(types.get(i)) ? "rawtohex(g." + columns.get(i) + ")"
						: "cast(g." + columns.get(i) + " as varchar)");
			List<String> intervals = new ArrayList<String>();
			String totals = null;
			try (ResultSet rs = query(select.toString(), "left join")) {
				while (rs.next()) {
					if (totals == null)
						totals = "<StatsInfo rows=\"" + rs.getLong(1) + "\" nulls=\"" + rs.getLong(2) + "\" allNulls=\""
								+ rs.getLong(3) + "\"";
					if (rs.getObject(4) == null)
						continue;
					StringBuilder interval = new StringBuilder("<Interval number=\"").append(intervals.size() + 1)
							.append("\" rows=\"").append(rs.getLong(4)).append("\">");
					for (int i = 0; i < columns.size(); i++) {
						interval.append("<Column name=\"").append(escape(columns.get(i).replace("\"", ""))).append('"');
						if (rs.getString(5 + i) != null)
							interval.append(" value=\"").append(escape(rs.getString(5 + i))).append('"');
						interval.append("/>");
					}
					intervals.add(interval.append("</Interval>").toString());
				}
			}
			SimpleResultSet answer = new SimpleResultSet();
			answer.addColumn("stats", Types.VARCHAR, Integer.MAX_VALUE, 0);
			answer.addRow(totals + " uniqueValues=\"" + intervals.size() + "\">");
			for (String interval : intervals)
				answer.addRow(interval);
			answer.addRow("</StatsInfo>");
			return answer;
		}
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	@Override
	public boolean acceptsURL(String url) {
		return URL.equals(url);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 13;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
