package uk.co.cydenex.pocket.android.img;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;

/**
 * Basic implementation of the {@link ResponseHandler} that loads the expected bitmap
 * from the server and then passes the loaded image on to the UI Thread via a Handler.
 */
public class BasicImageRequestResponseHandler implements ResponseHandler<ImageRequest> {
	ImageRequest imageRequest;
	
	public BasicImageRequestResponseHandler(ImageRequest ir) {
		imageRequest = ir;
	}

	@Override
	public ImageRequest handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		// Throws before touching the request on a non-200 status or a Content-Length outside 0 to
		// 1 MB.
		imageRequest.loadedBitmap = ImageResponseHandler.loadBitmapFromStream(response);
		
		if (imageRequest.updateView())
			return imageRequest;
		else
			return null;
	}
}
