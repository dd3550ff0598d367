/*
 * Linearly maps a value from one range onto another.
 */
package com.jallevia.app.x.util;

public class TransformUtil {

    public static float calculateDestinationTransform(final float srcCurrent,
                                                      final float srcStart,
                                                      final float srcEnd,
                                                      final float dstStart,
                                                      final float dstEnd) {
        // A zero-width source range would divide by zero, so either degenerate range yields
        // dstStart.
        if (srcStart == srcEnd || dstStart == dstEnd)
            return dstStart;

        // The result is not clamped: mapping 5 from 0..10 onto 100..200 gives 150, and 20 gives
        // 300.
        return dstStart + ((srcCurrent - srcStart) * (dstEnd - dstStart) / (srcEnd - srcStart));
    }
}
