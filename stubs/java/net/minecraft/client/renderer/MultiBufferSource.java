// Stand-in for Minecraft's MultiBufferSource: hands out a vertex buffer per render type; BufferSource records what is drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** Records each vertex (position, uv, light) under its render type, and the text Font draws into it. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, Recorder> buffers = new LinkedHashMap<>();
        private final List<String> texts = new ArrayList<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) { return buffers.computeIfAbsent(type, t -> new Recorder()); }

        /** Called by Font.drawInBatch with the position already moved by the pose. */
        public void addText(String text, int color, float x, float y, float z, int packedLight) {
            texts.add("text \"" + text + "\" color " + String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF)
                    + " at " + xyz(x, y, z) + light(packedLight));
        }

        /** Stand-in accessor: what was drawn, one line each, numbers with 3 decimals. */
        public List<String> lines() {
            List<String> lines = new ArrayList<>();
            buffers.forEach((type, recorder) -> {
                lines.add(type + ": " + recorder.vertices.size() + " vertices");
                for (Vertex v : recorder.vertices) {
                    lines.add("  " + xyz(v.x, v.y, v.z) + " uv (" + num(v.u) + ", " + num(v.v) + ")" + light(v.light));
                }
            });
            lines.addAll(texts);
            return lines;
        }

        private static String xyz(float x, float y, float z) { return "(" + num(x) + ", " + num(y) + ", " + num(z) + ")"; }

        // Rounded first so that a tiny negative value prints as 0.000, not -0.000.
        private static String num(float f) { return String.format(Locale.ROOT, "%.3f", Math.round(f * 1000.0) / 1000.0 + 0.0); }

        private static String light(int packed) { return " light block " + ((packed & 0xFFFF) >> 4) + " sky " + (packed >>> 20); }

        private static final class Vertex {
            final float x, y, z;
            float u, v;
            int light;

            Vertex(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
        }

        /** One buffer: addVertex starts a vertex and the set calls fill in the last one. */
        private static final class Recorder implements VertexConsumer {
            private final List<Vertex> vertices = new ArrayList<>();

            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                vertices.add(new Vertex(x, y, z));
                return this;
            }

            private Vertex current() {
                if (vertices.isEmpty()) {
                    throw new IllegalStateException("No vertex started");
                }
                return vertices.get(vertices.size() - 1);
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                current().u = u;
                current().v = v;
                return this;
            }

            @Override
            public VertexConsumer setLight(int packedLight) {
                current().light = packedLight;
                return this;
            }

            // Colour, overlay and normal are not recorded.
            @Override
            public VertexConsumer setColor(float red, float green, float blue, float alpha) { return this; }

            @Override
            public VertexConsumer setOverlay(int overlay) { return this; }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) { return this; }
        }
    }
}
