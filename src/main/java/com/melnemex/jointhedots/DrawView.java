/*
 * A custom Android view that runs a join-the-dots game and then a colouring stage, all driven by
 * the state of a Drawing. A size change calls cleanUp and then initView, which builds the
 * ViewLayout, registers bitmaps with the caches, starts a sound thread and kicks off a refresh
 * loop. RefreshHandler redraws on a timer. onDraw draws according to the Drawing status and posts
 * messages that PaintHandler uses to advance the dot and extra animations. Touches either advance
 * the next dot or become paint strokes, and PaintCompletionHandler polls colouring progress once a
 * second. Sounds go as raw resource ids through a blocking queue to SoundRunnable, which plays
 * them one at a time.
 */
package com.melnemex.jointhedots;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.melnemex.common.Coord;
import com.melnemex.common.bitmap.BitmapCache;
import com.melnemex.common.bitmap.BitmapMetadataCache;
import com.melnemex.common.bitmap.ResourceIdExtractor;
import com.melnemex.common.sound.SoundPoolManager;
import com.melnemex.common.sprite.ScreenSize;
import com.melnemex.common.sprite.SpriteTile;
import com.melnemex.jointhedots.common.PaintingManager;
import com.melnemex.jointhedots.domain.Dot;
import com.melnemex.jointhedots.domain.Drawing;
import com.melnemex.jointhedots.free.R;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * The view is only usable once setPainting has been called and the view has been sized, because
 * initView reads both the painting and the screen dimensions.
 */
public class DrawView extends View {
	public static final String TAG = "JTD";
	private static final String SPRITE_KEY_SPLASH = "splash";

	// identifiers for actions passed to the paintHandler
	private static final int ACTION_SPLASH_RENDERED=1;
	private static final int ACTION_ANIMATE_DOTS=2;
	private static final int ACTION_START_EXTRAS=3;
	private static final int ACTION_ANIMATE_EXTRAS=4;
	private static final int ACTION_PLAY_START_COLORING_SOUND=5;
	/**
	 * Touch strokes are posted with the default what of 0, which falls to the default case of
	 * PaintHandler and paints, so these action codes must stay non-zero and distinct.
	 */
	private static final int ACTION_PLAY_SOUND=6;
	
	/**
	 * Side in pixels of the square dot bitmaps; dots are centred on their screen coordinate by
	 * subtracting half of it, which is 25.
	 */
	private static final int DOT_SIZE=50;
	private static final int SPLASH_SIZE=500;
	
	/**
	 * Set once colouring first reaches 75%, so the completion sound is queued only once; reset by
	 * initView and cleanUp.
	 */
	private boolean paintingComplete;
	
	/**
	 * Set by the first paint stroke; it suppresses the delayed "startcoloring" prompt and enables
	 * the completion check.
	 */
	private boolean startedColoring;

	private BitmapCache bitmapCache;
	private BitmapMetadataCache bitmapMetadataCache;
	/**
	 * Counts the extra 500 ms ticks held at dot step 0 before the dots appear; dots are drawn only
	 * once it reaches 3.
	 */
	private int dotDelay;
	private ScreenSize screenSize;
	private Paint dotPaint;
	private Paint highlightPaint;
	private Paint brushPaint;
	private Paint brushMaskPaint;
	private Paint transferPaint;
	private Drawing currDrawing;
	/**
	 * Supplies the definition that initView turns into currDrawing, and the model name used to
	 * build sound resource names.
	 */
	private PaintingManager.Painting painting;
  
  private RefreshHandler handler = new RefreshHandler();
  private PaintHandler paintHandler = new PaintHandler();
	private PaintCompletionHandler paintCompletionHandler=new PaintCompletionHandler();
	/**
	 * Rebuilt in initView on every size change; all screen-to-drawing offsets and brush limits
	 * read from it.
	 */
	private ViewLayout viewLayout;
  
  private int screenWidth, screenHeight;
  private ResourceIdExtractor resIdExtractor;
  
  private SoundPoolManager soundPoolManager;
  /**
   * Each onDraw paints the sprites that are animating and not done, on top of everything else.
   */
  private Map<String, SpriteTile> spriteLookup = new HashMap<String, SpriteTile>();
  private Thread soundThread;
	/**
	 * Holds raw resource ids to play; it is shared with PaintHandler and SoundRunnable, and a 0 id
	 * is skipped by the consumer.
	 */
	private LinkedBlockingQueue<Integer> soundQueue;
	Random random=new Random();
	private SoundRunnable soundRunnable;
  
  /**
   * Only the paints and the resource extractor are set up here; layout, bitmaps and sound wait for
   * onSizeChanged, which knows the screen size.
   */
  public DrawView(Context context, AttributeSet attrs) {
    super(context, attrs);
    dotPaint = new Paint();
    dotPaint.setColor(Color.GRAY);
    highlightPaint = new Paint();
    highlightPaint.setColor(Color.RED);
    this.resIdExtractor = new ResourceIdExtractorImpl();
  }
  
  /* ---------------- Handlers for UI updating ------------------ */

  private class RefreshHandler extends Handler {

    /**
     * Each tick calls update first, which schedules the next tick, and then invalidates, so the
     * redraw loop keeps itself going.
     */
    @Override
    public void handleMessage(Message msg) {
      DrawView.this.update();
      DrawView.this.invalidate();
    }

    /**
     * Removing any pending what=0 message before posting keeps exactly one tick queued, so
     * repeated calls do not multiply the refresh rate.
     */
    private void sleep(long delayMillis) {
      this.removeMessages(0);
      Message msg = obtainMessage(0);
      sendMessageDelayed(msg, delayMillis);
    }
  }
  /**
   * Picks one of "great1" to "great16" at random.
   */
  public String getGreatResource() {
  	return getGreatResource("great", 16);
  }
	/**
	 * For example, prefix "paint" with max 8 gives nextInt(8) in 0..7, plus 1, so a name from
	 * "paint1" to "paint8"; getSound turns a name with no matching resource into 0.
	 */
	public String getGreatResource(String prefix, int max) {
	  return prefix + (random.nextInt(max)+1);
  }
  /**
   * Once a second, queues a random "paintN" sound two seconds after colouring first reaches 75%.
   * It goes through paintHandler as ACTION_PLAY_SOUND, and the handler then rearms itself.
   */
  private class PaintCompletionHandler extends Handler {
	  @Override
      public void handleMessage(Message msg) {
	    // Because of the && order, the pixel scan in percentComplete runs only after the first
	    // paint stroke.
	    if (startedColoring&&percentComplete()>=75&&!paintingComplete) {
	    	String greatRes=getGreatResource("paint", 8);    	 
	    	Message message=new Message();
	    	message.what=ACTION_PLAY_SOUND;
	    	message.arg1=getSound(greatRes);
	    	paintHandler.sendMessageDelayed(message,2000);
	    	paintingComplete=true;
	    }
	      // Reschedules the one-second poll whatever the outcome above.
	      checkComplete();		      
	  }
	  
	  private void sleep(long delayMillis) {
        this.removeMessages(0);
        Message msg = obtainMessage(0);
        sendMessageDelayed(msg, delayMillis);
      }			
	};  
  /**
   * Dispatches on msg.what. Animation and sound codes advance the Drawing or feed the sound queue,
   * and any other code is treated as a paint stroke at arg1/arg2.
   */
  private class PaintHandler extends Handler {
  
    /**
     * Set by initView to the same queue as the outer field, so sounds posted here reach the
     * current SoundRunnable.
     */
    private LinkedBlockingQueue<Integer> soundQueue;
  
    @Override
    public void handleMessage(Message msg) {
      switch(msg.what) {
        case ACTION_SPLASH_RENDERED:
          // Ends the splash; the next onDraw starts the dot animation.
          currDrawing.setInitializationStep(Drawing.InitializatioStepType.DRAW_DOTS);
          break;
        case ACTION_ANIMATE_DOTS:
        	// Only an explicit false moves to the drawing stage; null or true leaves the status as
        	// it is.
        	Boolean more=currDrawing.incrementDotAnimationStep();
        	if (more!=null&&!more) {
        		currDrawing.startDrawing();
        	}
          break;
      	case ACTION_PLAY_START_COLORING_SOUND:
      		// The prompt is dropped if the user has already painted during the five-second wait.
      		if (!startedColoring) {
      			soundQueue.add(msg.arg1);
      		}
      		break;
      	case ACTION_PLAY_SOUND:
      		soundQueue.add(msg.arg1);
      		break;
        case ACTION_START_EXTRAS:
        	// onDraw posts this message on every DRAW frame that has no next dot, so only messages
        	// handled while the status is still DRAW take effect.
        	if (Drawing.StatusType.DRAW.equals(currDrawing.getStatus())) {
        		String greatresource = getGreatResource();    	 			 						
        		soundQueue.add(getSound(greatresource));
	          currDrawing.startExtras();

	          Message message=new Message();
	          message.what=ACTION_PLAY_SOUND;

	          // The model name is lowercased after "end", e.g. model "Cat" gives "endcat", queued
	          // 200 ms after the random "great" sound.
	          int endSound = getSound("end" + painting.getModel().toLowerCase());
	          message.arg1=endSound;
	          paintHandler.sendMessageDelayed(message, 200);

	          Message message1=new Message();
	          message1.what=ACTION_PLAY_START_COLORING_SOUND;
	          // Delayed five seconds; ACTION_PLAY_START_COLORING_SOUND skips it if colouring has
	          // already begun.
	          message1.arg1=getSound("startcoloring");
	          paintHandler.sendMessageDelayed(message1, 5000);
        	}
          break;
        case ACTION_ANIMATE_EXTRAS:
        	// Same pattern as the dot animation: an explicit false returns the Drawing to drawing.
        	Boolean moreExtras=currDrawing.incrementExtraAnimationStep();
        	if (moreExtras!=null&&!moreExtras) {
        		currDrawing.startDrawing();
        	}
        	break;
        default:
        	// A touch point in screen coordinates posted by onTouchEvent during PAINT.
        	paint(msg.arg1, msg.arg2);
        	break;
      }
    }

		

    public void setSoundQueue(LinkedBlockingQueue<Integer> soundQueue) {
	    this.soundQueue=soundQueue;	    
    }
    
    public LinkedBlockingQueue<Integer> getSoundQueue() {
    	return soundQueue;    				
    }
    
  }
  
  /**
   * Painting refreshes every 100 ms so strokes show promptly; other states refresh every 500 ms.
   */
  public void update() {
    if (currDrawing != null && Drawing.StatusType.PAINT.equals(currDrawing.getStatus())) {
      handler.sleep(100);
    } else {
      handler.sleep(500);
    }
  }
  
  /**
   * Replaces any pending completion poll with one a second from now.
   */
  public void checkComplete() {
	  paintCompletionHandler.sleep(1000);    
  }
	/**
	 * Stamps one brush dab from the paint layer onto the background canvas. Away from the drawing
	 * edges the dab is a circle: brushPaint draws it, SRC_IN keeps only the paint layer's pixels
	 * inside it, and SRC_OVER moves the result onto the background. Near an edge it is a clamped
	 * square instead. It needs the brush paints created by the painting-done callback.
	 */
	private void paint(int x, int y) {
		startedColoring=true;
  	
	    Bitmap paintLayer = bitmapCache.get(currDrawing.getPaintResourceId());
	    Canvas bgCanvas = bitmapCache.getCanvas(currDrawing.getDrawingBackgroundId());
	    int maxBrush=70;
	    int drawingWidth=viewLayout.getDrawingWidth();
	    int drawingHeight=viewLayout.getDrawingHeight();
		// The brush is 70 px unless the drawing is smaller; e.g. a 400x300 drawing keeps 70, so
		// halfSize is 35.
		if (drawingWidth<maxBrush)maxBrush=drawingWidth;
		if (drawingHeight<maxBrush)maxBrush=drawingHeight;
		int halfSize = maxBrush/2;

		int drawingLeft=viewLayout.getDrawingLeft();
		int drawingTop=viewLayout.getDrawingTop();
	    // The paint layer is drawing-sized, so the touch is shifted into drawing coordinates.
	    x=x-drawingLeft;
	    y=y-drawingTop;
	    boolean outOfBounds=false;
	    // With drawingWidth 400 and halfSize 35, x stays in bounds only from 36 to 363; x+35 >=
	    // 399 or x-35 <= 0 switches to the clamped branch, and the same holds for y.
	    if (x+halfSize>=drawingWidth-1) outOfBounds=true;
	    if (x-halfSize<=0) outOfBounds=true;
	    if (y+halfSize>=drawingHeight-1) outOfBounds=true;
	    if (y-halfSize<=0) outOfBounds=true;

	    if (!outOfBounds) {
		    Bitmap bmp = Bitmap.createBitmap(maxBrush, maxBrush, Bitmap.Config.ARGB_8888);
		    Canvas canvas=new Canvas(bmp);

		    canvas.drawColor(Color.TRANSPARENT);

		    canvas.drawCircle(halfSize, halfSize, halfSize, brushPaint);

		    // The 70x70 crop starting at (x-35, y-35) lies inside the paint layer thanks to the
		    // bounds tests above.
		    Bitmap partialPaintLayer = Bitmap.createBitmap(paintLayer, x-halfSize,y-halfSize,maxBrush,maxBrush);
		    canvas.drawBitmap(partialPaintLayer, 0, 0, brushMaskPaint);
		    
		    // The background canvas is screen-sized, so the drawing offset is added back.
		    bgCanvas.drawBitmap(bmp,  x+drawingLeft-halfSize,y+drawingTop-halfSize, transferPaint);

		    bmp.recycle();
		    partialPaintLayer.recycle();
	    } else {
	    	// Clamps the brush square to the drawing; e.g. x=10 with halfSize 35 gives left -25
	    	// clamped to 0 and right 45, a 45-pixel-wide patch.
	    	int left=x-halfSize;
	    	int top=y-halfSize;
	    	int right=x+halfSize;
	    	int bottom=y+halfSize;
	    	left=Math.max(0, left);
	    	right=Math.min(drawingWidth,right);
	    	top=Math.max(0, top);
	    	bottom=Math.min(drawingHeight,bottom);

	    	// Nothing is drawn when the clamped rectangle is empty, as when the touch is wholly
	    	// outside the drawing.
	    	if (right-left>0&&bottom-top>0) {
	          Bitmap bmp = Bitmap.createBitmap(right-left, bottom-top, Bitmap.Config.ARGB_8888);
	          Canvas canvas=new Canvas(bmp);
	          // Opaque black makes SRC_IN keep every paint-layer pixel in the rectangle, so edge
	          // dabs are square rather than round.
	          canvas.drawColor(Color.BLACK);
	          Bitmap partialPaintLayer = Bitmap.createBitmap(paintLayer, left, top, right-left, bottom-top);
	          canvas.drawBitmap(partialPaintLayer, 0, 0, brushMaskPaint);
	          
	          bgCanvas.drawBitmap(bmp,  drawingLeft+left,drawingTop+top, transferPaint);
	          bmp.recycle();
	          partialPaintLayer.recycle();
	       }
	    }          
	}

  public PaintingManager.Painting getPainting() {
	    return painting;
  }
  public void setPainting(PaintingManager.Painting painting) {
    this.painting = painting;
  }
  
  /**
   * Any size change restarts the whole drawing from scratch, dropping progress, caches and queued
   * sounds.
   */
  @Override
  protected void onSizeChanged (int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    screenWidth = w;
    screenHeight = h;
    
    cleanUp();
    initView();
  }

	/**
	 * Estimates how much has been coloured by sampling one centre pixel per 20-pixel cell and
	 * comparing background with paint mask. Main-grid cells whose far edge reaches the bitmap edge
	 * are counted in pixelCount but not tested. A leftover strip wider than 5 px on the right or
	 * bottom, and the corner where they meet, gets its own cells. For example, width 410 leaves
	 * 10, so a right column is checked, while width 405 leaves 5 and adds none.
	 */
	public int percentComplete() {
		int checkInterval=20;
	    Bitmap paintMaskBitmap = bitmapCache.get(currDrawing.getPaintResourceId());
	    Bitmap drawingBitmap = bitmapCache.get(currDrawing.getDrawingBackgroundId());
	        
	    // Returns 0 until both bitmaps are available from the cache.
	    if (paintMaskBitmap==null||drawingBitmap==null)return 0;
	    int pixelsDone=0;
	    int pixelCount=0;
	    int h=paintMaskBitmap.getHeight();
	    int w=paintMaskBitmap.getWidth();
	    for (int x=0;x<w;x+=checkInterval) {
		    for (int y=0;y<h;y+=checkInterval) {
		    	pixelCount++;
		    	if (x+checkInterval<w&&y+checkInterval<h) {
		    		boolean isComplete = isComplete(drawingBitmap, paintMaskBitmap, x, y, x+checkInterval, y+checkInterval);
		    		if (isComplete) {
		    			pixelsDone++;
		    		}
		    	}
		    }
	    }
	    int rightextra = w%checkInterval;
	    int bottomextra = h%checkInterval;
	    int right=w-rightextra;
	    int bottom=h-bottomextra;
	    if (rightextra>5) {
	    	    for (int y=0;y+checkInterval<h;y+=checkInterval) {
	    	    	pixelCount++;
	    	    	if (isComplete(drawingBitmap, paintMaskBitmap, right, y ,w-1,y+checkInterval)) {
	    	    		pixelsDone++;
	    	    	}
	    	    }
	    }
	    if (bottomextra>5) {
		  for (int x=0;x+checkInterval<w;x+=checkInterval) {
	    	    	pixelCount++;
	    	    	if (isComplete(drawingBitmap, paintMaskBitmap, x, bottom ,x+checkInterval,h-1)) {
	    	    		pixelsDone++;
	    	    	}
		  }
	    }	    
	    if (rightextra>5&&bottomextra>5) {
    		pixelCount++;
    		if (isComplete(drawingBitmap, paintMaskBitmap, right, bottom, w-1, h-1)) {
    			pixelsDone++;
    		}	    	
	    }
	    // Integer division truncates, e.g. 37 of 50 cells gives 74.
	    int percent=pixelsDone*100/pixelCount;
		Log.e(TAG, "percent " + percent);
		return percent;
	}
	// samples the center pixel of the given area
	private boolean isComplete(Bitmap drawingBitmap, Bitmap paintMaskBitmap, int x1, int y1, int x2, int y2) {
	    return checkPixel(drawingBitmap, paintMaskBitmap, x1+(x2-x1)/2, y1+(y2-y1)/2);
	}
	/**
	 * The background bitmap is screen-sized and the mask is drawing-sized, so the background is
	 * sampled at the drawing offset.
	 */
	private boolean checkPixel(Bitmap drawingBitmap, Bitmap paintMaskBitmap, int x, int y) {
		return checkPixel(
				drawingBitmap.getPixel(viewLayout.getDrawingLeft()+x,viewLayout.getDrawingTop()+y),
				paintMaskBitmap.getPixel(x,y));    	
	}
	
	private boolean checkPixel(int drawingPixel, int paintMaskPixel) {
	    // Transparent or white mask pixels need no paint and count as done; any other pixel must
	    // match the background's ARGB exactly.
	    if(paintMaskPixel==Color.TRANSPARENT||paintMaskPixel==Color.WHITE)return true;
	    return drawingPixel==paintMaskPixel;
	}
	
  /**
   * Rebuilds everything for the current painting and size. The sound queue and thread come first
   * so the opening sound can be queued. The layout comes before any bitmap registration because
   * every target size is read from it. The refresh loop starts last.
   */
  public void initView() {
    bitmapCache = new BitmapCache();
    bitmapMetadataCache = new BitmapMetadataCache();
    startedColoring=false;
    paintingComplete=false;
    dotDelay=0;
	// Starts the one-second completion poll.
	checkComplete();
	
  	// A fresh queue per init; the previous sound thread is told to exit and woken from its old queue.
  	soundQueue = new LinkedBlockingQueue<Integer>();
  	paintHandler.setSoundQueue(soundQueue);
  	// The previous thread gets the exit flag and an interrupt so that it leaves its blocking take
  	// on the old queue.
  	if (soundRunnable!=null) {
  		soundRunnable.setExitSoundThread(true);
  		soundThread.interrupt();
  	}
  	soundRunnable=new SoundRunnable(getContext(), soundQueue);
  	soundThread=new Thread(soundRunnable);
  	soundThread.start();

  	// Drops a splash transition left pending by a previous initialisation.
  	paintHandler.removeMessages(ACTION_SPLASH_RENDERED);
    
    Resources resources = getContext().getResources();
    bitmapMetadataCache.setResources(resources);
    bitmapCache.setResources(resources);
    
    try {
	    currDrawing = new Drawing(painting.getDefinition(), getContext());
	    
	    int actualImageHeight = (int)currDrawing.getHeight();
	    int actualImageWidth = (int)currDrawing.getWidth();
	    
	    viewLayout = new ViewLayout(screenWidth, screenHeight, actualImageWidth, actualImageHeight);
	    
	    int drawingWidth = viewLayout.getDrawingWidth();
	    int drawingHeight = viewLayout.getDrawingHeight();
	    
	    // The splash is registered as a square whose side is the easel height.
	    loadBitmapMetadata(resources, currDrawing.getSplashResourceId(), viewLayout.getEaselHeight(), viewLayout.getEaselHeight());
	    loadBitmapMetadata(resources, currDrawing.getTemplateResourceId(), drawingWidth, drawingHeight);
	
	    for (Dot dot : currDrawing.getDots()) {
	      loadBitmapMetadata(resources, dot.getResourceId(), drawingWidth, drawingHeight);    	
	    }
	    
	    screenSize = viewLayout.getScreenSize();

	    // The paint layer, outline and white mask are drawing-sized and loaded lazily into the
	    // bitmap cache.
	    loadBitmapInCache(resources, currDrawing.getPaintResourceId(), drawingWidth, drawingHeight, true); 
	    
	    loadBitmapInCache(resources, currDrawing.getOutlineResourceId(), drawingWidth, drawingHeight, true);
	    
	    for (String extraResId : currDrawing.getExtraDrawings()) {
	    	loadBitmapMetadata(resources, extraResId, drawingWidth, drawingHeight);     	
	    }

	    if (currDrawing.getWhiteMaskResourceId()!=null) {
	    	loadBitmapInCache(resources, currDrawing.getWhiteMaskResourceId(), drawingWidth, drawingHeight,true);
	    }

	    // Registers the plain and selected dot images for sequence ids 1 through 20.
	    for (int i=1; i < 21; i++) {
	      // metadata for the numbered dots and their selected variants
	      loadBitmapMetadata(resources, "dot_" + i, DOT_SIZE, DOT_SIZE);
	      loadBitmapMetadata(resources, "dot_sel_" + i, DOT_SIZE, DOT_SIZE);
	    }

	    loadBitmapMetadata(resources, currDrawing.getOutlineResourceId(), drawingWidth, drawingHeight);
	    
	    if (currDrawing.getDrawingBackgroundId()!=null) {
	    	// The background spans the whole screen and is the canvas that strokes are painted
	    	// onto.
	    	loadBitmapInCache(resources, currDrawing.getDrawingBackgroundId(), screenWidth, screenHeight,true);
	    }

	    
	    // Runs when dot joining ends. The white mask, if any, is cut out of the background with DST_OUT
	    // first, then the outline is drawn over both the background and the paint layer so it
	    // stays on top. After that both masks are freed and the brush paints are created.
	    currDrawing.registerPaintingDoneCallback(new Drawing.StateChangeCallback(){

			@Override
			public void stateChanged() {	    	
			    // Despite its name, this holds the background id, and strokes later land on that
			    // canvas.
			    String paintResourceId = currDrawing.getDrawingBackgroundId();
			    Bitmap paintBitmap = bitmapCache.get(paintResourceId);
			    
			    Bitmap whiteMaskBitmap=bitmapCache.get(currDrawing.getWhiteMaskResourceId());
			   
			    Paint blendPaint=new Paint();
		        blendPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));	
			    
				Canvas paintLayerCanvas = bitmapCache.getCanvas(paintResourceId);	
				if (paintLayerCanvas!=null) {
					if (whiteMaskBitmap!=null) {
						// DST_OUT removes the background wherever the white mask is opaque.
						paintLayerCanvas.drawBitmap(whiteMaskBitmap, viewLayout.getDrawingLeft(), viewLayout.getDrawingTop(), blendPaint);
					}

				    bitmapCache.remove(currDrawing.getWhiteMaskResourceId());
				    
				    Bitmap outlineBitmap=bitmapCache.get(currDrawing.getOutlineResourceId());
				    blendPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
				    
					paintLayerCanvas.drawBitmap(outlineBitmap, viewLayout.getDrawingLeft(), viewLayout.getDrawingTop(), blendPaint);				
				    
				    bitmapCache.get(currDrawing.getPaintResourceId());		    
			        blendPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));	
				    // The paint layer is drawing-sized, so the outline goes at 0,0 here, while it
				    // went at the drawing offset on the background.
				    paintLayerCanvas = bitmapCache.getCanvas(currDrawing.getPaintResourceId());
					paintLayerCanvas.drawBitmap(outlineBitmap, 0, 0, blendPaint);				
				    
				    bitmapCache.remove(currDrawing.getOutlineResourceId());				    
				    bitmapCache.remove(currDrawing.getWhiteMaskResourceId());			    			
				    // paint() relies on these three paints, so strokes can only work after this
				    // callback has run.
				    brushPaint=new Paint();
				    brushMaskPaint=new Paint();
				    brushMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));	
				    transferPaint=new Paint();
				    transferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
				}			    
			}	    	
	    });
	     
	    // Drops the first two characters of a longer model name, e.g. "MyDog" gives "startdog",
	    // while a name of two or fewer characters is used whole, e.g. "Ox" gives "startox".
	    StringBuilder key=new StringBuilder("start");
	    if (painting.getModel().length()>2) {
	    	key.append(painting.getModel().substring(2).toLowerCase());
	    } else {
	        key.append(painting.getModel().toLowerCase());	    	
	    }

	    int sound = getSound(key.toString());
	    
	    Message message=new Message();
	    message.what=ACTION_PLAY_SOUND;
	    message.arg1=sound;
	    paintHandler.sendMessageDelayed(message, 700);
	    
	    
	    // Starts the refresh loop that keeps onDraw running.
	    update();
	  } catch (IOException e) {
	    e.printStackTrace();
	  }
  }
  
  /**
   * Records the drawable id and target size under the resource name, for later retrieval as a
   * Bitmap.
   */
  private void loadBitmapMetadata(Resources resources, String resourceId, int width, int height) {
    bitmapMetadataCache.put(resourceId,  resIdExtractor.getDrawableId(resourceId), width, height);
  }
  
  /**
   * lazyLoad chooses between registering the id for deferred loading and handing over the Drawable
   * at once; every call here passes true.
   */
  private void loadBitmapInCache(Resources resources, String resourceId, int width, int height, boolean lazyLoad) {
	    int resId = resIdExtractor.getDrawableId(resourceId);
	    if (lazyLoad)
	    	bitmapCache.putLazyLoad(resourceId, resId, width, height);
	    else
	    	bitmapCache.put(resourceId, resources.getDrawable(resId), width, height);
  }
  
  /**
   * Each frame both draws and advances the state machine. The splash, dot and extras stages each
   * post a handler message per frame, so the animation moves at the frame rate, limited by the 500
   * ms delays.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
      
    int drawingLeft = viewLayout.getDrawingLeft();
    int drawingTop = viewLayout.getDrawingTop();
    
    
    if (currDrawing != null) {
    	
      paintBackground(canvas);
	
      switch(currDrawing.getStatus()) {
        case INITIALIZE:
          switch(currDrawing.getInitializationStep()) {
            case SPLASH:
              // Taken from the metadata cache for this frame and recycled after drawing.
              Bitmap splashBitmap = bitmapMetadataCache.get(currDrawing.getSplashResourceId());
              if (splashBitmap != null) {
                int drawingX = screenWidth / 2 - splashBitmap.getWidth()/2;
                int drawingY = screenHeight / 2 - splashBitmap.getHeight()/2;
                
                canvas.drawBitmap(splashBitmap, drawingX, drawingY, null);
              
                // Initialize the dots after a pause in which the splash screen is drawn
                Message msg = new Message();
                msg.what = ACTION_SPLASH_RENDERED;
                // Posted on every splash frame; each one sets the same step, so repeats do nothing
                // more.
                paintHandler.sendMessageDelayed(msg, 1600);
                splashBitmap.recycle();
              }
              break;
            case DRAW_DOTS:
            	int dotAnimationStep = currDrawing.getDotAnimationStep(); // number of dots we've animated
              List<Dot> dots = currDrawing.getDots(); // all dots in the image, even if not animated
              
              for (int i=0; i < dots.size(); i++) {
                // Dots with an index up to and including the animation step are drawn.
                if (i <= dotAnimationStep) { // draw all dots up and including the animationStep
                	Dot dot = dots.get(i);
                	Coord position = dot.getPosition();
                	Coord screenPosition = viewLayout.getScreenCoordForImage(position);
                	if (dotPaint != null) {
                		int drawingX = (int)(screenPosition.getX() - DOT_SIZE/2);
                		int drawingY = (int)(screenPosition.getY() - DOT_SIZE/2);
                		Bitmap dotBitmap = bitmapMetadataCache.get("dot_" + dot.getSequenceId());
                    if (dotBitmap != null) {
                    	// Dots stay hidden during the first three delay ticks.
                    	if (dotDelay>=3)
                    		canvas.drawBitmap(dotBitmap, drawingX, drawingY, null);
                    	dotBitmap.recycle();
                    }
                	}
                }
              }
              renderBitmaps(canvas, drawingLeft, drawingTop);        	  

            	Message msg = new Message();
            	msg.what = ACTION_ANIMATE_DOTS;
            	
            	// During the first three frames at step 0, the step is decremented here and
            	// incremented again by the handler, so it stays at 0 while dotDelay counts 1, 2,
            	// 3; after that each message advances the step.
            	if (dotDelay < 3 && dotAnimationStep == 0) {
            	  dotDelay++;
            	  currDrawing.decrementDotAnimationStep();
            	  paintHandler.sendMessageDelayed(msg, 500);
            	} else {
            	  paintHandler.sendMessageDelayed(msg, 500);
            	}
              break;
          }
          break;
        case DRAW:
          renderBitmaps(canvas, drawingLeft, drawingTop);        	  
          renderDots(canvas, true);
          // No next dot means every dot has been joined.
          if (currDrawing.getNextDot() == null) {
        	// handle the animation of the extra drawings after all the dots are lit
          	Message msg = new Message();
          	msg.what = ACTION_START_EXTRAS;
          	paintHandler.sendMessageDelayed(msg, 500);
          }
          break;
        case DRAW_EXTRAS:
      	  // Each frame posts another extras animation step half a second later.
      	  renderBitmaps(canvas, drawingLeft, drawingTop);
      	  
      	  Message msg = new Message();
      	  msg.what = ACTION_ANIMATE_EXTRAS;
      	  paintHandler.sendMessageDelayed(msg, 500);
      	  break;
      }
      for (SpriteTile sprite : spriteLookup.values()) {
        if (sprite.isAnimate() && !sprite.isDone()) {
          sprite.draw(canvas);
        }
      }
    }
  }
  
  /**
   * Only the splash step hides the background.
   */
  private void paintBackground(Canvas canvas) {
    boolean drawBackground = true;
    switch(currDrawing.getStatus()) {
    case INITIALIZE:
      switch(this.currDrawing.getInitializationStep()) {
      case SPLASH:
        drawBackground = false;
        break;
      }
      break;
    }
    if (drawBackground) {
      String bitmapId = currDrawing.getDrawingBackgroundId();
      if (bitmapId != null) {
        Bitmap bitmap = bitmapCache.get(bitmapId);
        if (bitmap != null) {
          canvas.drawBitmap(bitmap, 0,0, null);
        }
      }
    }  
  }
  
  /**
   * Two passes make the highlighted next dot draw last, on top of the others.
   */
  private void renderDots(Canvas canvas, boolean drawBulls) {
    // draw the dots other than the next one
    Dot nextDot = currDrawing.getNextDot();
    for (Dot dot : currDrawing.getDots()) {
      Coord position = dot.getPosition();
      Coord screenPosition = viewLayout.getScreenCoordForImage(position);
      if (dotPaint != null) {
        if (!drawBulls || dot != nextDot) {
          int drawingX = (int)(screenPosition.getX() - DOT_SIZE/2);
          int drawingY = (int)(screenPosition.getY() - DOT_SIZE/2);
          Bitmap dotBitmap = bitmapMetadataCache.get("dot_" + dot.getSequenceId());
          if (dotBitmap != null) {
            canvas.drawBitmap(dotBitmap, drawingX, drawingY, null);
            dotBitmap.recycle();
          }
        }
      }
    }
    // draw the highlighted next dot
    for (Dot dot : currDrawing.getDots()) {
      Coord position = dot.getPosition();
      Coord screenPosition = viewLayout.getScreenCoordForImage(position);
      if (dotPaint != null) {
        if (drawBulls && dot == nextDot) {
          int drawingX = (int)(screenPosition.getX() - DOT_SIZE/2);
          int drawingY = (int)(screenPosition.getY() - DOT_SIZE/2);
          // While shaking, each frame moves the highlighted dot sideways by getShakeOffset.
          if (this.isShake()) {
          	drawingX+=this.getShakeOffset();
          }
          Bitmap dotBitmap = bitmapMetadataCache.get("dot_sel_" + dot.getSequenceId());
          if (dotBitmap != null) {
            canvas.drawBitmap(dotBitmap, drawingX, drawingY, null);
            dotBitmap.recycle();
          }
        }
      }
    }
    
  }
  
  /**
   * Draws the Drawing's current overlay bitmaps in list order at the drawing origin, recycling
   * each one after use.
   */
  private void renderBitmaps(Canvas canvas, int drawingLeft, int drawingTop) {
	List<String> bitmapsToRender = currDrawing.getBitmapsToRender();
	for (String bitmapId : bitmapsToRender) {
	  Bitmap bitmap = bitmapMetadataCache.get(bitmapId);
	  if (bitmap != null) {
	    canvas.drawBitmap(bitmap, drawingLeft,  drawingTop, null);
	    bitmap.recycle();      
	  }
	}
  }
  
  /**
   * Always returns true so the view keeps receiving the rest of each gesture.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    super.onTouchEvent(event);
    if (currDrawing != null) {
      switch(currDrawing.getStatus()) {
        case DRAW:
        	// Dots are checked only when the finger lifts.
        	if (MotionEvent.ACTION_UP==event.getAction()) {
	          Dot nextDot = currDrawing.getNextDot();
	          if (nextDot != null && withinBounds(nextDot.getPosition(), event)) {
	
	              int currentStep=currDrawing.getCurrentStep();
	              // A negative step plays no sound before the step advances.
	              if (currentStep>=0) {
	            	  playSound(currentStep);
	              }
	              currDrawing.incrementStep();

	              
	          } else {
	              if (currDrawing.getStatus().equals(Drawing.StatusType.DRAW)) {
	            	  // A miss shakes the highlighted dot and plays the "no" sound through the
	            	  // SoundPoolManager, which must have been set beforehand.
	            	  startShake();
	            	  soundPoolManager.playSound(R.raw.no);
	              }
	          }
	
        	}
         break;
       case PAINT:
           boolean paintUpdateHit=false;
    	   if (event.getAction()==MotionEvent.ACTION_MOVE||event.getAction()==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_DOWN) {
    		   // when paint update is streaming in, still want to do a paint update on releasing.
    		   paintUpdateHit=true;
    	   }
    	   if (paintUpdateHit) {
    		   Message msg=new Message();
    		   msg.arg1=(int) event.getX();
    		   msg.arg2=(int) event.getY(); 
    		   // With what left at 0, this reaches the default case of PaintHandler and paints.
    		   paintHandler.sendMessage(msg);
    		   int historySize = event.getHistorySize();    		   
    		   // Only every third historical sample is painted, e.g. a history of 7 paints samples
    		   // 0, 3 and 6.
    		   for (int i = 0; i < historySize; i+=3) {
    			   int x = (int)event.getHistoricalX(i);
    			   int y = (int)event.getHistoricalY(i);
    			   Message msgh=new Message();
        		   msgh.arg1 = x;
        		   msgh.arg2 = y; 
        		   paintHandler.sendMessage(msgh);    			   
    		   }
    	   }
    	   break;
      }
    }
    return true;
  }
  
  /**
   * A square hit box of 30 px in each direction, in screen pixels, unscaled by the layout
   * multiplier.
   */
  private boolean withinBounds(Coord position, MotionEvent event) {
    Coord screenPosition = viewLayout.getScreenCoordForImage(position);
    return (Math.abs(event.getX() - screenPosition.getX()) < 30) &&
           (Math.abs(event.getY() - screenPosition.getY()) < 30);
  }
  
  
 
  
  /**
   * Resets the colouring flags, clears both caches when a painting is set, and stops the sound
   * thread. It also drops pending sound messages; other queued handler messages stay.
   */
  public void cleanUp() {
	paintingComplete=false;
	startedColoring=false;
    
	if (painting!=null) {
	    if (bitmapCache!=null) {
	      bitmapCache.clear();
	    }
	    if (bitmapMetadataCache!=null) {
	      bitmapMetadataCache.clear();
	    }
	}
	if (soundQueue!=null) {
		soundQueue.clear();
	}
	if (soundRunnable!=null) {
		soundRunnable.setExitSoundThread(true);
		soundThread.interrupt();
	}
	if (paintHandler!=null) {
		paintHandler.removeMessages(ACTION_PLAY_SOUND);
		paintHandler.removeMessages(ACTION_PLAY_START_COLORING_SOUND);		
	}
  }
  
  /**
   * Releases the finished player and returns the semaphore permit, letting the sound thread start
   * the next sound.
   */
  private static class CompletionListener implements MediaPlayer.OnCompletionListener {
     private Semaphore semaphore;	    
	    public CompletionListener(Semaphore sem) {
	    	semaphore=sem;
	    }
		@Override
        public void onCompletion(MediaPlayer mp) {	
	      mp.release();
	    	  semaphore.release();		        	  
        }
  }
  /**
   * Plays queued sounds one after another: a single-permit semaphore is taken before each start
   * and given back on completion or on failure.
   */
  private static class SoundRunnable implements Runnable {
    	LinkedBlockingQueue<Integer> soundQueue;
    	private Context context;	
		Semaphore semaphore;
		MediaPlayer mediaPlayer;
		private MediaPlayer.OnCompletionListener completionListener; 
		volatile boolean exitSoundThread;
		public void setExitSoundThread(boolean exitSoundThread) {
	    	this.exitSoundThread = exitSoundThread;
	    }
		public SoundRunnable(Context context, LinkedBlockingQueue<Integer> soundQueue) {
			this.soundQueue=soundQueue;
			this.context=context;
			semaphore = new Semaphore(1);			
			completionListener=new CompletionListener(semaphore);			
		}
		@Override
        public void run() {
    	    // The exit flag is read between takes; a thread blocked in take() is interrupted to see it.
    	    while(!exitSoundThread) {
    	    	try {
    	    	  int resource=soundQueue.take();
    	    	  if (resource!=0) {
    	    		try {
	    	    	  // Blocks until the previous sound has completed.
	    	    	  semaphore.acquire();
	   	    	   	  mediaPlayer = MediaPlayer.create(context, resource);
	   	    	   	  mediaPlayer.start();
	   	    	   	  mediaPlayer.setOnCompletionListener(completionListener);
    	    		} catch (Exception ex) {
    	    			 ex.printStackTrace();
    	    			 // Returns the permit when creation or start fails, so the queue does not
    	    			 // stall.
    	    			 semaphore.release();
    	    		}
    	    	  }
    	    	} catch (InterruptedException e) {
    	    		e.printStackTrace();
    	    	}
    	    }
    	}
	}
  public SoundPoolManager getSoundPoolManager() {
    return soundPoolManager;
  }

  public void setSoundPoolManager(SoundPoolManager soundPoolManager) {
    this.soundPoolManager = soundPoolManager;
  }
  
  /**
   * E.g. step 3 queues the raw resource named "start3".
   */
  public void playSound(int number) {    
  	int key=getSound("start"+number);    
  	soundQueue.add(key);
  }

  /**
   * Looks up a drawable id by field name in R.drawable through reflection; any failure is logged
   * and yields 0.
   */
  public static class ResourceIdExtractorImpl implements ResourceIdExtractor {
	  @Override
      public int getDrawableId(String resourceName) {
		int resId = 0;
		try {
	      Field field = R.drawable.class.getField(resourceName);
	      resId = field.getInt(null);
	    } catch (Exception e) {
	      Log.e(TAG, e.getMessage());
	      e.printStackTrace();
	    }	  
	    return resId;
      }
  };

  /**
   * Same lookup against R.raw; a missing name yields 0, which the sound thread skips.
   */
  public int getSound(String resourceName) {
	    int resId = 0;
	    try {
	      Field field = R.raw.class.getField(resourceName);
	      resId = field.getInt(null);

	    } catch (Exception e) {
	      Log.e(TAG, e.getMessage());
	      e.printStackTrace();
	    }
	    
	    return resId;  
  }

  private boolean shake;
  private int shakeCount;
  /**
   * Starts a seven-frame shake; getShakeOffset counts it down.
   */
  private void startShake() {
	  shake=true;
	  shakeCount=7;
  }
  private boolean isShake() {
	  return shake;
  }
  /**
   * With a multiplier of 1.5, (int)(7.5) is 7: counts 6 to 1 give +7, -7, +7, -7, +7, -7, and from
   * 0 on the offset is 0.
   */
  private int getShakeOffset() {
	  shakeCount--;
	  return shakeCount>0?(shakeCount%2==0?(int)(viewLayout.getScreenMultiplier()*5):-(int)(viewLayout.getScreenMultiplier()*5)):0; 
  }
  
  /**
   * Fits the image inside an easel area with 15% side and 10% top and bottom margins, keeping its
   * aspect ratio and centring it.
   */
  public static class ViewLayout {
	  public static final int EASEL_MARGIN_TOP_BOTTOM = 10;  //percent of height
	  public static final int EASEL_MARGIN_LEFT_RIGHT = 15;  // percent of width;
	 
	  private int screenWidth;
	  private int screenHeight;
	  
	  private int actualImageWidth;
	  private int actualImageHeight;
	  
	  private int easelTop;
	  private int easelLeft;
	  
	  private int easelWidth;
	  private int easelHeight;
	  
	  private float screenMultiplier;

	  private int drawingTop;
	  private int drawingLeft;	  
	  private int drawingWidth;	  
	  private int drawingHeight;

	  public ViewLayout(int screenWidth, int screenHeight, int actualImageWidth, int actualImageHeight) {
		  this.screenWidth = screenWidth;
		  this.screenHeight = screenHeight;
		  this.actualImageWidth = actualImageWidth;
		  this.actualImageHeight = actualImageHeight;
		  
		  calculateLayout();
	  }
	  
	  /**
	   * Scales image coordinates by the multiplier and shifts them by the drawing origin; e.g.
	   * (100, 50) at 1.6 with origin (180, 60) maps to (340, 140).
	   */
	  public Coord getScreenCoordForImage(Coord imageCoord) {
	    float x = drawingLeft + screenMultiplier * imageCoord.getX();
	    float y = drawingTop + screenMultiplier * imageCoord.getY();
	    return new Coord(x, y);
	  }
	  
	  public ScreenSize getScreenSize() {
	    ScreenSize screenSize = new ScreenSize(this.screenWidth, this.screenHeight);
	    screenSize.setScreenMultiplier(this.screenMultiplier);
	    return screenSize;
	  }
	  
	  /**
	   * E.g. a 1000x600 screen with a 400x300 image: the easel is at 150,60 and 700x480. The
	   * multipliers are 1.75 and 1.6, so the smaller, 1.6, is used. That gives a 640x480 drawing
	   * at left 150+30=180 and top 60.
	   */
	  private void calculateLayout() {
		  easelLeft = (int)(((double)EASEL_MARGIN_LEFT_RIGHT/100) * screenWidth);
		  easelTop = (int)(((double)EASEL_MARGIN_TOP_BOTTOM/100) * screenHeight);
		  easelWidth = (int)((100-2*EASEL_MARGIN_LEFT_RIGHT)*0.01 * screenWidth);
		  easelHeight = (int)(((double)(100-2*EASEL_MARGIN_TOP_BOTTOM)/100) * screenHeight);
		  
		  float screenWidthMultiplier = (float)easelWidth/(float)actualImageWidth;
		  float screenHeightMultiplier = (float)easelHeight/(float)actualImageHeight;
		  
		  if (screenWidthMultiplier <= screenHeightMultiplier) {
			  screenMultiplier = screenWidthMultiplier;
		  } else {
			  screenMultiplier = screenHeightMultiplier;
		  }
		  
		  drawingWidth = (int)(screenMultiplier * actualImageWidth);
		  drawingHeight = (int)(screenMultiplier * actualImageHeight);

		  drawingLeft = easelLeft + (easelWidth - drawingWidth)/2;
		  drawingTop = easelTop + (easelHeight - drawingHeight)/2;
	  }

		public int getScreenWidth() {
			return screenWidth;
		}

		public int getScreenHeight() {
			return screenHeight;
		}

		public int getEaselWidth() {
			return easelWidth;
		}

		public int getEaselHeight() {
			return easelHeight;
		}
		
		public int getEaselLeft() {
			return easelLeft;
		}
		
		public int getEaselTop() {
			return easelTop;			
		}

		public int getDrawingWidth() {
			return drawingWidth;
		}

		public int getDrawingHeight() {
			return drawingHeight;
		}
		
		public int getDrawingLeft() {
			return drawingLeft;
		}
		
		public int getDrawingTop() {
			return drawingTop;
		}
		
		public int getActualImageWidth() {
			return actualImageWidth;
		}
		
		public int getActualImageHeight() {
			return actualImageHeight;
		}
		
		public float getScreenMultiplier() {
			return screenMultiplier;
		}
  }
  
}
