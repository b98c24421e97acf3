/*
 * Runs the remote ELT job once at the address given, with a 60-second call timeout. It passes the
 * connection file and job parameter file as context parameters, plus fixed Airflow job and task
 * names. Each returned row is printed with its values space-joined.
 */
import java.net.URL;

import org.talend.TalendJob;
import org.talend.TalendJobHTTPClientConfiguration;
import org.talend.TalendJobServiceLocator;

// java -cp target/eltsnowjob-0.1.jar 002_talend/example/RunTalendJob.java <address> <snowflake_connection_file> <job_parameters_file>
public class RunTalendJob {

    public static void main(String[] args) throws Exception {
        TalendJobHTTPClientConfiguration config = new TalendJobHTTPClientConfiguration();
        // The stub multiplies this by 1000, so the call waits up to 60000 ms.
        config.setTimeout(60);
        TalendJob job = new TalendJobServiceLocator().getTalendJob(new URL(args[0]));
        job.setClientConfig(config);
        String[][] result = job.runJob(new String[] { "--context_param snow_param_path=" + args[1],
                "--context_param job_parameters=" + args[2], "--context_param airflowjobname=Snowflake_elt_ws",
                "--context_param airflowtaskname=Executed_elt_from_ws" });
        for (String[] row : result) {
            System.out.println(String.join(" ", row));
        }
    }
}
