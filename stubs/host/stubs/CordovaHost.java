// Stand-in for what runs around the app: the page's side of Cordova's bridge (gap_init, then exec on
// _cordovaNative, as cordova.js does it) and Android's part that Robolectric leaves out: starting the
// activities the app starts, a user's answer to a permission request, and handing a result back.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.zendador.yth.MainActivity;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CordovaHost {
    public final MainActivity main;
    private final ExposedJsApi bridge;
    private final int secret;
    private int calls;

    public CordovaHost() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) main.findViewById(100); // the id CordovaActivity gives its WebView
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(webView).getWebChromeClient()
                .onJsPrompt(webView, "file:///android_asset/www/index.html", "", "gap_init:0", result);
        secret = Integer.parseInt(result.getStringResult());
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }

    /** cordova.exec(service, action, args) as the page calls it; the answers queued so far come back */
    public String exec(String service, String action, String argsJson) throws Exception {
        // Callback ids count up from 1 here; cordova.js starts its counter at a random number.
        return bridge.exec(secret, service, action, service + ++calls, argsJson);
    }

    /** answers queued since the last call */
    public String messages() throws Exception {
        return bridge.retrieveJsMessages(secret, false);
    }

    /** Starts the next activity that the app asked for, which must be of this type. */
    public <T extends Activity> T launch(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("not started: " + type.getName() + ", but " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The user answers the permission request that the activity made last, in Android's dialog. */
    public void answerPermission(Activity activity, boolean grant) {
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        // Every requested permission gets the same answer, where Android's dialog lets the user
        // grant some and deny others.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** Runs the main thread, with real time passing for other threads, until the condition holds. */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** KYC.doKycFun(argsJson) to its end; returns the answers that reach the page. */
    public String kyc(String argsJson) throws Exception {
        return finishKyc(startKyc(argsJson));
    }

    /**
     * KYC.doKycFun(argsJson): Main2Activity started, the permissions it asks for granted, and run
     * until it has finished or started the MegLive flash screen.
     */
    public Activity startKyc(String argsJson) throws Exception {
        exec("KYC", "doKycFun", argsJson);
        Activity verification = launch(com.zendador.kyc.Main2Activity.class);
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null
                && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()); ) {
            answerPermission(verification, true);
        }
        runUntil(() -> verification.isFinishing()
                || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return verification;
    }

    /** The MegLive flash screen, if started, played through; returns the answers that reach the page. */
    public String finishKyc(Activity verification) throws Exception {
        if (!verification.isFinishing()) {
            launch(com.megvii.meglive_sdk.detect.color.FmpColorfulActivity.class);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        }
        return returnResult(verification);
    }

    /** The finished activity's result goes back to MainActivity; returns the answers it queued. */
    public String returnResult(Activity finished) throws Exception {
        runUntil(finished::isFinishing);
        shadowOf(main).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        return messages();
    }
}
