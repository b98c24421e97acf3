/*
 * Both tests call the job through the locator over HTTP. One starts an Axis server on a free port
 * from a WSDD file and checks that the job ran against an in-memory H2 database built with
 * eltsnowjobTest's helpers. The other uses a port that was just released, so the call fails with
 * RemoteException.
 */
package org.talend;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.apache.axis.configuration.FileProvider;
import org.apache.axis.transport.http.SimpleAxisServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TalendJobServiceLocatorTest {

    @TempDir
    Path dir;

    static TalendJob job(int port) throws Exception {
        return new TalendJobServiceLocator().getTalendJob(new URL("http://localhost:" + port + "/axis/services/SQL_ELT_JOB_v1_jar"));
    }

    @Test
    void runsTheJobThroughTheWebService() throws Exception {
        SimpleAxisServer server = new SimpleAxisServer();
        server.setMyConfig(new FileProvider("stubs/server-config.wsdd"));
        // Port 0 lets the system pick a free port, which is read back for the job URL.
        server.setServerSocket(new ServerSocket(0));
        server.start(true);
        // This uses the same URL the job's connection file names, so the test sees the job's
        // control table.
        try (Connection con = DriverManager.getConnection(eltsnowjobTest.url(dir), "sa", "")) {
            // Flags "1-1" set both Load_flg and Execute_flg, so the two statements are loaded and
            // then run.
            String[] files = eltsnowjobTest.job_files(dir, "CREATE TABLE T (X INT);INSERT INTO T VALUES (1)", "1-1");
            assertArrayEquals(new String[][] { { "0" } }, job(server.getServerSocket().getLocalPort()).runJob(
                    new String[] { "--context_param snow_param_path=" + files[0], "--context_param job_parameters=" + files[1] }));
            ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM CTL WHERE STATUS = 'SUCCESS'");
            rs.next();
            // One SUCCESS row per loaded statement: two.
            assertEquals(2, rs.getInt(1));
        } finally {
            server.stop();
        }
    }

    @Test
    void reportsRemoteExceptionWhereNothingListens() throws Exception {
        int port;
        // Binding and then closing a socket gives a port that is free when the call is made.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertThrows(RemoteException.class, () -> job(port).runJob(new String[0]));
    }
}
