/*
 * These tests drive the ELT job through eltsnowjob.main, and directly through runJob for the
 * failure codes. Each test gets its own in-memory H2 database, named after its temporary folder. A
 * shared connection opened before and closed after each test is used to read the control table.
 * job_files writes the inputs the job expects; rows returns the first column of a query as
 * strings.
 */
package org.talend;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import snowflake.sql_elt_job_v1_jar_0_1.SQL_ELT_JOB_v1_jar;

class eltsnowjobTest {

	@TempDir
	Path dir;

	Connection con;

	@BeforeEach
	void open() throws Exception {
		con = DriverManager.getConnection(url(dir), "sa", "");
	}

	@AfterEach
	void close() throws Exception {
		con.close();
	}

	static String url(Path dir) {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive when a connection closes, so the
		// job and the test see the same data.
		return "jdbc:h2:mem:" + dir.getFileName() + ";DB_CLOSE_DELAY=-1";
	}

	// writes the connection file, the SQL file and the job's parameter file; returns the first two arguments
	static String[] job_files(Path dir, String sql, String flags) throws Exception {
		// The flags string is read at positions 0 and 2, so "1-0" means load only and "0-1" means
		// execute only.
		Path query_file = Files.writeString(dir.resolve("job.sql"), sql);
		return new String[] { Files.writeString(dir.resolve("conn.ini"), "url=" + url(dir) + "\nuser=sa\npassword=\n").toString(),
				Files.writeString(dir.resolve("job.ini"), "job_name=JOB\nquery_url=" + query_file.toUri() + "\ncontrol_table=CTL\nLoad_flg="
						+ flags.charAt(0) + "\nExecute_flg=" + flags.charAt(2) + "\n").toString() };
	}

	List<String> rows(String query) throws Exception {
		List<String> rows = new ArrayList<>();
		try (ResultSet rs = con.createStatement().executeQuery(query)) {
			while (rs.next()) {
				rows.add(rs.getString(1));
			}
		}
		return rows;
	}

	@Test
	void loadsAndExecutesAllQueries() throws Exception {
		// The blank pieces after each ";" are skipped, so two rows are loaded. With only two
		// arguments, the test expects the fixed Airflow names Snowflake_elt_jar and
		// Executed_elt_from_jar.
		eltsnowjob.main(job_files(dir, "CREATE TABLE T (X INT);\n\nINSERT INTO T VALUES (1);\n", "1-1"));
		assertEquals(List.of("SUCCESS Snowflake_elt_jar Executed_elt_from_jar", "SUCCESS Snowflake_elt_jar Executed_elt_from_jar"),
				rows("SELECT STATUS || ' ' || AIRFLOW_JOB_NAME || ' ' || AIRFLOW_TASK_NAME FROM CTL ORDER BY SEQ_NO"));
		assertEquals(List.of("1"), rows("SELECT X FROM T"));
	}

	@Test
	void recordsAirflowNames() throws Exception {
		String[] files = job_files(dir, "SELECT 1", "1-1");
		// The third and fourth arguments become the recorded Airflow job and task names.
		eltsnowjob.main(new String[] { files[0], files[1], "dag", "task" });
		assertEquals(List.of("SUCCESS dag task"), rows("SELECT STATUS || ' ' || AIRFLOW_JOB_NAME || ' ' || AIRFLOW_TASK_NAME FROM CTL"));
	}

	@Test
	void resumesFromPointOfFailure() throws Exception {
		String sql = "CREATE TABLE A (X INT);INSERT INTO B SELECT X FROM A;INSERT INTO A VALUES (2)";
		// Loading alone leaves every row LOADED and runs nothing, so table A does not exist yet.
		eltsnowjob.main(job_files(dir, sql, "1-0"));
		assertEquals(List.of("LOADED", "LOADED", "LOADED"), rows("SELECT STATUS FROM CTL ORDER BY SEQ_NO"));
		assertEquals(List.of(), rows("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'A'"));

		// Query 1 creates A, query 2 fails on missing B, and query 3 is never reached.
		eltsnowjob.main(job_files(dir, sql, "0-1"));
		assertEquals(List.of("SUCCESS", "FAILED", "LOADED"), rows("SELECT STATUS FROM CTL ORDER BY SEQ_NO"));
		assertTrue(rows("SELECT ERROR_MESSAGE FROM CTL WHERE SEQ_NO = 2").get(0).contains("\"B\" not found"));
		assertEquals(List.of(), rows("SELECT X FROM A"));

		con.createStatement().execute("CREATE TABLE B (X INT)");
		// Only queries 2 and 3 are rerun; query 1, already SUCCESS, is not repeated, so A is not
		// created twice.
		eltsnowjob.main(job_files(dir, sql, "0-1"));
		assertEquals(List.of("SUCCESS", "SUCCESS", "SUCCESS"), rows("SELECT STATUS FROM CTL ORDER BY SEQ_NO"));
		assertEquals(List.of("2"), rows("SELECT X FROM A"));
	}

	@Test
	void returnsOneWhenTheJobFails() throws Exception {
		String[] files = job_files(dir, "SELECT * FROM MISSING", "1-1");
		String[][] failed = { { "1" } };
		// The missing parameter file raises an exception inside runJob, which returns "1".
		assertArrayEquals(failed, new SQL_ELT_JOB_v1_jar().runJob(new String[] { "--context_param snow_param_path=" + files[0],
				"--context_param job_parameters=" + dir.resolve("missing.ini") }));
		// The query against a missing table fails during execution, which also gives "1".
		assertArrayEquals(failed, new SQL_ELT_JOB_v1_jar().runJob(new String[] { "--context_param snow_param_path=" + files[0],
				"--context_param job_parameters=" + files[1] }));
	}
}
