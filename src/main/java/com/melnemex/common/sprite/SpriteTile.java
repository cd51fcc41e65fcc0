/*
 * Parses an XML sprite description from the assets folder and then draws it one animation step at
 * a time as a Drawable. The root element's spritesheet attribute decides whether every frame is a
 * rectangle cut from one sheet bitmap or a separate drawable, which is scaled by the ScreenSize
 * multiplier and drawn once into the shared BitmapCache. Each sequence element becomes a named
 * SpriteFrameSequence. setCurrentSequence must be called before draw, update or
 * getCurrentFrameBitmap, and setAnimate(true) before draw renders anything. Each draw call moves
 * the frame countdown forward and tells the listener when a sequence loops or ends.
 */
package com.melnemex.common.sprite;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.melnemex.common.bitmap.BitmapCache;
import com.melnemex.common.bitmap.ResourceIdExtractor;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Animates one or several sprite sequences described by an XML file in the assets folder.  The frames come either from regions of a sprite sheet,
 * which is loaded from the assets folder, or from separate drawable images, which are scaled and kept in the BitmapCache.
 *
 */
public class SpriteTile extends Drawable {
	/**
	 * Names read from the XML: the root may carry spritesheet; each sequence has name and loop;
	 * each frame has time plus either left, top, right and bottom or image, width and height, and
	 * optionally offsetX and offsetY.
	 */
	private static final String ATTR_OFFSETY = "offsetY";
	private static final String ATTR_OFFSETX = "offsetX";
	private static final String ATTR_BOTTOM = "bottom";
	private static final String ATTR_RIGHT = "right";
	private static final String ATTR_TOP = "top";
	private static final String ATTR_LEFT = "left";
	private static final String TAG_FRAME = "frame";
	private static final String ATTR_HEIGHT = "height";
	private static final String ATTR_WIDTH = "width";
	private static final String ATTR_TIME = "time";
	private static final String ATTR_LOOP = "loop";
	private static final String ATTR_NAME = "name";
	private static final String TAG_SEQUENCE = "sequence";
	private static final String ATTR_IMG_NAME = "image";
	private static final String ATTR_SPRITESHEET = "spritesheet";
	private final ScreenSize screenSize;
	private final Context context;
	private final BitmapCache bitmapCache;
	private SpriteFrameSequence currentSequence;
	private String currentSequenceName;
	/**
	 * Index of the frame being shown and how many more draw or update calls it stays on screen.
	 */
	private int currentFrame;
	private int currentFrameWait;
	/**
	 * Off by default, so draw renders nothing until setAnimate(true) is called.
	 */
	private boolean animate = false;
	private boolean done = false;
	private int x;
	private int y;
	/**
	 * Only set when the XML root names a sprite sheet; separate-image frames never read it.
	 */
	private Bitmap spriteSheet;
	private HashMap<String, SpriteFrameSequence> sequences = new HashMap<String, SpriteFrameSequence>();
	private SpriteListener listener;
	private boolean renderAtCenter;
	private final ResourceIdExtractor resourceIdExractor;

	/**
	 * Loads the sprite sequences from the XML configuration file at the given asset path.
	 */
	public SpriteTile(String path, Context context, BitmapCache bitmapCache, ScreenSize screenSize, ResourceIdExtractor resourceIdExractor) throws ParserConfigurationException, SAXException, IOException {
		this.context = context;
		this.bitmapCache = bitmapCache;
		this.screenSize = screenSize;
        this.resourceIdExractor = resourceIdExractor;
		// A missing asset throws IOException here, before the try; once opened, the stream is
		// closed even when parsing throws.
		InputStream is = context.getAssets().open(path);
		try {
			configureFromXML(is);
		} finally {
			if (is != null) {
				is.close();
			}
		}

	}

	public SpriteListener getListener() {
		return listener;
	}

	public void setListener(SpriteListener listener) {
		this.listener = listener;
	}

	public String getCurrentSequenceName() {
		return currentSequenceName;
	}

	public int getCurrentFrame(){
		return currentFrame;
	}


	/**
	 * If you want to render at the center of the image instead of the top-left origin, which is the default, set this property to true.
	 */
	public boolean isRenderAtCenter() {
		return renderAtCenter;
	}

	public void setRenderAtCenter(boolean renderAtCenter) {
		this.renderAtCenter = renderAtCenter;
	}

	private void configureFromXML(final InputStream is)
			throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(is);
		Element docElement = doc.getDocumentElement();
		// One flag for the whole file, so frames of both kinds cannot be mixed in one XML.
		boolean isSpriteSheet = docElement.hasAttribute(ATTR_SPRITESHEET);
		if (isSpriteSheet) {
			String spritePath = docElement.getAttribute(ATTR_SPRITESHEET);
			loadSpriteSheet(spritePath);
		}

		// Matches sequence elements at any depth, in document order; two sequences with the same
		// name leave only the later one, because the map put replaces the earlier entry.
		NodeList sequenceNodes = docElement.getElementsByTagName(TAG_SEQUENCE);
		for (int i = 0; i < sequenceNodes.getLength(); i++) {
			Element sequenceNode = (Element) sequenceNodes.item(i);
			SpriteFrameSequence spriteFrameSequence = getSpriteSequence(
					sequenceNode, isSpriteSheet);
			String sequenceName = sequenceNode.getAttribute(ATTR_NAME);
			addSpriteSequence(sequenceName, spriteFrameSequence);
		}
	}

	private SpriteFrameSequence getSpriteSequence(Element sequenceNode,
			boolean isSpriteSheet) {
		NodeList frameNodes = sequenceNode.getElementsByTagName(TAG_FRAME);
		SpriteFrame[] spriteFrames = new SpriteFrame[frameNodes.getLength()];
		for (int j = 0; j < frameNodes.getLength(); j++) {
			Element frameNode = (Element) frameNodes.item(j);
			spriteFrames[j] = getSpriteFrame(frameNode, isSpriteSheet);
		}
		// A missing loop attribute reads as an empty string and so as false; only "true", in any
		// letter case, makes the sequence loop.
		return new SpriteFrameSequence(Boolean.parseBoolean(sequenceNode
				.getAttribute(ATTR_LOOP)), spriteFrames);
	}

	private SpriteFrame getSpriteFrame(Element e, boolean isSpriteSheet) {
		// time is required for every frame; a missing or non-numeric value throws
		// NumberFormatException and aborts the constructor.
		int time = Integer.parseInt(e.getAttribute(ATTR_TIME));
		SpriteFrame sf;
		if (isSpriteSheet) {
			int left = Integer.parseInt(e.getAttribute(ATTR_LEFT));
			int top = Integer.parseInt(e.getAttribute(ATTR_TOP));
			int right = Integer.parseInt(e.getAttribute(ATTR_RIGHT));
			int bottom = Integer.parseInt(e.getAttribute(ATTR_BOTTOM));
			sf = new SpriteFrame(left, top, right, bottom, time);
		} else {
			String imageName = e.getAttribute(ATTR_IMG_NAME);
			float height = Float.parseFloat(e.getAttribute(ATTR_HEIGHT));
			// Sizes are in world units and become pixels through the multiplier; with a 640 px
			// screen and a world width of 64 the multiplier is 10, so width 3.2 becomes 32.0 px.
			height = height * screenSize.getScreenMultiplier();
			float width = Float.parseFloat(e.getAttribute(ATTR_WIDTH));
			width = width * screenSize.getScreenMultiplier();
			
			sf = new SpriteFrame(imageName, height, width, time, true);
			String imgKey = sf.getImageLaookupKey();
			
			// The key combines the image name with the scaled sizes, so frames or tiles that use
			// the same image at the same pixel size share one cached bitmap, and only a missing
			// one is drawn.
			Bitmap bitmap = bitmapCache.get(imgKey);
			
			Resources r = context.getResources();

			if (bitmap == null) {
				// The float sizes are cast to int, so 31.9 px becomes a 31 px bitmap while the key
				// still holds 31.9.
				bitmapCache.put(imgKey,
						r.getDrawable(resourceIdExractor.getDrawableId(sf
								.getImageName())), (int) sf.getWidth(),
						(int) sf.getHeight());
			}
		}

		if (e.hasAttribute(ATTR_OFFSETX)) {
			// Offsets are in world units as well, scaled and then truncated to whole pixels.
			sf.setOffsetX((int) (Float.parseFloat(e.getAttribute(ATTR_OFFSETX)) * screenSize.getScreenMultiplier()));
		}
		if (e.hasAttribute(ATTR_OFFSETY)) {
			sf.setOffsetY((int) (Float.parseFloat(e.getAttribute(ATTR_OFFSETY)) * screenSize.getScreenMultiplier()));
		}		
		return sf;
	}

	private void loadSpriteSheet(String path) throws IOException {
		InputStream is = context.getAssets().open(path);
		try {
			spriteSheet = BitmapFactory.decodeStream(is);
		} finally {
			is.close();
		}
	}

	private void addSpriteSequence(String sequenceName, SpriteFrameSequence sequence) {
		sequences.put(sequenceName, sequence);
	}

	/**
	 * Call this when you want to change from one sequence of motions to another.  The sequence needs to be previously defined as a sequence in your XML file.
	 */
	public void setCurrentSequence(String sequenceName) {
		this.currentSequenceName = sequenceName;
		currentSequence = sequences.get(sequenceName);
		// The name must have been defined in the XML, or currentSequence is null and the next line
		// throws; the sequence also needs at least one frame. Resetting done lets a finished
		// sequence be started again.
		currentFrame = 0;
		done = false;
		currentFrameWait = currentSequence.getSequence().get(0).getTime();
		

	}

	/**
	 * Draws the current frame and advances the animation.  Draws nothing unless animating and the sequence isn't done.
	 */
	@Override
	public void draw(Canvas canvas) {
		// Both checks come before any drawing, so update is not called and the animation does not
		// advance while it is paused or done.
		if (!animate || done) {
			return;
		}
		SpriteFrame frame = currentSequence.getSequence().get(currentFrame);
		// The position comes from x and y set through setPosition, not from the Drawable bounds.
		int destX = x + frame.getOffsetX();
		int destY = y + frame.getOffsetY();
		if (frame.isSeparateImage()) {
			if (renderAtCenter) {
				// The compound subtraction truncates back to int: a width of 33 px at x 100 gives
				// 100 - 16.5 = 83.5, stored as 83.
				destX -= frame.getWidth() / 2.0f;
				destY -= frame.getHeight() / 2.0f;
			}
			canvas.drawBitmap(bitmapCache.get(frame.getImageLaookupKey()), destX, destY, null);
		} else {
			if (renderAtCenter) {
				destX -= frame.getRect().width() / 2;
				destY -= frame.getRect().height() / 2;
			}
			Rect frameRect = frame.getRect();
			// The destination has the same size as the source rectangle, so sheet frames are drawn
			// unscaled.
			Rect destination = new Rect(destX, destY, destX
					+ (frameRect.right - frameRect.left), destY
					+ (frameRect.bottom - frameRect.top));
			canvas.drawBitmap(spriteSheet, frameRect, destination, null);
		}
		// Advancing after drawing means every frame is drawn at least once, even with a time of 0
		// or less.
		update();
	}

	/**
	 * Returns the current bitmap in the sequence, relevant if you're creating a collidable sprite in Box2D or other physics framework.
	 */
	public Bitmap getCurrentFrameBitmap() {
		SpriteFrame frame = currentSequence.getSequence().get(currentFrame);
		Bitmap bitmap;
		if (frame.isSeparateImage()) {
			bitmap = bitmapCache.get(frame.getImageLaookupKey());
		} else {
			Rect frameRect = frame.getRect();
			// Sheet frames yield a new bitmap cut from the sheet on each call, while
			// separate-image frames return the one bitmap kept in the cache.
			bitmap = Bitmap.createBitmap(spriteSheet, frameRect.left,
					frameRect.top, frameRect.right - frameRect.left,
					frameRect.bottom - frameRect.top);
		}
		return bitmap;
	}

	public void update() {
		// Time counts calls: for a sequence with times 2 and 3, frame 0 is drawn twice and frame 1
		// three times; on the fifth call the index reaches 2, then either wraps to 0 with a fresh
		// wait of 2 or, without loop, stays on frame 1.
		currentFrameWait--;
		if (currentFrameWait <= 0) {
			currentFrame++;
			if (currentSequence.getSequence().size() <= currentFrame) {
				if (currentSequence.isLoop()) {
					currentFrame = 0;
					currentFrameWait = currentSequence.getSequence().get(
							currentFrame).getTime();
					if(listener != null){
						listener.onSpriteLoopComplete(this);
					}
				} else {
					// currentFrame stays on the last frame. draw returns early on done.
					currentFrame = currentSequence.getSequence().size() - 1;
					// Once done is set, draw returns early until setCurrentSequence is called
					// again.
					done = true;
					if(listener != null){
						listener.onSpriteSequenceDone(this);
					}
				}

			} else {
				currentFrameWait = currentSequence.getSequence().get(
						currentFrame).getTime();
			}
		}
	}

	public boolean isDone() {
		return done;
	}

	@Override
	public int getOpacity() {
		return 0;
	}

	@Override
	public void setAlpha(int alpha) {

	}

	@Override
	public void setColorFilter(ColorFilter cf) {

	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public boolean isAnimate() {
		return animate;
	}

	public void setAnimate(boolean animate) {
		this.animate = animate;
	}
}
