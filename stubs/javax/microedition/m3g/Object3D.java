// Stand-in for JSR-184 (Mobile 3D Graphics), javax.microedition.m3g.Object3D: only the members this program calls.
package javax.microedition.m3g;

import java.util.Vector;

public abstract class Object3D implements Cloneable {
	int userID;
	Vector tracks = new Vector();

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public int getAnimationTrackCount() {
		return tracks.size();
	}

	public AnimationTrack getAnimationTrack(int index) {
		return (AnimationTrack) tracks.elementAt(index);
	}

	public void addAnimationTrack(AnimationTrack track) {
		tracks.addElement(track);
	}

	// This object if it has the ID; Group searches its descendants too
	public Object3D find(int userID) {
		return this.userID == userID ? this : null;
	}

	// A copy that shares its components with the original; Node and Group refine it
	public Object3D duplicate() {
		try {
			Object3D copy = (Object3D) clone();
			copy.tracks = (Vector) tracks.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new Error(e.toString());
		}
	}
}
