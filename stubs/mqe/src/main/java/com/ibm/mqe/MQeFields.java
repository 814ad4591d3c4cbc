/*
 * Stand-in for MQ Everyplace's MQeFields: named, typed fields (ASCII and Unicode text, byte, short, int, long,
 * boolean, byte array, ASCII array and nested fields). dump and restore give the binary form that queues keep on disk
 * and send over the network; it records the class, so a subclass comes back as itself through its no-argument
 * constructor. dumpToString and restoreFromString give the text form with "#0" (type), "#1" (name) and "#2"
 * (value) templates, as the queue manager's ini file uses.
 */
package com.ibm.mqe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MQeFields {

	private static final char ASCII = 'a', UNICODE = 'u', BYTE = 'b', SHORT = 's', INT = 'i', LONG = 'l', BOOLEAN = 'z',
			ARRAY_OF_BYTE = 'B', FIELDS = 'F', ASCII_ARRAY = '\u00ca';
	private static final String TYPES = "auszilbBF\u00ca";
	private static final String[] TYPE_NAMES = { "ascii", "unicode", "short", "boolean", "int", "long", "byte",
			"arrayOfByte", "fields", "asciiArray" };
	// A template's marks: "#0" (type), "#1" (name), "#2" (value)
	private static final Pattern MARK = Pattern.compile("#([012])");

	private final Map<String, Object> values = new LinkedHashMap<String, Object>();
	private final Map<String, Character> types = new LinkedHashMap<String, Character>();

	public MQeFields() {
	}

	private void put(String name, char type, Object value) {
		values.put(name, value);
		types.put(name, type);
	}

	private Object get(String name, char type) throws MQeException {
		char stored = dataType(name);
		boolean text = (stored == ASCII || stored == UNICODE) && (type == ASCII || type == UNICODE);
		if (stored != type && !text) {
			throw new MQeException("Field " + name + " is not of type " + typeName(type));
		}
		return values.get(name);
	}

	public void putAscii(String name, String value) {
		put(name, ASCII, value);
	}

	public String getAscii(String name) throws MQeException {
		return (String) get(name, ASCII);
	}

	public void putUnicode(String name, String value) {
		put(name, UNICODE, value);
	}

	public void putByte(String name, byte value) {
		put(name, BYTE, value);
	}

	public void putShort(String name, short value) {
		put(name, SHORT, value);
	}

	public short getShort(String name) throws MQeException {
		return (Short) get(name, SHORT);
	}

	public void putInt(String name, int value) {
		put(name, INT, value);
	}

	public int getInt(String name) throws MQeException {
		return (Integer) get(name, INT);
	}

	public void putLong(String name, long value) {
		put(name, LONG, value);
	}

	public long getLong(String name) throws MQeException {
		return (Long) get(name, LONG);
	}

	public void putBoolean(String name, boolean value) {
		put(name, BOOLEAN, value);
	}

	public boolean getBoolean(String name) throws MQeException {
		return (Boolean) get(name, BOOLEAN);
	}

	public void putArrayOfByte(String name, byte[] value) {
		put(name, ARRAY_OF_BYTE, value);
	}

	public byte[] getArrayOfByte(String name) throws MQeException {
		return (byte[]) get(name, ARRAY_OF_BYTE);
	}

	public String[] getAsciiArray(String name) throws MQeException {
		return (String[]) get(name, ASCII_ARRAY);
	}

	public void putFields(String name, MQeFields value) {
		put(name, FIELDS, value);
	}

	public MQeFields getFields(String name) throws MQeException {
		return (MQeFields) get(name, FIELDS);
	}

	public boolean contains(String name) {
		return values.containsKey(name);
	}

	/** The names of the fields, in the order they were first put. */
	public Enumeration fields() {
		return Collections.enumeration(new ArrayList<String>(values.keySet()));
	}

	public char dataType(String name) throws MQeException {
		if (!types.containsKey(name)) {
			throw new MQeException("Field not found: " + name);
		}
		return types.get(name);
	}

	Object value(String name) {
		return values.get(name);
	}

	/** True when every field of filter is here with an equal value (a null filter matches everything). */
	boolean matches(MQeFields filter) {
		if (filter == null) {
			return true;
		}
		for (Map.Entry<String, Object> field : filter.values.entrySet()) {
			if (!contains(field.getKey()) || !Objects.deepEquals(values.get(field.getKey()), field.getValue())) {
				return false;
			}
		}
		return true;
	}

	// ---- binary form ----

	public byte[] dump() throws MQeException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			write(new DataOutputStream(bytes));
		} catch (IOException e) {
			throw new MQeException("Cannot dump fields: " + e);
		}
		return bytes.toByteArray();
	}

	public static MQeFields restore(byte[] data) throws MQeException {
		try {
			return read(new DataInputStream(new ByteArrayInputStream(data)));
		} catch (IOException e) {
			throw new MQeException("Cannot restore fields: " + e);
		}
	}

	/** A copy of these fields, of the same class. */
	MQeFields copy() throws MQeException {
		return restore(dump());
	}

	private void write(DataOutputStream out) throws IOException {
		out.writeUTF(getClass().getName());
		out.writeInt(values.size());
		for (Map.Entry<String, Object> field : values.entrySet()) {
			char type = types.get(field.getKey());
			Object value = field.getValue();
			out.writeChar(type);
			out.writeUTF(field.getKey());
			out.writeBoolean(value != null);
			if (value == null) {
				continue;
			}
			switch (type) {
			case BYTE: out.writeByte((Byte) value); break;
			case SHORT: out.writeShort((Short) value); break;
			case INT: out.writeInt((Integer) value); break;
			case LONG: out.writeLong((Long) value); break;
			case BOOLEAN: out.writeBoolean((Boolean) value); break;
			case ARRAY_OF_BYTE:
				out.writeInt(((byte[]) value).length);
				out.write((byte[]) value);
				break;
			case ASCII_ARRAY:
				out.writeInt(((String[]) value).length);
				for (String text : (String[]) value) {
					out.writeUTF(text);
				}
				break;
			case FIELDS: ((MQeFields) value).write(out); break;
			default: out.writeUTF((String) value);
			}
		}
	}

	private static MQeFields read(DataInputStream in) throws IOException {
		MQeFields fields;
		String className = in.readUTF();
		try {
			fields = Class.forName(className).asSubclass(MQeFields.class).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IOException("Cannot create " + className + ": " + e);
		}
		// A subclass's constructor may put fields of its own: what was sent replaces them.
		fields.values.clear();
		fields.types.clear();
		for (int n = in.readInt(); n > 0; n--) {
			char type = in.readChar();
			String name = in.readUTF();
			Object value = null;
			if (in.readBoolean()) {
				switch (type) {
				case BYTE: value = in.readByte(); break;
				case SHORT: value = in.readShort(); break;
				case INT: value = in.readInt(); break;
				case LONG: value = in.readLong(); break;
				case BOOLEAN: value = in.readBoolean(); break;
				case ARRAY_OF_BYTE:
					value = new byte[in.readInt()];
					in.readFully((byte[]) value);
					break;
				case ASCII_ARRAY:
					String[] texts = new String[in.readInt()];
					for (int i = 0; i < texts.length; i++) {
						texts[i] = in.readUTF();
					}
					value = texts;
					break;
				case FIELDS: value = read(in); break;
				default: value = in.readUTF();
				}
			}
			fields.put(name, type, value);
		}
		return fields;
	}

	// ---- text form ----

	private static String typeName(char type) {
		return TYPE_NAMES[TYPES.indexOf(type)];
	}

	/**
	 * Each field through template, "#0" standing for its type, "#1" its name and "#2" its value; fields are
	 * separated by "\r\n" unless the template ends a line itself.
	 */
	public String dumpToString(String template) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, Object> field : values.entrySet()) {
			if (text.length() > 0 && !template.endsWith("\n")) {
				text.append("\r\n");
			}
			char type = types.get(field.getKey());
			Object value = field.getValue();
			String shown;
			if (value instanceof MQeFields) {
				shown = ((MQeFields) value).dumpToString(template);
			} else if (value instanceof byte[]) {
				shown = new java.math.BigInteger(1, (byte[]) value).toString(16);
			} else if (value instanceof String[]) {
				shown = String.join(",", (String[]) value);
			} else {
				shown = String.valueOf(value);
			}
			String[] parts = { typeName(type), field.getKey(), shown };
			Matcher marks = MARK.matcher(template);
			StringBuffer line = new StringBuffer();
			while (marks.find()) {
				marks.appendReplacement(line, Matcher.quoteReplacement(parts[marks.group(1).charAt(0) - '0']));
			}
			text.append(marks.appendTail(line));
		}
		return text.toString();
	}

	/**
	 * Reads text written section by section: lines (split at lineSeparator) that fit sectionTemplate ("#0" the
	 * section's name) open a nested MQeFields; lines that fit fieldTemplate put a field into it; other lines are
	 * skipped.
	 */
	public static MQeFields restoreFromString(String lineSeparator, String sectionTemplate, String fieldTemplate,
			String text) throws MQeException {
		MQeFields result = new MQeFields();
		MQeFields section = result;
		Pattern sectionLine = templatePattern(sectionTemplate);
		Pattern fieldLine = templatePattern(fieldTemplate);
		int[] order = markOrder(fieldTemplate);
		for (String line : text.split(Pattern.quote(lineSeparator))) {
			Matcher match = sectionLine.matcher(line);
			if (match.matches()) {
				section = new MQeFields();
				result.putFields(match.group(1), section);
				continue;
			}
			match = fieldLine.matcher(line);
			if (match.matches()) {
				String type = match.group(order[0] + 1), name = match.group(order[1] + 1), value = match.group(order[2] + 1);
				int index = java.util.Arrays.asList(TYPE_NAMES).indexOf(type);
				char code = index < 0 ? ASCII : TYPES.charAt(index);
				try {
					switch (code) {
					case BYTE: section.putByte(name, Byte.parseByte(value)); break;
					case SHORT: section.putShort(name, Short.parseShort(value)); break;
					case INT: section.putInt(name, Integer.parseInt(value)); break;
					case LONG: section.putLong(name, Long.parseLong(value)); break;
					case BOOLEAN: section.putBoolean(name, Boolean.parseBoolean(value)); break;
					case UNICODE: section.putUnicode(name, value); break;
					default: section.putAscii(name, value);
					}
				} catch (NumberFormatException e) {
					throw new MQeException("Bad value for " + name + ": " + value);
				}
			}
		}
		return result;
	}

	/** The template as a pattern: its text literally, each "#n" a group. */
	private static Pattern templatePattern(String template) {
		StringBuilder regex = new StringBuilder();
		for (String literal : MARK.split(template, -1)) {
			if (regex.length() > 0) {
				regex.append("(.*?)");
			}
			regex.append(Pattern.quote(literal));
		}
		return Pattern.compile(regex.toString());
	}

	/** For "#0", "#1" and "#2", the index of the group that holds it. */
	private static int[] markOrder(String template) {
		int[] order = new int[3];
		Matcher marks = MARK.matcher(template);
		for (int group = 0; marks.find(); group++) {
			order[marks.group(1).charAt(0) - '0'] = group;
		}
		return order;
	}
}
