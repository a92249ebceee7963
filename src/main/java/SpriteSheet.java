/*
 * Parses a little-endian binary sprite sheet into frame sizes, part and element layouts, timed
 * animation records, palettes and per-frame pixel blobs, then draws from those tables. Frames are
 * decoded on demand into ARGB through the palette of the current page and kept as Images in a
 * per-page cache. Drawing goes from a sequence record to an element, then through its parts, which
 * recurse into sub-elements or draw one frame with flip bits XORed along the way. Forty animation
 * slots step through sequences tick by tick. The same tables also act as a bitmap font: text
 * measuring, drawing and paragraph wrapping share static fields, so every instance reads the same
 * line-break results and text range.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet {
    /**
     * Number of frame images; frameWidths and frameHeights hold one unsigned byte per frame.
     */
    int frameCount;
    byte[] frameWidths, frameHeights;
    byte[] partCounts;
    /**
     * Per element, the index of its first 4-byte entry in partTable; partCounts gives how many
     * entries follow.
     */
    short[] partStart;
    /**
     * Each partTable entry is 4 bytes: frame or sub-element index, signed x offset, signed y
     * offset, then flags where bit 16 marks a sub-element and the low 4 bits are transform bits.
     */
    byte[] elementTable, partExtra, partTable;
    byte[] sequenceFrameCounts;
    short[] sequenceStart;
    /**
     * Each frame record is 5 bytes: element index, duration in ticks, signed x offset, signed y
     * offset, and transform bits in the low nibble of the last byte.
     */
    byte[] frameRecords;
    /**
     * Up to 16 frame-to-frame remap tables; mapIndex selects the one drawImage applies, and -1
     * turns remapping off.
     */
    int[][] indexMaps;
    private int mapIndex;
    /**
     * One ARGB palette per page, indexed by currentPage, which also selects the imageCache row.
     */
    int[][] palettes;
    int paletteCount;
    private int currentPage;
    short compression;
    /**
     * Used only by compression 25840: the low pixelShift bits of a byte are a palette index, and
     * the bits above them are a run length.
     */
    int pixelMask, pixelShift;
    byte[] pixelData;
    /**
     * Start of each frame's blob in pixelData, stored in 16 bits and read back with & 0xFFFF, so
     * the combined blobs must stay under 65536 bytes.
     */
    short[] pixelOffsets;
    /**
     * Indexed as [page][frame]; rows are created when a page is first cached or drawn.
     */
    Image[][] imageCache;
    /**
     * The slot arrays run in parallel, one entry per animation slot, so slot numbers must be 0 to
     * 39.
     */
    int[] slotSequence = new int[40];
    int[] slotFrame = new int[40];
    int[] slotTicks = new int[40];
    boolean[] slotLooping = new boolean[40];
    boolean[] slotFinished = new boolean[40];
    boolean[] slotPaused = new boolean[40];
    /**
     * Results of measureText, read by drawText for alignment.
     */
    static int maxLineWidth, textHeight;
    short[] charMap;  // [0] = table size; mapped code of ch at ((1 + ch % size) << 1)
    public int lineGap = 1;
    public int letterSpacing = 0;
    /**
     * Character range that measureText and drawText use; -1 means the start or end of the string.
     * drawParagraph sets them per line and resets them afterwards.
     */
    static int textStart = -1, textEnd = -1;
    /**
     * Draws glyphs whose mapped code is above 255; each advances the pen by specialCharWidth.
     */
    static CharFont font = null;
    static int lineHeight = 14, specialCharWidth = 13;
    /**
     * End index (exclusive) of each wrapped line, filled by computeLineBreaks; lineCount entries
     * are valid.
     */
    static int[] lineBreaks = new int[200];
    static int lineCount;
    /**
     * When true, drawParagraph reuses the breaks already in lineBreaks instead of recomputing
     * them.
     */
    static boolean linesComputed = false;
    /**
     * Maps the 3 transform bits to MIDP Sprite transform constants: bit 0 alone gives
     * TRANS_MIRROR, bit 1 alone gives TRANS_MIRROR_ROT180 (a vertical flip), and both give
     * TRANS_ROT180.
     */
    static final int[] flipTable = {
        0, 2, 1, 3, 5, 7, 4, 6
    };
    // Scratch buffer for decoded frame pixels
    static int[] pixelBuffer = new int[20480];
    /**
     * When 0, cacheImages and releasePixelData return at once, so pixel data stays loaded and
     * frames are only decoded lazily in drawImage.
     */
    private int imageCacheEnabled = 1;  // 0 = disabled

    /**
     * Leaves every table null; only parse fills them.
     */
    SpriteSheet() {
    }

    SpriteSheet(byte[] data, int offset) {
        parse(data, offset);
    }

    /**
     * Reads the sections in a fixed order: frame sizes, parts, elements, frame records, sequences,
     * then palettes and pixel blobs. Any exception, such as reading past the end of data, is
     * swallowed, which leaves the sheet filled only up to that point.
     */
    private void parse(byte[] data, int offset) {
        try {
            collectGarbage();
            // Skips two leading bytes. The next four bytes form a little-endian flags word, of
            // which only bits 12 and 13 are tested below.
            int pos = offset + 2; // skip 2 bytes
            int flags = data[pos++] & 255;
            flags |= (data[pos++] & 255) << 8;
            flags |= (data[pos++] & 255) << 16;
            flags |= (data[pos++] & 255) << 24;
            frameCount = ((data[pos++] & 0xFF) << 0) | ((data[pos++] & 0xFF) << 8);

            // read frame dimension tables
            if (frameCount > 0) {
                // Widths and heights are stored as interleaved pairs, one pair per frame.
                frameWidths = new byte[frameCount];
                frameHeights = new byte[frameCount];
                for (int i = 0; i < frameCount; i++) {
                    frameWidths[i] = data[pos++];
                    frameHeights[i] = data[pos++];
                }
            }

            // read part table (4 bytes per entry)
            int partTableSize = ((data[pos++] & 0xFF) << 0) | ((data[pos++] & 0xFF) << 8);
            if (partTableSize > 0) {
                partTable = new byte[partTableSize << 2];
                System.arraycopy(data, pos, partTable, 0, partTable.length);
                pos += partTable.length;
            }

            // read element table
            int elementCount = ((data[pos++] & 0xFF) << 0) | ((data[pos++] & 0xFF) << 8);
            if (elementCount > 0) {
                // Each element entry is 4 bytes: part count, an unused byte, then a 16-bit index
                // of its first part.
                partCounts = new byte[elementCount];
                partStart = new short[elementCount];
                for (int i = 0; i < elementCount; i++) {
                    partCounts[i] = data[pos++];
                    pos++; // skip
                    partStart[i] = (short)(((data[pos++] & 0xFF) << 0) | ((data[pos++] & 0xFF) << 8));
                }

                // optional data based on flags bits 12 and 13
                if ((flags & 4096) != 4096) {
                    int tableSize = elementCount << 2;
                    elementTable = new byte[tableSize];
                    for (int i = 0; i < tableSize; i++) {
                        elementTable[i] = data[pos++];
                    }
                }
                if ((flags & 8192) == 8192) {
                    int extraSize = elementCount << 2;
                    partExtra = new byte[extraSize];
                    for (int i = 0; i < extraSize; i++) {
                        partExtra[i] = data[pos++];
                    }
                }
            }

            // read frame record table (5 bytes per entry)
            int frameCount2 = ((data[pos++] & 0xFF) << 0) | ((data[pos++] & 0xFF) << 8);
            if (frameCount2 > 0) {
                frameRecords = new byte[frameCount2 * 5];
                System.arraycopy(data, pos, frameRecords, 0, frameRecords.length);
                pos += frameRecords.length;
            }

            // read sequence table
            int seqCount = ((data[pos++] & 0xFF) << 0) | ((data[pos++] & 0xFF) << 8);
            if (seqCount > 0) {
                // Each sequence entry is 4 bytes: number of records, an unused byte, then a 16-bit
                // index of its first record in frameRecords.
                sequenceFrameCounts = new byte[seqCount];
                sequenceStart = new short[seqCount];
                for (int i = 0; i < seqCount; i++) {
                    sequenceFrameCounts[i] = data[pos++];
                    pos++; // skip
                    sequenceStart[i] = (short)(((data[pos++] & 0xFF) << 0) | ((data[pos++] & 0xFF) << 8));
                }
            }

            // A sheet with no frames stops here, leaving palettes, pixel data, the image cache and
            // the index maps null.
            if (frameCount <= 0) {
                System.gc();
                return;
            }

            // pixel format
            short pixFmt = (short)(((data[pos++] & 0xFF) << 0) | ((data[pos++] & 0xFF) << 8));

            // palette info
            paletteCount = data[pos++] & 0xFF;
            int paletteSize = data[pos++] & 0xFF;
            // A stored size of 0 means 256 entries.
            if (paletteSize == 0) paletteSize = 256;

            // read palettes
            palettes = new int[16][];
            for (int p = 0; p < paletteCount; p++) {
                palettes[p] = new int[paletteSize];

                // Any format not matched below leaves the palette all zero.
                if (pixFmt == -30584) {
                    // 32-bit ARGB, little-endian
                    for (int c = 0; c < paletteSize; c++) {
                        palettes[p][c] = (data[pos++] & 0xFF)
                            | (data[pos++] & 0xFF) << 8
                            | (data[pos++] & 0xFF) << 16
                            | (data[pos++] & 0xFF) << 24;
                    }
                } else if (pixFmt == 17476) {
                    // ARGB4444 -> ARGB8888
                    for (int c = 0; c < paletteSize; c++) {
                        int raw = data[pos++] & 0xFF;
                        raw |= (data[pos++] & 0xFF) << 8;
                        // Copies each 4-bit channel into both nibbles of its byte, so 15 becomes
                        // 255. For example, raw 0xF00F becomes 0xFF0000FF.
                        palettes[p][c] = (raw & 61440) << 16
                            | (raw & 61440) << 12
                            | (raw & 3840) << 12
                            | (raw & 3840) << 8
                            | (raw & 240) << 8
                            | (raw & 240) << 4
                            | (raw & 15) << 4
                            | (raw & 15);
                    }
                } else if (pixFmt == 21781) {
                    // ARGB1555 -> ARGB8888
                    for (int c = 0; c < paletteSize; c++) {
                        int raw = data[pos++] & 0xFF;
                        raw |= (data[pos++] & 0xFF) << 8;
                        // Bit 15 makes the colour fully opaque or fully transparent. Each 5-bit
                        // channel moves to the top of its byte, so red 31 becomes 0xF8.
                        int alpha = (raw & 32768) == 32768 ? -16777216 : 0;
                        palettes[p][c] = alpha | (raw & 31744) << 9 | (raw & 992) << 6 | (raw & 31) << 3;
                    }
                } else if (pixFmt == 25861) {
                    // RGB565 -> RGB888 ARGB
                    for (int c = 0; c < paletteSize; c++) {
                        int raw = data[pos++] & 0xFF;
                        raw |= (data[pos++] & 0xFF) << 8;
                        // The single value 63519 is the transparent colour key; every other colour
                        // is fully opaque.
                        int alpha = raw == 63519 ? 0 : -16777216;
                        palettes[p][c] = alpha | (raw & 63488) << 8 | (raw & 2016) << 5 | (raw & 31) << 3;
                    }
                }
            }

            // pixel data compression type
            compression = (short)(((data[pos++] & 0xFF) << 0) | ((data[pos++] & 0xFF) << 8));
            // Finds the fewest bits that hold palette indices 0 to paletteSize-1. With 16 entries,
            // v starts at 15, the loop runs 4 times, and the result is pixelShift 4 and pixelMask
            // 15. With 256 entries the shift is 8, so every run is 0.
            if (compression == 25840) {
                int v = paletteSize - 1;
                pixelMask = 1;
                pixelShift = 0;
                while (v != 0) {
                    v >>= 1;
                    pixelMask <<= 1;
                    pixelShift++;
                }
                pixelMask--;
            }

            // read raw pixel data blobs
            if (frameCount > 0) {
                // first pass: compute total size
                pixelOffsets = new short[frameCount];
                // The first pass only adds up the 16-bit size prefixes, so pixelData can be
                // allocated once at the exact size.
                int totalSize = 0;
                int scanPos = pos;
                for (int i = 0; i < frameCount; i++) {
                    int blobSize = ((data[scanPos++] & 0xFF) << 0) | ((data[scanPos++] & 0xFF) << 8);
                    pixelOffsets[i] = (short)totalSize;
                    scanPos += blobSize;
                    totalSize += blobSize;
                }
                // second pass: read raw compressed data as byte[]
                pixelData = new byte[totalSize];
                for (int i = 0; i < frameCount; i++) {
                    int blobSize = ((data[pos++] & 0xFF) << 0) | ((data[pos++] & 0xFF) << 8);
                    // The second pass copies the blobs back to back without their size prefixes,
                    // each at the offset recorded in the first pass.
                    System.arraycopy(data, pos, pixelData, pixelOffsets[i] & 0xFFFF, blobSize);
                    pos += blobSize;
                }
            }

            // initialize image cache
            if (imageCache == null) {
                imageCache = new Image[paletteCount][];
            }

            // initialize index maps
            indexMaps = new int[16][];
            mapIndex = -1;
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * After this call, decodePixels returns null, so any frame not already in imageCache can no
     * longer be drawn.
     */
    final void releasePixelData() {
        if (imageCacheEnabled == 0) return;
        pixelData = null;
        pixelOffsets = null;
        System.gc();
    }

    /**
     * Decodes frames startIdx to endIdx (endIdx -1 means the last frame) into the cache row for
     * page. If sourcePage is 0 or more, it shares that page's Image objects instead, and that row
     * must already exist.
     */
    private void cacheImages(int page, int startIdx, int endIdx, int sourcePage) {
        if (imageCacheEnabled == 0) return;
        if (frameCount == 0 || page >= paletteCount) {
            return;
        }
        if (endIdx == -1) {
            endIdx = frameCount - 1;
        }
        if (imageCache == null) {
            imageCache = new Image[paletteCount][];
        }
        if (imageCache[page] == null) {
            imageCache[page] = new Image[frameCount];
        }
        if (sourcePage >= 0) {
            // reuse images from another page
            for (int i = startIdx; i <= endIdx; i++) {
                imageCache[page][i] = imageCache[sourcePage][i];
            }
        } else {
            // decodePixels reads its palette from currentPage, so the page is switched for the
            // loop and restored afterwards.
            int savedPage = currentPage;
            currentPage = page;
            System.gc();
            Runtime.getRuntime().freeMemory();
            for (int i = startIdx; i <= endIdx; i++) {
                int w = frameWidths[i] & 255;
                int h = frameHeights[i] & 255;
                if (w <= 0 || h <= 0) continue;
                int[] pixels = decodePixels(i);
                if (pixels == null) continue;
                // Only frames with some pixel that is not fully opaque are created with alpha
                // processing.
                boolean hasAlpha = false;
                int total = w * h;
                for (int j = 0; j < total; j++) {
                    if ((pixels[j] & -16777216) != -16777216) {
                        hasAlpha = true;
                        break;
                    }
                }
                imageCache[page][i] = Image.createRGBImage(pixels, w, h, hasAlpha);
            }
            System.gc();
            currentPage = savedPage;
        }
        System.gc();
    }

    /**
     * Bit p of pageMask selects page p, for 0 to 15; for example, mask 5 caches pages 0 and 2.
     * Pixel data is released afterwards, so pages not cached here can no longer be decoded.
     */
    final void cachePages(int pageMask) {
        int bit = 1;
        System.gc();
        for (int p = 0; p < 16; p++) {
            if ((pageMask & bit) != 0) {
                cacheImages(p, 0, -1, -1);
            }
            bit <<= 1;
        }
        releasePixelData();
    }

    /**
     * On first use the map is filled as identity (frame i maps to i). mapData holds pairs of
     * 16-bit from and to indices that overwrite entries, so repeated calls add up. Its length must
     * be a multiple of 4.
     */
    final void setIndexMap(int mapId, byte[] mapData) {
        if (indexMaps[mapId] == null) {
            indexMaps[mapId] = new int[frameCount];
            for (int i = 0; i < frameCount; i++) {
                indexMaps[mapId][i] = i;
            }
        }
        if (mapData == null) return;
        int pos = 0;
        while (pos < mapData.length) {
            int from = ((mapData[pos++] & 0xFF) << 0) | ((mapData[pos++] & 0xFF) << 8);
            int to = ((mapData[pos++] & 0xFF) << 0) | ((mapData[pos++] & 0xFF) << 8);
            indexMaps[mapId][from] = to;
        }
    }

    /**
     * A mapId of 0 or more must already have a map from setIndexMap, since drawImage indexes it
     * directly.
     */
    final void setMapIndex(int mapId) {
        mapIndex = mapId;
    }

    final int getPartCount(int elemIdx) {
        return partCounts[elemIdx] & 0xFF;
    }

    final int getFrameWidth(int frameIdx) {
        return frameWidths[frameIdx] & 0xFF;
    }

    final int getFrameHeight(int frameIdx) {
        return frameHeights[frameIdx] & 0xFF;
    }

    final int getElementByte2(int elemIdx) {
        return elementTable[(elemIdx << 2) + 2] & 0xFF;
    }

    final int getElementByte3(int elemIdx) {
        return elementTable[(elemIdx << 2) + 3] & 0xFF;
    }

    /**
     * Unlike the other two getters, this one returns the byte signed.
     */
    final int getElementByte1(int elemIdx) {
        return elementTable[(elemIdx << 2) + 1];
    }

    /**
     * Because + binds tighter than <<, idx is (partStart + partIdx) * 4, the start of that part's
     * entry. The result is signed.
     */
    final int getPartX(int elemIdx, int partIdx) {
        int idx = (partStart[elemIdx] + partIdx << 2);
        return partTable[idx + 1];
    }

    final int getPartY(int elemIdx, int partIdx) {
        int idx = (partStart[elemIdx] + partIdx << 2);
        return partTable[idx + 2];
    }

    final int getPartFrame(int elemIdx, int partIdx) {
        return partTable[(partStart[elemIdx] + partIdx << 2)];
    }

    /**
     * Reads byte 0 as a frame index, so the result is meaningful only for leaf parts, not
     * sub-elements.
     */
    final int getPartHeight(int elemIdx, int partIdx) {
        int idx = (partStart[elemIdx] + partIdx << 2);
        int fIdx = partTable[idx] & 0xFF;
        return frameHeights[fIdx] & 0xFF;
    }

    final int getSequencePartX(int seqIdx, int frameIdx, int partIdx) {
        int frameRecOff = (sequenceStart[seqIdx] + frameIdx) * 5;
        int elemIdx = frameRecords[frameRecOff] & 0xFF;
        return getPartY(elemIdx, partIdx);
    }

    final int getSequencePartY(int seqIdx, int frameIdx, int partIdx) {
        int frameRecOff = (sequenceStart[seqIdx] + frameIdx) * 5;
        int elemIdx = frameRecords[frameRecOff] & 0xFF;
        return getPartX(elemIdx, partIdx);
    }

    /**
     * Returns byte 0 of the record, which is an element index, not a frame image index.
     */
    final int getSequenceFrame(int seqIdx, int frameIdx) {
        int frameRecOff = (sequenceStart[seqIdx] + frameIdx) * 5;
        return frameRecords[frameRecOff] & 0xFF;
    }

    /**
     * Resets the frame and tick counters only; slotFinished and slotPaused keep their previous
     * values.
     */
    final void playSequence(int slot, int seqIdx, boolean loop) {
        slotSequence[slot] = seqIdx;
        slotFrame[slot] = 0;
        slotTicks[slot] = 0;
        slotLooping[slot] = loop;
    }

    final int getSlotFrame(int slot) {
        return slotFrame[slot];
    }

    /**
     * The duration comes from the record being left, since the offset is taken before the frame
     * moves. With durations 2, 1, 4 and no looping, calls 2, 3 and 7 advance the frame. After that
     * the frame stays at 2, slotFinished is true and the ticks keep rising. A duration of 0 acts
     * like 1 because the tick is counted before the compare.
     */
    final int advanceSlot(int slot) {
        int frameRecOff = (sequenceStart[slotSequence[slot]] + slotFrame[slot]) * 5;
        if (!slotPaused[slot]) {
            slotTicks[slot]++;
            if (slotTicks[slot] >= (frameRecords[frameRecOff + 1] & 0xFF)) {
                slotFrame[slot]++;
                if (slotFrame[slot] >= (sequenceFrameCounts[slotSequence[slot]] & 0xFF)) {
                    if (slotLooping[slot]) {
                        slotTicks[slot] = 0;
                        slotFrame[slot] = 0;
                    } else {
                        slotFrame[slot]--;
                        slotFinished[slot] = true;
                    }
                } else {
                    slotTicks[slot] = 0;
                }
            }
        }
        return slotFrame[slot];
    }

    /**
     * This steps back one tick. When the ticks go below zero, it moves to the previous frame and
     * takes that frame's duration.
     */
    public final void rewindSlot(int slot) {
        // Already at the very start of the sequence, so there is nothing to step back to.
        if (slotTicks[slot] == 0 && slotFrame[slot] == 0) return;
        slotTicks[slot]--;
        if (slotTicks[slot] < 0) {
            slotFrame[slot]--;
            int frameRecOff = (sequenceStart[slotSequence[slot]] + slotFrame[slot]) * 5;
            // The slot lands on the previous frame with its full duration. For example, ticks 0 on
            // frame 2, where frame 1 lasts 3, gives frame 1 with ticks 3, and the next advanceSlot
            // then moves forward again at once.
            slotTicks[slot] = frameRecords[frameRecOff + 1] & 0xFF;
        }
    }

    /**
     * While paused, advanceSlot still returns the current frame but counts no ticks.
     */
    public final void pauseSlot(int slot) {
        slotPaused[slot] = true;
    }

    public final void resumeSlot(int slot) {
        slotPaused[slot] = false;
    }

    final int getSlotFrameCount(int slot) {
        return sequenceFrameCounts[slotSequence[slot]] & 0xFF;
    }

    /**
     * Neither a range check nor a tick reset is done; the caller must keep frame below
     * getSlotFrameCount.
     */
    final int setSlotFrame(int slot, int frame) {
        slotFrame[slot] = frame;
        return slotFrame[slot];
    }

    /**
     * Always false for a looping slot. For a non-looping one it becomes true once advanceSlot has
     * reached the end, because the ticks are then left at or above the last record's duration.
     */
    final boolean isSlotLastFrame(int slot) {
        int frameRecOff = (sequenceStart[slotSequence[slot]] + slotFrame[slot]) * 5;
        return !slotLooping[slot]
            && slotFrame[slot] + 1 == (sequenceFrameCounts[slotSequence[slot]] & 0xFF)
            && slotTicks[slot] >= (frameRecords[frameRecOff + 1] & 0xFF);
    }

    /**
     * Combines the anchor (rPtr, rPtr2) with the record's signed offsets, and the sign flips on a
     * mirrored axis so the offset mirrors too. For example, with hAlign 0, rPtr 0 and byte 2 equal
     * to 5, offX is -5 and px moves right by 5; with hAlign 1, px moves left by 5. The record's
     * transform bits are then XORed into hAlign.
     */
    final void drawSlot(Graphics g, int slot, int px, int py, int hAlign, int rPtr, int rPtr2) {
        int frameRecOff = (sequenceStart[slotSequence[slot]] + slotFrame[slot]) * 5;
        int elemIdx = frameRecords[frameRecOff] & 0xFF;
        int offX, offY;
        if ((hAlign & 1) != 0) {
            offX = rPtr + frameRecords[frameRecOff + 2];
        } else {
            offX = rPtr - frameRecords[frameRecOff + 2];
        }
        if ((hAlign & 2) != 0) {
            offY = rPtr2 + frameRecords[frameRecOff + 3];
        } else {
            offY = rPtr2 - frameRecords[frameRecOff + 3];
        }
        px -= offX;
        py -= offY;
        hAlign ^= frameRecords[frameRecOff + 4] & 0xF;
        drawElement(g, elemIdx, px, py, hAlign, offX, offY);
    }

    /**
     * Same placement as drawSlot, but for an explicit sequence record, with no slot state.
     */
    final void drawSequenceFrame(Graphics g, int seqIdx, int frameIdx, int px, int py, int hAlign, int rPtr, int rPtr2) {
        int frameRecOff = (sequenceStart[seqIdx] + frameIdx) * 5;
        int elemIdx = frameRecords[frameRecOff] & 0xFF;
        int offX, offY;
        if ((hAlign & 1) != 0) {
            offX = rPtr + frameRecords[frameRecOff + 2];
        } else {
            offX = rPtr - frameRecords[frameRecOff + 2];
        }
        if ((hAlign & 2) != 0) {
            offY = rPtr2 + frameRecords[frameRecOff + 3];
        } else {
            offY = rPtr2 - frameRecords[frameRecOff + 3];
        }
        px -= offX;
        py -= offY;
        hAlign ^= frameRecords[frameRecOff + 4] & 0xF;
        drawElement(g, elemIdx, px, py, hAlign, offX, offY);
    }

    /**
     * Parts are drawn in table order, so later parts appear on top.
     */
    final void drawElement(Graphics g, int elemIdx, int px, int py, int hAlign, int rPtr, int rPtr2) {
        int count = partCounts[elemIdx] & 0xFF;
        for (int i = 0; i < count; i++) {
            drawPart(g, elemIdx, i, px, py, hAlign, rPtr, rPtr2);
        }
    }

    /**
     * On a flipped axis the part offset is negated. A leaf then also subtracts the frame size so
     * the image extends toward the mirrored side: px 100, part x 10, width 16 and hAlign 1 give
     * drawX 74, covering 74 to 89 instead of 110 to 125. Since & binds tighter than ^, the part's
     * low 4 flag bits are XORed into hAlign.
     */
    private void drawPart(Graphics g, int elemIdx, int partIdx, int px, int py, int hAlign, int rPtr, int rPtr2) {
        int idx = (partStart[elemIdx] + partIdx << 2);
        int trans = partTable[idx + 3] & 0xFF;
        int sub = partTable[idx] & 0xFF;
        int drawX, drawY;
        if ((hAlign & 1) != 0) {
            drawX = px - partTable[idx + 1];
        } else {
            drawX = px + partTable[idx + 1];
        }
        if ((hAlign & 2) != 0) {
            drawY = py - partTable[idx + 2];
        } else {
            drawY = py + partTable[idx + 2];
        }
        if ((trans & 16) != 0) {
            // sub-element: recursive
            drawElement(g, sub, drawX, drawY, hAlign ^ trans & 0xF, rPtr, rPtr2);
        } else {
            // leaf frame: draw image
            if ((hAlign & 1) != 0) {
                drawX -= frameWidths[sub] & 0xFF;
            }
            if ((hAlign & 2) != 0) {
                drawY -= frameHeights[sub] & 0xFF;
            }
            drawImage(g, sub, drawX, drawY, hAlign ^ trans & 0xF);
        }
    }

    /**
     * Remaps the frame, then skips it if it is empty or entirely outside the clip before any
     * decoding. It draws from the cache of the current page, or decodes and caches it on a miss.
     * Lazily created images always keep alpha.
     */
    final void drawImage(Graphics g, int frameIdx, int px, int py, int transform) {
        if (mapIndex >= 0) {
            frameIdx = indexMaps[mapIndex][frameIdx];
        }
        int w = frameWidths[frameIdx] & 0xFF;
        int h = frameHeights[frameIdx] & 0xFF;
        if (w <= 0 || h <= 0) return;

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        if (px + w < clipX || py + h < clipY || px >= clipX + clipW || py >= clipY + clipH) {
            return;
        }

        Image cached = null;
        if (imageCache != null && imageCache[currentPage] != null) {
            cached = imageCache[currentPage][frameIdx];
        }
        if (cached != null) {
            // With anchor 0 (top-left), px and py are the image's top-left corner after the
            // transform.
            g.drawRegion(cached, 0, 0, w, h, flipTable[transform & 7], px, py, 0);
        } else {
            int[] pixels = null;
            pixels = decodePixels(frameIdx);
            if (pixels == null) return;

            Image img = createImage(pixels, w, h, true);
            if (imageCache == null) {
                imageCache = new Image[paletteCount][];
            }
            if (imageCache[currentPage] == null) {
                imageCache[currentPage] = new Image[frameCount];
            }
            imageCache[currentPage][frameIdx] = img;
            g.drawRegion(img, 0, 0, w, h, flipTable[transform & 7], px, py, 0);
        }
    }

    /**
     * Expands one frame into row-major ARGB through the current page's palette. It returns null
     * when pixel data is released, the frame exceeds pixelBuffer, or the page has no palette.
     */
    private int[] decodePixels(int frameIdx) {
        if (pixelData == null || pixelOffsets == null) return null;

        int w = frameWidths[frameIdx] & 0xFF;
        int h = frameHeights[frameIdx] & 0xFF;
        if (w * h > pixelBuffer.length) return null;

        int[] pixels = pixelBuffer;
        int[] palette = palettes[currentPage];
        if (palette == null) return null;

        byte[] src = pixelData;
        int srcPos = pixelOffsets[frameIdx] & 0xFFFF;
        int dstPos = 0;
        int total = w * h;

        if (compression == 25840) {
            while (dstPos < total) {
                // For example, with pixelShift 4, byte 58 gives palette index 58 & 15 = 10 and run
                // 58 >> 4 = 3, which is 4 pixels.
                int b = src[srcPos++] & 0xFF;
                int colorIdx = b & pixelMask;
                int c = palette[colorIdx];
                int run = b >> pixelShift;
                // writes run + 1 pixels
                while (run-- >= 0) {
                    pixels[dstPos++] = c;
                }
            }
        } else if (compression == 10225) {
            while (dstPos < total) {
                // A byte above 127 starts a run of b-128 pixels in the next byte's colour;
                // otherwise the byte itself is a palette index from 0 to 127. For example, 133
                // then 7 writes 5 pixels of palette[7].
                int b = src[srcPos++] & 0xFF;
                if (b > 127) {
                    int c = palette[src[srcPos++] & 0xFF];
                    for (b -= 128; b > 0; b--) {
                        pixels[dstPos++] = c;
                    }
                } else {
                    pixels[dstPos++] = palette[b];
                }
            }
        } else if (compression == 22258) {
            while (dstPos < total) {
                // The reverse of the scheme above: a byte above 127 is followed by b-128 literal
                // indices, and a lower byte is a run count followed by one index. So 3 then 9
                // writes palette[9] three times.
                int b = src[srcPos++] & 0xFF;
                if (b > 127) {
                    for (b -= 128; b > 0; b--) {
                        pixels[dstPos++] = palette[src[srcPos++] & 0xFF];
                    }
                } else {
                    int c = palette[src[srcPos++] & 0xFF];
                    for (; b > 0; b--) {
                        pixels[dstPos++] = c;
                    }
                }
            }
        } else if (compression == 5632) {
            while (dstPos < total) {
                // Two 4-bit indices per byte, high nibble first.
                int b = src[srcPos] & 0xFF;
                pixels[dstPos++] = palette[b >> 4 & 0xF];
                pixels[dstPos++] = palette[b & 0xF];
                srcPos++;
            }
        } else if (compression == 1024) {
            while (dstPos < total) {
                // Four 2-bit indices per byte, highest bits first.
                int b = src[srcPos] & 0xFF;
                pixels[dstPos++] = palette[b >> 6 & 3];
                pixels[dstPos++] = palette[b >> 4 & 3];
                pixels[dstPos++] = palette[b >> 2 & 3];
                pixels[dstPos++] = palette[b & 3];
                srcPos++;
            }
        } else if (compression == 512) {
            while (dstPos < total) {
                // Eight 1-bit indices per byte, most significant bit first.
                int b = src[srcPos] & 0xFF;
                pixels[dstPos++] = palette[b >> 7 & 1];
                pixels[dstPos++] = palette[b >> 6 & 1];
                pixels[dstPos++] = palette[b >> 5 & 1];
                pixels[dstPos++] = palette[b >> 4 & 1];
                pixels[dstPos++] = palette[b >> 3 & 1];
                pixels[dstPos++] = palette[b >> 2 & 1];
                pixels[dstPos++] = palette[b >> 1 & 1];
                pixels[dstPos++] = palette[b & 1];
                srcPos++;
            }
        } else if (compression == 22018) {
            while (dstPos < total) {
                // One palette index per byte.
                pixels[dstPos++] = palette[src[srcPos++] & 0xFF];
            }
        }

        return pixels;
    }

    /**
     * Chooses the palette and cache row for drawing, and the colour branch for special glyphs in
     * drawText.
     */
    final void setCurrentPage(int page) {
        currentPage = page;
    }

    final int getCurrentPage() {
        return currentPage;
    }

    /**
     * A space adds frame 0's width plus 1 plus partTable[1], which acts as tracking. A '|' closes
     * a line, and '^' plus a digit switches the page until that line ends. Other characters up to
     * 255 go through charMap to an element index, whose first part's frame width, less that part's
     * x offset, gives the advance. A '^' must be followed by a character, or charAt throws.
     */
    final void measureText(String text) {
        maxLineWidth = 0;
        textHeight = lineHeight;
        int lineWidth = 0;
        int savedPal = currentPage;
        int start = textStart >= 0 ? textStart : 0;
        int end = textEnd >= 0 ? textEnd : text.length();
        for (int i = start; i < end; i++) {
            char ch = text.charAt(i);
            int code = ch;
            if (ch == ' ') {
                lineWidth += 1 + (frameWidths[0] & 0xFF) + partTable[1];
            } else if (code == 124) {
                if (lineWidth > maxLineWidth) {
                    maxLineWidth = lineWidth;
                }
                lineWidth = 0;
                currentPage = savedPal;
                textHeight += lineGap + lineHeight;
            } else if (code == 94) {
                i++;
                currentPage = text.charAt(i) - 48;
            } else if (code > 32) {
                if (code <= 255) {
                    code = charMap[1 + code % charMap[0] << 1];
                }
                // Mapped codes above 255, and characters above 255, which are never mapped, get
                // the fixed special width.
                if (code > 255) {
                    lineWidth += specialCharWidth;
                } else {
                    int elemIdx = partTable[partStart[code] << 2] & 0xFF;
                    // For example, frame width 7, first-part x 1, partTable[1] 0 and letterSpacing
                    // 0 give an advance of 7.
                    lineWidth += 1 + letterSpacing + (frameWidths[elemIdx] & 0xFF) - partTable[(partStart[code] << 2) + 1] + partTable[1];
                }
            }
        }
        if (lineWidth > maxLineWidth) {
            maxLineWidth = lineWidth;
        }
        if (maxLineWidth > 0) {
            // Removes the tracking and spacing added after the last character of the widest line.
            maxLineWidth -= partTable[1];
            maxLineWidth -= letterSpacing;
        }
        currentPage = savedPal;
    }

    /**
     * Align bits match MIDP Graphics anchors: RIGHT (8) or HCENTER (1) shift x by the full or half
     * width, and BOTTOM (32) or VCENTER (2) shift y by the full or half height. For example, width
     * 60 with align 1 starts 30 pixels left of px. The first part's y offset in partTable[2] moves
     * the baseline up.
     */
    final void drawText(Graphics g, String text, int px, int py, int align) {
        try {
            int startX = px;
            int startY = py - partTable[2];
            if ((align & 43) != 0) {
                measureText(text);
                if ((align & 8) != 0) {
                    startX -= maxLineWidth;
                } else if ((align & 1) != 0) {
                    startX -= maxLineWidth >> 1;
                }
                if ((align & 32) != 0) {
                    startY -= textHeight;
                } else if ((align & 2) != 0) {
                    startY -= textHeight >> 1;
                }
            }
            int curX = startX;
            int curY = startY;
            int savedPal = currentPage;
            int start = textStart >= 0 ? textStart : 0;
            int end = textEnd >= 0 ? textEnd : text.length();
            for (int i = start; i < end; i++) {
                char origCh = text.charAt(i);
                char ch = origCh;
                int code = origCh;
                if (origCh == ' ') {
                    curX += 1 + letterSpacing + (frameWidths[0] & 0xFF) + partTable[1];
                } else if (code == 124) {
                    curX = startX;
                    curY += lineGap + lineHeight;
                    currentPage = savedPal;
                } else if (code == 94) {
                    i++;
                    currentPage = text.charAt(i) - 48;
                } else if (code > 32) {
                    if (code <= 255) {
                        code = charMap[1 + code % charMap[0] << 1];
                    }
                    if (code > 255) {
                        // special character
                        int color = 0, outlineColor = 0;
                        // Colours depend on which shared sheet this is and on the current page.
                        // Neither switch sets outlineColor in its default case, so it stays 0.
                        if (this == GameUtil.primaryFont.sheet) {
                            switch (currentPage) {
                                case 0:
                                    color = 16777215;
                                    outlineColor = 0;
                                    break;
                                case 1:
                                    color = 4521983;
                                    outlineColor = 1114367;
                                    break;
                                case 2:
                                    color = 16777079;
                                    outlineColor = 16711680;
                                    break;
                                default:
                                    color = 16777215;
                                    break;
                            }
                        } else if (this == GameUtil.textRenderer.sheet) {
                            switch (currentPage) {
                                case 0:
                                    color = 16777215;
                                    break;
                                case 1:
                                    color = 16711680;
                                    break;
                                case 2:
                                    color = 4521983;
                                    break;
                                case 3:
                                    color = 16772608;
                                    break;
                                default:
                                    color = 16777215;
                                    break;
                            }
                        }
                        if (this == GameUtil.textRenderer.sheet) {
                            // Draws the glyph four times at one-pixel offsets as an outline, then
                            // once on top in the main colour, 12 pixels above curY.
                            g.setColor(0);
                            font.drawChar(g, ch, curX, curY - 12 - 1);
                            font.drawChar(g, ch, curX, curY - 12 + 1);
                            font.drawChar(g, ch, curX + 1, curY - 12);
                            font.drawChar(g, ch, curX - 1, curY - 12);
                            g.setColor(color);
                            font.drawChar(g, ch, curX, curY - 12);
                        } else if (this == GameUtil.primaryFont.sheet) {
                            g.setColor(outlineColor);
                            font.drawChar(g, ch, curX, curY - 12 - 1);
                            font.drawChar(g, ch, curX, curY - 12 + 1);
                            font.drawChar(g, ch, curX + 1, curY - 12);
                            font.drawChar(g, ch, curX - 1, curY - 12);
                            g.setColor(color);
                            font.drawChar(g, ch, curX, curY - 12);
                        }
                        curX += specialCharWidth;
                    } else {
                        // regular character
                        int elemIdx = partTable[partStart[code] << 2] & 0xFF;
                        // Regular glyphs are element indices drawn with no transform, and the pen
                        // then advances as in measureText.
                        drawElement(g, code, curX, curY, 0, 0, 0);
                        curX += 1 + letterSpacing + (frameWidths[elemIdx] & 0xFF) - partTable[(partStart[code] << 2) + 1] + partTable[1];
                    }
                }
            }
            currentPage = savedPal;
        } catch (Exception e) {
        }
    }

    /**
     * Records the end of each line in lineBreaks. A space or a special glyph marks a point where a
     * break is allowed; once the line is wider than maxWidth, the break is placed at the current
     * character. If that character is one of the listed punctuation marks, i is stepped past it so
     * it stays on the current line. A '|' forces a break at its own position. The final entry is
     * always the string length, and at most 200 entries fit.
     */
    private void computeLineBreaks(String text, int maxWidth) {
        int lineCount = 0;
        int end = text.length();
        int[] breaks = lineBreaks;
        int lineWidth = 0;
        int lastSpaceWidth = 0;
        for (int i = 0; i < end; i++) {
            char origCh = text.charAt(i);
            char ch = origCh;
            int code = origCh;
            if (origCh == ' ') {
                lastSpaceWidth = lineWidth;
                breaks[lineCount] = i;
                lineWidth += 1 + (frameWidths[0] & 0xFF) + partTable[1];
            } else if (code == 124) {
                lastSpaceWidth = 0;
                lineWidth = 0;
                breaks[lineCount++] = i;
            } else if (code == 94) {
                i++;
            } else if (code > 32) {
                if (code <= 255) {
                    code = charMap[1 + code % charMap[0] << 1];
                }
                if (code > 255) {
                    lineWidth += specialCharWidth;
                    lastSpaceWidth = lineWidth;
                } else {
                    int elemIdx = partTable[partStart[code] << 2] & 0xFF;
                    lineWidth += 1 + (frameWidths[elemIdx] & 0xFF) - partTable[(partStart[code] << 2) + 1] + partTable[1];
                }
                if (lineWidth > maxWidth && lastSpaceWidth != 0) {
                    if (i < text.length()) {
                        ch = text.charAt(i);
                        char nextCh = ch;
                        if (ch == ',' || nextCh == '.' || nextCh == '!' || nextCh == '?'
                            || nextCh == '\u3002' || nextCh == '\uff0c' || nextCh == '\u2026'
                            || nextCh == '\uff1b' || nextCh == '\uff01' || nextCh == '\uff1a'
                            || nextCh == '\u201c') {
                            i++;
                        }
                    }
                    lineWidth = lineWidth - lastSpaceWidth - letterSpacing - specialCharWidth;
                    lastSpaceWidth = 0;
                    breaks[lineCount++] = i;
                }
            }
        }
        breaks[lineCount++] = end;
        this.lineCount = lineCount;
    }

    /**
     * With lineHeight 14, lineGap 1 and 3 lines, ph is 15*3-1 = 44. Without wrap, scrolling is
     * clamped: height 30 and scrollY 20 shift the text up only 14. With wrap, the text scrolls in
     * a cycle of height+ph inside the clipped box: scrollY 0 places it just below the box, and
     * scrollY 74 places it there again.
     */
    final int drawParagraph(Graphics g, String text, int startX, int startY, int width, int height, int scrollY, boolean wrap, int align) {
        if (!linesComputed) {
            computeLineBreaks(text, width);
        }

        int curX, curY;
        int step = startY;

        // curX only positions the clip box; each line is aligned by drawText from startX.
        if ((align & 1) > 0) {
            curX = startX - (width >> 1);
            curY = startY;
        } else if ((align & 8) > 0) {
            curX = startX - width;
            curY = startY;
        } else {
            curX = startX;
            curY = startY;
        }

        int lines = lineCount;
        int[] breaks = lineBreaks;

        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();

        int ph = (lineHeight + lineGap) * lines - lineGap;
        if (wrap && ph >= height) {
            g.setClip(curX, curY, width, height);
        }

        if (!wrap) {
            if (ph >= height) {
                if (scrollY >= ph - height) {
                    curY -= ph - height;
                } else if (scrollY >= 0) {
                    curY -= scrollY;
                }
            }
        } else if (ph >= height) {
            curY -= scrollY % (height + ph) - height;
        }

        for (int i = 0; i < lines; i++) {
            textStart = i > 0 ? breaks[i - 1] : 0;
            textEnd = breaks[i];

            // Only lines from one line above the box top to the box bottom are drawn.
            if (curY >= step - (lineHeight + lineGap)) {
                if (curY < step + height) {
                    // A line that starts at a forced '|' break would otherwise begin with that
                    // '|'.
                    if (textStart <= text.length() - 1 && text.charAt(textStart) == '|') {
                        textStart++;
                    }
                    drawText(g, text, startX, curY, align);
                }
            }
            curY += lineHeight + lineGap;
        }

        // Restores the whole-string range so later measureText and drawText calls are not limited
        // to the last line.
        textStart = -1;
        textEnd = -1;

        if (wrap && ph >= height) {
            g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
        }

        // Without wrap, this returns ph minus scrollY, so ph 44 and scrollY 10 give 34; with wrap,
        // height is also subtracted.
        return !wrap ? ph - scrollY : ph - height - scrollY;
    }

    private static void collectGarbage() {
        System.gc();
    }

    /**
     * Each time image creation throws an Error, such as running out of memory, it collects garbage
     * and tries again until it succeeds.
     */
    private static Image createImage(int[] pixels, int w, int h, boolean hasAlpha) {
        do {
            try {
                return Image.createRGBImage(pixels, w, h, hasAlpha);
            } catch (Error e) {
                System.gc();
            }
        } while (true);
    }
}
