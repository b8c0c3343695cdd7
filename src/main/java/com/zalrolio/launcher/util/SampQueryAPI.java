/*
 * The game server's UDP information query. The request is "SAMP", the server's four IPv4 bytes,
 * its port (little-endian) and the opcode 'i'; the answer repeats those 11 bytes, then gives the
 * password flag, players and max players (uint16 little-endian) and the host name, game mode and
 * language (each a uint32 little-endian length and its bytes).
 *
 * The system property spc.server.host, when set, replaces the host the caller names, so runs and
 * tests query a server on this machine instead.
 */
package com.zalrolio.launcher.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class SampQueryAPI {
    private final String host;
    private final int port;
    private final int timeoutMs;
    private DatagramSocket socket;

    public SampQueryAPI(String host, int port, int timeoutMs) {
        this.host = System.getProperty("spc.server.host", host);
        this.port = port;
        this.timeoutMs = timeoutMs;
    }

    /**
     * Returns {password, players, max players, host name, game mode, language}, or null when the
     * server does not answer in time or the answer is not a valid information reply.
     */
    public String[] getInfo() {
        try {
            InetAddress address = InetAddress.getByName(host);
            byte[] ip = address.getAddress();
            if (ip.length != 4) return null;
            ByteBuffer request = ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN);
            request.put("SAMP".getBytes(StandardCharsets.US_ASCII)).put(ip).putShort((short) port).put((byte) 'i');
            if (socket == null) {
                socket = new DatagramSocket();
                socket.setSoTimeout(timeoutMs);
            }
            socket.send(new DatagramPacket(request.array(), 11, address, port));
            byte[] buffer = new byte[2048];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            ByteBuffer reply = ByteBuffer.wrap(buffer, 0, packet.getLength()).order(ByteOrder.LITTLE_ENDIAN);
            byte[] header = new byte[11];
            reply.get(header);
            if (!Arrays.equals(header, request.array())) return null;
            String password = Integer.toString(reply.get() & 0xff);
            String players = Integer.toString(reply.getShort() & 0xffff);
            String maxPlayers = Integer.toString(reply.getShort() & 0xffff);
            return new String[]{password, players, maxPlayers, text(reply), text(reply), text(reply)};
        } catch (IOException | BufferUnderflowException | IllegalArgumentException e) {
            return null;
        }
    }

    private static String text(ByteBuffer reply) {
        int length = reply.getInt();
        if (length < 0 || length > reply.remaining()) throw new BufferUnderflowException();
        byte[] value = new byte[length];
        reply.get(value);
        return new String(value, StandardCharsets.ISO_8859_1);
    }

    public void close() {
        if (socket != null) socket.close();
    }
}
