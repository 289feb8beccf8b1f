/*
 * Checks the frame format of InvsUtil and Blt2 without any Bluetooth: the bytes and checksum of a
 * built command, and how checkData treats an answer that is partial, complete or corrupted.
 */
package com.telvetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FrameTest {

    @Test
    public void commandFrameCarriesLengthPayloadAndChecksum() {
        byte[] frame = InvsUtil.getCmdData(24, new byte[]{30});
        // Expected layout: the five header bytes, a two-byte length of 4 (the two bytes InvsUtil
        // gives command 24, one payload byte, one checksum), then the XOR of length, command and
        // payload.
        assertArrayEquals(new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x04,
                (byte) 0x80, 0x02, 30, (byte) (0x04 ^ 0x80 ^ 0x02 ^ 30)}, frame);
        // XOR over everything from the length onward, checksum included, cancels to 0 on a valid
        // frame.
        assertEquals(0, InvsUtil.ChkSum(frame, 5, frame.length - 5));
    }

    @Test
    public void answerIsCompleteOnlyWithItsChecksum() {
        Blt2 blt = new Blt2();
        byte[] answer = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x05, 0, 0, (byte) 0x90, 80,
                (byte) (0x05 ^ 0x90 ^ 80)};
        System.arraycopy(answer, 0, blt.mData, 0, answer.length);
        // The length of 5 at index 6 makes the frame 12 bytes long: with mPos at 11 it is still
        // incomplete, at 12 it is complete, and changing byte 10 breaks the checksum.
        blt.mPos = answer.length - 1;
        assertEquals(BltBase.Suc_RecvContinue, blt.checkData());
        blt.mPos = answer.length;
        assertEquals(BltBase.Suc_RecvOk, blt.checkData());
        blt.mData[10] = 81;
        assertEquals(BltBase.Err_CheckCrc, blt.checkData());
    }
}
