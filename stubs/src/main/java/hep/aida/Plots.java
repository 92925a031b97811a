// Stand-in for the AIDA cloud and histogram implementations: in-memory, only what this project calls.
package hep.aida;

import java.util.Arrays;
import java.util.Objects;

final class Plots {

    private Plots() { }

    abstract static class Base implements IBaseHistogram {
        private volatile String title;

        Base(String title) {
            this.title = title;
        }

        public String title() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    static class Cloud1D extends Base implements ICloud1D {
        private double[] v = new double[16];
        private int n;

        Cloud1D(String title) {
            super(title);
        }

        public synchronized void fill(double x) {
            if (n == v.length) {
                v = Arrays.copyOf(v, 2 * n);
            }
            v[n++] = x;
        }

        public synchronized int entries() {
            return n;
        }

        public synchronized double mean() {
            double sum = 0;
            for (int i = 0; i < n; i++) {
                sum += v[i];
            }
            return n == 0 ? Double.NaN : sum / n;
        }

        public synchronized double value(int i) {
            return v[Objects.checkIndex(i, n)];
        }

        public synchronized void reset() {
            v = new double[16];
            n = 0;
        }
    }

    static class Cloud2D extends Base implements ICloud2D {
        private double[] v = new double[32];
        private int n;

        Cloud2D(String title) {
            super(title);
        }

        public synchronized void fill(double x, double y) {
            if (2 * n == v.length) {
                v = Arrays.copyOf(v, 4 * n);
            }
            v[2 * n] = x;
            v[2 * n + 1] = y;
            n++;
        }

        public synchronized int entries() {
            return n;
        }

        public synchronized double valueX(int i) {
            return v[2 * Objects.checkIndex(i, n)];
        }

        public synchronized double valueY(int i) {
            return v[2 * Objects.checkIndex(i, n) + 1];
        }

        public synchronized void reset() {
            v = new double[32];
            n = 0;
        }
    }

    /** Fixed binning; index 0 is underflow, 1 .. bins the bins, bins + 1 overflow. */
    static class Axis {
        final int bins;
        final double lower, upper;

        Axis(int bins, double lower, double upper) {
            if (bins < 1 || !(upper > lower)) {
                throw new IllegalArgumentException("Bad binning: " + bins + ", " + lower + ", " + upper);
            }
            this.bins = bins;
            this.lower = lower;
            this.upper = upper;
        }

        int index(double x) {
            if (x < lower) {
                return 0;
            }
            if (!(x < upper)) {
                return bins + 1;
            }
            return 1 + Math.min(bins - 1, (int) ((x - lower) / (upper - lower) * bins));
        }

        boolean inRange(int index) {
            return index > 0 && index <= bins;
        }
    }

    static class Histogram1D extends Base implements IHistogram1D {
        private final Axis axis;
        private final int[] counts;
        private final double[] heights;
        private int entries;
        private double sumW, sumWX;

        Histogram1D(String title, Axis axis) {
            super(title);
            this.axis = axis;
            counts = new int[axis.bins + 2];
            heights = new double[axis.bins + 2];
        }

        public void fill(double x) {
            fill(x, 1);
        }

        public synchronized void fill(double x, double weight) {
            int k = axis.index(x);
            counts[k]++;
            heights[k] += weight;
            // This stub counts every fill, underflow and overflow included, so entries() here
            // equals AIDA's allEntries(); AIDA's own entries() counts only in-range fills.
            entries++;
            if (axis.inRange(k)) {
                sumW += weight;
                sumWX += weight * x;
            }
        }

        public synchronized int entries() {
            return entries;
        }

        public synchronized double sumBinHeights() {
            return sumW;
        }

        /**
         * This stub accepts only indices 0 .. bins-1 and throws otherwise, unlike AIDA, where
         * binEntries and binHeight also take IAxis.UNDERFLOW_BIN and IAxis.OVERFLOW_BIN.
         */
        public synchronized int binEntries(int i) {
            return counts[Objects.checkIndex(i, axis.bins) + 1];
        }

        public synchronized double binHeight(int i) {
            return heights[Objects.checkIndex(i, axis.bins) + 1];
        }

        public synchronized double mean() {
            return sumW == 0 ? Double.NaN : sumWX / sumW;
        }

        public synchronized void reset() {
            Arrays.fill(counts, 0);
            Arrays.fill(heights, 0);
            entries = 0;
            sumW = sumWX = 0;
        }
    }

    static class Histogram2D extends Base implements IHistogram2D {
        private final Axis xAxis, yAxis;
        private final int[][] counts;
        private int entries;

        Histogram2D(String title, Axis xAxis, Axis yAxis) {
            super(title);
            this.xAxis = xAxis;
            this.yAxis = yAxis;
            counts = new int[xAxis.bins + 2][yAxis.bins + 2];
        }

        public synchronized void fill(double x, double y) {
            int i = xAxis.index(x), j = yAxis.index(y);
            counts[i][j]++;
            // As in Histogram1D, this stub counts out-of-range fills in entries(), unlike AIDA's
            // in-range count.
            entries++;
        }

        public synchronized int entries() {
            return entries;
        }

        public synchronized void reset() {
            for (int[] row : counts) {
                Arrays.fill(row, 0);
            }
            entries = 0;
        }
    }
}
