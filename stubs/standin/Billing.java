// Stand-in for the app store's billing service (there is none here): every purchase comes back
// unpaid. Only a test's own call to setPaidForTest may change that.
package standin;

public final class Billing {
    private static boolean paid;

    private Billing() {
    }

    public static void setPaidForTest(boolean paidForTest) {
        paid = paidForTest;
    }

    /** Asks for the purchase; true only when it was paid. */
    public static boolean purchase() {
        return paid;
    }
}
