/*
 * Creates job stubs bound to an endpoint, either the fixed localhost address or a given URL. It
 * passes itself as the service, from which each stub creates its calls.
 */
package org.talend;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.rpc.ServiceException;

public class TalendJobServiceLocator extends org.apache.axis.client.Service implements TalendJobService {

    public String getTalendJobAddress() {
        return "http://localhost:8080/axis/services/SQL_ELT_JOB_v1_jar";
    }

    public TalendJob getTalendJob() throws ServiceException {
        try {
            return getTalendJob(new URL(getTalendJobAddress()));
        } catch (MalformedURLException e) {
            // A malformed default address is reported as a ServiceException.
            throw new ServiceException(e);
        }
    }

    public TalendJob getTalendJob(URL portAddress) throws ServiceException {
        return new TalendJobSoapBindingStub(portAddress, this);
    }
}
