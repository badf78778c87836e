/*
 * Starts a CoAP server that tells a device which push gateway to connect to. main loads the
 * command-line arguments into ServerProperties, points the "push" ZooKeeper client at the
 * registry, and registers the "push" listeners, which fill CoapLoadBalanceManager with gateways
 * and address mappings. It then serves one resource, "address". A GET on it reads the device id
 * option, asks CoapLoadBalanceManager for a gateway, and answers with that gateway's internet IP
 * and port.
 */
package com.ai.ipu.dmp.coap.mgmt;

import com.ai.ipu.dmp.coap.mgmt.constant.CoapConstant;
import com.ai.ipu.dmp.coap.mgmt.listener.Listener;
import com.ai.ipu.dmp.coap.mgmt.util.CoapLoadBalanceManager;
import com.ai.ipu.dmp.coap.mgmt.util.CoapUtil;
import com.ai.ipu.dmp.coap.mgmt.util.IpUtil;
import com.ai.ipu.dmp.coap.mgmt.util.ServerProperties;
import com.ai.ipu.zk.ZkClientFactory;

import java.net.InetSocketAddress;

import org.eclipse.californium.core.CoapResource;
import org.eclipse.californium.core.CoapServer;
import org.eclipse.californium.core.coap.CoAP.ResponseCode;
import org.eclipse.californium.core.server.resources.CoapExchange;

/**
 * 启动类: --coap.port, --server.ip, --push.server.registry
 */
public class CoapMgmtServer {

	public static void main(String[] args) {
		ServerProperties.setServerProperties(args);
		// The connect string must be set before the first getZkClient("push"), because
		// ZkClientFactory builds each client once, from the string it holds at that moment.
		ZkClientFactory.setConnectString("push", ServerProperties.getPushServerRegistry());
		Listener.addListener("push");

		CoapServer server = new CoapServer(ServerProperties.getServerPort());
		server.add(new AddressResource());
		server.start();
	}

	/**
	 * 设备获取接入网关地址: GET with the device id in option CoapConstant.DEVICE_ID.
	 */
	static class AddressResource extends CoapResource {

		AddressResource() {
			super("address");
		}

		@Override
		public void handleGET(CoapExchange exchange) {
			String clientId;
			try {
				// Any runtime failure while finding or reading the option ends in 4.00; the tests
				// check this for a request sent without the option.
				clientId = CoapUtil.findOption(exchange.getRequestOptions().asSortedList(), CoapConstant.DEVICE_ID).getStringValue();
			} catch (RuntimeException e) {
				exchange.respond(ResponseCode.BAD_REQUEST);
				return;
			}
			InetSocketAddress address = CoapLoadBalanceManager.getPushAddress(clientId);
			// A null address means no gateway can be handed out, so the device gets 5.03 instead.
			if (address == null) {
				exchange.respond(ResponseCode.SERVICE_UNAVAILABLE);
				return;
			}
			// CoAP Max-Age is in seconds; it lets the device reuse this answer for that long.
			exchange.setMaxAge(CoapConstant.MaxAge);
			exchange.respond(ResponseCode.CONTENT, IpUtil.takeInternetIp(address.getAddress().getHostAddress()) + ":" + address.getPort());
		}
	}
}
