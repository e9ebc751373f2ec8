/*
 * Checks how credit reaches a customer's UserInfos row, both by buying a package through AppStore
 * and by redeeming a CreditCodes entry. Each test logs out, then logs in a fresh customer with a
 * known starting credit and reads totalCredit back after each step. A test may swap the AppStore
 * singleton for one that reports a paid purchase, so the store captured when the test object is
 * built is put back after every test.
 */
package com.bm.falmabedi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bm.falmabedi.billing.AppStore;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class CreditTest {

    /**
     * Captured when JUnit builds the test instance, before any test replaces it.
     */
    private final AppStore store = AppStore.getInstance();

    @Before
    public void logOut() {
        ParseUser.logOut();
    }

    @After
    public void restoreStore() {
        // Without this, a fake store that reports every purchase as paid would stay in place for
        // later tests.
        AppStore.setInstance(store);
    }

    /**
     * Reads totalCredit from the user's first UserInfos row; a user with no row makes
     * getJSONObject(0) throw.
     */
    private static int credit(String userId) throws Exception {
        return Backend.find("UserInfos", new JSONObject().put("userId", userId)).getJSONObject(0).getInt("totalCredit");
    }

    @Test
    public void unpaidPurchaseAddsNothingAndPaidOneAddsThePackageCredit() throws Exception {
        String me = PsychicProfileTest.logInCustomer(5);
        CreditActivity a = Robolectric.buildActivity(CreditActivity.class).setup().get();
        LinearLayout packages = a.findViewById(R.id.creditPackages);
        // Three packages are listed; the one at index 1 is the 100-credit package.
        assertEquals(3, packages.getChildCount());
        Button hundred = (Button) packages.getChildAt(1);
        assertEquals(String.format(a.getString(R.string.localization_creditPackage), 100), hundred.getText().toString());

        // With the default store the purchase does not complete, so a dialog says so and the
        // credit stays at 5.
        hundred.performClick();
        Backend.waitForDialog(a.getString(R.string.localization_purchaseNotCompleted)).dismiss();
        assertEquals(5, credit(me));

        // This store finishes each purchase at once as paid, passing back the same product id.
        AppStore.setInstance(new AppStore() {
            @Override
            public void purchase(Activity activity, String productId, PurchaseListener listener) {
                listener.onPurchaseFinished(productId, true);
            }
        });
        hundred.performClick();
        Backend.waitForDialog(String.format(a.getString(R.string.localization_creditAdded), 100));
        // The starting 5 plus the 100 package gives 105.
        assertEquals(105, credit(me));
    }

    /**
     * Types a code, presses the use button, waits for a dialog with the expected message and
     * dismisses it.
     */
    private static void useCode(UseCreditCode a, String code, String message) throws Exception {
        ((EditText) a.findViewById(R.id.creditCode)).setText(code);
        a.findViewById(R.id.useCode).performClick();
        Backend.waitForDialog(message).dismiss();
    }

    @Test
    public void creditCodeAddsItsCreditOnceAndIsMarkedUsed() throws Exception {
        String me = PsychicProfileTest.logInCustomer(5);
        // A random code keeps this test clear of codes left by other runs.
        String code = "C" + UUID.randomUUID();
        String codeId = Backend.create("CreditCodes", new JSONObject().put("code", code).put("credit", 40).put("isUsed", false));
        UseCreditCode a = Robolectric.buildActivity(UseCreditCode.class).setup().get();

        // 5 plus the code's 40 gives 45, and the code row is then marked used.
        useCode(a, code, String.format(a.getString(R.string.localization_creditAdded), 40));
        assertEquals(45, credit(me));
        assertTrue(Backend.get("CreditCodes", codeId).getBoolean("isUsed"));

        // A second use of the same code shows usedCreditCode and leaves the credit at 45, so the
        // 40 is added once.
        useCode(a, code, a.getString(R.string.localization_usedCreditCode));
        assertEquals(45, credit(me));
    }

    @Test
    public void unknownOrEmptyCodeShowsItsError() throws Exception {
        PsychicProfileTest.logInCustomer(0);
        UseCreditCode a = Robolectric.buildActivity(UseCreditCode.class).setup().get();
        useCode(a, "C" + UUID.randomUUID(), a.getString(R.string.localization_invalidCreditCode));
        // A code of only spaces counts as empty, not as unknown.
        useCode(a, "  ", a.getString(R.string.localization_emptyCreditCode));
    }
}
