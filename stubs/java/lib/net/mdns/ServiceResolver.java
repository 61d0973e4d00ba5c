/*
 * Stand-in for the outside library lib.net.mdns, which no package registry serves: a small
 * working replacement written from its callers (nativecode/NsdServiceManager). The lookups are
 * JmDNS's; its multicast group and port follow the system properties net.mdns.ipv4 and
 * net.mdns.port, and net.mdns.interface names the interface address, so a test can answer from
 * this machine.
 */
package lib.net.mdns;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/** One-shot DNS-SD resolution of a service instance: its SRV, address and TXT records. */
public final class ServiceResolver
{
	public static final class Result
	{
		public ServiceRecord serviceRecord;
		public AddressRecord addressRecord;
		public TxtRecord txtRecord;
	}

	public static final class ServiceRecord
	{
		public String hostname;
		public int port;
	}

	public static final class AddressRecord
	{
		public String hostAddress;
	}

	public static final class TxtRecord
	{
		public Map<String, String> entries = new HashMap<>();
	}

	private ServiceResolver() {}

	/** SRV, address and TXT of the named instance of type (such as "_http._tcp."), or null. */
	public static Result resolve(String name, String type, int timeoutMillis) throws IOException
	{
		ServiceInfo info = lookup(name, type, timeoutMillis);
		if (info == null)
			return null;
		Result result = txt(info);
		result.serviceRecord = new ServiceRecord();
		result.serviceRecord.hostname = info.getServer();
		result.serviceRecord.port = info.getPort();
		if (info.getHostAddresses().length > 0)
		{
			result.addressRecord = new AddressRecord();
			result.addressRecord.hostAddress = info.getHostAddresses()[0];
		}
		return result;
	}

	/** Only the TXT record of the named instance, or null. */
	public static Result queryTxtRecord(String name, String type, int timeoutMillis) throws IOException
	{
		ServiceInfo info = lookup(name, type, timeoutMillis);
		return info == null ? null : txt(info);
	}

	private static Result txt(ServiceInfo info)
	{
		Result result = new Result();
		result.txtRecord = new TxtRecord();
		for (Enumeration<String> names = info.getPropertyNames(); names.hasMoreElements(); )
		{
			String key = names.nextElement();
			String value = info.getPropertyString(key);
			result.txtRecord.entries.put(key, value == null ? "" : value);
		}
		return result;
	}

	private static ServiceInfo lookup(String name, String type, int timeoutMillis) throws IOException
	{
		String fullType = type.replaceAll("^\\.+|\\.+$", "");
		if (!fullType.endsWith(".local"))
			fullType += ".local";
		String address = System.getProperty("net.mdns.interface");
		try (JmDNS jmdns = address == null ? JmDNS.create() : JmDNS.create(InetAddress.getByName(address)))
		{
			return jmdns.getServiceInfo(fullType + ".", name, true, timeoutMillis);
		}
	}
}
