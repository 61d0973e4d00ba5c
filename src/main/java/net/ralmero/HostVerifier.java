/*
 * Checks that a TLS session's leaf certificate names the host being connected to. An IP literal is
 * compared, ignoring case, with IP-address subject alternative names (type 7); any other host is
 * lowercased and matched against DNS names (type 2), which may start with a single wildcard label.
 * The subject common name is never consulted. The class holds no state, so one shared INSTANCE is
 * used.
 */
package net.ralmero;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

public final class HostVerifier implements HostnameVerifier {
    public static final HostVerifier INSTANCE = new HostVerifier();

    private HostVerifier() {
    }

    /**
     * IP-address names come first in the result, then DNS names.
     */
    public static List<String> allSubjectAltNames(X509Certificate certificate) {
        List<String> altIpaNames = getSubjectAltNames(certificate, 7);
        List<String> altDnsNames = getSubjectAltNames(certificate, 2);
        List<String> result = new ArrayList<>(altIpaNames.size() + altDnsNames.size());
        result.addAll(altIpaNames);
        result.addAll(altDnsNames);
        return result;
    }

    /**
     * Each entry is a [type, value] list; entries that are null, too short, of another type or
     * with a null value are skipped. A certificate with no such extension, or one that fails to
     * parse, gives an empty list.
     */
    private static List<String> getSubjectAltNames(X509Certificate certificate, int type) {
        List<String> result = new ArrayList<>();
        try {
            Collection<List<?>> subjectAltNames = certificate.getSubjectAlternativeNames();
            if (subjectAltNames == null) {
                return Collections.emptyList();
            }
            for (List<?> subjectAltName : subjectAltNames) {
                if (subjectAltName != null && subjectAltName.size() >= 2) {
                    Integer altNameType = (Integer) subjectAltName.get(0);
                    if (altNameType != null && altNameType.intValue() == type) {
                        String altName = (String) subjectAltName.get(1);
                        if (altName != null) {
                            result.add(altName);
                        }
                    }
                }
            }
            return result;
        } catch (CertificateParsingException e) {
            return Collections.emptyList();
        }
    }

    private boolean verifyDns(String host, X509Certificate certificate) {
        // Only the host is lowercased here; matchHostname lowercases the pattern itself.
        String lowercaseHost = host.toLowerCase(Locale.US);
        for (String altName : getSubjectAltNames(certificate, 2)) {
            if (matchHostname(lowercaseHost, altName)) {
                return true;
            }
        }
        return false;
    }

    private boolean verifyIp(String host, X509Certificate certificate) {
        List<String> subjectAltNames = getSubjectAltNames(certificate, 7);
        int subjectAltNamesLength = subjectAltNames.size();
        for (int i = 0; i < subjectAltNamesLength; i++) {
            if (host.equalsIgnoreCase(subjectAltNames.get(i))) {
                return true;
            }
        }
        return false;
    }

    public boolean verifyHost(String host, X509Certificate certificate) {
        // Util.verifyAsIpAddress decides which kind of name is checked, so an IP host never
        // matches a DNS entry and the reverse.
        return okhttp3.internal.Util.verifyAsIpAddress(host) ? verifyIp(host, certificate) : verifyDns(host, certificate);
    }

    public boolean matchHostname(String hostname, String pattern) {
        // The hostname is not lowercased in this method, so direct callers must pass it in lower
        // case. Empty names, a leading dot or a trailing ".." reject the match.
        if (hostname == null || hostname.length() == 0 || hostname.startsWith(".") || hostname.endsWith("..") || pattern == null || pattern.length() == 0 || pattern.startsWith(".") || pattern.endsWith("..")) {
            return false;
        }
        // Both names are made absolute with a trailing dot, so "example.com" and "example.com."
        // compare equal.
        String absoluteHostname = hostname.endsWith(".") ? hostname : hostname + ".";
        String absolutePattern = pattern.endsWith(".") ? pattern : pattern + ".";
        String lowercasePattern = absolutePattern.toLowerCase(Locale.US);
        if (!lowercasePattern.contains("*")) {
            return absoluteHostname.equals(lowercasePattern);
        }
        // Only a single leading "*." wildcard is accepted, matching exactly one label.
        if (!lowercasePattern.startsWith("*.") || lowercasePattern.indexOf('*', 1) != -1 || absoluteHostname.length() < lowercasePattern.length() || "*.".equals(lowercasePattern)) {
            return false;
        }
        String remaining = lowercasePattern.substring(1);
        if (!absoluteHostname.endsWith(remaining)) {
            return false;
        }
        int dotIndex = absoluteHostname.length() - remaining.length();
        return dotIndex <= 0 || absoluteHostname.lastIndexOf('.', dotIndex - 1) == -1;
    }

    @Override
    public boolean verify(String host, SSLSession session) {
        try {
            Certificate[] certificates = session.getPeerCertificates();
            // Only the first peer certificate is checked. SSLPeerUnverifiedException is an
            // SSLException, so a session without a verified peer returns false.
            return verifyHost(host, (X509Certificate) certificates[0]);
        } catch (SSLException e) {
            return false;
        }
    }
}
