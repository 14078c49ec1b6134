import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The paid shop item's request, sent as CraftScreen sends it, and the answer that comes back. */
public class PaymentTest {
    /** Sends the request as CraftScreen does and waits for PacketConnection to set statusCode. */
    private static int pay() {
        Phone.start();
        PacketConnection connection = new PacketConnection();
        connection.onStart();
        connection.sendInfoRequest(0);
        Phone.waitFor("the billing answer", () -> connection.statusCode != 0);
        return connection.statusCode;
    }

    @Test
    public void theStandInAnswersUnpaid() throws Exception {
        try (BillingStandIn standIn = Billing.start(false)) {
            assertEquals(21, pay());
        }
    }

    @Test
    public void noServerFails() {
        assertEquals(99, pay());
    }
}
