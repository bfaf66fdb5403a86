package at.dratatia.android.Util;

public class CustomExceptionParser  {

    public CustomExceptionParser() {}

    /**
     * The thread argument is ignored. The text comes from the throwable alone.
     */
    public String getDescription(String thread, Throwable t) {
        return getCombinedStackTrace(t);
    }

    /**
     * Combines the stack trace from the throwable into a CSV
     *
     * @param aThrowable The Throwable (containing a stack trace) to parse the stack trace of
     * @return A CSV of the stack trace and message of this throwable
     */
    public String getCombinedStackTrace(Throwable aThrowable) {

        // The output is the throwable's toString, then each frame, each followed by a comma, e.g.
        // "E,a(F.java:1),b(F.java:2),". Causes are not included, and a null throwable throws.
        StringBuilder result = new StringBuilder();
        result.append(aThrowable.toString()).append(',');
        final StackTraceElement[] stackTraceElements = aThrowable.getStackTrace();
        for (final StackTraceElement stackTraceElement : stackTraceElements) {
            final String oneElement = stackTraceElement.toString();
            result.append(oneElement);
            result.append(",");
        }
        return result.toString();
    }

}
