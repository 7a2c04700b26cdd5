// Stand-in for JSR-184 (Mobile 3D Graphics), javax.microedition.m3g.Node: a scene graph node with a parent.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
	Node parent;
	boolean renderingEnabled = true;

	public void setRenderingEnable(boolean enable) {
		renderingEnabled = enable;
	}

	public Node getParent() {
		return parent;
	}

	// Sets transform to the matrix that takes this node's coordinates to the target's; false if they share no root
	public boolean getTransformTo(Node target, Transform transform) {
		Transform fromThis = new Transform();
		Transform fromTarget = new Transform();
		if (toRoot(fromThis) != target.toRoot(fromTarget))
			return false;
		fromTarget.invert();
		fromTarget.postMultiply(fromThis);
		transform.set(fromTarget.matrix);
		return true;
	}

	// Sets transform to the matrix from this node's coordinates to its root's and returns the root
	private Node toRoot(Transform transform) {
		Node node = this;
		transform.setIdentity();
		while (node.parent != null) {
			Transform step = node.composite();
			step.postMultiply(transform);
			transform.set(step.matrix);
			node = node.parent;
		}
		return node;
	}

	public Object3D duplicate() {
		Node copy = (Node) super.duplicate();
		copy.parent = null;
		return copy;
	}
}
