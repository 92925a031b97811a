/*
 * Fits three points on y = 2x + 1, given as (x, y, 1) rows, and expects returnLine to give slope 2
 * and then intercept 1.
 */
package org.quasafen.kpix.oregon;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class WeightedLineTest {

    @Test
    void fitsTheLineThroughItsPoints() {
        WeightedLine line = new WeightedLine();
        line.inputData(new double[][] { { 0, 1, 1 }, { 1, 3, 1 }, { 2, 5, 1 } });
        line.processData();
        assertArrayEquals(new double[] { 2, 1 }, line.returnLine(), 1e-12);
    }
}
