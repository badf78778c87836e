/*
 * Resolves IP addresses. takeInternetIp looks up the external IP for an internal one in the
 * manager's server mapping. getHostAddress picks one local IPv4 address.
 */
package com.ai.ipu.dmp.coap.mgmt.util;

import com.ai.ipu.basic.util.IpuUtility;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IpUtil {

	public static String takeInternetIp(String intranetIp){

		String internetIp = intranetIp;

		Map<String, String> router = new HashMap<>();

		// If getServerMapping throws, router stays the empty map, so the input IP is returned.
		try{
			router = CoapLoadBalanceManager.getServerMapping();
		}catch (Exception e){
			IpuUtility.error("获取路由列表异常[" + intranetIp + "]",e);
		}

		// When no mapping exists, intranetIp comes back unchanged and the miss is logged.
		if(router != null && router.containsKey(intranetIp)){
			internetIp = router.get(intranetIp);
		}else {
			IpuUtility.error("ip:"+intranetIp + "router:["+router+"]");
		}

		return internetIp;
	}

	public static String getHostAddress() throws SocketException{
		Enumeration<NetworkInterface> allNetInterfaces;
		InetAddress ip = null;
		List<String> addressList = new ArrayList<String>();
		allNetInterfaces = NetworkInterface.getNetworkInterfaces();
		while (allNetInterfaces.hasMoreElements()) {
			NetworkInterface netInterface = allNetInterfaces.nextElement();
			Enumeration<InetAddress> addresses = netInterface.getInetAddresses();
			while (addresses.hasMoreElements()) {
				ip = addresses.nextElement();
				if (ip != null && ip instanceof Inet4Address && !ip.getHostAddress().endsWith(".1")) {
					addressList.add(ip.getHostAddress());
				}
			}
		}

		if (addressList.isEmpty()) {
			throw new SocketException("No IPv4 address that does not end in .1");
		}
		Collections.sort(addressList);
		return addressList.get(0);
	}
}
