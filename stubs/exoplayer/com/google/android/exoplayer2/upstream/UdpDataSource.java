package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * Stand-in for ExoPlayer r2.7 `UdpDataSource` (the library is not obtainable here): receives the first datagram of
 * a udp://host:port stream (joining the group of a multicast host).
 */
public final class UdpDataSource implements DataSource {

    private static final int MAX_PACKET_SIZE = 2000;
    /**
     * 8000 ms, the library's default socket timeout.
     */
    private static final int SOCKET_TIMEOUT_MILLIS = 8000;

    /**
     * The stand-in reports no transfers, so the listener is not kept.
     */
    public UdpDataSource(TransferListener<? super UdpDataSource> listener) {
    }

    @Override
    public InputStream open(Uri uri) throws IOException {
        InetAddress address = InetAddress.getByName(uri.getHost());
        MulticastSocket socket = new MulticastSocket(uri.getPort());
        try {
            if (address.isMulticastAddress()) {
                socket.joinGroup(address);
            }
            socket.setSoTimeout(SOCKET_TIMEOUT_MILLIS);
            DatagramPacket packet = new DatagramPacket(new byte[MAX_PACKET_SIZE], MAX_PACKET_SIZE);
            socket.receive(packet);
            // The stream ends after this one packet, whereas the library's source keeps reading
            // datagrams until closed.
            return new ByteArrayInputStream(packet.getData(), packet.getOffset(), packet.getLength());
        } finally {
            socket.close();
        }
    }
}
