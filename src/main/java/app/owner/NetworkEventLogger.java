/*
 * Event listener attached to each API request by RequestTask. It overrides three callbacks and
 * reads addresses and proxy details from their arguments.
 */
package app.owner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Handshake;

public final class NetworkEventLogger extends EventListener {
    @Override
    public final void connectStart(Call call, InetSocketAddress address, Proxy proxy) {
        // Checks for a null address before reading its host form.
        if (address.getAddress() != null) {
            address.getAddress().getHostAddress();
        }
        proxy.type().name();
    }

    @Override
    public final void dnsEnd(Call call, String name, List inetAddressList) {
        // Looks at no more than the first four resolved addresses, however many the list holds.
        for (int i = 0; i < Math.min(inetAddressList.size(), 4); i++) {
            ((InetAddress) inetAddressList.get(i)).getHostAddress();
        }
    }

    @Override
    public final void secureConnectEnd(Call call, Handshake response) {
        if (response != null) {
            response.tlsVersion().getClass();
        }
    }
}
