package de.garnodor.fivem.dds.util;

/**
 * Utility class providing fast image scaling operations
 * for ARGB-based pixel arrays.
 * <p>
 * Includes both quick-half scaling and interpolated resizing.
 */
public final class FastScaler {

    /**
     * Holds only static helpers; the private constructor keeps it from being instantiated.
     */
    private FastScaler() {}

    /**
     * Downscales the given ARGB image by half using simple 2×2 box filtering.
     * <p>
     * Each output pixel is the average of a 2×2 block from the input.
     * If the image is too small to scale (half width or half height is 0), returns the original array.
     *
     * @param source the source ARGB pixel array, or {@code null}
     * @param width the width of the source image
     * @param height the height of the source image
     * @return a new array representing the half-sized image,
     *         or the original array if scaling is not possible
     */
    public static int[] scaleHalf(int[] source, int width, int height) {
        // Null or empty input is handed back as the same reference.
        if (source == null || source.length == 0) {
            return source;
        }
        // Integer division drops an odd last row or column: a 5×3 image becomes 2×1, built from
        // the top-left 4×2 pixels.
        int newWidth = width / 2;
        int newHeight = height / 2;
        // An image only one pixel wide or tall cannot be halved, so the same array comes back
        // rather than a new one.
        if (newWidth == 0 || newHeight == 0) {
            return source;
        }
        int[] destination = new int[newWidth * newHeight];
        for (int y = 0; y < newHeight; y++) {
            int row1 = (y * 2) * width;
            int row2 = (y * 2 + 1) * width;
            for (int x = 0; x < newWidth; x++) {
                int p00 = source[row1 + x * 2];
                int p01 = source[row1 + x * 2 + 1];
                int p10 = source[row2 + x * 2];
                int p11 = source[row2 + x * 2 + 1];
                // Adding 2 before shifting by 2 rounds the four-sample average to nearest, with
                // halves going up: 1+1+2+2 = 6 gives 2.
                int a = (((p00 >> 24) & 0xFF) + ((p01 >> 24) & 0xFF) + ((p10 >> 24) & 0xFF) + ((p11 >> 24) & 0xFF) + 2) >> 2;
                int r = (((p00 >> 16) & 0xFF) + ((p01 >> 16) & 0xFF) + ((p10 >> 16) & 0xFF) + ((p11 >> 16) & 0xFF) + 2) >> 2;
                int g = (((p00 >> 8) & 0xFF) + ((p01 >> 8) & 0xFF) + ((p10 >> 8) & 0xFF) + ((p11 >> 8) & 0xFF) + 2) >> 2;
                int b = ((p00 & 0xFF) + (p01 & 0xFF) + (p10 & 0xFF) + (p11 & 0xFF) + 2) >> 2;
                destination[y * newWidth + x] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        return destination;
    }

    /**
     * Scales the given ARGB image using bilinear interpolation.
     * <p>
     * This produces smoother results compared to nearest-neighbor
     * and is suitable for general-purpose scaling of texture data.
     *
     * @param source the source ARGB pixel array, or {@code null}
     * @param width the source image width
     * @param height the source image height
     * @param newWidth the desired output width
     * @param newHeight the desired output height
     * @return a new array representing the resized image,
     *         or the original array if it is {@code null} or empty
     */
    public static int[] scaleBilinear(int[] source, int width, int height, int newWidth, int newHeight) {
        if (source == null || source.length == 0) {
            return source;
        }
        int[] destination = new int[newWidth * newHeight];
        // The ratios map output pixel centres onto source pixel centres, not corners.
        float xRatio = (float) width / newWidth;
        float yRatio = (float) height / newHeight;
        for (int y = 0; y < newHeight; y++) {
            // When halving a height of 4, y 0 maps to py 0.5, an even blend of rows 0 and 1.
            float py = (y + 0.5f) * yRatio - 0.5f;
            int yLow = (int) Math.floor(py);
            int yHigh = yLow + 1;
            float yWeight = py - yLow;
            // Above the first row the sample comes from row 0 alone; past the last row, yHigh is
            // clamped so both rows are the same.
            if (yLow < 0) {
                yLow = 0;
                yWeight = 0f;
            }
            if (yHigh >= height) {
                yHigh = height - 1;
            }
            for (int x = 0; x < newWidth; x++) {
                float px = (x + 0.5f) * xRatio - 0.5f;
                int xLow = (int) Math.floor(px);
                int xHigh = xLow + 1;
                float xWeight = px - xLow;
                // Same edge handling as for rows: left of column 0 uses column 0 alone, and xHigh
                // never passes the last column.
                if (xLow < 0) {
                    xLow = 0;
                    xWeight = 0f;
                }
                if (xHigh >= width) {
                    xHigh = width - 1;
                }
                int p00 = source[yLow * width + xLow];
                int p01 = source[yLow * width + xHigh];
                int p10 = source[yHigh * width + xLow];
                int p11 = source[yHigh * width + xHigh];
                destination[y * newWidth + x] = interpolate(p00, p01, p10, p11, xWeight, yWeight);
            }
        }
        return destination;
    }

    /**
     * Performs bilinear interpolation between four pixel values.
     * <p>
     * The interpolation uses the specified weights to compute a final ARGB color by combining the channel values of the four source pixels.
     *
     * @param p00 top-left pixel
     * @param p01 top-right pixel
     * @param p10 bottom-left pixel
     * @param p11 bottom-right pixel
     * @param xWeight horizontal weight (0.0 to 1.0)
     * @param yWeight vertical weight (0.0 to 1.0)
     * @return the interpolated ARGB value
     */
    private static int interpolate(int p00, int p01, int p10, int p11, float xWeight, float yWeight) {
        float invX = 1f - xWeight;
        float invY = 1f - yWeight;
        // The four weights sum to 1, so each channel stays within 0–255 before rounding.
        float w1 = invX * invY;
        float w2 = xWeight * invY;
        float w3 = invX * yWeight;
        float w4 = xWeight * yWeight;
        int a = Math.round(((p00 >> 24) & 0xFF) * w1 + ((p01 >> 24) & 0xFF) * w2 + ((p10 >> 24) & 0xFF) * w3 + ((p11 >> 24) & 0xFF) * w4);
        int r = Math.round(((p00 >> 16) & 0xFF) * w1 + ((p01 >> 16) & 0xFF) * w2 + ((p10 >> 16) & 0xFF) * w3 + ((p11 >> 16) & 0xFF) * w4);
        int g = Math.round(((p00 >> 8) & 0xFF) * w1 + ((p01 >> 8) & 0xFF) * w2 + ((p10 >> 8) & 0xFF) * w3 + ((p11 >> 8) & 0xFF) * w4);
        int b = Math.round((p00 & 0xFF) * w1 + (p01 & 0xFF) * w2 + (p10 & 0xFF) * w3 + (p11 & 0xFF) * w4);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

}
