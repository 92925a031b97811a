package org.quasafen.io.kpixreader.geom;

import java.util.ArrayList;
import java.util.List;

/**
 * The pixel layout of one sensor: channel c sits in row c / 32 and column c % 32 of a hexagonal
 * grid with a pitch of 1300 um. Odd rows are shifted right by half a pitch, rows are 1126 um
 * apart, and the grid is centred on (0, 0), so rows 0-15 are the lower half.
 */
public class Geometry {

    public enum tileType { CENTER, TOP_EDGE, BOTTOM_EDGE, LEFT_EDGE, RIGHT_EDGE, UL_EDGE, UR_EDGE, LL_EDGE, LR_EDGE }

    private static final int SIZE = 32;
    private static final double PITCH = 1300;
    private static final double ROW_PITCH = 1126;

    private final int[][] neighbors = new int[SIZE * SIZE][];

    public Geometry() {
        for (int c = 0; c < neighbors.length; c++) {
            int row = c / SIZE, col = c % SIZE;
            // the neighbours in the rows above and below are shifted with the odd rows
            int shift = row % 2 == 0 ? -1 : 0;
            List<Integer> list = new ArrayList<Integer>();
            int[][] cells = { { row, col - 1 }, { row, col + 1 }, { row - 1, col + shift }, { row - 1, col + shift + 1 },
                    { row + 1, col + shift }, { row + 1, col + shift + 1 } };
            for (int[] cell : cells) {
                if (cell[0] >= 0 && cell[0] < SIZE && cell[1] >= 0 && cell[1] < SIZE) {
                    list.add(cell[0] * SIZE + cell[1]);
                }
            }
            neighbors[c] = list.stream().mapToInt(Integer::intValue).toArray();
        }
    }

    private static double x(int c) {
        return (c % SIZE) * PITCH + (c / SIZE % 2) * PITCH / 2 - ((SIZE - 1) * PITCH + PITCH / 2) / 2;
    }

    private static double y(int c) {
        return (c / SIZE - (SIZE - 1) / 2.0) * ROW_PITCH;
    }

    /**
     * {x, y} in um, rounded.
     */
    public int[] getRealCenter(int channel) {
        return new int[] { (int) Math.round(x(channel)), (int) Math.round(y(channel)) };
    }

    public int[][] getRealCenters() {
        int[][] out = new int[SIZE * SIZE][];
        for (int c = 0; c < out.length; c++) {
            out[c] = getRealCenter(c);
        }
        return out;
    }

    /**
     * {x, y} in mm.
     */
    public double[] getChannelCenter(int channel) {
        return new double[] { x(channel) / 1000, y(channel) / 1000 };
    }

    public double[][] getPixelCenters() {
        double[][] out = new double[SIZE * SIZE][];
        for (int c = 0; c < out.length; c++) {
            out[c] = getChannelCenter(c);
        }
        return out;
    }

    /**
     * The channels of the up to six adjacent pixels.
     */
    public int[] getNeighbors(int channel) {
        return neighbors[channel];
    }

    public int[][] getNeighbors() {
        return neighbors;
    }

    public tileType getType(int channel) {
        int row = channel / SIZE, col = channel % SIZE;
        boolean top = row == SIZE - 1, bottom = row == 0, left = col == 0, right = col == SIZE - 1;
        if (top) {
            return left ? tileType.UL_EDGE : right ? tileType.UR_EDGE : tileType.TOP_EDGE;
        }
        if (bottom) {
            return left ? tileType.LL_EDGE : right ? tileType.LR_EDGE : tileType.BOTTOM_EDGE;
        }
        return left ? tileType.LEFT_EDGE : right ? tileType.RIGHT_EDGE : tileType.CENTER;
    }
}
