/*
 * Each instance handles one query: it resolves the address the reply should come from, relays the
 * raw query bytes over a fresh TLS connection, and frames the answer as a UDP packet. The tunnel
 * stream in out is shared with other writers, so the write is serialized on the service. Every
 * exception, from resolution to the write, ends in a SERVFAIL reply instead of leaving the client
 * waiting.
 */
package bridge;

import android.util.Log;

import app.support.TypefaceCompatBase;

import com.example.aman_kids_app.ZoraVpnService;

import kotlin.jvm.internal.Ref;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Sends one DNS query from the tunnel over DNS-over-TLS (two-byte length framing) to the service's
 * dotServer:dotPort and writes the answer back into the tunnel as a UDP packet to the client. Any
 * failure answers the client with SERVFAIL.
 */
public final class DnsQueryTask implements Runnable {
    public final ZoraVpnService service;
    public final byte[] query;
    public final byte[] clientIp;
    public final int clientPort;
    public final int serverPort;
    public final Ref.ObjectRef out;

    public DnsQueryTask(ZoraVpnService service, byte[] query, byte[] clientIp, int clientPort,
                        int serverPort, Ref.ObjectRef out) {
        this.service = service;
        this.query = query;
        this.clientIp = clientIp;
        this.clientPort = clientPort;
        this.serverPort = serverPort;
        this.out = out;
    }

    @Override
    public void run() {
        // Kept outside the try so the failure path can pass it on; it is still null if resolving
        // dnsServer throws.
        byte[] serverIp = null;
        try {
            // The reply is sent from this address and serverPort, so the client sees it come from
            // where it sent the query.
            serverIp = InetAddress.getByName(TypefaceCompatBase.resolveServerAddress(service.dnsServer)).getAddress();
            byte[] answer;
            Socket plain = new Socket();
            try {
                // The connect and every later read give up after 5000 ms each, and a timeout lands
                // in the SERVFAIL path.
                plain.connect(new InetSocketAddress(service.dotServer, service.dotPort), 5000);
                plain.setSoTimeout(5000);
                try (Socket tls = ((SSLSocketFactory) SSLSocketFactory.getDefault())
                        .createSocket(plain, service.dotServer, service.dotPort, true)) {
                    DataOutputStream request = new DataOutputStream(tls.getOutputStream());
                    // DNS over TCP or TLS prefixes each message with its length as two big-endian
                    // bytes.
                    request.writeShort(query.length);
                    request.write(query);
                    request.flush();
                    DataInputStream response = new DataInputStream(tls.getInputStream());
                    // The reply length is read unsigned, 0 to 65535; readFully throws EOFException
                    // if the stream ends before that many bytes.
                    answer = new byte[response.readUnsignedShort()];
                    response.readFully(answer);
                }
            } finally {
                // Closes the plain socket also when creating the TLS socket fails before the
                // try-with-resources owns it.
                plain.close();
            }
            byte[] packet = ZoraVpnService.buildUdpPacket(serverIp, serverPort, clientIp, clientPort, answer);
            // Locked on the service so packets written by concurrent tasks do not interleave in
            // the tunnel stream; out.element is read at write time.
            synchronized (service) {
                ((FileOutputStream) out.element).write(packet);
            }
        } catch (Exception e) {
            Log.w("ZoraVpnService", "DNS-over-TLS query failed: " + e.getMessage());
            // The client gets a SERVFAIL answering its own query, so it fails fast rather than
            // timing out.
            service.sendServFailResponse(query, clientIp, clientPort, serverIp, serverPort, (FileOutputStream) out.element);
        }
    }
}
