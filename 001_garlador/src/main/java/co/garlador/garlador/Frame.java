/*
 * Holds one frame's width, height and a pixel byte array that the constructor sizes at four bytes
 * per pixel.
 */
package co.garlador.garlador;

final class Frame {
    private final int width;
    private final int height;
    private byte[] pixels;

    public Frame(int width, int height) {
        // For example, a 2x3 frame gets 24 bytes.
        this.pixels = new byte[width * height * 4];
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public byte[] getPixels() {
        return this.pixels;
    }

    /**
     * No length check is made, so a replacement array need not match width*height*4.
     */
    public void setPixels(byte[] pixels) {
        this.pixels = pixels;
    }

    @Override
    public String toString() {
        return "Frame{" +
                "width=" + width +
                ", height=" + height +
                '}';
    }
}
