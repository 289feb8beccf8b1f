// Stand-in for the ID-card reader (a device). It answers the reader's frame protocol (AA AA AA 96 69,
// two length bytes, payload, XOR checksum; an answer has its status at index 9, 0x90 for success, and
// its data from index 10) from the state a run gives it, and drops the link on the disconnect frame,
// when the app closes its end, or on drop().
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CardReader implements Runnable {
    /** readers in range of the phone, by Bluetooth address */
    public static final Map<String, CardReader> IN_RANGE = new ConcurrentHashMap<>();

    public static final int OK = 0x90, BAD_SUM = 0x10, REFUSED = 0x21, NO_CARD = 0x80;
    private static final byte[] HEAD = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};

    /** the card on the reader: its 256-byte text block (null: no card), photo and fingerprint (or null) */
    public byte[] text;
    public byte[] photo = new byte[1024];
    public byte[] finger;
    /** what the fingerprint module collects (null: no finger on it) */
    public byte[] fingerOnSensor;
    public byte[] key;
    public int standby = 6;
    public int battery = 80;
    public String version = "BT-READER 2.1";
    public String pin = "1234";
    public String cardSn = "8A12C0FF";

    private boolean fingerOpen;
    private byte[] collected;
    private byte[] downloaded;
    private InputStream in;
    private OutputStream out;
    private Thread thread;

    /**
     * A reader with a foreigner's permanent residence card on it (blank type marker, sex code 3):
     * the one kind of record the reader library decodes whole.
     */
    public static CardReader sample() {
        CardReader reader = new CardReader();
        reader.text = text(120, "ZHANG WEI", 2, "3", 30, "CHN110000900101", 6, "CHN", 30, "张伟",
                16, "20200101", 16, "20300101", 16, "19900101", 12, "001100");
        Arrays.fill(reader.photo, (byte) 0x57);
        return reader;
    }

    /** A resident's ID card text block (sex code 1): the standard record, which does not decode here. */
    public static byte[] standardText() {
        return text(30, "张伟", 2, "1", 4, "01", 16, "19900101", 70, "北京市",
                36, "110101199001011234", 30, "北京市公安局", 16, "20200101", 16, "20300101");
    }

    /** A text block: each field's byte width, then its value, UTF-16LE, padded with spaces. */
    public static byte[] text(Object... widthsAndValues) {
        byte[] block = new byte[256];
        for (int i = 0; i < block.length; i += 2) {
            block[i] = ' ';
        }
        int at = 0;
        for (int i = 0; i < widthsAndValues.length; i += 2) {
            byte[] value = ((String) widthsAndValues[i + 1]).getBytes(StandardCharsets.UTF_16LE);
            System.arraycopy(value, 0, block, at, value.length);
            at += (Integer) widthsAndValues[i];
        }
        return block;
    }

    void attach(InputStream fromApp, OutputStream toApp) {
        in = fromApp;
        out = toApp;
        thread = new Thread(this, "card reader");
        thread.setDaemon(true);
        thread.start();
    }

    /** The link is lost (reader off or out of range): the thread ends without closing its end. */
    public void drop() {
        thread.interrupt();
    }

    @Override
    public void run() {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            for (int n; (n = in.read(buf)) > 0; ) {
                pending.write(buf, 0, n);
                byte[] data = pending.toByteArray();
                int at = 0;
                while (true) {
                    while (data.length - at >= HEAD.length && !Arrays.equals(HEAD, Arrays.copyOfRange(data, at, at + HEAD.length))) {
                        at++;
                    }
                    if (data.length - at < 7 || data.length - at < 7 + ((data[at + 5] & 0xFF) << 8 | data[at + 6] & 0xFF)) {
                        break;
                    }
                    int end = at + 7 + ((data[at + 5] & 0xFF) << 8 | data[at + 6] & 0xFF);
                    if (!answer(Arrays.copyOfRange(data, at, end))) {
                        out.close();
                        return;
                    }
                    at = end;
                }
                pending.reset();
                pending.write(data, at, data.length - at);
            }
            out.close();
        } catch (IOException e) {
            // dropped: nothing is closed, so the app's reads fail as they do on a lost link
        }
    }

    /** @return false on the disconnect frame */
    private boolean answer(byte[] frame) throws IOException {
        byte sum = 0;
        for (int i = 5; i < frame.length; i++) {
            sum ^= frame[i];
        }
        byte[] p = Arrays.copyOfRange(frame, 7, frame.length - 1);
        if (sum != 0) {
            return reply(BAD_SUM);
        }
        if (p.length == 0) {
            return reply(REFUSED);
        }
        int arg = p.length > 1 ? p[1] & 0xFF : -1;
        switch (p[0] & 0xFF) {
            case 0x42:
                key = Arrays.copyOfRange(p, 1, p.length);
                return reply(OK);
            case 0x43:
                return key == null ? reply(REFUSED) : reply(OK, key);
            case 'P':
                return reply(OK, (byte) battery);
            case 0xB1:
                return reply(OK, version.getBytes("GBK"));
            case 0xA0: // read the card: 3 text and photo, 5 with the fingerprint
                if (text == null) {
                    return reply(NO_CARD);
                }
                ByteArrayOutputStream record = new ByteArrayOutputStream();
                record.write(new byte[]{1, 0, 4, 0});
                if (arg == 5) {
                    record.write(new byte[]{(byte) (finger == null ? 0 : 4), 0});
                }
                record.write(text);
                record.write(photo);
                if (arg == 5 && finger != null) {
                    record.write(finger);
                }
                return reply(OK, record.toByteArray());
            case 0x80:
                if (arg == 1) {
                    return reply(OK);
                } else if (arg == 2 && p.length == 3) {
                    standby = p[2] & 0xFF;
                    return reply(OK);
                } else if (arg == 3) {
                    return reply(OK, (byte) standby);
                } else if (arg == 5) {
                    return reply(OK, pin.getBytes(StandardCharsets.US_ASCII));
                } else if (arg == 7) {
                    return reply(OK, cardSn.getBytes(StandardCharsets.US_ASCII));
                }
                break;
            case 0x70:
                if (arg == 3) {
                    return false;
                }
                break;
            case 0xB7:
                fingerOpen = true;
                return reply(OK);
            case 0xBB:
                fingerOpen = false;
                return reply(OK);
            case 0xB8:
                collected = fingerOpen ? fingerOnSensor : null;
                return reply(collected != null ? OK : REFUSED);
            case 0xB9:
                downloaded = Arrays.copyOfRange(p, 2, p.length);
                return reply(fingerOpen ? OK : REFUSED);
            case 0xBA:
                return reply(fingerOpen && collected != null && Arrays.equals(collected, downloaded) ? OK : REFUSED);
        }
        return reply(REFUSED);
    }

    private boolean reply(int status, byte... data) throws IOException {
        int len = data.length + 4;
        byte[] frame = new byte[7 + len];
        System.arraycopy(HEAD, 0, frame, 0, HEAD.length);
        frame[5] = (byte) (len >> 8);
        frame[6] = (byte) len;
        frame[9] = (byte) status;
        System.arraycopy(data, 0, frame, 10, data.length);
        for (int i = 5; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        out.write(frame);
        out.flush();
        return true;
    }
}
