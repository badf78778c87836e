package pushgateway;

import com.ai.ipu.zk.ZkClientFactory;
import com.ai.ipu.zk.impl.CuratorClient;
import com.ai.ipu.zk.util.OperType;

import java.net.InetSocketAddress;

import org.eclipse.californium.core.CoapResource;
import org.eclipse.californium.core.CoapServer;
import org.eclipse.californium.core.network.CoapEndpoint;
import org.eclipse.californium.core.server.resources.CoapExchange;

/**
 * Stand-in for a push gateway, which is another program: a CoAP server whose detector resource
 * answers 2.05, registered in ZooKeeper with its mapping node. Its nodes are ephemeral and go with
 * its session. Arguments: registry, host, port, internet IP.
 */
public class PushGateway {

	public static void main(String[] args) throws Exception {
		String registry = args[0], host = args[1], internetIp = args[3];
		int port = Integer.parseInt(args[2]);

		CoapServer server = new CoapServer();
		server.addEndpoint(new CoapEndpoint(new InetSocketAddress(host, port)));
		server.add(new CoapResource("detector") {
			@Override
			public void handleGET(CoapExchange exchange) {
				exchange.respond("ok");
			}
		});
		server.start();

		ZkClientFactory.setConnectString(host + ":" + port, registry);
		CuratorClient client = (CuratorClient) ZkClientFactory.getZkClient(host + ":" + port);
		client.create(OperType.CoapServer, host + ":" + port, "");
		client.create(OperType.ServerMapping, host, internetIp);
	}
}
