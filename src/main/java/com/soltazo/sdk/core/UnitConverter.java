/*
 * Converts lengths between pixels, centimetres and inches, reading dpi as pixels per inch; pixel
 * results are truncated and, unless allowZero is set, raised to at least 1. convertUnits picks a
 * path from the unit constants and ConversionConfig.mode, delegating pixel output to scaleToPixels
 * and inchesToPixels.
 */
package com.soltazo.sdk.core;

public class UnitConverter {

    // cm zu inches
    public static float cmToInches(float value){
        return value / 2.54f;
    }
    
    /**
     * Divides inchRatio by 2.54 once more; at 254 dpi and 500 pixels inchRatio is 5, giving about
     * 1.97.
     */
    public static float pixelRatio(int dpi,int pixels){
        return inchRatio(dpi, pixels)/2.54f;
    }

    public static float inchesToCmFloat(float inches){
        return inches * 2.54f;
    }
    /**
     * Truncates toward zero: 3 inches gives 7.62, returned as 7; cmToWholeInches likewise maps 10
     * to 3.
     */
    static public int inchesToCmInt(int inches){
        return (int) (inches * 2.54);
    }

    public static int cmToWholeInches(int cm){
        return (int) (cm / 2.54);
    }
    public static float inchRatio(int dpi,int pixels){
        return (float) pixels / cmToInches(dpi);
    }

    // same ratio as inchRatio, computed in double precision
    public static float inchRatioExact(int dpi, int pixels){
        return (float) (pixels * 1.0 / cmToInches((float) dpi));
    }

    public static final int PIXEL = 0;
    public static final int CENTIMETER = 1;
    public static final int INCH = 2;


    // converts a value between PIXEL, CENTIMETER and INCH at the given dpi
    public static float convertUnits(int sourceUnit, int targetUnit, float value, int dpi, boolean allowZero) {
        // Only mode 0 takes the early returns; with any other mode every path with differing units
        // falls through to the last line and returns value/dpi.
        int mode = ConversionConfig.mode;
        float result;

        if (sourceUnit==targetUnit){
            return value;
        }

        if (sourceUnit==CENTIMETER){
            if (targetUnit==INCH){
                result = value/2.54f;
                if (mode==0){
                    return result;
                }
            }
            result = scaleToPixels(dpi, value, allowZero);
            if (mode==0){
                return result;
            }
        }
        if (sourceUnit==INCH){
            if (targetUnit==CENTIMETER){
                result = value * 2.54f;
                if (mode==0){
                    return result;
                }
            }
            result = inchesToPixels(dpi, value,allowZero);
            if (mode==0) {
                return result;
            }
        }
        // In mode 0 the source here is pixels: 500 px at 254 dpi gives 500/100 = 5 cm, and any
        // other target gives value/dpi.
        result = cmToInches(dpi);
        if (targetUnit==CENTIMETER){
            result = value/result;
            if (mode==0){
                return result;
            }
        }
        return value/dpi;
    }
    
    public static int clampToPixels(float value, boolean allowZero) {
        if (!allowZero && value < 1) {
            return 1;
        }
        return (int)value;
    }

    /**
     * dpi/2.54 is pixels per centimetre; 0.005 cm at 254 dpi gives 0.5, truncated to 0, then
     * raised to 1 unless allowZero.
     */
    public static int scaleToPixels(int dpi, float dimension, boolean allowZero) {
        int pixels = (int) (dimension * cmToInches((float) dpi));
        if (!allowZero && pixels < 1) {
            return 1;
        }
        return pixels;
    }
    
    /**
     * 1 inch at 254 dpi becomes 2.54 cm and then 254 pixels.
     */
    public static int inchesToPixels(int dpi, float inches, boolean allowZero) {
        return scaleToPixels(dpi, (float) (inches * 2.54), allowZero);
    }

}
