/*
 * Acts as a tuple with one annotation slot per UIMA type, where the position of each type is fixed
 * when the tuple is built. The constructor gives each type a position in the map and fills every
 * slot with null. insert places an annotation in the slot of its own type, and the getters read
 * slots by position or by type. isCompatibleTo reports whether either annotation of a pair equals
 * an annotation already held, as judged by AnnotationComparisonUtil under a GoldMappingConfig.
 */
package de.daltalia.mk.kall.athen.goldstandardAnalyzer.struct;

import de.daltalia.mk.kall.athen.goldstandardAnalyzer.util.AnnotationComparisonUtil;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.util.GoldMappingConfig;
import de.daltalia.mk.kall.athen.goldstandardAnalyzer.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;

public class NAryTupel implements Iterable<AnnotationFS> {

	private List<AnnotationFS> tupelEntries;

	private Map<Type, Integer> typeToIndexMap;

	public NAryTupel(Type... types)
	{
		this.tupelEntries = new ArrayList<AnnotationFS>(types.length);
		for (int i = 0; i < types.length; i++)
		{
			this.tupelEntries.add(i, null);
		}
		this.typeToIndexMap = new HashMap<Type, Integer>();
		for (Type t : types)
		{
			// Each new type is given the current map size, so the first type gets 0, the second 1,
			// and so on.
			this.typeToIndexMap.put(t, this.typeToIndexMap.size());
		}
	}

	public AnnotationFS getElementAt(int index)
	{
		if (index < 0 || index >= this.tupelEntries.size())
			throw new IllegalArgumentException("Invalid offset " + index);
		return this.tupelEntries.get(index);
	}

	@Override
	public Iterator<AnnotationFS> iterator()
	{
		return this.tupelEntries.iterator();
	}

	/**
	 * Checks whether one of the elements in the pair is considered equal to
	 * one of the current tuple's non-null elements
	 */
	public boolean isCompatibleTo(Pair<AnnotationFS, AnnotationFS> pair, GoldMappingConfig config)
	{
		// Empty (null) slots are skipped, and the method returns true on the first element equal
		// to either side of the pair.
		for (AnnotationFS a : tupelEntries)
		{
			if (a == null)
				continue;
			if (AnnotationComparisonUtil.areEqual(a, pair.getFirstElement(), config))
				return true;
			if (AnnotationComparisonUtil.areEqual(a, pair.getSecondElement(), config))
				return true;
		}
		return false;
	}

	public void insert(AnnotationFS anno)
	{
		if (anno != null)
		{
			// A type not passed to the constructor yields null here, and unboxing it in set throws
			// NullPointerException; a second annotation of the same type replaces the first.
			Integer integer = this.typeToIndexMap.get(anno.getType());
			this.tupelEntries.set(integer, anno);
		}
	}

	public int getTupelDimension()
	{
		return this.typeToIndexMap.size();
	}

	public Type getTypeAt(int i)
	{
		for (Map.Entry<Type, Integer> entry : this.typeToIndexMap.entrySet())
		{
			// The map is keyed by type, so the lookup by position scans every entry; it returns
			// null when no type has position i.
			if (entry.getValue() == i)
				return entry.getKey();
		}
		return null;
	}

	public AnnotationFS getAnnotationForType(Type currentSystemType)
	{
		return this.tupelEntries.get(this.typeToIndexMap.get(currentSystemType));
	}

}
