// Stand-in for a network printer's mDNS announcement, for runs on this machine only: registers an
// IPP service (_ipp._tcp.local.) with JmDNS on one address and keeps it announced until the process
// ends. Run it only inside a network namespace (stubs/mdns/netns.sh), so mDNS never leaves the machine.
// usage: java -cp <connector class path> stubs/mdns/Announce.java ADDRESS PORT NAME
import java.net.InetAddress;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class Announce {
    public static void main(String[] args) throws Exception {
        JmDNS jmdns = JmDNS.create(InetAddress.getByName(args[0]), "stand-in-printer");
        jmdns.registerService(ServiceInfo.create("_ipp._tcp.local.", args[2], Integer.parseInt(args[1]), 0, 0,
                Map.of("rp", "ipp/print", "ty", args[2], "pdl", "application/pdf,application/postscript")));
        System.out.printf("announced %s at ipp://%s:%s/ipp/print%n", args[2], args[0], args[1]);
        Runtime.getRuntime().addShutdownHook(new Thread(jmdns::unregisterAllServices));
        Thread.currentThread().join();
    }
}
