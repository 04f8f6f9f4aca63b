/*
 * Wraps the socket factory of a default TLS SSLContext, and every createSocket overload passes its
 * result through enableTLSOnSocket. That method restricts the enabled protocols to TLS 1.1 and
 * 1.2, adding 1.3 on API levels above 28. It also attaches a listener that logs each completed
 * handshake. The cipher suite queries are delegated unchanged, so only the protocol list and the
 * logging differ from the wrapped factory.
 */
package com.sollaren.customappbuilder.transport

import android.os.Build
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import org.slf4j.LoggerFactory

class TlsSocketFactory @Throws(KeyManagementException::class, NoSuchAlgorithmException::class) constructor() : SSLSocketFactory() {

    private val internalSSLSocketFactory: SSLSocketFactory

    init
    {
        // Passing nulls to init selects the platform's default key managers, trust managers and
        // SecureRandom.
        val context = SSLContext.getInstance("TLS")
        context.init(null, null, null)
        internalSSLSocketFactory = context.socketFactory
    }

    @Throws(IOException::class)
    override fun createSocket(): Socket? {
        // The socket is not yet connected here, so the protocol list is set before any handshake.
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket())
    }

    override fun getDefaultCipherSuites(): Array<String> {
        return internalSSLSocketFactory.defaultCipherSuites
    }

    override fun getSupportedCipherSuites(): Array<String> {
        return internalSSLSocketFactory.supportedCipherSuites
    }

    @Throws(IOException::class)
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket? {
        return enableTLSOnSocket(internalSSLSocketFactory
            .createSocket(s, host, port, autoClose))
    }

    @Throws(IOException::class)
    override fun createSocket(host: String, port: Int): Socket? {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port))
    }

    @Throws(IOException::class)
    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket? {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port,
            localHost, localPort))
    }

    @Throws(IOException::class)
    override fun createSocket(host: InetAddress, port: Int): Socket? {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(host, port))
    }

    @Throws(IOException::class)
    override fun createSocket(
        address: InetAddress, port: Int,
        localAddress: InetAddress, localPort: Int
    ): Socket? {
        return enableTLSOnSocket(internalSSLSocketFactory.createSocket(address, port,
            localAddress, localPort))
    }

    /**
     * Null or non-SSL sockets are returned unchanged. SDK_INT > 28 means API 29 and above. Every
     * name in enabledProtocols must be supported by the socket, or the setter throws
     * IllegalArgumentException.
     */
    private fun enableTLSOnSocket(socket: Socket?): Socket? {
        if (socket != null && socket is SSLSocket) {
            if (android.os.Build.VERSION.SDK_INT > 28) {
                socket.enabledProtocols = arrayOf("TLSv1.1", "TLSv1.2", "TLSv1.3")
            } else {
                socket.enabledProtocols = arrayOf("TLSv1.1", "TLSv1.2")
            }

            // Runs after every completed handshake on this socket and only logs at debug level; it
            // does not affect the connection.
            socket.addHandshakeCompletedListener { event ->
                if (event != null && event.cipherSuite != null) {
                    val info = "Handshake:\n" +
                            "  cipherSuite=" + event.cipherSuite + "\n" +
                            "  peer-name=" + event.peerPrincipal + "\n" +
                            "  local-name=" + event.session.localPrincipal
                    Log.debug("handshakeCompletedListener(): info={}", info)
                }
            }
        }
        return socket
    }

    companion object {
        internal val Log = LoggerFactory.getLogger(TlsSocketFactory::class.java)
    }
}
