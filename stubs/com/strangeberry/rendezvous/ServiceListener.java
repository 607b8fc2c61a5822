// Stand-in for the Rendezvous mDNS library's ServiceListener (com.strangeberry.rendezvous), which no
// registry serves: the callbacks EchoX implements.
package com.strangeberry.rendezvous;

public interface ServiceListener
{
	void addService(Rendezvous rendezvous, String type, String name);

	void removeService(Rendezvous rendezvous, String type, String name);

	void resolveService(Rendezvous rendezvous, String type, String name, ServiceInfo info);
}
