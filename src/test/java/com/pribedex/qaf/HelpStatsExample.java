package com.pribedex.qaf;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Runs a SQL script on the default connection, writes the statistics of a table's columns into
 * an XML file and prints it. Arguments: script file, table, column list, output file.
 */
public class HelpStatsExample {

	public static void main(String[] args) throws Exception {
		Class.forName(HelpStatsXSP.drvClassName);
		Connection connection = DriverManager.getConnection(HelpStatsXSP.defConStr);
		String script = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
		try (Statement stmt = connection.createStatement()) {
			// A trailing semicolon leaves a blank last piece, which is skipped rather than
			// executed.
			for (String sql : script.split(";"))
				if (!sql.trim().isEmpty())
					stmt.execute(sql);
		}
		// Writes the statistics to the file named by the fourth argument, which the next line
		// reads back and prints.
		new HelpStatsXSP(connection).helpStats(args[1], args[2], args[3]);
		System.out.println(new String(Files.readAllBytes(Paths.get(args[3])), StandardCharsets.UTF_8));
	}
}
