/*
 * Robolectric tests that drive BleFetalHeartModule through its script-facing methods, which take
 * argument strings in JSON form, and check the JSON answers each call collects. Phone, adapter,
 * scanned monitors, GATT client and RFCOMM socket are all simulated, and FetalMonitor builds the
 * monitor's packets. That lets one test walk the path from initManager, scanDevice and connectBt
 * into a service that decodes packets and reports heart events, sound, recordings and toco
 * commands. setUp clears FetalHeartService's static manager so no connection carries over from an
 * earlier test.
 */
package com.dorrobex.blefetal.zhaofei;

import static com.uzmap.pkg.uzcore.uzmodule.ExampleEngine.advertise;
import static com.uzmap.pkg.uzcore.uzmodule.ExampleEngine.bind;
import static com.uzmap.pkg.uzcore.uzmodule.ExampleEngine.send;
import static com.uzmap.pkg.uzcore.uzmodule.ExampleEngine.reading;
import static com.uzmap.pkg.uzcore.uzmodule.ExampleEngine.sound;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.taltavel.lmtpdecorder.data.FhrData;
import com.taltavel.lmtpdecorder.data.FhrDataBuffer;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ExampleEngine;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioSystem;

import monitor.FetalMonitor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class BleFetalHeartModuleTest {
    /**
     * connect() chooses the transport through the ble flag it passes to advertise, not through the
     * address.
     */
    private static final String BLE = "00:11:22:33:44:55";
    private static final String SPP = "66:77:88:99:AA:BB";
    /**
     * Both transports must send exactly these bytes for tocoReset with tocoValue 2. The BLE check
     * compares them with the last GATT write, the SPP check with the nine bytes read from the
     * socket.
     */
    private static final byte[] TOCO_ZERO_2 = {0x55, (byte) 0xAA, 0x0A, (byte) 0xFF, 0x02, 0x01, (byte) 0xFF, (byte) 0xFF, 0x00};

    private Application app;
    private BleFetalHeartModule module;

    @Before
    public void setUp() throws Exception {
        // The process keeps one FetalHeartService; each test starts as a new process would.
        Field manager = FetalHeartService.class.getDeclaredField("manager");
        manager.setAccessible(true);
        // The field is static, so the instance argument is null. Setting it to null drops the
        // manager kept from the previous test.
        manager.set(null, null);
        app = ExampleEngine.phone();
        module = new BleFetalHeartModule(new UZWebView(app));
    }

    private List<JSONObject> call(String method, String args) throws Exception {
        // The returned list keeps growing when answers arrive later. This is why the scan, connect
        // and heart lists are read after events are sent.
        return ExampleEngine.call(module, method, args);
    }

    /** A monitor is scanned and connected to; its service is bound and started. */
    private BluetoothDevice connect(String address, boolean ble) throws Exception {
        // The order matters: connectBt answers code 2 for an address that scanning has not
        // reported.
        call("initManager", "{}");
        call("scanDevice", "{}");
        BluetoothDevice device = advertise("monitor", address, ble);
        call("connectBt", "{address:'" + address + "'}");
        return device;
    }

    private BluetoothGatt connectBle() throws Exception {
        return bind(connect(BLE, true));
    }

    private BluetoothSocket connectSpp() throws Exception {
        BluetoothDevice device = connect(SPP, false);
        // An SPP monitor has no GATT. The test expects this call to return the socket the
        // service's reader thread connects.
        assertNull(bind(device));
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // The reader connects on its own thread, so the test polls for up to 500 × 10 ms, about
        // five seconds.
        for (int i = 0; i < 500 && !socket.isConnected(); i++) {
            Thread.sleep(10);
        }
        assertTrue(socket.isConnected());
        return socket;
    }

    /**
     * Waits the same five seconds at most. assertEquals then fails on too many answers as well as
     * too few.
     */
    private static void await(List<?> answers, int size) throws InterruptedException {
        for (int i = 0; i < 500 && answers.size() < size; i++) {
            Thread.sleep(10);
        }
        assertEquals(size, answers.size());
    }

    /**
     * Maps each FhrData field to its JSON name, for example fhr1 to rate, devicePower to battValue
     * and isHaveFhr1 to isRate.
     */
    private static void assertHeart(FhrData sent, JSONObject answer) throws Exception {
        assertTrue(answer.getBoolean("status"));
        JSONObject heart = answer.getJSONObject("heart");
        assertEquals(sent.fhr1, heart.getInt("rate"));
        assertEquals(sent.fhr2, heart.getInt("rate2"));
        assertEquals(sent.toco, heart.getInt("tocoValue"));
        assertEquals(sent.devicePower, heart.getInt("battValue"));
        assertEquals(sent.fhrSignal, heart.getInt("signal"));
        assertEquals(sent.afm, heart.getInt("afm"));
        assertEquals(sent.afmFlag, heart.getInt("afmFlag"));
        assertEquals(sent.fmFlag, heart.getInt("fmFlag"));
        assertEquals(sent.tocoFlag, heart.getInt("tocoFlag"));
        assertEquals(sent.isHaveFhr1, heart.getBoolean("isRate"));
        assertEquals(sent.isHaveFhr2, heart.getBoolean("isRate2"));
        assertEquals(sent.isHaveToco, heart.getBoolean("isToco"));
        assertEquals(sent.isHaveAfm, heart.getBoolean("isAfm"));
    }

    @Test
    public void initManagerReportsPermissionSupportAndPower() throws Exception {
        // States are checked in turn: a missing permission gives unauthorized, a missing BLE
        // feature gives unsupported, and with both present the state is poweredOn.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals("unauthorized", call("initManager", "{}").get(0).getString("state"));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals("unsupported", call("initManager", "{}").get(0).getString("state"));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        JSONObject on = call("initManager", "{}").get(0);
        assertTrue(on.getBoolean("status"));
        assertEquals("poweredOn", on.getString("state"));
    }

    /** An adapter that doesn't switch on when asked, as when the switch is refused or still pending. */
    @Implements(BluetoothAdapter.class)
    public static class AdapterNotSwitchedOn extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected boolean enable() {
            return false;
        }
    }

    @Test
    @Config(shadows = AdapterNotSwitchedOn.class)
    public void initManagerReportsAnAdapterThatIsNotOn() throws Exception {
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        // STATE_OFF is expected to map to poweredOff, and STATE_TURNING_ON to resetting.
        adapter.setState(BluetoothAdapter.STATE_OFF);
        assertEquals("poweredOff", call("initManager", "{}").get(0).getString("state"));
        adapter.setState(BluetoothAdapter.STATE_TURNING_ON);
        assertEquals("resetting", call("initManager", "{}").get(0).getString("state"));
    }

    @Test
    public void scanReportsEachNamedDeviceOnceAndListsThem() throws Exception {
        call("initManager", "{}");
        List<JSONObject> scan = call("scanDevice", "{}");
        advertise("BLE monitor", BLE, true);
        advertise("BLE monitor", BLE, true);
        advertise("", "01:02:03:04:05:06", false);
        advertise("SPP monitor", SPP, false);
        // Four advertisements give two answers: the repeated address is reported once and the
        // device with an empty name is skipped.
        assertEquals(2, scan.size());
        // The data object holds exactly the name and the address, in that order.
        assertEquals("{\"name\":\"BLE monitor\",\"address\":\"" + BLE + "\"}", scan.get(0).getJSONObject("data").toString());
        assertEquals(SPP, scan.get(1).getJSONObject("data").getString("address"));
        // getPeripheral lists the same objects in the order the scan reported them.
        assertEquals("[" + scan.get(0).get("data") + "," + scan.get(1).get("data") + "]",
                call("getPeripheral", "{}").get(0).getJSONArray("peripherals").toString());
    }

    @Test
    public void connectBtRefusesEmptyUnscannedAndConnectedAddresses() throws Exception {
        call("initManager", "{}");
        call("scanDevice", "{}");
        advertise("BLE monitor", BLE, true);
        // Codes checked: 1 for an empty address, 2 for an address not scanned, 3 for the address
        // already connected.
        assertEquals(1, call("connectBt", "{address:''}").get(0).getInt("code"));
        assertEquals(2, call("connectBt", "{address:'" + SPP + "'}").get(0).getInt("code"));
        call("connectBt", "{address:'" + BLE + "'}");
        assertEquals(3, call("connectBt", "{address:'" + BLE + "'}").get(0).getInt("code"));
    }

    @Test
    public void bleConnectionStartsAndTurnsNotificationsOnWhileBroadcastsReportPairing() throws Exception {
        // A second initManager keeps one receiver, so each broadcast answers once.
        call("initManager", "{}");
        call("initManager", "{}");
        call("scanDevice", "{}");
        BluetoothDevice device = advertise("BLE monitor", BLE, true);
        List<JSONObject> connect = call("connectBt", "{address:'" + BLE + "'}");
        BluetoothGatt gatt = bind(device);
        assertEquals("Start", connect.get(0).getString("evenType"));
        // The descriptor value proves that onServicesDiscovered ran and wrote
        // ENABLE_NOTIFICATION_VALUE.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                gatt.getService(BLEBluetoothService.SERVICE_UUID).getCharacteristic(BLEBluetoothService.NOTIFY_UUID)
                        .getDescriptor(BLEBluetoothService.CLIENT_CONFIG_UUID).getValue());

        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        for (int state : new int[]{BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE}) {
            shadowOf(device).setBondState(state);
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            // Running the main looper delivers each bond broadcast before the state is changed for
            // the next one.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // ACL_CONNECTED answers Success, and each bond state answers under its own name, in the
        // order sent.
        String[] events = {"Start", "Success", "pairingRequest", "bondBonding", "bondBonded", "bondNone"};
        assertEquals(events.length, connect.size());
        for (int i = 0; i < events.length; i++) {
            assertEquals(events[i], connect.get(i).getString("evenType"));
        }
        // The page closes: its receiver is gone.
        ExampleEngine.clean(module);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        // After clean() the broadcast adds no answer, so the count stays at six.
        assertEquals(events.length, connect.size());
    }

    @Test
    public void connectBtToAnotherDeviceLetsTheConnectedOneGo() throws Exception {
        call("initManager", "{}");
        call("scanDevice", "{}");
        advertise("SPP monitor", SPP, false);
        BluetoothGatt gatt = connectBle();
        String path = call("startMonitorFHRandSound", "{}").get(0).getString("audioFilePath");
        call("connectBt", "{address:'" + SPP + "'}");
        // Connecting to another address closes the first device's GATT.
        assertTrue(shadowOf(gatt).isClosed());
        // getAudioFileFormat throws unless the MP3 decodes, so this checks that the recording was
        // finished when the first connection was let go.
        AudioSystem.getAudioFileFormat(decode(path));
    }

    @Test
    public void heartEventsCarryWhatEachBlePacketSent() throws Exception {
        List<JSONObject> heart = call("heartEventListener", "{}");
        BluetoothGatt gatt = connectBle();
        send(gatt, FetalMonitor.packet(reading(140), sound(0)));
        send(gatt, FetalMonitor.packet(reading(151), null));
        send(gatt, FetalMonitor.packet(reading(162), sound(1)));
        // Three packets give two events because the last packet stays in the byte buffer until
        // more bytes arrive. A packet without sound still yields an event.
        assertEquals(2, heart.size());
        assertHeart(reading(140), heart.get(0));
        assertHeart(reading(151), heart.get(1));
    }

    @Test
    public void heartEventsCarryWhatEachSppPacketSentAndDropWrongChecksums() throws Exception {
        List<JSONObject> heart = call("heartEventListener", "{}");
        OutputStream monitor = shadowOf(connectSpp()).getInputStreamFeeder();
        byte[] wrong = FetalMonitor.packet(reading(150), sound(1));
        // Byte 106 is the last byte of a 107-byte packet, its checksum. Flipping one bit makes
        // decode return null, so this reading is dropped.
        wrong[106] ^= 1;
        monitor.write(FetalMonitor.packet(reading(140), sound(0)));
        monitor.write(wrong);
        monitor.write(FetalMonitor.packet(reading(141), sound(2)));
        monitor.write(FetalMonitor.packet(reading(142), sound(3)));
        // Of four packets, the one with the wrong checksum gives no event and the last one waits
        // in the buffer, leaving 140 and 141.
        await(heart, 2);
        assertHeart(reading(140), heart.get(0));
        assertHeart(reading(141), heart.get(1));
    }

    @Test
    public void recordingWritesTheSoundReceivedAsMp3() throws Exception {
        BluetoothGatt gatt = connectBle();
        String path = call("startMonitorFHRandSound", "{}").get(0).getString("audioFilePath");
        assertEquals(module.makeRealPath("fs://"), new File(path).getParent());
        assertTrue(path.endsWith(".mp3"));
        // A second start while a recording runs returns the same path rather than starting
        // another.
        assertEquals(path, call("startMonitorFHRandSound", "{}").get(0).getString("audioFilePath"));
        // 45 packets pass the buffer's 4096 bytes; the last one waits in it for more bytes.
        for (int i = 0; i < 45; i++) {
            send(gatt, FetalMonitor.packet(reading(140), sound(i)));
        }
        assertTrue(call("stopMontiorFHRandSound", "{}").get(0).getBoolean("status"));
        long frames = AudioSystem.getAudioFileFormat(decode(path)).getFrameLength();
        // 44 packets reach the encoder, which gives 44 × 97 = 4268 samples. The 1200-frame margin
        // allows for frames the MP3 coding adds or trims.
        assertTrue("decoded " + frames, Math.abs(frames - 44 * 97) < 1200);
    }

    private static File decode(String mp3) {
        File wav = new File(mp3 + ".wav");
        // The MP3 is decoded to a WAV beside it so that AudioSystem can read its format and
        // length.
        de.sciss.jump3r.Main.main(new String[]{"--silent", "--decode", mp3, wav.getPath()});
        return wav;
    }

    @Test
    public void dataBufferKeepsTheNewestEntriesWhenFull() {
        FhrDataBuffer buffer = new FhrDataBuffer();
        // Adds 1025 readings, 0 to 1024. The test expects reading 0 to be dropped, so the buffer
        // holds 1024.
        for (int i = 0; i <= 1024; i++) {
            buffer.add(reading(i));
        }
        for (int i = 1; i <= 1024; i++) {
            assertEquals(i, buffer.get().fhr1);
        }
        assertTrue(buffer.isEmpty());
    }

    @Test
    public void realSoundPlaysUntilStopped() throws Exception {
        AtomicInteger played = new AtomicInteger();
        // Counts every byte the simulated AudioTrack is given.
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> played.addAndGet(bytes.length));
        BluetoothGatt gatt = connectBle();
        assertTrue(call("startRealSound", "{}").get(0).getBoolean("status"));
        send(gatt, FetalMonitor.packet(reading(140), sound(0)));
        send(gatt, FetalMonitor.packet(reading(140), sound(1)));
        // Only the first packet has been decoded so far, the second still waiting in the buffer:
        // 97 samples of 2 bytes each.
        assertEquals(97 * 2, played.get());
        assertTrue(call("stopRealSound", "{}").get(0).getBoolean("status"));
        send(gatt, FetalMonitor.packet(reading(140), sound(2)));
        // The third packet releases the second one, but the track is gone after stopRealSound, so
        // nothing more is played.
        assertEquals(97 * 2, played.get());
    }

    @Test
    public void tocoResetSendsTheCommandOverBleAndSpp() throws Exception {
        BluetoothGatt gatt = connectBle();
        call("tocoReset", "{tocoValue:2}");
        assertArrayEquals(TOCO_ZERO_2, shadowOf(gatt).getLatestWrittenBytes());
        // Disconnecting first lets the SPP monitor be connected next.
        call("disConnectBt", "{}");

        InputStream monitor = shadowOf(connectSpp()).getOutputStreamSink();
        call("tocoReset", "{tocoValue:2}");
        byte[] got = new byte[9];
        // Exactly nine bytes are waiting, so the command was written once and nothing else was
        // sent.
        assertEquals(9, monitor.available());
        monitor.read(got);
        assertArrayEquals(TOCO_ZERO_2, got);
    }

    @Test
    public void setFmMarksOnlyTheNextHeartEvent() throws Exception {
        List<JSONObject> heart = call("heartEventListener", "{}");
        BluetoothGatt gatt = connectBle();
        assertTrue(call("setFM", "{}").get(0).getBoolean("status"));
        for (int i = 0; i < 3; i++) {
            send(gatt, FetalMonitor.packet(reading(140), sound(i)));
        }
        // Three packets give two events. Only the first carries the mark, because onReceive clears
        // it once it has been used.
        assertEquals(1, heart.get(0).getJSONObject("heart").getInt("fmFlag"));
        assertEquals(0, heart.get(1).getJSONObject("heart").getInt("fmFlag"));
    }

    @Test
    public void disConnectBtFinishesRecordingClosesAndAllowsANewConnection() throws Exception {
        BluetoothSocket socket = connectSpp();
        String path = call("startMonitorFHRandSound", "{}").get(0).getString("audioFilePath");
        assertTrue(call("disConnectBt", "{}").get(0).getBoolean("status"));
        assertFalse(socket.isConnected());
        // A finished recording leaves only the MP3, and it decodes.
        assertFalse(new File(path.replace(".mp3", ".wav")).exists());
        AudioSystem.getAudioFileFormat(decode(path));
        // Disconnecting also empties the list of scanned peripherals.
        assertEquals(0, call("getPeripheral", "{}").get(0).getJSONArray("peripherals").length());

        List<JSONObject> heart = call("heartEventListener", "{}");
        BluetoothGatt gatt = connectBle();
        send(gatt, FetalMonitor.packet(reading(140), sound(0)));
        send(gatt, FetalMonitor.packet(reading(140), sound(1)));
        // After a disconnect a new BLE connection works as a first one does: two packets give one
        // event.
        assertEquals(1, heart.size());
        call("disConnectBt", "{}");
        assertTrue(shadowOf(gatt).isClosed());
    }
}
