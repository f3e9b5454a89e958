/*
 * STAND-IN for the vendor's index-building program, which is not here. It reads a folder of
 * .htm/.html pages and writes the search database that fisCD reads (.his .hih .hib .hin .hip .hic
 * .hia .hiw .hiq .him .hiz .hi1 .hi2 .hi4 .hif .hig, and .hio from a stop-word list), splitting
 * words with the applet's own CharSet rules so that the query side finds them.
 *
 *   java -cp target/classes MakeIndex <pages folder> <output path without extension> <description> [stop-word file]
 *
 * Page names are stored relative to the folder, so the database is meant to sit in it. Title
 * words get priority 0 and body words priority 3; an <a name="..."> gives the words after it its
 * anchor; <meta name="X" content="..."> gives field X the words of its content.
 */
import com.sydaren.find.CharSet;
import com.sydaren.find.SearchDb;
import com.sydaren.lang.Language;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MakeIndex
{
	private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)");
	private static final Pattern ENTITY = Pattern.compile("&(#[xX]?)?(\\w+);");

	/** One word's hits on one page at one priority. */
	static class Hit
	{
		int page, anchor;
		List<Integer> positions = new ArrayList<Integer>();
	}

	/** lower-case word -> spelling -> priority -> page -> hit */
	private final Map<String, Map<String, Map<Integer, Map<Integer, Hit>>>> words = new TreeMap<String, Map<String, Map<Integer, Map<Integer, Hit>>>>();
	/** field -> lower-case word -> spelling -> pages */
	private final Map<String, Map<String, Map<String, Map<Integer, Hit>>>> fields = new TreeMap<String, Map<String, Map<String, Map<Integer, Hit>>>>();
	private final List<String[]> pages = new ArrayList<String[]>();	// name, title, abstract
	private final List<Integer> anchorBases = new ArrayList<Integer>();
	private final List<String> anchorNames = new ArrayList<String>();

	// the page being read
	private int page, position, anchor, pageAnchors;

	public static void main(String[] args) throws IOException
	{
		if (args.length < 3)
		{
			System.err.println("usage: MakeIndex <pages folder> <output path without extension> <description> [stop-word file]");
			System.exit(2);
		}
		MakeIndex index = new MakeIndex();
		File folder = new File(args[0]);
		List<File> files = new ArrayList<File>();
		index.collect(folder, files);
		for (File f : files)
			index.readPage(folder.toURI().relativize(f.toURI()).getPath(), new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		String stopWords = args.length > 3 ? new String(Files.readAllBytes(new File(args[3]).toPath()), StandardCharsets.UTF_8) : null;
		index.write(args[1], args[2], stopWords);
		System.out.println(args[1] + ": " + files.size() + " pages, " + index.words.size() + " words");
	}

	private void collect(File dir, List<File> files)
	{
		File[] list = dir.listFiles();
		java.util.Arrays.sort(list);
		for (File f : list)
		{
			String name = f.getName().toLowerCase();
			if (f.isDirectory())
				collect(f, files);
			else if (name.endsWith(".htm") || name.endsWith(".html"))
				files.add(f);
		}
	}

	void readPage(String name, String html)
	{
		page = pages.size();
		position = 0;
		anchor = 0;
		pageAnchors = 0;
		anchorBases.add(anchorNames.size());
		String title = null, description = null;
		StringBuilder body = new StringBuilder(), all = new StringBuilder();
		int at = 0;
		while (at < html.length())
		{
			int lt = html.indexOf('<', at);
			if (lt == -1)
				lt = html.length();
			String text = decode(html.substring(at, lt)) + ' ';
			body.append(text);
			all.append(text);
			if (lt == html.length())
				break;
			if (html.startsWith("<!--", lt))
			{
				at = end(html, "-->", lt);
				continue;
			}
			int gt = html.indexOf('>', lt);
			if (gt == -1)
				gt = html.length() - 1;
			String tag = html.substring(lt + 1, gt);
			String tagName = tag.split("[\\s/]", 2)[0].toLowerCase();
			if (tag.startsWith("/"))
				tagName = "/" + tag.substring(1).trim().toLowerCase();
			Map<String, String> attributes = new TreeMap<String, String>();
			Matcher m = ATTRIBUTE.matcher(tag);
			while (m.find())
				attributes.put(m.group(1).toLowerCase(), decode(m.group(2).replaceAll("^[\"']|[\"']$", "")));
			at = gt + 1;
			if (tagName.equals("script") || tagName.equals("style"))
				at = end(html, "</" + tagName, at);
			else if (tagName.equals("title"))
			{
				int close = end(html, "</title", at);
				title = decode(html.substring(at, close)).trim();
				splitWords(title, 0);
				at = close;
			}
			else if (tagName.equals("meta") && attributes.get("name") != null && attributes.get("content") != null)
			{
				String field = attributes.get("name").toLowerCase();
				if (field.equals("description"))
					description = attributes.get("content");
				addField(field, attributes.get("content"));
			}
			else if (tagName.equals("a") && attributes.get("name") != null)
			{
				// Words flush up to here, so the anchor applies to the words after it
				splitWords(body.toString(), 3);
				body.setLength(0);
				if (pageAnchors < 31)
				{
					anchorNames.add(attributes.get("name"));
					anchor = ++pageAnchors;
				}
			}
		}
		splitWords(body.toString(), 3);
		String text = all.toString().replaceAll("\\s+", " ").trim();
		if (title == null)
			title = name;
		if (description == null)
			description = text.length() <= 200 ? text : text.substring(0, text.lastIndexOf(' ', 200)) + " ...";
		pages.add(new String[] { name, title, description });
	}

	private static int end(String html, String close, int from)
	{
		int n = html.toLowerCase().indexOf(close, from);
		return n == -1 ? html.length() : n;
	}

	private static String decode(String s)
	{
		StringBuffer sb = new StringBuffer();
		Matcher m = ENTITY.matcher(s);
		while (m.find())
		{
			String e = m.group(2);
			String c;
			if (m.group(1) != null)
				c = String.valueOf((char)Integer.parseInt(e, m.group(1).length() == 2 ? 16 : 10));
			else
			{
				int n = java.util.Arrays.asList("amp", "lt", "gt", "quot", "apos", "nbsp").indexOf(e);
				c = n == -1 ? m.group() : String.valueOf("&<>\"'\u00A0".charAt(n));
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(c));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** Splits text into words as BuildSearchWords splits a query, and numbers them. */
	static List<String> split(String text)
	{
		List<String> list = new ArrayList<String>();
		StringBuffer word = new StringBuffer();
		for (int i = 0; i <= text.length(); i++)
		{
			char c = i == text.length() ? ' ' : CharSet.MapUnicodeChar(text.charAt(i));
			boolean own = !CharSet.IsUnicodeSpace(c) && !CharSet.IsUnicodeSeparator(c) && !CharSet.IsUnicodeCharLatin(c);
			if (CharSet.IsUnicodeSpace(c) || CharSet.IsUnicodeSeparator(c) || own)
			{
				if (Language.StartsWithArabicThe(word))
					word.delete(0, 2);
				if (word.length() > 0)
					list.add(word.toString());
				word.setLength(0);
				if (own)
					list.add(String.valueOf(c));
			}
			else
				word.append(c);
		}
		return list;
	}

	private void splitWords(String text, int priority)
	{
		for (String w : split(text))
		{
			Hit hit = words.computeIfAbsent(CharSet.ToUnicodeLowerCase(w), k -> new TreeMap<String, Map<Integer, Map<Integer, Hit>>>())
				.computeIfAbsent(w, k -> new TreeMap<Integer, Map<Integer, Hit>>())
				.computeIfAbsent(priority, k -> new TreeMap<Integer, Hit>())
				.computeIfAbsent(page, k -> new Hit());
			if (hit.positions.isEmpty())
			{
				hit.page = page;
				hit.anchor = anchor;
			}
			hit.positions.add(position++);
		}
	}

	private void addField(String field, String content)
	{
		for (String w : split(content))
		{
			Hit hit = fields.computeIfAbsent(field, k -> new TreeMap<String, Map<String, Map<Integer, Hit>>>())
				.computeIfAbsent(CharSet.ToUnicodeLowerCase(w), k -> new TreeMap<String, Map<Integer, Hit>>())
				.computeIfAbsent(w, k -> new TreeMap<Integer, Hit>())
				.computeIfAbsent(page, k -> new Hit());
			hit.page = page;
		}
	}

	/** Writes a page list to .him; positions go to .hi1, .hi2 or .hi4. Returns its offset. */
	private static int pageList(Map<Integer, Hit> hits, Out him, Out[] posn)
	{
		int offset = him.size();
		int left = hits.size();
		for (Hit hit : hits.values())
		{
			him.uint(hit.page, 4);
			int flags = (--left == 0 ? 0x80 : 0) | hit.anchor;
			if (hit.positions.isEmpty())
			{
				him.write(flags | 0x40);
				continue;
			}
			int max = hit.positions.get(hit.positions.size() - 1);
			int kind = max <= 0x7F ? 0 : max <= 0x7FFF ? 1 : 2;
			int width = 1 << kind;
			him.write(flags | (kind == 2 ? 0x60 : kind << 5));
			him.uint(posn[kind].size() / width, 4);
			for (int i = 0; i < hit.positions.size(); i++)
				posn[kind].signed(hit.positions.get(i), width, i == hit.positions.size() - 1);
		}
		return offset;
	}

	private void write(String out, String description, String stopWords) throws IOException
	{
		File parent = new File(out).getAbsoluteFile().getParentFile();
		parent.mkdirs();
		Out hiw = new Out(), hiq = new Out(), him = new Out(), hip = new Out(), hin = new Out(), hic = new Out(),
			hia = new Out(), hiz = new Out(), hif = new Out(), hig = new Out(), hih = new Out();
		Out[] posn = { new Out(), new Out(), new Out() };
		hiw.write(0);
		int tableSize = words.size() * 2 + 1;
		int[] table = new int[tableSize];
		boolean cases = false;
		for (Map.Entry<String, Map<String, Map<Integer, Map<Integer, Hit>>>> group : words.entrySet())
		{
			int slot = SearchDb.stringHashCode(group.getKey()) % tableSize;
			while (table[slot] != 0)
				slot = (slot + 1) % tableSize;
			table[slot] = hiw.size();
			cases |= group.getValue().size() > 1;
			int left = group.getValue().size();
			for (Map.Entry<String, Map<Integer, Map<Integer, Hit>>> spelling : group.getValue().entrySet())
			{
				hiw.signed(hiq.size() / 4, 4, --left == 0);
				hiw.string(spelling.getKey());
				int entries = spelling.getValue().size();
				for (Map.Entry<Integer, Map<Integer, Hit>> priority : spelling.getValue().entrySet())
					hiq.signed(pageList(priority.getValue(), him, posn) << 2 | priority.getKey(), 4, --entries == 0);
			}
		}
		for (int slot : table)
			hih.uint(slot, 4);
		for (Map.Entry<String, Map<String, Map<String, Map<Integer, Hit>>>> field : fields.entrySet())
		{
			hif.string(field.getKey());
			hif.uint(hig.size(), 4);
			for (Map<String, Map<Integer, Hit>> group : field.getValue().values())
				for (Map.Entry<String, Map<Integer, Hit>> spelling : group.entrySet())
				{
					hig.string(spelling.getKey());
					hig.uint(pageList(spelling.getValue(), him, posn), 4);
				}
			hig.string("");
		}
		for (int i = 0; i < pages.size(); i++)
		{
			hip.uint(anchorBases.get(i), 4);
			hip.write(0);		// base URL number
			hip.write(0);		// revision
			hin.string(pages.get(i)[0]);
			hin.string(pages.get(i)[1]);
			hin.string("");
			hic.string(pages.get(i)[2]);
		}
		for (String name : anchorNames)
		{
			hia.uint(hiz.size(), 4);
			hiz.string(name);
		}
		Out hib = new Out();
		hib.write(0);
		String[] extensions = { "hih", "hiw", "hiq", "him", "hip", "hin", "hib", "hic", "hia", "hiz", "hi1", "hi2", "hi4" };
		Out[] files = { hih, hiw, hiq, him, hip, hin, hib, hic, hia, hiz, posn[0], posn[1], posn[2] };

		Out his = new Out();
		his.write(1);		// long form
		his.write((cases ? 1 : 0) | 2 | (stopWords == null ? 4 : 0));
		his.uint(pages.size(), 4);
		his.write(0);		// base URLs
		his.uint(anchorNames.size(), 4);
		his.write(4);		// hash table entry width
		his.uint(words.size(), 4);
		his.uint(tableSize, 4);
		for (int i = 0; i < 7; i++)
			his.write(4);	// prionosize plpsize PageNoBytes posn1size posn2size posn4size, anchor pointers
		his.uint(0, 4);
		his.uint(0, 4);
		his.string(description);
		long now = System.currentTimeMillis() / 1000;
		his.string(new java.util.Date(now * 1000).toString());
		for (int i = 0; i < 3; i++)
		{
			his.string("");
			his.write(0);
		}
		his.write(0);
		his.write(0);
		his.uint(0, 4);
		for (int i = 0; i < 7; i++)
			his.write(0);
		his.string("");
		his.string("");
		his.string("");
		his.write(0);
		his.string("");
		his.uint((int)now, 4);
		for (Out f : files)
		{
			his.uint(0, 4);
			his.uint(f.size(), 4);
		}
		his.save(out + ".his");
		for (int i = 0; i < files.length; i++)
			files[i].save(out + "." + extensions[i]);
		hif.save(out + ".hif");
		hig.save(out + ".hig");
		if (stopWords != null)
			Files.write(new File(out + ".hio").toPath(), stopWords.getBytes(StandardCharsets.UTF_8));
		else
			new File(out + ".hio").delete();
	}

	/** A database file being built: little-endian numbers and 0-ended UTF-8 strings. */
	static class Out extends ByteArrayOutputStream
	{
		void uint(int value, int width)
		{
			for (int i = 0; i < width; i++)
				write(value >>> (8 * i));
		}

		/** SignedInt: the top bit marks the last value of a list. */
		void signed(int value, int width, boolean last)
		{
			uint(last ? value | 1 << (8 * width - 1) : value, width);
		}

		void string(String s)
		{
			byte[] b = s.getBytes(StandardCharsets.UTF_8);
			write(b, 0, b.length);
			write(0);
		}

		void save(String name) throws IOException
		{
			FileOutputStream f = new FileOutputStream(name);
			writeTo(f);
			f.close();
		}
	}
}
