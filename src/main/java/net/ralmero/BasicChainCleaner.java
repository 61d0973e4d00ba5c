/*
 * Rebuilds a peer certificate chain from the leaf toward a trust root, taking trusted issuers from
 * a TrustRootIndex and intermediates from the other certificates presented. isIssuedBy needs both
 * the name link and a valid signature. The result is the ordered path; if no trusted certificate
 * is reached, or nine steps pass, SSLPeerUnverifiedException is thrown. Equality and hashing
 * follow the trust index.
 */
package net.ralmero;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.internal.tls.TrustRootIndex;

public final class BasicChainCleaner extends CertChainCleaner {
    private final TrustRootIndex trustRootIndex;

    public BasicChainCleaner(TrustRootIndex trustRootIndex) {
        this.trustRootIndex = trustRootIndex;
    }

    private boolean isIssuedBy(X509Certificate from, X509Certificate to) {
        if (!from.getIssuerDN().equals(to.getSubjectDN())) {
            return false;
        }
        try {
            from.verify(to.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    @Override
    public List<Certificate> clean(List<Certificate> chain, String hostname) throws SSLPeerUnverifiedException {
        Deque<Certificate> queue = new ArrayDeque<>(chain);
        List<Certificate> result = new ArrayList<>();
        // The first certificate is taken as the leaf; an empty chain makes removeFirst throw
        // NoSuchElementException.
        result.add(queue.removeFirst());
        boolean foundTrustedCertificate = false;
        // At most 9 links are followed before the chain is rejected as too long.
        for (int c = 0; c < 9; c++) {
            X509Certificate toVerify = (X509Certificate) result.get(result.size() - 1);
            X509Certificate trustedCert = this.trustRootIndex.findByIssuerAndSignature(toVerify);
            if (trustedCert != null) {
                // A leaf that is itself a trust root is not added a second time; any other trusted
                // issuer is appended.
                if (result.size() > 1 || !toVerify.equals(trustedCert)) {
                    result.add(trustedCert);
                }
                // A self-signed trusted certificate ends the path; otherwise climbing goes on from
                // it, with the trusted flag set.
                if (isIssuedBy(trustedCert, trustedCert)) {
                    return result;
                }
                foundTrustedCertificate = true;
            } else {
                // The signer is removed from the queue so it cannot be used twice. If no signer is
                // left, the path ends successfully only when a trusted certificate was reached
                // earlier.
                Iterator<Certificate> iterator = queue.iterator();
                while (true) {
                    if (iterator.hasNext()) {
                        X509Certificate signingCert = (X509Certificate) iterator.next();
                        if (isIssuedBy(toVerify, signingCert)) {
                            iterator.remove();
                            result.add(signingCert);
                            break;
                        }
                    } else if (foundTrustedCertificate) {
                        return result;
                    } else {
                        throw new SSLPeerUnverifiedException("Failed to find a trusted cert that signed " + toVerify);
                    }
                }
            }
        }
        throw new SSLPeerUnverifiedException("Certificate chain too long: " + result);
    }

    @Override
    public boolean equals(Object other) {
        return other == this || ((other instanceof BasicChainCleaner) && ((BasicChainCleaner) other).trustRootIndex.equals(this.trustRootIndex));
    }

    @Override
    public int hashCode() {
        return this.trustRootIndex.hashCode();
    }
}
