// The start: boots MainActivity under Robolectric with the stand-ins and plays a page's calls,
// printing each answer. Run: mvn -q test -Dtest=Start
package stubs;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zendador.yth.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pelnetia.FindBtActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReaderDevice.class, RealSleepClock.class})
public class Start {
    static final String READER = "20:19:04:11:00:42";

    @Test
    public void run() throws Exception {
        CardReader.IN_RANGE.put(READER, CardReader.sample());
        ReaderDevice.bond(READER, "ID reader");

        CordovaHost host = new CordovaHost();
        String answer = host.exec("PelneTia", "dkq", "[\"set\"]");
        FindBtActivity picker = host.launch(FindBtActivity.class);
        System.out.println("page: PelneTia.dkq(\"set\") -> answer " + (answer == null ? "none" : answer) + "; opened " + picker.getLocalClassName());
        ListView list = picker.findViewById(R.id.lv_devices);
        ListAdapter rows = list.getAdapter();
        ((CompoundButton) rows.getView(0, null, list).findViewById(0)).performClick();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list);
            System.out.println("picker row " + i + ": " + ((TextView) row.findViewById(R.id.tv)).getText()
                    .toString().replace('\n', ' ') + ", checked " + ((CompoundButton) row.findViewById(i)).isChecked());
        }
        picker.finish();
        System.out.println("page: PelneTia.dkq(\"read\") -> " + host.exec("PelneTia", "dkq", "[\"read\"]"));

        VerifyServer server = new VerifyServer();
        String json = new JSONObject().put("url", server.url()).put("grqch", "张伟")
                .put("zjhm", "110101199001011234").toString();
        System.out.println("page: KYC.doKycFun(" + json + ") -> " + host.kyc(new JSONArray().put(json).toString()));
        server.stop();
    }
}
