/*
 * Orders TypeStyleDataStructure entries by layer number, lowest first. StyleDataStructure hands it
 * to Collections.sort so that its styles come back from the lowest layer to the highest.
 */
package de.daltalia.mk.athen.textwidget.struct;

import java.util.Comparator;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;

public class LayerComparator implements Comparator<TypeStyleDataStructure>{

	@Override
	public int compare(TypeStyleDataStructure o1, TypeStyleDataStructure o2) {
		
		// The sign of the difference sets the order: layers 2 and 5 give -3, so the layer-2 entry
		// sorts first. Equal layers give 0, and because Collections.sort is stable those entries
		// keep their order from the input list.
		return o1.getLayer() - o2.getLayer();
	}

	@Override
	public Comparator<TypeStyleDataStructure> reversed() {
		return null;
	}

	@Override
	public Comparator<TypeStyleDataStructure> thenComparing(Comparator<? super TypeStyleDataStructure> other) {
		return null;
	}

	@Override
	public <U> Comparator<TypeStyleDataStructure> thenComparing(Function<? super TypeStyleDataStructure, ? extends U> keyExtractor,
			Comparator<? super U> keyComparator) {
		return null;
	}

	@Override
	public <U extends Comparable<? super U>> Comparator<TypeStyleDataStructure> thenComparing(
			Function<? super TypeStyleDataStructure, ? extends U> keyExtractor) {
		return null;
	}

	@Override
	public Comparator<TypeStyleDataStructure> thenComparingInt(ToIntFunction<? super TypeStyleDataStructure> keyExtractor) {
		return null;
	}

	@Override
	public Comparator<TypeStyleDataStructure> thenComparingLong(ToLongFunction<? super TypeStyleDataStructure> keyExtractor) {
		return null;
	}

	@Override
	public Comparator<TypeStyleDataStructure> thenComparingDouble(ToDoubleFunction<? super TypeStyleDataStructure> keyExtractor) {
		return null;
	}
}
