// Stand-in for the Rendezvous mDNS library (com.strangeberry.rendezvous), which no registry serves:
// it hands on to JmDNS, created on the given address, and relays JmDNS's events to the listener.
package com.strangeberry.rendezvous;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;

public class Rendezvous
{
	private final JmDNS jmdns;

	public Rendezvous(InetAddress address) throws IOException
	{
		jmdns = JmDNS.create(address);
	}

	public void addServiceListener(String type, final ServiceListener listener)
	{
		jmdns.addServiceListener(type, new javax.jmdns.ServiceListener()
		{
			@Override
			public void serviceAdded(ServiceEvent event)
			{
				listener.addService(Rendezvous.this, event.getType(), event.getName());
			}

			@Override
			public void serviceRemoved(ServiceEvent event)
			{
				listener.removeService(Rendezvous.this, event.getType(), event.getName());
			}

			@Override
			public void serviceResolved(ServiceEvent event)
			{
				listener.resolveService(Rendezvous.this, event.getType(), event.getName(), event.getInfo() != null ? new ServiceInfo(event.getInfo()) : null);
			}
		});
	}

	public void requestServiceInfo(String type, String name)
	{
		jmdns.requestServiceInfo(type, name);
	}
}
