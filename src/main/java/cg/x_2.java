package cg;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.FlatteningSequence;
import kotlin.sequences.Sequence;

/**
 * Lazy mapping sequence. Each element goes through the transformer only when next() is called, so
 * iterating twice runs the transformer again.
 */
public final class x_2 implements Sequence {
    private final Sequence sequence;
    private final Function1 transformer;

    public x_2(Sequence sequence, Function1 function1) {
        Intrinsics.checkNotNullParameter(sequence, "sequence");
        Intrinsics.checkNotNullParameter(function1, "transformer");
        this.sequence = sequence;
        this.transformer = function1;
    }

    public final Sequence d(Function1 function1) {
        Intrinsics.checkNotNullParameter(function1, "iterator");
        // Passes on the original source and transformer together with the new function, rather
        // than wrapping this instance.
        return new FlatteningSequence(this.sequence, this.transformer, function1);
    }

    public Iterator iterator() {
        return new Iterator() {
            private final Iterator iterator;

            public boolean hasNext() {
                return this.iterator.hasNext();
            }

            public Object next() {
                return x_2.this.transformer.invoke(this.iterator.next());
            }

            public void remove() {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }

            {
                // The source iterator is taken when this iterator is created, so each iterator()
                // call walks the source afresh.
                this.iterator = x_2.this.sequence.iterator();
            }
        };
    }
}
