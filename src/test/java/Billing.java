import java.io.IOException;

/**
 * Runs the billing stand-in (stubs/billing) in the test JVM on this machine, where local.jad points
 * the game. Only here can it answer paid. Close it when done (try-with-resources).
 */
final class Billing {
    private Billing() {
    }

    /** Starts the stand-in, answering every payment request unpaid, or paid if paid is true. */
    static BillingStandIn start(boolean paid) throws IOException {
        BillingStandIn standIn = !paid ? new BillingStandIn() : new BillingStandIn() {
            @Override
            protected boolean paid() {
                return true;
            }
        };
        Thread thread = new Thread(standIn);
        thread.setDaemon(true);
        thread.start();
        return standIn;
    }
}
