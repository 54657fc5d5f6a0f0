package util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import app.util.SharedPrefsUtils;
import v4.CartGoods;

/**
 * The shop's label printer (a B21, over Bluetooth's serial port): connects to it, lays out one
 * label per goods unit (logo, goods, i/n, the order's remark and time) and sends each as a PNG
 * picture. The printer answers "MODEL" with its model and each "PRINT <bytes>" with "OK" once the
 * label is out. Auto-printing remembers the last label printed (userInfo/PrintLastOrder).
 */
public class PrinterHelper {

	/**
	 * The standard Serial Port Profile UUID, which the RFCOMM socket is opened against.
	 */
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final String MODEL = "B21";
	/** 48 mm at 8 dots a mm, by 30 mm. */
	private static final int LABEL_WIDTH = 384;
	private static final int LABEL_HEIGHT = 240;

	public static boolean autoPrintEnabled = true;
	/** The logo at the top of each label, as Base64 of a JPEG (the asset zmh.jpg). */
	public static String logoBase64;
	private static BluetoothSocket socket;

	/**
	 * Blocks: 0 connected, -1 failed, -2 a printer of another model.
	 */
	public static synchronized int connect(String macAddress) {
		try {
			// A device without Bluetooth or a malformed address throws a RuntimeException here,
			// which the catch turns into -1.
			BluetoothSocket printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress)
					.createRfcommSocketToServiceRecord(SERIAL_PORT);
			printer.connect();
			// The model is asked on the new socket before it replaces the stored one, so another
			// model never becomes the connection.
			if (!send(printer, "MODEL\n".getBytes(StandardCharsets.US_ASCII)).startsWith(MODEL)) {
				printer.close();
				return -2;
			}
			// Only a printer that answered with the right model is kept; until then socket stays
			// as it was.
			socket = printer;
			return 0;
		} catch (IOException | RuntimeException e) {
			return -1;
		}
	}

	/** 0 connected, -1 not. */
	public static int getConnectState() {
		// Null until the first successful connect, so -1 before it.
		return socket != null && socket.isConnected() ? 0 : -1;
	}

	/**
	 * Prints one label per entry, in the order given; stops at the first the printer does not
	 * take.
	 */
	public static synchronized void print(List<CartGoods> labels, boolean auto) {
		// An empty list prints nothing and stores no key.
		for (CartGoods goods : labels) {
			try {
				byte[] picture = layout(goods);
				ByteArrayOutputStream command = new ByteArrayOutputStream();
				// The header gives the picture's length so the printer knows where it ends: a
				// 5000-byte PNG goes as "PRINT 5000\n" then those 5000 bytes.
				command.write(("PRINT " + picture.length + "\n").getBytes(StandardCharsets.US_ASCII));
				command.write(picture);
				// With no connection, send fails on the null socket and the catch ends the run;
				// any answer but "OK" also ends it, leaving the rest unprinted.
				if (!"OK".equals(send(socket, command.toByteArray()))) {
					return;
				}
			} catch (IOException | RuntimeException e) {
				return;
			}
			// Stored only after the printer said OK, so the key always names the last label
			// actually out.
			if (auto) {
				SharedPrefsUtils.putValue("userInfo", "PrintLastOrder", goods.getPrintKey());
			}
		}
	}

	private static byte[] layout(CartGoods goods) {
		Bitmap label = Bitmap.createBitmap(LABEL_WIDTH, LABEL_HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(label);
		// A new bitmap is transparent; the white fill keeps the PNG from carrying an empty
		// background.
		canvas.drawColor(Color.WHITE);
		if (logoBase64 != null) {
			byte[] logo = Base64.decode(logoBase64, Base64.DEFAULT);
			Bitmap picture = BitmapFactory.decodeByteArray(logo, 0, logo.length);
			if (picture != null) {
				// The logo is scaled into a 64 by 64 square at (8, 8); the name starts at x 84,
				// right of it.
				canvas.drawBitmap(picture, null, new Rect(8, 8, 72, 72), null);
			}
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(36);
		// Text y values are baselines. Name and index text are drawn as given, while note and time
		// fall back to "" when null.
		canvas.drawText(goods.getName(), 84, 52, paint);
		paint.setTextSize(28);
		canvas.drawText(goods.getIndexText(), 8, 116, paint);
		canvas.drawText(goods.getOrderNote() == null ? "" : goods.getOrderNote(), 8, 160, paint);
		canvas.drawText(goods.getOrderTime() == null ? "" : goods.getOrderTime(), 8, 204, paint);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// PNG is lossless, so the quality of 100 has no effect.
		label.compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	/** Sends a command and reads the printer's one-line answer. */
	private static String send(BluetoothSocket printer, byte[] command) throws IOException {
		OutputStream out = printer.getOutputStream();
		out.write(command);
		out.flush();
		InputStream in = printer.getInputStream();
		StringBuilder answer = new StringBuilder();
		// Reads a byte at a time up to the newline, which is left out; each byte becomes one char,
		// so the answer is taken as ASCII.
		for (int c = in.read(); c != '\n'; c = in.read()) {
			// A stream that ends before the newline throws rather than returning a partial answer.
			if (c < 0) {
				throw new EOFException();
			}
			answer.append((char) c);
		}
		return answer.toString();
	}
}
