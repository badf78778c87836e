/*
 * Runs the whole path end to end against an in-process ZooKeeper. Two push gateways register their
 * nodes, the management server starts on port 25710, and a CoAP client asks it for addresses. The
 * test waits until the server has seen both gateways and both mappings. It then checks the answer
 * code, the Max-Age, the mapped addresses, and the reply to a request that has no device id.
 */
package com.ai.ipu.dmp.coap.mgmt;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ai.ipu.dmp.coap.mgmt.constant.CoapConstant;
import com.ai.ipu.dmp.coap.mgmt.util.CoapLoadBalanceManager;

import java.util.Set;

import org.apache.curator.test.TestingServer;
import org.eclipse.californium.core.CoapClient;
import org.eclipse.californium.core.CoapResponse;
import org.eclipse.californium.core.coap.CoAP.ResponseCode;
import org.eclipse.californium.core.coap.Option;
import org.eclipse.californium.core.coap.Request;
import org.junit.jupiter.api.Test;

import pushgateway.PushGateway;

class CoapMgmtServerTest {

	/**
	 * Adds the device id option only when one is given, so passing null sends a GET without it.
	 */
	static CoapResponse ask(CoapClient client, String deviceId) {
		Request request = Request.newGet();
		if (deviceId != null) {
			request.getOptions().addOption(new Option(CoapConstant.DEVICE_ID, deviceId));
		}
		// Sends the request and blocks until the response arrives.
		return client.advanced(request);
	}

	@Test
	void devicesGetTheGatewaysInTurn() throws Exception {
		TestingServer zk = new TestingServer();
		// Arguments are registry, host, port and internet IP. Each gateway registers an ephemeral
		// host:port node and a host node whose data is the internet IP.
		PushGateway.main(new String[] { zk.getConnectString(), "127.0.0.1", "25711", "203.0.113.1" });
		PushGateway.main(new String[] { zk.getConnectString(), "127.0.0.2", "25712", "203.0.113.2" });
		CoapMgmtServer.main(new String[] { "--coap.port=25710", "--server.ip=127.0.0.1",
				"--push.server.registry=" + zk.getConnectString() });
		// ZooKeeper events arrive asynchronously, so the test waits until both gateways and both
		// mappings have reached the manager before asking.
		await().until(() -> CoapLoadBalanceManager.takePushServerListWithZK().size() == 2
				&& CoapLoadBalanceManager.getServerMapping().size() == 2);

		CoapClient client = new CoapClient("coap://127.0.0.1:25710/address");
		CoapResponse first = ask(client, "device-1");
		CoapResponse second = ask(client, "device-1");
		assertEquals(ResponseCode.CONTENT, first.getCode());
		assertEquals(Long.valueOf(CoapConstant.MaxAge), first.getOptions().getMaxAge());
		// Two answers for the same device must cover both gateways, in either order, so the device
		// id does not pin a device to one gateway.
		assertEquals(Set.of("203.0.113.1:25711", "203.0.113.2:25712"), Set.of(first.getResponseText(), second.getResponseText()));
		assertEquals(ResponseCode.BAD_REQUEST, ask(client, null).getCode());
	}
}
