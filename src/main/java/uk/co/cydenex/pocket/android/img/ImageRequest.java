package uk.co.cydenex.pocket.android.img;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;

import uk.co.cydenex.pocket.android.view.DLImageView;

/**
 * Encapsulates all of the data required to implement an image request.
 */
public class ImageRequest {

	public String webPath; // the image's remote location *minus* any number of levels of parent directories

	/**
	 * Sent as Message.what, so the handler tells success (200) from failure (400) by these values.
	 * The two must stay distinct.
	 */
	public static final int HAVE_IMAGE = 200;
	public static final int NO_IMAGE = 400;

	/**
	 * Request made when it is known that there is a hires image available
	 */
	public static final int HIRES = 1;
	/**
	 * Request made when we know that there is an updated thumb on the way
	 */
	public static final int THUMB = 2;
	/**
	 * When there is no data on the mag object to say "click and go here for details"
	 */
	public static final int ANY_THUMB = 3;
	/**
	 * An "I reckon I can" request when there is no knowledge of this magazine's coverart
	 */
	public static final int ANY_THUMB_FETCH = 4;

	/** A local storage descriptor (if there is indeed such an alternative resource) */
	public File cachedFile;
	/** An updatable UI thing that we sneak in data on */
	public ImageView destinationView;
	/** Stores the loaded image prior to display */
	public Bitmap loadedBitmap;
	/** Receives the status messages for the destination view */
	public Handler handler;
	public int issue_id;
	public int mag_id;

	/** One of {@link #HIRES}, {@link #THUMB}, {@link #ANY_THUMB} or {@link #ANY_THUMB_FETCH}. */
	public int type;
	public String fileName;

	/**
	 * Creates an ImageRequest
	 * @param itemId
	 * @param webPath
	 * @param fileName
	 * @param destinationView
	 * @param handler
	 * @param type
	 */
	public ImageRequest(int itemId, String webPath, String fileName, ImageView destinationView,
			Handler handler, int type) {
		super();
		// Sets only issue_id and fileName. mag_id stays 0 with this constructor.
		this.issue_id = itemId;
		this.webPath = webPath;
		this.fileName = fileName;
		setDestinationView(itemId, destinationView);
		this.handler = handler;
		this.type = type;
	}

	public ImageRequest(int magId, String webPath, ImageView destinationView,
			Handler handler, int type) {
		super();
		// Sets only mag_id. issue_id stays 0 and fileName stays null with this constructor.
		this.mag_id = magId;
		this.webPath = webPath;
		setDestinationView(magId, destinationView);
		this.handler = handler;
		this.type = type;
	}

	/**
	 * Sets the destination view and, if it is a {@link DLImageView}, the ID used as an
	 * object identifier for later callbacks.
	 */
	private void setDestinationView(int objectID, ImageView view) {
		this.destinationView = view;
		if (view instanceof DLImageView)
			((DLImageView)view).setObjectID(objectID);
	}

	/**
	 * Executed on the loading thread/queue - will notify the handler of the loaded state.
	 * If the Bitmap is null, it will not be sent
	 * @return true if an update has been sent
	 */
	public boolean updateView() {
		boolean sent = false;
		if (loadedBitmap != null) {
			// The message obj is this request, so the receiver reads the bitmap and view from it.
			// handler must be set, or this throws NullPointerException.
			handler.sendMessage(handler.obtainMessage(HAVE_IMAGE, this));
			sent = true;
		}
		return sent;
	}

	/**
	 * A more explicit way of telling the queue/thread handler that we want the desination {@link ImageView} to be updated
	 */
	public void updateViewWithImage(int status) {
		// Sends the status even without a bitmap. NO_IMAGE messages carry a request whose
		// loadedBitmap may be null.
		handler.sendMessage(handler.obtainMessage(status, this));
	}
}
