package com.e1c.chassis.app.security.auth.internal.ldap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * Socket factory that the JNDI LDAP provider creates by its class name through the static
 * {@link #getDefault()}. The provider cannot be handed an instance, so the configured factory is
 * handed over per thread: {@link #setDelegate(SocketFactory)} before the context is created,
 * {@link #removeDelegate()} once it is closed.
 */
public class LdapSocketFactory extends SocketFactory {
    private static final ThreadLocal<SocketFactory> DELEGATE = new ThreadLocal<>();
    private final SocketFactory delegate;

    private LdapSocketFactory(SocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Called by the LDAP provider by reflection.
     *
     * @return a factory whose sockets come from the delegate set for the calling thread
     */
    public static SocketFactory getDefault() {
        SocketFactory delegate = DELEGATE.get();
        if (delegate == null) {
            throw new IllegalStateException("No socket factory set for this thread");
        }
        return new LdapSocketFactory(delegate);
    }

    static void setDelegate(SocketFactory socketFactory) {
        DELEGATE.set(socketFactory);
    }

    static void removeDelegate() {
        DELEGATE.remove();
    }

    @Override
    public Socket createSocket() throws IOException {
        return delegate.createSocket();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }
}
