/*
 * Loads binary item tables into three in-memory sets, one per mode 0, 1 or 2, and builds Item
 * objects from single records. loadTable parses a whole resource into the load* staging arrays,
 * one row per record, then hands them to that mode's table fields and clears the staging
 * references. loadRecord points the current* fields at one row and copies chosen slots into a new
 * Item by the record's kind byte. Kind, id, name and description sit in reserved leading slots, so
 * item-specific header, short and string values start later.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class GameDataTables {
    /**
     * Each group of constants restarts at zero, so values of different groups coincide and only
     * mean something next to their own group.
     */
    public static final int GROUP_F0 = 0;
    public static final int GROUP_F1 = 1;
    public static final int GROUP_F2 = 2;

    public static final int GROUP_G0 = 0;
    public static final int GROUP_G1 = 1;

    public static final int GROUP_H0 = 0;
    public static final int GROUP_H1 = 1;
    public static final int GROUP_H2 = 2;
    public static final int GROUP_H3 = 3;
    public static final int GROUP_H4 = 4;
    public static final int GROUP_H5 = 5;

    /**
     * Number of trailing strings a mode 2 record carries, matching the four extra string slots and
     * the four UTF reads in loadTable.
     */
    private static final int BUFFER_SIZE = 4;
    public static final int GROUP_I0 = 0;
    public static final int GROUP_I1 = 1;
    public static final int GROUP_I2 = 2;
    public static final int GROUP_I3 = 3;

    public static final int GROUP_J0 = 0;

    public static final int GROUP_K0 = 0;
    public static final int GROUP_K1 = 1;
    public static final int GROUP_K2 = 2;
    public static final int GROUP_K3 = 3;
    public static final int GROUP_K4 = 4;

    public static final int GROUP_L0 = 0;
    public static final int GROUP_L1 = 1;
    public static final int GROUP_L2 = 2;

    public static final int GROUP_M0 = 0;
    public static final int GROUP_M1 = 1;
    public static final int GROUP_M2 = 2;

    /**
     * Rows of the record chosen by the latest loadRecord call; they refer to the table arrays
     * themselves, so writing through them changes the loaded table.
     */
    public static short[] currentShorts = null;
    public static int[] currentInts = null;
    public static boolean[] currentFlags = null;
    public static short[][] currentShortGrid = null;
    public static byte[] currentHeader = null;
    public static String[] currentStrings = null;
    public static byte[][] currentByteGrid = null;
    public static byte[] currentBytes = null;

    public static int activeMode = 0;

    /**
     * Tables of mode 1, one row per record, assigned whole by loadTable; row i of every array
     * belongs to the same record.
     */
    public static short[][] mode1Shorts = null;
    public static int[][] mode1Ints = null;
    public static boolean[][] mode1Flags = null;
    public static short[][][] mode1ShortGrids = null;
    public static byte[][] mode1Headers = null;
    public static String[][] mode1Strings = null;
    public static byte[][][] mode1ByteGrids = null;
    public static byte[][] mode1Bytes = null;
    public static int spareIndexA = 0;

    /**
     * Tables of mode 0, laid out the same way as the mode 1 set.
     */
    public static short[][] mode0Shorts = null;
    public static int[][] mode0Ints = null;
    public static boolean[][] mode0Flags = null;
    public static short[][][] mode0ShortGrids = null;
    public static byte[][] mode0Headers = null;
    public static String[][] mode0Strings = null;
    public static byte[][][] mode0ByteGrids = null;
    public static byte[][] mode0Bytes = null;
    public static int spareIndexB = 0;

    /**
     * Tables of mode 2; their string rows have four extra trailing slots and their byte-grid rows
     * one extra trailing array.
     */
    public static short[][] mode2Shorts = null;
    public static int[][] mode2Ints = null;
    public static boolean[][] mode2Flags = null;
    public static short[][][] mode2ShortGrids = null;
    public static byte[][] mode2Headers = null;
    public static String[][] mode2Strings = null;
    public static byte[][][] mode2ByteGrids = null;
    public static byte[][] mode2Bytes = null;

    public static String[][] spareStrings = null;
    public static byte[] spareBytes = null;

    /**
     * Staging arrays filled while loadTable parses and set back to null once handed to a mode's
     * tables; after a read error they keep the partly parsed rows.
     */
    public static short[][] loadShorts = null;
    public static int[][] loadInts = null;
    public static boolean[][] loadFlags = null;
    public static short[][][] loadShortGrids = null;
    public static byte[][] loadHeaders = null;
    public static String[][] loadStrings = null;
    public static byte[][][] loadByteGrids = null;
    public static byte[][] loadBytes = null;

    private static int spareIndexC = 0;

    /**
     * Parses every record of the resource at path and stores them as the given mode's tables;
     * other modes are parsed and then dropped. Record layout, each count a signed byte: kind byte,
     * name and description strings, id short, then counted header bytes, shorts, ints, booleans,
     * strings, byte arrays, short arrays and bytes, and in mode 2 a trailing byte array, one
     * skipped byte and four strings.
     */
    public static void loadTable(String path, int mode) {
        DataInputStream stream = MathUtil.openResource(path);

        try {
            // The record count is a short; zero leaves every table empty but still replaces the
            // mode's old ones.
            int cnt = stream.readShort();
            loadHeaders = new byte[cnt][];
            loadShorts = new short[cnt][];
            loadInts = new int[cnt][];
            loadFlags = new boolean[cnt][];
            loadShortGrids = new short[cnt][][];
            loadBytes = new byte[cnt][];
            loadStrings = new String[cnt][];
            loadByteGrids = new byte[cnt][][];

            // Fields must be read in exactly this order, since the stream has no markers between
            // them; a length that does not match the file shifts every later value.
            for (int idx = 0; idx < cnt; ++idx) {
                byte kind = stream.readByte(); // kind
                String name = stream.readUTF(); // name
                String description = stream.readUTF(); // description
                short itemId = stream.readShort(); // id
                byte headerLength = stream.readByte(); // header length
                // One slot larger than the stored length so the kind byte can sit at index 0: a
                // length of 3 gives [kind, b1, b2, b3].
                loadHeaders[idx] = new byte[headerLength + 1];

                int j;
                for (j = 1; j < loadHeaders[idx].length; ++j) {
                    loadHeaders[idx][j] = stream.readByte();
                }

                // Set after the loop because the kind was read first and held in a local until its
                // row existed.
                loadHeaders[idx][0] = kind;
                // Same scheme for shorts: slot 0 gets the id and the stored values fill from index
                // 1.
                loadShorts[idx] = new short[stream.readByte() + 1];

                for (j = 1; j < loadShorts[idx].length; ++j) {
                    loadShorts[idx][j] = stream.readShort();
                }

                loadShorts[idx][0] = itemId;
                // Ints, flags, byte arrays, short arrays and plain bytes start at index 0 with no
                // reserved slot.
                loadInts[idx] = new int[stream.readByte() + 0];

                for (j = 0; j < loadInts[idx].length; ++j) {
                    loadInts[idx][j] = stream.readInt();
                }

                loadFlags[idx] = new boolean[stream.readByte() + 0];

                for (j = 0; j < loadFlags[idx].length; ++j) {
                    loadFlags[idx][j] = stream.readBoolean();
                }

                int extraSlots;
                // Mode 2 reserves four more string slots at the end for the strings read after the
                // rest of the record.
                if (mode == 2) {
                    extraSlots = 4;
                } else {
                    extraSlots = 0;
                }

                // Two leading slots hold name and description and stored strings fill from 2. In
                // mode 2 with two stored strings the row has 8 slots, [name, description, s0, s1,
                // e0, e1, e2, e3], and the loop reads only j = 2 and 3.
                loadStrings[idx] = new String[stream.readByte() + 2 + extraSlots];

                for (j = 2; j < loadStrings[idx].length - extraSlots; ++j) {
                    loadStrings[idx][j] = stream.readUTF();
                }

                loadStrings[idx][0] = name;
                loadStrings[idx][1] = description;
                // extraSlots is reused: from here it counts the one trailing byte-grid array of
                // mode 2, not the four strings.
                if (mode == 2) {
                    extraSlots = 1;
                }
                loadByteGrids[idx] = new byte[stream.readByte() + 0 + extraSlots][];

                // Each inner array has its own byte length followed by that many bytes; the
                // reserved last array stays null until the mode 2 tail.
                for (j = 0; j < loadByteGrids[idx].length - extraSlots; ++j) {
                    loadByteGrids[idx][j] = new byte[stream.readByte()];

                    for (int k = 0; k < loadByteGrids[idx][j].length; ++k) {
                        loadByteGrids[idx][j][k] = stream.readByte();
                    }
                }

                loadShortGrids[idx] = new short[stream.readByte() + 0][];

                // Short arrays use the same length-then-values form, with the values read as
                // shorts.
                for (j = 0; j < loadShortGrids[idx].length; ++j) {
                    loadShortGrids[idx][j] = new short[stream.readByte()];

                    for (int k = 0; k < loadShortGrids[idx][j].length; ++k) {
                        loadShortGrids[idx][j][k] = stream.readShort();
                    }
                }

                loadBytes[idx] = new byte[stream.readByte() + 0];

                for (j = 0; j < loadBytes[idx].length; ++j) {
                    loadBytes[idx][j] = stream.readByte();
                }

                // Mode 2 tail: fills the reserved last byte array, skips one byte whose value is
                // not kept, then reads four strings into the last four string slots.
                if (mode == 2) {
                    loadByteGrids[idx][loadByteGrids[idx].length - 1] = new byte[stream.readByte()];

                    for (j = 0; j < loadByteGrids[idx][loadByteGrids[idx].length - 1].length; ++j) {
                        loadByteGrids[idx][loadByteGrids[idx].length - 1][j] = stream.readByte();
                    }

                    stream.skip(1L);

                    for (j = 0; j < 4; ++j) {
                        // length - 4 + j addresses the last four slots, so with 8 slots j covers
                        // indices 4 to 7.
                        loadStrings[idx][loadStrings[idx].length - 4 + j] = stream.readUTF();
                    }
                }
            }

            // Whole arrays are handed over, not copied, so staging and mode fields refer to the
            // same objects until the staging fields are cleared.
            switch (mode) {
                case 0: {
                    GameDataTables.mode0Shorts = GameDataTables.loadShorts;
                    GameDataTables.mode0Ints = GameDataTables.loadInts;
                    GameDataTables.mode0Flags = GameDataTables.loadFlags;
                    GameDataTables.mode0ShortGrids = GameDataTables.loadShortGrids;
                    GameDataTables.mode0Headers = GameDataTables.loadHeaders;
                    GameDataTables.mode0Strings = GameDataTables.loadStrings;
                    GameDataTables.mode0ByteGrids = GameDataTables.loadByteGrids;
                    GameDataTables.mode0Bytes = GameDataTables.loadBytes;
                }
                break;
                case 1: {
                    GameDataTables.mode1Shorts = GameDataTables.loadShorts;
                    GameDataTables.mode1Ints = GameDataTables.loadInts;
                    GameDataTables.mode1Flags = GameDataTables.loadFlags;
                    GameDataTables.mode1ShortGrids = GameDataTables.loadShortGrids;
                    GameDataTables.mode1Headers = GameDataTables.loadHeaders;
                    GameDataTables.mode1Strings = GameDataTables.loadStrings;
                    GameDataTables.mode1ByteGrids = GameDataTables.loadByteGrids;
                    GameDataTables.mode1Bytes = GameDataTables.loadBytes;
                }
                break;
                case 2: {
                    GameDataTables.mode2Shorts = GameDataTables.loadShorts;
                    GameDataTables.mode2Ints = GameDataTables.loadInts;
                    GameDataTables.mode2Flags = GameDataTables.loadFlags;
                    GameDataTables.mode2ShortGrids = GameDataTables.loadShortGrids;
                    GameDataTables.mode2Headers = GameDataTables.loadHeaders;
                    GameDataTables.mode2Strings = GameDataTables.loadStrings;
                    GameDataTables.mode2ByteGrids = GameDataTables.loadByteGrids;
                    GameDataTables.mode2Bytes = GameDataTables.loadBytes;
                }
                break;
            }

            // After this the mode's tables hold the only references, and a later loadTable starts
            // from fresh arrays.
            GameDataTables.loadHeaders = null;
            GameDataTables.loadShorts = null;
            GameDataTables.loadInts = null;
            GameDataTables.loadFlags = null;
            GameDataTables.loadShortGrids = null;
            GameDataTables.loadBytes = null;
            GameDataTables.loadStrings = null;
            GameDataTables.loadByteGrids = null;
            return;
        } catch (IOException e) {
            return;
        } finally {
            // The finally block closes the stream on every path, including both returns; a failing
            // close is ignored.
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Builds an Item from row index of the given mode's tables. loadTable must already have filled
     * that mode, and index must be below its record count. The record's kind picks which slots are
     * copied; a kind with no case gets only the common fields set at the end.
     */
    public static Item loadRecord(int mode, int index) {
        // Pointing the current* fields at the row lets the copying below read one set of fields
        // whatever the mode.
        switch (mode) {
            case 0:
                GameDataTables.currentShorts = GameDataTables.mode0Shorts[index];
                GameDataTables.currentInts = GameDataTables.mode0Ints[index];
                GameDataTables.currentFlags = GameDataTables.mode0Flags[index];
                GameDataTables.currentShortGrid = GameDataTables.mode0ShortGrids[index];
                GameDataTables.currentHeader = GameDataTables.mode0Headers[index];
                GameDataTables.currentStrings = GameDataTables.mode0Strings[index];
                GameDataTables.currentByteGrid = GameDataTables.mode0ByteGrids[index];
                GameDataTables.currentBytes = GameDataTables.mode0Bytes[index];
                break;
            case 1:
                GameDataTables.currentShorts = GameDataTables.mode1Shorts[index];
                GameDataTables.currentInts = GameDataTables.mode1Ints[index];
                GameDataTables.currentFlags = GameDataTables.mode1Flags[index];
                GameDataTables.currentShortGrid = GameDataTables.mode1ShortGrids[index];
                GameDataTables.currentHeader = GameDataTables.mode1Headers[index];
                GameDataTables.currentStrings = GameDataTables.mode1Strings[index];
                GameDataTables.currentByteGrid = GameDataTables.mode1ByteGrids[index];
                GameDataTables.currentBytes = GameDataTables.mode1Bytes[index];
                break;
            case 2:
                GameDataTables.currentShorts = GameDataTables.mode2Shorts[index];
                GameDataTables.currentInts = GameDataTables.mode2Ints[index];
                GameDataTables.currentFlags = GameDataTables.mode2Flags[index];
                GameDataTables.currentShortGrid = GameDataTables.mode2ShortGrids[index];
                GameDataTables.currentHeader = GameDataTables.mode2Headers[index];
                GameDataTables.currentStrings = GameDataTables.mode2Strings[index];
                GameDataTables.currentByteGrid = GameDataTables.mode2ByteGrids[index];
                GameDataTables.currentBytes = GameDataTables.mode2Bytes[index];
                break;
        }

        // Header slot 0 holds the kind written by loadTable, which is why type-specific header
        // bytes begin at index 1.
        byte kind = GameDataTables.currentHeader[0];
        Item ic = new Item();
        switch (mode) {
            case 0: {
                switch (kind) {
                    // Mode 0, kind 0 reads header 1 to 3, shorts 1 to 6, the first short array,
                    // string 2 and bytes 0 to 5, so its record needs at least three header bytes,
                    // six shorts, one short array, one stored string and six bytes.
                    case 0: {
                        ic.hdrA = GameDataTables.currentHeader[1];
                        ic.hdrB = GameDataTables.currentHeader[2];
                        ic.hdrC = GameDataTables.currentHeader[3];
                        ic.shortA = GameDataTables.currentShorts[1];
                        ic.shortB = GameDataTables.currentShorts[2];
                        ic.shortC = GameDataTables.currentShorts[3];
                        ic.shortD = GameDataTables.currentShorts[4];
                        ic.shortE = GameDataTables.currentShorts[5];
                        ic.shortF = GameDataTables.currentShorts[6];
                        ic.gridA = GameDataTables.currentShortGrid[0];
                        ic.textA = GameDataTables.currentStrings[2];
                        ic.dataA = GameDataTables.currentBytes[0];
                        ic.dataB = GameDataTables.currentBytes[1];
                        ic.dataC = GameDataTables.currentBytes[2];
                        ic.dataD = GameDataTables.currentBytes[3];
                        ic.dataE = GameDataTables.currentBytes[4];
                        ic.dataF = GameDataTables.currentBytes[5];
                    }
                    break;
                    // Mode 0, kind 1 needs two header bytes, eight shorts, two short arrays and
                    // four bytes, and reads no strings beyond name and description.
                    case 1: {
                        ic.hdrB = GameDataTables.currentHeader[1];
                        ic.hdrC = GameDataTables.currentHeader[2];
                        ic.shortA = GameDataTables.currentShorts[1];
                        ic.shortB = GameDataTables.currentShorts[2];
                        ic.shortG = GameDataTables.currentShorts[3];
                        ic.shortH = GameDataTables.currentShorts[4];
                        ic.shortI = GameDataTables.currentShorts[5];
                        ic.shortF = GameDataTables.currentShorts[6];
                        ic.shortJ = GameDataTables.currentShorts[7];
                        ic.shortK = GameDataTables.currentShorts[8];
                        ic.gridB = GameDataTables.currentShortGrid[0];
                        ic.gridC = GameDataTables.currentShortGrid[1];
                        ic.dataB = GameDataTables.currentBytes[0];
                        ic.dataC = GameDataTables.currentBytes[1];
                        ic.dataD = GameDataTables.currentBytes[2];
                        ic.dataE = GameDataTables.currentBytes[3];
                    }
                    break;
                    // Mode 0, kind 2 needs three header bytes, twelve shorts, two short arrays,
                    // one stored string and five bytes. Fields do not keep fixed positions across
                    // kinds: dataD comes from byte 0 here but from byte 2 in kind 1.
                    case 2: {
                        ic.hdrB = GameDataTables.currentHeader[1];
                        ic.hdrD = GameDataTables.currentHeader[2];
                        ic.hdrC = GameDataTables.currentHeader[3];
                        ic.shortA = GameDataTables.currentShorts[1];
                        ic.shortB = GameDataTables.currentShorts[2];
                        ic.shortC = GameDataTables.currentShorts[3];
                        ic.shortD = GameDataTables.currentShorts[4];
                        ic.shortG = GameDataTables.currentShorts[5];
                        ic.shortI = GameDataTables.currentShorts[6];
                        ic.shortF = GameDataTables.currentShorts[7];
                        ic.shortJ = GameDataTables.currentShorts[8];
                        ic.shortK = GameDataTables.currentShorts[9];
                        ic.shortL = GameDataTables.currentShorts[10];
                        ic.shortM = GameDataTables.currentShorts[11];
                        ic.shortH = GameDataTables.currentShorts[12];
                        ic.gridB = GameDataTables.currentShortGrid[0];
                        ic.gridC = GameDataTables.currentShortGrid[1];
                        ic.textB = GameDataTables.currentStrings[2];
                        ic.dataD = GameDataTables.currentBytes[0];
                        ic.dataC = GameDataTables.currentBytes[1];
                        ic.dataE = GameDataTables.currentBytes[2];
                        ic.dataF = GameDataTables.currentBytes[3];
                        ic.dataB = GameDataTables.currentBytes[4];
                    }
                    break;
                }
            }
            break;
            case 1: {
                switch (kind) {
                    // Mode 1, kind 0 needs five header bytes, five shorts, two flags and one byte,
                    // and reads no short arrays.
                    case 0: {
                        ic.hdrE = GameDataTables.currentHeader[1];
                        ic.hdrF = GameDataTables.currentHeader[2];
                        ic.hdrG = GameDataTables.currentHeader[3];
                        ic.hdrH = GameDataTables.currentHeader[4];
                        ic.hdrC = GameDataTables.currentHeader[5];
                        ic.shortA = GameDataTables.currentShorts[1];
                        ic.shortB = GameDataTables.currentShorts[2];
                        ic.shortO = GameDataTables.currentShorts[3];
                        ic.shortP = GameDataTables.currentShorts[4];
                        ic.shortQ = GameDataTables.currentShorts[5];
                        ic.flagA = GameDataTables.currentFlags[0];
                        ic.flagB = GameDataTables.currentFlags[1];
                        ic.dataG = GameDataTables.currentBytes[0];
                    }
                    break;
                    // Mode 1, kind 1 needs two header bytes, three shorts and two bytes.
                    case 1: {
                        ic.hdrB = GameDataTables.currentHeader[1];
                        ic.hdrC = GameDataTables.currentHeader[2];
                        ic.shortA = GameDataTables.currentShorts[1];
                        ic.shortB = GameDataTables.currentShorts[2];
                        ic.shortN = GameDataTables.currentShorts[3];
                        ic.dataG = GameDataTables.currentBytes[0];
                        ic.dataH = GameDataTables.currentBytes[1];
                    }
                    break;
                    // Mode 1, kind 2 needs two header bytes, two shorts, five flags and one byte;
                    // flagA comes from flag 4 here but from flag 0 in kind 0.
                    case 2: {
                        ic.hdrE = GameDataTables.currentHeader[1];
                        ic.hdrC = GameDataTables.currentHeader[2];
                        ic.shortA = GameDataTables.currentShorts[1];
                        ic.shortB = GameDataTables.currentShorts[2];
                        ic.flagC = GameDataTables.currentFlags[0];
                        ic.flagD = GameDataTables.currentFlags[1];
                        ic.flagE = GameDataTables.currentFlags[2];
                        ic.flagF = GameDataTables.currentFlags[3];
                        ic.flagA = GameDataTables.currentFlags[4];
                        ic.dataG = GameDataTables.currentBytes[0];
                    }
                    break;
                    // Mode 1, kind 3 needs one header byte, two shorts, one flag, one stored
                    // string and one byte.
                    case 3: {
                        ic.hdrC = GameDataTables.currentHeader[1];
                        ic.shortA = GameDataTables.currentShorts[1];
                        ic.shortB = GameDataTables.currentShorts[2];
                        ic.flagG = GameDataTables.currentFlags[0];
                        ic.textC = GameDataTables.currentStrings[2];
                        ic.dataI = GameDataTables.currentBytes[0];
                    }
                    break;
                    // Mode 1, kind 4 needs one header byte, six shorts and one stored string,
                    // which goes into ic.path.
                    case 4: {
                        ic.hdrC = GameDataTables.currentHeader[1];
                        ic.shortA = GameDataTables.currentShorts[1];
                        ic.shortB = GameDataTables.currentShorts[2];
                        ic.shortR = GameDataTables.currentShorts[3];
                        ic.shortS = GameDataTables.currentShorts[4];
                        ic.shortT = GameDataTables.currentShorts[5];
                        ic.shortU = GameDataTables.currentShorts[6];
                        ic.path = GameDataTables.currentStrings[2];
                    }
                }
            }
            break;
            case 2: {
                switch (kind) {
                    // Mode 2, kind 0 needs seven header bytes, seven shorts, one int, five flags,
                    // two stored strings and nine bytes.
                    case 0: {
                        ic.hdrI = GameDataTables.currentHeader[1];
                        ic.hdrJ = GameDataTables.currentHeader[2];
                        ic.hdrK = GameDataTables.currentHeader[3];
                        ic.hdrE = GameDataTables.currentHeader[4];
                        ic.hdrA = GameDataTables.currentHeader[5];
                        ic.hdrL = GameDataTables.currentHeader[6];
                        ic.hdrC = GameDataTables.currentHeader[7];
                        ic.shortV = GameDataTables.currentShorts[1];
                        ic.shortW = GameDataTables.currentShorts[2];
                        ic.shortX = GameDataTables.currentShorts[3];
                        ic.shortY = GameDataTables.currentShorts[4];
                        ic.shortZ = GameDataTables.currentShorts[5];
                        ic.shortAa = GameDataTables.currentShorts[6];
                        ic.shortAb = GameDataTables.currentShorts[7];
                        ic.intA = GameDataTables.currentInts[0];
                        ic.flagH = GameDataTables.currentFlags[0];
                        ic.flagI = GameDataTables.currentFlags[1];
                        ic.flagJ = GameDataTables.currentFlags[2];
                        ic.flagK = GameDataTables.currentFlags[3];
                        ic.flagL = GameDataTables.currentFlags[4];
                        ic.textD = GameDataTables.currentStrings[2];
                        ic.textE = GameDataTables.currentStrings[3];
                        ic.dataG = GameDataTables.currentBytes[0];
                        ic.dataC = GameDataTables.currentBytes[1];
                        ic.dataA = GameDataTables.currentBytes[2];
                        ic.dataJ = GameDataTables.currentBytes[3];
                        ic.dataK = GameDataTables.currentBytes[4];
                        ic.dataL = GameDataTables.currentBytes[5];
                        ic.dataM = GameDataTables.currentBytes[6];
                        ic.dataN = GameDataTables.currentBytes[7];
                        ic.dataO = GameDataTables.currentBytes[8];
                    }
                    break;
                    // Mode 2, kind 1 needs nine header bytes, eight shorts, one int, seven flags,
                    // two stored strings and seven bytes.
                    case 1: {
                        ic.hdrM = GameDataTables.currentHeader[1];
                        ic.hdrN = GameDataTables.currentHeader[2];
                        ic.hdrI = GameDataTables.currentHeader[3];
                        ic.hdrJ = GameDataTables.currentHeader[4];
                        ic.hdrK = GameDataTables.currentHeader[5];
                        ic.hdrE = GameDataTables.currentHeader[6];
                        ic.hdrO = GameDataTables.currentHeader[7];
                        ic.hdrP = GameDataTables.currentHeader[8];
                        ic.hdrC = GameDataTables.currentHeader[9];
                        ic.shortAc = GameDataTables.currentShorts[1];
                        ic.shortAd = GameDataTables.currentShorts[2];
                        ic.shortV = GameDataTables.currentShorts[3];
                        ic.shortW = GameDataTables.currentShorts[4];
                        ic.shortX = GameDataTables.currentShorts[5];
                        ic.shortAe = GameDataTables.currentShorts[6];
                        ic.shortAa = GameDataTables.currentShorts[7];
                        ic.shortAb = GameDataTables.currentShorts[8];
                        ic.intA = GameDataTables.currentInts[0];
                        ic.flagB = GameDataTables.currentFlags[0];
                        ic.flagM = GameDataTables.currentFlags[1];
                        ic.flagH = GameDataTables.currentFlags[2];
                        ic.flagI = GameDataTables.currentFlags[3];
                        ic.flagJ = GameDataTables.currentFlags[4];
                        ic.flagK = GameDataTables.currentFlags[5];
                        ic.flagL = GameDataTables.currentFlags[6];
                        ic.textD = GameDataTables.currentStrings[2];
                        ic.textE = GameDataTables.currentStrings[3];
                        ic.dataG = GameDataTables.currentBytes[0];
                        ic.dataP = GameDataTables.currentBytes[1];
                        ic.dataK = GameDataTables.currentBytes[2];
                        ic.dataL = GameDataTables.currentBytes[3];
                        ic.dataM = GameDataTables.currentBytes[4];
                        ic.dataN = GameDataTables.currentBytes[5];
                        ic.dataO = GameDataTables.currentBytes[6];
                    }
                    break;
                    // Mode 2, kind 2 needs five header bytes, ten shorts, one int, two short
                    // arrays, two stored strings and two bytes.
                    case 2: {
                        ic.hdrQ = GameDataTables.currentHeader[1];
                        ic.hdrR = GameDataTables.currentHeader[2];
                        ic.hdrS = GameDataTables.currentHeader[3];
                        ic.hdrT = GameDataTables.currentHeader[4];
                        ic.hdrC = GameDataTables.currentHeader[5];
                        ic.shortC = GameDataTables.currentShorts[1];
                        ic.shortD = GameDataTables.currentShorts[2];
                        ic.shortG = GameDataTables.currentShorts[3];
                        ic.shortI = GameDataTables.currentShorts[4];
                        ic.shortF = GameDataTables.currentShorts[5];
                        ic.shortM = GameDataTables.currentShorts[6];
                        ic.shortJ = GameDataTables.currentShorts[7];
                        ic.shortK = GameDataTables.currentShorts[8];
                        ic.shortL = GameDataTables.currentShorts[9];
                        ic.shortAb = GameDataTables.currentShorts[10];
                        ic.intA = GameDataTables.currentInts[0];
                        ic.gridB = GameDataTables.currentShortGrid[0];
                        ic.gridD = GameDataTables.currentShortGrid[1];
                        ic.textD = GameDataTables.currentStrings[2];
                        ic.textE = GameDataTables.currentStrings[3];
                        ic.dataA = GameDataTables.currentBytes[0];
                        ic.dataK = GameDataTables.currentBytes[1];
                    }
                }

                // Every mode 2 record, whatever its kind, also gets the reserved last byte array
                // and the last four strings; with an 8-slot string row extraTexts[i] comes from
                // index 8 - 4 + i, that is 4 to 7.
                ic.extraBytes = GameDataTables.currentByteGrid[GameDataTables.currentByteGrid.length - 1];
                ic.extraTexts = new String[BUFFER_SIZE];

                for (int i = 0; i < ic.extraTexts.length; ++i) {
                    ic.extraTexts[i] = GameDataTables.currentStrings[GameDataTables.currentStrings.length - ic.extraTexts.length + i];
                }
            }
            break;
        }

        // Common fields are set last for every mode and kind, from the reserved slot 0 of header
        // and shorts and slots 0 and 1 of strings.
        ic.kind = GameDataTables.currentHeader[0];
        ic.name = GameDataTables.currentStrings[0];
        ic.description = GameDataTables.currentStrings[1];
        ic.itemId = GameDataTables.currentShorts[0];
        // Called only once every field is set, with the same mode.
        ic.nameSlots(mode);
        return ic;
    }

}
