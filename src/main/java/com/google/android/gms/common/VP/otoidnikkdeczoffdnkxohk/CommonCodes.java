/*
 * Declares two fixed integer constants, public and static, for other code to reference.
 */
package com.google.android.gms.common.VP.otoidnikkdeczoffdnkxohk;

public final class CommonCodes {

    public static final int CODE_ONE = -841681307;
    public static final int CODE_TWO = 176564303;
}
