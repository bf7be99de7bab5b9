/*
 * Stand-in for the UDP server that tells whether UDP gets through: answers each datagram on
 * 127.0.0.1 with the same bytes, until the process ends.
 */
package udpserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpResponder {

    public static void start(int port) throws IOException {
        DatagramSocket socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            DatagramPacket packet = new DatagramPacket(new byte[512], 512);
            try {
                while (true) {
                    socket.receive(packet);
                    socket.send(packet);
                    packet.setLength(512);
                }
            } catch (IOException e) {
                socket.close();
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
