/*
 * Loads a dot-to-dot puzzle from an XML asset and moves it through a fixed sequence of states,
 * telling the view which bitmaps to draw at each moment. The constructor reads the root
 * attributes, the dots in document order and the resource ids of the template, paint, outline,
 * white mask and extras. An intro animation advances dotAnimationStep while initializationStep is
 * DRAW_DOTS; startDrawing then enters DRAW, where each incrementStep reaches the next dot; after
 * the last dot the extras play in DRAW_EXTRAS, and PAINT follows. getBitmapsToRender builds the
 * layer list from the status and step counters.
 */
package com.melnemex.jointhedots.domain;

import android.content.Context;
import android.content.res.AssetManager;

import com.melnemex.common.Coord;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Drawing {

	private static final String TAG = "JTD";
	
	private String name;
	private float width;
	private float height;
	private List<Dot> dots = new ArrayList<Dot>();
    private List<String> extraResourceIds = new ArrayList<String>();
    private String drawingBackgroundId;
    private String paintingBackgroundId;

	/**
	 * Index of the last dot reached in DRAW; -1 right after startDrawing, and left at the last dot
	 * index when drawing ends, which PAINT rendering relies on.
	 */
	private int currentStep;
	/**
	 * Index of the last dot shown by the intro animation; -1 before the first.
	 */
	private int dotAnimationStep = -1;
    /**
     * Index of the extra being shown; -1 until the extras phase starts.
     */
    private int extraAnimationStep = -1;
	private String templateResourceId;
	private String paintResourceId;
	private String outlineResourceId;
	private String whiteMaskResourceId;
	private StatusType status = StatusType.INITIALIZE;
	private InitializatioStepType initializationStep = InitializatioStepType.SPLASH;
	/**
	 * Single listener fired when startPainting runs; registering another replaces it.
	 */
	private StateChangeCallback paintingStartCallback;
	
	public static enum StatusType {INITIALIZE, DRAW, DRAW_EXTRAS, PAINT};
    public static enum InitializatioStepType {SPLASH, TEMPLATE, DRAW_DOTS, COMPLETE};

	public static final String ELEM_DOTS = "dots";
	private static final String ELEM_OUTLINE = "outline";
    private static final String ELEM_PAINT = "paint";
    private static final String ELEM_EXTRAS = "extras";
    public static final String ELEM_TEMPLATE = "template";
	public static final String ELEM_DOT = "dot";
    private static final String ELEM_EXTRA = "extra";
	public static final String ATTR_ID = "id";
	public static final String ATTR_RES_ID = "resourceId";
    public static final String ATTR_NAME = "name";
	public static final String ATTR_X = "x";
	public static final String ATTR_Y = "y";
	public static final String ATTR_WIDTH = "width";
	public static final String ATTR_HEIGHT = "height";
    public static final String ATTR_BACKGROUND = "background";
    public static final String ELEM_WHITE_MASK = "whitemask";

    public interface StateChangeCallback {
		public void stateChanged();	
	}
	/**
	 * Throws if the asset can't be opened, but parse errors are swallowed, so a bad definition
	 * still yields an object.
	 */
	public Drawing(String drawingResourceId, Context context) throws IOException {
		retrieveXml(drawingResourceId, context);
	}
	
	public void startDrawing() {
		status = StatusType.DRAW;
		currentStep = -1;
	}
	
	/**
	 * The callback runs before the status changes, so it still sees the previous status.
	 */
	public void startPainting() {
		if (paintingStartCallback != null) {
			paintingStartCallback.stateChanged();
		}
		status = StatusType.PAINT;
	}
	
	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Dot> getDots() {
		return dots;
	}

	public void setDots(List<Dot> dots) {
		this.dots = dots;
	}

	public String getDrawingBackgroundId() {
		return drawingBackgroundId;
	}

    public String getWhiteMaskResourceId() {
        return whiteMaskResourceId;
    }

	public void registerPaintingDoneCallback(StateChangeCallback cb) {
		this.paintingStartCallback = cb;
	}
	
	private void retrieveXml(String drawingResourceId, Context context) throws IOException {
		AssetManager assetManager = context.getAssets();
		InputStream ims = assetManager.open(drawingResourceId);
		
		try {
			parseXml(ims);
		} finally {
		    if(ims != null) {
		        ims.close();
		    }
		}

	}
	
	private void parseXml(InputStream ims) {
		try {
			DocumentBuilderFactory dbf= DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(ims);
			
			Element docElement = doc.getDocumentElement();
			if (docElement.hasAttribute(ATTR_NAME)) {
				this.name = docElement.getAttribute(ATTR_NAME);
			}
			if (docElement.hasAttribute(ATTR_WIDTH)) {
				this.width = Float.parseFloat(docElement.getAttribute(ATTR_WIDTH));
			}
			if (docElement.hasAttribute(ATTR_HEIGHT)) {
				this.height = Float.parseFloat(docElement.getAttribute(ATTR_HEIGHT));
			}
			if (docElement.hasAttribute(ATTR_BACKGROUND)) {
				this.drawingBackgroundId = docElement.getAttribute(ATTR_BACKGROUND);
			}

			// getElementsByTagName matches dot elements at any depth in document order; their id
			// attributes don't reorder them.
			NodeList dotNodes = docElement.getElementsByTagName(ELEM_DOT);
			for (int i=0; i<dotNodes.getLength(); i++) {
				final Element dotNode = (Element) dotNodes.item(i);
				dots.add(parseDotXml(dotNode));
			}
			
			// Only the first template, paint, outline and whitemask element is used.
			NodeList templates = docElement.getElementsByTagName(ELEM_TEMPLATE);
			if (templates.getLength() > 0) {
				Element template = (Element) templates.item(0);
				this.templateResourceId = template.getAttribute(ATTR_RES_ID);
			}
			
			NodeList paints = docElement.getElementsByTagName(ELEM_PAINT);
			if (paints.getLength() > 0) {
				Element paint = (Element) paints.item(0);
				this.paintResourceId = paint.getAttribute(ATTR_RES_ID);
			}
			
			NodeList outlines = docElement.getElementsByTagName(ELEM_OUTLINE);
			if (outlines.getLength() > 0) {
				Element outline = (Element) outlines.item(0);
				this.outlineResourceId = outline.getAttribute(ATTR_RES_ID);
			}

            NodeList whitemasks = docElement.getElementsByTagName(ELEM_WHITE_MASK);
            if (whitemasks.getLength() > 0) {
                Element whitemask = (Element) whitemasks.item(0);
                this.whiteMaskResourceId = whitemask.getAttribute(ATTR_RES_ID);
            }

            NodeList extras = docElement.getElementsByTagName(ELEM_EXTRA);
            for (int i=0; i<extras.getLength(); i++) {
                Element extraNode = (Element) extras.item(i);
                // Extras without a resourceId are skipped, so extraResourceIds counts only entries
                // with an id.
                if (extraNode.hasAttribute(ATTR_RES_ID)) {
                    extraResourceIds.add(extraNode.getAttribute(ATTR_RES_ID));
                }
            }
		} catch (Exception e) {
            // a malformed definition leaves the drawing partially loaded
        }
	}
	
	/**
	 * id, x and y must be present and numeric, otherwise this throws and parseXml's catch skips
	 * every later dot and resource.
	 */
	private Dot parseDotXml(Element dotNode) {
		Dot dot = new Dot();
		int sequenceId = Integer.parseInt(dotNode.getAttribute(ATTR_ID));
		dot.setSequenceId(sequenceId);
		float x = Float.parseFloat(dotNode.getAttribute(ATTR_X));
		float y = Float.parseFloat(dotNode.getAttribute(ATTR_Y));
		Coord coord = new Coord(x, y);
		dot.setPosition(coord);	
		// The resource id is optional and stays null without it, so render lists may contain null.
		if (dotNode.hasAttribute(ATTR_RES_ID)) {
			dot.setResourceId(dotNode.getAttribute(ATTR_RES_ID));
		}
		
		return dot;
	}
	
	public String getTemplateResourceId() {
		return templateResourceId;
	}
	
	public StatusType getStatus() {
		return this.status;
	}
	
	/**
	 * Returns true only when it moves to another dot. With three dots the step goes -1, 0, 1, 2,
	 * true each time; the next call, at 2, returns false and enters DRAW_EXTRAS at extra 0 if
	 * extras exist, otherwise PAINT. With no dots the first call transitions at once.
	 */
	public boolean incrementStep() {
		boolean result = false;
		if (currentStep < dots.size()-1) {
			currentStep++;
			result = true;
		}  else if (currentStep == dots.size()-1) {
            if (extraResourceIds.size() > 0) {
                extraAnimationStep = 0;
                status = StatusType.DRAW_EXTRAS;
            } else {
                startPainting();
            }
        }
		return result;
	}
	
	/**
	 * Offsets the internal step by two: -1 right after startDrawing reports 1, and the first dot
	 * at 0 reports 2.
	 */
	public int getCurrentStep() {
		return currentStep+2;
	}
	
	/**
	 * Returns null outside DRAW_DOTS, true each time another dot is revealed, and false once all
	 * are shown, marking the intro COMPLETE. With two dots: -1 to 0 true, 0 to 1 true, then false.
	 */
	public Boolean incrementDotAnimationStep() {
		Boolean result = null;
		switch(initializationStep) {
			case DRAW_DOTS:
				if (dotAnimationStep < dots.size()-1) {
					dotAnimationStep ++;
					result = true;
				} else {
					initializationStep = InitializatioStepType.COMPLETE;
					result = false;
				}
				break;
			default:
				break;
			}
		return result;
	}
	
	public void decrementDotAnimationStep() {
		dotAnimationStep--;
	}

	public int getDotAnimationStep() {
		return this.dotAnimationStep;
	}

	public void setInitializationStep(InitializatioStepType step) {
		this.initializationStep = step;
	}
	
	public InitializatioStepType getInitializationStep() {
		return this.initializationStep;
	}

    public int getExtraAnimationStep() {
        return extraAnimationStep;
    }

    /**
     * Returns true when another extra is shown and null otherwise, both outside DRAW_EXTRAS and on
     * the call that passes the last extra and starts PAINT; it never returns false.
     */
    public Boolean incrementExtraAnimationStep() {
        Boolean result = null;
        if (StatusType.DRAW_EXTRAS.equals(status)) {
            if (extraAnimationStep < extraResourceIds.size()-1) {
                extraAnimationStep++;
                result = true;
            } else {
                startPainting();
            }
        }
        return result;
    }
	
	public List<String> getBitmapsToRender() {
		List<String> bitmaps = new ArrayList<String>();
		switch (this.status) {
			case INITIALIZE:
				if (InitializatioStepType.DRAW_DOTS.equals(initializationStep)) {
					bitmaps.add(templateResourceId);
				}
				break;
			case DRAW:
                bitmaps.add(templateResourceId);
                // Step 0 lists only the template; a dot's image is added from step 1 on.
                if (this.currentStep > 0 && this.currentStep < this.dots.size()) {
					Dot dot = this.dots.get(currentStep);
					bitmaps.add(dot.getResourceId());
                }
                break;
            case DRAW_EXTRAS:
                bitmaps.add(templateResourceId);
                // The last dot's image stays listed while extras play, which needs at least one
                // dot.
                bitmaps.add(dots.get(dots.size()-1).getResourceId());
                if (extraResourceIds.size() > 0
                        && extraAnimationStep >= 0
                        && extraAnimationStep < extraResourceIds.size()) {
                    bitmaps.add(extraResourceIds.get(extraAnimationStep));
                }
                break;
			case PAINT:
                bitmaps.add(paintResourceId);
                // currentStep must be a valid dot index here, as it is once incrementStep has
                // passed the last dot.
                bitmaps.add(dots.get(currentStep).getResourceId());
				break;
			default:
		}

		return bitmaps;
	}
	
	public String getPaintResourceId() {
		return this.paintResourceId;
	}
	
	public String getOutlineResourceId() {
		return this.outlineResourceId;
	}
	
	public Dot getNextDot() {
		// The dot to reach next; null outside DRAW or after the last dot.
		if (StatusType.DRAW.equals(status) && currentStep+1 < dots.size()) {
			return dots.get(currentStep+1);
		} else {
			return null;
		}
	}

    /**
     * Picks a splash asset from the name's first character: "7" gives "splash_7" from the whole
     * name, "a" gives "splash_lc_a", "B" gives "splash_uc_b". No name, or a first character that
     * is neither a digit nor a cased letter, gives null; the name must not be empty.
     */
    public String getSplashResourceId() {
        String resourceId = null;
        if (name != null) {
            char firstChar = name.charAt(0);
            if (Character.isLetterOrDigit(firstChar)) {
                if (Character.isDigit(firstChar)) {
                    resourceId = "splash_" + name;
                } else {
                    if (Character.isLowerCase(firstChar)) {
                        resourceId = "splash_lc_" + Character.toLowerCase(firstChar);
                    } else if (Character.isUpperCase(firstChar)) {
                        resourceId = "splash_uc_" + Character.toLowerCase(firstChar);
                    }
                }
            }
        }
        return resourceId;
    }

    /**
     * Unlike the transition in incrementStep, this enters PAINT without startPainting, so the
     * registered callback is not fired.
     */
    public void startExtras() {
        if (extraResourceIds.size() > 0) {
            status = StatusType.DRAW_EXTRAS;
            extraAnimationStep = 0;
        } else {
            status = StatusType.PAINT;
        }
    }

    public List<String> getExtraDrawings() {
        return extraResourceIds;
    }
}
