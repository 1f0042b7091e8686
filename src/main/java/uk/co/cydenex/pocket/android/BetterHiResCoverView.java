/*
 * Shows one magazine's hi-res cover full screen, under a custom title that holds the shortened
 * magazine title and issue text. onCreate reads the Magazine from the intent, hides the image,
 * prepares a scale-and-spin animation and starts a background fetch. When the bitmap arrives,
 * updateHires removes the progress frame and plays the animation, and tapping the image closes the
 * screen. A failed fetch shows its message and finishes the activity.
 */
package uk.co.cydenex.pocket.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.droidfu.concurrent.BetterAsyncTask;

import uk.co.cydenex.pocket.android.catalog.Magazine;
import uk.co.cydenex.pocket.android.img.ImageLoader;
import uk.co.cydenex.pocket.android.util.CommonUtil;

/**
 * Full-screen view of a magazine's hi-res cover.
 */
public class BetterHiResCoverView extends BrowseSuper {
  ImageView image;
  AnimationSet anims;

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    // The custom title feature must be requested before setContentView and its layout set after
    // it, as the Android window API requires.
    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                         WindowManager.LayoutParams.FLAG_FULLSCREEN);

    Magazine m = (Magazine) getIntent().getSerializableExtra(CommonUtil.HIRES_BROWSE_INTENT_MAG);
    setContentView(R.layout.cover_browse);
    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.custom_title);
    String m_tit = m.title;
    if (m_tit.length() > 20) {
      m_tit = m_tit.substring(0,21);
    }
    ((TextView) findViewById(R.id.left_title)).setText(m_tit);
    String iss_txt = m.currentIssue.issue_text;
    if (iss_txt.length() > 10) {
      iss_txt = iss_txt.substring(0,11);
    }
    ((TextView) findViewById(R.id.right_title)).setText(iss_txt);
    image = (ImageView) findViewById(R.id.cover_browse_img);
    image.setVisibility(View.INVISIBLE);
    image.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        finish();
      }
    });
    // Scale and spin the cover in once it has loaded
    anims = new AnimationSet(true);
    // The image grows from zero to full size about the fixed pixel point (160, 240), not a point
    // relative to the image.
    anims.addAnimation(new ScaleAnimation(0,1,0,1,160,240));
    // Spins around the image's own centre, which is known only once it is laid out.
    anims.addAnimation(new RotateAnimation(180,0,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f));
    // The 300 ms duration is set on the whole set, so it applies to both the scale and the
    // rotation and they run together.
    anims.setDuration(300);

    new CoupledHiResImageFetcher(this).execute(m);
  }

  /**
   * The class is static, so it holds no reference to an outer activity. The screen to update comes
   * in as the Context argument of after and handleError.
   */
  private static class CoupledHiResImageFetcher extends BetterAsyncTask<Magazine,Integer,Bitmap> {

    public CoupledHiResImageFetcher(Context context) {
      super(context);
      // No progress dialog is shown; the layout's own progress frame stays visible until
      // updateHires hides it.
      disableDialog();
    }

    @Override
    protected void after(Context screen,Bitmap img) {
      // Only a cover screen can take the bitmap; for any other context the result is dropped.
      if (screen instanceof BetterHiResCoverView) {
        ((BetterHiResCoverView) screen).updateHires(img);
      }
    }

    @Override
    protected void handleError(Context context,Exception exception) {
      Toast.makeText(context,exception.getMessage(),Toast.LENGTH_SHORT).show();
      ((Activity) context).finish();
    }

    @Override
    protected Bitmap doCheckedInBackground(Context context,Magazine... params) throws Exception {
      boolean online = CydenexApplication.canGetHiRes(CydenexApplication.networkActivityTrafficControl());
      Bitmap img = ImageLoader.getImageLoader(online).synchronouslyLoadCurrentHiRes(params[0]);

      // A null image gets a message that depends on connectivity: when online the image is
      // missing, and when offline hi-res loading needs a connection.
      if (img == null) {
        if (online) {
          throw new Exception("Sorry, Image Not Available");
        } else {
          throw new Exception("Sorry, you need Wifi/3G for these images");
        }
      }

      return img;
    }
  }

  public void updateHires(Bitmap img) {
    if (image != null) {
      image.setImageBitmap(img);
      findViewById(R.id.cover_browse_pb_frame).setVisibility(View.GONE);
      image.startAnimation(anims);
      image.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();

  }

  @Override
  protected void onRestart() {
    super.onRestart();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }
}
