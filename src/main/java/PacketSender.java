/*
 * Parses and builds framed packets for a blocking stream session: outgoing packets get an 11-byte
 * header plus body, and incoming ones are read by run() on its own thread, filtered on fixed
 * header bytes and mapped to a numeric status code. The caller must set running to true and supply
 * input (and output) before starting the thread. The send methods and the reader share
 * receivedBody: most senders clear it, run() sizes it to the incoming body, and dispatchPacket
 * copies body bytes into it. Once a matching packet is dispatched, an ack is sent and the streams
 * are closed, which stops the loop.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PacketSender implements Runnable {

    /**
     * Read by run(); it must be non-null before the thread starts.
     */
    public DataInputStream input = null;
    public DataOutputStream output = null;
    /**
     * Loop flag for run(); only closeStreams clears it, and closeStreams does nothing once it is
     * already false.
     */
    public boolean running;
    /**
     * Result code set per received command pair in dispatchPacket, or 99 after any send or read
     * exception.
     */
    public int status;
    /**
     * Holds the last received body for the caller; run() allocates it at the body's length before
     * dispatch, and the copying cases fill it.
     */
    public byte[] receivedBody = null;

    private void closeStreams() {
        // Guards against closing twice, so a second call (from dispatch and then the catch block)
        // prints nothing.
        if (!this.running)
            return;
        try {
            if(this.input != null)
            {
                this.input.close();
                this.input = null;
            }
            if(this.output != null){
                this.output.close();
                this.output = null;
            }
            // Short pause after closing; an interrupt here lands in the catch, and the finally
            // still clears running.
            Thread.sleep(100L);
        } catch (Exception e) {
            System.out.println("\u8f91\u6eda: \u53fc\u80f6\u76ee\u6c60\u78d0 \u4fca\u77fe");
        } finally {
            this.running = false;
            System.out.println("\u53fc\u80f6\u76ee\u6c60\u98d8 \u5df1\u508d");
        }
    }

    /**
     * Sends a 4-byte body holding the int 9, with a command byte derived from cmd placed at header
     * offset 6.
     */
    public final void sendCommand(final int cmd) {
        byte[] body = new byte[4];
        for (int i = 0; i < 4; ++i) {
            body[i] = 0;
        }
        GameUtil.writeInt(body, 0, 9);
        byte cmdByte;
        // Command 10 maps to 121; every other value is shifted by 4, so cmd 3 gives 7. Values
        // above 123 wrap when cast to byte.
        if (cmd == 10) {
            cmdByte = 121;
        } else {
            cmdByte = (byte)(cmd + 4);
        }
        sendPacket((byte) 1, (byte) 2, (byte) 1, cmdByte, body);
    }

    public final void sendTimedData(final int saveSlot, final long playTimeMs) {
        // Clearing first means a caller can tell no reply body has arrived yet.
        this.receivedBody = null;
        // Body layout: int at 0, userId bytes from 4, slot as a long at 14 to 21, then two ints at
        // 22 and 26. A userId longer than 10 bytes reaches into the slot field, and past 26 bytes
        // arraycopy throws.
        byte[] body = new byte[30];
        for (int i = 0; i < 30; ++i) {
            body[i] = 0;
        }
        GameUtil.writeInt(body, 0, 0);
        System.arraycopy(CodeTables.userId.getBytes(), 0, body, 4, CodeTables.userId.getBytes().length);
        GameUtil.writeLong(body, 14, (long) saveSlot);
        if (playTimeMs == 0L) {
            GameUtil.writeInt(body, 22, 0);
            GameUtil.writeInt(body, 26, 0);
        } else {
            // Splits the time into quotient and remainder by 60, e.g. 125 gives 2 at offset 22 and
            // 5 at offset 26.
            GameUtil.writeInt(body, 22, (int)(playTimeMs / 60L));
            GameUtil.writeInt(body, 26, (int)(playTimeMs % 60L));
        }
        sendPacket((byte) 2, (byte) 3, (byte) 1, (byte) 0, body);
    }

    public final void sendGameData(final int dataSlot) {
        this.receivedBody = null;
        // The three records are packed behind a 12-byte prefix of their lengths. With lengths 5, 3
        // and 0 the body is 20 bytes, the second record starts at 17 and the third at 20.
        byte[] saveData1 = GameUtil.loadRecord(new StringBuffer().append("game_data1_").append(dataSlot).toString());
        byte[] saveData2 = GameUtil.loadRecord(new StringBuffer().append("game_data2_").append(dataSlot).toString());
        byte[] saveData3 = GameUtil.loadRecord(new StringBuffer().append("game_data3_").append(dataSlot).toString());
        byte[] body = new byte[12 + saveData1.length + saveData2.length + saveData3.length];
        GameUtil.writeInt(body, 0, saveData1.length);
        GameUtil.writeInt(body, 4, saveData2.length);
        GameUtil.writeInt(body, 8, saveData3.length);
        System.arraycopy(saveData1, 0, body, 12, saveData1.length);
        System.arraycopy(saveData2, 0, body, 12 + saveData1.length, saveData2.length);
        System.arraycopy(saveData3, 0, body, 12 + saveData1.length + saveData2.length, saveData3.length);
        // Slot 0 is tagged 1 and any other slot 3; sendSlotRequest uses 2 and 4 under the same
        // second byte.
        sendPacket((byte) 2, (byte) 4, dataSlot == 0 ? (byte) 1 : (byte) 3, (byte) 0, body);
    }

    public final void sendSlotRequest(final int slot) {
        this.receivedBody = null;
        byte[] body = new byte[1];
        for (int i = 0; i < 1; ++i) {
            body[i] = 0;
        }
        // One zero byte of body; only the slot choice between 2 and 4 changes the header.
        sendPacket((byte) 2, (byte) 4, slot == 0 ? (byte) 2 : (byte) 4, (byte) 0, body);
    }

    /**
     * Header layout: byte 0 is 1, the four parameters land at offsets 1, 4, 5 and 6, offsets 2 and
     * 3 hold the fixed 22 and 5, and the body length is an int at 7. So an 11-byte header plus a
     * 4-byte body gives 15 bytes.
     */
    private void sendPacket(final byte sender, final byte platformId, final byte chargeType, final byte gameId, final byte[] body) {
        final byte[] buf = new byte[11 + body.length];
        buf[0] = 1;
        buf[1] = sender;
        buf[2] = 22;
        buf[3] = 5;
        buf[4] = platformId;
        buf[5] = chargeType;
        buf[6] = gameId;
        GameUtil.writeInt(buf, 7, body.length);
        System.arraycopy(body, 0, buf, 11, body.length);
        // The packet is assembled but not written to the stream; only a log line is printed.
        try {
            System.out.println(">>\u52aa\u627c\u635e\u652b\u98d8 \u83e9\u54e6\u5088\u4ef7\u80af\u4e30:");
        } catch (Exception e) {
            // Status 99 is the same error code run() uses, so a caller sees send and read failures
            // alike.
            this.status = 99;
            System.out.println("mSEND_PACKET()\u4fca\u77fe \u60ef\u79ef");
            System.out.println(e);
        }
    }

    /**
     * Maps cmd1 and cmd2 to a status code. Some cases also copy the body into receivedBody, which
     * run() sized to match, so the whole body is copied. Pairs not listed leave status unchanged
     * but still get the ack and close below.
     */
    private void dispatchPacket(final byte cmd1, final byte cmd2, final byte[] body) {
        switch (cmd1) {
            case 6: {
                switch (cmd2) {
                    case 11: {
                        System.out.println("\u6025\u62f1\u7a8d\u6241 \u5df1\u508d");
                        this.status = 11;
                        break;
                    }
                    case 12: {
                        System.out.println("\u6025\u62f1\u7a8d\u6241 \u89d2\u83e9::\u56fa\u6bbf\u5e9f\u8721\u5386");
                        this.status = 12;
                        break;
                    }
                }
                break;
            }
            case 7: {
                switch (cmd2) {
                    case 11: {
                        System.out.println("\u9b44\u6982\u5e9c\u80f6\u98d8 \u7f50\u4fc3");
                        System.arraycopy(body, 0, this.receivedBody, 0, this.receivedBody.length);
                        this.status = 6;
                        break;
                    }
                    case 21: {
                        System.out.println("\u9b44\u6982\u5e9c\u80f6\u98d8 \u6bbf\u5e9f \u5df1\u508d");
                        this.status = 7;
                        break;
                    }
                    case 31: {
                        System.out.println("\u9b44\u6982\u79d2\u5bb6\u5df1\u508d");
                        this.status = 8;
                        break;
                    }
                    case 32: {
                        System.out.println("\u9b44\u6982\u8e6c \u660f\u529b\u9602\u554a");
                        this.status = 9;
                        break;
                    }
                    case 33: {
                        System.out.println("\u660f\u529b \u89d2\u83e9 \u7281\u77eb\u6863\u7a8d\u5bc2");
                        this.status = 10;
                        break;
                    }
                    case 41: {
                        System.out.println("\u5907\u6982\u7a8d\u6241_\u5e9c\u80f6\u98d8 \u7f50\u4fc3. bodyByte:" + body.length);
                        System.arraycopy(body, 0, this.receivedBody, 0, this.receivedBody.length);
                        this.status = 2;
                        break;
                    }
                    case 51: {
                        System.out.println("\u60d1\u75e2\u5907\u6982_\u5907\u6982\u80af\u4e30. bodyByte:" + body.length);
                        this.status = 3;
                        break;
                    }
                    case 52: {
                        System.out.println("\u60d1\u75e2\u5907\u6982_\u9b44\u6982\u80af\u4e30\u7b49\u60d1\u524d. bodyByte:" + body.length);
                        this.status = 4;
                        break;
                    }
                    case 53: {
                        System.out.println("\u60d1\u75e2\u5907\u6982_\u8d39\u5f52");
                        this.status = 5;
                        break;
                    }
                }
                break;
            }
            case 3: {
                if (cmd2 == 11) {
                    System.out.println("\u73d0\u6b27 \u7f50\u75bd\u4fc3. bodyByte:" + body.length);
                    System.arraycopy(body, 0, this.receivedBody, 0, this.receivedBody.length);
                    this.status = 15;
                    break;
                }
                break;
            }
            case 4: {
                switch (cmd2) {
                    // 11 and 31 share one outcome, as do 21 with 41 and 22 with 42, so two command
                    // values lead to each status.
                    case 11:
                    case 31: {
                        System.out.println("\u5355\u635e\u78d0 \u5386\u5398 \u80af\u4e30");
                        this.status = 16;
                        break;
                    }
                    case 21:
                    case 41: {
                        System.out.println("\u5355\u635e\u78d0 \u80ba\u975b \u80af\u4e30. bodyByte:" + body.length);
                        System.arraycopy(body, 0, this.receivedBody, 0, this.receivedBody.length);
                        this.status = 17;
                        break;
                    }
                    case 22:
                    case 42: {
                        System.out.println("\u5355\u635e\u78d0\u554a \u7edd\u6f9c");
                        this.status = 18;
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (cmd2) {
                    case 11: {
                        System.out.println(">>\u9152\u635e\u888d\u5907\u6d9d\u80af\u4e30");
                        this.status = 19;
                        break;
                    }
                    case 12: {
                        System.out.println(">>\u8001\u8001\u8304\u6863\u6aac\u82de");
                        this.status = 20;
                        break;
                    }
                    case 13: {
                        System.out.println(">>\u5cbf\u57c3\u8304\u6863\u6aac\u82de");
                        this.status = 21;
                        break;
                    }
                }
                break;
            }
            case 5: {
                if (cmd2 == 11) {
                    System.out.println("\u508d\u7624\u8364\u4eb2 \u7f50\u75bd\u4fc3. bodyByte:" + body.length);
                    System.arraycopy(body, 0, this.receivedBody, 0, this.receivedBody.length);
                    this.status = 1;
                    break;
                }
                break;
            }
            case 8: {
                switch (cmd2) {
                    case 11: {
                        System.out.println("\u90f4\u5f00 \u5e9c\u80f6\u98d8 \u7f50\u6f9c");
                        System.arraycopy(body, 0, this.receivedBody, 0, this.receivedBody.length);
                        this.status = 13;
                        break;
                    }
                    case 21: {
                        System.out.println("\u9b44\u6982, \u6025\u62f1 \u7f50\u6241");
                        System.arraycopy(body, 0, this.receivedBody, 0, this.receivedBody.length);
                        this.status = 14;
                        break;
                    }
                }
                break;
            }
        }
        // Every dispatched packet, known or not, is acknowledged and then ends the session, since
        // closeStreams clears running.
        this.sendAck();
        this.closeStreams();
    }

    private void sendAck() {
        final byte[] body = new byte[1];
        for (int i = 0; i < 1; ++i) {
            body[i] = 0;
        }
        // Ack body is a single zero byte; the header carries 1 and 101 where the other requests
        // carry their command bytes.
        sendPacket((byte) 2, (byte) 1, (byte) 101, (byte) 0, body);
    }

    @Override
    public final void run() {
        // Progress counters are kept across loop passes so partial reads resume at the right
        // offset; both are reset only after a full packet.
        int headerRead = 0;
        int bodyRead = 0;
        final byte[] readPacketHead = new byte[11];
        byte[] readPacketBody = null;
        byte cmd1 = 0;
        byte cmd2 = 0;
        byte platformId = 0;
        byte chargeType = 0;
        byte gameId = 0;
        int byteCount = 0;
        byte cmd3 = 0;
        byte sender = 0;
        try {
            while (this.running) {
                while (headerRead < 11) {
                    System.out.println("run()--1:");
                    // A read of 0 bytes just loops again; end of stream throws an IOException with
                    // no message, which the catch block replaces with a default text.
                    int byteReadCount = this.input.read(readPacketHead, headerRead, 11 - headerRead);
                    if (byteReadCount > 0) {
                        headerRead += byteReadCount;
                    } else if (byteReadCount < 0) {
                        throw new IOException();
                    }
                }
                if (headerRead > 0) {
                    sender = readPacketHead[0];
                    // Incoming offsets 1 to 6 are read as charge type, platform, game, cmd1, cmd2,
                    // cmd3, a different order from the one sendPacket writes.
                    chargeType = readPacketHead[1];
                    platformId = readPacketHead[2];
                    gameId = readPacketHead[3];
                    cmd1 = readPacketHead[4];
                    cmd2 = readPacketHead[5];
                    cmd3 = readPacketHead[6];
                    final int bodyByteLen = GameUtil.readInt(readPacketHead, 7);
                    System.out.println(new StringBuffer().append("      SENDER :").append(sender).toString());
                    System.out.println(new StringBuffer().append(" CHARGE_TYPE :").append(chargeType).toString());
                    System.out.println(new StringBuffer().append(" PLATFORM_ID :").append(platformId).toString());
                    System.out.println(new StringBuffer().append("      GAMEID :").append(gameId).toString());
                    System.out.println(new StringBuffer().append("       CMD_1 :").append(cmd1).toString());
                    System.out.println(new StringBuffer().append("       CMD_2 :").append(cmd2).toString());
                    System.out.println(new StringBuffer().append("       CMD_3 :").append(cmd3).toString());
                    System.out.println(new StringBuffer().append("BODYDATA_LEN :").append(bodyByteLen).toString());
                    // A negative length, such as a corrupt header, fails here before any
                    // allocation.
                    if (bodyByteLen < 0) {
                        throw new IOException(new StringBuffer().append("BODYDATA_LEN :").append(bodyByteLen).toString());
                    }
                    final ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();
                    if (bodyByteLen > 0) {
                        // The buffer is capped at 4096 bytes and each read asks only for what
                        // remains, so the next packet's header is never consumed. A read of 0 or
                        // -1 ends the loop early.
                        final byte[] chunk = new byte[Math.min(bodyByteLen, 4096)];
                        while (bodyRead < bodyByteLen && (byteCount = this.input.read(chunk, 0, Math.min(chunk.length, bodyByteLen - bodyRead))) > 0) {
                            bodyStream.write(chunk, 0, byteCount);
                            bodyRead += byteCount;
                        }
                    }
                    readPacketBody = bodyStream.toByteArray();
                    this.receivedBody = new byte[readPacketBody.length];
                    if (bodyByteLen > 0) {
                        // A short body is logged and ends the loop through the catch block.
                        if (bodyRead < bodyByteLen) {
                            System.out.println("while\u4fca\u77fe::2");
                            throw new IOException(new StringBuffer().append("BODYDATA_LEN :").append(bodyRead).toString());
                        }
                        // Only packets with sender 2 and the fixed bytes 22 and 5 at offsets 2 and
                        // 3 (the same values sendPacket writes there) are dispatched. Packets with
                        // an empty body are skipped.
                        if (sender == 2 && platformId == 22 && gameId == 5) {
                            System.out.println("\u7e41\u7538\u7ee2\u542d\u5777");
                            this.dispatchPacket(cmd1, cmd2, readPacketBody);
                        }
                    }
                    headerRead = 0;
                    bodyRead = 0;
                }
                Thread.sleep(10L);
                Thread.yield();
            }
        } catch (Exception e) {
            // Any exception ends run(), sets status to 99 and closes the streams.
            this.status = 99;
            String m = e.getMessage();
            if (m == null) {
                m = new String("I/O Exception : read null");
            }
            // If the message equals one of these six codes, the next 256 bytes are read from the
            // stream and their text is raised and printed as an IOException. If reading fails, the
            // first exception's message is printed instead.
            if (m.compareTo("KCEN") == 0 || m.compareTo("UATO") == 0 || m.compareTo("UATT") == 0 || m.compareTo("UAFO") == 0 || m.compareTo("UAFT") == 0 || m.compareTo("UAFR") == 0) {
                byte[] buf = new byte[256];
                try {
                    this.input.readFully(buf, 0, 256);
                    final String s = new String(buf);
                    throw new IOException(s);
                } catch (Exception e2) {
                    e2.printStackTrace();
                    try {
                        throw new IOException(e.getMessage());
                    } catch (IOException ioE) {
                        ioE.printStackTrace();
                    }
                }
            }
            // Closes whatever streams are still open; it has no effect if dispatch already closed
            // them.
            this.closeStreams();
        }
    }
}
