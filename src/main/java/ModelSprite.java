/*
 * Wraps a scene loaded from ResourceStore in a Group that is registered with the renderer, and
 * animates it each frame. While active, update drives a spin, or a pulse for types 24–26; once
 * inactive, it lets a spin finish its turn. It also eases currentSpeed toward the active or idle
 * target and fades in or out according to show and hide. The product of these becomes the group's
 * uniform scale, and type selects the resource, the starting pose and the animation branch.
 */
import java.io.IOException;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;

public final class ModelSprite implements Preloader {
  public Group group;
  private Group model;
  /**
   * fadeTimer stays in 0..250 and boostTimer in 0..1100. spinAngle stays in 0..1500, or in 0..1000
   * for types 24–26.
   */
  private int fadeTimer, boostTimer, spinAngle;
  public boolean active;
  public boolean visible;
  private float activeSpeed = 3, idleSpeed = 1;
  public float currentSpeed;
  public int paletteIndex;
  /**
   * Starts at -1 so that the first update sets the group's scale, unless its result is also -1.
   */
  public float lastScale = -1.0F;
  /**
   * Shared by all instances and reset before each use in update.
   */
  private static Transform scratchTransform = new Transform();
  public int type;

  public ModelSprite(int type, Renderer renderer, int paletteIndex) throws IOException {
    group = new Group();
    this.type = type;

    model = SceneUtil.loadScene(ResourceStore.getBytes(type));
    if (type == 23) {
      SceneUtil.setAppearance(model, SceneUtil.createAppearance(ResourceStore.getImage(29)));
    }

    group.addChild(model);
    SceneUtil.copyDiffuseToAmbient(group);
    renderer.addNode(group);
    applyInitialPose();
    active = false;
    visible = false;
    currentSpeed = idleSpeed;
    // A negative index leaves the colour as loaded and stores 0, so a later applyColor uses
    // palette entry 0.
    if (paletteIndex >= 0) {
      this.paletteIndex = paletteIndex;
      SceneUtil.setColor(group, MainCanvas.palette[paletteIndex]);
    } else {
      this.paletteIndex = 0;
    }
    spinAngle = 0;
    boostTimer = 0;
    fadeTimer = 0;
  }

  /**
   * Each pose is set on a node that update does not spin. Type 15 is posed on group and spun on
   * model, while types 14, 16, 17, 19 and 21 are posed on model and spun on group. Types 24–26
   * pulse instead, so they only get a slower activeSpeed.
   */
  private void applyInitialPose() {
    if (type == 16) {
      ((Transformable)model).setOrientation(90.0F, 1.0F, 0.0F, 0.0F);
    } else if (type == 14) {
      ((Transformable)model).setOrientation(-45.0F, 0.0F, 0.0F, 1.0F);
    } else if (type == 15) {
      ((Transformable)group).setOrientation(-45.0F, 1.0F, 1.0F, 0.0F);
    } else if (type == 17) {
      ((Transformable)model).setOrientation(-45.0F, 0.0F, 0.0F, 1.0F);
    } else if (type == 19) {
      ((Transformable)model).setOrientation(15.0F, 0.0F, 0.0F, 1.0F);
    } else if (type == 21) {
      ((Transformable)model).setOrientation(15.0F, 0.0F, 0.0F, 1.0F);
    } else if (type == 24) {
      activeSpeed *= 0.6F;
    } else if (type == 25) {
      activeSpeed *= 0.6F;
    } else if (type == 26) {
      activeSpeed *= 0.6F;
    } else if (type == 23) {
      ((Transformable)model).setScale(0.8F, 0.8F, 0.8F);
      ((Transformable)model).setTranslation(0.0F, -0.2F, 0.0F);
      ((Transformable)model).setOrientation(45.0F, 1.0F, 1.0F, 0.0F);
    }
  }

  public final void update(int ticks, float scale) {
    float timingScale = 1.0F;
    float speedLevel;
    Mesh spinA, spinB;

    if (active) {
      if (boostTimer < 1100) {
        boostTimer += ticks * 10;
        if (boostTimer > 1100)
          boostTimer = 1100;
      }

      if (type != 26 && type != 24 && type != 25) {
        if (type == 15) {
          // 360*spinAngle/1500 gives integer degrees; spinAngle 750 gives 180, and 10 gives 2.
          spinAngle += ticks * 10;
          if (spinAngle >= 1500)
            spinAngle -= 1500;
          scratchTransform.setIdentity();
          scratchTransform.postRotate(360 * spinAngle / 1500, 0.0F, 0.0F, 1.0F);
          ((Transformable)model).setTransform(scratchTransform);
        } else if (type == 23) {
          spinAngle += ticks * 10;
          if (spinAngle >= 1500)
            spinAngle -= 1500;
          // The type-23 scene must hold Mesh nodes with user IDs 28 and 29, which counter-rotate
          // about X and Z.
          spinA = (Mesh)group.find(28);
          spinA.setOrientation(360 * spinAngle / 1500, 1.0F, 0.0F, 0.0F);
          spinB = (Mesh)group.find(29);
          spinB.setOrientation(-360 * spinAngle / 1500, 0.0F, 0.0F, 1.0F);
        } else {
          spinAngle += ticks * 10;
          if (spinAngle >= 1500)
            spinAngle -= 1500;
          scratchTransform.setIdentity();
          scratchTransform.postRotate(360 * spinAngle / 1500, 0.0F, 1.0F, 0.0F);
          ((Transformable)group).setTransform(scratchTransform);
        }
      } else {
        spinAngle += ticks * 10;
        if (spinAngle >= 1000) {
          spinAngle = 0;
        }
        // The index spinAngle*256/1000 runs from 0 to 255; spinAngle 500 reads sinTable[128].
        timingScale = 1.0F + 0.3F * MathTables.sinTable[spinAngle * 256 / 1000] / 256.0F;
      }
    } else {
      if (boostTimer > 0) {
        boostTimer -= ticks * 10;
        if (boostTimer < 0)
          boostTimer = 0;
      }

      // When inactive, the spin continues only until spinAngle reaches the end of its range. There
      // it snaps to 0 instead of wrapping, so the current turn finishes and then stops.
      if (spinAngle > 0) {
        if (type != 26 && type != 24 && type != 25) {
          if (type == 15) {
            spinAngle += ticks * 10;
            if (spinAngle >= 1500)
              spinAngle = 0;
            scratchTransform.setIdentity();
            scratchTransform.postRotate(360 * spinAngle / 1500, 0.0F, 0.0F, 1.0F);
            ((Transformable)model).setTransform(scratchTransform);
          } else if (type == 23) {
            spinAngle += ticks * 10;
            if (spinAngle >= 1500)
              spinAngle = 0;
            spinA = (Mesh)group.find(28);
            spinA.setOrientation(360 * spinAngle / 1500, 1.0F, 0.0F, 0.0F);
            spinB = (Mesh)group.find(29);
            spinB.setOrientation(-360 * spinAngle / 1500, 0.0F, 0.0F, 1.0F);
          } else {
            spinAngle += ticks * 10;
            if (spinAngle >= 1500)
              spinAngle = 0;
            scratchTransform.setIdentity();
            scratchTransform.postRotate(360 * spinAngle / 1500, 0.0F, 1.0F, 0.0F);
            ((Transformable)group).setTransform(scratchTransform);
          }
        } else {
          spinAngle += ticks * 10;
          if (spinAngle >= 1000)
            spinAngle = 0;
          timingScale = 1.0F + 0.3F * MathTables.sinTable[spinAngle * 256 / 1000] / 256.0F;
        }
      }
    }

    // Ease the speed toward its target once per tick.
    for (int i = ticks; i-- > 0;)
      currentSpeed = (currentSpeed * 15.0F + (active ? activeSpeed : idleSpeed)) / 16.0F;

    speedLevel = currentSpeed * timingScale;
    // Fading in scales by fadeTimer/250 until fadeTimer reaches 250, then by 1; for example, 125
    // halves the speed. When hidden with fadeTimer at 0, the scale is zero.
    if (visible) {
      if (fadeTimer < 250) {
        fadeTimer += ticks * 10;
        if (fadeTimer > 250)
          fadeTimer = 250;
        speedLevel *= fadeTimer / 250.0F;
      }
    } else if (fadeTimer > 0) {
      fadeTimer -= ticks * 10;
      if (fadeTimer < 0)
        fadeTimer = 0;
      speedLevel *= fadeTimer / 250.0F;
    } else {
      fadeTimer = 0;
      speedLevel = 0.0F;
    }

    float finalScale = speedLevel * scale;
    // Skips setScale when the value is unchanged.
    if (lastScale != finalScale)
      group.setScale(lastScale = finalScale, finalScale, finalScale);
  }

  public final void show() {
    visible = true;
  }

  public final void hide() {
    visible = false;
  }

  /**
   * Reapplies the stored palette entry, so a change to the palette shows up only after this call.
   */
  public final void applyColor() {
    SceneUtil.setColor(group, MainCanvas.palette[paletteIndex]);
  }
}
