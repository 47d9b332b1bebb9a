package de.garnodor.fivem.dds.util;

/**
 * Utility class for color conversion, encoding, and decoding routines,
 * particularly for BC1 (DXT1) and BC3 (DXT5) block textures.
 *
 * <ul>
 *   <li>16-bit RGB565 ↔ 8-bit RGB ↔ ARGB32 conversions</li>
 *   <li>Palette generation for DXT1/DXT5 blocks</li>
 *   <li>Nearest-color search for compression</li>
 *   <li>Bitmask-based channel extraction and packing</li>
 * </ul>
 */
public final class ColorUtility {

    /**
     * Holds only static helpers; the private constructor keeps it from being instantiated.
     */
    private ColorUtility() {}

    /**
     * Unpacks a 16-bit RGB565 color into a separate RGB triplet.
     * <p>
     * Each component is scaled to 8-bit.
     *
     * @param rgb565 the 16-bit packed RGB color
     * @return an array containing the red, green, and blue values (0–255)
     */
    public static int[] unpack565(final int rgb565) {
        // Scaling by 255/31 (255/63 for green) maps the field maximum to 255. Truncation means a
        // 5-bit 16 becomes 131.
        int r = ((rgb565 >> 11) & 0x1F) * 255 / 31;
        int g = ((rgb565 >> 5) & 0x3F) * 255 / 63;
        int b = (rgb565 & 0x1F) * 255 / 31;
        return new int[]{r, g, b};
    }

    /**
     * Packs an 8-bit-per-channel RGB color into a 16-bit RGB565 value.
     *
     * @param r the red channel value (0–255)
     * @param g the green channel value (0–255)
     * @param b the blue channel value (0–255)
     * @return the packed RGB565 value
     */
    public static int pack565(final int r, final int g, final int b) {
        // Low bits are discarded, so 131 packs back to 16 and 255, 255, 255 gives 0xFFFF. Inputs
        // above 255 would spill into the neighbouring field.
        return ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
    }

    /**
     * Packs an ARGB color into a 32-bit integer.
     *
     * @param a the alpha channel value (0–255)
     * @param r the red channel value (0–255)
     * @param g the green channel value (0–255)
     * @param b the blue channel value (0–255)
     * @return the packed ARGB integer
     */
    public static int packArgb(final int a, final int r, final int g, final int b) {
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Generates the four-color DXT1 palette from two RGB565 values.
     * <p>
     * In BC1, the palette consists of:
     * <ul>
     *   <li>color0 and color1 from endpoints</li>
     *   <li>color2 and color3 interpolated or transparent depending on color0/color1 order</li>
     * </ul>
     *
     * @param color0 BC1 RGB565 color0
     * @param color1 BC1 RGB565 color1
     * @return a 4-element array of ARGB values
     */
    public static int[] buildDxt1Palette(int color0, int color1) {
        int[] palette = new int[4];
        int[] rgb0 = unpack565(color0);
        int[] rgb1 = unpack565(color1);
        palette[0] = packArgb(0xFF, rgb0[0], rgb0[1], rgb0[2]);
        palette[1] = packArgb(0xFF, rgb1[0], rgb1[1], rgb1[2]);
        // Endpoint order selects the mode. If color0 is greater, there are four opaque colours at
        // thirds. If it is equal or smaller, there is a midpoint plus transparent black at index
        // 3. Channel endpoints 255 and 0 give 170 and 85, or 127 for the midpoint.
        if (color0 > color1) {
            palette[2] = packArgb(0xFF, (2 * rgb0[0] + rgb1[0]) / 3, (2 * rgb0[1] + rgb1[1]) / 3, (2 * rgb0[2] + rgb1[2]) / 3);
            palette[3] = packArgb(0xFF, (rgb0[0] + 2 * rgb1[0]) / 3, (rgb0[1] + 2 * rgb1[1]) / 3, (rgb0[2] + 2 * rgb1[2]) / 3);
        }
        else {
            palette[2] = packArgb(0xFF, (rgb0[0] + rgb1[0]) / 2, (rgb0[1] + rgb1[1]) / 2, (rgb0[2] + rgb1[2]) / 2);
            palette[3] = packArgb(0x00, 0, 0, 0);
        }
        return palette;
    }

    /**
     * Constructs the 8-entry alpha interpolation table for BC3 (DXT5).
     * <p>
     * Based on alpha_0 and alpha_1, generates alpha interpolation values,
     * including the special values 0 and 255 if {@code alpha0 <= alpha1}.
     *
     * @param alpha0 first alpha value
     * @param alpha1 second alpha value
     * @return an 8-element alpha table
     */
    public static int[] buildAlphaTable(int alpha0, int alpha1) {
        int[] alphas = new int[8];
        alphas[0] = alpha0;
        alphas[1] = alpha1;
        // If alpha0 is greater, entries 2 to 7 are six steps at sevenths; endpoints 255 and 0 give
        // 218 as entry 2.
        if (alpha0 > alpha1) {
            for (int i = 1; i < 7; i++) {
                alphas[i + 1] = ((7 - i) * alpha0 + i * alpha1) / 7;
            }
        }
        else {
            // Otherwise entries 2 to 5 are four steps at fifths, and entries 6 and 7 are fixed at
            // 0 and 255. Equal endpoints fill entries 2 to 5 with that same value.
            for (int i = 1; i < 5; i++) {
                alphas[i + 1] = ((5 - i) * alpha0 + i * alpha1) / 5;
            }
            alphas[6] = 0;
            alphas[7] = 255;
        }
        return alphas;
    }

    /**
     * Finds the closest matching color from a 4-color DXT1 palette.
     *
     * @param r red channel of the input color
     * @param g green channel of the input color
     * @param b blue channel of the input color
     * @param palette a 4-element ARGB color palette
     * @return the index (0–3) of the closest palette entry
     */
    public static int findNearestColor(int r, int g, int b, int[] palette) {
        int bestIndex = 0;
        int minDist = Integer.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            int pr = (palette[i] >> 16) & 0xFF;
            int pg = (palette[i] >> 8) & 0xFF;
            int pb = palette[i] & 0xFF;
            int dr = r - pr;
            int dg = g - pg;
            int db = b - pb;
            // Squared RGB distance is at most 3 × 255² = 195075, so it fits an int. Alpha is not
            // compared, so the transparent entry matches like black.
            int dist = dr * dr + dg * dg + db * db;
            // Strict less-than keeps the lower index on ties; an exact match ends the search
            // early.
            if (dist < minDist) {
                minDist = dist;
                bestIndex = i;
                if (dist == 0) {
                    return bestIndex;
                }
            }
        }
        return bestIndex;
    }

    /**
     * Finds the closest matching alpha value from a BC3 alpha table.
     *
     * @param alpha the input alpha value
     * @param alphaTable a 8-element alpha value table
     * @return the index (0–7) of the closest match
     */
    public static int findNearestAlpha(int alpha, int[] alphaTable) {
        int bestIndex = 0;
        int minDist = Integer.MAX_VALUE;
        // Works for a table of any length; ties resolve to the lowest index.
        for (int i = 0; i < alphaTable.length; i++) {
            int dist = Math.abs(alpha - alphaTable[i]);
            if (dist < minDist) {
                minDist = dist;
                bestIndex = i;
                if (dist == 0) {
                    return bestIndex;
                }
            }
        }
        return bestIndex;
    }

    /**
     * Extracts an 8-bit value from a 32-bit raw RGB value using a bitmask.
     * <p>
     * This method aligns the masked region to the least significant byte:
     * it isolates the bits using the mask, shifts them down, and scales
     * the result to fill a full 8-bit range if needed.
     *
     * @param rawData the packed RGB value
     * @param mask the channel bitmask (e.g.0x000000FF for red)
     * @return an 8-bit scaled value from the masked channel bits
     */
    public static int sampleByMask(long rawData, int mask) {
        if (mask == 0) {
            return 0;
        }
        // Widened to an unsigned long so a mask with the top bit set, such as 0xFF000000, is not
        // treated as negative.
        long m = mask & 0xFFFFFFFFL;
        long value = rawData & m;
        int shift = Integer.numberOfTrailingZeros((int) m);
        value >>= shift;
        // Bit width of the mask once shifted down; this assumes the set bits are contiguous.
        int maskSize = 32 - Integer.numberOfLeadingZeros((int) (m >> shift));
        if (maskSize >= 8) {
            // Wider channels keep their top 8 bits, so a 10-bit field is shifted right by 2.
            return (int) (value >> (maskSize - 8));
        }
        else {
            // Narrower channels are stretched to 0–255: in a 5-bit field, 31 gives 255 and 16
            // gives 131.
            return (int) (value * 255L / ((1L << maskSize) - 1));
        }
    }

    /**
     * Converts an 8-bit channel value into a masked 32-bit value for raw RGB packing.
     * <p>
     * This method takes an 8-bit intensity value and projects it into the specified
     * bitmask region, scaling it to match the mask's bit-width (up to 32).
     * It reverses the process of {@link #sampleByMask(long, int)}.
     *
     * @param value8 the 8-bit channel value
     * @param mask the target channel bitmask (e.g.0x000000FF for red)
     * @return the 32-bit value with the masked channel placed correctly
     */
    public static long packByMask(int value8, int mask) {
        if (mask == 0) {
            return 0L;
        }
        long m = mask & 0xFFFFFFFFL;
        int shift = Integer.numberOfTrailingZeros((int) m);
        int maskSize = 32 - Integer.numberOfLeadingZeros((int) (m >> shift));
        // Inverse of sampleByMask. Wider fields get the value shifted up, so 255 becomes 1020 in
        // 10 bits. Narrower fields get it scaled down and rounded, so a value that sampleByMask
        // truncated packs back to its field: 255 becomes 31 and 131 becomes 16 in 5 bits.
        long scaled = (maskSize >= 8) ? ((long) value8 << (maskSize - 8)) : ((value8 * ((1L << maskSize) - 1) + 127) / 255L);
        // The final mask keeps the result inside the channel's bits.
        return (scaled << shift) & m;
    }

}
