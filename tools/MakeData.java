/*
 * Generates every resource the game reads and writes each one into the folder that out names.
 * Binary layouts are built from DataOutputStream bodies run by bytes, images from Graphics2D
 * painters run by png, and sprite tables from Act builders that pack into the slh! form. level()
 * returns one byte array that main writes under both stage names. units() fills a string list
 * while writing a .dat file and then writes that list as the matching .s file. Every multi-byte
 * value is big-endian, as DataOutputStream writes it.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the game's data files into src/main/resources/res: the unit table, two stages (level,
 * map, units with their scripts), the .act sprites in the packed form, placeholder images made of
 * flat shapes, the bitmap font and two MIDI tunes. Run from the project folder:
 * java tools/MakeData.java
 */
public class MakeData {
    /**
     * The path is relative to the working directory, so the program must run from the project
     * folder as the doc comment says. main creates the folder before anything is written.
     */
    static File out = new File("src/main/resources/res");

    /**
     * Each step writes its own files, so a failure in one step leaves the files of earlier steps
     * already on disk.
     */
    public static void main(String[] args) throws Exception {
        out.mkdirs();
        roles();
        sprites();
        images();
        font();
        // music gives each note one quarter, so ui.mid lasts 6 quarters and battle.mid 8.
        music("ui.mid", new int[] { 60, 64, 67, 72, 67, 64 });
        music("battle.mid", new int[] { 57, 57, 60, 62, 64, 62, 60, 55 });
        // The tile sheet, tile flags and house are built once and written under both stage names.
        // The two stages share one tile set and differ only in their .map and .dat files.
        byte[] level = level();
        write("stage1.lvl", level);
        write("stage2.lvl", level);
        stage1();
        stage2();
    }

    // ---- files -------------------------------------------------------------------------------

    static void write(String name, byte[] data) throws IOException {
        // Replaces any existing file of that name. Every generator ends here.
        FileOutputStream f = new FileOutputStream(new File(out, name));
        f.write(data);
        f.close();
    }

    interface Body {
        void write(DataOutputStream d) throws IOException;
    }

    /**
     * Runs a body against a fresh in-memory stream and returns exactly the bytes it wrote. Bodies
     * can nest: packed runs bytes on the result of another bytes call.
     */
    static byte[] bytes(Body body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        body.write(d);
        d.flush();
        return b.toByteArray();
    }

    // ---- images ------------------------------------------------------------------------------

    interface Paint {
        void paint(Graphics2D g);
    }

    /**
     * An ARGB image leaves every unpainted pixel fully transparent, so each sprite sheet has a
     * clear background around its shapes.
     */
    static byte[] png(int w, int h, Paint p) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        p.paint(g);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    static void image(String name, int w, int h, Paint p) throws IOException {
        write(name, png(w, h, p));
    }

    /**
     * Corners run top, right, bottom, left of the w by h box. For example, diamond(0, 0, 32, 16)
     * gives (16,0), (32,8), (16,16) and (0,8).
     */
    static Polygon diamond(int x, int y, int w, int h) {
        return new Polygon(new int[] { x + w / 2, x + w, x + w / 2, x }, new int[] { y, y + h / 2, y + h, y + h / 2 }, 4);
    }

    /** A unit sheet: front, back, attack pose (16x24 each) and a 4x12 weapon. */
    static Paint unitSheet(final Color body, final Color head) {
        return new Paint() {
            public void paint(Graphics2D g) {
                // Three 16-pixel tiles at x 0, 16 and 32. Tile 1, the back, gets no eyes, and tile
                // 2, the attack pose, gets an arm reaching out to x + 15.
                for (int t = 0; t < 3; t++) {
                    int x = t * 16;
                    g.setColor(body);
                    g.fillRect(x + 3, 9, 10, 13);
                    g.setColor(head);
                    g.fillOval(x + 4, 1, 8, 8);
                    g.setColor(Color.BLACK);
                    if (t != 1) {
                        g.fillRect(x + 6, 4, 1, 2);
                        g.fillRect(x + 9, 4, 1, 2);
                    }
                    if (t == 2) {
                        g.setColor(body);
                        g.fillRect(x + 12, 11, 4, 3);
                    }
                    g.setColor(body.darker());
                    g.fillRect(x + 4, 22, 3, 2);
                    g.fillRect(x + 9, 22, 3, 2);
                }
                // The weapon fills exactly the rectangle of the weapon tile {48, 0, 4, 12} in
                // sprites(). LIGHT_GRAY is 0xC0C0C0, the colour SpriteAndFontTest expects on every
                // pixel of the turned weapon.
                g.setColor(Color.LIGHT_GRAY);
                g.fillRect(48, 0, 4, 12);
            }
        };
    }

    /** A portrait strip: two 28x40 cells, calm and angry. */
    static Paint portrait(final Color skin, final Color hair) {
        return new Paint() {
            public void paint(Graphics2D g) {
                // Cell 1 differs from cell 0 only in the eyes, which sit one pixel lower, and the
                // mouth, which is 3 pixels high instead of 1.
                for (int c = 0; c < 2; c++) {
                    int x = c * 28;
                    g.setColor(new Color(40, 40, 60));
                    g.fillRect(x, 0, 28, 40);
                    g.setColor(skin);
                    g.fillOval(x + 4, 6, 20, 26);
                    g.setColor(hair);
                    g.fillRect(x + 4, 4, 20, 7);
                    g.setColor(Color.BLACK);
                    g.fillRect(x + 9, 15 + c, 3, 2);
                    g.fillRect(x + 16, 15 + c, 3, 2);
                    g.fillRect(x + 10, 25, 8, c == 0 ? 1 : 3);
                    g.setColor(hair.darker());
                    g.fillRect(x + 2, 32, 24, 8);
                }
            }
        };
    }

    static void images() throws IOException {
        String[] kinds = { "swordsman", "archer", "mage", "healer", "guard" };
        Color[] bodies = { new Color(60, 90, 200), new Color(40, 150, 70), new Color(120, 60, 170), new Color(230, 230, 230),
                new Color(110, 110, 130) };
        for (int k = 0; k < kinds.length; k++) {
            image(kinds[k] + ".png", 64, 24, unitSheet(bodies[k], new Color(240, 200, 160)));
            // The second sheet of each kind uses a red body whose green part rises by 20 per kind,
            // from 40 for the swordsman to 120 for the guard.
            image(kinds[k] + ".pxl", 64, 24, unitSheet(new Color(180, 40 + 20 * k, 40), new Color(200, 160, 130)));
        }
        image("flag.png", 64, 24, new Paint() {
            public void paint(Graphics2D g) {
                for (int t = 0; t < 3; t++) {
                    g.setColor(new Color(90, 60, 30));
                    g.fillRect(t * 16 + 7, 0, 2, 24);
                    g.setColor(new Color(220, 180, 30));
                    g.fillRect(t * 16 + 9, 1, 6, 5);
                }
            }
        });
        // Each portrait is 56 wide, two 28-pixel cells. The four names match the third column of
        // the dialog rows in the stage scripts.
        image("van.png", 56, 40, portrait(new Color(240, 200, 160), new Color(90, 60, 30)));
        image("bob.png", 56, 40, portrait(new Color(230, 190, 150), new Color(200, 120, 40)));
        image("lily.png", 56, 40, portrait(new Color(250, 215, 185), new Color(230, 210, 90)));
        image("chief.png", 56, 40, portrait(new Color(200, 150, 120), new Color(60, 60, 60)));
        image("fframe.png", 44, 50, new Paint() {
            public void paint(Graphics2D g) {
                g.setColor(new Color(130, 130, 150));
                g.fillRect(0, 0, 44, 50);
                g.setColor(new Color(20, 20, 30));
                g.fillRect(3, 3, 38, 44);
            }
        });
        image("arrow.png", 8, 6, new Paint() {
            public void paint(Graphics2D g) {
                g.setColor(Color.WHITE);
                g.fillPolygon(new int[] { 0, 8, 4 }, new int[] { 0, 0, 6 }, 3);
            }
        });
        // Semi-transparent 32 by 16 diamonds, the same size as a map tile in the level sheet.
        image("move.png", 32, 16, shape(new Color(60, 120, 255, 120)));
        image("attack.png", 32, 16, shape(new Color(255, 60, 60, 120)));
        image("highlight.png", 32, 16, shape(new Color(255, 255, 255, 90)));
        // Two outlines stacked 16 pixels apart. They are the halves that focus.act's tiles
        // {0,0,32,16} and {0,16,32,16} cut out.
        image("focus_green.png", 32, 32, new Paint() {
            public void paint(Graphics2D g) {
                g.setColor(new Color(80, 255, 80));
                g.drawPolygon(diamond(0, 0, 31, 15));
                g.setColor(new Color(30, 140, 30));
                g.drawPolygon(diamond(0, 16, 31, 15));
            }
        });
        image("focusTip.png", 8, 8, new Paint() {
            public void paint(Graphics2D g) {
                g.setColor(Color.YELLOW);
                g.fillPolygon(new int[] { 0, 8, 4 }, new int[] { 0, 0, 8 }, 3);
            }
        });
        image("pointer.png", 8, 8, new Paint() {
            public void paint(Graphics2D g) {
                g.setColor(Color.WHITE);
                g.fillPolygon(new int[] { 0, 8, 0 }, new int[] { 0, 4, 8 }, 3);
            }
        });
        // Twelve 8-pixel cells for "0123456789+-", so the width is 12 × 8 = 96. Glyph i starts at
        // x = i × 8 + 1, with its baseline at 9 in a 10-high image.
        image("num.png", 96, 10, new Paint() {
            public void paint(Graphics2D g) {
                g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 11));
                g.setColor(Color.YELLOW);
                String s = "0123456789+-";
                for (int i = 0; i < s.length(); i++) {
                    g.drawString(s.substring(i, i + 1), i * 8 + 1, 9);
                }
            }
        });
        image("effect.png", 64, 16, new Paint() {
            public void paint(Graphics2D g) {
                g.setColor(Color.YELLOW);
                g.fillPolygon(diamond(2, 2, 12, 12));
                g.setColor(Color.ORANGE);
                g.fillOval(16, 0, 16, 12);
                g.setColor(Color.GRAY);
                g.fillOval(34, 4, 12, 12);
                g.setColor(Color.DARK_GRAY);
                g.fillOval(50, 2, 12, 12);
            }
        });
        // Three puffs that grow left to right, one per 16-pixel cell. They line up with
        // smokeEffect.act's three tiles.
        image("smokeEffect.png", 48, 16, new Paint() {
            public void paint(Graphics2D g) {
                g.setColor(new Color(220, 220, 220, 200));
                g.fillOval(5, 8, 6, 6);
                g.fillOval(19, 5, 10, 10);
                g.fillOval(32, 1, 16, 14);
            }
        });
        // A 16 by 40 strip. showRole.act cuts slices from it that all end at its bottom edge.
        image("showRole.png", 16, 40, new Paint() {
            public void paint(Graphics2D g) {
                g.setColor(new Color(255, 255, 200, 170));
                g.fillRect(2, 0, 12, 40);
            }
        });
        image("incomeHp.png", 12, 12, new Paint() {
            public void paint(Graphics2D g) {
                g.setColor(new Color(60, 230, 60));
                g.fillRect(4, 0, 4, 12);
                g.fillRect(0, 4, 12, 4);
            }
        });
        image("baozhou.png", 24, 24, new Paint() {
            public void paint(Graphics2D g) {
                g.setColor(Color.RED);
                g.fillPolygon(new int[] { 12, 15, 24, 15, 12, 9, 0, 9 }, new int[] { 0, 9, 12, 15, 24, 15, 12, 9 }, 8);
            }
        });
        // Two 96 by 16 bands, the same rectangles as the two tiles of trans.act's first image.
        image("trans.png", 96, 32, new Paint() {
            public void paint(Graphics2D g) {
                g.setColor(new Color(200, 60, 40));
                g.fillRect(0, 0, 96, 16);
                g.setColor(new Color(240, 200, 60));
                g.fillRect(0, 16, 96, 16);
            }
        });
        image("e.png", 32, 32, new Paint() {
            public void paint(Graphics2D g) {
                g.setColor(Color.WHITE);
                g.fillOval(0, 0, 32, 32);
            }
        });
        image("VIPLOGO.png", 80, 40, new Paint() {
            public void paint(Graphics2D g) {
                g.setColor(new Color(30, 30, 90));
                g.fillRect(0, 0, 80, 40);
                g.setColor(new Color(240, 200, 60));
                g.fillOval(28, 8, 24, 24);
            }
        });
    }

    static Paint shape(final Color c) {
        return new Paint() {
            public void paint(Graphics2D g) {
                g.setColor(c);
                g.fillPolygon(diamond(0, 0, 32, 16));
            }
        };
    }

    // ---- .act sprites ------------------------------------------------------------------------

    /** A sprite table: tiles per image, frames of parts, sequences of frames. */
    static class Act {
        /**
         * Each entry is one image's tiles as {x, y, w, h} rectangles. Frame parts name an image by
         * its position in this list and a tile by its position within that entry.
         */
        List<int[][]> images = new ArrayList<int[][]>();
        List<int[]> frames = new ArrayList<int[]>();
        List<int[]> sequences = new ArrayList<int[]>();

        /**
         * Returns this so that calls chain. An image's index is the order in which image was
         * called.
         */
        Act image(int[]... tiles) {
            images.add(tiles);
            return this;
        }

        /** Parts of 5 values each: image, tile, transform, x, y. */
        Act frame(int... parts) {
            frames.add(parts);
            return this;
        }

        /**
         * Frame ids index the frames list in the order frame was called.
         */
        Act seq(int... frameIds) {
            sequences.add(frameIds);
            return this;
        }

        /** The payload that BinaryTableReader reads, packed as the game's files are. */
        byte[] pack() throws IOException {
            // Every value is a short. The layout is the image count, then per image its tile count
            // and four values per tile; then the frame count, then per frame its part count and
            // five values per part; then the sequence count, then per sequence its length and
            // frame ids. For unit.act that is 1 image of 4 tiles, 13 frames and 12 sequences, the
            // counts SpriteAndFontTest reads back.
            final byte[] payload = bytes(new Body() {
                public void write(DataOutputStream d) throws IOException {
                    d.writeShort(images.size());
                    for (int[][] tiles : images) {
                        d.writeShort(tiles.length);
                        for (int[] t : tiles) {
                            for (int v : t) {
                                d.writeShort(v);
                            }
                        }
                    }
                    d.writeShort(frames.size());
                    for (int[] f : frames) {
                        d.writeShort(f.length / 5);
                        for (int v : f) {
                            d.writeShort(v);
                        }
                    }
                    d.writeShort(sequences.size());
                    for (int[] s : sequences) {
                        d.writeShort(s.length);
                        for (int v : s) {
                            d.writeShort(v);
                        }
                    }
                }
            });
            return packed(payload);
        }
    }

    /** The primary packed form: "slh!", the stream length, then flag bytes of all literals. */
    static byte[] packed(final byte[] payload) throws IOException {
        // Every run of up to 8 payload bytes gets one 0xFF flag byte before it. A 20-byte payload
        // becomes runs of 8, 8 and 4, a 23-byte body, and a 31-byte file once the 4-byte tag and
        // 4-byte length are added.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (int i = 0; i < payload.length; i += 8) {
            stream.write(0xFF);
            stream.write(payload, i, Math.min(8, payload.length - i));
        }
        final byte[] body = stream.toByteArray();
        return bytes(new Body() {
            public void write(DataOutputStream d) throws IOException {
                d.writeBytes("slh!");
                // The length counts only the flagged body, not the tag or the length field itself.
                d.writeInt(body.length);
                d.write(body);
            }
        });
    }

    static void sprites() throws IOException {
        // These rectangles are the tiles that unitSheet paints: front, back and pose at x 0, 16
        // and 32, and the weapon at x 48.
        int[] front = { 0, 0, 16, 24 }, back = { 16, 0, 16, 24 }, pose = { 32, 0, 16, 24 }, weapon = { 48, 0, 4, 12 };
        Act unit = new Act().image(front, back, pose, weapon);
        // Frames 0 to 3 sit at y -18 and frames 4 to 7 one pixel higher at -19. Within each group
        // of four come front, front with transform 2, back, and back with transform 2.
        // SpriteAndFontTest finds frame 1 to be frame 0 mirrored.
        for (int bob = 0; bob < 2; bob++) {
            unit.frame(0, 0, 0, -1, -18 - bob).frame(0, 0, 2, -1, -18 - bob).frame(0, 1, 0, -1, -18 - bob).frame(0, 1, 2, -1, -18 - bob);
        }
        // Frames 8 to 11 draw the pose with the weapon under transforms 0, 6, 3 and 5, each at its
        // own offset. In frame 9, transform 6 lays the 4 by 12 weapon out 12 wide and 4 high.
        unit.frame(0, 2, 0, -1, -18, 0, 3, 0, 13, -26);
        unit.frame(0, 2, 0, -1, -18, 0, 3, 6, 13, -14);
        unit.frame(0, 2, 0, -1, -18, 0, 3, 3, 13, -10);
        unit.frame(0, 2, 0, -1, -18, 0, 3, 5, 1, -14);
        // Frame 12 is the front tile under transform 1.
        unit.frame(0, 0, 1, -1, -18);
        // Two-frame sequences pair a frame at y -18 with its twin at -19, so the unit bobs by a
        // pixel. Sequence 11 plays the four attack frames 8 to 11.
        unit.seq(3).seq(0).seq(1).seq(2).seq(3, 7).seq(0, 4).seq(1, 5).seq(2, 6).seq(0, 12).seq(0).seq(0).seq(8, 9, 10, 11);
        byte[] unitAct = unit.pack();
        write("unit.act", unitAct);
        // One packed table goes out under three names, so all three files hold identical bytes.
        write("test.act", unitAct);
        write("archer.act", unitAct);

        write("focus.act", new Act().image(new int[] { 0, 0, 32, 16 }, new int[] { 0, 16, 32, 16 })
                .frame(0, 0, 0, 0, 0).frame(0, 1, 1, 0, 0).seq(0, 0, 1, 1).pack());
        write("focusTip.act", new Act().image(new int[] { 0, 0, 8, 8 }).frame(0, 0, 0, 0, 0).seq(0).pack());
        write("smokeEffect.act", new Act().image(new int[] { 0, 0, 16, 16 }, new int[] { 16, 0, 16, 16 }, new int[] { 32, 0, 16, 16 })
                .frame(0, 0, 0, 0, -6).frame(0, 1, 0, 0, -6).frame(0, 2, 0, 0, -6).seq(0, 1, 2, 1).pack());
        // Tile t is a slice of showRole.png that ends at its bottom edge: it is 8(t + 1) high and
        // starts at image row 32 - 8t.
        Act role = new Act().image(new int[] { 0, 32, 16, 8 }, new int[] { 0, 24, 16, 16 }, new int[] { 0, 16, 16, 24 },
                new int[] { 0, 8, 16, 32 }, new int[] { 0, 0, 16, 40 });
        for (int i = 0; i < 10; i++) {
            // t runs 0, 1, 2, 3, 4, 4, 3, 2, 1, 0. The y offset 8 - 8(t + 1) equals -8t, so a
            // slice of height 8(t + 1) always ends 8 pixels below the anchor, and the strip grows
            // upward and shrinks back.
            int t = i < 5 ? i : 9 - i;
            role.frame(0, t, 0, 0, 8 - 8 * (t + 1));
        }
        write("showRole.act", role.seq(0, 1, 2, 3, 4, 5, 6, 7, 8, 9).pack());
        // The same tile rises 4 pixels per frame, from y -10 to -22.
        write("incomeHp.act", new Act().image(new int[] { 0, 0, 12, 12 }).frame(0, 0, 0, 2, -10).frame(0, 0, 0, 2, -14)
                .frame(0, 0, 0, 2, -18).frame(0, 0, 0, 2, -22).seq(0, 1, 2, 3).pack());
        // One tile under transforms 0, 6, 3 and 5, the same set the weapon frames use.
        write("baozhou.act", new Act().image(new int[] { 0, 0, 24, 24 }).frame(0, 0, 0, -4, -20).frame(0, 0, 6, -4, -20)
                .frame(0, 0, 3, -4, -20).frame(0, 0, 5, -4, -20).seq(0, 1, 2, 3).pack());
        // Two sequences share frames: the first plays 0, 1, 2, 0, the second 1, 3, 4, 5, 3.
        write("effect.act", new Act().image(new int[] { 0, 0, 16, 16 }, new int[] { 16, 0, 16, 16 }, new int[] { 32, 0, 16, 16 },
                new int[] { 48, 0, 16, 16 }).frame(0, 0, 0, 0, -16).frame(0, 1, 0, 0, -16).frame(0, 1, 1, 0, -16)
                .frame(0, 2, 0, 0, -16).frame(0, 3, 0, 0, -16).frame(0, 2, 3, 0, -12).seq(0, 1, 2, 0).seq(1, 3, 4, 5, 3).pack());
        // Frames 0 to 2 use image 0, frames 3 and 4 use image 1, and frame 5 combines one part
        // from each image. The only sequence plays frames 3 to 6, so frames 0 to 2 are never
        // shown.
        write("trans.act", new Act().image(new int[] { 0, 0, 96, 16 }, new int[] { 0, 16, 96, 16 })
                .image(new int[] { 8, 8, 16, 16 }, new int[] { 0, 0, 32, 32 })
                .frame(0, 0, 0, -48, -8).frame(0, 1, 0, -48, -8).frame(0, 0, 1, -48, -8)
                .frame(1, 0, 0, -8, -8).frame(1, 1, 0, -16, -16).frame(0, 0, 0, -48, -8, 1, 1, 0, -16, -16).frame(0, 1, 0, -48, -8)
                .seq(3, 4, 5, 6).pack());
    }

    // ---- font --------------------------------------------------------------------------------

    /** Printable ASCII and the letters of the HP bar's error word, rendered from a plain font. */
    static void font() throws IOException {
        StringBuilder chars = new StringBuilder();
        // Characters 33 to 126 give 94 glyphs, and the six letters appended make 100. The space
        // has no glyph: its width goes in the space field, which the test compares with
        // charWidth(' ').
        for (char c = 33; c < 127; c++) {
            chars.append(c);
        }
        chars.append("абикшО");
        final String cs = chars.toString();
        Font awt = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        final FontMetrics fm = probe.createGraphics().getFontMetrics(awt);
        // Each row of the atlas is ascent plus descent high, without leading.
        final int ascent = fm.getAscent(), height = fm.getAscent() + fm.getDescent();
        final int[][] glyphs = new int[cs.length()][];
        int x = 0, y = 0;
        for (int i = 0; i < cs.length(); i++) {
            int w = fm.charWidth(cs.charAt(i));
            // Glyphs run left to right and wrap once x + w would pass 255. A glyph 7 wide at x 250
            // moves to x 0 one row lower, so every x fits in one byte.
            if (x + w > 255) {
                x = 0;
                y += height;
            }
            glyphs[i] = new int[] { x, y, w, height };
            x += w;
        }
        // 256 wide, and as tall as the rows used.
        BufferedImage img = new BufferedImage(256, y + height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // With antialiasing off, glyphs come out as solid white pixels on a transparent
        // background.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(awt);
        g.setColor(Color.WHITE);
        for (int i = 0; i < cs.length(); i++) {
            // drawString places text by its baseline, so each glyph is drawn at its cell top plus
            // the ascent.
            g.drawString(cs.substring(i, i + 1), glyphs[i][0], glyphs[i][1] + ascent);
        }
        final ByteArrayOutputStream pngData = new ByteArrayOutputStream();
        ImageIO.write(img, "png", pngData);
        final int descent = fm.getDescent(), space = fm.charWidth(' ');
        // Layout: byte 1, the glyph count, and six bytes per glyph (x, y, width, height, 0,
        // ascent). Then ascent, 1, descent, space width and the count again, then a char map, then
        // the PNG atlas. Each of these fields is one byte, so positions, sizes and the count of
        // 100 must stay below 256.
        write("font.bin", bytes(new Body() {
            public void write(DataOutputStream d) throws IOException {
                d.writeByte(1);
                d.writeByte(cs.length());
                for (int[] gl : glyphs) {
                    d.write(new byte[] { (byte) gl[0], (byte) gl[1], (byte) gl[2], (byte) gl[3], 0, (byte) ascent });
                }
                d.writeByte(ascent);
                d.writeByte(1);
                d.writeByte(descent);
                d.writeByte(space);
                d.writeByte(cs.length());
                // The map is sorted by char value, so the six appended letters come after '~'.
                // indexOf still points each entry at its glyph's place in the unsorted table.
                char[] sorted = cs.toCharArray();
                java.util.Arrays.sort(sorted);
                // Each entry is a two-byte char, the byte 1, and the one-byte glyph index.
                for (char c : sorted) {
                    d.writeChar(c);
                    d.writeByte(1);
                    d.writeByte(cs.indexOf(c));
                }
                // No length precedes the PNG, so it runs to the end of the file.
                d.write(pngData.toByteArray());
            }
        }));
    }

    // ---- music -------------------------------------------------------------------------------

    static void music(String name, int[] notes) throws Exception {
        // Four ticks per quarter note. Each note sounds for 3 ticks at velocity 80 on channel 0
        // and leaves one tick of silence before the next.
        Sequence seq = new Sequence(Sequence.PPQ, 4);
        Track t = seq.createTrack();
        for (int i = 0; i < notes.length; i++) {
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 80), i * 4));
            t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 4 + 3));
        }
        // Meta type 0x2F ends the track one full note after the last start: at tick 24 for the 6
        // notes of ui.mid.
        t.add(new MidiEvent(new MetaMessage(0x2F, new byte[0], 0), notes.length * 4));
        // Written as a type-0 file, the single track that createTrack made.
        MidiSystem.write(seq, 0, new File(out, name));
    }

    // ---- unit table and stages ---------------------------------------------------------------

    static final String[] ROLES = { "swordsman", "archer", "mage", "healer", "guard", "flag" };

    /** role.bin: per type its number, name, sprite script and nine flags (1 = off). */
    static void roles() throws IOException {
        // A short count of 6, then per role its index byte, its name, the sprite script "unit" and
        // nine bytes of 1. Every role, the flag included, points at the same unit.act table.
        write("role.bin", bytes(new Body() {
            public void write(DataOutputStream d) throws IOException {
                d.writeShort(ROLES.length);
                for (int i = 0; i < ROLES.length; i++) {
                    d.writeByte(i);
                    d.writeUTF(ROLES[i]);
                    d.writeUTF("unit");
                    for (int f = 0; f < 9; f++) {
                        d.writeByte(1);
                    }
                }
            }
        }));
    }

    /**
     * These ids are the tile values in a map and the order of the diamonds and flag bytes in
     * level().
     */
    static final int GRASS = 0, DIRT = 1, ROCK = 2, WATER = 3;

    /** Tiles: grass and dirt open, rock blocked (flag bit 6), water blocked and blocking (0x44). */
    static byte[] level() throws IOException {
        // Four 32 by 16 diamonds side by side at x 0, 32, 64 and 96. Each is drawn from y -1, so
        // its top pixel falls outside the 15-high sheet. Only the rock diamond gets the extra dark
        // oval.
        final byte[] sheet = png(128, 15, new Paint() {
            public void paint(Graphics2D g) {
                Color[] c = { new Color(70, 150, 60), new Color(160, 120, 70), new Color(120, 120, 120), new Color(50, 100, 200) };
                for (int i = 0; i < 4; i++) {
                    g.setColor(c[i]);
                    g.fillPolygon(diamond(i * 32, -1, 32, 16));
                }
                g.setColor(new Color(80, 80, 80));
                g.fillOval(2 * 32 + 10, 2, 12, 8);
            }
        });
        final byte[] house = png(48, 48, new Paint() {
            public void paint(Graphics2D g) {
                g.setColor(new Color(190, 170, 130));
                g.fillRect(8, 20, 32, 22);
                g.setColor(new Color(150, 50, 40));
                g.fillPolygon(new int[] { 4, 24, 44 }, new int[] { 22, 4, 22 }, 3);
                g.setColor(new Color(90, 60, 30));
                g.fillRect(20, 30, 8, 12);
            }
        });
        return bytes(new Body() {
            public void write(DataOutputStream d) throws IOException {
                // The sheet's byte length comes before it, so the fields after it can be found.
                d.writeInt(sheet.length);
                d.write(sheet);
                d.write(new byte[] { 32, 16, 4, 1 });
                d.writeByte(4);
                d.write(new byte[] { 0, 1, 2, 3 });
                d.write(new byte[4]);
                // The four flags follow the type ids, so index 2 belongs to ROCK and index 3 to
                // WATER.
                d.write(new byte[] { 0x00, 0x00, 0x40, 0x44 });
                d.writeByte(1);
                d.writeByte(1);
                // The house image is also preceded by its length.
                d.writeInt(house.length);
                d.write(house);
                // anchor offset 0,0; drawn 16 px left and 32 px up; a 2x2 mask; no lift
                d.write(new byte[] { 0, 0, 16, 32, 2, 2, 0 });
                // One byte per cell of the 2 by 2 mask.
                d.write(new byte[] { 1, 1, 1, 1 });
            }
        });
    }

    /** Map file: the tile rows, the placed house and the unit types whose images load. */
    static void map(String name, final int[][] tiles, final int houseCol, final int houseRow) throws IOException {
        write(name, bytes(new Body() {
            public void write(DataOutputStream d) throws IOException {
                d.writeByte(1);
                // 12 columns by 12 rows, the size of the array that field builds. Tiles go out row
                // by row, since field indexes them [row][col].
                d.writeByte(12);
                d.writeByte(12);
                for (int[] row : tiles) {
                    for (int t : row) {
                        d.writeByte(t);
                    }
                }
                // One placed object: the byte 0 and the house's column and row, which is (6,5) in
                // stage 1 and (9,8) in stage 2.
                d.writeInt(1);
                d.write(new byte[] { 0, (byte) houseCol, (byte) houseRow });
                // All six role indices are listed, so every role's images load on both stages.
                d.writeShort(ROLES.length);
                for (int i = 0; i < ROLES.length; i++) {
                    d.writeByte(i);
                }
            }
        }));
    }

    /**
     * Each feature is {col, row, type}. Cells no feature names stay 0, which is GRASS, and a later
     * feature on the same cell overwrites an earlier one. For example, {4, 7, ROCK} sets t[7][4]
     * to 2.
     */
    static int[][] field(int[]... features) {
        int[][] t = new int[12][12];
        for (int[] f : features) {
            t[f[1]][f[0]] = f[2];
        }
        return t;
    }

    /** A script command: its id and its data rows (String rows are type 1, byte rows type 0). */
    static Object[] cmd(int id, Object... rows) {
        // The id is boxed to an Integer, which commands casts back.
        return new Object[] { id, rows };
    }

    /**
     * Each value is cast with (byte), which keeps only its low 8 bits, so anything from 128 to 255
     * is stored as a negative byte. Stats up to 110 are used, which fit.
     */
    static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            r[i] = (byte) v[i];
        }
        return r;
    }

    /** A unit of the unit file: its placement, its data and its trigger/script pairs on update. */
    static class U {
        int role, col, row;
        Body data;
        /**
         * scripts[i] pairs with triggers[i], and units() reads both with the same index, so
         * triggers needs at least as many entries as scripts. The empty defaults give a unit no
         * scripts.
         */
        Object[][][] scripts = new Object[0][][];
        Object[][][] triggers = new Object[0][][];
    }

    static U fighter(int role, int col, int row, final String name, final int camp, final int hp, final int move, final int atk, final int def) {
        U u = new U();
        u.role = role;
        u.col = col;
        u.row = row;
        // Layout: byte 0, the name, then camp, hp, move, attack, defence and 0, one byte each.
        // StageTest reads camp 0 for units 1 to 3 and camp 1 for units 4 to 7.
        u.data = new Body() {
            public void write(DataOutputStream d) throws IOException {
                d.writeByte(0);
                d.writeUTF(name);
                d.write(b(camp, hp, move, atk, def, 0));
            }
        };
        return u;
    }

    /** The stage's flag: a still type-1 unit on a rock that holds the stage's scripts. */
    static U flag(int col, int row, Object[][][] scripts, Object[][][] triggers) {
        U u = new U();
        // Role 5 is "flag" in ROLES.
        u.role = 5;
        u.col = col;
        u.row = row;
        // The data opens with byte 1 where a fighter's opens with 0, and a different set of fields
        // follows.
        u.data = new Body() {
            public void write(DataOutputStream d) throws IOException {
                d.writeByte(1);
                d.writeByte(0);
                d.writeUTF("flag");
                d.writeUTF("");
                d.writeBoolean(false);
                d.write(b(1, 0, 1));
            }
        };
        u.scripts = scripts;
        u.triggers = triggers;
        return u;
    }

    static void units(String name, final U[] units) throws IOException {
        // One list serves both writes. The first body fills it while the .dat file is written, so
        // the .s file, written second, holds the strings in the order the commands consume them.
        final List<String> strings = new ArrayList<String>();
        write(name, bytes(new Body() {
            public void write(DataOutputStream d) throws IOException {
                // The count, then every unit's role, then every column, then every row, each block
                // in unit order. Units take ids by position from 1: StageTest finds van as unit 1,
                // and the flag, placed last, is unit 8.
                d.writeByte(units.length);
                for (U u : units) {
                    d.writeByte(u.role);
                }
                for (U u : units) {
                    d.writeByte(u.col);
                }
                for (U u : units) {
                    d.writeByte(u.row);
                }
                for (U u : units) {
                    u.data.write(d);
                    d.writeByte(0);
                    // Three keys, of which only key 1 carries scripts; keys 0 and 2 are written
                    // with a count of 0. StageTest reads the flag's three scripts under "1".
                    for (int key = 0; key < 3; key++) {
                        int n = key == 1 ? u.scripts.length : 0;
                        d.writeShort(n);
                        for (int i = 0; i < n; i++) {
                            // Each script's commands are followed directly by its trigger
                            // conditions, pair after pair.
                            commands(d, u.scripts[i], strings);
                            commands(d, u.triggers[i], strings);
                        }
                    }
                }
            }
        }));
        write(name + ".s", bytes(new Body() {
            public void write(DataOutputStream d) throws IOException {
                d.writeShort(strings.size());
                for (String s : strings) {
                    d.writeUTF(s);
                }
            }
        }));
    }

    /** ScriptPlayer.readCommands' layout; strings go to the .s file in reading order. */
    static void commands(DataOutputStream d, Object[][] cmds, List<String> strings) throws IOException {
        // cmd(8, b(2, 9, 9, 3)) becomes 8, 0, 1, 4, 2, 9, 9, 3. cmd(20) becomes 20, 4. A
        // five-column dialog row becomes 0, 1, 1, 5, with its five strings added to the list.
        d.writeByte(cmds.length);
        for (Object[] c : cmds) {
            d.writeByte((Integer) c[0]);
            Object[] rows = (Object[]) c[1];
            // A command with no rows writes type 4 and then no counts or data.
            if (rows.length == 0) {
                d.writeByte(4);
                continue;
            }
            // The type and the column count come from the first row only, so all rows of a command
            // must be of one kind and the same length.
            boolean text = rows[0] instanceof String[];
            d.writeByte(text ? 1 : 0);
            d.writeByte(rows.length);
            d.writeByte(text ? ((String[]) rows[0]).length : ((byte[]) rows[0]).length);
            for (Object row : rows) {
                if (text) {
                    for (String s : (String[]) row) {
                        strings.add(s);
                    }
                } else {
                    d.write((byte[]) row);
                }
            }
        }
    }

    /**
     * Varargs helpers that spare array literals. Call sites cast a single s(...) to Object so that
     * it stays one row of cmd's varargs; without the cast, the String[] would itself become the
     * rows array and each string a separate row.
     */
    static String[] s(String... v) {
        return v;
    }

    static Object[][] script(Object[]... cmds) {
        return cmds;
    }

    // A dialog line selects the unit in its first column; victory lines name the flag, which
    // outlives every fighter.
    static final Object[][] DEFEAT = script(cmd(47, (Object) s("All is lost...")), cmd(9, b(12)), cmd(41, b(1)), cmd(37));

    static void stage1() throws IOException {
        // Rocks at (0,0), where the flag stands, and at (4,7), (4,8) and (11,11). Water at (6,9),
        // (7,9) and (7,10), and a dirt track from (3,9) up to (8,5). StageTest's move lines stop
        // at the rock on (4,8) and jump the water on (7,10).
        map("stage1.map", field(new int[] { 0, 0, ROCK }, new int[] { 4, 7, ROCK }, new int[] { 4, 8, ROCK }, new int[] { 11, 11, ROCK },
                new int[] { 6, 9, WATER }, new int[] { 7, 9, WATER }, new int[] { 7, 10, WATER }, new int[] { 3, 9, DIRT },
                new int[] { 4, 9, DIRT }, new int[] { 5, 9, DIRT }, new int[] { 5, 8, DIRT }, new int[] { 5, 7, DIRT },
                new int[] { 6, 6, DIRT }, new int[] { 7, 6, DIRT }, new int[] { 8, 5, DIRT }), 6, 5);
        // ScriptTest sees the flag's key-1 list drop from three to two once this starts. Command
        // 40 is the sliding effect ScriptTest times. Dialog rows give the speaking unit's id, the
        // line, the portrait name and two more fields, and a line too long for the box is paged
        // with FIRE.
        Object[][] opening = script(
                cmd(27, b(0, 8, 1)),
                cmd(48, (Object) s("battle.mid")),
                cmd(20),
                cmd(28, (Object) s("Stage 1: The Border")),
                cmd(40, (Object) s("trans.png", "trans.act", "0")),
                cmd(8, b(2, 9, 9, 3)),
                cmd(9, b(8)),
                cmd(0, (Object) s("4", "So the border guards finally show up.", "chief", "0", "0")),
                cmd(0, (Object) s("1", "Leave this village in peace, or we will make you leave it. This is your only warning, chief.", "van", "0", "0")),
                cmd(0, (Object) s("4", "Big words. My raiders outnumber you.", "chief", "1", "0")),
                cmd(8, b(9, 3, 2, 9)),
                cmd(1, b(1, 3, 8, 0)),
                cmd(18, b(1, 0)),
                cmd(3, b(1, 3)),
                cmd(0, (Object) s("1", "Bob, Lily, hold the line with me.", "van", "0", "1")),
                cmd(0, (Object) s("2", "We are with you. Let them come.", "bob", "0", "1")),
                cmd(21),
                cmd(38, b(3, 8)));
        // The dialog selects unit 8, the flag, which remains when every enemy is gone. Command 44
        // names stage 2 and its title, and the canvas loads that stage on the next frame.
        Object[][] victory = script(
                cmd(0, (Object) s("8", "The border is safe. On to the pass!", "van", "1", "0")),
                cmd(44, (Object) s("2", "Stage 2: The Pass")),
                cmd(33),
                cmd(37));
        // The opening has no conditions, so it starts at once. Victory waits for condition 5 with
        // 0, at most zero enemies left; defeat waits for condition 6 with 0, no player units left.
        // van starts on (2,9), the cell that ScriptTest's condition 4 checks.
        units("stage1.dat", new U[] {
                fighter(0, 2, 9, "van", 0, 100, 4, 22, 8),
                fighter(4, 3, 10, "bob", 0, 110, 3, 16, 12),
                fighter(1, 1, 10, "duiyou", 0, 90, 4, 18, 6),
                fighter(0, 8, 3, "chief", 1, 80, 3, 16, 6),
                fighter(1, 9, 2, "bandit", 1, 60, 3, 14, 4),
                fighter(3, 10, 3, "shaman", 1, 60, 3, 15, 4),
                fighter(2, 9, 5, "witch", 1, 60, 2, 18, 2),
                flag(0, 0, new Object[][][] { opening, victory, DEFEAT },
                        new Object[][][] { script(), script(cmd(5, b(0))), script(cmd(6, b(0))) }) });
    }

    static void stage2() throws IOException {
        // Rocks at (0,0) under the flag, at (5,3) and (5,4), and at (5,8) and (5,9). Water at
        // (2,2) and (3,2), and a dirt strip through row 6. The house stands at (9,8).
        map("stage2.map", field(new int[] { 0, 0, ROCK }, new int[] { 5, 3, ROCK }, new int[] { 5, 4, ROCK }, new int[] { 5, 8, ROCK },
                new int[] { 5, 9, ROCK }, new int[] { 6, 5, DIRT }, new int[] { 6, 6, DIRT }, new int[] { 6, 7, DIRT },
                new int[] { 3, 6, DIRT }, new int[] { 4, 6, DIRT }, new int[] { 5, 6, DIRT }, new int[] { 2, 2, WATER },
                new int[] { 3, 2, WATER }), 9, 8);
        Object[][] opening = script(
                cmd(27, b(0, 8, 1)),
                cmd(46, b(0, 0)),
                cmd(40, (Object) s("trans.png", "trans.act", "2")),
                cmd(47, (Object) s("Scouts report more raiders ahead.")),
                cmd(9, b(10)),
                cmd(24),
                cmd(1, b(1, 3, 6, 0)),
                cmd(0, (Object) s("1", "Stay together. This pass is narrow.", "van", "0", "1")),
                cmd(0, (Object) s("3", "My arrows are ready.", "lily", "0", "1")),
                cmd(38, b(3, 6)));
        // Ends with command 45 and the epilogue text, not with a stage change.
        Object[][] victory = script(
                cmd(0, (Object) s("8", "The raiders are broken. The valley is free.", "van", "1", "0")),
                cmd(43, (Object) s("The raiders never came back to the valley. Van, Bob and Lily kept the border watch for many years, and the pass became a road for traders again. Thanks for playing!")),
                cmd(45));
        // The same three player units, placed further left, face the enemies on new cells.
        // ScriptTest checks that unit 4 is named raider once this stage loads.
        units("stage2.dat", new U[] {
                fighter(0, 1, 6, "van", 0, 100, 4, 22, 8),
                fighter(4, 2, 8, "bob", 0, 110, 3, 16, 12),
                fighter(1, 1, 8, "duiyou", 0, 90, 4, 18, 6),
                fighter(0, 9, 5, "raider", 1, 80, 3, 16, 6),
                fighter(2, 8, 6, "witch", 1, 60, 2, 18, 2),
                fighter(1, 10, 4, "bandit", 1, 60, 3, 14, 4),
                fighter(3, 11, 6, "shaman", 1, 60, 3, 15, 4),
                flag(0, 0, new Object[][][] { opening, victory, DEFEAT },
                        new Object[][][] { script(), script(cmd(5, b(0))), script(cmd(6, b(0))) }) });
    }
}
