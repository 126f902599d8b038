/*
 * Validates an 18-byte packet by checksum, then dispatches on the command byte at index 1 to
 * Device event methods. Flow buffers yield six signed flow samples, status codes map to start,
 * stop or restart, and code -47 builds a Results from big-endian 16-bit fields. Packets with a bad
 * checksum or an unknown code are dropped silently.
 */
package com.zalsaren.smartonesdk;

public class Parser {
    public static void parseData(Device device, byte[] data) {
        // checksum over the first 17 bytes
        int controllo = 0;
        for (int i = 0; i <= 16; i++) {
            controllo += (data[i] & 0xFF);
        }

        // The sum of bytes 0 to 16, modulo 256, is compared as a signed byte with byte 17; for
        // example, a sum of 300 must match 44. Arrays shorter than 18 bytes throw
        // ArrayIndexOutOfBoundsException.
        if ((byte) (controllo % 256) != data[17]) {
            return;
        }

        // The byte is signed, so 0xD1 reads as -47.
        int cod = data[1];

        Integer pefTime_ms, eVol_mL, expirationTime_ms, pef_cLs, fev1_cL;

        switch (cod) {
            case 9: // flow buffer
                // 0xFFFF in bytes 2 and 3 marks the end of the test instead of flow data.
                if (data[2] == (byte) 0xFF && data[3] == (byte) 0xFF) {
                    // Test completed
                    device.testStopped();
                    break;
                }

                // Reads the pairs 5-6, 7-8 and so on up to 15-16, six samples in all.
                for (Integer i = 5; i < 17; i += 2) {
                    int flow = 256 * (data[i] & 0xFF) + (data[i + 1] & 0xFF);
                    // Two's complement: bytes 0xFF 0xFE give 65534, which becomes -2.
                    if (flow >= 32768) {
                        flow -= 65536;
                    }

                    device.flowUpdated(flow);
                }
                break;

            case 5: // test started
                device.testStarted();
                break;

            case 27: // test stopped
                device.testStopped();
                break;

            case 28: // test restarted
                device.testRestarted();
                break;

            case -47: // results
                // Each field is an unsigned big-endian value from a byte pair; pefTime comes from
                // bytes 5-6, ahead of pef at 7-8.
                pef_cLs = 256 * (data[7] & 0xFF) + (data[8] & 0xFF);
                fev1_cL = 256 * (data[9] & 0xFF) + (data[10] & 0xFF);
                pefTime_ms = 256 * (data[5] & 0xFF) + (data[6] & 0xFF);
                eVol_mL = 256 * (data[11] & 0xFF) + (data[12] & 0xFF);
                expirationTime_ms = 256 * (data[13] & 0xFF) + (data[14] & 0xFF);

                device.resultsUpdated(new Results(pef_cLs, fev1_cL, pefTime_ms, eVol_mL, expirationTime_ms));

                break;
        }

    }
}
