// Example: the card-reader library as its BtReaderClient comment describes it, against the reader
// stand-in, and the country table. Run: mvn -q test -Dtest=ReaderExample

import android.content.Context;

import com.telvetor.BtReaderClient;
import com.telvetor.IClientCallBack;
import com.telvetor.InvsIdCard;

import invs.invs300both.GuoJiPair;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.CardReader;
import stubs.RealSleepClock;
import stubs.ReaderDevice;

/**
 * Runs under Robolectric with ReaderDevice and RealSleepClock as shadows, so the client's
 * Bluetooth link reaches the CardReader placed in CardReader.IN_RANGE below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReaderDevice.class, RealSleepClock.class})
public class ReaderExample {

    @Test
    public void run() {
        CardReader reader = CardReader.sample();
        // The reader gets a 16-byte key directly, without setKey, so readCert below has a key to
        // encrypt with; BtReaderClientTest shows an 8-byte key being refused.
        reader.key = "0123456789abcdef".getBytes();
        // IN_RANGE is keyed by the colon form of the address that connectBt gets below;
        // BtReaderClientTest shows the dash form being refused.
        CardReader.IN_RANGE.put("20:19:04:11:00:42", reader);

        Context context = RuntimeEnvironment.getApplication();
        BtReaderClient client = new BtReaderClient(context);
        client.setCallBack(new IClientCallBack() {
            @Override
            public void onBtState(boolean isConnect) {
                System.out.println("onBtState: " + isConnect);
            }
        });
        System.out.println("connectBt: " + client.connectBt("20:19:04:11:00:42"));
        InvsIdCard card = client.readCard();
        System.out.println("readCard: " + card.name + " / " + card.address + ", " + card.idNo + ", " + card.nation
                + ", born " + card.birth + ", valid " + card.start + "-" + card.end + ", type " + card.type);
        // Without a key, resultContent is null and String.valueOf makes it "null", which is too
        // short for substring(0, 40); the key set above is what lets this line run.
        Map cert = client.readCert();
        System.out.println("readCert: resultFlag " + cert.get("resultFlag") + ", resultContent "
                + String.valueOf(cert.get("resultContent")).substring(0, 40) + "...");
        System.out.println("readBat: " + client.readBat() + ", getVer: " + client.getVer());
        System.out.println("disconnectBt: " + client.disconnectBt());

        // GetGuoJi returns null for a code it does not know, and Arrays.toString prints that as
        // "null".
        System.out.println("GetGuoJi(\"" + card.nation + "\"): " + Arrays.toString(GuoJiPair.GetGuoJi(card.nation)));
        System.out.println("GetGuoJi(\"446\"): " + Arrays.toString(GuoJiPair.GetGuoJi("446")));
    }
}
