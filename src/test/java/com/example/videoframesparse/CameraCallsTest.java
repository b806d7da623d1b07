/*
 * Plays the camera on a local UDP socket. Each test makes a proxy with UdpServiceFactory, receives
 * the datagram a call sends, checks it byte for byte, and answers with CameraDevice.packet. A
 * request is 0x5A 0x71, a two-byte request id, a channel byte, a data-type byte, a two-byte
 * payload length, the payload and a checksum: the low byte of the sum of bytes 4 up to the
 * checksum. receive keeps the last datagram so that answer can reply to its sender, which means
 * every answer must follow a receive.
 */
package com.example.videoframesparse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.earpick.MainActivityTest;
import com.example.earpick.protocol.CameraInterface;
import com.example.earpick.protocol.ComponentDataGet;
import com.example.earpick.protocol.ComponentDataStatus;
import com.example.earpick.protocol.FirmwareUrl;
import com.example.earpick.protocol.OpCode;
import com.example.videoframesparse.annotations.ParamBytes;
import com.example.videoframesparse.annotations.ParamString;
import com.example.videoframesparse.annotations.ParamTyped;
import com.example.videoframesparse.annotations.TypeMarker;
import com.example.videoframesparse.client.DataType;
import com.example.videoframesparse.client.Endpoint;
import com.example.videoframesparse.client.UdpClient;

import device.CameraDevice;

import io.reactivex.rxjava3.core.Observable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** The test opens the camera's socket on 127.0.0.1 and answers each request itself. */
@RunWith(RobolectricTestRunner.class)
public class CameraCallsTest {
    private DatagramSocket device;
    private Endpoint endpoint;

    @TypeMarker
    interface Probe {
        Observable<String> echo(@ParamBytes int id, @ParamString int channel,
                                @ParamTyped(dataType = DataType.STRING) String text);

        /**
         * Declares a string payload but takes a byte array, which the call reports as an error.
         */
        Observable<String> notText(@ParamBytes int id, @ParamTyped(dataType = DataType.STRING) byte[] body);

        /**
         * With no parameters the call goes out with id 0, channel 1, type 3 and the payload null,
         * as the status test checks.
         */
        ComponentDataStatus status();
    }

    @Before
    public void open() throws Exception {
        device = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        device.setSoTimeout(3000);
        endpoint = new Endpoint("127.0.0.1", device.getLocalPort());
    }

    @After
    public void close() {
        UdpClient.closeEndpoint(endpoint);
        device.close();
    }

    @Test
    public void componentDataAndOtaGoThroughTheProxy() throws Exception {
        CameraInterface camera = UdpServiceFactory.createProxy(UdpClient.getOrCreate(endpoint), CameraInterface.class);

        AtomicReference<Object> status = subscribe(camera.componentDataGet(OpCode.COMPONENT_DATA_GET, new ComponentDataGet()));
        byte[] request = receive();
        // 0x5A 0x71, request id, channel 1, JSON, length 2, "{}", checksum of bytes 4 to 9
        assertArrayEquals(new byte[]{0x5A, 0x71, 0, 1, 1, 3, 0, 2, '{', '}', (byte) (1 + 3 + 2 + '{' + '}')}, request);
        answer(request, 3, "{\"mac\":\"AA:BB\",\"pid\":7,\"ver\":2,\"bver\":1,\"token\":\"t\"}".getBytes(StandardCharsets.UTF_8));
        ComponentDataStatus data = (ComponentDataStatus) await(status);
        assertEquals("AA:BB", data.getMac());
        assertEquals(7, data.getPid());
        assertEquals("t", data.getToken());

        AtomicReference<Object> ota = subscribe(camera.ota(OpCode.OTA, new FirmwareUrl("http://fw/1.bin")));
        request = receive();
        // The JSON payload starts at byte 8 and runs to just before the single checksum byte.
        assertEquals("{\"url\":\"http://fw/1.bin\"}", new String(request, 8, request.length - 9, StandardCharsets.UTF_8));
        // A type 1 reply of one byte reaches the subscriber as the raw byte array.
        answer(request, 1, new byte[]{0});
        assertArrayEquals(new byte[]{0}, (byte[]) await(ota));
    }

    @Test
    public void requestsCarryTheirChannelAndTypeAndRepliesDecodeByTheirType() throws Exception {
        Probe probe = UdpServiceFactory.createProxy(UdpClient.getOrCreate(endpoint), Probe.class);
        AtomicReference<Object> echo = subscribe(probe.echo(9, 4, "hi"));
        byte[] request = receive();
        // Request id 9 fills bytes 2 and 3 as 0 and 9, channel 4 is byte 4 and type 2 is byte 5;
        // the checksum is 4 + 2 + 0 + 2 + 'h' + 'i'.
        assertArrayEquals(new byte[]{0x5A, 0x71, 0, 9, 4, 2, 0, 2, 'h', 'i', (byte) (4 + 2 + 2 + 'h' + 'i')}, request);
        // a short datagram, a bad checksum, a foreign header and a reply to no request are skipped
        byte[] reply = CameraDevice.packet(request, 2, "hello".getBytes(StandardCharsets.UTF_8));
        byte[] badSum = reply.clone();
        badSum[badSum.length - 1]++;
        byte[] foreign = CameraDevice.packet(request, 2, "other".getBytes(StandardCharsets.UTF_8));
        foreign[0] = 0x5B;
        byte[] unasked = reply.clone();
        unasked[3] = 10;
        // The three-byte datagram is shorter than a header. badSum has its last byte raised by
        // one, foreign starts with 0x5B, and unasked carries request id 10, which no call is
        // waiting for.
        for (byte[] skipped : new byte[][]{{0x5A, 0x71, 0}, badSum, foreign, unasked}) {
            device.send(new DatagramPacket(skipped, skipped.length, last.getSocketAddress()));
        }
        answer(request, 2, "hello".getBytes(StandardCharsets.UTF_8));
        assertEquals("hello", await(echo));

        // a blocking call without parameters decodes its reply to its own return type
        FutureTask<ComponentDataStatus> status = new FutureTask<>(probe::status);
        // status() blocks until its reply comes, so it runs on its own thread while this thread
        // plays the device.
        new Thread(status).start();
        request = receive();
        assertArrayEquals(new byte[]{0x5A, 0x71, 0, 0, 1, 3, 0, 4, 'n', 'u', 'l', 'l', (byte) (1 + 3 + 4 + 'n' + 'u' + 'l' + 'l')}, request);
        answer(request, 3, "{\"mac\":\"CC:DD\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals("CC:DD", status.get(3, TimeUnit.SECONDS).getMac());

        Object error = await(subscribe(probe.notText(9, new byte[]{1})));
        assertEquals(" Request type error ", ((Throwable) error).getMessage());
    }

    @Test
    public void aCallNobodyAnswersFails() throws Exception {
        CameraInterface camera = UdpServiceFactory.createProxy(UdpClient.getOrCreate(endpoint), CameraInterface.class);
        Object error = await(subscribe(camera.chargeGet(OpCode.CHARGE_GET, new byte[]{0})));
        // Nothing answers the request, and the timeout error must arrive within the five seconds
        // that await polls.
        assertEquals("time out", ((Throwable) error).getMessage());
    }

    @Test
    public void linkPostsCheckedRepliesAsPacketInfo() throws Exception {
        try (DatagramSocket camera = new DatagramSocket(CameraDevice.COMMAND_PORT, InetAddress.getByName("127.0.0.1"))) {
            camera.setSoTimeout(3000);
            UdpConnection.connect();
            // a reply with a wrong checksum is not posted, and the next good one still is
            linkReply(camera, new byte[]{0x66, 0x22, 1, 0, 0, 0, 0x7F, (byte) 0x99});
            Thread.sleep(300);
            // Runs whatever has been posted to the main looper, so a posted value would show
            // before the null check.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(UdpConnection.getPackets().getValue());
            linkReply(camera, new byte[]{0x66, 0x22, (byte) 0x81, 0, 0, 0, (byte) (0x22 + 0x81), (byte) 0x99});
            MainActivityTest.await(() -> UdpConnection.getPackets().getValue() != null, 3000);
            UdpConnection.PacketInfo info = UdpConnection.getPackets().getValue();
            assertTrue(info.isFlag());
            // The byte 0x81 reads as -127 when taken as a signed byte.
            assertEquals(-127, info.getCode());
            UdpConnection.disconnect();

            // after a reconnect only the new link sends, once a second
            camera.setSoTimeout(100);
            // Drains commands still arriving from the first link so they are not counted below.
            commandsWithin(camera, 300);
            UdpConnection.connect();
            int commands = commandsWithin(camera, 2500);
            // At one command a second, 2.5 seconds allow at most three; a first link still sending
            // would add more.
            assertTrue(String.valueOf(commands), commands <= 3);
            UdpConnection.disconnect();
        }
    }

    /**
     * Counts the datagrams that reach the socket before the deadline; a receive timeout just
     * starts another wait.
     */
    private static int commandsWithin(DatagramSocket camera, long millis) throws Exception {
        int commands = 0;
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            try {
                camera.receive(new DatagramPacket(new byte[64], 64));
                commands++;
            } catch (SocketTimeoutException quiet) {
                // waits for the next one
            }
        }
        return commands;
    }

    /** Answers the next link command, 0x66 0x21 1 0 0 0 0x22 0x99, with the given reply. */
    private static void linkReply(DatagramSocket camera, byte[] reply) throws Exception {
        while (true) {
            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            camera.receive(packet);
            byte[] command = Arrays.copyOf(packet.getData(), packet.getLength());
            // Datagrams that do not start with 0x66 are not link commands and are skipped.
            if (command[0] == 0x66) {
                assertArrayEquals(new byte[]{0x66, 0x21, 1, 0, 0, 0, 0x22, (byte) 0x99}, command);
                camera.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                return;
            }
        }
    }

    private DatagramPacket last;

    private byte[] receive() throws Exception {
        last = new DatagramPacket(new byte[1472], 1472);
        device.receive(last);
        return Arrays.copyOf(last.getData(), last.getLength());
    }

    private void answer(byte[] request, int dataType, byte[] payload) throws Exception {
        byte[] reply = CameraDevice.packet(request, dataType, payload);
        device.send(new DatagramPacket(reply, reply.length, last.getSocketAddress()));
    }

    /** The call's value or error, once it reaches the main thread. */
    private static AtomicReference<Object> subscribe(Observable<?> call) {
        // A value and an error land in the same reference, so callers tell them apart by type.
        AtomicReference<Object> outcome = new AtomicReference<>();
        call.subscribe(outcome::set, outcome::set);
        return outcome;
    }

    private static Object await(AtomicReference<Object> outcome) throws InterruptedException {
        MainActivityTest.await(() -> outcome.get() != null, 5000);
        return outcome.get();
    }
}
