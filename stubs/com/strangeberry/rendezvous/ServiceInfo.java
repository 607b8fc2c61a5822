// Stand-in for the Rendezvous mDNS library's ServiceInfo (com.strangeberry.rendezvous), which no
// registry serves: a resolved service as JmDNS reports it.
package com.strangeberry.rendezvous;

import java.net.InetAddress;

public class ServiceInfo
{
	private final javax.jmdns.ServiceInfo info;

	ServiceInfo(javax.jmdns.ServiceInfo info)
	{
		this.info = info;
	}

	public String getName()
	{
		return info.getName();
	}

	/**
	 * The service's first IPv4 address as text, or null when it has none.
	 */
	public String getAddress()
	{
		InetAddress[] addresses = info.getInet4Addresses();
		return addresses.length > 0 ? addresses[0].getHostAddress() : null;
	}

	public int getPort()
	{
		return info.getPort();
	}
}
