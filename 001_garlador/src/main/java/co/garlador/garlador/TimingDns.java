/*
 * Resolves hostnames through InetAddress.getAllByName and keeps the duration of the latest lookup
 * for each hostname, for MetricsInterceptor's timer interface. Both methods synchronize on the
 * instance, so lookups run one at a time.
 */
package co.garlador.garlador;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Dns;

class TimingDns implements MetricsInterceptor.DnsTimer, Serializable, Dns {

    private final Map<String, Long> lookupDurations;

    TimingDns() {
        lookupDurations = new HashMap<>();
    }

    public synchronized List<InetAddress> lookup(String hostname) throws UnknownHostException {
        if (hostname == null) {
            throw new UnknownHostException("hostname == null");
        }
        InetAddress[] addresses;
        long startNanos = System.nanoTime();
        addresses = InetAddress.getAllByName(hostname);
        // Reached only when resolution succeeds, so a failed lookup keeps any earlier duration.
        lookupDurations.put(hostname, System.nanoTime() - startNanos);
        return Arrays.asList(addresses);
    }

    @Override
    public synchronized long lookupTimeNanos(String hostname) {
        if (!lookupDurations.containsKey(hostname)) {
            // -1 means no successful lookup for this hostname.
            return -1;
        }
        return lookupDurations.get(hostname);
    }
}
