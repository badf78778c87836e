/*
 * Keeps a shared, synchronized set of server addresses and probes each of them on demand. Watchers
 * add and remove addresses, while detect takes a snapshot of the set under its lock and starts one
 * daemon thread per address. Each thread runs a CoapDetector probe whose callback logs success or,
 * on failure, deletes the address from CoapLoadBalanceManager. The detector instance is created on
 * the first detect call and shared by all later threads.
 */
package com.ai.ipu.dmp.coap.mgmt.a;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.dmp.coap.mgmt.a.a.CoapDetector;
import com.ai.ipu.dmp.coap.mgmt.util.CoapLoadBalanceManager;
import com.ai.ipu.dmp.coap.mgmt.util.ServerProperties;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ServerDetector {

    protected final static transient ILogger log = IpuLoggerFactory.createLogger(ServerDetector.class);

    // 探测服务地址集合
    private static Set<InetSocketAddress> serverAddresses = Collections.synchronizedSet(new HashSet<>());
    // 探测实例
    private static CoapDetector detector;

    /**
     * Returns the live synchronized set rather than a copy, so callers that iterate it must hold
     * its lock, as detect does.
     */
    public static Set<InetSocketAddress> getAddresses() {
        return serverAddresses;
    }

    public static void addAddress(InetSocketAddress socketAddr) {
        serverAddresses.add(socketAddr);
    }

    public static void removeAddress(InetSocketAddress socketAddr) {
        serverAddresses.remove(socketAddr);
    }

    /**
     * 探测入网网关
     */
    public static void detect() {
        // Created on the first call and reused by every probe thread afterwards.
        if (detector == null) {
            detector = new CoapDetector();
        }

        Set<InetSocketAddress> addresses;
        // Copying under the set's own lock gives a stable snapshot, so watchers adding or removing
        // addresses while probes start cannot disturb the loop below.
        synchronized (getAddresses()) {
            addresses = new HashSet<>(getAddresses());
        }
        for (final InetSocketAddress address : addresses) {
            // One thread per address means a slow or unanswered CoAP GET blocks only its own
            // probe; with three addresses, three probes run in parallel.
            Thread detectThread = new Thread(() -> detector.detect(address, new Detector.Callback() {
                @Override
                public void onSuccess(String token) {
                    log.debug(ServerProperties.getServerPort() + "[" + address + "]" + "探测成功");
                }

                @Override
                public void onError(Throwable throwable) {
                    // A failed probe drops the address from the load balancer and the detect set.
                    log.error(ServerProperties.getServerPort() + "[" + address + "]" + "探测失败:" + throwable.getMessage());
                    // 维护全局代理列表集合
                    CoapLoadBalanceManager.deletePushServer(address);
                }
            }));

            // Daemon threads do not keep the JVM alive if a probe is still waiting at shutdown.
            detectThread.setDaemon(true);
            detectThread.start();
        }
    }

}
