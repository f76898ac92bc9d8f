/*
 * Event listener attached to each API request by RequestTask. It overrides three callbacks and
 * reads addresses and proxy details from their arguments.
 */
package app.owner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

public final class NetworkEventLogger extends l.m_2 {
    @Override
    public final void a(p.i_2 call, InetSocketAddress address, Proxy proxy) {
        // Checks for a null address before reading its host form.
        if (address.getAddress() != null) {
            address.getAddress().getHostAddress();
        }
        proxy.type().name();
    }

    @Override
    public final void b(p.i_2 call, String name, List inetAddressList) {
        // Looks at no more than the first four resolved addresses, however many the list holds.
        for (int i = 0; i < Math.min(inetAddressList.size(), 4); i++) {
            ((InetAddress) inetAddressList.get(i)).getHostAddress();
        }
    }

    @Override
    public final void c(p.i_2 call, l.n_2 response) {
        if (response != null) {
            response.a.getClass();
        }
    }
}
