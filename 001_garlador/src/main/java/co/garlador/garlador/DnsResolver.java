/*
 * Times DNS resolution of a host; callers treat the result as nanoseconds.
 */
package co.garlador.garlador;

interface DnsResolver {
    long resolveDnsTime(String url);
}
