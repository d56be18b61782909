/*
 * Uploads a PNG image, given either as a file or as bytes, to a per-session endpoint in the
 * background and reports progress to an ImageUploadListener. uploadImage checks the server URL and
 * session id, builds the URL and starts an UploadImageTask on the thread pool, then returns at
 * once. Its NO_ERROR only means the task was started. The task reports the start, posts the entity
 * with HTTP/1.1 and timeouts, and maps the status or exception to a REMOTE_ERROR. onPostExecute,
 * which AsyncTask runs on the UI thread, turns that result into a completed or failed callback.
 */
package com.tortaza.sdk.internal.remote;

import android.os.AsyncTask;

import com.tortaza.sdk.ImageUploadListener;
import com.tortaza.sdk.Tortaza;

import java.io.File;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * This is responsible for uploading images to server
 */
public class UploadManager
{
    private static final String UPLOAD_URL_FORMAT = "%1$s/%2$s/cam_picture_send?session_id=%3$s";

    private static final String MIME_IMG = "image/png";

    // Connection timeout of 7 seconds
    private static final int CONNECTION_TIMEOUT_MS = 7 * 1000;
    // Data/Socket timeout of 10 seconds
    private static final int SOCKET_READ_TIME_OUT = 10 * 1000;

    /**
     * Method to upload image to server. The image to uploaded is passed as a file.
     */
    public static Tortaza.REMOTE_ERROR uploadImage(String serverUrl, int port, String sessionId, File file, String uploadId,
                                                  ImageUploadListener imageUploadListener)
    {
        Tortaza.REMOTE_ERROR error;
        // Only the URL and session are checked here, and blank after trimming counts as invalid. A
        // null file is not rejected; it ends as SERVER_ERROR in the task.
        if (serverUrl != null && serverUrl.trim().length() >= 1 && sessionId != null && sessionId.trim().length() >= 1)
        {
            UploadImageTask ut = new UploadImageTask(file, getUrl(serverUrl, port, sessionId), uploadId, imageUploadListener);
            // Every call gets its own task, so several uploads can run in parallel on the shared
            // pool.
            ut.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            error = Tortaza.REMOTE_ERROR.NO_ERROR;
        }
        else
        {
            error = Tortaza.REMOTE_ERROR.INVALID_URL;
        }
        return error;
    }

    /**
     * Method to upload image to server. The image to uploaded is passed as a byte[].
     */
    public static Tortaza.REMOTE_ERROR uploadImage(String serverUrl, int port, String sessionId, byte[] data, String uploadId,
                                                  ImageUploadListener imageUploadListener)
    {
        Tortaza.REMOTE_ERROR error;
        if (serverUrl != null && serverUrl.trim().length() >= 1 && sessionId != null && sessionId.trim().length() >= 1)
        {
            // Same checks and flow as the file overload, but the bytes are sent as a
            // ByteArrayEntity.
            UploadImageTask ut = new UploadImageTask(data, getUrl(serverUrl, port, sessionId), uploadId, imageUploadListener);
            ut.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            error = Tortaza.REMOTE_ERROR.NO_ERROR;
        }
        else
        {
            error = Tortaza.REMOTE_ERROR.INVALID_URL;
        }
        return error;
    }

    /**
     * Method to fetch upload url
     */
    private static String getUrl(String serverUrl, int port, String sessionId)
    {
        String url = String.format(UPLOAD_URL_FORMAT, serverUrl, port, sessionId).replace("https://", "").replace("http://", "");

        return "https://" + url;
    }

    /**
     * <h1>UploadImageTask. </h1>
     * This class is responsible to upload image in background
     */
    private static class UploadImageTask extends AsyncTask<Void, Integer, Tortaza.REMOTE_ERROR>
    {
        /**
         * Each constructor sets only one of these two fields. doInBackground checks the file
         * first.
         */
        private File sourceFile = null;
        private byte[] sourceData = null;

        private String upLoadServerUrl;
        private ImageUploadListener imageUploadListener;

        private String uploadId;

        public UploadImageTask(File file, String serverUrl, String uploadId, ImageUploadListener imageUploadListener)
        {
            sourceFile = file;
            this.upLoadServerUrl = serverUrl;
            this.imageUploadListener = imageUploadListener;
            this.uploadId = uploadId;
        }

        public UploadImageTask(byte[] fileData, String serverUrl, String uploadId, ImageUploadListener imageUploadListener)
        {
            sourceData = fileData;
            this.upLoadServerUrl = serverUrl;
            this.imageUploadListener = imageUploadListener;
            this.uploadId = uploadId;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Called before doInBackground starts, on the thread that called executeOnExecutor.
            if (imageUploadListener != null)
            {
                imageUploadListener.onPhotoUploadStarted(uploadId);
            }
        }

        @Override
        protected void onPostExecute(Tortaza.REMOTE_ERROR imageUploadError)
        {
            super.onPostExecute(imageUploadError);
            if (imageUploadError == Tortaza.REMOTE_ERROR.NO_ERROR)
            {
                if (imageUploadListener != null)
                {
                    imageUploadListener.onPhotoUploadCompleted(uploadId);
                }
            }
            else
            {
                if (imageUploadListener != null)
                {
                    imageUploadListener.onPhotoUploadFailed(uploadId, imageUploadError);
                }
            }
        }

        @Override
        protected Tortaza.REMOTE_ERROR doInBackground(Void... unused)
        {
            try
            {
                // Starts at 500 so that, when neither source is set, no upload happens and the
                // result falls through to SERVER_ERROR.
                int responseCode = 500;

                if (sourceFile != null)
                {
                    FileEntity fileEntity = new FileEntity(sourceFile, MIME_IMG);
                    responseCode = uploadFile(fileEntity, upLoadServerUrl);
                }
                else if (sourceData != null)
                {
                    ByteArrayEntity byteArrayEntity = new ByteArrayEntity(sourceData);
                    responseCode = uploadFile(byteArrayEntity, upLoadServerUrl);
                }

                // Only a 200 status counts as success. Any other status falls through to
                // SERVER_ERROR.
                if (responseCode == HttpStatus.SC_OK)
                {
                    return Tortaza.REMOTE_ERROR.NO_ERROR;
                }

            }
            catch (final Exception exception)
            {
                return handleException(exception);
            }
            return Tortaza.REMOTE_ERROR.SERVER_ERROR;
        }

        Tortaza.REMOTE_ERROR handleException(Exception exception)
        {
            // Only a connect timeout maps to CONNECTION_TIMEOUT. A read timeout from the socket
            // setting, like any other exception, becomes UNKNOWN_ERROR.
            if (exception instanceof ConnectTimeoutException)
            {
                return Tortaza.REMOTE_ERROR.CONNECTION_TIMEOUT;
            }
            else
            {
                return Tortaza.REMOTE_ERROR.UNKNOWN_ERROR;
            }
        }

        private int uploadFile(AbstractHttpEntity httpEntity, String upLoadServerUri) throws Exception
        {
            // If execute returns null, this starting value of 200 is what gets returned.
            int serverResponseCode = HttpStatus.SC_OK;

            URI uri = new URI(upLoadServerUri);

            HttpParams params = new BasicHttpParams();
            params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            // A new client is built for each upload and is shut down in the finally block below.
            HttpClient httpclient = new DefaultHttpClient(params);

            HttpPost httppost = new HttpPost(uri);
            // Disabling Expect: 100-continue sends the body right away instead of waiting for an
            // interim reply from the server.
            httppost.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
            httppost.addHeader("Content-Type", MIME_IMG);
            httppost.addHeader("Connection", "Keep-Alive");

            // Set up timeout
            HttpParams httpParameters = httpclient.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT_MS);
            // Connecting may take up to 7 s, and each socket read may then wait up to 10 s. A
            // connect timeout surfaces as ConnectTimeoutException.
            HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_READ_TIME_OUT);

            // Non-chunked, so the request carries a Content-Length taken from the entity's known
            // size.
            httpEntity.setChunked(false);
            httpEntity.setContentType(MIME_IMG);
            httppost.setEntity(httpEntity);

            try
            {
                HttpResponse resp = httpclient.execute(httppost);
                if (resp != null)
                {
                    serverResponseCode = resp.getStatusLine().getStatusCode();
                }
            }
            finally
            {
                // Runs whether execute returns or throws, so the connection is released even on
                // failure, while the exception still reaches doInBackground.
                httpclient.getConnectionManager().shutdown();
            }

            return serverResponseCode;

        }

    }

}
