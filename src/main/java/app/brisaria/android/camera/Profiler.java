/*
 * Accumulates, per capture stage, the milliseconds from each capture's creation to that stage and
 * averages them over the number of started captures.
 */
package app.brisaria.android.camera;

import app.brisaria.android.capture.Capture;
import app.brisaria.android.capture.CaptureState;

/**
 * Sums up the time each capture takes to reach the capture stages and gives the average per stage.
 */
public class Profiler {
    private String TAG = getClass().getCanonicalName();
    private int[] totalStageTime = new int[CaptureState.values().length];
    private long captureCount;
    private int threshold = 4;
    private float delayIncrement = 0.25f;
    private int processingCount = 0;
    private float sequenceDelay;

    public Profiler(float sequenceDelay) {
        this.sequenceDelay = sequenceDelay;
    }

    /**
     * CAPTURE_STARTED counts the capture and falls through to record its own time; any stage not
     * listed is ignored. The compound assignment narrows the long difference to int.
     */
    public void profile(CaptureState stage, Capture capture) {
        switch (stage) {
            case CAPTURE_STARTED:
                captureCount++;
            case SAVED:
            case CAPTURE_COMPLETED:
            case IMAGE_AVAILABLE:
                totalStageTime[stage.index] += System.currentTimeMillis() - capture.getCreatedAt();
                break;
        }
    }

    /**
     * Returns 0 before any capture has started; otherwise integer division truncates, e.g. 1000 ms
     * over 3 captures gives 333.
     */
    public int getAverageStageTime(CaptureState stage) {
        if (captureCount == 0) return 0;

        int result = (int) (totalStageTime[stage.index]/captureCount);
        return result;
    }
}
