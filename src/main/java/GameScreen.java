/*
 * Holds the shared state of a MIDP game canvas in static fields. It picks the music that fits the
 * current game state, and saves and loads settings and progress records through one byte buffer.
 * Screen geometry constants are worked out from SIZEX and SIZEY once, when the class loads, and
 * the static block fills fixed tables and footer positions. saveSettings and saveProgress write
 * fields in a fixed order with writeValue, each step moving the shared saveOffset forward.
 * loadSettings must read them back in the same order with readValue, so moving one write without
 * its matching read shifts every later field.
 */
import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static, so every GameScreen shares it and it outlives any one instance. Each
 * new instance also overwrites midlet and gameState in its constructor.
 */
public final class GameScreen extends BaseCanvas {
    public static int value1;
    public static int value2;
    public static boolean flag1;
    public static boolean flag2;
    public static boolean flag3;
    public static boolean flag4;
    public static boolean flag5;
    public static boolean flag6;
    public static boolean flag7;
    public static boolean flag8;
    public static boolean flag9;
    public static boolean flag10;
    public static boolean flag11;
    public static boolean flag12;
    public static boolean flag13;
    public static boolean flag14;
    public static boolean flag15;
    /**
     * The derived finals below are computed from these two values when the class loads, so later
     * changes to SIZEX or SIZEY do not reach them.
     */
    public static int SIZEX = 176;
    public static int SIZEY = 208;

    /**
     * languageNames, languageLabels and languageFiles are parallel six-entry arrays that share one
     * language index. languageNames keeps its initializer text, while the constructor rebuilds
     * three entries of languageLabels.
     */
    public String[] languageNames = new String[] {
        "ENGLISH",
        "FRAN?AIS",
        "ITALIAN",
        "DEUTSCH",
        "ESPA?OL",
        "PORTUGU?S"
    };
    public String[] languageLabels = new String[] {
        "ENGLISH",
        "FRAN?AIS",
        "ITALIAN",
        "DEUTSCH",
        "ESPA?OL",
        "PORTUGU?S"
    };
    /**
     * The resource file name for each language, at the same index as its label.
     */
    public String[] languageFiles = new String[] {
        "EN.utf",
        "FR.utf",
        "IT.utf",
        "DE.utf",
        "ES.utf",
        "PO.utf"
    };

    public Image backgroundImage3 = null;
    public Image logoImage = null;

    /**
     * Class fields initialize in declaration order, so SIZEY already holds 208 here and SIZEHY is
     * 104.
     */
    public static int SIZEHY = SIZEY >> 1;
    /**
     * MAINX is 176 and MAINY is 188. The finals derived from them are fixed at class load: MAINX2
     * is 88, MAINY2 is 94 and MAINY4 is 47.
     */
    public static int MAINX = SIZEX;
    public static final int MAINX2 = MAINX >> 1;
    public static int MAINY = SIZEY - 20;
    public static final int MAINY2 = MAINY >> 1;
    public static final int MAINY4 = MAINY >> 2;
    /**
     * A left shift by one doubles the value, so this is 352 and MAINY16 is 376.
     */
    public static final int MAINX16 = MAINX << 1;
    public static final int MAINY16 = MAINY << 1;

    public int idCounter = 10;
    public static boolean flag16;
    /**
     * Set to true, together with textAnimFrame 283, when saveSettings or saveProgress gets false
     * back from writeRecord.
     */
    public static boolean dead;
    public static int textAnimFrame;
    public static final int[] ints1 = {15360, 15360, 15362};
    public static final int[] ints2 = {18432, 18433};
    public static int value3;
    public static int value4;
    public static int value5;
    public static int value6;
    public static int value7;
    public static int value8;
    public static int value9;
    public static int value10;
    public static int value11;
    public static int value12;
    public static int value13;
    public static int value14;
    /**
     * Equals MAINX2, which is 88.
     */
    public static final int CENTER_X = MAINX2;
    public static int value15;
    public static int value16;
    public static Random random = new Random();
    /**
     * The constructor starts it at 0. updateStateMusic and handleLifecycleEvent branch on it, and
     * state 17 is the one that pauses and loads gameplay music.
     */
    public static int gameState;
    public static int value17;
    public static int value18;
    public static int value19;
    // Bounds of the central area of the play view
    public static final int CENTER_LEFT = (MAINX >> 1) - (MAINX >> 4);
    /**
     * MAINX >> 4 is 11, so the horizontal bounds are 77 and 99. MAINY >> 4 is also 11, which puts
     * CENTER_TOP at 83 and CENTER_BOTTOM at 105.
     */
    public static final int CENTER_RIGHT = (MAINX >> 1) + (MAINX >> 4);
    public static final int CENTER_TOP = (MAINY >> 1) - (MAINY >> 4);
    public static final int CENTER_BOTTOM = (MAINY >> 1) + (MAINY >> 4);
    public static int value20;
    public static int value21;
    public static int value22;
    public static int value23;
    public static int value24;
    public static int value25;
    public static int value26;
    public static int value27;
    public static int value28;
    public static int value29;
    public static Image image1 = null;
    /**
     * saveProgress stores all fourteen entries as two-byte values. readValue(1) returns them
     * unsigned, so a stored -1 would come back as 65535.
     */
    public static short[] progressValues = new short[14];
    public static int value30 = 1;
    /**
     * saveProgress stores progressValue1 and progressValue2 as single bytes, so only the low 8
     * bits survive: 300 would be stored as 44.
     */
    public static int progressValue1 = 1;
    public static int progressValue2 = 1;
    public static int value31;
    public static int value32;
    public static int value33;
    public static int value34;
    public static int value35;
    public static int value36;
    public static byte[] bytes1;
    public static int value37;
    public static int value38;
    public static int value39;
    public static Image image2;
    public static SpriteSheet[] sprites1;
    public static SpriteSheet[] sprites2;
    public static SpriteSheet[] sprites3;
    public static SpriteSheet[] sprites4;
    public static SpriteSheet[] sprites5;
    public static SpriteSheet[] sprites6;
    public static SpriteSheet[] sprites7;
    public static boolean flag17 = false;
    public static SpriteSheet[] sprites8;
    public static SpriteSheet[] sprites9;
    public static SpriteSheet[] sprites10;
    public static SpriteSheet[] sprites11;
    public static SpriteSheet[] sprites12;
    public static SpriteSheet[] sprites13;
    public static SpriteSheet[] sprites14;
    public static SpriteSheet[] sprites15;
    public static SpriteSheet[] sprites16;
    public static SpriteSheet[] sprites17;
    public static SpriteSheet[] sprites18;
    public static SpriteSheet[] sprites19;
    public static SpriteSheet[] sprites20;
    public static SpriteSheet[] sprites21;
    public static SpriteSheet[] sprites22;
    public static SpriteSheet[] sprites23;
    public static SpriteSheet[] sprites24;
    public static SpriteSheet[] sprites25;
    public static boolean flag18;
    public static boolean flag19;
    public static boolean flag20;
    public static boolean flag21;
    public static boolean flag22;
    /**
     * When gameState 17 is handled, this selects /Boss.mid as the track to load and play, instead
     * of track 1 or 2.
     */
    public static boolean bossFight;
    public static boolean flag23;
    public static int value40;
    public static int value41;
    public static int value42;
    public static int value43;
    public static int value44;
    public static int value45;
    public static int value46;
    public static int value47;
    public static boolean flag24;
    public static boolean flag25;
    public static int value48;
    public static int value49;
    public static int value50;
    public static boolean flag26;
    public static boolean flag27;
    public static boolean flag28;
    public static int value51;
    public static boolean flag29;
    public static int value52;
    public static int value53;
    public static int value54;
    public static int value55;
    public static int value56;
    public static int value57;
    public static int value58;
    public static int value59;
    public static int value60;
    public static int value61;
    public static boolean flag30;
    public static int value62;
    public static int value63;
    public static boolean flag31;
    public static int value64;
    public static short[] shorts1;
    public static short[] shorts2;
    public static boolean flag32;
    public static int value65;
    public static int value66;
    public static int value67;
    /**
     * handleLifecycleEvent copies this into savedToggleState whenever it receives event 1.
     */
    public static boolean toggleState;
    public static boolean savedToggleState;
    public static int value68;
    public static int value69;
    public static int value70;
    public static int value71;
    public static int value72;
    public static int value73;
    public static int value74;
    public static int value75;
    public static int value76;
    public static int value77;
    public static int value78;
    public static int value79;
    public static int value80;
    public static int value81;
    public static int value82;
    public static int value83;
    public static boolean flag33;
    public static boolean flag34;
    public static boolean flag35;
    public static boolean flag36;
    public static int value84;
    public static int value85;
    public static int value86;
    public static SpriteSheet[] sprites26;
    public static int value87;
    public static int value88;
    public static int value89;
    public static int value90;
    public static int value91;
    public static boolean flag37;
    public static boolean flag38;
    public static int value92;
    public static int value93;
    public static boolean flag39;
    public static int value94;
    public static boolean flag40;
    public static boolean flag41;
    public static boolean flag42;
    public static boolean flag43;
    public static boolean flag44;
    public static int value95;
    public static int value96;
    public static int value97;
    public static int value98;
    public static int value99;
    public static int value100;
    public static int value101 = 0;
    public static byte[] bytes2 = new byte[8];
    public static short[] shorts3 = new short[8];
    public static short[] shorts4 = new short[8];
    public static byte[] bytes3 = new byte[8];
    public static int value102;
    public static int value103;
    public static short[] shorts5;
    public static boolean[] flags1;
    public static short[] shorts6;
    public static short[] shorts7;
    public static boolean[] flags2;
    public static byte[] bytes4;
    public static byte[] bytes5;
    public static byte[] bytes6;
    public static byte[] bytes7;
    public static byte[] bytes8;
    public static byte[] bytes9;
    public static byte[] bytes10;
    public static short[] shorts8;
    public static short[] shorts9;
    public static short[] shorts10;
    public static short[] shorts11;
    public static short[] shorts12;
    public static short[] shorts13;
    public static short[] shorts14;
    public static short[] shorts15;
    public static short[] shorts16;
    public static short[] shorts17;
    public static int value104;
    public static int value105;
    public static int value106;
    public static byte[] bytes11;
    public static short[] shorts18;
    public static short[] shorts19;
    public static byte[] bytes12;
    public static short[] shorts20;
    public static short[] shorts21;
    public static short[] shorts22;
    public static short[] shorts23;
    public static boolean[] flags3;
    public static int value107;
    public static int value108;
    public static byte[] bytes13;
    public static short[] shorts24;
    public static short[] shorts25;
    public static short[] shorts26;
    public static int value109;
    public static short[] shorts27;
    public static short[] shorts28;
    public static short[] shorts29;
    public static boolean flag45;
    public static int value110;
    public static short[] shorts30;
    public static short[] shorts31;
    public static short[] shorts32;
    public static SpriteSheet[] sprites27;
    public static SpriteSheet[] sprites28;
    public static SpriteSheet[] sprites29;
    public static SpriteSheet[] sprites30;
    public static boolean[] flags4 = new boolean[10];
    public static int value111;
    public static int value112;
    public static int value113;
    public static short[] shorts33;
    public static byte[] bytes14;
    public static byte[] bytes15;
    public static boolean[] flags5;
    public static boolean[] flags6;
    public static short[] shorts34;
    public static short[] shorts35;
    public static short[] shorts36;
    public static short[] shorts37;
    public static short[] shorts38;
    public static int value114;
    public static int value115;
    public static byte[] bytes16;
    public static int[] ints3;
    public static int[] ints4;
    public static int[] ints5;
    public static int[] ints6;
    public static int[] ints7;
    public static int[] ints8;
    public static int[] ints9;
    public static int[] ints10;
    public static boolean[] flags7;
    public static int value116;
    public static int value117;
    public static int value118;
    public static boolean flag46;
    public static boolean flag47;
    public static boolean flag48;
    public static boolean flag49;
    public static boolean flag50;
    public static int value119;
    public static int value120;
    public static int value121;
    public static int value122;
    public static int value123;
    public static int value124;
    public static boolean flag51;
    public static int value125;
    public static int value126;
    public static int[] ints11 = new int[6];
    public static int[] ints12 = new int[6];
    public static int[] ints13 = new int[6];
    public static byte[] bytes17 = new byte[6];
    public static byte[] bytes18 = new byte[6];
    public static int[] ints14 = new int[6];
    public static int value127;
    public static int value128;
    public static boolean flag52;
    public static boolean progressFlag1;
    // Picks the second in-game music track
    public static boolean useSecondTrack;
    public static boolean flag53;
    /**
     * Stored as the fifth byte of the settings record, 1 for true and 0 for false.
     */
    public static boolean soundOn2 = true;
    /**
     * Saved in the settings record. loadSettings hands it to applyIntroShown as soon as it is
     * read.
     */
    public static boolean introShown = false;
    /**
     * It may be null, and playMusic checks for that. updateStateMusic calls it directly in state
     * 17 and on its stop path, so it must be set before that method runs.
     */
    public static SoundManager soundManager;
    // Music plays only while this is set
    public static boolean creditsShown = false;
    public static boolean[] flags8 = new boolean[6];
    /**
     * There are seven slots, but saveProgress stores only indices 0 to 3.
     */
    public static boolean[] progressFlags = new boolean[7];
    public static int value129 = 0;
    public static short[] shorts39 = new short[10];
    public static short[] shorts40 = new short[10];
    public static short[] shorts41 = new short[10];
    public static short[] shorts42 = new short[10];
    public static short[] shorts43 = new short[10];
    public static short[] shorts44 = new short[10];
    public static byte[] bytes19 = new byte[10];
    public static boolean flag54;
    public static boolean flag55;
    public static boolean flag56;
    public static int value130;
    public static int value131;
    public static int value132;
    public static int value133;
    public static int value134;
    public static int value135;
    public static int value136;
    public static int value137;
    public static int value138;
    public static int value139;
    public static int value140;
    public static int value141;
    public static int value142;
    public static int value143;
    public static int value144;
    public static int value145;
    public static int value146;
    public static int value147;
    /**
     * Each constructor overwrites this, so it always holds the app of the most recently built
     * GameScreen.
     */
    public static spiderman3MIDlet midlet;
    public static int value148;
    public static boolean progressFlag2;
    public static boolean progressFlag3;
    public static boolean progressFlag4;
    public static boolean flag57 = false;
    public static boolean flag58 = false;
    public static int value149 = 0;
    // Read/write position in saveBuffer
    public static int saveOffset;
    /**
     * Each save replaces it with a new array sized to its record. writeValue and readValue index
     * it through saveOffset, so a write past its end throws ArrayIndexOutOfBoundsException.
     */
    public static byte[] saveBuffer;
    public static int value150;
    /**
     * saveProgress writes 13 single bytes and 14 two-byte values, which is 41 bytes, so the last
     * byte of this 42-byte buffer stays zero. The value is also written as the record's second
     * byte.
     */
    public static int progressSize = 42;
    /**
     * saveSettings writes exactly seven single bytes, filling the buffer. The length itself is the
     * second of them.
     */
    public static int settingsSize = 7;
    /**
     * Stored as the last byte of the settings record. Its default is 0.
     */
    public static int optionIndex = 0;
    /**
     * Its default is 15. loadSettings casts the stored byte to byte, so a stored value above 127
     * comes back negative: 200 reads as -56.
     */
    public static int optionLevel = 15;
    public String getGamesFlag = null;
    public String getGamesText = null;
    public Image backgroundImage2 = null;
    public String langCode = null;
    public long langValue = -2L;
    public static int value151;
    public static boolean flag59 = false;
    public static short[] shorts45 = new short[4];
    public static int value152;
    public static int value153;
    public static int value154;
    public static int value155;
    public static int value156;
    public static int value157;
    public static int value158;
    public static int value159;
    public static int value160;
    public static boolean flag60;
    public static boolean flag61;
    public static boolean flag62;
    public static int value161;
    public static int value162;
    public static int value163;
    public static int value164;
    public static int value165;
    public static int value166;
    public static int value167;
    public static int value168;
    public static final int[] ints15 = {-3};
    public static final byte[] bytes20 = {20};
    public static final int[] ints16 = {-3};
    public static final byte[] bytes21 = {33};
    public static boolean flag63;
    public static boolean flag64;
    public static int value169;
    public static int value170;
    public static int value171 = -1;
    public static boolean flag65;
    public static boolean flag66;
    public static boolean flag67;
    public static final byte[] bytes22;
    public static boolean flag68;
    public static short[] shorts46;
    public static short[] shorts47;
    public static short[] shorts48;
    public static short[] shorts49;
    public static short[] shorts50;
    public static short[] shorts51;
    public static byte[] bytes23;
    public static boolean[] flags9;
    public static byte[] bytes24;
    public static byte[] bytes25;
    public static byte[] bytes26;
    public static int[] ints17;
    public static int value172;
    public static int value173;
    public static int value174;
    public static int value175;
    public static int value176;
    public static boolean flag69;
    public static boolean flag70;
    public static boolean flag71;
    public static short[] shorts52;
    public static int value177;
    public static boolean flag72;
    public static boolean flag73;
    public static int value178;
    public static int value179;
    public static int value180;
    public static int value181;
    public static int value182;
    public static int value183;
    public static boolean flag74;
    public static int value184;
    public static boolean flag75;
    public static final byte[] bytes27;
    public static final int[] ints18;
    public static boolean flag76;
    // Keeps the music off in game state 11
    public static boolean musicSuppressed;
    public static int value185;
    public static int value186;
    public static boolean flag77;
    public int value187 = 0;
    public static boolean flag78;
    public int value188 = 0;
    public int value189 = 0;
    public int value190 = 0;
    public int value191 = 0;
    public int value192 = 0;
    public int value193 = 2;
    public int value194 = 0;
    public int value195 = 0;
    public int value196 = 0;
    public int value197 = 0;
    public boolean flag79 = false;
    public boolean flag80 = false;
    private int stepCount = 0;
    public static int[] ints19;
    public static int[] ints20;
    public static boolean flag81;
    public static boolean flag82;
    public static int value198;
    public static boolean flag83;
    public static int value199;
    public static boolean flag84;
    public static boolean flag85;
    public static int value200;
    public static int value201;
    public static int value202;
    public static boolean flag86;
    public static boolean flag87;
    public static int value203;
    public static boolean flag88;
    public static final int[] colors1;
    public static final int[] colors2;
    public static final int[] colors3;
    public static final int[] colors4;
    public static final int[] colors5;
    public static boolean flag89;
    public static String text1;
    public static String text2;
    public static int value204;
    public static boolean flag90;
    public static boolean flag91;
    public static boolean flag92;
    public static boolean flag93;
    public static int value205;
    public static int value206;
    public static int value207;
    public static final int[] ints26;
    public static final byte[] bytes28;
    public static final int[] ints27;
    public static final byte[] bytes29;
    public static final int[] ints28;
    public static final byte[] bytes30;
    public static final int[] ints29;
    public static final byte[] bytes31;
    public static final int[] ints30;
    public static final byte[] bytes32;
    public static final int[] ints31;
    public static final byte[] bytes33;
    public static final int[] ints32;
    public static final byte[] bytes34;
    public static int value208;
    public static int value209;
    public static Image image3;
    public static final int FOOTER_Y;
    public static final int FOOTER_Y_UPPER;
    public static final int FOOTER_Y_TEXT;
    public static SpriteSheet[] sprites31;
    public static SpriteSheet[] sprites32;
    public static String[] texts1;
    public static String[] texts2;
    public static byte[] bytes35;
    public static int value210;
    public static boolean flag94;
    public static boolean flag95;
    public static boolean flag96;
    public static int value211;
    public static int value212;
    public static int value213;
    public static int value214;
    public static int value215;
    public static int value216;
    public static int value217;
    public static int value218;
    public static int value219;
    public static int value220;
    public static boolean flag97;
    public static int value221;
    public static int value222;
    public static int value223;
    public static boolean flag98;
    public static String[] texts3;
    public static byte[] bytes36;
    public static int value224;
    public static boolean flag99;
    public static boolean flag100;
    public static boolean flag101;
    public static int value225;
    public static int value226;
    public static int value227;
    public static int value228;
    public static int value229;
    public static int value230;
    public static int value231;
    public static int value232;
    public static int value233;
    public static boolean flag102;
    public boolean flag103 = false;
    public static StringBuffer textBuffer;
    public static int value234;
    public static int value235;
    public int value236;
    public static int[] ints33;
    public int value237;
    public boolean flag104 = false;
    public static short[] shorts53;
    public static short[] shorts54;
    public static short[] shorts55;
    public static int value238;
    public static int value239;
    public static int value240;
    public static int value241;
    public static int value242;
    public static int value243;
    public static int value244;
    public static int value245;
    public static int value246;
    public static short[] shorts56;
    public static short[] shorts57;
    public static byte[] bytes37;
    public static byte[] bytes38;
    public static int value247;
    public static int value248;
    public static int value249;
    public static byte[] bytes39;
    public static boolean flag105;
    public static boolean flag106;
    public static int value250;
    public static boolean flag107;
    public static final int[] ints34;

    static {
        (new int[1])[0] = -3;
        // The static block runs once at class load, after the field initializers above it, so
        // SIZEHY already holds 104 when FOOTER_Y is computed below.
        bytes22 = new byte[]{17};
        value176 = 0;
        value177 = -1;
        bytes27 = new byte[]{17, 17, 17};
        ints18 = new int[]{-3, -3, -3};
        flag77 = false;
        ints19 = new int[]{0, 0, 0, 0, 0};
        ints20 = new int[]{0, 0, 0, 0, 0};
        flag84 = false;
        flag85 = false;
        value200 = 0;
        // These five tables are parallel ten-entry int arrays. Being final fixes only the array
        // reference; their elements can still be changed.
        colors1 = new int[]{0, 3742231, 6571588, 3742231, 3742231, 3742231, 3742231, 1704962, 131072, 1245184};
        colors2 = new int[]{4392449, 13242114, 16732741, 13176578, 13176578, 13176578, 13176578, 8588034, 5244673, 7539201};
        colors3 = new int[]{0, 13290186, 16777215, 13224393, 13224393, 13224393, 13224393, 8618883, 5263440, 7566195};
        colors4 = new int[]{0, 1518393, 4478308, 1518393, 1518393, 1518393, 1518393, 134938, 2, 2323};
        colors5 = new int[]{75074, 159945, 4566271, 159945, 159945, 159945, 159945, 149891, 76880, 81779};
        text1 = new String();
        value204 = -1;
        int[] sparePairIds = {-1, 100};
        byte[] sparePairFlags = {0, 17};
        // Each ints array here is built beside a bytes array of the same length (5, 1, 1, 1, 1, 11
        // and 2 entries), and the pairs are matched by length.
        ints26 = new int[]{66, -1, -2, -1, 69};
        bytes28 = new byte[]{33, 17, 17, 17, 17};
        ints27 = new int[]{-3};
        bytes29 = new byte[]{33};
        ints28 = new int[]{-3};
        bytes30 = new byte[]{20};
        ints29 = new int[]{70};
        (new byte[1])[0] = 20;
        bytes31 = new byte[]{17};
        ints30 = new int[]{-3};
        bytes32 = new byte[]{17};
        int[] otherPairIds = {-1, 89};
        byte[] otherPairFlags = {0, 17};
        ints31 = new int[]{33, 79, 26, 27, 28, 29, 30, 31, 21, -1, 34};
        bytes33 = new byte[]{20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20};
        (new int[1])[0] = -3;
        (new byte[1])[0] = 49;
        ints32 = new int[]{-3, -3};
        bytes34 = new byte[]{17, 17};
        int[] spareTripleIds = {-1, -1, -1};
        byte[] spareTripleFlags = {17, 17, 17};
        int[] spareQuadIds = {-1, -3, -3, -3};
        byte[] spareQuadFlags = {1, 17, 17, 17};
        value208 = 0;
        value209 = 300;
        // Subtraction binds tighter than the shift, so this is 100 + (68 << 1) + 5 + 18, which is
        // 259. The two lines below then give FOOTER_Y_UPPER 236 and FOOTER_Y_TEXT 241.
        FOOTER_Y = 100 + (SIZEHY - 36 << 1) + 5 + 18;
        FOOTER_Y_UPPER = FOOTER_Y - 18 - 5;
        FOOTER_Y_TEXT = FOOTER_Y - 18;
        texts1 = new String[5];
        flag94 = false;
        flag99 = false;
        textBuffer = new StringBuffer(100);
        value234 = 11;
        value235 = 10;
        flag105 = false;
        flag106 = false;
        ints34 = new int[]{33554432, 131072, 131072};
    }

    /**
     * Stores app in the static midlet and resets gameState to 0, so building a second screen
     * restarts the shared state machine at state 0.
     */
    public GameScreen(spiderman3MIDlet app) {
        super(app);
        try {
            // Rebuilds three labels by inserting a character decoded from two UTF-8 bytes. Any
            // exception is swallowed, so if decoding fails these labels keep their initializer
            // text and construction goes on.
            languageLabels[1] = new StringBuffer().append("FRAN").append(new String(new byte[]{-61, -121}, "UTF-8")).append("AIS")
                    .toString();
            languageLabels[4] = new StringBuffer().append("ESPA").append(new String(new byte[]{-61, -111}, "UTF-8")).append("OL")
                    .toString();
            languageLabels[5] = new StringBuffer().append("PORTUGU").append(new String(new byte[]{-61, -118}, "UTF-8")).append("S")
                    .toString();
        } catch (Exception e1) {}
        midlet = app;
        // These inherited fields are set after super(app) returns, so they overwrite any value the
        // base constructor gave them.
        timerDelay = 20;
        timerLimit = 120;
        gameState = 0;
        value19 = 1;
        value26 = 0;
    }

    /**
     * Event 0 goes to handleHide. Event 1 pauses play and opens the pause menu only when gameState
     * is 17, and it always copies toggleState into savedToggleState. Every event, including other
     * codes, then reaches the superclass after this screen's own handling.
     */
    public final void handleLifecycleEvent(int event) {
        if (event == 0) {
            handleHide();
        } else if (event == 1) {
            if (gameState == 17) {
                pauseGameplay();
                showPauseMenu(true);
            }
            savedToggleState = toggleState;
        }
        super.handleLifecycleEvent(event);
    }

    /**
     * Track numbers of 15 and above are ignored, but negative ones are not filtered. Nothing plays
     * unless creditsShown is set and soundManager exists; for example, playMusic(3) with
     * creditsShown false returns silently and reports nothing back.
     */
    public static final void playMusic(int track) {
        if (track >= 15) {
            return;
        }
        if (creditsShown && soundManager != null) {
            soundManager.play(0, track);
        }
    }

    // Starts the music that belongs to the current game state, or stops it
    public static final void updateStateMusic() {
        // This stays -1 for states that start no music, and for state 11 while musicSuppressed is
        // set; those paths end in stop(-1). It becomes 1 even when playMusic plays nothing, for
        // example with creditsShown false, and then stop is skipped.
        int started = -1;
        switch (gameState) {
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
            case 16:
            case 22:
            case 99:
            case 555:
                playMusic(0);
                started = 1;
                break;
            case 11:
                if (!musicSuppressed) {
                    playMusic(0);
                    started = 1;
                }
                break;
            case 17:
                // Every loaded sound is unloaded before a track is chosen, so each time state 17
                // is handled during a boss fight, /Boss.mid is loaded again under id 3 and then
                // played.
                soundManager.unloadAll();
                if (bossFight) {
                    soundManager.load(3, "/Boss.mid", 1, 6);
                    playMusic(3);
                } else {
                    playMusic(useSecondTrack ? 2 : 1);
                }
                started = 1;
                break;
            default:
                break;
        }
        if (started == -1) {
            // After construction gameState is 0, so a call made before the state changes takes
            // this path and stops all music with -1.
            soundManager.stop(-1);
        }
    }

    // Width 0 writes one byte, width 1 a big-endian short
    public static final void writeValue(int width, int value) {
        // Width 0 keeps only the low 8 bits, so 300 is stored as 44. Any width other than 0 or 1
        // writes nothing and leaves saveOffset unchanged.
        if (width == 0) {
            saveBuffer[saveOffset++] = (byte) value;
            return;
        }
        if (width == 1) {
            // The high byte is written first: 300 becomes 1 and then 44, and saveOffset moves
            // forward by two.
            saveBuffer[saveOffset++] = (byte) (value >> 8);
            saveBuffer[saveOffset++] = (byte) value;
        }
    }

    /**
     * Works as the reverse of writeValue. Width 0 masks off sign extension and returns 0 to 255.
     * Width 1 rebuilds (high << 8) + low, so bytes 1 and 44 give 300, and two bytes of -1 give
     * 65535 rather than -1. Any other width returns 0 and does not move saveOffset.
     */
    public static final int readValue(int width) {
        if (width == 0) {
            return saveBuffer[saveOffset++] & 0xff;
        }
        if (width == 1) {
            // Java evaluates the left operand first, so the first byte read is the high byte,
            // matching the order writeValue uses.
            return ((saveBuffer[saveOffset++] & 0xff) << 8) + (saveBuffer[saveOffset++] & 0xff);
        }
        return 0;
    }

    /**
     * Writes seven bytes in this order: the constant 3, the length 7, creditsShown, introShown,
     * soundOn2, optionLevel and optionIndex, with booleans stored as 1 or 0. The buffer goes to
     * record 2 through writeRecord. A false result only sets dead and textAnimFrame 283; the
     * fields themselves are left as they are.
     */
    public final void saveSettings() {
        saveOffset = 0;
        saveBuffer = new byte[settingsSize];
        writeValue(0, 3);
        writeValue(0, settingsSize);
        writeValue(0, creditsShown ? 1 : 0);
        writeValue(0, introShown ? 1 : 0);
        writeValue(0, soundOn2 ? 1 : 0);
        writeValue(0, optionLevel);
        writeValue(0, optionIndex);
        if (!writeRecord(2, saveBuffer)) {
            dead = true;
            textAnimFrame = 283;
        }
    }

    /**
     * Writes the constant 3, the length 42, useSecondTrack, progressValue1, progressValue2,
     * progressFlag1 to progressFlag4 and progressFlags[0..3] as single bytes, followed by
     * progressValues as two-byte values. The buffer goes to record 1, and a failed write marks
     * dead just as saveSettings does.
     */
    public final void saveProgress() {
        saveOffset = 0;
        saveBuffer = new byte[progressSize];
        writeValue(0, 3);
        writeValue(0, progressSize);
        writeValue(0, useSecondTrack ? 1 : 0);
        writeValue(0, progressValue1);
        writeValue(0, progressValue2);
        writeValue(0, progressFlag1 ? 1 : 0);
        writeValue(0, progressFlag2 ? 1 : 0);
        writeValue(0, progressFlag3 ? 1 : 0);
        writeValue(0, progressFlag4 ? 1 : 0);
        for (int i = 0; i <= 3; i++) {
            writeValue(0, progressFlags[i] ? 1 : 0);
        }
        // i runs from 1 to 14 and the loop writes index i - 1, so all 14 slots from 0 to 13 are
        // covered. Each short widens to an int, and writeValue keeps its low 16 bits.
        for (int i = 1; i <= 14; i++) {
            writeValue(1, progressValues[i - 1]);
        }
        if (!writeRecord(1, saveBuffer)) {
            dead = true;
            textAnimFrame = 283;
        }
    }

    /**
     * Fetches record 2 through getScore with the expected length 7. If that returns false, the
     * flags are reset and the defaults are saved at once, so a later load finds a record.
     * Otherwise the fields are read back in exactly the order saveSettings wrote them.
     */
    public final void loadSettings() {
        saveOffset = 0;
        // saveOffset is reset before getScore, and the reads below take bytes from saveBuffer
        // starting at 0, so they depend on getScore leaving the record there.
        if (!getScore(2, settingsSize)) {
            resetFlags();
            saveSettings();
            return;
        }
        // The leading constant and the length are read only to move saveOffset past them; their
        // values are dropped.
        readValue(0);
        readValue(0);
        // Only a stored 1 counts as true; any other byte reads as false.
        creditsShown = readValue(0) == 1;
        introShown = readValue(0) == 1;
        // This is applied as soon as introShown is read, before soundOn2 and the two options are
        // decoded.
        applyIntroShown(introShown);
        soundOn2 = readValue(0) == 1;
        // The byte cast turns stored values from 128 to 255 into negatives, while optionIndex on
        // the next line stays in 0 to 255.
        optionLevel = (byte) readValue(0);
        optionIndex = readValue(0);
    }
}
