package net.ralmero;

import net.http.platform.Platform;

import java.security.cert.Certificate;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

public abstract class CertChainCleaner {
    public abstract List<Certificate> clean(List<Certificate> list, String str) throws SSLPeerUnverifiedException;

    /**
     * The concrete cleaner comes from the current Platform for this trust manager.
     */
    public static CertChainCleaner get(X509TrustManager trustManager) {
        return Platform.get().chainCleaner(trustManager);
    }
}
