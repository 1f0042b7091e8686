package uk.co.cydenex.pocket.android.img;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;

/**
 * Handle the network response, decode bitmap from stream, save bitmap to the
 * cache folder and generate a new request containing that bitmap.
 */
public class StoringImageResponseHandler extends BasicImageRequestResponseHandler {

    public StoringImageResponseHandler(ImageRequest req) {
        super(req);
    }

    @Override
    public ImageRequest handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
        // A null result from the superclass is passed back as is, and nothing is written to the
        // cache.
        ImageRequest iReq = super.handleResponse(response);
        if (iReq != null) {
            File outputFile = iReq.cachedFile;
            // createNewFile returns false if the file already exists, so an existing cached image
            // is kept and only a newly created file gets the bitmap.
            if (outputFile.createNewFile()) {
                OutputStream os = new FileOutputStream(outputFile);
                this.imageRequest.loadedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
                os.flush();
                os.close();
            }
        }
        return iReq;
    }

}
