package com.me.bmp.server.profiles;

/**
 * Distribution of profiles to devices.
 */
public class BSPProfilesToDeviceDistributionHandler {

    /** Agents are woken with this command to fetch the profile changes of their device. */
    public static final String PROFILE_COMMAND = "profile";

    /** The command that sends the profile to devices; every profile kind of the module uses the same one. */
    public String getProfileCommandName(Long profileId) {
        return PROFILE_COMMAND;
    }
}
