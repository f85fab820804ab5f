package com.calnevio.taointegratormonitor;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;

import javax.sql.DataSource;

import org.postgresql.ds.PGSimpleDataSource;

/**
 * The PostgreSQL test database (localhost:5432/test, user postgres) with the shipped schema.
 */
public final class TestDatabase {

	private TestDatabase() {
	}

	public static DataSource dataSource() {
		PGSimpleDataSource dataSource = new PGSimpleDataSource();
		dataSource.setUrl("jdbc:postgresql://localhost:5432/test");
		dataSource.setUser("postgres");
		return dataSource;
	}

	/** Loads the schema, empties its tables and runs the statements. */
	public static void reset(String... statements) throws Exception {
		execute(new String(Files.readAllBytes(Paths.get("src/main/sql/schema.sql")), "UTF-8"),
				"DELETE FROM monitor_message; DELETE FROM monitor_queue; DELETE FROM monitor_mdb; DELETE FROM monitor_mdb_group");
		execute(statements);
	}

	public static void execute(String... statements) throws Exception {
		try (Connection con = dataSource().getConnection(); Statement st = con.createStatement()) {
			for (String sql : statements) {
				st.execute(sql);
			}
		}
	}

	/** The first column of the first row. */
	public static String query(String sql) throws Exception {
		try (Connection con = dataSource().getConnection(); Statement st = con.createStatement();
				java.sql.ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** Sets a private field, as the container's injection does. */
	public static void inject(Object target, String field, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}
}
