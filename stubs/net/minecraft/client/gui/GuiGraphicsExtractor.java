// Stand-in for the Minecraft host (see README): written from how launcherguard calls it.
package net.minecraft.client.gui;

import java.util.Locale;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/** Renders nothing: prints each draw call of a frame, positions after the pose transform. */
public class GuiGraphicsExtractor {
    private final int width;
    private final int height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        print("fill " + corners(x1, y1, x2, y2) + " " + color(argb));
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int top, int bottom) {
        print("gradient " + corners(x1, y1, x2, y2) + " " + color(top) + " " + color(bottom));
    }

    public void outline(int x, int y, int w, int h, int argb) {
        Vector2f a = at(x, y);
        Vector2f b = at(x + w, y + h);
        print("outline " + num(a.x) + " " + num(a.y) + " " + num(b.x - a.x) + " " + num(b.y - a.y) + " " + color(argb));
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h,
            int texW, int texH) {
        Vector2f a = at(x, y);
        Vector2f b = at(x + w, y + h);
        boolean known = getClass().getClassLoader().getResource("assets/" + texture.namespace() + "/" + texture.path()) != null
                || Minecraft.getInstance().getTextureManager().has(texture);
        print("blit " + num(a.x) + " " + num(a.y) + " " + num(b.x - a.x) + " " + num(b.y - a.y) + " " + texture
                + (known ? "" : " MISSING"));
    }

    public void item(ItemStack stack, int x, int y) {
        Vector2f a = at(x, y);
        print("item " + num(a.x) + " " + num(a.y) + " " + stack.getItem().id());
    }

    /**
     * The shadow flag is ignored here; the game draws a darker offset copy under the text when it
     * is true.
     */
    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        drawText(text.getString(), x, y, argb);
    }

    public void centeredText(Font font, Component text, int x, int y, int argb) {
        drawText(text.getString(), x - font.width(text) / 2, y, argb);
    }

    public void centeredText(Font font, String text, int x, int y, int argb) {
        drawText(text, x - font.width(text) / 2, y, argb);
    }

    /**
     * Does nothing in this stub, so nothing is clipped and draws outside the rectangle are still
     * printed. The game limits later drawing to this rectangle until disableScissor.
     */
    public void enableScissor(int x1, int y1, int x2, int y2) {
    }

    public void disableScissor() {
    }

    private void drawText(String text, int x, int y, int argb) {
        Vector2f a = at(x, y);
        print("text " + num(a.x) + " " + num(a.y) + " " + color(argb) + " \"" + text + "\"");
    }

    private String corners(int x1, int y1, int x2, int y2) {
        Vector2f a = at(x1, y1);
        Vector2f b = at(x2, y2);
        return num(a.x) + " " + num(a.y) + " " + num(b.x) + " " + num(b.y);
    }

    private Vector2f at(float x, float y) {
        return pose.transformPosition(new Vector2f(x, y));
    }

    private static String num(float v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.2f", v);
    }

    private static String color(int argb) {
        return String.format("#%08X", argb);
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
