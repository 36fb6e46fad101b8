/*
 * Runs one Bluetooth print job at a time on a worker thread and reports its progress back through
 * Android messages. startPrint stops any earlier job, then gives a new PrintJobThread copies of
 * the receipt and options, the debugMode flag and replyMessenger before starting it. The thread
 * opens a socket, checks that the printer answers, sends setup commands and the items, closes the
 * socket, and posts message codes that ReplyHandler turns into notifyState and notifyStatus calls.
 * The socket field is shared between threads, so it is only read and replaced through the
 * synchronized getSocket and setSocket.
 */
package com.obtafen.printing;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothPrinter extends BasePrinter {

	static class ByteReaderThread extends Thread
	{
		// no reading is implemented; always fails
		public byte[] readBytes()
		{
			throw null;
		}
	}
	/**
	 * Guarded by this object's monitor through getSocket and setSocket; ReplyHandler installs it
	 * when message 12 arrives.
	 */
	BluetoothSocket socket;	
	ByteReaderThread readerThread;
	PrintJobThread printThread = null;

	/**
	 * Worker threads post to this messenger, so their results are handled on the looper of the
	 * thread that constructed the printer.
	 */
	final protected Messenger replyMessenger = new Messenger(new ReplyHandler());

	/**
	 * Returns false if interrupted; catching the exception clears the interrupt flag, so callers
	 * carry on after a shortened pause.
	 */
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
		// Stopping first keeps at most one job running.
		stopPrint();
		try
		{
			// All setters must run before start(), because run() takes its snapshot of receipt,
			// flag and options when it begins.
			printThread = new PrintJobThread();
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
		stopPrintThread();
		abortReader();
	}

	synchronized BluetoothSocket getSocket()
	{
		return socket;
	}

	/**
	 * Does nothing unless a reader thread is alive; it then sends EOT on the current socket,
	 * interrupts the reader and reports result 11.
	 */
	public void abortReader()
	{
		if(readerThread != null && readerThread.isAlive())
		{
			BluetoothSocket btSocket = getSocket();
			if(btSocket != null)
			{
				try {
					PrinterProtocol.sendEot(btSocket.getOutputStream());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try
			{
				readerThread.interrupt();
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}
			notifyResult(11, "", "");
		}
	}

	/**
	 * Exceptions from stop() are swallowed; the field is cleared either way, so the next
	 * startPrint builds a fresh thread.
	 */
	public void stopPrintThread()
	{
		if(printThread ==  null)
			return;

		try
		{
			printThread.stop();
		}catch(Exception ex)
		{
		}
		printThread = null;
	}

	/**
	 * A different socket closes the old one first; passing the same socket again keeps it open,
	 * and passing null closes and clears it.
	 */
	public synchronized void setSocket(BluetoothSocket newSocket)
	{
		if(socket != null && socket != newSocket)
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		socket = newSocket;
	}




	class ReplyHandler extends Handler
	{

		@Override
		public void handleMessage(Message msg) 
		{
			// Codes 1, 2, 4 and 5 become notifyState with empty text; code 3 carries the error
			// count in arg1, which run() sets to 0 on success and 1 otherwise.
			switch(msg.what)
			{
			case 1:
				notifyState(1, "");
				break;
			case 2:
				notifyState(2, "");
				break;
			case 5:
				notifyState(5, "");	
				break;
			case 4:
				notifyState(4, "");
				break;
			case 3:
				notifyStatus(3, msg.arg1);
				break;
			case 12:
				setSocket((BluetoothSocket) msg.obj);
				super.handleMessage(msg);
				break;
			case 6:
				if(readerThread != null)
				{
					synchronized(options)
					{
						options.printerName.equals("");
					}
					readerThread.readBytes();
					throw null;
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	class PrintJobThread extends Thread {

		public Messenger replyMessenger;
		Receipt receipt = new Receipt();
		/**
		 * A one-element array gives a fixed object to lock on while its value changes.
		 */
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



		/**
		 * Returns null when cloning fails.
		 */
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

		/**
		 * Sends per-item formatting, then the text. Spacing is set only when either scale is at
		 * least 1, and a non-negative lineSpacing is passed to setUnderline. Alignment is 1 for
		 * CENTER, 2 for RIGHT and 0 for anything else. Font ordinal 2 goes through TextPrinterAlt;
		 * every other font uses printLine. A failed flush is only logged, so the job moves on to
		 * the next item.
		 */
		void printItem(OutputStream stream, Receipt.ReceiptItem item) throws IOException
		{
			boolean set_spacing = item.widthScale >= 1 || item.heightScale >= 1;
			if(set_spacing)
				EscPosCommands.setSpacing(stream, item.heightScale, item.widthScale);
			if(item.lineSpacing >= 0)
				EscPosCommands.setUnderline(stream, item.lineSpacing);

			if(item.align == Receipt.ReceiptItem.Align.CENTER)
				EscPosCommands.setAlignment(stream, 1);
			else
				EscPosCommands.setAlignment(stream, item.align == Receipt.ReceiptItem.Align.RIGHT ? 2 : 0);

			switch(item.fontType.ordinal())
			{
			case 2:
				TextPrinterAlt.printText(item.text, stream);
				break;
			default:
				PrinterProtocol.printLine(stream, item.text);
				break;
			}

			try{
				stream.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		/**
		 * Sends a paper status request, then polls every 100 ms for up to 5000 ms (50 polls) until
		 * a byte is available. It returns true only if exactly one byte is read, whatever its
		 * value.
		 */
		boolean checkPrinterReady(InputStream inputStream, OutputStream outputStream) {
			int packet_size = 1;
			int timeout = 5000;
			byte[] packet = new byte[packet_size];

			if(PrinterProtocol.sendPaperStatusRequest(outputStream))
			{
				int msecs = 0;
				try {
					while(inputStream.available() == 0 && msecs < timeout)
					{
						sleepMillis(100);
						msecs += 100;
					}
					if(msecs >= timeout)
						return false;
					if(inputStream.read(packet) == packet_size)
						return true;
				} catch (IOException e) {						
					e.printStackTrace();
				}
			}
			return false;
		}	

		void sendState(int state)
		{
			sendMessage(state, 0);
		}

		/**
		 * Does nothing when no messenger was set.
		 */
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

		/**
		 * A null receipt or a failed clone leaves an empty Receipt; only a failed clone returns
		 * false.
		 */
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
			// Works on copies, so later setter calls do not affect a running job.
			Receipt receipt = copyReceipt();
			boolean running = isRunning();
			DeviceOptions options = copyOptions();

			// Stays 1 unless every step up to the trailing newline succeeds.
			int errors = 1;
			sendState(1);
			// An empty printerName is replaced by a fixed default name.
			BluetoothSocket socket = BluetoothPrinterSocket.GetSocket(options, options.printerName.equals("") ? "WOOSIM" : options.printerName);

			if ((receipt.items.size() > 0) && (socket != null))
			{
				try
				{
					OutputStream outputStream = socket.getOutputStream();
					InputStream inputStream = socket.getInputStream();
					if(checkPrinterReady(inputStream, outputStream))
					{
						sendState(2);								

						// Each setup command is followed by a 50 ms pause before items are sent.
						PrinterProtocol.sendEot(outputStream);

						EscPosCommands.setDefaultInternationalCharset(outputStream);
						sleepMillis(50);

						EscPosCommands.setDefaultSpacing(outputStream);
						sleepMillis(50);


						EscPosCommands.alignLeft(outputStream);
						sleepMillis(50);


						EscPosCommands.setUnderline(outputStream, 0);

						for(Receipt.ReceiptItem item : receipt.items)
						{

							// Plain items always print; otherwise underlined items print when
							// running is true and bold items when it is false. For example, with
							// running false a bold item prints and an underline-only item is
							// skipped.
							if((item.underline && running) ||  (item.bold && !running) || (!item.bold && !item.underline))
							{
								printItem(outputStream, item);
								sleepMillis(100);
							}

						}
						if(receipt.items.size() > 0)
						{
							PrinterProtocol.printLine(outputStream, "\n");
							sleepMillis(50);
							outputStream.flush();
						}
						errors = 0;
					}

				}catch(IOException ex)
				{
					ex.printStackTrace();
				}
			}
			// The socket is closed whether or not printing succeeded, before the final status is
			// posted.
			if(socket != null)
			{
				try
				{
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			sendMessage(3, errors);

		}
	}




}
