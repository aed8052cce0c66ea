/*
 * Stand-in for the ControlPro CP5 interface (and the Microchip demo board the Usb test screen flashes),
 * which cannot be had here. It holds the device's state and answers the app's 64-byte packets
 * [cmd, length, payload...] on its own thread, at the far end of the USB cable (see connect()).
 */
package com.syvatec.controlpro.standin;

import com.syvatec.controlpro.accessory.ControlProAccessory;
import com.syvatec.controlpro.accessory.ControlProAccessory.CP5ApplicationCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ControlProDevice {
	/** APPLICATION and BOOTLOADER are the CP5's modes; TEST_BOARD is the demo board of activity/Usb. */
	public enum Mode { APPLICATION, BOOTLOADER, TEST_BOARD }

	public Mode mode = Mode.APPLICATION;
	public String productName = "CP5";
	public byte[] firmware = { 1, 0, 0 };
	/** Bootloader x.y.z, then hardware x.y. */
	public byte[] bootloader = { 1, 0, 0, 1, 0 };
	/** Switches as the person set them: 8 car switches, 4 radio switches, a set bit is a switch down. */
	public int carDip = 255, radioDip = 15;
	/** 255: not configured. */
	public int vehicleConfig = 255, radioConfig = 255;
	public byte[] remapTable = filled(32);
	/** 31 OE steering-wheel buttons then 31 radio functions, each list ended by 0xFF. */
	public byte[] oeButtons = filled(62);
	public byte[] userMemory = filled(32);
	/** Steering-wheel button learnt for each radio function, 0xFF: not learnt. */
	public byte[] learnTable = filled(31);
	public boolean learning;
	/** Records flashed since the last erase (CP5 bootloader), and what the demo board holds. */
	public final List<String> image = new ArrayList<String>();
	public final ByteArrayOutputStream boardFlash = new ByteArrayOutputStream();

	private boolean erased, appValid = true, boardDone;
	private int learnIndex, boardBuffer = 128, boardFree;
	private SocketChannel link;
	private volatile boolean working;
	private Runnable after;

	/** The USB accessory strings of the current mode: manufacturer, model, description, version. */
	String[] accessory() {
		if (mode == Mode.TEST_BOARD)
			return new String[] { "Microchip Technology Inc.", "Basic Accessory Demo", "Microchip demo board bootloader", "1.0" };
		String version = mode == Mode.BOOTLOADER ? bootloader[0] + "." + bootloader[1] : firmware[0] + "." + firmware[1];
		return new String[] { "Syvatec", "ControlPro", mode == Mode.BOOTLOADER ? "ControlPro USB Bootloader" : "ControlPro CP5", version };
	}

	/** Plugs the cable: a connected socket pair; the device serves one end, the other is the app's. */
	synchronized SocketChannel connect() throws IOException {
		disconnect();
		SocketChannel app;
		try (ServerSocketChannel server = ServerSocketChannel.open()) {
			server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			app = SocketChannel.open(server.getLocalAddress());
			link = server.accept();
		}
		app.setOption(StandardSocketOptions.TCP_NODELAY, true);
		link.setOption(StandardSocketOptions.TCP_NODELAY, true);
		final SocketChannel ch = link;
		Thread t = new Thread(new Runnable() {
			@Override public void run() { serve(ch); }
		}, "ControlProDevice");
		t.setDaemon(true);
		t.start();
		return app;
	}

	/** Pulls the cable: the app's reads and writes then fail, as on a detached accessory. */
	synchronized void disconnect() {
		if (link != null)
			try {
				link.setOption(StandardSocketOptions.SO_LINGER, 0); // reset, not end of stream
				link.close();
			} catch (IOException e) {
			}
		link = null;
	}

	/** Between a packet and the end of what it set off (replies, a delayed status). */
	boolean busy() {
		return working;
	}

	/**
	 * A person presses a steering-wheel button; only learn mode hears it (learn status 35: learnt, or error
	 * for a button already learnt). Settle between presses: the app reads every packet into one buffer.
	 */
	public void pressButton(int button) {
		byte[] status;
		SocketChannel ch;
		synchronized (this) {
			if (!learning)
				return;
			boolean known = false;
			for (byte b : learnTable)
				known |= (b & 0xFF) == button;
			status = learnStatus(known ? 0 : 1, 0, known ? 1 : 0);
			if (!known && learnIndex < learnTable.length)
				learnTable[learnIndex++] = (byte) button;
			ch = link;
		}
		send(ch, status);
	}

	private void serve(SocketChannel ch) {
		ByteBuffer in = ByteBuffer.allocate(64);
		try {
			while (true) {
				in.clear();
				while (in.hasRemaining())
					if (ch.read(in) < 0)
						return;
				working = true;
				byte[] reply;
				Runnable then;
				synchronized (this) {
					reply = answer(in.array());
					then = after;
					after = null;
				}
				if (reply != null)
					send(ch, reply);
				if (then != null)
					then.run();
				working = false;
			}
		} catch (IOException e) {
			// cable pulled
		} finally {
			working = false;
		}
	}

	private void send(SocketChannel ch, byte[] packet) {
		if (ch == null)
			return;
		synchronized (ch) {
			try {
				ByteBuffer out = ByteBuffer.wrap(packet);
				while (out.hasRemaining())
					ch.write(out);
			} catch (IOException e) {
				// cable pulled
			}
		}
	}

	/** The reply to one packet, null when the device answers nothing. */
	private byte[] answer(byte[] p) {
		int cmd = p[0] & 0xFF, len = Math.min(p[1] & 0xFF, 62);
		byte[] data = Arrays.copyOfRange(p, 2, 2 + len);
		if (mode == Mode.TEST_BOARD)
			return board(cmd, data);
		if (mode == Mode.BOOTLOADER)
			return bootloader(cmd, data, p[1] & 0xFF);
		CP5ApplicationCommand[] all = CP5ApplicationCommand.values();
		switch (cmd < all.length ? all[cmd] : CP5ApplicationCommand.kCP5ApplicationNone) {
		case kCP5ApplicationCmdGetProductName:
			return reply(cmd + 1, Arrays.copyOf(productName.getBytes(StandardCharsets.US_ASCII), 8));
		case kCP5ApplicationCmdGetProductVersion:
			return reply(cmd + 1, firmware);
		case kCP5ApplicationCmdBootloaderVersion:
			return reply(cmd + 1, bootloader);
		case kCP5ApplicationCmdGetCurrentDipSwitches:
			return reply(cmd + 1, new byte[] { (byte) carDip, (byte) radioDip });
		case kCP5ApplicationCmdUmsGetVehicleConfig:
			return reply(cmd + 1, new byte[] { (byte) vehicleConfig });
		case kCP5ApplicationCmdUmsSetVehicleConfig:
			if (len > 0)
				vehicleConfig = data[0] & 0xFF;
			return reply(cmd + 1, new byte[] { (byte) (len > 0 ? 1 : 0) });
		case kCP5ApplicationCmdUmsGetRadioConfig:
			return reply(cmd + 1, new byte[] { (byte) radioConfig });
		case kCP5ApplicationCmdUmsSetRadioConfig:
			if (len > 0)
				radioConfig = data[0] & 0xFF;
			return reply(cmd + 1, new byte[] { (byte) (len > 0 ? 1 : 0) });
		case kCP5ApplicationCmdAmsGetSwcRemapTable:
			return reply(cmd + 1, remapTable);
		case kCP5ApplicationCmdAmsSetSwcRemapTable:
			System.arraycopy(data, 0, remapTable, 0, Math.min(len, remapTable.length));
			return reply(cmd + 1, new byte[] { (byte) (len == remapTable.length ? 1 : 0) });
		case kCP5ApplicationCmdGetAvailbleOeSwcButtons:
			return reply(cmd + 1, oeButtons);
		case kCP5ApplicationCmdGetUserMem:
			return reply(cmd + 1, userMemory);
		case kCP5ApplicationCmdSetUserMem:
			System.arraycopy(data, 0, userMemory, 0, Math.min(len, userMemory.length));
			return reply(cmd + 1, new byte[] { (byte) (len > 0 ? 0 : 1) });
		case kCP5ApplicationCmdLearnMode:
			return learn(cmd + 1, data);
		case kCP5ApplicationCmdJumpToBootloader:
			mode = Mode.BOOTLOADER;
			replug();
			return null;
		default:
			return reply(ControlProAccessory.kCP5ApplicationCmdError, new byte[] { (byte) cmd });
		}
	}

	/* Learn command payload: [start, -, skip, stop, -]; each is acknowledged (36: 1 done, 0 refused). */
	private byte[] learn(int ack, byte[] d) {
		if (d.length >= 4 && d[0] == 1) {
			learning = true;
			learnIndex = 0;
			Arrays.fill(learnTable, (byte) 0xFF);
		} else if (d.length >= 4 && d[2] == 1 && learning) {
			learnIndex++;
		} else if (d.length >= 4 && d[3] == 1 && learning) {
			learning = false;
			final byte[] ended = learnStatus(0, 1, 0);
			final SocketChannel ch = link;
			after = new Runnable() {
				@Override public void run() {
					pause(100); // the app reads ack and status into one buffer: let it handle the ack first
					send(ch, ended);
				}
			};
		} else {
			return reply(ack, new byte[] { 0 });
		}
		return reply(ack, new byte[] { 1 });
	}

	/* Learn status 35: [function, learnt, -, learn mode ended, error]. */
	private byte[] learnStatus(int learnt, int ended, int error) {
		return reply(CP5ApplicationCommand.kCP5ApplicationCmdLearnMode.ordinal(),
				new byte[] { (byte) learnIndex, (byte) learnt, 0, (byte) ended, (byte) error });
	}

	private byte[] bootloader(int cmd, byte[] data, int len) {
		if (cmd == (ControlProAccessory.kCP5BootloaderEraseChip & 0xFF)) {
			erased = true;
			appValid = false;
			image.clear();
			return reply(cmd, new byte[] { 0 });
		}
		if (cmd == (ControlProAccessory.kCP5BootloaderFlashData & 0xFF)) {
			int reason = flash(new String(data, StandardCharsets.US_ASCII).replaceFirst("^\\s+", ""), len);
			return reply(ControlProAccessory.kCP5BootloaderFlashDataRsp, new byte[] { (byte) (reason == 0 ? 1 : 0), (byte) reason });
		}
		if (cmd == (ControlProAccessory.kCP5BootloaderRunApplication & 0xFF)) {
			String fw = tag("VERSION"), bl = tag("BOOTLOADER");
			if (fw != null) {
				firmware = version(fw, firmware);
				appValid = true;
			}
			if (bl != null)
				bootloader = version(bl + "." + bootloader[3] + "." + bootloader[4], bootloader);
			// a valid application starts; a bootloader (updater) image restarts the bootloader; nothing: stays
			boolean restarts = appValid || !image.isEmpty();
			if (restarts) {
				mode = appValid ? Mode.APPLICATION : Mode.BOOTLOADER;
				erased = false;
				image.clear();
				replug();
			}
			return reply(cmd, new byte[] { (byte) (restarts ? 1 : 0) });
		}
		if (cmd == CP5ApplicationCommand.kCP5ApplicationCmdJumpToBootloader.ordinal()
				|| cmd == CP5ApplicationCommand.kCP5ApplicationCmdLearnMode.ordinal())
			return null; // the app reads no reply to these; the bootloader ignores them
		return reply(ControlProAccessory.kCP5BootloaderUnKnownCmdRsp, new byte[] { (byte) cmd });
	}

	/* One .pufx record: 0 flashed, 1 bad line delimiter, 2 bad line length, 3 bad checksum, 4 unknown line. */
	private int flash(String rec, int len) {
		if (len > 62 || len < 3)
			return 2;
		if (!rec.endsWith(" !"))
			return 1;
		String body = rec.substring(0, rec.length() - 2);
		if (!erased || !body.startsWith(":"))
			return 4;
		if (body.matches(":([0-9A-Fa-f]{2})+")) { // Intel HEX: count, address, type, data, checksum
			int sum = 0, n = (body.length() - 1) / 2;
			for (int i = 0; i < n; i++)
				sum += Integer.parseInt(body.substring(1 + 2 * i, 3 + 2 * i), 16);
			if (n < 5 || Integer.parseInt(body.substring(1, 3), 16) != n - 5)
				return 2;
			if ((sum & 0xFF) != 0)
				return 3;
		} else if (!body.matches(":[A-Z]+( [0-9.]+)?")) {
			return 4;
		}
		image.add(body);
		return 0;
	}

	/** The version of a header record (":VERSION 1.1.0") in the flashed image. */
	private String tag(String name) {
		for (String r : image)
			if (r.startsWith(":" + name + " "))
				return r.substring(name.length() + 2);
		return null;
	}

	/* The demo board's bootloader protocol: Usb.MSG_TYPES ordinals. */
	private byte[] board(int cmd, byte[] data) {
		switch (cmd) {
		case 9: // SEND_MAX_PACKET_SIZE
			return reply(cmd, new byte[] { (byte) (data.length == 1 && (data[0] & 0xFF) <= 64 ? 0 : 1) });
		case 2: // GET_BUFFER_SIZE
			boardFree = boardBuffer;
			return reply(cmd, new byte[] { (byte) (boardBuffer >> 8), (byte) boardBuffer });
		case 3: // ERASE_CHIP
			boardFlash.reset();
			boardDone = false;
			boardFree = boardBuffer;
			return reply(cmd, new byte[] { 0 });
		case 4: // FLASH_DATA, answered by FLASH_DATA_RET: 1 taken, 0 more than the buffer holds
			if (data.length > boardFree)
				return reply(8, new byte[] { 0 });
			boardFlash.write(data, 0, data.length);
			boardFree -= data.length;
			if (boardFree == 0)
				boardFree = boardBuffer; // buffer written to flash
			return reply(8, new byte[] { 1 });
		case 5: // FLASH_DATA_DONE: ok, then the byte count
			int n = boardFlash.size();
			boardDone = n > 0;
			return reply(cmd, new byte[] { (byte) (boardDone ? 1 : 0), (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n });
		case 7: // GET_VERIFY_DATA at a 32-bit address: count, then up to 61 bytes
			byte[] flash = boardFlash.toByteArray(), out = new byte[62];
			int at = data.length < 4 ? flash.length : (data[0] & 0xFF) << 24 | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | data[3] & 0xFF;
			int count = Math.max(0, Math.min(61, flash.length - at));
			out[0] = (byte) count;
			System.arraycopy(flash, Math.min(at, flash.length), out, 1, count);
			return reply(cmd, out);
		case 6: // RUN_APP: 0 started
			return reply(cmd, new byte[] { (byte) (boardDone ? 0 : 1) });
		default:
			return reply(0, new byte[] { (byte) cmd });
		}
	}

	/* Re-enumerates as the real device does after switching mode: unplugged, then plugged in again. */
	private void replug() {
		after = new Runnable() {
			@Override public void run() { Host.replug(ControlProDevice.this); }
		};
	}

	private static byte[] reply(int cmd, byte[] payload) {
		byte[] p = new byte[64];
		p[0] = (byte) cmd;
		p[1] = (byte) payload.length;
		System.arraycopy(payload, 0, p, 2, payload.length);
		return p;
	}

	private static byte[] version(String v, byte[] old) {
		byte[] b = old.clone();
		String[] parts = v.trim().split("\\.");
		for (int i = 0; i < Math.min(parts.length, b.length); i++)
			b[i] = (byte) Integer.parseInt(parts[i]);
		return b;
	}

	private static byte[] filled(int n) {
		byte[] b = new byte[n];
		Arrays.fill(b, (byte) 0xFF);
		return b;
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
