/*
 * Stand-in for the TreeTagger executable (not served: non-free, in no package registry).
 * Started by bin/tree-tagger, which tt4j runs as it runs TreeTagger: arguments
 * [-quiet] [-sgml] [-token] [-lemma] [-hyphen-heuristics] [-eps N] [-prob] [-threshold N] PARFILE,
 * one token per line on standard input, one "token TAB tag TAB lemma" line per token on standard
 * output; SGML lines (tt4j's text start/end markers) are passed through.
 *
 * The parameter file (models/*.par here) is a properties file whose "mode" says what to do:
 *  - mode=tagger: STTS part-of-speech tags from OpenNLP's German POS model (served on Maven
 *    Central, tags in the Universal Dependencies set) turned into STTS by simple rules; lemmas
 *    from Lucene's German light stemmer plus simple rules;
 *  - mode=chunker: the tokens are "word-TAG" (STTS); simple rules give B-NC/I-NC, B-PC/I-PC,
 *    B-VC/I-VC or 0 as the tag.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import opennlp.tools.postag.POSModel;
import opennlp.tools.postag.POSTaggerME;

import org.apache.lucene.analysis.de.GermanLightStemmer;

public class TreeTaggerStandIn {

	private static final List<String> DEFINITE = Arrays.asList("der", "die", "das", "dem", "den", "des");
	private static final List<String> INDEFINITE = Arrays.asList("ein", "eine", "einer", "eines", "einem", "einen");
	private static final List<String> PERSONAL = Arrays.asList("ich", "du", "er", "sie", "es", "wir", "ihr", "mich", "dich",
			"ihn", "uns", "euch", "mir", "dir", "ihm", "ihnen", "man");
	private static final List<String> SEIN = Arrays.asList("bin", "bist", "ist", "sind", "seid", "war", "warst", "waren", "wart", "sei", "gewesen", "wäre", "wären");
	private static final List<String> HABEN = Arrays.asList("habe", "hast", "hat", "haben", "habt", "hatte", "hattest", "hatten", "hattet", "gehabt", "hätte", "hätten");
	private static final List<String> WERDEN = Arrays.asList("werde", "wirst", "wird", "werden", "werdet", "wurde", "wurden", "wurdest", "geworden", "worden", "würde", "würden");

	private final boolean chunker;
	private final boolean sgml;
	private final boolean lemma;
	private final boolean token;
	private POSTaggerME tagger;
	private final GermanLightStemmer stemmer = new GermanLightStemmer();

	public static void main(String[] args) throws Exception {
		new TreeTaggerStandIn(args).run();
	}

	TreeTaggerStandIn(String[] args) throws Exception {
		List<String> arguments = Arrays.asList(args);
		Properties par = new Properties();
		// The parameter file is read as a Java properties file with mode and posModel keys, unlike
		// TreeTagger, whose parameter file is a binary model it tags with.
		try (InputStream in = new FileInputStream(args[args.length - 1])) {
			par.load(in);
		}
		chunker = "chunker".equals(par.getProperty("mode"));
		// Of the command-line options, only -sgml, -lemma and -token change anything here. -prob
		// and -threshold are accepted but ignored, whereas TreeTagger then adds tag probabilities
		// or further likely tags to each output line.
		sgml = arguments.contains("-sgml");
		lemma = arguments.contains("-lemma");
		token = arguments.contains("-token");
		if (!chunker) {
			try (InputStream model = TreeTaggerStandIn.class.getClassLoader().getResourceAsStream(par.getProperty("posModel"))) {
				tagger = new POSTaggerME(new POSModel(model));
			}
		}
	}

	void run() throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		PrintWriter out = new PrintWriter(new OutputStreamWriter(System.out, StandardCharsets.UTF_8));
		List<String> tokens = new ArrayList<>();
		String line;
		while ((line = in.readLine()) != null) {
			String trimmed = line.trim();
			if (sgml && trimmed.startsWith("<") && trimmed.endsWith(">")) {
				write(tokens, out);
				out.println(trimmed);
				out.flush();
			} else if (!trimmed.isEmpty()) {
				tokens.add(trimmed);
			}
		}
		write(tokens, out);
		out.flush();
	}

	private void write(List<String> tokens, PrintWriter out) {
		if (tokens.isEmpty()) {
			return;
		}
		String[] words = tokens.toArray(new String[0]);
		String[] tags = chunker ? chunk(words) : stts(words, tagger.tag(words));
		for (int i = 0; i < words.length; i++) {
			StringBuilder record = new StringBuilder();
			if (token) {
				record.append(words[i]).append('\t');
			}
			record.append(tags[i]);
			if (lemma) {
				record.append('\t').append(chunker ? words[i] : lemma(words[i], tags[i]));
			}
			out.println(record);
		}
		tokens.clear();
	}

	/** Universal Dependencies tags to STTS. */
	static String[] stts(String[] words, String[] upos) {
		String[] tags = new String[words.length];
		boolean finiteSeen = false;
		for (int i = 0; i < words.length; i++) {
			String w = words[i].toLowerCase();
			String next = i + 1 < upos.length ? upos[i + 1] : "PUNCT";
			switch (upos[i]) {
			case "NOUN": tags[i] = "NN"; break;
			case "PROPN": tags[i] = "NE"; break;
			case "DET":
				tags[i] = DEFINITE.contains(w) || INDEFINITE.contains(w) ? "ART"
						: w.matches("(mein|dein|sein|ihr|unser|euer|eur).*") ? "PPOSAT"
						: w.matches("(dies|jen|solch).*") ? "PDAT" : "PIAT";
				break;
			case "PRON":
				tags[i] = PERSONAL.contains(w) ? "PPER" : w.equals("sich") ? "PRF" : DEFINITE.contains(w) || w.startsWith("welch") ? "PRELS"
						: w.equals("wer") || w.equals("was") ? "PWS" : "PIS";
				break;
			case "VERB":
			case "AUX":
				String kind = "AUX".equals(upos[i]) ? (SEIN.contains(w) || HABEN.contains(w) || WERDEN.contains(w) || w.equals("sein") ? "VA" : "VM") : "VV";
				if (w.startsWith("ge") && (w.endsWith("t") || w.endsWith("en")) && w.length() > 4) {
					tags[i] = kind + "PP";
				} else if (finiteSeen && w.endsWith("en") && "PUNCT".equals(next)) {
					tags[i] = kind + "INF";
				} else {
					tags[i] = kind + "FIN";
					finiteSeen = true;
				}
				break;
			case "ADJ": tags[i] = "NOUN".equals(next) || "ADJ".equals(next) ? "ADJA" : "ADJD"; break;
			case "ADV": tags[i] = "ADV"; break;
			case "ADP": tags[i] = "APPR"; break;
			case "ADP+DET": tags[i] = "APPRART"; break;
			case "CCONJ": tags[i] = "KON"; break;
			case "SCONJ": tags[i] = "KOUS"; break;
			case "NUM": tags[i] = "CARD"; break;
			case "PART": tags[i] = w.equals("nicht") ? "PTKNEG" : w.equals("zu") ? "PTKZU" : "PTKVZ"; break;
			case "PUNCT": tags[i] = w.matches("[.!?;:]+") ? "$." : w.equals(",") ? "$," : "$("; break;
			case "INTJ": tags[i] = "ITJ"; break;
			case "X": tags[i] = "FM"; break;
			default: tags[i] = "XY";
			}
		}
		return tags;
	}

	/**
	 * Every word gets a lemma built from rules and the stemmer, so this stub never prints
	 * <unknown>, which TreeTagger prints for words missing from its lexicon.
	 */
	private String lemma(String word, String tag) {
		String w = word.toLowerCase();
		if (tag.equals("ART")) {
			return DEFINITE.contains(w) ? "die" : "eine";
		}
		if (tag.equals("APPRART")) {
			return w.replaceAll("(m|s)$", "").replaceAll("^(zu|zur)$", "zu").replaceAll("^vo$", "von").replaceAll("^i$", "in").replaceAll("^a$", "an");
		}
		if (tag.startsWith("VA")) {
			if (SEIN.contains(w)) return "sein";
			if (HABEN.contains(w)) return "haben";
			if (WERDEN.contains(w)) return "werden";
		}
		if (tag.startsWith("V") || tag.equals("NN") || tag.startsWith("ADJ")) {
			char[] chars = w.toCharArray();
			String stem = new String(chars, 0, stemmer.stem(chars, chars.length));
			if (tag.startsWith("V")) {
				if (tag.endsWith("PP") && stem.startsWith("ge")) {
					stem = stem.substring(2);
				}
				stem = stem.replaceAll("(et|te|t|st|e)$", "");
				return stem + (stem.matches(".*[^aeiouäöü](el|er)") ? "n" : "en");
			}
			if (tag.equals("NN") && (stem + "e").equals(w)) {
				stem = w;
			}
			return tag.equals("NN") ? Character.toUpperCase(stem.charAt(0)) + stem.substring(1) : stem;
		}
		return tag.equals("NE") || tag.startsWith("$") || tag.equals("CARD") ? word : w;
	}

	/** Chunk tags for tokens "word-TAG". */
	static String[] chunk(String[] tokens) {
		String[] tags = new String[tokens.length];
		String[] pos = new String[tokens.length];
		for (int i = 0; i < tokens.length; i++) {
			pos[i] = tokens[i].substring(tokens[i].lastIndexOf('-') + 1);
		}
		int i = 0;
		while (i < tokens.length) {
			int start = i;
			String type = null;
			if (pos[i].startsWith("APPR")) {
				i++;
				type = "PC";
			}
			int nounStart = i;
			while (i < tokens.length && pos[i].matches("ART|PDAT|PPOSAT|PIAT|CARD|ADJA|ADV") && !(pos[i].equals("ADV") && (i + 1 == tokens.length || !pos[i + 1].equals("ADJA")))) {
				i++;
			}
			if (i < tokens.length && pos[i].matches("NN|NE")) {
				while (i < tokens.length && pos[i].matches("NN|NE")) {
					i++;
				}
				type = type == null ? "NC" : type;
			} else if (i == nounStart && i < tokens.length && pos[i].matches("PPER|PRF|PDS|PIS|PWS|PRELS")) {
				i++;
				type = type == null ? "NC" : type;
			} else if (type == null) {
				i = start;
				if (pos[i].matches("V.*|PTKZU")) {
					while (i < tokens.length && pos[i].matches("V.*|PTKZU")) {
						i++;
					}
					type = "VC";
				}
			}
			if (type == null || i == start) {
				tags[start] = "0";
				i = start + 1;
				continue;
			}
			for (int k = start; k < i; k++) {
				tags[k] = (k == start ? "B-" : "I-") + type;
			}
		}
		return tags;
	}
}
