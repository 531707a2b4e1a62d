package net.telmevio.panel;

import javax.net.ssl.SSLContext;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Surefire RunListener: initialises the JDK's SunJSSE (its NamedGroup/SignatureScheme static
 * tables) before Robolectric inserts Conscrypt as the first security provider. Without it, the
 * first SunJSSE use inside a Conscrypt-mode test dies in NamedGroup.<clinit> because Conscrypt's
 * EC AlgorithmParameters rejects binary-field curves.
 */
public class SunJsseWarmup extends RunListener {
  @Override
  public void testRunStarted(Description description) throws Exception {
    SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
    ctx.init(null, null, null);
    ctx.createSSLEngine().getSupportedCipherSuites();
    System.out.println("warmup: SunJSSE initialised before Robolectric");
  }
}
