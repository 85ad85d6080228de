/*
 * Looks up type and size metadata for a table's requested columns and reorders their names by
 * position in the table. initMetaData must run before the getters. It queries dbc.columns once per
 * column, fills metaMap keyed by the quote-free name and replaces columnList with the names it
 * found, sorted by column id. The getters then answer from metaMap, falling back to Unknown or 0
 * for any other name.
 */
package com.pribedex.qaf;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * This class provides the meta data of the statistics item
 * 
 */
class StatsMetaData {
	String dbName;
	String tableName;
	String[] columnList;
	/**
	 * Keyed by column name without double quotes; filled only by initMetaData.
	 */
	HashMap<String, ColumnMetaData> metaMap = new HashMap<String, ColumnMetaData>();

	private  class ColumnMetaData {
		String columnType;
		int columnId;
		String columnName;
		int columnLength;
		int totalDigits;
		int fractionalDigits;
	}

	public StatsMetaData(String dbName, String tableName, String[] columnList) {
		this.dbName = dbName;
		this.tableName = tableName;
		this.columnList = columnList;
	}

	public void initMetaData(Connection con) throws SQLException {
		ArrayList<ColumnMetaData> columnMetaList = new ArrayList<ColumnMetaData>();
		ArrayList<String> columnNameList = new ArrayList<String>();
		// Database and table are bound once; only the column name changes on each pass of the
		// loop.
		String sqlCmd = "select columntype, columnlength, decimaltotaldigits, decimalfractionaldigits, columnid from dbc.columns where databasename = ? and tablename = ? and columnname = ?";
		PreparedStatement pstmt = con.prepareStatement(sqlCmd);
		try {
			pstmt.setString(1, dbName);
			pstmt.setString(2, tableName);

			for (int i = 0; i < columnList.length; i++) {
				// Strips quotes in place, so the array passed to the constructor changes too.
				columnList[i] = columnList[i].replace("\"", "");
				pstmt.setString(3, columnList[i]);

				ResultSet rs = pstmt.executeQuery();
				// A name with no row in dbc.columns gets no entry and is left out of the final
				// columnList.
				if (rs.next()) {
					ColumnMetaData columnMeta = new ColumnMetaData();
					columnMeta.columnType = rs.getString(1).trim();
					columnMeta.columnLength = rs.getInt(2);
					columnMeta.totalDigits = rs.getInt(3);
					columnMeta.fractionalDigits = rs.getInt(4);
					columnMeta.columnId = rs.getInt(5);
					columnMeta.columnName = columnList[i];
					metaMap.put(columnMeta.columnName, columnMeta);
					columnMetaList.add(columnMeta);
				}
			
				rs.close();
			}
		} finally {
			// Closing the statement also closes a result set that an error left open.
			pstmt.close();
		}
		
		// Order the columns as they are defined in the table
		Collections.sort(columnMetaList, new Comparator<ColumnMetaData>() {

			@Override
			public int compare(ColumnMetaData o1, ColumnMetaData o2) {
				if(o1.columnId < o2.columnId)
					return -1;
				else if (o1.columnId > o2.columnId)
					return 1;
				else return 0;
			}
		});
		
		for(int i =0; i<columnMetaList.size(); i++)
			columnNameList.add(columnMetaList.get(i).columnName);
		
		// Example: requesting b,a,z, where a has id 1, b has id 2 and z does not exist, gives a,b.
		columnList = columnNameList.toArray(new String[columnNameList.size()]);
	}
	
	/**
	 * The fallback values below are returned for names initMetaData did not find, or for any name
	 * before it has run.
	 */
	public String getColumnType(String columnName){
		if(metaMap.containsKey(columnName))
			return metaMap.get(columnName).columnType;
		else return "Unknown";
	}
	
	public int getColumnLength(String columnName){
		if(metaMap.containsKey(columnName))
			return metaMap.get(columnName).columnLength;
		else return 0;
	}
	
	public int getColumnTotalDigits(String columnName){
		if(metaMap.containsKey(columnName))
			return metaMap.get(columnName).totalDigits;
		else return 0;
	}
	
	public int getColumnFractionalDigits(String columnName){
		if(metaMap.containsKey(columnName))
			return metaMap.get(columnName).fractionalDigits;
		else return 0;
	}
}
