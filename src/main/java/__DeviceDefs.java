/* 
 * __DeviceDefs.java
 *
 * Defines interface for custom device defines.
 * 
 */

public interface __DeviceDefs {

    // Color identifies
    public static final int     FONT_COLOR       = 0xFFFFFF;
    /**
     * Colours are 0xRRGGBB values, in the form Graphics.setColor(int) takes.
     */
    public static final int     SELECT_COLOR     = 0x0000FF;
    public static final int     BACK_COLOR       = 0xff4fa7;
    public static final int     LINE_COLOR       = 0x808080;
    public static final int     OPTION_COLOR      = 0x000000;
    public static final byte    FONT_SIZE_DEFAULT   = 0;

    public static final byte    FONT_SIZE_LARGE     = 1;
    public static final byte    FONT_SIZE_MEDIUM    = 2;
    public static final byte    FONT_SIZE_SMALL     = 3;

    /**
     * FONT_SIZE is 0, the same value as FONT_SIZE_DEFAULT.
     */
    public static final byte FONT_SIZE = 0;

    public static final int     FGap          = 2;

    public static final int    messageHeadXUNIT                 = 1;

    public static final String  noConnectUrl     = "offline.example";

}
