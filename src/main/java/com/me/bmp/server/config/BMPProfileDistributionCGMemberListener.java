package com.me.bmp.server.config;

import com.adventnet.sym.server.admin.CustomGroupListener;

/** Hands the profiles of a custom group on to members added to it and takes them from members removed. */
public class BMPProfileDistributionCGMemberListener implements CustomGroupListener {
}
