package com.melnemex.common.sprite;

import com.melnemex.common.Coord;

/**
 * 
 * This class provides information on the width and height of the screen, and allows for conversion from world coordinates to screen coordinates, and vice-versa.
 * It uses the screen width divided by the physicsWorldWidth as the scale factor for both axes, so set the physicsWorldWidth to how big you want your "world" to be.
 * 
 */
public class ScreenSize {
  private float screenWidth;
  private float screenHeight;
  /**
   * Pixels per world unit. For example, a 1280 px wide screen and a 64 unit world give 20.
   */
  private float screenMultiplier;
  private float physicsWorldWidth;
  private float physicsWorldHeight;

  public ScreenSize(float screenWidth, float screenHeight) {
    super();
    this.screenWidth = screenWidth;
    this.screenHeight = screenHeight;

    physicsWorldWidth = World.DEFAULT_WORLD_WIDTH;
    physicsWorldHeight = World.DEFAULT_WORLD_HEIGHT;
    // Only the width sets the scale, so the world height never affects it.
    calculateMultiplier(World.DEFAULT_WORLD_WIDTH);
  }

  private void calculateMultiplier(float physicsWorldWidth) {
    screenMultiplier = screenWidth / physicsWorldWidth;
  }

  public float getPhysicsWorldHeight() {
    return physicsWorldHeight;
  }

  /**
   * Changing the height does not recalculate the multiplier.
   */
  public void setPhysicsWorldHeight(float physicsWorldHeight) {
    this.physicsWorldHeight = physicsWorldHeight;
  }

  public float getPhysicsWorldWidth() {
    return physicsWorldWidth;
  }

  public void setPhysicsWorldWidth(float physicsWorldWidth) {
    this.physicsWorldWidth = physicsWorldWidth;
    calculateMultiplier(physicsWorldWidth);
  }

  public float getScreenMultiplier() {
    return screenMultiplier;
  }

  /**
   * This overrides the derived value until setPhysicsWorldWidth is called again.
   */
  public void setScreenMultiplier(float screenMultiplier) {
    this.screenMultiplier = screenMultiplier;
  }

  public float getScreenHeight() {
    return screenHeight;
  }

  public void setScreenHeight(float screenHeight) {
    this.screenHeight = screenHeight;
  }

  public float getScreenWidth() {
    return screenWidth;
  }

  /**
   * The multiplier is not recalculated here. Call setPhysicsWorldWidth afterwards to refresh it.
   */
  public void setScreenWidth(float screenWidth) {
    this.screenWidth = screenWidth;
  }

  /**
   * Converts world coordinates to screen coordinates. The y axis is flipped, so world y grows upwards while screen y grows downwards.
   */
  public Coord toScreen(Coord c1) {
    float x = screenMultiplier * c1.getX();
    // For example, with a screen height of 720 and a multiplier of 20, world y 0 maps to 720 (the
    // bottom) and world y 36 maps to 0.
    float y = screenHeight - (screenMultiplier * c1.getY());
    return new Coord(x, y);
  }

  /**
   * Converts a vertex given as an offset from an origin to screen coordinates, by adding the two together first.
   */
  public Coord toScreen(Coord vertexOffset, Coord vertexOrigin) {
    return toScreen(new Coord(vertexOrigin.getX() + vertexOffset.getX(), vertexOrigin.getY() + vertexOffset.getY()));
  }

  /**
   * This gives you coordinates in world land when you have screen coordinates.
   */
  public Coord toWorld(float screenX, float screenY) {
    // This is the inverse of toScreen. A zero multiplier gives Infinity or NaN.
    float x = screenX / screenMultiplier;
    float y = (screenHeight - screenY) / screenMultiplier;
    return new Coord(x, y);
  }
}
