/*
 * Keeps the maker name in one shared instance: setup stores it, turning null into an empty string,
 * and getName returns it, empty until setup runs.
 */
package com.braririx.iviewercore;

/**
 * The device maker's (OEM) name that the application sets once at start.
 */
public final class DeviceInfo
{
    public static final DeviceInfo instance = new DeviceInfo();

    private String name = "";

    /**
     * The flag (Flags.DISABLED_DEFAULT) has no reader in this build.
     */
    public void setup(Boolean disabled, String name)
    {
        this.name = name == null ? "" : name;
    }

    public String getName()
    {
        return name;
    }
}
