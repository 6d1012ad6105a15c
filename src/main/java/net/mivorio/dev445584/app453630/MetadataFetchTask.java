package net.mivorio.dev445584.app453630;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its Shoutcast server's /7.html page. A failure is told to
 * onError with the stream's URL, then onResult gets ShoutcastInfo.empty().
 */
public final class MetadataFetchTask extends AsyncTask<String, Void, ShoutcastInfo> implements TrackInfoLoader {
	/** The status page could not be read. */
	public static final int ERROR_CONNECTION = -1;
	/** The status page holds no stream info. */
	public static final int ERROR_NO_STREAM_INFO = -3;

	public interface ResultCallback {
		void onResult(ShoutcastInfo info);

		void onError(String reason, int errorCode);
	}

	private ResultCallback callback;
	private String url;
	private int errorCode;

	public MetadataFetchTask(ResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... args) {
		url = args[0];
		Uri stream = Uri.parse(url);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html").openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Shoutcast answers its status page only to a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream html = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				html.write(buffer, 0, n);
			}
			in.close();
			ShoutcastInfo info = ShoutcastInfo.parse(html.toString("UTF-8"));
			if (info == null) {
				errorCode = ERROR_NO_STREAM_INFO;
			}
			return info;
		} catch (IOException | RuntimeException e) {
			errorCode = ERROR_CONNECTION;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onCancelled() {
		callback = null;
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (isCancelled() || callback == null) {
			return;
		}
		if (info == null) {
			callback.onError(url, errorCode);
			info = ShoutcastInfo.empty();
		}
		callback.onResult(info);
	}
}
