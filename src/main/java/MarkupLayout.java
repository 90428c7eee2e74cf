/*
 * Loads a binary markup format into sections of nodes and elements, lays them out into wrapped
 * lines and table cells within a fixed width, and paints them with focus highlighting, form fields
 * and checkboxes. The loading constructor fetches the bytes through GameCanvas and parses each
 * section with a static read cursor. It runs layout on each section before the next one is read;
 * paint and paintNode rely on the positions layout stored. Elements live in parallel arrays (keys,
 * values and six metric shorts each), and nodes in nine-short nodeData records whose children
 * array holds element or node indices. The static variables table is shared by all instances:
 * template expansion, input fields and checkbox groups read and write it, and the names in
 * persistentKeys are saved to and restored from a record.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MarkupLayout {

	/**
	 * Indexed by an element's font code, with style = code & 7 and size = code & 0x18 on the
	 * system face, so index 9 is bold and small, and index 0 is the default font that painting
	 * restores.
	 */
	public static Font[] fonts = new Font[24];

	static {
		// every combination of style (bits 0-2) and size (bits 3-4)
		for (int i = 0; i < 24; i++) {
			fonts[i] = Font.getFont(0, i & 7, i & 0x18);
		}
	}

	/**
	 * Image table addressed by the numeric ids used in documents and by addTable.
	 */
	public static Image[] images;

	// for document loading
	private static int readPos;
	/**
	 * The buffer and cursor of the document being parsed are static, so every instance's read
	 * helpers share them during a load; the buffer is released when parsing ends.
	 */
	private static byte[] data;

	/**
	 * Directory of the loaded URL, always ending in '/', which resolveUrl prefixes to relative
	 * references; later sections copy it.
	 */
	private String baseUrl;

	/**
	 * Element indices (as Short) of links, in the order they were read or built; each points into
	 * keys, values and metrics.
	 */
	public Vector links;			// UI element indexes
	/**
	 * Global name-to-string table shared by all documents: attribute 1 seeds defaults, input and
	 * checkbox elements write it, and expandTemplate and input painting read it.
	 */
	public static Hashtable variables = new Hashtable();
	/**
	 * Set of variable names, each mapped to "", whose values saveVars writes out; only the keys
	 * matter.
	 */
	private static Hashtable persistentKeys = new Hashtable();

	// markup
	public Hashtable nodes;
	public byte align;
	public String nodeName;
	/**
	 * Number of live node records; nodeData holds nine shorts per node and children holds one
	 * entry per node.
	 */
	public int nodeCount;
	public short[] nodeData;
		// Markup paragraph/block structure.
		// Elements: 0 = packed alignment flags, 1 = drawn flag, 2 = column count | row count << 8 (0 for text),
		// 3/4 = x/y, 5/6 = width/height, 7 = background color, 8 = foreground color
	public Object[] children;
	/**
	 * Counts allocated element slots; allocElement grows the arrays from it, and merging in
	 * layoutBox decrements it.
	 */
	public int elementCount;
	/**
	 * Per-element key: a link target, a variable name or a group member name such as "group.flag";
	 * plain words have null.
	 */
	public Object[] keys;
	/**
	 * Per-element content, a String or an Image; a null entry marks a free slot that allocElement
	 * may hand out again.
	 */
	public Object[] values;
	/**
	 * In feat, 0x1000 marks an image and bits 0xf00 give the type (0 link, 0x100 input, 0x200
	 * checkbox or radio). Bit 0x4000 marks a checkbox, the sign bit 0x8000 means checked, and the
	 * low byte is an input's width in characters.
	 */
	public short[] metrics; // x, y, w, h, feat, font

	// specific
	public int textColor = 0, backgroundColor = -1;
	public Image icon;
	public Image background;
	/**
	 * Milliseconds, from attribute 5's byte of whole seconds.
	 */
	public int delay;
	/**
	 * For the first section, the last address fetched; for any section, attribute 5's resolved
	 * target when that is non-empty.
	 */
	public String url;

	// layout
	public boolean ready;
	/**
	 * viewTop and viewBottom bound the visible band in painted coordinates (layout y plus yo);
	 * anything outside it is skipped.
	 */
	public int width, viewTop, viewBottom;
	/**
	 * Static element index drawn with the highlight fill, shared by all instances.
	 */
	public static short focusIndex;
	/**
	 * Sum of the top-level box heights plus the gaps that layout inserts between them.
	 */
	public int contentHeight;
	private int lineHeight;

	public MarkupLayout(int width) {
		init(width);
	}

	/**
	 * allocElement and allocNode create the initial arrays; nodeCount is then reset to 0 so the
	 * first real node reuses record 0, while elementCount keeps its one reserved count.
	 */
	private void init(int width) {
		this.nodes = new Hashtable();
		this.width = width;
		this.lineHeight = fonts[0].getHeight();
		allocElement();
		allocNode();
		this.nodeCount = 0;
		this.links = new Vector();
	}

	/**
	 * Loads a document from the given URL, following redirects.
	 * @param width the layout width
	 */
	public MarkupLayout(short width, String url) {
		// Each pass expands {@name} templates, then fetches the URL, either as a form post
		// carrying the variables and the ';'-separated extra fields or as a plain resource, and
		// stops unless the body starts with '>'.
		Vector args;
		byte[] bytes = null;
		while (url != null) {
			url = expandTemplate(url);
			this.url = url;
			// split simple query string
			delay = 0;
			if (url.indexOf(';') > 0) {
				String[] parts = GameCanvas.split(url, ';');
				url = parts[0];
				args = new Vector();
				for (int i = 1; i < parts.length; i++) args.addElement(parts[i]);
				bytes = GameCanvas.postForm(url, variables, args, null);
			} else {
				bytes = GameCanvas.readResource(url, null);
			}
			int pos = url.lastIndexOf('/');
			if (pos < (url.indexOf("://") == 4 ? 7 : url.startsWith("https://") ? 8 : 0)) {
				baseUrl = url + '/';
			} else {
				baseUrl = url.substring(0, pos) + '/';
			}
			// a leading '>' redirects to another document
			if (bytes[0] == '>') {
				// The rest of the body is the next URL, resolved against the base just computed,
				// and the loop fetches it.
				url = resolveUrl(new String(bytes, 1, bytes.length - 1));
				continue;
			}
			url = null;
		}

		init(width);
		// proceed to parsing
		MarkupLayout layout = null, doc = this;
		// The first byte must be the format marker, otherwise loading fails with
		// IllegalArgumentException.
		if (bytes[0] != (byte) 0xdd)
			throw new IllegalArgumentException();
		data = bytes;
		readPos = 0;
		boolean persistence = false;
		// Each pass reads one section into doc, starting with this instance, while layout stays
		// the first section. A section is a skipped leading byte, nodeName, the key it is
		// registered under, attributes, nodes and skipped blocks, and then layout runs on it.
		while (readPos < data.length) {
			readPos++;
			if (doc == null) {
				doc = new MarkupLayout(width);
				doc.baseUrl = baseUrl;
			}
			if (layout == null) {
				layout = doc;
			} else {
				// Later sections share the first section's nodes table, so any section can find
				// the others by name.
				doc.nodes = layout.nodes;
			}
			doc.nodeName = readString();
			layout.nodes.put(readString(), doc);
			// Each attribute is an id byte and a size byte; known ids parse their own fields, and
			// only unknown ids use the size to skip their payload.
			for (int count = data[readPos++] & 0xff; count > 0; count--) {
				int attr = data[readPos++];
				int size = data[readPos++] & 0xff;
				switch (attr) {
					case 1:
						String key = readString();
						// A value already present, for example one restored by loadVars, wins over
						// the document's default.
						if (variables.get(key) == null) {
							variables.put(key, readString());
						} else {
							readString();
						}
						break;
					case 2:
						doc.icon = loadImage(readString());
						break;
					case 3:
						// The alignment byte comes before the background image reference.
						doc.align = data[readPos++];
						doc.background = loadImage(readString());
						break;
					case 4:
						// Text colour, then background colour, each built from four big-endian
						// bytes into a full 32-bit value.
						doc.textColor = ((data[readPos++] & 0xff) << 24) |
							((data[readPos++] & 0xff) << 16);
						doc.textColor |= ((data[readPos++] & 0xff) << 8);
						doc.textColor |= (data[readPos++] & 0xff);
						doc.backgroundColor = ((data[readPos++] & 0xff) << 24) |
							((data[readPos++] & 0xff) << 16);
						doc.backgroundColor |= ((data[readPos++] & 0xff) << 8);
						doc.backgroundColor |= (data[readPos++] & 0xff);
						break;
					case 5:
						doc.delay = (data[readPos++] & 0xff) * 1000;
						String newUrl = readString();
						if (newUrl.length() > 0)
							doc.url = resolveUrl(newUrl);
						break;
					case 6:
						persistence = true;
						// Action 1 marks the key persistent and 2 unmarks it; any attribute 6
						// makes the load end with saveVars.
						int action = data[readPos++] & 3;
						key = readString();
						if (action == 1) {
							persistentKeys.put(key, "");
						} else if (action == 2) {
							persistentKeys.remove(key);
						}
						break;
					default:
						readPos += size;
				}
			}
			// Nodes are read in order, each nested table cell right after its table, so parents
			// get lower indices than their cells.
			for (int count = data[readPos++] & 0xff; count > 0; count--) {
				doc.readNode();
			}
			for (int count = data[readPos++] & 0xff; count > 0; count--) doc.skipBlock();
			doc.layout();
			// Dropping doc makes the next pass create a fresh instance that shares the base URL
			// and the nodes table.
			doc = null;
		}
		if (persistence) {
			saveVars();
		}
		data = null;
	}

	/**
	 * Writes every persistent key and its current value as alternating lines; newlines inside
	 * values become spaces so the pairs stay aligned for loadVars.
	 */
	public static void saveVars() {
		StringBuffer vars = new StringBuffer();
		for (Enumeration e = persistentKeys.keys(); e.hasMoreElements(); ) {
			String key = (String) e.nextElement();
			vars.append(key).append('\n')
					.append(getVar(key, "").replace('\n', ' ')).append('\n');
		}
		GameCanvas.saveRecord("xlpvs", vars.toString());
	}
	
	/**
	 * Reads the pairs written by saveVars, stores each value and marks its key persistent again;
	 * an odd trailing line is ignored, and any failure keeps the pairs read so far.
	 */
	public static void loadVars() {
		try {
			String vars = GameCanvas.loadString("xlpvs", null);
			if (vars != null) {
				String[] pairs = GameCanvas.split(vars, '\n');
				for (int i = 0; i < pairs.length - 1; ) {
					putVar(pairs[i++], pairs[i++]);
					persistentKeys.put(pairs[i - 2], "");
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A numeric id selects an entry of the images table. Any exception there (a non-numeric id, a
	 * bad index or no table) falls back to reading the string as a resource name, and a failed
	 * decode returns null.
	 */
	private static Image loadImage(String idStr) {
		try {
			return images[Integer.parseInt(idStr)];
		} catch (Exception e) {
			byte[] data = GameCanvas.readResource(idStr, null);
			try {
				return Image.createImage(data, 0, data.length);
			} catch (Exception ee) {
				return null;
			}
		}
	}

	/**
	 * Skips a block of markup.
	 */
	private void skipBlock() {
		// Skips one type byte, then reads a 16-bit big-endian length and skips that many bytes.
		readPos++;
		int length = ((data[readPos++] & 0xff) << 8) | (data[readPos++] & 0xff);
		readPos += length;
	}

	/**
	 * A string is a length byte (0 to 255) followed by bytes decoded with the platform's default
	 * encoding.
	 */
	private static String readString() {
		int length = data[readPos++] & 0xff;
		String string = new String(data, readPos, length);
		readPos += length;
		return string;
	}

	/**
	 * Allocates the node before its contents, so nested cells and elements follow it, and returns
	 * the node index.
	 */
	private short readNode() {
		int vi;
		short node = allocNode();
		byte flags = data[readPos++];
		if (flags < 0) { // table
			int columns = data[readPos++] & 0xff;
			// Packs columns into the low byte and rows into the high byte; cells are read row by
			// row, each as a nested node.
			nodeData[node * 9 + 2] = (short) (columns | (data[readPos++] & 0xff) << 8);
			this.children[node] = new short[columns * (nodeData[node * 9 + 2] >> 8)];
			for (int i = 0; i < columns * (nodeData[node * 9 + 2] >> 8); i++) {
				((short[]) this.children[node])[i] = readNode();
			}
		} else {
			// A text node has a 16-bit big-endian element count.
			vi = (data[readPos++] & 0xff) << 8;
			vi |= data[readPos++] & 0xff;
			this.children[node] = new short[vi];
			for (int i = 0; i < (vi & 0xffff); i++) {
				((short[]) this.children[node])[i] = readElement();
			}
		}
		// Flag 0x10 adds a foreground and then a background colour code; each takes the high
		// nibble of four bytes, so the bytes 80 F0 80 00 (hex) give 0x8F80.
		if ((flags & 0x10) != 0) {
			vi = ((data[readPos++] & 0xf0) << 8) | ((data[readPos++] & 0xf0) << 4) | (data[readPos++] & 0xf0) | ((data[readPos++] & 0xf0) >> 4);
			nodeData[node * 9 + 8] = (short) vi;
			vi = ((data[readPos++] & 0xf0) << 8) | ((data[readPos++] & 0xf0) << 4) | (data[readPos++] & 0xf0) | ((data[readPos++] & 0xf0) >> 4);
			nodeData[node * 9 + 7] = (short) vi;
		}
		// Only the low four bits are kept: bits 0-1 for horizontal and bits 2-3 for vertical
		// alignment.
		nodeData[node * 9 + 0] = (short) (flags & 0xf);
		return node;
	}

	public static String expandTemplate(String string) {
		if (string != null && string.indexOf("{@") >= 0) {
			StringBuffer sb = new StringBuffer();
			int pos = 0, start;
			while ((start = string.indexOf("{@", pos)) >= 0) {
				int pos2 = string.indexOf('}', start);
				sb.append(string.substring(pos, start));
				sb.append(getVar(string.substring(start + "{@".length(), pos2), ""));
				pos = pos2 + 1;
			}
			return sb.append(string.substring(pos)).toString();
		} else {
			return string;
		}
	}

	/**
	 * Reads one element into a fresh slot and returns its index; an element cleared below still
	 * occupies its slot and stays in the node's children.
	 */
	private short readElement() {
		short i = allocElement();
		byte flags = data[readPos++];
		metrics[i * 6 + 4] = 0;
		// Bit 0x20 clear means text whose font index is the low five bits; set means an image, and
		// an image that fails to load is shown as the text "[X]".
		if ((flags & 0x20) == 0x00) {
			this.values[i] = readString();
			metrics[i * 6 + 5] = (short) (flags & 0x1f);
		} else {
			try {
				this.values[i] = readImage();
				metrics[i * 6 + 4] = 0x1000;
			} catch (Exception e) {
				this.values[i] = "[X]";
			}
		}
		// A negative flag byte adds a key, and bit 0x40 then adds a 16-bit feature word.
		if (flags < 0) {
			String key = readString();
			keys[i] = key;
			if ((flags & 0x40) != 0) {
				int feat = (data[readPos++] & 0xff) << 8;
				feat |= (data[readPos++] & 0xff);
				// Bit 0x2000 announces a length-prefixed byte string, which is skipped.
				if ((feat & 0x2000) != 0) readPos += 1 + (data[readPos] & 0xff);
				// Bits 0x1000 and 0x2000 are masked out, so the image flag only comes from
				// readImage.
				metrics[i * 6 + 4] |= feat & 0xcfff;
				switch (feat & 0xf00) {
					case 0:
						// a link
						links.addElement(new Short(i));
						break;
					case 0x100:
						// With both top bits set, the element's text overwrites the variable and
						// the element is cleared; otherwise the text only seeds an unset variable.
						boolean local = (feat & 0xc000) == 0xc000;
						if (local) {
							variables.put(key, values[i]);
							i = (short) -i;
						} else if (variables.get(key) == null) {
							variables.put(key, values[i]);
						}
						break;
					case 0x200:
						break;
					default:
						// For other types, bit 0x1000 of the raw word clears the element.
						if ((feat & 0x1000) != 0) {
							i = (short) -i;
						}
				}
			}
		}
		// a negated index marks an element to be cleared
		if (i < 0) {
			i = (short) -i;
			// The value becomes "" rather than null, so allocElement does not hand the slot out
			// again while it is still a child.
			metrics[i * 6 + 4] = 0;
			keys[i] = null;
			values[i] = "";
		}
		return i;
	}

	/**
	 * The low two bits of a type byte choose the source: 0 is an images index byte, 1 is a
	 * length-prefixed URL resolved against baseUrl and fetched after a 500 ms pause, and 2 or 3 is
	 * inline data with a 16-bit length, decoded straight from the buffer. Failures propagate to
	 * readElement.
	 */
	private Image readImage() {
		switch (data[readPos++] & 0xff & 3) {
			case 0:
				return images[data[readPos++] & 0xff];
			case 1:
				GameCanvas.sleep(500L);
				byte[] bytes = GameCanvas.readResource(resolveUrl(readString()), null);
				return Image.createImage(bytes, 0, bytes.length);
			default:
				int length = ((data[readPos++] & 0xff) << 8) | (data[readPos++] & 0xff);
				readPos += length;
				return Image.createImage(data, readPos - length, length);
		}
	}

	public String resolveUrl(String href) {
		if (href == null || ":$#/".indexOf(href.charAt(0)) >= 0 || href.indexOf("://") == 4 || href.startsWith("https://"))
			return href;
		return baseUrl + href;
	}

	/**
	 * Lays out the document.
	 */
	public void layout() {
		// Clears the drawn flags, because layoutBox reuses them to mark nodes already placed.
		clearFlags();
		// Every slot, free ones included, gets its templates expanded and its packed size split,
		// since elementSize returns width << 16 plus height.
		for (int i = values.length - 1; i >= 0; i--) {
			keys[i] = expandTemplate((String) keys[i]);
			if (values[i] instanceof String) {
				values[i] = expandTemplate((String) values[i]);
			}
			int length = elementSize(i);
			metrics[i * 6 + 2] = (short) (length >> 16);
			metrics[i * 6 + 3] = (short) (length & 0xffff);
		}
		for (int i = 0; i < nodeCount; i++) {
			// Only nodes not yet placed start a box here; cells were already placed by their
			// table, which has a lower index.
			if (nodeData[i * 9 + 1] == 0) {
				// Boxes after the first are separated by 40% of the default font's height, for
				// example 6 px for a 15 px font.
				if (i != 0) contentHeight += 40 * lineHeight / 100;
				short height = layoutBox(i, (short) width, (short) 0, (short) contentHeight);
				// The height passed equals the measured height, so top-level boxes only get
				// horizontal alignment.
				layoutNode(i, (short) width, height);
				contentHeight += height;
			}
		}
		ready = true;
	}

	/**
	 * Lays out a node to meet the assigned space by adjusting inner elements.
	 */
	protected void layoutNode(int node, short availWidth, short availHeight) {

		// align inner nodes to the assigned rectangle
		int extra = availHeight - nodeData[node * 9 + 6];
		// extra is the spare height: vertical bits 0 keep the box at the top, 8 take half of it
		// (middle), and 4 or 12 take all of it (bottom).
		switch (nodeData[node * 9] & 0xc) {
			case 0:
				extra = 0;
				break;
			case 8:
				extra >>= 1;
				break;
			case 4:
				break;
		}

		// A text node aligns each line on its own: consecutive children sharing a y form a run,
		// and shiftRun moves it by the width left over, for example 40 for a run spanning 10 to 70
		// in 100.
		if (nodeData[node * 9 + 2] == 0) {
			short start = -1, last = -1;
			for (int i=0; i<((short[]) this.children[node]).length; i++) {
				short index = ((short[]) this.children[node])[i];
				if (start < 0) {
					start = index;
				} else if (metrics[index * 6 + 1] != metrics[start * 6 + 1]) {
					shiftRun(node, i - 1, metrics[start * 6 + 1],
							availWidth - (metrics[last * 6] + metrics[last * 6 + 2] -
							metrics[start * 6]), extra);
					start = index;
				}
				last = index;
			}
			// The final run has no following change of y, so it is flushed here.
			if (start >= 0) {
				shiftRun(node, ((short[]) this.children[node]).length - 1,
						metrics[start * 6 + 1], availWidth -
						(metrics[last * 6] + metrics[last * 6 + 2] - metrics[start * 6]), extra);
			}
			// align the whole box
			switch (nodeData[node * 9] & 3) {
				case 0:
					break;
				case 1: // right
					nodeData[node * 9 + 3] += availWidth - nodeData[node * 9 + 5];
					break;
				case 2: // center
					nodeData[node * 9 + 3] += (availWidth - nodeData[node * 9 + 5]) >> 1;
					break;
			}
		} else {
			// A table shifts itself and all its cells: value 0 keeps it left, 2 centres it, and 1
			// or 3 move it right; a table wider than the space is never moved left.
			int shift = availWidth - nodeData[node * 9 + 5];
			switch (nodeData[node * 9] & 3) {
				case 0:
					shift = 0;
					break;
				case 2:
					shift >>= 1;
					break;
			}
			shiftNode(node, shift < 0 ? 0 : shift, extra);
		}
	}

	/**
	 * Moves a node's box by xs and ys, then moves either its elements or, for a table, every cell
	 * recursively; zero shifts return at once.
	 */
	private void shiftNode(int node, int xs, int ys) {
		if (xs == 0 && ys == 0) return;
		nodeData[node * 9 + 3] += xs;
		nodeData[node * 9 + 4] += ys;
		short[] subNodes = ((short[]) this.children[node]);
		if (nodeData[node * 9 + 2] == 0) {
			for (int i = 0; i < subNodes.length; i++) {
				metrics[subNodes[i] * 6] += xs;
				metrics[subNodes[i] * 6 + 1] += ys;
			}
		} else {
			for (int i = 0; i < subNodes.length; i++) shiftNode(subNodes[i], xs, ys);
		}
	}

	/**
	 * Walks back from index end over children whose y equals lineY, adding vshift to each y and,
	 * for right or centred nodes, shift or half of it to each x; value 3 moves nothing
	 * horizontally.
	 */
	private void shiftRun(int node, int end, int lineY, int shift, int vshift) {
		short i;
		short[] subNodes = ((short[]) children[node]);
		while (end >= 0 && metrics[(i = subNodes[end]) * 6 + 1] == lineY) {
			metrics[i * 6 + 1] += vshift;
			// align shifted text nodes
			switch (nodeData[node * 9] & 3) {
				case 0:
					break;
				case 1: // right
					metrics[i * 6] += shift;
					break;
				case 2: // center
					metrics[i * 6] += shift / 2;
					break;
			}
			end--;
		}
	}

	/**
	 * Measures retained children nodes and lays them within constraints.
	 */
	private short layoutBox(int node, short maxWidth, short left, short top) {
		// Marks the node as placed so layout's loop skips it, then sets its origin.
		nodeData[node * 9 + 1] = 1;
		nodeData[node * 9 + 3] = left;
		nodeData[node * 9 + 4] = top;
		short[] subNodes = ((short[]) this.children[node]);
		if (nodeData[node * 9 + 2] == 0) {
			short height; // per-line only
			nodeData[node * 9 + 5] = nodeData[node * 9 + 6] = 0;

			// flow values into lines
			height = 0;
			// tx is the next x on the current line, keep is the child that merged elements join
			// into, and len counts the children that survive merging.
			int tx = left, keep = 0, len = subNodes.length;
			short txe, pre;
			boolean isImage;
			for (int i = 0; i < subNodes.length; i++) {
				short index = subNodes[i];
				isImage = (metrics[index * 6 + 4] & 0x1000) != 0;
				txe = metrics[index * 6 + 2];
				// An element wraps only if something is already on the line, so an element wider
				// than maxWidth still gets a line of its own.
				if (tx > left && tx + txe > left + maxWidth) {
					// line full: new line
					tx = left;
					nodeData[node * 9 + 6] += height;
					height = 0;
					keep = i;
				} else if (tx > left && !isImage && String.valueOf(keys[index]).equals(String.valueOf(keys[subNodes[keep]])) && (metrics[subNodes[keep]* 6 + 4] & 0x1f00) == (metrics[index * 6 + 4] & 0x1f00) && metrics[subNodes[keep]* 6 + 5] == metrics[index * 6 + 5]) {
					// join the same key and style elements
					pre = subNodes[keep];
					// The kept element's width grows to cover both words and a space, so tx,
					// advancing by the merged word's width plus a space, stays in step.
					values[pre] = ((String) values[pre]) + " " + ((String) values[index]);
					metrics[pre * 6 + 2] = (short) (elementSize(pre) >> 16);
					values[index] = null;
					len--;
				} else {
					keep = i;
				}

				// update bbox
				if (tx + txe - left > nodeData[node * 9 + 5]) {
					nodeData[node * 9 + 5] = (short) (tx + txe - left);
				}
				// Every element is placed at tx on the current line's top; the line's height is
				// the tallest element on it.
				metrics[index * 6] = (short) tx;
				metrics[index * 6 + 1] = (short) (top + nodeData[node * 9 + 6]);
				tx += txe + fonts[metrics[index * 6 + 5]].stringWidth(" ");
				// next line (row)
				if (metrics[index * 6 + 3] > height) height = metrics[index * 6 + 3];
			}
			// drop the joined elements
			if (len < subNodes.length) {
				short[] keepElements = new short[len];
				for (int i = 0, l2 = 0; i < subNodes.length; i++) {
					short element = subNodes[i];
					// Merged slots already have a null value, which frees them for allocElement.
					if (values[element] == null) {
						elementCount--;
						keys[element] = null;
						metrics[element * 6 + 4] = 0;
					} else if (element >= 0) {
						keepElements[l2++] = element;
					}
				}
				this.children[node] = keepElements;
			}
			nodeData[node * 9 + 6] += height;
		} else { // table
			// 1. compute the max and min widths of the columns
			short columns = nodeData[node * 9 + 2];
			int rows = columns >> 8;
			columns &= 0xff;
			short[] cx = new short[columns];
			short[] cy = new short[rows];
			short[] minWidths = new short[columns];
			int fullWidth = 0, available;
			// Natural widths are capped at the document width, and each minimum is the column's
			// widest single element.
			for (int i = 0; i < columns; i++) {
				cx[i] = (short) columnWidth(node, i);
				minWidths[i] = (short) columnMinWidth(node, i);
				fullWidth += cx[i];
			}

			// 2. shrink the columns to fit the assigned width
			int scale = (available = fullWidth) - (maxWidth - (columns - 1) * 4);
			if (scale > 0) {
				for (int j = 0; j < columns && available > 0; j++) {
					int shrink = cx[j] - minWidths[j];
					int allowed = cx[j] * scale / available;
					if (allowed > shrink) allowed = shrink;
					available -= cx[j];
					cx[j] -= allowed;
					scale -= allowed;
				}
				// shrink the remaining excess from the first columns
				if (scale > 0) {
					for (int j = 0; j < columns && scale > 0; j++) {
						int shrink = cx[j] - minWidths[j];
						if (shrink > scale) shrink = scale;
						cx[j] -= shrink;
						scale -= shrink;
					}
				}
			}

			// The width is maxWidth plus any excess that could not be removed; when the table
			// fits, scale is negative and this equals the natural width plus the gaps.
			nodeData[node * 9 + 5] = (short) (maxWidth + scale);
			// apply the x coords
			short cx2, tx;
			for (int i = 0; i < rows; i++) {
				// compute y
				cy[i] = 0;
				tx = left;
				for (int j = 0; j < columns; j++) {
					// out of assigned width? layout anyway
					cx2 = cx[j];
					// A cell that would cross the right edge is moved left by the excess, but
					// never past left.
					if (tx + cx2 - left > maxWidth) {
						tx -= scale;
						if (tx < left) tx = left;
					}
					// Each cell is laid out at the row's top, and the row height is its tallest
					// cell.
					short elHeight = layoutBox(subNodes[i * columns + j], cx2, tx, top);
					if (elHeight > cy[i]) {
						cy[i] = elHeight;
					}
					tx += cx[j] + 4;
				}
				top += cy[i];
				nodeData[node * 9 + 6] += cy[i];
			}

			// align each cell within its column width and row height
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < columns; j++) {
					layoutNode(subNodes[i * columns + j], cx[j], cy[i]);
				}
			}
		}
		return nodeData[node * 9 + 6];
	}

	/**
	 * Measures the widest cell of a table column, limited to the document width.
	 */
	private int columnWidth(int node, int col) {
		int width = 0, w2;
		for (int i = 0; i < nodeData[node * 9 + 2] >> 8; i++) {
			// The cells of column col sit at row * columns + col in the table's children.
			w2 = measureNode(((short[]) children[node])[i * (nodeData[node * 9 + 2] & 0xff) + col]);
			if (w2 > width) width = w2;
		}
		return width < this.width ? width : this.width;
	}

	/**
	 * Natural width: for a text node, its element widths plus a space (in each later element's
	 * font) between them; for a table, its column widths summed without gaps.
	 */
	private int measureNode(int node) {
		int width = 0;
		int nodes = nodeData[node * 9 + 2];
		if (nodes == 0) {
			short[] elements = (short[]) children[node];
			for (int j = 0; j < elements.length; j++) {
				width += metrics[elements[j] * 6 + 2];
				if (j > 0) width += fonts[metrics[elements[j] * 6 + 5]].stringWidth(" ");
			}
		} else {
			for (int j = 0; j < (nodes & 0xff); j++) width += columnWidth(node, j);
		}
		return width;
	}

	/**
	 * The narrowest usable width of a column is the largest minimum over its cells, with no cap.
	 */
	private int columnMinWidth(int node, int col) {
		int width = 0, w2;
		for (int i = 0; i < nodeData[node * 9 + 2] >> 8; i++) {
			w2 = measureMinWidth(((short[]) children[node])[i * (nodeData[node * 9 + 2] & 0xff) + col]);
			if (w2 > width) width = w2;
		}
		return width;
	}

	/**
	 * A text node can wrap between elements, so its minimum is its widest element; a table needs
	 * the sum of its column minimums.
	 */
	private int measureMinWidth(int node) {
		int width = 0;
		int nodes = nodeData[node * 9 + 2];
		if (nodes == 0) {
			short[] elements = (short[]) children[node];
			for (int j = 0; j < elements.length; j++) {
				if (metrics[elements[j] * 6 + 2] > width)  width = metrics[elements[j] * 6 + 2];
			}
		} else {
			for (int j = 0; j < (nodes & 0xff); j++) width += columnMinWidth(node, j);
		}
		return width;
	}

	/**
	 * Renders this document
	 */
	public void paint(Graphics g, int xo, int yo) {
		g.setFont(fonts[0]);
		// Drawn flags are cleared so each node is painted once: a table paints its cells, which
		// have higher indices, and the loop then skips them.
		clearFlags();
		for (int i = 0; i<nodeCount; i++) {
			paintNode(i, g, xo, yo);
		}
	}

	public final void clearFlags() {
		for (int i=nodeCount-1; i >= 0; i--) nodeData[i * 9 + 1] = 0;
	}

	public void paintNode(int node, Graphics g, int xo, int yo) {
		// Skips nodes already painted in this pass.
		if (nodeData[node * 9 + 1] != 0) return;
		else nodeData[node * 9 + 1] = 1;
		// Draws only if the box overlaps the band between viewTop and viewBottom after yo is
		// added.
		if ((nodeData[node * 9 + 4] + yo > viewTop - nodeData[node * 9 + 6]) && (nodeData[node * 9 + 4] + yo < viewBottom)) {
			int fill = g.getColor();
			// Only colour codes with the sign bit set are applied; the previous colour is restored
			// after the background and again after the children.
			if (nodeData[node * 9 + 7] < 0) {
				setColorFromCode(g, nodeData[node * 9 + 7]);
				g.fillRect(nodeData[node * 9 + 3] + xo, nodeData[node * 9 + 4] + yo,
						nodeData[node * 9 + 5], nodeData[node * 9 + 6]);
				g.setColor(fill);
			}
			if (nodeData[node * 9 + 8] < 0) setColorFromCode(g, nodeData[node * 9 + 8]);
			short[] elements = ((short[]) children[node]);
			for (int j = 0; j < elements.length; j++)
				if (nodeData[node * 9 + 2] == 0) {
					paintElement(elements[j], g, xo, yo);
				} else {
					paintNode(elements[j], g, xo, yo);
				}
			g.setColor(fill);
		}
	}

	/**
	 * Each of the low three nibbles becomes an 8-bit channel scaled by 255/15: code 0x8F80 gives
	 * red 255, green 136 and blue 0.
	 */
	public final void setColorFromCode(Graphics g, short color) {
		g.setColor((((color & 0x0f00) >> 8) * 0xff / 0xf  << 16) |
				(((color & 0x00f0) >> 4) * 0xff / 0xf << 8) |
				(((color & 0x000f)) * 0xff / 0xf));
	}

	/**
	 * Draws one element at its laid-out position plus the offset, if it overlaps the visible band.
	 */
	public void paintElement(int i, Graphics g, int xo, int yo) {
		int ex = xo + metrics[i * 6];
		int ey = yo + metrics[i * 6 + 1];
			
		if ((ey < viewBottom) && (ey + metrics[i * 6 + 3] > viewTop)) {
			int fill = g.getColor();
			boolean hl = (focusIndex == i);
			if (hl) {
				g.setColor(0xffb729);
				g.fillRect(ex, ey, metrics[i * 6 + 2], metrics[i * 6 + 3]);
			}

			// render a checkbox or radio button if any
			if ((metrics[i * 6 + 4] & 0xf00) == 0x200) {
				// The box side is the height minus 2, with a border of an eighth of that and at
				// least 1: a height of 18 gives side 16 and border 2.
				int m = metrics[i * 6 + 3] - 2;
				int mt = m >> 3;
				if (mt < 1) mt = 1;
				g.setColor(0);
				if ((metrics[i * 6 + 4] & 0x4000) == 0) { // round radio button
					g.fillArc(ex, ey, m, m, 0, 360);
					g.setColor(0xffee99);
					g.fillArc(ex + mt, ey + mt, m - (mt << 1), m - (mt << 1), 0, 360);
					g.setColor(0);
					// A negative feature word means checked: a radio gets an inner dot and a
					// checkbox a cross.
					if (metrics[i * 6 + 4] < 0) {
						g.fillArc(ex + (mt << 1), ey + (mt << 1), m - (mt << 2), m - (mt << 2), 0, 360);
					}
				} else {
					g.fillRect(ex, ey + 1, m, m);
					g.setColor(0xffee99);
					g.fillRect(ex + mt, ey + mt + 1, m - (mt << 1), m - (mt << 1));
					g.setColor(0);
					if (metrics[i * 6 + 4] < 0) {
						g.drawLine(ex, ey + 1, ex + m - 1, ey + m);
						g.drawLine(ex, ey + m, ex + m - 1, ey + 1);
					}
				}
				// The text starts after the box, using the one element height that elementSize
				// added to the width.
				ex += m + 2;
			}

			if ((metrics[i * 6 + 4] & 0x1000) == 0) {
				if ((metrics[i * 6 + 4] & 0xf00) == 0x100) { //input
					if (metrics[i * 6 + 5] != 0) {
						g.setFont(fonts[metrics[i * 6 + 5]]);
					}
					// The clip is narrowed to the field's interior and restored afterwards; the
					// field shows the variable named by the key, not the element's own value.
					int cx = g.getClipX(), cw = g.getClipWidth();
					g.setColor(0);
					g.fillRect(ex, ey, metrics[i * 6 + 2], metrics[i * 6 + 3]);
					// highlight the field if focused
					g.setColor(hl ? 0xffb729 : 0xffffff);
					// the field's text should not cross the right bound
					g.setClip(ex + 1, g.getClipY(), Math.min(metrics[i * 6 + 2] - 2, (cx + cw) - (ex + 1)), g.getClipHeight());
					g.fillRect(ex, ey + 1, metrics[i * 6 + 2], metrics[i * 6 + 3] - 2);
					g.setColor(0);
					g.drawString((String) variables.get(keys[i]), ex + 2, ey + 2, Graphics.TOP | Graphics.LEFT);
					g.setColor(fill);
					g.setClip(cx, g.getClipY(), cw, g.getClipHeight());
				} else {
					if (metrics[i * 6 + 5] != 0) {
						g.setFont(fonts[metrics[i * 6 + 5]]);
					}
					if (hl) {
						g.setColor(0);
					}
					g.drawString((String) values[i], ex, ey, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				g.drawImage((Image) values[i], ex, ey, Graphics.TOP | Graphics.LEFT);
			}
			if (hl) g.setColor(fill);
			// The default font is restored only when the element changed it.
			if (metrics[i * 6 + 5] != 0) g.setFont(fonts[0]);
		}
	}

	/**
	 * Returns width << 16 plus height. An input is 4 px plus the width of 'N' times its character
	 * count capped at 12, and 4 px taller than its font: with 'N' 7 px wide and 20 characters it
	 * is 88 wide. Text and images of any non-zero type add their height to the width to make room
	 * for a box; free slots measure 0.
	 */
	private int elementSize(int i) {
		if (values[i] == null) return 0;
		else if ((metrics[i * 6 + 4] & 0x1000) == 0) {
			if ((metrics[i * 6 + 4] & 0xf00) == 0x100) {
				int len = metrics[i * 6 + 4] & 0xff;
				return ((4 + fonts[metrics[i * 6 + 5]].charWidth('N') * (len > 12 ? 12 : len)) << 16) + 4 + fonts[metrics[i * 6 + 5]].getHeight();
			}
			int h = ((metrics[i * 6 + 4] & 0xf00) != 0) ? fonts[metrics[i * 6 + 5]].getHeight() : 0;
			return ((h + fonts[metrics[i * 6 + 5]].stringWidth((String) values[i])) << 16) + fonts[metrics[i * 6 + 5]].getHeight();
		}
		else return (((((metrics[i * 6 + 4] & 0xf00) != 0) ? ((Image) values[i]).getHeight() : 0) +
				((Image) values[i]).getWidth()) << 16) + ((Image) values[i]).getHeight();
	}

	/**
	 * Builds a node's content from plain text. Each <...> becomes one '^'-joined word ending in
	 * '^', so "go <Next page>next" yields the words "go" and "Next^page^next", and the second
	 * becomes the link text "Next page" with the key "next".
	 */
	public void loadContent(short node, String line, Hashtable links) {
		// turn each <...> link markup into a single '^'-joined word
		if (line.indexOf('<') >= 0) {
			StringBuffer sb = new StringBuffer();
			int pos = 0, start;
			while ((start = line.indexOf('<', pos)) >= 0) {
				int pos2 = line.indexOf('>', start);
				sb.append(line.substring(pos, start));
				sb.append(line.substring(start + 1, pos2).replace(' ', '^')).append('^');
				pos = pos2 + 1;
			}
			line = sb.append(line.substring(pos)).toString();
		}
		// Without newlines, the words become elements, each replaced by its entry in links when
		// that table has one; with newlines, each line becomes a row of a one-column table, filled
		// recursively.
		String elements[] = GameCanvas.split(line, '\n');
		if (elements.length == 1) {
			elements = GameCanvas.split(elements[0], ' ');
			short subNodes[] = new short[elements.length];
			Object value;
			short element;
			for (int j=0; j<elements.length; j++) {
				element = allocElement();
				value = links == null ? null : links.get(elements[j]);
				if (value == null) value = elements[j];
				subNodes[j] = element;
				this.values[element] = value;
				metrics[element * 6 + 4] = 0;
				if (value instanceof Image) {
					metrics[element * 6 + 4] = 0x1000;
				} else {
					// A '^' past the first character makes a link: the text before it, with '^'
					// turned back into spaces, is shown, and the text after it is the key.
					int ws = ((String) value).lastIndexOf('^');
					if (ws > 0) {
						// the part after the last '^' is the link key
						this.links.addElement(new Short(element));
						this.values[element] = ((String) value).substring(0, ws).replace('^', ' ');
						this.keys[element] = ((String) value).substring(ws + 1);
					}
				}
			}
			this.children[node] = subNodes;
		} else {
			// row of columns
			nodeData[node * 9 + 2] = (short) (elements.length << 8 | 1);
			short[] nodes = new short[elements.length];
			short childNode;
			for (int j=0; j<elements.length; j++) {
				nodes[j] = childNode = allocNode();
				this.children[node] = nodes;
				loadContent(childNode, elements[j], links);
			}
		}
	}

	/**
	 * Builds a centred two-column table with one row per entry of data, where each entry is {image
	 * id, text, key}. The first column shows images[id] and the second the keyed text, with each
	 * cell aligned to the vertical middle; returns the table's node index.
	 */
	public short addTable(Vector data) {
		int trCount = data.size();
		short table = allocNode();
		nodeData[table * 9] = 2;
		nodeData[table * 9 + 2] = (short) (trCount << 8 | 2);
		children[table] = new short[trCount << 1];
		for (int j=0; j<trCount; j++) {
			String[] cols = (String[]) data.elementAt(j);
			for (int i = 0; i < 2; i++) {
				short node = allocNode();
				nodeData[node * 9] = 8;
				((short[]) children[table])[(j << 1) + i] = node;
				short link = allocElement();
				children[node] = new short[]{link};
				if (i == 0) {
					metrics[link * 6 + 4] = 0x1000;
					values[link] = images[Integer.parseInt(cols[0])];
				} else {
					metrics[link * 6 + 4] = 0;
					values[link] = cols[1];
					keys[link] = cols[2];
				}
			}
		}
		return table;
	}

	/**
	 * Grows the arrays for one more element and returns the highest slot whose value is null. The
	 * caller must set a value, or the next call returns the same slot; slots freed by merging are
	 * reused this way.
	 */
	public short allocElement() {
		elementCount++;
		keys = growObjects(keys, elementCount);
		values = growObjects(values, elementCount);
		metrics = growShorts(metrics, elementCount * 6);
		for (int i = values.length - 1; i >= 0; i--) {
			if (values[i] == null) {
				return (short) i;
			}
		}
		return 0;
	}

	/**
	 * Appends a node record, whose index is the old count.
	 */
	public short allocNode() {
		nodeCount++;
		nodeData = growShorts(nodeData, nodeCount * 9);
		children = growObjects(children, nodeCount);
		return (short) (nodeCount - 1);
	}

	/**
	 * Returns the array itself if it is large enough, otherwise a copy with twice the needed
	 * capacity, for example 14 when 7 are needed.
	 */
	private Object[] growObjects(Object[] objects, int newSize) {
		if (objects == null) return new Object[newSize << 1];
		else if (objects.length < newSize) {
			Object[] objects2 = new Object[newSize << 1];
			System.arraycopy(objects, 0, objects2, 0, objects.length);
			return objects2;
		} else return objects;
	}

	public static short[] growShorts(short[] shorts, int newSize) {
		if (shorts == null) return new short[newSize << 1];
		else if (shorts.length < newSize) {
			short[] shorts2 = new short[newSize << 1];
			System.arraycopy(shorts, 0, shorts2, 0, shorts.length);
			return shorts2;
		} else return shorts;
	}

	/**
	 * Null is stored as "", since Hashtable refuses null values.
	 */
	public static void putVar(String var, String value) {
		variables.put(var, value == null ? "" : value);
	}

	/**
	 * Sets the variable, adds it to or removes it from the persistent set, and saves all
	 * persistent variables at once.
	 */
	public static void putPersistent(String var, String value, boolean store) {
		variables.put(var, value == null ? "" : value);
		if (store) {
			persistentKeys.put(var, "");
		} else {
			persistentKeys.remove(var);
		}
		saveVars();
	}

	public static void putInt(String var, int value) {
		variables.put(var, String.valueOf(value));
	}

	public static String getVar(String var, String defaultVal) {
		String value = (String) variables.get(var);
		if (value == null) value = defaultVal;
		return value;
	}

	/**
	 * Takes "name.flag" and tells whether flag is one whole ';'-separated item of the variable
	 * name: with opts = "a;bc", "opts.bc" is true but "opts.b" is false.
	 */
	public boolean isListed(String key) {
		String value = (String) variables.get(key.substring(0, key.lastIndexOf('.')));
		String flag = key.substring(key.lastIndexOf('.') + 1);
		if (value == null) return false;
		int pos = 0, pos2; // value is a ';'-separated list of flags
		while ((pos2 = value.indexOf(';', pos)) >= 0) {
			if (value.indexOf(flag, pos) == pos &&
					pos2 - pos == flag.length()) {
				return true;
			}
			pos = pos2 + 1;
		}
		// The last item has no trailing ';', so it is checked against the end of the string.
		if (value.indexOf(flag, pos) == pos &&
				value.length() - pos == flag.length()) return true;
		return false;
	}

	/**
	 * Sets the checkbox or radio element whose key is exactly key, then rewrites the group
	 * variable (the key before the last '.') as the ';'-joined flags of the checked members, in
	 * descending slot order, or "" when none is checked. Returns the element a radio unchecked, or
	 * else the element itself.
	 */
	public short setChecked(String key, boolean checked) {
		String base = key.substring(0, key.lastIndexOf('.'));
		String flag = key.substring(key.lastIndexOf('.') + 1);
		String prefix = key.substring(0, key.lastIndexOf('.') + 1);
		short toggled = (short) (keys.length - 1);
		while (toggled >= 0 && !key.equals(keys[toggled])) toggled--;
		short selected = toggled;
		int feat = metrics[selected * 6 + 4];
		// A checked radio cannot be unchecked, so it is forced to stay checked.
		if ((feat & 0x4000) == 0 && feat < 0) {
			checked = true;
		}
		int state = checked ? 0x8000 : 0;
		// Nothing changes when the requested state equals the current one.
		if ((feat & 0x8000 ^ state) != 0) {
			StringBuffer sb = new StringBuffer();
			for (short j = (short) (keys.length - 1); j >= 0; j--) {
				if (j == selected) {
					metrics[j * 6 + 4] = (short) ((metrics[j * 6 + 4] & 0x7fff) | state);
					if (checked) {
						sb.append(';').append(flag);
					}
				} else if (this.keys[j] != null &&
						((String) this.keys[j]).startsWith(prefix)) {
					// a radio button unchecks the other members of its group
					if ((feat & 0x4000) == 0 && metrics[j * 6 + 4] < 0) {
						// The test uses the selected element's type, so only radio groups clear
						// other members: with c.a checked, checking c.b leaves c = "b" and returns
						// the index of c.a.
						toggled = j;
						metrics[j * 6 + 4] &= 0x7fff;
					}
					if (metrics[j * 6 + 4] < 0) {
						sb.append(';').append(((String) keys[j]).substring(((String) keys[j]).lastIndexOf('.') + 1));
					}
				}
			}
			if (sb.length() > 0) {
				variables.put(base, sb.toString().substring(1));
			} else {
				variables.put(base, "");
			}
		}		
		return toggled;
	}

}
