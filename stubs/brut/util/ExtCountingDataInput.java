/*
 * Small replacement for org.apktool:brut.j.util (ExtCountingDataInput), not served by Maven
 * Central: little-endian input that knows its position.
 */
package brut.util;

import com.google.common.io.LittleEndianDataInputStream;

import java.io.IOException;
import java.util.logging.Logger;

public class ExtCountingDataInput extends ExtDataInput {

    private static final Logger LOGGER = Logger.getLogger(ExtCountingDataInput.class.getName());

    public ExtCountingDataInput(LittleEndianDataInputStream in) {
        super(in, in);
    }

    public int position() {
        return mPosition;
    }

    public int remaining() throws IOException {
        return mStream.available();
    }

    /** Reads up to length ints, stopping early once maxPosition is reached. */
    public int[] readSafeIntArray(int length, long maxPosition) throws IOException {
        int[] array = new int[length];
        for (int i = 0; i < length; i++) {
            if (position() >= maxPosition) {
                LOGGER.warning(String.format("Bad string block: string entry is at %d, past end at %d", position(), maxPosition));
                return array;
            }
            array[i] = readInt();
        }
        return array;
    }
}
