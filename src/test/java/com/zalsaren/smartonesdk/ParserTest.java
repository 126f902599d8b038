/*
 * Builds spirometer notification frames byte by byte, feeds them to Parser.parseData and checks
 * the DeviceCallback events that result. frame lays out the 18-byte format with its checksum, and
 * flows and results fill its payload for flow and results frames. device wires a callback that
 * writes each event as a line in events. Frames are parsed in order on one Device, and the start
 * and restart test shows that earlier frames change how later ones are read.
 */
package com.zalsaren.smartonesdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The spirometer's notification frames as Parser reads them into Device's callbacks. */
public class ParserTest {

    /** An 18-byte frame: command code in byte 1, bytes from 2 on, checksum of bytes 0..16 in byte 17. */
    public static byte[] frame(int code, int... bytes) {
        // Byte 0 stays zero. Payload bytes go to positions 2 through 16, so at most 15 may be
        // given: a 16th would be overwritten by the checksum, and a 17th would overflow the array.
        byte[] frame = new byte[18];
        frame[1] = (byte) code;
        for (int i = 0; i < bytes.length; i++) {
            frame[2 + i] = (byte) bytes[i];
        }
        // The checksum is the low 8 bits of the unsigned sum of bytes 0 through 16. frame(5) sums
        // to 5 and so ends in 5, while frame(9, 0xFF, 0xFF) sums to 9 + 255 + 255 = 519 and stores
        // 519 & 0xFF = 7.
        int sum = 0;
        for (int i = 0; i <= 16; i++) {
            sum += frame[i] & 0xFF;
        }
        frame[17] = (byte) sum;
        return frame;
    }

    /** Six flow samples (cL/s) in bytes 5..16. */
    public static byte[] flows(int... samples) {
        // Payload index 3 is frame byte 5, so the six samples fill bytes 5 through 16, high byte
        // first. 950 = 0x03B6 becomes 0x03 then 0xB6, and the (byte) cast in frame keeps only the
        // low 8 bits of each value. At least six samples are needed.
        int[] bytes = new int[15];
        for (int i = 0; i < 6; i++) {
            bytes[3 + 2 * i] = samples[i] >> 8;
            bytes[4 + 2 * i] = samples[i];
        }
        return frame(9, bytes);
    }

    /** A results frame: time to PEF (ms), PEF (cL/s), FEV1 (cL), back-extrapolated volume (mL), expiration time (ms). */
    public static byte[] results(int pefTimeMs, int pefCls, int fev1cL, int eVolmL, int expirationMs) {
        // The payload starts at frame byte 2, so after three zero bytes each value takes two
        // bytes, high byte first. PEF time goes in bytes 5 and 6, PEF in 7 and 8, FEV1 in 9 and
        // 10, back-extrapolated volume in 11 and 12, and expiration time in 13 and 14; bytes 15
        // and 16 stay zero.
        return frame(0xD1, 0, 0, 0, pefTimeMs >> 8, pefTimeMs, pefCls >> 8, pefCls, fev1cL >> 8, fev1cL,
                eVolmL >> 8, eVolmL, expirationMs >> 8, expirationMs);
    }

    private final List<String> events = new ArrayList<>();

    private Device device(String softwareVersion) {
        // The software version is the third argument and decides how a code 28 frame is read, as
        // the second test shows.
        Device device = new Device(new DeviceInfo("C0:FF:EE:00:00:01", "Smartone", "4", "1234", "SO-004-1234"), 10, softwareVersion, "1.0");
        device.setDeviceCallback(new DeviceCallback() {
            public void flowUpdated(Device d, float flow, int msCounter, boolean testPhase2) { events.add("flow " + flow + (testPhase2 ? " first" : "")); }
            public void resultsUpdated(Results r) { events.add("results pef " + r.getPef_cLs() + " fev1 " + r.getFev1_cL() + " time " + r.getPefTime_sec() + " evol " + r.geteVol_mL()); }
            public void testRestarted(Device d) { events.add("restarted"); }
            public void testStarted(Device d) { events.add("started"); }
            public void testStopped(Device d) { events.add("stopped"); }
            public void softwareUpdateProgress(float progress, Device.UpdateStatus status, String errorMessage) { }
        });
        return device;
    }

    @Test
    public void readsFlowsResultsAndEndOfTestAndDropsBadChecksums() {
        Device device = device("3.7");
        byte[] corrupt = flows(100, 200, 300, 400, 500, 600);
        // Raising the checksum by one makes this frame fail its check, and the expected events
        // begin with the next frame, so nothing from it is reported.
        corrupt[17]++;
        Parser.parseData(device, corrupt);
        // Samples are read as signed 16-bit values: 0x7FFF gives 32767, 0xFFFE gives -2 and 0x8000
        // gives -32768. Only the first sample's callback has testPhase2 set, which appears as "
        // first".
        Parser.parseData(device, flows(0, 950, 0x7FFF, 0xFFFE, 0x8000, 12));
        // 80 ms to PEF is reported as 0.08 seconds; PEF, FEV1 and the volume come back as given.
        Parser.parseData(device, results(80, 950, 410, 90, 2500));
        // A flow-code frame whose first two payload bytes are 0xFF produces only testStopped and
        // no flow samples.
        Parser.parseData(device, frame(9, 0xFF, 0xFF, 0, 1, 2));

        assertEquals(List.of("flow 0.0 first", "flow 950.0", "flow 32767.0", "flow -2.0", "flow -32768.0", "flow 12.0",
                "results pef 950 fev1 410 time 0.08 evol 90", "stopped"), events);
    }

    @Test
    public void startsOnceThenRestartsAndHonoursRestartCodeOnlyBeforeFirmware36() {
        Device current = device("3.7");
        // On firmware 3.7 the four frames produce exactly started, restarted and stopped, in that
        // order; the second code 5 doesn't produce a second started.
        Parser.parseData(current, frame(5));
        Parser.parseData(current, frame(28));
        Parser.parseData(current, frame(5));
        Parser.parseData(current, frame(27));
        assertEquals(List.of("started", "restarted", "stopped"), events);

        events.clear();
        // On firmware 3.5, a lone code 28 on a new device reports restarted.
        Parser.parseData(device("3.5"), frame(28));
        assertEquals(List.of("restarted"), events);
    }
}
