package com.draroza.command;

/**
 * The shapes a named body can hold.
 *
 * <p>Slots are local offsets around the origin; {@link #place} turns them
 * onto the world at a centre and a facing.</p>
 */
public final class Formations {

    private Formations() {}

    /** Default lateral pitch between men, in blocks. */
    public static final double SPACING = 1.75;
    /** Shieldwall pitch: shoulder to shoulder. */
    public static final double TIGHT = 0.9;

    /**
     * Ids are what a plan saves for a company's formation, so an id must stay stable once saved.
     */
    public enum Kind {
        LOOSE("loose", "Loose", "Spread out: no line for arrows to find", 0),
        LINE("line", "Line", "A long front, a rank or two deep", 1),
        COLUMN("column", "Column", "Two abreast, for the road", 8),
        WEDGE("wedge", "Wedge", "Point first, for breaking a line", 3),
        BLOCK("block", "Block", "A deep square, hard to break", 2),
        RING("ring", "Ring", "Facing out on every side", 4),
        SHIELDWALL("shieldwall", "Shield wall", "A tight line that holds its ranks with shields up", 1);

        public final String id, label, blurb;
        /** Per-shape recruit count. */
        public final int recruits;

        Kind(String id, String label, String blurb, int recruits) {
            this.id = id;
            this.label = label;
            this.blurb = blurb;
            this.recruits = recruits;
        }

        /**
         * An unknown or null id falls back to LINE, so a stale saved id still loads as a shape.
         */
        public static Kind of(String id) {
            for (Kind k : values()) if (k.id.equals(id)) return k;
            return LINE;
        }

        /**
         * Any negative dir steps back one and anything else, zero included, steps forward one;
         * floorMod wraps, so stepping back from LOOSE gives SHIELDWALL.
         */
        public Kind next(int dir) {
            Kind[] all = values();
            return all[Math.floorMod(ordinal() + (dir < 0 ? -1 : 1), all.length)];
        }
    }

    /** The lateral pitch a shape sets — what a body's footprint is measured on. */
    public static double spacing(Kind k) {
        return k == Kind.SHIELDWALL ? TIGHT : SPACING;
    }

    /** Front-to-back depth of {@code n} men in shape {@code k}, in blocks. */
    public static double depth(Kind k, int n) {
        // Bounds start at zero because the slots are centred on the origin; no men gives a depth
        // of 0.
        double lo = 0, hi = 0;
        for (double[] p : slots(k, n)) {
            lo = Math.min(lo, p[1]);
            hi = Math.max(hi, p[1]);
        }
        return hi - lo;
    }

    /** Local offsets for {@code n} men: +x right, +z forward, centred on the origin. */
    public static double[][] slots(Kind k, int n) {
        return slots(k, n, spacing(k));
    }

    /** {@link #slots(Kind, int)} at an explicit lateral pitch. */
    public static double[][] slots(Kind k, int n, double s) {
        // The early return for n <= 0 keeps the later mean from dividing by zero; callers get an
        // empty array.
        double[][] p = new double[Math.max(0, n)][2];
        if (n <= 0) return p;
        switch (k) {
            // One rank up to 12 men, two up to 30, three beyond: 25 men make ranks of 13 and 12.
            case LINE, SHIELDWALL -> ranks(p, n, n <= 12 ? 1 : n <= 30 ? 2 : 3, s);
            case BLOCK -> {
                // Roughly square: 10 men give ceil(sqrt 10) = 4, then ceil(10 / 4) = 3 ranks of 4,
                // 4 and 2.
                ranks(p, n, (int) Math.ceil(n / (double) Math.ceil(Math.sqrt(n))), s);
            }
            case COLUMN -> {
                // Three abreast past 20 men, two otherwise.
                int abreast = n > 20 ? 3 : 2;
                for (int i = 0; i < n; i++) {
                    int c = i % abreast, r = i / abreast;
                    int here = Math.min(abreast, n - r * abreast);
                    p[i][0] = (c - (here - 1) / 2.0) * s;  // a last short rank stays centred
                    p[i][1] = -r * s;
                }
            }
            case WEDGE -> {
                // Row r holds r+1 men, centred on the point.
                int r = 0, c = 0;
                for (int i = 0; i < n; i++) {
                    if (c > r) { r++; c = 0; }
                    p[i][0] = (c - r / 2.0) * s;
                    p[i][1] = -r * s;
                    c++;
                }
            }
            case RING -> {
                // A circumference of n pitches keeps neighbours about one pitch apart, but the
                // radius never drops under 3: 8 men at 1.75 give 14 / 2π ≈ 2.2, raised to 3.
                double circ = n * s, rad = Math.max(3, circ / (2 * Math.PI));
                for (int i = 0; i < n; i++) {
                    double a = 2 * Math.PI * i / n;
                    p[i][0] = rad * Math.sin(a);
                    p[i][1] = rad * Math.cos(a);
                }
            }
            case LOOSE -> {
                // Golden-angle spiral, so every man finds a hole instead of a queue.
                for (int i = 0; i < n; i++) {
                    double rad = s * 1.4 * Math.sqrt(i + 0.5), a = i * 2.399963229728653;
                    p[i][0] = rad * Math.sin(a);
                    p[i][1] = rad * Math.cos(a);
                }
            }
        }
        // Centre the figure on the origin.
        double mx = 0, mz = 0;
        // Ranked shapes are built with the front rank at z = 0 and the rest behind; subtracting
        // the mean pulls the front ahead of the origin, so a placed body straddles its centre.
        for (double[] q : p) { mx += q[0]; mz += q[1]; }
        mx /= n; mz /= n;
        for (double[] q : p) { q[0] -= mx; q[1] -= mz; }
        return p;
    }

    private static void ranks(double[][] p, int n, int ranks, double s) {
        // Math.max guards against a rank count of zero; the last rank takes the remainder and is
        // centred on its own.
        int per = (int) Math.ceil(n / (double) Math.max(1, ranks));
        for (int i = 0; i < n; i++) {
            int r = i / per, c = i % per;
            int here = Math.min(per, n - r * per);
            p[i][0] = (c - (here - 1) / 2.0) * s;
            p[i][1] = -r * s;
        }
    }

    /**
     * Project local slots onto the world: {@code right} = facing turned 90° right.
     * Returns world-space {@code {x, z}} per slot, in the same order.
     */
    public static double[][] place(double[][] local, double cx, double cz, double fx, double fz) {
        double len = Math.sqrt(fx * fx + fz * fz);
        // A zero-length facing cannot be normalised, so it defaults to +z.
        if (len < 1e-6) { fx = 0; fz = 1; } else { fx /= len; fz /= len; }
        // facing = (fx, fz); right = 90° clockwise seen from above = (-fz, fx).
        double rx = -fz, rz = fx;
        double[][] w = new double[local.length][2];
        for (int i = 0; i < local.length; i++) {
            w[i][0] = cx + rx * local[i][0] + fx * local[i][1];
            w[i][1] = cz + rz * local[i][0] + fz * local[i][1];
        }
        return w;
    }

    /** Width of {@code n} men in shape {@code k} — to choose a frontage. */
    public static double width(Kind k, int n) {
        double[][] p = slots(k, n);
        double lo = 0, hi = 0;
        for (double[] q : p) { lo = Math.min(lo, q[0]); hi = Math.max(hi, q[0]); }
        // One pitch is added so the end men count a full width: a single man measures one pitch,
        // not zero.
        return (hi - lo) + spacing(k);
    }
}
