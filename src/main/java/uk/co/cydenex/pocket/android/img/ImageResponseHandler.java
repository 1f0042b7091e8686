package uk.co.cydenex.pocket.android.img;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;

/**
 * Translates the web response into an image stream. The content-length is checked for
 * it lying within sensible bounds. Problem here is that the stream is then written to
 * memory.
 */
public class ImageResponseHandler implements ResponseHandler<Bitmap> {

	/**
	 * Holds no state, so this one instance serves all calls.
	 */
	public static ImageResponseHandler handler = new ImageResponseHandler();

	// Max response size is 1Mb
	protected static final long MAX_RESPONSE_SIZE = 1048576L;

	/**
	 * Decodes the {@link Bitmap image} returned from the http server.
	 */
	@Override
	public Bitmap handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		return loadBitmapFromStream(response);
	}

	/**
	 * Decodes the response body into a {@link Bitmap} after checking the status code
	 * and the content length.
	 *
	 * @param response
	 * @return the decoded bitmap
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static Bitmap loadBitmapFromStream(HttpResponse response) throws ClientProtocolException, IOException {
		if (response == null)
			throw new ClientProtocolException("Null Response");

		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			throw new ClientProtocolException("Non-OK Response From Server: [" + response.getStatusLine().getStatusCode() + "] " + response.getStatusLine().getReasonPhrase());

		HttpEntity entity = response.getEntity();
		long size = entity.getContentLength();
		// A negative length means the server sent none, so such responses are refused. The limit
		// is 1024 × 1024 = 1048576 bytes, and a length of exactly that is accepted.
		if (size > MAX_RESPONSE_SIZE || size < 0)
			throw new ClientProtocolException("Unsupported Response Content-Length: " + size);

		// Returns null, not an exception, when the bytes are not a decodable image.
		return BitmapFactory.decodeStream(entity.getContent());
	}
}
