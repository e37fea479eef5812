/*
 * Resolves host names with the platform resolver and remembers, per host, how long the latest
 * lookup took in nanoseconds; resolveDnsTime hands that time out once.
 */
package co.garlador.garlador;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Dns;

class TimingDns implements DnsResolver, Dns {

    // Time in nanoseconds taken by the last lookup of each host
    private final Map<String, Long> lookupTimes = new HashMap<>();

    @Override
    public synchronized List<InetAddress> lookup(String hostname) throws UnknownHostException {
        if (hostname == null) throw new UnknownHostException("hostname == null");
        long start = System.nanoTime();
        List<InetAddress> addresses = Arrays.asList(InetAddress.getAllByName(hostname));
        long elapsed = System.nanoTime() - start;
        lookupTimes.put(hostname, elapsed);
        return addresses;
    }

    @Override
    public synchronized long resolveDnsTime(String hostname) {
        // remove makes the time one-shot: a second query before the next lookup returns 0.
        Long result = lookupTimes.remove(hostname);
        return result == null ? 0 : result;
    }

}
