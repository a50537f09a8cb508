/*
 * Exercises the worker helpers and the lazy sequence type without Android. One executor test runs
 * a single task on each executor and reads the name of the thread it ran on. The worker factory
 * test checks the lookup order: the factory's own lookup first, then a worker built by reflection
 * from the class name. The last test uses a call counter to show that mapping happens only as
 * elements are pulled, and flattens the mapped sequence.
 */
package app.worker;

import cg.TransformingSequence;

import kotlin.collections.CollectionsKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 13 and 15: the worker helpers and the lazy sequence, on a plain JVM.
 */
public class LibraryPlainTest {

    /**
     * A worker with no body. It is public and static so that reflection can build it from its
     * class name.
     */
    public static class EchoWorker extends ListenableWorker {
    }

    /**
     * Runs one task and waits up to 5 s for it. The name is written on the executor's thread and
     * read only after the latch opens, so the read sees the write.
     */
    private static String threadName(Executor executor) throws InterruptedException {
        List<String> names = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        executor.execute(() -> {
            names.add(Thread.currentThread().getName());
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return names.get(0);
    }

    @Test
    public void executorThreadsAreNumberedPerExecutorWithTheChosenPrefix() throws Exception {
        // Both names end in -1: each executor numbers its threads from 1, and the boolean picks
        // only the prefix.
        assertEquals("WM.task-1", threadName(ExecutorFactory.getExecutor(true)));
        assertEquals("androidx.work-1", threadName(ExecutorFactory.getExecutor(false)));
    }

    @Test
    public void createWorkerPrefersTheFactoryThenFallsBackToReflection() {
        ListenableWorker own = new EchoWorker();
        WorkerFactory factory = new WorkerFactory() {
            @Override
            public ListenableWorker findWorker(String className) {
                // Any name other than "own" gets null, which makes createWorker build the worker
                // by reflection instead.
                return className.equals("own") ? own : null;
            }
        };
        assertSame(own, factory.createWorker("own"));
        assertTrue(factory.createWorker(EchoWorker.class.getName()) instanceof EchoWorker);
        assertTrue(NullWorkerFactory.INSTANCE.createWorker(EchoWorker.class.getName()) instanceof EchoWorker);
        // An unknown class and a class that is not a ListenableWorker (String) both end in null
        // rather than an exception.
        assertNull(NullWorkerFactory.INSTANCE.createWorker("no.such.Worker"));
        assertNull(NullWorkerFactory.INSTANCE.createWorker(String.class.getName()));
    }

    @Test
    public void operationStatesPrintAsWrittenAndTheClockTellsTheTime() {
        assertEquals("SUCCESS", Operation.SUCCESS.toString());
        assertEquals("IN_PROGRESS", Operation.IN_PROGRESS.toString());
        // The failure state prints as the word FAILURE followed by the cause's message in
        // parentheses.
        assertEquals("FAILURE (boom)", new Operation.State.Failure(new IllegalStateException("boom")).toString());
        long now = System.currentTimeMillis();
        assertTrue(Math.abs(new SystemClock().currentTimeMillis() - now) < 1000);
    }

    @Test
    public void mapIsLazyAndFlattens() {
        AtomicInteger calls = new AtomicInteger();
        // Each call of the mapping function is counted, so the test can see when mapping happens.
        TransformingSequence mapped = new TransformingSequence(SequencesKt.sequenceOf(1, 2), n -> {
            calls.incrementAndGet();
            return (Integer) n * 10;
        });
        // Building the sequence maps nothing. Pulling one element then maps exactly one.
        assertEquals(0, calls.get());
        assertEquals(10, mapped.iterator().next());
        assertEquals(1, calls.get());
        // toList starts a fresh iterator, so the sequence can be walked again: 1 and 2 give 10 and
        // 20.
        assertEquals(List.of(10, 20), SequencesKt.toList(mapped));

        // Each element n becomes the iterator over n and n+1, joined in order: 10 gives 10, 11 and
        // 20 gives 20, 21.
        Sequence flat = mapped.flatten(n -> CollectionsKt.listOf((Integer) n, (Integer) n + 1).iterator());
        assertEquals(List.of(10, 11, 20, 21), SequencesKt.toList(flat));
    }
}
