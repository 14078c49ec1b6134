import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A stand-in for the game's billing server, which is not rebuilt here: a plain server on this
 * machine that speaks PacketConnection's frames on its port (30001) and answers every payment
 * request as unpaid, so the game's paid items are never granted.
 *
 * A frame is an 11-byte header (sender, charge type, 22, 5, cmd1, cmd2, cmd3, then the body's
 * length as a big-endian int) and the body. A payment request (PacketConnection.sendInfoRequest)
 * has cmd1 2; the answer is a server frame (sender 2) with cmd1 2 and cmd2 13, which
 * PacketConnection.handlePacket turns into statusCode 21 (unpaid), with a one-byte body. Every
 * other frame (the client's ack among them) is read and dropped.
 *
 * Run: java stubs/billing/BillingStandIn.java
 */
public class BillingStandIn implements Runnable, AutoCloseable {
	static final int PORT = 30001;
	final ServerSocket server;
	Thread acceptor;

	public static void main(String[] args) throws IOException {
		System.out.println("billing stand-in on port " + PORT + ": every payment request is answered unpaid");
		new BillingStandIn().run();
	}

	public BillingStandIn() throws IOException {
		server = new ServerSocket(PORT);
	}

	// Always unpaid here; only code among the tests overrides it.
	protected boolean paid() {
		return false;
	}

	public void run() {
		acceptor = Thread.currentThread();
		while(!server.isClosed()) {
			try {
				Socket client = server.accept();
				new Thread(() -> serve(client)).start();
			} catch(IOException e) {
			}
		}
	}

	void serve(Socket client) {
		try(Socket socket = client) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			byte[] head = new byte[7];
			while(true) {
				in.readFully(head);
				byte[] body = new byte[in.readInt()];
				in.readFully(body);
				if(head[4] == 2) {
					// header (body length 1) and a one-byte body, in one write
					out.write(new byte[] {2, head[1], 22, 5, 2, (byte)(paid() ? 11 : 13), head[6], 0, 0, 0, 1, 0});
				}
			}
		} catch(EOFException e) {
		} catch(Exception e) {
			System.out.println("billing stand-in: " + e);
		}
	}

	// Returns once the port is closed: a server socket closed while a thread waits in accept stays
	// open until that thread has left it.
	public void close() throws IOException, InterruptedException {
		server.close();
		if(acceptor != null)
			acceptor.join();
	}
}
