/*
 * Shows one image full screen and lets the user swipe through a list of images. onCreate finds the
 * "image" extra's position in the "images" list, appending it when absent, downloads it into the
 * ImageView and attaches a gesture detector. ListGestureDetector keeps the list and current index,
 * and each horizontal fling moves the index by one and downloads that image into the same view.
 * The okay button closes the activity.
 */
package com.evnoza.lyrics.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.evnoza.lyrics.App;
import com.evnoza.lyrics.R;
import com.evnoza.lyrics.utilities.ImageDownloader;

import java.util.ArrayList;

public class ImageViewerActivity extends Activity {

  Bundle          mParams;
  
  ImageView       imageView;
  ImageDownloader imageDownloader;
  Bitmap          temp;
  Bitmap          error;

  
  private GestureDetector gestureDetector;

  @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.mParams = this.getIntent().getExtras();
      final String image = this.mParams.getString("image");
      @SuppressWarnings("unchecked")
      final ArrayList<String> images = (ArrayList<String>) this.mParams.getSerializable("images");
      int index = -1;
      if (images.size() > 0) {
        // There is no break, so the last matching entry wins: for images [a, b, a] and image a,
        // index ends at 2.
        for (int i = 0, j = images.size(); i < j; i++) { 
          if (images.get(i).equals(image)) {
            index = i;
          }
        }
        
      } 
      
      // An image not in the list is appended and selected: [a, b] with image c becomes [a, b, c]
      // with index 2.
      if (index < 0) {
    	  images.add(image);
    	  index = images.size() - 1;
      }

      setContentView(R.layout.activity_imageviewer);

      imageView = (ImageView) findViewById(R.id.image_view);

      Display display = this.getWindowManager().getDefaultDisplay();
      DisplayMetrics outMetrics = new DisplayMetrics();
      display.getMetrics(outMetrics);

      this.temp = BitmapFactory.decodeResource(this.getResources(), R.drawable.temp_artist_image);
      this.error = BitmapFactory.decodeResource(this.getResources(), R.drawable.error_image);
      this.imageDownloader = new ImageDownloader(App.imageCache, this.temp, this.error);
      this.imageDownloader.download(image, this.imageView);
      
      // Gesture detection
      gestureDetector = new GestureDetector(this,  new ListGestureDetector(images, index));

      imageView.setOnTouchListener(new View.OnTouchListener() {

        @Override
          public boolean onTouch(View v, MotionEvent event) {
            // Every touch on the image goes to the detector, whose result decides whether the
            // event is consumed.
            return gestureDetector.onTouchEvent(event);
          }
      });
      
      this.findViewById(R.id.okay).setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          finish();
        }});
      
    }


  class ListGestureDetector extends GestureDetector.SimpleOnGestureListener {

    int position;
    ArrayList<String> images; 
    int index;
    int lastindex;
    
    /**
     * lastindex is fixed here, so the list must not grow afterwards.
     */
    ListGestureDetector(ArrayList<String> infos, int id) {
    	images = infos;
    	index = id;
    	lastindex = infos.size() - 1;
    }


    @Override
      public boolean onDown(MotionEvent e) {
        // Returning true on the down event lets the detector keep tracking the gesture so it can
        // report the fling.
        return true;
      }

    @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
          float velocityY) {
        try {
          // With a single image lastindex is 0, so every fling is ignored.
          if (this.lastindex > 0) {
            // A fling whose vertical travel exceeds 250 pixels is treated as not horizontal and
            // ignored.
            if (Math.abs(e1.getY() - e2.getY()) > 250) return false;

            // right to left swipe
            if(e1.getX() - e2.getX() > 50 && Math.abs(velocityX) > 100) {
             if (index<lastindex) {
                index++;
                imageDownloader.download(this.images.get(index), imageView);
              } 
              // The fling is consumed even at the last image, where the index does not change.
              return true;
            }  else if (e2.getX() - e1.getX() > 50 && Math.abs(velocityX) > 100) {
              if (index>0) {
                index--;
                imageDownloader.download(this.images.get(index), imageView);
              } 
              return true;
            }
          }
        } catch (Exception e) {
          // nothing
        }
        return false;
      }

    @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        return true;
      }
  }
}
