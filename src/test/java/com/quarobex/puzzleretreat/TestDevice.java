/*
 * Stands in for the device and the game during tests. installPlayStore registers a billing service
 * object with Robolectric so that binding with the Play billing action resolves to it. newKeyPair,
 * publicKey and sign make an RSA key, its Base64 public key and Base64 SHA1withRSA signatures over
 * purchase JSON. Messages to the game are read back from log lines under the tag "Unity", and
 * awaitSent polls them while idling the main looper.
 */
package com.quarobex.puzzleretreat;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/** What the device and the game's side give the tests: Play's billing service and Unity's messages. */
public final class TestDevice {
    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    private TestDevice() {
    }

    /** The messages that reached UnityPlayer.UnitySendMessage, oldest first. */
    public static List<String> sent() {
        return logs("Unity");
    }

    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            messages.add(item.msg);
        return messages;
    }

    /** Runs the main looper until count messages reached the game, for work done off the main thread. */
    public static List<String> awaitSent(int count) throws InterruptedException {
        // Stops after 500 rounds of about 10 ms (about five seconds) and returns whatever arrived,
        // so callers must check the size; a count already met returns at once.
        for (int i = 0; i < 500 && sent().size() < count; i++) {
            // Idling runs callbacks posted to the main thread, so answers handed back from other
            // threads reach the log.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return sent();
    }

    /** Installs the billing service stand-in as a device with Google Play has it. */
    static StandInBillingService installPlayStore() {
        StandInBillingService store = new StandInBillingService(RuntimeEnvironment.getApplication());
        ComponentName component = new ComponentName("com.android.vending", StandInBillingService.class.getName());
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The service entry and the filter for the bind action let intent resolution find the
        // component in com.android.vending.
        packageManager.addServiceIfNotPresent(component);
        packageManager.addIntentFilterForService(component, new IntentFilter(BIND_ACTION));
        // Binding with this intent, package included, then hands back this store object as the
        // service binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND_ACTION).setPackage("com.android.vending"), component, store);
        return store;
    }

    static KeyPair newKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    static String publicKey(KeyPair keys) {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    static String sign(PrivateKey key, String json) throws GeneralSecurityException {
        // Signs the UTF-8 bytes of the exact JSON text, so verification must use the same string;
        // the result is standard padded Base64.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }
}
