/*
 * startPrint() drops any earlier print thread and starts a PrintThread with copies of the receipt,
 * the copy flag and the options. The thread connects to the paired SPP-R210, asks the printer for
 * its status, sends setup commands and the receipt lines, closes the socket and reports through
 * replyMessenger. MessageHandler turns those messages into BasePrinter's StatusEvents: 1 started,
 * 2 printer ready, 3 done with arg 0 for ok or 1 for error. The handler runs on the thread that
 * constructed the printer, which therefore needs a Looper.
 */
package com.obtafen.printing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class SppR210Printer extends BasePrinter {


	final protected Messenger replyMessenger = new Messenger(new MessageHandler());

	PrintThread printThread = null;

	static boolean sleepMillis(int msec)
	{
		try {
			Thread.sleep(msec);
			return true;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}

	}

	@Override
	public boolean startPrint()
	{
		stopPrint();
		try
		{
			printThread = new PrintThread();
			printThread.replyMessenger = replyMessenger;
			printThread.setReceipt(receipt);
			printThread.setRunning(debugMode);
			printThread.setOptions(this.options);
			printThread.start();
			return true;
		}catch(Exception except)
		{
			return false;
		}
	}

	@Override
	public void stopPrint()
	{
		if(printThread == null)
			return;
		
		try
		{
			printThread.stop();
		}catch(Exception ex)
		{
		}
		printThread = null;
	}

	BluetoothSocket connectSocket()
	{
		// Only a paired device whose name matches the pattern is tried; without one the method
		// returns null.
		String address = BluetoothPrinterSocket.GetFirstMacWithPattern("SPP-R210.*");
		if(address != null)
		{
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
			try
			{
				BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
				sleepMillis(500);
				// Discovery is cancelled before connecting, because a running discovery slows a
				// Bluetooth connection down.
				BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
				sleepMillis(500);
				try
				{
					socket.connect();
					sleepMillis(500);
					return socket;
				} catch (IOException e) {
					e.printStackTrace();
					try {
						socket.close();
					} catch (IOException closeError) {
						closeError.printStackTrace();
					}
					return null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	class MessageHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case 1:
				SppR210Printer.this.notifyState(1, "");
				break;
			case 2:
				SppR210Printer.this.notifyState(2, "");
				break;
			case 3:
				notifyStatus(3, msg.arg1);
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	class PrintThread extends Thread {

		public Messenger replyMessenger;
		Receipt receipt = new Receipt();
		boolean running[] = {false};
		DeviceOptions options = new DeviceOptions();

		private boolean isRunning()
		{
			boolean run;
			synchronized (running)
			{
				run = running[0];
			}
			return run;

		}



		private Receipt copyReceipt()
		{
			Receipt copy = null;
			synchronized (receipt) {
				try {
					copy = (Receipt) this.receipt.clone();
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
					copy = null;
				}
			}
			return copy;

		}

		DeviceOptions copyOptions()
		{

			synchronized (options) {
				return (DeviceOptions) options.clone();
			}

		}

		void printItem(OutputStream stream, Receipt.ReceiptItem item) throws IOException
		{
			// setSpacing raises scales below 1 to 1, so the command is only sent when either scale
			// is 1 or more. For example, widthScale 2 with heightScale 0 sends GS ! 0x10: double
			// width, normal height.
			boolean set_spacing = item.widthScale >= 1 || item.heightScale >= 1;
			if(set_spacing)
				EscPosCommands.setSpacing(stream, item.heightScale, item.widthScale);
			// A negative lineSpacing leaves the underline as it is; 0 and above set it, capped at
			// 2 by setUnderline.
			if(item.lineSpacing >= 0)
				EscPosCommands.setUnderline(stream, item.lineSpacing);
			
			if(item.align == Receipt.ReceiptItem.Align.CENTER)
				EscPosCommands.setAlignment(stream, 1);
			else
				EscPosCommands.setAlignment(stream, item.align == Receipt.ReceiptItem.Align.RIGHT ? 2 : 0);

			// The fontType constant with ordinal 2 prints the text as a QR code; every other
			// constant prints it as a plain line.
			switch(item.fontType.ordinal())
			{
				case 2:
					QrCodePrinter.printQrCode(item.text, stream);
					break;
				default:
					EscPosCommands.writeLine(stream, item.text);
					break;
			}

			try{
				stream.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		
		boolean checkPrinterReady(InputStream inputStream, OutputStream outputStream) {
			int b;
			boolean printerReady = false;
			
			try {
				// This is DLE EOT 1, the ESC/POS real-time printer status request. Only a reply
				// byte of exactly 0x12 counts as ready; a closed stream or a write or read error
				// counts as not ready.
				outputStream.write(new byte[] {0x10, 0x04, 0x01});
				
				if((b = inputStream.read()) >= 0)
				{
					printerReady = b == 0x12;
				}else
				{
					return false;
				}
				
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
	
			return printerReady;
		}

		boolean probePrinter(InputStream inputStream, OutputStream outputStream) {
			return checkPrinterReady(inputStream, outputStream);
		}



		void sendState(int state)
		{
			sendMessage(state, 0);
		}

		void sendMessage(int what, int arg1)
		{
			if(replyMessenger != null)
			{
				Message msg = new Message();
				msg.what = what;
				msg.arg1 = arg1;
				try {
					replyMessenger.send(msg);

				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		public void setRunning(boolean run)
		{
			synchronized(running)
			{
				running[0] = run;
			}
		}

		void setOptions(DeviceOptions options)
		{
			synchronized (this) {
				this.options = (DeviceOptions) options.clone();
			}
		}

		public boolean setReceipt(Receipt receipt) {
			boolean result = true;  

			synchronized (this.receipt)
			{
				if (receipt != null)
				{
					try {
						this.receipt = (Receipt) receipt.clone();
					} catch (CloneNotSupportedException e) {
						result = false;
						e.printStackTrace();
						this.receipt = new Receipt();
					}

				}else

					this.receipt = new Receipt();

			}
			return result;
		}

		@Override
		public void run() {
			Receipt receipt = copyReceipt();
			boolean running = isRunning();
			copyOptions();

			// Stays 1 unless the printer answered ready and every line was written without an
			// IOException; the final message 3 carries this value.
			int errors = 1;
			sendState(1);
			BluetoothSocket socket = connectSocket();

			if ((receipt.items.size() > 0) && (socket != null))
			{
				try
				{
					OutputStream outputStream = socket.getOutputStream();
					InputStream inputStream = socket.getInputStream();
					if(probePrinter(inputStream, outputStream))
					{
						sendState(2);	

						// The setup goes in this order: wake the link, code page PC437 with the
						// default character set, 30-dot line spacing, left alignment, no
						// underline. Each item then sets its own format.
						EscPosCommands.writeEmptyBlock(outputStream);
						sleepMillis(100);
						
						EscPosCommands.setDefaultCodePage(outputStream);
						EscPosCommands.setDefaultInternationalCharset(outputStream);
						sleepMillis(100);
						
						EscPosCommandsCompat.setDefaultSpacing(outputStream);
						sleepMillis(100);
			
						
						EscPosCommands.alignLeft(outputStream);
						sleepMillis(100);
						
						
						EscPosCommands.setUnderline(outputStream, 0);

						for(Receipt.ReceiptItem item : receipt.items)
						{
							
							// The copy flag picks the lines. Underline marks lines printed only
							// when the flag is set, bold marks lines printed only when it is
							// clear, and lines with neither always print; a line with both prints
							// in either case.
							if((item.underline && running) ||  (item.bold && !running) || (!item.bold && !item.underline))
							{
								printItem(outputStream, item);
								sleepMillis(100);
							}
							
						}
						if(receipt.items.size() > 0)
						{
							// writeLine adds its own newline, so this sends two line feeds after
							// the receipt.
							EscPosCommands.writeLine(outputStream, "\n");
							sleepMillis(100);
							outputStream.flush();
						}
						errors = 0;
					}

				}catch(IOException ex)
				{
					ex.printStackTrace();
				}
			}
			if(socket != null)
			{
				try
				{
					sleepMillis(1000);
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Sent on every path, including when no socket was found or the receipt was empty.
			sendMessage(3, errors);

		}
	}




}
