// Robolectric shadow: Android's SSLCertificateSocketFactory casts its sockets to the platform's
// Conscrypt class, which the JVM's Conscrypt doesn't provide. This one makes the same verified TLS
// socket (default trust store, host name checked, handshake timeout) from the factory's delegate.
package standin;

import android.net.SSLCertificateSocketFactory;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(SSLCertificateSocketFactory.class)
public class ShadowSSLCertificateSocketFactory {
    @RealObject
    private SSLCertificateSocketFactory realFactory;

    @Implementation
    protected Socket createSocket(String host, int port) throws IOException {
        SSLSocketFactory delegate = ReflectionHelpers.callInstanceMethod(realFactory, "getDelegate");
        SSLSocket socket = (SSLSocket) delegate.createSocket(host, port);
        if (ReflectionHelpers.<Boolean>getField(realFactory, "mSecure")) {
            SSLParameters parameters = socket.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(parameters);
        }
        socket.setSoTimeout(ReflectionHelpers.<Integer>getField(realFactory, "mHandshakeTimeoutMillis"));
        socket.startHandshake();
        socket.setSoTimeout(0);
        return socket;
    }
}
