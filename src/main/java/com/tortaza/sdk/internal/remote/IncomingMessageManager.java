/*
 * Keeps one long-lived HTTPS GET open to a session's receive endpoint and turns the framed bytes
 * it streams into text messages for an IncomingMessageListener. All state is static, so every
 * instance shares the same listener, URL and running Task. startListening records the listener and
 * starts a Task on the thread pool. The Task reads six-byte headers and their payloads and hands
 * type-0 payloads to parseServerMessage as JSON. When the stream ends or fails, it calls
 * onConnectionDropped, which starts a replacement Task while listening is still on. stopListening
 * clears the active flag and URL and closes the current Task.
 */
package com.tortaza.sdk.internal.remote;

import android.os.AsyncTask;

import com.tortaza.sdk.IncomingMessageListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class IncomingMessageManager {

	/**
	 * Cleared by doStopChannel; startThread and onConnectionDropped only start a Task while it is
	 * true.
	 */
	private static boolean mModeActivated = false;
	private static String mUrl = null;

    /**
     * Milliseconds to wait before reconnecting, spent waiting on the class lock, which is released
     * meanwhile.
     */
    private static final long CONNECTION_RESTART_DELAY = 3002;
    private static IncomingMessageListener mIncomingMessageListener;
    /**
     * Current channel. startThread replaces it, and onConnectionDropped compares against it to
     * tell the live Task from a superseded one.
     */
    private static Task mTask;

    private static final String JSON_MSG_TEXT = "msgtext";
    private static final String JSON_MSG_TIME = "msgtime";

    private static final String URL_FORMAT = "%1$s/%2$s/cam_ptt_recv.cgi?session_id=%3$s";

	public IncomingMessageManager() {
	}

    public void startListening(String host, String sessionId, int port, IncomingMessageListener incomingMessageListener) {
        // The listener is stored before the channel starts, so the first parsed message already
        // has a target.
        mIncomingMessageListener = incomingMessageListener;
        doStartChannel(host, sessionId, port);
    }

    public void stopListening() {
        doStopChannel();
    }

	private void doStartChannel(String host, String sessionId, int port) {
		mModeActivated = true;
		mUrl = String.format(URL_FORMAT, "https://" + host.replace("https://", "").replace("http://", ""), port, sessionId);
		startThread();
	}

	/**
	 * The previous task is closed first, which aborts its request, so its read loop ends.
	 */
	private static synchronized void startThread() {
		if (mUrl != null && mModeActivated) {
			if (mTask != null) {
				mTask.close();
			}
            mTask = new Task(mUrl);
			// The thread-pool executor lets this blocking read run alongside other AsyncTasks
			// instead of queueing behind them on the default serial executor.
			mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * Clearing the flag and URL here also blocks a restart by an onConnectionDropped that is in
	 * its wait, since startThread checks both.
	 */
	private static synchronized void doStopChannel() {
		if (mTask != null) {
			mTask.close();
		}
		mModeActivated = false;
		mUrl = null;
	}

    private static class Task extends AsyncTask<Void, Void, Void> {
        /**
         * volatile because close() reads it and can run on threads other than the one that assigns
         * it.
         */
        private volatile HttpGet httpGet;
        String mUrl = "";
        /**
         * Set false by close() or at end of stream to end the read loop.
         */
        private boolean connected = true;
        private InputStream is;
        private final int PACKET_SIZE = 1024;
        /**
         * Reused for headers, payloads and discards; each read fills it from offset 0.
         */
        private byte[] packetBuff = new byte[PACKET_SIZE];

        public static final int HEADER_SIZE = 6;
        private final String HEADER_START = "LX";
        public static final int PACKET_TYPE_TEXT_MSG = 0;
        public int sourceID = -1;
        public int packetType = PACKET_TYPE_TEXT_MSG;
        public int packetLength = 0;
        
        public Task(String Url) {
            mUrl = Url;
            connected = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                connectAndWaitForServerMsg();
            } catch (Exception e) {
            	// Catches anything escaping connectAndWaitForServerMsg, including from its finally
            	// block, so a restart is still attempted.
            	IncomingMessageManager.onConnectionDropped(this);
                e.printStackTrace();
            }
			return null;
        }

        public void connectAndWaitForServerMsg() {
            DefaultHttpClient client = null;

            URI uri = null;
            try {
            	client = new DefaultHttpClient();

                uri = new URI(mUrl);
                // Stored in the field before execute so that close() on another thread can abort
                // this request while execute or a read is blocked.
                httpGet = new HttpGet(uri);

                HttpResponse response = client.execute(httpGet);
                HttpEntity entity = response.getEntity();
                is = entity.getContent();

                // Returns only when the loop ends; a normal end of stream reaches finally just as
                // an error does.
                keepReadingMultiplexedPackets();
            } catch (Exception e) {
                e.printStackTrace();
                IncomingMessageManager.onConnectionDropped(this);
            } finally {
            	// Runs on every exit. This call can block for the restart delay and start the next
            	// Task before this one's request is aborted and its stream closed below.
            	IncomingMessageManager.onConnectionDropped(this);

                if (httpGet != null) {
                    httpGet.abort();
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                    	is = null;
                    }
                }
                if (client != null) {
                    client.getConnectionManager().shutdown();
                }
            }
        }

        public void shutdown() {
        	// cancel(true) marks the task cancelled, which the read loop and onConnectionDropped
        	// check, and interrupts its thread.
        	cancel(true);
        }

        private void keepReadingMultiplexedPackets() throws IOException {
            while (connected && !isCancelled()) {
            	if (readInFull(is, HEADER_SIZE) > 0) {
                    // A header without the "LX" marker is skipped whole, and the next six bytes
                    // are read as a new header.
                    if (new String(packetBuff, 0, 2).equals(HEADER_START)){
                        // Byte 2 packs a 6-bit source id above a 2-bit type, and the mask drops
                        // sign extension from the signed byte. Example: 0x15 gives source 5 and
                        // type 1, and bytes 00 01 00 give length 256.
                        sourceID = (packetBuff[2]>>2) & 0x3F;
                        packetType = packetBuff[2] & 0x3;
                        // 24-bit big-endian payload length, bytes read as unsigned
                        packetLength = (((packetBuff[3] & 0xFF)<<16) | ((packetBuff[4] & 0xFF)<<8) | (packetBuff[5] & 0xFF));
                        // Payloads up to 1024 bytes are read into packetBuff, overwriting the
                        // header. Larger ones are read and thrown away to keep the stream aligned,
                        // and a short discard ends the loop. Only type 0 is parsed; other types
                        // are consumed and ignored.
                        if (packetLength > 0 && packetLength <= PACKET_SIZE) {
                        	readInFull(is, packetLength);
                        	
                        	switch (packetType) {
                        		case PACKET_TYPE_TEXT_MSG:
                            		parseServerMessage(packetBuff, packetLength);
                        			break;
                        	}
                        } else if (packetLength > PACKET_SIZE) {
                        	if (discardInFull(is, packetLength) < packetLength) {
                        		connected = false;
                        	}
                        }
                    }
            	} else {
            		// Nothing read means end of stream, which ends the loop and the Task.
            		connected = false;
            	}
            }
        }

        /**
         * Fills packetBuff from offset 0 until bufferSize bytes are in or the stream ends. The
         * count returned falls short only at end of stream.
         */
        private int readInFull(InputStream is, int bufferSize) throws IOException {
            boolean thereIsMoreToRead = true;
            int filledBufferCnt = 0;

            while (thereIsMoreToRead) {
                int len = is.read(packetBuff, filledBufferCnt, bufferSize - filledBufferCnt);
                if (len <= 0) {
                	break;
                } else {
                    filledBufferCnt += len;
                }

                if (filledBufferCnt < bufferSize) {
                    thereIsMoreToRead = true;
                } else {
                    thereIsMoreToRead = false;
                }
            }
            
            return filledBufferCnt;
        }

        private int discardInFull(InputStream is, int byteCount) throws IOException {
            int discarded = 0;
            while (discarded < byteCount) {
                // Reads at most one buffer at a time, so any length passes through the fixed
                // 1024-byte buffer. The count returned is short only at end of stream.
                int len = is.read(packetBuff, 0, Math.min(PACKET_SIZE, byteCount - discarded));
                if (len <= 0) {
                    break;
                }
                discarded += len;
            }
            return discarded;
        }

        public void close() {
        	// The loop first sees connected false and the task is marked cancelled. The request is
        	// then aborted, so a read blocked on the socket fails and the loop exits.
        	this.connected = false;
			shutdown();
            if (httpGet != null) {
                httpGet.abort();
            }
        }
    }

    private static void parseServerMessage(byte[] msgPacket, int length) {
    	// Decoded with the platform default charset.
    	String jsonString = new String(msgPacket, 0, length);

    	JSONObject jsonObject;
    	String message = null;
    	String id = null;
		try {
			jsonObject = new JSONObject(jsonString);
	    	if (jsonObject != null) {
				if (jsonObject.has(JSON_MSG_TIME)) {
					id = jsonObject.getString(JSON_MSG_TIME);
				}
				if (jsonObject.has(JSON_MSG_TEXT)) { 
					message = jsonObject.getString(JSON_MSG_TEXT);
				}
	    	}
	    	// Both fields must be present, and msgtime is passed as the message id. Example:
	    	// {"msgtext":"hi","msgtime":"42"} calls onIncomingMessageReceived("hi", "42"), while a
	    	// packet with only msgtext is dropped.
	    	if (mIncomingMessageListener != null && message != null && id != null) {
	        	mIncomingMessageListener.onIncomingMessageReceived(message, id);
	    	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

    /**
     * Reconnects only while listening is active and task is still the current channel, after
     * CONNECTION_RESTART_DELAY. A task replaced by startThread does not reconnect.
     */
    private static synchronized void onConnectionDropped(Task task) {
        if (mModeActivated && task == mTask) {
            try {
            	IncomingMessageManager.class.wait(CONNECTION_RESTART_DELAY);
            } catch (InterruptedException e) {
				e.printStackTrace();
            }

			// Checked again because stopListening or another start may have run while the lock was
			// released during the wait.
			if (task == mTask && !task.isCancelled()) {
				startThread();
			}
        }
	}
}
