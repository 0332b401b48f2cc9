/*
 * The Builder shadow fills one TunDevice per builder and publishes it in last when establish runs.
 * Tests then drive the device side through send, sendQuery and receive, which waits on a read
 * selector. sendQuery needs a DNS server added, and dnsPayload assumes 28 bytes of IPv4 and UDP
 * headers.
 */
package tun;

import android.net.Network;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.example.aman_kids_app.ZoraVpnService;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;

/**
 * Stand-in for the TUN device (Robolectric has none): shadows of VpnService.Builder, which records
 * the tunnel's configuration, and of VpnService, which records the underlying networks. establish()
 * hands the app one end of a connected UNIX-domain socket pair; the other end, deviceSide, is the
 * device's side that packets are written to and read from.
 */
public final class TunDevice {
    /** The tunnel established last, or null. */
    public static volatile TunDevice last;
    /** The networks VpnService.setUnderlyingNetworks was given last. */
    public static volatile Network[] underlyingNetworks;

    public String session;
    public boolean metered = true;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();
    public SocketChannel deviceSide;
    private Selector selector;
    private final ByteBuffer received = ByteBuffer.allocate(65536);

    /** Writes a packet into the tunnel from the device side. */
    public void send(byte[] packet) throws IOException {
        deviceSide.write(ByteBuffer.wrap(packet));
    }

    /** Writes an A query for name as a device app does: from 10.0.0.2:40000 to the first DNS server, port 53. */
    public void sendQuery(String name) throws IOException {
        byte[] query = Message.newQuery(Record.newRecord(Name.fromString(name + "."), Type.A, DClass.IN)).toWire();
        send(ZoraVpnService.buildUdpPacket(InetAddress.getByName("10.0.0.2").getAddress(), 40000,
                InetAddress.getByName(dnsServers.get(0)).getAddress(), 53, query));
    }

    /** The next IPv4 packet the app wrote into the tunnel, or null when none comes within timeoutMs. */
    public byte[] receive(long timeoutMs) throws IOException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // A stream socket keeps no packet boundaries, unlike a real TUN, which hands over one
            // IP packet per read, so packets are cut out again by the IPv4 total length in bytes 2
            // and 3.
            if (received.position() >= 4 && received.position() >= (received.getShort(2) & 0xffff)) {
                byte[] packet = new byte[received.getShort(2) & 0xffff];
                received.flip();
                received.get(packet);
                received.compact();
                return packet;
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0 || selector.select(left) == 0) {
                return null;
            }
            selector.selectedKeys().clear();
            if (deviceSide.read(received) < 0) {
                return null;
            }
        }
    }

    /** The DNS message a packet from receive carries. */
    public static Message dnsPayload(byte[] packet) throws IOException {
        return new Message(Arrays.copyOfRange(packet, 28, packet.length));
    }

    /** Shadow of VpnService.Builder. */
    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder {
        @RealObject
        VpnService.Builder builder;
        final TunDevice tunnel = new TunDevice();

        @Implementation
        protected VpnService.Builder setSession(String session) {
            tunnel.session = session;
            return builder;
        }

        @Implementation
        protected VpnService.Builder setMetered(boolean metered) {
            tunnel.metered = metered;
            return builder;
        }

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            tunnel.addresses.add(address + "/" + prefixLength);
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            tunnel.routes.add(address + "/" + prefixLength);
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            tunnel.dnsServers.add(address);
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName) {
            tunnel.disallowedApplications.add(packageName);
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            File path = Files.createTempDirectory("tun").resolve("socket").toFile();
            UnixDomainSocketAddress address = UnixDomainSocketAddress.of(path.toPath());
            SocketChannel appSide;
            try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
                server.bind(address);
                tunnel.deviceSide = SocketChannel.open(address);
                appSide = server.accept();
            }
            tunnel.deviceSide.configureBlocking(false);
            tunnel.selector = Selector.open();
            tunnel.deviceSide.register(tunnel.selector, SelectionKey.OP_READ);
            path.delete();
            path.getParentFile().delete();
            Method getFd = Class.forName("sun.nio.ch.SelChImpl").getMethod("getFD");
            getFd.setAccessible(true);
            FileDescriptor fd = (FileDescriptor) getFd.invoke(appSide);
            ParcelFileDescriptor descriptor = new ParcelFileDescriptor(fd) {
                @Override
                public void close() throws IOException {
                    // Shutting the socket down wakes a read that blocks on it, as closing a TUN does.
                    appSide.shutdownInput();
                    appSide.close();
                    super.close();
                }
            };
            last = tunnel;
            return descriptor;
        }
    }

    /** Shadow of VpnService, keeping Robolectric's own. */
    @Implements(VpnService.class)
    public static class ShadowTunVpnService extends ShadowVpnService {
        @Implementation
        protected boolean setUnderlyingNetworks(Network[] networks) {
            underlyingNetworks = networks;
            return true;
        }
    }
}
