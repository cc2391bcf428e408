/*
 * Checks GameTask's static pixel helpers with fixed numbers: fade levels over time, 4444 colour
 * packing and expanding, and alpha capping.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PixelHelpersTest {

    @Test
    public void fadeLevelRisesHoldsAndFalls() {
        assertEquals(7, GameTask.fadeLevel(8, 2, 0));
        assertEquals(15, GameTask.fadeLevel(8, 4, 0));
        assertEquals(7, GameTask.fadeLevel(8, 6, 0));
        // a negative ramp spans the whole length, a positive one is its own length
        assertEquals(7, GameTask.fadeLevel(8, 4, -1));
        assertEquals(6, GameTask.fadeLevel(22, 20, 5));
    }

    @Test
    public void coloursPackToNibblesAndExpandBack() {
        // Packing scales each 8-bit channel down to four bits, so red 0x80 becomes 7, not 8.
        // Expanding puts each nibble back at the top of its byte, so 0xF becomes 0xF0.
        assertEquals((short) 0x07F1, GameTask.toColor4444(0x0080FF11));
        assertEquals(0x0080F000, GameTask.expandColor((short) 0x08F0));
        assertEquals(0xF0F0F0F0, GameTask.expandColor((short) 0xFFFF));
    }

    @Test
    public void tintPixelsCapsTheAlphaOnly() {
        short[] pixels = { (short) 0xF123, 0x3456, 0x0789 };
        // Only alpha nibbles above the cap are lowered, so 0xF drops to 4 while 3 and 0 stay. A
        // cap of 0 clears every alpha and leaves the colours alone.
        assertArrayEquals(new short[] { 0x4123, 0x3456, 0x0789 }, GameTask.tintPixels(pixels, 0x4000));
        assertArrayEquals(pixels, GameTask.tintPixels(pixels, 0xF000));
        assertArrayEquals(new short[] { 0x0123, 0x0456, 0x0789 }, GameTask.tintPixels(pixels, 0));
    }
}
