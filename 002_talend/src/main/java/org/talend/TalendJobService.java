/*
 * JAX-RPC service that returns TalendJob stubs for the default address or a given port URL.
 */
package org.talend;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface TalendJobService extends Service {

    public String getTalendJobAddress();

    public TalendJob getTalendJob() throws ServiceException;

    public TalendJob getTalendJob(URL portAddress) throws ServiceException;
}
