/*
 * Compose preview parameter provider that serves the elements of the collection passed to its
 * constructor as a lazy Kotlin Sequence.
 */
package app.text;

import annotations.FieldKeep;

import androidx.compose.runtime.internal.StabilityInferred;

import androidx.compose.ui.tooling.preview.PreviewParameterProvider;

import java.util.Collection;

import kotlin.collections.CollectionsKt;
import kotlin.sequences.Sequence;

@StabilityInferred(parameters = 0)
public class CollectionSequence<T> implements PreviewParameterProvider<T> {

    public static final int STABILITY_BITS = 8;

    @FieldKeep
    private final Collection<T> source;

    public CollectionSequence(@FieldKeep Collection<? extends T> source) {
        // The collection is kept by reference, so later changes to it show up in getValues; the
        // unchecked widening cast is harmless because the field is only read.
        this.source = (Collection<T>) source;
    }

    @Override
    @FieldKeep
    public Sequence<T> getValues() {
        return CollectionsKt.asSequence(source);
    }
}
