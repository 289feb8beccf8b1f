/*
 * Tests the PelneTia plugin's dkq action with a sample reader in range at BONDED, which is also
 * bonded under the name "bonded reader". "set" opens FindBtActivity, checking a row binds that
 * reader in the BindDevice preferences, and "read" connects to the bound reader, reads the card
 * and answers with JSON. Each test clears IN_RANGE and gets a fresh host; only BONDED ever has a
 * reader in range.
 */
package pelnetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zendador.yth.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.CardReader;
import stubs.CordovaHost;
import stubs.RealSleepClock;
import stubs.ReaderDevice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReaderDevice.class, RealSleepClock.class})
public class PelneTiaTest {
    // BONDED is bonded and has a reader; FOUND shows up only through an ACTION_FOUND broadcast and
    // has no reader in range.
    private static final String BONDED = "20:19:04:11:00:42";
    private static final String FOUND = "20:19:04:11:00:43";

    private CardReader reader;
    private CordovaHost host;

    @Before
    public void setUp() {
        CardReader.IN_RANGE.clear();
        reader = CardReader.sample();
        CardReader.IN_RANGE.put(BONDED, reader);
        ReaderDevice.bond(BONDED, "bonded reader");
        host = new CordovaHost();
    }

    // exec with "set" is followed by launching FindBtActivity, the same order setOpensThePicker
    // uses.
    private FindBtActivity openPicker() throws Exception {
        host.exec("PelneTia", "dkq", "[\"set\"]");
        return host.launch(FindBtActivity.class);
    }

    private static ListAdapter rows(FindBtActivity picker) {
        return ((ListView) picker.findViewById(R.id.lv_devices)).getAdapter();
    }

    private static CompoundButton button(FindBtActivity picker, int row) {
        // Each row's toggle is found with the row index as its view id, so row n's button has id
        // n.
        return rows(picker).getView(row, null, null).findViewById(row);
    }

    private JSONObject read() throws Exception {
        String answer = host.exec("PelneTia", "dkq", "[\"read\"]");
        // The answer carries text before the JSON, so it is cut at the first '{'.
        return new JSONObject(answer.substring(answer.indexOf('{')));
    }

    @Test
    public void setOpensThePicker() throws Exception {
        // "set" sends no immediate answer, so exec returns null.
        assertEquals(null, host.exec("PelneTia", "dkq", "[\"set\"]"));
        host.launch(FindBtActivity.class);
    }

    @Test
    public void pickerListsReadersAndBindsTheCheckedOne() throws Exception {
        FindBtActivity picker = openPicker();
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(FOUND);
        shadowOf(found).setName("found reader");
        picker.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        // Idling the main looper lets the broadcast reach mFoundReceiver so the list picks up the
        // new row.
        shadowOf(Looper.getMainLooper()).idle();

        // Two rows: the bonded reader and the one just found.
        assertEquals(2, rows(picker).getCount());
        // Each row reads as the name, a newline, then the address.
        assertEquals("found reader\n" + FOUND,
                ((TextView) rows(picker).getView(1, null, null).findViewById(R.id.tv)).getText().toString());
        assertFalse(button(picker, 1).isChecked());
        ListView list = picker.findViewById(R.id.lv_devices);
        // Clicking row 0 then row 1 leaves only row 1 checked, so one reader is bound at a time.
        list.getChildAt(0).findViewById(0).performClick();
        list.getChildAt(1).findViewById(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((CompoundButton) list.getChildAt(0).findViewById(0)).isChecked());
        assertTrue(((CompoundButton) list.getChildAt(1).findViewById(1)).isChecked());
        // BindDevice holds the Name and Address of the checked reader, with bleAddress set to
        // false.
        SharedPreferences bound = picker.getSharedPreferences("BindDevice", Context.MODE_PRIVATE);
        assertEquals("found reader", bound.getString("Name", null));
        assertEquals(FOUND, bound.getString("Address", null));
        assertFalse(bound.getBoolean("bleAddress", true));

        picker.finish();
        FindBtActivity again = openPicker();
        // The new picker reads the binding again: row 0 is unchecked while FOUND is bound, and it
        // shows checked once BONDED is stored in lowercase, so the comparison ignores case.
        assertFalse(button(again, 0).isChecked());
        bound.edit().putString("Address", BONDED.toLowerCase()).commit();
        assertTrue(button(again, 0).isChecked());
    }

    @Test
    public void readAnswersTheBoundReadersCard() throws Exception {
        // Checking row 0 binds BONDED, the only address with a reader in range.
        button(openPicker(), 0).performClick();
        JSONObject answer = read();
        assertEquals("success", answer.getString("result"));
        JSONObject card = answer.getJSONObject("data");
        assertEquals("张伟", card.getString("name"));
        assertEquals("ZHANG WEI", card.getString("address"));
        assertEquals("CHN110000900101", card.getString("idNo"));
        assertEquals("19900101", card.getString("birth"));
        assertEquals("50", card.getString("type"));
        assertTrue(card.getBoolean("wgr"));
        // wlt comes back as NO_WRAP Base64, unlike the line-wrapped form readPhoto gives.
        assertEquals(Base64.encodeToString(reader.photo, Base64.NO_WRAP), card.getString("wlt"));
        // A plain read sends no finger field.
        assertFalse(card.has("finger"));
        // the link is dropped after each read, and the next read connects again
        assertEquals("success", read().getString("result"));
    }

    @Test
    public void readFailsForAStandardRecordOrWithoutABoundReader() throws Exception {
        // Nothing is bound yet, so the read fails.
        assertEquals("fail", read().getString("result"));

        button(openPicker(), 0).performClick();
        reader.text = CardReader.standardText();
        assertEquals("fail", read().getString("result"));
        reader.text = null;
        // A reader with no text record also fails.
        assertEquals("fail", read().getString("result"));
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        String answer = host.exec("PelneTia", "read", "[\"read\"]");
        // Any method name other than dkq is refused with "Invalid action".
        assertTrue(answer, answer.endsWith("F07 PelneTia1 sInvalid action"));
    }
}
