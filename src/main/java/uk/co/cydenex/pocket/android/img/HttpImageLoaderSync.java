package uk.co.cydenex.pocket.android.img;

import android.graphics.Bitmap;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import uk.co.cydenex.mobile.util.web.HttpClientManager;

/**
 * Handles the downloading of thumbs and hires images from the server.
 * Note, however, that there is no caching and saving to storage. Also,
 * unlike the {@link HttpImageLoader}, this is synchronous - it will block
 * whoever is calling it. For use in {@link ImageLoader} in particular
 */
public class HttpImageLoaderSync {
	HttpClient client = HttpClientManager.getHttpClient();

	/**
	 * Downloads the image at the given web path on the calling thread and decodes it into a Bitmap.
	 */
	public Bitmap loadImage(String webPath) throws ClientProtocolException, IOException, URISyntaxException {
		HttpGet get = new HttpGet(HttpImageLoader.getUrl(webPath));
		return client.execute(get, ImageResponseHandler.handler);
	}
}
