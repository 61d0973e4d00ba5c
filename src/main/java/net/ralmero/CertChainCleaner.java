package net.ralmero;

import okhttp3.internal.platform.Platform;

import java.security.cert.Certificate;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

public abstract class CertChainCleaner {
    public abstract List<Certificate> clean(List<Certificate> list, String str) throws SSLPeerUnverifiedException;

    /**
     * The cleaner checks chains against the current Platform's trust roots for this trust manager.
     */
    public static CertChainCleaner get(X509TrustManager trustManager) {
        return new BasicChainCleaner(Platform.get().buildTrustRootIndex(trustManager));
    }
}
