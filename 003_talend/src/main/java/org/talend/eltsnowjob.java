/*
 * Command-line entry point that picks an overload of execute_snowflake_elt.Call_elt_job by
 * argument count: two arguments pass the connection and parameter file paths, four also pass a job
 * name and a task name, and any other count only prints usage. In both accepted cases the same
 * flag-combination notes are printed before the call, so they appear ahead of anything the job
 * itself writes.
 */
package org.talend;

public class eltsnowjob {

  public static void main(String[] args) {
	  
	  //java -jar <path>/eltsnowjob.jar  args[0],args[1]
	  //For e.g. :java -jar /Users/SQL_ELT_JOB_v1/org/talend/eltsnowjob/0.1/eltsnowjob-0.1.jar "/Users/SQL_ELT_JOB_v1/externalFile/snowflake/snowflake_conn.ini" "/Users/SQL_ELT_JOB_v1/externalFile/snowflake/job_param_elt.ini"
	 
	  //java -jar <path>/eltsnowjob.jar  args[0],args[1],args[2],args[3] 
	  //For e.g. java -jar /Users/SQL_ELT_JOB_v1/org/talend/eltsnowjob/0.1/eltsnowjob-0.1.jar "/Users/SQL_ELT_JOB_v1/externalFile/snowflake/snowflake_conn.ini" "/Users/SQL_ELT_JOB_v1/externalFile/snowflake/job_param_elt.ini" "Snowflake_elt_airflow" "Executed_elt_from_jar"
	 
	  if (args.length == 2) {
		  System.out.println("\nFor your information,\n\nLoad_flg = 1 means, load queries from github to control table\n\nExecute_flg = 1 means, Execute queries one by one which is loaded in control table\n\nCombination , 1-1 means, Load and Execute\n\nCombination , 1-0 means, Load query to control table but don't execute\n\nCombination , 0-1 means, Execute query from point of failure\n");
		  
	      // The two-argument overload supplies fixed default job and task names itself.
	      execute_snowflake_elt.Call_elt_job(args[0],args[1]);  
	    } else if (args.length == 4) {
	    	System.out.println("\nFor your information,\n\nLoad_flg = 1 means, load queries from github to control table\n\nExecute_flg = 1 means, Execute queries one by one which is loaded in control table\n\nCombination , 1-1 means, Load and Execute\n\nCombination , 1-0 means, Load query to control table but don't execute\n\nCombination , 0-1 means, Execute query from point of failure\n");
	    	// Arguments are passed by position: connection file, parameters file, job name, task
	    	// name; nothing checks that the files exist.
	    	execute_snowflake_elt.Call_elt_job(args[0],args[1],args[2],args[3]);    
	    } else {
	      // Reached for zero, one, three or more than four arguments, after which the program ends
	      // without running the job.
	      System.out.println("Sytax to call is,");
	      System.out.println("java -jar eltsnowjob.jar <snowflake_connection_file> <job_parameters_file>");
	      System.out.println("                                         ");
	      System.out.println("If you are calling this jar from airflow,");
	      System.out.println("java -jar eltsnowjob.jar <snowflake_connection_file> <job_parameters_file> <airflow_job_name> <airflow_task_name>");
	      System.out.println("                                         ");
	      System.out.println("\nFor your information,\n\nLoad_flg = 1 means, load queries from github to control table\n\nExecute_flg = 1 means, Execute queries one by one which is loaded in control table\n\nCombination , 1-1 means, Load and Execute\n\nCombination , 1-0 means, Load query to control table but don't execute\n\nCombination , 0-1 means, Execute query from point of failure\n");
	     
	    }
  }

}
