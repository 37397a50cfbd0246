/*
 * Replacement of the server's Java API (stubs/): the in-memory database behind a Context. It is
 * read from a data file (see README) and answers the selects and where clauses of the queries.
 */
package matrix.db;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import matrix.util.MatrixException;
import matrix.util.StringList;

final class Database {

	/** A business object ("bus"), a relationship ("rel") or a path ("path"). */
	static final class Item {
		final String kind;
		final Map<String, String> fields = new LinkedHashMap<>();

		Item(String kind) {
			this.kind = kind;
		}

		String get(String selectable) {
			return fields.getOrDefault(selectable, "");
		}
	}

	/** Where-clause words that name a selectable rather than a literal value. */
	private static final Pattern SELECTABLE = Pattern.compile(
			"(id|type|name|revision|physicalid|logicalid|majorid|majorrevision|minororder)"
			+ "|(attribute|from|to|paths|element)\\[.*|(from|to|owner)\\..*");

	private final Map<String, String> parentTypes = new HashMap<>();
	private final List<Item> items = new ArrayList<>();
	/** Items by id and by physicalid. */
	private final Map<String, Item> itemsById = new HashMap<>();

	Database(String dataFile) throws IOException {
		int lineNumber = 0;
		for (String line : Files.readAllLines(Paths.get(dataFile))) {
			lineNumber++;
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] fields = line.split("\\|", -1);
			if ("type".equals(fields[0])) {
				parentTypes.put(fields[1], fields.length > 2 ? fields[2] : null);
				continue;
			}
			if (!Arrays.asList("bus", "rel", "path").contains(fields[0]))
				throw new IOException(dataFile + ":" + lineNumber + ": unknown record " + fields[0]);
			Item item = new Item(fields[0]);
			for (int i = 1; i < fields.length; i++) {
				int eq = fields[i].indexOf('=');
				if (eq < 0)
					throw new IOException(dataFile + ":" + lineNumber + ": field without '=': " + fields[i]);
				item.fields.put(fields[i].substring(0, eq), fields[i].substring(eq + 1));
			}
			items.add(item);
			for (String id : List.of(item.get("id"), item.get("physicalid")))
				if (!id.isEmpty())
					itemsById.put(id, item);
		}
	}

	Item find(String id, String kind) throws MatrixException {
		Item item = itemsById.get(id);
		if (item == null || !item.kind.equals(kind))
			throw new MatrixException("No " + kind + " with id " + id);
		return item;
	}

	boolean isA(String type, String baseType) {
		for (String t = type; t != null; t = parentTypes.get(t))
			if (t.equals(baseType))
				return true;
		return false;
	}

	/** The items of this kind and type (or a type derived from it) that match the where clause, sorted. */
	List<Item> query(String kind, String type, String where, List<String> sortSelects) throws MatrixException {
		Predicate<Item> condition = where == null || where.isBlank() ? i -> true : new WhereParser(where).parse();
		List<Item> found = new ArrayList<>();
		for (Item item : items)
			if (item.kind.equals(kind) && isA(item.get("type"), type) && condition.test(item))
				found.add(item);
		if (sortSelects != null)
			for (int k = sortSelects.size() - 1; k >= 0; k--) {
				String sortSelect = sortSelects.get(k);
				found.sort(Comparator.comparing(item -> String.join("\u0007", select(item, sortSelect))));
			}
		return found;
	}

	/** The values of each selectable on the item. */
	Map<String, StringList> selectAll(Item item, List<String> selects) {
		Map<String, StringList> data = new HashMap<>();
		for (String sel : selects) {
			StringList values = new StringList();
			values.addAll(select(item, sel));
			data.put(sel, values);
		}
		return data;
	}

	/** All values of one selectable on the item, none when it has no value. */
	List<String> select(Item item, String sel) {
		List<String> values = new ArrayList<>();
		if (item == null)
			return values;
		int close = sel.indexOf(']');
		if (sel.startsWith("from[") || sel.startsWith("to[")) {
			String end = sel.substring(0, sel.indexOf('['));
			String relType = sel.substring(end.length() + 1, close);
			for (Item rel : items)
				if (rel.kind.equals("rel") && isA(rel.get("type"), relType) && rel.get(end).equals(item.get("physicalid")))
					values.addAll(select(rel, sel.substring(close + 2)));
		} else if (sel.startsWith("paths[")) {
			String pathType = sel.substring("paths[".length(), close);
			String pathSelect = sel.substring(close + 1).replaceFirst("^\\.path\\.", "");
			for (Item path : items)
				if (path.kind.equals("path") && isA(path.get("type"), pathType) && path.get("owner").equals(item.get("physicalid")))
					values.addAll(select(path, pathSelect));
		} else if (sel.startsWith("element[")) {
			String[] elements = item.get("element").split(",");
			int index = Integer.parseInt(sel.substring("element[".length(), close));
			String elementSelect = sel.substring(close + 2);
			if (index < elements.length) {
				Item element = itemsById.get(elements[index]);
				if (elementSelect.equals("physicalid"))
					values.add(elements[index]);
				else if (elementSelect.equals("kind") && element != null)
					values.add(element.kind.equals("bus") ? "businessobject" : "connection");
				else
					values.addAll(select(element, elementSelect));
			}
		} else if (sel.matches("(from|to|owner)\\..*")) {
			int dot = sel.indexOf('.');
			values.addAll(select(itemsById.get(item.get(sel.substring(0, dot))), sel.substring(dot + 1)));
		} else if (item.fields.containsKey(sel)) {
			values.add(item.get(sel));
		}
		return values;
	}

	/** Case-insensitive: * matches any run of characters, ? one character. */
	private static Pattern globToPattern(String glob) {
		StringBuilder regex = new StringBuilder();
		for (char c : glob.toCharArray())
			regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}

	/**
	 * Parses a where clause: &&, ||, parentheses, SEL == VALUE, SEL ~~ 'PATTERN' and
	 * SEL matchlist 'A,B' ','.
	 */
	private final class WhereParser {
		private final String where;
		private final List<String> tokens = new ArrayList<>();
		private int pos = 0;

		WhereParser(String where) throws MatrixException {
			this.where = where;
			int i = 0;
			while (i < where.length()) {
				char c = where.charAt(i);
				int start = i;
				if (Character.isWhitespace(c)) {
					i++;
					continue;
				} else if (c == '\'') {
					i = where.indexOf('\'', i + 1) + 1;
					if (i == 0)
						throw error("unclosed quote");
				} else if (c == '(' || c == ')') {
					i++;
				} else if ("=~&|".indexOf(c) >= 0) {
					if (i + 1 >= where.length() || where.charAt(i + 1) != c)
						throw error("unknown operator at " + i);
					i += 2;
				} else {
					while (i < where.length() && !Character.isWhitespace(where.charAt(i)) && "()'=~&|".indexOf(where.charAt(i)) < 0) {
						if (where.charAt(i) == '[' && (i = where.indexOf(']', i)) < 0)
							throw error("unclosed [");
						i++;
					}
				}
				tokens.add(where.substring(start, i));
			}
		}

		Predicate<Item> parse() throws MatrixException {
			Predicate<Item> condition = or();
			if (pos < tokens.size())
				throw error("unexpected " + tokens.get(pos));
			return condition;
		}

		private Predicate<Item> or() throws MatrixException {
			Predicate<Item> condition = and();
			while (accept("||"))
				condition = condition.or(and());
			return condition;
		}

		private Predicate<Item> and() throws MatrixException {
			Predicate<Item> condition = comparison();
			while (accept("&&"))
				condition = condition.and(comparison());
			return condition;
		}

		private Predicate<Item> comparison() throws MatrixException {
			if (accept("(")) {
				Predicate<Item> condition = or();
				if (!accept(")"))
					throw error("missing )");
				return condition;
			}
			Function<Item, List<String>> left = operand(next());
			String operator = next();
			if (operator.equals("matchlist")) {
				String list = literal(next());
				List<String> accepted = Arrays.asList(list.split(Pattern.quote(literal(next())), -1));
				return item -> left.apply(item).stream().anyMatch(accepted::contains);
			}
			Function<Item, List<String>> right = operand(next());
			if (operator.equals("=="))
				return item -> left.apply(item).stream().anyMatch(right.apply(item)::contains);
			if (operator.equals("~~"))
				return item -> right.apply(item).stream().map(Database::globToPattern)
						.anyMatch(pattern -> left.apply(item).stream().anyMatch(v -> pattern.matcher(v).matches()));
			throw error("unknown operator " + operator);
		}

		/** The values of a selectable ("" when it has none), or a literal value. */
		private Function<Item, List<String>> operand(String token) {
			if (token.startsWith("'") || !SELECTABLE.matcher(token).matches()) {
				List<String> value = List.of(literal(token));
				return item -> value;
			}
			return item -> {
				List<String> values = select(item, token);
				return values.isEmpty() ? List.of("") : values;
			};
		}

		private String literal(String token) {
			return token.startsWith("'") ? token.substring(1, token.length() - 1) : token;
		}

		private boolean accept(String token) {
			if (pos < tokens.size() && tokens.get(pos).equals(token)) {
				pos++;
				return true;
			}
			return false;
		}

		private String next() throws MatrixException {
			if (pos >= tokens.size())
				throw error("unexpected end");
			return tokens.get(pos++);
		}

		private MatrixException error(String message) {
			return new MatrixException("Where clause [" + where + "]: " + message);
		}
	}
}
