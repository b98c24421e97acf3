/*
 * runJob turns its "--context_param key=value" arguments into properties and reads two properties
 * files: a JDBC connection and the job's settings. On one connection it runs loading, then
 * execution, each only when its flag is exactly "1". The result is {{"0"}} unless a query fails or
 * any exception occurs, in which case it is {{"1"}}. Loading and execution share only the control
 * table, where rows are keyed by job name and sequence number.
 */
package snowflake.sql_elt_job_v1_jar_0_1;

import java.io.FileReader;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

// The ELT job: loads a job's SQL queries from GitHub into a control table (Load_flg)
// and executes them one by one in Snowflake (Execute_flg), resuming from the point of failure.
public class SQL_ELT_JOB_v1_jar {

	public String[][] runJob(String[] args) {
		Properties context = new Properties();
		for (String arg : args) {
			// The prefix and its spaces are stripped and the rest is split at the first "=". For
			// example, "--context_param job_parameters=/a=b" gives key job_parameters and value
			// "/a=b". An argument with no "=" gets an empty value.
			String[] param = arg.replaceFirst("^--context_param\\s+", "").split("=", 2);
			context.setProperty(param[0], param.length > 1 ? param[1] : "");
		}
		try {
			Properties conn = read_ini(context.getProperty("snow_param_path"));
			Properties job = read_ini(context.getProperty("job_parameters"));
			String table = job.getProperty("control_table");
			String job_name = job.getProperty("job_name");
			try (Connection con = DriverManager.getConnection(conn.getProperty("url"), conn.getProperty("user"), conn.getProperty("password"))) {
				// A missing or other flag value skips loading.
				if ("1".equals(job.getProperty("Load_flg"))) {
					load_queries(con, table, job_name, job.getProperty("query_url"));
				}
				// Execution runs only when its flag is "1"; a false result means a query failed.
				if ("1".equals(job.getProperty("Execute_flg"))
						&& !execute_queries(con, table, job_name, context.getProperty("airflowjobname"), context.getProperty("airflowtaskname"))) {
					return new String[][] { { "1" } };
				}
			}
			return new String[][] { { "0" } };
		} catch (Exception e) {
			System.out.println("SQL_ELT_JOB_v1_jar failed: " + e);
			return new String[][] { { "1" } };
		}
	}

	private static Properties read_ini(String path) throws Exception {
		Properties ini = new Properties();
		// The files use the Properties key=value format and are read as UTF-8.
		try (Reader reader = new FileReader(path, StandardCharsets.UTF_8)) {
			ini.load(reader);
		}
		return ini;
	}

	private static void load_queries(Connection con, String table, String job_name, String query_url) throws Exception {
		String sql;
		try (InputStream in = new URL(query_url).openStream()) {
			sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		try (Statement stmt = con.createStatement()) {
			// Creates the control table if absent. Loading fills only job name, sequence, text,
			// status and time; the other columns are written during execution.
			stmt.execute("CREATE TABLE IF NOT EXISTS " + table + " (JOB_NAME VARCHAR(255), SEQ_NO INT, QUERY_TEXT VARCHAR, STATUS VARCHAR(20),"
					+ " ERROR_MESSAGE VARCHAR, AIRFLOW_JOB_NAME VARCHAR(255), AIRFLOW_TASK_NAME VARCHAR(255), UPDATED_AT TIMESTAMP)");
		}
		try (PreparedStatement delete = con.prepareStatement("DELETE FROM " + table + " WHERE JOB_NAME = ?");
				PreparedStatement insert = con.prepareStatement("INSERT INTO " + table + " (JOB_NAME, SEQ_NO, QUERY_TEXT, STATUS, UPDATED_AT) VALUES (?, ?, ?, 'LOADED', CURRENT_TIMESTAMP)")) {
			delete.setString(1, job_name);
			// Removing the job's old rows means a reload restarts numbering at 1 and drops earlier
			// statuses.
			delete.executeUpdate();
			int seq_no = 0;
			// Pieces are split on ";" and blank ones are skipped. For example, "A;\n\nB;\n" yields
			// "A" as 1 and "B" as 2, and the trailing "\n" is ignored.
			for (String query : sql.split(";")) {
				if (!query.isBlank()) {
					insert.setString(1, job_name);
					insert.setInt(2, ++seq_no);
					insert.setString(3, query.trim());
					insert.executeUpdate();
				}
			}
			System.out.println(seq_no + " queries loaded to " + table + " for job " + job_name);
		}
	}

	private static boolean execute_queries(Connection con, String table, String job_name, String airflow_job_name, String airflow_task_name) throws Exception {
		List<Object[]> queries = new ArrayList<>();
		// Rows not yet SUCCESS, whether LOADED or FAILED, are picked up in sequence order. This is
		// what lets a later run resume at the failed query.
		try (PreparedStatement select = con.prepareStatement("SELECT SEQ_NO, QUERY_TEXT FROM " + table + " WHERE JOB_NAME = ? AND STATUS <> 'SUCCESS' ORDER BY SEQ_NO")) {
			select.setString(1, job_name);
			try (ResultSet rs = select.executeQuery()) {
				while (rs.next()) {
					// All rows are read into the list before any query runs or any status is
					// updated.
					queries.add(new Object[] { rs.getInt(1), rs.getString(2) });
				}
			}
		}
		try (PreparedStatement update = con.prepareStatement("UPDATE " + table + " SET STATUS = ?, ERROR_MESSAGE = ?, AIRFLOW_JOB_NAME = ?, AIRFLOW_TASK_NAME = ?,"
				+ " UPDATED_AT = CURRENT_TIMESTAMP WHERE JOB_NAME = ? AND SEQ_NO = ?")) {
			for (Object[] query : queries) {
				String error = null;
				try (Statement stmt = con.createStatement()) {
					stmt.execute((String) query[1]);
				} catch (Exception e) {
					// A failing query's message is stored as ERROR_MESSAGE, and the row becomes
					// FAILED.
					error = e.getMessage();
				}
				String status = error == null ? "SUCCESS" : "FAILED";
				update.setString(1, status);
				update.setString(2, error);
				update.setString(3, airflow_job_name);
				update.setString(4, airflow_task_name);
				update.setString(5, job_name);
				update.setInt(6, (Integer) query[0]);
				update.executeUpdate();
				System.out.println("Query " + query[0] + " : " + status + (error == null ? "" : ", " + error));
				// Execution stops at the first failure, so later rows keep LOADED until a run gets
				// past it.
				if (error != null) {
					return false;
				}
			}
		}
		return true;
	}
}
