/*
 * Remote job contract: runJob takes string options and returns a table of strings.
 */
package org.talend;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface TalendJob extends Remote {
    public String[][] runJob(String[] optln) throws RemoteException;

    public void setClientConfig(TalendJobHTTPClientConfiguration config);
}
