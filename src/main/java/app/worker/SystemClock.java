/*
 * Implements Clock by returning the JVM's wall-clock time in milliseconds since the epoch.
 */
package app.worker;

public class SystemClock
    implements Clock
{
    @Override
    public long currentTimeMillis()
    {
        return java.lang.System.currentTimeMillis();
    }
}
