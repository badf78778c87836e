/*
 * Probes one server by sending a synchronous CoAP GET to its /detector resource and maps the reply
 * to the callback. A CONTENT response counts as success. A missing response or any other code
 * produces onError with a generic exception.
 */
package com.ai.ipu.dmp.coap.mgmt.a.a;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.dmp.coap.mgmt.a.Detector;

import java.net.InetSocketAddress;

import org.eclipse.californium.core.CoapClient;
import org.eclipse.californium.core.CoapResponse;
import org.eclipse.californium.core.coap.CoAP;

public class CoapDetector implements Detector<InetSocketAddress> {

    protected final static transient ILogger log = IpuLoggerFactory.createLogger(CoapDetector.class);

    @Override
    public void detect(InetSocketAddress address, Callback callback) {

        String pushServerHost = address.getAddress().getHostAddress() + ":" + address.getPort();

        CoapClient client = new CoapClient("coap://" + pushServerHost + "/detector");

        log.debug("---------------coap detector ---------------");
        // Blocks the calling thread until a response arrives or the client gives up, in which case
        // get returns null.
        CoapResponse response = client.get();

        if (response == null) {
            log.error(pushServerHost + "探测失败");
            callback.onError(new Exception("fail"));
        } else {
            // Only 2.05 Content counts as success; any other response code, including other 2.xx
            // codes, is reported as a failure.
            if (response.getCode().equals(CoAP.ResponseCode.CONTENT)) {
                log.debug(pushServerHost + "探测成功");
                callback.onSuccess("success");
            } else {
                log.error(pushServerHost + "探测失败");
                callback.onError(new Exception("fail"));
            }
        }

    }

}
