/*
 * Stand-in for the fetal heart monitor, a device that isn't here: it builds the packets the monitor
 * sends, in the layout that com.taltavel.lmtpdecorder.FhrDecoder reads, from the values given.
 */
package monitor;

import com.taltavel.lmtpdecorder.data.FhrData;

public class FetalMonitor {

    /**
     * A 107-byte packet (type 0x08) with 97 8-bit sound samples, or a 10-byte one (type 0x01)
     * when sound is null.
     */
    public static byte[] packet(FhrData values, byte[] sound) {
        byte[] packet = new byte[sound == null ? 10 : 107];
        packet[0] = 0x55;
        packet[1] = (byte) 0xAA;
        packet[2] = (byte) (sound == null ? 0x01 : 0x08);
        packet[3] = (byte) values.fhr1;
        packet[4] = (byte) values.fhr2;
        packet[5] = (byte) values.toco;
        packet[6] = (byte) values.afm;
        packet[7] = (byte) (values.devicePower | values.fhrSignal << 4);
        packet[8] = (byte) ((values.isHaveFhr1 ? 1 : 0) | (values.isHaveFhr2 ? 2 : 0)
                | (values.isHaveToco ? 4 : 0) | (values.isHaveAfm ? 8 : 0)
                | values.afmFlag << 4 | values.fmFlag << 5 | values.tocoFlag << 6);
        if (sound != null) {
            System.arraycopy(sound, 0, packet, 9, 97);
        }
        int sum = 0;
        for (int i = 3; i < packet.length - 1; i++) {
            sum += packet[i];
        }
        packet[packet.length - 1] = (byte) sum;
        return packet;
    }
}
