/*
 * Parses fixed-layout identity-card records and builds framed reader command packets.
 * IdCardByte2String reads a marker character 248 bytes into a record. It either parses the record
 * itself or hands the same start offset to IdCardByte2StringWgr or IdCardByte2StringGat. All three
 * decode UTF-16LE text fields through byte2Ucs2, then copy a 1024-byte image block and an optional
 * 1024-byte fingerprint block. getCmdData picks a payload for a command number, and CmdData wraps
 * it with a header, a length and the XOR checksum from ChkSum.
 */
package com.telvetor;

import java.io.UnsupportedEncodingException;

public class InvsUtil {

    /**
     * Shared lookup read by IdCardByte2String, indexed by the clamped nation code: codes 1 to 56
     * use their own slot, and any other code outside 94-98 uses slot 0.
     */
    public static String[] Nation = {
    };

    /**
     * Indexed by nation code minus 94, so codes 94 through 98 use slots 0 through 4.
     */
    public static String[] Nation1 = {
    };

    /**
     * Converts pairs of hex digits into bytes, high digit first; e.g. "1aF0" gives {0x1A, 0xF0}.
     * The input needs an even length, since each step reads hchars[i + 1].
     */
    public static byte[] hexStringToByte(String hex) {
        int len = (hex.length() / 2);
        byte[] result = new byte[len];
        char[] hchars = hex.toCharArray();
        for (int i = 0,j = 0; i < hex.length(); i += 2,j++) {
            result[j] = HexToByte(hchars[i], hchars[i + 1]);
        }
        return result;
    }

    /**
     * Renders bytes from index s up to but excluding index l as lowercase two-digit hex; l is an
     * end index clamped to the array length, not a count. For {0x0A, (byte) 0xFF} with s = 0 and l
     * = 2 the result is "0aff". A null or empty array gives null, and s >= l gives an empty
     * string.
     */
    public static String bytesToHexString(byte[] puc, int s, int l) {

        StringBuilder sb = new StringBuilder("");
        if (puc == null || puc.length <= 0) {
            return null;
        }

        if (l > puc.length) l = puc.length;
        for (int i = s; i < l; i++) {
            // Masking removes sign extension, so the byte -1 becomes 255 and prints as ff rather
            // than ffffffff.
            int v = puc[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // toHexString drops leading zeros, so values below 16 get a padding 0.
            if (hv.length() < 2) {
                sb.append(0);
            }
            sb.append(hv);
        }

        return sb.toString();
    }

    /**
     * Returns false at the first byte of buf that differs from the local head pattern, and true
     * otherwise; buf must be at least as long as that pattern.
     */
    public static boolean checkHead(byte[] buf) {
        byte[] head = {};

        for (int i = 0; i < head.length; i++) {
            if (buf[i] != head[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decodes num bytes, not characters, from start as UTF-16LE and trims surrounding whitespace,
     * so a 30-byte field yields up to 15 characters. An unsupported charset yields an empty string
     * instead of an exception.
     */
    public static String byte2Ucs2(byte[] text, int start, int num) {
        try {
            return new String(text, start, num, "UTF-16LE").trim();
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Parses the layout typed "50" with wgr set, whose text starts with a 120-byte address and
     * whose pass fields are left empty.
     */
    public static InvsIdCard IdCardByte2StringWgr(byte[] IdCard, int offset, boolean getfinger) {
        InvsIdCard card = new InvsIdCard();

        card.type = "50";
        card.wgr = true;
        card.txzNo = "";
        card.txzCnt = "";

        card.address = byte2Ucs2(IdCard, offset, 120);
        offset += 120;

        card.sex = byte2Ucs2(IdCard, offset, 2);
        offset += 2;
        // The one-character sex code is parsed as a number: codes 0, 1, 2 and 9 replace the text
        // with a decoded label, other numbers keep the digit, and non-numeric text throws
        // NumberFormatException, which IdCardByte2String turns into null.
        switch (Integer.parseInt(card.sex)) {
            case 0:
                card.sex = byte2Ucs2(new byte[]{}, 0, 4);
                break;
            case 1:
                card.sex = byte2Ucs2(new byte[]{}, 0, 2);
                break;
            case 2:
                card.sex = byte2Ucs2(new byte[]{}, 0, 2);
                break;
            case 9:
                card.sex = byte2Ucs2(new byte[]{}, 0, 4);
                break;
            default:
                break;
        }

        card.idNo = byte2Ucs2(IdCard, offset, 30);
        offset += 30;

        card.nation = byte2Ucs2(IdCard, offset, 6);
        offset += 6;

        card.name = byte2Ucs2(IdCard, offset, 30);
        offset += 30;

        card.start = byte2Ucs2(IdCard, offset, 16);
        offset += 16;

        card.end = byte2Ucs2(IdCard, offset, 16);
        offset += 16;

        card.birth = byte2Ucs2(IdCard, offset, 16);
        offset += 16;

        card.police = byte2Ucs2(IdCard, offset, 12);
        offset += 12;

        // photo data starts 256 bytes after the text block
        offset += 8;

        // The text fields above span 120+2+30+6+30+16+16+16+12 = 248 bytes, hence the 8-byte skip.
        // card.wlt must already hold at least 1024 bytes to receive the copy.
        System.arraycopy(IdCard, offset, card.wlt, 0, 1024);
        offset += 1024;

        card.finger = null;
        if (getfinger) {
            // The fingerprint length is read big-endian from absolute bytes 14 and 15 of the
            // buffer, regardless of offset; e.g. 0x04, 0x00 gives 1024. Only exactly 1024 is
            // accepted, otherwise finger stays null, and the block is taken right after the image.
            int l = (((IdCard[14] & 0xff) << 8) + (IdCard[15] & 0xff));
            if (l == 1024) {
                card.finger = new byte[l];
                System.arraycopy(IdCard, offset, card.finger, 0, l);
            }
        }

        return card;
    }

    /**
     * Parses the layout typed "54" or "55": name first, no nation text because its 4 bytes are
     * skipped, and a trailing 18-byte pass number and 4-byte count.
     */
    public static InvsIdCard IdCardByte2StringGat(byte[] IdCard, int offset, boolean getfinger) {
        InvsIdCard card = new InvsIdCard();

        card.name = byte2Ucs2(IdCard, offset, 30);
        offset += 30;

        card.sex = byte2Ucs2(IdCard, offset, 2);
        offset += 2;
        switch (Integer.parseInt(card.sex)) {
            case 0:
                card.sex = byte2Ucs2(new byte[]{}, 0, 4);
                break;
            case 1:
                card.sex = byte2Ucs2(new byte[]{}, 0, 2);
                break;
            case 2:
                card.sex = byte2Ucs2(new byte[]{}, 0, 2);
                break;
            case 9:
                card.sex = byte2Ucs2(new byte[]{}, 0, 4);
                break;
            default:
                break;
        }

        card.nation = "";
        offset += 4;

        card.birth = byte2Ucs2(IdCard, offset, 16);
        offset += 16;

        card.address = byte2Ucs2(IdCard, offset, 70);
        offset += 70;

        card.idNo = byte2Ucs2(IdCard, offset, 36);
        offset += 36;

        card.police = byte2Ucs2(IdCard, offset, 30);
        offset += 30;

        card.start = byte2Ucs2(IdCard, offset, 16);
        offset += 16;

        card.end = byte2Ucs2(IdCard, offset, 16);
        offset += 16;

        card.txzNo = byte2Ucs2(IdCard, offset, 18);
        offset += 18;

        card.txzCnt = byte2Ucs2(IdCard, offset, 4);
        offset += 4;

        card.type = "54";
        byte[] nos ="0".getBytes();
        byte[] noe ="9".getBytes();
        // The type becomes "55" when the pass number starts with a byte between '0' and '9', else
        // it stays "54"; the pass number must be non-empty for ctext[0] to exist.
        byte[] ctext = card.txzNo.toLowerCase().getBytes();
        if(ctext[0] >= nos[0] && ctext[0] <= noe[0]) card.type = "55";

        // photo data starts 256 bytes after the text block
        offset += 14;

        // Text fields here total 30+2+4+16+70+36+30+16+16+18+4 = 242 bytes, so 14 bytes are
        // skipped to reach 256.
        System.arraycopy(IdCard, offset, card.wlt, 0, 1024);
        offset += 1024;

        card.finger = null;
        if (getfinger) {
            // Same fingerprint rule as the other layouts: the length comes from absolute bytes
            // 14-15 and is accepted only when it equals 1024.
            int l = (((IdCard[14] & 0xff) << 8) + (IdCard[15] & 0xff));
            if (l == 1024) {
                card.finger = new byte[l];
                System.arraycopy(IdCard, offset, card.finger, 0, l);
            }
        }

        return card;
    }

    /**
     * Entry parser that returns a card for any of the three layouts, or null when any step throws,
     * including failures inside the two delegated parsers.
     */
    public static InvsIdCard IdCardByte2String(byte[] IdCard, int offset, boolean getfinger) {
        String ret = "";
        offset += 248;
        try {
            // The two bytes 248 past the record start decode to one UTF-16LE character that
            // selects the layout; both delegates receive the original start, offset - 248.
            ret = byte2Ucs2(IdCard, offset, 2);
            if(ret.equalsIgnoreCase("")) return IdCardByte2StringWgr(IdCard, offset - 248, getfinger);
            if(ret.equalsIgnoreCase("")) return IdCardByte2StringGat(IdCard, offset - 248, getfinger);

            InvsIdCard card = new InvsIdCard();
            // Falls through to the main layout after restoring offset to the record start.
            offset -= 248;

            card.txzNo = "";
            card.txzCnt = "";

            card.type = "1";

            card.name = byte2Ucs2(IdCard, offset, 30);
            offset += 30;

            card.sex = byte2Ucs2(IdCard, offset, 2);
            offset += 2;
            switch (Integer.parseInt(card.sex)) {
                case 0:
                    card.sex = byte2Ucs2(new byte[]{}, 0, 4);
                    break;
                case 1:
                    card.sex = byte2Ucs2(new byte[]{}, 0, 2);
                    break;
                case 2:
                    card.sex = byte2Ucs2(new byte[]{}, 0, 2);
                    break;
                case 9:
                    card.sex = byte2Ucs2(new byte[]{}, 0, 4);
                    break;
                default:
                    break;
            }

            card.nation = byte2Ucs2(IdCard, offset, 4);
            // Non-numeric nation text throws here, and the whole parse returns null.
            int ncode = Integer.parseInt(card.nation);

            switch (ncode) {
                case 94:
                case 95:
                case 96:
                case 97:
                case 98:
                    card.nation = Nation1[ncode - 94];
                    break;
                default:
                    // Codes outside 1..56 collapse to 0, so 60 and 0 both read Nation[0] while 3
                    // reads Nation[3].
                    ncode = ncode < 1 ? 0 : ncode > 56 ? 0 : ncode;
                    card.nation = Nation[ncode];
                    break;
            }
            offset += 4;

            card.birth = byte2Ucs2(IdCard, offset, 16);
            offset += 16;

            card.address = byte2Ucs2(IdCard, offset, 70);
            offset += 70;

            card.idNo = byte2Ucs2(IdCard, offset, 36);
            offset += 36;

            card.police = byte2Ucs2(IdCard, offset, 30);
            offset += 30;

            card.start = byte2Ucs2(IdCard, offset, 16);
            offset += 16;

            card.end = byte2Ucs2(IdCard, offset, 16);
            offset += 16;

            // photo data starts 256 bytes after the text block
            offset += 36;

            // Main-layout text fields take 30+2+4+16+70+36+30+16+16 = 220 bytes, so 36 bytes are
            // skipped to reach the image at 256.
            System.arraycopy(IdCard, offset, card.wlt, 0, 1024);
            offset += 1024;

            card.finger = null;
            if (getfinger) {
                int l = (((IdCard[14] & 0xff) << 8) + (IdCard[15] & 0xff));
                if (l == 1024) {
                    card.finger = new byte[l];
                    System.arraycopy(IdCard, offset, card.finger, 0, l);
                }
            }

            return card;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * XORs len bytes of buf starting at offset; len 0 returns 0, the same as an empty XOR.
     */
    public static byte ChkSum(byte[] buf, int offset, int len) {
        if (len == 0) return 0;
        byte bcc = 0;
        int pos = offset;
        for (int i = 0; i < len; i++, pos++) {
            bcc ^= buf[pos];
        }
        return bcc;
    }

    /**
     * Frames an n-byte payload into n + 8 bytes: three 0xAA bytes, 0x96 0x69, a big-endian length
     * n + 1 that counts the trailing checksum, the payload, then the checksum. For the payload
     * {0xA0, 0x03} the length bytes are 00 03 and the frame is 10 bytes long.
     */
    public static byte[] CmdData(byte[] buf) {
        byte result[] = new byte[buf.length + 8];

        result[0] = (byte) 0xAA;
        result[1] = (byte) 0xAA;
        result[2] = (byte) 0xAA;
        result[3] = (byte) 0x96;
        result[4] = (byte) 0x69;
        result[5] = (byte) (((buf.length + 1) >> 8) & 0xff);
        result[6] = (byte) ((buf.length + 1) & 0xff);

        System.arraycopy(buf, 0, result, 7, buf.length);

        // The checksum XORs n + 2 bytes from index 5, covering the length field and the payload;
        // for {0xA0, 0x03} that is 0x00 ^ 0x03 ^ 0xA0 ^ 0x03 = 0xA0.
        result[buf.length + 7] = ChkSum(result, 5, buf.length + 2);

        return result;
    }

    /**
     * Maps a command number to its payload and frames it with CmdData; unknown numbers return
     * null. data is read only by commands 20, 24, 30 and 42, which append it after their prefix
     * bytes, so it must be non-null for those and may be null for the rest.
     */
    public static byte[] getCmdData(int cmd, byte[] data) {
        byte[] dat = null;

        switch (cmd) {
            case 4:
                // An empty payload produces an 8-byte frame whose length field is 1 and whose
                // checksum is 0x00 ^ 0x01 = 0x01.
                return CmdData(new byte[]{});
            case 5:
                return CmdData(new byte[]{});
            case 6: {
                dat = new byte[2];
                dat[0] = (byte) 0xA0;
                dat[1] = 0x03;
                return CmdData(dat);
            }
            case 7: {
                dat = new byte[2];
                dat[0] = (byte) 0xA0;
                dat[1] = 0x03;
                return CmdData(dat);
            }
            // The second payload byte stays zero here, and likewise in commands 9, 40, 41, 43 and
            // 44.
            case 8: {
                dat = new byte[2];
                dat[0] = (byte) 'P';
                return CmdData(dat);
            }
            case 9: {
                dat = new byte[2];
                dat[0] = (byte) 'A';
                return CmdData(dat);
            }
            case 11:
                return CmdData(new byte[]{});
            case 12:
                return CmdData(new byte[]{});
            case 13:
                return CmdData(new byte[]{});
            case 14: {
                dat = new byte[2];
                dat[0] = (byte) 0xB1;
                dat[1] = 0x01;
                return CmdData(dat);
            }
            case 15:
                return CmdData(new byte[]{});
            case 16: {
                dat = new byte[2];
                dat[0] = (byte) 0x81;
                dat[1] = 0x01;
                return CmdData(dat);
            }
            case 17:
                return CmdData(new byte[]{});
            case 18:
                return CmdData(new byte[]{});
            case 19:
                return CmdData(new byte[]{});

            case 20: {
                // Command 20 uses a one-byte prefix, so its payload is data.length + 1 bytes
                // rather than data.length + 2.
                dat = new byte[data.length + 1];
                dat[0] = 0x42;
                System.arraycopy(data, 0, dat, 1, data.length);
                return CmdData(dat);
            }

            case 21: {
                dat = new byte[1];
                dat[0] = 0x43;
                return CmdData(dat);
            }

            case 22: {
                dat = new byte[2];
                dat[0] = (byte) 0xB0;
                dat[1] = 0x01;
                return CmdData(dat);
            }

            case 23: {
                dat = new byte[2];
                dat[0] = (byte) 0x80;
                dat[1] = 0x01;
                return CmdData(dat);
            }

            case 24: {
                dat = new byte[data.length + 2];
                dat[0] = (byte) 0x80;
                dat[1] = 0x02;
                System.arraycopy(data, 0, dat, 2, data.length);
                return CmdData(dat);
            }

            case 25: {
                dat = new byte[2];
                dat[0] = (byte) 0x80;
                dat[1] = 0x03;
                return CmdData(dat);
            }

            case 30: {
                dat = new byte[data.length + 2];
                dat[0] = 0x70;
                dat[1] = 0x03;
                System.arraycopy(data, 0, dat, 2, data.length);
                return CmdData(dat);
            }

            case 31: {
                dat = new byte[2];
                dat[0] = (byte) 0x80;
                dat[1] = 0x05;
                return CmdData(dat);
            }

            case 32: {
                dat = new byte[2];
                dat[0] = (byte) 0x80;
                dat[1] = 0x07;
                return CmdData(dat);
            }

            case 33: {
                dat = new byte[2];
                dat[0] = (byte) 0xA0;
                dat[1] = 0x05;
                return CmdData(dat);
            }

            case 40: {
                dat = new byte[2];
                dat[0] = (byte) 0xB7;
                return CmdData(dat);
            }

            case 41: {
                dat = new byte[2];
                dat[0] = (byte) 0xB8;
                return CmdData(dat);
            }

            case 42: {
                dat = new byte[data.length + 2];
                dat[0] = (byte) 0xB9;
                dat[1] = 0x00;
                System.arraycopy(data, 0, dat, 2, data.length);
                return CmdData(dat);
            }

            case 43: {
                dat = new byte[2];
                dat[0] = (byte) 0xBA;
                return CmdData(dat);
            }

            case 44: {
                dat = new byte[2];
                dat[0] = (byte) 0xBB;
                return CmdData(dat);
            }

            default:
                break;
        }

        return null;
    }

    /**
     * Combines two hex digit characters into one byte, the first as the high nibble; any other
     * character counts as 0. E.g. 'F' and '0' give 15 * 16 + 0 = 240, stored as the byte -16.
     */
    private static byte HexToByte(char chs, char chl) {
        byte r = 0;
        for (int i = 0; i < 2; i++) {
            byte b = 0;
            char ch;
            if (i == 0) {
                ch = chs;
            } else {
                ch = chl;
            }
            switch (ch) {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    b = (byte) (((byte) ch) - '0');
                    break;
                case 'A':
                case 'B':
                case 'C':
                case 'D':
                case 'E':
                case 'F':
                    b = (byte) (((byte) ch) + 10 - 'A');
                    break;
                case 'a':
                case 'b':
                case 'c':
                case 'd':
                case 'e':
                case 'f':
                    b = (byte) (((byte) ch) + 10 - 'a');
                    break;
                default:
                    b = 0;
            }
            if (i == 0) {
                // r is a byte, so sums above 127 wrap, which keeps the bit pattern: 0xF0 ends as
                // -16.
                r += b * 16;
            } else {
                r += b;
            }
        }

        return (r);
    }
}
