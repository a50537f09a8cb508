package cg;

import java.util.Iterator;

import Ie.n_2;

import kotlin.jvm.functions.Function1;

/**
 * Lazy mapping sequence. Each element goes through the transformer only when next() is called, so
 * iterating twice runs the transformer again.
 */
public final class x_2 implements i_2 {
    private final i_2 sequence;
    private final Function1 transformer;

    public x_2(i_2 sequence, Function1 function1) {
        n_2.i(sequence, "sequence");
        n_2.i(function1, "transformer");
        this.sequence = sequence;
        this.transformer = function1;
    }

    public final i_2 d(Function1 function1) {
        n_2.i(function1, "iterator");
        // Passes on the original source and transformer together with the new function, rather
        // than wrapping this instance.
        return new g_2(this.sequence, this.transformer, function1);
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
