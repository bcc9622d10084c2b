/*
 * Covers AInAppPurchase paths that need no store connection: the sandboxed purchase screen with
 * the debug flag on and off, a platform name with no store, and the IAPType and SKU type mapping
 * rules. The game activity and the expect and settings helpers come from IapRun.
 */
package com.nordanix.plugins.ainapppurchase;

import static com.nordanix.plugins.ainapppurchase.IAPType.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.nordanix.plugins.ainapppurchase.utils.MiscUtils;
import com.nordanix.plugins.ainapppurchase.utils.PropertiesHelper;

/** The sandboxed purchase screen, a platform with no store, and the type rules. */
@RunWith(RobolectricTestRunner.class)
public class AInAppPurchaseTest extends IapRun {

    /** Asks for the screen, presses a button on it and hands its result back to the game. */
    private void sandboxed(String button) {
        // The request starts SandboxedPurchaseActivity for a result. The test builds that screen
        // from the same intent, checks its SKU label and presses the given button. It then hands
        // the screen's result code and intent back to the game as an activity result, completing
        // the round trip.
        AInAppPurchase.requestSandboxedPurchase("gold", 3, "p1");
        Intent request = shadowOf(game).getNextStartedActivityForResult().intent;
        SandboxedPurchaseActivity screen = Robolectric.buildActivity(SandboxedPurchaseActivity.class, request).setup().get();
        TextView sku = screen.findViewById(screen.getResources().getIdentifier("sandbox_purchase_sku_text", "id", screen.getPackageName()));
        assertEquals("SKU: gold", sku.getText().toString());
        screen.findViewById(screen.getResources().getIdentifier(button, "id", screen.getPackageName())).performClick();
        shadowOf(game).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void sandboxedPurchaseScreen() {
        // The third init argument is true here and false in the release test, and that alone
        // decides whether a sandboxed buy succeeds.
        AInAppPurchase.init("IAP", "none", true, null, null);
        sandboxed("sandbox_purchase_buy_button");
        // Buy returns a fixed receipt that carries the payload p1. Cancel and error carry the SKU
        // but no receipt.
        expect("onPurchaseResponse", "success||gold|p1|{ \"orderId\": \"123456789.987654321\", \"packageName\": \"com.nordanix.test\", "
                + "\"productId\": \"gold\", \"purchaseTime\": 1352756432000, \"purchaseState\": 0, \"developerPayload\": \"p1\", "
                + "\"purchaseToken\": \"sandbox.12345-67890-ABCDE\" }|signature|3|2");
        sandboxed("sandbox_purchase_cancel_button");
        expect("onPurchaseResponse", "cancel|null|gold||||3|2");
        sandboxed("sandbox_purchase_error_button");
        expect("onPurchaseResponse", "error||gold||||3|2");
    }

    @Test
    public void sandboxedPurchaseIsRefusedInARelease() {
        AInAppPurchase.init("IAP", "none", false, null, null);
        sandboxed("sandbox_purchase_buy_button");
        // With the flag off, pressing buy still produces an error naming the sandboxed item in a
        // release.
        expect("onPurchaseResponse", "error|Sandboxed item in release|gold||||3|2");
    }

    @Test
    public void unknownPlatformHasNoStore() {
        AInAppPurchase.init("IAP", "nowhere", false, null, null);
        // An unknown platform sends no callback at init. Queries answer UNKNOWN and an empty
        // price, and a purchase fails at once as not initialized.
        expectNoMore();
        assertEquals(UNKNOWN.toInt(), AInAppPurchase.getType("gold"));
        assertEquals("", AInAppPurchase.getPrice("gold"));
        AInAppPurchase.requestPurchase("gold", 1, "p1");
        expect("onPurchaseResponse", "error|IAP is not initialized|gold||||1|0");
    }

    @Test
    public void typeRules() throws Exception {
        for (IAPType type : IAPType.values()) {
            // Every IAPType survives toInt and fromInt. An int with no type, such as 99, gives
            // UNKNOWN rather than throwing.
            assertEquals(type, IAPType.fromInt(type.toInt()));
        }
        assertEquals(UNKNOWN, IAPType.fromInt(99));

        PropertiesHelper props = new PropertiesHelper(RuntimeEnvironment.getApplication(),
                new File(settings("SKU_TYPE_MAPPING= Gold ;unmanaged|sword;MANAGED|bad|vip;unmanaged|shield;other")));
        assertEquals(asList(INAPPPURCHASE_UNMANAGED, INAPPPURCHASE_MANAGED, INAPPPURCHASE, SUBSCRIPTION, INAPPPURCHASE_MANAGED),
                MiscUtils.adjustTypes(props, asList("gold", "sword", "shield", "vip", "SWORD"),
                        asList(INAPPPURCHASE, INAPPPURCHASE, INAPPPURCHASE, SUBSCRIPTION, INAPPPURCHASE)));
        // With no settings file to read, every type passes through unchanged.
        PropertiesHelper none = new PropertiesHelper(RuntimeEnvironment.getApplication(), new File("/no/such/file"));
        assertEquals(asList(INAPPPURCHASE), MiscUtils.adjustTypes(none, asList("gold"), asList(INAPPPURCHASE)));
    }
}
