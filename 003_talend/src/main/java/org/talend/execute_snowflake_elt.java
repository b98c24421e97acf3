/*
 * Builds four context parameter strings and hands them to runJob on a new job instance: the
 * connection file path, the job parameter file path, a job name and a task name. Both overloads
 * use the same keys and differ only in where the two names come from.
 */
package org.talend;

import java.util.Optional;

import snowflake.sql_elt_job_v1_jar_0_1.SQL_ELT_JOB_v1_jar;

class execute_snowflake_elt {
	
	  public static void Call_elt_job(String snowflake_conn,String job_parameters,String airflow_job_name,String airflow_task_name ){
		
		  SQL_ELT_JOB_v1_jar talendJob = new SQL_ELT_JOB_v1_jar();
		  
		  
		  //java -jar eltsnowjob.jar  args[0],args[1],args[2],args[3]
		  Optional<String> airjobnm = Optional.ofNullable(airflow_job_name);
		  // Only null triggers the default "Snowflake_elt_jar"; any non-null value, such as the
		  // strings main passes, is used as given.
		  String airflow_job_name_param = airjobnm.isPresent() ? airjobnm.get() : "Snowflake_elt_jar";
		  
		  Optional<String> airtasknm = Optional.ofNullable(airflow_task_name);
		  String airflow_task_name_param = airtasknm.isPresent() ? airtasknm.get() : "Executed_elt_from_jar";
		  
	       
	      
		  
		 
		  // Each element holds the flag and the key=value pair in one string, e.g. snowflake_conn
		  // "/x/conn.ini" yields "--context_param snow_param_path=/x/conn.ini", with no quoting
		  // added.
		  String[] context = new String[]{"--context_param snow_param_path=" +snowflake_conn,
				  				          "--context_param job_parameters=" +job_parameters,
				  				          "--context_param airflowjobname=" +airflow_job_name_param,
				  				          "--context_param airflowtaskname=" +airflow_task_name_param};  				  				          
		  
		  talendJob.runJob(context);
		    		
		  
      }
	  
	  public static void Call_elt_job(String snowflake_conn,String job_parameters){
		  
		  SQL_ELT_JOB_v1_jar talendJob = new SQL_ELT_JOB_v1_jar();
		  
		  
		  //java -jar eltsnowjob.jar  args[0],args[1]
		  
		  
		  String airflow_job_name_param = "Snowflake_elt_jar";
		  // These match the null fallbacks in the four-argument overload, so both send the same
		  // names when none are supplied.
		  String airflow_task_name_param="Executed_elt_from_jar";
		  
		 
		  String[] context = new String[]{"--context_param snow_param_path=" +snowflake_conn,
				  				          "--context_param job_parameters=" +job_parameters,
				  				          "--context_param airflowjobname=" +airflow_job_name_param,
				  				          "--context_param airflowtaskname=" +airflow_task_name_param};  				  				         
				  				          
				  				          
		  talendJob.runJob(context);
		  
      }

}
