/*
 * Keeps one streaming HTTPS connection that receives push-to-talk audio, using static state that
 * every instance shares. startPttChannel builds the receive URL, marks the mode active and starts
 * a PttTask on the thread pool, closing any earlier task first. The task reads framed packets and
 * passes audio payloads to the listener. When its connection ends, onPTTConnectionDropped
 * reconnects after a delay while the mode is active, or tells the listener once the channel has
 * been stopped. The static synchronized methods share the class lock, so starts, stops, packet
 * delivery and drop handling run one at a time.
 */
package com.tortaza.sdk.internal.remote;

import android.os.AsyncTask;
import android.os.RemoteException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * This class is responsible for PTT channel
 */
public class PttManager
{
	/**
	 * 7 * 256 = 1792 ms, waited before each reconnect attempt.
	 */
	private static final long PTT_RESTART_DELAY = 7 * 256;

	private static final String PTT_URL_FORMAT = "%1$s/%2$s/cam_ptt_recv.cgi?session_id=%3$s";

	private static boolean mPttModeActivated = false;

	private static String mPttUrl = null;

	private static PttChannelListener mPttChannelListener;

	private static PttTask mPttTask;

	public void startPttChannel(String serverUrl, String sessionId, int port) throws RemoteException
	{
		doStartPTTChannel(serverUrl, sessionId, port);
	}

	public void stopPttChannel()
	{
		doStopPTTChannel();
	}

	public void setPttChannelListener(PttChannelListener pttChannelListener)
	{
		mPttChannelListener = pttChannelListener;
	}

	private void doStartPTTChannel(String serverUrl, String sessionId, int port)
	{
		mPttModeActivated = true;
		mPttUrl = String.format(PTT_URL_FORMAT, "https://" + serverUrl.replace("https://", "").replace("http://", ""), port, sessionId);
		startPttThread();
	}

	private static synchronized void startPttThread()
	{
		// A reconnect that fires after doStopPTTChannel finds the URL cleared and the flag off, so
		// it does nothing.
		if (mPttUrl == null || !mPttModeActivated)
			return;

		if (mPttTask != null)
		{
			// close cancels the old task, so its drop callback sees isCancelled and does not start
			// another reader.
			mPttTask.close();
		}

		mPttTask = new PttTask(mPttUrl);
		mPttTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static synchronized void doStopPTTChannel()
	{
		if (mPttTask != null)
		{
			mPttTask.close();
		}
		mPttModeActivated = false;
		mPttUrl = null;
	}

	private static synchronized void onPTTPacketReceived(byte[] pttPacket, int length, int sourceId)
	{
		if (mPttChannelListener != null)
		{
			// Runs on the reader thread while holding the class lock, so a slow listener delays
			// stops and restarts.
			mPttChannelListener.onPttPacketReceived(pttPacket, length, sourceId);
		}
	}

	/**
	 * Runs on the reader's background thread. While PTT mode is active the listener is not told;
	 * the channel reconnects after the delay instead. The wait releases the class lock, so packet
	 * delivery, stops and restarts go on meanwhile.
	 */
	private static synchronized void onPTTConnectionDropped(PttTask task)
	{
		if (mPttModeActivated)
		{
			// A cancelled task means the drop was requested, and a replaced one is no longer the
			// channel, so neither is restarted.
			if (task == mPttTask && !task.isCancelled())
			{
				try
				{
					PttManager.class.wait(PTT_RESTART_DELAY);
				}
				catch (InterruptedException e)
				{
				}
				if (task == mPttTask && !task.isCancelled())
				{
					startPttThread();
				}
			}
		}
		else
		{
			if (mPttChannelListener != null)
				mPttChannelListener.onPttConnectionDropped();
		}
	}

	public interface PttChannelListener
	{
		void onPttPacketReceived(byte[] pttPacket, int length, int sourceId);

		void onPttConnectionDropped();
	}

	/**
	 * Reads the stream as frames of a 6-byte header followed by a payload of up to 1024 bytes.
	 */
	private static class PttTask extends AsyncTask<Void, Void, Void>
	{

		public static final int PACKET_TYPE_PTT_AUDIO = 0x0003;

		public static final int HEADER_SIZE = 6;

		String mPttUrl = "";

		private volatile HttpGet httpGet;

		private InputStream is;

		private boolean connected = true;

		private final int PTT_PACKET_SIZE = 1024;

		/**
		 * Header and payload are both read into this array from index 0, so the array passed to
		 * the listener is overwritten by the next read.
		 */
		private byte[] pttPacketBuff = new byte[PTT_PACKET_SIZE];

		private final String HEADER_START = "LX";

		public int sourceID = -1;

		public int packetType = 0;

		public int packetLength = 0;

		public PttTask(String pttUrl)
		{
			connected = true;
			mPttUrl = pttUrl;
		}

		@Override protected Void doInBackground(Void... nothing)
		{
			try
			{
				connectAndWaitForServerMsg();
			}
			catch (Exception e)
			{
				onPTTConnectionDropped(this);
				e.printStackTrace();
			}
			return null;
		}

		public void connectAndWaitForServerMsg()
		{

			DefaultHttpClient client = null;
			try
			{
				client = new DefaultHttpClient();

				URI uri = new URI(mPttUrl);

				httpGet = new HttpGet(uri);

				HttpResponse response = client.execute(httpGet);
				is = response.getEntity().getContent();

				keepReadingMultiplexedPackets();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				onPTTConnectionDropped(this);
			}
			finally
			{
				onPTTConnectionDropped(this);
				if (httpGet != null)
				{
					httpGet.abort();
				}

				if (is != null)
				{
					try
					{
						is.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					finally
					{
						is = null;
					}
				}

				if (client != null)
				{
					client.getConnectionManager().shutdown();
				}
			}
		}

		public void shutdown()
		{
			cancel(true);
		}

		private void keepReadingMultiplexedPackets() throws IOException
		{
			while (connected && !isCancelled())
			{
				int bytesRead = readInFull(is, HEADER_SIZE);
				if (bytesRead > 0)
				{
					if (new String(pttPacketBuff, 0, 2).equals(HEADER_START))
					{
						// Byte 2 holds the source id in its upper six bits and the type in its
						// lower two: 0x0F gives source 3 and type 3, which is audio.
						sourceID = (pttPacketBuff[2] >> 2) & 0x3F;
						packetType = pttPacketBuff[2] & 0x03;
						// bytes[3-5] hold the payload length as an unsigned 24-bit value
						packetLength = (((pttPacketBuff[3] & 0xFF) << 16) | ((pttPacketBuff[4] & 0xFF) << 8) | ((pttPacketBuff[5] & 0xFF)));
						// A payload longer than the buffer cannot be held, so reading stops.
						if (packetLength > pttPacketBuff.length)
						{
							connected = false;
						}
						else if (packetLength > 0)
						{
							// Fewer bytes than the length means the stream ended partway through
							// the payload.
							if (readInFull(is, packetLength) < packetLength)
							{
								connected = false;
							}
							else if (packetType == PACKET_TYPE_PTT_AUDIO)
							{
								onPTTPacketReceived(pttPacketBuff, packetLength, sourceID);
							}
						}
					}
				}
				else
				{
					connected = false;
				}
			}

		}

		/**
		 * Calls read repeatedly until bufferSize bytes have arrived or read returns 0 or less:
		 * with a request for 6, reads of 4 then 2 return 6, while 4 then -1 return 4.
		 */
		private int readInFull(InputStream is, int bufferSize) throws IOException
		{
			int filledBufferCnt = 0;
			do
			{
				int partialBufferCnt = is.read(pttPacketBuff, filledBufferCnt, bufferSize - filledBufferCnt);
				if (partialBufferCnt > 0)
				{
					filledBufferCnt += partialBufferCnt;
					continue;
				}
				else
				{
					return filledBufferCnt;
				}
			}
			while (true && filledBufferCnt < bufferSize);

			return filledBufferCnt;
		}

		/**
		 * The flag stops the loop at its next check, cancel(true) interrupts the thread, and abort
		 * unblocks a pending read.
		 */
		public void close()
		{
			connected = false;
			shutdown();
			if (httpGet != null)
			{
				httpGet.abort();
			}
		}
	}
}
