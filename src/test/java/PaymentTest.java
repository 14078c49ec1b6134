import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** The paid shop item's request, sent as CraftScreen sends it, and the answer that comes back, or the failure. */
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

    @Test
    public void aServerThatHangsUpFails() throws Exception {
        try (ServerSocket server = new ServerSocket(new PacketConnection().PORT)) {
            Thread hangUp = new Thread(() -> {
                try (Socket client = server.accept()) {
                    client.shutdownOutput();
                    client.getInputStream().readAllBytes();
                } catch (IOException e) {
                }
            });
            hangUp.setDaemon(true);
            hangUp.start();
            assertEquals(99, pay());
        }
    }
}
