/*
 * Matches gold annotations against system annotations from one CAS and builds a BinaryTupelMapping
 * of the pairs. Both lists are sorted by begin, then end. Each gold annotation takes the first
 * remaining system annotation that areEqual accepts, and that annotation is then removed, so it
 * can pair with at most one gold annotation. areEqual checks spans under the configured mode, then
 * the type mapping, then features, recursing through arrays and referenced annotations. Unmatched
 * annotations on either side end up in pairs with null on the other side.
 */
package de.daltalia.mk.kall.athen.goldstandardAnalyzer.util;

import de.daltalia.mk.kall.athen.goldstandardAnalyzer.struct.BinaryTupelMapping;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.struct.ESpanMatching;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.uima.cas.ArrayFS;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.CommonArrayFS;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.eclipse.swt.graphics.Point;

public class AnnotationComparisonUtil {
	
	/**
	 * Returns one pair per gold annotation, in sorted order, followed by one pair per system
	 * annotation left unmatched.
	 */
	public static BinaryTupelMapping compareAnnotations(CAS cas, GoldMappingConfig config) {
		ArrayList<Pair<AnnotationFS, AnnotationFS>> pairs = new ArrayList<>();
		
		List<AnnotationFS> goldList = new ArrayList<>();
		List<AnnotationFS> systemRemaining = new ArrayList<>();
		
		cas.getAnnotationIndex(config.getGoldType()).forEach(anno -> goldList.add(anno));
		cas.getAnnotationIndex(config.getSystemType()).forEach(anno -> systemRemaining.add(anno));
		
		// Sorts by begin, then end; for example (3,7) comes before (3,9), which comes before
		// (4,5).
		Comparator<AnnotationFS> comparator = (anno1, anno2) -> {
			if(anno1.getBegin() != anno2.getBegin()) {
				return anno1.getBegin() - anno2.getBegin();
			} else
				return anno1.getEnd() - anno2.getEnd();
		};
		
		Collections.sort(goldList, comparator);
		Collections.sort(systemRemaining, comparator);
		
		System.out.println(goldList.size());
		System.out.println(systemRemaining.size());
		
		goldList.forEach(goldAnno -> {
			AnnotationFS foundAnno = null;
			for(AnnotationFS systemAnno: systemRemaining) {
				// The candidates are sorted by begin, so every later one also starts after the
				// gold annotation. A system annotation can only match if its begin is at most the
				// gold begin (the trimmed gold begin when whitespace is ignored).
				int goldBegin = config.getSpanMatchingMode() == ESpanMatching.IGNORE_WHITESPACE ? trimAnno(goldAnno).x : goldAnno.getBegin();
				if(goldBegin < systemAnno.getBegin())
					break;
				if(areEqual(goldAnno, systemAnno, config)) {
					foundAnno = systemAnno; break;
				}
			}
			// Removing the match stops a later gold annotation from claiming the same system
			// annotation.
			if(foundAnno!=null)
				systemRemaining.remove(foundAnno);
			// A null partner records a gold annotation that found no match.
			pairs.add(new Pair<AnnotationFS, AnnotationFS>(goldAnno, foundAnno));
		});
		
		// Every system annotation left at this point becomes a pair with a null gold side.
		systemRemaining.forEach(systemAnno -> pairs.add(new Pair<AnnotationFS, AnnotationFS>(null, systemAnno)));
		
		return new BinaryTupelMapping(pairs, config);
	}
	
	/**
	 * A null on either side never matches. The span check runs first because it is the cheapest,
	 * and the recursive feature check runs last.
	 */
	public static boolean areEqual(AnnotationFS goldAnno, AnnotationFS systemAnno, GoldMappingConfig config) {
		if(goldAnno==null || systemAnno==null)
			return false;

		if(!haveEqualSpans(goldAnno, systemAnno, config.getSpanMatchingMode()))
			return false;
		if(!areMappedTypes(goldAnno.getType(), systemAnno.getType(), config))
			return false;
		
		return haveEqualFeatures(goldAnno, systemAnno, config);
	}

	/**
	 * Only the gold type's features are walked, and features with no mapping are skipped. So a
	 * feature that exists only on the system side, or is unmapped, never makes two annotations
	 * unequal.
	 */
	public static boolean haveEqualFeatures(AnnotationFS goldAnno, AnnotationFS systemAnno, GoldMappingConfig config) {
		List<Feature> goldFeatures = goldAnno.getType().getFeatures();
		for(Feature goldFeat : goldFeatures) {
			
			Feature systemFeat = findMappedFeature(goldFeat, config);

			if(systemFeat!= null) {
				// If either side is primitive, both values are compared as strings. Two null
				// strings count as equal.
				if(goldFeat.getRange().isPrimitive()||systemFeat.getRange().isPrimitive()) {
					String goldFvs = goldAnno.getFeatureValueAsString(goldFeat);
					String systemFvs = systemAnno.getFeatureValueAsString(systemFeat);
					if(goldFvs == null && systemFvs != null || goldFvs != null && !goldFvs.equals(systemFvs))
						return false;
				} else {
					FeatureStructure goldFS = goldAnno.getFeatureValue(goldFeat);
					FeatureStructure systemFS = systemAnno.getFeatureValue(systemFeat);
					
					if(goldFS == null && systemFS == null) {
						continue;
						
					} else if (goldFS instanceof CommonArrayFS) {
						if (!(systemFS instanceof CommonArrayFS) || !haveEqualElements((CommonArrayFS) goldFS, (CommonArrayFS) systemFS, config)) {
							return false;
						}
						
					} else if(goldFS instanceof AnnotationFS && systemFS instanceof AnnotationFS) {
						if(!areEqual((AnnotationFS)goldFS, (AnnotationFS)systemFS, config)) {
							return false;
						}
						
					} else if(goldFS == null && systemFS != null || !goldFS.equals(systemFS)) {
						return false;

					}
				}
				
			}
		}

		return true;
	}

	/**
	 * The configured gold/system pair only matches in that order. Pairs in the type mapping match
	 * in either direction: with (A,B) listed, both (A,B) and (B,A) return true.
	 */
	public static boolean areMappedTypes(Type firstType, Type secondType, GoldMappingConfig config) {
		if(firstType.equals(config.getGoldType())&&secondType.equals(config.getSystemType()))
			return true;
		
		for(Pair<Type, Type> mapping: config.getTypeMapping()) {
			if(firstType.equals(mapping.getFirstElement())&&secondType.equals(mapping.getSecondElement()))
				return true;
			if(firstType.equals(mapping.getSecondElement())&&secondType.equals(mapping.getFirstElement()))
				return true;
		}
		return false;
	}

	public static boolean haveEqualSpans(AnnotationFS firstAnno, AnnotationFS secondAnno, ESpanMatching eSpanMatching) {
		// A null mode is treated as strict. Any mode other than the two handled here returns
		// false.
		if (eSpanMatching == null)
			eSpanMatching = ESpanMatching.STRICT;

		if (eSpanMatching == ESpanMatching.STRICT) {
			if (firstAnno.getBegin() == secondAnno.getBegin() && firstAnno.getEnd() == secondAnno.getEnd()) {
				return true;
			}
			return false;
			
		} else if (eSpanMatching == ESpanMatching.IGNORE_WHITESPACE) {
			// Example: covered text " ab " at begin 10, end 14 trims to (11,13).
			Point annoTrimmedFirst = trimAnno(firstAnno);
			Point annoTrimmedsecond = trimAnno(secondAnno);

			if (annoTrimmedFirst.x == annoTrimmedsecond.x && annoTrimmedFirst.y == annoTrimmedsecond.y) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Moves begin forward past leading whitespace and end back past trailing whitespace. When the
	 * text is all whitespace, both loops run the whole length: "  " at 5..7 gives (7,5).
	 */
	private static Point trimAnno(AnnotationFS firstAnno) {
		int beg = firstAnno.getBegin();
		for (int i = 0; i < firstAnno.getCoveredText().length(); i++) {
			char character = firstAnno.getCoveredText().charAt(i);
			if (Character.isWhitespace(character)) {
				beg++;
			} else {
				break;
			}
		}
		int end = firstAnno.getEnd();
		for (int i = firstAnno.getCoveredText().length() - 1; i >= 0; i--) {
			char character = firstAnno.getCoveredText().charAt(i);
			if (Character.isWhitespace(character)) {
				end--;
			} else {
				break;
			}
		}
		return new Point(beg, end);
	}
	
	/**
	 * Looks for the first pair that holds the feature on either side and returns the other side,
	 * or null if no pair holds it.
	 */
	public static Feature findMappedFeature(Feature feature, GoldMappingConfig config) {
		for(Pair<Feature, Feature> pair: config.getFeatureMapping()) {
			if(pair.getFirstElement().equals(feature))
				return pair.getSecondElement();
			if(pair.getSecondElement().equals(feature))
				return pair.getFirstElement();
		}
		return null;
	}
	
	/**
	 * Arrays that are not feature-structure arrays are compared as string sets, each side
	 * contained in the other, so order and duplicates don't matter: ["a","a","b"] equals
	 * ["b","a"]. Feature-structure arrays only match other feature-structure arrays.
	 */
	public static boolean haveEqualElements(CommonArrayFS goldArray, CommonArrayFS systemArray, GoldMappingConfig config) {
		if(!(goldArray instanceof ArrayFS) && !(systemArray instanceof ArrayFS)) {
			List<String> goldStrings = Arrays.asList(goldArray.toStringArray());
			List<String> systemStrings = Arrays.asList(systemArray.toStringArray());
			
			for(int i=0; i<goldStrings.size(); ++i) {
				if(!systemStrings.contains(goldStrings.get(i))) {
					return false;
				}
			}
			
			for(int i=0; i<systemStrings.size(); ++i) {
				if(!goldStrings.contains(systemStrings.get(i))) {
					return false;
				}
			}
			
			return true;
			
		} else {
			if(!(goldArray instanceof ArrayFS) || !(systemArray instanceof ArrayFS))
				return false;
			return haveEqualElements((ArrayFS)goldArray, (ArrayFS)systemArray, config);
		}
	}

	/**
	 * Every element needs an equal element somewhere in the other array. Counts are not matched
	 * one to one.
	 */
	public static boolean haveEqualElements(ArrayFS goldArray, ArrayFS systemArray, GoldMappingConfig config) {
		for(int i=0; i<goldArray.size(); ++i) {
			if(!arrayContains(systemArray, goldArray.get(i), config)) {
				return false;
			}
		}
		
		for(int i=0; i<systemArray.size(); ++i) {
			if(!arrayContains(goldArray, systemArray.get(i), config)) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Annotations are matched with areEqual, nested arrays with haveEqualElements, and everything
	 * else with equals. A null featureStructure never matches.
	 */
	public static boolean arrayContains(ArrayFS array, FeatureStructure featureStructure, GoldMappingConfig config) {
		for(int i=0; i<array.size(); ++i) {
			FeatureStructure element = array.get(i);
			if(featureStructure instanceof AnnotationFS && element instanceof AnnotationFS) {
				if(areEqual((AnnotationFS)featureStructure, (AnnotationFS)element, config)) {
					return true;
				}
			} else {
				if(featureStructure instanceof CommonArrayFS && element instanceof CommonArrayFS) {
					if(haveEqualElements((CommonArrayFS)featureStructure, (CommonArrayFS)element, config)) {
						return true;
					}
				} else if(featureStructure!=null && featureStructure.equals(element)) {
					return true;
				}
			}
		}
		return false;
	}
}
