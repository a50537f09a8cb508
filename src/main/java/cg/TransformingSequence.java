/*
 * Wraps a source sequence so that iterating yields each source element passed through the
 * transformer, computed lazily one element at a time as the caller pulls. flatten hands the same
 * source and transformer to a FlatteningSequence, together with a function that turns each
 * transformed value into an iterator.
 */
package cg;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.FlatteningSequence;
import kotlin.sequences.Sequence;

public final class TransformingSequence implements Sequence {
    private final Sequence sequence;
    private final Function1 transformer;

    public TransformingSequence(Sequence sequence, Function1 transformer) {
        Intrinsics.checkNotNullParameter(sequence, "sequence");
        Intrinsics.checkNotNullParameter(transformer, "transformer");
        this.sequence = sequence;
        this.transformer = transformer;
    }

    public final Sequence flatten(Function1 iterator) {
        Intrinsics.checkNotNullParameter(iterator, "iterator");
        return new FlatteningSequence(this.sequence, this.transformer, iterator);
    }

    public Iterator iterator() {
        return new Iterator() {
            private final Iterator iterator;

            public boolean hasNext() {
                return this.iterator.hasNext();
            }

            public Object next() {
                return TransformingSequence.this.transformer.invoke(this.iterator.next());
            }

            public void remove() {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }

            {
                // Each call to iterator() opens a fresh iterator on the source, so the sequence
                // can be walked more than once if the source allows it.
                this.iterator = TransformingSequence.this.sequence.iterator();
            }
        };
    }
}
