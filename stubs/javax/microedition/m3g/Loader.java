// Stand-in for JSR-184 (Mobile 3D Graphics), javax.microedition.m3g.Loader: reads the M3G file format (uncompressed
// or zlib sections, Adler-32 checked) for the object types this program's models use: Header, World, Group, Mesh,
// VertexBuffer, VertexArray, TriangleStripArray, Appearance, CompositingMode, PolygonMode and Material.
package javax.microedition.m3g;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.Adler32;
import java.util.zip.Inflater;

public class Loader {
	private static final byte[] IDENTIFIER = { (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A };

	private DataInputStream in;
	private final Vector objects = new Vector(); // by object index - 1; the header is a null entry
	private final Vector referenced = new Vector();

	// Returns the root objects: those no other object of the file refers to
	public static Object3D[] load(byte[] data, int offset) throws IOException {
		// Only the M3G identifier is accepted; JSR-184 also takes PNG data here and returns an
		// Image2D.
		for (int i = 0; i < IDENTIFIER.length; i++)
			if (offset + i >= data.length || data[offset + i] != IDENTIFIER[i])
				throw new IOException("not an M3G file");
		Loader loader = new Loader();
		int position = offset + IDENTIFIER.length;
		while (position < data.length)
			position = loader.readSection(data, position);
		Vector roots = new Vector();
		for (int i = 0; i < loader.objects.size(); i++) {
			Object object = loader.objects.elementAt(i);
			if (object != null && !loader.referenced.contains(object))
				roots.addElement(object);
		}
		Object3D[] result = new Object3D[roots.size()];
		roots.copyInto(result);
		return result;
	}

	private int readSection(byte[] data, int position) throws IOException {
		DataInputStream section = new DataInputStream(new ByteArrayInputStream(data, position, data.length - position));
		int compression = section.readUnsignedByte();
		int totalLength = readInt(section);
		int uncompressedLength = readInt(section);
		if (totalLength < 13 || position + totalLength > data.length)
			throw new IOException("bad section length");
		Adler32 checksum = new Adler32();
		checksum.update(data, position, totalLength - 4);
		section.skipBytes(totalLength - 13);
		if ((int) checksum.getValue() != readInt(section))
			throw new IOException("section checksum mismatch");
		byte[] body = new byte[uncompressedLength];
		if (compression == 0) {
			System.arraycopy(data, position + 9, body, 0, uncompressedLength);
		} else if (compression == 1) {
			Inflater inflater = new Inflater();
			inflater.setInput(data, position + 9, totalLength - 13);
			try {
				inflater.inflate(body);
			} catch (java.util.zip.DataFormatException e) {
				throw new IOException(e.toString());
			}
		} else {
			throw new IOException("unknown compression " + compression);
		}
		in = new DataInputStream(new ByteArrayInputStream(body));
		while (in.available() > 0) {
			int type = in.readUnsignedByte();
			int length = readInt(in);
			int before = in.available();
			objects.addElement(readObject(type));
			if (before - in.available() != length)
				throw new IOException("object of type " + type + " has the wrong length");
		}
		return position + totalLength;
	}

	private Object3D readObject(int type) throws IOException {
		switch (type) {
		case 0: // Header: version, external references, file size, content size, authoring field
			in.skipBytes(3 + 8);
			while (in.readByte() != 0);
			return null;
		case 3: {
			Appearance appearance = new Appearance();
			readObject3D(appearance);
			appearance.layer = in.readByte();
			appearance.compositingMode = (CompositingMode) reference();
			// Fog is read and dropped, so a loaded Appearance never carries one.
			reference(); // fog
			appearance.polygonMode = (PolygonMode) reference();
			appearance.material = (Material) reference();
			for (int i = readInt(in), t = 0; i-- > 0; t++)
				appearance.textures[t] = (Texture2D) reference();
			return appearance;
		}
		case 6: {
			CompositingMode mode = new CompositingMode();
			readObject3D(mode);
			mode.depthTest = in.readBoolean();
			mode.depthWrite = in.readBoolean();
			mode.colorWrite = in.readBoolean();
			mode.alphaWrite = in.readBoolean();
			mode.blending = in.readUnsignedByte();
			mode.alphaThreshold = in.readUnsignedByte() / 255f;
			mode.depthOffsetFactor = readFloat();
			mode.depthOffsetUnits = readFloat();
			return mode;
		}
		case 8: {
			PolygonMode mode = new PolygonMode();
			readObject3D(mode);
			mode.culling = in.readUnsignedByte();
			mode.shading = in.readUnsignedByte();
			mode.winding = in.readUnsignedByte();
			mode.twoSidedLighting = in.readBoolean();
			// Local camera lighting is read and dropped.
			in.readBoolean(); // local camera lighting
			mode.perspectiveCorrection = in.readBoolean();
			return mode;
		}
		case 9:
			return readGroup(new Group());
		case 11: {
			TriangleStripArray strips = new TriangleStripArray();
			readObject3D(strips);
			int encoding = in.readUnsignedByte();
			int start = encoding == 0 ? readInt(in) : encoding == 1 ? in.readUnsignedByte() : encoding == 2 ? readShort() : 0;
			strips.indices = new int[encoding < 128 ? 0 : readInt(in)];
			for (int i = 0; i < strips.indices.length; i++)
				strips.indices[i] = encoding == 128 ? readInt(in) : encoding == 129 ? in.readUnsignedByte() : readShort();
			strips.stripLengths = new int[readInt(in)];
			int total = 0;
			for (int i = 0; i < strips.stripLengths.length; i++)
				total += strips.stripLengths[i] = readInt(in);
			if (encoding < 128) { // implicit indices: consecutive from the start index
				strips.indices = new int[total];
				for (int i = 0; i < total; i++)
					strips.indices[i] = start + i;
			}
			return strips;
		}
		case 13: {
			Material material = new Material();
			readObject3D(material);
			material.colors[0] = readColor(false);
			material.colors[1] = readColor(true);
			material.colors[2] = readColor(false);
			material.colors[3] = readColor(false);
			material.shininess = readFloat();
			material.vertexColorTracking = in.readBoolean();
			return material;
		}
		case 14: {
			Mesh mesh = new Mesh();
			readNode(mesh);
			mesh.vertexBuffer = (VertexBuffer) reference();
			mesh.indexBuffers = new IndexBuffer[readInt(in)];
			mesh.appearances = new Appearance[mesh.indexBuffers.length];
			for (int i = 0; i < mesh.indexBuffers.length; i++) {
				mesh.indexBuffers[i] = (IndexBuffer) reference();
				mesh.appearances[i] = (Appearance) reference();
			}
			return mesh;
		}
		case 20: {
			VertexArray array = new VertexArray();
			readObject3D(array);
			array.componentSize = in.readUnsignedByte();
			array.componentCount = in.readUnsignedByte();
			int encoding = in.readUnsignedByte();
			array.values = new short[readShort() * array.componentCount];
			for (int i = 0; i < array.values.length; i++) {
				int value = array.componentSize == 1 ? in.readByte() : (short) readShort();
				array.values[i] = (short) (encoding == 1 && i >= array.componentCount ? array.values[i - array.componentCount] + value : value);
			}
			return array;
		}
		case 21: {
			VertexBuffer buffer = new VertexBuffer();
			readObject3D(buffer);
			buffer.defaultColor = readColor(true);
			VertexArray positions = (VertexArray) reference();
			float[] bias = { readFloat(), readFloat(), readFloat() };
			buffer.setPositions(positions, readFloat(), bias);
			buffer.normals = (VertexArray) reference();
			// Vertex colors are dropped, and texture coordinate scale and bias are skipped, where
			// JSR-184 keeps both.
			reference(); // colors
			for (int i = readInt(in), t = 0; i-- > 0; t++) {
				buffer.texCoords[t] = (VertexArray) reference();
				in.skipBytes(16); // bias and scale
			}
			return buffer;
		}
		case 22: {
			World world = (World) readGroup(new World());
			world.activeCamera = (Camera) reference();
			world.background = (Background) reference();
			return world;
		}
		// Any other object type that JSR-184 loads, such as Camera or Background, stops the whole
		// load here with an IOException.
		default:
			throw new IOException("unsupported object type " + type);
		}
	}

	private void readObject3D(Object3D object) throws IOException {
		object.userID = readInt(in);
		for (int i = readInt(in); i-- > 0; )
			object.addAnimationTrack((AnimationTrack) reference());
		// User parameters are skipped; JSR-184 keeps them as a Hashtable in the object's user
		// object.
		for (int i = readInt(in); i-- > 0; ) {
			readInt(in);
			in.skipBytes(readInt(in));
		}
	}

	private void readNode(Node node) throws IOException {
		readObject3D(node);
		if (in.readBoolean()) {
			node.setTranslation(readFloat(), readFloat(), readFloat());
			node.setScale(readFloat(), readFloat(), readFloat());
			node.setOrientation(readFloat(), readFloat(), readFloat(), readFloat());
		}
		if (in.readBoolean()) {
			float[] matrix = new float[16];
			for (int i = 0; i < 16; i++)
				matrix[i] = readFloat();
			node.matrix.set(matrix);
		}
		node.renderingEnabled = in.readBoolean();
		// Picking, alpha factor, scope and alignment are read past and keep their defaults.
		in.skipBytes(1 + 1 + 4); // picking, alpha factor, scope
		if (in.readBoolean())
			in.skipBytes(2 + 8); // alignment targets and references
	}

	private Group readGroup(Group group) throws IOException {
		readNode(group);
		for (int i = readInt(in); i-- > 0; )
			group.addChild((Node) reference());
		return group;
	}

	private Object3D reference() throws IOException {
		int index = readInt(in);
		if (index == 0)
			return null;
		if (index < 2 || index - 1 > objects.size())
			throw new IOException("bad object index " + index);
		Object3D object = (Object3D) objects.elementAt(index - 1);
		referenced.addElement(object);
		return object;
	}

	private int[] readLengths() throws IOException {
		int[] lengths = new int[readInt(in)];
		for (int i = 0; i < lengths.length; i++)
			lengths[i] = readInt(in);
		return lengths;
	}

	private int readColor(boolean alpha) throws IOException {
		int rgb = in.readUnsignedByte() << 16 | in.readUnsignedByte() << 8 | in.readUnsignedByte();
		return (alpha ? in.readUnsignedByte() : 0) << 24 | rgb;
	}

	private int readShort() throws IOException {
		return in.readUnsignedByte() | in.readUnsignedByte() << 8;
	}

	private float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt(in));
	}

	private static int readInt(DataInputStream stream) throws IOException {
		return Integer.reverseBytes(stream.readInt());
	}
}
