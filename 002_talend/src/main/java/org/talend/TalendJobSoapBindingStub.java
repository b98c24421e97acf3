/*
 * Each runJob call builds a new Axis Call from the shared service, aimed at the stored address.
 * The call declares one String[] SOAP-array input and a String[][] return. The timeout comes from
 * whichever configuration is set at call time, converted from seconds to milliseconds.
 */
package org.talend;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;

public class TalendJobSoapBindingStub implements TalendJob {

    private final URL address;

    private final Service service;

    private TalendJobHTTPClientConfiguration config = new TalendJobHTTPClientConfiguration();

    public TalendJobSoapBindingStub(URL address, Service service) {
        this.address = address;
        this.service = service;
    }

    public String[][] runJob(String[] optln) throws RemoteException {
        Call call;
        try {
            call = (Call) service.createCall();
        } catch (ServiceException e) {
            // A failure to create the call is reported through the same RemoteException type as a
            // failed remote call.
            throw new RemoteException("runJob", e);
        }
        call.setTargetEndpointAddress(address);
        call.setOperationName("runJob");
        call.addParameter("optln", XMLType.SOAP_ARRAY, String[].class, ParameterMode.IN);
        call.setReturnType(XMLType.SOAP_ARRAY, String[][].class);
        // The default 20 seconds becomes 20000 ms.
        call.setTimeout(config.getTimeout() * 1000);
        return (String[][]) call.invoke(new Object[] { optln });
    }

    public void setClientConfig(TalendJobHTTPClientConfiguration config) {
        this.config = config;
    }
}
