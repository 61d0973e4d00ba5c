package lib.net.mdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import java.net.InetAddress;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class ServiceResolverTest
{
	@Test
	public void resolvesAServiceThatAResponderOnThisMachineAnnounces() throws Exception
	{
		System.setProperty("net.mdns.interface", "127.0.0.1");
		try (JmDNS responder = JmDNS.create(InetAddress.getLoopbackAddress(), "responder"))
		{
			responder.registerService(ServiceInfo.create("_viewer._tcp.local.", "Amp", 4998, 0, 0, Map.of("model", "X1")));
			ServiceResolver.Result result = ServiceResolver.resolve("Amp", "_viewer._tcp.", 5000);
			assertNotNull(result);
			assertEquals(4998, result.serviceRecord.port);
			assertEquals("127.0.0.1", result.addressRecord.hostAddress);
			assertEquals("X1", result.txtRecord.entries.get("model"));
		}
	}
}
