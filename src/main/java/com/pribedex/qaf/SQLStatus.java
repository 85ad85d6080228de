package com.pribedex.qaf;

/**
 * This class defines a set of SQLStatus.
 * 
 */
class SQLStatus {
	/** SQL STATE:3582: HELP STATS NO STATS FOUND **/
	static final int SQL_NO_STATS_FOUND = 3582;

}
