// Stand-in for JSR-184 (Mobile 3D Graphics), javax.microedition.m3g.AnimationTrack: only the type; nothing animates.
package javax.microedition.m3g;

public class AnimationTrack extends Object3D {
}
