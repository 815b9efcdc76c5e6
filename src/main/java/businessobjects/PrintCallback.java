/*
 * Abstract callback reporting print progress as a percentage, then completion.
 */
package businessobjects;

public abstract class PrintCallback {
    public abstract void onProgress(Integer percent);
    public abstract void onComplete(boolean isPrinted, Integer printId);
}
