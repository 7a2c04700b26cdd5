// Stand-in for JSR-184 (Mobile 3D Graphics), javax.microedition.m3g.Group: a node holding child nodes.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
	Vector children = new Vector();

	/**
	 * Only a different existing parent is rejected; JSR-184 also throws IllegalArgumentException
	 * for this group itself, its ancestors or a World.
	 */
	public void addChild(Node child) {
		if (child.parent != null && child.parent != this)
			throw new IllegalArgumentException("child already has a parent");
		if (child.parent == null)
			children.addElement(child);
		child.parent = this;
	}

	public void removeChild(Node child) {
		if (children.removeElement(child))
			child.parent = null;
	}

	public int getChildCount() {
		return children.size();
	}

	public Node getChild(int index) {
		return (Node) children.elementAt(index);
	}

	public Object3D find(int userID) {
		Object3D found = super.find(userID);
		for (int i = 0; found == null && i < children.size(); i++)
			found = getChild(i).find(userID);
		return found;
	}

	public Object3D duplicate() {
		Group copy = (Group) super.duplicate();
		copy.children = new Vector();
		for (int i = 0; i < children.size(); i++)
			copy.addChild((Node) getChild(i).duplicate());
		return copy;
	}
}
