/*
 * Mutable holder for one "help stats" result row plus its table, database, column names and column
 * metadata; helpStatistics refills one instance per row and addDetailedStats turns it into XML.
 */
package com.pribedex.qaf;

/**
 * This class provides an entity for the statistics item.
 *
 */
class StatsInfo {

	String date;
	String time;
	String tableName;
	String dbName;
	String[] colNames;
	String numRows;
	String numNulls;
	String numAllNulls;
	String numAMPs;
	String avgAMPRPV;
	String oneAMPSampleEst;
	String allAMPSampleEst;
	String numIntervals;
	String interval;
	String numUniqueVal;
	String numeric;
	String sampled;
	String sampledPercent;
	String version;
	/**
	 * maxValue and modeValue hold one entry per column, in colNames order; a null entry is left
	 * out of the XML.
	 */
	String[] maxValue;
	String[] modeValue;
	String modeFrequency;
	String numNonModalValue;
	String numNonModalRows;
	StatsMetaData metaData;
}
