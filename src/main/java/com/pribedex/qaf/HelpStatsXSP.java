/*
 * Writes statistics for the given columns of a table to an XML file, choosing the command by
 * database major version. At version 13, helpStatistics runs "help stats" and maps each result row
 * into a StatsInfo. It adds column types from StatsMetaData, builds a DOM through createDOM and
 * addDetailedStats, and serializes it with saveXML. At any other version, showStatistics writes
 * the XML that SHOW IN XML STATS returns straight to the file. Table and column names are quoted
 * by quoteTableName and quoteColumnList before they go into SQL, and the JDBC default connection
 * is opened when none was set.
 */
package com.pribedex.qaf;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class generates the output of "help stats" in an XML format.
 * 
 */
public class HelpStatsXSP {
	
	/**
	 * Driver class loaded, and URL used, to open a connection when none was supplied.
	 */
	static final String drvClassName = "com.pribedex.jdbc.TeraDriver";
	static final String defConStr = "jdbc:default:connection";
	/**
	 * SQL state attached to the SQLException that getCurrentDatabase throws on any failure.
	 */
	static final String HELP_STATS_FAIL = "38U06";
	private Connection connection = null;
	/**
	 * Major version that picks the command in helpStats; it stays 13 when no connection is given
	 * or its metadata can't be read.
	 */
	private int dbsVersion = 13;
	
	public HelpStatsXSP() {
	}
	
	public HelpStatsXSP(Connection connection) {
		this.connection = connection;
		if (connection != null) {
			try {
				// A failure here is only printed, so the default of 13 stays in effect.
				dbsVersion = connection.getMetaData().getDatabaseMajorVersion();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The choice rests on dbsVersion, read when the connection was set, not on a default
	 * connection opened later; the returned File is the one just written.
	 */
	public File helpStats(String tblName, String colNameList, String fileName) throws Exception {
		File file = new File(fileName);
		
		if (dbsVersion == 13)
			helpStatistics(tblName, colNameList, file);
		else
			showStatistics(tblName, colNameList, file);
	
		return file;	
	}

	private void showStatistics(String tableName, String columnNames, File statsFile) throws Exception {
		// For table db.t and columns "a, b" this builds SHOW IN XML STATS VALUES COLUMN("a","b")
		// ON "db"."t";
		String sql = new StringBuilder("SHOW IN XML STATS VALUES COLUMN(").append(quoteColumnList(columnNames)).append(") ON ").append(quoteTableName(tableName)).append(";").toString();
		
		// A default connection opened here is kept in the field, so later calls reuse it and it is
		// not closed by this method.
		if(connection == null){
			Class.forName(drvClassName);
			connection = DriverManager.getConnection(defConStr);
		}
		try (Statement stmt = connection.createStatement();
				ResultSet resultSet = stmt.executeQuery(sql);
				FileWriter fileWriter = new FileWriter(statsFile)) {
			// Each row's first column is appended as is, so several rows are concatenated into one
			// file; with no rows the file is left empty.
			while (resultSet.next()) {
				String stats = resultSet.getString(1);
				fileWriter.write(stats);
				fileWriter.flush();
			}
		}
	}

	private static String quoteName(String name) {
		// Every double quote is removed and the rest trimmed before wrapping, so the input  my"col
		// becomes "mycol".
		return new StringBuilder("\"").append(name.replace("\"", "").trim()).append("\"").toString();
	}

	private static String quoteTableName(String tableName) {
		// Splits only at the first dot: db.t gives "db"."t", and a.b.c gives "a"."b.c".
		int dot = tableName.indexOf('.');
		if (dot == -1)
			return quoteName(tableName);
		return new StringBuilder(quoteName(tableName.substring(0, dot))).append(".")
				.append(quoteName(tableName.substring(dot + 1))).toString();
	}

	private static String quoteColumnList(String columnNames) {
		// Each comma-separated part is quoted on its own: "a, b" gives "a","b"; an empty list
		// gives "" as one empty name.
		String[] names = columnNames.split(",");
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			if (i > 0)
				buf.append(",");
			buf.append(quoteName(names[i]));
		}
		return buf.toString();
	}

	private String getCurrentDatabase(Connection con) throws SQLException {
		// Reads the fifth column of the first row of "help session"; returns null when there is no
		// row.
		String sqlCmd = "help session";
		String currentDatabase = null;

		try {
			Statement stmt = con.createStatement();
			stmt.executeQuery(sqlCmd);
			ResultSet rs = stmt.getResultSet();
			if (rs.next()) {
				currentDatabase = rs.getString(5);// bug if column is changed
			}
			stmt.close();
			return currentDatabase;
		} catch (Exception e) {
			// Any failure, including one from the query, is rethrown with its message and state
			// HELP_STATS_FAIL.
			throw new SQLException(new StringBuilder("Exception:").append(e.getMessage()).toString(), HELP_STATS_FAIL);
		}
	}

	/**
	 * Save the specified xml document into the specified file.
	 * 
	 * @param xml
	 *            The xml document.
	 * @param file
	 *            The file where the xml document will be saved into.
	 * @throws IOException
	 *             The file can't be written, so no statistics are saved.
	 */
	private void saveXML(String xml, File file) throws IOException {
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
			bw.write(xml);
			bw.flush();
		}
	}

	private Document createDOM() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document statsDOM = builder.newDocument();

		// Root under which addDetailedStats appends one StatsEntry per result set.
		Element rootElem = statsDOM.createElement("TDTree2XML");
		rootElem.setAttribute("treeModel", "statstics");
		statsDOM.appendChild(rootElem);
		return statsDOM;
	}

	/**
	 * Add an element responding to the statistics item one by one into the DOM
	 * builder.
	 * 
	 * @param dom
	 *            The DOM builder.
	 * @param stats
	 *            The specified statistics item
	 * @param count
	 *            The level of the specified statistics item in the ResultSet.
	 * @throws SQLException
	 */
	private static void addDetailedStats(Document dom, StatsInfo stats, int count) throws SQLException {
		// The first row of a result builds a new StatsEntry with the column list and
		// table-level totals; every row, the first included, then adds one Interval to it.
		if (count == 0) {
			// One Column per name in colNames, which by then holds only the names StatsMetaData
			// found, in table definition order.
			Element statsEntry = dom.createElement("StatsEntry");

			Element colList = dom.createElement("ColumnList");
			for(int i=0; i<stats.colNames.length; i++ ){
				Element column = dom.createElement("Column");
				column.setAttribute("name", stats.colNames[i].trim());
				column.setAttribute("ColumnType", stats.metaData.getColumnType(stats.colNames[i]));
				column.setAttribute("ColumnLength", String.valueOf(stats.metaData.getColumnLength(stats.colNames[i])));
				column.setAttribute("DecimalTotalDigits", String.valueOf(stats.metaData.getColumnTotalDigits(stats.colNames[i])));
				column.setAttribute("DecimalFractionalDigits", String.valueOf(stats.metaData.getColumnFractionalDigits(stats.colNames[i])));
				colList.appendChild(column);
			}
			statsEntry.appendChild(colList);
			Element numRows = dom.createElement("NumberOfRows");
			numRows.setTextContent(stats.numRows);
			statsEntry.appendChild(numRows);
			Element numNulls = dom.createElement("NumberOfNulls");
			numNulls.setTextContent(stats.numNulls);
			statsEntry.appendChild(numNulls);
			Element numAllNulls = dom.createElement("NumberOfAllNulls");
			numAllNulls.setTextContent(stats.numAllNulls);
			statsEntry.appendChild(numAllNulls);
			Element numAMPs = dom.createElement("NumberOfAMPs");
			numAMPs.setTextContent(stats.numAMPs);
			statsEntry.appendChild(numAMPs);
			Element avgAMPRPV = dom.createElement("AvgAMPRPV");
			avgAMPRPV.setTextContent(stats.avgAMPRPV);
			statsEntry.appendChild(avgAMPRPV);
			Element oneAmpSampleEst = dom.createElement("OneAMPSampleEst");
			oneAmpSampleEst.setTextContent(stats.oneAMPSampleEst);
			statsEntry.appendChild(oneAmpSampleEst);
			Element allAmpSampleEst = dom.createElement("AllAMPSampleEst");
			allAmpSampleEst.setTextContent(stats.allAMPSampleEst);
			statsEntry.appendChild(allAmpSampleEst);
			Element numInterval = dom.createElement("NumberOfIntervals");
			numInterval.setTextContent(stats.numIntervals);
			statsEntry.appendChild(numInterval);
			Element version = dom.createElement("Version");
			version.setTextContent(stats.version);
			statsEntry.appendChild(version);
			Element numUnique = dom.createElement("NumberOfUniqueValues");
			numUnique.setTextContent(stats.numUniqueVal);
			statsEntry.appendChild(numUnique);
			Element sampled = dom.createElement("Sampled");
			sampled.setTextContent(stats.sampled);
			statsEntry.appendChild(sampled);
			Element sampledPercent = dom.createElement("SampledPercent");
			sampledPercent.setTextContent(stats.sampledPercent);
			statsEntry.appendChild(sampledPercent);

			// Left empty here; the code below adds this row's Interval, and later rows of the same
			// result set add theirs.
			Element intervals = dom.createElement("Intervals");
			statsEntry.appendChild(intervals);

			statsEntry.setAttribute("date", stats.date);
			statsEntry.setAttribute("time", stats.time);
			statsEntry.setAttribute("tableName", stats.tableName);
			statsEntry.setAttribute("dbName", stats.dbName);

			Element rootElem = dom.getDocumentElement();
			rootElem.appendChild(statsEntry);

		}

		Element rootElem = dom.getDocumentElement();

		// The StatsEntry built last is the one of this row's result set.
		Element statsEntry = (Element) rootElem.getLastChild();

		// The Intervals child created when count was 0 for this result set.
		Element intervals = (Element) statsEntry.getElementsByTagName("Intervals").item(0);

		Element interval = dom.createElement("Interval");
		interval.setAttribute("number", stats.interval);

		Element maxValue = dom.createElement("MaxValue");
		// Values are paired by position with colNames; null values are skipped, so a Column can be
		// missing from MaxValue or ModeValue.
		for (int i = 0; i < stats.maxValue.length; i++) {
			if (stats.maxValue[i] != null) {
				Element col = dom.createElement("Column");
				col.setAttribute("name", stats.colNames[i]);
				col.setAttribute("value", stats.maxValue[i]);
				maxValue.appendChild(col);
			}
		}
		interval.appendChild(maxValue);

		Element modeValue = dom.createElement("ModeValue");
		for (int i = 0; i < stats.modeValue.length; i++) {
			if (stats.modeValue[i] != null) {
				Element col = dom.createElement("Column");
				col.setAttribute("name", stats.colNames[i]);
				col.setAttribute("value", stats.modeValue[i]);
				modeValue.appendChild(col);
			}
		}
		interval.appendChild(modeValue);

		Element modeFrequency = dom.createElement("ModeFrequency");
		modeFrequency.setTextContent(stats.modeFrequency);
		interval.appendChild(modeFrequency);

		Element nonModalVal = dom.createElement("NonModalValues");
		nonModalVal.setTextContent(stats.numNonModalValue);
		interval.appendChild(nonModalVal);

		Element nonModalRow = dom.createElement("NonModalRows");
		nonModalRow.setTextContent(stats.numNonModalRows);
		interval.appendChild(nonModalRow);

		intervals.appendChild(interval);
	}

  	private void helpStatistics(String tblName, String colNameList, File file)
			throws Exception {
		// For table db.t and columns "a,b" this builds help stats "db"."t" column ("a","b").
		String sqlCmd = new StringBuilder("help stats ")
				.append(quoteTableName(tblName)).append(" column (").append(quoteColumnList(colNameList)).append(")").toString();
		boolean isMultiColumn = false;
		String realTableName = null;
		String dbName = null;

		// The unquoted names are kept for the StatsEntry attributes and the dbc.columns lookup;
		// without a dot the database comes from the session.
		if (tblName.indexOf('.') != -1) {
			dbName = tblName.substring(0, tblName.indexOf('.'));
			realTableName = tblName.substring(tblName.indexOf('.') + 1);
		} else {
			realTableName = tblName;
		}

		// Unlike showStatistics, a default connection opened here stays local and is closed in the
		// finally block.
		Connection con = connection;
		if(con == null) {
			Class.forName(drvClassName);
			con = DriverManager.getConnection(defConStr);
		}

		Statement stmt = null;
		try {
			if (dbName == null)
				dbName = getCurrentDatabase(con);

			stmt = con.createStatement();
			stmt.executeQuery(sqlCmd);
			Document statsDOM = createDOM();

			// Decides whether each row carries the two sample-estimate columns.
			int dbMajorVersion = con.getMetaData().getDatabaseMajorVersion();

			// Loop for getting more results if it exists.
			do {
				// Get result.
				ResultSet rs = stmt.getResultSet();
				// count restarts at 0 for each result set, so each result set starts its own
				// StatsEntry.
				int count = 0;
				StatsInfo stats = new StatsInfo();
				stats.tableName = realTableName;
				stats.dbName = dbName;
				// Spaces are removed before splitting, so "a, b" gives a and b; more than one name
				// makes every row use the layout with a count column.
				stats.colNames = colNameList.replace(" ", "").split(",");
				for(int i=0; i<stats.colNames.length; i++){
					stats.colNames[i] = stats.colNames[i].trim();
				}
				if (stats.colNames.length > 1) {
					isMultiColumn = true;
				}
				stats.metaData = new StatsMetaData(stats.dbName, stats.tableName, stats.colNames);
				stats.metaData.initMetaData(con);
				// From here the names are those found in dbc.columns, sorted by column id; names
				// not found are dropped.
				stats.colNames = stats.metaData.columnList;

				// Loop for the items of the result.
				while (rs.next()) {
					// Columns are read strictly in order, so the version check and layout choice
					// below shift the position of every later column.
					int nextColNo = 1;

					stats.date = rs.getString(nextColNo++);
					stats.time = rs.getString(nextColNo++);
					stats.numRows = rs.getString(nextColNo++).trim();
					stats.numNulls = rs.getString(nextColNo++).trim();
					stats.numAllNulls = rs.getString(nextColNo++).trim();
					stats.numAMPs = rs.getString(nextColNo++).trim();
					stats.avgAMPRPV = rs.getString(nextColNo++).trim();
					// Only servers above version 12 return these two columns; for older ones "0"
					// is stored and the later positions move back by two.
					if (dbMajorVersion > 12) {
						stats.oneAMPSampleEst = rs.getString(nextColNo++).trim();
						stats.allAMPSampleEst = rs.getString(nextColNo++).trim();
					}else {
						stats.oneAMPSampleEst = "0";
						stats.allAMPSampleEst = "0";
					}
					stats.numIntervals = rs.getString(nextColNo++).trim();
					stats.interval = rs.getString(nextColNo++).trim();
					stats.numUniqueVal = rs.getString(nextColNo++).trim();
					stats.numeric = rs.getString(nextColNo++).trim();
					stats.sampled = rs.getString(nextColNo++).trim();
					stats.sampledPercent = rs.getString(nextColNo++).trim();
					stats.version = rs.getString(nextColNo++).trim();

					// Layout with a count column: for a count of 2 it is followed by two max
					// values, then two mode values; single-column numeric stats have one max and
					// one mode value and no count.
					if (isMultiColumn || stats.numeric.equals("N")) {
						int numCol = rs.getInt(nextColNo++);
						stats.maxValue = new String[numCol];
						for (int i = 0; i < numCol; i++) {
							stats.maxValue[i] = getValue(nextColNo++, rs);
						}

						stats.modeValue = new String[numCol];
						for (int i = 0; i < numCol; i++) {
							stats.modeValue[i] = getValue(nextColNo++, rs);
						}
					} else {
						stats.maxValue = new String[1];
						stats.maxValue[0] = getValue(nextColNo++, rs);
						stats.modeValue = new String[1];
						stats.modeValue[0] = getValue(nextColNo++, rs);
					}
					// getValue returns null for a null value; an empty string is stored then.
					stats.modeFrequency = getValue(nextColNo++, rs);
					stats.modeFrequency = stats.modeFrequency == null ? "" : stats.modeFrequency.trim();
					stats.numNonModalValue = rs.getString(nextColNo++);
					if (stats.numNonModalValue == null) {
						stats.numNonModalValue = "";
					}
					stats.numNonModalRows = rs.getString(nextColNo++);
					if (stats.numNonModalRows == null) {
						stats.numNonModalRows = "";
					}

					// stats is reused across rows; the DOM keeps copies of its values, so the next
					// row overwriting its fields is harmless.
					addDetailedStats(statsDOM, stats, count);
					count++;
				}

			} while (stmt.getMoreResults());

			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// The whole document is built in memory before saveXML runs, so a failing row leaves
			// the file unwritten.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(statsDOM), new StreamResult(writer));

			String xml = writer.toString();
			saveXML(xml, file);
		} finally {
			if (stmt != null)
				stmt.close();
			// A default connection opened here is closed again; a caller's connection stays open.
			if (con != connection)
				con.close();
		}

	}

	private String getValue(int colNo, ResultSet rs) throws Exception {
		// The conversion is chosen by the column's JDBC type.
		int type = rs.getMetaData().getColumnType(colNo);
		switch (type) {
		case Types.VARBINARY:
		case Types.BINARY: {
			// Binary values are written as a hex literal, e.g. '0a1f'XB
			byte[] bytes = rs.getBytes(colNo);
			if (bytes == null)
				return null;
			StringBuffer buf = new StringBuffer();
			buf.append("'");
			for (int i = 0; i < bytes.length; i++) {
				// The mask turns a negative byte such as -1 into 255, giving ff; single digits get
				// a leading zero.
				String hexStr = Integer.toString(bytes[i] & 0xFF, 16);
				if (hexStr.length() == 1)
					buf.append('0');
				buf.append(hexStr);
			}
			buf.append("'XB");
			return buf.toString();
		}
		case Types.CHAR:
		case Types.VARCHAR:
			return rs.getString(colNo);
		default: {
			// Other types are read through a character stream: only what one read call returns, at
			// most 1024 chars, is kept, and an exhausted stream gives an empty string through
			// Math.max.
			char[] buff = new char[1024];

			Reader reader = rs.getCharacterStream(colNo);
			if (reader == null)
				return null;
			int length = reader.read(buff);
			reader.close();
			return new String(buff, 0, Math.max(length, 0));
		}
		}
	}

	public Connection getConnection() {
		return connection;
	}

	/**
	 * A null connection leaves dbsVersion unchanged; a metadata failure is only printed.
	 */
	public void setConnection(Connection connection) {
		if (connection != null) {
			try {
				dbsVersion = connection.getMetaData().getDatabaseMajorVersion();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		this.connection = connection;
	}
}
