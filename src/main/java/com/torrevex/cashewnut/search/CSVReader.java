package com.torrevex.cashewnut.search;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads comma separated records; a field in double quotes may hold commas, line breaks and "" for
 * a quote.
 */
public class CSVReader {
	private final PushbackReader reader;

	public CSVReader(Reader reader) {
		this.reader = new PushbackReader(reader);
	}

	/** The fields of the next record, or null at the end of the input. */
	public String[] readNext() throws IOException {
		int c = reader.read();
		if (c == -1) {
			return null;
		}
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (; c != -1; c = reader.read()) {
			if (quoted) {
				if (c != '"') {
					field.append((char) c);
				} else {
					int next = reader.read();
					if (next == '"') {
						field.append('"');
					} else {
						quoted = false;
						if (next != -1) {
							reader.unread(next);
						}
					}
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == ',') {
				fields.add(field.toString());
				field.setLength(0);
			} else if (c == '\n') {
				break;
			} else if (c != '\r') {
				field.append((char) c);
			}
		}
		fields.add(field.toString());
		return fields.toArray(new String[fields.size()]);
	}
}
