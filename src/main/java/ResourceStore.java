import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// Resource manager for internal assets.
// Header format:
// (total groups) (total entries)
// (total dimensions) { (dimension size) } ...
// { (group info) } ...
// (number of resource files) { (file name) (resource count) } ...
// Resource file format:
// { (size) (resource data) } ...
public abstract class ResourceStore implements Preloader {
	
	// main resources
	private static final int groupCount;
	private static final int entryCount; 
	
	private static int allocated; // subsequently allocated resources
	private static boolean initialized;
	private static byte[] flags; // indexed by position
	private static String[] resourceNames; // indexed by resource file
	private static int[] resourceOffsets; // indexed by resource file
	private static byte[] types; // indexed by group
	private static byte[][] data; // indexed by position
	private static Object[] objects; // indexed by position
	private static int[] indexMap; // indexed by ID (actual positions for file streaming)
	private static int loadPosition;
	private static DataInputStream stream;
	private static byte[] radixes; // indexed by dimension
	private static byte[] values; // indexed by dimension
	private static byte[][] lookupTables; // indexed by group
	private static byte[][] dimensions; // indexed by group, specifies byte dimensions
	private static int[] groupStarts; // actual starting positions for multi-resource groups
	private static int[] groupIndexes; // group indexed by actual position
	private static Vector pending;

	static {
		int groups;
		int entries;
		try {
			// The stream stays open so init goes on reading the group records; on any failure both
			// counts are zero.
			stream = new DataInputStream(ResourceStore.class.getResourceAsStream("/header"));
			groups = stream.readInt();
			entries = stream.readInt();
			radixes = new byte[stream.readUnsignedByte()];
			values = new byte[radixes.length];
			for (int i = -1; ++i < radixes.length; ) {
				radixes[i] = (byte) stream.readUnsignedByte();
			}
		}
		catch (Exception e) {
			groups = 0;
			entries = 0;
		}
		groupCount = groups;
		entryCount = entries;
	}

	public static void init() {
		if (initialized)
			throw new RuntimeException("RM already initialized");
		
		try {
			Class.forName("Preloader");
			pending = new Vector();
			types = new byte[groupCount];
			// Group g covers positions groupStarts[g] to groupStarts[g + 1] - 1; positions start
			// at groupCount, past the group IDs.
			groupStarts = new int[groupCount + 1];
			groupIndexes = new int[entryCount];
			// Allocated slots are sized here, so allocate must run before init.
			flags = new byte[allocated + entryCount];
			data = new byte[entryCount][];
			objects = new Object[allocated + entryCount];
			// The first groupCount entries map a group ID to its selected slot; later IDs map to
			// ID - groupCount.
			indexMap = new int[allocated + entryCount + groupCount];
			lookupTables = new byte[groupCount][];
			dimensions = new byte[groupCount][];
			int position = groupCount;
			groupStarts[0] = position;
			for (int i = 0; i < groupCount; ) {
				int factor = 1;
				int lastEntry = 0;
				// Bit 1: a type byte follows. Bit 2: a dimension list follows. Bit 4: one entry
				// per dimension combination; otherwise a table of factor bytes maps combinations
				// to entries, the largest value + 1 being the entry count.
				int entryInfo = stream.readUnsignedByte();
				if ((entryInfo & 1) != 0)
					types[i] = (byte) stream.readUnsignedByte();
				if ((entryInfo & 2) != 0) {
					stream.readFully(dimensions[i] = new byte[stream.readUnsignedByte()]);
					for (int j = -1; ++j < dimensions[i].length; )
						factor *= radixes[dimensions[i][j]];
					if ((entryInfo & 4) != 0)
						lastEntry = factor - 1;
					else if (factor > 1) {
						stream.readFully(lookupTables[i] = new byte[factor]);
						for (int j = lookupTables[i].length; --j >= 0; ) {
							if (lookupTables[i][j] > lastEntry)
								lastEntry = lookupTables[i][j];
						}
					}
				}
				// Runs lastEntry + 1 times, so a group without dimensions holds one entry.
				while (lastEntry-- >= 0)
					groupIndexes[position++ - groupCount] = i;
				groupStarts[++i] = position;
			}
			for (int i = entryCount + allocated; --i >= 0; )
				indexMap[i + groupCount] = i;
			resourceNames = new String[stream.readUnsignedShort()];
			resourceOffsets = new int[resourceNames.length + 1];
			for (int i = -1; ++i < resourceNames.length; ) {
				resourceNames[i] = stream.readUTF();
				// Cumulative: files of 3 and 5 resources give offsets 0, 3, 8.
				resourceOffsets[i + 1] = resourceOffsets[i] + stream.readInt();
			}
			stream.close();
		}
		catch (Exception e) {
		}
		
		rebuildIndex();
		initialized = true;
		stream = null;
	}

	// Sets a value used to calculate ID for a resource group
	// and rebuilds the index
	public static void setValue(int dimension, int value) {
		// Only negative dimensions are stored, at ~dimension, so -1 sets dimension 0.
		if (dimension < 0) {
			values[~dimension] = (byte) value;
			rebuildIndex();
		}
	}

	// Recomputes the positions of all groups from the current values
	public static void rebuildIndex() {
		for (int i = groupCount; --i >= 0; )
			indexMap[i] = computeIndex(i) - groupCount;
		flushPending(0);
	}

	// Tags resource group as consumed, unused, allocated etc
	public static void assignFlags(int id, int newFlags) {
		id &= 0xFFFF;
		// Bits 0-1 request keeping data (1) and object (2); bits 2-3 request their release.
		// Setting a request clears its release bit.
		flags[indexMap[id]] = (byte) (flags[indexMap[id]] & ~(newFlags << 2) | newFlags);
	}

	// Tags resources as consumed, unused, allocated etc
	public static void setFlags(int range, int newFlags) {
		int i = range & 0xFFFF;
		// The high 16 bits hold count - 1, as allocate encodes them.
		for (int j = range >>> 16; j-- >= 0; )
			assignFlags(i++, newFlags);
	}

	public static int computeIndex(int id) {
		return computeIndex(id, values);
	}

	// Calculates the position of a group's entry from the given dimension values
	public static int computeIndex(int group, byte[] dimensionValues) {
		int i = 0;
		byte[] dims = dimensions[group];
		if (dims != null) {
			int p = 1;
			// Mixed radix: radixes 2 and 3 with values 1 and 2 give 1 + 2 * 2 = 5, then the lookup
			// table remaps it.
			for (int j = -1; ++j < dims.length; i += dimensionValues[dims[j]] * p, p *= radixes[dims[j]]);
			if (lookupTables[group] != null)
				i = lookupTables[group][i];
		}
		return groupStarts[group] + i;
	}

	// Marks resources in range as released entirely
	public static void releaseRange(int id, int newFlags) {
		int group;
		int noSplit;
		int i;
		if ((group = id & 0xFFFF) < groupCount) {
			i = groupStarts[group];
			noSplit = groupStarts[group + 1] - i;
			i -= groupCount;
		}
		else {
			i = indexMap[group];
			noSplit = 1;
		}
		markFlags(group, newFlags);
		clearRange(i, noSplit);
	}

	// Marks resources in range as released (optionally)
	public static void markFlags(int id, int newFlags) {
		newFlags <<= 2;
		int i;
		if ((i = id & 0xFFFF) < groupCount) {
			int j = groupStarts[i];
			while (j < groupStarts[i + 1])
				flags[j++ - groupCount] |= newFlags;
		}
		else
			flags[indexMap[i]] |= newFlags;
	}

	// Copies the element selected by the current values into the first slot of each pending array
	private static void flushPending(int from) {
		int offset;
		int p;
		int j;
		int k;
		for (int i = pending.size(); --i >= from; ) {
			// Entries come in pairs: an array, then a String whose first char is a bitmask, bit k
			// selecting dimension k. Example: mask 5, radixes[0] = 2 gives offset 1 + values[0] +
			// values[2] * 2.
			j = ((String) pending.elementAt(i)).charAt(0) << 1;
			offset = 1;
			Object tmp = pending.elementAt(--i);
			p = 1;
			k = 0;
			while ((j >>= 1) != 0) {
				if ((j & 1) != 0) {
					offset += values[k] * p;
					p *= radixes[k];
				}
				++k;
			}
			System.arraycopy(tmp, offset, tmp, 0, 1);
		}
	}

	public static byte[] getBytes(int id) {
		return data[indexMap[id & 0xFFFF]];
	}

	// Returns the decoded object for ID, decoding the stored bytes on first access
	public static Object getObject(int id) {
		int i = indexMap[id & 0xFFFF];
		Object val = objects[i];
		if (val == null) {
			decode(i, data[i]);
			return objects[i];
		}
		return val;
	}

	public static Image getImage(int id) {
		return (Image) getObject(id);
	}

	// Loads all resources from file
	public static void loadAll() throws Exception {
		loadRange(entryCount - 1, true);
		close();
	}

	// Clears resource data for range
	private static void clearRange(int startIndex, int indexNum) {
		for (int i = -1, j = startIndex; ++i < indexNum; ) {
			// Only positions below entryCount have a data slot; requests survive, release bits are
			// cleared.
			if (((flags[j] >> 2) & 1) != 0 && j < entryCount)
				data[j] = null;
			if (((flags[j] >> 2) & 2) != 0)
				objects[j] = null;
			flags[j++] &= 3;
		}
	}

	// Closes current stream
	public static void close() {
		if (stream != null) {
			try {
				stream.close();
			}
			catch (IOException e) {
			}
			stream = null;
		}
		loadPosition = 0;
	}

	// Loads resources to specified end position
	private static void loadRange(int endIndex, boolean flush) throws Exception {
		int i = -1;
		// Finds the file holding loadPosition; the stream only moves forward, loadPosition being
		// its next unread record.
		do {
			++i;
		} while (resourceOffsets[i + 1] < loadPosition);
		if (flush)
			clearRange(0, loadPosition);
		int j = loadPosition - 1;
		while (++j <= endIndex) {
			// Crossing a file boundary closes the stream so the next read opens that file.
			if (j == resourceOffsets[i + 1]) {
				loadPosition = j;
				++i;
				if (stream != null) {
					stream.close();
					stream = null;
				}
			}
			// Requests with their release bits removed.
			int flag = flags[j] & ~(flags[j] >> 2);
			boolean needsObject = objects[j] == null && (flag & 2) != 0;
			boolean hasData = (data[j] == null && ((flag & 1) != 0 || needsObject));
			byte[] tmp;
			if (hasData) {
				if (stream == null)
					stream = new DataInputStream(ResourceStore.class.getResourceAsStream(resourceNames[i]));
				// Each record is a size int followed by that many bytes.
				int k = j - loadPosition;
				while (--k >= 0) {
					int skipSize = stream.readInt();
					stream.skipBytes(skipSize);
				}
				stream.readFully(tmp = new byte[stream.readInt()]);
				loadPosition = j + 1;
			}
			else
				tmp = data[j];
			if ((flag & 1) != 0)
				data[j] = tmp;
			if (needsObject)
				decode(j, tmp);
			if (flush)
				clearRange(j, 1);
			flags[j] = 0;
		}
		rebuildIndex();
	}

	// Decodes bytes as an image, an int array, a UTF-8 string or keeps them raw, by group type
	private static void decode(int index, byte[] data) {
		Object decoded;
		switch (types[groupIndexes[index]]) {
			case 1:
				decoded = Image.createImage(data, 0, data.length);
				break;
			case 3:
			case 2:
			case 4:
				decoded = toIntArray(data);
				break;
			case 5:
				try {
					StringBuffer sb = new StringBuffer();
					int ch;
					char cha;
					for (int i = -1; ++i < data.length; ) {
						cha = 0;
						// Handles 1- to 3-byte sequences; bad continuations give char 0, a
						// truncated one throws and leaves null.
						if (((ch = data[i] & 0xFF) & 128) == 0)
							cha = (char) ch;
						else if ((ch & 224) == 192) {
							byte b;
							if (((b = data[++i]) & 192) == 128)
								cha = (char) ((ch & 31) << 6 | b & 63);
						}
						else if ((ch & 240) == 224) {
							byte b = data[++i];
							byte b2 = data[++i];
							if ((b & 192) == 128 && (b2 & 192) == 128)
								cha = (char) ((ch & 15) << 12 | (b & 63) << 6 | b2 & 63);
						}
						sb.append(cha);
					}
					decoded = sb.toString();
					break;
				}
				catch (Exception e) {
					decoded = null;
					break;
				}
			default:
				decoded = data;
		}
		objects[index] = decoded;
	}

	public static int[] toIntArray(byte[] data) {
		// Big-endian; length must be a multiple of 4 or the first write is out of bounds. Example:
		// 00 00 01 02 gives 258.
		int[] value = new int[data.length >> 2];
		int i = data.length;
		while (i > 0) {
			value[--i >> 2] = (data[i--] & 255) | ((data[i--] & 255) << 8) | ((data[i--] & 255) << 16) | ((data[i] & 255) << 24);
		}
		return value;
	}

	public static int allocate(int size) {
		// Positions follow the entries and earlier allocations; allocate(3) yields three
		// consecutive IDs.
		int id = allocated + (entryCount + groupCount) | (size - 1 << 16);
		allocated += size;
		return id;
	}

	public static int allocateOne() {
		return allocate(1);
	}
}
