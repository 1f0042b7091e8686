package uk.co.cydenex.pocket.android.img;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import uk.co.cydenex.mobile.util.Util;
import uk.co.cydenex.mobile.util.jsonwebserviceclient.JSONDataSource;
import uk.co.cydenex.mobile.util.web.HttpClientManager;
import uk.co.cydenex.pocket.android.data.AsyncDataLoader;

/**
 * Handles the downloading of thumbs and hires images from the server.
 */
public class HttpImageLoader extends AsyncDataLoader<ImageRequest> {
	/**
	 * Two independent loaders, one for thumbs and one for hires. Both are null until boot() runs.
	 */
	public static HttpImageLoader thumbnails;
	public static HttpImageLoader hires;

	private static final int IMG_PORT = -1; // magic word for default http port
	private static final String IMG_PROTOCOL = null;
	private static String IMG_HOST = "www.images.example";
	static {
		if (IMG_HOST == null) {
			if (Util.releaseMode == JSONDataSource.ServiceEndpoint.DEVELOPMENT)
				IMG_HOST = "beta.images.example";
			else
				IMG_HOST = "www.images.example";
		} else {
			IMG_HOST = "www.images.example";
		}
	}

	HttpClient client = HttpClientManager.getHttpClient();

	@Override
	public void performRequest(ImageRequest imageRequest) {
		try {
			HttpGet get = new HttpGet(getUrl(imageRequest.webPath));
			client.execute(get, new StoringImageResponseHandler(imageRequest));
		} catch (ClientProtocolException e) {
			imageRequest.updateViewWithImage(ImageRequest.NO_IMAGE);
		} catch (IOException e) { // could be a one-off - or we could be offline
			// By trying this we arent modifying the imageRequest - and our update view call
			// may have a bitmap the first time round
			if (imageRequest.loadedBitmap != null)
				imageRequest.updateView();
			else
				imageRequest.updateViewWithImage(ImageRequest.NO_IMAGE);
		} catch (URISyntaxException e) { // malformed data - odd thumb ref etc
			imageRequest.updateViewWithImage(ImageRequest.NO_IMAGE);
		}
	}

	public static final void boot() {
		thumbnails = new HttpImageLoader("HttpImageLoader[thumb]");
		thumbnails.start();

		hires = new HttpImageLoader("HttpImageLoader[hires]");
		hires.start();
	}

	private HttpImageLoader(String threadname) {
		super(threadname);
	}

	/**
	 * Builds the image URL for the given web path
	 * @throws URISyntaxException
	 */
	public static URI getUrl(String webpath) throws URISyntaxException {
		// The path keeps its '/' separators, and characters a URL can't hold are escaped. The port
		// passed is always the default one.
		return new URI((IMG_PROTOCOL != null) ? IMG_PROTOCOL : HttpClientManager.DEFAULT_PROTOCOL, null, IMG_HOST, HttpClientManager.DEFAULT_PORT, webpath, null, null);
	}
}
