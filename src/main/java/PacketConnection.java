/*
 * Exchanges length-prefixed binary packets with a server over a TCP socket. onStart opens the
 * socket to the Billing-Host property on PORT and starts a worker thread executing run. run reads
 * an 11-byte header and its body, then hands packets from the expected sender, platform and game
 * to handlePacket. The send methods build bodies and pass them through sendPacket, which adds the
 * same 11-byte header, and then through writeBytes. Results are not returned: handlePacket and the
 * error paths write statusCode and bodyBuffer, and each handled packet is acknowledged and the
 * connection closed.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class PacketConnection implements Runnable {
	final int PORT = 30001;//30001
	/**
	 * Byte codes for the header; sendPacket and run use SENDER_CLIENT, SENDER_SERVER,
	 * PLATFORM_MAIN and PLATFORM_ALT as header fields, while CHARGE_ONE, CHARGE_TWO and
	 * CMD_CHECK_TYPE fill command bytes.
	 */
	final byte CMD_SENDER = 11;
	final byte SENDER_CLIENT = 1;
	final byte SENDER_SERVER = 2;
	final byte CHARGE_ONE = 1;
	final byte CHARGE_TWO = 2;
	final byte PLATFORM_MAIN = 22;
	final byte PLATFORM_ALT = 5;
	final byte CMD_CHECK_TYPE = 101;
	final byte CMD_PAY_REQ = 102;
	final byte CMD_PAY_ACK = 103;
	final byte CMD_PAY_DONE = 104;
	final byte CMD_SAVE_REQ = 105;
	final byte CMD_SAVE_ACK = 106;
	final byte CMD_LOAD_REQ = 111;
	final byte CMD_LOAD_ACK = 112;
	final byte CMD_LOAD_FAIL = 113;
	final byte CMD_QUIT = 114;
	final byte STATE_IDLE = 1;
	final byte STATE_ACTIVE = 2;
	final byte STATE_PAUSED = 3;
	final byte STATE_DONE = 4;
	final byte STATE_ERROR = 5;
	final byte STATE_RETRY = 6;
	final byte STATE_WAIT = 7;
	final byte STATE_SKIP = 8;
	final byte STATE_ABORT = 9;
	final byte MODE_A = 1;
	final byte MODE_B = 11;
	final byte MODE_C = 12;
	final byte MODE_D = 13;
	final byte KIND_A = 1;
	final byte KIND_B = 11;
	final byte LEVEL_A = 1;
	final byte LEVEL_B = 2;
	final byte LEVEL_C = 3;
	final byte LEVEL_D = 4;
	final byte SLOT_A = 11;
	final byte SLOT_B = 21;
	final byte SLOT_C = 22;
	final byte SLOT_D = 31;
	final byte SLOT_E = 41;
	final byte SLOT_F = 42;
	final byte FLAG_A = 1;
	final byte FLAG_B = 11;
	final byte FLAG_C = 1;
	final byte FLAG_D = 11;
	final byte FLAG_E = 12;
	final byte FLAG_F = 2;
	final byte FLAG_G = 3;
	final byte FLAG_H = 21;
	final byte FLAG_I = 31;
	final byte FLAG_J = 32;
	final byte ITEM_A = 1;
	final byte ITEM_B = 2;
	final byte ITEM_C = 3;
	final byte ITEM_D = 4;
	final byte ITEM_E = 5;
	final byte ITEM_F = 11;
	final byte ITEM_G = 21;
	final byte ITEM_H = 31;
	final byte ITEM_I = 32;
	final byte ITEM_J = 33;
	final byte ACK_A = 41;
	final byte ACK_B = 51;
	final byte ACK_C = 52;
	final byte ACK_D = 53;
	final byte ROLE_A = 1;
	final byte ROLE_B = 2;
	final byte ROLE_C = 11;
	final byte ROLE_D = 21;
	DataInputStream input = null;
	DataOutputStream output = null;
	Thread worker;
	/**
	 * Gates the read loop in run and makes disconnect return early when nothing is open.
	 */
	boolean running;
	/**
	 * 99 after any connect, send or receive error; otherwise the value handlePacket picks from the
	 * reply's command bytes.
	 */
	int statusCode;
	/**
	 * Cleared by the send methods and re-sized by run to each received body before handlePacket
	 * copies into it.
	 */
	byte[] bodyBuffer = null;
	
	public PacketConnection()
	{
	}
	
	public void onStart()
	{
		// Both streams are opened and running is set before the worker starts, so the first pass
		// of run finds them in place.
		try {
			// The server's host is the MIDlet's Billing-Host property (local.jad in the README's run and the tests).
			StreamConnection socket = (StreamConnection)Connector.open("socket://" + Start.instance.getAppProperty("Billing-Host") + ":" + PORT);
			input = socket.openDataInputStream();
			output = socket.openDataOutputStream();
			running = true;
			worker = new Thread(this);
			worker.start();
		} catch(Exception exception)
		{
			statusCode = 99;
			System.out.println(exception);
		}
	}
	
	public void disconnect()
	{
		// Returns when not running, so repeated calls do nothing.
		if(!running) {
			return;
		}
		try {
			if(input != null) {
				input.close();
				input = null;
			}
			if(output != null) {
				output.close();
				output = null;
			}
			// A 100 ms pause follows the closes; the finally block marks the connection stopped
			// even when a close throws, which ends run's loop at its next check.
			Thread.sleep(100L);
		} catch(Exception e)
		{
			System.out.println("\u8f91\u6eda: \u53fc\u80f6\u76ee\u6c60\u78d0 \u4fca\u77fe");
		} finally
		{
			running = false;
			worker = null;
			System.out.println("\u53fc\u80f6\u76ee\u6c60\u98d8 \u5df1\u508d");
		}
	}
	
	public void sendInfoRequest(int i)
	{
		byte body[] = new byte[4];
		for(int j = 0; j < 4; j++)
			body[j] = 0;

		// The four-byte body holds the int 9; the third command byte is 121 when i is 10 and i + 4
		// otherwise, e.g. 3 gives 7.
		DrawUtil.writeInt(body, 0, 9);
		byte slot = 0;
		if(i == 0)
			slot = 120;
		if(i == 10)
			slot = 121;
		else
			slot = (byte)(i + 4);
		sendPacket(SENDER_CLIENT, CHARGE_TWO, CHARGE_ONE, slot, body);
	}
	
	public void sendPlayTime(int i, long L)
	{
		bodyBuffer = null;
		// Layout: int 0 at offset 0, the player name's bytes from offset 4, i as a long at 14, and
		// ints at 22 and 26 holding L / 60 and L % 60, e.g. L = 125 gives 2 and 5. Name bytes past
		// offset 13 land where the later writes go, and a name over 26 bytes makes arraycopy
		// throw.
		byte[] body = new byte[30];
		for(int j = 0; j < 30; j++)
			body[j] = 0;

		DrawUtil.writeInt(body, 0, 0);
		System.arraycopy(GameData.playerName.getBytes(), 0, body, 4, GameData.playerName.getBytes().length);
		DrawUtil.writeLong(body, 14, (long) i);
		if(L == 0L)
		{
			DrawUtil.writeInt(body, 22, 0);
			DrawUtil.writeInt(body, 26, 0);
		} else
		{
			DrawUtil.writeInt(body, 22, (int)(L / 60L));
			DrawUtil.writeInt(body, 26, (int)(L % 60L));
		}
		sendPacket(SENDER_SERVER, (byte)3, CHARGE_ONE, (byte)0, body);
	}
	
	public void sendGameData(int iSlotNo)
	{
		bodyBuffer = null;
		byte[] tmpByte1 = DrawUtil.readFile((new StringBuffer()).append("game_data1_").append(iSlotNo).toString());
		byte[] tmpByte2 = DrawUtil.readFile((new StringBuffer()).append("game_data2_").append(iSlotNo).toString());
		byte[] tmpByte3 = DrawUtil.readFile((new StringBuffer()).append("game_data3_").append(iSlotNo).toString());
		int iLength_byte1 = tmpByte1.length;
		int iLength_byte2 = tmpByte2.length;
		int iLength_byte3 = tmpByte3.length;
		// The body is three 4-byte lengths followed by the three files back to back; with lengths
		// 100, 50 and 20 the total is 182 and the pieces start at 12, 112 and 162. Slot 0 uses
		// command byte 1, any other slot 3.
		int iLength_totalsum = 12 + iLength_byte1 + iLength_byte2 + iLength_byte3;
		byte[] tmpByte0 = new byte[iLength_totalsum];
		DrawUtil.writeInt(tmpByte0, 0, iLength_byte1); //4개
		DrawUtil.writeInt(tmpByte0, 4, iLength_byte2); //4개
		DrawUtil.writeInt(tmpByte0, 8, iLength_byte3); //4개
		System.arraycopy(tmpByte1, 0, tmpByte0, 12, iLength_byte1);
		System.arraycopy(tmpByte2, 0, tmpByte0, 12 + iLength_byte1, iLength_byte2);
		System.arraycopy(tmpByte3, 0, tmpByte0, 12 + iLength_byte1 + iLength_byte2, iLength_byte3);
		sendPacket(SENDER_SERVER, (byte)4, (iSlotNo == 0) ? (byte)1 : (byte)3, (byte)0, tmpByte0);
	}
	
	public void sendSlotRequest(int slotNo)
	{
		bodyBuffer = null;
		byte[] body = new byte[1];
		for(int i = 0; i < 1; i++)
			body[i] = 0;
		// One zero byte as body; slot 0 sends command byte 2 and any other slot 4.
		sendPacket(SENDER_SERVER, (byte)4, (slotNo == 0) ? (byte)2 : (byte)4, (byte)0, body);
	}
	
	public void sendPacket(byte chargeType, byte cmd1, byte cmd2, byte cmd3, byte body[])
	{
		// Layout, also parsed by run: byte 0 SENDER_CLIENT, byte 1 the chargeType argument, bytes
		// 2 and 3 PLATFORM_MAIN and PLATFORM_ALT, bytes 4 to 6 the three commands, bytes 7 to 10
		// the body length, then the body; a one-byte body gives a 12-byte packet.
		byte header[] = new byte[11 + body.length];
		header[0] = SENDER_CLIENT;
		header[1] = chargeType;
		header[2] = PLATFORM_MAIN;
		header[3] = PLATFORM_ALT; // game id
		header[4] = cmd1;
		header[5] = cmd2;
		header[6] = cmd3;
		DrawUtil.writeInt(header, 7, body.length); //length 4개
		System.arraycopy(body, 0, header, 11, body.length);
		writeBytes(header);
	}
	
	public void writeBytes(byte packet[])
	{
		// A null output, before onStart or after disconnect, throws inside the try, so it ends as
		// statusCode 99 like any other write failure.
		try {
			System.out.println(">>\u52aa\u627c\u635e\u652b\u98d8 \u83e9\u54e6\u5088\u4ef7\u80af\u4e30:");
			output.write(packet);
			output.flush();
		} catch(Exception exception)
		{
			statusCode = 99;
			System.out.println("mSEND_PACKET()\u4fca\u77fe \u60ef\u79ef");
			System.out.println(exception);
		}
	}
	
	private void handlePacket(byte platformId, byte cmd1, byte cmd2, byte cmd3, byte body[])
	{
		// cmd1 picks a group and cmd2 the reply within it; the data-carrying cases copy the whole
		// body into bodyBuffer, which run sized to match. For example cmd1 4 with cmd2 21 or 41
		// copies and sets 17, while 22 or 42 sets 18 without copying. Unmatched pairs leave
		// statusCode unchanged.
		switch(cmd1)
		{
			case 2: // '\002'
				switch (cmd2)
				{
					case 11: // '\013'
						System.out.println(">>\u9152\u635e\u888d\u5907\u6d9d\u80af\u4e30");
						statusCode = 19;
						break;
					case 12: // '\f'
						System.out.println(">>\u8001\u8001\u8304\u6863\u6aac\u82de");
						statusCode = 20;
						break;
					case 13: // '\r'
						System.out.println(">>\u5cbf\u57c3\u8304\u6863\u6aac\u82de");
						statusCode = 21;
						break;
				}
				break;
			case 3: // '\003'
				if(cmd2 == 11)
				{
					System.out.println((new StringBuffer()).append("\u73d0\u6b27 \u7f50\u75bd\u4fc3. bodyByte:").append(body.length).toString());
					System.arraycopy(body, 0, bodyBuffer, 0, bodyBuffer.length);
					statusCode = 15;
				}
				break;
			case 4: // '\004'
				switch (cmd2)
				{
					case 11: // '\013'
					case 31: // '\037'
						System.out.println("\u5355\u635e\u78d0 \u5386\u5398 \u80af\u4e30");
						statusCode = 16;
						break;
					case 21: // '\025'
					case 41: // ')'
						System.out.println((new StringBuffer()).append("\u5355\u635e\u78d0 \u80ba\u975b \u80af\u4e30. bodyByte:").append(body.length).toString());
						System.arraycopy(body, 0, bodyBuffer, 0, bodyBuffer.length);
						statusCode = 17;
						break;
					case 22: // '\026'
					case 42: // '*'
						System.out.println("\u5355\u635e\u78d0\u554a \u7edd\u6f9c");
						statusCode = 18;
						break;
				}
				break;
			case 5: // '\005'
				if(cmd2 == 11)
				{
					System.out.println((new StringBuffer()).append("\u508d\u7624\u8364\u4eb2 \u7f50\u75bd\u4fc3. bodyByte:").append(body.length).toString());
					System.arraycopy(body, 0, bodyBuffer, 0, bodyBuffer.length);
					statusCode = 1;
				}
				break;
			case 6: // '\006'
				switch (cmd2)
				{
					case 11: // '\013'
						System.out.println("\u6025\u62f1\u7a8d\u6241 \u5df1\u508d");
						statusCode = 11;
						break;
					case 12: // '\f'
						System.out.println("\u6025\u62f1\u7a8d\u6241 \u89d2\u83e9::\u56fa\u6bbf\u5e9f\u8721\u5386");
						statusCode = 12;
						break;
				}
				break;
			case 7: // '\007'
				switch (cmd2) {
					case 11: // '\013'
						System.out.println("\u9b44\u6982\u5e9c\u80f6\u98d8 \u7f50\u4fc3");
						System.arraycopy(body, 0, bodyBuffer, 0, bodyBuffer.length);
						statusCode = 6;
						break;
					case 21: // '\025'
						System.out.println("\u9b44\u6982\u5e9c\u80f6\u98d8 \u6bbf\u5e9f \u5df1\u508d");
						statusCode = 7;
						break;
					case 31: // '\037'
						System.out.println("\u9b44\u6982\u79d2\u5bb6\u5df1\u508d");
						statusCode = 8;
						break;
					case 32: // ' '
						System.out.println("\u9b44\u6982\u8e6c \u660f\u529b\u9602\u554a");
						statusCode = 9;
						break;
					case 33: // '!'
						System.out.println("\u660f\u529b \u89d2\u83e9 \u7281\u77eb\u6863\u7a8d\u5bc2");
						statusCode = 10;
						break;
					case 41: // ')'
						System.out.println((new StringBuffer()).append("\u5907\u6982\u7a8d\u6241_\u5e9c\u80f6\u98d8 \u7f50\u4fc3. bodyByte:").append(body.length).toString());
						System.arraycopy(body, 0, bodyBuffer, 0, bodyBuffer.length);
						statusCode = 2;
						break;
					case 51: // '3'
						System.out.println((new StringBuffer()).append("\u60d1\u75e2\u5907\u6982_\u5907\u6982\u80af\u4e30. bodyByte:").append(body.length).toString());
						statusCode = 3;
						break;
					case 52: // '4'
						System.out.println((new StringBuffer()).append("\u60d1\u75e2\u5907\u6982_\u9b44\u6982\u80af\u4e30\u7b49\u60d1\u524d. bodyByte:").append(body.length).toString());
						statusCode = 4;
						break;
					case 53: // '5'
						System.out.println("\u60d1\u75e2\u5907\u6982_\u8d39\u5f52");
						statusCode = 5;
						break;
				}
				break;
			case 8: // '\b'
				switch (cmd2)
				{
					case 11: // '\013'
						System.out.println("\u90f4\u5f00 \u5e9c\u80f6\u98d8 \u7f50\u6f9c");
						System.arraycopy(body, 0, bodyBuffer, 0, bodyBuffer.length);
						statusCode = 13;
						break;
					case 21: // '\025'
						System.out.println("\u9b44\u6982, \u6025\u62f1 \u7f50\u6241");
						System.arraycopy(body, 0, bodyBuffer, 0, bodyBuffer.length);
						statusCode = 14;
						break;
				}
				break;
		}
		// Every packet that reaches here, matched or not, is acknowledged and then closes the
		// connection.
		sendAck();
		disconnect();
	}
	
	public void sendAck()
	{
		// Acknowledgement: command bytes 1 and CMD_CHECK_TYPE with one zero byte of body.
		byte body[] = new byte[1];
		for(int i = 0; i < 1; i++)
			body[i] = 0;
		sendPacket(SENDER_SERVER, (byte)1, CMD_CHECK_TYPE, (byte)0, body);
	}
	
	public void run()
	{
		int index = 0;
		int byteRead = 0;
		int hasByteCount = 0;
		byte[] header = new byte[11];
		byte sender = 0;
		byte charge = 0;
		byte aid = 0;
		byte gid = 0;
		byte cmd1 = 0;
		byte cmd2 = 0;
		byte cmd3 = 0;
		int bodyLen = 0;
		try {
			while(running)
			{
				// Loops until all 11 header bytes arrive, since one read may return fewer; a
				// negative count means the stream ended and becomes an IOException, and a zero
				// count just reads again.
				while(byteRead < 11)
				{
					System.out.println("run()--1:");
					int len = input.read(header, byteRead, 11 - byteRead);
					if(len > 0) {
						byteRead += len;
					} else if(len < 0) {
						throw new IOException();
					}
				}
				
				if(byteRead > 0) {
					sender = header[0];
					charge = header[1];
					aid = header[2];
					gid = header[3];
					cmd1 = header[4];
					cmd2 = header[5];
					cmd3 = header[6];
					bodyLen = DrawUtil.readInt(header, 7);
					System.out.println((new StringBuffer()).append("      SENDER :").append(sender).toString());
					System.out.println((new StringBuffer()).append(" CHARGE_TYPE :").append(charge).toString());
					System.out.println((new StringBuffer()).append(" PLATFORM_ID :").append(aid).toString());
					System.out.println((new StringBuffer()).append("      GAMEID :").append(gid).toString());
					System.out.println((new StringBuffer()).append("       CMD_1 :").append(cmd1).toString());
					System.out.println((new StringBuffer()).append("       CMD_2 :").append(cmd2).toString());
					System.out.println((new StringBuffer()).append("       CMD_3 :").append(cmd3).toString());
					System.out.println((new StringBuffer()).append("BODYDATA_LEN :").append(bodyLen).toString());
					
					// A negative length from the header is rejected before any buffer is sized
					// from it.
					if(bodyLen < 0) {
						throw new IOException("invalid body length: " + bodyLen);
					}
					byte[] body;
					if(bodyLen > 0) {
						ByteArrayOutputStream received = new ByteArrayOutputStream();
						// Reads in chunks of at most 1024 bytes, each capped at what remains; a
						// 2500-byte body takes at least three reads, e.g. 1024, 1024, 452. A count
						// of zero or less before the end throws with the index reached.
						byte[] chunk = new byte[Math.min(bodyLen, 1024)];
						for(; index < bodyLen; index += hasByteCount) {
							hasByteCount = input.read(chunk, 0, Math.min(chunk.length, bodyLen - index));
							if(hasByteCount <= 0)
							{
								System.out.println("while\u4fca\u77fe::2");
								throw new IOException("BODYDATA_LEN :" + index);
							}
							received.write(chunk, 0, hasByteCount);
						}
						body = received.toByteArray();
					} else {
						body = new byte[0];
					}
					// Sized here because handlePacket copies exactly bodyBuffer.length bytes from
					// the body.
					bodyBuffer = new byte[body.length];
					if(bodyLen > 0) {
						// Only non-empty bodies from SENDER_SERVER with PLATFORM_MAIN and game id
						// 5 are dispatched; other packets are read, discarded, and the loop goes
						// on.
						if(sender == SENDER_SERVER && aid == PLATFORM_MAIN && gid == 5) {
							System.out.println("\u7e41\u7538\u7ee2\u542d\u5777");
							handlePacket(aid, cmd1, cmd2, cmd3, body);
						}
					}
					// Counters and header fields are reset so the next header read starts from
					// zero.
					byteRead = 0;
					index = 0;
					sender = 0;
					charge = 0;
					aid = 0;
					gid = 0;
					cmd1 = 0;
					cmd2 = 0;
					cmd3 = 0;
					bodyLen = 0;
				}
				Thread.sleep(10);
				Thread.yield();
			}
		}
		catch(Exception exception) {
			// Any failure while reading ends the loop with statusCode 99 and a disconnect.
			statusCode = 99;
			String s = exception.getMessage();
			if (s == null) {
				s = new String("I/O Exception : read null");
			}
			// When the message equals one of six fixed four-letter codes, 256 further bytes are
			// requested with readFully and logged as a stack trace, followed by a trace carrying
			// the original message; both exceptions are caught here and only printed.
			if (s.compareTo("KCEN") == 0 || s.compareTo("UATO") == 0 ||
				s.compareTo("UATT") == 0 || s.compareTo("UAFO") == 0 ||
				s.compareTo("UAFT") == 0 || s.compareTo("UAFR") == 0)
			{
				byte[] tmpByte = new byte[256];
				try
				{
					input.readFully(tmpByte, 0, tmpByte.length);
					s = new String(tmpByte);
					throw new IOException(s);
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
				try
				{
					throw new IOException(exception.getMessage());
				}
				catch (IOException advIOException2) {
					advIOException2.printStackTrace();
				}
			}
			disconnect();
		}
	}
}
