/*
 * Reads the os.name and os.arch system properties once, at class load, into type, bit and arch
 * codes. From these it derives a directory name such as "x64-linux" or "arm64".
 */
package com.dorvador.rpc.utils;

public class OSUtils {
    private static final int TYPE_WIN = 1;
    private static final int TYPE_LINUX = 2;
    private static final int TYPE_MAC = 3;

    private static final int ARCH_MIPS = 1;
    private static final int ARCH_ARM = 2;

    private static final int BIT_X86 = 1;
    private static final int BIT_X64 = 2;

    private static int type;
    private static int arch;
    private static int bit;

    private static String dirName;

    static {
        String n = System.getProperty("os.name").toLowerCase();
        String a = System.getProperty("os.arch").toLowerCase();
        // type stays 0 for any other OS name, so isWindows, isLinux and isMac are then all false.
        if (n.contains("windows")) {
            type = TYPE_WIN;
        } else if (n.contains("linux")) {
            type = TYPE_LINUX;
        } else if (n.contains("mac")) {
            type = TYPE_MAC;
        }

        // Any arch containing "64" counts as 64-bit, e.g. "amd64" or "aarch64".
        if (a.contains("64")) {
            bit = BIT_X64;
        } else {
            bit = BIT_X86;
        }

        // arch stays 0 for x86 and amd64, so neither isMips nor isArm holds.
        if (a.contains("mips")) {
            arch = ARCH_MIPS;
        } else if (a.contains("arm") || a.contains("aarch")) {
            arch = ARCH_ARM;
        }

        // Order matters: Windows wins whatever the CPU, and MIPS and ARM come before Linux. So
        // Linux on "aarch64" gives "arm64", and a Mac on "x86_64" falls through to "unknown".
        if (isWindows()) {
            dirName = "windows";
        } else if (isMips()) {
            dirName = isX64() ? "mips64" : "mips";
        } else if (isArm()) {
            dirName = isX64() ? "arm64" : "arm";
        } else if (isLinux()) {
            dirName = isX64() ? "x64-linux" : "x86-linux";
        } else {
            dirName = "unknown";
        }
    }

    public static String getOSDirName() {
        return dirName;
    }

    public static boolean isWindows() {
        return type == TYPE_WIN;
    }

    public static boolean isLinux() {
        return type == TYPE_LINUX;
    }

    public static boolean isMac() {
        return type == TYPE_MAC;
    }

    public static boolean isX64() {
        return bit == BIT_X64;
    }

    public static boolean isX86() {
        return bit == BIT_X86;
    }


    public static boolean isMips() {
        return arch == ARCH_MIPS;
    }

    public static boolean isArm() {
        return arch == ARCH_ARM;
    }
}
