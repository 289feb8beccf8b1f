/*
 * Drives BtReaderClient against a CardReader kept in CardReader.IN_RANGE under MAC, with
 * ReaderDevice and RealSleepClock as Robolectric shadows. setUp clears IN_RANGE, installs a sample
 * reader with a 1024-byte fingerprint of 9s, and records each onBtState value in states; tearDown
 * disconnects so no link outlives a test. The tests cover connecting and a lost link, card reads
 * in their plain, fingerprint, certificate and refused forms, the fingerprint module sequence, and
 * settings and info queries, which end with a bare Blt2.
 */
package com.telvetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.CardReader;
import stubs.CordovaHost;
import stubs.RealSleepClock;
import stubs.ReaderDevice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReaderDevice.class, RealSleepClock.class})
public class BtReaderClientTest {
    private static final String MAC = "20:19:04:11:00:42";
    private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    private final List<Boolean> states = new ArrayList<>();
    private CardReader reader;
    private BtReaderClient client;

    @Before
    public void setUp() {
        // IN_RANGE is static, so clearing it keeps readers from earlier tests out of range.
        CardReader.IN_RANGE.clear();
        reader = CardReader.sample();
        reader.finger = new byte[1024];
        Arrays.fill(reader.finger, (byte) 9);
        CardReader.IN_RANGE.put(MAC, reader);
        client = new BtReaderClient(RuntimeEnvironment.getApplication());
        // IClientCallBack has one method, so states::add serves as the callback.
        client.setCallBack(states::add);
    }

    @After
    public void tearDown() {
        client.disconnectBt();
    }

    @Test
    public void connectsAndReportsALostLink() throws Exception {
        // The dash-separated address is refused just like an address with no reader in range.
        assertFalse(client.connectBt("20-19-04-11-00-42"));
        assertFalse(client.connectBt("20:19:04:11:00:99"));
        assertTrue(client.connectBt(MAC));
        // 80 is the battery level the sample reader reports; after a disconnect readBat gives -1.
        assertEquals(80, client.readBat());

        reader.drop();
        // The false arrives asynchronously, so the test waits through CordovaHost.runUntil instead
        // of checking at once.
        CordovaHost.runUntil(() -> !states.isEmpty());
        assertEquals(Arrays.asList(false), states);

        assertTrue(client.connectBt(MAC));
        assertTrue(client.disconnectBt());
        assertEquals(-1, client.readBat());
        // A disconnect the client asks for reports no false of its own; states still holds only
        // the one from the drop.
        assertEquals(Arrays.asList(false), states);
    }

    @Test
    public void readsTheCard() {
        assertTrue(client.connectBt(MAC));
        InvsIdCard card = client.readCard();
        assertEquals("张伟", card.name);
        assertEquals("CHN110000900101", card.idNo);
        assertEquals("CHN", card.nation);
        assertEquals("001100", card.police);
        assertArrayEquals(reader.photo, card.wlt);
        // readCard leaves finger null; only readFingerCard fills it.
        assertNull(card.finger);
        // readPhoto returns the photo as DEFAULT (line-wrapped) Base64.
        assertEquals(Base64.encodeToString(reader.photo, Base64.DEFAULT), client.readPhoto());
        // 144 is 0x90.
        assertEquals(144, client.readCardCmd());
        // readCardCmd leaves the decoded card in the client's mInvsIdCard field.
        assertEquals("ZHANG WEI", client.mInvsIdCard.address);

        card = client.readFingerCard();
        assertArrayEquals(reader.finger, card.finger);
        assertArrayEquals(reader.photo, card.wlt);

        // the card id and SAM id commands go out as the empty frame, which the reader refuses
        assertNull(client.readCard1());
        assertNull(client.readDesCard());

        // a standard record, which does not decode here, is a failed read
        reader.text = CardReader.standardText();
        assertNull(client.readCard());
        assertNull(client.readFingerCard());
        // A reader with no text record also gives null from both reads.
        reader.text = null;
        assertNull(client.readCard());
        assertNull(client.readFingerCard());
    }

    @Test
    public void readCertEncryptsTheCertificateWithTheReadersKey() throws Exception {
        assertTrue(client.connectBt(MAC));
        Map cert = client.readCert();
        // With no key set, readCert reports -1 and no content.
        assertEquals(-1, cert.get("resultFlag"));
        assertNull(cert.get("resultContent"));

        assertTrue(client.setKey(KEY));
        cert = client.readCert();
        assertEquals(0, cert.get("resultFlag"));
        assertEquals(MAC, cert.get("mac"));
        // This rebuilds InvsDes3's 24-byte key: copyOf pads the 16 key bytes with zeros, then
        // bytes 16..23 are overwritten with key bytes 0..7, giving K1K2K1.
        byte[] k1k2k1 = Arrays.copyOf(KEY, 24);
        System.arraycopy(KEY, 0, k1k2k1, 16, 8);
        Cipher des3 = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        // The zero IV matches InvsDes3 when it is given a null iv.
        des3.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k1k2k1, "DESede"), new IvParameterSpec(new byte[8]));
        String xml = new String(des3.doFinal(Base64.decode((String) cert.get("resultContent"), Base64.DEFAULT)),
                StandardCharsets.UTF_8);
        assertTrue(xml, xml.startsWith("<certificate>\r\n<certType>50</certType>\r\n<partyName>ZHANG WEI</partyName>"));
        assertTrue(xml, xml.contains("<certAddress>张伟</certAddress>\r\n<certNumber>CHN110000900101</certNumber>"
                + "\r\n<certOrg>1100</certOrg>\r\n<effDate>20200101</effDate>\r\n<expDate>20300101</expDate>"));
        // The photo is embedded as DEFAULT Base64, the same form readPhoto returns.
        assertTrue(xml, xml.contains("<identityPic>" + Base64.encodeToString(reader.photo, Base64.DEFAULT)));
    }

    @Test
    public void fingerprintModule() {
        assertTrue(client.connectBt(MAC));
        reader.fingerOnSensor = reader.finger;
        // collectFinger fails until openFinger opens the module, and fails again after
        // closeFinger.
        assertFalse(client.collectFinger());
        assertTrue(client.openFinger());
        assertTrue(client.collectFinger());
        // The card's template is downloaded and matched against the capture from fingerOnSensor,
        // which holds the same bytes, so the match succeeds; an all-zero template does not.
        assertTrue(client.downFinger(client.readFingerCard().finger));
        assertTrue(client.matchFinger());
        assertTrue(client.downFinger(new byte[1024]));
        assertFalse(client.matchFinger());
        // downFinger accepts null and reports true, but the match that follows fails.
        assertTrue(client.downFinger(null));
        assertFalse(client.matchFinger());
        assertTrue(client.closeFinger());
        assertFalse(client.collectFinger());
    }

    @Test
    public void settingsAndInfo() {
        assertTrue(client.connectBt(MAC));
        assertNull(client.getKey());
        // setKey refuses 8 bytes and accepts 16.
        assertFalse(client.setKey(new byte[8]));
        assertTrue(client.setKey(KEY));
        assertArrayEquals(KEY, client.getKey());
        assertTrue(client.setStandby(30));
        assertEquals(30, client.getStandby());
        assertEquals(80, client.readBat());
        assertEquals("BT-READER 2.1", client.getVer());
        assertTrue(client.wakeupCmd());
        // A four-digit PIN is accepted and a five-digit one is refused.
        assertTrue(client.setPin("4321"));
        assertFalse(client.setPin("43210"));

        // the commands that go out as the empty frame, which the reader refuses
        assertEquals(CardReader.REFUSED, client.findCardCmd());
        assertEquals(CardReader.REFUSED, client.selCardCmd());
        assertEquals(CardReader.REFUSED, client.readAppCmd());
        assertNull(client.readSamid());
        assertNull(client.getCardId());
        assertNull(client.getACardId());
        // The client's link is closed first; Blt2 then opens its own link to the same address.
        client.disconnectBt();

        // Blt2 is used directly, without BtReaderClient, for the PIN and the IC serial number.
        Blt2 blt = new Blt2();
        assertTrue(blt.connectBt(MAC));
        assertEquals("1234", blt.getPin());
        assertEquals("8A12C0FF", blt.getIcSn());
        // tearDown closes only the client, so Blt2's link has to be closed here.
        blt.disconnectBt();
    }
}
