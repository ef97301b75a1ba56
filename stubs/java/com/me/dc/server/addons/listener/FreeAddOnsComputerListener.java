/* Stand-in for the framework's listener of the computers an add-on's trial leaves free. */
package com.me.dc.server.addons.listener;

public interface FreeAddOnsComputerListener {
    void computersModified(Long[] resourceIds);
}
