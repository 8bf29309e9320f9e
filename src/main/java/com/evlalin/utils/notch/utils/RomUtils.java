package com.evlalin.utils.notch.utils;

import android.os.Build;

/**
 * The ROM's name and version, read from android.os.Build.
 */
public class RomUtils
{
    /**
     * Name and version of a ROM.
     */
    public static class RomInfo
    {
        private final String name;
        private final String version;

        RomInfo(String name, String version)
        {
            this.name = name;
            this.version = version;
        }

        public String getName()
        {
            return name;
        }

        public String getVersion()
        {
            return version;
        }
    }

    private RomUtils() {}

    /**
     * The name is the manufacturer (else the brand); the version is the build's display id
     * (else the incremental version, else the release).
     */
    public static RomInfo getRomInfo()
    {
        String name = firstSet(Build.MANUFACTURER, Build.BRAND);
        String version = firstSet(Build.DISPLAY, Build.VERSION.INCREMENTAL, Build.VERSION.RELEASE);
        return new RomInfo(name, version);
    }

    private static String firstSet(String... values)
    {
        for (String v : values)
        {
            if (v != null && !v.isEmpty() && !Build.UNKNOWN.equals(v))
            {
                return v;
            }
        }
        return Build.UNKNOWN;
    }
}
