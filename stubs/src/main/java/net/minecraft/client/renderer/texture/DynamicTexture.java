// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.texture.DynamicTexture (only what Draroza calls).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** A texture over an image in memory (no GPU: upload only checks there are pixels). */
public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
        m_117985_();
    }

    /** setPixels: the old image is closed. */
    public void m_117988_(NativeImage image) {
        if (pixels != null) {
            pixels.close();
        }
        pixels = image;
    }

    /** upload */
    public void m_117985_() {
        if (pixels == null) {
            throw new IllegalStateException("Cannot upload a texture without pixels");
        }
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
    }
}
