/*
 * Tests the management components against an in-process ZooKeeper. The test methods share one
 * server, the "push" client and listeners set up once, and the in-memory state of
 * CoapLoadBalanceManager and ServerDetector. A separate Curator client writes and removes nodes
 * directly. Each test then waits for the watchers to carry the change into memory, and for
 * gateways into ZooKeeper's detect address as well.
 */
package com.ai.ipu.dmp.coap.mgmt;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ai.ipu.dmp.coap.mgmt.a.ServerDetector;
import com.ai.ipu.dmp.coap.mgmt.b.DetectJob;
import com.ai.ipu.dmp.coap.mgmt.constant.CoapConstant;
import com.ai.ipu.dmp.coap.mgmt.listener.Listener;
import com.ai.ipu.dmp.coap.mgmt.util.CoapLoadBalanceManager;
import com.ai.ipu.dmp.coap.mgmt.util.CoapZkUtil;
import com.ai.ipu.dmp.coap.mgmt.util.IpUtil;
import com.ai.ipu.dmp.coap.mgmt.util.ServerProperties;
import com.ai.ipu.zk.ZkClientFactory;
import com.ai.ipu.zk.util.OperType;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.eclipse.californium.core.CoapServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

import pushgateway.PushGateway;

class CoapMgmtTest {

	static TestingServer server;

	static CuratorFramework zk;

	@BeforeAll
	static void start() throws Exception {
		server = new TestingServer();
		// This must come before Listener.addListener, because the "push" client is built on first
		// use with whatever connect string is set then.
		ZkClientFactory.setConnectString("push", server.getConnectString());
		ServerProperties.setServerProperties(new String[] { "--server.ip=127.0.0.1", "--coap.port=5683" });
		Listener.addListener("push");
		// The nodes this client creates are persistent, unlike the ephemeral ones PushGateway
		// makes, so the tests delete them explicitly. RetryOneTime(100) retries a failed operation
		// once, after 100 ms.
		zk = CuratorFrameworkFactory.newClient(server.getConnectString(), new RetryOneTime(100));
		zk.start();
	}

	/**
	 * True only when the detector's in-memory list holds the address and CoapZkUtil also finds
	 * host and port in the detect address.
	 */
	static boolean registered(InetSocketAddress address) throws Exception {
		return ServerDetector.getAddresses().contains(address)
				&& CoapZkUtil.isExistInDetectAddress(address.getHostString(), String.valueOf(address.getPort()));
	}

	@Test
	void gatewayRegistrationFollowsZooKeeper() throws Exception {
		InetSocketAddress gateway = new InetSocketAddress("127.0.0.1", 25701);
		// The node name is host:port under the CoapServer path, the same form PushGateway
		// registers.
		String node = OperType.CoapServer.getPath() + "/127.0.0.1:25701";
		zk.create().forPath(node);
		await().until(() -> registered(gateway));
		assertEquals(gateway, CoapLoadBalanceManager.getPushAddress("device-1"));
		zk.delete().forPath(node);
		// The deletion reaches memory only through the watcher, hence the wait.
		await().until(() -> !ServerDetector.getAddresses().contains(gateway));
		assertFalse(registered(gateway));
	}

	@Test
	void serverMappingFollowsZooKeeper() throws Exception {
		// The node's name is the private IP and its data is the internet IP.
		String node = OperType.ServerMapping.getPath() + "/10.0.0.1";
		zk.create().forPath(node, "203.0.113.1".getBytes());
		await().until(() -> IpUtil.takeInternetIp("10.0.0.1").equals("203.0.113.1"));
		zk.setData().forPath(node, "203.0.113.2".getBytes());
		await().until(() -> IpUtil.takeInternetIp("10.0.0.1").equals("203.0.113.2"));
		zk.delete().forPath(node);
		// With the node gone, takeInternetIp falls back to returning the IP it was given.
		await().until(() -> IpUtil.takeInternetIp("10.0.0.1").equals("10.0.0.1"));
	}

	@Test
	void detectionDropsGatewaysWithoutDetector() throws Exception {
		// This gateway serves a "detector" resource, so a probe of it succeeds.
		PushGateway.main(new String[] { server.getConnectString(), "127.0.0.1", "25702", "203.0.113.5" });
		// This server has no "detector" resource, so a probe of port 25703 fails even though the
		// port answers.
		new CoapServer(25703).start();
		InetSocketAddress aliveAddress = new InetSocketAddress("127.0.0.1", 25702);
		InetSocketAddress deadAddress = new InetSocketAddress("127.0.0.1", 25703);
		zk.create().forPath(OperType.CoapServer.getPath() + "/127.0.0.1:25703");
		await().until(() -> registered(aliveAddress) && registered(deadAddress));

		ServerDetector.detect();
		await().until(() -> !ServerDetector.getAddresses().contains(deadAddress));
		assertFalse(registered(deadAddress));
		// Waits so that a late, wrong removal of the live gateway would show up before the check.
		Thread.sleep(500);
		assertTrue(registered(aliveAddress));

		CronTrigger trigger = (CronTrigger) StdSchedulerFactory.getDefaultScheduler()
				.getTrigger(new TriggerKey(DetectJob.class.getName(), CoapConstant.QUARTZ_TRIGGER_GROUP));
		// This Quartz cron expression fires at second 0 and second 30 of every minute, that is
		// every 30 seconds.
		assertEquals("0/30 * * * * ?", trigger.getCronExpression());
		assertEquals(DetectJob.class.getName(), trigger.getJobKey().getName());
		assertTrue(StdSchedulerFactory.getDefaultScheduler().isStarted());
	}

	@Test
	void probeFailuresAtOnceDropEveryGateway() throws Exception {
		// Repeats a race 1000 times. Eight gateways are added, then eight threads delete them all
		// at once. Afterwards no port from 26000 to 26007 may be handed out, only null or a
		// gateway registered by another test.
		for (int round = 0; round < 1000; round++) {
			List<Thread> probes = new ArrayList<>();
			for (int port = 26000; port < 26008; port++) {
				CoapLoadBalanceManager.addPushServerListWithZK(List.of(Map.of("host", "127.0.0.1", "port", "" + port)));
				InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
				probes.add(new Thread(() -> CoapLoadBalanceManager.deletePushServer(address)));
			}
			probes.forEach(Thread::start);
			for (Thread probe : probes) {
				probe.join();
			}
			// Several draws are taken, so that a leftover entry would likely come up in turn.
			for (int i = 0; i < 10; i++) {
				InetSocketAddress handedOut = CoapLoadBalanceManager.getPushAddress("device-1");
				assertTrue(handedOut == null || handedOut.getPort() < 26000);
			}
		}
	}

	@Test
	void resetServerMappingDeletesTheNodes() throws Exception {
		String node = OperType.ServerMapping.getPath() + "/10.0.0.9";
		zk.create().forPath(node, "203.0.113.9".getBytes());
		// The test waits until the manager holds the mapping, so the reset has it to delete.
		await().until(() -> CoapLoadBalanceManager.getServerMapping().containsKey("10.0.0.9"));
		CoapLoadBalanceManager.resetServerMapping();
		assertEquals(null, zk.checkExists().forPath(node));
	}

	@Test
	void serverPropertiesReadsTheArguments() {
		// Arguments take the form --name=value.
		ServerProperties.setServerProperties(
				new String[] { "--coap.port=5683", "--server.ip=127.0.0.1", "--push.server.registry=127.0.0.1:2181" });
		assertEquals(5683, ServerProperties.getServerPort());
		assertEquals("127.0.0.1", ServerProperties.getServerIp());
		assertEquals("127.0.0.1:2181", ServerProperties.getPushServerRegistry());
	}
}
