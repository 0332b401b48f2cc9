/*
 * Loads the name table and the PKCS12 key at construction, binds a TLS server socket to the
 * loopback address, and starts a daemon thread that accepts connections until close shuts the
 * socket. Each connection gets its own daemon thread, which answers length-prefixed queries one
 * after another until the client disconnects, so several clients are served at once.
 */
package resolver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * Stand-in for the filtering DNS resolver: a DNS-over-TLS server (two-byte length framing) on
 * localhost that answers A queries from stubs/resolver/names.txt. A blocked name gets 0.0.0.0, a
 * name not listed NXDOMAIN. Its key is the self-signed one in stubs/resolver/resolver.p12.
 */
public final class DotResolver implements AutoCloseable {
    public static final Path DIR = Path.of("stubs", "resolver");

    public final int port;
    private final SSLServerSocket server;
    private final Map<String, InetAddress> names = new HashMap<>();

    /** Listens on localhost at port, or on a free port for 0. */
    public DotResolver(int port) throws Exception {
        for (String line : Files.readAllLines(DIR.resolve("names.txt"))) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2 && !parts[0].startsWith("#")) {
                names.put(parts[0].toLowerCase() + ".",
                        InetAddress.getByName(parts[1].equals("blocked") ? "0.0.0.0" : parts[1]));
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(DIR.resolve("resolver.p12").toFile())) {
            keys.load(in, "resolver".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "resolver".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        server = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.port = server.getLocalPort();
        Thread accept = new Thread(this::serve, "DotResolver");
        accept.setDaemon(true);
        accept.start();
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread handler = new Thread(() -> answer(client), "DotResolver-client");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void answer(Socket client) {
        try (client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            while (true) {
                byte[] query = new byte[in.readUnsignedShort()];
                in.readFully(query);
                byte[] reply = resolve(new Message(query)).toWire();
                out.writeShort(reply.length);
                out.write(reply);
                out.flush();
            }
        } catch (IOException done) {
            // The client closed the connection.
        }
    }

    private Message resolve(Message query) {
        Message reply = new Message(query.getHeader().getID());
        reply.getHeader().setFlag(Flags.QR);
        reply.getHeader().setFlag(Flags.RA);
        if (query.getHeader().getFlag(Flags.RD)) {
            reply.getHeader().setFlag(Flags.RD);
        }
        Record question = query.getQuestion();
        reply.addRecord(question, Section.QUESTION);
        InetAddress address = names.get(question.getName().toString().toLowerCase());
        if (address == null) {
            reply.getHeader().setRcode(Rcode.NXDOMAIN);
        } else if (question.getType() == Type.A) {
            reply.addRecord(new ARecord(question.getName(), DClass.IN, 60, address), Section.ANSWER);
        }
        return reply;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
